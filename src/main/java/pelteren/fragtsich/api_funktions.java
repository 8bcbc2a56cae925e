package pelteren.fragtsich;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Function;

/**
 * Calls to the brigade's server. Each request is a form-encoded POST on a worker thread, like
 * config.send_reg; the server's answer, or the failure, is shown as a toast on the main thread.
 */
public class api_funktions {

    /**
     * The server's address is kept under this name in the "_" preferences; unset, the brigade's
     * server is used.
     */
    public static final String SERVER = "server";
    public static final String DEFAULT_SERVER = "https://www.alarmdienst.example/api/";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public api_funktions(Context context) {
        this.context = context;
    }

    public static String get_server(Context context) {
        return context.getSharedPreferences("_", Context.MODE_PRIVATE).getString(SERVER, DEFAULT_SERVER);
    }

    /**
     * Creates the channels that MyGcmListenerService posts to: the loud alarm channel, the exercise
     * channel and the four tone channels named by the stored tone ids. Android keeps the user's
     * settings of a channel that exists, so the call is the same whatever neu_anlegen says.
     */
    public void createNotificationChannel(boolean neu_anlegen) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences prefs = context.getSharedPreferences("_", Context.MODE_PRIVATE);
        String[] ids = {MyGcmListenerService.ANDROID_CHANNEL_ID_High,
                "fw_alarm.sirene_laut_" + prefs.getInt("benachrichtung_toene_id_sirene", 0),
                "fw_alarm.quattro_1_laut_" + prefs.getInt("benachrichtung_toene_id_quattro_1", 0),
                "fw_alarm.quattro_2_laut_" + prefs.getInt("benachrichtung_toene_id_quattro_2", 0),
                "fw_alarm.quattro_3_laut_" + prefs.getInt("benachrichtung_toene_id_quattro_3", 0),
                MyGcmListenerService.ANDROID_CHANNEL_ID_Uebung};
        String[] names = {"Alarm", "Alarm Sirene", "Alarm Pieper 1", "Alarm Pieper 2", "Alarm Pieper 3", "Übung"};
        AudioAttributes alarm = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        for (int i = 0; i < ids.length; i++) {
            boolean uebung = ids[i].equals(MyGcmListenerService.ANDROID_CHANNEL_ID_Uebung);
            NotificationChannel channel = new NotificationChannel(ids[i], names[i],
                    uebung ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            if (!uebung) {
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), alarm);
                channel.setBypassDnd(true);
            }
            manager.createNotificationChannel(channel);
        }
    }

    public void update_token_main(String token, String phone) {
        post("update_token.php", null, "token", token, "rufnummer", phone);
    }

    public void update_token(String old_token, String token, String phone) {
        post("update_token.php", null, "alter_token", old_token, "token", token, "rufnummer", phone);
    }

    public void registration(Context context, String token, String password, String email, String app_id) {
        post("registration_email.php", antwort -> registriert(context, antwort) ? "Registrierung erfolgreich" : antwort,
                "token", token, "passwort", password, "email", email, "app_id", app_id, "plattform", "android");
    }

    /**
     * Registration by code; the activity closes once the server accepts the code.
     */
    public void registration_code(Activity activity, Context context, String token, String code, String app_id) {
        post("registration_code.php", antwort -> {
            if (!registriert(context, antwort)) {
                return antwort;
            }
            activity.finish();
            return "Registrierung erfolgreich";
        }, "token", token, "code", code, "app_id", app_id, "plattform", "android");
    }

    /**
     * The server accepts a registration with the lines OK, the member's phone number, the
     * Dienststelle's id and its name; any other answer is its reason for refusing.
     */
    private static boolean registriert(Context context, String antwort) {
        String[] zeilen = antwort.split("\n");
        if (zeilen.length < 4 || !zeilen[0].equals("OK")) {
            return false;
        }
        RegistrationIntentService.setPhonenumber(context, zeilen[1]);
        RegistrationIntentService.setBenachrichtiungDienststelle(context, zeilen[2], zeilen[3]);
        return true;
    }

    public void set_komme(Context context, String token, String phone, String status, String text) {
        post("rueckmeldung.php", null, "token", token, "rufnummer", phone, "status", status, "text", text);
    }

    /**
     * Opens the alarm's page in the browser; called with the application context, so as a new task.
     */
    public void open_info_web_einsatz(Context context, String einsatz_token) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(get_server(context) + "einsatz.php?t=" + Uri.encode(einsatz_token)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void send_message_response(String message_id) {
        post("message_response.php", null, "message_id", message_id, "token", RegistrationIntentService.getFirebaseToken(context));
    }

    public void send_response(Context context, String data, String error) {
        post("response.php", null, "token", RegistrationIntentService.getFirebaseToken(context), "daten", data, "fehler", error);
    }

    public String get_infosystem() {
        return seite("infosystem.php");
    }

    public String get_kalender_infosystem() {
        return seite("kalender.php");
    }

    private String seite(String name) {
        return get_server(context) + name + "?token=" + Uri.encode(RegistrationIntentService.getFirebaseToken(context))
                + "&rufnummer=" + Uri.encode(RegistrationIntentService.getPhonenumber(context));
    }

    /**
     * Sends the name and value pairs in felder to the page; on the main thread, antwort turns the
     * server's answer into the text shown.
     */
    private void post(final String page, final Function<String, String> antwort, final String... felder) {
        new Thread(() -> {
            String text;
            try {
                Uri.Builder builder = new Uri.Builder();
                for (int i = 0; i < felder.length; i += 2) {
                    builder.appendQueryParameter(felder[i], felder[i + 1]);
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(get_server(context) + page).openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                try (Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
                    writer.write(builder.build().getEncodedQuery());
                }
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    for (String line; (line = br.readLine()) != null; ) {
                        sb.append(line).append('\n');
                    }
                }
                conn.disconnect();
                text = sb.toString().trim();
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show());
                return;
            }
            final String answer = text;
            handler.post(() -> Toast.makeText(context, antwort == null ? answer : antwort.apply(answer), Toast.LENGTH_LONG).show());
        }).start();
    }
}
