/*
 * Serializable record pairing an order id with its last update time.
 */
package app.quaremex.androidbase1.network.models

import java.io.Serializable

data class DataOrder(val id:String,val updatedAt:Long):Serializable
