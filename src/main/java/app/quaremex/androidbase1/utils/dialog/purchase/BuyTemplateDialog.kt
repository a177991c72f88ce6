/*
 * Builds and drives a non-cancelable purchase dialog offering up to three options (subscription,
 * template unlock, rewarded ad) read from a JSON configuration. Configuration.fromJSON parses the
 * config, and getOptions filters it by the constructor flags. The filtered mutable list is shared
 * by the dialog and its adapter, so later insertions and price updates only need notify calls on
 * the adapter. Row clicks map item ids to BuyTemplateEvent callbacks plus an analytics event, and
 * every dismiss call emits DISMISSED.
 */
package app.quaremex.androidbase1.utils.dialog.purchase

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseAdapter
import app.quaremex.androidbase1.models.BuyTemplateOptionViewHolder
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.getAlertDialogTheme
import app.quaremex.androidbase1.utils.setTransparentBg
import app.quaremex.androidbase1.utils.analytics.Analytics

import org.json.JSONObject

import timber.log.Timber

class BuyTemplateDialog(

	private val context: Context,
	private val quaremexApp: QuaremexApp,
	// selects the dialog title
	private val isTemplatePaid: Boolean,
	private var templateSkuVerified: Boolean,
	private var isAdAvailable: Boolean,

	/**
	 * Event receiver
	 */
	private val handleEvent: (BuyTemplateEvent) -> Unit
) {
	private val view: View = LayoutInflater.from(context).inflate(R.layout.layout_buy_template_dialog, null)
	private val dialog: AlertDialog = AlertDialog.Builder(context, getAlertDialogTheme(context))
		.setView(view)
		.setCancelable(false)
		.create()

	/**
	 * Must be declared before items, because property initializers run in order and getOptions
	 * reads configuration; a malformed or missing config yields the built-in defaults.
	 */
	private var configuration = Configuration.fromJSON(context, QuaremexConfiguration.TemplatePurchaseDialogItems.get(context))

	/**
	 * This same list instance is handed to the adapter, so enableBuyTemplate and the pricing
	 * methods change what the adapter shows.
	 */
	private var items: MutableList<BuyTemplateOptions> = getOptions()
	val adapter: BaseAdapter<BuyTemplateOptions, BuyTemplateOptionViewHolder> = BaseAdapter(context, items, true) { parent, _ ->
		BuyTemplateOptionViewHolder.newInstance(context, parent) { _, position ->

			when (items[position].id) {
				// The dialog stays open here, so the receiver decides whether to dismiss it after
				// starting a subscription flow.
				OptionsId.Subscription.id -> {
					handleEvent(BuyTemplateEvent.SUBSCRIPTION_CLICKED)
					quaremexApp.analytics.log(Analytics.Event.TemplatePurchaseSubscriptionClicked)
				}
				OptionsId.Template.id -> {
					// dismiss runs first, so the receiver gets DISMISSED before TEMPLATE_CLICKED.
					dismiss()
					handleEvent(BuyTemplateEvent.TEMPLATE_CLICKED)
					quaremexApp.analytics.log(Analytics.Event.TemplatePurchaseUnlockClicked)
				}
				OptionsId.Watermark.id -> {
					/**
					 * Keep dialog open
					 */
					handleEvent(BuyTemplateEvent.REMOVE_WATERMARK)
					quaremexApp.analytics.log(Analytics.Event.TemplatePurchaseRewardClicked)
				}
			}
		}
	}

	init {
		view.findViewById<RecyclerView>(R.id.rv_options).adapter = adapter

		dialog.setTransparentBg()
		// Runs after items is filtered, because the description depends on whether the template
		// row survived filtering.
		updateStaticText()

		view.findViewById<ImageView>(R.id.btn_cross).setOnClickListener {
			quaremexApp.analytics.log(Analytics.Event.TemplatePurchaseClosed)
			dismiss()
		}
	}

	/* Utils */

	private fun hasOption(option: OptionsId) = items.map { it.id }
		.contains(option.id)

	private fun indexOf(option: OptionsId) = items.map { it.id }
		.indexOf(option.id)

	/**
	 * Assigns title and description based on the shown options.
	 */
	private fun updateStaticText() {
		val titleRes = if (isTemplatePaid) R.string.share_this_template else R.string.share_without_watermark

		// With the template row present the description covers the template purchase, otherwise
		// the subscription-only text is used.
		val descRes = if (hasOption(OptionsId.Template)) R.string.buy_template_dialog_desc else R.string.buy_template_dialog_sub_desc

		view.findViewById<TextView>(R.id.tv_title).text = QuaremexConfiguration.getString(titleRes, context)
		view.findViewById<TextView>(R.id.tv_description).text = QuaremexConfiguration.getString(descRes, context)
	}

	/**
	 * Adds the template option from the configuration if it is not shown yet
	 */
	fun enableBuyTemplate() {
		if (configuration.showTemplateOption) {
			// Prevents a second template row when this is called more than once.
			if (indexOf(OptionsId.Template) != -1) return

			// The row goes in at its configuration position. For example, with config order
			// [subscription, template, watermark] and shown items [subscription, watermark], i is
			// 1 and the result is [subscription, template, watermark].
			val i = configuration.indexOf(OptionsId.Template)
			if (i != -1) {
				val options = configuration.items[i]
				items.add(i, options)
				adapter.items = items
				adapter.notifyItemInserted(i)
				templateSkuVerified = true
				updateStaticText()
			}
		}
	}

	fun updateSubscriptionPricing(price: String) {
		val index = indexOf(OptionsId.Subscription)

		if (index != -1) {
			// Looked up by id because the position depends on which options survived filtering; a
			// missing option is silently ignored.
			items[index].formatText(price)
			adapter.notifyItemChanged(index)
		}
	}

	fun updateTemplatePricing(price: String) {
		val index = indexOf(OptionsId.Template)
		if (index != -1) {
			items[index].formatText(price)
			adapter.notifyItemChanged(index)
		}
	}

	fun show() {
		dialog.show()
		quaremexApp.analytics.log(Analytics.Event.TemplatePurchaseShown)
	}

	fun dismiss() {
		dialog.dismiss()
		handleEvent(BuyTemplateEvent.DISMISSED)
	}

	private fun getOptions(): MutableList<BuyTemplateOptions> {
		return configuration.items.filter {
			it.id == OptionsId.Subscription.id ||
				(it.id == OptionsId.Template.id && templateSkuVerified && configuration.showTemplateOption) ||
				(it.id == OptionsId.Watermark.id && isAdAvailable && configuration.showWatermarkOption)
		}.toMutableList()
	}

	/* Objects */

	enum class BuyTemplateEvent {
		SUBSCRIPTION_CLICKED,
		TEMPLATE_CLICKED,
		REMOVE_WATERMARK,
		DISMISSED
	}

	data class BuyTemplateOptions(
		val id: String,
		val primaryText: String,
		// allows formatted text
		var secondaryText: String,
		val lottieRes: String,
		var isSecondaryTextFormatted: Boolean = false
	) {

		/**
		 * Chosen from the id alone: subscription gets get_pro and every other id gets
		 * buy_template.
		 */
		val lottieRaw: Int = if (id == OptionsId.Subscription.id) R.raw.get_pro else if (id == OptionsId.Template.id) R.raw.buy_template else R.raw.buy_template

		fun formatText(format: String) {
			// Makes formatting one-shot. If secondaryText were "Starting at %s" and the price
			// "4.99", the first call gives "Starting at 4.99" and later calls change nothing.
			if (isSecondaryTextFormatted) return

			secondaryText = secondaryText.format(format)
			isSecondaryTextFormatted = true
		}
	}

	class Configuration(

		// hide template purchase item

		val showTemplateOption: Boolean = true,
		val showWatermarkOption: Boolean = true,
		val items: List<BuyTemplateOptions>
	) {

		/**
		 * Returns -1 when the option is absent from the configured list.
		 */
		internal fun indexOf(option: OptionsId): Int {
			return items.map { it.id }.indexOf(option.id)
		}

		/* Static */

		companion object {

			fun fromJSON(
				context: Context,
				json: String
			): Configuration {
				// If "items" is missing, optJSONArray returns null and array.length() throws. That
				// exception, like any other parse failure, falls through to the default
				// configuration with both show flags true.
				return try {
					JSONObject(json).run {

						val showTemplateOption = optBoolean("show_template_option", true)
						val showWatermarkOption = optBoolean("show_watermark_option", true)

						val array = optJSONArray("items")
						val optionsList = mutableListOf<BuyTemplateOptions>()

						(0 until array.length()).forEach { index ->
							val obj = array.getJSONObject(index)

							val id = obj.optString("id")
							val primaryText = obj.optString("primaryText")
							val secondaryText = obj.optString("secondaryText")
							val lottieRes = obj.optString("lottieRes")
							// Defaults to true, so JSON items skip price formatting unless they
							// set "isFormatted" to false.
							val isSecondaryTextFormatted = obj.optBoolean("isFormatted", true)

							optionsList.add(BuyTemplateOptions(
								id,
								primaryText,
								secondaryText,
								lottieRes,
								isSecondaryTextFormatted
							))
						}

						Configuration(
							showTemplateOption,
							showWatermarkOption,
							optionsList
						)
					}
				} catch (e: Exception) {
					Timber.w(e)
					defaultConfiguration(context)
				}
			}

			/**
			 * The subscription and template texts are left unformatted so the price methods can
			 * fill them in; the watermark text is marked formatted and never changes.
			 */
			private fun defaultConfiguration(context: Context) = Configuration(
				items = listOf(
					BuyTemplateOptions(
						OptionsId.Subscription.id,
						QuaremexConfiguration.getString(R.string.checkout_plans, context),
						QuaremexConfiguration.getString(R.string.starting_at_x, context),
						""
					),
					BuyTemplateOptions(
						OptionsId.Template.id,
						QuaremexConfiguration.getString(R.string.unlock_this_template, context),
						QuaremexConfiguration.getString(R.string.x_for_lifetime, context),
						""
					),
					BuyTemplateOptions(
						OptionsId.Watermark.id,
						QuaremexConfiguration.getString(R.string.watch_an_ad, context),
						QuaremexConfiguration.getString(R.string.watch_an_ad_desc, context),
						"",
						true
					)
				)
			)
		}
	}

	/**
	 * These strings are what JSON "id" fields must match; other ids are dropped by getOptions.
	 */
	enum class OptionsId(val id: String) {
		Subscription("subscription"),
		Template("template"),
		Watermark("watermark")
	}
}
