/*
 * Wraps a nullable list of DataOrder entries received as a response.
 */
package app.quaremex.androidbase1.network.models

data class ResponseWrapper(val response: List<DataOrder>?)
