/*
 * An immutable record of one MediaStore video, one per cursor row that AppConfig.loadLocalVideos
 * reads.
 */
package app.bridge;

/**
 * One video of the device as getLocalVideos reports it: path is the content URI string, duration
 * is in ms, size in bytes, date the DATE_ADDED seconds.
 */
public final class LocalVideo {
    /**
     * title is the DISPLAY_NAME column and is null when the row has none.
     */
    public final String path;
    public final String title;
    public final long duration;
    public final long size;
    public final long date;

    public LocalVideo(String path, String title, long duration, long size, long date) {
        this.path = path;
        this.title = title;
        this.duration = duration;
        this.size = size;
        this.date = date;
    }
}
