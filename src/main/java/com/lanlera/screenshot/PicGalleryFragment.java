/*
 * Shows the visible pictures from PicAlbumFragment.displayedItems as full-width, zoomable pages
 * and acts on the page in view: delete, details, edit and share. onCreate copies the non-hidden
 * items into picItems and finds the starting index. onViewCreated binds the pager and builds the
 * adapter, which keys each page by its PicItem object. Editing and consent-based deletion finish
 * in onActivityResult under request codes 20123 and 1024, and selectedItem carries the item to
 * delete across that round trip. A kilobyte-budgeted bitmap cache is built in onAttach and emptied
 * in onDetach.
 */
package com.lanlera.screenshot;

import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LruCache;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lanlera.imageeditor.EditImageActivity;
import com.lanlera.screenshot.model.PicItem;
import com.lanlera.screenshot.utils.DateUtils;
import com.lanlera.screenshot.utils.LogUtil;

import e.a.a.a.b;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PicGalleryFragment extends BaseFragment {

    /**
     * Assigned by the generated binding in onViewCreated, so it is null before the view exists.
     */
    @BindView(R.id.viewPager)
    protected ViewPager mPager;

    /**
     * Receives, under the same key, each bitmap that leaves memoryCache, held only weakly; cleared
     * in onDetach.
     */
    protected HashMap<String, WeakReference<Bitmap>> weakBitmapCache = new HashMap<>();
    /**
     * Null until onAttach builds it; its budget and entry sizes are both counted in kilobytes.
     */
    protected LruCache<String, Bitmap> memoryCache = null;
    /**
     * Filled once in onCreate; the adapter reads this list directly, so every removal must be
     * followed by notifyDataSetChanged.
     */
    private List<PicItem> picItems = new ArrayList<>();

    private PicPagerAdapter pagerAdapter;
    /**
     * Position in picItems of the item passed to newInstance; stays 0 when no itemId matches.
     */
    private int currentIndex;
    /**
     * Set when deletion is confirmed so onActivityResult can finish the delete after the system
     * consent prompt.
     */
    private PicItem selectedItem;


    /**
     * Needs mPager, so it runs only after binding; the jump is skipped when currentIndex is out of
     * range, as with an empty list.
     */
    private void setupPager() {
        pagerAdapter = new PicPagerAdapter();
        mPager.setAdapter(pagerAdapter);
        mPager.setPageTransformer(true, new b());
        if (currentIndex >= 0 && currentIndex < picItems.size()) {
            mPager.setCurrentItem(currentIndex);
        }
    }

    private void setupMemoryCache() {
        // One eighth of the heap limit in KB: a 256 MB maxMemory gives 262144 KB / 8 = 32768 KB.
        int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        LogUtil.e("LruCache", "cacheSize=" + memClass);
        memoryCache = new LruCache<String, Bitmap>(memClass) {
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                LogUtil.e("LruCache", "entryRemoved key=" + key + " oldVaue=" + (oldValue.getByteCount() / 1024));
                // Each bitmap leaving the LRU, by eviction or by removal, is kept weakly under its
                // key unless the fragment is detached.
                if (!isDetached()) {
                    weakBitmapCache.put(key, new WeakReference<Bitmap>(oldValue));
                }
            }

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * The tapped item travels as a Serializable under "PicItem"; onCreate matches it by itemId to
     * choose the first page.
     */
    public static PicGalleryFragment newInstance(PicItem item) {
        PicGalleryFragment fragment = new PicGalleryFragment();
        Bundle args = new Bundle();
        args.putSerializable("PicItem", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDeleteClicked() {
        // The dialog needs an Activity context, so nothing is shown once the fragment has lost its
        // activity.
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.delete_pic_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (picItems.size() < mPager.getCurrentItem()) {
                    return;
                }
                // The page index is read when OK is pressed, and the item is saved in selectedItem
                // for the consent path.
                selectedItem = picItems.get(mPager.getCurrentItem());
                boolean deleteFile = false;
                // Delete through the content resolver first
                try {
                    // A row count above zero means the media store removed the picture.
                    deleteFile = context.getContentResolver().delete(Uri.parse(selectedItem.uri), null, null) > 0;
                } catch (Exception e) {
                    try {
                        // From Q on, deleting media the app does not own needs user consent. The
                        // system prompt's result comes back under request code 1024. Other
                        // exceptions go on to the delete by path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
                            RecoverableSecurityException exception = (RecoverableSecurityException) e;
                            startIntentSenderForResult(exception.getUserAction().getActionIntent().getIntentSender(), 1024, null, 0, 0, 0, null);
                            // Leaves the list unchanged; onActivityResult removes the item only
                            // after the user agrees.
                            return;
                        }
                    } catch (IntentSender.SendIntentException sendEx) {
                        // A prompt that cannot be launched falls through to the delete by path.
                        sendEx.printStackTrace();
                    }
                }

                // Used when the resolver removed no rows or threw: delete by absolute path.
                if (!deleteFile) {
                    //from absolute path
                    File file = new File(selectedItem.path);
                    deleteFile = file.delete();
                }
                if (deleteFile) {
                    // Removal is by the current page index; notifyDataSetChanged then makes
                    // getItemPosition return POSITION_NONE for the removed item, dropping its
                    // page.
                    picItems.remove(mPager.getCurrentItem());
                    pagerAdapter.notifyDataSetChanged();
                    // The host activity is cast to MessageHost, so it must implement it or a
                    // ClassCastException is thrown.
                    if (getActivity() != null) {
                        ((MessageHost) getActivity()).showMessage(getString(R.string.delete_pic_success), null, null);
                        if (picItems.size() == 0) {
                            // With the last picture gone there is nothing left to page through, so
                            // the screen closes.
                            getActivity().finish();
                        }
                    }
                } else {
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPageHidden() {

    }

    @Override
    public void onPageShown() {

    }

    @Override
    public void onDetailsClicked() {
        PicItem item = picItems.get(mPager.getCurrentItem());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.details);
        View picInfo = getActivity().getLayoutInflater().inflate(R.layout.pic_info, null);
        TextView tvName = (TextView) picInfo.findViewById(R.id.tvName);
        TextView tvSolution = (TextView) picInfo.findViewById(R.id.tvSolution);
        TextView tvSize = (TextView) picInfo.findViewById(R.id.tvSize);
        TextView tvDate = (TextView) picInfo.findViewById(R.id.tvDate);
        File file = new File(item.path);
        tvName.setText(file.getPath());
        // Path and size come from the file on disk even when the metadata is read through the
        // content uri below.
        tvSize.setText(FileUtils.formatFileSize(file.length()));

        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            FileDescriptor descriptor = null;
            ExifInterface exifInterface = null;
            // From Q on the picture is read through its content uri; an IOException leaves
            // exifInterface null, so the path is tried next.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && item.uri != null) {
                try {
                    parcelFileDescriptor = context.getContentResolver().openFileDescriptor(Uri.parse(item.uri), "r");
                    descriptor = parcelFileDescriptor.getFileDescriptor();
                    exifInterface = new ExifInterface(descriptor);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (exifInterface == null) {
                exifInterface = new ExifInterface(item.path);
            }

            int nWidth = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            int nHeight = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
            // Files without size tags give 0 here; bounds-only decoding then fills outWidth and
            // outHeight without allocating pixels, reusing the open descriptor when there is one.
            if (nWidth == 0 || nHeight == 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                if (descriptor != null) {
                    BitmapFactory.decodeFileDescriptor(descriptor, null, options);
                } else {
                    BitmapFactory.decodeFile(item.path, options);
                }
                nWidth = options.outWidth;
                nHeight = options.outHeight;
            }

            // Shown as width by height, e.g. "1080 x 2340".
            tvSolution.setText(nWidth + " x " + nHeight);

            String date = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (!TextUtils.isEmpty(date)) {
                // EXIF writes the capture time with colons between the date fields as well; the
                // parsed Date is re-shown in the device locale's date-time style.
                SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss");

                Date parse = format.parse(date);

                DateFormat dateFormat = DateFormat.getDateTimeInstance();
                tvDate.setText(dateFormat.format(parse));
                tvDate.setVisibility(View.VISIBLE);

            } else {
                // Without an EXIF capture time, the file's last-modified time is shown instead.
                tvDate.setText(DateUtils.formatDate(context, file.lastModified()));
            }
        } catch (Exception e) {
            // Any failure here, including a date that does not parse, still lets the dialog show
            // with whatever fields were already set.
            e.printStackTrace();
        } finally {
            // The descriptor is closed only after both the EXIF read and the bounds decode have
            // used it.
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        builder.setView(picInfo);
        builder.setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onEditClicked() {
        PicItem item = picItems.get(mPager.getCurrentItem());
        // The editor gets the source uri and name plus a fresh .jpg path in the save directory for
        // its output.
        File file = new File(FileUtils.getSaveDirectory(), FileUtils.newFileName() + ".jpg");
        Intent intent2 = EditImageActivity.createIntent(context, item.uri, item.name, file.getPath());
        // The result comes back to onActivityResult under request code 20123.
        startActivityForResult(intent2, 20123);
    }

    @Override
    public void onShareClicked() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        PicItem item = picItems.get(mPager.getCurrentItem());
        Uri screenshotUri = Uri.parse(item.uri);
        // Lets the app picked in the chooser read the content uri.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        shareIntent.setType("image/*");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the editor reports a change, the new file path goes to MainActivity with needShare
        // set and this activity closes.
        if (requestCode == 20123 && resultCode == Activity.RESULT_OK) {
            boolean isEdit = data.getBooleanExtra("image_is_edit", false);
            if (isEdit) {
                String newFilePath = data.getStringExtra("extra_output");
                startActivity(new Intent(getActivity(), MainActivity.class).putExtra("needShare", true).putExtra("filePath", newFilePath));
                getActivity().finish();
            }
        } else if (requestCode == 1024) {//for deleting
            // After consent the same resolver delete is run again for selectedItem, which is
            // removed by object rather than by the page now in view.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    boolean deleteFile = context.getContentResolver().delete(Uri.parse(selectedItem.uri), null, null) > 0;
                    if (deleteFile) {
                        picItems.remove(selectedItem);
                        pagerAdapter.notifyDataSetChanged();
                        if (getActivity() != null) {
                            ((MessageHost) getActivity()).showMessage(getString(R.string.delete_pic_success), null, null);
                            if (picItems.size() == 0) {
                                getActivity().finish();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                }
            } else {
                // A declined or cancelled consent prompt leaves the picture and shows the error
                // toast.
                Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Built at attach time, before any view or page exists.
        setupMemoryCache();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Hidden items are skipped, so the index counts visible items only: if items 0 and 2
            // are hidden, the item at list position 3 gets currentIndex 1.
            PicItem selectedPic = (PicItem) getArguments().getSerializable("PicItem");
            // Static list shared with PicAlbumFragment, read once here; later changes to it do not
            // reach picItems.
            for (PicItem item : PicAlbumFragment.displayedItems) {
                if (!item.hidden) {
                    picItems.add(item);
                }
            }

            for (int i = 0; i < picItems.size(); i++) {
                PicItem item = picItems.get(i);
                if (selectedPic.itemId == item.itemId) {
                    currentIndex = i;
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pic_gallery, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The weak map is cleared, then the LRU cache is emptied.
        weakBitmapCache.clear();
        memoryCache.evictAll();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);
        setupPager();
    }


    /**
     * Taps on a picture are forwarded to host.onPhotoClick.
     */
    View.OnClickListener imageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            host.onPhotoClick();
        }
    };

    /**
     * Each page's key is its PicItem: instantiateItem tags the view with the item and returns that
     * same item, and isViewFromObject and destroyItem match views by reference to that tag.
     */
    public class PicPagerAdapter extends PagerAdapter {

        @Override
        public float getPageWidth(int position) {
            return 1f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View itemView = inflater.inflate(R.layout.pic_layout, container, false);
            // The tag ties this view to the key returned below, which is how the pager later finds
            // and removes it.
            itemView.setTag(picItems.get(position));
            SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) itemView.findViewById(R.id.wivPhoto);
            container.addView(itemView);

            // The image view loads the picture from its content uri string.
            imageView.setImage(ImageSource.uri(picItems.get(position).uri));
            imageView.setOnClickListener(imageClickListener);
            return picItems.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Removes the child views whose tag is this page's item.
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child.getTag() == object) {
                    container.removeView(child);
                }
            }
        }

        @Override
        public int getCount() {
            return picItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.getTag() == object;
        }

        @Override
        public int getItemPosition(Object object) {
            PicItem item = (PicItem) object;
            if (picItems.contains(item)) {
                return picItems.indexOf(item);
            } else {
                return POSITION_NONE;
            }
        }
    }

}
