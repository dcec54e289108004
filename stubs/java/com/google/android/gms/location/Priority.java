// Stand-in for Play services Location: the accuracy wanted by a LocationRequest.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
