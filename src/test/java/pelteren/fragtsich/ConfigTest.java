/*
 * Tests the way from MainActivity's menu through settings to config, and config itself. This
 * covers the permissions and system screens it asks for, how its check boxes store rules in the
 * database, deleting stored alarms, copying the token, and a registration by password that the
 * AlarmServer must record. A last test checks PhoneActivity's permission request.
 */
package pelteren.fragtsich;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.preference.Preference;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ConfigTest extends AppTest {

    @Test
    public void mainMenuOpensSettingsWhoseEntryOpensConfig() {
        register();
        // register and the granted policy access come first, because the assertion below takes the
        // next started activity to be the one the settings menu item opened.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(settings.class.getName(), opened.getComponent().getClassName());

        settings screen = Robolectric.buildActivity(settings.class, opened).setup().get();
        for (String key : new String[]{"showToast", "showToastCounter", "ledFlash", "playRingtone", "choosenNotification", "vibrateNotify", "car_mode", "overwritesystem"}) {
            assertNotNull(key, screen.findPreference(key));
        }
        Preference config = screen.findPreference("config");
        assertEquals(config.class.getName(), config.getIntent().getComponent().getClassName());
    }

    @Test
    public void configAsksPermissionsKeepsRulesDeletesMessagesAndCopiesTheToken() {
        // token_aktuell is set directly; both the token field and the copied clip must show it.
        RegistrationIntentService.token_aktuell = "token-123";
        // One stored alarm gives delete_all something to remove.
        store("Brand", "2026-12-18 09:30", "50.1", "8.6");
        config activity = Robolectric.buildActivity(config.class).setup().get();
        List<String> asked = new ArrayList<>();
        // All activities started for a result are drained, since the overlay permission screen
        // need not be the first of them.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            asked.add(next.intent.getAction());
        }
        assertTrue(asked.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.findViewById(R.id.stopService).performClick();
        assertEquals(settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("token-123", ((TextView) activity.findViewById(R.id.token)).getText().toString());
        // A click on a check box stores its rule as 1 and a second click stores 0. A config built
        // afresh must show the stored rule checked.
        activity.findViewById(R.id.config_immer_laut).performClick();
        activity.findViewById(R.id.config_car_mode).performClick();
        SQLController sql = new SQLController(app).open();
        assertEquals(1, sql.get_rule("immer_laut"));
        assertEquals(1, sql.get_rule("car_mode"));
        assertTrue(((CheckBox) Robolectric.buildActivity(config.class).setup().get().findViewById(R.id.config_immer_laut)).isChecked());
        activity.findViewById(R.id.config_immer_laut).performClick();
        assertEquals(0, sql.get_rule("immer_laut"));

        activity.findViewById(R.id.delete_all).performClick();
        assertEquals(0, sql.select("SELECT * FROM messages").getCount());
        assertEquals("Alle Einsätze gelöscht", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.copy_token).performClick();
        assertEquals("token-123", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        sql.close();
    }

    @Test
    public void configRegistrationReachesTheServer() throws Exception {
        // The permission is granted and a line number set beforehand, so config fills in the
        // number from the phone and requests no permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+4917600000001");
        config activity = Robolectric.buildActivity(config.class).setup().get();
        assertEquals("+4917600000001", ((TextView) activity.findViewById(R.id.rufnummer)).getText().toString());
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        activity.findViewById(R.id.registration).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("wasser2222");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> server.mitglieder.containsKey("+4917600000001"));
        assertEquals("2", server.mitglieder.get("+4917600000001").dienststelle);
    }

    @Test
    public void phoneActivityAsksForThePhoneState() {
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        // PhoneActivity must ask for exactly one permission, the phone state.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
