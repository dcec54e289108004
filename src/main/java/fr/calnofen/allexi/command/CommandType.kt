package fr.calnofen.allexi.command

enum class CommandType {
    CtShutdown,         // Arrêt du thread
    CtRequestRadar,     // Demande radar immédiate (RadarMessage)
    CtCheckTrips,       // Vérification immédiate des courses à venir
    CtRequestValidCb    // Vérification de la pré-autorisation CB (ValidCbMessage)
}
