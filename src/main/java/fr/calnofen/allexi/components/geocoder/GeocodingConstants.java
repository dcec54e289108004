/*
 * Holds shared geocoding constants: two result codes, and string keys that are mostly built by
 * adding a suffix to PACKAGE_NAME, which gives them one common prefix.
 */
package fr.calnofen.allexi.components.geocoder;

public class GeocodingConstants {
    public static final String PACKAGE_NAME = "fr.enozis.eappli";
    /**
     * The two result codes are distinct, 0 and 1, so a receiver can tell success from failure.
     */
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME +
            ".RESULT_DATA_KEY";
    public static final String RESULT_DATA_KEY_NUMBER = PACKAGE_NAME +
            ".RESULT_DATA_KEY_NUMBER";
    public static final String RESULT_DATA_KEY_CITY = PACKAGE_NAME +
            ".RESULT_DATA_KEY_CITY";
    public static final String RESULT_DATA_KEY_ZIPCODE = PACKAGE_NAME +
            ".RESULT_DATA_KEY_ZIPCODE";
    public static final String RESULT_DATA_KEY_BOOL = PACKAGE_NAME +
            ".RESULT_DATA_KEY_BOOL";
    public static final String TEXT_EDIT_FROM = PACKAGE_NAME +
            ".TEXT_EDIT_FROM";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME +
            ".LOCATION_DATA_EXTRA";
    public static final String ADDRESS_DATA_EXTRA = PACKAGE_NAME +
            ".ADDRESS_DATA_EXTRA";
    /**
     * Unlike the keys above, these two are plain strings without the PACKAGE_NAME prefix.
     */
    public static final String FROM_CONTACT = "fromContact";
    public static final String POINT_ON_MAP = "pointOnMap";
}
