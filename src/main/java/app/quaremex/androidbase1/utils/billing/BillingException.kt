/*
 * Sealed base class that ties each billing failure to a Play Billing response code.
 */
package app.quaremex.androidbase1.utils.billing

sealed class BillingException(
    val errorCode: Int
) : RuntimeException()
