// Stand-in for the Fetch2 download library (not served by any registry here): a URL and the file
// it is downloaded to.
package com.tonyodev.fetch2;

public class Request {

    public final String url;
    public final String file;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    /** Every network is used here. */
    public void setNetworkType(NetworkType networkType) {
    }
}
