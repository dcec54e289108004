package fr.calnofen.allexi.config

import fr.calnofen.allexi.model.CompanyConfig
import fr.calnofen.allexi.model.FormSpecifics
import fr.calnofen.allexi.model.Settings
import fr.calnofen.allexi.model.Spe

/**
 * Configuration de l'application, chargée par ConfigRequest : la config générale, la compagnie
 * par défaut et la compagnie courante (celle qui sert l'adresse de départ).
 * The current company is a copy of the one it was set from, so that changing its payments or
 * vehicles leaves the default untouched.
 */
object ConfigData {
    // Options valides par défaut
    var defaultVehicleOption: Int? = null
    var deferredOption: String? = null

    // Listes
    var poiList: Any? = null

    // Contrôles
    var multiGroups: Boolean = false
    var couvertureNationale: Boolean = false
    var messageAppNationale: String? = null
    var activationCompteParSMS: Boolean = false
    var saisieCodePromo: Boolean = false

    // Divers
    var messageEndBooking: String? = null
    var informations = FormSpecifics.Informations()

    // Compagnies
    var defaultCompanyConfig = CompanyConfig(0, "", "", Settings(), listOf(), listOf(), listOf(), listOf())

    @get:JvmName("currentCompanyConfig")
    var currentCompanyConfig = defaultCompanyConfig.copy()
        private set

    /** Noms des compagnies qui servent l'adresse de départ */
    @get:JvmName("availableCompanies")
    var availableCompanies: List<String> = listOf()

    /** groupid de la compagnie courante ; 0 tant qu'aucune config n'est chargée */
    @get:JvmName("currentGroupId")
    val currentGroupId: Int
        get() = currentCompanyConfig.groupid

    val estimatePrice: Boolean
        get() = currentCompanyConfig.settings.estimatePrice

    val destinationRequiered: Boolean
        get() = currentCompanyConfig.settings.destinationRequired

    val heureServiceDebut: String?
        get() = currentCompanyConfig.settings.heureservicedebut

    val heureServiceFin: String?
        get() = currentCompanyConfig.settings.heureservicefin

    fun getCurrentCompanyConfig(): CompanyConfig = currentCompanyConfig

    fun getAvailableCompanies(): List<String> = availableCompanies

    fun getCurrentGroupId(): Int = currentGroupId

    /** La compagnie donnée (par défaut : celle par défaut) devient la compagnie courante */
    fun setCurrentConfig(config: CompanyConfig = defaultCompanyConfig) {
        currentCompanyConfig = config.copy()
        availableCompanies = listOf(config.name)
    }

    /** Aucune compagnie ne sert l'adresse : retour à la config par défaut, sans compagnie disponible */
    fun resetCurrentCompanyConfig() {
        currentCompanyConfig = defaultCompanyConfig.copy()
        availableCompanies = listOf()
    }

    fun isDefaultCompany(groupId: Int = currentGroupId): Boolean = groupId == defaultCompanyConfig.groupid

    fun paymentIsAllowed(paymentId: Int): Boolean = getPaymentSpeFromId(paymentId) != null

    fun getPaymentSpeFromId(id: Int): Spe.Value? = currentCompanyConfig.payments.find { it.id == id }

    fun getVehicleSpeFromId(id: Int): Spe.Value? = currentCompanyConfig.vehicles.find { it.id == id }

    fun getPassengerSpeFromId(id: Int): Spe.Value? = currentCompanyConfig.passengers.find { it.id == id }

    /** Les autres spécificités : les contraintes */
    fun getAutreSpeFromId(id: Int): Spe.Value? = currentCompanyConfig.constraints.find { it.id == id }
}
