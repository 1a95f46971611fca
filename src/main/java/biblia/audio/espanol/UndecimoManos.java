/*
 * Shows the book list as a grid split over three tabs, each tab backed by one of DataContract's
 * three content Uris and loaded through a CursorLoader with id 112. onCreate restores saved state
 * (tab, last book, run count, night mode, font size, exit count), records permission states, and
 * on a fresh launch from the splash or intro screen counts the run and may show a tip dialog, a
 * promo dialog and schedule a notification. A tab click or swipe calls selectTab, which sets
 * currentUri and the scroll target, then restarts the loader so onCreateLoader queries that Uri
 * and onLoadFinished swaps the cursor into the adapter. Picking a book saves its id and opens
 * ChaptersActivity; the menu opens other screens or toggles night mode, back shows an exit dialog,
 * and onResume may forward to a screen named by the saved ExtraData string.
 */
package biblia.audio.espanol;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import biblia.audio.espanol.adapter.BookCursorAdapter;
import biblia.audio.espanol.huerfanojoacim.DataContract;
import biblia.audio.espanol.huerfanojoacim.JuntosPues;
import biblia.audio.espanol.huerfanojoacim.SwipeGestureListener;
import biblia.audio.espanol.huerfanojoacim.AnalyticsTracker;
import biblia.audio.espanol.huerfanojoacim.AppUtils;
import biblia.audio.espanol.torrentehoy.AborreciendoEntonces;
import biblia.audio.espanol.torrentehoy.ConformeAlmas;
import biblia.audio.espanol.torrentehoy.EncendioSantuario;
import biblia.audio.espanol.torrentehoy.EstoyHambre;
import biblia.audio.espanol.torrentehoy.OprimiereVuestro;
import biblia.audio.espanol.torrentehoy.ChaptersActivity;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayList;

/*
 * Main menu with books selection
 */
public class UndecimoManos extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Both context and activity are set to this instance in onCreate and are used by the listeners
     * and loader calls below.
     */
    private Context context;
    private AppCompatActivity activity;
    private TextView selectedBookView;
    /**
     * Book id read once from the "lastBook" preference in onCreate; selectTab uses it to pick the
     * grid item to scroll to. Clicking a book writes the preference but leaves this field as it
     * is.
     */
    private int position;
    private Dialog tipDialog;
    private Dialog promoDialog;
    private Dialog exitDialog;
    /**
     * AppCompatDelegate night mode constant, read from "modType" with default 1 (MODE_NIGHT_NO);
     * onOptionsItemSelected flips it and onCreateOptionsMenu picks the menu title from it.
     */
    private int nightMode;
    private TextView firstTab;
    private TextView secondTab;
    private TextView thirdTab;
    private TextView playView;
    /**
     * A single editor on prefs, shared by the tab and item click listeners; each put there is
     * followed by apply().
     */
    private SharedPreferences.Editor editor;
    private GridView gridView;
    /**
     * Read from "exits", falling back to an integer resource; the exit dialog's yes button shows
     * the exit screen only when this is above zero.
     */
    private int exitCount;
    private boolean isPurchased;
    /**
     * Name of a screen to open on resume, read from "ExtraData" in onCreate; onResume clears it
     * once it has started that screen.
     */
    private String extraData;
    /**
     * Replaced by the "Ref" extra in onCreate and put back to "nulo" when that extra is null or
     * empty, so after onCreate it is never null.
     */
    private String referrer = "nulo";
    private BookCursorAdapter.ViewBinder viewBinder;
    private SharedPreferences prefs;
    /**
     * Uri of the tab now shown. It is only ever assigned from DataContract's three tab Uri fields,
     * which lets navigateTab compare it by reference.
     */
    private Uri currentUri;
    /**
     * Handed to BookCursorAdapter with viewIds, so each row's "nombre" column fills that item's
     * text view. onItemClick reads the book name back from the same view id.
     */
    private final String[] columnNames = new String[]{"nombre"};
    private final int[] viewIds = new int[]{R.id.tlevantamientSamaria};
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final AppUtils utils = AppUtils.INSTANCE;
    private BookCursorAdapter adapter;
    private int fontSize;
    /**
     * Number of books, parsed from a string resource in onCreate. Fewer than 30 hides the footer;
     * selectTab uses it as the offset between the book id and the third tab's grid positions.
     */
    public static int itemCount;

    /**
     * Order matters: the layout is set before any findViewById, the saved tab is selected before
     * initLoader so the first query uses it, and editor must exist before any listener can fire.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //Set layout
        setContentView(R.layout.entonces_recibido);

        context = this;
        activity = this;

        // Application and SDK setup run only while the matching QuebrantoMuera flags are false.
        if (!QuebrantoMuera.appInitialized)
            utils.initApp(getApplicationContext());

        if (!QuebrantoMuera.sdkInitialized)
            utils.initSdk(context.getApplicationContext());

        utils.setupWindow(context, getWindow());

        //Initialize tabs section titles
        firstTab = findViewById(R.id.lmuchachoSemblante);
        secondTab = findViewById(R.id.hsiniestraJuramentelos);
        thirdTab = findViewById(R.id.atributoSacerdote);

        //Number of books used to split the tabs
        itemCount = Integer.parseInt(context.getString(R.string.itodosServicio));

        // Footer container; stays visible only when itemCount is at least 30.
        LinearLayout footerPlaceholder = findViewById(R.id.dllegaronTambien);

        //If there are too few elements, hide the layout
        if (itemCount < 30)
            footerPlaceholder.setVisibility(View.GONE);

        //Settings preference section
        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);

        // Filled from preferences below and read by the first-launch block further down.
        final String lastNavigation, timeChosen;
        int runCount, alarmSet;

        //Retrieve saved state
        prefs = utils.getPreferences(context, getClass().getSimpleName());
        // prefs is obtained through utils.getPreferences under this class's simple name. Missing
        // keys give font step 0, book 0, the first tab, zero runs, no alarm and night mode 1.
        QuebrantoMuera.textVersion = prefs.getString("paziproferirNuestro", "DEFAULT");
        fontSize = prefs.getInt("fontSize", 0);
        position = prefs.getInt("lastBook", 0);
        lastNavigation = prefs.getString("lastTab", "lmuchachoSemblante");
        runCount = prefs.getInt("numRun", 0);
        alarmSet = prefs.getInt("isAlarm", 0);
        nightMode = prefs.getInt("modType", 1);
        // verTime comes from the default shared preferences. If it is missing, the default is the
        // two getDefaultTime() elements joined by a colon. This read runs before setDefaultValues
        // below, so a default from R.xml.pref for this key is not yet in place on the very first
        // run.
        timeChosen = shared.getString("verTime", utils.getDefaultTime()[0] + ":" + utils.getDefaultTime()[1]);
        // Integer.parseInt throws if the resource string is not a whole number.
        exitCount = prefs.getInt("exits", Integer.parseInt(getString(R.string.jflautasChimenea)));
        isPurchased = prefs.getBoolean("isPurchased", false);
        extraData = prefs.getString("ExtraData", "");

        //Check for permissions
        boolean isLocationGranted = EasyPermissions.hasPermissions(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean isPhoneStateGranted = EasyPermissions.hasPermissions(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        // Settings.canDrawOverlays exists only from API 23, so on older devices the overlay flag
        // is recorded as false.
        boolean isSystemAlertWindow = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isSystemAlertWindow = Settings.canDrawOverlays(context);
        }

        // The three grant states are written on every launch, so the stored flags follow any
        // change made in system settings since the last run.
        shared.edit().putBoolean("pref_perm_location", isLocationGranted).apply();
        shared.edit().putBoolean("pref_perm_state", isPhoneStateGranted).apply();
        shared.edit().putBoolean("pref_perm_overlay", isSystemAlertWindow).apply();
        // With readAgain false, defaults from R.xml.pref are written only if they were never
        // applied before; values already stored are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref, false);
        editor = prefs.edit();

        // Applies the saved mode to the app before any screen is shown from here.
        AppCompatDelegate.setDefaultNightMode(nightMode);

        //Retrieve the referrer
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (!extras.isEmpty()) {
                // Bundle.getString returns null for a missing key; the check below turns that, or
                // an empty value, into "nulo".
                referrer = extras.getString("Ref");
            }
        }
        if ((referrer == null) || (referrer.isEmpty())) {
            referrer = "nulo";
        }

        // analytics is a final field taken from AnalyticsTracker.INSTANCE; every use in this class
        // is guarded by this null check.
        if (analytics != null)
            analytics.trackScreen(this, "Home");

        // A screen rebuilt from saved state (night mode, rotation) is no new launch.
        if (savedInstanceState == null && (referrer.equals("Splash") || referrer.equals("IntroActivity"))) {

            //Dialog shown on launch
            tipDialog = utils.showTipDialog(context, analytics, "tool");
            // Only counted on a first creation reached from the splash or intro screen, then saved
            // straight away so the promo check below and later launches see the new value.
            runCount++;
            prefs.edit().putInt("numRun", runCount).apply();

            //Add setting alarm
            if ((alarmSet == 0) && (getResources().getString(R.string.yespinasMurmuracion).equals(("1")))) {
                // timeChosen must hold "hours:minutes". Without a colon, timeParts[1] throws.
                // Rebuilding the string drops leading zeros, so "07:05" becomes "7:5".
                String[] timeParts = timeChosen.split(":");

                // Fields past the second are dropped, so "7:05:30" also becomes "7:5". A part that
                // is not a number makes parseInt throw.
                int minute =
                        Integer.parseInt(timeParts[1]); //Take minutes from the string array (combined with hours)
                int hour =
                        Integer.parseInt(timeParts[0]); //Take hours from the string array (combined with minutes)
                final String time = hour + ":" + minute;

                // Scheduled at most once: isAlarm is set to 1 just after, so later launches skip
                // this block. It also needs the resource flag to equal "1".
                utils.scheduleNotification(1, time, context,
                        "day", "moisessuccoth.PuedoGrande", 1, "verTime");

                prefs.edit().putInt("isAlarm", 1).apply();
            }

            //Show promo dialog on certain run counts
            if ((runCount == 3) || (runCount == 5) || (runCount == 7) || (runCount == 9) || (runCount == 12) || (runCount == 15) ||
                    (runCount == 18) || (runCount == 22) || (runCount == 27) || (runCount == 33) || (runCount == 38)) {

                // With runCount 3 and a connection, the promo shows on this launch; from run 39
                // onward no listed count matches, so it never shows again through this path.
                if (utils.isOnline(context) && referrer != null) {

                    if (analytics != null)
                        promoDialog = utils.showPromoDialog(analytics, context, this);

                }
            }
        }

        //Initialize the toolbar
        final ActionBar toolbar = getSupportActionBar();

        if (toolbar != null) {
            final LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with no parent and set as the action bar's custom view in place of the
            // title. playView is only assigned when an action bar exists.
            final View customNav = inflater.inflate(R.layout.dejaronme_considera, null);

            playView = customNav.findViewById(R.id.atendremosAparta);

            //Set up the custom action bar view
            toolbar.setDisplayShowTitleEnabled(false);
            toolbar.setCustomView(customNav);
            toolbar.setDisplayShowCustomEnabled(true);
            toolbar.setElevation(0);

            playView.setText(getResources().getString(R.string.kmaravillasEntonces));
        }

        // Single choice mode lets the clicked book stay marked as selected.
        gridView = findViewById(R.id.fvigilanteGabaon);

        gridView.setTextFilterEnabled(true);
        //Set choice mode
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Runs before the loader starts, so currentUri already matches the saved tab when onCreateLoader() is
        // called.
        selectTab(lastNavigation, gridView);

        //Init Loader
        LoaderManager.getInstance(activity).initLoader(112, null, this);

        // The adapter starts with no cursor; onLoadFinished() swaps one in when loading finishes.
        adapter = new BookCursorAdapter(context,
                R.layout.jezreel_jehova, null, columnNames,
                viewIds, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        //Display list of books
        gridView.setAdapter(adapter);

        //Tab Click Listeners
        firstTab.setOnClickListener(new View.OnClickListener() {
            // The three tab listeners differ only in the tab key. Saving the key lets the next
            // onCreate reopen the same tab, and restartLoader drops the old query and calls
            // onCreateLoader again.
            @Override
            public void onClick(View arg0) {
                utils.lockView(gridView, 1000);
                editor.putString("lastTab", "lmuchachoSemblante").apply();
                // selectTab has to run before the loader call, because onCreateLoader() builds the query from
                // currentUri and selectTab is what sets it.
                selectTab("lmuchachoSemblante", gridView);
                LoaderManager.getInstance(activity).restartLoader(112, null, UndecimoManos.this);
            }
        });

        secondTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                utils.lockView(gridView, 1000);
                editor.putString("lastTab", "hsiniestraJuramentelos").apply();
                selectTab("hsiniestraJuramentelos", gridView);
                LoaderManager.getInstance(activity).restartLoader(112, null, UndecimoManos.this);
            }
        });

        thirdTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                utils.lockView(gridView, 1000);
                editor.putString("lastTab", "atributoSacerdote").apply();
                selectTab("atributoSacerdote", gridView);
                LoaderManager.getInstance(activity).restartLoader(112, null, UndecimoManos.this);
            }
        });

        //Item Click Listener
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // id is the adapter's row id, not the grid position. That id is what gets saved as
            // lastBook and sent as "Book" to ChaptersActivity.
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                selectedBookView =
                        view.findViewById(R.id.tlevantamientSamaria);
                String selectedBook = selectedBookView.getText().toString();

                // Only the preference changes here; the position field keeps the value read in
                // onCreate until the activity is created again.
                editor.putInt("lastBook", (int) id);
                editor.apply();

                view.setSelected(true);
                //Call activity
                Intent intent = new Intent(UndecimoManos.this, ChaptersActivity.class);

                //Pass the selected book id and name
                intent.putExtra("Book", (int) id);
                intent.putExtra("BookName", selectedBook);
                startActivity(intent);
            }
        });

        //Title click listener
        playView.setOnClickListener(
                new View.OnClickListener() {
                    // Tapping the title tracks the click and shows the promo dialog on every tap,
                    // with no run count or network check.
                    @Override
                    public void onClick(View v) {
                        if (analytics != null)
                            analytics.trackEvent(context, "Home title", "Click", "Play");
                        if (analytics != null)
                            promoDialog = utils.showPromoDialog(analytics, context, UndecimoManos.this);
                    }
                }
        );

        //Detect Swipe Gestures
        gridView.setOnTouchListener(new SwipeGestureListener(this) {
            // A left swipe moves to the next tab and a right swipe to the previous one. Both go
            // through performClick, so a swipe runs exactly the same code as a tap on the tab.
            @Override
            public void onSwipeLeft() {
                navigateTab("next");
            }

            @Override
            public void onSwipeRight() {
                navigateTab("prev");
            }
        });

        utils.setLastUpdate(QuebrantoMuera.getInstance());
    }

    //Update the UI when swiping menu tabs
    public void navigateTab(String direction) {
        // Any direction other than "next" or "prev" matches no case and does nothing.
        switch (direction) {
            case "next":
                // currentUri is compared by reference. This works because selectTab and onCreateLoader() only
                // ever assign it from these same singleton fields. Any other Uri instance, or
                // null, matches no case and the swipe does nothing. "next" wraps from the third
                // tab to the first.
                if (currentUri == DataContract.getInstance().firstTabUri)
                    secondTab.performClick();
                else if (currentUri == DataContract.getInstance().secondTabUri)
                    thirdTab.performClick();
                else if (currentUri == DataContract.getInstance().thirdTabUri)
                    firstTab.performClick();
                break;
            // "prev" mirrors "next": the first tab wraps to the third, the second goes to the
            // first, and the third goes to the second.
            case "prev":
                if (currentUri == DataContract.getInstance().firstTabUri)
                    thirdTab.performClick();
                else if (currentUri == DataContract.getInstance().secondTabUri)
                    firstTab.performClick();
                else if (currentUri == DataContract.getInstance().thirdTabUri)
                    secondTab.performClick();
                break;
        }
    }

    //Update the UI GridView based on selected tab
    public void selectTab(String tab, GridView gridView) {

        // Each case highlights one tab, clears the other two and sets currentUri; an unknown key
        // falls to default and is treated as the first tab. Scroll targets: the first tab scrolls
        // to position, the second to position unless it exceeds itemCount, and the third to
        // position minus itemCount. Example with itemCount 30 and position 34: on the third tab
        // scrollToItem(4) selects grid item 3.
        switch (tab) {
            case "lmuchachoSemblante":
                firstTab.setBackgroundResource(R.drawable.jesua_jordan);
                thirdTab.setBackgroundResource(0);
                secondTab.setBackgroundResource(0);

                firstTab.setTextColor(getResources().getColor(R.color.jcrucificarlePadre));
                thirdTab.setTextColor(Color.WHITE);
                secondTab.setTextColor(Color.WHITE);
                currentUri = DataContract.getInstance().firstTabUri;
                break;
            case "hsiniestraJuramentelos":
                secondTab.setBackgroundResource(R.drawable.jesua_jordan);
                thirdTab.setBackgroundResource(0);
                firstTab.setBackgroundResource(0);

                firstTab.setTextColor(Color.WHITE);
                thirdTab.setTextColor(Color.WHITE);
                secondTab.setTextColor(getResources().getColor(R.color.jcrucificarlePadre));
                currentUri = DataContract.getInstance().secondTabUri;

                // scrollToItem with 0 does nothing, so this branch returns without moving the
                // grid. With position equal to itemCount there is no return, and the grid scrolls
                // to position.
                if (position > itemCount) {
                    scrollToItem(gridView, 0);
                    return;
                }
                break;
            // A position below itemCount, or equal to it, gives index 0, which leaves the grid
            // unscrolled.
            case "atributoSacerdote":
                thirdTab.setBackgroundResource(R.drawable.jesua_jordan);
                firstTab.setBackgroundResource(0);
                secondTab.setBackgroundResource(0);

                firstTab.setTextColor(Color.WHITE);
                thirdTab.setTextColor(getResources().getColor(R.color.jcrucificarlePadre));
                secondTab.setTextColor(Color.WHITE);
                currentUri = DataContract.getInstance().thirdTabUri;

                // Positions in this tab start after the first itemCount books
                if (position < itemCount)
                    scrollToItem(gridView, 0);
                else
                    scrollToItem(gridView, position - itemCount);
                return;
            default:
                firstTab.setBackgroundResource(R.drawable.jesua_jordan);
                thirdTab.setBackgroundResource(0);
                secondTab.setBackgroundResource(0);

                firstTab.setTextColor(getResources().getColor(R.color.jcrucificarlePadre));
                thirdTab.setTextColor(Color.WHITE);
                secondTab.setTextColor(Color.WHITE);
                currentUri = DataContract.getInstance().firstTabUri;
                break;
        }

        // Reached by the first tab, by the default case, and by the second tab when position is
        // not above itemCount.
        scrollToItem(gridView, position);
    }

    /**
     * A cursor that arrives already closed is ignored, so the grid keeps showing the previous
     * cursor.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // Swap the new cursor in
        if (!c.isClosed()) {
            adapter.swapCursor(c);
        }
    }

    // Method is used for scrolling to certain item number in a GridView
    public void scrollToItem(final GridView gridView, final int index) {
        // Run after a short delay
        if (gridView != null) {
            // Runs on the grid's UI thread 500 ms after the call. index counts from 1, so 0 or
            // less does nothing. Index 5 selects item 4 and smooth scrolls item 3 to the top over
            // 120 ms.
            gridView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // scroll to position
                    if (index > 0) {
                        gridView.setSelection(index - 1);
                        // smooth scroll
                        gridView.smoothScrollToPositionFromTop(index - 2, 0, 120);
                    }
                }
            }, 500L);
        }
    }

    /**
     * The store and video entries are hidden unless utils reports their feature as enabled. The
     * night entry gets the other title while night mode is on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.enfermos_ammon, menu);

        MenuItem item = menu.findItem(R.id.menu_night);
        MenuItem item2 = menu.findItem(R.id.menu_store);
        MenuItem item3 = menu.findItem(R.id.menu_video);

        if (!utils.isFeatureEnabled(context, "str"))
            item2.setVisible(false);

        if (!utils.isFeatureEnabled(context, "vid"))
            item3.setVisible(false);

        if (nightMode == AppCompatDelegate.MODE_NIGHT_YES)
            item.setTitle(getResources().getString(R.string.xterminosMolesto));
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the running flag through utils, then releases the grid's adapter and cursor.
        utils.setRunning(this, false);
        extraData = null;

        // Destroy the grid reference, listener and adapter
        if (gridView != null) gridView.setAdapter(null);
        if (adapter != null) adapter.swapCursor(null);
        if (viewBinder != null) viewBinder = null;
        // Any dialog still showing is dismissed so it does not outlive the destroyed activity's
        // window.
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog.cancel();
        }
        if (promoDialog != null) {
            promoDialog.dismiss();
            promoDialog.cancel();
        }
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog.cancel();
        }
        // Clears ExtraData in the "BiblePreferences" file opened in multi-process mode, which is a
        // different call from the prefs object used elsewhere in this class.
        getApplicationContext().getSharedPreferences("BiblePreferences", Context.MODE_MULTI_PROCESS).edit().putString("ExtraData", "").apply();
    }

    /**
     * Each branch either handles the item and returns, or builds an intent that is started at the
     * end. Unknown ids return true and do nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        if (item.getItemId() == R.id.menu_fav) {
            if (analytics != null)
                analytics.trackEvent(context, "Home menu", "Click", "Favorites");
            intent = new Intent(this, AborreciendoEntonces.class);
        } else if (item.getItemId() == R.id.menu_notes) {
            if (analytics != null)
                analytics.trackEvent(context, "Home menu", "Click", "Notes");
            intent = new Intent(this, OprimiereVuestro.class);
        } else if (item.getItemId() == R.id.menu_high) {
            if (analytics != null)
                analytics.trackEvent(context, "Home menu", "Click", "Marked");
            intent = new Intent(this, EncendioSantuario.class);
        } else if (item.getItemId() == R.id.menu_night) {
            if (analytics != null)
                analytics.trackEvent(context, "Home menu", "Click", "Night");

            //Switch night mode on and off
            if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
                // From night mode the toggle goes to day mode, and from day mode it goes to night
                // mode.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                nightMode = AppCompatDelegate.MODE_NIGHT_NO;
            } else if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                nightMode = AppCompatDelegate.MODE_NIGHT_YES;
            } else {
                // Any other stored mode, such as following the system, switches to day mode.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                nightMode = AppCompatDelegate.MODE_NIGHT_NO;
            }
            // Saved before recreate() so the new onCreate reads the same mode back. The recreated
            // screen has saved state, so it is not counted as a new launch.
            prefs.edit().putInt("modType", nightMode).apply();

            recreate();
            return true;
        } else if (item.getItemId() == R.id.menu_rateus) {
            if (analytics != null)
                analytics.trackEvent(context, "Home menu", "Click", "Rate Us");
            utils.rateApp(context);
            return true;
        } else if (item.getItemId() == R.id.menu_more) {
            if (analytics != null)
                analytics.trackEvent(context, "Home menu", "Click", "More apps");
            // Opens the Uri held in a string resource with whichever app handles ACTION_VIEW.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getResources().getString(R.string.gferiasJehova)));
        } else if (item.getItemId() == R.id.menu_feedback) {
            if (analytics != null)
                analytics.trackEvent(context, "Home menu", "Click", "Feedback");
            //Call activity
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.asantidadTambien)});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.econsejosMalicia) + ": " + this.getPackageName());
            // The message/rfc822 type narrows the chooser to email apps; the subject gets the
            // package name appended.
            intent.setType("message/rfc822");
            intent = Intent.createChooser(intent, getResources().getString(R.string.ndesagradablePoderse));
        } else if (item.getItemId() == R.id.menu_settings) {
            if (analytics != null)
                analytics.trackEvent(context, "Home menu", "Click", "Settings");
            //Call activity
            intent = new Intent(this, JuntosPues.class);
        } else if (item.getItemId() == R.id.menu_ads) {
            if (analytics != null)
                analytics.trackEvent(context, "Home menu", "Click", "Remove ads");
            // If either of the two resource strings is empty, the branch returns and no screen
            // opens.
            if ((getResources().getString(R.string.trestauracionTermino).equals("")) || (getResources().getString(R.string.wvalienteHicieron).equals(""))) {
                return true;
            } else {
                intent = new Intent(this, EstoyHambre.class);
            }
        } else if (item.getItemId() == R.id.menu_store) {
            if (analytics != null)
                analytics.trackEvent(context, "Home menu", "Click", "Store");
            utils.openFeature(context, "str");
            return true;
        } else if (item.getItemId() == R.id.menu_video) {
            if (analytics != null)
                analytics.trackEvent(context, "Home menu", "Click", "Video");
            utils.openFeature(context, "vid");
            return true;
        } else if (item.getItemId() == R.id.menu_share) {
            if (analytics != null)
                analytics.trackEvent(context, "Home menu", "Click", "Share app");
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.rtrompetaDiscipulos));
            // The shared text is a resource string followed by a Play Store link built from this
            // package name.
            intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.cuerpoCompartenombresCristopp) + "\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            intent.setType("text/plain");
            intent = Intent.createChooser(intent, getResources().getString(R.string.jagradableProvision));
        } else {
            return true;
        }

        startActivity(intent);
        return true;
    }

    /**
     * Each back press builds a new dialog and replaces the exitDialog field; it is shown only
     * while the activity is not finishing.
     */
    @Override
    public void onBackPressed() {

        exitDialog = new Dialog(this, R.style.popupRationaleStyle);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setCancelable(true);
        final LinearLayout dialoglayout =
                (LinearLayout) LayoutInflater.from(this).inflate(R.layout.miembro_jerusalem, null);
        Button yesButton =
                dialoglayout.findViewById(R.id.yes);
        Button moreButton =
                dialoglayout.findViewById(R.id.more);
        Button noButton =
                dialoglayout.findViewById(R.id.no);

        exitDialog.setContentView(dialoglayout);

        if (activity != null && !activity.isFinishing())
            exitDialog.show();

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                exitDialog.cancel();
                // The exit screen is shown only when the exit count is above zero, the device is
                // online, nothing was purchased and the session count exceeds 1. Otherwise the
                // running flag is cleared and finishAffinity closes this activity and those below
                // it in the task.
                if ((exitCount > 0) && (utils.isOnline(context)) && (!isPurchased) && (((QuebrantoMuera) getApplication()).getSessionCount() > 1))
                    utils.showExitScreen(exitCount, context, activity);
                else {
                    utils.setRunning(getApplicationContext(), false);
                    finishAffinity();
                }
            }
        });

        // The "more" button opens the same Uri as the "More apps" menu item, then closes the app
        // just as the yes button does.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                exitDialog.cancel();

                if (analytics != null)
                    analytics.trackEvent(context, "Exit menu", "Button", "More");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.gferiasJehova)));
                startActivity(intent);

                utils.setRunning(getApplicationContext(), false);
                finishAffinity();
            }
        });

        // The "no" button only dismisses the dialog and leaves the user on this screen.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // finish() does not end this method, so the font and ExtraData steps below still run.
        if (utils.shouldFinish(this))
            finish();

        // The scale is made by appending the saved step after "1.", so step 0 gives 1.0 and step 3
        // gives 1.3; Float.parseFloat accepts the trailing "f".
        String font_size = "1." + fontSize + "f";
        utils.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(font_size));

        // The name is matched against four screens; an unmatched name leaves extraData unchanged,
        // so it is matched again on every resume.
        if (extraData != null) {
            Intent intent;
            if (!extraData.equals("")) {
                switch (extraData) {
                    case "Favorites":
                        intent = new Intent(context, AborreciendoEntonces.class);
                        break;
                    case "Settings":
                        //Call activity
                        intent = new Intent(context, JuntosPues.class);
                        break;
                    case "Notes":
                        intent = new Intent(context, OprimiereVuestro.class);
                        break;
                    case "Random":
                        intent = new Intent(context, ConformeAlmas.class);
                        break;
                    case "Daily":
                        //Init values
                        intent = new Intent(context, ConformeAlmas.class);
                        // Entries 0 to 7 of the list are parsed by index. An empty list still
                        // opens ConformeAlmas, just without the verse extras.
                        ArrayList<String> v = utils.getDailyVerse(context);
                        if (v.size() > 0) {
                            int to_quant = Integer.parseInt(v.get(0));
                            String v_text = v.get(1);
                            int b_id = Integer.parseInt(v.get(2));
                            String b_name = v.get(3);
                            int v_number = Integer.parseInt(v.get(4));
                            int c_number = Integer.parseInt(v.get(5));
                            int b_order = Integer.parseInt(v.get(6));
                            int img_id = Integer.parseInt(v.get(7));
                            //Call activity
                            intent.putExtra("ChapQuant", to_quant);
                            intent.putExtra("v_text", v_text);
                            intent.putExtra("b_name", b_name);
                            intent.putExtra("v_number", v_number);
                            intent.putExtra("c_number", c_number);
                            intent.putExtra("b_id", b_id);
                            intent.putExtra("imgBg", img_id);
                            intent.putExtra("from", "daily");
                        }
                        break;
                    default:
                        intent = null;
                        break;
                }

                // Field and preference are both cleared before starting the screen, so it opens
                // once and not again on the next resume.
                if (intent != null) {
                    extraData = null;
                    prefs.edit().putString("ExtraData", "").apply();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * The finish check also runs here, on every start.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (utils.shouldFinish(this))
            finish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * id and args are not read, so every call builds the same query over currentUri with all rows,
     * no filter and the default sort.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Falls back to the first tab if no tab has been selected yet.
        if (currentUri == null) {
            currentUri = DataContract.getInstance().firstTabUri;
        }

        return new CursorLoader(activity,
                currentUri,
                null,                       // Return all rows
                null,                       // Selection clause
                null,                       //Selection arguments
                null);                       // Use default sort order
    }

    /**
     * Detaches the cursor from the adapter and closes the one it held, if any.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            Cursor cursor = adapter.swapCursor(null);
            if (cursor != null)
                cursor.close();
        }
    }
}
