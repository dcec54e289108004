package fr.calnofen.allexi.model

import android.app.Application
import android.location.Address
import android.os.Parcel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaceModelTest {

    @Test
    fun parcelRoundTripKeepsEveryField() {
        val place = PlaceModel(JSONObject("""{"place_id":"p1","name":"Gare Matabiau","vicinity":"64 Bd Pierre Semard",
            "geometry":{"location":{"lat":43.611,"lng":1.4536}},"types":["train_station","point_of_interest"]}"""))
        place.id = 7
        place.givenName = "Gare"
        place.isFaved = true
        place.distance = 120

        val parcel = Parcel.obtain()
        place.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = PlaceModel.CREATOR.createFromParcel(parcel)
        parcel.recycle()

        assertEquals(place.toString(), copy.toString())
        assertTrue(copy.isPOI())
        assertTrue(copy.isFaved)
        assertEquals(listOf("train_station", "point_of_interest"), copy.types)
    }

    @Test
    fun geocoderFillsTheAddressAndKeepsThePoint() {
        val place = PlaceModel(43.6045, 1.4442)
        val address = Address(Locale.FRANCE).apply {
            subThoroughfare = "2"; thoroughfare = "Place du Capitole"; locality = "Toulouse"
            postalCode = "31000"; countryName = "France"; latitude = 43.6; longitude = 1.44
        }
        place.saveValuesFromGeocoder(address)

        assertEquals("2", place.formatedNumber)
        assertEquals("Place du Capitole", place.formatedStreet)
        assertEquals("Toulouse", place.city)
        assertEquals("31000", place.zipCode)
        assertEquals("France", place.countryName)
        assertEquals(43.6045, place.latitude, 0.0)
        assertEquals(1.4442, place.longitude, 0.0)
        assertFalse(place.isPOI())
    }
}
