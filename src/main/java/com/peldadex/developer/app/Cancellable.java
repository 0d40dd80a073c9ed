package com.peldadex.developer.app;

/**
 * Work that another thread may ask to stop; the worker polls isCancelled.
 */
public interface Cancellable {
    /**
     * Only a request: the work stops when the worker next polls isCancelled.
     */
    void cancel();

    boolean isCancelled();
}
