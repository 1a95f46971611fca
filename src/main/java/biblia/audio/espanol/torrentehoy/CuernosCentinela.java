/*
 * Shows one chapter as a verse list fed by a cursor loader and lets the reader color-mark,
 * favorite, annotate, copy, share and search verses. Arrows and horizontal swipes open a
 * neighbouring chapter as a fresh instance of this activity. Reading aloud uses one text-to-speech
 * engine held statically across instances; utterance ids reported to the progress listener move
 * ttsPosition so a stopped reading resumes. Three ad loaders hand off to each other through the
 * shared adAttempts counter, ending at a web view banner. Preferences hold the display switches
 * and pass the tapped verse to the bottom sheet's click handler.
 */
package biblia.audio.espanol.torrentehoy;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import biblia.audio.espanol.BaseActivity;
import biblia.audio.espanol.QuebrantoMuera;
import biblia.audio.espanol.R;
import biblia.audio.espanol.UndecimoManos;
import biblia.audio.espanol.adapter.VerseAdapter;
import biblia.audio.espanol.dialog.ChapterSelector;
import biblia.audio.espanol.dialog.FontSizeDialog;
import biblia.audio.espanol.dialog.NoteDialog;
import biblia.audio.espanol.huerfanojoacim.AnalyticsTracker;
import biblia.audio.espanol.huerfanojoacim.AppUtils;
import biblia.audio.espanol.huerfanojoacim.BibleDatabase;
import biblia.audio.espanol.huerfanojoacim.DataContract;
import biblia.audio.espanol.huerfanojoacim.JuntosPues;
import biblia.audio.espanol.huerfanojoacim.SwipeGestureListener;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * As the search view's query listener it filters the verse adapter, and as loader callbacks it
 * owns the cursor loader with id 112 whose result feeds that adapter. Code that changes marks,
 * favorites or display switches calls restartLoader(112) so the list is queried again and redrawn.
 */
public class CuernosCentinela extends BaseActivity implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Cursor shared by getView, the item click and the context menu. Each of them reassigns it
     * from the adapter just before reading columns, so none depends on a value left by another.
     */
    private Cursor currentCursor;
    private String bookName;
    /**
     * Scroll listener installed on the verse list; both callbacks are empty, so scrolling triggers
     * nothing here.
     */
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
    };
    private Context appContext;
    private AppCompatActivity activity;
    private SharedPreferences prefs;
    private com.google.android.material.bottomsheet.BottomSheetDialog bottomSheet;
    private Dialog exitDialog;
    /**
     * Book and chapter come from the Book and Chap intent extras; a missing extra leaves them 0.
     * bookNumber also keys the loader query and the chapter search.
     */
    private int bookNumber;
    private int chapterNumber;
    /**
     * One-based verse number from the Ver extra, 0 when absent. When set, onCreate scrolls to list
     * position selectedVerse - 1 and getView colors that row, so verse 5 is row 4.
     */
    private int selectedVerse;
    /**
     * Number of rows in the cursor last read aloud; set by speakChapter and compared with
     * ttsPosition in onDone to detect the end of the chapter.
     */
    private int cursorCount;
    /**
     * ChapQuant extra, the chapter count of the current book. navigateChapter compares
     * chapterNumber with it to choose between the next chapter and the next book.
     */
    private int chapterCount;
    private int bookCode;
    /**
     * Book count read from the bookTotal preference, 0 if it was never stored. Moving past the
     * last chapter of book n proceeds only while n + 1 <= bookTotal.
     */
    private int bookTotal;
    /**
     * Daily extra. A nonzero value makes navigation finish this instance before opening the next;
     * the value 1 also stores the reading position, cancels notification 3010 and highlights
     * selectedVerse in getView.
     */
    private int dailyFlag;
    /**
     * Font step from preferences, default 0. onResume writes it after "1." to form the scale, so 0
     * yields 1.0 and 3 yields 1.3.
     */
    private int fontSize;
    /**
     * Night mode constant stored under modType, default 1, which is
     * AppCompatDelegate.MODE_NIGHT_NO. onCreate applies it and the night menu item flips it.
     */
    private int modType;
    /**
     * Theme colors resolved once in onCreate. getView paints rows with them, and a row whose
     * background equals paperColor counts as unmarked in the context menu.
     */
    private int paperColor;
    private int accentColor;
    private int highlightColor;
    private int mutedColor;
    private int textColor;
    private int imageBackground;
    private NativeBannerAd nativeBannerAd;
    private com.google.android.gms.ads.nativead.NativeAd admobNativeAd;
    private AdView admobBanner;
    private WebView webBanner;
    private NativeAdView nativeAdView;
    private LinearLayout bottomBar;
    private LinearLayout adContainer;
    private TextView emptyView;
    private VerseAdapter.VerseViewHolder holder;
    private RelativeLayout loadingLayout;
    /**
     * Spinner created anew by each startTts call; the utterance callbacks and onDestroy dismiss
     * the latest one.
     */
    private ProgressDialog progressDialog;
    private UtteranceProgressListener utteranceProgressListener;
    private Runnable pendingRunnable;
    private String audioLang;
    private String audioVoices;
    /**
     * Speech rate and pitch as multipliers, derived in startTts from preference values in tenths.
     */
    private double speechRate;
    private double pitch;
    /**
     * Index in the chapter cursor of the next verse text to read; speakChapter starts there
     * instead of at row 0.
     */
    private int ttsPosition;
    private TextView titleView;
    private VerseAdapter verseAdapter;
    /**
     * Options menu kept from onCreateOptionsMenu so toggleSection can retitle its items; null
     * before the menu is built.
     */
    private Menu optionsMenu;
    private ListView verseList;
    private ImageView soundButton;
    private ImageView notesButton;
    private ImageView commentsButton;
    private ImageView numbersButton;
    /**
     * Database singleton opened in onCreate and closed in onDestroy under this class's simple
     * name; it serves titles, comments, notes, marks and favorites.
     */
    private BibleDatabase bibleDb;
    /**
     * True while the search action view is expanded or a non-empty query is typed. speakChapter
     * and speakVerse refuse to start while it is set and show a toast instead.
     */
    private boolean searching;
    private boolean showComments;
    private boolean showNotes;
    private boolean showNumbers;
    /**
     * Each flag records that a singleton dialog was shown from here, so lifecycle callbacks know
     * to dismiss it. They are set when a dialog opens and are not reset anywhere in this class.
     */
    private boolean chapterDialogOpen;
    private boolean fontDialogOpen;
    /**
     * Set only by a successful TextToSpeech onInit; cleared on init or utterance errors and in
     * onResume when the shared engine is gone. While false, play requests go through startTts.
     */
    private boolean ttsReady;
    private boolean noteDialogOpen;
    private LinearLayout nativeAdContent;
    private ViewGroup contentRoot;
    private NativeAdLayout nativeAdLayout;
    /**
     * Counter shared by the three ad loaders. Each tries a network only while adAttempts <=
     * maxAdAttempts; most failures and some skipped networks raise it, so starting at 1 with a
     * limit of 6, six increments send the chain to loadWebBanner.
     */
    private int adAttempts = 1;
    private final int maxAdAttempts = 6;
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final AppUtils utils = AppUtils.INSTANCE;
    /**
     * Cursor columns numero and texto, bound in order to the two view ids below: verse number and
     * verse text.
     */
    private final String[] cursorColumnNames = new String[] {"numero", "texto"};
    private final int[] cursorViewIdList = new int[] {R.id.jaaronConmigo, R.id.zhablaremosTambien};
    /**
     * Handler that posts the delayed message from onNewIntent; pendingRunnable keeps the posted
     * task so onPause and onDestroy can remove it.
     */
    private final WeakHandler handler = new WeakHandler(this);

    /**
     * Handler subclass holding the activity through a WeakReference. Being a static nested class
     * it keeps no implicit reference to an activity instance, so queued messages do not keep one
     * alive.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<CuernosCentinela> activityRef;
        public WeakHandler(CuernosCentinela activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Static, so every instance of this activity reaches the same engine; stopTts clears the field
     * and startTts replaces it.
     */
    private static SoftReference<TextToSpeech> ttsRef;

    /**
     * Last step of the ad chain, also used directly for ad type 3. It runs only when online and
     * when the layout has the banner web view. The page address is a string resource followed by
     * "a/", the package name and ".banner.html"; for a package p.q it ends in "a/p.q.banner.html".
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebBanner() {
        if (utils.isOnline(this)) {
            webBanner = findViewById(R.id.arabsacesPalacio);
            if (webBanner != null) {
                webBanner.setVisibility(View.VISIBLE);
                // Hardware layer from KitKat on, software layer on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webBanner.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
                }
                else {
                    webBanner.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                }
                WebSettings webSettings = webBanner.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop on, third-party cookies are a per-WebView setting, so they are
                    // enabled here for this view.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webBanner,true);
                }
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);
                // Returning true keeps the web view from loading the URL after http, https and
                // market links are handed to openUrl; for any other scheme, or a null URL, false
                // lets the web view load it in place.
                webBanner.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Links from the banner open outside the web view
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                            utils.openUrl(appContext, url);
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                });
                webBanner.loadUrl(this.getResources().getString(R.string.iescribasCometio) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    /**
     * Flips one of three display switches: 1 comments, 2 notes, 3 numbers. Any other value flips
     * nothing but still rebuilds the list. The new state is shown as the bottom bar button tint,
     * as the options menu title when that menu exists, and saved under the same preference key
     * onCreate reads.
     */
    private void toggleSection(int sectionType) {
        emptyView.setVisibility(View.GONE);
        MenuItem commentsMenuItem = null;
        MenuItem notesMenuItem = null;
        MenuItem numbersMenuItem = null;
        // optionsMenu is null until onCreateOptionsMenu has run; the items then stay null and only
        // the buttons are updated.
        if (optionsMenu != null) {
            commentsMenuItem = optionsMenu.findItem(R.id.comen);
            notesMenuItem = optionsMenu.findItem(R.id.note);
            numbersMenuItem = optionsMenu.findItem(R.id.numbers);
        }
        switch (sectionType) {
            case 1:
                if (showComments) {
                    showComments = false;
                    commentsButton.setColorFilter(getResources().getColor(R.color.spareceraSeiscientos));
                    if (commentsMenuItem != null)
                        commentsMenuItem.setTitle(getResources().getString(R.string.vjuntarePueblos));
                } else {
                    showComments = true;
                    commentsButton.setColorFilter(getResources().getColor(R.color.fmemoriaHicieron));
                    if (commentsMenuItem != null)
                        commentsMenuItem.setTitle(getResources().getString(R.string.cpedroGuardate));
                }
                prefs.edit().putBoolean("showComments", showComments).apply();
                break;
            case 2:
                // Notes cannot be switched while no note exists. A message is shown and the flag
                // stays, though the list is still rebuilt. The cursor only counts, so it is closed.
                Cursor notes = bibleDb.getAllNotes();
                int noteCount = notes.getCount();
                notes.close();
                if (noteCount == 0)
                    utils.showMessage(appContext, contentRoot, String.valueOf(this.getResources().getText(R.string.hmaravillosasTestimonio)), "LONG", 2);
                else {
                    if (showNotes) {
                        showNotes = false;
                        notesButton.setColorFilter(getResources().getColor(R.color.spareceraSeiscientos));
                        if (notesMenuItem != null) {
                            notesMenuItem.setTitle(getResources().getString(R.string.bsentadoExtendere));
                        }
                    } else {
                        showNotes = true;
                        notesButton.setColorFilter(getResources().getColor(R.color.fmemoriaHicieron));
                        if (notesMenuItem != null) {
                            notesMenuItem.setTitle(getResources().getString(R.string.vsacrificaronCaida));
                        }
                    }
                    prefs.edit().putBoolean("showNotes", showNotes).apply();
                }
                break;
            case 3:
                if (showNumbers) {
                    showNumbers = false;
                    numbersButton.setColorFilter(getResources().getColor(R.color.spareceraSeiscientos));
                    if (numbersMenuItem != null) {
                        numbersMenuItem.setTitle(getResources().getString(R.string.qamargamenteHierro));
                    }
                } else {
                    showNumbers = true;
                    numbersButton.setColorFilter(getResources().getColor(R.color.fmemoriaHicieron));
                    if (numbersMenuItem != null) {
                        numbersMenuItem.setTitle(getResources().getString(R.string.drecibiendoAtras));
                    }
                }
                prefs.edit().putBoolean("showNumbers", showNumbers).apply();
                break;
        }
        // createAdapter starts with no cursor, so the new adapter is empty until the restarted
        // loader's onLoadFinished swaps the fresh cursor in.
        verseList.setAdapter(verseAdapter = createAdapter(showComments, showNotes, showNumbers));
        LoaderManager.getInstance(activity).restartLoader(112, null, this);
        utils.animateListView(verseList, 650);
        verseAdapter.notifyDataSetChanged();
    }

    /**
     * Raises the shared attempt counter; called from failure callbacks and fallback branches of
     * the three ad loaders.
     */
    private void incrementAdAttempts() {
        this.adAttempts++;
    }

    /**
     * Builds the legacy params map carrying an utterance id. The id comes back in the
     * UtteranceProgressListener callbacks, where Chapter and Verse decide how ttsPosition moves.
     */
    private HashMap<String, String> utteranceParams(String id) {
        HashMap<String, String> param = new HashMap<>();
        param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
        return param;
    }

    // Ads fall back from one network to the next until the attempt limit is reached, then the web banner is shown
    private void showNativeBannerAd() {
        // Tries a Facebook native banner only when online, the static facebookAdsEnabled switch is
        // on and the ad container exists; otherwise it counts one attempt and moves to the AdMob
        // native ad.
        if (adAttempts <= maxAdAttempts) {
            if (utils.isOnline(this) && QuebrantoMuera.facebookAdsEnabled && adContainer != null) {
                nativeBannerAd = new NativeBannerAd(appContext, getString(R.string.bremaliasRociara));
                NativeAdListener nativeBannerAdListener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }
                    @Override
                    public void onAdLoaded(Ad ad) {
                        // The ad is drawn into its own NativeAdLayout rather than adContainer.
                        // unregisterView first drops views registered by an earlier load, so the
                        // ad is bound only to the views registered below.
                        if (nativeBannerAd != null) {
                            nativeBannerAd.unregisterView();
                            nativeAdLayout = findViewById(R.id.pquitateSimiente);
                            nativeAdLayout.setVisibility(View.VISIBLE);
                            LayoutInflater inflater = LayoutInflater.from(CuernosCentinela.this);
                            // Inflated with attachToRoot false and added explicitly, so
                            // nativeAdContent is the ad row itself and can later be removed from a
                            // parent.
                            nativeAdContent = (LinearLayout) inflater.inflate(R.layout.ninguna_descendiese, nativeAdLayout, false);
                            if (nativeAdContent != null && nativeAdLayout != null) {
                                nativeAdLayout.addView(nativeAdContent);
                                MediaView nativeAdIcon = nativeAdContent.findViewById(R.id.xllamadosEnvejecera);
                                TextView nativeAdTitle = nativeAdContent.findViewById(R.id.esidoniosEntrada);
                                TextView nativeAdBody = nativeAdContent.findViewById(R.id.racontecidoPrincipal);
                                Button nativeAdCallToAction = nativeAdContent.findViewById(R.id.ztrastornamieRiquezas);
                                nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
                                nativeAdBody.setText(nativeBannerAd.getAdBodyText());
                                nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
                                // The choices icon container is emptied before adding, so repeated
                                // loads leave a single icon.
                                LinearLayout adChoicesContainer = findViewById(R.id.yprofetizaMesa);
                                AdOptionsView adOptionsView = new AdOptionsView(CuernosCentinela.this, nativeBannerAd, nativeAdLayout);
                                adOptionsView.setIconColor(ContextCompat.getColor(appContext, R.color.fmemoriaHicieron));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(14);
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);
                                // Icon, title, body and button are all registered as clickable, so
                                // a tap on any of them counts as a click on the ad.
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(nativeAdIcon);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdBody);
                                clickableViews.add(nativeAdCallToAction);
                                nativeBannerAd.registerViewForInteraction(nativeAdContent, nativeAdIcon, clickableViews);
                            }
                        }
                        else {
                            // Reached when the field was cleared before the callback; the chain
                            // moves to AdMob native without counting an attempt.
                            analytics.trackEvent(appContext, "Facebook", "Native", "Error: null onAdLoaded");
                            adContainer.removeView(nativeAdContent);
                            showAdmobNative();
                        }
                    }
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Failure path: log, drop the row, count one attempt and try AdMob native
                        // next, so the counter bounds the back-and-forth between networks.
                        analytics.trackEvent(appContext, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        adContainer.removeView(nativeAdContent);
                        incrementAdAttempts();
                        showAdmobNative();
                    }
                    @Override
                    public void onAdClicked(Ad ad) {
                        analytics.trackEvent(appContext, "Facebook", "Native", "Click");
                    }
                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                };
                nativeBannerAd.loadAd(nativeBannerAd.buildLoadAdConfig().withAdListener(nativeBannerAdListener).build());
            }
            else {
                incrementAdAttempts();
                showAdmobNative();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * AdMob banner step. It runs while attempts remain and AdMob is enabled with a container; with
     * AdMob off it goes straight to the Facebook native banner without counting. A location held
     * in the static field is attached to the request when present.
     */
    private void showAdmobBanner() {
        if (adAttempts <= maxAdAttempts) {
            if (QuebrantoMuera.admobEnabled && adContainer != null) {
                admobBanner = new AdView(appContext);
                admobBanner.setAdSize(utils.getAdSize(appContext, activity));
                admobBanner.setAdUnitId(getString(R.string.jalegraraMadera));
                adContainer.setGravity(Gravity.CENTER);
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                Location location = QuebrantoMuera.location;
                if (location != null) {
                    adRequestBuilder.setLocation(location);
                }
                // The banner view is added to the container before the request starts so it has a
                // parent to draw into once filled.
                adContainer.addView(admobBanner);
                admobBanner.loadAd(adRequestBuilder.build());
                admobBanner.setAdListener(new AdListener() {
                    @Override
                    public void onAdImpression() { }
                    @Override
                    public void onAdLoaded() { }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // On failure the empty banner view is removed, one attempt counted and the
                        // chain moves to the Facebook native banner, which in turn falls back to
                        // AdMob native.
                        adContainer.removeView(admobBanner);
                        analytics.trackEvent(appContext, "Admob", "Banner", "Error: " + loadAdError.toString());
                        incrementAdAttempts();
                        showNativeBannerAd();
                    }
                    @Override
                    public void onAdClosed() {
                        analytics.trackEvent(appContext, "Admob", "Banner", "Closed");
                    }
                    @Override
                    public void onAdClicked() {
                        analytics.trackEvent(appContext, "Admob", "Banner", "Click");
                    }
                });
            }
            else {
                showNativeBannerAd();
            }
        }
        else {
            loadWebBanner();
        }
    }

    /**
     * Full teardown of the shared engine: stop, shutdown, and clear the static reference so the
     * next play through startTts builds a new engine. The sound button gets its idle tint back.
     * ttsReady is not changed here; onResume clears it when the reference is gone.
     */
    private void stopTts() {
        if (ttsRef != null && ttsRef.get() != null) {
            ttsRef.get().stop();
            ttsRef.get().shutdown();
            ttsRef = null;
        }
        if (utteranceProgressListener != null) utteranceProgressListener = null;
        if (soundButton != null)
            soundButton.setColorFilter(getResources().getColor(R.color.fmemoriaHicieron));
    }

    /**
     * Stops current and queued speech but keeps the engine. ttsPosition is untouched, so a later
     * speakChapter starts at the verse that was next.
     */
    private void pauseSpeech() {
        if (ttsRef != null && ttsRef.get() != null) {
            ttsRef.get().stop();
        }
    }

    /**
     * AdMob native step. With native type 1 it loads a native ad into an inflated NativeAdView;
     * any other type goes to the AdMob banner without counting. With AdMob off or no container it
     * counts an attempt and moves to the Facebook native banner.
     */
    @SuppressLint("InflateParams")
    private void showAdmobNative() {
        if (adAttempts <= maxAdAttempts) {
            if (QuebrantoMuera.admobEnabled && adContainer != null) {
                if (utils.getNativeAdType(appContext) == 1) {
                    AdLoader.Builder builder = new AdLoader.Builder(appContext, getString(R.string.xdejadoTabernaculo));
                    com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener = new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd nativeAd) {
                            // isDestroyed exists only from API 17, so on older devices destroyed
                            // stays false and only finishing or a configuration change discard the
                            // ad.
                            boolean destroyed = false;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                destroyed = isDestroyed();
                            }
                            if (destroyed || isFinishing() || isChangingConfigurations()) {
                                // An ad arriving after the activity began to go away is destroyed
                                // instead of shown, so it is not bound to views of that activity.
                                nativeAd.destroy();
                            }
                            else {
                                // Any earlier native ad is destroyed before the field is
                                // replaced, so the field holds one ad at a time.
                                if (admobNativeAd != null) {
                                    admobNativeAd.destroy();
                                }
                                admobNativeAd = nativeAd;
                                nativeAdView = (NativeAdView) getLayoutInflater().inflate(R.layout.alrededor_porque, null);
                                // The view is inflated without a parent, filled by
                                // populateNativeAdView, and replaces whatever the container held.
                                utils.populateNativeAdView(nativeAd, nativeAdView, false);
                                adContainer.removeAllViews();
                                adContainer.addView(nativeAdView);
                            }
                        }
                    };
                    builder.forNativeAd(nativeAdLoadedListener);
                    // Video assets in the native ad start muted.
                    VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
                    NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
                    builder.withNativeAdOptions(adOptions);
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    Location location = QuebrantoMuera.location;
                    if (location != null) {
                        adRequestBuilder.setLocation(location);
                    }
                    builder.withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Failure: remove the native view, count an attempt and try the AdMob
                            // banner, which on its own failure moves to the Facebook native
                            // banner.
                            adContainer.removeView(nativeAdView);
                            analytics.trackEvent(appContext, "Admob", "Native", "Error: " + loadAdError.toString());
                            incrementAdAttempts();
                            showAdmobBanner();
                        }
                        @Override
                        public void onAdClosed() {
                            analytics.trackEvent(appContext, "Admob", "Native", "Closed");
                        }
                        @Override
                        public void onAdClicked() {
                            analytics.trackEvent(appContext, "Admob", "Native", "Click");
                        }
                    }).build().loadAd(adRequestBuilder.build());
                }
                else {
                    showAdmobBanner();
                }
            }
            else {
                incrementAdAttempts();
                showNativeBannerAd();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Queues the chapter on the shared engine with QUEUE_ADD, so each part plays after whatever is
     * already queued. Reading from the start adds a header of book name and chapter number plus
     * one second of silence. Each verse from ttsPosition onward adds its stored title with 900 ms
     * of silence, when there is one, and its text with the Chapter id and 800 ms of silence.
     * Example: five verses and ttsPosition 2 queue verses 3 to 5 only.
     */
    public void speakChapter(Cursor cursor) {
        String verse;
        int verseNumber;
        if (analytics != null) analytics.trackEvent(appContext, "Chapter", "TTS", bookName + " " + chapterNumber);
        if (ttsReady && !searching) {
            String verseTitle;
            if (ttsRef != null && ttsRef.get() != null) {
                HashMap<String, String> paramsChap = utteranceParams("Chapter");
                HashMap<String, String> paramsHeader = utteranceParams("Header");
                HashMap<String, String> paramsSilence = utteranceParams("Silence");
                // A hint is shown when utils asks for it, then the sound button takes the playing
                // tint until onDone or a stop restores it.
                if (utils.shouldShowTtsHint(appContext))
                    utils.showMessage(appContext, contentRoot, String.valueOf(getResources().getText(R.string.phabeisTierra)), "SHORT", 4);
                soundButton.setColorFilter(getResources().getColor(R.color.naholiabCiudades));
                if (ttsPosition == 0) {
                    ttsRef.get().speak(bookName + " " + chapterNumber, TextToSpeech.QUEUE_ADD, paramsHeader);
                    ttsRef.get().playSilence(1000, TextToSpeech.QUEUE_ADD, paramsSilence);
                }
                if (cursor != null && !cursor.isClosed()) {
                    // Stored for onDone, which ends the reading when ttsPosition reaches this
                    // count.
                    cursorCount = cursor.getCount();
                    // Resume reading from the verse where speech stopped
                    if (cursor.moveToPosition(ttsPosition)) {
                        do {
                            // The number column must parse as an integer; it keys the title lookup
                            // together with the book code and chapter.
                            verse = cursor.getString(cursor.getColumnIndex("numero"));
                            verseNumber = Integer.parseInt(verse);
                            verseTitle = bibleDb.getVerseTitle(bookCode, chapterNumber, verseNumber);
                            if (verseTitle != null && !verseTitle.equals("")) {
                                // Titles carry no params map, so they have no utterance id and do
                                // not match the Chapter check that advances ttsPosition.
                                ttsRef.get().speak(verseTitle, TextToSpeech.QUEUE_ADD, null);
                                ttsRef.get().playSilence(900, TextToSpeech.QUEUE_ADD, paramsSilence);
                            }
                            String text = cursor.getString(cursor.getColumnIndex("texto"));
                            if (text != null && !text.equals("")) {
                                ttsRef.get().speak(text, TextToSpeech.QUEUE_ADD, paramsChap);
                                ttsRef.get().playSilence(800, TextToSpeech.QUEUE_ADD, paramsSilence);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            }
        }
        else {
            // Shown when the engine is not ready or a search is active; the first entry of the
            // string array is the message.
            Toast.makeText(activity, getResources().getStringArray(R.array.kcriadosPalabra)[0], Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a neighbouring chapter as a new instance of this activity. "next" and "prev" first
     * stop speech and save the target chapter under "last" plus the book name; other values only
     * close the verse sheet. Example: chapter 3 of 10 with "next" sends Chap 4 and stores "4".
     * From a book's last chapter it jumps to chapter 1 of the following book, from chapter 1 to
     * the last chapter of the previous book.
     */
    public void navigateChapter(String where) {
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        switch (where) {
            case "next":
                pauseSpeech();
                if (chapterNumber != chapterCount) {
                    prefs.edit().putString("last" + bookName, String.valueOf(chapterNumber + 1)).apply();
                    Intent chapterIntent = new Intent(this, CuernosCentinela.class);
                    chapterIntent.putExtra("Book", bookNumber);
                    chapterIntent.putExtra("Chap", chapterNumber + 1);
                    chapterIntent.putExtra("ChapQuant", chapterCount);
                    chapterIntent.putExtra("BookName", bookName);
                    // An instance opened with a Daily extra finishes before the next one starts,
                    // so it does not stay on the back stack.
                    if (dailyFlag != 0) finish();
                    startActivity(chapterIntent);
                } else {
                    int nextBookNumber = bookNumber + 1;
                    // No book after the last one: the return skips the launch and the transition,
                    // so nothing happens.
                    if (nextBookNumber > bookTotal) return;
                    String nextBookName = utils.formatBookName(bibleDb.getBookName(nextBookNumber), QuebrantoMuera.textVersion);
                    int nextBookChapterCount = bibleDb.getChapterCount(nextBookNumber);
                    prefs.edit().putString("last" + nextBookName, String.valueOf(1)).apply();
                    Intent nextBookIntent = new Intent(this, CuernosCentinela.class);
                    nextBookIntent.putExtra("Book", nextBookNumber);
                    nextBookIntent.putExtra("Chap", 1);
                    nextBookIntent.putExtra("ChapQuant", nextBookChapterCount);
                    nextBookIntent.putExtra("BookName", nextBookName);
                    if (dailyFlag != 0) finish();
                    startActivity(nextBookIntent);
                }
                // Slide animations for forward navigation; backward uses the other pair below.
                overridePendingTransition(R.anim.pararse_enganado, R.anim.ungido_siria);
                break;
            case "prev":
                pauseSpeech();
                if (chapterNumber != 1) {
                    prefs.edit().putString("last" + bookName, String.valueOf(chapterNumber - 1)).apply();
                    Intent prevIntent = new Intent(this, CuernosCentinela.class);
                    prevIntent.putExtra("Book", bookNumber);
                    prevIntent.putExtra("Chap", chapterNumber - 1);
                    prevIntent.putExtra("ChapQuant", chapterCount);
                    prevIntent.putExtra("BookName", bookName);
                    if (dailyFlag != 0) finish();
                    startActivity(prevIntent);
                } else {
                    int prevBookNumber = bookNumber - 1;
                    // Book 1 has no predecessor; this return also skips the transition.
                    if (prevBookNumber == 0) return;
                    String prevBookName = utils.formatBookName(bibleDb.getBookName(prevBookNumber), QuebrantoMuera.textVersion);
                    int prevBookChapterCount = bibleDb.getChapterCount(prevBookNumber);
                    // Going back a book lands on its last chapter, so that chapter count serves as
                    // the Chap extra, the ChapQuant extra and the stored position.
                    prefs.edit().putString("last" + prevBookName, String.valueOf(prevBookChapterCount)).apply();
                    Intent prevBookIntent = new Intent(this, CuernosCentinela.class);
                    prevBookIntent.putExtra("Book", prevBookNumber);
                    prevBookIntent.putExtra("Chap", prevBookChapterCount);
                    prevBookIntent.putExtra("ChapQuant", prevBookChapterCount);
                    prevBookIntent.putExtra("BookName", prevBookName);
                    if (dailyFlag != 0) finish();
                    startActivity(prevBookIntent);
                }
                overridePendingTransition(R.anim.trabajosa_tanta, R.anim.tenia_enlazado);
                break;
        }
    }

    /**
     * The up arrow reuses the back logic, so it also stops speech and counts toward the exit
     * prompt.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    // Click handler of the verse options bottom sheet: color marks, favorites, notes, copy and share
    public void dnabothTales(View view) {
        int position;
        View preView;
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        // The verse data was stored by showVerseOptions before the sheet opened; these defaults
        // apply only if nothing was stored yet.
        String verseId = prefs.getString("ver_id_color", "1");
        int preColor;
        String verseNumber = prefs.getString("ver_number", "1");
        String verseText = prefs.getString("ver_text", "");
        String shareText;
        position = prefs.getInt("ver_position_color", 0);
        preColor = prefs.getInt("ver_prior_color", paperColor);
        // Row view at the saved list position; it is animated below from the prior background
        // color to the new one or back.
        preView = utils.getViewByPosition(position, verseList);
        shareText = utils.buildShareText(appContext, "Other", bookName, String.valueOf(chapterNumber), verseNumber, verseText);
        int clickedId = view.getId();
        String colorName = null;
        boolean verseHasMark = false;
        // Each color button maps to a color name whose code setMark stores for the verse. The
        // boolean result picks the animation direction: true fades from the prior color to the
        // chosen one and shows a message, false fades from the chosen color back to the prior one.
        if (clickedId == R.id.gray) {
            colorName = "SoftGray";
            verseHasMark = bibleDb.setMark(verseId, utils.getColorCode(colorName));
        } else if (clickedId == R.id.blue) {
            colorName = "SoftBlue";
            verseHasMark = bibleDb.setMark(verseId, utils.getColorCode(colorName));
        } else if (clickedId == R.id.pink) {
            colorName = "SoftPink";
            verseHasMark = bibleDb.setMark(verseId, utils.getColorCode(colorName));
        } else if (clickedId == R.id.skyblue) {
            colorName = "SoftSkyblue";
            verseHasMark = bibleDb.setMark(verseId, utils.getColorCode(colorName));
        } else if (clickedId == R.id.marineblue) {
            colorName = "SoftMarineblue";
            verseHasMark = bibleDb.setMark(verseId, utils.getColorCode(colorName));
        } else if (clickedId == R.id.yellow) {
            colorName = "SoftYellow";
            verseHasMark = bibleDb.setMark(verseId, utils.getColorCode(colorName));
        } else if (clickedId == R.id.orange) {
            colorName = "SoftOrange";
            verseHasMark = bibleDb.setMark(verseId, utils.getColorCode(colorName));
        } else if (clickedId == R.id.violet) {
            colorName = "SoftViolet";
            verseHasMark = bibleDb.setMark(verseId, utils.getColorCode(colorName));
        } else if (clickedId == R.id.green) {
            colorName = "SoftGreen";
            verseHasMark = bibleDb.setMark(verseId, utils.getColorCode(colorName));
        } else if (clickedId == R.id.brown) {
            colorName = "SoftBrown";
            verseHasMark = bibleDb.setMark(verseId, utils.getColorCode(colorName));
        } else if (clickedId == R.id.upregonaronMeremoth) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Bottom menu", "Favorites");
            // Same message mapping as the context menu: a true toggle result shows one text, false
            // the other.
            if (!bibleDb.toggleFavorite(verseId))
                utils.showMessage(appContext, contentRoot, String.valueOf(getResources().getText(R.string.pvinieronleHabla)), "SHORT", 1);
            else
                utils.showMessage(appContext, contentRoot, String.valueOf(getResources().getText(R.string.masechadorEngrandecido)), "SHORT", 1);
        } else if (clickedId == R.id.yalcanzarasSanto) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Bottom menu", "Notes");
            NoteDialog.INSTANCE.show(appContext, Integer.parseInt(verseId), 0);
            // noteDialogOpen only tells onDestroy to dismiss the note dialog. It does not mean a note
            // was saved.
            noteDialogOpen = true;
        } else if (clickedId == R.id.nmurosSetenta) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Menu", "Copy");
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), verseText));
                utils.showMessage(appContext, contentRoot, String.valueOf(getResources().getText(R.string.yentrasteisTambien)), "SHORT", 0);
            }
        } else if (clickedId == R.id.ynuestraProposicion) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Menu", "Share");
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.yeunucosTendreis));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setType("text/plain");
            Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.yvalientesProfetas));
            startActivity(shareIntent);
        } else if (clickedId == R.id.evanidadNabal) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Menu", "Share as img");
            // Opens the image sharing screen with the verse and the background picked in onCreate.
            // The action is the current time in milliseconds, so each launch intent differs from
            // the previous one under Intent.filterEquals.
            Intent shareAsIntent = new Intent(appContext, ConformeAlmas.class);
            shareAsIntent.putExtra("ChapQuant", chapterCount);
            shareAsIntent.putExtra("v_text", verseText);
            shareAsIntent.putExtra("b_name", bookName);
            shareAsIntent.putExtra("v_number", Integer.parseInt(verseNumber));
            shareAsIntent.putExtra("c_number", chapterNumber);
            shareAsIntent.putExtra("b_id", bookNumber);
            shareAsIntent.putExtra("imgBg", imageBackground);
            shareAsIntent.putExtra("ref", "Verses");
            shareAsIntent.putExtra("from", "verse");
            shareAsIntent.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(shareAsIntent);
        }
        if (colorName != null) {
            if (verseHasMark) {
                utils.animateBackground(appContext, preView, preColor, utils.getColorByName(appContext, colorName), 300, dailyFlag);
                utils.showMessage(appContext, contentRoot, String.valueOf(getResources().getText(R.string.ptraspasadasTercer)), "SHORT", 3);
            } else {
                utils.animateBackground(appContext, preView, utils.getColorByName(appContext, colorName), preColor, 300, dailyFlag);
            }
        }
        // The clicked sheet button stays selected and the loader restarts so the list shows the
        // new mark or favorite.
        view.setSelected(true);
        LoaderManager.getInstance(activity).restartLoader(112, null, this);
    }

    /**
     * Stops speech first, then raises the static backPressCount shared by all instances before
     * testing it. After nine earlier presses this one reaches 10 and shows the exit dialog instead
     * of going back. Only the dialog buttons reset the count, so cancelling the dialog leaves
     * later presses showing it again.
     */
    @Override
    public void onBackPressed() {
        stopTts();
        // Every tenth back press asks before leaving
        if (++QuebrantoMuera.backPressCount >= 10) {
            exitDialog = new Dialog(this, R.style.popupRationaleStyle);
            exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            exitDialog.setCancelable(true);
            LayoutInflater inflater = LayoutInflater.from(this);
            @SuppressLint("InflateParams")
            LinearLayout layoutDialog = (LinearLayout) inflater.inflate(R.layout.miembro_jerusalem, null);
            Button yesButton = layoutDialog.findViewById(R.id.yes);
            Button moreButton = layoutDialog.findViewById(R.id.more);
            Button noButton = layoutDialog.findViewById(R.id.no);
            exitDialog.setContentView(layoutDialog);
            // The dialog is shown only if the activity is not finishing; the button listeners
            // below are wired either way.
            if (activity != null && !activity.isFinishing()) exitDialog.show();
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitDialog.dismiss();
                    exitDialog.cancel();
                    QuebrantoMuera.backPressCount = 0;
                    utils.setRunning(getApplicationContext(), false);
                    // After utils.setRunning(false), finishAffinity closes this activity and the
                    // ones below it in the task that share its affinity.
                    finishAffinity();
                }
            });
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitDialog.dismiss();
                    exitDialog.cancel();
                    QuebrantoMuera.backPressCount = 0;
                    if (analytics != null) analytics.trackEvent(appContext, "Exit menu", "Button", "More");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the address kept in a string resource with a view intent, then closes
                    // the task's activities like the yes button.
                    intent.setData(Uri.parse(getString(R.string.gferiasJehova)));
                    startActivity(intent);
                    utils.setRunning(getApplicationContext(), false);
                    finishAffinity();
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    QuebrantoMuera.backPressCount = 0;
                    exitDialog.dismiss();
                    // Calls the outer class's super method, so the normal back step runs without
                    // being counted again.
                    CuernosCentinela.super.onBackPressed();
                }
            });
        } else super.onBackPressed();
    }

    /**
     * Handles the long-press menu built in onCreateContextMenu. The row's views come from the
     * holder tag, info.id is the verse row id used for database calls, and three share texts are
     * prepared for different targets before the item id picks the action. Unknown ids go to the
     * superclass; handled ids return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemPosition = info.position;
        currentCursor = verseAdapter.getCursor();
        // An empty adapter cursor leaves the item to the default handling.
        if (currentCursor.getCount() == 0 || currentCursor == null) return super.onContextItemSelected(item);
        LinearLayout linearLayout = (LinearLayout) info.targetView;
        VerseAdapter.VerseViewHolder holder = (VerseAdapter.VerseViewHolder) linearLayout.getTag();
        TextView textViewNumber = holder.verseNumber;
        TextView textViewText = holder.verseText;
        TextView textViewComment = holder.commentText;
        TextView textViewNote = holder.noteText;
        String id = String.valueOf(info.id);
        String verseNumber = String.valueOf(textViewNumber.getText());
        String verseText = String.valueOf(textViewText.getText());
        String verseComment = String.valueOf(textViewComment.getText());
        String verseNote = String.valueOf(textViewNote.getText());
        String fbShareText = utils.buildShareText(appContext, "FB", bookName, String.valueOf(chapterNumber), verseNumber, verseText);
        String otherShareText = utils.buildShareText(appContext, "Other", bookName, String.valueOf(chapterNumber), verseNumber, verseText);
        String waShareText = utils.buildShareText(appContext, "WA", bookName, String.valueOf(chapterNumber), verseNumber, verseText);
        int itemId = item.getItemId();
        Intent intent;
        if (itemId == R.id.fav) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Menu", "Favorites");
            if (bibleDb.toggleFavorite(id))
                utils.showMessage(appContext, contentRoot, String.valueOf(getResources().getText(R.string.masechadorEngrandecido)), "SHORT", 1);
            else
                utils.showMessage(appContext, contentRoot, String.valueOf(getResources().getText(R.string.pvinieronleHabla)), "SHORT", 1);
            LoaderManager.getInstance(activity).restartLoader(112, null, this);
        } else if (itemId == R.id.mark) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Menu", "Mark");
            // getView gives every row its background through setBackgroundColor, which leaves a
            // ColorDrawable, so the cast yields the row's current color.
            int color = ((ColorDrawable) linearLayout.getBackground()).getColor();
            String mark = currentCursor.getString(currentCursor.getColumnIndex("mark"));
            // A mark of "0" means unmarked and opens the color sheet. Otherwise the mark is
            // cleared to 0 and the row fades to the paper color.
            if (mark.equals("0"))
                showVerseOptions(id, itemPosition, color, verseNumber, verseText);
            else {
                bibleDb.setMark(id, 0);
                utils.animateBackground(appContext, linearLayout, color, paperColor, 300, 0);
                utils.showMessage(appContext, contentRoot, String.valueOf(getResources().getText(R.string.qtraernosCambiado)), "SHORT", 3);
            }
            LoaderManager.getInstance(activity).restartLoader(112, null, this);
        } else if (itemId == R.id.listen) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Menu", "Listen");
            // Listen toggles: a speaking engine is stopped; otherwise a ready engine reads this
            // verse, and without one startTts builds the engine in mode 2 and reads it after init.
            if (ttsRef != null && ttsRef.get() != null && ttsRef.get().isSpeaking()) {
                ttsRef.get().stop();
                soundButton.setColorFilter(getResources().getColor(R.color.fmemoriaHicieron));
            } else {
                if (ttsReady) speakVerse(verseText, verseNumber);
                else startTts(2, verseText, verseNumber);
            }
        } else if (itemId == R.id.note) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Menu", "Notes");
            NoteDialog.INSTANCE.show(appContext, Integer.parseInt(id), 0);
            noteDialogOpen = true;
        } else if (itemId == 7777) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), verseNote));
                utils.showMessage(appContext, contentRoot, String.valueOf(getResources().getText(R.string.yentrasteisTambien)), "SHORT", 0);
            }
        } else if (itemId == R.id.whats) {
            // The send intent is limited to one package; if no activity handles it the exception
            // is swallowed and nothing happens.
            if (utils.isWhatsAppInstalled(appContext)) {
                try {
                    if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Menu", "Whatsapp");
                    Intent waIntent = new Intent();
                    waIntent.setAction(Intent.ACTION_SEND);
                    waIntent.setPackage("com.whatsapp");
                    waIntent.putExtra(Intent.EXTRA_TEXT, waShareText);
                    waIntent.setType("text/plain");
                    startActivity(waIntent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        } else if (itemId == R.id.share) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Menu", "Share");
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.yeunucosTendreis));
            intent.putExtra(Intent.EXTRA_TEXT, otherShareText);
            intent.setType("text/plain");
            Intent shareIntent = Intent.createChooser(intent, getResources().getString(R.string.yvalientesProfetas));
            startActivity(shareIntent);
        } else if (itemId == R.id.face) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Menu", "Facebook");
            // The Facebook share dialog gets the verse as a quote and a store listing address with
            // referrer parameters built from the package name.
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setQuote(fbShareText)
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                    .build();
            ShareDialog shareDialog = new ShareDialog(this);
            shareDialog.show(content);
        } else if (itemId == R.id.copy) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Menu", "Copy");
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), otherShareText));
                utils.showMessage(appContext, contentRoot, String.valueOf(getResources().getText(R.string.yentrasteisTambien)), "SHORT", 0);
            }
        } else if (itemId == R.id.copycom) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Menu", "Copy commentary");
            // Copying is skipped when the row's comment text is empty.
            if (!verseComment.equals("")) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), verseComment));
                    utils.showMessage(appContext, contentRoot, String.valueOf(getResources().getText(R.string.yentrasteisTambien)), "SHORT", 0);
                }
            }
        } else if (itemId == R.id.share_as_img) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Menu", "Share with img");
            intent = new Intent(appContext, ConformeAlmas.class);
            intent.putExtra("ChapQuant", chapterCount);
            intent.putExtra("v_text", verseText);
            intent.putExtra("b_name", bookName);
            intent.putExtra("v_number", Integer.parseInt(verseNumber));
            intent.putExtra("c_number", chapterNumber);
            intent.putExtra("b_id", bookNumber);
            intent.putExtra("imgBg", imageBackground);
            intent.putExtra("ref", "Verses");
            intent.putExtra("from", "verse");
            intent.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(intent);
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen in a fixed order: one-time init, the action bar title view, preferences
     * and ads, intent extras, the list with its loading overlay and loader, the database, then the
     * bottom bar buttons, list listeners and the filter provider. titleView and verseList are used
     * right after their lookups, so the layouts must contain them.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subir_ensenarlas);
        appContext = this;
        activity = this;
        // Static flags guard the one-time initialisation, so only the first activity in the
        // process that reaches here runs it.
        if (!QuebrantoMuera.appInitialized) utils.initApp(getApplicationContext());
        if (!QuebrantoMuera.sdkInitialized) utils.initSdk(appContext.getApplicationContext());
        utils.setupActivity(appContext, activity);
        ActionBar actionBar = getSupportActionBar();
        utils.setupWindow(appContext, getWindow());
        contentRoot = findViewById(android.R.id.content);
        bottomBar = findViewById(R.id.xllamadmePueblo);
        adContainer = findViewById(R.id.nsepultaronloHablando);
        emptyView = findViewById(android.R.id.empty);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            @SuppressLint("InflateParams")
            View viewActionBar = LayoutInflater.from(this).inflate(R.layout.dejaronme_considera, null);
            titleView = viewActionBar.findViewById(R.id.atendremosAparta);
            actionBar.setCustomView(viewActionBar);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        // Preferences are obtained under this class's simple name; the three display switches
        // default to shown and modType to 1.
        prefs = utils.getPreferences(appContext, getClass().getSimpleName());
        fontSize = prefs.getInt("fontSize", 0);
        bookTotal = prefs.getInt("bookTotal", 0);
        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        showNumbers = prefs.getBoolean("showNumbers", true);
        boolean noAds = prefs.getBoolean("noBanner", false);
        modType = prefs.getInt("modType", 1);
        boolean isPurchased = prefs.getBoolean("isPurchased", false);
        int shortcutInstalledValue = prefs.getInt("ShorcutInstalled", 0);
        // openCount counts creations of this activity in the process. From the second one on, a
        // shortcut is created when the stored shortcut version differs from the current one and
        // canCreateShortcut agrees.
        QuebrantoMuera.openCount += 1;
        QuebrantoMuera.textVersion = prefs.getString("paziproferirNuestro", "DEFAULT");
        if (QuebrantoMuera.openCount >= 2) {
            int shortcutCreatedValue = utils.getShortcutVersion(appContext);
            if (shortcutInstalledValue != shortcutCreatedValue && utils.canCreateShortcut(appContext))
                utils.createShortcut(appContext, analytics);
        }
        if (analytics != null) analytics.trackScreen(this, "Verses");
        LinearLayout mainlayout = findViewById(R.id.contenido);
        // Ads load only online and with neither noBanner nor a purchase. Type 0 hides the
        // container and removes the layout padding yet still starts the Facebook native chain,
        // which draws into its own layout; 1 starts that chain, 2 the AdMob native one, 3 the web
        // banner. Other values load nothing.
        if (utils.isOnline(appContext) && !noAds && !isPurchased) {
            switch (utils.getAdType(this)) {
                case 0:
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                        adContainer.setVisibility(View.GONE);
                        mainlayout.setPadding(0, 0, 0, 0);
                    }
                    showNativeBannerAd();
                    break;
                case 1:
                    showNativeBannerAd();
                    break;
                case 2:
                    showAdmobNative();
                    break;
                case 3:
                    loadWebBanner();
                    break;
            }
        }
        // Ad-free or purchased users lose the container and its padding even when offline.
        if (noAds || isPurchased) {
            adContainer.setVisibility(View.GONE);
            mainlayout.setPadding(0, 0, 0, 0);
        }
        paperColor = getResources().getColor(R.color.vmandaraAgradable);
        accentColor = getResources().getColor(R.color.naholiabCiudades);
        highlightColor = getResources().getColor(R.color.fmemoriaHicieron);
        mutedColor = getResources().getColor(R.color.jcrucificarlePadre);
        textColor = getResources().getColor(R.color.plejanasConcibio);
        AppCompatDelegate.setDefaultNightMode(modType);
        int daily = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bookNumber = extras.getInt("Book");
            chapterNumber = extras.getInt("Chap");
            selectedVerse = extras.getInt("Ver");
            chapterCount = extras.getInt("ChapQuant");
            bookName = extras.getString("BookName");
            daily = extras.getInt("Daily");
            dailyFlag = daily;
            // A daily launch saves this chapter as the book's last position and the book as
            // lastBook, and cancels notification 3010.
            if (daily == 1) {
                prefs.edit().putString("last" + bookName, String.valueOf(chapterNumber)).putInt("lastBook", bookNumber).apply();
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(3010);
            }
        }
        verseList = findViewById(android.R.id.list);
        // Text filtering lets the adapter's FilterQueryProvider serve search results.
        verseList.setTextFilterEnabled(true);
        verseList.setOnScrollListener(scrollListener);
        verseList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        verseList.setSelector(R.color.mvisionesRespondio);
        // This overlay covers the whole content until onLoadFinished hides it when the cursor arrives.
        loadingLayout = new RelativeLayout(appContext);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.vmandaraAgradable));
        ProgressBar progressbar = new ProgressBar(appContext, null, android.R.attr.progressBarStyleLarge);
        progressbar.setLayoutParams(new ViewGroup.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        progressbar.setIndeterminate(true);
        // The same progress bar is the list's empty view and also sits centered, 100 by 100
        // pixels, in the overlay added over the whole content.
        verseList.setEmptyView(progressbar);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressbar, params);
        contentRoot.addView(loadingLayout);
        // initLoader reuses loader 112 if it already exists, otherwise creates it through
        // onCreateLoader; its cursor reaches the adapter in onLoadFinished.
        LoaderManager.getInstance(activity).initLoader(112, null, this);
        bibleDb = BibleDatabase.getInstance(appContext);
        bibleDb.open();
        titleView.setText(MessageFormat.format("{0} {1}", bookName, chapterNumber));
        // bookCode, not bookNumber, keys the title, comment and note lookups.
        bookCode = bibleDb.getBookCode(bookNumber);
        verseList.setAdapter(verseAdapter = createAdapter(showComments, showNotes, showNumbers));
        if (selectedVerse != 0)
            verseList.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        verseList.smoothScrollToPositionFromTop(selectedVerse - 1, 0, 120);
                        verseList.setSelection(selectedVerse - 1);
                    } catch (Exception ignored) {
                    }
                }
            });
        ImageView home = findViewById(R.id.home);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent homeIntent = new Intent(CuernosCentinela.this, UndecimoManos.class);
                CuernosCentinela.this.startActivity(homeIntent);
            }
        });
        ImageView buttonPrevious = findViewById(R.id.prev);
        ImageView buttonNext = findViewById(R.id.next);
        // The arrows are greyed at chapter 1 of book 1 and at the last chapter of the last book,
        // yet stay clickable; navigateChapter then returns without moving.
        buttonPrevious.setColorFilter((bookNumber == 1 && chapterNumber == 1) ? getResources().getColor(R.color.btiendasAquel) : getResources().getColor(R.color.fmemoriaHicieron));
        buttonNext.setColorFilter((bookNumber == bookTotal && chapterNumber == chapterCount) ? getResources().getColor(R.color.btiendasAquel) : getResources().getColor(R.color.fmemoriaHicieron));
        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateChapter("prev");
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateChapter("next");
            }
        });
        soundButton = findViewById(R.id.sound);
        soundButton.setColorFilter(getResources().getColor(R.color.fmemoriaHicieron));
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A speaking engine is stopped; otherwise a ready engine reads the chapter from
                // ttsPosition, and without one startTts(1) builds the engine and reads once it is
                // initialised.
                if (ttsRef != null && ttsRef.get() != null && ttsRef.get().isSpeaking()) {
                    ttsRef.get().stop();
                    soundButton.setColorFilter(getResources().getColor(R.color.fmemoriaHicieron));
                } else {
                    if (ttsReady) speakChapter(verseAdapter.getCursor());
                    else startTts(1, "", "");
                }
            }
        });
        commentsButton = findViewById(R.id.comments);
        // A string resource equal to "0" removes the comments feature from the bottom bar; the
        // same test hides its context menu item.
        if (getResources().getString(R.string.epidierenJerusalem).equals("0")) commentsButton.setVisibility(View.GONE);
        else {
            if (showComments) commentsButton.setColorFilter(getResources().getColor(R.color.fmemoriaHicieron));
            else commentsButton.setColorFilter(getResources().getColor(R.color.spareceraSeiscientos));
            commentsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSection(1);
                }
            });
        }
        notesButton = findViewById(R.id.notes);
        if (getResources().getString(R.string.vprincipioFruto).equals("0")) notesButton.setVisibility(View.GONE);
        else {
            if (showNotes) notesButton.setColorFilter(getResources().getColor(R.color.fmemoriaHicieron));
            else notesButton.setColorFilter(getResources().getColor(R.color.spareceraSeiscientos));
            notesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSection(2);
                }
            });
        }
        numbersButton = findViewById(R.id.numbers);
        if (showNumbers) numbersButton.setColorFilter(getResources().getColor(R.color.fmemoriaHicieron));
        else numbersButton.setColorFilter(getResources().getColor(R.color.spareceraSeiscientos));
        numbersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSection(3);
            }
        });
        ImageView fontButton = findViewById(R.id.text);
        fontButton.setColorFilter(getResources().getColor(R.color.fmemoriaHicieron));
        fontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Click", "Font");
                FontSizeDialog.INSTANCE.show(appContext, selectedVerse, bookNumber, chapterNumber, chapterCount, bookName, dailyFlag);
                fontDialogOpen = true;
            }
        });
        registerForContextMenu(verseList);
        verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The mark is read from the cursor getItem returns, which must sit on the clicked
                // row. An unmarked verse opens the color sheet; a marked one is cleared and faded
                // to the paper color.
                currentCursor = (Cursor) verseAdapter.getItem(position);
                VerseAdapter.VerseViewHolder holder = (VerseAdapter.VerseViewHolder) view.getTag();
                String verseText = String.valueOf(holder.verseText.getText());
                String verseNumber = String.valueOf(holder.verseNumber.getText());
                String verseId = String.valueOf(id);
                String mark = currentCursor.getString(currentCursor.getColumnIndex("mark"));
                int color = ((ColorDrawable) view.getBackground()).getColor();
                if (mark.equals("0")) showVerseOptions(verseId, position, color, verseNumber, verseText);
                else {
                    bibleDb.setMark(verseId, 0);
                    utils.animateBackground(appContext, view, color, paperColor, 300, dailyFlag);
                    utils.showMessage(appContext, contentRoot, String.valueOf(getResources().getText(R.string.qtraernosCambiado)), "SHORT", 3);
                }
                view.setSelected(true);
                LoaderManager.getInstance(activity).restartLoader(112, null, CuernosCentinela.this);
            }
        });
        // Search within the chapter: two or more characters query matches, a single character
        // returns the whole chapter, and an empty or null query returns the current cursor.
        // Example: "a" lists every verse, "am" only matching ones.
        verseAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence charSequence) {
                if (charSequence != null && charSequence.length() != 0) {
                    if (charSequence.length() > 1) {
                        return bibleDb.searchChapter(bookNumber, chapterNumber, String.valueOf(charSequence));
                    }
                    else
                        return bibleDb.getChapter(bookNumber, chapterNumber);
                }
                else {
                    return verseAdapter.getCursor();
                }
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChapterSelector.INSTANCE.show(appContext, bookNumber, chapterCount, bookName);
                chapterDialogOpen = true;
            }
        });
        // Horizontal swipes change chapter like the arrows; vertical swipes show or hide the
        // bottom bar.
        verseList.setOnTouchListener(new SwipeGestureListener(appContext) {
            @Override
            public void onSwipeLeft() {
                navigateChapter("next");
            }
            @Override
            public void onSwipeRight() {
                navigateChapter("prev");
            }
            @Override
            public void onSwipeDown() {
                bottomBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSwipeUp() {
                bottomBar.setVisibility(View.GONE);
            }
        });
        // Chosen once per creation and passed to the image sharing screen.
        imageBackground = utils.pickBackgroundId(appContext);
    }

    /**
     * Adjusts the long-press menu to the pressed row. The copy-comment item is hidden when
     * comments are disabled by resource, or when the row's comment is empty or equals the text of
     * resource yentrasteisTambien. The note item is hidden when notes are disabled; when the row
     * holds a note other than resource vjeroboamArnon's text, it is retitled and item 7777 is
     * added at order 9 to copy it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        getMenuInflater().inflate(R.menu.entonces_todos, menu);
        MenuItem favoriteMenuItem = menu.findItem(R.id.fav);
        MenuItem markMenuItem = menu.findItem(R.id.mark);
        MenuItem whatsappMenuItem = menu.findItem(R.id.whats);
        MenuItem noteMenuItem = menu.findItem(R.id.note);
        MenuItem commentMenuItem = menu.findItem(R.id.copycom);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout row = (LinearLayout) info.targetView;
        VerseAdapter.VerseViewHolder holder = (VerseAdapter.VerseViewHolder) row.getTag();
        TextView commentText = holder.commentText;
        TextView noteText = holder.noteText;
        String comment = String.valueOf(commentText.getText());
        String id = String.valueOf(info.id);
        String note = String.valueOf(noteText.getText());
        if (getResources().getString(R.string.epidierenJerusalem).equals("0"))
            commentMenuItem.setVisible(false);
        if (comment.equals("") || comment.contentEquals(appContext.getResources().getText(R.string.yentrasteisTambien)))
            commentMenuItem.setVisible(false);
        if (getResources().getString(R.string.vprincipioFruto).equals("0"))
            noteMenuItem.setVisible(false);
        else if (!note.equals("") && !note.contentEquals(appContext.getResources().getText(R.string.vjeroboamArnon))) {
            noteMenuItem.setTitle(getResources().getText(R.string.eobedecerMandamiento));
            menu.add(Menu.NONE, 7777, 9, appContext.getResources().getText(R.string.pprofesionJerusalem));
        }
        // The messaging share item appears only when isWhatsAppInstalled reports the app.
        whatsappMenuItem.setVisible(utils.isWhatsAppInstalled(appContext));
        if (bibleDb.isFavorite(id))
            favoriteMenuItem.setTitle(getResources().getText(R.string.qposeyeronApedreais));
        // A row painted with paperColor counts as unmarked and gets one mark title; any other
        // color gets the other.
        int color = ((ColorDrawable) row.getBackground()).getColor();
        if (color == paperColor)
            markMenuItem.setTitle(getResources().getText(R.string.hescribieronAnimales));
        else
            markMenuItem.setTitle(getResources().getText(R.string.ebestiasEscarnio));
    }

    /**
     * Two menu resources are merged with group dividers. The search hint names the current book
     * and chapter, and this activity becomes the query listener only when the SearchManager
     * service is available. Toggle titles are changed here only for switches that are on. The menu
     * is kept in optionsMenu for toggleSection.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.echar_herreros, menu);
        inflater.inflate(R.menu.haciendo_bermejo, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.ncontencionPorque);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.zllamandoleVosotros) + " " + bookName + " " + chapterNumber + "...");
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }
        MenuItem commentsMenuItem = menu.findItem(R.id.comen);
        MenuItem notesMenuItem = menu.findItem(R.id.note);
        MenuItem numbersMenuItem = menu.findItem(R.id.numbers);
        MenuItem nightModeMenuItem = menu.findItem(R.id.menu_night);
        if (showComments) commentsMenuItem.setTitle(getResources().getString(R.string.cpedroGuardate));
        if (showNotes) notesMenuItem.setTitle(getResources().getString(R.string.vsacrificaronCaida));
        if (showNumbers) numbersMenuItem.setTitle(getResources().getString(R.string.drecibiendoAtras));
        if (modType == AppCompatDelegate.MODE_NIGHT_YES) nightModeMenuItem.setTitle(getResources().getString(R.string.xterminosMolesto));
        // Expanding search blocks speech and greys the sound button; collapsing lifts the block,
        // hides the empty view and restores the tint.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Click", "Search");
                searching = true;
                soundButton.setColorFilter(getResources().getColor(R.color.spareceraSeiscientos));
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                searching = false;
                emptyView.setVisibility(View.INVISIBLE);
                soundButton.setColorFilter(getResources().getColor(R.color.fmemoriaHicieron));
                return true;
            }
        });
        optionsMenu = menu;
        return true;
    }

    /**
     * Releases in order: speech engine, the four ad objects, list adapter, pending message, cursor
     * reference, dialogs and the bottom sheet, then the database handle under this class's name,
     * before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        stopTts();
        if (nativeBannerAd != null)
            nativeBannerAd.destroy();
        if (admobNativeAd != null)
            admobNativeAd.destroy();
        if (admobBanner != null)
            admobBanner.destroy();
        if (webBanner != null)
            webBanner.destroy();
        if (adContainer != null)
            adContainer.removeAllViews();
        if (holder != null)
            holder = null;
        if (verseList != null)
            verseList.setAdapter(null);
        if (handler != null && pendingRunnable != null)
            handler.removeCallbacks(pendingRunnable);
        // The adapter lets go of the loader's cursor; the loader closes it.
        if (verseAdapter != null)
            verseAdapter.swapCursor(null);
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog.cancel();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.cancel();
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        // The singleton dialogs are dismissed only when this instance showed them.
        if (noteDialogOpen)
            NoteDialog.INSTANCE.dismiss();
        if (chapterDialogOpen)
            ChapterSelector.INSTANCE.dismiss();
        if (fontDialogOpen)
            FontSizeDialog.INSTANCE.dismiss();
        if (bibleDb != null)
            bibleDb.close(activity.getClass().getSimpleName());
        super.onDestroy();
    }

    /**
     * Relaunches of the existing instance may carry a From code. A nonzero code queries the
     * chapter again and shows one of two messages 300 ms later: code 1 picks the first, any other
     * nonzero code the second. No other extras are read here, so the chapter shown stays the same.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle extra = intent.getExtras();
        if (extra != null) {
            int code = extra.getInt("From");
            if (code != 0) {
                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                int messageId = (code == 1) ? R.string.vincensarioTorrente : R.string.zpadanaramPrincipales;
                handler.postDelayed(pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        utils.showMessage(appContext, contentRoot, String.valueOf(getResources().getText(messageId)), "LONG", 2);
                    }
                }, 300);
            }
        }
    }

    /**
     * Items that open another screen assign intent and fall through to the single startActivity at
     * the end; items handled in place return true early, and unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        if (itemId == R.id.init) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Top Menu", "Home");
            intent = new Intent(this, UndecimoManos.class);
        } else if (itemId == R.id.favorites) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Top Menu", "Favorites");
            intent = new Intent(this, AborreciendoEntonces.class);
        } else if (itemId == R.id.notes) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Top Menu", "Notes");
            intent = new Intent(this, OprimiereVuestro.class);
        } else if (itemId == R.id.highlighted) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Top Menu", "Highlighted");
            intent = new Intent(this, EncendioSantuario.class);
        } else if (itemId == R.id.chapters) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Top Menu", "Chap modal");
            ChapterSelector.INSTANCE.show(appContext, bookNumber, chapterCount, bookName);
            chapterDialogOpen = true;
            return true;
        } else if (itemId == R.id.listen) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Top Menu", "Listen");
            if (ttsRef != null && ttsRef.get() != null && ttsRef.get().isSpeaking()) {
                ttsRef.get().stop();
                soundButton.setColorFilter(getResources().getColor(R.color.fmemoriaHicieron));
            } else {
                if (ttsReady) speakChapter(verseAdapter.getCursor());
                else startTts(1, "", "");
            }
            return true;
        } else if (itemId == R.id.comen) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Top Menu", "Show comments");
            toggleSection(1);
            return true;
        } else if (itemId == R.id.note) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Top Menu", "Show notes");
            toggleSection(2);
            return true;
        } else if (itemId == R.id.numbers) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Top Menu", "Show numbers");
            toggleSection(3);
            return true;
        } else if (itemId == R.id.text_size) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Top Menu", "Text size");
            FontSizeDialog.INSTANCE.show(appContext, selectedVerse, bookNumber, chapterNumber, chapterCount, bookName, dailyFlag);
            fontDialogOpen = true;
            return true;
        } else if (itemId == R.id.menu_ads) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Top Menu", "Remove ads");
            intent = new Intent(this, EstoyHambre.class);
        } else if (itemId == R.id.menu_settings) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Top Menu", "Settings");
            intent = new Intent(this, JuntosPues.class);
        } else if (itemId == R.id.menu_night) {
            if (analytics != null) analytics.trackEvent(appContext, "Chapter", "Top Menu", "Night");
            // Any mode other than MODE_NIGHT_NO switches to it, including the mode that follows
            // the system; only MODE_NIGHT_NO switches to night. The choice is stored, speech is
            // shut down and the activity is recreated to apply it.
            if (modType == AppCompatDelegate.MODE_NIGHT_YES || modType != AppCompatDelegate.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                modType = AppCompatDelegate.MODE_NIGHT_NO;
            }
            else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                modType = AppCompatDelegate.MODE_NIGHT_YES;
            }
            prefs.edit().putInt("modType", modType).apply();
            stopTts();
            recreate();
            return true;
        } else return super.onOptionsItemSelected(item);
        startActivity(intent);
        return true;
    }

    /**
     * Leaving the screen stops speech but keeps the engine, so play later continues at
     * ttsPosition. The AdMob banner and web banner are paused, and the chapter selector, verse
     * sheet and delayed message are dropped.
     */
    @Override
    public void onPause() {
        super.onPause();
        pauseSpeech();
        if (utteranceProgressListener != null) utteranceProgressListener = null;
        if (soundButton != null)
            soundButton.setColorFilter(getResources().getColor(R.color.fmemoriaHicieron));
        if (utils.isOnline(this))
            if (webBanner != null)
                webBanner.onPause();
        if (chapterDialogOpen)
            ChapterSelector.INSTANCE.dismiss();
        if (admobBanner != null)
            admobBanner.pause();
        if (handler != null && pendingRunnable != null)
            handler.removeCallbacks(pendingRunnable);
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored font size step becomes a scale such as 1.2
        String textSize = "1." + fontSize + "f";
        float fullSize = Float.parseFloat(textSize);
        // The scale is reapplied on every resume from the fontSize read in onCreate; step 0 gives
        // 1.0.
        utils.applyFontScale(this, getResources().getConfiguration(), fullSize);
        // Another instance may have shut the shared engine down meanwhile; play then builds a new one.
        if (ttsRef == null || ttsRef.get() == null) ttsReady = false;
        if (admobBanner != null)
            admobBanner.resume();
        if (utils.isOnline(this))
            if (webBanner != null)
                webBanner.onResume();
        // Any verse sheet still open is closed on return.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stops speech and destroys the AdMob native ad before super.onStop; the font dialog is
     * dismissed after it.
     */
    @Override
    protected void onStop() {
        pauseSpeech();
        if (utteranceProgressListener != null) utteranceProgressListener = null;
        if (soundButton != null)
            soundButton.setColorFilter(getResources().getColor(R.color.fmemoriaHicieron));
        if (admobNativeAd != null)
            admobNativeAd.destroy();
        super.onStop();
        if (fontDialogOpen)
            FontSizeDialog.INSTANCE.dismiss();
    }

    /**
     * Runs on each text change. A non-empty query shows the empty view, sets searching and filters
     * the adapter through the filter provider. Clearing the query resets the filter, lifts the
     * searching block and restarts the loader so the full chapter returns.
     */
    @Override
    public synchronized boolean onQueryTextChange(String newText) {
        if (newText != null && !newText.equals(""))
            emptyView.setVisibility(View.VISIBLE);
        searching = true;
        if (newText != null && newText.equals("")) {
            verseAdapter.getFilter().filter("");
            searching = false;
            LoaderManager.getInstance(activity).restartLoader(112, null, this);
        }
        else {
            verseAdapter.getFilter().filter(newText);
        }
        return true;
    }

    /**
     * False leaves submission to the SearchView's default handling; filtering already happened as
     * the text changed.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    // Stores the tapped verse and opens the bottom sheet whose buttons are handled in dnabothTales
    public void showVerseOptions(final String verseId, int position, int color, final String verseNumber, final String verseText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Preferences act as the hand-off to dnabothTales: verse id, list position, prior
                // background, number and text are stored before the sheet opens, and the click
                // handler reads the last set stored.
                prefs.edit().putString("ver_id_color", verseId).putInt("ver_position_color", position).putInt("ver_prior_color", color).putString("ver_number", verseNumber).putString("ver_text", verseText).apply();
                // Lollipop and later use one sheet layout, older versions another.
                int dialogResId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.layout.esparcira_desordenadam : R.layout.fugitivos_guerra;
                @SuppressLint("InflateParams")
                View view = getLayoutInflater().inflate(dialogResId, null);
                bottomSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(CuernosCentinela.this);
                bottomSheet.setContentView(view);
                if (activity != null && !activity.isFinishing()) bottomSheet.show();
            }
        });
    }

    /**
     * Queues one verse: a header of book name, chapter and verse number, such as "X 3 16", one
     * second of silence, the verse title with 900 ms of silence when present, and the text with id
     * Verse, whose onDone resets ttsPosition. Every path that cannot speak ends at the toast.
     */
    public void speakVerse(String text, String number) {
        if (ttsReady && !searching) {
            if (ttsRef != null && ttsRef.get() != null) {
                HashMap<String, String> paramsVerse = utteranceParams("Verse");
                HashMap<String, String> paramsHeader = utteranceParams("Header");
                HashMap<String, String> paramsSilence = utteranceParams("Silence");
                if (utils.shouldShowTtsHint(appContext))
                    utils.showMessage(appContext, contentRoot, String.valueOf(getResources().getText(R.string.phabeisTierra)), "SHORT", 4);
                soundButton.setColorFilter(getResources().getColor(R.color.naholiabCiudades));
                ttsRef.get().speak(bookName + " " + chapterNumber + " " + number, TextToSpeech.QUEUE_ADD, paramsHeader);
                ttsRef.get().playSilence(1000, TextToSpeech.QUEUE_ADD, paramsSilence);
                String verseTitle = bibleDb.getVerseTitle(bookCode, chapterNumber, Integer.parseInt(number));
                if (verseTitle != null && !verseTitle.equals("")) {
                    ttsRef.get().speak(verseTitle, TextToSpeech.QUEUE_ADD, null);
                    ttsRef.get().playSilence(900, TextToSpeech.QUEUE_ADD, paramsSilence);
                }
                ttsRef.get().speak(text, TextToSpeech.QUEUE_ADD, paramsVerse);
                return;
            }
        }
        Toast.makeText(activity, getResources().getStringArray(R.array.kcriadosPalabra)[0], Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a verse adapter without a cursor; the loader supplies it. The flags are captured per
     * adapter, and comments and notes show only when the captured flag, the field and the feature
     * resource all allow them.
     */
    public VerseAdapter createAdapter(final boolean comments, final boolean notes, final boolean numbers) {
        return new VerseAdapter(appContext, R.layout.leche_acordaos, null, cursorColumnNames, cursorViewIdList, 2) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Mark and bis are read from the adapter cursor, which must sit on this row once
                // super.getView has bound it.
                currentCursor = getCursor();
                View row = super.getView(position, view, parent);
                // holder keeps the holder of the last bound row; onDestroy clears it.
                holder = (VerseAdapter.VerseViewHolder) row.getTag();
                TextView textViewText = holder.verseText;
                TextView textViewNumber = holder.verseNumber;
                TextView textViewComment = holder.commentText;
                TextView textViewNote = holder.noteText;
                TextView textViewExtra = holder.extraText;
                ImageView imageViewMenu = holder.menuButton;
                ImageView imageViewShare = holder.shareButton;
                String verseText = String.valueOf(textViewText.getText());
                // Verse text is stored with HTML markup and rendered here.
                textViewText.setText(Html.fromHtml(verseText));
                imageViewMenu.setColorFilter(appContext.getResources().getColor(R.color.fmemoriaHicieron));
                imageViewShare.setColorFilter(appContext.getResources().getColor(R.color.udescendiaVosotros));
                String mark = currentCursor.getString(currentCursor.getColumnIndex("mark"));
                String bis = currentCursor.getString(currentCursor.getColumnIndex("bis"));
                int verseNumber = Integer.parseInt(textViewNumber.getText().toString());
                int verseId = (int) verseAdapter.getItemId(position);
                // Resource value "1" turns on verse titles, fetched per row from the database.
                if (appContext.getResources().getString(R.string.lalzasteIsrael).equals("1")) {
                    String extra = bibleDb.getVerseTitle(bookCode, chapterNumber, verseNumber);
                    if (extra != null) {
                        textViewExtra.setVisibility(View.VISIBLE);
                        textViewExtra.setText(extra);
                    } else {
                        textViewExtra.setVisibility(View.GONE);
                    }
                } else {
                    textViewExtra.setVisibility(View.GONE);
                }
                if (appContext.getResources().getString(R.string.epidierenJerusalem).equals("1") && comments) {
                    // LinkMovementMethod makes links inside the HTML comment clickable.
                    textViewComment.setMovementMethod(LinkMovementMethod.getInstance());
                    String comment = bibleDb.getComment(bookCode, chapterNumber, verseNumber);
                    if (comment != null && showComments) {
                        textViewComment.setVisibility(View.VISIBLE);
                        textViewComment.setText(Html.fromHtml(comment));
                    } else {
                        textViewComment.setVisibility(View.GONE);
                    }
                }
                else {
                    textViewComment.setVisibility(View.GONE);
                }
                if (appContext.getResources().getString(R.string.vprincipioFruto).equals("1") && notes) {
                    String noteResult = bibleDb.getNote(bookCode, chapterNumber, verseNumber);
                    if (noteResult != null && showNotes) {
                        textViewNote.setVisibility(View.VISIBLE);
                        // Notes are stored as parts separated by "|", a regex metacharacter and
                        // hence escaped; only the first part is shown, so "text|rest" displays
                        // "text".
                        String[] noteParts = noteResult.split("\\|");
                        textViewNote.setText(noteParts[0]);
                    } else {
                        textViewNote.setVisibility(View.GONE);
                    }
                } else {
                    textViewNote.setVisibility(View.GONE);
                }
                // The verse opened from the daily notification is highlighted unless it has a color mark
                if (dailyFlag == 1 && verseNumber == selectedVerse && mark.equals("0")) {
                    row.setBackgroundColor(highlightColor);
                    textViewText.setTextColor(paperColor);
                    textViewNumber.setTextColor(mutedColor);
                    imageViewMenu.setColorFilter(mutedColor);
                    textViewExtra.setTextColor(mutedColor);
                    imageViewShare.setColorFilter(appContext.getResources().getColor(R.color.wsubieronDejandola));
                }
                else {
                    // Normal colors are reset first because rows are reused. The background then
                    // follows the mark: an unmarked selectedVerse gets its own color, other
                    // unmarked rows the paper color, and a mark code is turned into a color name
                    // and then a color, with other secondary tints in night mode.
                    row.setBackgroundColor(paperColor);
                    textViewText.setTextColor(accentColor);
                    textViewNumber.setTextColor(highlightColor);
                    imageViewMenu.setColorFilter(highlightColor);
                    textViewExtra.setTextColor(textColor);
                    imageViewShare.setColorFilter(appContext.getResources().getColor(R.color.udescendiaVosotros));
                    // mark must hold an integer code; "0" means unmarked.
                    int colorCode = Integer.parseInt(mark);
                    if (mark.equals("0"))
                        row.setBackgroundColor((verseNumber == selectedVerse) ? CuernosCentinela.this.getResources().getColor(R.color.oarribaPerversa) : paperColor);
                    else {
                        row.setBackgroundColor(utils.getColorByName(appContext, utils.getColorName(colorCode)));
                        if (modType == AppCompatDelegate.MODE_NIGHT_YES) {
                            textViewExtra.setTextColor(appContext.getResources().getColor(R.color.jcrucificarlePadre));
                            imageViewShare.setColorFilter(appContext.getResources().getColor(R.color.naholiabCiudades));
                            imageViewMenu.setColorFilter(appContext.getResources().getColor(R.color.jcrucificarlePadre));
                            textViewNumber.setTextColor(appContext.getResources().getColor(R.color.jcrucificarlePadre));
                        }
                    }
                }
                // A bis value of "1" sets the verse in italics; any other value resets the
                // typeface on the reused view.
                if (bis.equals("1"))
                    textViewText.setTypeface(null, Typeface.ITALIC);
                else
                    textViewText.setTypeface(null, Typeface.NORMAL);
                // Numbers are hidden only when both the captured flag and the field are off; the
                // number view gets a 10 dp width and turns invisible, leaving a narrow gap.
                if (!showNumbers && !numbers) {
                    textViewNumber.setWidth(utils.dpToPx(appContext, 10.0F));
                    textViewNumber.setVisibility(View.INVISIBLE);
                }
                textViewNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NoteDialog.INSTANCE.show(appContext, verseId, 0);
                        noteDialogOpen = true;
                    }
                });
                // The row's menu button opens the long-press menu.
                imageViewMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContextMenu(v);
                    }
                });
                imageViewShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String shareText = utils.buildShareText(appContext, "FB", bookName, String.valueOf(chapterNumber), String.valueOf(verseNumber), verseText);
                        if (analytics != null) analytics.trackEvent(appContext, "Verse", "Menu", "Facebook");
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setQuote(shareText)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + CuernosCentinela.this.getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + CuernosCentinela.this.getPackageName()))
                                .build();
                        ShareDialog shareDialog = new ShareDialog(CuernosCentinela.this);
                        shareDialog.show(content);
                    }
                });
                return row;
            }
        };
    }

    /**
     * The provider receives the chapter number as the selection string and the book number in the
     * sort order slot. Example: book 43, chapter 3 gives selection "3" and sortOrder "43".
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = DataContract.getInstance().contentUri;
        return new CursorLoader(appContext, uri, null, String.valueOf(chapterNumber), null, String.valueOf(bookNumber));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The overlay hides even when data is null, and a null result leaves the adapter's cursor
        // in place. swapCursor hands back the old cursor unclosed, as the loader owns it.
        loadingLayout.setVisibility(View.INVISIBLE);
        if (data != null) {
            verseAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the adapter from the loader's cursor and closes the one it held.
        if (verseAdapter != null) {
            Cursor cursor = verseAdapter.swapCursor(null);
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // mode 1 reads the chapter, mode 2 reads one verse once the engine is ready
    public void startTts(final int mode, final String text, final String number) {
        // A spinner shows while the engine starts; its title depends on whether a verse number was
        // given. The listener callbacks dismiss it once speech starts or fails.
        progressDialog = new ProgressDialog(appContext);
        if (number == null || number.equals("")) {
            progressDialog.setTitle(getResources().getString(R.string.lhomicidasDientes));
        }
        else
            progressDialog.setTitle(getResources().getString(R.string.bfortalezaHarina));
        progressDialog.setMessage(getResources().getString(R.string.rportalesHermano));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        if (activity != null && !activity.isFinishing()) progressDialog.show();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        audioLang = sharedPreferences.getString("pref_audio_lang", getString(R.string.tsombraTropiezo));
        audioVoices = sharedPreferences.getString("pref_audio_voices", null);
        // Speed and pitch are stored as integers in tenths. 0 means unset and becomes 1.1 for
        // speed and 0.8 for pitch; otherwise 15 gives 1.5 and 7 gives 0.7.
        speechRate = sharedPreferences.getInt("pref_audio_speed", 0);
        pitch = sharedPreferences.getInt("pref_audio_voice", 0);
        speechRate = (speechRate == 0) ? 1.1 : (float) speechRate / 10.0f;
        pitch = (pitch == 0) ? 0.8 : (float) pitch / 10.0f;
        // The engine is held in a static SoftReference, so later instances of this activity share
        // it. The garbage collector may clear it under memory pressure, which is why every use
        // checks get() for null. The last argument asks for the engine with that package name.
        // An engine already held (after an error, or from another instance) is shut down first.
        stopTts();
        // The engine is built on the application context, so it does not hold this activity as its
        // context; the OnInitListener configures it and starts the requested reading.
        ttsRef = new SoftReference<>(new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // On success: language from the preference locale, pitch, an optional stored
                // voice, then speed. Only after that is ttsReady set and the requested reading
                // queued; modes other than 1 and 2 just close the spinner. A NullPointerException
                // during this setup is swallowed.
                if (status == TextToSpeech.SUCCESS) {
                    try {
                        if (ttsRef != null && ttsRef.get() != null) {
                            ttsRef.get().setLanguage(new Locale(audioLang));
                            ttsRef.get().setPitch((float) pitch);
                        }
                        // Stored voice: name;language_country;quality;latency;network;[features]
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioVoices != null && audioVoices.contains(";")) {
                            String[] parts = audioVoices.split(";");
                            String[] localeParts = parts[1].split("_");
                            // The sixth field is a bracketed list; dropping the first and last
                            // characters and splitting on commas turns "[a,b]" into the set {"a",
                            // "b"}.
                            String[] featureArray = parts[5].substring(1, parts[5].length() - 1).split(",");
                            Set<String> features = new HashSet<>(Arrays.asList(featureArray));
                            if (parts[0].contains("male")) features.add("male");
                            else if (parts[0].contains("female")) features.add("female");
                            // Fields three to five give quality, latency and whether the network
                            // is needed; the second field's two parts give language and country.
                            Voice voice = new Voice(parts[0], new Locale(localeParts[0], localeParts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Boolean.parseBoolean(parts[4]), features);
                            if (ttsRef != null && ttsRef.get() != null)
                                ttsRef.get().setVoice(voice);
                        }
                        if (ttsRef != null && ttsRef.get() != null)
                            ttsRef.get().setSpeechRate((float) speechRate);
                        ttsReady = true;
                        if (mode == 1) {
                            speakChapter(verseAdapter.getCursor());
                        } else if (mode == 2) {
                            speakVerse(text, number);
                        } else {
                            progressDialog.dismiss();
                        }
                    } catch (NullPointerException ignored) {
                    }
                } else if (status == TextToSpeech.ERROR) {
                    ttsReady = false;
                    progressDialog.dismiss();
                    Toast.makeText(activity, getResources().getStringArray(R.array.kcriadosPalabra)[0], Toast.LENGTH_LONG).show();
                }
            }
        }, "com.google.android.tts"));
        // The progress listener is set once per engine, right after it is built;
        // utteranceProgressListener keeps a reference to it as well.
        if (ttsRef.get() != null) {
            ttsRef.get().setOnUtteranceProgressListener(utteranceProgressListener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    // A start, range progress or done event closes the spinner left from startTts.
                    progressDialog.dismiss();
                }
                @Override
                public void onDone(String utteranceId) {
                    progressDialog.dismiss();
                    // Only a finished verse text of the chapter ("Chapter") advances ttsPosition, so
                    // it stays the index of the next verse to read. Once ttsPosition equals
                    // cursorCount, or a single verse has finished, the position resets to 0. The
                    // next chapter reading then starts with the header again.
                    if (utteranceId.equals("Chapter")) ttsPosition++;
                    if (ttsPosition == cursorCount || utteranceId.equals("Verse")) {
                        // Progress callbacks do not run on the main thread, so the tint change is
                        // posted through the list view; exceptions there are ignored.
                        verseList.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    soundButton.setColorFilter(getResources().getColor(R.color.fmemoriaHicieron));
                                } catch (Exception ignored) {
                                }
                            }
                        });
                        ttsPosition = 0;
                    }
                }
                @Override
                public void onRangeStart(String utteranceId, int start, int end, int frame) {
                    progressDialog.dismiss();
                }
                @Override
                public void onError(String utteranceId) {
                    // An utterance error discards the reading position and marks the engine
                    // unready, so the next play goes through startTts again, which shuts the old
                    // engine down first.
                    ttsPosition = 0;
                    ttsReady = false;
                    progressDialog.dismiss();
                    Toast.makeText(activity, getResources().getStringArray(R.array.kcriadosPalabra)[0], Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
