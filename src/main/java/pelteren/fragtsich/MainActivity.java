/*
 * Main screen with a tab bar linked to a ViewPager2 whose swiping is turned off, plus receivers
 * for local broadcasts. onCreate passes the stored Firebase token and phone number to
 * api_funktions.update_token_main and creates the notification channel. It also sets up the tabs,
 * may open the notification policy settings, and starts RegistrationIntentService when Play
 * services are available. onResume opens registration while the phone number is "Unbekannt";
 * otherwise it registers the two receivers, which onPause unregisters. The "new_einsatz" receiver
 * forwards the alert fields to the overview fragment held in aktivityEinsatzuebersicht.
 */
package pelteren.fragtsich;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;

public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks  {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    private TextView mInformationTextView;

    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private static final String TAG = "MainActivity";

    public static final String TABLE_NAME = "messages";
    public static String Token = "";

    public static final String[] TOPICS = {"global"};

    public static TableLayout table_layout;

    private SQLController dbController;
    private ProgressBar mRegistrationProgressBar;
    private CharSequence mTitle;

    /**
     * Set by the fragment attach listener in onCreate once the overview fragment attaches;
     * mMessageReceiver writes into it.
     */
    AktivityEinsatzuebersicht aktivityEinsatzuebersicht;
    AktivityKalender aktivityKalender;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private api_funktions _funktions = null;

    /**
     * Fills the overview tab from the awf_* extras of MyGcmListenerService's "new_einsatz"
     * broadcast. It is registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getStringExtra returns null for any missing field, and that null is passed on to
            // set_einsatz unchanged.
            final String message = intent.getStringExtra("awf_schlagwort");
            aktivityEinsatzuebersicht.set_einsatz(intent.getStringExtra("awf_strasse"), intent.getStringExtra("awf_ort"),
                    intent.getStringExtra("awf_schlagwort"), intent.getStringExtra("awf_stichwort"), intent.getStringExtra("awf_objekt"),
                    intent.getStringExtra("awf_bemerkung"), intent.getStringExtra("awf_gps_x"), intent.getStringExtra("awf_gps_y") );

            Log.d("receiver", "Got message: " + message);
        }
    };

    /**
     * The two listeners mirror each other: selecting a tab moves the pager, and a page change
     * selects the matching tab. The adapter takes its page count from the tabs declared in the
     * layout.
     */
    private void setUpTabBar() {
        final TabLayout tabLayout = findViewById(R.id.tabLayout);
        MainActivityTabPageAdapter adapter = new MainActivityTabPageAdapter(this, tabLayout.getTabCount());

        final ViewPager2 viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tabLayout.selectTab(tabLayout.getTabAt(position));
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    public void createNotificationChannel() {
        _funktions.createNotificationChannel(false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Created before anything else in onCreate because the token update and the notification
        // channel below both go through it.
        _funktions=new api_funktions(getApplicationContext());

        Log.d("MainActivity", "onCreate");
        _funktions.update_token_main(RegistrationIntentService.getFirebaseToken(getApplicationContext()), RegistrationIntentService.getPhonenumber(getApplicationContext()));

        createNotificationChannel();

        // The pager restores its pages after a recreation without the tab adapter, so the overview
        // that mMessageReceiver fills is also taken as it attaches.
        getSupportFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> {
            if (fragment instanceof AktivityEinsatzuebersicht) {
                aktivityEinsatzuebersicht = (AktivityEinsatzuebersicht) fragment;
            }
        });
        // super.onCreate restores saved fragments and attaches them, so the attach listener has to
        // be registered before this call to catch a restored overview.
        super.onCreate(savedInstanceState);
        Log.d("INIT", "APP INIT!!!!!!");

        FirebaseApp.initializeApp(this);
        setContentView(R.layout.activity_main);

        // Swype aus.
        final ViewPager2 viewPager = findViewById(R.id.viewPager);
        viewPager.setUserInputEnabled(false);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 24 and later, each onCreate opens the notification policy access screen until the
        // user grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
          Intent  intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
            }
        }

        setUpTabBar();

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                sharedPreferences.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
            }
        };

        // Registration starts only when Play services report success, and an exception from
        // startService is caught so onCreate still completes.
        if (checkPlayServices()) {
            // Start IntentService to register this application.
            try {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                Log.i(TAG, intent.toString());
                startService(intent);
            } catch (Exception e) {
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // While getPhonenumber returns "Unbekannt", every resume opens the registration screen and
        // neither receiver is registered.
        if (RegistrationIntentService.getPhonenumber(getApplicationContext()).equals("Unbekannt")) {
            Intent mainIntent = new Intent(this.getBaseContext(), AktivityRegistration.class);
            startActivity(mainIntent);
        }
        else {
             LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                     new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
             LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("new_einsatz"));
        }

    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();

        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();

    }


    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only for SUCCESS; the dialog uses request code 9000, and an unrecoverable
        // result also finishes this activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_SHORT).show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Shows mTitle in standard navigation mode; getSupportActionBar returns null when the theme
     * has no action bar.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this.getBaseContext(), settings.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

    }

}
