/*
 * Pairs a currency symbol with an amount held as a Float.
 */
package app.quaremex.androidbase1.models

data class Price(
    val currencySymbol: String,
    val price: Float
)
