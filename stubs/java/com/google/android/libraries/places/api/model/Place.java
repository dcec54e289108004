// Stand-in for the Places SDK: a place as fetched; the fields not asked for are null.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Holds a fetched place, set once through a public constructor; the SDK's Place is abstract, built
 * by Place.builder(), and its Field enum has many more values.
 */
public final class Place {
    public enum Field { ID, NAME, TYPES, LAT_LNG, ADDRESS, ADDRESS_COMPONENTS }

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;
    private final List<String> placeTypes;
    private final AddressComponents addressComponents;

    public Place(String id, String name, String address, LatLng latLng, List<String> placeTypes,
                 AddressComponents addressComponents) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
        this.placeTypes = placeTypes;
        this.addressComponents = addressComponents;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public List<String> getPlaceTypes() {
        return placeTypes;
    }

    public AddressComponents getAddressComponents() {
        return addressComponents;
    }

    @Override
    public String toString() {
        return "Place{id=" + id + ", name=" + name + ", address=" + address + ", latLng=" + latLng
                + ", types=" + placeTypes + ", addressComponents=" + addressComponents + "}";
    }
}
