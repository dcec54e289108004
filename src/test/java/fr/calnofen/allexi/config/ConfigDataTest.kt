package fr.calnofen.allexi.config

import com.google.gson.Gson
import fr.calnofen.allexi.model.CompanyConfig
import fr.calnofen.allexi.model.Settings
import fr.calnofen.allexi.model.Spe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ConfigDataTest {

    private fun spe(json: String): List<Spe.Value> = Gson().fromJson("""{"values":$json}""", Spe::class.java).values

    private val default = CompanyConfig(
        12, "Taxis Capitole", "0561000000", Settings(),
        spe("""[{"id":21,"label":"Espèces"},{"id":94,"label":"Carte"}]"""),
        spe("""[{"id":22,"label":"Berline"}]"""),
        spe("""[{"id":5,"label":"1 à 3"}]"""),
        spe("""[{"id":13,"label":"Caravane"}]""")
    )

    @Before
    fun setUp() {
        ConfigData.defaultCompanyConfig = default
        ConfigData.setCurrentConfig(default)
    }

    @Test
    fun lookupsFindAnIdOnlyInItsOwnList() {
        assertEquals("Carte", ConfigData.getPaymentSpeFromId(94)?.label)
        assertEquals("Berline", ConfigData.getVehicleSpeFromId(22)?.label)
        assertEquals("1 à 3", ConfigData.getPassengerSpeFromId(5)?.label)
        assertEquals("Caravane", ConfigData.getAutreSpeFromId(13)?.label)
        assertNull(ConfigData.getVehicleSpeFromId(94))
        assertNull(ConfigData.getPassengerSpeFromId(22))
        assertTrue(ConfigData.paymentIsAllowed(21))
        assertFalse(ConfigData.paymentIsAllowed(1))
    }

    @Test
    fun availablePaymentsChangeTheCurrentCompanyOnlyUntilReset() {
        ConfigData.currentCompanyConfig.payments = spe("""[{"id":3,"label":"CB à bord"}]""")
        assertTrue(ConfigData.paymentIsAllowed(3))
        assertFalse(ConfigData.paymentIsAllowed(94))

        ConfigData.resetCurrentCompanyConfig()
        assertTrue(ConfigData.paymentIsAllowed(94))
        assertFalse(ConfigData.paymentIsAllowed(3))
        assertTrue(ConfigData.getAvailableCompanies().isEmpty())

        ConfigData.setCurrentConfig(default.copy(groupid = 31, name = "Taxis Lyon"))
        assertFalse(ConfigData.isDefaultCompany())
        assertEquals(listOf("Taxis Lyon"), ConfigData.availableCompanies)
        ConfigData.setCurrentConfig()
        assertTrue(ConfigData.isDefaultCompany())
        assertEquals(12, ConfigData.currentGroupId)
    }
}
