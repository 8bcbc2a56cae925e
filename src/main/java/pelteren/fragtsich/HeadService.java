/*
 * Shows a draggable system overlay that announces an alert, built from the extras of each start
 * request, and removes it after a button press or 15 minutes. onStartCommand copies the text,
 * route, toast_mode and einsatztoken extras into fields and checks the overlay permission. It then
 * calls buildui, which restarts the shared timer, inflates a layout chosen by the mode, wires its
 * buttons and adds the view to the WindowManager. Every button except the info button, and the
 * timer task, stop the service. onDestroy then cancels the timer and removes the view. In personal
 * mode the buttons send an answer code through api_funktions.set_komme; in any other mode one
 * button opens the route.
 */
package pelteren.fragtsich;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class HeadService extends Service {

    /**
     * Set by buildui before the first addView; onDestroy and later buildui calls use it to remove
     * chatHead.
     */
    private WindowManager windowManager;
    /**
     * The overlay view now in the window, or null before the first buildui; onStartCommand reads
     * its toastText view right after buildui replaces it.
     */
    private View chatHead;
    /**
     * Filled from the "route" extra on each start and only parsed as a Uri when the car-mode
     * startRoute button is pressed.
     */
    String _route=null;
    /**
     * Overwritten on each start with extras, so a start without the key sets it to null and
     * buildui then falls back to "personal_modus"; any other value selects the car layout.
     */
    String _toast_mode=null;
    /**
     * Passed unchanged to open_info_web_einsatz by the info button.
     */
    String _einsatz_token=null;

    public static final long LARGE_NUMBER = 60;
    /**
     * Static, so every instance shares one timer field. buildui cancels and replaces it on each
     * start, and onDestroy cancels it when the overlay closes.
     */
    private static Timer timer = new Timer();

    /**
     * Created in onCreate, which runs before onStartCommand, so the click handlers built in
     * buildui can rely on it.
     */
    private api_funktions _funktions=null;

    public HeadService() {
        super();
    }


    /**
     * Scheduled once by buildui and run on the timer's own thread after 15 minutes; stopping the
     * service leads to onDestroy, which removes the overlay.
     */
    private class mainTimerTask extends TimerTask
    {
        public void run()
        {
            stopService(new Intent(HeadService.this.getApplication(), HeadService.class));
            timer.cancel();
        }
        public void onFinish()
        {

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _funktions=new api_funktions(getApplicationContext());
    }


    public void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which a sticky restart can deliver, and an intent without extras both
        // leave any current overlay as it is.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                Log.d("Service", "null");
            } else {
                // Each extra is read with a String cast, so a value of another type throws
                // ClassCastException, while a missing key gives null.
                final String toast_mode = (String) extras.get("toast_mode");
                Log.d("Service", "not null" + toast_mode);


                final String toastText = (String) extras.get("text");
                _route = (String) extras.get("route");
                _toast_mode=(String) extras.get("toast_mode");
                _einsatz_token=(String) extras.get("einsatztoken");

                // From API 23 on, drawing over other apps needs the user's grant; without it the
                // service stops itself before buildui would try to add a window.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!Settings.canDrawOverlays(this)) {
                        Log.d("HeadService", "Rechte für Toast fehlen!");
                        stopService(new Intent(getApplication(), HeadService.class));
                        return START_STICKY;
                    }
                }
                // Each start with extras replaces the overlay of an earlier start with a new view,
                // kept in chatHead, which onDestroy removes.
                buildui();
                // chatHead is the view buildui just inflated, so the text lands in the new layout;
                // both layouts need a toastText view for this lookup to find one.
                TextView tv = chatHead.findViewById(R.id.toastText);
                tv.setText(toastText);
            }
        }

        return START_STICKY;
    }


    public void buildui() {

        // A null mode selects the personal layout and its answer buttons below.
        if (_toast_mode == null)
            _toast_mode="personal_modus";

        // close the toast after 15 minutes
        timer.cancel();
        // A cancelled Timer accepts no new tasks, so a fresh one is made; each start therefore
        // restarts the countdown at 900000 ms, that is 15 × 60 × 1000.
        timer = new Timer();
        timer.schedule(new HeadService.mainTimerTask(),900000);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        Log.d("HeaderService", "Modus:" + _toast_mode);


        // Removing the earlier view first keeps a single overlay on screen; chatHead is only
        // non-null after an earlier buildui, which also set windowManager.
        if (chatHead != null) windowManager.removeView(chatHead);
        if (_toast_mode != null && !_toast_mode.equals("personal_modus")) {
            chatHead = inflater.inflate(R.layout.custom_toast_car_mode, null);
            Log.d("HeaderService", "AutoModus");
        } else {
            chatHead = inflater.inflate(R.layout.custom_toast, null);
            Log.d("HeaderService", "PersonalModus");
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Worked cases across the three lines: API 22 gives TYPE_SYSTEM_ALERT, API 23 to 25 give
        // TYPE_PRIORITY_PHONE, and API 26 or later gives TYPE_APPLICATION_OVERLAY.
        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? WindowManager.LayoutParams.TYPE_PRIORITY_PHONE : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        windowType = (Build.VERSION.SDK_INT >= 26) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : windowType;
        windowType = (Build.VERSION.SDK_INT < 23) ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : windowType;

        // Not focusable so keys and focus stay with the app underneath; the lock-screen and
        // turn-screen-on flags let the alert appear while the device is locked.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT);



        // With centre gravity x and y are offsets from the screen centre, so y = 100 places the
        // view 100 px below it.
        params.gravity = Gravity.CENTER;
        params.x = 0;
        params.y = 100;

        Button b = chatHead.findViewById(R.id.toastexist);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopService(new Intent(HeadService.this.getApplication(), HeadService.class));
            }
        });


        // Closes the overlay first, then opens message_detail with messageId -1; NEW_TASK is
        // needed because a Service has no activity task to start into.
        b = chatHead.findViewById(R.id.toastdetail);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApplicationContext().stopService(new Intent(HeadService.this.getApplication(), HeadService.class));

                Intent mainIntent = new Intent(HeadService.this.getApplication(), message_detail.class);
                mainIntent.putExtra("messageId", -1);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                HeadService.this.startActivity(mainIntent);
            }
        });

        // Each answer button sends its code (5_MIN, 10_MIN, 20_MIN, VON_ZUHAUSE, VON_DER_ARBEIT or
        // KOMME_NICHT) with the stored Firebase token and phone number, then stops the service so
        // the overlay disappears.
        if (_toast_mode.equals("personal_modus")) {
            b = chatHead.findViewById(R.id._5_min);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _funktions.set_komme(getApplicationContext(),RegistrationIntentService.getFirebaseToken(getApplicationContext()),RegistrationIntentService.getPhonenumber(getApplicationContext()),"5_MIN","");
                    stopService(new Intent(HeadService.this.getApplication(), HeadService.class));
                }
            });

            b = chatHead.findViewById(R.id._10_min);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _funktions.set_komme(getApplicationContext(),RegistrationIntentService.getFirebaseToken(getApplicationContext()),RegistrationIntentService.getPhonenumber(getApplicationContext()),"10_MIN","");
                    stopService(new Intent(HeadService.this.getApplication(), HeadService.class));

                }
            });

            b = chatHead.findViewById(R.id._20_min);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _funktions.set_komme(getApplicationContext(),RegistrationIntentService.getFirebaseToken(getApplicationContext()),RegistrationIntentService.getPhonenumber(getApplicationContext()),"20_MIN","");
                    stopService(new Intent(HeadService.this.getApplication(), HeadService.class));
                }
            });

            // Unlike the answer buttons, the info button leaves the overlay open.
            b = chatHead.findViewById(R.id._info);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _funktions.open_info_web_einsatz(getApplicationContext(),_einsatz_token);
                }
            });


            b = chatHead.findViewById(R.id.von_zuhause);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _funktions.set_komme(getApplicationContext(),RegistrationIntentService.getFirebaseToken(getApplicationContext()),RegistrationIntentService.getPhonenumber(getApplicationContext()),"VON_ZUHAUSE","");
                    stopService(new Intent(HeadService.this.getApplication(), HeadService.class));
                }
            });

            b = chatHead.findViewById(R.id.von_der_arbeit);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _funktions.set_komme(getApplicationContext(),RegistrationIntentService.getFirebaseToken(getApplicationContext()),RegistrationIntentService.getPhonenumber(getApplicationContext()),"VON_DER_ARBEIT","");
                    stopService(new Intent(HeadService.this.getApplication(), HeadService.class));
                }
            });


            b = chatHead.findViewById(R.id.komme_nicht);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _funktions.set_komme(getApplicationContext(),RegistrationIntentService.getFirebaseToken(getApplicationContext()),RegistrationIntentService.getPhonenumber(getApplicationContext()),"KOMME_NICHT","");
                    stopService(new Intent(HeadService.this.getApplication(), HeadService.class));
                }
            });
        }
        else {
            // The car layout only wires startRoute, which hands _route to whatever app handles
            // ACTION_VIEW for that Uri and then closes the overlay.
            b= chatHead.findViewById(R.id.startRoute);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_route));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    HeadService.this.startActivity(intent);
                    stopService(new Intent(HeadService.this.getApplication(), HeadService.class));
                }
            });
        }


        //Drag and move chat head using user's touch action.
        chatHead.setOnTouchListener(new View.OnTouchListener() {
            // Window position and raw finger position captured at touch-down; each move is
            // measured against them.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw screen coordinates are used because the view itself moves under the finger.
                // Example: window at (0, 100), finger down at (200, 500) and moved to (230, 460)
                // gives params (30, 60).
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
        // Added only after all listeners are set, so the first visible frame is already
        // interactive.
        windowManager.addView(chatHead, params);

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // timer is static, so this cancels whichever timer the latest buildui created and no
        // pending task fires after the service is gone.
        timer.cancel();
        if (chatHead != null) windowManager.removeView(chatHead);
    }

    /**
     * Shared by buildui and the drag listener, which edits x and y in place and passes it to
     * updateViewLayout.
     */
    WindowManager.LayoutParams params;

   /**
    * The service is only started, never bound, so there is no binder.
    */
   @Override
   public IBinder onBind(Intent intent) {
       return null;
   }

}
