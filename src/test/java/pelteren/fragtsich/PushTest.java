package pelteren.fragtsich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

public class PushTest extends AppTest {

    /**
     * Set anew before each test by allowOverlays.
     */
    NotificationManager notifications;

    @Before
    public void allowOverlays() {
        notifications = app.getSystemService(NotificationManager.class);
        ShadowSettings.setCanDrawOverlays(true);
        // With both settings on, the tests below expect a full Einsatz push to start both
        // HeadService and HeadService_Counter.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showToast", true).putBoolean("showToastCounter", true).apply();
    }

    /**
     * Sends a full Einsatz payload. Any extra key, value pairs are appended after the fixed ones.
     */
    void einsatz(String... more) throws InterruptedException {
        // awf_unixtime is 90 seconds before now. That is why the counter overlay is expected to
        // read 01:30 to 01:39 while the test waits for it.
        String[] keys = {"awf_type", "Einsatz", "awf_message_id", "M-1", "awf_unixtime", String.valueOf(System.currentTimeMillis() / 1000 - 90),
                "awf_timestamp", "18.12.2026 09:30", "awf_schlagwort", "Brand", "awf_stichwort", "B3", "awf_strasse", "Hauptstraße 1",
                "awf_ort", "Pelteren", "awf_objekt", "Scheune", "awf_bemerkung", "Zufahrt über Hof", "awf_gps_x", "50.1", "awf_gps_y", "8.6",
                "awf_einsatzmittel", "HLF,DLK", "awf_objektplan_id", "O-17", "awf_einsatz_token", "E-42", "awf_alarmton", "sirenenton_1"};
        String[] all = new String[keys.length + more.length];
        System.arraycopy(keys, 0, all, 0, keys.length);
        System.arraycopy(more, 0, all, keys.length, more.length);
        push(all);
    }

    /** The overlay service that the push started, created and started as Android would. */
    <T extends Service> T overlay(Class<T> type) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(type, started).create().startCommand(0, 1).get();
    }

    /**
     * Robolectric's window manager shadow keeps every view added to it; tests read this list to
     * see overlays.
     */
    List<View> views() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    /**
     * Returns the newest window. Throws IndexOutOfBoundsException when no overlay is shown.
     */
    View shown() {
        return views().get(views().size() - 1);
    }

    @Test
    public void einsatzIsStoredNotifiedShownAndAcknowledged() throws Exception {
        einsatz();
        // The payload fields are expected in the matching columns of one row. A missing column
        // makes getColumnIndex return -1 and getString fail.
        Cursor row = new SQLController(app).open().select("SELECT * FROM messages");
        assertTrue(row.moveToFirst());
        assertEquals("Brand", row.getString(row.getColumnIndex("schlagwort")));
        assertEquals("O-17", row.getString(row.getColumnIndex("objekt_id")));
        assertEquals("E-42", row.getString(row.getColumnIndex("einsatz_token")));
        assertEquals("HLF,DLK", row.getString(row.getColumnIndex("einsatzmittel")));

        // The first notification is expected on the alarm channel, with the keyword as its text.
        Notification alarm = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("fw_alarm.sirene_laut_0", alarm.getChannelId());
        assertEquals("ALARM", shadowOf(alarm).getContentTitle());
        assertEquals("Brand", shadowOf(alarm).getContentText());

        overlay(HeadService.class);
        // The overlay text is expected to stack the keyword with its detail in parentheses, then
        // the object, street and place.
        assertEquals("Brand (B3)\nScheune\nHauptstraße 1\nPelteren", ((TextView) shown().findViewById(R.id.toastText)).getText().toString());
        // The 5-minute button exists outside car mode; the car-mode test expects it to be absent.
        assertNotNull(shown().findViewById(R.id._5_min));
        overlay(HeadService_Counter.class);
        // 90 seconds after awf_unixtime plus the time spent waiting gives texts such as 01:30 or
        // 01:37, which the regex accepts.
        until(() -> ((Button) shown().findViewById(R.id.exit)).getText().toString().matches("01:3\\d"));
        // The acknowledgement is expected under the payload's message id.
        until(() -> server.quittungen.contains("M-1"));
    }

    @Test
    public void unreadablePushIsReportedAndStillAcknowledged() throws Exception {
        // This payload has only three keys. The app is expected to send one report starting with
        // NumberFormatException, still acknowledge M-2 and store no row.
        push("awf_type", "Einsatz", "awf_message_id", "M-2", "awf_schlagwort", "Brand");
        until(() -> server.fehlerberichte.size() == 1 && server.quittungen.contains("M-2"));
        assertTrue(server.fehlerberichte.get(0).startsWith("java.lang.NumberFormatException"));
        assertEquals(0, new SQLController(app).open().select("SELECT * FROM messages").getCount());
    }

    @Test
    public void uebungNotificationOpensTheExercisePage() throws Exception {
        // The notification's tap intent is expected to open the exercise page, with the token U-7
        // as the t parameter.
        push("awf_type", "Uebung", "awf_schlagwort", "Übungsalarm", "awf_einsatz_token", "U-7");
        Notification uebung = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Übung", shadowOf(uebung).getContentTitle());
        assertEquals(MyGcmListenerService.ANDROID_CHANNEL_ID_Uebung, uebung.getChannelId());
        assertEquals("https://www.alarm-portal.example/?a=u&t=U-7", shadowOf(uebung.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void loeschenDeletesAllMessages() throws Exception {
        store("Brand", "2026-12-18 09:30", "50.1", "8.6");
        // A Loeschen push is expected to remove the message stored above, post a notice and show a
        // toast.
        push("awf_type", "Loeschen");
        assertEquals(0, new SQLController(app).open().select("SELECT * FROM messages").getCount());
        assertEquals("Alle Einsätze wurden automatisiert vom System gelöscht", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        assertTrue(ShadowToast.showedToast("Alle Einsätze gelöscht"));
    }

    @Test
    public void pushWithNotificationBlockGetsThePlainNotice() throws Exception {
        // The Firebase gcm.n.* keys mark a payload with a notification block. Even though awf_type
        // is Einsatz, only a plain notice on the Uebung channel is expected and no row is stored.
        push("gcm.n.e", "1", "gcm.n.title", "Hinweis", "awf_type", "Einsatz");
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Zusatzalarmierung", shadowOf(notice).getContentTitle());
        assertEquals(MyGcmListenerService.ANDROID_CHANNEL_ID_Uebung, notice.getChannelId());
        assertEquals(0, new SQLController(app).open().select("SELECT * FROM messages").getCount());
    }

    @Test
    public void openOverviewLearnsOfANewEinsatz() throws Exception {
        register();
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The overview is open and empty before the push, so the row that appears must come from
        // the push reaching the running screen.
        assertEquals(0, AktivityEinsatzuebersicht.table_layout.getChildCount());
        einsatz();
        assertEquals(1, AktivityEinsatzuebersicht.table_layout.getChildCount());
        assertTrue(ShadowToast.showedToast("Neuen Einsatz eingetragen"));
        // recreate destroys and rebuilds MainActivity. The second push must reach the rebuilt
        // screen, which is expected to show both rows.
        main.recreate();
        einsatz();
        assertEquals(2, AktivityEinsatzuebersicht.table_layout.getChildCount());
    }

    @Test
    public void overlayButtonsRespondAndClose() throws Exception {
        register();
        einsatz();
        HeadService head = overlay(HeadService.class);
        View view = shown();
        // The info button is expected to open the einsatz page for the payload's token.
        view.findViewById(R.id._info).performClick();
        assertEquals(server.url() + "einsatz.php?t=E-42", shadowOf(app).getNextStartedActivity().getDataString());
        view.findViewById(R.id.toastdetail).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(message_detail.class.getName(), detail.getComponent().getClassName());
        // The detail is expected to be asked for message -1, not for the id of the stored row, and
        // HeadService is stopped after it.
        assertEquals(-1, detail.getIntExtra("messageId", 0));
        assertEquals(HeadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // This response is expected on the server, and HeadService is expected to stop again.
        view.findViewById(R.id.von_der_arbeit).performClick();
        until(() -> server.rueckmeldungen.contains(PHONE + ": VON_DER_ARBEIT "));
        assertEquals(HeadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The drag moves 50 px right and 30 px down from the down point. The window's params are
        // then expected at x 50 and y 130.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 130, 0));
        assertEquals(50, head.params.x);
        assertEquals(130, head.params.y);
    }

    @Test
    public void carModeOverlayStartsTheRoute() throws Exception {
        // In car mode the overlay is expected to drop the 5-minute button. Its route button opens
        // a geo URI built from awf_gps_x and awf_gps_y.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("car_mode", true).apply();
        einsatz();
        overlay(HeadService.class);
        assertEquals(null, shown().findViewById(R.id._5_min));
        shown().findViewById(R.id.startRoute).performClick();
        assertEquals("geo:50.1,8.6?q=50.1,8.6", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void overlaysStartedAgainReplaceTheirViews() throws Exception {
        einsatz();
        for (Class<? extends Service> type : List.of(HeadService.class, HeadService_Counter.class)) {
            // The second startCommand, with start id 2, must replace the window rather than add
            // one, so one view is expected. destroy must remove it. The services are taken from
            // the start records in the order the push made them.
            ServiceController<? extends Service> overlay = Robolectric.buildService(type, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).startCommand(0, 2);
            assertEquals(1, views().size());
            overlay.destroy();
            assertEquals(0, views().size());
        }
    }

    @Test
    public void counterClosesAfterFiveTaps() throws Exception {
        // Two alarms in a row check that a second counter still closes after the first one was
        // destroyed.
        for (int alarm = 1; alarm <= 2; alarm++) {
            einsatz();
            // Drops HeadService's start record so that overlay() finds the counter's start next.
            shadowOf(app).getNextStartedService();
            HeadService_Counter counter = overlay(HeadService_Counter.class);
            Button exit = shown().findViewById(R.id.exit);
            // Before each of the five taps, no stop has been recorded yet; after the fifth tap,
            // the counter must ask to stop itself.
            for (int i = 0; i < 5; i++) {
                assertEquals(null, shadowOf(app).getNextStoppedService());
                exit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
            }
            assertEquals(HeadService_Counter.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            // The stop is only recorded, not carried out, so onDestroy is called directly to clean
            // up before the next alarm.
            counter.onDestroy();
        }
    }
}
