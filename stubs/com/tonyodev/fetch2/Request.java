// Stand-in for the Fetch2 download library (not served by any registry here): a URL and the file
// it is downloaded to.
package com.tonyodev.fetch2;

public class Request {

    public final String url;
    public final String file;
    private NetworkType networkType = NetworkType.ALL;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }
}
