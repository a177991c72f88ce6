/*
 * Runs the template editor screen around the Unity player that it inherits from
 * UnityPlayerActivity, and serves as the callbacks object for the editor views and the Unity
 * container. onCreate wires the player's callbacks, the controls bar, the bottom sheet and the
 * view-model and user observers. onResume picks a template id from the intent or the last-loaded
 * preference, loads it when the project asks for a new one, and posts registration of the
 * dynamic-view state listener, which onPause removes again. When the project reports it has
 * loaded, export quality and the watermark follow the user's access, and the walkthrough runs on
 * first use. The purchase path runs showPremium, showTemplatePurchaseDialog with an asynchronous
 * price fill, startPurchaseFlow, onBillingFlowResult and, once the purchase is verified,
 * checkRemoveWatermarkFromUserModel.
 */
package app.quaremex.androidbase1

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.HandlerCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView

import app.quaremex.androidbase1.adapters.ExoPlayerAdapter
import app.quaremex.androidbase1.models.SubscriptionItem
import app.quaremex.androidbase1.network.models.Template
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.network.models.User
import app.quaremex.androidbase1.space.quaremex.QuaremexException
import app.quaremex.androidbase1.space.quaremex.dynamic_view.AnimationObjectType
import app.quaremex.androidbase1.space.quaremex.dynamic_view.Connector
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVCommand
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicViewCallback
import app.quaremex.androidbase1.space.quaremex.unitycontainer.ContainerCallbacks
import app.quaremex.androidbase1.space.quaremex.unitycontainer.UnityContainer
import app.quaremex.androidbase1.unity.DLUnityView
import app.quaremex.androidbase1.unity.UnityPlayerActivity
import app.quaremex.androidbase1.utils.Fps
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.UserPreference
import app.quaremex.androidbase1.utils.analytics.Analytics
import app.quaremex.androidbase1.utils.billing.BillingManager
import app.quaremex.androidbase1.utils.dialog.purchase.BuyTemplateDialog
import app.quaremex.androidbase1.utils.editor.bottomsheet.BottomSheetView
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionVideoShare
import app.quaremex.androidbase1.utils.editor.controlview.base.EditorControlsView
import app.quaremex.androidbase1.utils.editor.controlview.models.EditorControl
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks
import app.quaremex.androidbase1.utils.gallery.GallerySheet
import app.quaremex.androidbase1.utils.hideKeyboard
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.visible
import app.quaremex.androidbase1.utils.dismissAndShowSnackbar
import app.quaremex.androidbase1.utils.getAlertDialogTheme
import app.quaremex.androidbase1.utils.getFileExtension
import app.quaremex.androidbase1.utils.showLoginDialog
import app.quaremex.androidbase1.utils.withErrorPrecision
import app.quaremex.androidbase1.viewmodels.EditorViewModel
import app.quaremex.androidbase1.viewmodels.ViewModelFactory

import com.android.billingclient.api.BillingClient
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Most methods reach the inherited mUnityPlayer with !!, so they assume the player exists.
 * onResume finishes the activity when it is null, before anything that depends on it runs.
 */
class EditorActivity : UnityPlayerActivity(), ContainerCallbacks, EditorCallbacks {

    companion object {
        private const val TAG = "EditorActivity"
        /**
         * Extra key for the template id that getTemplateIdFromIntent reads first, before it falls
         * back to the last-loaded preference.
         */
        const val INTENT_TEMPLATE = "INTENT_TEMPLATE"
        /**
         * Extra key that onResume reads into editorOpenedFrom. MAIN_SCREEN is the default when the
         * extra is absent.
         */
        const val ORIG_SCREEN = "orig"
        /**
         * MAIN_SCREEN and TAG_SCREEN are only compared against editorOpenedFrom. customBackPress
         * opens FragmentActivity for either of them, and openFragmentActivity picks the tag
         * fragment for TAG_SCREEN.
         */
        const val MAIN_SCREEN = 232323
        const val TAG_SCREEN = 232324
        /**
         * These request codes must stay distinct from GallerySheet.SELECT_PICTURES (gallery) and
         * GallerySheet.SELECT_CAMERA (camera), checked in onActivityResult.
         */
        const val SELECT_PICTURES = 9147
        const val SELECT_CAMERA = 9149
        const val SELECT_TEXT_TEMPLATE = 12768
        /**
         * browseAudio starts its chooser with this code, and onActivityResult matches it to store
         * the picked audio.
         */
        const val SELECT_AUDIO = 9150
        /**
         * dynamicViewCallback is built with this id, and onPause removes the listener by the same
         * id, so both places must keep using this one constant.
         */
        const val DLUNITY_STATE_CALLBACK_ID = 45656
    }

    /**
     * The context required by the implemented callback interfaces is the activity itself.
     */
    override val context: Context
        get() = this

    /**
     * Set in onProjectLoaded: Fps30_1080 when the user has access to the base template, otherwise
     * Fps30_720.
     */
    private var currentlySelectedQuality: Fps? = null
    /**
     * Reassigned on every onResume from the ORIG_SCREEN extra, so it follows the intent currently
     * held by the activity.
     */
    private var editorOpenedFrom = MAIN_SCREEN
    /**
     * Assigned in onCreate. Its viewModelScope runs the billing coroutines and project
     * initialisation, and the coroutines there are cancelled when the view model is cleared.
     */
    lateinit var viewModel: EditorViewModel
    lateinit var quaremexApp: QuaremexApp
    private var snackBar: Snackbar? = null
    /**
     * Holds at most one dialog. showTemplatePurchaseDialog dismisses the previous one first, the
     * DISMISSED event clears the reference, and a user update that grants access dismisses it.
     */
    private var templatePurchaseDialog: BuyTemplateDialog? = null

    /**
     * Set true only when Unity reports a non-empty component selection and cleared in
     * doneButtonClicked. browseAudio reads it to decide whether to select the background first.
     */
    private var isComponentSelected = false
    /**
     * Created on the main thread with the activity, so its posts run there. It carries the delayed
     * preview command and the listener registration, which onPause cancels by its token.
     */
    private val handler = Handler()

    /**
     * The order matters in places: player callbacks and the Unity container link are set up before
     * the controls, the controls are initialised before workWith ties them to the bottom sheet,
     * and observers are registered last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate (the window background) and setContentView so the inflated views use it.
        setTheme(if (UserPreference.IsDarkMode.getValue(this, false) as Boolean) R.style.QuaremexDark else R.style.QuaremexLight)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // quaremexApp must be assigned before the view model is created, because the factory
        // receives it.
        quaremexApp = application as QuaremexApp
        viewModel = ViewModelProviders.of(this, ViewModelFactory(quaremexApp)).get(EditorViewModel::class.java)

        // processComponentSelected does its view work inside runOnUiThread, so this callback may
        // be invoked from whichever thread the player uses.
        mUnityPlayer?.onComponentSelected = { data -> processComponentSelected(data) }
        mUnityPlayer?.onPropertyInfo = { result ->
            findViewById<BottomSheetView>(R.id.bottom_sheet_view).updatePropertyInfo(result)
        }
        // onProjectLoaded treats any status string that contains "error" as a failed load.
        mUnityPlayer?.onProjectLoaded = { loaded, exception -> onProjectLoaded(loaded, exception) }

        mUnityPlayer?.onOpenDialog = OnOpenDialogListener(this)

        // attach gives the container the activity's lifecycle and this activity as its
        // ContainerCallbacks. The container is then linked to the same player instance.
        findViewById<UnityContainer>(R.id.unityContainer).attach(lifecycle, this)
        findViewById<UnityContainer>(R.id.unityContainer).linkWithUnityPlayer(mUnityPlayer)

        // The bar starts with EditorControl.defaultItems. processComponentSelected later swaps in
        // buttons built from the selected components, and doneButtonClicked calls reset on it.
        findViewById<EditorControlsView>(R.id.editor_control).initialize(lifecycle, this, EditorControl.defaultItems)
        findViewById<BottomSheetView>(R.id.bottom_sheet_view).initialize(lifecycle, this)

        findViewById<EditorControlsView>(R.id.editor_control).workWith(findViewById<BottomSheetView>(R.id.bottom_sheet_view))
        // Only a false value acts here, so leaving the default state shows the done button. The
        // button is hidden again by the changeDoneButtonVisibility call at the end of
        // doneButtonClicked.
        findViewById<EditorControlsView>(R.id.editor_control).isDefaultStateLiveData.observe(this, Observer {
            if (!it) changeDoneButtonVisibility()
        })
        // Collapsing the sheet counts as finishing the edit, so it runs the same reset as the done
        // button and hides the keyboard. Expanding it re-checks whether the done button should
        // show.
        findViewById<BottomSheetView>(R.id.bottom_sheet_view).addOnStateChangeListener { _, i ->
            when (i) {
                STATE_COLLAPSED -> {
                    doneButtonClicked()
                    hideKeyboard(this)
                }
                STATE_EXPANDED -> changeDoneButtonVisibility()
            }
        }
        // Logs a select_content event with the button's current label as item id, then runs the
        // shared reset.
        findViewById<CardView>(R.id.done_btn).setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "done_button_clicked")
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, findViewById<TextView>(R.id.done_btn_text).text.toString())
            quaremexApp.logFirebaseEvents(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
            doneButtonClicked()
        }
        // Sends "remove_watermark" as the action name to showPremium, which resets the editor and
        // then asks for login or opens the purchase dialog.
        findViewById<CardView>(R.id.remove_watermark_btn).setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "remove_watermark_btn_clicked")
            quaremexApp.logFirebaseEvents("remove_watermark", bundle)
            showPremium(getString(R.string.remove_watermark_prompt_text), "remove_watermark")
        }
        // The paid check uses baseTemplate.isPaid together with premium mode. A paid template
        // without premium gets a snackbar; every other case invokes the share action with this
        // activity.
        findViewById<ImageView>(R.id.save_poject_btn).setOnClickListener {
            val premiumTemplate = mUnityPlayer!!.project.baseTemplate.isPaid
            if (premiumTemplate && !quaremexApp.isPremiumMode()) {
                val premiumOnlyMsg = getString(R.string.save_premium_only_message)
                showPremiumOnlyFeatureDialog(premiumOnlyMsg)
            } else {
                editorActionVideoShare.onAction?.invoke(this)
            }
        }

        // Each template JSON the view model posts is handed to the player, and null values are
        // ignored.
        viewModel.templateJson.observe(this, Observer { templateJson ->
            templateJson?.let { mUnityPlayer?.setTemplateData(it) }
        })
        // Sub-template JSON is loaded through the Connector with true as the second argument. A
        // missing value or a missing templateJson is skipped.
        viewModel.subTemplateJson.observe(this, Observer {
            it?.templateJson?.let { templateJson -> Connector.getInstance(mUnityPlayer!!).loadTemplateJSON(templateJson, true) }
        })

        // Null messages and messages containing "html" are not shown. After a message is shown,
        // null is posted back, so the last value that LiveData would deliver again on restart is
        // null and returns early.
        viewModel.errorLiveData.observe(this, Observer {
            if (it == null || it.contains("html")) return@Observer
            Snackbar.make(findViewById(R.id.parent_view), it, Snackbar.LENGTH_SHORT).apply { show() }
            viewModel.errorLiveData.postValue(null)
        })

        // Every user update re-checks access to the current base template. On access, the
        // watermark is removed in Unity, the button is hidden and any open purchase dialog is
        // dismissed, which is how a purchase or subscription elsewhere closes it.
        quaremexApp.userLiveData.observe(this, Observer {
            if (hasAccessToTemplate()) {
                Connector.getInstance(mUnityPlayer!!).sendCommand(DVCommand.RemoveWatermark)
                findViewById<CardView>(R.id.remove_watermark_btn).gone()
                templatePurchaseDialog?.dismiss()
            } else {
                findViewById<CardView>(R.id.remove_watermark_btn).visible()
            }
        })

        // A view with a click listener is clickable and consumes taps, so while
        // renderTouchPrevention(true) keeps it visible, taps on it do not reach the views beneath
        // it.
        findViewById<View>(R.id.render_prevention_view).setOnClickListener(RenderPreventionClickListener)

        quaremexApp.analytics.log(Analytics.Event.EditorActivity)
    }

    /**
     * Media plays only while the controls view reports that sharing is enabled.
     */
    override fun shouldPlayMedia(): Boolean {
        return findViewById<EditorControlsView>(R.id.editor_control).isSharingEnabled()
    }
    /**
     * The preview is the loaded template's image for the "1080" key.
     */
    override fun currentProjectPreviewImage(): String? {
        return mUnityPlayer!!.project.loadedTemplate.template.getImageAt("1080")
    }

    /**
     * Chains the walkthrough cards in this order: start, quick edit with the tap gesture, edit
     * template, add text, share, preview. Each step hides the current card and shows the next one,
     * and the tutorial_begin and tutorial_complete events mark the ends.
     */
    private fun initWalkthrough() {
        quaremexApp.logFirebaseEvents("tutorial_begin", Bundle())
        // The whole overlay receives its own listener, so taps on it are consumed and do not pass
        // to the editor beneath.
        findViewById<ConstraintLayout>(R.id.walkthrough_layout).setOnClickListener(WalkthroughLayoutClickListener)

        findViewById<ImageView>(R.id.walkthrough_close).setOnClickListener {
            closeWalkthrough()
        }

        findViewById<Button>(R.id.startWalkthroughButton).setOnClickListener {
            findViewById<CardView>(R.id.walkthrough_start).visibility = View.GONE
            findViewById<CardView>(R.id.walkthrough_quick_edit).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.tap_gesture).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.quickEditNext).setOnClickListener {
            findViewById<CardView>(R.id.walkthrough_quick_edit).visibility = View.GONE
            findViewById<ImageView>(R.id.tap_gesture).visibility = View.GONE
            findViewById<CardView>(R.id.walkthrough_edit_template).visibility = View.VISIBLE
            changeWalkthroughButtonColor(nextControl = 0)
        }

        findViewById<Button>(R.id.editTemplateNext).setOnClickListener {
            findViewById<CardView>(R.id.walkthrough_edit_template).visibility = View.GONE
            findViewById<CardView>(R.id.walkthrough_add_text).visibility = View.VISIBLE
            changeWalkthroughButtonColor(0, 1)
        }

        findViewById<Button>(R.id.addTextNext).setOnClickListener {
            findViewById<CardView>(R.id.walkthrough_add_text).visibility = View.GONE
            findViewById<CardView>(R.id.walkthrough_share).visibility = View.VISIBLE
            changeWalkthroughButtonColor(1, 3)
        }

        findViewById<Button>(R.id.shareNext).setOnClickListener {
            findViewById<CardView>(R.id.walkthrough_share).visibility = View.GONE
            findViewById<CardView>(R.id.walkthrough_preview).visibility = View.VISIBLE
            changeWalkthroughButtonColor(3, 2)
        }

        // Finishing the preview step closes the overlay and logs completion. closeWalkthrough
        // shows the start card again, so a reopened overlay begins at the first step.
        findViewById<Button>(R.id.previewDone).setOnClickListener {
            findViewById<CardView>(R.id.walkthrough_preview).visibility = View.GONE
            closeWalkthrough()
            changeWalkthroughButtonColor(3)
            quaremexApp.logFirebaseEvents("tutorial_complete", Bundle())
        }
    }

    private fun changeWalkthroughButtonColor(currentControl: Int? = null, nextControl: Int? = null) {
    }

    /**
     * Takes color resource ids and resolves them through ContextCompat. The view must contain
     * control_icon and control_title, and SRC_IN tints the icon's visible pixels with the
     * foreground color.
     */
    private fun changeColorOfControlView(view: View, bgColor: Int = R.color.white, fgColor: Int = R.color.button_grey) {
        view.setBackgroundColor(ContextCompat.getColor(this, bgColor))
        view.findViewById<ImageView>(R.id.control_icon).setColorFilter(ContextCompat.getColor(this, fgColor), PorterDuff.Mode.SRC_IN)
        view.findViewById<TextView>(R.id.control_title).setTextColor(ContextCompat.getColor(this, fgColor))
    }

    /**
     * Unlike changeColorOfControlView, this expects color values that are already resolved, not
     * resource ids.
     */
    private fun resetControlBarColor(view: View, bgColor: Int, iconColor: Int, textColor: Int) {
        view.setBackgroundColor(bgColor)
        view.findViewById<ImageView>(R.id.control_icon).setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
        view.findViewById<TextView>(R.id.control_title).setTextColor(textColor)
    }

    /**
     * Hides the overlay and makes the start card visible again, so the next time the overlay is
     * shown it starts from the first card.
     */
    private fun closeWalkthrough() {
        findViewById<ConstraintLayout>(R.id.walkthrough_layout).visibility = View.GONE
        findViewById<CardView>(R.id.walkthrough_start).visibility = View.VISIBLE
    }

    /**
     * Shared reset used by the done button, sheet collapse, back press, a None selection,
     * showPremium and template changes in onResume. The done-button visibility is computed last
     * because it depends on the controls state and sheet visibility set just before it. Finally,
     * observers of subTemplateLiveData held by this activity are removed.
     */
    private fun doneButtonClicked() {
        Connector.getInstance(mUnityPlayer!!).sendCommand(DVCommand.UnSelectAll)
        isComponentSelected = false
        findViewById<EditorControlsView>(R.id.editor_control).reset()
        unityContainer().recycleAndReset()
        findViewById<BottomSheetView>(R.id.bottom_sheet_view).hide()
        changeDoneButtonVisibility()
        viewModel.subTemplateLiveData.removeObservers(this)
    }

    /**
     * Shows a snackbar rather than a dialog. The helper receives the previous snackbar and returns
     * the new one, which is kept for the next replacement.
     */
    private fun showPremiumOnlyFeatureDialog(message: String) {
        snackBar = dismissAndShowSnackbar(
            snackBar,
            findViewById(R.id.parent_view),
            message
        )
    }

    /**
     * Called with no argument, this hides the overlay.
     */
    fun renderTouchPrevention(prevent: Boolean = false) {
        findViewById<View>(R.id.render_prevention_view).visibility = if (prevent) View.VISIBLE else View.GONE
    }

    /**
     * To inflate a layout from callback so that view can be initialized after it is inflated. (synchronously)
     */
    private fun inflateLayout(layout: Int, init: (View) -> Unit) {
        // Inflated with a null parent, so the view is not attached anywhere and its root layout_
        // attributes are ignored. The init callback must place the view itself.
        val v = layoutInflater.inflate(layout, null)
        init.invoke(v)
    }

    /**
     * The dialog's paid flag comes from loadedTemplate.isPaid and is false when the project or
     * template is absent. The dialog is shown before any price is known, and
     * updateTemplatePurchaseDialog fills prices in asynchronously afterwards.
     */
    private fun showTemplatePurchaseDialog(text: String? = null, actionButtonName: String?, skuId: String?) {
        templatePurchaseDialog?.dismiss()

        // check if template isPaid
        val premiumTemplate = mUnityPlayer?.project?.loadedTemplate?.isPaid ?: false

        // open buy template dialog
        templatePurchaseDialog = BuyTemplateDialog(this, quaremexApp, premiumTemplate, false, false) { event ->
            when (event) {
                // DISMISSED clears the reference so later calls see no dialog. Choosing a template
                // purchase starts billing only when a sku was found for this template.
                BuyTemplateDialog.BuyTemplateEvent.DISMISSED -> templatePurchaseDialog = null
                BuyTemplateDialog.BuyTemplateEvent.SUBSCRIPTION_CLICKED -> openSubscriptionFrag(text, actionButtonName)
                BuyTemplateDialog.BuyTemplateEvent.TEMPLATE_CLICKED -> {
                    if (skuId != null)
                        startPurchaseFlow(skuId)
                }
                else -> {}
            }
        }

        templatePurchaseDialog?.show()

        updateTemplatePurchaseDialog(skuId)
    }

    /**
     * The two try blocks are independent, so a failed template-price query still lets the
     * subscription price load, and the other way round. The buy-template option is enabled only
     * once Google Play returns details for the sku.
     */
    private fun updateTemplatePurchaseDialog(skuId: String?) {
        viewModel.viewModelScope.launch {
            // template price
            try {
                if (skuId != null) {
                    val billingManager = quaremexApp.quaremexBilling.billingManager
                    val skuDetails = billingManager.querySkuDetails(BillingClient.SkuType.INAPP, listOf(skuId))

                    if (skuDetails.isNotEmpty()) {
                        templatePurchaseDialog?.enableBuyTemplate()

                        val templateSkuDetails = skuDetails.first()
                        val price = templateSkuDetails.price

                        templatePurchaseDialog?.updateTemplatePricing(price)
                    }
                }
            } catch (e: Exception) {
                quaremexApp.logger.w(e)
            }

            // try to fetch and use subscription info in dialog
            try {
                // The subscription item with the largest primaryPriceDivisor is chosen, and maxBy
                // gives null for an empty list, which skips pricing. Its Play price is divided by
                // that divisor and then formatted. For example, a price of 59.99 with divisor 12
                // gives about 4.999 before withErrorPrecision, and the result is shown after the
                // currency symbol.
                val rawPrice = QuaremexConfiguration.QuaremexSubscriptionItems.get(this@EditorActivity)
                val maxDiscountItem = SubscriptionItem.getItems(rawPrice).maxBy { it.pricing.primaryPriceDivisor }

                if (maxDiscountItem != null) {
                    val subscriptionSkuId = maxDiscountItem.skuId
                    if (subscriptionSkuId != null) {
                        val billingManager = quaremexApp.quaremexBilling.billingManager
                        val skuDetails = billingManager.querySkuDetails(BillingClient.SkuType.SUBS, listOf(subscriptionSkuId))
                        if (skuDetails.isNotEmpty()) {
                            val subscriptionSkuDetails = skuDetails.first()
                            val price = SubscriptionItem.getPrice(subscriptionSkuDetails)
                            val currencySymbol = price.currencySymbol
                            val pricePerMonth = (price.price / maxDiscountItem.pricing.primaryPriceDivisor).withErrorPrecision()
                            templatePurchaseDialog?.updateSubscriptionPricing("$currencySymbol$pricePerMonth")
                        }
                    }
                }
            } catch (e: Exception) {
                quaremexApp.logger.w(e)
            }
        }
    }

    /**
     * Logs the launch, queries the sku details before launching the flow, and suspends until the
     * flow returns a result, which goes to onBillingFlowResult. Any exception is logged as a
     * warning and reported as an unlock failure carrying the exception message.
     */
    private fun startPurchaseFlow(skuId: String) {
        viewModel.viewModelScope.launch {
            try {
                Analytics.Event.TemplatePurchaseUnlockBillingLaunch.apply {
                    addData("skuId", skuId)
                    // A missing uid is logged as an empty string.
                    addData("uid", quaremexApp.currentUid ?: "")
                    quaremexApp.analytics.log(this)
                }
                val billingManager = quaremexApp.quaremexBilling.billingManager
                billingManager.querySkuDetails(BillingClient.SkuType.INAPP, listOf(skuId))
                val result = billingManager.launchBillingFlow(this@EditorActivity, skuId)
                onBillingFlowResult(result)
            } catch (e: Exception) {
                quaremexApp.logger.w(e)
                Analytics.Event.TemplatePurchaseUnlockFailed.apply {
                    addData("type", "exception")
                    addData("message", e.message ?: "")
                    quaremexApp.analytics.log(this)
                }
            }
        }
    }

    /**
     * The result splits three ways: OK with at least one purchase starts verification,
     * USER_CANCELED shows a gentle snackbar, and every other code shows an error. Each branch
     * replaces the current snackbar and logs an analytics event with the response code.
     */
    private fun onBillingFlowResult(purchaseResult: BillingManager.PurchaseResult) {
        val templateId = mUnityPlayer!!.project.baseTemplateId
        if (purchaseResult.responseCode == BillingClient.BillingResponseCode.OK && !purchaseResult.purchases.isNullOrEmpty()) {
            snackBar?.dismiss()
            snackBar = Snackbar.make(findViewById(R.id.parent_view), "Verifying Purchase!", Snackbar.LENGTH_SHORT).apply { show() }
            // The template id captured before the flow is used, so the watermark check refers to
            // the template that was bought even if the project changes while verification runs.
            // The verification result arrives on an IO thread; the views are updated on the UI thread.
            viewModel.handlePurchases(purchaseResult.purchases, templateId) { success -> runOnUiThread {
                snackBar?.dismiss()
                val message = if (success) "Purchase successful" else "Error while verifying purchase"
                snackBar = Snackbar.make(findViewById(R.id.parent_view), message, Snackbar.LENGTH_SHORT).apply { show() }
                checkRemoveWatermarkFromUserModel(templateId)
            } }
            // The purchased event records the sku of the first purchase in the result.
            Analytics.Event.TemplatePurchaseUnlockPurchased.apply {
                addData("skuId", purchaseResult.purchases.first().sku)
                addData("uid", quaremexApp.currentUid ?: "")
                addData("billingResponseCode", purchaseResult.responseCode)
                quaremexApp.analytics.log(this)
            }
        } else if (purchaseResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            snackBar?.dismiss()
            snackBar = Snackbar.make(
                findViewById(R.id.parent_view),
                "We wish you complete this purchase soon!", Snackbar.LENGTH_SHORT
            ).apply { show() }

            Analytics.Event.TemplatePurchaseUnlockFailed.apply {
                addData("skuId", purchaseResult.purchases.first().sku)
                addData("uid", quaremexApp.currentUid ?: "")
                addData("templateId", templateId)
                addData("type", "billingResultError")
                addData("message", "User cancelled.")
                addData("billingResponseCode", purchaseResult.responseCode)
                quaremexApp.analytics.log(this)
            }

        } else {
            snackBar?.dismiss()
            snackBar = Snackbar.make(findViewById(R.id.parent_view), "Error making purchase.", Snackbar.LENGTH_SHORT).apply { show() }

            Analytics.Event.TemplatePurchaseUnlockFailed.apply {
                addData("skuId", purchaseResult.purchases.first().sku)
                addData("uid", quaremexApp.currentUid ?: "")
                addData("templateId", templateId)
                addData("type", "billingResultError")
                addData("billingResponseCode", purchaseResult.responseCode)
                quaremexApp.analytics.log(this)
            }
        }
    }

    /**
     * The intent is configured by OpenSubscriptionFragAction. Because Android returns no result
     * for a negative request code, this launch never reaches onActivityResult.
     */
    private fun openSubscriptionFrag(text: String?, actionButtonName: String?) {
        Intent(this, FragmentActivity::class.java).also { intent ->
            OpenSubscriptionFragAction(text, actionButtonName)(intent)
            startActivityForResult(intent, -1)
        }
    }

    /**
     * Unity sends the object type at index 0 and the component names at index 1. A None type is a
     * deselection and resets the editor. An empty name list leaves everything as it was, and a
     * non-empty list replaces the control buttons, hides the sheet and updates the done button.
     */
    private fun processComponentSelected(data: List<*>) {
        runOnUiThread {
            val type = data[0] as AnimationObjectType
            if (type == AnimationObjectType.None) {
                doneButtonClicked()
                return@runOnUiThread
            }
            @Suppress("UNCHECKED_CAST")
            val components = data[1] as List<String>

            if (components.isNotEmpty()) {
                isComponentSelected = true

                val controlItems = EditorControl.getEditorControlButtons(components)
                findViewById<EditorControlsView>(R.id.editor_control).updateControlItems(controlItems)
                findViewById<BottomSheetView>(R.id.bottom_sheet_view).hide()
                changeDoneButtonVisibility()
            }
        }
    }

    /**
     * On failure, the project falls back to the default template with an empty name, and the
     * dialog's OK leaves the editor through onBackPressed. The load error string is logged as the
     * event value.
     */
    private fun onProjectLoaded(loaded: String, exception: QuaremexException?) {
        if (loaded.contains("error")) {
            // if loading error then fall back to the default template
            mUnityPlayer?.project?.baseTemplate = TemplateNetworkModel.default()
            // set name empty
            mUnityPlayer?.project?.baseTemplate?.template?.name = ""

            AlertDialog.Builder(this, getAlertDialogTheme(this)).setTitle("Template not loaded")
                .setMessage("This template could not be loaded in this mode, please try another one.")
                .setNeutralButton("OK") { dialog, _ ->
                    dialog.dismiss()
                    onBackPressed()
                }
                .show()
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.VALUE, loaded)
            quaremexApp.logFirebaseEvents("template_load_error", bundle)

        } else {
            // On success, access to the base template decides the path. With access, the watermark
            // is removed and quality is 1080p at 30 fps with a premium load event; without access,
            // quality is 720p at 30 fps with the plain event.
            val currentUser = quaremexApp.user()
            if (hasAccessToTemplate()) {
                Connector.getInstance(mUnityPlayer!!).sendCommand(DVCommand.RemoveWatermark)
                Fps.Fps30_1080.apply(mUnityPlayer!!)
                currentlySelectedQuality = Fps.Fps30_1080
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.VALUE, mUnityPlayer!!.project.baseTemplate.template.name)
                quaremexApp.logFirebaseEvents("template_loaded_premium", bundle)
            } else {
                Fps.Fps30_720.apply(mUnityPlayer!!)
                currentlySelectedQuality = Fps.Fps30_720
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.VALUE, mUnityPlayer!!.project.baseTemplate.template.name)
                quaremexApp.logFirebaseEvents("template_loaded", bundle)
            }
            // A template view is logged only when a user with an id is present.
            currentUser?.id?.let { mUnityPlayer!!.project.logTemplateViewed(it, TemplateViewedCallback(viewModel)) }

            // The first-time flag is cleared as soon as it is read, so the walkthrough opens once
            // even if the user leaves it halfway.
            runOnUiThread {
                // show editor control view
                findViewById<EditorControlsView>(R.id.editor_control).show()
                val isFirstTime = UserPreference.IsFirstTimeWalkthrough.getValue(this, true) as Boolean
                UserPreference.IsFirstTimeWalkthrough.setValue(this, false)
                if (isFirstTime) {
                    findViewById<ConstraintLayout>(R.id.walkthrough_layout).visibility = View.VISIBLE
                    initWalkthrough()
                }
            }

            // The preview command goes to Unity 500 ms after the load, posted on the main-thread
            // handler.
            handler.postDelayed({
                Connector.getInstance(mUnityPlayer!!).sendCommand(DVCommand.PreviewTemplate)
            }, 500)
        }
    }

    /**
     * The toolbar up arrow goes through onBackPressed, so it gets the same save and discard logic
     * as the back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Any exception while reading the user or its access, or a null user, yields false. The
     * default argument is evaluated before the try, so calling it without an id needs an existing
     * player.
     */
    private fun hasAccessToTemplate(templateId: String = mUnityPlayer!!.project.baseTemplateId): Boolean {
        return try {
            val user = quaremexApp.user()
            user?.hasAccess(templateId) ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Open fragment activity
     */
    private fun openFragmentActivity() {
        val intent = Intent(this, FragmentActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("fragment_open_source", "editor")
        intent.putExtra("default_fragment", if (editorOpenedFrom == TAG_SCREEN) R.id.tagTemplateFragment else R.id.feedFragment)
        startActivityForResult(intent, -1)
    }

    /**
     * With controls in their default state, an unsaved project prompts Save, Cancel or Delete, and
     * a saved project leaves directly. Otherwise the press only ends the current edit, so the
     * first back exits the editing mode and a second back leaves. Delete saves the template JSON
     * before archiving the project.
     */
    override fun onBackPressed() {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "back_button_clicked")
        quaremexApp.logFirebaseEvents(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        if (findViewById<EditorControlsView>(R.id.editor_control).isDefaultState()) {
            // check if template is already saved
            if (!mUnityPlayer!!.project.isAlreadySaved()) {
                AlertDialog.Builder(this, getAlertDialogTheme(this))
                    .setTitle(QuaremexConfiguration.getString(R.string.save_changes, this))
                    .setMessage(QuaremexConfiguration.getString(R.string.save_changes_message, this))
                    .setPositiveButton(QuaremexConfiguration.getString(R.string.save, this), SaveChangesListener(this))
                    .setNeutralButton(QuaremexConfiguration.getString(R.string.cancel, this), CancelListener)
                    .setNegativeButton(QuaremexConfiguration.getString(R.string.delete, this)) { dialog, _ ->
                        mUnityPlayer!!.saveTemplateJson()
                        mUnityPlayer!!.project.archive()
                        dialog.dismiss()
                        customBackPress()
                    }
                    .show()
            } else customBackPress()
        } else {
            doneButtonClicked()
        }
    }

    /**
     * Resets the editor and unloads the project. It then opens FragmentActivity only for
     * MAIN_SCREEN or TAG_SCREEN origins, with the intent passed to CustomBackPressAction, and uses
     * request code -1 so no result comes back.
     */
    internal fun customBackPress() {
        doneButtonClicked()
        mUnityPlayer!!.unloadProject()
        if (editorOpenedFrom == MAIN_SCREEN || editorOpenedFrom == TAG_SCREEN) {
            Intent(this, FragmentActivity::class.java).also { intent ->
                CustomBackPressAction(intent)
                startActivityForResult(intent, -1)
            }
        }
    }

    /**
     * The JSON is saved before super.onStop each time the activity stops. The safe call skips the
     * save when there is no player.
     */
    override fun onStop() {
        mUnityPlayer?.saveTemplateJson()
        super.onStop()
    }

    /**
     * The callback gets the template model or null. The old project is unloaded and the container
     * shows the new template's "720" image while loading. Null finishes the activity, and a model
     * is initialised only when a user exists; with no user, nothing further happens.
     */
    private fun loadTemplate(templateId: String) {
        viewModel.loadTemplate(templateId) {
            // unload previous project
            mUnityPlayer!!.unloadProject()

            // update image while loading project
            findViewById<UnityContainer>(R.id.unityContainer).hide()
            findViewById<UnityContainer>(R.id.unityContainer).updateCurrentProjectPreviewImage(it?.template?.getImageAt("720"))

            // initialize project with template
            if (it != null) {
                quaremexApp.user()?.let { user ->
                    initProject(it, user)
                }
            } else finish()
        }
    }

    /**
     * The intent extra wins, then the last loaded id from preferences, then an empty string. A
     * blank result makes onResume skip loading.
     */
    private fun getTemplateIdFromIntent(): String {
        return intent.getStringExtra(INTENT_TEMPLATE) ?: UserPreference.LastLoadedTemplateId.getValue(this, "") as String
    }

    /**
     * The intent is read on every resume. A missing player ends the activity before any !! use. A
     * new template triggers a reset and a load, and the state listener is registered after the
     * chosen delay.
     */
    override fun onResume() {
        super.onResume()

        // check from which screen editor activity was opened, default to MAIN_SCREEN
        editorOpenedFrom = intent.getIntExtra(ORIG_SCREEN, MAIN_SCREEN)

        // get template id
        val templateIdFromIntent = getTemplateIdFromIntent()

        // Everything below relies on the player existing, so the activity finishes without one.
        if (mUnityPlayer == null) {
            finish()
            return
        }

        var delay: Long = 0

        // check if a new template has to be loaded
        if (templateIdFromIntent.isNotBlank() && mUnityPlayer!!.project.shouldLoadNewTemplate(templateIdFromIntent)) {
            // With a template load under way, listener registration waits 1000 ms. Otherwise the
            // delay stays 0, but registration is still posted rather than run inline.
            delay = 1000 // add 1 sec wait

            // reset editor controls bar to default state
            doneButtonClicked()

            // load new template
            loadTemplate(templateIdFromIntent)
        }

        // The listener is registered under DLUNITY_STATE_CALLBACK_ID, which is the same id onPause
        // uses to remove it; onPause also drops this post, by its token, while it still waits.
        HandlerCompat.postDelayed(handler, {
            // add on state change listener
            mUnityPlayer!!.addOnStateChangeListener(dynamicViewCallback)
        }, dynamicViewCallback, delay)
    }

    /**
     * The same instance serves as the listener added in onResume and as the handler token that
     * onPause uses to drop a pending registration.
     */
    private var dynamicViewCallback: DynamicViewCallback =
        DynamicViewCallback(
            DLUNITY_STATE_CALLBACK_ID,
            DynamicViewCallbackListener(this)
        )

    /**
     * Update remove watermark button text and colors depending upon [TemplateNetworkModel.isPaid] property
     */
    internal fun updateRemoveWatermarkBtn(loadedTemplate: TemplateNetworkModel) {
        // Paid templates get the golden buy-template look and free ones the remove-watermark look.
        // All three values are resource ids that are resolved below.
        val (bgColor, textColor, templateText) = if (loadedTemplate.isPaid) {
            Triple(R.color.cta_yellow, R.color.cta_golden_text, R.string.buy_template)
        } else {
            Triple(R.color.purple_haze, R.color.white, R.string.remove_watermark)
        }
        findViewById<TextView>(R.id.remove_watermark_btn_text).text = getString(templateText)
        findViewById<TextView>(R.id.remove_watermark_btn_text).setTextColor(ContextCompat.getColor(this, textColor))
        findViewById<CardView>(R.id.remove_watermark_btn).setCardBackgroundColor(ContextCompat.getColor(this, bgColor))
    }

    /**
     * Method to check if templateModel needs to be purchased
     */
    internal fun showPremiumTemplateDialog(templateId: String) {
        // The dialog appears only when the base template is paid and the user lacks access to the
        // given id. Buy Now goes through showPremium, and Edit Anyway uses EditAnywayListener.
        if (mUnityPlayer!!.project.baseTemplate.isPaid && !hasAccessToTemplate(templateId)) {
            AlertDialog.Builder(this, getAlertDialogTheme(this))
                .setTitle("Premium template")
                .setMessage("This is a premium only template, you'll need an active Quaremex subscription to share.")
                .setPositiveButton("Buy Now") { dialog, _ ->
                    showPremium(getString(R.string.thank_you_support), "on_start_premium_dialog")
                    dialog.dismiss()
                }
                .setNegativeButton("Edit Anyway", EditAnywayListener)
                .show()
        }
    }

    /**
     * If the text list exists and has an adapter, that adapter is cast to ExoPlayerAdapter and its
     * video is paused. Both the pending registration post and an already-added listener are
     * removed, because onPause can come before or after the delayed post runs.
     */
    override fun onPause() {
        super.onPause()

        // pause video playback
        (findViewById<RecyclerView>(R.id.addTextRv)?.adapter as ExoPlayerAdapter?)?.pauseVideoPlayback(false)

        // remove on state change listener
        handler.removeCallbacksAndMessages(dynamicViewCallback)
        mUnityPlayer?.removeOnStateChangeLister(DLUNITY_STATE_CALLBACK_ID)
    }

    /**
     * Applies the same access check as the user observer, but does not touch the purchase dialog.
     */
    internal fun checkRemoveWatermarkFromUserModel(templateId: String = mUnityPlayer!!.project.baseTemplateId) {
        if (hasAccessToTemplate(templateId)) {
            Connector.getInstance(mUnityPlayer!!).sendCommand(DVCommand.RemoveWatermark)
            findViewById<CardView>(R.id.remove_watermark_btn).gone()
        } else {
            findViewById<CardView>(R.id.remove_watermark_btn).visible()
        }
    }

    /**
     * The done button is hidden only when the controls are in their default state and the sheet is
     * not visible. For example, default controls with the sheet open still show it.
     */
    private fun changeDoneButtonVisibility() {
        if (findViewById<EditorControlsView>(R.id.editor_control).isDefaultState() &&
            !findViewById<BottomSheetView>(R.id.bottom_sheet_view).isVisible
        ) {
            findViewById<CardView>(R.id.done_btn).gone()
        } else {
            findViewById<CardView>(R.id.done_btn).visible()
        }
    }

    /**
     * Dismissing the snackbar and dialog here, before super.onDestroy, means neither window
     * outlives the activity.
     */
    override fun onDestroy() {
        snackBar?.dismiss()
        snackBar = null
        templatePurchaseDialog?.dismiss()
        templatePurchaseDialog = null
        super.onDestroy()
    }

    /**
     * The gallery and camera cases match GallerySheet's request codes, while audio uses this
     * class's SELECT_AUDIO. Results with other codes, or without RESULT_OK, are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // images picked from the gallery (multiple selection)
            requestCode == GallerySheet.SELECT_PICTURES && resultCode == RESULT_OK && data != null -> {
                // For a multiple selection, each uri is saved into the project as jpeg and blank
                // results are dropped. The saved paths are joined with ";" (two files give "a;b")
                // and set as one MultipleImage property.
                if (data.clipData != null) {
                    val mClipData = data.clipData!!
                    val cnt = mClipData.itemCount
                    val items = ArrayList<String>()
                    for (i in 0 until cnt) {
                        val uri = data.clipData!!.getItemAt(i).uri
                        val saveFile = mUnityPlayer!!.project.saveFile(this@EditorActivity, uri, "jpeg")
                        if (!saveFile.isNullOrBlank())
                            items.add(saveFile)
                    }
                    Connector.getInstance(mUnityPlayer!!)
                        .setProperty(DVProperty.MultipleImage, items.joinToString(";"))
                    findViewById<BottomSheetView>(R.id.bottom_sheet_view).hide()
                } else if (data.data != null) {
                    val uri = data.data!!

                    val saveFile = mUnityPlayer!!.project.saveFile(this@EditorActivity, uri, "jpeg")

                    if (!saveFile.isNullOrBlank()) {
                        val extension = getFileExtension(this, uri)
                        val fileType = extension?.toLowerCase()

                        when (fileType) {
                            "mp4" -> {  // show trimmer for the selected video
                                inflateLayout(R.layout.video_trimmer, VideoTrimmerInit(this, saveFile, extension))

                            }
                            else -> {   // otherwise use the saved file directly as image
                                Connector.getInstance(mUnityPlayer!!).setProperty(DVProperty.Image, saveFile)
                                findViewById<BottomSheetView>(R.id.bottom_sheet_view).hide()

                            }
                        }
                    }
                }
            }

            // picture taken with the camera
            requestCode == GallerySheet.SELECT_CAMERA && resultCode == RESULT_OK -> {
                // Camera results do not check data. The response is handled only when a player
                // exists, but the sheet is hidden in either case.
                mUnityPlayer?.let {
                    GallerySheet.handleCameraResponse(this, it)
                }

                findViewById<BottomSheetView>(R.id.bottom_sheet_view).hide()
            }
            // The audio is saved as mp3, with false as the fourth argument, and set only when the
            // save returns a non-blank path. The toast appears only when the result carries no
            // uri.
            requestCode == SELECT_AUDIO && resultCode == RESULT_OK && data != null -> {
                data.data?.let { audioUri ->
                    // save the selected audio into the project
                    val saveFile = mUnityPlayer!!.project.saveFile(this@EditorActivity, audioUri, "mp3", false)
                    if (!saveFile.isNullOrBlank())
                        // send dv command to set audio
                        Connector.getInstance(mUnityPlayer!!).setProperty(DVProperty.Audio, saveFile)
                } ?: Toast.makeText(this, "Cannot add audio file: File not found", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * These accessors give the editor views the activity's connector, app, views, player and
     * view-model scope. connector() and unityPlayer() use !! on the player.
     */
    override fun connector() = Connector.getInstance(mUnityPlayer!!)

    override fun quaremexApp(): QuaremexApp {
        return quaremexApp
    }

    /**
     * Any snackbar already showing is replaced by the new one.
     */
    override fun showSnackBar(message: String) {
        snackBar = dismissAndShowSnackbar(snackBar, findViewById(R.id.parent_view), message)
    }

    /**
     * With no component selected, the background is selected in Unity first. The chooser offers
     * GET_CONTENT as its main intent and MediaStore's pick as an extra option, both limited to
     * audio, and the result returns as SELECT_AUDIO.
     */
    override fun browseAudio() {
        if (!isComponentSelected) Connector.getInstance(mUnityPlayer!!).sendCommand(DVCommand.SelectBackground)

        val getIntent = Intent(Intent.ACTION_GET_CONTENT)
        getIntent.type = "audio/*"

        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        pickIntent.type = "audio/*"

        val chooserIntent = Intent.createChooser(getIntent, "Select Audio file")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))

        startActivityForResult(chooserIntent, SELECT_AUDIO)
    }

    /**
     * All requested permissions are asked for together: onSuccess runs when they are granted and
     * onError when any are declined.
     */
    override fun askPermissions(permissions: List<String>, onSuccess: () -> Unit, onError: () -> Unit) {
        askPermission(*permissions.toTypedArray()) {
            onSuccess()
        }.onDeclined {
            onError()
        }
    }

    /**
     * Project setup runs in the view model's scope, and its outcome goes to InitProjectCallback,
     * built with this activity and the template.
     */
    override fun initProject(templateModel: TemplateNetworkModel, user: User) {
        mUnityPlayer!!.initProjectWithTemplate(
            templateModel,
            user,
            viewModel.viewModelScope,
            InitProjectCallback(this, templateModel)
        )
    }

    override fun bottomSheetView(): BottomSheetView {
        return findViewById(R.id.bottom_sheet_view)
    }
    override fun editorControlsView(): EditorControlsView {
        return findViewById(R.id.editor_control)
    }
    override fun unityContainer(): UnityContainer {
        return findViewById(R.id.unityContainer)
    }
    override fun unityPlayer(): DLUnityView {
        return mUnityPlayer!!
    }
    override fun activity(): AppCompatActivity {
        return this
    }
    override fun coroutineScope(): CoroutineScope {
        return viewModel.viewModelScope
    }
    override fun onTemplateLiked(model: TemplateNetworkModel) = viewModel.templateLiked(model)
    /**
     * The sub-template JSON is fetched only when the template has a jsonId, and its result reaches
     * the subTemplateJson observer from onCreate. The view is recorded in either case.
     */
    override fun loadSubTemplate(template: Template) {
        template.jsonId?.let { viewModel.getSubTemplateJson(it) }
        viewModel.templateViewed(template.id)
    }
    override fun getSubTemplates() = viewModel.getSubTemplates()

    /**
     * The editor is reset first. Logged-out users get the login dialog and stop there. Otherwise
     * the sku variant name from configuration selects the template's sku, which may be null, and a
     * null sku means the dialog cannot start a template purchase.
     */
    override fun showPremium(text: String?, actionButtonName: String) {
        // reset editor state before showing premium dialog
        doneButtonClicked()

        if (!quaremexApp.isLoggedIn()) {
            showLoginDialog(this, this)
            return
        }

        val skuId = QuaremexConfiguration.getString(R.string.template_sku_variant, this)
        val sku = mUnityPlayer!!.project.baseTemplate.getSku(skuId)
        showTemplatePurchaseDialog(text, actionButtonName, sku)
    }
}
