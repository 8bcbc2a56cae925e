/*
 * Settings screen of the app. onCreate asks for the overlay and phone-state rights, shows the
 * device's number and the current push token, opens an SQLController and sets the two checkboxes
 * from the immer_laut and car_mode rules. The layout's click handlers then write those rules and
 * mirror them into static fields of MyGcmListenerService. registration() asks for a password, and
 * send_reg posts it with token and number to the server on a worker thread, which leaves the reply
 * in last_response and wakes handler to toast it on the UI thread. The database stays open from
 * onCreate until onDestroy.
 */
package pelteren.fragtsich;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class config extends AppCompatActivity {
	
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 0;
    /**
     * Request code that checkDrawOverlayPermission passes to startActivityForResult and that
     * onActivityResult checks for.
     */
    public static final int REQUEST_CODE = 5463;
    /**
     * Opened in onCreate and closed in onDestroy; the checkbox handlers and delete_all use it in
     * between.
     */
    private SQLController dbController;	 
    
	private CheckBoxPreference playRingtone;
	
	Button startService,stopService;
	
	/**
	 * The code of the READ_PHONE_STATE request in showPhoneStatePermission. The request from
	 * registration() uses 0, so granting it shows no toast.
	 */
	private final int REQUEST_PERMISSION_PHONE_STATE = 1;
	
	public String token = null;
	/**
	 * Last password typed into the registration dialog; send_reg stores it here before starting
	 * the thread that reads it into the request.
	 */
	String passwort ="";	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Make sure it's our original READ_PHONE_STATE request
		if (requestCode == REQUEST_PERMISSION_PHONE_STATE) {
			// An empty grantResults array, which the platform delivers when the request is
			// interrupted, shows nothing, as does a denial.
			if (grantResults.length > 0 &&
    	            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(config.this, "Permission Granted!", Toast.LENGTH_SHORT).show();
	        }
		}
	}
    
    /**
     * Shows a dialog whose only button starts the actual request, so the system prompt appears
     * only after the user confirms with OK.
     */
    private void showExplanation(String title,
            String message,
            final String permission,
            final int permissionRequestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						requestPermission(permission, permissionRequestCode);
					}
				});
		builder.create().show();
	}

    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{permissionName}, permissionRequestCode);
    }


    /**
     * Below API 23 the method only logs. From 23 on, without the overlay right, it opens the
     * system settings page for this package, and the answer returns to onActivityResult under
     * REQUEST_CODE.
     */
    public void checkDrawOverlayPermission() {
		Log.d("SYSTEM_ALERT_WINDOW", "-------------------------------");
		/** check if we already  have permission to draw over other apps */     
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {            
				/** if not construct intent to request permission */
		        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
		                   Uri.parse("package:" + getPackageName()));
		        /** request permission via start activity for result */
		        startActivityForResult(intent, REQUEST_CODE);
		        Log.d("SYSTEM_ALERT_WINDOW", "Keine Zugriffsrechte");
			}else{
				Log.d("SYSTEM_ALERT_WINDOW", "Zugriffsrechte");
			}
		}
	}
    @Override    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
 	   /** check if received result code    is equal our requested code for draw permission  */      
		if (requestCode == REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Settings.canDrawOverlays(this);
		}
	}		
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.activity_config);		
			// Both permission paths run before any view is wired. Their prompts are asynchronous,
			// so the number read below can still fail on first start even if the user then grants
			// the right.
			checkDrawOverlayPermission();		
		
		
        showPhoneStatePermission();	
        startService = findViewById(R.id.startService);              
        stopService = findViewById(R.id.stopService); 
        
        // The button named stopService opens the settings activity; startService is looked up but
        // gets no listener here.
        stopService.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(config.this, settings.class);
				startActivity(intent);
		    	
			}
		});
    	
    	
    	 // getLine1Number needs the phone-state right. Without it the call throws, and the catch
    	 // writes the missing-rights text into the same field. A number the device does not know
    	 // can come back null, which leaves only the hint visible.
    	 try{    	           
             TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
             String mPhoneNumber = tMgr.getLine1Number();
                    	
	             TextView rufnummer_tv = findViewById(R.id.rufnummer);
	             rufnummer_tv.setText(mPhoneNumber);
                         
             rufnummer_tv.setHint("Deine Rufnummer");
    	 }catch(Exception e){
    		 TextView rufnummer_tv = findViewById(R.id.rufnummer);
			 rufnummer_tv.setText("Rechte zum auslesen des Telefonstatus fehlen!");
    	 }
         
        // Must be opened before the rule lookups below and before any checkbox or delete click.
        dbController = new SQLController(this);
        dbController.open();
    	 try{
	        TextView token_tv = findViewById(R.id.token);
	        // Shows whatever token RegistrationIntentService holds at this moment; the field is
	        // not refreshed later on this screen.
	        token_tv.setText(RegistrationIntentService.token_aktuell);
	        
    	 }catch(Exception e){
    		 Toast.makeText(config.this, e.toString(), Toast.LENGTH_SHORT).show();
    		 Log.i("config", "Message: "+e.toString());
    	 }
        //Immer laut?
        CheckBox cb_immer_laut = findViewById(R.id.config_immer_laut);
        // Any nonzero stored value checks the box, and a missing rule reads as 0 (unchecked).
        if(dbController.get_rule("immer_laut") == 0){
        	cb_immer_laut.setChecked(false);
        }else{ cb_immer_laut.setChecked(true);}
        //Auto Modus?
        CheckBox cb_car_mode = findViewById(R.id.config_car_mode);
        // Same mapping as immer_laut: a missing rule or one stored as 0 leaves the box unchecked.
        if(dbController.get_rule("car_mode") == 0){
        	cb_car_mode.setChecked(false);
        }else{ cb_car_mode.setChecked(true);}
     
}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with open() in onCreate; after this no handler may use dbController.
        dbController.close();
    }
    
    /**
     * Both requests use code 1, so onRequestPermissionsResult cannot tell them apart and only
     * looks at grantResults[0]. From API 23 on, the overlay right is granted only on the settings
     * screen that checkDrawOverlayPermission opens, so it is requested here only below 23.
     */
    private void showPhoneStatePermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(config.this,
				Manifest.permission.READ_PHONE_STATE);    	
		int permissionCheck_SYSTEM_ALERT_WINDOW = ContextCompat.checkSelfPermission(config.this,
				Manifest.permission.SYSTEM_ALERT_WINDOW);  
		// This branch runs only below API 23. It follows the same pattern as the phone-state
		// block: a rationale dialog when the system asks for one, otherwise a direct request.
		if (permissionCheck_SYSTEM_ALERT_WINDOW != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.SYSTEM_ALERT_WINDOW)) {
				showExplanation("Rechte ben\u00f6tigt", "SYSTEM_ALERT_WINDOW", Manifest.permission.SYSTEM_ALERT_WINDOW, 1);
			} else {
				requestPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, 1);
			}
		}
		// Without the phone-state right, the user first gets the explanation dialog if the system
		// suggests a rationale, as after an earlier denial; otherwise the system prompt appears
		// directly.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.READ_PHONE_STATE)) {
		        showExplanation("Rechte ben\u00f6tigt", "Telefonnummer", Manifest.permission.READ_PHONE_STATE, REQUEST_PERMISSION_PHONE_STATE);
		    } else {
		    	requestPermission(Manifest.permission.READ_PHONE_STATE, REQUEST_PERMISSION_PHONE_STATE);
		    }
		} 
	}    
    /**
     * Writes the choice twice: into MyGcmListenerService.car_mode for the running process, and
     * into the car_mode rule so onCreate can restore the box. message_detail chooses its layout
     * from the car_mode key of the default SharedPreferences, which this handler does not write.
     */
    public void onCheckboxCarModeClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
		
        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.config_car_mode:
                if (checked){
                	MyGcmListenerService.car_mode = 1;
                	dbController.set_rule("car_mode",1);	//speichern
                	   	
                }
                else{
                	 MyGcmListenerService.car_mode = 0;
                	dbController.set_rule("car_mode",0); 	//speichern
                
                }
                break;
           
        }
    }
    
    /**
     * Same pattern as onCheckboxCarModeClicked, for immer_laut. The static field
     * MyGcmListenerService.immer_laut takes effect at once, and the rule keeps the choice for the
     * next onCreate.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
		
        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.config_immer_laut:
                if (checked){
                	MyGcmListenerService.immer_laut = 1;
                	dbController.set_rule("immer_laut",1);	//speichern  
                } else{
                	MyGcmListenerService.immer_laut = 0;
                	dbController.set_rule("immer_laut",0); 	//speichern
                }
                break;
          
            
        }
    }

	public void set_laut(View view) {
	
	}
	
	/**
	 * Calls delete on the messages table and confirms with a toast right after, without a count of
	 * removed rows.
	 */
	public void delete_all(View view) {
		dbController.delete("messages", "");	
		Toast.makeText(getApplicationContext(), "Alle Eins\u00e4tze gel\u00f6scht",
	            Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Copies the current RegistrationIntentService token as plain text, the same value the token
	 * field shows.
	 */
	public void copy_token(View view) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
        ClipData clip = ClipData.newPlainText("text",RegistrationIntentService.token_aktuell); 
        clipboard.setPrimaryClip(clip);
		
		Toast.makeText(getApplicationContext(), "Daten in Zwischenspeicher kopiert", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * When the phone-state right is missing and no rationale is due, it is requested with code 0,
	 * which onRequestPermissionsResult ignores. The password dialog opens in either case without
	 * waiting for that answer, so send_reg may read the number before the right is granted.
	 */
	public void registration(View view) {
		
		
		if (ContextCompat.checkSelfPermission(config.this,
				Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Request the permission only if no explanation is to be shown
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.READ_PHONE_STATE)) {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_PHONE_STATE},
						0);
			}
		}
		
		 
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setTitle("Passwort");
		  
		  // Set up the input
		  final EditText input = new EditText(this);
		  // Specify the type of input expected; this, for example, sets the input as a password, and will mask the text
		  input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		  builder.setView(input);
		  
		  // Set up the buttons
		  builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
		      @Override
		      public void onClick(DialogInterface dialog, int which) {
		    	  // The typed text goes to send_reg without any check on its length or content.
		    	  send_reg(input.getText().toString());
		  
		      }
		  });
		  builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface dialog, int which) {
		          // Cancel only closes the dialog; nothing is sent.
		          dialog.cancel();
		      }
		  });

		  builder.show();
		  
	
	}
	/**
	 * Created on the thread that builds the activity, the UI thread, so handleMessage runs there.
	 * The worker in send_reg posts arg1 = 1 to have last_response shown as a toast.
	 */
	private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                showToast(last_response);
            }
        }
    };
	/**
	 * Written by the worker thread in send_reg and read by handler once the message arrives; holds
	 * either the server's reply or an exception text.
	 */
	public String last_response = "";  
    private void send_reg(String passwort){
    	this.passwort = passwort;
    	// Network I/O runs on its own thread because Android rejects it on the UI thread; results
    	// come back only through last_response and handler.
    	final Thread thread = new Thread(new Runnable() {
         	@Override
         	public void run() {
         		try {
         			URL url = new URL(api_funktions.get_server(config.this) + "registration.php");
         			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
         			// Times in milliseconds: 15 seconds to connect, then 10 seconds per read
         			// before the outer catch reports a timeout.
         			conn.setReadTimeout(10000);
         			conn.setConnectTimeout(15000);
         			conn.setRequestMethod("POST");
         			conn.setDoInput(true);
         			conn.setDoOutput(true);
         			//Ruft Rufnummer ab
         			TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
         			String phoneNumber = tMgr.getLine1Number();
         			
         			// The four fields travel as a form-encoded body, for example
         			// token=abc&rufnummer=...&passwort=...&plattform=android, with each value
         			// percent-encoded by the builder.
         			Uri.Builder builder = new Uri.Builder()
			            .appendQueryParameter("token", RegistrationIntentService.token_aktuell)
			            .appendQueryParameter("rufnummer", phoneNumber)
			            .appendQueryParameter("passwort", config.this.passwort)
			            .appendQueryParameter("plattform", "android");
         			
			            String query = builder.build().getEncodedQuery();
			            OutputStream os = conn.getOutputStream();
			            BufferedWriter writer = new BufferedWriter(
			                    new OutputStreamWriter(os, "UTF-8"));
			            writer.write(query);
			            writer.flush();
			            writer.close();
			            os.close();
			            
         			InputStream in = conn.getInputStream();
             		StringBuilder sb= new StringBuilder();
             		String line;

             		BufferedReader br = new BufferedReader(new InputStreamReader(in));
             		// Lines are joined without separators, so a two-line reply "OK" and "done" is
             		// shown as "OKdone".
             		while ((line = br.readLine()) != null) {
             			sb.append(line);
             		}
					last_response = sb.toString();
					// Queues the reply for the UI thread. If queuing throws, the exception text
					// replaces the reply and is queued instead.
					try{
						Message msg = handler.obtainMessage();
	                    msg.arg1 = 1;
	                    handler.sendMessage(msg);	            
	                      
					}catch(Exception e){
						  last_response = e.toString();  
						  Message msg = handler.obtainMessage();
		                  msg.arg1 = 1;
		                  handler.sendMessage(msg);
		                  
		                  Log.i("RegistrationServer",e.toString());		
						}
          
			    conn.connect();
  				conn.disconnect();
         		} catch(Exception e) {
         			last_response = e.toString();
         		            
         			Message msg = handler.obtainMessage();
                    msg.arg1 = 1;
                    handler.sendMessage(msg);

                    e.printStackTrace();
         		}        		
         	}
        }); 
         thread.start();
    }
    
    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg,
            Toast.LENGTH_LONG).show();
    }
}
