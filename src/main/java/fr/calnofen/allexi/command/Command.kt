package fr.calnofen.allexi.command

/**
 * Commande envoyée à un thread par sa file fromThreadCommands : son type, et ses données
 * (RadarMessage, ValidCbMessage) ou null.
 */
class Command(val type: CommandType, val data: Any?)
