/*
 * Fetches the app configuration from the server and stores it in ConfigData. getFormSpecifics runs
 * at login and passes the result to saveInitialConfig, which sets the control flags (multiGroups,
 * couvertureNationale) and the default and current company config. getAvailable relies on those
 * flags to decide how to read the list of companies serving a departure point. In multi-group mode
 * it merges their payment and vehicle specificities into currentCompanyConfig. In national mode it
 * loads the first company's own specifics through getConfigAppNationale. getCurrentCompanyConfig
 * is the shared mapping from FormSpecifics to CompanyConfig, and every outcome is reported as a
 * Boolean, with problems logged.
 */
package fr.calnofen.allexi.network

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.model.Available
import fr.calnofen.allexi.model.CompanyConfig
import fr.calnofen.allexi.model.FormSpecifics
import fr.calnofen.allexi.model.Settings
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

import org.json.JSONArray
import org.json.JSONObject

/**
 * Requêtes pour récupérer la configuration de l'application
 */
object ConfigRequest {
  private const val TAG = "ConfigRequest"

  /**
   * Récupérer, puis sauvegarder les spécificités (config) de l'application (getSpecifics)
   */
  fun getFormSpecifics(): Boolean {
    Utils.logw(TAG, "[LOGIN] [SPECIF] getSpecifics()")

    // Build request
    val anRequest = Network.Builder.get(URL.SPECIFICS)
      .addQueryParameter("language", Utils.getLangageIso639())
      .setTag(UrlTag.SPECIFICS)
      .build()

    // Execute request
    val response = anRequest.executeForJSONObject()

    // Only a successful transport is parsed, and the body must also carry statusCode 200. A reply
    // with any other statusCode gives false. A missing statusCode key makes getInt throw, and that
    // is caught below.
    if(response.isSuccess){
      try {
        val jsonObject = response.result as JSONObject
        if (jsonObject.getInt("statusCode") == 200) {
          // Gson maps the whole object, statusCode included, onto FormSpecifics and ignores JSON
          // keys with no matching field.
          val formSpecifics = Gson().fromJson(jsonObject.toString(), FormSpecifics::class.java)
          Utils.logd(TAG, "[LOGIN] [SPECIF] formSpecifics: $formSpecifics")
          // This must run before getAvailable, because getAvailable branches on multiGroups and
          // couvertureNationale, and those are set only here.
          saveInitialConfig(formSpecifics)
          return true
        } else {
          Utils.loge(TAG, "[LOGIN] [SPECIF] Erreur Spécificités : Impossible de récupérer les spécificités")
        }
      } catch (e: Exception) {
        Utils.loge(TAG, "[LOGIN] [SPECIF] Erreur Spécificités : ${e.message}")
      }
    } else {
      Utils.loge(TAG, "[LOGIN] [SPECIF] ERREUR Spécificités : Impossible de récupérer les spécificités : ${response.error.message}")
    }

    return false
  }

  /**
   * Récupérer les compagnies qui répondent à la demande
   */
  fun getAvailable(latLng: LatLng): Boolean {
    Utils.logd(TAG, "[AVAILABLE] getAvailable | latitude = ${latLng.latitude} - longitude = ${latLng.longitude}")

    // Refresh accessToken
    var hasAccessToken: Boolean = TokenRequest.accessTokenIsValid()

    // The token is tried in order: the current one if still valid, then accesToken(true), then
    // accesToken() with no argument; the first success is kept.
    if (!hasAccessToken) {
      hasAccessToken = TokenRequest.accesToken(true)
      if (!hasAccessToken) {
        hasAccessToken = TokenRequest.accesToken()
      }
    }

    // Without a token no request is sent, and the call logs and falls through to return false.
    if (hasAccessToken) {
      // Build request
      val anRequest = Network
        .Builder.getHub(URL.AVAILABLE)
        .addHeaders("Authorization", "Bearer ".plus(Variables.TOKEN.TOKEN?.access_token.toString()))
        .addHeaders("Domain-Id", "YOUR_DOMAIN_ID")
        .addQueryParameter("latitude", latLng.latitude.toString())
        .addQueryParameter("longitude", latLng.longitude.toString())
        .setTag(UrlTag.AVAILABLE)
        .build()

      // Execute request
      val response = anRequest.executeForJSONArray()

      if(response.isSuccess){
        try {
          val jsonArray = response.result as JSONArray
          val nbJson = jsonArray.length()

          // Aucune compagnie disponible pour ce endroit
          if (nbJson == 0) {
            Utils.logw(TAG, "[AVAILABLE] Aucune compagnie disponible pour l'adresse de départ)")
            // Réinitialiser la config actuelle avec la config par défaut
            ConfigData.resetCurrentCompanyConfig()
            return true
          }

          // App multigroupement
          if (ConfigData.multiGroups) {
            Utils.logd(TAG, "[AVAILABLE] multiGroups")

            val availableArray = ArrayList<Available>()

            // Transforme en liste d'objets compagnie
            for (i in 0 until nbJson) {
              val jsonObject = jsonArray.getJSONObject(i)
              val availableJson = jsonObject.toString()
              availableArray.add(Gson().fromJson(availableJson, Available::class.java))
            }

            // These lists are rebuilt on every call, so nothing carries over from a previous
            // departure address.
            val availableSpePayments = ArrayList<Spe.Value>()
            val availableSpeVehicles = ArrayList<Spe.Value>()
            val availableCompanies = ArrayList<String>()

            // Sauvegarde des spécificités associées aux compagnies dans la config
            for (available: Available in availableArray) {
              availableCompanies.add(available.name)
              Utils.logd(TAG, "[AVAILABLE] Spécificités disponibles pour la compagnie ${available.name} (${available.id}) : ${available.specificities.contentToString()}")
              for (spe: Spe.Value in available.specificities) {
                Utils.logd(TAG, "[AVAILABLE] newSpe : ${spe.label} (${spe.id}) Compagnie ${available.id}")

                // Ajoute les spécificités autorisées pour chaque compagnie dans la config
                if (spe.id != null) {
                  val speIdFiltered = spe.id!!
                  // Ajoute les moyens de paiement s'ils n'existent pas encore dans la config
                  if (Variables.SPE.ID.PAYMENT.isValid(spe) && !availableSpePayments.any { it.id == speIdFiltered }) {
                    Utils.logd(TAG, "[AVAILABLE] Ajout du moyen de paiement ${spe.label} (${spe.id})")
                    availableSpePayments.add(spe)
                  }

                  // Ajoute les types de véhicules s'ils n'existent pas encore dans la config
                  if (Variables.SPE.ID.VEHICLE.isValid(spe) && !availableSpeVehicles.any { it.id == speIdFiltered }) {
                    Utils.logd(TAG, "[AVAILABLE] Ajout du type de véhicule ${spe.label} (${spe.id})")
                    availableSpeVehicles.add(spe)
                  }
                }
              }
            }

            // Sauvegarde
            ConfigData.availableCompanies = availableCompanies
            Utils.logd(TAG, "[AVAILABLE] Compagnies disponibles pour l'adresse de départ : ${ConfigData.availableCompanies}")
            Utils.logd(TAG, "[AVAILABLE] Moyens de paiement disponibles pour l'adresse de départ : $availableSpePayments")
            Utils.logd(TAG, "[AVAILABLE] Vehicules disponibles pour l'adresse de départ : $availableSpeVehicles")
            // Only payments and vehicles are replaced; every other field of currentCompanyConfig
            // keeps whatever the current config already held.
            ConfigData.currentCompanyConfig.payments = availableSpePayments.toList()
            ConfigData.currentCompanyConfig.vehicles = availableSpeVehicles.toList()
            return true

            // App classique OU app nationale
          } else {
              // App nationale
              if (ConfigData.couvertureNationale){
                Utils.logd(TAG, "[AVAILABLE] [APP NATIONALE] couvertureNationale")

                // Transforme en objet compagnie
                val group = jsonArray.getJSONObject(0)
                val groupId = group.optInt("id")
                return getConfigAppNationale(groupId)
              }
            }
          } catch (e: Exception) {
            Utils.loge(TAG, "[AVAILABLE] Erreur available : ${e.message}")
          }
        } else {
          Utils.loge(TAG, "[AVAILABLE] ERREUR available : Impossible de récupérer les compagnies disponibles pour l'adresse de départ : ${response.error.message}")
        }
      } else {
        Utils.loge(TAG, "[AVAILABLE] Impossible de récupérer le token")
      }

    // Reached on every failure path, and also when the answer is non-empty but the app is neither
    // multi-group nor national.
    return false
  }

  /**
   * Récupérer la config de la compagnie liée à l'adresse de départ (config nationale)
   * et la sauvegarder
   */
  private fun getConfigAppNationale(groupId: Int): Boolean {
    Utils.logd(TAG, "[APP NATIONALE] getConfigAppNationale() | groupId = $groupId")

    // A reload happens only when the group changes. If groupId equals currentGroupId, nothing is
    // fetched and false is returned, which getAvailable passes on; the stored config is left as
    // is.
    if (ConfigData.couvertureNationale && groupId != ConfigData.currentGroupId) {
      // The default company needs no request: setCurrentConfig() with no argument restores it.
      if (ConfigData.isDefaultCompany(groupId)) {
        Utils.logd(TAG, "[APP NATIONALE] getConfigAppNationale() | Chargement de la compagnie par défaut")
        // Réinitialiser la config actuelle avec la config par défaut
        ConfigData.setCurrentConfig()
        return true

      } else {
        val anRequest = Network.Builder.getNet(System.getProperty("allexi.group.url", "https://{id}"+URL.URL_GROUPEMENT.endpoint).replace("{id}", groupId.toString())+URL.CONF_APP_NATIONALE.endpoint)
          .addQueryParameter("language", Utils.getLangageIso639())
          .setTag(UrlTag.SPECIFICS)
          .build()

        // Execute request
        val response = anRequest.executeForJSONObject()

        if(response.isSuccess){
          try {
            val jsonObject = response.result as JSONObject
            if (jsonObject.getInt("statusCode") == 200) {
              val formSpecifics = Gson().fromJson(jsonObject.toString(), FormSpecifics::class.java)
              Utils.logd(TAG, "[APP NATIONALE] Config : $formSpecifics")
              // Enregistrer la config sous currentCompanyConfig
              ConfigData.setCurrentConfig(getCurrentCompanyConfig(formSpecifics))
              Utils.logd(TAG, "[APP NATIONALE] Available companies : ${ConfigData.availableCompanies}")
              Utils.logd(TAG, "[APP NATIONALE] Saved current company config : ${ConfigData.currentCompanyConfig}")
              return true
            } else {
              Utils.loge(TAG, "[APP NATIONALE] Erreur getConfigAppNationale : Impossible de récupérer la config")
            }
          } catch (e: Exception) {
            Utils.loge(TAG, "[APP NATIONALE] Erreur getConfigAppNationale : ${e.message}")
          }
        } else {
          Utils.loge(TAG, "[APP NATIONALE] ERREUR getConfigAppNationale : Impossible de récupérer la config : ${response.error.message}")
        }
      }
    } else if (ConfigData.couvertureNationale) {
      Utils.logd(TAG, "[APP NATIONALE] getConfigAppNationale() | la compagnie n'a pas changé, pas de rechargement")
    }

    return false
  }

  /**
   * Sauvegarde la config de getSpecifics()
   */
  private fun saveInitialConfig(formSpecifics: FormSpecifics) {
    // Options valides par défaut à l'initialisation de la corde de réservation
    ConfigData.defaultVehicleOption = formSpecifics.defaultVehicleOption
    ConfigData.deferredOption = formSpecifics.deferredOption

    // Listes
    ConfigData.poiList = formSpecifics.settings.poiList

    // Contrôles
    ConfigData.multiGroups = formSpecifics.settings.multiGroups
    // These flags choose which branch getAvailable takes for later departure addresses.
    ConfigData.couvertureNationale = formSpecifics.settings.couvertureNationale
    ConfigData.messageAppNationale = formSpecifics.settings.messageAppNationale
    ConfigData.activationCompteParSMS = formSpecifics.settings.activationCompteParSMS
    ConfigData.saisieCodePromo = formSpecifics.settings.saisieCodePromo

    // Divers pour la config générale
    ConfigData.messageEndBooking = formSpecifics.messageEndBooking
    ConfigData.informations = formSpecifics.informations
    
    // Config par défaut
    val defaultConfig = getCurrentCompanyConfig(formSpecifics)
    // getCurrentCompanyConfig copies informations, the chosen settings and the spe1 to spe4 value
    // lists into a CompanyConfig, turning any missing list into an empty one. The same instance is
    // stored as the default and then passed to setCurrentConfig.
    ConfigData.defaultCompanyConfig = defaultConfig
    // Sauvegarder la compagnie par défaut sous currentCompanyConfig
    ConfigData.setCurrentConfig(defaultConfig)
    Utils.logd(TAG, "[LOGIN] [SPECIF] Saved default config : ${ConfigData}")
  }

  /**
   * Construire la config de la compagnie à partir des spécificités
   */
  private fun getCurrentCompanyConfig(formSpecifics: FormSpecifics): CompanyConfig {
    // Settings
    val settings =
      Settings(
        defaultPaymentOption = formSpecifics.defaultPaymentOption,
        destinationRequired = formSpecifics.settings.destinationRequired,
        estimatePrice = formSpecifics.settings.estimatePrice,
        showPath = formSpecifics.settings.showPath,
        showArrivalTime = formSpecifics.settings.showArrivalTime,
        placesExclusion = formSpecifics.settings.places_excl,
        keywordAirport = formSpecifics.settings.keyword_airport,
        keywordTrainStation = formSpecifics.settings.keyword_train_station,
        heureservicedebut = formSpecifics.settings.heureservicedebut,
        heureservicefin = formSpecifics.settings.heureservicefin,
        fleet_position_enabled = formSpecifics.settings.fleet_position_enabled
      )

    // Return
    return CompanyConfig(
      formSpecifics.informations.groupid,
      formSpecifics.informations.name,
      formSpecifics.informations.phone,
      settings,
      formSpecifics.list.spe1?.values?.toList() ?: ArrayList<Spe.Value>(),
      formSpecifics.list.spe2?.values?.toList() ?: ArrayList<Spe.Value>(),
      formSpecifics.list.spe3?.values?.toList() ?: ArrayList<Spe.Value>(),
      formSpecifics.list.spe4?.values?.toList() ?: ArrayList<Spe.Value>()
    )
  }
}
