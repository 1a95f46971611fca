/*
 * Posts the daily verse notification or refreshes update state, depending on the broadcast's
 * action string. For action "1" it reads one verse row from BibleDatabase and stores it in
 * preferences under "dailyVerse". It then builds an intent for ConformeAlmas that carries the
 * verse, and posts a custom-layout notification whose tap opens that screen. For action "2" it
 * only calls AppUtils.setLastUpdate, and any other action does nothing beyond the readiness check.
 * The database is opened before the query and closed at the end of the action "1" branch.
 */
package biblia.audio.espanol.moisessuccoth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import biblia.audio.espanol.QuebrantoMuera;
import biblia.audio.espanol.R;
import biblia.audio.espanol.huerfanojoacim.AppUtils;
import biblia.audio.espanol.huerfanojoacim.BibleDatabase;
import biblia.audio.espanol.huerfanojoacim.TambienDegollaron;
import biblia.audio.espanol.torrentehoy.ConformeAlmas;

import java.util.ArrayList;

public class PuedoGrande extends BroadcastReceiver {

    /**
     * Expanded notification view, assigned only on API 21 and later. It is attached only under
     * those same version checks, so older devices never use it.
     */
    private RemoteViews remoteViews;

    public PuedoGrande() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils helper;
        String action = intent.getAction();

        if (action == null || action.equals(""))
            return;

        helper = AppUtils.INSTANCE;
        // When AppUtils reports not ready, the last-update call runs here, so for action "2" it
        // can run twice in one broadcast.
        if (!helper.isReady(context))
            helper.setLastUpdate(QuebrantoMuera.getInstance());

        if (action.equals("1")) {
            int verseNumber;
            int chapterNumber;
            int bookId;
            int bg;
            int chapQuant;
            // A fixed id, so each new daily verse replaces any earlier one still shown instead of
            // stacking.
            int notifyId = 3010;

            String verseText;
            String infoText;
            String bookName;
            String channelName;
            BibleDatabase mDbHelper = BibleDatabase.getInstance(context);
            mDbHelper.open();
            ArrayList<String> sqldata = mDbHelper.getDailyVerseInfo();

            channelName = context.getResources().getString(R.string.vdeclareApostoles);
            // With no row, no notification is posted, but the database is still closed below.
            if (sqldata.size() > 0) {
                // Row layout as read here: index 0 verse number, 1 book id, 2 chapter number, 3
                // book name, 4 verse text. The three numeric fields go through Integer.parseInt.
                verseText = sqldata.get(4);
                bookName = sqldata.get(3);
                verseNumber = Integer.parseInt(sqldata.get(0));
                chapterNumber = Integer.parseInt(sqldata.get(2));
                bookId = Integer.parseInt(sqldata.get(1));
                chapQuant = mDbHelper.getChapterCount(bookId);
                // E.g. book name "Name", chapter 3, verse 16 and text T give: Name 3:16 "T".
                infoText = bookName + " " + chapterNumber + ":" + verseNumber + " \"" + verseText + "\"";
                bg = helper.pickBackgroundId(context);

                SharedPreferences prefs = helper.getPreferences(context, getClass().getSimpleName());
                // Eight pipe-separated fields in this order: id, name from getBookName, chapter,
                // verse, background id, chapter count, row book name, verse text.
                prefs.edit().putString("dailyVerse", bookId + "|" + mDbHelper.getBookName(bookId) + "|" + chapterNumber + "|" + verseNumber + "|" + bg + "|" + chapQuant + "|" + bookName + "|" + verseText).apply();

                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Intent showVerse = new Intent(context, ConformeAlmas.class);
                showVerse.putExtra("ChapQuant", chapQuant);
                showVerse.putExtra("v_text", verseText);
                showVerse.putExtra("b_name", bookName);
                showVerse.putExtra("v_number", verseNumber);
                showVerse.putExtra("c_number", chapterNumber);
                showVerse.putExtra("b_id", bookId);
                showVerse.putExtra("imgBg", bg);
                showVerse.putExtra("from", "daily");
                // A unique action per call makes this intent differ from earlier ones under
                // Intent.filterEquals, so the PendingIntent below carries the new extras instead
                // of matching an old one.
                showVerse.setAction(Long.toString(System.currentTimeMillis()));

                Intent notificationIntent = new Intent(context, TambienDegollaron.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                notificationIntent.putExtra("Daily", 1);

                // The request code is the current time truncated to int. With FLAG_ONE_SHOT, the
                // intent can fire only once; FLAG_IMMUTABLE is required from API 31 on.
                @SuppressWarnings("deprecation") PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), showVerse, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                @SuppressWarnings("deprecation") PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                // Defaults for pre-Lollipop devices; API 21 and later switch to another icon and
                // layout and also build the expanded view.
                int iconRes = R.drawable.ic_launcher;
                int layoutRes = R.layout.pais_combaten;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    remoteViews = new RemoteViews(context.getPackageName(), R.layout.viviran_posible);
                    remoteViews.setTextViewText(R.id.yciudadLevantaron, "\"" + verseText + "\"");
                    remoteViews.setTextViewText(R.id.sdijeronleGozareis, bookName + " " + chapterNumber + ":" + verseNumber);
                    remoteViews.setImageViewBitmap(R.id.whermanosHacia, helper.toBitmap(helper.loadImage(context, bg)));
                    iconRes = R.drawable.cerca_tomola;
                    layoutRes = R.layout.llamarte_mantos;
                }
                RemoteViews normalNotification = new RemoteViews(context.getPackageName(), layoutRes);
                // The collapsed view appends " (+)" to the verse text, unlike the expanded view.
                normalNotification.setTextViewText(R.id.yciudadLevantaron, "\"" + verseText + "\"" + " (+)");
                normalNotification.setTextViewText(R.id.sdijeronleGozareis, bookName + " " + chapterNumber + ":" + verseNumber);
                normalNotification.setImageViewBitmap(R.id.whermanosHacia, helper.toBitmap(helper.loadImage(context, bg)));


                Notification.Builder builder = new Notification.Builder(context)
                        .setSmallIcon(iconRes).setContentTitle(context.getResources().getString(R.string.kmaravillasEntonces))
                        .setContentText(infoText).setAutoCancel(true)
                        .setContent(normalNotification)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setSound(sound);
                // From API 24 the expanded view is attached through the builder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    builder.setCustomBigContentView(remoteViews);
                builder.setContentIntent(contentIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel id is the resource string and its visible name is the package
                    // name. Creating a channel that already exists does not reset its importance,
                    // so this can run on every notification.
                    NotificationChannel mChannel = new NotificationChannel(
                            channelName, context.getPackageName(), NotificationManager.IMPORTANCE_HIGH);
                    if (notificationManager != null)
                        notificationManager.createNotificationChannel(mChannel);
                    builder.setChannelId(channelName);
                }

                Notification notification = builder.build();

                // API 21 to 23 get the expanded view through the field after build().
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    notification.bigContentView = remoteViews;
                if (notificationManager != null) {
                    notificationManager.notify(notifyId, notification);

                }
            }

            // The tag passed is the simple class name of the receiving context, not of this
            // receiver.
            mDbHelper.close(context.getClass().getSimpleName());

        } else if (action.equals("2")) {
            // Action "2" only records the update, with no database access and no notification.
            helper.setLastUpdate(QuebrantoMuera.getInstance());
        }
    }


}
