/*
 * Tests OLocationManager.requestLocation under a Geocoder shadow that knows one city. A last known
 * GPS fix is reported at once with its city. A missing permission or activity fails with a
 * message. Otherwise the manager waits for a single location update. Each callback is flattened
 * into "success|error|city|lat|lon", so whole outcomes compare as strings.
 */
package com.quanetra.plugin.nativeutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.calravik.fsgp.SdkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OLocationManagerTest.CityGeocoder.class)
public class OLocationManagerTest extends SdkTestBase {

    /** A geocoder that knows one city. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address city = new Address(Locale.getDefault());
            // 38.75 and -9.125 are exact in binary, so comparing the doubles with == is reliable;
            // any other point becomes "Elsewhere".
            city.setLocality(lat == 38.75 && lon == -9.125 ? "Lisbon" : "Elsewhere");
            return Collections.singletonList(city);
        }
    }

    /**
     * One entry per callback in arrival order, new for each test instance.
     */
    private final List<String> results = new ArrayList<>();

    private void request(OLocationManager manager) {
        // A successful Lisbon answer becomes "true|null|Lisbon|38.75|-9.125".
        manager.requestLocation((success, error, city, lat, lon) ->
                results.add(success + "|" + error + "|" + city + "|" + lat + "|" + lon));
    }

    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    private ShadowLocationManager grantedLocation() {
        // Both fine and coarse location are granted; the returned shadow lets a test set fixes or
        // push updates.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void reportsLastKnownLocationAndCity() throws Exception {
        launchMain();
        ShadowLocationManager lm = grantedLocation();
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(38.75, -9.125));
        request(new OLocationManager(activity));
        // Exactly one answer arrives, and without any looper idling.
        assertEquals(Collections.singletonList("true|null|Lisbon|38.75|-9.125"), results);
    }

    @Test
    public void waitsForAnUpdateOrFailsWithoutPermissionOrActivity() throws Exception {
        launchMain();
        // Denied: this request fails at once and the permission is asked for.
        request(new OLocationManager(activity));
        // On failure the city is null and both coordinates are -1.0.
        assertEquals("false|permission denied|null|-1.0|-1.0", results.get(0));
        // Only fine location is asked of the system.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        request(new OLocationManager(null));
        assertEquals("false|Activity is null|null|-1.0|-1.0", results.get(1));

        // No last known location: the next update answers, once.
        ShadowLocationManager lm = grantedLocation();
        request(new OLocationManager(activity));
        // With permission but no fix, nothing is reported yet.
        assertEquals(2, results.size());
        lm.simulateLocation(at(1.5, 2.5));
        // The first update answers once the main looper has run.
        idleUntil(() -> results.size() > 2);
        lm.simulateLocation(at(3.5, 4.5));
        // A second update after the answer adds nothing, so the manager answers one update only.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("true|null|Elsewhere|1.5|2.5"), results.subList(2, results.size()));
    }
}
