/*
 * A Volley request that POSTs a multipart/form-data body. The body has one text part per params
 * entry, then the file as a part named file with type application/zip, and ends with the closing
 * boundary. getBody builds the whole body in memory and reports progress to the optional listener
 * while it copies the file. parseNetworkResponse turns the answer bytes into a JSONObject, which
 * deliverResponse hands to the listener on success.
 */
package com.welrinor.stickers.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Posts the params and a file as multipart/form-data and reads a JSON answer. */
public class MultipartRequest extends Request<JSONObject> {

    /**
     * One boundary per request instance, shared by the Content-Type header and every delimiter in
     * the body.
     */
    private final String boundary = "StickerPack" + System.nanoTime();
    private final Response.Listener<JSONObject> listener;
    private final File file;
    /**
     * Supplied by the caller and used only as the denominator of the progress percentage.
     */
    private final long fileLength;
    private final Map<String, String> params;
    private final MultipartProgressListener progressListener;

    public interface MultipartProgressListener {
        void transferred(long transferred, int progress);
    }

    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<JSONObject> listener,
                            File file, long fileLength, Map<String, String> params, MultipartProgressListener progressListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.file = file;
        this.fileLength = fileLength;
        this.params = params;
        this.progressListener = progressListener;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuilder fields = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Each field is written as --boundary, CRLF, a Content-Disposition header, a blank
            // line, the value and CRLF.
            fields.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(param.getKey())
                    .append("\"\r\n\r\n").append(param.getValue()).append("\r\n");
        }
        fields.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                .append(file.getName()).append("\"\r\nContent-Type: application/zip\r\n\r\n");
        try (InputStream in = new FileInputStream(file)) {
            // Written inside the try, so an unreadable file fails before any body is returned.
            body.write(fields.toString().getBytes(StandardCharsets.UTF_8));
            byte[] buffer = new byte[8192];
            long transferred = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
                transferred += n;
                if (progressListener != null) {
                    // Computed in long before the int cast; for example, 16384 of 65536 bytes
                    // gives 25. Progress tracks building the body, not sending it.
                    progressListener.transferred(transferred, (int) (transferred * 100 / fileLength));
                }
            }
            // The leading CRLF ends the file part, and the trailing -- marks the final boundary.
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // getBody declares no checked exceptions, so the IOException is wrapped in an
            // unchecked one.
            throw new IllegalStateException("Could not read " + file, e);
        }
        return body.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset from the response's Content-Type header, or utf-8 when it names
            // none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | IOException e) {
            // A body that is not a JSON object becomes a ParseError, which Volley routes to the
            // error listener instead of deliverResponse.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
