// Stand-in for the Places SDK: a PlacesClient over the places of /standin/places.json; autocomplete matches the typed words and measures each place's distance from the origin.
package com.google.android.libraries.places.api;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class LocalPlacesClient implements PlacesClient {
    private static final int MAX_PREDICTIONS = 5;
    private static JSONArray places;

    /**
     * A missing or unparsable data file throws from the calling client method itself, rather than
     * failing the returned Task as the real client reports errors.
     */
    private static synchronized JSONArray places() {
        if (places == null) {
            try (InputStream in = Places.class.getResourceAsStream("/standin/places.json")) {
                if (in == null) throw new IllegalStateException("/standin/places.json is not on the class path");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                places = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read /standin/places.json", e);
            }
        }
        return places;
    }

    /** Lower case, accents dropped, split into words. */
    private static List<String> words(String text) {
        String plain = Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        List<String> words = new ArrayList<>(Arrays.asList(plain.split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    /** Every typed word must begin a word of the place's name or address. */
    private static boolean matches(JSONObject place, List<String> typed) {
        List<String> own = words(place.optString("name") + " " + place.optString("address"));
        for (String t : typed) {
            boolean found = false;
            for (String w : own) found |= w.startsWith(t);
            if (!found) return false;
        }
        return true;
    }

    /** Great-circle distance in metres. */
    private static int distance(LatLng a, double lat, double lng) {
        double dLat = Math.toRadians(lat - a.latitude);
        double dLng = Math.toRadians(lng - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return (int) Math.round(2 * 6371008.8 * Math.asin(Math.sqrt(h)));
    }

    private static List<String> types(JSONObject place) {
        List<String> types = new ArrayList<>();
        JSONArray array = place.optJSONArray("types");
        for (int i = 0; array != null && i < array.length(); i++) types.add(array.optString(i));
        return types;
    }

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        List<String> typed = words(request.getQuery() == null ? "" : request.getQuery());
        List<AutocompletePrediction> predictions = new ArrayList<>();
        JSONArray all = places();
        // Keeps the first five matches in file order, with no ranking. Only the query and origin
        // are read, so location bias, country and type filters have no effect here, unlike the
        // real service.
        for (int i = 0; i < all.length() && !typed.isEmpty() && predictions.size() < MAX_PREDICTIONS; i++) {
            JSONObject p = all.optJSONObject(i);
            if (p == null || !matches(p, typed)) continue;
            Integer metres = request.getOrigin() == null ? null
                    : distance(request.getOrigin(), p.optDouble("lat"), p.optDouble("lng"));
            predictions.add(new AutocompletePrediction(p.optString("id"), p.optString("name"), p.optString("address"),
                    types(p), metres));
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        JSONArray all = places();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.optJSONObject(i);
            if (p != null && p.optString("id").equals(request.getPlaceId())) {
                return Tasks.forResult(new FetchPlaceResponse(toPlace(p, request.getPlaceFields())));
            }
        }
        return Tasks.forException(new ApiException(CommonStatusCodes.ERROR, "NOT_FOUND: " + request.getPlaceId()));
    }

    /**
     * Only these six fields are filled from the file; any other requested field is never set.
     */
    private static Place toPlace(JSONObject p, List<Place.Field> fields) {
        return new Place(
                fields.contains(Place.Field.ID) ? p.optString("id") : null,
                fields.contains(Place.Field.NAME) ? p.optString("name") : null,
                fields.contains(Place.Field.ADDRESS) ? p.optString("address") : null,
                fields.contains(Place.Field.LAT_LNG) ? new LatLng(p.optDouble("lat"), p.optDouble("lng")) : null,
                fields.contains(Place.Field.TYPES) ? types(p) : null,
                fields.contains(Place.Field.ADDRESS_COMPONENTS) ? components(p) : null);
    }

    private static AddressComponents components(JSONObject p) {
        List<AddressComponent> parts = new ArrayList<>();
        add(parts, p.optString("street_number"), null, "street_number");
        add(parts, p.optString("route"), null, "route");
        add(parts, p.optString("locality"), null, "locality", "political");
        add(parts, p.optString("postal_code"), null, "postal_code");
        add(parts, p.optString("country"), countryCode(p.optString("country")), "country", "political");
        return new AddressComponents(parts);
    }

    private static void add(List<AddressComponent> parts, String name, String shortName, String... types) {
        if (!name.isEmpty()) parts.add(new AddressComponent(name, shortName == null ? name : shortName, Arrays.asList(types)));
    }

    /** The ISO code of a country named in French or English, else the name itself. */
    private static String countryCode(String country) {
        for (String code : Locale.getISOCountries()) {
            Locale l = new Locale("", code);
            if (country.equalsIgnoreCase(l.getDisplayCountry(Locale.FRENCH))
                    || country.equalsIgnoreCase(l.getDisplayCountry(Locale.ENGLISH))) {
                return code;
            }
        }
        return country;
    }
}
