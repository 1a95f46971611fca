/*
 * Robolectric tests of the verse image screen ConformeAlmas. Opened with verse extras, it shows
 * the quoted verse and its reference and opens the reader at that verse; two controls swap its
 * background. Its share controls send text alone when no app takes an image, and a content URI to
 * a JPEG when one does. On API 28 the share waits for the storage permission answer. Opened
 * without extras, or after a phone call ends while the app is running, it shows a verse from the
 * database, which assertShowsAVerseOfTheText checks by parsing the shown reference.
 */
package biblia.audio.espanol.torrentehoy;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import biblia.audio.espanol.MainMenuTest;
import biblia.audio.espanol.R;
import biblia.audio.espanol.huerfanojoacim.AppUtils;
import biblia.audio.espanol.huerfanojoacim.BibleDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The verse image screen: its verse, background, share controls, reader link and web banner. */
@RunWith(RobolectricTestRunner.class)
public class VerseImageTest {
    /**
     * The verse text passed in the extras; the checks look for it as shown or inside shared text.
     */
    private static final String TEXT = "Porque de tal manera amó Dios al mundo";
    private Application app;

    @After
    public void destroyScreens() {
        MainMenuTest.destroyScreens();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Several passes let work posted during set-up, such as loading the background and the
        // banner, finish.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity open(Intent intent) {
        Activity a = MainMenuTest.build(ConformeAlmas.class, intent).setup().get();
        idle();
        return a;
    }

    private Activity openVerse() {
        // b_name, c_number and v_number build the reference "Juan 3:16"; b_id and ChapQuant are
        // passed on to the reader.
        return open(new Intent(app, ConformeAlmas.class).putExtra("v_text", TEXT).putExtra("b_name", "Juan")
                .putExtra("v_number", 16).putExtra("c_number", 3).putExtra("b_id", 43)
                .putExtra("ChapQuant", 21).putExtra("imgBg", 2).putExtra("from", "verse"));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Taps a control and returns the share intent inside the chooser it starts.
    private Intent share(Activity a, int id) {
        a.findViewById(id).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Every share, whatever its target, carries both the verse and its reference.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(TEXT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Juan 3:16"));
        return send;
    }

    @Test
    public void showsTheVerseAndOpensTheReaderThere() {
        Activity a = openVerse();
        // The verse is shown between double quotes, and the reference is formed from the name,
        // chapter and verse extras.
        assertEquals("\"" + TEXT + "\"", text(a, R.id.vverdadMujeres));
        assertEquals("Juan 3:16", text(a, R.id.sdijeronleGozareis));

        a.findViewById(R.id.vverdadMujeres).performClick();
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(CuernosCentinela.class.getName(), reader.getComponent().getClassName());
        assertEquals(43, reader.getIntExtra("Book", 0));
        assertEquals(3, reader.getIntExtra("Chap", 0));
        // The reader gets the verse number as Ver, so it can open at verse 16 of chapter 3.
        assertEquals(16, reader.getIntExtra("Ver", 0));
        assertEquals(21, reader.getIntExtra("ChapQuant", 0));
    }

    @Test
    public void backgroundControlSwapsTheBackground() {
        Activity a = openVerse();
        View root = a.findViewById(R.id.whermanosHacia);
        for (int id : new int[]{R.id.oalgunosVino, R.id.ljehaleleelCamino}) {
            Drawable before = root.getBackground();
            a.findViewById(id).performClick();
            // assertNotSame shows that a new drawable object was set, not just that the old one
            // was modified.
            assertNotSame(before, root.getBackground());
            int res = shadowOf(root.getBackground()).getCreatedFromResId();
            // Whichever control is used, the new background is one of the four verse_bg drawables.
            assertTrue(res == R.drawable.verse_bg_1 || res == R.drawable.verse_bg_2
                    || res == R.drawable.verse_bg_3 || res == R.drawable.verse_bg_4);
        }
        // Opened with a verse, the verse stays.
        assertEquals("Juan 3:16", text(a, R.id.sdijeronleGozareis));
    }

    @Test
    public void shareControlsSendTheVerseAndItsImage() throws Exception {
        Activity a = openVerse();
        // With no app to take an image, only the text goes.
        Intent textOnly = share(a, R.id.fpuebloTraemela);
        // No activity is registered for ACTION_SEND with image/jpeg, so the share falls back to
        // plain text without EXTRA_STREAM.
        assertEquals("text/plain", textOnly.getType());
        assertNull(textOnly.getParcelableExtra(Intent.EXTRA_STREAM));

        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName sharer = new ComponentName("org.example.share", "org.example.share.Send");
        pm.addActivityIfNotPresent(sharer);
        // The filter matches what the image share sends: ACTION_SEND, the default category and
        // type image/jpeg.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/jpeg");
        pm.addIntentFilterForActivity(sharer, filter);
        for (int id : new int[]{R.id.jmaravillandoHicieron, R.id.xcaballeriaSolemnidad,
                R.id.ksoploAlborota, R.id.ynuestraProposicion}) {
            Intent send = share(a, id);
            assertEquals("image/jpeg", send.getType());
            Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertNotNull(image);
            // The image goes out as a content URI, so the receiving app needs no file path.
            assertEquals("content", image.getScheme());
        }

        // WhatsApp installed: the WhatsApp control goes to it alone.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Share");
        pm.addActivityIfNotPresent(whatsapp);
        // The com.whatsapp activity gets the same image filter, so the control that targets it can
        // find it.
        pm.addIntentFilterForActivity(whatsapp, filter);
        assertEquals("com.whatsapp", share(a, R.id.dtardePrincipes).getPackage());
    }

    @Test
    public void onApi28TheShareWaitsForTheStorageAnswerAndGoesToTheChosenTarget() {
        Activity a = openVerse();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static, so it is forced to P (API 28) through reflection and restored in the
        // finally block to keep other tests unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Share");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(whatsapp);
            a.findViewById(R.id.xcaballeriaSolemnidad).performClick();
            // The permission request shows up as a started activity with
            // ACTION_REQUEST_PERMISSIONS; the null check that follows shows no share starts before
            // the answer.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
            assertNull(shadowOf(app).getNextStartedActivity());
            ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
            // Request code 14 must be the code passed back to onRequestPermissionsResult.
            assertEquals(14, asked.requestCode);
            // Refused: the share goes on to WhatsApp, once, and does not ask again.
            a.onRequestPermissionsResult(14, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals("com.whatsapp", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
            // The second null check shows that the share starts once and that no second permission
            // request follows.
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void withoutExtrasShowsAVerseOfTheText() {
        // With no extras, the screen still picks a verse, which must match the database.
        assertShowsAVerseOfTheText(open(new Intent(app, ConformeAlmas.class)));
    }

    private void phone(String state) {
        // The broadcast carries the new call state in EXTRA_STATE, and the idling lets the
        // receiver handle it.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void endedCallOpensAVerseOfTheTextAndBackEndsTheRun() {
        AppUtils utils = AppUtils.INSTANCE;
        // An idle state while the app is not marked running starts nothing.
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(shadowOf(app).getNextStartedActivity());
        utils.setRunning(app, true);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // Ringing and off-hook states start nothing; only the idle state after them does.
        assertNull(shadowOf(app).getNextStartedActivity());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(ConformeAlmas.class.getName(), call.getComponent().getClassName());
        assertEquals("call", call.getStringExtra("from"));
        // The intent has FLAG_ACTIVITY_NEW_TASK, since it is started from outside an activity.
        assertTrue((call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Activity a = open(call);
        assertShowsAVerseOfTheText(a);
        // The reader opens with the chapter count of the verse's book.
        a.findViewById(R.id.vverdadMujeres).performClick();
        Intent reader = shadowOf(app).getNextStartedActivity();
        // The reader's ChapQuant equals the database chapter count of the verse's book, and the
        // next line checks that this count is positive.
        assertEquals(BibleDatabase.getInstance(app).getChapterCount(reader.getIntExtra("Book", 0)), reader.getIntExtra("ChapQuant", 0));
        assertTrue(reader.getIntExtra("ChapQuant", 0) > 0);
        a.onBackPressed();
        // Back from the screen opened after a call clears the running flag and closes the screen.
        assertFalse(utils.isAppActive(app));
        assertTrue(a.isFinishing());
    }

    private void assertShowsAVerseOfTheText(Activity a) {
        String reference = text(a, R.id.sdijeronleGozareis);
        String verse = text(a, R.id.vverdadMujeres);
        BibleDatabase db = BibleDatabase.getInstance(app);
        int book = 0;
        // The book id is the first of 1 to 66 whose name plus a space begins the reference; the
        // trailing space keeps a name from matching a longer name that starts with it.
        for (int id = 1; id <= 66 && book == 0; id++) {
            if (reference.startsWith(db.getBookName(id) + " ")) book = id;
        }
        // The last space-separated token is split on the colon: "Juan 3:16" gives {"3", "16"}, so
        // chapter 3 is loaded and verse "16" is looked for. lastIndexOf keeps book names with
        // spaces working.
        String[] cv = reference.substring(reference.lastIndexOf(' ') + 1).split(":");
        android.database.Cursor c = db.getChapter(book, Integer.parseInt(cv[0]));
        String expected = null;
        while (c.moveToNext()) {
            // Rows are matched on the numero column as text, and the texto of the matching row
            // becomes the expected verse.
            if (c.getString(c.getColumnIndex("numero")).equals(cv[1])) expected = c.getString(c.getColumnIndex("texto"));
        }
        c.close();
        // The shown verse must be that text between double quotes.
        assertEquals("\"" + expected + "\"", verse);
    }

    @Test
    public void adChainEndsInTheWebBanner() {
        Activity a = openVerse();
        WebView web = a.findViewById(R.id.pjeremiasPueblo);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The banner URL is the string resource iescribasCometio followed by the banner page path.
        assertEquals(a.getString(R.string.iescribasCometio) + "a/biblia.audio.espanol.banner.html",
                shadowOf(web).getLastLoadedUrl());
    }
}
