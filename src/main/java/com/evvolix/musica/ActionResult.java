package com.evvolix.musica;

/**
 * The status of a live stream as its SHOUTcast status page gives it. none() is the one result
 * for "no status"; the screens compare with it by identity.
 */
public class ActionResult {
    private static final ActionResult NONE = new ActionResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 when the stream is offline. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String description;

    ActionResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                 int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    public static ActionResult none() {
        return NONE;
    }

    /** The title the stream is playing; never null. */
    public String getDescription() {
        return description;
    }
}
