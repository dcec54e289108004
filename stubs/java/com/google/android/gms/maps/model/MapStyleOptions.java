// Stand-in for Google Maps: a map style given as JSON (kept, not drawn).
package com.google.android.gms.maps.model;

public final class MapStyleOptions {
    final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }
}
