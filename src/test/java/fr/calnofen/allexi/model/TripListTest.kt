package fr.calnofen.allexi.model

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class TripListTest {

    @Test
    fun bookingsSortByDateAndSplitTheirSpecificIds() {
        val trips = Gson().fromJson("""{"bookings":[
            {"id":2,"bookingDatetime":"2025-03-02T09:00:00","specificIds":"22,5,94"},
            {"id":1,"callDatetime":"2025-03-01T18:30:00"},
            {"id":3,"bookingDatetime":"2025-03-01T20:00:00","specificIds":""}]}""", TripList::class.java)
        val bookings = trips.bookings!!

        bookings.sort()
        assertEquals(listOf(1, 3, 2), bookings.map { it.id })
        assertEquals(listOf("22", "5", "94"), bookings[2].getArraySpecificIds())
        assertEquals(emptyList<String>(), bookings[0].arraySpecificIds)
    }
}
