// Stand-in for the Fetch2 download library (not served by any registry here): network types.
package com.tonyodev.fetch2;

public enum NetworkType {
    /**
     * Fetch2 also has WIFI_ONLY and other types.
     */
    ALL
}
