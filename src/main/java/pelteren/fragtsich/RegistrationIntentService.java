/*
 * Fetches the Firebase registration token for each queued intent and keeps app-wide values in the
 * private preferences file named _. onHandleIntent asks Firebase for the token asynchronously. Its
 * listener stores the token under fb when it changed, sets the sent flag in the default
 * preferences, and broadcasts REGISTRATION_COMPLETE locally. On failure the listener clears the
 * flag and sends the same broadcast. The static getters and setters read and write the app id,
 * phone number, stored token and chosen station in that same file, and the messaging service
 * compares new tokens against the value saved here.
 */
package pelteren.fragtsich;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Random;
import java.util.UUID;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};
    private api_funktions _funktions = null;
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    /**
     * Latest token, or the exception text when requesting it threw.
     */
    public static String token_aktuell = null;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.d(TAG, "Toast onStartCommand");


        // super queues the intent for onHandleIntent; START_NOT_STICKY replaces its return value,
        // so the system does not recreate a killed service unless starts are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _funktions = new api_funktions(getApplicationContext());


    }

    /**
     * Builds a 32-character string, each character drawn uniformly from allowedChars; an empty
     * allowedChars makes nextInt throw.
     */
    private static String generateRandomString(String allowedChars, Random random) {
        final int sizeOfRandomString = 32;
        // Length of allowed characters
        int numberOfChars = allowedChars.length();

        // Create StringBuffer for storing the key
        StringBuffer key = new StringBuffer();

        // Create a loop for generate number of random character specified by sizeOfRandomString variable
        for(int i = 0; i < sizeOfRandomString; ++i) {
            // Generate random value from 0 to numberofchars-1
            int rno = random.nextInt(numberOfChars);
            //get character from rno. position
            key.append(allowedChars.charAt(rno));
        }

        return key.toString();
    }

    public static String getAppID(Context context){
        // A UUID is created only when app_id is empty or missing, and is kept after that. apply
        // updates the in-memory preferences at once, so the read below returns the new id.
        if(context.getSharedPreferences("_", MODE_PRIVATE).getString("app_id", "").equals("")){
            context.getSharedPreferences("_", MODE_PRIVATE).edit().putString("app_id", UUID.randomUUID().toString()).apply();
        }
        return context.getSharedPreferences("_", MODE_PRIVATE).getString("app_id", "Unbekannt");
    }

    public static String setPhonenumber(Context context, String number){
        context.getSharedPreferences("_", MODE_PRIVATE).edit().putString("phone", number).apply();
        // Returns the number as read back after saving it.
        return context.getSharedPreferences("_", MODE_PRIVATE).getString("phone", "Unbekannt");
    }

    public static String getPhonenumber(Context context){
        return context.getSharedPreferences("_", MODE_PRIVATE).getString("phone", "Unbekannt");
    }

    public static String getFirebaseToken(Context context){
        // Falls back to empty when no token has been stored yet.
        return context.getSharedPreferences("_", MODE_PRIVATE).getString("fb", "empty");
    }

    public static String setBenachrichtiungDienststelle(Context context, String dienststelle_id, String dienststelle_name){
        // Id and name are saved by two separate apply calls, and the id is returned as read back;
        // the getters below default to 0.
        context.getSharedPreferences("_", MODE_PRIVATE).edit().putString("benachrichtung_dienststelle_id", dienststelle_id).apply();
        context.getSharedPreferences("_", MODE_PRIVATE).edit().putString("benachrichtung_dienststelle_name", dienststelle_name).apply();
        return context.getSharedPreferences("_", MODE_PRIVATE).getString("benachrichtung_dienststelle_id", "0");
    }

    public static String getBenachrichtiungDienststelle(Context context){
        return context.getSharedPreferences("_", MODE_PRIVATE).getString("benachrichtung_dienststelle_id", "0");
    }

    public static String getBenachrichtiungDienststelleName(Context context){
        return context.getSharedPreferences("_", MODE_PRIVATE).getString("benachrichtung_dienststelle_name", "0");
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        Log.i(TAG, "onHandleIntent: ");

        // The default preferences hold the sent flag, unlike the _ file, which holds the token.
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        try {


            // getToken is asynchronous, so the listener sends the broadcast once the token and the
            // sent flag are stored, or the flag is cleared on failure.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        // The flag is cleared, but the completion broadcast is still sent, so
                        // listeners are woken either way.
                        sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
                        LocalBroadcastManager.getInstance(RegistrationIntentService.this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
                        return ;
                    }

                    // Get new registration token
                    String token = task.getResult();
                    Log.i(TAG, "FCM Registration Token received");
                    token_aktuell = token;
                    // Set as soon as a token is received.
                    sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();


                    // fb is rewritten only when the token changed; onNewToken in the messaging
                    // service compares new tokens against this value.
                    if (token.equals(RegistrationIntentService.getFirebaseToken(getApplicationContext())) == false) {

                        getSharedPreferences("_", MODE_PRIVATE).edit().putString("fb", token).apply();
                    }
                    LocalBroadcastManager.getInstance(RegistrationIntentService.this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));

                }
            });


        } catch (Exception e) {
            // Only catches exceptions thrown while starting the request, not failures later
            // reported to the listener.
            token_aktuell = e.toString();
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
            Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }
    }

}
