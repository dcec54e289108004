package fr.calnofen.allexi;

import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/** What a device does where Robolectric's own shadows differ; tests name them in @Config(shadows). */
public class Device {

    /**
     * The device's geocoder: every look-up, by position or by name, answers {@link #addresses}.
     * Robolectric's keeps its answers per Geocoder object, and the app makes one for each look-up.
     * A position's address comes a moment later, as on a device, not within the call.
     */
    @Implements(android.location.Geocoder.class)
    public static class Geocoder {
        public static List<Address> addresses = new ArrayList<>();

        @Resetter
        public static void reset() {
            addresses = new ArrayList<>();
        }

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected void getFromLocation(double latitude, double longitude, int max, android.location.Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>(addresses.subList(0, Math.min(max, addresses.size())));
            new Handler(Looper.getMainLooper()).post(() -> listener.onGeocode(found));
        }

        @Implementation
        protected void getFromLocationName(String name, int max, android.location.Geocoder.GeocodeListener listener) {
            listener.onGeocode(new ArrayList<>(addresses.subList(0, Math.min(max, addresses.size()))));
        }
    }

    /** Filters run on their own worker thread as on a device (Robolectric's run them on the caller's). */
    @Implements(android.widget.Filter.class)
    public static class Filter {
    }
}
