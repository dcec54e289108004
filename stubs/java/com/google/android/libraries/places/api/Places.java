// Stand-in for the Places SDK: entry point; its client answers from the data file of places around Toulouse (/standin/places.json on the class path).
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private Places() {
    }

    /** No key is checked: the stand-in calls no server. */
    public static void initializeWithNewPlacesApiEnabled(Context context, String apiKey) {
    }

    public static PlacesClient createClient(Context context) {
        return new LocalPlacesClient();
    }
}
