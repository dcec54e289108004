// Stand-in for Play services Location: the answer of a successful location settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
