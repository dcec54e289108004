/*
 * Asks the repository for the address at the given coordinates inside a coroutine and branches on
 * whether the Result is Success or Error.
 */
package fr.calnofen.allexi.components.geocoder

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class OldGeocoderViewModel(
    private val oldGeocoderRepository: OldGeocoderRepository
) : ViewModel() {

    fun getAddress(context: Context, latitude: Double, longitude: Double) {
        // The coroutine is bound to viewModelScope, so it is cancelled when the ViewModel is
        // cleared.
        viewModelScope.launch {
            when (val result = oldGeocoderRepository.getFromLocation(context, latitude, longitude)) {
                is Result.Success -> {

                }
                is Result.Error -> {

                }
            }
        }
    }

}
