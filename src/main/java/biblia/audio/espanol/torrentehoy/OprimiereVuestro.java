/*
 * Shows a list of verse rows loaded by a CursorLoader from listUri() and lets the user act on each
 * row: color-mark it, toggle it as a favorite, open a note dialog, copy it, share it as text or a
 * link, or open an image-share screen. Loader 112 feeds a BibleCursorAdapter whose overridden
 * getView decorates each row and wires its click, options and share listeners. Long-press and the
 * options icon open a context menu built in onCreateContextMenu and handled in
 * onContextItemSelected. Marking an unmarked verse goes through saveAndShowSheet, which stores the
 * verse under ver_* preference keys and shows a color sheet; dnabothTales handles taps on that
 * sheet by reading those keys back. Favorite and mark changes restart loader 112 so the rows
 * reflect the database, and onNewIntent posts a delayed message through the handler that onPause
 * and onDestroy remove.
 */
package biblia.audio.espanol.torrentehoy;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import biblia.audio.espanol.BaseActivity;
import biblia.audio.espanol.QuebrantoMuera;
import biblia.audio.espanol.UndecimoManos;
import biblia.audio.espanol.adapter.BibleCursorAdapter;
import biblia.audio.espanol.dialog.NoteDialog;
import biblia.audio.espanol.huerfanojoacim.AnalyticsTracker;
import biblia.audio.espanol.huerfanojoacim.AppUtils;
import biblia.audio.espanol.huerfanojoacim.BibleDatabase;
import biblia.audio.espanol.huerfanojoacim.DataContract;
import biblia.audio.espanol.huerfanojoacim.JuntosPues;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.ref.WeakReference;

/**
 * Activity that is also the loader callback for its own list; subclasses can change the data
 * source and title by overriding listUri and listTitle while the row behaviour stays the same.
 */
public class OprimiereVuestro extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Runs the delayed message posted by onNewIntent; it holds the activity only weakly, and
     * pendingRunnable is removed from it in onPause and onDestroy so a queued message does not run
     * after the screen goes away.
     */
    private final ActivityHandler handler;
    /**
     * Cursor columns bound by the adapter; each entry pairs by index with viewIds, so "texto"
     * fills the first view id, "numero" the second, and so on. Both arrays must keep the same
     * length and order.
     */
    String[] columns;
    int[] viewIds;
    /**
     * Set to this activity in onCreate and used as the Context for helper calls, dialogs and the
     * loader.
     */
    public Context context;
    /**
     * The color sheet currently open, or null; it is dismissed and cleared in dnabothTales,
     * onPause and onDestroy.
     */
    private BottomSheetDialog bottomSheet;
    private BibleDatabase bibleStore;
    /**
     * The "BiblePreferences" store opened in onCreate; besides settings it carries the ver_* keys
     * that pass the selected verse from saveAndShowSheet to dnabothTales.
     */
    private SharedPreferences prefs;
    private final AppUtils helper;
    private final AnalyticsTracker analytics;
    /**
     * Font step read from preferences; onResume turns it into a scale factor.
     */
    private int fontSize;
    /**
     * The last delayed message posted by onNewIntent, kept so it can be removed from the handler.
     */
    private Runnable pendingRunnable;
    /**
     * Holder of the most recently built row, set in getView and released in onDestroy.
     */
    private BibleCursorAdapter.VerseHolder viewHolder;
    /**
     * Written by both getView and onContextItemSelected from the adapter's cursor, so its position
     * depends on which of them ran last.
     */
    private Cursor cursor;
    private BibleCursorAdapter adapter;
    /**
     * Default row background; rows whose mark is "0" use it, and onCreateContextMenu compares a
     * row's background with it to pick the mark item's title.
     */
    private int backgroundColor;
    private ViewGroup rootView;
    /**
     * Full-screen overlay holding a spinner, added over the content in onCreate.
     */
    private RelativeLayout loadingLayout;
    /**
     * Set whenever a note dialog is shown, so onDestroy knows to dismiss it.
     */
    private boolean noteDialogOpen;
    private TextView titleView;
    private ListView listView;
    /**
     * List position from the "Ver" extra; 0 means no scroll is done.
     */
    private int verseToScroll;
    /**
     * Same object as context, kept typed as AppCompatActivity for LoaderManager.getInstance and
     * the isFinishing check.
     */
    private AppCompatActivity activity;

    /**
     * Captures the analytics and helper singletons before onCreate runs; analytics is still
     * null-checked at every use.
     */
    public OprimiereVuestro() {
        analytics = AnalyticsTracker.INSTANCE;
        helper = AppUtils.INSTANCE;

        columns = new String[]{
                "texto", "numero", "capitulo", "notas", "date"

        };
        // Order matches columns: text, verse number, chapter, commentary and note date views.
        viewIds = new int[]{biblia.audio.espanol.R.id.zhablaremosTambien, biblia.audio.espanol.R.id.ver_num, biblia.audio.espanol.R.id.ver_chap, biblia.audio.espanol.R.id.qbatallaCinco, biblia.audio.espanol.R.id.note_date};
        // Created during construction, so the Handler binds to the Looper of the thread that
        // builds the activity.
        handler = new ActivityHandler(this);
    }

    /**
     * Handles a tap on a view of the color sheet by its id. It first dismisses the sheet, then
     * reads back the verse saved by saveAndShowSheet; the defaults ("1" for the id, 0 for the
     * position, the default background for the prior color) apply only if nothing was saved. Color
     * ids set a mark, the others toggle favorite, open the note dialog, copy, share as text or
     * open the image-share screen. After any id, including an unknown one, the tapped view is
     * selected and loader 112 restarts.
     */
    public void dnabothTales(View v) {
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        String idColor = prefs.getString("ver_id_color","1");
        String vernum = prefs.getString("ver_number","1");
        String vertext = prefs.getString("ver_text","");
        String bname = prefs.getString("ver_nombre_libro","");
        int position_color = prefs.getInt("ver_position_color",0);
        int prior_color = prefs.getInt("ver_prior_color",backgroundColor);
        int capitulo = prefs.getInt("ver_capitulo",0);
        int libroId = prefs.getInt("ver_id_libro",0);

        // position_color is the list position saved with the verse, header row included, and is
        // turned back into a row view for the color animation.
        View view = helper.getViewByPosition(position_color, listView);
        // Built on every tap although only the text-share branch below uses it.
        String original = helper.buildShareText(context, "Other", bname, String.valueOf(capitulo), vernum, vertext);
        int viewId = v.getId();
        // Each color branch has the same shape: setMark stores the color code for the verse id;
        // when it returns true the row animates from its prior color to the new one over 300 ms
        // and a confirmation shows, otherwise it animates from the new color back to the prior
        // one. A new color needs a branch with the same three calls.
        if (viewId == biblia.audio.espanol.R.id.yellow) {
            if (bibleStore.setMark(idColor, helper.getColorCode("SoftYellow"))) {
                helper.animateBackground(context, view, prior_color, helper.getColorByName(context, "SoftYellow"), 300, 0);
                helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.ptraspasadasTercer)), "SHORT", 3);
            } else {
                helper.animateBackground(context, view, helper.getColorByName(context, "SoftYellow"), prior_color, 300, 0);
            }
        } else if (viewId == biblia.audio.espanol.R.id.green) {
            if (bibleStore.setMark(idColor, helper.getColorCode("SoftGreen"))) {
                helper.animateBackground(context, view, prior_color, helper.getColorByName(context, "SoftGreen"), 300, 0);
                helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.ptraspasadasTercer)), "SHORT", 3);
            } else {
                helper.animateBackground(context, view, helper.getColorByName(context, "SoftGreen"), prior_color, 300, 0);
            }
        } else if (viewId == biblia.audio.espanol.R.id.blue) {
            if (bibleStore.setMark(idColor, helper.getColorCode("SoftBlue"))) {
                helper.animateBackground(context, view, prior_color, helper.getColorByName(context, "SoftBlue"), 300, 0);
                helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.ptraspasadasTercer)), "SHORT", 3);
            } else {
                helper.animateBackground(context, view, helper.getColorByName(context, "SoftBlue"), prior_color, 300, 0);
            }
        } else if (viewId == biblia.audio.espanol.R.id.pink) {
            if (bibleStore.setMark(idColor, helper.getColorCode("SoftPink"))) {
                helper.animateBackground(context, view, prior_color, helper.getColorByName(context, "SoftPink"), 300, 0);
                helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.ptraspasadasTercer)), "SHORT", 3);
            } else {
                helper.animateBackground(context, view, helper.getColorByName(context, "SoftPink"), prior_color, 300, 0);
            }
        } else if (viewId == biblia.audio.espanol.R.id.violet) {
            if (bibleStore.setMark(idColor, helper.getColorCode("SoftViolet"))) {
                helper.animateBackground(context, view, prior_color, helper.getColorByName(context, "SoftViolet"), 300, 0);
                helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.ptraspasadasTercer)), "SHORT", 3);
            } else {
                helper.animateBackground(context, view, helper.getColorByName(context, "SoftViolet"), prior_color, 300, 0);
            }
        } else if (viewId == biblia.audio.espanol.R.id.orange) {
            if (bibleStore.setMark(idColor, helper.getColorCode("SoftOrange"))) {
                helper.animateBackground(context, view, prior_color, helper.getColorByName(context, "SoftOrange"), 300, 0);
                helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.ptraspasadasTercer)), "SHORT", 3);
            } else {
                helper.animateBackground(context, view, helper.getColorByName(context, "SoftOrange"), prior_color, 300, 0);
            }
        } else if (viewId == biblia.audio.espanol.R.id.brown) {
            if (bibleStore.setMark(idColor, helper.getColorCode("SoftBrown"))) {
                helper.animateBackground(context, view, prior_color, helper.getColorByName(context, "SoftBrown"), 300, 0);
                helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.ptraspasadasTercer)), "SHORT", 3);
            } else {
                helper.animateBackground(context, view, helper.getColorByName(context, "SoftBrown"), prior_color, 300, 0);
            }
        } else if (viewId == biblia.audio.espanol.R.id.gray) {
            if (bibleStore.setMark(idColor, helper.getColorCode("SoftGray"))) {
                helper.animateBackground(context, view, prior_color, helper.getColorByName(context, "SoftGray"), 300, 0);
                helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.ptraspasadasTercer)), "SHORT", 3);
            } else {
                helper.animateBackground(context, view, helper.getColorByName(context, "SoftGray"), prior_color, 300, 0);
            }
        } else if (viewId == biblia.audio.espanol.R.id.skyblue) {
            if (bibleStore.setMark(idColor, helper.getColorCode("SoftSkyblue"))) {
                helper.animateBackground(context, view, prior_color, helper.getColorByName(context, "SoftSkyblue"), 300, 0);
                helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.ptraspasadasTercer)), "SHORT", 3);
            } else {
                helper.animateBackground(context, view, helper.getColorByName(context, "SoftSkyblue"), prior_color, 300, 0);
            }
        } else if (viewId == biblia.audio.espanol.R.id.marineblue) {
            if (bibleStore.setMark(idColor, helper.getColorCode("SoftMarineblue"))) {
                helper.animateBackground(context, view, prior_color, helper.getColorByName(context, "SoftMarineblue"), 300, 0);
                helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.ptraspasadasTercer)), "SHORT", 3);
            } else {
                helper.animateBackground(context, view, helper.getColorByName(context, "SoftMarineblue"), prior_color, 300, 0);
            }
        } else if (viewId == biblia.audio.espanol.R.id.upregonaronMeremoth) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter", "Bottom menu", "Favorites");
            }
            // The boolean from toggleFavorite chooses which of the two messages is shown.
            if (bibleStore.toggleFavorite(idColor)) {
                helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.masechadorEngrandecido)), "SHORT", 1);
            } else {
                helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.pvinieronleHabla)), "SHORT", 1);
            }

        } else if (viewId == biblia.audio.espanol.R.id.yalcanzarasSanto) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter", "Bottom menu", "Notes");
            }
            // idColor holds the verse id as a string; a non-numeric value makes parseInt throw
            // NumberFormatException here.
            NoteDialog.INSTANCE.show(context,Integer.parseInt(idColor),2);
            noteDialogOpen = true;
        } else if (viewId == biblia.audio.espanol.R.id.nmurosSetenta) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter", "Menu", "Copy");
            }
            /* Gets a handle to the clipboard service. */
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // getSystemService can return null; then nothing is copied and no message shows.
            if (clipboard != null) {
                // Copies only the bare verse text, whereas the context-menu copy uses the full
                // share text.
                clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(biblia.audio.espanol.R.string.app_name), vertext));
                helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.yentrasteisTambien)), "SHORT", 0);
            }
        } else if (viewId == biblia.audio.espanol.R.id.ynuestraProposicion) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter", "Menu", "Share");
            }
            // Plain-text send wrapped in a chooser so the user picks the target app.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(biblia.audio.espanol.R.string.yeunucosTendreis));
            sendIntent.putExtra(Intent.EXTRA_TEXT, original);
            sendIntent.setType("text/plain");
            Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(biblia.audio.espanol.R.string.yvalientesProfetas));
            startActivity(shareIntent);
        } else if (viewId == biblia.audio.espanol.R.id.evanidadNabal) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter", "Menu", "Share as img");
            }
            // The image-share screen gets everything as extras: the book's chapter count, verse
            // text and number, book name and id, chapter, and a background id picked by the
            // helper.
            Intent grafico = new Intent(context,ConformeAlmas.class);
            grafico.putExtra("ChapQuant",bibleStore.getChapterCount(libroId));
            grafico.putExtra("v_text",vertext);
            grafico.putExtra("b_name",bname);
            // vernum comes from preferences as a string; a non-numeric value throws here.
            grafico.putExtra("v_number",Integer.parseInt(vernum));
            grafico.putExtra("c_number",capitulo);
            grafico.putExtra("b_id",libroId);
            grafico.putExtra("imgBg",helper.pickBackgroundId(context));
            grafico.putExtra("ref","Verses");
            grafico.putExtra("from","verse");
            // The action is the current time in milliseconds, so each launch intent differs from
            // the previous one.
            grafico.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(grafico);
        }
        v.setSelected(true);
        // Reloading lets the rows pick up the new mark or favorite state from the database.
        LoaderManager.getInstance(activity).restartLoader(112, null, this);
    }

    /**
     * Stores the chosen verse under the ver_* preference keys and then shows the color sheet;
     * dnabothTales reads those keys, so they are written before the sheet exists. The body runs on
     * the UI thread, so callers on any thread get the same order. onContextItemSelected calls it
     * for the mark item when the verse has mark "0".
     */
    public void saveAndShowSheet(String idColor,int position_color, int prior_color,String vernum,String vertext,String bname,int capitulo,int libroId){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ver_id_color",idColor);
                editor.putInt("ver_position_color",position_color);
                editor.putInt("ver_prior_color",prior_color);
                editor.putInt("ver_capitulo",capitulo);
                editor.putInt("ver_id_libro",libroId);
                editor.putString("ver_number",vernum);
                editor.putString("ver_text",vertext);
                editor.putString("ver_nombre_libro",bname);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so dnabothTales sees the values even before the write finishes.
                editor.apply();

                int layout;
                // pick the sheet layout by API level
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    layout = biblia.audio.espanol.R.layout.esparcira_desordenadam;
                } else {
                    layout = biblia.audio.espanol.R.layout.fugitivos_guerra;
                }

                View v = getLayoutInflater().inflate(layout, null);
                // A new dialog is assigned to the field each time.
                bottomSheet = new BottomSheetDialog(OprimiereVuestro.this);
                bottomSheet.setContentView(v);

                // Not shown when the activity is gone or finishing, to avoid attaching a dialog
                // window to an activity that is going away.
                if (activity != null && !activity.isFinishing()) {
                    bottomSheet.show();      // show the bottom sheet
                }
            }
        });
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    /**
     * Handles a context-menu choice for a verse row. The menu info gives the list position and the
     * row id; verse number, chapter, text, book name, commentary and note date are read back from
     * the row's view holder, while the mark and book id come from the cursor. Every handled id
     * returns true; any other id falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = info.position;
        cursor = adapter.getCursor();
        // The list has one header at position 0, so list position 1 is cursor row 0; a long-press
        // on position 4 reads cursor row 3.
        cursor.moveToPosition(position - 1);
        if (cursor.getCount() != 0) {
            if (cursor != null) {
                LinearLayout verseItem = (LinearLayout) info.targetView;
                BibleCursorAdapter.VerseHolder viewHolder = (BibleCursorAdapter.VerseHolder) verseItem.getTag();
                TextView vernumText = viewHolder.numberText;
                TextView verText = viewHolder.verseText;
                TextView noteText = viewHolder.commentaryText;
                TextView dateText = viewHolder.userNoteText;
                TextView chapText = viewHolder.chapterText;
                TextView bnameText = viewHolder.bookNameText;

                // info.id is the adapter's row id and serves as the verse key for favorites, notes
                // and marks.
                String noteID = String.valueOf(info.id);
                String vernum = String.valueOf(vernumText.getText());
                // getView displays the chapter as "N:" in chapterText, so the colon is
                // stripped before the value is used or parsed.
                String chap = String.valueOf(chapText.getText()).replace(":","");
                String vertext = String.valueOf(verText.getText());
                String bname = String.valueOf(bnameText.getText());
                String note = String.valueOf(noteText.getText());
                String datevalue = String.valueOf(dateText.getText());

                // Three share texts are built for every choice: "FB" for the link quote, "Other"
                // for plain send and copy, "WA" for the messaging-app intent.
                String fb = helper.buildShareText(context,"FB",bname,chap,vernum, vertext);
                String original = helper.buildShareText(context,"Other",bname,chap,vernum, vertext);
                String whats = helper.buildShareText(context,"WA",bname,chap,vernum, vertext);

                int i = item.getItemId();
                if (i == biblia.audio.espanol.R.id.fav) {
                    if (bibleStore.toggleFavorite(noteID)) {
                        helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.masechadorEngrandecido)), "SHORT", 1);
                    } else {
                        helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.pvinieronleHabla)), "SHORT", 1);
                    }
                    // Reload so the row shows its new favorite state.
                    LoaderManager.getInstance(activity).restartLoader(112, null, this);
                    return true;
                } else if (i == biblia.audio.espanol.R.id.share) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(android.content.Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(biblia.audio.espanol.R.string.yeunucosTendreis));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, original);
                    sendIntent.setType("text/plain");
                    Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(biblia.audio.espanol.R.string.yvalientesProfetas));
                    startActivity(shareIntent);
                    return true;
                } else if (i == biblia.audio.espanol.R.id.whats) {
                    // When isWhatsAppInstalled is false nothing is sent, yet true is still
                    // returned and the menu closes. The intent targets that app's package
                    // directly, and an ActivityNotFoundException is swallowed.
                    if (helper.isWhatsAppInstalled(context)) {
                        try {
                            if (analytics != null) {
                                analytics.trackEvent(context, "Chapter", "Menu", "Whatsapp");
                            }
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setPackage("com.whatsapp");
                            intent.putExtra(Intent.EXTRA_TEXT, whats);
                            intent.setType("text/plain");
                            startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {

                        }
                    }
                    return true;
                } else if (i == biblia.audio.espanol.R.id.face) {
                    if (analytics != null) {
                        analytics.trackEvent(context, "Chapter", "Menu", "Facebook");
                    }
                    // Facebook share dialog with the verse as the quote and a link to the app's
                    // own store listing, built from getPackageName with referrer parameters in the
                    // query.
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setQuote(fb)
                            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb" + "%26utm_term%3D"+getPackageName()))
                            .build();
                    ShareDialog dialog = new ShareDialog(this);
                    dialog.show(content);
                    return true;
                } else if (i == biblia.audio.espanol.R.id.note) {
                            // The row id is parsed to int for the note dialog; the 2 is passed as
                            // is.
                            NoteDialog.INSTANCE.show(context,Integer.parseInt(noteID),2);
                            noteDialogOpen = true;
                            return true;
                } else if (i == biblia.audio.espanol.R.id.copy) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        // Copies the "Other" share text built from book, chapter, verse number and
                        // text.
                        clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(biblia.audio.espanol.R.string.app_name), original));
                        helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.yentrasteisTambien)), "SHORT", 0);
                    }
                    return true;
                } else if (i == biblia.audio.espanol.R.id.copycom) {
                    // With no commentary on the row nothing is copied, but true is still returned.
                    if (!note.equals("")) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(biblia.audio.espanol.R.string.app_name), note));
                            helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.yentrasteisTambien)), "SHORT", 0);
                        }
                    }
                    return true;
                } else if (i == 7777) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(biblia.audio.espanol.R.string.app_name), datevalue));
                        helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.yentrasteisTambien)), "SHORT", 0);
                    }
                    return true;
                } else if (i == biblia.audio.espanol.R.id.mark) {
                    // The cast holds because getView always calls setBackgroundColor on the row;
                    // the color becomes the prior color handed to the sheet.
                    int colorv = ((ColorDrawable) verseItem.getBackground()).getColor();
                    String prior_mark = cursor.getString(cursor.getColumnIndex("mark"));
                    int libro = Integer.parseInt(cursor.getString(cursor.getColumnIndex("libro")));
                    // Mark "0" means unmarked, so the sheet opens to pick a color; any other mark
                    // is removed by setting 0 and animating the row back to the default
                    // background.
                    if (prior_mark.equals("0")) {
                        saveAndShowSheet(noteID,position,colorv,vernum, vertext, bname, Integer.parseInt(chap),libro);
                    } else {
                        bibleStore.setMark(noteID,0);
                        helper.animateBackground(context, verseItem, colorv, backgroundColor, 300, 0);
                        helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.qtraernosCambiado)), "SHORT", 3);
                    }
                    LoaderManager.getInstance(activity).restartLoader(112, null, this);
                    return true;
                } else if(i == biblia.audio.espanol.R.id.share_as_img){
                    if (analytics != null) {
                        analytics.trackEvent(context, "Chapter", "Menu", "Share with img");
                    }

                     // Book id from the "libro" column of the cursor positioned at position - 1
                     // above; parseInt throws if it is not numeric.
                     int libro = Integer.parseInt(cursor.getString(cursor.getColumnIndex("libro")));
                    Intent grafico = new Intent(context,ConformeAlmas.class);
                    grafico.putExtra("ChapQuant",bibleStore.getChapterCount(libro));
                    grafico.putExtra("v_text",vertext);
                    grafico.putExtra("b_name",bname);
                    grafico.putExtra("v_number",Integer.parseInt(vernum));
                    grafico.putExtra("c_number",Integer.parseInt(chap));
                    grafico.putExtra("b_id",libro);
                    grafico.putExtra("imgBg",helper.pickBackgroundId(context));
                    grafico.putExtra("ref","Verses");
                    grafico.putExtra("from","verse");
                    grafico.setAction(Long.toString(System.currentTimeMillis()));
                    startActivity(grafico);
                    return true;
                }

            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in an order that matters: the content view before findViewById,
     * preferences and the database before any row is built, and the adapter and overlay before the
     * first load result arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(biblia.audio.espanol.R.layout.dejaria_moises);
        context = this;
        activity = this;

        helper.setupWindow(this, getWindow());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            View view = LayoutInflater.from(this).inflate(biblia.audio.espanol.R.layout.dejaronme_considera, null);
            titleView = view.findViewById(biblia.audio.espanol.R.id.atendremosAparta);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // Updates shared static state: screen index 0 here, and below the text version that
        // getView passes to formatBookName.
        QuebrantoMuera.screenIndex = 0;
        if (analytics != null) {
            analytics.trackScreen(this,"Notes");
        }
        // titleView is only assigned when an action bar exists.
        titleView.setText(getResources().getString(listTitle()));

        prefs = this.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        fontSize = prefs.getInt("fontSize", 0);
        QuebrantoMuera.textVersion = prefs.getString("paziproferirNuestro",
                "DEFAULT");

        // Every restart in this class uses the same id 112. LoaderManager starts the loader once
        // the activity is started, after onCreate returns, so the adapter and loadingLayout built
        // below exist when onLoadFinished runs.
        LoaderManager.getInstance(this).initLoader(112, null, this);

        backgroundColor = (getResources().getColor(biblia.audio.espanol.R.color.vmandaraAgradable));
        rootView = findViewById(android.R.id.content);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when "Ver" is absent, which leaves verseToScroll at no scroll.
            verseToScroll = extras.getInt("Ver");
        }
        // The database opened here is closed in onDestroy, passing the activity's class name.
        bibleStore = BibleDatabase.getInstance(context);
        bibleStore.open();
        listView = findViewById(biblia.audio.espanol.R.id.tapagadaRespondiendo);
        // Single choice lets one row at a time stay selected.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Create relative layout with circular progress bar
        loadingLayout = new RelativeLayout(this);
        // The overlay covers the content until the first cursor arrives and is hidden in onLoadFinished.
        loadingLayout.setBackgroundColor(getResources().getColor(biblia.audio.espanol.R.color.vmandaraAgradable));
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progress.setLayoutParams(layoutParamsControl);
        progress.setIndeterminate(true);
        // The same spinner serves as the list's empty view and sits inside the overlay.
        listView.setEmptyView(progress);
        // 100 by 100 pixels, centered in the overlay.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progress, params);

        // Added last to android.R.id.content, so it draws over the activity layout.
        rootView.addView(loadingLayout);

        // Header row showing the list title; it is added as not selectable, yet it still shifts
        // every list position by one, which the context menu and the scroll position both rely on.
        TextView tView = new TextView(this);
        ListView.LayoutParams layoutParams;
        tView.setText(getResources().getString(listTitle()));
        tView.setTextSize(34);
        tView.setTextColor(getResources().getColor(biblia.audio.espanol.R.color.fmemoriaHicieron));
        tView.setPadding(helper.dpToPx(context, 15), helper.dpToPx(context,15), 0, helper.dpToPx(context,15));
        tView.setGravity(Gravity.START);

        // A fresh TextView has no layout params yet, so the else branch is what normally runs.
        layoutParams = (ListView.LayoutParams) tView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ListView.LayoutParams.MATCH_PARENT;
            layoutParams.height = ListView.LayoutParams.WRAP_CONTENT;
        } else {
            layoutParams = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT);
        }
        tView.setLayoutParams(layoutParams);
        listView.addHeaderView(tView, null, false);

        // The adapter starts with no cursor; onLoadFinished swaps one in. getView is overridden to
        // finish each row after the base class has bound columns to viewIds.
        adapter = new BibleCursorAdapter(this,
                biblia.audio.espanol.R.layout.insensatos_congregacion,
                null, columns, viewIds, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, 2){
            @Override
            public View getView(int pos, View inView, ViewGroup parent) {
                // The cursor is cached in the field so the context menu can reach
                // it. It is already positioned for this row by super.getView.
                cursor = getCursor();
                View v = super.getView(pos, inView, parent);
                viewHolder = (BibleCursorAdapter.VerseHolder) v.getTag();
                TextView verse = viewHolder.verseText,verNum = viewHolder.numberText,chapter = viewHolder.chapterText,bName = viewHolder.bookNameText,noteView= viewHolder.commentaryText, noteDate = viewHolder.userNoteText;
                ImageView options = viewHolder.optionsIcon, verse_share = viewHolder.shareIcon;

                // Verse number and chapter are read right after super.getView binds them and
                // before the chapter is rewritten as "N:", so parseInt sees plain numbers such as
                // "3" rather than "3:".
                String vernum = verNum.getText().toString();
                String vercap = chapter.getText().toString();
                String vertext = helper.formatBookName(verse.getText().toString(),QuebrantoMuera.textVersion);
                String mark = cursor.getString(cursor.getColumnIndex("mark"));
                String bis = cursor.getString(cursor.getColumnIndex("bis"));

                int verseNumber = Integer.parseInt(vernum);
                int capitulo = Integer.parseInt(vercap);
                int libro = Integer.parseInt(cursor.getString(cursor.getColumnIndex("libro")));
                // The book id is converted to the code used for the commentary and note lookups
                // below.
                int idnote = bibleStore.getBookCode(libro);
                // Both the verse text and the book name pass through formatBookName with the text
                // version read in onCreate.
                String bname = helper.formatBookName(bibleStore.getBookName(libro),QuebrantoMuera.textVersion);

                verse.setText(Html.fromHtml(vertext));
                bName.setText(bname);
                chapter.setText(String.format("%s:",vercap));

                // A mark other than "0" is a color code: getColorName maps it to a name and
                // getColorByName to a color, so the code stored for "SoftYellow" by dnabothTales
                // comes back as that color. In night mode the icons and labels on a marked row get
                // alternate colors.
                if (!mark.equals("0")) {
                    v.setBackgroundColor(helper.getColorByName(context, helper.getColorName(Integer.parseInt(mark))));
                    if (prefs.getInt("modType",AppCompatDelegate.MODE_NIGHT_NO) == AppCompatDelegate.MODE_NIGHT_YES){
                        verse_share.setColorFilter(context.getResources().getColor(biblia.audio.espanol.R.color.naholiabCiudades));
                        options.setColorFilter(context.getResources().getColor(biblia.audio.espanol.R.color.jcrucificarlePadre));
                        verNum.setTextColor(context.getResources().getColor(biblia.audio.espanol.R.color.jcrucificarlePadre));
                        chapter.setTextColor(context.getResources().getColor(biblia.audio.espanol.R.color.jcrucificarlePadre));
                        bName.setTextColor(context.getResources().getColor(biblia.audio.espanol.R.color.jcrucificarlePadre));
                    }

                } else {
                    // Unmarked rows get the default background and the default icon and label
                    // colors.
                    v.setBackgroundColor(backgroundColor);
                    verse_share.setColorFilter(context.getResources().getColor(biblia.audio.espanol.R.color.udescendiaVosotros));
                    options.setColorFilter(context.getResources().getColor(biblia.audio.espanol.R.color.fmemoriaHicieron));
                    verNum.setTextColor(context.getResources().getColor(biblia.audio.espanol.R.color.naholiabCiudades));
                    chapter.setTextColor(context.getResources().getColor(biblia.audio.espanol.R.color.naholiabCiudades));
                    bName.setTextColor(context.getResources().getColor(biblia.audio.espanol.R.color.naholiabCiudades));
                }

                // bis "1" shows the verse in italics; any other value shows it normal.
                verse.setTypeface(null, (bis.equals("1")) ? Typeface.ITALIC : (Typeface.NORMAL));

                // Commentary shows only when this resource flag is "1" and the database has a
                // comment for the verse; otherwise the view is hidden and cleared.
                if (getResources().getString(biblia.audio.espanol.R.string.epidierenJerusalem).equals("1")) {
                    String note_show = bibleStore.getComment(idnote, capitulo, verseNumber);
                    if (note_show != null) {
                        noteView.setVisibility(TextView.VISIBLE);
                        noteView.setText(Html.fromHtml(note_show));
                    } else {
                        noteView.setVisibility(TextView.GONE);
                        noteView.setText("");

                    }
                } else {
                    noteView.setVisibility(TextView.GONE);
                    noteView.setText("");
                }

                // Note line shows only when this flag is "1" and a note exists. Only the text
                // before the first "|" is shown, in quotes: "abc|def" becomes "\"abc\"".
                if (getResources().getString(biblia.audio.espanol.R.string.vprincipioFruto).equals("1")) {
                    String date = bibleStore.getNote(idnote, capitulo, verseNumber);
                    if (date != null) {
                        noteDate.setVisibility(TextView.VISIBLE);
                        noteDate.setText(String.format("\"%s\"", date.split("\\|")[0]));
                    } else {
                        noteDate.setVisibility(TextView.GONE);
                    }
                } else {
                    noteDate.setVisibility(TextView.GONE);
                }

                // Tapping the row opens the verse detail with book, chapter, verse and the book's
                // chapter count.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The last argument, 0, is passed unchanged to openVerseDetail.
                        helper.openVerseDetail(context,bname, capitulo, libro, verseNumber,bibleStore.getChapterCount(libro),0);
                    }
                });

                // The options icon opens the same context menu as a long-press.
                options.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContextMenu(v);
                    }
                });

                // The share icon posts the verse straight to the Facebook share dialog with the
                // same store link as the context menu.
                verse_share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String fb = helper.buildShareText(context,"FB",bname,vercap,vernum, vertext);

                        if (analytics != null) {
                            analytics.trackEvent(context, "Verse", "Menu", "Facebook");
                        }
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setQuote(fb)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()
                                        + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"
                                        +getPackageName()))
                                .build();
                        ShareDialog dialog = new ShareDialog(OprimiereVuestro.this);
                        dialog.show(content);
                    }
                });

                return v;
            }

        };

        // Assign adapter to listview
        listView.setAdapter(adapter);
        // Enables long-press menus on the rows, built in onCreateContextMenu.
        registerForContextMenu(listView);

        // Only marks the row as selected.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
            }
        });

        // Posted so the selection runs after the list is attached; the position counts the header,
        // so verseToScroll 5 selects cursor row 4.
        if (verseToScroll != 0) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(verseToScroll);
                }
            });
        }
    }

    /**
     * Builds the context menu for one row, hiding and retitling items based on what the row
     * displays and on the database state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(biblia.audio.espanol.R.menu.entonces_todos, menu);
        MenuItem fav = menu.findItem(biblia.audio.espanol.R.id.fav);
        MenuItem mark = menu.findItem(biblia.audio.espanol.R.id.mark);
        MenuItem whats = menu.findItem(biblia.audio.espanol.R.id.whats);
        MenuItem note = menu.findItem(biblia.audio.espanol.R.id.note);
        MenuItem copycom = menu.findItem(biblia.audio.espanol.R.id.copycom);
        MenuItem listen = menu.findItem(biblia.audio.espanol.R.id.listen);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout verseItem = (LinearLayout) info.targetView;
        BibleCursorAdapter.VerseHolder viewHolder = (BibleCursorAdapter.VerseHolder) verseItem.getTag();
        TextView noteText = viewHolder.commentaryText,
                dateText = viewHolder.userNoteText;

        String noteID = String.valueOf(info.id);
        String  textNote = String.valueOf(noteText.getText()),dateNote = String.valueOf(dateText.getText());

        // The listen item is always hidden on this screen.
        listen.setVisible(false);
        if (getResources().getString(biblia.audio.espanol.R.string.epidierenJerusalem).equals("0")) {
            copycom.setVisible(false);
        }
        // Copy-commentary is hidden when there is no commentary or when the commentary view holds
        // the same text as the copied message.
        if (textNote.equals("") || textNote.contentEquals(context.getResources().getText(biblia.audio.espanol.R.string.yentrasteisTambien))) {
            copycom.setVisible(false);
        }
        // With note display off ("0") the note item is hidden; otherwise, if the row shows a note,
        // the note item is retitled and item 7777 is added at order 9 to copy it.
        if (getResources().getString(biblia.audio.espanol.R.string.vprincipioFruto).equals("0")) {
            note.setVisible(false);
        } else {
            if (!dateNote.equals("")) {
                note.setTitle(getResources().getText(biblia.audio.espanol.R.string.eobedecerMandamiento));
                menu.add(Menu.NONE,7777,9,context.getResources().getText(biblia.audio.espanol.R.string.pprofesionJerusalem));
            }
        }

        // The messaging-app item shows only if isWhatsAppInstalled returns true.
        whats.setVisible(helper.isWhatsAppInstalled(context));
        if (bibleStore.isFavorite(noteID)) {
            fav.setTitle(getResources().getText(biblia.audio.espanol.R.string.qposeyeronApedreais));
        }
        // Same cast as in onContextItemSelected; getView always sets a plain color on the row.
        int colorv = ((ColorDrawable) verseItem.getBackground()).getColor();

        // A row with the default background gets the first title, any colored row the second.
        mark.setTitle((colorv == backgroundColor) ? getResources().getText(biblia.audio.espanol.R.string.hescribieronAnimales) : (getResources().getText(biblia.audio.espanol.R.string.ebestiasEscarnio)));
    }

    /**
     * Inflates the options menu; store and video items show only when their features are enabled,
     * and the notes item is always hidden here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(biblia.audio.espanol.R.menu.potestad_tiendas, menu);

        MenuItem notes = menu.findItem(biblia.audio.espanol.R.id.menu_notes);
        MenuItem store = menu.findItem(biblia.audio.espanol.R.id.menu_store);
        MenuItem video = menu.findItem(biblia.audio.espanol.R.id.menu_video);

        if (! helper.isFeatureEnabled(context, "str")){
            store.setVisible(false);
        }
        if (! helper.isFeatureEnabled(context, "vid")){
            video.setVisible(false);
        }

        notes.setVisible(false);

        return true;
    }

    /**
     * Tears down in order: drop the pending message, release the adapter's cursor, detach the
     * adapter, dismiss open dialogs, and close the database last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Remove pending callbacks
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        if (adapter != null) {
            // The adapter lets go of the cursor; the loader that made it closes it.
            adapter.swapCursor(null);
        }

        if (listView != null) {
            listView.setAdapter(null);
        }

        if (viewHolder != null) {
            viewHolder = null;
        }

        if (noteDialogOpen) {
            NoteDialog.INSTANCE.dismiss();
        }

        if (bottomSheet != null){
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        if (bibleStore != null) {
            // activity was set in onCreate and is still non-null here.
            bibleStore.close(activity.getClass().getSimpleName());
        }
    }

    /**
     * Stores the new intent and, when its "From" extra is non-zero, reloads the list and shows a
     * message 300 ms later.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras !=  null) {
            int from = extras.getInt("From");

            if (from != 0){
                LoaderManager.getInstance(activity).restartLoader(112, null, this);

                int msg;
                // From 1 picks the first message; any other non-zero value picks the second.
                if (from == 1){
                    msg = biblia.audio.espanol.R.string.vincensarioTorrente;
                }else{
                    msg = biblia.audio.espanol.R.string.zpadanaramPrincipales;
                }
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        helper.showMessage(context, rootView, String.valueOf(getResources().getText(msg)), "LONG", 0);
                    }
                };
                // The delay lets the reload start before the message appears; the runnable stays
                // in pendingRunnable so it can be removed.
                handler.postDelayed(pendingRunnable, 300);
            }
        }

    }

    /**
     * Handles the options menu; each item logs an event when analytics exists and opens another
     * screen, a chooser, or a feature through the helper.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        int i = item.getItemId();
        if (i == biblia.audio.espanol.R.id.menu_fav) {

            if (analytics != null) {
                analytics.trackEvent(context, "Note menu", "Click", "Favorites");
            }

            intent = new Intent(this, AborreciendoEntonces.class);
            startActivity(intent);
            return true;
        } else if (i == biblia.audio.espanol.R.id.menu_high) {

            if (analytics != null) {
                analytics.trackEvent(context, "Note menu", "Click", "Marked");
            }

            intent = new Intent(this, EncendioSantuario.class);
            startActivity(intent);
            return true;
        } else if (i == biblia.audio.espanol.R.id.menu_feedback) {

            if (analytics != null) {
                analytics.trackEvent(context, "Note menu", "Click", "Feedback");
            }

            // Email intent: message/rfc822 limits the chooser to mail apps, with the subject built
            // from a resource string and the package name.
            Intent intent1 = new Intent(Intent.ACTION_SEND);
            intent1.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(biblia.audio.espanol.R.string.asantidadTambien)});
            intent1.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(biblia.audio.espanol.R.string.econsejosMalicia) + ": " + getPackageName());
            intent1.setType("message/rfc822");
            Intent shareIntent = Intent.createChooser(intent1, getResources().getString(biblia.audio.espanol.R.string.ndesagradablePoderse));
            startActivity(shareIntent);
            return true;
        } else if (i == biblia.audio.espanol.R.id.menu_settings) {

            if (analytics != null) {
                analytics.trackEvent(context, "Note menu", "Click", "Settings");
            }

            intent = new Intent(this, JuntosPues.class);
            startActivity(intent);
            return true;
        } else if (i == biblia.audio.espanol.R.id.menu_ads) {

            if (analytics != null) {
                analytics.trackEvent(context, "Note menu", "Click", "Remove ads");
            }
            // If either resource string is empty the item does nothing but still reports the click
            // as handled.
            if (this.context.getResources().getString(biblia.audio.espanol.R.string.trestauracionTermino).equals("")
                    ||
                    this.context.getResources().getString(biblia.audio.espanol.R.string.wvalienteHicieron).equals("")) {
                return true;
            } else {

                intent = new Intent(this, EstoyHambre.class);
            }
            startActivity(intent);
            return true;
        } else if (i == biblia.audio.espanol.R.id.menu_store) {

            if (analytics != null) {
                analytics.trackEvent(context, "Note menu", "Click", "Store");
            }
            helper.openFeature(context, "str");
            return true;
        } else if (i == biblia.audio.espanol.R.id.menu_video) {

            if (analytics != null) {
                analytics.trackEvent(context, "Note menu", "Click", "Video");
            }
            helper.openFeature(context, "vid");
            return true;
        } else if (i == biblia.audio.espanol.R.id.menu_home) {

            if (analytics != null) {
                analytics.trackEvent(context, "Note menu", "Click", "Home");
            }
            intent = new Intent(this, UndecimoManos.class);
            startActivity(intent);
            return true;
        } else if (i == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Remove pending callbacks
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        if (bottomSheet != null){
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    /**
     * Turns the stored font step into a scale by string: fontSize 0 gives "1.0f", which parses to
     * 1.0, and 2 gives 1.2; Float.parseFloat accepts the trailing f.
     */
    @Override
    public void onResume() {
        super.onResume();
        String textSize = "1." + fontSize + "f";
        helper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(textSize));
        // Clears "ExtraData" each time the screen resumes.
        prefs.edit().putString("ExtraData", "").apply();

    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Returns the same CursorLoader for any id.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The rows come from the list's URI, with no projection, selection or sort order.
        return new CursorLoader(context, listUri(), null, null, null,null);
    }

    /**
     * Hides the overlay, hands the new cursor to the adapter, and shows a long message when no
     * rows came back.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        loadingLayout.setVisibility(View.INVISIBLE);
        adapter.swapCursor(data);
        if (data.getCount() == 0) {
            helper.showMessage(context, rootView, String.valueOf(getResources().getText(biblia.audio.espanol.R.string.hmaravillosasTestimonio)), "LONG", 0);
        }
    }

    /**
     * Takes the cursor away from the adapter and closes the one it held, if any.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            Cursor oldCursor = adapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    /** The rows this list shows; the favourites and highlights lists show their own. */
    protected Uri listUri() {
        // Overriding this changes what onCreateLoader queries; each restart of loader 112 reads it
        // again.
        return DataContract.getInstance().notesUri;
    }

    /**
     * Used for both the action-bar title and the list header.
     */
    protected int listTitle() {
        return biblia.audio.espanol.R.string.signoreisEspiritu;
    }

    /**
     * Handler that overrides nothing, so it only runs posted Runnables; its reference to the
     * activity is weak.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<OprimiereVuestro> activityRef;

        public ActivityHandler(OprimiereVuestro activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }
}
