// Stand-in for the Fetch2 download library (not served by any registry here): why a download failed.
package com.tonyodev.fetch2;

public enum Error {
    /**
     * Fetch2 defines many more error values.
     */
    REQUEST_NOT_SUCCESSFUL,
    CONNECTION_FAILED
}
