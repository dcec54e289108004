package fr.calnofen.allexi.utils

import com.google.android.libraries.places.api.model.AddressComponent
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import fr.calnofen.allexi.components.place.MyAddressComponent
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.model.PlaceModel

object PlaceUtils {

    private fun String?.isPresent(): Boolean = !isNullOrBlank() && this != "null"

    /**
     * Adresse sur une ligne : "nom, numéro rue, code postal ville" (le nom pour un point d'intérêt)
     */
    fun getFormatedAddress(place: PlaceModel?): String {
        if (place == null) return ""
        val name = if (place.isPOI && place.name != place.formatedStreet) place.name else null
        val street = listOf(place.formatedNumber, place.formatedStreet).filter { it.isPresent() }.joinToString(" ")
        val city = listOf(place.zipCode, place.city).filter { it.isPresent() }.joinToString(" ")
        return listOf(name, street, city).filter { it.isPresent() }.joinToString(", ")
    }

    /**
     * Ligne principale d'un lieu : son nom, sinon son numéro et sa rue
     */
    fun getPlaceDesc(place: PlaceModel): String {
        if (place.name.isPresent()) return place.name
        return listOf(place.formatedNumber, place.street).filter { it.isPresent() }.joinToString(" ")
    }

    /**
     * Ligne secondaire d'un lieu : son adresse quand la ligne principale est son nom, sinon sa ville
     */
    fun getPlaceDescMore(place: PlaceModel): String {
        if (place.name.isPresent()) {
            return listOf(place.formatedNumber, place.street, place.city).filter { it.isPresent() }.joinToString(" ")
        }
        return listOf(place.zipCode, place.city).filter { it.isPresent() }.joinToString(" ")
    }

    /**
     * Lit les composants d'adresse d'un lieu Places
     */
    fun getAddressComponents(components: List<AddressComponent>): MyAddressComponent {
        val address = MyAddressComponent()
        for (component in components) {
            val types = component.types
            when {
                "street_number" in types -> address.streetNumber = component.name
                "route" in types -> address.street.value = component.name
                "locality" in types -> address.city.value = component.name
                "postal_code" in types -> address.postalCode = component.name
                "plus_code" in types -> address.plusCode = component.name
                "country" in types -> {
                    address.country = component.name
                    address.countryCode = component.shortName ?: ""
                }
            }
        }
        return address
    }

    /**
     * Retire les lieux exclus par la compagnie : settings.placesExclusion liste des mots (séparés
     * par des virgules ou des points-virgules) ; un lieu est exclu quand son nom contient l'un
     * d'eux ou que l'un de ses types en est un.
     */
    fun filterPlaces(places: List<PlaceModel>?): List<PlaceModel> {
        if (places == null) return ArrayList()
        val exclusions = ConfigData.currentCompanyConfig.settings.placesExclusion
            ?.split(',', ';')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: return places
        return places.filter { place ->
            exclusions.none { excluded ->
                place.name?.contains(excluded, ignoreCase = true) == true ||
                        place.types.any { it.equals(excluded, ignoreCase = true) }
            }
        }
    }

    /**
     * Requête de détail d'un lieu, dans la session d'autocomplétion en cours
     */
    fun getFetchPlaceRequest(placeId: String): FetchPlaceRequest {
        val fields = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.TYPES, Place.Field.LAT_LNG,
            Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS)
        return FetchPlaceRequest.builder(placeId, fields).setSessionToken(Utils.sessionToken).build()
    }
}
