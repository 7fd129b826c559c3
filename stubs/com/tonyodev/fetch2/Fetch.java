// Stand-in for the Fetch2 download library (not served by any registry here): downloads each
// enqueued request's URL to its file on background threads and tells the listeners on the main
// thread.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public interface Fetch {

    interface Func<R> {
        void call(R result);
    }

    Fetch addListener(FetchListener listener);

    Fetch removeListener(FetchListener listener);

    Fetch enqueue(Request request, Func<Request> func, Func<Error> func2);

    void close();

    class Impl implements Fetch {

        private final ExecutorService executor;
        private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
        private final Handler main = new Handler(Looper.getMainLooper());

        private Impl(FetchConfiguration configuration) {
            executor = Executors.newFixedThreadPool(configuration.concurrentLimit);
        }

        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Impl(configuration);
        }

        @Override
        public Fetch addListener(FetchListener listener) {
            listeners.add(listener);
            return this;
        }

        @Override
        public Fetch removeListener(FetchListener listener) {
            listeners.remove(listener);
            return this;
        }

        @Override
        public Fetch enqueue(Request request, Func<Request> func, Func<Error> func2) {
            // The success callback runs as soon as the request is queued, even if the download
            // later fails, and func2 is never called here, whereas Fetch2 reports enqueue failures
            // through func2.
            main.post(() -> func.call(request));
            executor.execute(() -> download(new Download(request)));
            return this;
        }

        /** Stops the downloads and tells the listeners nothing more. */
        @Override
        public void close() {
            listeners.clear();
            executor.shutdownNow();
        }

        private void download(Download download) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(download.request.url).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    post(download, Error.REQUEST_NOT_SUCCESSFUL, null);
                    return;
                }
                File file = new File(download.request.file);
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                download.progress = 100;
                post(download, null, null);
            } catch (Exception e) {
                post(download, Error.CONNECTION_FAILED, e);
            }
        }

        private void post(Download download, Error error, Throwable throwable) {
            main.post(() -> {
                for (FetchListener listener : listeners) {
                    if (error == null) {
                        // onProgress fires once, with zero ETA and speed, just before onCompleted;
                        // Fetch2 reports progress repeatedly while the file transfers.
                        listener.onProgress(download, 0, 0);
                        listener.onCompleted(download);
                    } else {
                        listener.onError(download, error, throwable);
                    }
                }
            });
        }
    }
}
