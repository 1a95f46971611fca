/*
 * Shows the chapters of one book as a grid of numbered cells, filled asynchronously by a
 * CursorLoader that asks for the book number passed in the launching intent's extras. onCreate
 * reads the extras and preferences, starts loader 112 and builds the grid adapter. onLoadFinished
 * then swaps the cursor in, records the chapter count and scrolls to the chapter last read.
 * Tapping a cell stores that chapter for the book and opens the reader activity. The options menu
 * opens other screens, toggles night mode, and rates or shares the app; tapping the title starts
 * ads, which onStop and onDestroy stop again.
 */
package biblia.audio.espanol.torrentehoy;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import biblia.audio.espanol.QuebrantoMuera;
import biblia.audio.espanol.BaseActivity;
import biblia.audio.espanol.R;
import biblia.audio.espanol.adapter.ChapterCursorAdapter;
import biblia.audio.espanol.ads.AdManager;
import biblia.audio.espanol.huerfanojoacim.AnalyticsTracker;
import biblia.audio.espanol.huerfanojoacim.AppUtils;
import biblia.audio.espanol.huerfanojoacim.DataContract;
import biblia.audio.espanol.huerfanojoacim.JuntosPues;

public class ChaptersActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private GridView chapterGrid;
    private Context context;
    private TextView titleView;
    private TextView selectedView;
    /**
     * Tag of the row most recently returned by getView; it is kept only so onDestroy can clear it.
     */
    private ChapterCursorAdapter.ViewHolder holder;
    private ChapterCursorAdapter chapterAdapter;
    private String bookName;
    private Integer bookNumber;
    /**
     * Row count of the latest loaded cursor, forwarded to the reader as ChapQuant; it stays null
     * until onLoadFinished first runs.
     */
    private Integer chapterCount;
    private Dialog dialog;
    /**
     * Bundle.getInt gives 0 when the Daily extra is absent; any nonzero value makes a tap finish
     * this activity as it opens the reader.
     */
    private Integer daily;
    /**
     * The chapter number kept as text, so getView compares it as a string with each cell's label
     * and onLoadFinished parses it to scroll.
     */
    private String lastChapter;
    private SharedPreferences prefs;
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final AppUtils utils = AppUtils.INSTANCE;
    /**
     * Night mode value from the modType preference; its default of 1 equals
     * AppCompatDelegate.MODE_NIGHT_NO.
     */
    private int modType;
    /**
     * A single digit that onResume appends to "1." to build the font scale.
     */
    private int fontSize;
    /**
     * Set once the title has been tapped, so that onStop and onDestroy only stop ads that were
     * started here.
     */
    private boolean adShown;

    /**
     * Maps the cursor column capitulo onto the cell's text view; getView and the click handler
     * read the chapter number back from that same view.
     */
    String[] columnNames = new String[]{"capitulo"};
    int[] columnIds = new int[]{R.id.vsuciedadesResponderan};


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor hands back the old cursor without closing it; the loader owns the cursors it
        // delivers.
        chapterAdapter.swapCursor(cursor);
        // One row per cell, so this count equals the number of chapters shown in the grid.
        chapterCount = cursor.getCount();
        if (lastChapter != null) {
            // Deferred with post so the grid has been laid out with the rows before it scrolls
            // (an earlier scroll is lost when the empty grid lays out). Integer.parseInt throws if
            // the stored value is not a plain number. Chapters count from 1, the grid from 0.
            chapterGrid.post(new Runnable() {
                @Override
                public void run() {
                    chapterGrid.setSelection(Integer.parseInt(lastChapter) - 1);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.declares_solos);
        // Kept for the adapter subclass and the listeners, which need a Context but are inner
        // classes.
        context = this;

        utils.setupWindow(this, getWindow());

        // Resets a static field shared with other classes; its value is read elsewhere.
        QuebrantoMuera.screenIndex = 0;
        ActionBar ab = getSupportActionBar();
        if (analytics != null) {
            analytics.trackScreen(this, "Chapters");
        }
        // Without extras, none of the loader, preference, action bar or grid setup below runs.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getInt returns 0 for a missing key, so a launch without Book queries with
            // book number 0.
            bookNumber = bundle.getInt("Book");
            bookName = bundle.getString("BookName");
            daily = bundle.getInt("Daily");
            // initLoader reuses an existing loader with id 112 when one is present (for example
            // after recreate), and calls onCreateLoader only when none exists.
            LoaderManager.getInstance(this).initLoader(112, null, this);
            prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
            lastChapter = utils.getLastChapter(context, bookName);
            modType = prefs.getInt("modType", 1);
            fontSize = prefs.getInt("fontSize", 0);
            // The tip dialog appears only when the stored numRun exceeds 2; the reference is kept
            // so that onDestroy can dismiss it.
            if (prefs.getInt("numRun", 0) > 2) {
                dialog = utils.showTipDialog(context, analytics, "dial");
            }
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
                // The default title is hidden because the custom view inflated below shows the
                // book name instead.
                ab.setDisplayShowTitleEnabled(false);
                // Inflated with no parent because the action bar takes it through setCustomView;
                // the annotation silences the lint warning about the null root.
                @SuppressLint("InflateParams") View customNav = LayoutInflater.from(this).inflate(R.layout.dejaronme_considera, null);

                titleView = customNav.findViewById(R.id.atendremosAparta);

                ab.setCustomView(customNav);
                ab.setDisplayShowCustomEnabled(true);
                titleView.setText(bookName);
            }
            chapterGrid = findViewById(R.id.wtuvieronHeveo);
            // Single choice mode is what lets setItemChecked in getView mark a single cell as
            // checked.
            chapterGrid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            // The adapter starts with no cursor; onLoadFinished supplies one once the query
            // completes.
            chapterAdapter = new ChapterCursorAdapter(ChaptersActivity.this, R.layout.perseguidore_aquellas,
                    null, columnNames, columnIds, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
                @Override
                public View getView(final int position, final View view, ViewGroup parent) {
                    // The superclass creates or recycles the row and binds its label; when a row
                    // carries no ViewHolder tag, the styling below is skipped.
                    View row = super.getView(position, view, parent);

                    holder = (ChapterCursorAdapter.ViewHolder) row.getTag();

                    if (holder != null) {
                        TextView chText = holder.chapterText;

                        //Pull the stored value for the last read chapter, and check for a match
                        if (chText.getText().toString().equals(lastChapter)) {
                            // Recycled rows keep their last styling, so both branches set the
                            // background and the text color to stop the highlight from sticking to
                            // another chapter.
                            chapterGrid.setItemChecked(position, true);
                            chText.setBackground(ContextCompat.getDrawable(context, R.drawable.contaban_moradores));
                            chText.setTextColor(getResources().getColor(android.R.color.white));
                        } else {
                            chText.setBackground(ContextCompat.getDrawable(context, R.drawable.siervos_persuasivas));
                            chText.setTextColor(getResources().getColor(R.color.naholiabCiudades));
                        }
                    }
                    return row;
                }
            };

            chapterGrid.setAdapter(chapterAdapter);

            chapterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View v, int position, long id) {

                    // The chapter comes from the cell's label rather than from position;
                    // Integer.valueOf throws if that label is not a whole number.
                    selectedView =  v.findViewById(R.id.vsuciedadesResponderan);
                    Integer selectedChapter = Integer.valueOf(selectedView.getText().toString());

                    v.setSelected(true);

                    // The tapped cell gets a pressed style that differs from the last-read style
                    // used in getView.
                    selectedView.setBackgroundResource(R.drawable.alianza_hecho);
                    selectedView.setTextColor(getResources().getColor(android.R.color.white));

                    //When a chapter is selected, store the last chapter of the book
                    SharedPreferences.Editor editor = prefs.edit();
                    // Stored under "last" plus the book name, so a book named X with chapter 5
                    // tapped writes "5" under the key lastX.
                    editor.putString("last" + bookName, String.valueOf(selectedChapter));
                    // apply writes in the background, so the intent below does not wait for the
                    // disk write.
                    editor.apply();

                    //Send the selected chapter to the reader activity
                    Intent read = new Intent(ChaptersActivity.this, CuernosCentinela.class);
                    read.putExtra("Book", bookNumber);
                    read.putExtra("Chap", selectedChapter);
                    read.putExtra("ChapQuant", chapterCount);
                    read.putExtra("BookName", bookName);

                    // finish only marks the activity for closing, so startActivity still runs;
                    // pressing back in the reader then skips this grid.
                    if (daily != 0) {
                        ChaptersActivity.this.finish();
                    }

                    startActivity(read);

                }
            });
        }

        // Registered outside the extras check, so this line needs titleView to have been set
        // inside that branch.
        titleView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Ads are started with the current book number.
                AdManager.INSTANCE
                        .start(context, bookNumber);
                adShown = true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Draws dividers between menu groups as they are defined in the menu resource.
        MenuCompat.setGroupDividerEnabled(menu, true);

        getMenuInflater().inflate(R.menu.enfermos_ammon, menu);

        MenuItem nightItem = menu.findItem(R.id.menu_night);
        MenuItem store = menu.findItem(R.id.menu_store);
        MenuItem video = menu.findItem(R.id.menu_video);

        // Store and video items stay visible only while their feature flags report as enabled.
        if (!utils.isFeatureEnabled(context, "str")) {
            store.setVisible(false);
        }
        if (!utils.isFeatureEnabled(context, "vid")) {
            video.setVisible(false);
        }

        // In night mode the night item shows the alternate title, which lets the same item switch
        // the mode back.
        if (modType == AppCompatDelegate.MODE_NIGHT_YES) {
            nightItem.setTitle(getResources().getString(R.string.xterminosMolesto));
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (chapterAdapter != null) {
            // Detaches the cursor without closing it; closing is left to onLoaderReset and the
            // loader.
            chapterAdapter.swapCursor(null);
        }
        if (chapterGrid != null) {
            chapterGrid.setAdapter(null);
        }
        if (holder != null) {
            holder = null;
        }
        if (adShown) {
            AdManager.INSTANCE
                    .stop();
        }
        // The tip dialog is dismissed here so it does not outlive the window that showed it.
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Each branch either returns early or assigns intent, which the shared tail at the end
        // then starts.
        int id = item.getItemId();
        if (id == R.id.menu_fav) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter menu", "Click", "Favorites");
            }
            intent = new Intent(this, AborreciendoEntonces.class);
        } else if (id == R.id.menu_notes) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter menu", "Click", "Notes");
            }
            intent = new Intent(this, OprimiereVuestro.class);
        } else if (id == R.id.menu_high) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter menu", "Click", "Marked");
            }
            intent = new Intent(this, EncendioSantuario.class);
        } else if (id == R.id.menu_night) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter menu", "Click", "Night");
            }
            // Only MODE_NIGHT_NO switches to night; any other stored value, including
            // MODE_NIGHT_YES, switches to day.
            if (modType != AppCompatDelegate.MODE_NIGHT_YES && modType == AppCompatDelegate.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                modType = AppCompatDelegate.MODE_NIGHT_YES;
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                modType = AppCompatDelegate.MODE_NIGHT_NO;
            }
            prefs.edit().putInt("modType", modType).apply();

            // recreate rebuilds the activity under the new default night mode, and onCreate reads
            // modType back from the preference saved just above.
            recreate();
            return true;
        } else if (id == R.id.menu_rateus) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter menu", "Click", "Rate Us");
            }
            utils.rateApp(context);
            return true;
        } else if (id == R.id.menu_more) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter menu", "Click", "More apps");
            }
            intent = new Intent(Intent.ACTION_VIEW);
            // The target URI comes from a string resource and opens in whatever app handles
            // ACTION_VIEW for it.
            intent.setData(Uri.parse(getResources().getString(R.string.gferiasJehova)));
        } else if (id == R.id.menu_feedback) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter menu", "Click", "Feedback");
            }
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.asantidadTambien)});
            email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.econsejosMalicia) + ": " + getPackageName());
            // The message/rfc822 type limits the chooser to apps that can send email.
            email.setType("message/rfc822");
            intent = Intent.createChooser(email, getResources().getString(R.string.ndesagradablePoderse));
        } else if (id == R.id.menu_settings) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter menu", "Click", "Settings");
            }
            intent = new Intent(this, JuntosPues.class);
        } else if (id == R.id.menu_ads) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter menu", "Click", "Remove ads");
            }
            // The remove-ads screen opens only when both string resources are non-empty; otherwise
            // the item is consumed and nothing happens.
            if (!context.getResources().getString(
                    R.string.trestauracionTermino).equals("") &&
                    !context.getResources().getString(
                            R.string.wvalienteHicieron).equals("")) {
                intent = new Intent(this, EstoyHambre.class);
            } else  {
                return true;
            }
        } else if (id == R.id.menu_share) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter menu", "Click", "Share app");
            }
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.rtrompetaDiscipulos));
            // The shared text ends with the store page address, built from this app's package
            // name.
            intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.cuerpoCompartenombresCristopp) + "\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            intent.setType("text/plain");
            intent = Intent.createChooser(intent, getResources().getString(R.string.jagradableProvision));
        } else if (id == R.id.menu_store) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter menu", "Click", "Store");
            }
            utils.openFeature(context, "str");
            return true;
        } else if (id == R.id.menu_video) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter menu", "Click", "Video");
            }
            utils.openFeature(context, "vid");
            return true;
        } else if (id == android.R.id.home) {
            // Home acts like back, then also passes the item up to the superclass.
            onBackPressed();
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Common tail for every branch above that built an intent instead of returning.
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        //Restart the activity
        finish();
        // After finish, relaunching the same intent rebuilds the screen each time the user
        // returns, so lastChapter and the highlighted cell reflect any chapter opened meanwhile.
        startActivity(getIntent());
    }

    @Override
    public void onResume() {
        // The scale is built as text and parsed: fontSize 2 gives "1.2f", which Float.parseFloat
        // reads as 1.2 (the trailing f is accepted), and 0 gives 1.0, but 10 gives "1.10f", which
        // is 1.1.
        super.onResume();
        //Build the font scale from the stored font size
        String font = "1." + fontSize + "f";

        //Set screen text size
        utils.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(font));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ads started by the title tap stop whenever the activity leaves the screen, and onDestroy
        // stops them again.
        if (adShown) {
            AdManager.INSTANCE
                    .stop();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The content URI comes from the DataContract singleton.
        Uri baseUri = DataContract.getInstance()
                .chaptersUri;

        // No projection or selection is passed; the book number travels in the sortOrder argument,
        // the only place this query names the book.
        return new CursorLoader(this, baseUri,
                null,
                null,
                null,
                String.valueOf(bookNumber));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (chapterAdapter != null) {
            // On reset the old cursor is no longer valid, so it is detached from the adapter and
            // closed here.
            Cursor cursor =chapterAdapter.swapCursor(null);
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
