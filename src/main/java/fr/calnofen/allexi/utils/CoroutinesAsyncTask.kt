package fr.calnofen.allexi.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Remplaçant d'AsyncTask sur les coroutines : onPreExecute sur le thread appelant,
 * doInBackground sur un thread d'entrées/sorties, puis onPostExecute sur le thread principal.
 */
abstract class CoroutinesAsyncTask<Params, Progress, Result>(private val taskName: String) {

    open fun onPreExecute() {}

    abstract fun doInBackground(vararg params: Params?): Result

    open fun onPostExecute(result: Result) {}

    fun execute(vararg params: Params?) {
        onPreExecute()
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) { doInBackground(*params) }
            Utils.logd(taskName, "doInBackground terminé")
            onPostExecute(result)
        }
    }
}
