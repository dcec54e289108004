/*
 * Reverse-geocodes a coordinate pair with the platform Geocoder on the IO dispatcher, returning
 * the first address as Result.Success or a failure as Result.Error.
 */
package fr.calnofen.allexi.components.geocoder

import android.content.Context
import android.location.Address
import android.location.Geocoder

import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OldGeocoderRepository {

    suspend fun getFromLocation(
        context: Context,
        latitude: Double,
        longitude: Double
    ): Result<Address> = withContext(Dispatchers.IO) {
        try {
            // The blocking call asks for at most one address and may yield null or an empty list.
            val address: List<Address>? =
                Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1)
            if (address != null && address.isNotEmpty()) {
                return@withContext Result.Success(address[0])
            } else {
                return@withContext Result.Error(Exception("No address for this location"))
            }
        } catch (ioException: IOException) {
            // Geocoder service or network failures are returned as an Error instead of being
            // thrown.
            return@withContext Result.Error(Exception("IOException"))
        }
    }

}
