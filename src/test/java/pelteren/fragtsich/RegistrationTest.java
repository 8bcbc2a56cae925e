package pelteren.fragtsich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends AppTest {

    /**
     * Null until open() runs; the helpers throw NullPointerException before then.
     */
    AktivityRegistration activity = null;

    AktivityRegistration open() {
        activity = Robolectric.buildActivity(AktivityRegistration.class).setup().get();
        return activity;
    }

    void type(int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * Both fields are filled before the click, so the button sees the typed values.
     */
    void registerWith(String password, String email) {
        type(R.id.dienststelle_password, password);
        type(R.id.phone_email, email);
        activity.findViewById(R.id.button_registration).performClick();
    }

    @Test
    public void registersWithPasswordAndEmail() throws Exception {
        open();
        registerWith("florian112", "max@feuerwehr.example");
        until(() -> "max@feuerwehr.example".equals(RegistrationIntentService.getPhonenumber(app)));
        assertEquals("1", RegistrationIntentService.getBenachrichtiungDienststelle(app));
        assertEquals("Freiwillige Feuerwehr Pelteren", RegistrationIntentService.getBenachrichtiungDienststelleName(app));
        assertEquals("Registrierung erfolgreich", ShadowToast.getTextOfLatestToast());
        assertTrue(server.mitglieder.containsKey("max@feuerwehr.example"));
    }

    @Test
    public void shortPasswordBadEmailAndWrongPasswordAreRefused() throws Exception {
        open();
        // The toasts for a bad password and a bad email are asserted right after the click,
        // without until. These refusals are expected before any server round trip.
        registerWith("abc", "max@feuerwehr.example");
        assertEquals("Dein Passwort scheint falsch zu sein!", ShadowToast.getTextOfLatestToast());
        registerWith("florian112", "max-feuerwehr");
        assertEquals("Deine E-Mail scheint falsch zu sein!", ShadowToast.getTextOfLatestToast());
        // A password that passes the local checks needs the server's answer, so the refusal is
        // waited for.
        registerWith("florian113", "max@feuerwehr.example");
        until(() -> "Passwort der Dienststelle falsch".equals(ShadowToast.getTextOfLatestToast()));
        // "Unbekannt" is the stored number while no registration has succeeded.
        assertEquals("Unbekannt", RegistrationIntentService.getPhonenumber(app));
        assertTrue(server.mitglieder.isEmpty());
    }

    @Test
    public void registersWithAScannedCodeAndCloses() throws Exception {
        open();
        activity.findViewById(R.id.button_scan).performClick();
        // The scan button starts CaptureAct for a result. receiveResult hands back a SCAN_RESULT
        // extra, as a scanner would, and that value must land in the code field.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureAct.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PEL-4711"));
        assertEquals("PEL-4711", ((EditText) activity.findViewById(R.id.code)).getText().toString());

        activity.findViewById(R.id.button_code).performClick();
        // A valid code is expected to close the screen by itself and store PHONE as the number,
        // not anything typed.
        until(activity::isFinishing);
        assertEquals(PHONE, RegistrationIntentService.getPhonenumber(app));
        assertEquals("1", RegistrationIntentService.getBenachrichtiungDienststelle(app));
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        open();
        type(R.id.code, "PEL-0000");
        activity.findViewById(R.id.button_code).performClick();
        until(() -> "Code unbekannt oder schon benutzt".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code must leave the screen open and nothing registered.
        assertFalse(activity.isFinishing());
        assertEquals("Unbekannt", RegistrationIntentService.getPhonenumber(app));
    }
}
