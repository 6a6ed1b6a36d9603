/*
 * Shows screenshots and screen recordings in a three-column grid, grouped under one pinned header
 * per day. loadMedia scans MediaStore images and videos on a worker thread into allMedia and
 * albumMap, then posts applyScanResults to the handler so the shown list and headers change on the
 * main thread. Each day's section comes from the first item found for that day, which carries the
 * day's count. Section start offsets assume displayedItems keeps each day's items together in
 * section order. Thumbnails come from static loaders sized by the shared thumbnailSize.
 */
package com.lanlera.screenshot;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanlera.screenshot.ads.AdListener;
import com.lanlera.screenshot.ads.AdManager;
import com.lanlera.screenshot.model.MediaSorter;
import com.lanlera.screenshot.model.PicItem;
import com.lanlera.screenshot.util.BitmapUtils;
import com.lanlera.screenshot.util.DateUtils;
import com.lanlera.screenshot.util.EventLogger;
import com.lanlera.screenshot.util.LogUtil;
import com.lanlera.screenshot.views.PinnedHeaderRecyclerView;
import com.lanlera.screenshot.views.SectionedAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PicAlbumFragment extends BaseSectionFragment {

    @BindView(R.id.recyclerView)
    protected PinnedHeaderRecyclerView recyclerView;
    @BindView(R.id.startBtn)
    protected Button startBtn;

    /**
     * Maps each day key to that day's first-found item and is copied from albumMap after each
     * scan; section headers are built from it.
     */
    private LinkedHashMap<String, PicItem> albumsByName = new LinkedHashMap<>();
    /**
     * Only the value 0 is ever set, which makes SpacingItemDecoration compute columns within each
     * section.
     */
    private int sectionMode = 0;
    private Context context;
    private int screenWidth = 0;

    /**
     * Static so loadImage and loadVideoThumbnail can read it without an instance; each fragment's
     * onCreate overwrites it.
     */
    public static int thumbnailSize = 512;

    private SectionedAdapter sectionAdapter;
    /**
     * Static list that the adapter reads for item count and positions and that findItem searches;
     * applyScanResults refills it in place.
     */
    public static List<PicItem> displayedItems = new ArrayList<>();

    /**
     * The no-argument constructor ties it to the looper of the thread that creates the fragment,
     * and scan results are posted through it.
     */
    private Handler handler = new Handler();
    /**
     * Set before the scan thread starts and cleared only after its results are applied, so
     * loadMedia cannot start a second, overlapping scan.
     */
    private volatile boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = getContext();
        // The display width is read once here; it sizes the thumbnails below and the grid cells in
        // onCreateViewHolder.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        // Thumbnails are a third of the screen width, at most 512 pixels
        thumbnailSize = screenWidth / 3;
        // For example, a 1080-pixel-wide screen gives 360 and keeps it, while 1600 gives 533,
        // which is cut to 512.
        if (thumbnailSize > 512) {
            thumbnailSize = 512;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pic_album_layout, container, false);
        // Fills recyclerView and startBtn and hooks up the start button's click before
        // onViewCreated uses them.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Rebuilds the section headers, newest day first.
     */
    private void updateSections() {
        List<SectionedAdapter.Section> sections =
            new ArrayList<SectionedAdapter.Section>();
        List<Map.Entry<String, PicItem>> folders = new ArrayList<>(albumsByName.entrySet());

        // Sorting is needed because albumMap lists image days before days that only have videos.
        // Each day is ranked by its representative item's lastModified, latest first, and the
        // stable sort keeps ties in their order.
        Collections.sort(folders, new Comparator<Map.Entry<String, PicItem>>() {

            @Override
            public int compare(Map.Entry<String, PicItem> a, Map.Entry<String, PicItem> b) {
                if(a.getValue().lastModified > b.getValue().lastModified)
                    return -1;
                if(a.getValue().lastModified < b.getValue().lastModified)
                    return 1;
                return 0;
            }
        });

        String folder;
        int j = 0;
        // Each section starts at the running total of earlier day counts. Days holding 4 and 2
        // items give sections at 0 and 4, titled with the formatted date followed by the count in
        // brackets.
        for (int i = 0; i < folders.size(); i++) {
            folder = DateUtils.formatDate(context, folders.get(i).getValue().lastModified);
            folder += " ("+folders.get(i).getValue().count+")";
            sections.add(new SectionedAdapter.Section(j, folder));
            j += folders.get(i).getValue().count;
        }
        SectionedAdapter.Section[] dummy = new SectionedAdapter.Section[sections.size()];
        // The array is sized exactly, so toArray fills it rather than allocating a new one.
        sectionAdapter.setSections(sections.toArray(dummy));
        sectionAdapter.notifyDataSetChanged();
    }

    private PicItem findItem(String path) {
        // Linear scan by path; returns the first match, or null when no shown item has that path.
        for(PicItem item : displayedItems) {
            if(item.path.equals(path)) {
                return item;
            }
        }
        return null;
    }

    /**
     * On Android 10 and later, when the item has a content uri, asks MediaStore for a thumbnail of
     * thumbnailSize. If that is skipped, throws or yields nothing, BitmapUtils decodes the file
     * path instead. The result may still be null.
     */
    public static Bitmap loadImage(Context context, PicItem item) {

        Bitmap bitmap = null;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && item.uri!=null) {
            try {
                bitmap = context.getContentResolver().loadThumbnail(Uri.parse(item.uri), new Size(thumbnailSize, thumbnailSize), null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(bitmap==null)
            bitmap = BitmapUtils.loadBitmap(context, item.path, thumbnailSize);

        return bitmap;
    }

    /**
     * Scan buffers that scanMedia fills on the worker thread and applyScanResults reads afterwards
     * on the main thread; the loading flag keeps another scan from refilling them in between.
     */
    List<PicItem>allMedia = new ArrayList<>();
    LinkedHashMap<String, PicItem> albumMap = new LinkedHashMap<>();

    /**
     * Queries images and then videos, newest first, and keeps only existing files under the
     * screenshot or recording directory. It groups them by day key: the first item seen for a day
     * goes into albumMap with count 1, and later items only raise that count.
     */
    private void scanMedia() {
        allMedia.clear();
        albumMap.clear();

        File dest = FileUtils.getScreenshotDir();
        String destPath = dest.getPath();
        File dest2 = FileUtils.getRecordingDir();
        String destPath2 = dest2.getPath();
        final String[] IMAGE_PROJECTION = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, null,
                "date_modified desc");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // A continue inside this do-while jumps to the moveToNext condition, so skipped
                // rows still advance the cursor.
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String str = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    if (str == null)
                        continue;
                    // The extension is the lowercased text after the last dot, so "a.PNG" gives
                    // "png". A path with no dot yields the whole path, which matches no listed
                    // extension.
                    String extension = str.substring(str.lastIndexOf(".") + 1).toLowerCase();
                    if (extension.equals("jpg") || extension.equals("gif") || extension.equals("png") || extension.equals("jpeg")
                            || extension.equals("bmp") ||
                            extension.equals("webp")) {
                        File file = new File(str);
                        if (!file.exists())
                            continue;
                        String folderName = DateUtils.getDayKey(file.lastModified());
                        PicItem item = new PicItem();
                        item.id = id;
                        item.size = file.length();
                        item.name = file.getName();
                        item.data = str;
                        item.path = str;
                        file.getParent();
                        item.lastModified = file.lastModified();
                        // Images outside the two output directories are dropped after the
                        // extension check. Only kept images get a content uri, built from their
                        // id, for loadImage.
                        if (str.startsWith(destPath2) || str.startsWith(destPath)) {
                            item.uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.id+"").toString();
                            LogUtil.e("PicAlbum", item.uri);
                            allMedia.add(item);
                            // The first item of a day becomes its representative. Three
                            // screenshots from one day leave the first with count 3 and the other
                            // two counts untouched.
                            if (!albumMap.containsKey(folderName)) {
                                item.count = 1;
                                albumMap.put(folderName, item);
                            } else {
                                PicItem item2 = albumMap.get(folderName);
                                item2.count = item2.count + 1;
                            }
                        }
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Videos are kept whatever their extension; the duration read here is shown on the grid
        // cell.
        final String[] VIDEO_PROJECTION = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION };

        cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, null, null,
                "date_modified desc");
        if(cursor!=null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    String str = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    if (str == null)
                        continue;
                    File file = new File(str);
                    // A video from a day with no images opens a new albumMap entry after all image
                    // days.
                    if ((str.startsWith(destPath) || str.startsWith(destPath2)) && file.exists()) {
                        String folderName = DateUtils.getDayKey(file.lastModified());
                        PicItem item = new PicItem();
                        item.isVideo = true;
                        item.id = id;
                        item.size = file.length();
                        item.name = file.getName();
                        item.data = str;
                        item.duration = duration;
                        item.path = str;
                        file.getParent();
                        item.lastModified = file.lastModified();
                        item.uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.id+"").toString();
                        allMedia.add(item);
                        if (!albumMap.containsKey(folderName)) {
                            item.count = 1;
                            albumMap.put(folderName, item);
                        } else {
                            PicItem item2 = albumMap.get(folderName);
                            item2.count = item2.count + 1;
                        }
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // albumMap is already built at this point, so this sort does not change which item
        // represents each day.
        MediaSorter.sort(allMedia, 5);
    }

    /**
     * On API 29 and later asks MediaStore for a thumbnail by video id. Otherwise, or when that
     * fails, it decodes the thumbnail file MediaStore recorded. If there is none, it makes a
     * MINI_KIND frame from the video file. The result may be null.
     */
    public static Bitmap loadVideoThumbnail(Context context, PicItem item) {
        Bitmap bitmap = null;
        if(Build.VERSION.SDK_INT>=29) {
            Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.id+"");
            try {
                bitmap = context.getContentResolver().loadThumbnail(uri, new Size(thumbnailSize, thumbnailSize), null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(bitmap==null) {
            String path = findVideoThumbnailPath(context, item.id);
            if(path!=null) {
                bitmap = BitmapFactory.decodeFile(path);
            } else {
                bitmap = ThumbnailUtils.createVideoThumbnail(item.path, MediaStore.Video.Thumbnails.MINI_KIND);
            }
        }
        return bitmap;

    }

    /**
     * Takes the first thumbnail row whose VIDEO_ID equals the id and returns its file path only if
     * that file exists. It returns null when the query fails, finds no row, or the file is gone.
     * The id is a long, so the selection string holds only digits.
     */
    public static String findVideoThumbnailPath(Context context, long videoId) {
        String[] projection = { MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA };
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + videoId,
                null, null);
        if (cursor == null) {
            return null;
        }

        String path = null;
        if(cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
            if(!new File(path).exists()) {
                path = null;
            }
        }
        cursor.close();
        return path;
    }

    /**
     * Runs on the main thread after a scan and replaces the shown data with the scan buffers. It
     * then refreshes the sorted headers, or builds the adapter if none exists yet. The start
     * button shows only when nothing was found.
     */
    private void applyScanResults() {
        albumsByName.clear();
        displayedItems.clear();
        albumsByName.putAll(albumMap);
        displayedItems.addAll(allMedia);

        // sectionAdapter is still null if setupAdapter ran with no attached activity, so this
        // branch builds it now.
        if(sectionAdapter!=null) {
            updateSections();
        } else {
            setupAdapter();
        }

        if(displayedItems.size()>0) {
            startBtn.setVisibility(View.GONE);
        } else {
            startBtn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Three columns with 10-pixel gaps; onCreateViewHolder also divides the width by 3, so both
     * must agree.
     */
    private void setupRecyclerView() {
        int spanCount = 3;
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        // Specify that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        int horizontalSpacingInPixels = 10;
        recyclerView.addItemDecoration(new SpacingItemDecoration(spanCount, horizontalSpacingInPixels));
    }

    /**
     * Builds sections from albumsByName in its current order, without sorting, then wraps a new
     * PicsAdapter in a SectionedAdapter and installs it with the pinned-header listener. On a
     * first view creation albumsByName is still empty, so the grid starts with no sections.
     */
    private void setupAdapter() {

        List<SectionedAdapter.Section> sections =
            new ArrayList<SectionedAdapter.Section>();

        String folder;
        int j = 0;

        List<Map.Entry<String, PicItem>> folders = new ArrayList<>(albumsByName.entrySet());

        for (int i = 0; i < folders.size(); i++) {
            folder = DateUtils.formatDate(context, folders.get(i).getValue().lastModified);
            folder += " ("+folders.get(i).getValue().count+")";
            sections.add(new SectionedAdapter.Section(j, folder));
            j += folders.get(i).getValue().count;
        }

        PicsAdapter mPhotoAdapter = new PicsAdapter();
        SectionedAdapter.Section[] dummy = new SectionedAdapter.Section[sections.size()];
        // With no attached activity nothing is installed and sectionAdapter stays null.
        if (getActivity() != null) {
            sectionAdapter = new SectionedAdapter(getActivity(), R.layout.section, R.id.section_text, recyclerView, mPhotoAdapter);
            sectionAdapter.setSections(sections.toArray(dummy));
            recyclerView.setAdapter(sectionAdapter);
            recyclerView.setOnHeaderUpdateListener(new GridListPinnedHeaderListener(context));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rescans on every resume so new captures appear on return; a scan already running makes
        // this call do nothing.
        loadMedia();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before onResume, so the grid and adapter exist before the first scan result is
        // applied.
        setupRecyclerView();
        setupAdapter();
    }

    public void loadMedia() {
        if(loading) {
            return;
        }

        // From API 33 the storage permission check is skipped. Below that, without the permission
        // no scan starts and the list keeps its previous contents.
        if((Build.VERSION.SDK_INT>=33) || ((BaseActivity)getActivity()).hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            loading = true;
            // The worker only fills the buffers; all view changes are posted back through handler.
            Thread thread = new Thread(){
                public void run(){
                    PicAlbumFragment.this.scanMedia();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PicAlbumFragment.this.applyScanResults();
                            // Because the flag is cleared only here, a loadMedia call made during
                            // the scan or before this runnable runs is dropped, not queued.
                            loading = false;
                        }

                    });


                }
            };

            thread.start();
        }


    }

    /**
     * Finds the shown item with this path and loads a video or image thumbnail for it. Any
     * exception, including a path with no matching item, leaves the bitmap null. No drawable is
     * made once destroyed is set, so the result may be null.
     */
    @Override
    public Drawable loadDrawable(String path) {
        Bitmap bitmap = null;
        Drawable drawable = null;
        try {
            PicItem item = findItem(path);
            if(item.isVideo) {
                bitmap = PicAlbumFragment.loadVideoThumbnail(context, item);
            } else {
                bitmap = PicAlbumFragment.loadImage(context, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bitmap != null && !destroyed) {
            drawable = new BitmapDrawable(getResources(), bitmap);
        }

        return drawable;
    }

    /**
     * Adjusts the spacing of items on a {@link RecyclerView}.
     */
    private class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;
        private int spanCount;

        /**
         *
         * @param spanCount the number of columns in the grid
         * @param spacing the spacing between items
         */
        public SpacingItemDecoration(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing = spacing;
        }

        /**
         * pos is the position in the sectioned adapter that the RecyclerView uses.
         */
        @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                RecyclerView.State state) {

            final int pos = parent.getChildAdapterPosition(view);
            int pos2 = pos;
            if(sectionMode==0) {

                // A position with no section gets no offsets at all.
                SectionedAdapter.Section mySectionItem = sectionAdapter.getSection(pos);
                if(mySectionItem==null)
                    return;
                // pos2 counts from the section's first position plus one, so columns restart in
                // every section. For example, first position 4 and pos 6 give pos2 1, which is
                // column 1.
                pos2 = pos - mySectionItem.getFirstPosition() - 1;
            }

            int i = pos2 % spanCount;


            // With spacing 10 and 3 columns, integer division gives left/right insets of 10/3, 7/6
            // and 4/10 for columns 0, 1 and 2. Each gap between neighbours then totals 10, and
            // both outer edges get 10.
            outRect.left = spacing - i * spacing / spanCount;
            // Divide difference between columns by the number of columns
            // this gives us the right of each item
            outRect.right = (i + 1) * spacing / spanCount;

            // The first row of each section gets top spacing, not just the first row of the grid.
            if (pos2 < spanCount) {
                // if this item is in the top row, add spacing on the top
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        }
    }

    /**
     * Below Android 11 capture needs write permission, so a tap without it only requests the
     * permission and a later tap starts capture. The host must be a MainActivity.
     */
    @OnClick(R.id.startBtn)
    protected void onClickStart() {
        EventLogger.getInstance(context).logEvent(EventLogger.START_CLICK);
        MainActivity activity = (MainActivity) getActivity();
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R && !activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            activity.startCapture();
        }

    }


    /**
     * createHeaderView inflates the section layout and binds tvTitle, so it must run before
     * updateHeaderView sets a section's title; a null section leaves the title unchanged.
     */
    class GridListPinnedHeaderListener implements PinnedHeaderRecyclerView.OnHeaderUpdateListener {

        @BindView(R.id.section_text)
        protected TextView tvTitle;
        private Context context;


        public GridListPinnedHeaderListener(Context context) {
            this.context = context;
        }

        @Override
        public View createHeaderView() {
            View headerView = LayoutInflater.from(context).inflate(R.layout.section,
                    PicAlbumFragment.this.recyclerView, false);
            ButterKnife.bind(this, headerView);
            return headerView;
        }

        @Override
        public void updateHeaderView(View headerView, SectionedAdapter.Section item) {
            if (item != null)
                tvTitle.setText(item.getTitle());
        }
    }

    /**
     * Knows nothing of sections; the RecyclerView sees it only through the wrapping
     * SectionedAdapter.
     */
    class PicsAdapter extends RecyclerView.Adapter<PicsAdapter.ViewHolder> {

        public PicsAdapter() {
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            @BindView(R.id.image)
            public ImageView imageView;
            @BindView(R.id.llVideo)
            public LinearLayout videoView;

            @BindView(R.id.tvDuration)
            public TextView tvDuration;

            /**
             * Reset on each bind, so a recycled holder's click opens the item it currently shows.
             */
            public PicItem item;

            public ViewHolder(View view) {
                super(view);
                ButterKnife.bind(this, view);
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Registered before showInterstitial so that dismissing a shown ad opens
                        // the item. The listener then removes itself, and it opens nothing once
                        // the fragment has lost its activity.
                        AdManager.getInstance(context).setAdListener(new AdListener() {
                            @Override
                            public void onAdShown() {

                            }

                            @Override
                            public void onAdDismissed() {
                                AdManager.getInstance(context).setAdListener(null);
                                if(getActivity()!=null) {
                                    if (item.isVideo) {
                                        PlayActivity.startVideo(getActivity(), item);
                                    } else {
                                        EventLogger.getInstance(context).logEvent(EventLogger.VIEW_IMAGE);
                                        PlayActivity.startImage(getActivity(), item);
                                    }
                                }
                            }

                            @Override
                            public void onAdClicked() {

                            }

                        });
                        // Without an ad on screen, open the item right away
                        if(!((AdBaseActivity) getActivity()).showInterstitial()) {
                            // Both paths open PlayActivity; only image opens are logged.
                            if(item.isVideo) {
                                PlayActivity.startVideo(getActivity(), item);
                            } else {
                                EventLogger.getInstance(context).logEvent(EventLogger.VIEW_IMAGE);
                                PlayActivity.startImage(getActivity(), item);
                            }
                        }
                    }

                });
            }
        }


        /**
         * A position outside displayedItems returns early, so the holder keeps its previous image
         * and item.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if(position<0 || position>=displayedItems.size()) {
                return;
            }

            PicItem item = displayedItems.get(position);
            String path = item.path;
            holder.item = item;
            if(item.isVideo) {
                holder.videoView.setVisibility(View.VISIBLE);
                holder.tvDuration.setText(DateUtils.formatDuration(item.duration));
            } else {
                holder.videoView.setVisibility(View.GONE);
            }


            // Tries the strong cache first, then the reference cache if its bitmap is still held
            // and not recycled. Only otherwise does it start an asynchronous load into this
            // ImageView.
            if (bitmapCache.get(path) != null) {
                Bitmap bmp = bitmapCache.get(path);
                holder.imageView.setImageBitmap(bmp);
            } else if (softBitmapCache.containsKey(path) && softBitmapCache.get(path).get() != null && !softBitmapCache.get(path).get().isRecycled()) {
                Bitmap bitmap = softBitmapCache.get(path).get();
                holder.imageView.setImageBitmap(bitmap);
            } else {
                loadImageAsync(path, holder.imageView);
            }
        }

        @Override
        public PicsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Cells are square. A 1080-pixel screen minus 20 pixels of padding on each side leaves
            // 1040, and dividing by 3 and rounding gives 347 pixels.
            View itemView = getActivity().getLayoutInflater().inflate(R.layout.pic_folder_grid_item, parent, false);
            int width = screenWidth;
            int padding = 20;
            int finalWidth = Math.round((width - padding*2) / 3.0f);
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = finalWidth;
            params.height = finalWidth;
            itemView.setLayoutParams(params);
            return new ViewHolder(itemView);

        }

        @Override
        public int getItemCount() {
            return displayedItems.size();
        }

    }
}
