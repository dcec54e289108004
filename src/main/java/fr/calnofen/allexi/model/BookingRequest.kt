package fr.calnofen.allexi.model

import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

/**
 * Corps d'une commande ou d'une modification de course (BOOKING, BOOKING_CB). date is
 * "yyyy-MM-dd HH:mm:ss", or null for an immediate order. specifs holds the vehicle, passenger,
 * constraint and payment ids. Gson leaves the unset (null) values out of the JSON.
 */
class BookingRequest(
    private val firstname:  String?,
    private val lastname:   String?,
    private val country:    String?,
    private val mobile:     String?,
    private val email:      String?,
    private val address:    Address,
    private val date:       String?
) {
    private val specifs = ArrayList<Int>()
    private var id: Int? = null
    private var booking_source: String? = null
    private var destination: String? = null
    private var destinationLatitude: String? = null
    private var destinationLongitude: String? = null
    private var destinationPlaceId: String? = null
    private var card: String? = null
    private var priceId: String? = null
    private var message: String? = null
    private var groupId: Int? = null

    fun addSpecif(specifId: Int?) { specifId?.let { specifs.add(it) } }
    fun setId(id: Int?) { this.id = id }
    fun setBooking_source(source: String) { booking_source = source }
    fun setDestination(destination: String) { this.destination = destination }
    fun setDestinationLatitude(latitude: String) { destinationLatitude = latitude }
    fun setDestinationLongitude(longitude: String) { destinationLongitude = longitude }
    fun setDestinationPlaceId(placeId: String) { destinationPlaceId = placeId }
    fun setCard(card: String?) { this.card = card }
    fun setPriceId(priceId: String) { this.priceId = priceId }
    fun setMessage(message: String) { this.message = message }
    fun setGroupId(groupId: Int) { this.groupId = groupId }

    @Throws(JSONException::class)
    fun toJsonRequest(): JSONObject = JSONObject(Gson().toJson(this))

    /** Adresse de départ ; validated tells a checked address, complement is its complement */
    class Address(
        private val city:       String?,
        private val street:     String?,
        private val number:     String?,
        private val zipCode:    String?,
        private val latitude:   Double,
        private val longitude:  Double,
        private val validated:  Boolean,
        private val complement: String,
        private val placeId:    String?
    )
}
