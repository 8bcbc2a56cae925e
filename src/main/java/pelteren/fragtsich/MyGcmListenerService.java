/*
 * Receives Firebase push messages and turns them into alarm handling. A plain notification payload
 * becomes a fixed info notification, while data payloads are dispatched on their awf_type field.
 * An Einsatz message is stored as a row in the messages table and broadcast locally to the app. It
 * is then shown as an alarm notification whose channel depends on the requested tone, and handed
 * to the handler that starts the overlay services. Uebung and Loeschen messages get their own
 * notifications, and Loeschen also runs deletes on the messages table. The settings field is
 * loaded on the first data message, before the handler or the Uebung, delete and Einsatz
 * notification methods read it. Each data message ends with an attempt to acknowledge its
 * awf_message_id, even when handling failed.
 */
package pelteren.fragtsich;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyGcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyGcmListenerService";
    /**
     * Fallback channel for Einsatz alarms on O and above, used when choosing a tone-specific
     * channel throws.
     */
    public static final String ANDROID_CHANNEL_ID_High = "fw_alarm.laut";
    /**
     * Channel shared by the Uebung notification, the delete notification and the
     * notification-payload info.
     */
    public static final String ANDROID_CHANNEL_ID_Uebung = "fw_alarm.uebung";
    public static String last_insert_id = "1";
    /**
     * Replaced with a new SQLController by set_einsatz and sendNotificationEinsatz;
     * sendNotificationDelete reuses whichever instance was assigned last.
     */
    private SQLController dbController;
    /**
     * Default shared preferences, loaded lazily in onMessageReceived before any method here reads
     * them.
     */
    SharedPreferences settings = null;
    /**
     * Ringer mode saved before normal mode is forced; static so the Task thread can write it back.
     */
    private static int orginal_modus;
    public static int immer_laut = 0;
    public static int car_mode = 0;
    /**
     * State of the latest Einsatz, written in onMessageReceived just before the handler message is
     * sent and read only when the handler runs, so an Einsatz arriving in between overwrites it.
     */
    private static String last_message;
    private static String last_route_info;
    private static String einsatztoken;
    private static long last_alarmzeit;
    private api_funktions _funktions = null;

    // Restores the original ringer mode after a short delay
    class Task implements Runnable {
        @Override
        public void run() {
            try {
                // Runs on its own thread, so the 5000 ms sleep delays the restore without blocking
                // message handling; an interrupt skips the restore entirely.
                Thread.sleep(5000);

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setRingerMode(orginal_modus);
            } catch (InterruptedException e) {
            }
        }
    }


    class toast_message implements Runnable {
        @Override
        public void run() {

        }
    }

    /**
     * Bound to the looper of the thread that constructs the service, so its messages and posted
     * runnables run there rather than on the push-delivery thread. A message with arg1 1 starts
     * the overlay in car or personal mode when showToast is on, and the counter overlay when
     * showToastCounter is on.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {

                if (settings.getBoolean(getString(R.string.showToast), false)) {
                    Log.d("TOAST", "Toast anzeigen" + settings.getBoolean("car_mode", false));
                    if (settings.getBoolean("car_mode", false) == true) {
                        showToast(last_message, last_route_info, "car_modus", einsatztoken);
                    }else{
                        showToast(last_message, last_route_info, "personal_modus", einsatztoken);
                    }
                }
                if (settings.getBoolean(getString(R.string.showToastCounter), false)) {

                    showToastCounter(last_alarmzeit);
                }

            }

        }
    };

    @Override
    public ComponentName startForegroundService(Intent service) {
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        Intent intent = new Intent(this, RegistrationIntentService.class);

        // onNewToken also creates this helper if it is still null.
        _funktions = new api_funktions(getApplicationContext());
        startForegroundService(intent);

    }

    /**
     * Scans the ActivityManager's running services for one whose class name matches, so an overlay
     * can be stopped before it is started again.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a fresh SQLController, inserts one messages row with these twelve columns and closes
     * it again.
     */
    public void set_einsatz(String timestamp, String strasse, String ort, String schlagwort, String stichwort,
                            String objekt, String bemerkung, String gps_x, String gps_y,
                            String einsatzmittel, String objekt_id, String einsatz_token) {
        dbController = new SQLController(this);
        dbController.open();
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("schlagwort", schlagwort);
        values.put("stichwort", stichwort);
        values.put("strasse", strasse);
        values.put("ort", ort);
        values.put("objekt", objekt);
        values.put("bemerkung", bemerkung);
        values.put("gps_x", gps_x);
        values.put("gps_y", gps_y);
        values.put("einsatzmittel", einsatzmittel);
        values.put("objekt_id", objekt_id);
        values.put("einsatz_token", einsatz_token);

        dbController.insert("messages", values);
        dbController.close();
    }

    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "NEUER TOKEN erhalten");

        try {
            // The server gets the stored old token, the new token and the stored phone number only
            // when the new token differs from the one saved under fb. The saved value is not
            // replaced here, and any exception is dropped.
            if (RegistrationIntentService.getFirebaseToken(getApplicationContext()).equals(token) == false) {

                if (_funktions == null) {
                    _funktions = new api_funktions(getApplicationContext());
                }
                _funktions.update_token(RegistrationIntentService.getFirebaseToken(getApplicationContext()), token, RegistrationIntentService.getPhonenumber(getApplicationContext()));
            }
        } catch (Exception ex) {

        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // A notification payload yields the same fixed info notification every time, ignoring the
        // payload's own title and text.
        if (remoteMessage.getNotification() != null) {
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle("Zusatzalarmierung")
                    .setContentText("Information")
                    .setSmallIcon(R.drawable.alarmicon)
                    .setChannelId(ANDROID_CHANNEL_ID_Uebung)
                    .build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // Id 0 is shared with every other notification posted here, so each replaces the previous
        // one.
        int notificationId = 0;
        notificationManager.notify(notificationId, notification);

        }else{
            if (settings == null) {
                settings = PreferenceManager.getDefaultSharedPreferences(this);
            }
            try {

            // Data messages without awf_type are only acknowledged below.
            if (remoteMessage.getData() != null && remoteMessage.getData().get("awf_type") != null) {


                Log.i(TAG, "Type: " + remoteMessage.getData().get("awf_type").toString());
                Log.i(TAG, "From: " + remoteMessage.getFrom());
                Log.i(TAG, "Message: " + remoteMessage.getData().toString());

                if (remoteMessage.getData().get("awf_type").toString().equals("Einsatz")) {

                    // Example: schlagwort B3, stichwort Brand, objekt Halle, strasse Hauptstr. 1
                    // and ort Musterstadt give "B3 (Brand)" followed by the other three values on
                    // their own lines. A missing key shows as the text null.
                    String message = remoteMessage.getData().get("awf_schlagwort") + " (" + remoteMessage.getData().get("awf_stichwort") + ")\n" + remoteMessage.getData().get("awf_objekt") + "\n" + remoteMessage.getData().get("awf_strasse") + "\n" + remoteMessage.getData().get("awf_ort");

                    // With gps_x 50.1 and gps_y 8.6 this gives geo:50.1,8.6?q=50.1,8.6, which the
                    // overlay receives as its route extra.
                    String route_info = "geo:" + remoteMessage.getData().get("awf_gps_x") + "," + remoteMessage.getData().get("awf_gps_y") + "?q=" + remoteMessage.getData().get("awf_gps_x") + "," + remoteMessage.getData().get("awf_gps_y") + "";

                    last_message = message;
                    last_route_info = route_info;
                    // parseLong throws on a missing or non-numeric awf_unixtime. That skips
                    // storing and notifying and goes to the outer catch, although message and
                    // route_info are already set.
                    last_alarmzeit = Long.parseLong(remoteMessage.getData().get("awf_unixtime"));
                    einsatztoken = remoteMessage.getData().get("awf_einsatz_token");


                    // awf_objektplan_id is stored in the objekt_id column.
                    set_einsatz(remoteMessage.getData().get("awf_timestamp"),
                            remoteMessage.getData().get("awf_strasse"),
                            remoteMessage.getData().get("awf_ort"),
                            remoteMessage.getData().get("awf_schlagwort"),
                            remoteMessage.getData().get("awf_stichwort"),
                            remoteMessage.getData().get("awf_objekt"),
                            remoteMessage.getData().get("awf_bemerkung"),
                            remoteMessage.getData().get("awf_gps_x"),
                            remoteMessage.getData().get("awf_gps_y"),
                            remoteMessage.getData().get("awf_einsatzmittel"),
                            remoteMessage.getData().get("awf_objektplan_id"),
                            remoteMessage.getData().get("awf_einsatz_token")
                    );
                    // Tells an open MainActivity of the new row, so its overview is rebuilt.
                    Bundle bundle = new Bundle();
                    // Every data key is copied as a string extra, so receivers read the raw awf_
                    // keys.
                    for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                        bundle.putString(entry.getKey(), entry.getValue());
                    }
                    sendMessage(bundle);
                    try {
                        // Any exception escaping sendNotificationEinsatz leads to a second call
                        // with station 0 and the sirenenton_1 tone.
                        sendNotificationEinsatz(remoteMessage.getData().get("awf_schlagwort"), remoteMessage.getData().get("awf_dienststelle_id"), remoteMessage.getData().get("awf_alarmton"));
                    } catch (Exception ex) {
                        sendNotificationEinsatz(remoteMessage.getData().get("awf_schlagwort"), "0", "sirenenton_1");
                    }

                    try {
                        // arg1 1 is the only value the handler acts on; the overlays start later
                        // on the handler's thread, using the statics set above.
                        Message msg = handler.obtainMessage();
                        msg.arg1 = 1;

                        handler.sendMessage(msg);
                    } catch (Exception ex) {
                        Log.i(TAG, ex.toString());
                    }

                } else if (remoteMessage.getData().get("awf_type").toString().equals("Uebung")) {
                    // An Uebung is only notified, never stored.
                    sendNotificationUebung(remoteMessage.getData().get("awf_schlagwort"), remoteMessage.getData().get("awf_einsatz_token"));
                } else if (remoteMessage.getData().get("awf_type").toString().equals("Loeschen")) {
                    // sendNotificationDelete also runs a delete on messages through dbController,
                    // before this second delete through a controller of its own.
                    sendNotificationDelete("Alle Einsätze wurden automatisiert vom System gelöscht");

                    SQLController sql = new SQLController(getApplicationContext());

                    sql.open();

                    sql.delete("messages", "");

                    Context context = getApplicationContext();
                    CharSequence text = "Alle Einsätze gelöscht";
                    int duration = Toast.LENGTH_LONG;

                    // The push arrives on a worker thread without a looper, so the toast is shown
                    // through the handler on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(context, text, duration);
                            toast.show();
                        }
                    });
                    sql.close();


                } else if (remoteMessage.getData().get("awf_type").toString().equals("Deaktivierung")) {


                }
            }

            } catch (Exception ex) {
                // Reports the raw data map and the exception text to the server; a failure while
                // reporting is dropped.
                try {
                    _funktions.send_response(getApplicationContext(), remoteMessage.getData().toString(), ex.toString());
                } catch (Exception exe) {

                }
            }

            try {
                // Runs after every data message, whichever branch ran or failed.
                _funktions.send_message_response(remoteMessage.getData().get("awf_message_id"));
            } catch (Exception ex) {

            }

        }


    }

    /**
     * Local broadcast with action new_einsatz, delivered only to receivers inside this app.
     */
    private void sendMessage(Bundle bundle) {

        Intent localIntent = new Intent("new_einsatz");
        localIntent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }


    /**
     * Starts HeadService_Counter with the alarm's unix time as alarmzeit, stopping any running
     * instance first.
     */
    private void showToastCounter(long alarmzeit) {

        if (isMyServiceRunning(HeadService_Counter.class)) {
            stopService(new Intent(this, HeadService_Counter.class));
        }


        Intent intent = new Intent(getApplication(), HeadService_Counter.class);
        intent.putExtra("alarmzeit", alarmzeit);


        Log.d("GCM", "showToastCounter");
        startService(intent);

    }


    /**
     * Starts HeadService with the alarm text, geo route, display mode and Einsatz token as extras,
     * stopping any running instance first.
     */
    private void showToast(String text, String route, String toast_mode, String einsatztoken) {

        if (isMyServiceRunning(HeadService.class)) {
            stopService(new Intent(this, HeadService.class));
        }


        Intent intent = new Intent(getApplication(), HeadService.class);
        intent.putExtra("text", text);
        intent.putExtra("route", route);
        intent.putExtra("toast_mode", toast_mode);
        intent.putExtra("einsatztoken", einsatztoken);
        Log.d("GCM", "ToastMode" + toast_mode);
        startService(intent);

    }

    /**
     * A tap opens the portal page for this Einsatz token in a new browser task, through a
     * one-shot, immutable pending intent.
     */
    private void sendNotificationUebung(String message, String einsatztoken) {

        Log.d("GCM", "sendNotificationUebung" + message);

        Intent url_intent = new Intent(Intent.ACTION_VIEW);
        url_intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        url_intent.setData(Uri.parse("https://www.alarm-portal.example/?a=u&t=" + einsatztoken));
        url_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent urlPendingIntent = PendingIntent.getActivity(this, 0, url_intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.alarmicon)
                        .setContentTitle("Übung")
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(urlPendingIntent);

        // From O the channel decides sound and lights, so only older versions read the ledFlash
        // preference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationBuilder.setChannelId(ANDROID_CHANNEL_ID_Uebung);
        } else {
            if (settings.getBoolean(getString(R.string.ledFlash), false)) {
                // Blinks 700 ms on and 700 ms off.
                notificationBuilder.setLights(0xff0000ff, 700, 700);
            }
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }

    private void sendNotificationDelete(String message) {

        Log.d("GCM", "sendNotificationUebung" + message);

        // A tap reopens MainActivity, clearing activities above it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.alarmicon)
                        .setContentTitle("Information")
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationBuilder.setChannelId(ANDROID_CHANNEL_ID_Uebung);
        } else {
            if (settings.getBoolean(getString(R.string.ledFlash), false)) {
                notificationBuilder.setLights(0xff0000ff, 700, 700);
            }
        }

        try {
            // Uses whatever controller set_einsatz or sendNotificationEinsatz left in
            // dbController. If none was set or the delete fails, the exception is dropped and the
            // notification is still posted.
            dbController.open();
            dbController.delete("messages", "");
            dbController.close();
        } catch (Exception ex) {

        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());


    }

    /**
     * Posts the alarm notification, first forcing normal ringer mode when overwritesystem is on.
     * From O the sound comes from a per-tone channel. Below O it comes from the playRingtone,
     * ledFlash and vibrateNotify preferences, and a Task may be started to restore the ringer
     * mode.
     */
    private void sendNotificationEinsatz(String message, String dienststelle_id, String alarmton) {


        Log.d("GCM", "sendNotification" + message);

        // Opened here and closed at the end, because get_rule below reads immer_laut through it.
        dbController = new SQLController(this);
        dbController.open();

        // The mode saved here is only written back by Task, and only below O when the immer_laut
        // rule is nonzero and the mode was saved here.
        if (settings.getBoolean("overwritesystem", false)) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            orginal_modus = audioManager.getRingerMode();
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }


        Log.d("GCM", "sendNotification1" + message);


        Intent intent = new Intent(this, message_detail.class);
        // Passes -1 as messageId rather than the id of the row just inserted.
        intent.putExtra("messageId", -1);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;

        final Uri alarmtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        // Starts with the default alarm tone and a long vibration; the branches below may replace
        // the sound.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.alarmicon)
                        .setContentTitle("ALARM")
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000})
                        .setSound(alarmtone);

        // From S a pending intent must state its mutability, so FLAG_MUTABLE is used there; older
        // versions get a one-shot intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT);
        }

        Log.d("GCM", "sendNotificationgetActivity" + message);


        notificationBuilder.setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try{
                // A null alarmton throws here and falls back to the High channel. Example:
                // pieperton_2 with benachrichtung_toene_id_quattro_2 stored as 3 gives channel
                // fw_alarm.quattro_2_laut_3. Both sirene tones share the sirene channel, and any
                // other tone uses the quattro_3 channel.
                if (alarmton.equals("sirenenton_2") || alarmton.equals("sirenenton_1")) {
                    notificationBuilder.setChannelId("fw_alarm.sirene_laut_" + getApplicationContext().getSharedPreferences("_", MODE_PRIVATE).getInt("benachrichtung_toene_id_sirene", 0));
                } else if (alarmton.equals("pieperton_1")){
                    notificationBuilder.setChannelId("fw_alarm.quattro_1_laut_" + getApplicationContext().getSharedPreferences("_", MODE_PRIVATE).getInt("benachrichtung_toene_id_quattro_1", 0));
                }else if (alarmton.equals("pieperton_2")){
                    notificationBuilder.setChannelId("fw_alarm.quattro_2_laut_" + getApplicationContext().getSharedPreferences("_", MODE_PRIVATE).getInt("benachrichtung_toene_id_quattro_2", 0));
                }else if (alarmton.equals("pieperton_3")){
                    notificationBuilder.setChannelId("fw_alarm.quattro_3_laut_" + getApplicationContext().getSharedPreferences("_", MODE_PRIVATE).getInt("benachrichtung_toene_id_quattro_3", 0));
                }else{
                    notificationBuilder.setChannelId("fw_alarm.quattro_3_laut_" + getApplicationContext().getSharedPreferences("_", MODE_PRIVATE).getInt("benachrichtung_toene_id_quattro_3", 0));
                }
            }catch(Exception ex){
                notificationBuilder.setChannelId(ANDROID_CHANNEL_ID_High);
            }
        } else {

            if (settings.getBoolean(getString(R.string.playRingtone), false)) {
                Uri toneUri = Uri.parse(settings.getString(getString(R.string.choosenNotification), ""));
                // The stored tone URI replaces the default alarm tone set on the builder.
                notificationBuilder.setSound(toneUri);
            }

            if (settings.getBoolean(getString(R.string.ledFlash), false)) {
                notificationBuilder.setLights(0xFFFF0000, 700, 700);
            }

            if (settings.getBoolean(getString(R.string.vibrateNotify), false)) {
                notificationBuilder.setVibrate(new long[]{1000, 200, 1000, 200, 1000});
            }

        }

        // Set after the version branch, so below O it replaces the vibrateNotify pattern. It is 26
        // alternating 1000 ms steps, that is 13 wait-then-vibrate cycles lasting about 26 s in
        // total.
        notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000});

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 0 replaces any earlier notification from this service, including the Uebung and
        // delete ones.
        notificationManager.notify(0, notificationBuilder.build());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (settings.getBoolean("overwritesystem", false) && dbController.get_rule("immer_laut") != 0) {
                Thread thread = new Thread(new Task());
                thread.start();
            }

        }

        dbController.close();

    }


}
