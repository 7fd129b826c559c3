// Stand-in for the Fetch2 download library (not served by any registry here): the state of one
// request's download.
package com.tonyodev.fetch2;

public class Download {

    public final Request request;
    /**
     * Set only on completion here, unlike Fetch2's running percentage.
     */
    volatile int progress;

    Download(Request request) {
        this.request = request;
    }

    /** Percent written: 100 once the file is complete. */
    public int getProgress() {
        return progress;
    }
}
