/*
 * Runs the subscription screen: it lists subscription plans in a snapping carousel, shows a
 * looping benefits carousel, takes promo codes, opens influencer and business dialogs and starts
 * the Play Billing subscription purchase. onViewCreated reads the navigation source first.
 * onActivityCreated then builds the plan items and SKU ids from configuration, sets up both
 * carousels and the observers, and queries SKU details so prices can be filled in later. A plan
 * tap records its SKU and passes through visibility, login and premium checks before the billing
 * flow starts. Purchase results, login results and view-model errors come back through
 * onSubscriptionPurchase, onActivityResult and errorLiveData.
 */
package app.quaremex.androidbase1.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.content.Intent

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper

import app.quaremex.androidbase1.FragmentHolderActivity
import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseAdapter
import app.quaremex.androidbase1.adapters.CyclicAdapter
import app.quaremex.androidbase1.models.BenefitItem
import app.quaremex.androidbase1.models.BenefitViewHolder
import app.quaremex.androidbase1.models.SubscriptionItem
import app.quaremex.androidbase1.models.SubscriptionItemViewHolder
import app.quaremex.androidbase1.utils.CenterZoomLayoutManager
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.OnSnapPositionChangeListener
import app.quaremex.androidbase1.utils.analytics.Analytics
import app.quaremex.androidbase1.utils.billing.BillingManager
import app.quaremex.androidbase1.utils.dialog.rating.RatingDialogController
import app.quaremex.androidbase1.utils.dialog.influencer.BusinessApiDialog
import app.quaremex.androidbase1.utils.dialog.influencer.BusinessTemplatesDialog
import app.quaremex.androidbase1.utils.dialog.influencer.InfluencerDialog
import app.quaremex.androidbase1.utils.attachSnapHelperWithListener
import app.quaremex.androidbase1.utils.dismissAndShowSnackbar
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.visible
import app.quaremex.androidbase1.utils.hideKeyboard
import app.quaremex.androidbase1.utils.getAlertDialogTheme
import app.quaremex.androidbase1.viewmodels.FragmentActivityViewModel
import app.quaremex.androidbase1.viewmodels.ViewModelFactory

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.android.synthetic.main.fragment_subscription.*
import kotlinx.android.synthetic.main.fragment_subscription.view.*
import kotlinx.coroutines.launch

import timber.log.Timber

class SubscriptionFragment : androidx.fragment.app.Fragment() {

    /**
     * Stays false until the user applies a promo or starts the billing flow. The error observer
     * shows messages only when it is true, so errors the user did not trigger stay silent.
     */
    private var shouldShowSubscriptionError = false
    /**
     * Holds the snackbar currently on screen, so the next message can dismiss it and onDestroyView
     * can drop it.
     */
    var snackBar: Snackbar? = null
    private lateinit var viewModel: FragmentActivityViewModel
    /**
     * Set in onActivityCreated from configuration and later updated in place with live SKU details
     * by updatePaymentUI.
     */
    private lateinit var subscriptionItems: List<SubscriptionItem>
    private lateinit var subscriptionAdapter: BaseAdapter<SubscriptionItem, SubscriptionItemViewHolder>
    private lateinit var quaremexApp: QuaremexApp
    /**
     * The same list object is handed to the features adapter in createFeaturesAdapter.
     */
    private val benefitItems = mutableListOf<BenefitItem>()
    /**
     * Holds the SKU that launchSubscriptionFlow buys. It starts as the first configured SKU and is
     * overwritten whenever a plan card is tapped.
     */
    var defaultSelectedSubscriptionSku: String = ""
    /**
     * Set by showLoginDialog. onActivityResult starts the billing flow after a successful login
     * only when this is true, so a login asked for by the promo path does not start a purchase.
     */
    private var isLoginInitiatedFromSubscription = false
    /**
     * Remains "none" unless navigation arguments supply a value. It is sent with the purchase
     * analytics event, together with sourceAction.
     */
    private var source: String = "none"
    private var sourceAction: String = "none"

    companion object {
        const val TAG = "SubscriptionFragment"
        /**
         * Request code handed to the login screen and matched in onActivityResult to recognise its
         * result.
         */
        const val LOGIN_CODE = 12123
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_subscription, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.quaremexApp = requireActivity().application as QuaremexApp
        // The view model is scoped to the activity, not the fragment, so its state and
        // viewModelScope outlive this fragment's view.
        viewModel = ViewModelProviders
            .of(
                this.requireActivity(),
                ViewModelFactory(this.quaremexApp)
            )
            .get(FragmentActivityViewModel::class.java)
        context?.let {
            // For example, plans configured with SKUs a and b give skuList [a, b], and a becomes
            // the default purchase. With no plans the default falls back to the empty string.
            subscriptionItems = SubscriptionItem.getItems(QuaremexConfiguration.QuaremexSubscriptionItems.get(it))
            skuList = SubscriptionItem.getSkuIds(subscriptionItems)
            defaultSelectedSubscriptionSku = skuList.getOrNull(0) ?: ""

            Glide.with(it)
                .load(R.drawable.subscription_hero)
                .apply(RequestOptions().centerInside())
                .into(this.requireView().subscription_hero)
            Glide.with(it)
                .load(R.drawable.ic_arrow_left_dark)
                .apply(RequestOptions().centerInside())
                .into(this.requireView().back_btn)
            Glide.with(it)
                .load(R.drawable.influencer_bg)
                .apply(RequestOptions().centerInside())
                .into(this.requireView().influencer_image)

            Glide.with(it)
                .load(R.drawable.ic_promo_code)
                .apply(RequestOptions().centerInside())
                .into(this.requireView().iv_promo)

            Glide.with(it)
                .load(R.drawable.business_man)
                .apply(RequestOptions().centerInside())
                .into(this.requireView().iv_business_man)

            Glide.with(it)
                .load(R.drawable.business_template_bg)
                .apply(RequestOptions().centerInside())
                .into(this.requireView().business_template_card_bg)

            Glide.with(it)
                .load(R.drawable.refer_subs_card)
                .apply(RequestOptions().centerInside())
                .into(this.requireView().iv_referral_card_blue)
        }
        // Must run after subscriptionItems is assigned above, because initNewSubscriptionItemUi
        // reads that lateinit list.
        initUi()

        benefitItems.addAll(
            listOf(
                BenefitItem(
                    R.drawable.ic_benefit_unlock,
                    R.string.unlock_pro_templates,
                    R.color.yellow_orange
                ),
                BenefitItem(
                    R.drawable.ic_benefit_remove_watermark,
                    R.string.benefit_remove_watermark,
                    R.color.subscription_monthly_color
                ),
                BenefitItem(
                    R.drawable.ic_benefit_animation,
                    R.string.more_coming_soon,
                    R.color.orange_red
                ),
            )
        )

        // Clips the image drawing to the view's outline so it follows the card's background shape.
        requireView().influencer_image.clipToOutline = true

        // Logs a select_content event before opening the dialog. The dialog's callback replaces
        // any current snackbar with the success message.
        this.requireView().subscription_influencer.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"apply_influencer_clicked")
            quaremexApp.logFirebaseEvents(FirebaseAnalytics.Event.SELECT_CONTENT,bundle)
            context?.let {
                InfluencerDialog(it, quaremexApp) {
                    snackBar = dismissAndShowSnackbar(
                        snackBar,
                        this.parent_view,
                        QuaremexConfiguration.getString(R.string.influencer_lead_success, it)
                    )
                }.show()
            }
        }

        this.requireView().refer_card_blue.setOnClickListener {
            this.findNavController().navigate(R.id.referralFragment)
        }

        // Pressing Done on the keyboard takes the same path as the apply button. Returning true
        // consumes Done, and any other action returns false so it keeps its default handling.
        this.requireView().promo_code.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                applyPromo()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        this.requireView().promo_apply_btn.setOnClickListener {
            applyPromo()
        }

        // Business API card: same pattern as the influencer card, showing the shared lead-success
        // message when the dialog reports back.
        this.requireView().ll_business_card.setOnClickListener {
            context?.let {
                BusinessApiDialog(it, quaremexApp) {
                    snackBar = dismissAndShowSnackbar(
                        snackBar,
                        this.parent_view,
                        QuaremexConfiguration.getString(R.string.influencer_lead_success, it)
                    )
                }.show()
            }
        }

        requireView().business_template_card_bg.clipToOutline = true
        this.requireView().business_template_card.setOnClickListener {
            context?.let {
                BusinessTemplatesDialog(it, quaremexApp) {
                    snackBar = dismissAndShowSnackbar(
                        snackBar,
                        this.parent_view,
                        QuaremexConfiguration.getString(R.string.influencer_lead_success, it)
                    )
                }.show()
            }
        }

        // onBackPressed returns Unit, so the elvis branch navigates to the feed only when there is
        // no activity.
        this.requireView().back_button.setOnClickListener {
            activity?.onBackPressed()
                ?:findNavController().navigate(R.id.feedFragment)
        }

        // A non-null error is consumed only while the fragment is visible: it is shown if the user
        // triggered an action, then cleared by posting null so LiveData does not replay it. While
        // the fragment is hidden the error is kept for a later visible observation.
        this.viewModel.errorLiveData.observe(this.viewLifecycleOwner, Observer { it ->
            it?.let {
                if (isVisible) {
                    if (shouldShowSubscriptionError) {
                        Snackbar.make(parent_view, it, Snackbar.LENGTH_SHORT).show()
                    }
                    viewModel.errorLiveData.postValue(null)
                }
            }
        })

        // LiveData delivers its current value on observe. A user who is already premium therefore
        // gets the plan list hidden, the premium snackbar and the rating dialog as soon as the
        // screen opens. Non-premium users see the plan list again with the upgrade text.
        this.quaremexApp.userLiveData.observe(this.viewLifecycleOwner, Observer {
            if (it?.isPremium == true) {
                layout_subscription_items_new.gone()
                tv_upgrade_message.text = QuaremexConfiguration.getString(R.string.enjoy_quaremex_pro, tv_upgrade_message.context)
                promo_code.setText("")
                Snackbar.make(
                    parent_view,
                    QuaremexConfiguration.getString(R.string.you_are_premium_user, parent_view.context),
                    Snackbar.LENGTH_SHORT
                ).show()
                context?.let { RatingDialogController.create(it, quaremexApp).show() }
            } else {
                layout_subscription_items_new.visible()
                tv_upgrade_message.text = QuaremexConfiguration.getString(R.string.upgrade_to_pro, tv_upgrade_message.context)
            }
        })
        quaremexApp.analytics.log(Analytics.Event.SubscriptionFragment)
        // Called last, after both carousels exist, so updatePaymentUI finds subscriptionAdapter
        // initialised.
        loadSubscription(skuList)
    }

    /**
     * Runs in the view model's scope, which can outlive this view. updatePaymentUI therefore
     * rechecks visibility and initialisation itself. On any exception the failure is only logged,
     * and the plans keep their configured values.
     */
    private fun loadSubscription(skuList: List<String>) {
        viewModel.viewModelScope.launch {
            try {
                val result = quaremexApp.quaremexBilling.billingManager.querySkuDetails(
                    BillingClient.SkuType.SUBS,
                    skuList
                )
                updatePaymentUI(result)
            } catch (e: Exception) {
                Timber.w(e)
            }
        }
    }

    /**
     * Filled in onActivityCreated from subscriptionItems and empty before that.
     */
    private var skuList: List<String> = emptyList()

    /**
     * The keyboard is hidden first on every path. A logged-out user gets the login dialog with
     * false, so logging in does not go on to a purchase. An empty code or a hidden fragment does
     * nothing. Otherwise the error flag is raised so the view model's promo result can reach the
     * snackbar.
     */
    private fun applyPromo() {
        hideKeyboard(this.requireView().promo_code)
        if (!quaremexApp.isLoggedIn()) {
            showLoginDialog(false)
            return
        }
        val promo = this.requireView().promo_code.text.toString()
        if (promo.isNotEmpty() && isVisible) {
            Snackbar.make(
                parent_view,
                QuaremexConfiguration.getString(R.string.checking_promo_code, parent_view.context),
                Snackbar.LENGTH_SHORT
            ).show()
            shouldShowSubscriptionError = true
            viewModel.applyPromo(promo)
        }
    }

    /**
     * Each purchase is recorded as premium with its token and SKU. Only purchases not yet
     * acknowledged are acknowledged, with a missing developer payload passed as an empty string. A
     * null list does nothing.
     */
    private fun handlePurchases(purchaseOrder: List<Purchase>?) {
        purchaseOrder?.let { purchases ->
            for (purchase in purchases) {
                val token = purchase.purchaseToken
                val sku = purchase.sku
                viewModel.setPremium(token, sku)
                if (!purchase.isAcknowledged) {
                    this.quaremexApp.quaremexBilling.acknowledgePurchase(
                        purchase.developerPayload ?: "", token
                    )
                }
            }
        }
    }

    /**
     * The click is logged even when the screen is hidden. The checks then run in order:
     * visibility, login, premium, billing. Only a logged-in, non-premium user on a visible screen
     * reaches launchSubscriptionFlow.
     */
    fun onSubscriptionClicked() {
        quaremexApp.analytics.log(Analytics.Event.SubscriptionItemClicked)
        if (!this.isVisible) {
            return
        }
        if (!quaremexApp.isLoggedIn()) {
            showLoginDialog()
            quaremexApp.analytics.log(Analytics.Event.SubscriptionLoginDialogShown)
            return
        }
        if (quaremexApp.isPremiumMode()) {
            this.snackBar = dismissAndShowSnackbar(
                this.snackBar,
                this.parent_view,
                QuaremexConfiguration.getString(R.string.you_are_premium_user, this.parent_view.context)
            )
            quaremexApp.analytics.log(Analytics.Event.SubscriptionAlreadyPremium)
        } else {
            launchSubscriptionFlow()
        }
    }

    /**
     * onViewCreated runs before onActivityCreated, so source and sourceAction are set before any
     * purchase can be logged. Without arguments both stay "none".
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            with(SubscriptionFragmentArgs.fromBundle(it)) {
                this@SubscriptionFragment.source = source
                this@SubscriptionFragment.sourceAction = sourceAction
            }
        }
    }

    /**
     * The flag records why login was asked for, before the dialog is shown. The login screen's
     * result comes back to onActivityResult under LOGIN_CODE.
     */
    private fun showLoginDialog(showSubscriptionPopup: Boolean = true) {
        this.isLoginInitiatedFromSubscription = showSubscriptionPopup
        context?.let { ctx ->

            AlertDialog.Builder(
                ctx,
                getAlertDialogTheme(ctx)
            )
                .setTitle("Login Required!")
                .setMessage("To save your subscription across devices and uninterrupted premium access.")
                .setOnCancelListener {
                    quaremexApp.analytics.log(Analytics.Event.SubscriptionLoginDialogCancel)
                    it.dismiss()
                }
                .setPositiveButton(
                    "Login Now"
                ) { dialog, _ ->
                    quaremexApp.analytics.log(Analytics.Event.SubscriptionLoginDialogAccept)
                    dialog.cancel()
                    FragmentHolderActivity.withLoginFragment(
                        LOGIN_CODE,
                        fragment = this@SubscriptionFragment
                    )
                }
                .setCancelable(true)
                .show()
        }
    }

    /**
     * The purchased SKU is logged as item_id, and the error flag is raised even when there is no
     * activity and nothing is launched. The billing result is handed to onSubscriptionPurchase,
     * and exceptions are only logged.
     */
    private fun launchSubscriptionFlow() {
        quaremexApp.analytics.log(
            Analytics.Event.SubscriptionLaunchedBillingFlow.addData(
                "item_id",
                defaultSelectedSubscriptionSku
            )
        )
        shouldShowSubscriptionError = true
        val activity = this.activity

        activity?.let {
            viewModel.viewModelScope.launch {
                try {
                    val result =
                        this@SubscriptionFragment.quaremexApp.quaremexBilling.billingManager.launchBillingFlow(
                            it,
                            defaultSelectedSubscriptionSku
                        )
                    onSubscriptionPurchase(result)
                } catch (e: Exception) {
                    Timber.w(e)
                }
            }
        }
    }

    /**
     * Three outcomes. OK with at least one purchase counts as success. USER_CANCELED gets a gentle
     * message. Anything else gets the error message, including OK with a null or empty purchase
     * list. Only the snackbars depend on visibility: analytics and handlePurchases run even if the
     * user has left the screen.
     */
    internal fun onSubscriptionPurchase(purchaseResult: BillingManager.PurchaseResult) {
        val purchases = purchaseResult.purchases

        if (purchaseResult.responseCode ==
            BillingClient.BillingResponseCode.OK && purchases != null && purchases.isNotEmpty()
        ) {
            if (isVisible) {
                this.snackBar?.dismiss()
                this.snackBar =
                    Snackbar.make(this.parent_view, "Verifying Purchase!", Snackbar.LENGTH_SHORT)
                this.snackBar?.show()
            }
            quaremexApp.analytics.log(
                Analytics.Event.SubscriptionPurchased
                    .addData("source", source)
                    .addData("sourceAction", sourceAction)
            )
            this.handlePurchases(purchases)
        } else if (purchaseResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (isVisible) {
                this.snackBar?.dismiss()
                this.snackBar = Snackbar.make(
                    this.parent_view,
                    "We wish you complete this purchase soon!",
                    Snackbar.LENGTH_SHORT
                )
                this.snackBar?.show()
            }
        } else {
            if (isVisible) {
                this.snackBar?.dismiss()
                this.snackBar =
                    Snackbar.make(this.parent_view, "Error making purchase.", Snackbar.LENGTH_SHORT)
                this.snackBar?.show()
            }
        }
    }

    /**
     * Returns early for an empty result, a hidden fragment, or adapters not yet built. Each detail
     * is matched to plans by SKU id, and plans without a matching detail keep their configured
     * values. The adapter then receives the same, now updated, list.
     */
    private fun updatePaymentUI(skuDetails: List<SkuDetails>) {
        if (skuDetails.isEmpty() || !isVisible) {
            return
        }

        if (!::subscriptionItems.isInitialized || !::subscriptionAdapter.isInitialized) {
            return
        }

        skuDetails.forEach { detail ->
            subscriptionItems.forEach { item ->
                if (item.skuId == detail.sku) {
                    item.updateModel(detail)
                }
            }
        }

        subscriptionAdapter.setData(subscriptionItems)
    }

    /**
     * Benefit taps are ignored, because the view holder listener is a no-op.
     */
    private fun createFeaturesAdapter(): BaseAdapter<BenefitItem, BenefitViewHolder> {
        return BaseAdapter(
            context = requireContext(),
            items = benefitItems,
            false,
            factory = { parent, _ ->
                BenefitViewHolder.newInstance(
                    context = requireContext(),
                    parent = parent,
                    layout = R.layout.item_subscription_feature,
                    listener = { _, _ -> }
                )
            }
        )
    }

    private fun initUi() {
        initNewSubscriptionItemUi()
        initNewSubscriptionFeatureUi()
    }

    /**
     * The benefits adapter is wrapped in CyclicAdapter so the carousel can loop, with a
     * centre-zoom horizontal layout.
     */
    private fun initNewSubscriptionFeatureUi() {
        layout_subscription_features_new.visible()

        rv_subscription_features.apply {
            val adapter = createFeaturesAdapter()
            val cyclicAdapter = CyclicAdapter(adapter)

            this.adapter = cyclicAdapter
            setLayoutManager(
                CenterZoomLayoutManager(
                    requireContext(),
                    LinearLayoutManager.HORIZONTAL,
                    false,
                    0.5f,
                    1.5f
                )
            )

            attachSnapHelperWithListener(
                snapHelper = LinearSnapHelper(),
                onSnapPositionChangeListener = object : OnSnapPositionChangeListener {
                    // Restores the previously snapped card, skipped when lastPosition is -1
                    // because there is none yet, then highlights the newly snapped one. The
                    // RecyclerView is looked up null-safely on each call.
                    override fun onSnapPositionChange(position: Int, lastPosition: Int) {
                        if (lastPosition != -1) {
                            rv_subscription_features?.let { rv ->
                                BenefitViewHolder.updateViewHolder(
                                    rv, lastPosition, shouldResetToOriginal = true
                                )
                            }
                        }
                        rv_subscription_features?.let { rv ->
                            BenefitViewHolder.updateViewHolder(
                                rv, position, shouldResetToOriginal = false
                            )
                        }
                    }
                }
            )
        }

        rv_subscription_features.smoothScrollToPosition(2)
    }

    /**
     * The snap helper is attached before the adapter and shared with the circle indicator, so the
     * indicator tracks the card the carousel settles on.
     */
    private fun initNewSubscriptionItemUi() {
        layout_subscription_items_new.visible()

        val snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(rv_subscriptions)

        // The card listener sets defaultSelectedSubscriptionSku before calling
        // onSubscriptionClicked, because launchSubscriptionFlow reads that field. It also logs an
        // event named after the tapped SKU.
        subscriptionAdapter = BaseAdapter(
            context = requireContext(),
            items = subscriptionItems,
            false,
            factory = { parent, _ ->
                SubscriptionItemViewHolder.newInstance(
                    context = requireContext(),
                    parent = parent,
                    layout = R.layout.item_subscription_card,
                    listener = { _, index ->
                        val item = subscriptionItems[index]
                        quaremexApp.analytics.log(
                            "subscription_item_${item.skuId}",
                            HashMap<String, Any>()
                        )
                        defaultSelectedSubscriptionSku = item.skuId
                        onSubscriptionClicked()
                    }
                )
            }
        )

        rv_subscriptions.adapter = subscriptionAdapter

        circle_indicator_subscription.attachToRecyclerView(rv_subscriptions, snapHelper)
    }


    /**
     * The adapters' factory and listener lambdas capture this fragment. Clearing both RecyclerView
     * adapters keeps the destroyed views from holding onto them.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        snackBar?.dismiss()
        snackBar = null
        rv_subscription_features.adapter = null
        rv_subscriptions.adapter = null
    }

    /**
     * Only LOGIN_CODE is handled. A successful login on a visible screen is logged, and the
     * purchase resumes only for a non-premium user whose login began from a plan tap. Any other
     * outcome, including success while hidden, is logged as a failure.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            LOGIN_CODE -> {
                if (this.isVisible && resultCode == Activity.RESULT_OK) {
                    quaremexApp.analytics.log(Analytics.Event.SubscriptionLoginSuccess)
                    if (quaremexApp.userLiveData.value?.isPremium != true && isLoginInitiatedFromSubscription) {
                        launchSubscriptionFlow()
                    }
                } else {
                    quaremexApp.analytics.log(Analytics.Event.SubscriptionLoginFailed)
                }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        // Shows a one-time message passed in the activity intent, then removes the extra so later
        // resumes do not repeat it.
        activity?.intent?.getStringExtra("SNACKBAR_MESSAGE")?.let { message ->
            snackBar = dismissAndShowSnackbar(
                snackBar,
                requireView().parent_view,
                message
            )
        }
        activity?.intent?.removeExtra("SNACKBAR_MESSAGE")
        // Runs on every resume, not only the first.
        this.quaremexApp.quaremexBilling.restore()
    }
}
