// Stand-in for Play services Location: the granularity of the positions a LocationRequest gets.
package com.google.android.gms.location;

public final class Granularity {
    public static final int GRANULARITY_PERMISSION_LEVEL = 0;

    private Granularity() {
    }
}
