/*
 * Shows a draggable overlay whose exit button displays the time since an alarm as mm:ss. The text
 * refreshes every second, and the service stops after about an hour of ticks, five taps, or a
 * press longer than three seconds. onStartCommand reads alarmzeit in epoch seconds, falling back
 * to now, checks the overlay permission and calls buildui. buildui resets both counters, restarts
 * the shared timer at a one-second period, inflates the layout and wires the exit button and drag
 * listener. Ticks run on the timer thread and post the text change to the main looper; onDestroy
 * cancels the timer and removes the view.
 */
package pelteren.fragtsich;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class HeadService_Counter extends Service {

    private WindowManager windowManager;
    private View chatHead;
    /**
     * Alarm time in seconds since the epoch, not milliseconds; each tick subtracts it from the
     * current second.
     */
    long alarmzeit=0;

    public static final long LARGE_NUMBER = 60;
    private static Timer timer = new Timer();

    /**
     * Ticks since the last buildui; at one tick per second, a value above 3600 means just over an
     * hour has passed.
     */
    int timer_counter=0;
    /**
     * Null until buildui looks it up; a tick that runs before that skips the text update.
     */
    Button button_exit=null;

    private class mainTimerTask extends TimerTask
    {

        public void run()
        {
            timer_counter ++;
            if (button_exit != null ) {
                // Example: alarmzeit 1000 and now 1125 s give 125 s, a Date of 125000 ms, shown as
                // "02:05"; UTC keeps the local offset out, and hours are dropped, so 3725 s also
                // shows "02:05".
                Date date=new Date((System.currentTimeMillis()/1000-alarmzeit)*1000);
                SimpleDateFormat sdf=new SimpleDateFormat("mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                final String zeit=sdf.format(date);

                // Views may only be changed on the main thread, so the text update is posted there
                // from the timer thread.
                Handler handler = new Handler(Looper.getMainLooper());
                try {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            button_exit.setText(zeit);
                        }
                    });
                } catch (Exception e) {
                    Log.d("Service Counter", e.toString());
                }

            }

            // The 3601st tick, about an hour after buildui, stops the service and ends the timer.
            if (timer_counter >3600) {
                stopService(new Intent(HeadService_Counter.this.getApplication(), HeadService_Counter.class));
                timer.cancel();
            }
        }
        public void onFinish()
        {

        }
    }

    public void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
    }

    /**
     * Exit-button taps since the last buildui, kept static; down and up hold the press start and
     * end in milliseconds.
     */
    static int counter=0;
    long down;
    long up;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();

            try {
                // A null extras bundle or a missing key throws NullPointerException when unboxing,
                // and a non-Long value throws ClassCastException; either way the clock starts from
                // now, so the display begins at 00:00.
                alarmzeit=(long) extras.get("alarmzeit");
            }catch (Exception e) {
                alarmzeit=System.currentTimeMillis()/1000;
            }



                // Service Check
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!Settings.canDrawOverlays(this)) {
                        Log.d("HeadService Counter", "Rechte für Toast fehlen!");
                        stopService(new Intent(HeadService_Counter.this.getApplication(), HeadService_Counter.class));
                        return START_STICKY;
                    }
                }

                buildui();
        }


        return START_STICKY;
    }

    public void buildui(){

        // Each counter overlay counts its taps and ticks from 0, and replaces the timer and the
        // view of an earlier start. onDestroy cancels its timer.
        counter=0;
        timer_counter=0;
        timer.cancel();
        timer = new Timer();
        // First tick without delay, then one every 1000 ms.
        timer.schedule(new HeadService_Counter.mainTimerTask(),0,1000);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Removing the earlier view first keeps a single counter overlay on screen.
        if (chatHead != null) windowManager.removeView(chatHead);
        chatHead = inflater.inflate(R.layout.custom_toast_counter, null);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Worked cases across the three lines: below API 23 TYPE_SYSTEM_ALERT, API 23 to 25
        // TYPE_TOAST, API 26 or later TYPE_APPLICATION_OVERLAY.
        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                WindowManager.LayoutParams.TYPE_TOAST
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        windowType = (Build.VERSION.SDK_INT  >= 26)? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : windowType ;
        windowType = (Build.VERSION.SDK_INT  < 23)? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : windowType ;



        // Only not focusable: keys go to the app underneath, and there are no lock-screen flags
        // here.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);


        //Specify the chat head position
        //Initially view will be added to top-left corner
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;

        //Set the close button.
        // closes after 5 touches or a press longer than 3 seconds
        button_exit= chatHead.findViewById(R.id.exit);
        // Example: press at 10000 ms and release at 13500 ms gives 3500 > 3000 and stops the
        // service; a press of exactly 3000 ms does not.
        button_exit.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            down = System.currentTimeMillis();
                            counter++;
                            if (counter >= 5) {
                                Log.d("HeadCounter", "close");
                                stopService(new Intent(HeadService_Counter.this.getApplication(), HeadService_Counter.class));
                            }

                            break;
                        case MotionEvent.ACTION_UP:
                            up = System.currentTimeMillis();
                            if ((up - down) > 3000) {
                                Log.d("HeadCounter", "close");
                                stopService(new Intent(HeadService_Counter.this.getApplication(), HeadService_Counter.class));
                            }
                            return true;
                    }
                    return false;
                }
            });


        //Drag and move chat head using user's touch action.
        chatHead.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;



            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same drag math as the alert overlay: the new position is the start position plus
                // the raw finger offset since touch-down.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //remember the initial position.
                        initialX = params.x;
                        initialY = params.y;

                        //get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        return true;

                    case MotionEvent.ACTION_MOVE:

                        //Calculate the X and Y coordinates of the view.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);


                        //Update the layout with new X & Y coordinate
                        windowManager.updateViewLayout(chatHead, params);
                        return true;
                }

                return false;
            }
        });
        windowManager.addView(chatHead, params);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the per-second ticks, which would otherwise keep posting text changes
        // after the service is gone.
        timer.cancel();
        if (chatHead != null) windowManager.removeView(chatHead);
    }

    WindowManager.LayoutParams params;

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
