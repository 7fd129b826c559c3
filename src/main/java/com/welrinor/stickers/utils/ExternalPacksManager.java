/*
 * Uploads a sticker pack's zip to the Stickers Cloud service after checking the pack's sticker
 * count and asking the user whether it should be public or private. The entry method stores the
 * context in a field, and the dialog's buttons call uploadSticker, which shows a blocking progress
 * dialog and queues a Volley multipart POST. The response callbacks share the context and progress
 * fields. On success the returned URL is saved as the pack's publisher website and the stored
 * packs are rewritten; on failure a toast is shown. Both paths close the progress dialog.
 */
package com.welrinor.stickers.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.StrictMode;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.welrinor.stickers.R;
import com.welrinor.stickers.activities.StickerPackEditorActivity;
import com.welrinor.stickers.items.StickerPackItem;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ExternalPacksManager {

    /**
     * Set on each call of the entry method and read later by the dialog and network callbacks, so
     * it must still be the activity that started the upload.
     */
    private Context context;
    /**
     * Created by uploadSticker and closed by dismissProgressDialog; a second upload overwrites the
     * reference.
     */
    private ProgressDialog progress;
    private MultipartRequest.MultipartProgressListener multiProgress;
    // One queue, on the application context, serves every upload.
    private static RequestQueue queue;

    public void sendStickerPackZipThroughStickersCloud(final Context context, final String stickerPackZipName, final String stickerPackName, final StickerPackItem stickerPack) {
        this.context=context;

        // Installs a VM policy built with no detections enabled, replacing whatever VM policy was
        // active.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The zip is expected at filesDir/<zipName>/<zipName>.zip, for example
        // files/pack1/pack1.zip for the name pack1.
        final File file = new File(context.getFilesDir() + "/" + stickerPackZipName + "/" + stickerPackZipName + ".zip");

        // Accepts 3 to 30 stickers inclusive: a pack of 2 or 31 only gets the warning toast and no
        // dialog.
        if (stickerPack.getStickers().size()<3 || stickerPack.getStickers().size()>30){
            Toast.makeText(context, context.getString(R.string.msg_sitcker_warning_d), Toast.LENGTH_LONG).show();
            return;
        }
        // The negative button means public (isPrivate false) and the positive button means private
        // (isPrivate true).
        AlertDialog dialog = new AlertDialog.Builder(context).setNegativeButton(context.getString(R.string.public_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        uploadSticker(file,false,stickerPack);
                        dialog.dismiss();
                    }
                }).setPositiveButton(context.getString(R.string.private_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        uploadSticker(file,true,stickerPack);
                        dialog.dismiss();
                    }
                }).create();
        dialog.setTitle(context.getString(R.string.upload_to_sc_title));
        dialog.setMessage(context.getString(R.string.upload_to_sc_desc));
        dialog.show();
    }

    private void dismissProgressDialog() {
        // The cast requires the context to be a StickerPackEditorActivity; once that activity is
        // finishing, the dialog is left alone.
        if (!((StickerPackEditorActivity) context).isFinishing()) {
            if (this.progress != null && this.progress.isShowing()) {
                this.progress.dismiss();
            }
        }
    }
    private void uploadSticker(File stickerZip,Boolean isPrivate, final StickerPackItem stickerPack){


        // Nothing is shown or sent if the activity is already finishing.
        if (!((StickerPackEditorActivity) context).isFinishing()) {
            progress = new ProgressDialog(context);
            progress.setTitle(context.getResources().getString(R.string.cargando));
            progress.setMessage(context.getResources().getString(R.string.uploading_progress));
            progress.setCancelable(false);
            progress.show();

            Map<String, String> params;

            // The title is URL-encoded as UTF-8; if building the map throws, the same map is built
            // again with the raw name.
            try {
                params = new HashMap<String, String>() {{
                    put("title", URLEncoder.encode(stickerPack.getName(),"utf-8"));
                    put("tray_icon", stickerPack.getTrayImageFile());
                    put("private", String.valueOf(isPrivate));
                    put("source", "androidwhatdir");
                }};
            } catch (Exception e) {
                params = new HashMap<String, String>() {{
                    put("title", stickerPack.getName());
                    put("tray_icon", stickerPack.getTrayImageFile());
                    put("private", String.valueOf(isPrivate));
                    put("source", "androidwhatdir");
                }};
            }




            MultipartRequest multipartRequest = new MultipartRequest("https://api.stickers.cloud/v1/app/creation/androidwhatdir", new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the dialog is dismissed and the user is told.
                    dismissProgressDialog();
                    Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_LONG).show();
                }
            }, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                        try {

                            // Expects a body like {"result":{"url":...}}; a missing key throws and
                            // lands in the catch below.
                            JSONObject jObj = response.getJSONObject("result");
                            String url = jObj.getString("url");
                            stickerPack.setPublisherWebsite(url);
                            // Persists every pack, not just this one, so the new website value
                            // survives restarts.
                            DataArchiver.writeStickerBookJSON(StickerBook.getAllMyStickerPacks(),context);
                            dismissProgressDialog();
                            // Returns early so the success path dismisses only once; the catch
                            // falls through to the dismiss below.
                            return;
                        } catch (Exception e) {
                            System.out.println("JSON EXCEPTION "+e.toString());
                            Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_LONG).show();
                        }

                    dismissProgressDialog();
                }
            },stickerZip, stickerZip.length(),params,null)
            {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("X-Auth-Token", "YOUR_STICKERS_CLOUD_TOKEN");
                    // The version header is fixed at 46, and Locale sends the default locale's
                    // string, such as en_US.
                    headers.put("Source-Platform", "android"); headers.put("Source-App", "com.welrinor.stickers");headers.put("Source-Version", String.valueOf(46));headers.put("Locale", Locale.getDefault().toString());
                    return headers;
                }

            };


            // Created on the first upload only; because the field is static, later manager
            // instances reuse it.
            if (queue == null) {
                queue = Volley.newRequestQueue(context.getApplicationContext());
            }
            // Turns off Volley caching for this request, so each upload goes to the server.
            multipartRequest.setShouldCache(false);
            queue.add(multipartRequest);
        }

    }




}
