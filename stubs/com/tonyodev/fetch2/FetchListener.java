// Stand-in for the Fetch2 download library (not served by any registry here): download events,
// called on the main thread.
package com.tonyodev.fetch2;

public interface FetchListener {

    /**
     * Fetch2's listener also has onAdded, onQueued, onPaused and more.
     */
    void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);

    void onCompleted(Download download);

    void onError(Download download, Error error, Throwable throwable);
}
