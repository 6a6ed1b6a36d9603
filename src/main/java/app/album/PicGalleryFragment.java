/*
 * Shows the album's non-header media items as swipeable, zoomable pages and acts on the page in
 * view: delete, details, edit and share. onCreate copies the items from PicAlbumFragment.mediaList
 * and finds the start index by id. onViewCreated then builds the pager adapter, which reads the
 * same items list, so every removal from items must be followed by notifyDataSetChanged. Deletion
 * tries the ContentResolver first; on Q and later it may instead open a system consent screen
 * whose answer arrives in onActivityResult, and deletingItem carries the target across that gap. A
 * bitmap LRU cache sized in kilobytes is built on attach and emptied on detach, and bitmaps
 * removed from it are kept as weak references by key.
 */
package app.album;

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

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lanlera.imageeditor.EditImageActivity;
import com.lanlera.screenshot.MainActivity;
import com.lanlera.screenshot.R;

import app.model.MediaItem;
import app.pager.PageTransformer;
import app.util.ScreenshotLog;
import app.util.TimeFormatter;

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
     * Request code for the image editor; onActivityResult checks it to find out whether the
     * picture was edited.
     */
    private static final int REQUEST_CODE_UI = 20123;
    /**
     * Request code for the system delete-consent screen started in delete; onActivityResult
     * retries the delete when that screen returns OK.
     */
    private static final int REQUEST_CODE_FILE=1024;
    /**
     * Pages in pager order; the adapter's count and positions all come from this list, so any
     * change here must be followed by notifyDataSetChanged.
     */
    private List<MediaItem> items = new ArrayList<>();
    /**
     * Set in delete and read again in onActivityResult after the consent screen, so it must still
     * hold the target when that result arrives.
     */
    private MediaItem deletingItem;
    protected ViewPager viewPager;
    /**
     * Index into items of the picture opened from the album, found by id in onCreate; stays 0 if
     * no id matches.
     */
    private int currentIndex;
    private PicPagerAdapter adapter;
    /**
     * Holds bitmaps pushed out of bitmapCache under the same keys; because the references are
     * weak, the garbage collector may still reclaim them. Cleared on detach.
     */
    protected HashMap<String, WeakReference<Bitmap>> weakBitmaps = new HashMap<>();
    /**
     * Created in onAttach, so it is null before then.
     */
    protected LruCache<String, Bitmap> bitmapCache = null;


    public PicGalleryFragment() {
        // Required empty public constructor
    }
    /**
     * Must run after onViewCreated has found viewPager and after onCreate has filled items,
     * because the adapter reads items. The range check passes only a valid index to the pager;
     * otherwise the pager stays on page 0.
     */
    private void setupPager() {
        adapter = new PicPagerAdapter();
        this.viewPager.setAdapter(adapter);
        this.viewPager.setPageTransformer(true, new PageTransformer());

        if (this.currentIndex >= 0 && this.currentIndex < items.size()) {
            this.viewPager.setCurrentItem(this.currentIndex);
        }
    }

    /**
     * Shared by every page's image view; a tap asks the host to show or hide its controls.
     */
    View.OnClickListener onPhotoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            host.toggleControls();
        }
    };

    private void initBitmapCache() {
        // Use an eighth of the maximum heap (in kilobytes) for the bitmap cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // For example, a 256 MB heap gives 262144 KB, so the cache holds up to 32768 KB of
        // bitmaps.
        final int cacheSize = maxMemory / 8;
        ScreenshotLog.logErrorWithTag("LruCache", "cacheSize=" + cacheSize);

        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number of items.
                return bitmap.getByteCount() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                ScreenshotLog.logErrorWithTag("LruCache", "entryRemoved key=" + key
                        + " oldVaue=" + (oldValue.getByteCount() / 1024));
                if(!PicGalleryFragment.this.isDetached()) {
                    PicGalleryFragment.this.weakBitmaps.put(key, new WeakReference<>(oldValue));
                }
            }
        };
    }
    /**
     * Puts the tapped item in the arguments; onCreate reads it back under the same key to choose
     * the first page.
     */
    public static PicGalleryFragment newInstance(MediaItem item) {
        PicGalleryFragment fragment = new PicGalleryFragment();
        Bundle args = new Bundle();
        args.putSerializable("PicItem", item);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks for confirmation, then deletes the picture on the current page. On success the page is
     * removed and a success message is shown, and the host activity is finished once no pictures
     * remain.
     */
    @Override
    public void delete() {
        if (getActivity() == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.delete_pic_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Guards against the list having shrunk below the pager's position, for example an
                // empty list while the current item is 0.
                if(items.size()<=viewPager.getCurrentItem()){
                    return;
                }
                deletingItem=items.get(viewPager.getCurrentItem());
                boolean deleteSuccess = false;

                // Try to delete the picture through the ContentResolver first
                try {
                    // Works for items whose uri the app may change. On Q and later, a picture
                    // owned by another app raises a RecoverableSecurityException instead.
                    int deletedRows = context.getContentResolver().delete(Uri.parse(deletingItem.uri), null, null);
                    deleteSuccess = deletedRows > 0; // If at least 1 row was deleted
                } catch (Exception e) {
                    try {
                        // Only on Q and later, with a RecoverableSecurityException, is the system
                        // consent screen started and this click ended; its answer comes back under
                        // REQUEST_CODE_FILE. Any other exception goes on to the file delete below.
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
                            RecoverableSecurityException exception = (RecoverableSecurityException) e;

                            // Ask the user for permission; the deletion continues in onActivityResult
                            PicGalleryFragment.this.startIntentSenderForResult(exception.getUserAction().getActionIntent().getIntentSender(), REQUEST_CODE_FILE, null,0,0,0,null);
                            // Leaves the click handler without touching items; the page is removed
                            // later in onActivityResult.
                            return;
                        }
                    } catch (IntentSender.SendIntentException ex) {
                        ex.printStackTrace();
                    }
                }
                // Fall back to deleting the file directly if the ContentResolver deleted nothing
                if (!deleteSuccess)
                {
                    // Reached when the resolver deleted no rows or threw, or when starting the
                    // consent screen threw.
                    deleteSuccess = new File(deletingItem.path).delete();
                }
                if (deleteSuccess) {
                    // Removes by the pager's current position, the same index deletingItem was
                    // read from.
                    items.remove(viewPager.getCurrentItem());
                    adapter.notifyDataSetChanged();
                    if (getActivity() != null) {
                        // The host is cast to AdActivity, so this fragment must be placed inside
                        // one.
                        AdActivity adActivity=(AdActivity)getActivity();
                        adActivity.startAdDialog(getString(R.string.delete_pic_success), null, null);
                        if (items.size() == 0) {
                            getActivity().finish();
                        }
                    }
                } else {
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Fills the pic_info dialog for the current page with path, size, resolution and date.
     * Metadata comes from EXIF, read through the content uri on Q and later, or from the file path
     * on older versions or when opening the uri fails. If anything inside the try throws, the
     * remaining fields stay unset, but the dialog is still shown.
     */
    @Override
    public void showDetails() {
        MediaItem item = items.get(viewPager.getCurrentItem());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.details);

        View view = getActivity().getLayoutInflater().inflate(R.layout.pic_info, null);
        TextView tvName = view.findViewById(R.id.tvName);
        TextView tvSolution = view.findViewById(R.id.tvSolution);
        TextView tvSize = view.findViewById(R.id.tvSize);
        TextView tvDate = view.findViewById(R.id.tvDate);
        File file = new File(item.path);
        tvName.setText(file.getPath());
        tvSize.setText(ScreenshotUtils.formatFileSize(file.length()));
        // Declared outside the try so the finally block can close it; fileDescriptor is usable
        // only until that close.
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {

            FileDescriptor fileDescriptor = null;
            ExifInterface exifInt = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && item.uri != null) {
                    parcelFileDescriptor = context.getContentResolver().openFileDescriptor(Uri.parse(item.uri), "r");
                    fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    exifInt = new ExifInterface(fileDescriptor);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached on versions before Q, for items without a uri, or when opening the uri threw
            // an IOException.
            if (exifInt == null) {
                exifInt = new ExifInterface(item.path);
            }
            int width = exifInt.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH,0);
            int length = exifInt.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH,0);
            // When either tag is missing, the default of 0 triggers a bounds-only decode from the
            // same descriptor or path.
            if(width==0||length==0){
                //get some info through BitmapFactory.Options by decoding this bitmap with inJustDecodeBounds=true.
                BitmapFactory.Options options = new BitmapFactory.Options();
                //documentation of inJustDecodeBounds: If set to true, the decoder will
                // return null (no bitmap), but the out... fields will still be set,
                // allowing the caller to query the bitmap without having to allocate the memory for its pixels.
                options.inJustDecodeBounds = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                if (fileDescriptor != null) {
                    BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                } else {
                    BitmapFactory.decodeFile(item.path, options);
                }

                // If that decode also fails, outWidth and outHeight stay -1, so the text shows "-1
                // x -1".
                width= options.outWidth;
                length= options.outHeight;
            }
            tvSolution.setText(width + " x " + length);
            String dateStr = exifInt.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (!TextUtils.isEmpty(dateStr)) {
                // EXIF dates use colons in the date part as well as the time, and this pattern
                // follows that layout; if parse throws, the catch below skips the rest.
                Date date = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss").parse(dateStr);
                tvDate.setText(DateFormat.getDateTimeInstance().format(date));
                tvDate.setVisibility(View.VISIBLE);
            } else {
                // With no EXIF date, the file's last-modified time is shown, formatted by
                // TimeFormatter.
                tvDate.setText(TimeFormatter.formatRelativeDate(context, file.lastModified()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    /**
     * Opens the editor on the current picture and gives it, as the output path, a new
     * timestamp-named .jpg in the screenshot directory; the result comes back under
     * REQUEST_CODE_UI.
     */
    @Override
    public void edit() {
        MediaItem item = items.get(viewPager.getCurrentItem());
        File file = new File(ScreenshotUtils.getScreenshotDir(), ScreenshotUtils.currentTimestamp() + ".jpg");

        Intent intent = EditImageActivity.createIntent(context, item.uri, item.name, file.getPath());
        startActivityForResult(intent, REQUEST_CODE_UI);
    }

    /**
     * Sends the current picture's content uri to a chooser; the read-grant flag lets the receiving
     * app open that uri.
     */
    @Override
    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);

        MediaItem item = items.get(viewPager.getCurrentItem());
        Uri uri = Uri.parse(item.uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/*");
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Handles two results. An edit that changed the image restarts MainActivity with the saved
     * path and a share request, then finishes this activity. A granted delete consent retries the
     * resolver delete for deletingItem and removes it by object rather than by pager position.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_UI && resultCode == Activity.RESULT_OK) { //编辑页面返回
            //如果编辑了图片则刷新界面
            if (data.getBooleanExtra("image_is_edit", false)) {
                String imagePath = data.getStringExtra("extra_output");
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("needShare", true);
                intent.putExtra("filePath", imagePath);
                startActivity(intent);
                getActivity().finish();
            }
        }else if (requestCode == REQUEST_CODE_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    int deletedRows = context.getContentResolver().delete(Uri.parse(deletingItem.uri), null, null);
                    if(deletedRows>0) {
                        items.remove(deletingItem);
                        adapter.notifyDataSetChanged();
                        if (getActivity() != null) {
                            AdActivity adActivity=(AdActivity)getActivity();
                            adActivity.startAdDialog(getString(R.string.delete_pic_success), null, null);
                            if (items.size() == 0) {
                                getActivity().finish();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                }
            } else {
                // A refused consent shows the error toast and removes nothing.
                Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The cache is built here, so it exists before any view or page is created.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initBitmapCache();
    }

    /**
     * Builds items from the shared album list with the header rows left out, then picks the start
     * index by comparing ids rather than objects. Whenever arguments exist, the PicItem entry must
     * be present, because clickedItem is dereferenced in the loop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            MediaItem clickedItem = (MediaItem) getArguments().getSerializable("PicItem");
            for(MediaItem mediaItem : PicAlbumFragment.mediaList) {
                if(!mediaItem.isHeader) {
                    items.add(mediaItem);
                }
            }
            for(int i=0; i<items.size(); i++) {
                if(clickedItem.id==items.get(i).id) {
                    currentIndex = i;
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pic_gallery, container, false);
    }

    /**
     * Drops both caches when the fragment leaves its activity; evictAll calls entryRemoved for
     * each remaining entry.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        weakBitmaps.clear();
        bitmapCache.evictAll();

    }

    /**
     * viewPager must be assigned before setupPager, which uses it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewPager = view.findViewById(R.id.viewPager);
        setupPager();
    }

    @Override
    public void onPageHidden() {

    }

    @Override
    public void onPageShown() {

    }

    // PagerAdapter showing one zoomable picture per page.
    public class PicPagerAdapter extends PagerAdapter {

        /**
         * Removes the page view whose tag is the item that instantiateItem returned; this is the
         * same reference match that isViewFromObject uses.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View view = container.getChildAt(i);
                if (view.getTag() == object) {
                    container.removeView(view);
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Lets notifyDataSetChanged drop the pages of deleted items. An item still in the list
         * reports its new index, and a removed one reports POSITION_NONE, so the pager destroys
         * its view. contains and indexOf compare with MediaItem.equals.
         */
        @Override
        public int getItemPosition(Object object) {
            MediaItem item = (MediaItem) object;
            if(items.contains(item)) {
                return items.indexOf(item);
            }
            return POSITION_NONE;
        }

        /**
         * Inflates a page, tags it with its item and returns that same item as the page key;
         * destroyItem, isViewFromObject and getItemPosition all depend on that key. The picture is
         * given to the view by uri.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate a new layout from our resources
            View view = inflater.inflate(R.layout.pic_layout,
                    container, false);
            view.setTag(items.get(position));

            // Add the newly created View to the ViewPager
            SubsamplingScaleImageView photoView = view.findViewById(R.id.wivPhoto);
            container.addView(view);
            photoView.setImage(ImageSource.uri(items.get(position).uri));
            photoView.setOnClickListener(onPhotoClick);

            return items.get(position);
        }

        /**
         * Pages are matched by reference to the item object set as the view's tag.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.getTag() == object;
        }

        @Override
        public float getPageWidth(int position) {
            return 1f;
        }
    }

}
