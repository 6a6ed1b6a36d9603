/*
 * Shows captured screenshots and screen recordings as a three-column thumbnail grid under pinned
 * date headers, and opens the photo or video viewer on tap. On each resume, startScan runs
 * scanMedia on a worker thread. scanMedia queries the media store for images and videos under the
 * directories from ScreenshotUtils.getScreenshotDir and getRecordDir. It then posts
 * applyScanResult to the main thread, which copies the scan into the shared mediaList and albumMap
 * and builds or refreshes the header sections. The adapter binds thumbnails from the inherited
 * caches or through loadImage, while the fetchDrawable override finds an item by path and decodes
 * its image or video thumbnail. When nothing is found, the start button is shown, and tapping it
 * starts capture or requests storage permission.
 */
package app.album;

import android.Manifest;
import android.content.ContentResolver;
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

import com.lanlera.screenshot.BaseActivity;
import com.lanlera.screenshot.MainActivity;
import com.lanlera.screenshot.PlayActivity;
import com.lanlera.screenshot.R;
import com.lanlera.screenshot.views.PinnedHeaderAdapter;
import com.lanlera.screenshot.views.PinnedHeaderRecyclerView;

import ads.interstitial.InterstitialListener;
import ads.interstitial.InterstitialManager;
import app.util.AnalyticsTracker;
import app.util.BitmapUtils;
import app.util.ScreenshotLog;
import app.util.TimeFormatter;
import app.model.MediaItem;
import app.media.MediaListUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of captured media grouped by day; the adapter's data lives in mediaList and albumMap, which
 * are replaced only on the main thread by applyScanResult.
 */
public class PicAlbumFragment extends ImageLoaderFragment {

    protected PinnedHeaderRecyclerView recyclerView;
    protected Button startButton;

    private PinnedHeaderAdapter sectionAdapter;

    /**
     * Public and static, so every instance of this fragment shares one list; AlbumAdapter indexes
     * it directly, so it is changed only in applyScanResult, which is followed by a section
     * rebuild.
     */
    public static List<MediaItem> mediaList = new ArrayList<>();

    // 日期对应MediaItem的map
    private LinkedHashMap<String, MediaItem> albumMap = new LinkedHashMap<>();

    /**
     * Only 0 is ever assigned; in mode 0 GridSpacingDecoration treats adapter positions as
     * including section header rows.
     */
    private int viewMode = 0;
    /**
     * Pixel width of the default display, read in onCreate; it sizes grid cells and thumbnailSize.
     */
    private int screenWidth = 0;
    private Context context;

    /**
     * Edge in pixels requested for thumbnails; onCreate sets it to a third of the screen width
     * capped at 512, e.g. 1080 px gives 360 and 1600 px gives 512. Static, so the value from the
     * most recently created fragment applies to all.
     */
    public static int thumbnailSize = 512;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment;
     * startScan relies on it to run applyScanResult back on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Set in startScan before the worker starts and cleared in the posted step after the result is
     * applied, so repeated resumes don't start overlapping scans.
     */
    private volatile boolean loading = false;

    /**
     * Scan buffers: scanMedia fills these on the worker thread, and applyScanResult copies them
     * into mediaList and albumMap on the main thread, so the adapter never reads a half-built
     * list.
     */
    List<MediaItem> scannedItems = new ArrayList<>();
    LinkedHashMap<String, MediaItem> scannedAlbums = new LinkedHashMap<>();

    /**
     * Click handler for the start button that applyScanResult shows when the grid is empty.
     */
    private void onStartClicked(View v) {
        requestStoragePermission();
    }

    /**
     * Builds sections from albumMap in its insertion order, unsorted, and installs a new
     * PinnedHeaderAdapter around a fresh AlbumAdapter. Each section starts at the sum of the
     * counts before it, so counts 4, 2 and 3 give offsets 0, 4 and 6; headers line up only if
     * mediaList is ordered by the same day groups.
     */
    private void buildSections() {
        // 把相册分成几个段
        List<PinnedHeaderAdapter.SectionItem> sections = new ArrayList<>();
        List<Map.Entry<String, MediaItem>> list = new ArrayList<>(albumMap.entrySet());
        int offset = 0;
        for (int i =0; i < list.size(); i++) {
            // 日期标题
            String text = TimeFormatter.formatRelativeDate(context, list.get(i).getValue().modified) + " ("+ list.get(i).getValue().count+")";
            sections.add(new PinnedHeaderAdapter.SectionItem(offset, text));
            offset += list.get(i).getValue().count;
        }

        AlbumAdapter adapter = new AlbumAdapter();
        PinnedHeaderAdapter.SectionItem[] sectionArray = new PinnedHeaderAdapter.SectionItem[sections.size()];
        // Without an attached activity no adapter is created and sectionAdapter stays null, so the
        // next applyScanResult calls buildSections again rather than refreshSections.
        if (getActivity() != null) {
            sectionAdapter = new PinnedHeaderAdapter(getActivity(), R.layout.section, R.id.section_text, recyclerView, adapter);
            sectionAdapter.setSections(sections.toArray(sectionArray));

            recyclerView.setAdapter(sectionAdapter);
            recyclerView.setOnHeaderUpdateListener(new SectionHeaderAdapter(context));
        }
    }

    // 仅在原来的Sections已经建立的情况下，刷新Section对应的数据
    private void refreshSections() {
        // 把相册分成几个段
        List<PinnedHeaderAdapter.SectionItem> sections = new ArrayList<>();
        // Unlike buildSections, this sorts the groups newest first by their representative item's
        // modified time before computing offsets, and keeps the existing adapter, only swapping
        // its sections and notifying it.
        List<Map.Entry<String, MediaItem>> list = new ArrayList<>(albumMap.entrySet());

        // 按修改时间降序排序
        Collections.sort(list, new Comparator<Map.Entry<String, MediaItem>>() {
            @Override
            public int compare(Map.Entry<String, MediaItem> o1, Map.Entry<String, MediaItem> o2) {
                // A larger timestamp returns -1 and so sorts first; ties keep their map order
                // because Collections.sort is stable.
                if (o1.getValue().modified > o2.getValue().modified)
                    return -1;
                else if (o1.getValue().modified < o2.getValue().modified)
                    return 1;
                return 0;
            }
        });

        int offset = 0;
        for (int i =0; i < list.size(); i++) {
            // 日期标题
            String text = TimeFormatter.formatRelativeDate(context, list.get(i).getValue().modified) + " ("+ list.get(i).getValue().count+")";
            sections.add(new PinnedHeaderAdapter.SectionItem(offset, text));
            offset += list.get(i).getValue().count;
        }

        PinnedHeaderAdapter.SectionItem[] sectionArray = new PinnedHeaderAdapter.SectionItem[sections.size()];
        // Requires an existing sectionAdapter; applyScanResult calls this method only when one
        // exists.
        sectionAdapter.setSections(sections.toArray(sectionArray));
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Splits a fixed gap across the columns so that every column ends up equally wide. With 3
     * columns and spacing 10, integer division gives left/right insets of 10/3, 7/6 and 4/10 for
     * columns 0, 1 and 2, so each pair of adjacent cells is separated by 3+7 or 6+4 = 10 px.
     */
    private class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing; //定义GridView分割线的宽度
        private int spanCount; //定义要显示的列数

        public GridSpacingDecoration(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing = spacing; // 这里不用px转dp
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            //获取view 在adapter中的位置。
            int position = parent.getChildAdapterPosition(view);

            // In mode 0, adapter positions include section headers. The position is converted to
            // an index within its section before the column is computed. When no section is found,
            // or the view is its section's header row, the item gets no spacing.
            if (viewMode == 0) {
                PinnedHeaderAdapter.SectionItem s = sectionAdapter.getSectionAt(position);
                if (s == null || s.getPosition() == position) {
                    return;
                }
                // The header takes the section's own adapter position, so with a header at 6 the
                // first item under it is at 7, giving index 7-6-1 = 0 and column 0.
                position = position - s.getPosition() - 1;
            }

            int column = position % spanCount;

            //根据间隔及列数定义左右间隔
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            //第一排的需要定义顶部
            if (position < spanCount) {
                outRect.top = spacing;
            }
            // Every cell gets bottom spacing but only first-row cells get top spacing, so rows are
            // separated by one gap, not two.
            outRect.bottom = spacing;
        }
    }

    /**
     * Binds items straight from mediaList by position; buildSections always wraps it in a
     * PinnedHeaderAdapter.
     */
    class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ThumbnailViewHolder> {

        public AlbumAdapter() {

        }

        @Override
        public void onBindViewHolder(AlbumAdapter.ThumbnailViewHolder holder, int position) {
            // An out-of-range position returns early, leaving the holder showing whatever it was
            // last bound to.
            if (position < 0 || position >= mediaList.size()) {
                return;
            }

            // 得到要显示的图片、文件夹
            MediaItem item = mediaList.get(position);
            String filePath = item.filePath;

            // The click listener reads this field, so a recycled holder opens whichever item it
            // was last bound to.
            holder.item = item;
            if (item.isVideo) {
                holder.videoBadge.setVisibility(View.VISIBLE);
                holder.durationText.setText(TimeFormatter.formatDuration(item.duration));
            } else {
                holder.videoBadge.setVisibility(View.GONE);
            }

            // 显示图片
            if (memoryCache.get(filePath) != null) {
                final Bitmap bmp = memoryCache.get(filePath);
                holder.image.setImageBitmap(bmp);
            } else {
                if (weakCache.containsKey(filePath) && weakCache.get(filePath).get() != null && !weakCache.get(filePath).get().isRecycled()) {
                    final Bitmap bmp = weakCache.get(filePath).get();
                    holder.image.setImageBitmap(bmp);
                } else {
                    loadImage(filePath, holder.image);
                }
            }
        }

        @Override
        public AlbumAdapter.ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Relies on the fragment being attached; getActivity() is used without a null check.
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.pic_folder_grid_item, parent, false);

            // 给view确定大小
            int size = Math.round((screenWidth - 40) / 3.0F);

            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            v.setLayoutParams(layoutParams);

            ThumbnailViewHolder holder = new ThumbnailViewHolder(v);

            return holder;
        }

        @Override
        public int getItemCount() {
            return mediaList.size();
        }

        public class ThumbnailViewHolder extends RecyclerView.ViewHolder {

            public ImageView image;
            public LinearLayout videoBadge;
            public TextView durationText;
            /**
             * Set on each bind; the click handler opens this item.
             */
            public MediaItem item;

            public ThumbnailViewHolder(View itemView) {
                super(itemView);

                image = itemView.findViewById(R.id.image);
                videoBadge = itemView.findViewById(R.id.llVideo);
                durationText = itemView.findViewById(R.id.tvDuration);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is registered before asking whether an ad will show. When
                        // an ad is dismissed, it unregisters itself and then opens the viewer.
                        // When no ad is shown, it is unregistered and the viewer opens directly
                        // below. Only photos log the view event.
                        InterstitialManager.getInstance(context).setListener(new InterstitialListener() {
                            @Override
                            public void onAdDismissed() {
                                // Clears itself first, so the shared manager no longer routes ad
                                // events to this item.
                                InterstitialManager.getInstance(context).setListener(null);
                                // The dismissal can arrive when the fragment is no longer
                                // attached; then nothing is opened.
                                if (getActivity() != null) {
                                    if (item.isVideo) {
                                        PlayActivity.startVideoActivity(getActivity(), item);
                                    } else {
                                        AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.eventViewScreenshot);
                                        PlayActivity.startPhotoActivity(getActivity(), item);
                                    }
                                }
                            }

                            // A failed or clicked ad does nothing here; the listener stays
                            // registered until a later tap replaces it or a dismissal clears it.
                            @Override
                            public void onAdFailed() {

                            }

                            @Override
                            public void onAdClicked() {

                            }
                        });

                        // The host activity must be an AdActivity, or this cast throws.
                        if (!((AdActivity)getActivity()).shouldShowAd()) {
                            InterstitialManager.getInstance(context).setListener(null);
                            if (item.isVideo) {
                                PlayActivity.startVideoActivity(getActivity(), item);
                            } else {
                                AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.eventViewScreenshot);
                                PlayActivity.startPhotoActivity(getActivity(), item);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Supplies the pinned header view; sectionText points at the most recently created header, and
     * bindHeaderView writes to that view, not to the headerView argument.
     */
    class SectionHeaderAdapter implements PinnedHeaderRecyclerView.OnHeaderUpdateListener {

        private Context context;
        protected TextView sectionText;

        public SectionHeaderAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View createHeaderView() {
            View header = LayoutInflater.from(context).inflate(R.layout.section,
                    recyclerView, false);

            sectionText = header.findViewById(R.id.section_text);
            return header;
        }

        @Override
        public void bindHeaderView(View headerView,
                                    PinnedHeaderAdapter.SectionItem section) {
            // A null section leaves the previous header text in place.
            if (section != null) {
                sectionText.setText(section.getText());
            }
        }
    }

    /**
     * On Android 10 (Q) and later, when the item has a content uri, asks the content resolver for
     * a thumbnail bounded by thumbnailSize. If that path is skipped, throws IOException or yields
     * null, it falls back to BitmapUtils.getThumbBitmap on the file path, whose result is returned
     * as is.
     */
    public static Bitmap getImageThumbnail(Context context, MediaItem item) {
        Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && item.uri != null) {
            // 加载缩略图
            try {
                bitmap = context.getContentResolver().loadThumbnail(
                        Uri.parse(item.uri), new Size(thumbnailSize, thumbnailSize), null);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (bitmap == null) {
            bitmap = BitmapUtils.getThumbBitmap(context, item.filePath, thumbnailSize);
        }

        return bitmap;
    }

    /**
     * Runs on the worker thread started by startScan. It queries images and then videos, newest
     * first, and keeps only existing files under the screenshot or record directory. It groups
     * them by formatted date, writing only scannedItems and scannedAlbums and never the lists the
     * adapter reads.
     */
    private void scanMedia() {
        scannedItems.clear();
        scannedAlbums.clear();

        String screenshotPath = ScreenshotUtils.getScreenshotDir().getPath();
        String recordPath = ScreenshotUtils.getRecordDir().getPath();

        ///////////////// scann image
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        final String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA
        };
        ContentResolver mContentResolver = context.getContentResolver();
        // Rows come sorted by the store's date_modified, but each item's timestamp and date group
        // come from File.lastModified below.
        Cursor cursor = mContentResolver.query(contentUri, projection, null, null, "date_modified desc");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    String path = cursor.getString(1);
                    // Inside a do-while, continue jumps to the moveToNext() condition, so a
                    // skipped row still advances the cursor.
                    if (path == null)
                        continue;

                    // The extension is whatever follows the last dot, lowercased, so IMG.JPG
                    // matches; a path without a dot yields the whole path and never matches.
                    String extension = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
                    if (extension.equals("jpg") || extension.equals("gif")
                            || extension.equals("png") || extension.equals("jpeg")
                            || extension.equals("bmp") || extension.equals("webp")) {
                        File file = new File(path);
                        if (!file.exists()) {
                            // file is deleted
                            continue;
                        }
                        long dateModified = file.lastModified();
                        String date = TimeFormatter.formatDate(dateModified);
                        MediaItem item = new MediaItem();
                        item.id = id;
                        item.size = file.length();
                        item.name = file.getName();
                        item.path = path;
                        item.filePath = path;
                        item.folder = file.getParent();
                        item.modified = dateModified;
                        item.dateLabel = date;

                        // only add screenshot or records to album
                        if (path.startsWith(recordPath) || path.startsWith(screenshotPath)) {
                            item.uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + item.id).toString();
                            ScreenshotLog.logErrorWithTag("PicAlbum", item.uri);
                            scannedItems.add(item);

                            // album use format date as title
                            if (!scannedAlbums.containsKey(date)) {
                                // The first item seen for a date becomes that group's
                                // representative and carries its count; later items of the same
                                // date only increment it. Images and videos share scannedAlbums,
                                // so three images and two videos from one day form one group of 5.
                                item.count = 1;
                                scannedAlbums.put(date, item);
                            } else {
                                scannedAlbums.get(date).count ++;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        ///////////////// scann video
        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // 我们限定只取这三个column
        String[] videoProjection = new String[]{
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DURATION
        };

        cursor = mContentResolver.query(contentUri, videoProjection, null, null, "date_modified desc");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    String path = cursor.getString(1);
                    long duration = cursor.getLong(2);

                    if (path == null)
                        continue;

                    File file = new File(path);
                    if (!file.exists()) {
                        // file is deleted
                        continue;
                    }

                    // Unlike images, existence is checked before the directory filter, no
                    // extension filter applies, and every kept video gets a content uri.
                    if (path.startsWith(screenshotPath) || path.startsWith(recordPath)) {
                        long dateModified = file.lastModified();
                        String date = TimeFormatter.formatDate(dateModified);
                        MediaItem item = new MediaItem();
                        item.isVideo = true;
                        item.id = id;
                        item.size = file.length();
                        item.name = file.getName();
                        item.path = path;
                        item.duration = duration;
                        item.filePath = path;
                        item.folder = file.getParent();
                        item.modified = dateModified;
                        item.dateLabel = date;
                        item.uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + item.id).toString();

                        scannedItems.add(item);

                        // album use format date as title
                        if (!scannedAlbums.containsKey(date)) {
                            item.count = 1;
                            scannedAlbums.put(date, item);
                        } else {
                            scannedAlbums.get(date).count ++;
                        }
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // The combined image and video list is passed to MediaListUtils.sortAndLimit with 5 before
        // the main thread copies it.
        MediaListUtils.sortAndLimit(scannedItems, 5);
    }

    /**
     * On Q and later, builds a video content uri from item.id and loads a thumbnail. Otherwise, or
     * if that fails, it decodes the legacy thumbnail table's file when one exists, and failing
     * that extracts a frame with ThumbnailUtils at MINI_KIND. Any step may still leave null.
     */
    public static Bitmap getVideoThumbnail(Context context, MediaItem item) {
        Bitmap thumb = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + item.id);

            // 加载缩略图
            try {
                thumb = context.getContentResolver().loadThumbnail(uri, new Size(thumbnailSize, thumbnailSize), null);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (thumb == null) {
            // A old method
            String thumbPath = queryVideoThumbnailPath(context, item.id);
            if (thumbPath != null) {
                thumb = BitmapFactory.decodeFile(thumbPath);
            } else {
                thumb = ThumbnailUtils.createVideoThumbnail(item.filePath, MediaStore.Video.Thumbnails.MINI_KIND);
            }
        }
        return thumb;
    }

    // 查询视频缩略图文件路径，文件不存在时返回null
    public static String queryVideoThumbnailPath(Context context, long videoId) {
        // Selects thumbnail rows whose video_id equals the given id; only the first row is read,
        // and its _data path is returned only if that file exists.
        String[] projection = {"_id", "video_id", "_data"};
        Cursor cursor = context.getContentResolver()
                .query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, "video_id=" + videoId, null, null);
        String thumbPath = null;
        // A null cursor returns early; otherwise the cursor is closed whether or not a row
        // matched.
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            String data = cursor.getString(cursor.getColumnIndex("_data"));
            if (new File(data).exists()) {
                thumbPath = data;
            }
        }
        cursor.close();
        return thumbPath;
    }

    // Those methods must be called on UI thread
    private void applyScanResult() {
        // Replaces the adapter's data wholesale from the scan buffers, then refreshSections if an
        // adapter already exists, otherwise buildSections creates one.
        albumMap.clear();
        mediaList.clear();

        albumMap.putAll(scannedAlbums);
        mediaList.addAll(scannedItems);

        if (sectionAdapter != null) {
            refreshSections();
        } else {
            buildSections();
        }

        // The start button is hidden as soon as at least one item exists.
        if (mediaList.size() > 0) {
            startButton.setVisibility(View.GONE);
        } else {
            // Show Start button if no items
            startButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The span count 3 here and in GridSpacingDecoration, and the divisor 3 in
     * onCreateViewHolder's cell width, must stay equal for cells and gaps to fit the row.
     */
    private void setupRecyclerView() {
        /* Only support grid */
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.setHasFixedSize(true); // every item has same height
        recyclerView.addItemDecoration(new GridSpacingDecoration(3, 10));
    }

    /**
     * Logs the start click, then either starts capture through MainActivity or requests write
     * permission; on Android 11 (R) and later the permission check is skipped. The host activity
     * must be MainActivity.
     */
    protected void requestStoragePermission() {
        // 没权限，则申请授权
        AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.eventClickStart);
        MainActivity mainActivity =  (MainActivity)getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || BaseActivity.hasPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 已授权
            mainActivity.startScreenshot();
        } else {
            mainActivity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    // Scanning must be done on work thread
    // Call this on resume.
    public void startScan() {
        // A scan already running makes this a no-op.
        if (loading) {
            return;
        }

        // From Android 13 (TIRAMISU) no READ_EXTERNAL_STORAGE check is made; below it, without the
        // permission, no scan runs and loading stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || BaseActivity.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            loading = true;
            new Thread() {
                @Override
                public void run() {
                    scanMedia();
                    // applyScanResult changes views and the adapter's list, so it is posted to the
                    // handler rather than run on the worker thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            applyScanResult();
                            loading = false;
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Finds the MediaItem for the path in mediaList and decodes a video or image thumbnail for it.
     * Any exception, including the one from a path no longer in mediaList, leaves bmp null.
     * Nothing is returned once the inherited destroyed flag is set.
     */
    @Override
    public Drawable fetchDrawable(String path) {
        Bitmap bmp = null;
        try {
            MediaItem item = findItemByPath(path);
            if (item.isVideo) {
                bmp = getVideoThumbnail(context, item);
            } else {
                bmp = getImageThumbnail(context, item);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (bmp != null && !destroyed) {
            return new BitmapDrawable(getResources(), bmp);
        }

        return null;
    }

    /**
     * Linear search by filePath; returns the first match, or null.
     */
    private MediaItem findItemByPath(String path) {
        for (MediaItem item : mediaList) {
            if (item.filePath.equals(path)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Context and screen width are captured here, before any view exists, because the adapter
        // and thumbnail code read them later.
        context = getContext();
        DisplayMetrics metrics = new DisplayMetrics();
        // Requires the fragment to be attached to an activity at this point.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        thumbnailSize = screenWidth / 3;
        if (thumbnailSize > 512)
            thumbnailSize = 512;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates and wires the start button; the grid's layout manager and adapter are set
        // up in onViewCreated.
        View rootView = inflater.inflate(R.layout.pic_album_layout, container, false);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        startButton = rootView.findViewById(R.id.startBtn);
        startButton.setOnClickListener((View view) -> {
            onStartClicked(view);
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume rescans, so captures made while the fragment was hidden appear on return.
        startScan();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The grid is configured first, then sections are built from albumMap, which is empty
        // until the first scan result arrives; later results replace them through refreshSections.
        setupRecyclerView();

        buildSections();
    }
}
