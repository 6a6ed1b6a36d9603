package app.media;

import app.model.MediaItem;

import java.util.Collections;
import java.util.List;

public class MediaListUtils {
    /**
     * Sorts newest first by modified time, so items follow the day sections. The list is not cut:
     * the day counts come from the whole scan.
     */
    public static void sortAndLimit(List<MediaItem> items, int limit) {
        Collections.sort(items, (a, b) -> Long.compare(b.modified, a.modified));
    }
}
