/*
 * Shows one sticker pack from StickerBook in a three-column grid and lets the user add stickers,
 * share the pack, delete it, or add it to WhatsApp. onCreate looks the pack up by the id in the
 * launching intent and closes the screen if there is none. New stickers come back through
 * onActivityResult under request code 3000 (in-app maker) or 4000 (document picker); the pack JSON
 * is then saved and the screen restarts itself. Adding to WhatsApp can wait for an interstitial
 * ad. Stickers with remote URLs are first downloaded with Fetch, and fetchListener sends the
 * enable intent once every file has arrived. Each onResume runs a whitelist check that picks
 * between the add button and the already-added label.
 */
package com.welrinor.stickers.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Request;
import com.welrinor.stickers.R;
import com.welrinor.stickers.WhatsAppLicensedCode.StickerContentProvider;
import com.welrinor.stickers.adapters.StickerPackDetailsAdapter;
import com.welrinor.stickers.items.StickerItem;
import com.welrinor.stickers.items.StickerPackItem;
import com.welrinor.stickers.utils.DataArchiver;
import com.welrinor.stickers.utils.StickerBook;
import com.welrinor.stickers.utils.WhitelistCheck;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mehdi.sakout.fancybuttons.FancyButton;

public class StickerPackEditorActivity extends AppCompatActivity {

    /**
     * Static, so the count is shared by every instance of this screen. It is reset to 0 when a
     * batch starts and when it completes. The percentage in onCompleted divides whole numbers
     * before Math.round sees them. For example, 5 remote stickers plus the tray gives a total of 6,
     * and 1 completion shows 1*100/6 = 16%.
     */
    private static int total_to_download = 0;
    /**
     * Incremented by fetchListener.onCompleted, compared with total_to_download, and set back to 0
     * when they match or when startDownload begins a new batch.
     */
    private static int total_downloaded = 0;

    private RecyclerView mRecyclerView;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private StickerPackDetailsAdapter mAdapter;
    /**
     * The adapter that RecyclerViewDragDropManager builds around mAdapter; the RecyclerView must
     * use this one for dragging to work.
     */
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private FancyButton addNewSticker, addNewStickerOldStyle, addPackToWhatsApp, shareStickerPack, deleteStickerPack;
    private StickerPackItem stickerPack;
    /**
     * Counts clicks made while the interstitial is not loaded. With the ad never loading, clicks
     * one to three only show a toast and raise it to 1, 2 and 3; the fourth click sees 3 > 2 and
     * starts the download.
     */
    private int counterAd = 0;
    private FancyButton alreadyAddedText;
    /**
     * Kept so onPause can cancel the check that the latest onResume started.
     */
    private WhiteListCheckAsyncTask whiteListCheckAsyncTask;
    private InterstitialAd mInterstitialAd;
    /**
     * These three keys carry the pack id, provider authority and name in the enable-pack intent,
     * from both addStickerPackToWhatsApp and fetchListener.
     */
    public static final String EXTRA_STICKER_PACK_ID = "sticker_pack_id";
    public static final String EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority";
    public static final String EXTRA_STICKER_PACK_NAME = "sticker_pack_name";

    /**
     * Intent extra holding the pack identifier that onCreate passes to
     * StickerBook.getStickerPackById.
     */
    public static final String EXTRA_STICKER_PACK_DATA = "sticker_pack";
    public static final String EXTRA_SHOW_UP_BUTTON = "show_up_button";
    private FirebaseAnalytics mFirebaseAnalytics;
    private AdView adView;
    /**
     * Request code for the enable-pack intent; onActivityResult checks it before reading a
     * validation error.
     */
    public static final int ADD_PACK = 200;
    private static final String TAG = "StickerPackDetails";
    private ProgressDialog progress;
    /**
     * When false, both add buttons are hidden and drag reordering is never attached.
     */
    private boolean created = true;
    /**
     * The download client of the latest startDownload call; closed on a retry and in onDestroy.
     */
    private Fetch fetch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sticker_pack_maker);
        MobileAds.initialize(this, getString(R.string.admob_ad_id));

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);


        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_fullscreen_adding_pack_unit_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        alreadyAddedText = findViewById(R.id.already_added_text);

        // A missing extra or an unknown id gives null, which the next branch handles.
        stickerPack = StickerBook.getStickerPackById(getIntent().getStringExtra(EXTRA_STICKER_PACK_DATA));

        if (stickerPack == null) {

            Toast.makeText(this, getResources().getString(R.string.title_validation_error), Toast.LENGTH_SHORT).show();
            finish();
            // Returning here stops the rest of onCreate from using the null pack.
            return;
        }
        else if (getIntent().getExtras()!=null) {
            // Defaults to true when the extra is absent. Packs whose publisher website starts with
            // the prefix below are always treated as not created here. That hides both add buttons
            // and leaves drag reordering unattached (see the drag setup below).
            created = getIntent().getExtras().getBoolean("created", true);
            if(stickerPack.getPublisherWebsite()!=null && stickerPack.getPublisherWebsite().startsWith("https://stickers.cloud")){
                created = false;
            }

        }

        Log.e("@@@@", " el tray uri al entrar es... (primero deberia ser null, luego la url...): " + stickerPack.getTrayImageUri());
        addNewSticker = findViewById(R.id.addNewSticker);
        addNewSticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only opens the maker below 30 stickers; at 30 or more it shows the allowed range
                // instead.
                if(stickerPack.getStickers().size()<30){
                    openFile();
                }else{
                    Toast.makeText(StickerPackEditorActivity.this,"3 - 30 Stickers",Toast.LENGTH_LONG).show();
                }
            }
        });
        addNewStickerOldStyle = findViewById(R.id.addNewStickerOldStyle);
        addNewStickerOldStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same 30-sticker limit as the maker button, applied before the document picker
                // opens.
                if(stickerPack.getStickers().size()<30){
                    openFileOldStyle();
                }else{
                    Toast.makeText(StickerPackEditorActivity.this,"3 - 30 Stickers",Toast.LENGTH_LONG).show();
                }
            }
        });

        shareStickerPack = findViewById(R.id.shareStickerPack);
        shareStickerPack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty publisher website marks a pack made on this device, which is exported
                // as a zip. Any other value is treated as a URL and opened in a browser.
                if(stickerPack.getPublisherWebsite().equals("")) {
                    DataArchiver.createZipFileFromStickerPack(stickerPack, StickerPackEditorActivity.this);
                }else{
                    Toast.makeText(StickerPackEditorActivity.this,"Redirecting to Stickers.cloud...",Toast.LENGTH_LONG).show();

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(stickerPack.getPublisherWebsite()));
                    // Catches the case where no activity can handle the view intent, for example a
                    // malformed URL.
                    try {
                        startActivity(i);
                    } catch (Exception ex) {
                        Toast.makeText(StickerPackEditorActivity.this,"Browser not found or invalid URL", Toast.LENGTH_LONG).show();
                    }
                }

            }
        });

        deleteStickerPack = findViewById(R.id.deleteStickerPack);
        deleteStickerPack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = new AlertDialog.Builder(StickerPackEditorActivity.this)
                        .setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.delete_sticker_pack), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // The pack is removed from memory and the JSON rewritten before
                                // the screen closes, so MainActivity reads the list without it.
                                StickerBook.deleteStickerPackById(stickerPack.getIdentifier());
                                DataArchiver.writeStickerBookJSON(StickerBook.getAllMyStickerPacks(), StickerPackEditorActivity.this);
                                finish();
                                Intent intent = new Intent(StickerPackEditorActivity.this,MainActivity.class);
                                // Clearing the task means Back cannot return to this screen for
                                // the deleted pack.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                Toast.makeText(StickerPackEditorActivity.this, R.string.pack_deleted_msg, Toast.LENGTH_SHORT).show();
                            }
                        })
                        .create();
                dialog.setTitle(R.string.delete_sticker_pack);
                dialog.setMessage(getString(R.string.delete_msg_warning));
                dialog.show();
            }
        });

        Bundle bundle = new Bundle();
        bundle.putString("pack_name", stickerPack.name);
        mFirebaseAnalytics.logEvent("pack_visited", bundle);
        // Glide requires clearDiskCache off the main thread, hence the AsyncTask.
        new ClearCache().execute();

        mRecyclerView = findViewById(R.id.recycler_view);
        // Three columns, scrolling vertically, not reversed.
        mLayoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);

        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();

        // Start dragging after long press
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        mRecyclerViewDragDropManager.setInitiateOnMove(false);
        // Drag starts after a 300 ms long press; moving alone does not start it.
        mRecyclerViewDragDropManager.setLongPressTimeout(300);

        mRecyclerViewDragDropManager.setDragStartItemAnimationDuration(150);

        // setup dragging item effects (NOTE: DraggableItemAnimator is required)
        mRecyclerViewDragDropManager.setDraggingItemAlpha(1.0f);
        mRecyclerViewDragDropManager.setDraggingItemScale(1.1f);
        mRecyclerViewDragDropManager.setDraggingItemRotation(0.0f);
        mAdapter = new StickerPackDetailsAdapter(this, stickerPack);
        // Wrapping must happen before setAdapter; the manager uses the wrapper to track and
        // animate the dragged item.
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DraggableItemAnimator());

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        // Without attachRecyclerView the manager never receives touch events, so packs not made
        // here cannot be reordered.
        if(!created) {
            addNewSticker.setVisibility(View.GONE);
            addNewStickerOldStyle.setVisibility(View.GONE);
        }
        else{
            mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);
        }

        addPackToWhatsApp = findViewById(R.id.addPackToWhatsApp);

        addPackToWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("pack_name", stickerPack.name);
                mFirebaseAnalytics.logEvent("pack_trying_to_add", bundle);

                // With an ad ready, the download waits until the ad is closed. The listener is set
                // before show() so that onAdClosed is sure to be received.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            Bundle bundle = new Bundle();
                            bundle.putString("pack_name", stickerPack.name);
                            mFirebaseAnalytics.logEvent("pack_interstitial_impression", bundle);
                            Log.e("@@@@@@@","ON AD OPENED");
                        }

                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            startDownload();
                        }
                    });
                    mInterstitialAd.show();
                } else {
                    // No ad loaded: the first three clicks ask the user to retry, which gives the
                    // ad time to load; later clicks proceed without it.
                    if (counterAd>2){
                        startDownload();
                    }else{
                        Toast.makeText(StickerPackEditorActivity.this,"Please, click again...",Toast.LENGTH_SHORT).show();
                        counterAd++;
                    }
                }
            }
        });

        getIntent().getBooleanExtra(EXTRA_SHOW_UP_BUTTON, false);

        final ActionBar ab = getSupportActionBar();
        if(ab!=null){
            ab.setDisplayHomeAsUpEnabled(true);
            // Upper-cases only the first character, for example "cats" becomes "Cats". The name
            // must have at least one character for substring(0, 1).
            ab.setTitle(stickerPack.getName().substring(0, 1).toUpperCase() + stickerPack.getName().substring(1));

        }

    }

    private void startDownload(){
        if(stickerPack.getStickers().size()>=3) {

            ArrayList <StickerItem> stickersToDownload = new ArrayList<>();

            for (StickerItem stickerItem : stickerPack.getStickers()) {
                System.out.println("SE LLAMA: "+stickerItem.getUri());
                // A substring test, not a prefix test, on the URI string; local content URIs don't
                // contain it and are skipped.
                if (stickerItem.getUri().toString().contains("https://")) {
                    stickersToDownload.add(stickerItem);
                    Log.i("StickersToDownload", stickerItem.getUri() +" "+ stickerItem.imageFileName);
               }
            }

            System.out.println("SE LLAMA AQUI: "+stickersToDownload.size());
            if (stickersToDownload.size() == 0) {
                addStickerPackToWhatsApp(stickerPack);
            } else {
                progress = new ProgressDialog(this);

                progress.setTitle(getResources().getString(R.string.cargando));
                progress.setMessage(getResources().getString(R.string.wait)); // Setting Message
                progress.setCancelable(false);
                progress.show(); // Display Progress Dialog

                // The pack is recorded as downloaded and added to the in-memory list before any
                // file arrives, so it is listed even while downloads are still running. A retry
                // finds it already listed.
                List<StickerPackItem> myStickerPacksDownloaded = StickerBook.getAllDownloadedStickerPacks();
                if (!myStickerPacksDownloaded.contains(stickerPack)) {
                    myStickerPacksDownloaded.add(stickerPack);
                    DataArchiver.writeStickerBookDownloadedJSON(myStickerPacksDownloaded, this);
                }
                if (!StickerBook.allMyStickerPacks.contains(stickerPack)) {
                    StickerBook.allMyStickerPacks.add(stickerPack);
                }
                // The folder is named by StickerBook.getPackId of the first remote sticker's URL.
                // mkdirs creates missing parents and is a no-op if the folder exists, so Fetch has
                // somewhere to write.
                File stickersDir = new File(getFilesDir() + "/" + StickerBook.getPackId(stickersToDownload.get(0).getUri().toString()));
                stickersDir.mkdirs();
                // Up to eight files download at once.
                FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                        .setDownloadConcurrentLimit(8)
                        .build();
                // A previous try's client is closed, so its late callbacks don't count in this batch.
                if (fetch != null) {
                    fetch.close();
                }
                // The listener is added before any enqueue, so no completion can arrive unseen.
                fetch = Fetch.Impl.getInstance(fetchConfiguration);
                fetch.addListener(fetchListener);
                // The tray image is downloaded too, hence the extra one
                total_to_download = stickersToDownload.size() + 1;
                total_downloaded = 0;
                String urlTray = stickerPack.getTrayImageUri().toString();
                // Destination is files/<packId>/<imageId>, both parts taken from the tray URL by
                // StickerBook.
                final Request request = new Request(urlTray, getFilesDir() + "/" + StickerBook.getPackId(urlTray) + "/" + StickerBook.getImageId(urlTray));
                // Lets downloads run on any network type, metered included.
                request.setNetworkType(NetworkType.ALL);

                // The per-request callbacks only confirm enqueueing. Completion and failure reach
                // fetchListener, which drives the count.
                fetch.enqueue(request, updatedRequest -> {
                }, error -> {

                });

                for (StickerItem stickerItem : stickersToDownload) {

                    System.out.println("DOWNLOADING: " + getFilesDir() + "/" + StickerBook.getPackId(stickerItem.getUri().toString()) + "/" + StickerBook.getImageId(stickerItem.getUri().toString()));
                    // Each sticker is saved under the same files/<packId>/<imageId> layout, with
                    // both parts derived from its own URL.
                    final Request request2 = new Request(stickerItem.getUri().toString(), getFilesDir() + "/" + StickerBook.getPackId(stickerItem.getUri().toString()) + "/" + StickerBook.getImageId(stickerItem.getUri().toString()));
                    request2.setNetworkType(NetworkType.ALL);
                    fetch.enqueue(request2, updatedRequest -> {

                    }, error -> {

                    });

                }
            }
        }else{
            // Fewer than three stickers: a dialog with a single Ok button explains the minimum,
            // and nothing is downloaded.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.setTitle(this.getString(R.string.invalid_action));
            dialog.setMessage(this.getString(R.string.msg_sitcker_warning_d));
            dialog.show();
        }
    }

    private void dismissProgressDialog() {
        // progress is null until the first download batch, and may already be dismissed by
        // completion or error.
        if(progress!=null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a visible dialog from outliving its window. Closing fetch releases
        // the client so its listener stops receiving callbacks.
        dismissProgressDialog();
        if (fetch != null) {
            fetch.close();
        }

        super.onDestroy();
    }

    /**
     * Runs once per onCreate; the result is unused, so onPostExecute has nothing to do.
     */
    private final class ClearCache extends AsyncTask<Void, Void, Void> {
        @Override protected Void doInBackground(Void... params) {
            Glide.get(StickerPackEditorActivity.this).clearDiskCache();
            return null;
        }
        @Override protected void onPostExecute(Void result) {

        }
    }


    /*Method to open the sticker maker when user wants to add a new sticker*/
    private void openFile() {
        Intent intent = new Intent(this, StickerMakerActivity.class);
        // The chosen image URI returns in onActivityResult under request code 3000.
        startActivityForResult(intent, 3000);
    }

    private void openFileOldStyle() {
        // ACTION_OPEN_DOCUMENT allows multiple images and grants URIs that can be made persistent
        // in onActivityResult. The try covers devices with no document picker.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, 4000);
        } catch(Exception e){
            Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void  onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Builds the same enable-pack intent as fetchListener, but for packs with no remote files. The
     * try covers the case where no app handles the action.
     */
    private void addStickerPackToWhatsApp(StickerPackItem stickerPack) {

        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        Log.w("IS IT A NEW IDENTIFIER?", stickerPack.getIdentifier());
        intent.putExtra(EXTRA_STICKER_PACK_ID, stickerPack.getIdentifier());
        intent.putExtra(EXTRA_STICKER_PACK_AUTHORITY, StickerContentProvider.AUTHORITY);
        intent.putExtra(EXTRA_STICKER_PACK_NAME, stickerPack.getName());
        try {
            startActivityForResult(intent, ADD_PACK);
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_PACK) {
            // A cancel may come with a "validation_error" extra, which is only logged; the screen
            // stays unchanged.
            if (resultCode == RESULT_CANCELED) {
                if (data != null) {
                    final String validationError = data.getStringExtra("validation_error");
                    if (validationError != null) {
                        Log.e(TAG, "Validation failed:" + validationError);
                    }
                }
            }

        } else if (requestCode == 3000) {
            // A null result means the maker returned nothing; no sticker is added and the screen
            // stays.
            if (data != null) {
                Uri url = data.getData();

                stickerPack.addSticker(url, this);
                // When the pack held no stickers before, its first sticker also becomes the tray
                // image.
                if (stickerPack.getStickers().size() == 1) {
                    stickerPack.editTray(stickerPack.getSticker(0).getUri(), this);
                }

                // The whole book is written out, not just this pack, because StickerBook holds
                // every pack in one list.
                DataArchiver.writeStickerBookJSON(StickerBook.getAllMyStickerPacks(), this);

                // Finishing and starting the same intent rebuilds the screen from StickerBook with
                // the same pack id and created flag. A failed start is ignored, leaving the screen
                // closed.
                finish();
                try {
                    startActivity(getIntent());
                } catch (Exception ex) {

                }

            }
        } else if (requestCode == 4000) {

            if (data != null) {

                Uri url;

                // Several picked images arrive in ClipData; a single one arrives through getData.
                if(data.getClipData()!=null) {
                    ClipData clipData = data.getClipData();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        url = clipData.getItemAt(i).getUri();
                        // A persistable read grant keeps access to the picked document after
                        // restarts. requireNonNull throws if an item has no URI.
                        getContentResolver().takePersistableUriPermission(Objects.requireNonNull(url), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        stickerPack.addSticker(url, this);
                        // The i == 0 test means the tray is set only when the pack was empty
                        // before this batch, not every time the size is 1.
                        if (i == 0 && stickerPack.getStickers().size() == 1) {
                            stickerPack.editTray(stickerPack.getSticker(0).getUri(), this);
                        }

                    }
                }else{
                    url = data.getData();
                    getContentResolver().takePersistableUriPermission(Objects.requireNonNull(url), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    stickerPack.addSticker(url, this);
                    if (stickerPack.getStickers().size() == 1) {
                        stickerPack.editTray(stickerPack.getSticker(0).getUri(), this);
                    }

                }

                DataArchiver.writeStickerBookJSON(StickerBook.getAllMyStickerPacks(), this);
                finish();
                try {
                    startActivity(getIntent());
                } catch (Exception ex) {

                }

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new task each time, because an AsyncTask instance can be executed only once.
        whiteListCheckAsyncTask = new StickerPackEditorActivity.WhiteListCheckAsyncTask(this);
        whiteListCheckAsyncTask.execute(stickerPack);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a paused screen's
        // buttons are not updated.
        if (whiteListCheckAsyncTask != null && !whiteListCheckAsyncTask.isCancelled()) {
            whiteListCheckAsyncTask.cancel(true);
        }
    }


    /**
     * Static, holding the activity only through a WeakReference, so a running check does not keep
     * a destroyed activity in memory.
     */
    static class WhiteListCheckAsyncTask extends AsyncTask<StickerPackItem, Void, Boolean> {
        private final WeakReference<StickerPackEditorActivity> stickerPackEditorActivityWeakReference;
        WhiteListCheckAsyncTask(StickerPackEditorActivity stickerPackEditorActivity) {
            this.stickerPackEditorActivityWeakReference = new WeakReference<>(stickerPackEditorActivity);
        }

        @Override
        protected final Boolean doInBackground(StickerPackItem... stickerPackList) {
            StickerPackItem stickerPack = stickerPackList[0];
            final StickerPackEditorActivity stickerPackEditorActivity = stickerPackEditorActivityWeakReference.get();
            // The activity may be collected before the background work starts; the pack is then
            // reported as not whitelisted.
            if (stickerPackEditorActivity == null) {
                return false;
            }
            // Only the pack identifier goes to WhitelistCheck; its boolean alone decides which
            // view updateAddUI shows.
            return WhitelistCheck.isWhitelisted(stickerPackEditorActivity, stickerPack.identifier);
        }

        @Override
        protected void onPostExecute(Boolean isWhitelisted) {
            final StickerPackEditorActivity stickerPackEditorActivity = stickerPackEditorActivityWeakReference.get();
            // Skips the update when the activity is gone by the time the result arrives on the
            // main thread.
            if (stickerPackEditorActivity != null) {

                stickerPackEditorActivity.updateAddUI(isWhitelisted);
            }
        }
    }

    private void updateAddUI(Boolean isWhitelisted) {
        // Exactly one of the two views is visible: the add button when the pack is not
        // whitelisted, the already-added label when it is.
        if (isWhitelisted) {
            addPackToWhatsApp.setVisibility(View.GONE);
            alreadyAddedText.setVisibility(View.VISIBLE);
        } else {
            addPackToWhatsApp.setVisibility(View.VISIBLE);
            alreadyAddedText.setVisibility(View.GONE);
        }
    }

    /**
     * A field, so the same instance can be added in startDownload and removed once the batch
     * finishes.
     */
    private FetchListener fetchListener = new AbstractFetchListener() {
        @Override
        public void onProgress(final Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
            // Only logs progress; the user-facing percentage is updated per completed file in
            // onCompleted.
            super.onProgress(download, etaInMilliSeconds, downloadedBytesPerSecond);
            Log.d("TestActivity", "Progress: " + download.getProgress());
        }

        @Override
        public void onCompleted(Download download) {
            super.onCompleted(download);
            // Every finished file, tray included, counts once. The WhatsApp intent fires only when
            // the count reaches total_to_download. The counter is then reset and the listener
            // removed. A later batch, or a retry after an error, also starts from zero.
            ++total_downloaded;

            // progress is always set here, because the listener is only registered after
            // startDownload creates the dialog.
            progress.setTitle(getResources().getString(R.string.cargando));
            progress.setMessage(getResources().getString(R.string.wait) + " " + Math.round(total_downloaded * 100 / total_to_download) + "%..."); // Setting Message

            Log.d("TestActivity", "Completed " + total_downloaded + "/" + total_to_download);
            // Only the exact match fires, so the intent is sent once per batch.
            if (total_downloaded == total_to_download) {
                dismissProgressDialog();
                Intent intent = new Intent();
                intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");

                intent.putExtra(EXTRA_STICKER_PACK_ID, stickerPack.identifier);


                intent.putExtra(EXTRA_STICKER_PACK_AUTHORITY, StickerContentProvider.AUTHORITY);
                intent.putExtra(EXTRA_STICKER_PACK_NAME, stickerPack.name);

                try {
                    startActivityForResult(intent, ADD_PACK);
                } catch (Exception e) {
                    Toast.makeText(StickerPackEditorActivity.this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
                }

                // The reset, followed by removing the listener, stops late callbacks from counting
                // toward a later batch.
                total_downloaded = 0;
                fetch.removeListener(fetchListener);
            }
        }

        @Override
        public void onError(Download download, com.tonyodev.fetch2.Error error, Throwable throwable) {
            dismissProgressDialog();
            Toast.makeText(StickerPackEditorActivity.this, getResources().getString(R.string.errordownload), Toast.LENGTH_LONG).show();

        }
    };


}
