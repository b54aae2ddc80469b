package com.evvolix.musica;

/**
 * A running track-info lookup, as the screens hold it: all they do with it is cancel it.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
