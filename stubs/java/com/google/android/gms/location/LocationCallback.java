// Stand-in for Play services Location: base class of the receivers of position updates.
package com.google.android.gms.location;

public abstract class LocationCallback {
}
