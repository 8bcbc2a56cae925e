/*
 * Detail screen for one stored alarm message. onCreate picks the plain or car layout from the
 * car_mode preference and loads the row named by the messageId extra, or the newest row when no
 * extras came. It fills the text views and keeps the position, einsatz_token and row id in fields,
 * then closes the database before returning. The buttons work only from those fields: launchMap
 * opens the position, open_web_einsatz passes the token on, and each reply button sends a fixed
 * status string through api_funktions.set_komme with the Firebase token and phone number.
 */
package pelteren.fragtsich;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class message_detail extends AppCompatActivity {
	private SQLController dbController;	
	/**
	 * Built in onCreate from the application context and used by every reply and web button.
	 */
	private api_funktions _funktions = null;
	public int id = 0;
	public String last_response = null;
	public String token = null;
	public String einsatz_token = null;
	public String last_location = null;
	/**
	 * Stored position of the shown row, used as latitude (gps_x) and longitude (gps_y) in
	 * launchMap; both stay 0 when no row was found.
	 */
	public float gps_x;
	public float gps_y;
	SharedPreferences settings = null;
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				showToast(last_response);
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_funktions = new api_funktions(getApplicationContext());
		if(settings == null){
			settings = PreferenceManager.getDefaultSharedPreferences(this);
		}
		if (settings.getBoolean("car_mode", false)){
			setContentView(R.layout.activity_message_detail_car);
		}else {
			setContentView(R.layout.activity_message_detail);
		}
		Bundle extras = getIntent().getExtras();
		dbController = new SQLController(this);
		dbController.open();
		Cursor cursor = null;
		try {
			// With no extras at all, getExtras returns null and this call throws, which selects -1
			// and so the newest message. Extras without messageId give 0, and the query then asks
			// for _id='0'.
			id = extras.getInt("messageId");
		}catch(Exception e){
			id = -1;
		}
		Log.d("receiver", "Einsatz detail: " + id);
		if(id != -1) {
			cursor = dbController.select("SELECT * FROM messages WHERE _id='" + id + "' ORDER BY _ID DESC");
		}else{
			cursor = dbController.select("SELECT * FROM messages ORDER BY _ID DESC");
		}
		// For an empty result moveToFirst returns false and the count check below takes the else
		// branch, so no column is read from an empty cursor.
		cursor.moveToFirst();		
		TextView tv_title = findViewById(R.id.message_detail_title);
		if (cursor.getCount() >= 1){
			
			tv_title.setText(cursor.getString(cursor.getColumnIndex("schlagwort"))+" ("+cursor.getString(cursor.getColumnIndex("stichwort"))+")");
			TextView tv_content = findViewById(R.id.message_detail_content);
			tv_content.setText(cursor.getString(cursor.getColumnIndex("strasse"))+"\n"+cursor.getString(cursor.getColumnIndex("ort"))+"\n"+cursor.getString(cursor.getColumnIndex("objekt")));
			TextView tv_timestamp = findViewById(R.id.message_detail_timestamp);
			tv_timestamp.setText(cursor.getString(cursor.getColumnIndex("timestamp")));
			TextView tv_bemerkung = findViewById(R.id.message_detail_bemerkung);
			tv_bemerkung.setText(cursor.getString(cursor.getColumnIndex("bemerkung")));
			TextView tv_opject_id = findViewById(R.id.message_detail_opject_id);
			tv_opject_id.setText(cursor.getString(cursor.getColumnIndex("objekt_id")));
			TextView tv_einsatzmittel = findViewById(R.id.message_detail_einsatzmittel);
			// Each comma gets a line break after it, for example "HLF 1,DLK" becomes "HLF 1," and
			// "DLK" on two lines.
			tv_einsatzmittel.setText(cursor.getString(cursor.getColumnIndex("einsatzmittel")).replace(",",",\n"));
			gps_x = cursor.getFloat(cursor.getColumnIndex("gps_x"));
			gps_y = cursor.getFloat(cursor.getColumnIndex("gps_y"));
			einsatz_token = cursor.getString(cursor.getColumnIndex("einsatz_token"));
			// The map screen is given the id of the row shown, also when -1 chose it.
			id = cursor.getInt(cursor.getColumnIndex("_id"));
		}else{
			tv_title.setText("Leider k\u00f6nnen die Daten nicht angezeigt werden!");			
		}
		cursor.close();
		// The database is closed as soon as the fields are filled; no later method here uses
		// dbController.
		dbController.close();
	}
	
	/**
	 * Builds a geo URI with the position as centre and query, for example geo:52.1,7.2?q=52.1,7.2.
	 * If startActivity throws, for instance because no app handles the URI, the in-app map screen
	 * opens with the same row id instead.
	 */
	public void launchMap(View v) {
		try {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy); 
				
	       
	        // Creates an Intent that will load a map of the stored position
			Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, 
				    Uri.parse("geo:"+gps_x+","+gps_y+"?q="+gps_x+","+gps_y));
			startActivity(mapIntent);
		}catch(Exception e){
			Intent intent = new Intent(getBaseContext(), einsatz_detail_googlemaps.class);
	        intent.putExtra("messageId", id);	         
	        startActivity(intent);
		}
	}
	
	/**
	 * The reply buttons differ only in the status string they send.
	 */
	public void set_komme_nicht(View v){
		if(_funktions != null){
    		_funktions.set_komme(getApplicationContext(), RegistrationIntentService.getFirebaseToken(getApplicationContext()), RegistrationIntentService.getPhonenumber(getApplicationContext()) , "KOMME_NICHT","");
    	}else{
    		Log.d("DETAIL", "Funktion Objekt NULL!!!");
    	}
	}
	public void set_komme_von_der_arbeit(View v){
		if(_funktions != null){
    		_funktions.set_komme(getApplicationContext(), RegistrationIntentService.getFirebaseToken(getApplicationContext()), RegistrationIntentService.getPhonenumber(getApplicationContext()) , "VON_DER_ARBEIT","");
    	}else{
    		Log.d("DETAIL", "Funktion Objekt NULL!!!");
    	}
	}
	
	public void set_komme(View v){
		if(_funktions != null){
    		_funktions.set_komme(getApplicationContext(), RegistrationIntentService.getFirebaseToken(getApplicationContext()), RegistrationIntentService.getPhonenumber(getApplicationContext()) , "VON_ZUHAUSE","");
    	}else{
    		Log.d("DETAIL", "Funktion Objekt NULL!!!");
    	}
	}
	public void infosystem(View v){
		
	}
	/**
	 * einsatz_token is null when onCreate found no row, and it is passed on as it is.
	 */
	public void open_web_einsatz(View v){
		if(_funktions != null){
    		_funktions.open_info_web_einsatz(getApplicationContext(), einsatz_token);
    	}else{
    		Log.d("DETAIL", "Funktion Objekt NULL!!!");
    	}
	}


	private void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg,
				Toast.LENGTH_LONG).show();
	}


	/**
	 * Unlike the three handlers above, these four write no log when _funktions is null.
	 */
	public void komme_5_min(View v){
		if(_funktions != null) {
			_funktions.set_komme(getApplicationContext(), RegistrationIntentService.getFirebaseToken(getApplicationContext()), RegistrationIntentService.getPhonenumber(getApplicationContext()), "5_MIN", "");
		}
	}
	public void komme_10_min(View v){
		if(_funktions != null) {
			_funktions.set_komme(getApplicationContext(), RegistrationIntentService.getFirebaseToken(getApplicationContext()), RegistrationIntentService.getPhonenumber(getApplicationContext()), "10_MIN", "");
		}
	}
	public void komme_20_min(View v){
		if(_funktions != null) {
			_funktions.set_komme(getApplicationContext(), RegistrationIntentService.getFirebaseToken(getApplicationContext()), RegistrationIntentService.getPhonenumber(getApplicationContext()), "20_MIN", "");
		}
	}
	public void komme_30_min(View v){
		if(_funktions != null) {
			_funktions.set_komme(getApplicationContext(), RegistrationIntentService.getFirebaseToken(getApplicationContext()), RegistrationIntentService.getPhonenumber(getApplicationContext()), "30_MIN", "");
		}
	}
	}
