package pelteren.fragtsich;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows the stored position of one message on a Google map. The message is chosen by the
 * "messageId" extra.
 */
public class einsatz_detail_googlemaps extends AppCompatActivity implements OnMapReadyCallback {
	
	private SQLController dbController;
	int id = 0;
	
	GoogleMap mMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_einsatz_detail_googlemaps);
		Bundle extras = getIntent().getExtras();		
		dbController = new SQLController(this);
        dbController.open();
        
        // The activity must be started with extras; getExtras() returns null otherwise.
        id = extras.getInt("messageId");
        
        dbController = new SQLController(this);
        dbController.open();     
		drawMarker();
		
	}
	@Override
    public void onMapReady(GoogleMap map) {
		mMap = map;
    	if (mMap != null) {
    		// Without a row with this id the map stays as it is. gps_x is used as latitude and
    		// gps_y as longitude.
    		Cursor cursor = dbController.select("SELECT * FROM messages WHERE _id='"+id+"' ORDER BY _ID DESC"); 
            if (cursor.moveToFirst()) {

                // Add a marker at the stored position
                // and move the map's camera to the same location.
                LatLng latLng = new LatLng(cursor.getFloat(cursor.getColumnIndex("gps_x")), cursor.getFloat(cursor.getColumnIndex("gps_y")));
                // Zoom 16 is roughly street level.
                mMap.animateCamera( CameraUpdateFactory.newLatLngZoom(latLng , 16.0f) );    		

                mMap.addMarker(new MarkerOptions().position(latLng).snippet("Lat:" + latLng.latitude + "Lng:" + latLng.longitude));
            }
            cursor.close();
       }
    }

    /**
     * Requests the map only while none is held. onMapReady runs later, so the database query
     * happens there rather than in onCreate.
     */
    private void drawMarker() {
    	if(mMap == null){
    		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
    		mapFragment.getMapAsync(this);
    	}
    }
	
			
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_einsatz_detail_googlemaps, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
