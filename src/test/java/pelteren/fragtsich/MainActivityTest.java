/*
 * Tests MainActivity's start-up. This covers the three tabs and the pages their web views load,
 * the jump to AktivityRegistration when no member is registered, and the token exchange with the
 * server at start together with RegistrationIntentService. It also checks that a new push token
 * given to MyGcmListenerService reaches the server.
 */
package pelteren.fragtsich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    MainActivity start() {
        // Every test starts MainActivity with notification policy access granted, and setup() runs
        // it through create, start and resume.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void tabsShowTheirPagesAndTheWebTabsLoadTheMembersPages() {
        register();
        MainActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Kalender", tabs.getTabAt(1).getText());
        // "f0" is the tag FragmentStateAdapter gives the fragment of item 0. With a registered
        // member nothing is started, and the unset tone id 0 appears in the channel id that
        // createNotificationChannel made.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("f0") instanceof AktivityEinsatzuebersicht);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("fw_alarm.quattro_3_laut_0"));

        tabs.selectTab(tabs.getTabAt(1));
        // Idling the main looper lets the pager switch pages and create the calendar fragment,
        // which the adapter stores in aktivityKalender.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        String kalender = shadowOf((WebView) activity.aktivityKalender.getView().findViewById(R.id.webview)).getLastLoadedUrl();
        // Uri.encode turns the phone number's leading + into %2B.
        assertEquals(server.url() + "kalender.php?token=token-alt&rufnummer=%2B4915112345678", kalender);

        tabs.selectTab(tabs.getTabAt(2));
        shadowOf(Looper.getMainLooper()).idle();
        // MainActivity keeps no field for the info-system page, so it is found by its tag "f2".
        AktivityInformationssystem info = (AktivityInformationssystem) activity.getSupportFragmentManager().findFragmentByTag("f2");
        String infosystem = shadowOf((WebView) info.getView().findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(server.url() + "infosystem.php?token=token-alt&rufnummer=%2B4915112345678", infosystem);
    }

    @Test
    public void unregisteredUserIsSentToRegistration() {
        MainActivity activity = start();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AktivityRegistration.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startReportsTheStoredTokenAndRegistersThePushToken() throws Exception {
        register();
        // A one-element array lets the receiver record the stored token at the moment
        // REGISTRATION_COMPLETE is broadcast.
        String[] stored = {null};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stored[0] = RegistrationIntentService.getFirebaseToken(app);
            }
        }, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
        // The server's record loses the old token, so the until below passes only once
        // MainActivity has sent token-alt again on start.
        server.mitglieder.get(PHONE).token = "vom-server-vergessen";

        MainActivity activity = start();
        until(() -> "token-alt".equals(server.mitglieder.get(PHONE).token));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());

        // The started service intent is handled by calling onHandleIntent directly. Afterwards the
        // stored token must have changed, must equal token_aktuell and must be marked as sent. The
        // receiver's copy must match it, so the token was stored before the broadcast.
        Robolectric.buildService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        String token = RegistrationIntentService.getFirebaseToken(app);
        assertNotEquals("token-alt", token);
        assertEquals(RegistrationIntentService.token_aktuell, token);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
        assertEquals(token, stored[0]);
    }

    @Test
    public void newTokenIsReportedToTheServer() throws Exception {
        register();
        // until waits for the server's member record to take the new token.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onNewToken("token-neu");
        until(() -> "token-neu".equals(server.mitglieder.get(PHONE).token));
    }
}
