/*
 * Sealed outcome type where Success carries data and Error carries an exception; covariance lets
 * Error, typed Nothing, stand for any Result.
 */
package fr.calnofen.allexi.components.geocoder

sealed class Result<out R> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
}
