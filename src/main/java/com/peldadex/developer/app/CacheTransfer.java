package com.peldadex.developer.app;

/**
 * One read or write of an audio cache file, cancelled from the main thread.
 */
public class CacheTransfer implements Cancellable {
    /**
     * volatile, so the worker thread sees a cancel set on the main thread without any lock.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
