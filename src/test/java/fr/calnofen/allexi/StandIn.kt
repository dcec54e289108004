package fr.calnofen.allexi

import standin.StandInServer

/**
 * One stand-in server for the whole test run, the app pointed at it (BuildConfig reads the auth
 * address once, when it loads).
 */
object StandIn {
    val server: StandInServer by lazy { StandInServer.start(0).useForApp() }
}
