/*
 * Gson fills a TripList with its bookings, and each Booking field keeps its default (null, 0.0 or
 * 0f) when the JSON has no value for it. Booking compares on timestamp alone, so a list of
 * bookings can be sorted directly. The two array accessors return the same list under two JVM
 * names.
 */
package fr.calnofen.allexi.model

/**
 * Liste de courses (réponse BOOKING_READ, lue par Gson).
 */
class TripList(
    val bookings: MutableList<TripList.Booking>? = null
) {
    /**
     * Une course de la liste. Dates are "yyyy-MM-dd'T'HH:mm:ss" in Paris time. bookingStatus runs
     * from 0 to 11 (10 = finished, 11 = cancelled); timestamp is the course's date in ms.
     * arraySpecificIds holds the ids of its spécificités. Natural order is chronological.
     */
    class Booking : Comparable<Booking> {
        val id:                         Int?    = null
        /**
         * The only var here, so axygestId can be changed on a booking after parsing.
         */
        var axygestId:                  String? = null
        val bookingStatus:              Int?    = null
        val timestamp:                  Long?   = null
        val bookingDatetime:            String? = null
        val callDatetime:               String? = null
        val confirmedDatetime:          String? = null
        val approachDatetime:           String? = null
        val imminentArrivalDatetime:    String? = null
        val onSiteDatetime:             String? = null
        val onBoardDatetime:            String? = null
        val droppedDatetime:            String? = null
        val number:                     String? = null
        val street:                     String? = null
        val zipcode:                    String? = null
        val city:                       String? = null
        val departureLatitude:          Double? = null
        val departureLongitude:         Double? = null
        val departurePlaceId:           String? = null
        val destination:                String? = null
        val destinationLatitude:        Double? = null
        val destinationLongitude:       Double? = null
        val destinationPlaceId:         String? = null
        val message:                    String? = null
        val driverCode:                 String? = null
        val driverWaiting:              String? = null
        /**
         * Not nullable: a missing driver position reads as 0.0 instead of null.
         */
        val driverLatitude:             Double  = 0.0
        val driverLongitude:            Double  = 0.0
        val brandCar:                   String? = null
        val modelCar:                   String? = null
        val colorCar:                   String? = null
        val price:                      Double? = null
        val rating:                     Float   = 0f
        val ratingComment:              String? = null

        /**
         * Renames the property getter on the JVM so that it does not clash with
         * getArraySpecificIds below, which would have the same signature and fail to compile.
         */
        @get:JvmName("arraySpecificIdList")
        val arraySpecificIds:           List<String> = listOf()

        fun getArraySpecificIds(): List<String> = arraySpecificIds

        /**
         * compareValues puts a null timestamp before any non-null one. For example, timestamps
         * 1000 and 2000 give a negative result, and null against 1000 is also negative.
         */
        override fun compareTo(other: Booking): Int = compareValues(timestamp, other.timestamp)

        /**
         * Lists only a subset of the fields, enough to identify a booking in logs.
         */
        override fun toString(): String =
            "Booking(id=$id, axygestId=$axygestId, bookingStatus=$bookingStatus, bookingDatetime=$bookingDatetime, " +
                "callDatetime=$callDatetime, destination=$destination, arraySpecificIds=$arraySpecificIds, driverCode=$driverCode)"
    }
}
