/*
 * Shows one verse with its reference over a background image, with buttons to change the
 * background, share a capture of the screen or open another screen, and fills an ad slot below it.
 * onCreate takes the verse from the database's last reading, from intent extras or from saved
 * state. It then posts a runnable that sizes the ad layouts and the verse text to the measured ad
 * container height. Ads go through loaders for a Facebook native ad, an AdMob native ad and an
 * AdMob banner, which call one another on failure and share adAttempt, ending at a web banner once
 * the count passes maxAdAttempts. A share may first ask for storage permission and then resumes
 * through the EasyPermissions callbacks.
 */
package biblia.audio.espanol.torrentehoy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import biblia.audio.espanol.BaseActivity;
import biblia.audio.espanol.QuebrantoMuera;
import biblia.audio.espanol.R;
import biblia.audio.espanol.UndecimoManos;
import biblia.audio.espanol.huerfanojoacim.AnalyticsTracker;
import biblia.audio.espanol.huerfanojoacim.AppUtils;
import biblia.audio.espanol.huerfanojoacim.BibleDatabase;
import biblia.audio.espanol.huerfanojoacim.VerseTextView;

import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Implements EasyPermissions.PermissionCallbacks so that onRequestPermissionsResult can pass the
 * storage-permission answer to onPermissionsGranted or onPermissionsDenied, which resume the
 * pending share.
 */
public class ConformeAlmas extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * context and activity both point at this instance and are set first in onCreate; every ad,
     * share and click path reads them, so none of those paths can run before that.
     */
    private AppCompatActivity activity;
    private Context context;
    private final AnalyticsTracker analyticsTracker = AnalyticsTracker.INSTANCE;
    private final AppUtils appUtils = AppUtils.INSTANCE;

    private BibleDatabase bibleDatabase;
    private RelativeLayout rootLayout;
    private LinearLayout adContainer;
    private VerseTextView verseView;
    private TextView referenceView;

    /**
     * Set only when the device is below API 21; it selects the older layout in onCreate and the
     * low-resolution background icon.
     */
    private boolean lowResDevice;
    private int backgroundId;
    private String bookName;
    private int verseNumber;
    private int chapterNumber;
    private String verseText;
    private String reference;
    private String imageName;
    private int bookId;
    private int chapterCount;
    private int textSizeLevel;
    /**
     * The "from" extra of the starting intent; the value "call" makes onCreate read the last
     * reading and makes onBackPressed finish the whole task.
     */
    private String origin;
    /**
     * True when the verse comes from the database's last reading rather than from extras or saved
     * state; the background button then re-reads that reading as well.
     */
    private boolean fromCall;
    /**
     * A row from getLastReading, read by index: 0 verse number, 1 book id, 2 chapter number, 3
     * book name, 4 verse text. Indexes 0 to 2 go through Integer.parseInt, so they must hold
     * decimal integers.
     */
    private ArrayList<String> verseParts;
    private int fontSize;
    private String refSource;
    /**
     * Counts steps of the ad fallback chain. It starts at 1, and every loader checks it against
     * maxAdAttempts first and goes to loadWebBanner once it is higher. Nothing here lowers it, so
     * the chain ends within one activity instance.
     */
    private int adAttempt = 1;
    private final int maxAdAttempts = 6;

    /**
     * The AdMob native ad on screen; it is destroyed when a newer one replaces it and in
     * onDestroy.
     */
    private com.google.android.gms.ads.nativead.NativeAd admobNativeAd;
    private AdView admobBannerView;
    /**
     * Set only by loadWebBanner; it is paused, resumed and destroyed with the activity.
     */
    private WebView webView;
    private NativeAdView nativeAdView;

    /**
     * Layout resources used when an ad arrives: nativeAdLayoutId is inflated as the AdMob
     * NativeAdView and nativeAdContentLayoutId as the Facebook ad content. onCreate sets both, and
     * the posted sizing runnable may replace them once the container has been measured.
     */
    private int nativeAdLayoutId;
    private int nativeAdContentLayoutId;
    /**
     * Kept so that onPause and onDestroy can remove the posted sizing runnable from adContainer's
     * queue.
     */
    private Runnable layoutRunnable;

    /**
     * Adds an AdMob banner to adContainer and loads it. On failure it removes the banner, counts
     * one attempt and moves to the Facebook native ad. When AdMob is off or there is no container,
     * it goes straight to Facebook without counting; loadFacebookNative counts one if it cannot
     * load either.
     */
    private void loadAdmobBanner() {
        if (adAttempt <= maxAdAttempts) {
            if (QuebrantoMuera.admobEnabled && adContainer != null) {
                admobBannerView = new AdView(context);
                // The banner size comes from appUtils for this context and activity, and the ad
                // unit id comes from a string resource.
                admobBannerView.setAdSize(appUtils.getAdSize(context,activity));
                admobBannerView.setAdUnitId(context.getString(R.string.jalegraraMadera));
                adContainer.setGravity(Gravity.CENTER);
                AdRequest.Builder request = new AdRequest.Builder();
                // A location is attached only when QuebrantoMuera holds one.
                if (QuebrantoMuera.location != null) request.setLocation(QuebrantoMuera.location);

                // The view is added before the load starts, so a failure has to remove it again,
                // as onAdFailedToLoad does.
                adContainer.addView(admobBannerView);
                admobBannerView.loadAd(request.build());
                admobBannerView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        analyticsTracker.trackEvent(context, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdClosed() {
                        analyticsTracker.trackEvent(context, "Admob", "Banner", "Closed");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        adContainer.removeView(admobBannerView);
                        analyticsTracker.trackEvent(context, "Admob", "Banner", "Error: " + adError.toString());
                        incrementAdAttempt();
                        loadFacebookNative();
                    }

                    @Override
                    public void onAdImpression() {
                    }

                    @Override
                    public void onAdLoaded() {
                    }
                });
            } else {
                loadFacebookNative();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Builds the EasyPermissions request for one permission under the given request code, using
     * the rationale text, button labels and popup style from resources. The request code comes
     * back in the permission callbacks and tells them which share target to resume.
     */
    private PermissionRequest buildRationale(int requestCode, final String perm) {
        return new PermissionRequest.Builder(this, requestCode, perm).
                setRationale(context.getString(R.string.qteniendoCuando)).
                setPositiveButtonText(context.getString(R.string.qjezabelJehova)).
                setNegativeButtonText(context.getString(R.string.cjuramentoTrillaron)).
                setTheme(R.style.popupRationaleStyle).
                build();
    }

    /**
     * Draws the given view into a bitmap and hands it, with the verse, the reference and
     * imageName, to saveShareImage. The caller treats a null Uri as meaning no image.
     */
    private Uri captureShareUri(View screen, boolean isOnMainThread) {
        Bitmap screenShot = appUtils.captureBitmap(screen);
        return appUtils.saveShareImage(context, screenShot, isOnMainThread, reference, verseText, imageName, "", true);
    }

    /**
     * Facebook native ad state: created in loadFacebookNative, bound to views in its onAdLoaded
     * and released in onDestroy.
     */
    private NativeAd nativeAd;
    private NativeAdListener nativeAdListener;
    private LinearLayout adInnerLayout;
    private NativeAdLayout nativeAdLayout;
    private MediaView iconMediaView, mediaView;

    /**
     * Tries a Facebook native ad only when the device is online, the Facebook flag is on and
     * adContainer exists. Otherwise, or on a load error, it counts one attempt and moves to
     * loadAdmobNative. Example with both SDK flags off and adAttempt at 1: Facebook raises it to
     * 2, AdMob native to 3, Facebook to 4, AdMob native to 5, Facebook to 6 and AdMob native to 7.
     * Facebook then sees 7 > 6 and calls loadWebBanner.
     */
    private void loadFacebookNative() {
        if (adAttempt <= maxAdAttempts) {
            if (appUtils.isOnline(context) && QuebrantoMuera.facebookAdsEnabled && adContainer != null) {
                nativeAd = new NativeAd(context, getString(R.string.bremaliasRociara));
                nativeAdListener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(com.facebook.ads.Ad ad) {

                    }

                    @Override
                    public void onError(com.facebook.ads.Ad ad, AdError adError) {
                        analyticsTracker.trackEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        adContainer.removeView(adInnerLayout);
                        incrementAdAttempt();
                        loadAdmobNative();
                    }

                    @Override
                    public void onAdLoaded(com.facebook.ads.Ad ad) {
                        if (nativeAd != null) {
                            // Detaches any views bound to this ad before a newly inflated layout
                            // is bound.
                            nativeAd.unregisterView();
                            nativeAdLayout = findViewById(R.id.pquitateSimiente);
                            nativeAdLayout.setVisibility(View.VISIBLE);
                            // Inflated with attachToRoot false, so it takes its layout params from
                            // nativeAdLayout; it is added explicitly after the null check.
                            adInnerLayout = (LinearLayout) LayoutInflater.from(ConformeAlmas.this).inflate(nativeAdContentLayoutId, nativeAdLayout, false);

                            if (adInnerLayout != null && nativeAdLayout != null) {
                                nativeAdLayout.addView(adInnerLayout);
                                iconMediaView = adInnerLayout.findViewById(R.id.xllamadosEnvejecera);
                                TextView nativeAdTitle = adInnerLayout.findViewById(R.id.esidoniosEntrada);
                                TextView nativeAdBody = adInnerLayout.findViewById(R.id.racontecidoPrincipal);
                                mediaView = adInnerLayout.findViewById(R.id.native_ad_media);
                                Button nativeAdCallToAction = adInnerLayout.findViewById(R.id.ztrastornamieRiquezas);

                                nativeAdTitle.setText(nativeAd.getAdvertiserName());
                                nativeAdBody.setText(nativeAd.getAdBodyText());
                                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

                                // The choices container is cleared first, so it holds one
                                // AdOptionsView even if this callback runs again.
                                LinearLayout adChoicesContainer = findViewById(R.id.yprofetizaMesa);

                                AdOptionsView adOptionsView = new AdOptionsView(ConformeAlmas.this, nativeAd, nativeAdLayout);
                                adOptionsView.setIconColor(ContextCompat.getColor(context, R.color.fmemoriaHicieron));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(15);

                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);

                                // The icon, title, body and call-to-action button are registered
                                // as clickable; mediaView and iconMediaView also fill the media
                                // and icon slots.
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(iconMediaView);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdBody);
                                clickableViews.add(nativeAdCallToAction);
                                nativeAd.registerViewForInteraction(adInnerLayout, mediaView, iconMediaView, clickableViews);
                            }
                        } else {
                            // Reached when nativeAd is null, which onDestroy sets; the slot then
                            // moves on to the AdMob native ad.
                            analyticsTracker.trackEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
                            adContainer.removeView(adInnerLayout);
                            loadAdmobNative();
                        }
                    }

                    @Override
                    public void onAdClicked(com.facebook.ads.Ad ad) {
                        analyticsTracker.trackEvent(context, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(com.facebook.ads.Ad ad) {

                    }
                };
                // The listener is attached through the load config, so every result arrives on
                // nativeAdListener.
                nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
            } else {
                incrementAdAttempt();
                loadAdmobNative();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Loads an AdMob native ad when AdMob is on, a container exists and getNativeAdType returns 1.
     * Any other native type goes to loadAdmobBanner without counting. A failed load counts one
     * attempt and moves to the banner, and AdMob being off counts one and moves to Facebook.
     */
    @SuppressLint("InflateParams")
    private void loadAdmobNative() {
        if (adAttempt <= maxAdAttempts) {
            if (QuebrantoMuera.admobEnabled && adContainer != null) {
                if (appUtils.getNativeAdType(context) == 1) {
                    AdLoader.Builder adLoader = new AdLoader.Builder(context, getString(R.string.yasoladasNoche));
                    adLoader.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd unifiedNativeAd) {
                            // If this callback occurs after the activity is destroyed, destroy the ad and return to avoid a memory leak.
                            boolean alive;
                            // isDestroyed exists only from API 17, so older devices treat the
                            // activity as alive and rely on isFinishing and
                            // isChangingConfigurations alone.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) alive = !ConformeAlmas.this.isDestroyed(); else alive = true;
                            if ((!alive || ConformeAlmas.this.isFinishing() || ConformeAlmas.this.isChangingConfigurations())) {
                                unifiedNativeAd.destroy();
                                return;
                            }
                            // The previous ad is destroyed before the new one replaces it, so only
                            // one AdMob native ad is held at a time.
                            if (admobNativeAd != null) admobNativeAd.destroy();
                            admobNativeAd = unifiedNativeAd;
                            // Inflated with a null parent and placed after adContainer is cleared,
                            // so it replaces whatever ad view the container held.
                            nativeAdView = (NativeAdView) getLayoutInflater().inflate(nativeAdLayoutId, null);
                            appUtils.populateNativeAdView(unifiedNativeAd, nativeAdView, true);
                            adContainer.removeAllViews();
                            adContainer.addView(nativeAdView);
                        }
                    });

                    // Video in native ads starts muted.
                    VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
                    NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
                    adLoader.withNativeAdOptions(adOptions);

                    AdRequest.Builder request = new AdRequest.Builder();
                    if (QuebrantoMuera.location != null) request.setLocation(QuebrantoMuera.location);
                    adLoader.withAdListener(new AdListener(){
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            // Removes the view left by an earlier load, so the banner that follows
                            // has the container to itself.
                            adContainer.removeView(nativeAdView);
                            analyticsTracker.trackEvent(context, "Admob", "Native", "Error: " + error.toString());
                            incrementAdAttempt();
                            loadAdmobBanner();
                        }
                        @Override
                        public void onAdClosed() {
                            analyticsTracker.trackEvent(context, "Admob", "Native", "Closed");
                        }
                        @Override
                        public void onAdClicked() {
                            analyticsTracker.trackEvent(context, "Admob", "Native", "Click");
                        }
                    }).build().loadAd(request.build());
                } else {
                    loadAdmobBanner();
                }
            } else {
                incrementAdAttempt();
                loadFacebookNative();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Shows the WebView banner. It is reached when the fallback chain passes maxAdAttempts and for
     * placement type 3, and it does nothing when offline or when the layout has no such WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebBanner() {
        if (appUtils.isOnline(context)) {
            webView = findViewById(R.id.pjeremiasPueblo);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                // Uses a hardware layer from API 19 and a software layer below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                WebSettings webSettings = webView.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies are accepted only on API 21 and above, where the method
                    // exists.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                }
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        // http, https and market links are handed to openUrl while the WebView
                        // stays on the banner. Any other URL, or null, returns false and loads
                        // inside the WebView.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                            appUtils.openUrl(context, url);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                // The page URL is the string resource followed by "a/", the package name and
                // ".banner.html".
                String url = getResources().getString(R.string.iescribasCometio);
                webView.loadUrl(url + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    /**
     * Called only on the loaders' fallback paths; nothing in this class lowers the count.
     */
    private void incrementAdAttempt() {
        adAttempt ++;
    }

    private void shareImage(final View screen, final boolean fromTap, final String which) {
        // Storage permission is requested only on API 28 and below, from a tap, under the chosen
        // target's request code (12 all, 13 fb, 14 wp, 15 ig). The share waits for the answer:
        // both callbacks run shareImage again for that target, which does not ask again.
        if (fromTap && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(buildRationale(which.equals("fb") ? 13 : which.equals("wp") ? 14 : which.equals("ig") ? 15 : 12, Manifest.permission.WRITE_EXTERNAL_STORAGE));
            return;
        }

        // The text for every target is built with the "Other" channel from the book name, the
        // chapter and verse numbers and the verse text.
        String socialText = appUtils.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber), String.valueOf(verseNumber), verseText);

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, socialText);
        // The type starts as image/jpeg, so queryIntentActivities below looks for apps that accept
        // an image.
        shareIntent.setType("image/jpeg");

        String packageName = null;

        // Picks one target package. "fb" is tried only when online, checking four package names in
        // order and leaving null if none is installed. "wp" and "ig" are set only when appUtils
        // reports that app installed. "all" and any other key leave the package null, so the
        // chooser lists every matching app.
        switch (which) {
            case "fb":
                if (appUtils.isOnline(context)) {
                    packageName = "com.facebook.katana";
                    if (analyticsTracker != null) analyticsTracker.trackEvent(context, "After", "Share image", "Facebook");
                    if (!appUtils.isPackageInstalled(context, packageName)) {
                        packageName = "com.facebook.orca";
                        if (!appUtils.isPackageInstalled(context, packageName)) {
                            packageName = "com.facebook.android";
                            if (!appUtils.isPackageInstalled(context, packageName)){
                                packageName = "com.facebook.lite";
                                if (!appUtils.isPackageInstalled(context, packageName)) packageName = null;
                            }
                        }
                    }
                }
                break;
            case "wp":
                if (appUtils.isWhatsAppInstalled(context)) {
                    packageName = "com.whatsapp";
                    if (analyticsTracker != null) analyticsTracker.trackEvent(context, "After", "Share image", "Whatsapp");
                }
                break;
            case "ig":
                if (appUtils.isInstagramInstalled(context)) {
                    packageName = "com.instagram.android";
                    if (analyticsTracker != null) analyticsTracker.trackEvent(context, "After", "Share image", "Instagram");
                }
                break;
        }
        try {
            // A non-null package limits the intent, and so the chooser below, to that one app.
            if (packageName != null) shareIntent.setPackage(packageName);
        } catch (android.content.ActivityNotFoundException ex) {
        }
        String title = context.getResources().getString(R.string.yvalientesProfetas);
        final PackageManager pm = getPackageManager();
        // Counts the activities that can take the intent as built. With at least one, the screen
        // is captured and attached; with none, the share falls back to text only.
        final List activities = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        final int totalApps = activities.size();
        if (totalApps > 0) {
            // fromTap is passed through as the on-main-thread flag. Click handlers pass true
            // and the permission callbacks pass false.
            Uri imageUri = captureShareUri(screen, fromTap);
            // A null Uri leaves the intent carrying only the text, still typed image/jpeg.
            if (imageUri != null) {
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
        } else {
            shareIntent.setType("text/plain");
        }

        try {
            // The chooser opens in every case; an ActivityNotFoundException is caught and ignored.
            startActivity(Intent.createChooser(shareIntent, title));
        } catch (android.content.ActivityNotFoundException ex) {
            // Application not installed
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        analyticsTracker.trackEvent(context, "Permission", "Write external", "Denied");
        switch (requestCode) {
            case 15: //WRITE_EXTERNAL_STORAGE
                shareImage(rootLayout, false,"ig");
                break;
            case 14: //WRITE_EXTERNAL_STORAGE
                shareImage(rootLayout, false, "wp");
                break;
            case 13: //WRITE_EXTERNAL_STORAGE
                shareImage(rootLayout, false, "fb");
                break;
            case 12: //WRITE_EXTERNAL_STORAGE
                shareImage(rootLayout, false, "all");
                break;
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        analyticsTracker.trackEvent(context, "Permission", "Write external", "Granted");
        switch (requestCode) {
            case 15: //WRITE_EXTERNAL_STORAGE
                shareImage(rootLayout, false,  "ig");
                break;
            case 14: //WRITE_EXTERNAL_STORAGE
                shareImage(rootLayout, false, "wp");
                break;
            case 13: //WRITE_EXTERNAL_STORAGE
                shareImage(rootLayout, false,  "fb");
                break;
            case 12: //WRITE_EXTERNAL_STORAGE
                shareImage(rootLayout, false, "all");
                break;
        }
    }

    /**
     * Routes a click by the view's id, with two ids per action. The background ids reload the
     * background and rerun the enter animation, the four share pairs call shareImage with fromTap
     * true, and the last pair opens UndecimoManos.
     */
    public void dsacrificabaCompanias(View v) {
        int id = v.getId();
        if (id == R.id.oalgunosVino || id == R.id.ljehaleleelCamino) {
            rootLayout.setBackground(appUtils.loadImage(context, appUtils.pickBackgroundId(context)));
            Animation enterAnimation = AnimationUtils.loadAnimation(context, R.anim.diciendo_jerusalem);
            rootLayout.startAnimation(enterAnimation);

            // In the "call" case the verse is also refreshed from the last reading, using the same
            // index layout as onCreate; an empty list keeps the verse already shown.
            if (fromCall) {
                verseParts = bibleDatabase.getLastReading();
                if (verseParts.size() > 0) {
                    verseText = verseParts.get(4);
                    bookName = verseParts.get(3);
                    verseNumber = Integer.parseInt(verseParts.get(0));
                    chapterNumber = Integer.parseInt(verseParts.get(2));
                    bookId = Integer.parseInt(verseParts.get(1));
                    chapterCount = bibleDatabase.getChapterCount(bookId);
                    reference = bookName + " " + chapterNumber + ":" + verseNumber;
                    referenceView.setText(reference);
                    verseView.setText(verseText);
                }
            }
        } else if (id == R.id.jmaravillandoHicieron || id == R.id.qordenoFructificand) {
            shareImage(rootLayout, true,  "fb");
        } else if (id == R.id.xcaballeriaSolemnidad || id == R.id.dtardePrincipes ) {
            shareImage(rootLayout, true, "wp");
        } else if (id == R.id.ksoploAlborota || id == R.id.panathothAfligio) {
            shareImage(rootLayout, true, "ig");
        } else if (id == R.id.fpuebloTraemela || id == R.id.ynuestraProposicion) {
            shareImage(rootLayout, true, "all");
        } else if (id == R.id.gestanCriaste || id == R.id.jentenderOracion) {
            Intent intent = new Intent(this, UndecimoManos.class);
            startActivity(intent);
        }
    }

    /**
     * For a "call" origin, the app is marked not running and every activity in the task affinity is
     * finished. Otherwise only this activity finishes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (origin != null && origin.equals("call")) {
            appUtils.setRunning(getApplicationContext(), false);
            finishAffinity();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which comes a few lines below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        activity = this;

        // Each SDK is initialised only while its QuebrantoMuera flag is unset.
        if (!QuebrantoMuera.appInitialized) appUtils.initApp(getApplicationContext());
        if (!QuebrantoMuera.sdkInitialized) appUtils.initSdk(context.getApplicationContext());

        int layout;
        // Below API 21 the older layout is used and lowResDevice is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            layout = R.layout.adulteres_profeta;
            lowResDevice = true;
        } else {
            layout = R.layout.tuvieron_edificaron;
        }
        setContentView(layout);

        ActionBar actionBar = getSupportActionBar();
        appUtils.setupWindow(context, getWindow());

        // rootLayout, verseView, referenceView and the package-name view are used without null
        // checks, so both layouts must contain these ids.
        rootLayout = findViewById(R.id.whermanosHacia);
        adContainer = findViewById(R.id.hcumplidaDelante);
        verseView = findViewById(R.id.vverdadMujeres);
        referenceView = findViewById(R.id.sdijeronleGozareis);
        TextView packageNameTV = findViewById(R.id.ociudadesCampos);
        verseView.setText("");
        referenceView.setText("");
        packageNameTV.setText("");
        packageNameTV.setText(context.getPackageName());

        // The starting pair is the same as the 150 to 190 dp band, so an ad that arrives before
        // the sizing runnable still has layouts to inflate.
        nativeAdLayoutId = R.layout.sirvientes_mujeres;
        nativeAdContentLayoutId = R.layout.entonces_jonathan;

        if (actionBar != null) actionBar.hide();
        if (analyticsTracker != null) analyticsTracker.trackScreen(this, "After");

        // The preferences are named after this class's simple name; the fontSize read from them
        // sets the font scale in onResume.
        SharedPreferences preferences = appUtils.getPreferences(context, getClass().getSimpleName());
        boolean isPurchased = preferences.getBoolean("isPurchased", false);
        boolean noBanner = preferences.getBoolean("noBanner", false);

        fontSize = preferences.getInt("fontSize", 0);
        QuebrantoMuera.screenIndex = 0;

        // Ads load only when online and neither noBanner nor isPurchased is
        // set. Placement 0 clears the container before the Facebook native ad, while 1 does not
        // clear it. Values outside 0–3 load nothing.
        if (appUtils.isOnline(context) && !noBanner && !isPurchased) {
            int placementType = appUtils.getAdType(context);
            switch (placementType) {
                case 0:
                    if (adContainer != null) adContainer.removeAllViews();
                    loadFacebookNative();
                    break;
                case 1:
                    loadFacebookNative();
                    break;
                case 2:
                    loadAdmobNative();
                    break;
                case 3:
                    loadWebBanner();
                    break;
            }
        }
        // The database is opened here and closed in onDestroy under this class's simple name.
        bibleDatabase = BibleDatabase.getInstance(context);
        bibleDatabase.open();
        verseParts = bibleDatabase.getLastReading();
        // Each branch below that sets bookId also sets chapterCount again.
        chapterCount = bibleDatabase.getChapterCount(bookId);

        // Extras take priority: saved state is read only when the intent carries no extras, and
        // with neither the activity acts as if opened from a call.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            origin = extras.getString("from");
            refSource = extras.getString("ref");

            if (origin != null && origin.equals("call")) {
                fromCall = true;
                if (verseParts.size() > 0) {
                    verseText = verseParts.get(4);
                    bookName = verseParts.get(3);
                    verseNumber = Integer.parseInt(verseParts.get(0));
                    chapterNumber = Integer.parseInt(verseParts.get(2));
                    bookId = Integer.parseInt(verseParts.get(1));
                    chapterCount = bibleDatabase.getChapterCount(bookId);
                    backgroundId = appUtils.pickBackgroundId(context);
                }
            } else {
                // Outside the "call" origin, the background button gets the low-resolution or the
                // normal icon and its label.
                ImageView backgroundIcon = findViewById(R.id.ljehaleleelCamino);
                TextView backgroundLabel = findViewById(R.id.oalgunosVino);
                int iconId = lowResDevice ? R.drawable.ic_low_image : R.drawable.vosotros_persona;
                backgroundIcon.setImageResource(iconId);
                backgroundLabel.setText(R.string.fsoporteNadie);

                // A missing extra gives a null string or a zero int.
                verseText = extras.getString("v_text");
                bookName = extras.getString("b_name");
                verseNumber = extras.getInt("v_number");
                chapterNumber = extras.getInt("c_number");
                bookId = extras.getInt("b_id");
                chapterCount = extras.getInt("ChapQuant");
                backgroundId = extras.getInt("imgBg");
            }
        } else if (savedInstanceState != null) {
            verseText = savedInstanceState.getString("v_text");
            bookName = savedInstanceState.getString("b_name");
            verseNumber = savedInstanceState.getInt("v_number");
            chapterNumber = savedInstanceState.getInt("c_number");
            bookId = savedInstanceState.getInt("b_id");
            chapterCount = savedInstanceState.getInt("ChapQuant");
            backgroundId = savedInstanceState.getInt("imgBg");
            refSource = savedInstanceState.getString("ref");
        } else {
            // With neither extras nor saved state, the activity behaves as if opened from a call.
            // A list still empty after the second read leaves the verse fields at their defaults.
            fromCall = true;
            if (verseParts.size() == 0) verseParts = bibleDatabase.getLastReading();
            if (verseParts.size() > 0) {
                verseText = verseParts.get(4);
                bookName = verseParts.get(3);
                verseNumber = Integer.parseInt(verseParts.get(0));
                chapterNumber = Integer.parseInt(verseParts.get(2));
                bookId = Integer.parseInt(verseParts.get(1));
                backgroundId = appUtils.pickBackgroundId(context);
                chapterCount = bibleDatabase.getChapterCount(bookId);
            }
        }

        // Built by plain concatenation: book 1, chapter 3, verse 16 gives the package name
        // followed by "_1316".
        imageName = getPackageName()+"_"+bookId+chapterNumber+verseNumber;
        rootLayout.setBackground(appUtils.loadImage(context, backgroundId));
        Animation enterAnimation = AnimationUtils.loadAnimation(context, R.anim.diciendo_jerusalem);
        rootLayout.startAnimation(enterAnimation);
        // The verse is shown in double quotes, and computeTextSize measures that quoted string.
        final String verse = "\""+verseText+"\"";
        reference = bookName + " " + chapterNumber + ":" + verseNumber;
        textSizeLevel = 15;

        // Posted so it runs after adContainer has been laid out and has a height.
        adContainer.post(layoutRunnable = new Runnable() {
            @Override
            public void run() {
                // The container height in dp selects the ad layouts and a text size level: up to
                // 150 gives 10, up to 190 gives 14, up to 250 gives 16, up to 350 gives 18, up to
                // 450 gives 22, up to 550 gives 24, and above that 26. For example, 200 dp picks
                // valle_aretas and engendro_quito with level 16.
                int heightDp = appUtils.pxToDp(context, adContainer.getHeight());
                if (heightDp <= 150) {
                    nativeAdLayoutId = R.layout.siervo_derramamient;
                    nativeAdContentLayoutId = R.layout.dias_cabalga;
                    textSizeLevel = 10;
                } else if (heightDp > 150 && heightDp <= 190) {
                    nativeAdLayoutId = R.layout.sirvientes_mujeres;
                    nativeAdContentLayoutId = R.layout.entonces_jonathan;
                    textSizeLevel = 14;
                } else if (heightDp > 190 && heightDp <= 250) {
                    nativeAdLayoutId = R.layout.valle_aretas;
                    nativeAdContentLayoutId = R.layout.engendro_quito;
                    textSizeLevel = 16;
                } else if (heightDp > 250 && heightDp <= 350) {
                    nativeAdLayoutId = R.layout.egipto_seremos;
                    nativeAdContentLayoutId = R.layout.atentamente_resuelto;
                    textSizeLevel = 18;
                } else if (heightDp > 350 && heightDp <= 450) {
                    nativeAdLayoutId = R.layout.ocultaron_vieron;
                    nativeAdContentLayoutId = R.layout.recibiran_sigan;
                    textSizeLevel = 22;
                } else if (heightDp > 450 && heightDp <= 550) {
                    nativeAdLayoutId = R.layout.ocultaron_vieron;
                    nativeAdContentLayoutId = R.layout.recibiran_sigan;
                    textSizeLevel = 24;
                } else {
                    nativeAdLayoutId = R.layout.ocultaron_vieron;
                    nativeAdContentLayoutId = R.layout.recibiran_sigan;
                    textSizeLevel = 26;
                }
                // The size in sp comes from computeTextSize for the level and the quoted verse.
                verseView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (appUtils.computeTextSize(textSizeLevel, verse)));
                Animation enterAnimation = AnimationUtils.loadAnimation(context, R.anim.diciendo_jerusalem);
                verseView.startAnimation(enterAnimation);
                verseView.setText(verse);
                referenceView.setText(reference);
            }
        });

        // Tapping the verse or the reference opens the detail for the same book, chapter and
        // verse, with the chapter count and a final argument of 1.
        verseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appUtils.openVerseDetail(activity, bookName,chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });

        referenceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appUtils.openVerseDetail(activity, bookName,chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (admobNativeAd != null) admobNativeAd.destroy();
        if (admobBannerView != null) admobBannerView.destroy();
        if (webView != null) webView.destroy();
        if (adContainer != null && layoutRunnable != null) adContainer.removeCallbacks(layoutRunnable);
        if (adContainer != null) adContainer.removeAllViews();

        // nativeAd is set to null after release, so a Facebook onAdLoaded that fires later takes
        // its null branch.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd.unregisterView();
            nativeAd = null;
        }

        if (nativeAdLayout != null) {
            nativeAdLayout.removeAllViews();
            nativeAdLayout = null;
        }
        if (nativeAdListener != null) nativeAdListener = null;
        if (iconMediaView != null) iconMediaView.destroy();
        if (mediaView != null) mediaView.destroy();
        if (bibleDatabase != null) bibleDatabase.close(activity.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        // The WebView is paused only while online, matching onResume; the sizing runnable is also
        // cancelled here.
        if (appUtils.isOnline(context) && webView != null) webView.onPause();
        if (admobBannerView != null) admobBannerView.pause();
        if (adContainer != null && layoutRunnable != null) adContainer.removeCallbacks(layoutRunnable);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions reads the result and calls onPermissionsGranted or onPermissionsDenied
        // on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        // The stored fontSize becomes the fractional digits of the scale: 0 gives "1.0f", parsed
        // as 1.0, and 2 gives 1.2; Float.parseFloat accepts the trailing f.
        float fontScale = Float.parseFloat("1."+fontSize+"f");
        appUtils.applyFontScale(this, getResources().getConfiguration(), fontScale);
        if (admobBannerView != null) admobBannerView.resume();
        if (appUtils.isOnline(context) && webView != null) webView.onResume();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the same keys that onCreate reads back, which are used only when the intent has no
        // extras.
        super.onSaveInstanceState(outState);
        outState.putInt("ChapQuant", chapterCount);
        outState.putString("v_text", verseText);
        outState.putString("b_name", bookName);
        outState.putInt("v_number", verseNumber);
        outState.putInt("c_number", chapterNumber);
        outState.putInt("b_id", bookId);
        outState.putInt("imgBg", backgroundId);
        outState.putString("ref", refSource);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
