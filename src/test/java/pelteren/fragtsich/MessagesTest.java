package pelteren.fragtsich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;

import stubs.GooglePlayStandIn;

public class MessagesTest extends AppTest {

    /**
     * Builds, creates and resumes a detail screen for one stored message. The long id is narrowed
     * to int because the extra is read back with getIntExtra, so an id above Integer.MAX_VALUE
     * would wrap.
     */
    message_detail detail(long id) {
        return Robolectric.buildActivity(message_detail.class, new Intent(app, message_detail.class).putExtra("messageId", (int) id)).setup().get();
    }

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView.
     */
    String text(message_detail activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void overviewListsNewestFirstRefreshesAndOpensTheDetail() throws Exception {
        register();
        store("Brand", "2026-12-17 08:00", "50.1", "8.6");
        // Only this id is kept. It belongs to the message that the later store below pushes into
        // row 1, which is the row the test clicks.
        long newest = store("Hilfeleistung", "2026-12-18 09:30", "50.2", "8.7");
        // Notification-policy access is granted before MainActivity is built, as in the push test
        // that also opens the overview.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TableRow first = (TableRow) AktivityEinsatzuebersicht.table_layout.getChildAt(0);
        // The first cell is expected to put the keyword above the two location lines that store()
        // fills in. The second cell holds the timestamp as stored.
        assertEquals("Hilfeleistung\nHauptstraße 1\nPelteren", ((TextView) first.getChildAt(0)).getText().toString());
        assertEquals("2026-12-18 09:30", ((TextView) first.getChildAt(1)).getText().toString());

        store("Unwetter", "2026-12-18 10:00", "50.3", "8.8");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_layout);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling onRefresh
        // on it runs the app's refresh without simulating a swipe, but it throws
        // NoSuchFieldException if the library renames the field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Three rows show that the message stored after the first layout was loaded by the
        // refresh.
        assertEquals(3, AktivityEinsatzuebersicht.table_layout.getChildCount());

        ((TableRow) AktivityEinsatzuebersicht.table_layout.getChildAt(1)).getChildAt(1).performClick();
        // Robolectric records activity starts instead of running them, so the next recorded intent
        // is the one the click produced.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(message_detail.class.getName(), opened.getComponent().getClassName());
        assertEquals(newest, opened.getIntExtra("messageId", 0));
    }

    @Test
    public void detailShowsTheMessageInTheChosenLayout() {
        long id = store("Brand", "2026-12-18 09:30", "50.1", "8.6");
        message_detail activity = detail(id);
        // The title is expected as the keyword followed by the keyword detail from store() in
        // parentheses.
        assertEquals("Brand (B3)", text(activity, R.id.message_detail_title));
        assertEquals("Hauptstraße 1\nPelteren\nScheune", text(activity, R.id.message_detail_content));
        assertEquals("2026-12-18 09:30", text(activity, R.id.message_detail_timestamp));
        assertEquals("Zufahrt über Hof", text(activity, R.id.message_detail_bemerkung));
        assertEquals("O-17", text(activity, R.id.message_detail_opject_id));
        // The stored comma-separated list is expected with a line break after each comma.
        assertEquals("HLF,\nDLK", text(activity, R.id.message_detail_einsatzmittel));
        // A detail screen with no "messageId" extra is expected to show this same message, which
        // is the only one stored.
        assertEquals("Brand (B3)", text(Robolectric.buildActivity(message_detail.class).setup().get(), R.id.message_detail_title));
        // The normal size is read before car_mode is set, because the layout is chosen when a
        // screen is built.
        float normal = ((TextView) activity.findViewById(R.id.message_detail_title)).getTextSize();

        // apply() updates the in-memory preferences at once, so the detail built on the next line
        // already sees car_mode as true.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("car_mode", true).apply();
        float car = ((TextView) detail(id).findViewById(R.id.message_detail_title)).getTextSize();
        // Only a larger size is checked, not a particular value.
        assertTrue(car > normal);
    }

    @Test
    public void responseButtonsAndWebInfoReachTheServer() throws Exception {
        register();
        message_detail activity = detail(store("Brand", "2026-12-18 09:30", "50.1", "8.6"));
        // Both responses are checked with contains, so their order on the server does not matter.
        // Each entry is PHONE, the response name and a trailing space.
        activity.findViewById(R.id.button_set_komme_nicht).performClick();
        activity.findViewById(R.id.button_komme_10_min).performClick();
        // Neither response is asserted until the server holds both.
        until(() -> server.rueckmeldungen.size() == 2);
        assertTrue(server.rueckmeldungen.contains(PHONE + ": KOMME_NICHT "));
        assertTrue(server.rueckmeldungen.contains(PHONE + ": 10_MIN "));

        activity.findViewById(R.id.button_open_web_einsatz).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        // The expected address is the server url plus the einsatz page, with the message's token
        // as the t parameter.
        assertEquals(Uri.parse(server.url() + "einsatz.php?t=E-Brand"), web.getData());
    }

    @Test
    public void mapButtonWithoutMapAppShowsThePositionOnTheMapScreen() {
        long id = store("Brand", "2026-12-18 09:30", "50.25", "8.5");
        message_detail activity = detail(id);
        // With activity checking on, starting an intent that no activity resolves throws. With no
        // map app installed, the button is expected to fall back to einsatz_detail_googlemaps.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.button_launchMap).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(einsatz_detail_googlemaps.class.getName(), map.getComponent().getClassName());

        // The screen gets the button's own intent, so it sees the same extras the detail passed.
        einsatz_detail_googlemaps screen = Robolectric.buildActivity(einsatz_detail_googlemaps.class, map).setup().get();
        // Runs the tasks that the map screen posted to the main looper before mMap is read.
        shadowOf(Looper.getMainLooper()).idle();
        // mMap's shadow is the GooglePlayStandIn.Map, which records the markers and the camera
        // that the screen set.
        GooglePlayStandIn.Map recorded = Shadow.extract(screen.mMap);
        assertEquals(50.25, recorded.markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(8.5, recorded.markers.get(0).getPosition().longitude, 1e-6);
        // The camera is expected to be centred on the first marker, at zoom 16.
        assertEquals(recorded.markers.get(0).getPosition(), recorded.camera.target);
        assertEquals(16f, recorded.camera.zoom, 0);
    }
}
