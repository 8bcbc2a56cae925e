/*
 * Stand-in for the Google Play services app and Google's servers, which do not exist here: Robolectric
 * shadows, listed in robolectric.properties, that every Robolectric run of the app gets. The real
 * Google libraries stay; these replace only the calls that need the missing host.
 * - Play services count as there.
 * - FirebaseMessaging.getToken completes later on the main thread, as after the round trip to
 *   Google's server, with a token issued once for each install.
 * - SupportMapFragment.getMapAsync calls back with a GoogleMap that records its camera and markers.
 */
package stubs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GooglePlayStandIn {

    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(FirebaseMessaging.class)
    public static class Messaging {
        @Implementation
        protected Task<String> getToken() {
            SharedPreferences install = RuntimeEnvironment.getApplication().getSharedPreferences("play_services_stand_in", Context.MODE_PRIVATE);
            if (!install.contains("token")) {
                install.edit().putString("token", "fcm-" + UUID.randomUUID()).apply();
            }
            TaskCompletionSource<String> token = new TaskCompletionSource<>();
            new Handler(Looper.getMainLooper()).post(() -> token.setResult(install.getString("token", null)));
            return token.getTask();
        }
    }

    @Implements(SupportMapFragment.class)
    public static class MapFragment {
        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            GoogleMap map = Shadow.newInstanceOf(GoogleMap.class);
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
    }

    @Implements(GoogleMap.class)
    public static class Map {
        public final List<MarkerOptions> markers = new ArrayList<>();
        public Camera camera;

        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            markers.add(options);
            return null;
        }

        @Implementation
        protected void animateCamera(CameraUpdate update) {
            camera = Shadow.extract(update);
        }
    }

    @Implements(CameraUpdateFactory.class)
    public static class CameraFactory {
        @Implementation
        protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
            CameraUpdate update = Shadow.newInstanceOf(CameraUpdate.class);
            Camera camera = Shadow.extract(update);
            camera.target = target;
            camera.zoom = zoom;
            return update;
        }
    }

    @Implements(CameraUpdate.class)
    public static class Camera {
        public LatLng target;
        public float zoom;
    }
}
