/*
 * Checks that CreditCardExpiryTextWatcher, attached to a bare EditText under Robolectric, puts a
 * slash after the two month digits as they are typed and takes it away with the digit that follows
 * it.
 */
package fr.calnofen.allexi.components.creditCard

import android.app.Application
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CreditCardExpiryTextWatcherTest {

    @Test
    fun slashComesAfterTheMonthAndGoesWithIt() {
        val expiry = EditText(RuntimeEnvironment.getApplication())
        expiry.addTextChangedListener(CreditCardExpiryTextWatcher(expiry))
        "123".forEach { expiry.append(it.toString()) }
        assertEquals("12/3", expiry.text.toString())
        // Deleting the range 3..4 of "12/3" removes only the "3", so the slash must be dropped by
        // the watcher itself for "12" to remain.
        expiry.text.delete(3, 4)
        assertEquals("12", expiry.text.toString())
    }
}
