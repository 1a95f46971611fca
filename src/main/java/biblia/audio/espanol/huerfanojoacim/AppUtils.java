/*
 * Gathers the helpers every screen calls through one singleton. All preference reads and writes go
 * to the one BiblePreferences file, and several keys link screens: "appActive" is written by
 * setRunning and read by shouldFinish, "last" + book name is written by ChapterSelector and read
 * by getLastChapter, and "lastUpdate" is written by setLastUpdate and checked by isReady. Other
 * helpers build intents for the reader, the main menu, links and alarms. The rest shape verse
 * images and share files, build the in-app dialogs, and set up the ad SDKs and native ad views.
 */
package biblia.audio.espanol.huerfanojoacim;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.preference.PreferenceManager;

import com.facebook.FacebookSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import biblia.audio.espanol.QuebrantoMuera;
import biblia.audio.espanol.R;
import biblia.audio.espanol.UndecimoManos;
import biblia.audio.espanol.torrentehoy.CuernosCentinela;

/**
 * Shared helpers of the app: preferences, window and text set-up, sharing, marks, dialogs,
 * run state, alarms, shortcuts and ad set-up.
 */
public class AppUtils {

    public static final AppUtils INSTANCE = new AppUtils();

    private static final String TAG = "AppUtils";
    /**
     * The one file name that every getPreferences call opens, whatever callerName says.
     */
    private static final String PREFS = "BiblePreferences";
    /**
     * Must match the authority of the FileProvider declared for the app, or getUriForFile throws.
     */
    private static final String FILE_AUTHORITY = "biblia.audio.espanol.fileprovider";
    private static final String STORE_WEB = "https://play.google.com/store/apps/details?id=";
    /**
     * createShortcut writes this number under "ShorcutInstalled".
     */
    private static final int SHORTCUT_VERSION = 1;
    /**
     * The number of times shouldShowTtsHint returns true.
     */
    private static final int TTS_HINT_TIMES = 3;

    // Mark names in code order: code = index + 1, 0 = no mark.
    private static final String[] MARK_NAMES = {"SoftGray", "SoftBlue", "SoftPink", "SoftSkyblue",
            "SoftMarineblue", "SoftYellow", "SoftOrange", "SoftViolet", "SoftGreen", "SoftBrown"};
    /**
     * Parallel to MARK_NAMES: the colour for code k is at index k - 1, so both arrays must keep
     * the same order and length.
     */
    private static final int[] MARK_COLORS = {R.color.mark_soft_gray, R.color.mark_soft_blue,
            R.color.mark_soft_pink, R.color.mark_soft_skyblue, R.color.mark_soft_marineblue,
            R.color.mark_soft_yellow, R.color.mark_soft_orange, R.color.mark_soft_violet,
            R.color.mark_soft_green, R.color.mark_soft_brown};
    /**
     * Indexed by background id minus one; pickBackgroundId and loadImage both take their range
     * from this array's length.
     */
    private static final int[] BACKGROUNDS = {R.drawable.verse_bg_1, R.drawable.verse_bg_2,
            R.drawable.verse_bg_3, R.drawable.verse_bg_4};

    /**
     * One generator shared by every pickBackgroundId call.
     */
    private final Random random = new Random();

    private AppUtils() {
    }

    // ---- Preferences and window ----

    /** The app's preferences file, whoever asks. */
    public SharedPreferences getPreferences(Context c, String callerName) {
        // Every caller gets the same file, so keys written under one callerName are visible to all
        // others.
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setupWindow(Context c, Window w) {
        if (w == null)
            return;
        // Colouring the status bar needs API 21; earlier devices keep the system colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue value = new TypedValue();
            // Only a colour value is used; if colorPrimaryDark resolves to anything else, the
            // status bar is left as it is.
            if (c.getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, value, true)
                    && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(value.data);
            }
        }
    }

    /** Sets the font scale on conf and applies it to the resources of c. */
    @SuppressWarnings("deprecation")
    public void applyFontScale(Context c, Configuration conf, float scale) {
        if (conf == null)
            conf = c.getResources().getConfiguration();
        // A copy, so the resources see a change even when conf is their own configuration.
        Configuration updated = new Configuration(conf);
        updated.fontScale = scale;
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        // scaledDensity drives sp sizes, so text follows the new scale; for example, density 2.0
        // with scale 1.2 gives 2.4 pixels per sp.
        metrics.scaledDensity = scale * metrics.density;
        c.getResources().updateConfiguration(updated, metrics);
        // The scale is written back so a caller holding conf sees the scale it asked for.
        conf.fontScale = scale;
    }

    public void setupActivity(Context c, Activity a) {
        // Volume keys control the speech stream of the reader.
        if (a != null)
            a.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    // ---- Network, links and other apps ----

    @SuppressWarnings("deprecation")
    public boolean isOnline(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private String featureUrl(Context c, String feature) {
        // Only "str" and "vid" map to URLs; any other feature gives the empty string, so
        // isFeatureEnabled reports it off and openFeature does nothing.
        if ("str".equals(feature))
            return c.getString(R.string.apputils_store_url);
        if ("vid".equals(feature))
            return c.getString(R.string.apputils_video_url);
        return "";
    }

    /** "str" (store) and "vid" (video) are on when their URL resource is not empty. */
    public boolean isFeatureEnabled(Context c, String feature) {
        return !featureUrl(c, feature).trim().isEmpty();
    }

    public void openFeature(Context c, String feature) {
        String url = featureUrl(c, feature).trim();
        if (!url.isEmpty())
            openUrl(c, url);
    }

    public void openUrl(Context c, String url) {
        if (url == null || url.isEmpty())
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the start work from a non-activity context such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can view the URL, the request is only logged.
            Log.w(TAG, "no app for " + url);
        }
    }

    public void rateApp(Context c) {
        String pkg = c.getPackageName();
        // The market: scheme opens a store app directly; when none handles it, the web page for
        // the same listing opens instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        if (!(c instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUrl(c, STORE_WEB + pkg);
        }
    }

    public boolean isPackageInstalled(Context c, String pkg) {
        if (pkg == null)
            return false;
        try {
            // The package info is looked up with no flags; NameNotFoundException is the only sign
            // that the package is absent.
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsAppInstalled(Context c) {
        return isPackageInstalled(c, "com.whatsapp");
    }

    public boolean isInstagramInstalled(Context c) {
        return isPackageInstalled(c, "com.instagram.android");
    }

    /**
     * Share text of a verse. "FB": quote and reference; "WA": the same with the reference in
     * bold and a store link; anything else: text, reference and store link.
     */
    public String buildShareText(Context c, String kind, String bookName, String chapter, String verse, String text) {
        // Null parts become empty strings; for example, book "Juan", chapter null and verse "3"
        // give "Juan :3".
        String reference = trimmed(bookName) + " " + trimmed(chapter) + ":" + trimmed(verse);
        String quote = "\"" + trimmed(text) + "\"";
        String link = STORE_WEB + c.getPackageName();
        if ("FB".equals(kind))
            return quote + " " + reference;
        // For Juan 3:16 this gives the quote, a newline, *Juan 3:16*, a blank line and then the
        // store link; the asterisks are the bold markers of that text format.
        if ("WA".equals(kind))
            return quote + "\n*" + reference + "*\n\n" + link;
        return quote + "\n" + reference + "\n\n" + link;
    }

    private static String trimmed(String s) {
        return s == null ? "" : s.trim();
    }

    // ---- Marks ----

    public int getColorCode(String name) {
        if (name == null)
            return 0;
        // Linear match against MARK_NAMES, where the code is the index plus one: "SoftPink" gives
        // 3, and an unknown name gives 0.
        for (int i = 0; i < MARK_NAMES.length; i++) {
            if (MARK_NAMES[i].equals(name))
                return i + 1;
        }
        return 0;
    }

    /** "" for code 0 or an unknown code. */
    public String getColorName(int code) {
        // The inverse of getColorCode: code 3 gives "SoftPink".
        if (code < 1 || code > MARK_NAMES.length)
            return "";
        return MARK_NAMES[code - 1];
    }

    /** The colour of a mark name; transparent when there is no such mark. */
    public int getColorByName(Context c, String name) {
        int code = getColorCode(name);
        if (code == 0)
            return Color.TRANSPARENT;
        return ContextCompat.getColor(c, MARK_COLORS[code - 1]);
    }

    public int dpToPx(Context c, float dp) {
        // Rounds to the nearest pixel; for example, 20 dp at density 2.75 gives 55 px.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    // ---- Messages and list animation ----

    /** A Snackbar over root; a Toast when root cannot host one. */
    public void showMessage(Context c, View root, String text, String length, int kind) {
        // Any value of length other than exactly "LONG" gives the short duration.
        boolean isLong = "LONG".equals(length);
        if (root != null) {
            // Snackbar.make throws when root has no suitable parent, and the failure then falls
            // through to the Toast.
            try {
                Snackbar.make(root, text, isLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
                return;
            } catch (RuntimeException e) {
                Log.w(TAG, "snackbar failed", e);
            }
        }
        // The application context keeps the Toast from holding on to a screen that may be closing.
        Toast.makeText(c.getApplicationContext(), text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /** The row view of an adapter position: the visible child, or a fresh one when off screen. */
    public View getViewByPosition(int position, ListView list) {
        if (list == null)
            return null;
        int first = list.getFirstVisiblePosition();
        // Visible children cover adapter positions first to last; for example, first 10 with 6
        // children covers 10 to 15, and position 12 is child 2.
        int last = first + list.getChildCount() - 1;
        if (position >= first && position <= last)
            return list.getChildAt(position - first);
        ListAdapter adapter = list.getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getCount())
            return null;
        // Outside the visible range, the adapter builds a new view that is not attached to the
        // list, so changes to it do not show on screen.
        return adapter.getView(position, null, list);
    }

    public void animateBackground(Context c, final View v, int fromColor, int toColor, int durationMs, int flag) {
        if (v == null)
            return;
        // ArgbEvaluator blends each colour channel, so the animated value is an Integer colour at
        // every frame.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /** Disables v for ms milliseconds, against double taps. */
    public void lockView(final View v, int ms) {
        if (v == null)
            return;
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, ms);
    }

    public void animateListView(ListView list, int ms) {
        if (list == null)
            return;
        Animation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(ms);
        // A delay of 0.1 offsets each child's fade by a tenth of the fade's length, so rows appear
        // one after another; for example, 500 ms gives 50 ms between rows.
        LayoutAnimationController controller = new LayoutAnimationController(fade, 0.1f);
        list.setLayoutAnimation(controller);
        // The animation starts on the list's next layout pass.
        list.scheduleLayoutAnimation();
    }

    // ---- Verse images ----

    /** A random verse-image background id, 1..4. */
    public int pickBackgroundId(Context c) {
        // nextInt(4) gives 0 to 3, and adding 1 makes it the 1-based id that loadImage expects.
        return 1 + random.nextInt(BACKGROUNDS.length);
    }

    public Drawable loadImage(Context c, int backgroundId) {
        // Ids outside 1 to 4 fall back to the first background instead of throwing.
        if (backgroundId < 1 || backgroundId > BACKGROUNDS.length)
            backgroundId = 1;
        return ContextCompat.getDrawable(c, BACKGROUNDS[backgroundId - 1]);
    }

    public Bitmap toBitmap(Drawable d) {
        // A bitmap drawable is returned as it is, with its own bitmap and no copy.
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
            return ((BitmapDrawable) d).getBitmap();
        // A drawable without an intrinsic size, such as a colour, is drawn on a 64 by 64 bitmap; a
        // null drawable gives a blank 64 by 64 bitmap.
        int w = (d != null && d.getIntrinsicWidth() > 0) ? d.getIntrinsicWidth() : 64;
        int h = (d != null && d.getIntrinsicHeight() > 0) ? d.getIntrinsicHeight() : 64;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (d != null) {
            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, w, h);
            d.draw(canvas);
        }
        return bitmap;
    }

    /** The container height in dp. */
    public int pxToDp(Context c, int heightPx) {
        float density = c.getResources().getDisplayMetrics().density;
        // Guards the division; for example, 300 px at density 2.0 gives 150 dp.
        if (density <= 0)
            density = 1f;
        return Math.round(heightPx / density);
    }

    /** A text size in sp: level * 1.6 for short texts, shrinking to level for long ones. */
    public float computeTextSize(int level, String text) {
        int length = text == null ? 0 : text.length();
        final int shortLen = 80;
        final int longLen = 400;
        float factor;
        // For example, level 10 with 240 characters gives 1.6 - 0.6 * 160 / 320 = 1.3, so 13 sp;
        // 80 characters or fewer give 16 sp, and 400 or more give 10 sp.
        if (length <= shortLen)
            factor = 1.6f;
        else if (length >= longLen)
            factor = 1.0f;
        else
            factor = 1.6f - 0.6f * (length - shortLen) / (float) (longLen - shortLen);
        return level * factor;
    }

    public Bitmap captureBitmap(View v) {
        // A view that has not been laid out has width or height 0, which createBitmap rejects, so
        // 1 is used instead.
        int w = v.getWidth() > 0 ? v.getWidth() : 1;
        int h = v.getHeight() > 0 ? v.getHeight() : 1;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Draws the view as it is now, without a layout pass.
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes b as cache/images/imageName.jpg and returns a content Uri other apps can read;
     * null when the file cannot be written.
     */
    public Uri saveShareImage(Context c, Bitmap b, boolean onMainThread, String reference, String verseText,
                              String imageName, String extra, boolean flag) {
        if (b == null)
            return null;
        File dir = new File(c.getCacheDir(), "images");
        // A null or empty name becomes "verse", so repeated shares under the same name overwrite
        // one file.
        String name = (imageName == null || imageName.isEmpty()) ? "verse" : imageName;
        File file = new File(dir, name + ".jpg");
        FileOutputStream out = null;
        try {
            // The directory is created on first use; if that fails, the error takes the same path
            // as a write error.
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("cannot create " + dir);
            out = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "share image not written", e);
            return null;
        } finally {
            // The stream is closed on every path, and a failure to close it is ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reached only after the file was written; the Uri is built with FILE_AUTHORITY, so the
        // provider's path configuration must cover cache/images.
        return FileProvider.getUriForFile(c, FILE_AUTHORITY, file);
    }

    // ---- Dialogs ----

    private Dialog buildDialog(Context c, String title, String message, String positive,
                               final Runnable onPositive, String negative) {
        // Built in code rather than from a layout: a vertical stack of title, message and a button
        // row aligned to the end.
        final Dialog dialog = new Dialog(c, R.style.popupRationaleStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        int pad = dpToPx(c, 20);
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is half of the others: 20 dp on three sides and 10 dp at the bottom.
        layout.setPadding(pad, pad, pad, pad / 2);

        TextView titleView = new TextView(c);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        layout.addView(titleView);

        TextView messageView = new TextView(c);
        messageView.setText(message);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setPadding(0, pad / 2, 0, pad / 2);
        layout.addView(messageView);

        LinearLayout buttons = new LinearLayout(c);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        // A null negative label leaves only the positive button, as in the "tool" tip.
        if (negative != null) {
            Button no = new Button(c);
            no.setText(negative);
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            buttons.addView(no);
        }
        Button yes = new Button(c);
        yes.setText(positive);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before onPositive runs, so an action that leaves the
                // screen does not leave the dialog on it.
                dialog.dismiss();
                if (onPositive != null)
                    onPositive.run();
            }
        });
        buttons.addView(yes);
        layout.addView(buttons);

        dialog.setContentView(layout);
        return dialog;
    }

    private void showUnlessFinishing(Dialog dialog, Context c) {
        // Showing a dialog on a finishing activity can fail for lack of a window, so it is
        // skipped; the built dialog is still returned to the caller.
        if (c instanceof Activity && ((Activity) c).isFinishing())
            return;
        dialog.show();
    }

    /**
     * "tool": a usage tip for the main menu; "dial": a rate-us prompt (not asked again once the
     * user went to rate). Returns the dialog, or null when there is nothing to show.
     */
    public Dialog showTipDialog(final Context c, final AnalyticsTracker t, final String kind) {
        Dialog dialog;
        if ("tool".equals(kind)) {
            dialog = buildDialog(c, c.getString(R.string.apputils_tip_title),
                    c.getString(R.string.apputils_tip_text), c.getString(R.string.apputils_ok), null, null);
        } else if ("dial".equals(kind)) {
            final SharedPreferences prefs = getPreferences(c, TAG);
            // This is checked before building, so after an earlier yes nothing is built; "later"
            // only dismisses and leaves the flag false.
            if (prefs.getBoolean("rated", false))
                return null;
            dialog = buildDialog(c, c.getString(R.string.apputils_rate_title),
                    c.getString(R.string.apputils_rate_text), c.getString(R.string.apputils_rate_yes),
                    new Runnable() {
                        @Override
                        public void run() {
                            if (t != null)
                                t.trackEvent(c, "Dialog", "Click", "Rate Us");
                            // The flag is written before rateApp, so it stays set even when no
                            // store app or browser can open the listing.
                            prefs.edit().putBoolean("rated", true).apply();
                            rateApp(c);
                        }
                    }, c.getString(R.string.apputils_later));
        } else {
            return null;
        }
        showUnlessFinishing(dialog, c);
        return dialog;
    }

    /** Invites to the maker's other apps (the R.string.gferiasJehova page). */
    public Dialog showPromoDialog(final AnalyticsTracker t, final Context c, Activity a) {
        Dialog dialog = buildDialog(c, c.getString(R.string.apputils_promo_title),
                c.getString(R.string.apputils_promo_text), c.getString(R.string.apputils_promo_yes),
                new Runnable() {
                    @Override
                    public void run() {
                        if (t != null)
                            t.trackEvent(c, "Promo", "Click", "More apps");
                        openUrl(c, c.getString(R.string.gferiasJehova));
                    }
                }, c.getString(R.string.apputils_close));
        // The finishing check uses a when it is given, but the dialog's window still comes from c.
        showUnlessFinishing(dialog, a != null ? a : c);
        return dialog;
    }

    /** Counts one exit screen down, says goodbye and closes the task. */
    public void showExitScreen(int exitCount, Context c, Activity a) {
        // Stores one less than the count passed in, never below 0: 3 gives 2, and 0 stays 0.
        getPreferences(c, TAG).edit().putInt("exits", Math.max(0, exitCount - 1)).apply();
        Toast.makeText(c.getApplicationContext(), c.getString(R.string.apputils_exit_text), Toast.LENGTH_LONG).show();
        // The app is marked not running before finishAffinity, so a screen that checks
        // shouldFinish later closes itself, until a newly created BaseActivity screen sets the
        // flag again.
        setRunning(c, false);
        // finishAffinity closes this activity and those below it in the same task that share its
        // affinity.
        if (a != null)
            a.finishAffinity();
    }

    // ---- Run state ----

    public void setRunning(Context c, boolean running) {
        // apply writes asynchronously, but the in-memory copy changes at once, so a read in the
        // same process right after sees the new value.
        getPreferences(c, TAG).edit().putBoolean("appActive", running).apply();
    }

    public boolean isAppActive(Context c) {
        // Stays false until something first sets it, so a missing key counts as not running.
        return getPreferences(c, TAG).getBoolean("appActive", false);
    }

    /** True when the app was marked not running, so a stale screen closes itself. */
    public boolean shouldFinish(Activity a) {
        return !isAppActive(a);
    }

    public void setLastUpdate(QuebrantoMuera app) {
        if (app == null)
            return;
        // Stores wall-clock milliseconds; isReady compares only the calendar day.
        getPreferences(app, TAG).edit().putLong("lastUpdate", System.currentTimeMillis()).apply();
    }

    /** True when the last update was made today. */
    public boolean isReady(Context c) {
        long last = getPreferences(c, TAG).getLong("lastUpdate", 0L);
        // A value of 0 or less means it was never set.
        if (last <= 0L)
            return false;
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(last);
        Calendar now = Calendar.getInstance();
        // Compares year and day of year in the device's time zone; 23:59 and 00:01 of the next day
        // count as different days.
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    // ---- Set-up ----

    /** Ad SDKs, flags, and the number of books the reader needs to cross into the next book. */
    public void initApp(Context c) {
        // The flags are set once these calls return, which does not mean the SDKs have finished
        // starting; MobileAds.initialize completes in the background.
        MobileAds.initialize(c);
        AudienceNetworkAds.initialize(c);
        QuebrantoMuera.admobEnabled = true;
        QuebrantoMuera.facebookAdsEnabled = true;
        QuebrantoMuera.appInitialized = true;

        // The database is opened only around the count, and closed with TAG as caller even when
        // getBookCount throws.
        BibleDatabase db = BibleDatabase.getInstance(c);
        db.open();
        try {
            getPreferences(c, TAG).edit().putInt("bookTotal", db.getBookCount()).apply();
        } finally {
            db.close(TAG);
        }
    }

    public void initSdk(Context c) {
        FacebookSdk.sdkInitialize(c);
        QuebrantoMuera.sdkInitialized = true;
    }

    /** Default daily-verse time {hour, minute}. */
    public int[] getDefaultTime() {
        // A new array on each call, so a caller may change it.
        return new int[]{8, 30};
    }

    /**
     * A repeating alarm at "h:m" (daily, or weekly for "week") whose broadcast reaches
     * "biblia.audio.espanol." + receiver with the given action; the time is stored under prefKey.
     */
    public void scheduleNotification(int requestCode, String time, Context c, String freq,
                                     String receiver, int action, String prefKey) {
        int[] def = getDefaultTime();
        int hour = def[0];
        int minute = def[1];
        if (time != null) {
            // Accepts "H:M" with optional spaces, so " 7:05 " gives 7 and 5; a value out of range,
            // a non-number or the wrong number of parts keeps 8:30.
            String[] parts = time.trim().split(":");
            if (parts.length == 2) {
                try {
                    int h = Integer.parseInt(parts[0].trim());
                    int m = Integer.parseInt(parts[1].trim());
                    if (h >= 0 && h < 24 && m >= 0 && m < 60) {
                        hour = h;
                        minute = m;
                    }
                } catch (NumberFormatException e) {
                    Log.w(TAG, "bad time " + time);
                }
            }
        }

        Intent intent = new Intent();
        // An explicit component whose class name is "biblia.audio.espanol." plus receiver, so
        // receiver is given relative to that package.
        intent.setComponent(new ComponentName(c.getPackageName(), "biblia.audio.espanol." + receiver));
        intent.setAction(String.valueOf(action));
        // The action, component and requestCode together decide whether an existing PendingIntent
        // is reused and updated through FLAG_UPDATE_CURRENT, rather than a second one being
        // created.
        PendingIntent pi = PendingIntent.getBroadcast(c, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Calendar trigger = Calendar.getInstance();
        trigger.set(Calendar.HOUR_OF_DAY, hour);
        trigger.set(Calendar.MINUTE, minute);
        trigger.set(Calendar.SECOND, 0);
        trigger.set(Calendar.MILLISECOND, 0);
        // A time that has already passed today moves to tomorrow: at 9:00 with 8:30 asked, the
        // first alarm is at 8:30 the next day, and a time equal to now moves as well.
        if (trigger.getTimeInMillis() <= System.currentTimeMillis())
            trigger.add(Calendar.DAY_OF_MONTH, 1);

        // Weekly alarms repeat every seven days from the first trigger, so the weekday is whatever
        // day the first trigger falls on.
        long interval = "week".equals(freq) ? AlarmManager.INTERVAL_DAY * 7 : AlarmManager.INTERVAL_DAY;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at wall-clock time; since API 19 the system may shift
        // repeating alarms to batch them.
        if (am != null)
            am.setRepeating(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), interval, pi);

        // The time actually used is stored in the default preferences, not BiblePreferences,
        // without padding: 8:05 is stored as "8:5".
        if (prefKey != null)
            PreferenceManager.getDefaultSharedPreferences(c).edit()
                    .putString(prefKey, hour + ":" + minute).apply();
    }

    /**
     * The stored daily verse as [chapter count, text, book id, book name, verse, chapter,
     * book id, background]; empty when none or with fewer than eight fields.
     */
    public ArrayList<String> getDailyVerse(Context c) {
        ArrayList<String> result = new ArrayList<>();
        String stored = getPreferences(c, TAG).getString("dailyVerse", null);
        if (stored == null)
            return result;
        // bookId|dbName|chapter|verse|bg|chapQuant|bookName|text (text may hold '|')
        String[] p = stored.split("\\|", 8);
        // The split limit of 8 keeps any '|' inside the text field; fewer than eight parts means a
        // malformed entry.
        if (p.length < 8)
            return result;
        // Numeric fields are trimmed, while the book name and text keep their spacing; the book id
        // fills two slots.
        result.add(p[5].trim());
        result.add(p[7]);
        result.add(p[0].trim());
        result.add(p[6]);
        result.add(p[3].trim());
        result.add(p[2].trim());
        result.add(p[0].trim());
        result.add(p[4].trim());
        return result;
    }

    // ---- Launcher shortcuts ----

    public boolean canCreateShortcut(Context c) {
        // Below API 25 the count is 0, since dynamic shortcuts do not exist there, so this returns
        // false.
        return ShortcutManagerCompat.getMaxShortcutCountPerActivity(c) > 0;
    }

    public int getShortcutVersion(Context c) {
        return SHORTCUT_VERSION;
    }

    /** Dynamic launcher shortcuts to the screens the main menu opens from "ExtraData". */
    public void createShortcut(Context c, AnalyticsTracker t) {
        String[] keys = {"Favorites", "Notes", "Random", "Daily", "Settings"};
        int[] labels = {R.string.apputils_shortcut_favorites, R.string.apputils_shortcut_notes,
                R.string.apputils_shortcut_random, R.string.apputils_shortcut_daily,
                R.string.apputils_shortcut_settings};
        // Capped by the launcher's limit; for example, a limit of 4 drops the last key,
        // "Settings".
        int count = Math.min(ShortcutManagerCompat.getMaxShortcutCountPerActivity(c), keys.length);

        List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each shortcut opens TambienDegollaron with ACTION_MAIN and its key in "ExtraData".
            // The key is also the shortcut id, so a later call updates the existing shortcuts
            // instead of adding duplicates.
            Intent intent = new Intent(c, TambienDegollaron.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("ExtraData", keys[i]);
            shortcuts.add(new ShortcutInfoCompat.Builder(c, keys[i])
                    .setShortLabel(c.getString(labels[i]))
                    .setIcon(IconCompat.createWithResource(c, R.drawable.ic_launcher))
                    .setIntent(intent)
                    .setRank(i)
                    .build());
        }
        try {
            // The version is stored only when adding did not throw.
            ShortcutManagerCompat.addDynamicShortcuts(c, shortcuts);
        } catch (IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "shortcuts not added", e);
            return;
        }
        getPreferences(c, TAG).edit().putInt("ShorcutInstalled", getShortcutVersion(c)).apply();
        if (t != null)
            t.trackEvent(c, "Shortcut", "Create", "v" + getShortcutVersion(c));
    }

    /** True the first few times speech starts. */
    public boolean shouldShowTtsHint(Context c) {
        SharedPreferences prefs = getPreferences(c, TAG);
        // Counts up to TTS_HINT_TIMES: calls 1 to 3 return true and store 1 to 3, and later calls
        // return false without writing.
        int shown = prefs.getInt("ttsHint", 0);
        if (shown >= TTS_HINT_TIMES)
            return false;
        prefs.edit().putInt("ttsHint", shown + 1).apply();
        return true;
    }

    // ---- Navigation ----

    public void openVerseDetail(Context c, String bookName, int chapter, int bookId, int verse,
                                int chapterCount, int daily) {
        // All six extras are always put, so when NoteDialog copies the screen's extras back, the
        // full set returns with them.
        Intent intent = new Intent(c, CuernosCentinela.class);
        intent.putExtra("Book", bookId);
        intent.putExtra("Chap", chapter);
        intent.putExtra("Ver", verse);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("BookName", bookName);
        intent.putExtra("Daily", daily);
        // NEW_TASK is added only when c is not an activity, since a start from another context
        // requires it.
        if (!(c instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }

    /** Opens the main menu with Ref = name and closes the calling screen. */
    public void launchActivity(Context c, String name) {
        Intent intent = new Intent(c, UndecimoManos.class);
        intent.putExtra("Ref", name);
        if (!(c instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
        if (c instanceof Activity)
            ((Activity) c).finish();
    }

    /** The last chapter opened in a book, or null. */
    public String getLastChapter(Context c, String bookName) {
        // Reads the key that ChapterSelector writes in the same file; the value is the chapter as
        // a string, such as "3".
        return getPreferences(c, TAG).getString("last" + bookName, null);
    }

    /** The one place for the text style of book names and verses; every version keeps the text. */
    public String formatBookName(String text, String textVersion) {
        return text;
    }

    // ---- Ads ----

    public AdSize getAdSize(Context c, Activity a) {
        // Width in dp from the display metrics, so 1080 px at density 2.75 gives 392 dp, which is
        // passed to the anchored adaptive banner size for the current orientation.
        DisplayMetrics metrics = (a != null ? a : c).getResources().getDisplayMetrics();
        float density = metrics.density > 0 ? metrics.density : 1f;
        int widthDp = (int) (metrics.widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(c, widthDp);
    }

    /** Ad placement 0..3 from a string resource; 1 when it does not parse. */
    public int getAdType(Context c) {
        // "2" gives 2, while "7" or text that does not parse gives 1.
        int value = parseInt(c.getString(R.string.apputils_ad_placement), 1);
        return (value < 0 || value > 3) ? 1 : value;
    }

    /** 1 = native ads. */
    public int getNativeAdType(Context c) {
        return parseInt(c.getString(R.string.apputils_native_ad_type), 1);
    }

    private static int parseInt(String s, int def) {
        // Catching RuntimeException covers both a null string, through trim, and
        // NumberFormatException.
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public void populateNativeAdView(NativeAd ad, NativeAdView view, boolean showMedia) {
        if (ad == null || view == null)
            return;
        TextView headline = view.findViewById(R.id.ad_headline);
        TextView body = view.findViewById(R.id.ad_body);
        Button action = view.findViewById(R.id.ad_call_to_action);
        if (headline != null) {
            headline.setText(ad.getHeadline());
            view.setHeadlineView(headline);
        }
        if (body != null) {
            CharSequence text = ad.getBody();
            body.setText(text);
            // INVISIBLE rather than GONE keeps the layout's space when the body is empty.
            body.setVisibility(text == null || text.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            view.setBodyView(body);
        }
        if (action != null) {
            CharSequence text = ad.getCallToAction();
            action.setText(text);
            action.setVisibility(text == null || text.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            // Each view is registered with the ad view so the SDK can handle its clicks and
            // impressions.
            view.setCallToActionView(action);
        }
        // setNativeAd comes last, after all the asset views are registered.
        view.setNativeAd(ad);
    }
}
