/*
 * Every subclass test is set up the same way. Before it, an AlarmServer starts on a free port, and
 * its URL is stored as the server preference that api_funktions reads; after it, the server stops
 * and FirebaseApp instances are cleared. The helpers put the app into a state: register makes a
 * known member, store a saved alarm and push a received message, while until waits for what worker
 * threads do.
 */
package pelteren.fragtsich;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.AlarmServer;

/**
 * Each test runs the app against the server stand-in, started on a free port, that the app's
 * server setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String PHONE = "+4915112345678";
    AlarmServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new AlarmServer(0, Paths.get("stubs/alarmserver.properties"));
        // apply updates the in-memory preferences at once, so the app reads the server's URL even
        // before the write reaches disk.
        app.getSharedPreferences("_", Context.MODE_PRIVATE).edit().putString(api_funktions.SERVER, server.url()).apply();
    }

    @After
    public void stopServer() {
        server.stop();
        FirebaseApp.clearInstancesForTest();
    }

    /** A member of Dienststelle 1 whom the server knows, as after a registration. */
    void register() {
        // The app keeps the phone number under "phone" and its push token under "fb". The server's
        // member entry carries the same old token, so app and server start in agreement.
        app.getSharedPreferences("_", Context.MODE_PRIVATE).edit().putString("phone", PHONE).putString("fb", "token-alt").apply();
        server.mitglieder.put(PHONE, new AlarmServer.Mitglied("1", "token-alt"));
    }

    /** Runs the main looper until the app's worker threads have brought about the condition. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // This runs at most 500 rounds of idling the main looper and sleeping 10 ms, about five
        // seconds plus idle time. A final idle runs work posted in the last round, and the
        // assertion then fails the test if the condition is still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    long store(String schlagwort, String timestamp, String gps_x, String gps_y) {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("schlagwort", schlagwort);
        values.put("stichwort", "B3");
        values.put("strasse", "Hauptstraße 1");
        values.put("ort", "Pelteren");
        values.put("objekt", "Scheune");
        values.put("bemerkung", "Zufahrt über Hof");
        values.put("einsatzmittel", "HLF,DLK");
        values.put("objekt_id", "O-17");
        values.put("gps_x", gps_x);
        values.put("gps_y", gps_y);
        values.put("einsatz_token", "E-" + schlagwort);
        SQLController sql = new SQLController(app).open();
        sql.insert("messages", values);
        // max(_id) reads back the key of the row just inserted.
        Cursor cursor = sql.select("SELECT max(_id) FROM messages");
        cursor.moveToFirst();
        long id = cursor.getLong(0);
        sql.close();
        return id;
    }

    /** Delivers a push as the push service does, on a worker thread; keysAndValues alternate. */
    MyGcmListenerService push(String... keysAndValues) throws InterruptedException {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The delivery thread is joined before the main looper is idled, so whatever the service
        // posted to the main thread has run by the time push returns.
        MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class).create().get();
        Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage(bundle)));
        delivery.start();
        delivery.join();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }
}
