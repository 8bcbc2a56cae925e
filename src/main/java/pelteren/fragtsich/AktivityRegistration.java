/*
 * Activity that registers the device through api_funktions in one of two ways: with an e-mail and
 * password, or with a code typed in or scanned from a QR code. Both calls pass the Firebase token
 * and app ID from RegistrationIntentService. Scanning fills the code field, and inputCode then
 * submits it.
 */
package pelteren.fragtsich;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

public class AktivityRegistration extends AppCompatActivity {
    private api_funktions _funktions = null;
    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as
     * registerForActivityResult requires; a cancelled scan gives null contents and leaves the
     * field unchanged.
     */
    ActivityResultLauncher<ScanOptions> barLaucher = registerForActivityResult(new ScanContract(), result -> {
        if (result.getContents() != null) {
            EditText code = findViewById(R.id.code);
            code.setText(result.getContents());
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this._funktions = new api_funktions(getApplicationContext());
        setContentView(R.layout.activity_registration);
    }

    /**
     * Returns false for null; otherwise it uses the platform e-mail pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public void set_phonenumber(View view) {
        EditText passwordField = findViewById(R.id.dienststelle_password);
        EditText emailField = findViewById(R.id.phone_email);
        String password = passwordField.getText().toString();
        String email = emailField.getText().toString();
        // Passwords shorter than 4 characters get the password message; registration only runs
        // with a valid e-mail and a password of at least 6 characters.
        if (password.length() < 4) {
            Toast.makeText(getApplicationContext(), "Dein Passwort scheint falsch zu sein!", Toast.LENGTH_SHORT).show();
        } else if (!isValidEmail(email) || password.length() < 6) {
            Toast.makeText(getApplicationContext(), "Deine E-Mail scheint falsch zu sein!", Toast.LENGTH_SHORT).show();
        } else {
            this._funktions.registration(getApplicationContext(), RegistrationIntentService.getFirebaseToken(getApplicationContext()), password, email, RegistrationIntentService.getAppID(getApplicationContext()));
        }
    }

    public void btn_scan_qrcode(View view) {
        ScanOptions options = new ScanOptions();
        options.setPrompt("Lautertaste für Licht");
        options.setBeepEnabled(true);
        options.setOrientationLocked(true);
        // CaptureAct is used as the scanner screen in place of the library default.
        options.setCaptureActivity(CaptureAct.class);
        this.barLaucher.launch(options);
    }

    public void inputCode(View view) {
        // The text is sent as entered, including when it is empty.
        String code = ((EditText) findViewById(R.id.code)).getText().toString();
        this._funktions.registration_code(this, getApplicationContext(), RegistrationIntentService.getFirebaseToken(getApplicationContext()), code, RegistrationIntentService.getAppID(getApplicationContext()));
    }
}
