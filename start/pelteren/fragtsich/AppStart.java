package pelteren.fragtsich;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Properties;

import stubs.AlarmServer;

/**
 * Starts the app on this machine, with Robolectric as its host, against the server stand-in; it is
 * not a test and asserts nothing. It does what Android and the user would do:
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [options]
 * -Dpassword=.. -Demail=.. or -Dcode=..: typed into the registration screen and sent.
 * -Dsettings=showToast,showToastCounter: settings the user switches on.
 * -Dpush=start/einsatz.push: a push payload (key=value lines) delivered as the push service does,
 * on a worker thread, with the overlay permission granted.
 * After each step it prints the screen's texts, the toasts, the notifications and the overlays.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Back stack of screens; peek() is the screen in front and pop() removes it.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Number of toasts already printed. The shadow's toast list only grows, so each show() prints
     * just the new ones.
     */
    private int toasts_seen = 0;

    @Test
    public void run() throws Exception {
        AlarmServer server = new AlarmServer(0, Paths.get("stubs/alarmserver.properties"));
        app.getSharedPreferences("_", Context.MODE_PRIVATE).edit().putString(api_funktions.SERVER, server.url()).apply();
        // With the property unset, "" splits into one empty key, which the check below skips.
        for (String key : System.getProperty("settings", "").split(",")) {
            if (!key.isEmpty()) {
                PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).apply();
            }
        }
        // Launched with the launcher action and category, as the home screen starts the app.
        open(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        show("Start");

        boolean typed = System.getProperty("code") != null || System.getProperty("password") != null;
        // Registration is only typed in if starting the app brought AktivityRegistration to the
        // front. A code takes precedence over a password.
        if (typed && screens.peek().get() instanceof AktivityRegistration) {
            Activity registration = screens.peek().get();
            if (System.getProperty("code") != null) {
                ((EditText) registration.findViewById(R.id.code)).setText(System.getProperty("code"));
                registration.findViewById(R.id.button_code).performClick();
            } else {
                ((EditText) registration.findViewById(R.id.dienststelle_password)).setText(System.getProperty("password"));
                ((EditText) registration.findViewById(R.id.phone_email)).setText(System.getProperty("email", ""));
                registration.findViewById(R.id.button_registration).performClick();
            }
            // Gives the registration request time to be answered before its outcome is printed.
            settle();
            show("Registrierung");
            // the user goes back to the main screen
            if (!registration.isFinishing() && RegistrationIntentService.getPhonenumber(app).equals("Unbekannt") == false) {
                registration.finish();
            }
            if (registration.isFinishing()) {
                // The registration is torn down, and the screen below comes back through restart,
                // start and resume, as Android does when returning to a stopped activity.
                screens.pop().pause().stop().destroy();
                screens.peek().restart().start().resume();
                settle();
                show("Zurück");
            }
        }

        if (System.getProperty("push") != null) {
            ShadowSettings.setCanDrawOverlays(true);
            Properties payload = new Properties();
            // load(Reader) reads the key=value lines as UTF-8, so umlauts survive;
            // load(InputStream) would read them as ISO-8859-1.
            try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("push")), StandardCharsets.UTF_8)) {
                payload.load(reader);
            }
            Bundle bundle = new Bundle();
            payload.stringPropertyNames().forEach(key -> bundle.putString(key, payload.getProperty(key)));
            // The service is created but not started; the push is handed straight to
            // onMessageReceived.
            MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class).create().get();
            // Delivery runs on its own thread, as a push service calls it off the main thread.
            // join() waits for it, and settle() then runs whatever it posted to the main looper.
            Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage(bundle)));
            delivery.start();
            delivery.join();
            settle();
            show("Push " + payload.getProperty("awf_type"));
        }
        server.stop();
    }

    /**
     * Pauses and stops the current top screen first, so only the new one is resumed.
     */
    private void open(ActivityController<? extends Activity> controller) throws Exception {
        if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        screens.push(controller);
        controller.setup();
        settle();
    }

    /** Lets the main looper and the app's worker threads run, and starts what the app asked for. */
    @SuppressWarnings("unchecked")
    private void settle() throws Exception {
        // 150 rounds with a 10 ms sleep give worker threads at least about 1.5 s. Each round runs
        // the main looper and takes at most one recorded service start and one recorded activity
        // start.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                // Services are created and started with flags 0 and start id 1, and are left
                // running.
                Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, 1);
            }
            Intent activity = shadowOf(app).getNextStartedActivity();
            // Only explicit intents for the app's own package become screens. Others, such as web
            // or map intents, are printed with their action and data.
            if (activity != null && activity.getComponent() != null && activity.getComponent().getPackageName().equals(app.getPackageName())) {
                open(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(activity.getComponent().getClassName()), activity));
            } else if (activity != null) {
                System.out.println("  geöffnet: " + activity.getAction() + " " + (activity.getData() == null ? "" : activity.getData()));
            }
            Thread.sleep(10);
        }
    }

    private void show(String step) {
        Activity screen = screens.peek().get();
        System.out.println("== " + step + ": " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView(), "  ");
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts_seen < shown.size(); toasts_seen++) {
            // The toast text is read by reflection from the shadow's "text" field.
            System.out.println("  Toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts_seen)), "text"));
        }
        // Every notification is printed at each step, not just the new ones.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("  Benachrichtigung [" + n.getChannelId() + "]: " + shadowOf(n).getContentTitle() + " - " + shadowOf(n).getContentText());
        }
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            // Only overlay windows are printed here; the screen itself was printed from its decor
            // view above.
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                System.out.println("  Overlay:");
                print(window, "    ");
            }
        }
    }

    /**
     * Prints each visible non-empty text in the tree, depth first, with line breaks shown as " /
     * ". A view that is not visible hides its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            // as the screen shows it: a password as dots
            CharSequence shown = text.getTransformationMethod() == null ? text.getText() : text.getTransformationMethod().getTransformation(text.getText(), text);
            System.out.println(indent + shown.toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
