/*
 * Represents one place, filled from one of several sources: a nearby-search JSON result, an
 * autocomplete prediction, plain coordinates, a Parcel, or a geocoder Address applied later. Each
 * constructor sets only the fields its source carries. The rest keep Java defaults: null, 0, 0.0,
 * false and an empty types list. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order, with booleans as 1/0 ints and distance as a nullable boxed value;
 * CREATOR links them to the Parcelable machinery. getFormatedStreet and getFormatedNumber supply
 * display fallbacks when the street or number is missing.
 */
package fr.calnofen.allexi.model;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Un lieu : adresse, favori, point d'intérêt ou point choisi sur la carte.
 * latitude and longitude of 0.0 mean unknown. id is the favourite's server id, placeId the Places
 * id. name is the place's own name (POI), givenName the name the user gave a favourite.
 * It travels in Bundles (Parcelable) and through Gson. Written in Java so that Kotlin callers can
 * use both forms they do: isPOI / isPOI(), latLng / getLatLng(), isFaved / faved.
 */
public class PlaceModel implements Parcelable {
    private int id;
    private String placeId;
    private String name;
    private String givenName;
    private String number;
    private String street;
    private String city;
    private String zipCode;
    private String countryName;
    private double latitude;
    private double longitude;
    private boolean poi;
    public boolean faved;
    /**
     * Created eagerly, so getTypes is never null after any constructor, and readStringList can
     * fill this existing list in place.
     */
    private List<String> types = new ArrayList<>();
    /**
     * Boxed so that an unknown distance stays null, unlike the primitive fields.
     */
    private Integer distance;

    public PlaceModel() {
    }

    /**
     * Only the coordinates are set; the address fields stay null until saveValuesFromGeocoder or
     * the setters fill them.
     */
    public PlaceModel(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** Résultat d'une recherche à proximité (hub GIS), au format "nearbysearch" */
    public PlaceModel(JSONObject json) {
        // A missing key gives null rather than an empty string.
        placeId = json.optString("place_id", null);
        name = json.optString("name", null);
        // vicinity is stored as the street, so getFormatedStreet returns it.
        street = json.optString("vicinity", null);
        JSONObject geometry = json.optJSONObject("geometry");
        // If geometry or location is absent, the coordinates keep 0.0, the unknown value.
        JSONObject location = geometry != null ? geometry.optJSONObject("location") : null;
        if (location != null) {
            // A non-numeric or missing lat or lng also falls back to 0.0.
            latitude = location.optDouble("lat", 0.0);
            longitude = location.optDouble("lng", 0.0);
        }
        JSONArray jsonTypes = json.optJSONArray("types");
        // A missing types array leaves the list empty, which makes poi false.
        for (int i = 0; jsonTypes != null && i < jsonTypes.length(); i++) {
            types.add(jsonTypes.optString(i));
        }
        // Only the presence of "point_of_interest" counts: ["restaurant","point_of_interest"]
        // gives true, ["route"] gives false.
        poi = types.contains("point_of_interest");
    }

    /** Prédiction de l'autocomplétion : nom principal et description (l'adresse) */
    public PlaceModel(String placeId, String name, String desc, Boolean isFaved) {
        this.placeId = placeId;
        this.name = name;
        // The description goes into street, so getFormatedStreet shows it and falls back to name
        // when it is blank.
        this.street = desc;
        // A null Boolean counts as not faved and avoids an unboxing exception.
        this.faved = isFaved != null && isFaved;
    }

    protected PlaceModel(Parcel in) {
        id = in.readInt();
        placeId = in.readString();
        name = in.readString();
        givenName = in.readString();
        number = in.readString();
        street = in.readString();
        city = in.readString();
        zipCode = in.readString();
        countryName = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        // Read as 1 for true, matching the 1/0 written in writeToParcel.
        poi = in.readInt() == 1;
        faved = in.readInt() == 1;
        in.readStringList(types);
        // Paired with writeValue, so a null distance comes back null.
        distance = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly; adding a field means adding
        // it at the same position on both sides.
        dest.writeInt(id);
        dest.writeString(placeId);
        dest.writeString(name);
        dest.writeString(givenName);
        dest.writeString(number);
        dest.writeString(street);
        dest.writeString(city);
        dest.writeString(zipCode);
        dest.writeString(countryName);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(poi ? 1 : 0);
        dest.writeInt(faved ? 1 : 0);
        // Read back into the list already created at field initialisation.
        dest.writeStringList(types);
        dest.writeValue(distance);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PlaceModel> CREATOR = new Creator<PlaceModel>() {
        @Override
        public PlaceModel createFromParcel(Parcel in) {
            return new PlaceModel(in);
        }

        @Override
        public PlaceModel[] newArray(int size) {
            return new PlaceModel[size];
        }
    };

    /**
     * Reprend l'adresse trouvée par le geocoder. The coordinates stay those that were looked up.
     */
    public void saveValuesFromGeocoder(Address address) {
        // Every field is overwritten, with null when the Address lacks that part, so an earlier
        // number or street is not kept.
        number = address.getSubThoroughfare();
        street = address.getThoroughfare();
        city = address.getLocality();
        zipCode = address.getPostalCode();
        countryName = address.getCountryName();
    }

    /** La rue, ou le nom du lieu quand il n'a pas de rue (point d'intérêt) */
    public String getFormatedStreet() {
        // Example: street "  " and name "Gare" gives "Gare". When both are null, the result is
        // null.
        return street == null || street.isBlank() ? name : street;
    }

    /** Le numéro, ou "" quand il n'y en a pas */
    public String getFormatedNumber() {
        // The literal text "null" also counts as missing: "12" gives "12", while " " and "null"
        // both give "".
        return number == null || number.isBlank() || number.equals("null") ? "" : number;
    }

    public LatLng getLatLng() {
        // Unknown coordinates come out as LatLng(0.0, 0.0); callers must check for this
        // themselves.
        return new LatLng(latitude, longitude);
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getPlaceId() { return placeId; }
    public void setPlaceId(String placeId) { this.placeId = placeId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getGivenName() { return givenName; }
    public void setGivenName(String givenName) { this.givenName = givenName; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getZipCode() { return zipCode; }
    public void setZipCode(String zipCode) { this.zipCode = zipCode; }
    public String getCountryName() { return countryName; }
    public void setCountryName(String countryName) { this.countryName = countryName; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public boolean isPOI() { return poi; }
    public void setPOI(boolean poi) { this.poi = poi; }
    public boolean isFaved() { return faved; }
    public void setFaved(boolean faved) { this.faved = faved; }
    public List<String> getTypes() { return types; }
    public Integer getDistance() { return distance; }
    public void setDistance(Integer distance) { this.distance = distance; }

    @Override
    public String toString() {
        // Lists every field, with null values printed as "null".
        return "PlaceModel(id=" + id + ", placeId=" + placeId + ", name=" + name + ", givenName=" + givenName
                + ", number=" + number + ", street=" + street + ", city=" + city + ", zipCode=" + zipCode
                + ", countryName=" + countryName + ", latitude=" + latitude + ", longitude=" + longitude
                + ", isPOI=" + poi + ", isFaved=" + faved + ", types=" + types + ", distance=" + distance + ")";
    }
}
