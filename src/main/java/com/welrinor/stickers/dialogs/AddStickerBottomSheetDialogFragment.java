/*
 * Shows a bottom sheet where the user browses stickers fetched from a remote JSON API and hands a
 * chosen bitmap back to the hosting activity. onCreateView wires the search box, the search button
 * and three category buttons to doRequestStickersCloud, then sends a default trends request. Each
 * request shows a blocking progress dialog and sends a Volley GET through the single shared queue.
 * On success it rebuilds searchedStickers from the JSON and installs a new StickerSearchAdapter,
 * which is given this fragment, on the grid. addSticker passes bitmaps to the listener captured in
 * onAttach, and onCreateDialog keeps the sheet from being swiped away.
 */
package com.welrinor.stickers.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.welrinor.stickers.R;
import com.welrinor.stickers.adapters.StickerSearchAdapter;
import com.welrinor.stickers.items.SearchedStickerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddStickerBottomSheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * The hosting context, cast in onAttach. It is null until the fragment is attached, so
     * addSticker must not run before then.
     */
    private BottomSheetListener mListener;
    private EditText editTextSearch;
    /**
     * Replaced by a brand-new list on every successful response, so the grid only ever shows the
     * latest result set.
     */
    private ArrayList<SearchedStickerItem> searchedStickers;    //Estos son los resultados de la búsqueda de stickers por nombre
    //Esto es el adapter del grid
    private StickerSearchAdapter stickerSearchAdapter;
    //El grid donde se muestran los stickers
    private GridView gridView;
    /**
     * Each request overwrites this with a new dialog, so dismissProgressDialog can only close the
     * most recent one.
     */
    private ProgressDialog progress;
    // One queue, made in onCreate, serves every request of this sheet. It is stopped in onDestroy.
    private RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The queue must exist before onCreateView runs, because onCreateView queues the default
        // trends request right away.
        super.onCreate(savedInstanceState);
        //El objeto que contiene la conexión 1:1 del servidor en línea
        requestQueue = Volley.newRequestQueue(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /////////////////////////////////////////////////////////////////////////////////////////////////
        View dialogView = inflater.inflate(R.layout.add_stickers_bottom_sheet_dialog_fragment,container);

        /////////////////// Inicializo el grid y el TextBox de la búsqueda.
        gridView = dialogView.findViewById(R.id.stickerGrid);
        // Pressing the keyboard's search action runs the same text search as the search button.
        editTextSearch = dialogView.findViewById(R.id.editSearchText);
        editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed by returning true. Any other action returns
                // false so the framework handles it as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //HTTP get request
                    doRequestStickersCloud("/search?query=",editTextSearch.getEditableText().toString());
                    //Ocultamos el soft keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden after the request is queued. The progress dialog is
                    // already showing at that point.
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // dismiss() closes the sheet directly, which still works although onCreateDialog makes the
        // sheet non-hideable.
        FancyButton buttonClose = dialogView.findViewById(R.id.addStickerCloseButton);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The button has two roles: with an empty box it reloads trends, otherwise it searches for
        // the typed text.
        FancyButton buttonSearch = dialogView.findViewById(R.id.addStickerSearchButton);
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Si no hay nada escribiso el botón Buscar es el botón Limpiar, por lo que solamente se deben mostrar los trending stickers.
                if(editTextSearch.getEditableText().toString() == null || editTextSearch.getEditableText().toString().equals("")){
                    // A null second part makes doRequestStickersCloud append nothing, so the URL
                    // simply ends in "/stickers/trends".
                    doRequestStickersCloud("/trends",null);
                }else{
                    // The typed text is URL-encoded by doRequestStickersCloud, so "happy cat"
                    // becomes "/search?query=happy%20cat". The keyboard is hidden only on this
                    // branch.
                    doRequestStickersCloud("/search?query=",editTextSearch.getEditableText().toString());
                    //Ocultamos el soft keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // Each category button appends a fixed identifier after "/category/". Uri.encode leaves
        // its letters, digits and hyphens unchanged, so it reaches the URL as written.
        FancyButton searchForMasks = dialogView.findViewById(R.id.searchForMasks);
        searchForMasks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRequestStickersCloud("/category/","a064bd23-f49d-4bf3-a541-67ba4e41c0bf");
            }
        });

        // Same request shape as the previous button, with a different fixed category identifier.
        FancyButton searchForSketch = dialogView.findViewById(R.id.searchForSketch);
        searchForSketch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRequestStickersCloud("/category/","06c5a7dc-868a-420e-89e8-3468b488c46a");
            }
        });

        // Same request shape again, with a third category identifier.
        FancyButton searchForDialogs = dialogView.findViewById(R.id.searchForDialogs);
        searchForDialogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRequestStickersCloud("/category/","98c1c32c-b13f-45d9-8967-c5a89d11f111");
            }
        });

        /////////////////////////////////////////////////////////////////////////////////////////////////
        //Aqui unicamente vamos a cargar el query por defecto.
        doRequestStickersCloud("/trends",null);
        // The default request is only queued here. Its response arrives later on the main thread
        // and fills the grid then.
        return dialogView;
    }

    /**
     * Forwards the bitmap unchanged to the host. It relies on mListener having been set by
     * onAttach.
     */
    public void addSticker(Bitmap bitmap){
        mListener.onAddStickerButtonClicked(bitmap);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement BottomSheetListener makes this cast throw
        // ClassCastException during attach.
        mListener = (BottomSheetListener) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatch threads, so requests still pending when the
        // fragment is destroyed are not carried on.
        requestQueue.stop();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// VOLLEY REQUEST
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void getStickerPackFromSticker(String slug){
        //Baja el sticker pack completo a partir del slug y muestra todos sus stickers en el grid.


        /////////////// Inicia animación de progress
        progress = new ProgressDialog(getActivity());
        // The dialog cannot be cancelled by the user, so only the response or error callback below
        // closes it. A null slug becomes an empty path suffix.
        progress.setTitle(getString(R.string.searching));
        progress.setMessage(getString(R.string.nc_utils_feedback_please_wait));
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();
        //////////////// Termina animación de progress
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,"https://api.stickers.cloud/v1/app/stickers/slug/"+(slug==null ? "" : slug),null,
                new Response.Listener<JSONObject>(){

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The expected shape is result.pack.stickers[], each with sticker_src.
                            // Any missing key throws and falls into the catch below.
                            JSONObject myResponse = response.getJSONObject("result");
                            JSONArray arrayStickers = myResponse.getJSONObject("pack").getJSONArray("stickers");

                            //Inicaializo el Arreglo de stickers
                            searchedStickers = new ArrayList<>();

                            SearchedStickerItem searchedStickerItem;
                            // Stickers are added in array order, so the grid keeps the order the
                            // server sent.
                            for(int i=0;i<arrayStickers.length();i++){
                                JSONObject currentSticker = arrayStickers.getJSONObject(i);

                                //Crear un objeto para guardar nuestros Stickers.
                                searchedStickerItem = new SearchedStickerItem();
                                searchedStickerItem.setStickerUri(Uri.parse(currentSticker.getString("sticker_src")));   //Este parámetro guarda la ubicación del sticker
                                // The slug is left null here, unlike doRequestStickersCloud, where
                                // every item carries its pack's slug.
                                searchedStickerItem.setStickerSlug(null);

                                //Lo agregamos al arreglo de stickers.
                                searchedStickers.add(searchedStickerItem);
                            }

                            //crear el stickerSearchAdapter
                            stickerSearchAdapter = new StickerSearchAdapter(getContext(),searchedStickers,AddStickerBottomSheetDialogFragment.this);
                            //Fijar el adapter del grid.
                            gridView.setAdapter(stickerSearchAdapter);

                            //Dismiss progress
                            dismissProgressDialog();
                        } catch (Exception e){
                            // On a parse failure the old adapter stays on the grid. Only the
                            // progress dialog is closed and a toast shown.
                            System.out.println("JSON EXCEPTION > "+e.toString());
                            dismissProgressDialog();
                            Toast.makeText(getContext(), R.string.search_failed, Toast.LENGTH_LONG).show();
                        }

                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        // Network or HTTP failures also leave the grid as it was, after closing
                        // the dialog and showing the same toast.
                        dismissProgressDialog();
                        Toast.makeText(getContext(), R.string.search_failed, Toast.LENGTH_LONG).show();
                    }
                } ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Both requests send this same header set. The locale uses Locale's toString form,
                // for example "en_US", and the version header is the fixed value 46.
                HashMap<String,String> params = new HashMap<>();
                params.put("Content-Type","application/json");
                params.put("X-Auth-Token","YOUR_AUTH_TOKEN");
                params.put("Source-Platform","android");
                params.put("Source-App","com.welrinor.stickers");
                params.put("Source-Version",String.valueOf(46));
                params.put("Locale", Locale.getDefault().toString());
                return params;
            }
        };

        //Ajustamos el caché
        jsonObjectRequest.setShouldCache(false);

        //Agregamos el request a la cola de requests http
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * The URL is the base path plus query plus the encoded query2. For example, ("/category/",
     * "x-1") gives ".../stickers/category/x-1", and a null query2 adds nothing.
     */
    private void doRequestStickersCloud(String query, String query2){
        /////////////// Inicia animación de progress
        progress = new ProgressDialog(getActivity());
        // As in getStickerPackFromSticker, a new dialog replaces the field's previous one before
        // the request is sent.
        progress.setTitle(getString(R.string.searching));
        progress.setMessage(getString(R.string.nc_utils_feedback_please_wait));
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();
        //////////////// Termina animación de progress

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,"https://api.stickers.cloud/v1/app/stickers"+query+
                (query2 == null ? "" : Uri.encode(query2))
                ,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject myResponse = response.getJSONObject("result");
                            // The expected shape is result.packs[], each pack having a slug and a
                            // stickers[] array.
                            JSONArray arrayPacks = myResponse.getJSONArray("packs");

                            //Inicaializo el Arreglo de stickers
                            searchedStickers = new ArrayList<>();

                            SearchedStickerItem searchedStickerItem;
                            // The nested loops flatten every pack into one list. For example, two
                            // packs of 3 stickers each give 6 items: first pack's stickers first,
                            // then the second's.
                            for(int i=0;i<arrayPacks.length();i++){
                                JSONObject currentPack = arrayPacks.getJSONObject(i);
                                JSONArray arrayStickers = currentPack.getJSONArray("stickers");
                                for(int y=0;y<arrayStickers.length();y++){
                                    JSONObject currentSticker = arrayStickers.getJSONObject(y);

                                    //Crear un objeto para guardar nuestros Stickers.
                                    //Obviamente el sticker ID lo puedes obtener usando el slug
                                    searchedStickerItem = new SearchedStickerItem();
                                    searchedStickerItem.setStickerUri(Uri.parse(currentSticker.getString("sticker_src")));   //Este parámetro guarda la ubicación del sticker
                                    // The slug is read for every sticker, so a pack without "slug"
                                    // aborts the whole parse even when its stickers are valid.
                                    searchedStickerItem.setStickerSlug(currentPack.getString("slug"));

                                    //Lo agregamos al arreglo de stickers.
                                    searchedStickers.add(searchedStickerItem);
                                }
                            }

                            //crear el stickerSearchAdapter
                            stickerSearchAdapter = new StickerSearchAdapter(getContext(),searchedStickers,AddStickerBottomSheetDialogFragment.this);
                            //Fijar el adapter del grid.
                            gridView.setAdapter(stickerSearchAdapter);

                            //Dismiss progress
                            dismissProgressDialog();
                        } catch (Exception e){
                            // A parse failure keeps whatever adapter the grid had before, closes
                            // the dialog and shows the failure toast.
                            System.out.println("JSON EXCEPTION "+e.toString());
                            dismissProgressDialog();
                            Toast.makeText(getContext(), R.string.search_failed, Toast.LENGTH_LONG).show();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The dialog is dismissed before anything else.
                        dismissProgressDialog();
                        Toast.makeText(getContext(), R.string.search_failed, Toast.LENGTH_LONG).show();
                    }
                }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String,String> params = new HashMap<>();
                params.put("Content-Type","application/json");
                params.put("X-Auth-Token","YOUR_AUTH_TOKEN");
                params.put("Source-Platform","android");
                params.put("Source-App","com.welrinor.stickers");
                params.put("Source-Version",String.valueOf(46));
                params.put("Locale", Locale.getDefault().toString());
                return params;
            }
        };

        //Ajustamos el caché
        jsonObjectRequest.setShouldCache(false);

        //Agregamos el request a la cola de requests http
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * The null check covers calls made before any request has been sent. The isShowing check makes
     * a second call do nothing.
     */
    private void dismissProgressDialog(){
        //Dismiss progress
        if (progress != null && progress.isShowing())
            progress.dismiss();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //Aqui debes programar la interface para el que le toque recibir esto.
    public interface BottomSheetListener{
        /**
         * Receives exactly the bitmap passed to addSticker.
         */
        void onAddStickerButtonClicked(Bitmap stickerBitmap);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //Evita que el bottom sheet se pueda ocultar.
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog.
        final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog)  super.onCreateDialog(savedInstanceState);

        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // The sheet container is looked up in the show callback, once the dialog is shown.
                // If it is missing, nothing is changed.
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

                if(bottomSheet!=null) {
                    // With hiding disabled, a downward swipe cannot hide the sheet. The close
                    // button's dismiss() still closes it.
                    BottomSheetBehavior.from(bottomSheet).setHideable(false);
                }

            }
        });

        return bottomSheetDialog;
    }

}
