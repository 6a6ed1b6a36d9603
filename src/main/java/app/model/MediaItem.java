package app.model;

import java.io.Serializable;

/**
 * One screenshot or recording, as the album scans it and the viewers show it. The first item of a
 * day also carries that day's count.
 */
public class MediaItem implements Serializable {
    public long id;
    public long size;
    public String name;
    public String path;
    public String filePath;
    public String folder;
    public long modified;
    public String dateLabel;
    public String uri;
    public int count;
    public boolean isVideo;
    public long duration;
    public boolean isHeader;
}
