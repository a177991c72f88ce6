/*
 * Turns a JSON description of a subscription plan into a model and fills its display prices and
 * trial text from Play Billing SkuDetails. getItems builds the plans from a JSON array, and
 * getSkuIds collects the ids those plans need SkuDetails for. The pricing and trial objects are
 * changed in place by updateModel. Any exception during the update is logged, and the changes made
 * before it stay in place.
 */
package app.quaremex.androidbase1.models

import app.quaremex.androidbase1.utils.fromISO8601
import app.quaremex.androidbase1.utils.toCurrencyFormat
import app.quaremex.androidbase1.utils.withErrorPrecision

import com.android.billingclient.api.SkuDetails

import java.math.RoundingMode
import java.text.DecimalFormat

import org.json.JSONArray

import timber.log.Timber

/**
 * Each property parses its part of the JSON on first access. A missing object becomes a wrapper
 * built from an empty string.
 */
data class SubscriptionItem(private val json: String) : JsonItem(json) {

    val skuId: String by lazy {
        parsedJson.optString("sku_id")
    }

    val backgroundColor: String by lazy {
        parsedJson.optString("backgroundColor")
    }

    val planName: SubscriptionText by lazy {
        SubscriptionText(parsedJson.optJSONObject("plan_name")?.toString() ?: "")
    }

    val banner: SubscriptionBanner by lazy {
        SubscriptionBanner(parsedJson.optJSONObject("banner")?.toString() ?: "")
    }

    val discount: SubscriptionDiscount by lazy {
        SubscriptionDiscount(parsedJson.optJSONObject("discount")?.toString() ?: "")
    }

    val trial: SubscriptionTrial by lazy {
        SubscriptionTrial(parsedJson.optJSONObject("trial")?.toString() ?: "")
    }

    val pricing: SubscriptionPricing by lazy {
        SubscriptionPricing(parsedJson.optJSONObject("price")?.toString() ?: "")
    }

    fun updateModel(detail: SkuDetails) {
        val price = getPrice(detail)
        
        try {
            // CEILING rounds up at two decimals, so 4.123 becomes "4.13".
            val formatter = DecimalFormat("#.##").apply {
                roundingMode = RoundingMode.CEILING
            }

            with(pricing) {
                // The full price is split by the divisor, so 59.99 with a divisor of 12 gives
                // about 4.999 for the primary price.
                val newPrice = (price.price / primaryPriceDivisor).withErrorPrecision()
                primaryPrice.value = newPrice.toCurrencyFormat(currency = detail.priceCurrencyCode)

                if (secondaryPrice.isVisible) {
                    secondaryPrice.value = detail.price
                }

                if (slashedPrice.isVisible) {
                    // The slashed price is derived from the divided price, not from the full
                    // price.
                    val slashedPriceWithPrecision = (newPrice * slashedPriceMultiplier).withErrorPrecision()
                    slashedPrice.value = "${price.currencySymbol}${formatter.format(slashedPriceWithPrecision)}"
                }
            }
            
            with(trial) {
                if (isVisible) {
                    detail.freeTrialPeriod.fromISO8601().let {
                        if (it.isNotEmpty()) {
                            // "##" in the trial text is the placeholder for the trial period
                            text.message = text.value.replace("##", it)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Timber.w(ex)
        }
    }
    
    companion object {
        /**
         * Billing reports amounts in micros, so 4990000 becomes 4.99.
         */
        private const val PRICE_MICRO_UNITS = 1000000L

        fun getPrice(details: SkuDetails): Price {
            return Price(
                currencySymbol = details.price[0].toString(),
                price = details.priceAmountMicros.toFloat() / PRICE_MICRO_UNITS
            )
        }

        fun getSkuIds(list: List<SubscriptionItem>): List<String> = list.map { it.skuId }

        /**
         * Stops at the first bad element and keeps the items parsed before it. A malformed array
         * gives an empty list.
         */
        fun getItems(json: String): List<SubscriptionItem> {
            val items = mutableListOf<SubscriptionItem>()

            try {
                val array = JSONArray(json)

                for (i in 0 until array.length()) {
                    items.add(
                        SubscriptionItem(array.getJSONObject(i)?.toString() ?: "")
                    )
                }
            } catch (ex: Exception) {
                Timber.w(ex)
            }

            return items
        }
    }
}
