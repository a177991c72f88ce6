/*
 * Runs the referral screen: a points label and reward card kept in step with the app's user
 * LiveData, and share buttons that request a referral link from the activity-scoped view model
 * before launching a share intent. All wiring happens in onActivityCreated, which observes user
 * and error data, attaches click handlers and logs an analytics event. A reward card tap leads to
 * login, reports premium status, or redeems points at 10 or more, setting a flag that the user
 * observer reads once. One snackBar field is handed to every dismissAndShowSnackbar call and
 * replaced by its result. The field is dismissed in onDestroyView.
 */
package app.quaremex.androidbase1.fragments

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import app.quaremex.androidbase1.FragmentHolderActivity
import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.network.models.User
import app.quaremex.androidbase1.utils.dismissAndShowSnackbar
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.analytics.Analytics
import app.quaremex.androidbase1.utils.intent.QuaremexIntentHelper
import app.quaremex.androidbase1.viewmodels.FragmentActivityViewModel
import app.quaremex.androidbase1.viewmodels.ViewModelFactory

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.fragment_referral.view.*

class ReferralFragment : Fragment() {
  // Both lateinit fields are assigned in onActivityCreated, and the click handlers and observers
  // rely on that having happened first.
  private lateinit var quaremexApp: QuaremexApp
  private lateinit var viewModel: FragmentActivityViewModel

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_referral, container, false)
  }

  // Holds the last snackbar returned by dismissAndShowSnackbar so the next call receives it;
  // onDestroyView clears it.
  var snackBar: Snackbar? = null

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // The cast throws ClassCastException if the application is not a QuaremexApp.
    quaremexApp = activity!!.application as QuaremexApp

    context?.let {
      Glide.with(it).load(R.drawable.referral_new_card)
          .apply(RequestOptions().centerInside())
          .into(requireView().findViewById<AppCompatImageView>(R.id.iv_referral_art))
    }

    // The observer is bound to viewLifecycleOwner, so it stops when the view is destroyed and is
    // not duplicated across view recreations.
    quaremexApp.userLiveData.observe(viewLifecycleOwner, Observer<User> { user ->
      val redeemPointsText = if (quaremexApp.isLoggedIn()) {
        // A logged-in user whose data is still null shows 0 points; a totalPoints of 12 formats
        // the string with 12.
        getString(R.string.redeem_x_points, user?.totalPoints ?: 0)
      } else {
        getString(R.string.redeem_points)
      }

      requireView().findViewById<TextView>(R.id.redeem_point_placeholder).apply {
        text = redeemPointsText
      }

      // The label is set before this return so a null user still gets placeholder text; card
      // styling and the premium snackbar need real user data.
      if(user==null) return@Observer

      if(quaremexApp.isLoggedIn()) {
        // 10 is the unlock threshold, the same one the card tap checks: 9 points disables the card
        // and 10 unlocks it. For logged-out users the card keeps its layout styling.
        if (user.totalPoints >= 10) {
          unlockRewardCard()
        } else {
          disableRewardCard()
        }
      }

      // The flag is cleared before the snackbar is shown, so only the first user update after a
      // redeem tap reports the outcome.
      if(shouldShowSnackbarForPremiumUpdate) {
        shouldShowSnackbarForPremiumUpdate = false
        if (user.isPremium) {
          snackBar = dismissAndShowSnackbar(snackBar,
              requireView().parent_view,
              QuaremexConfiguration.getString(R.string.you_are_premium_user,
                  requireView().parent_view.context))
        } else {
          snackBar = dismissAndShowSnackbar(snackBar,
              requireView().parent_view,
              QuaremexConfiguration.getString(R.string.redeemption_in_progress,
                  requireView().parent_view.context))
        }
      }

    })

    // Scoped to the activity, so this fragment shares the view model instance with anything else
    // that requests it from the same activity.
    viewModel = ViewModelProviders.of(activity!!, ViewModelFactory(quaremexApp)).get(
        FragmentActivityViewModel::class.java)

    requireView().findViewById<ImageView>(R.id.share_whatsapp).setOnClickListener {
      performShare("com.whatsapp")
    }

    requireView().findViewById<ImageView>(R.id.share_instagram).setOnClickListener {
      performShare("com.instagram.android")
    }

    requireView().findViewById<ImageView>(R.id.share).setOnClickListener {
      performShare()
    }

    // The safe call skips wiring when the inflated layout has no such card.
    requireView().findViewById<LinearLayout>(R.id.referral_3_day_card)?.setOnClickListener {
      performShare()
    }

    requireView().findViewById<CardView>(R.id.my_reward_card).setOnClickListener {

      if (!quaremexApp.isLoggedIn()) {
        FragmentHolderActivity.withLoginFragment(LOGIN_CODE, fragment = this)
        return@setOnClickListener
      }


      if(quaremexApp.isPremiumMode()) {
        snackBar = dismissAndShowSnackbar(snackBar, requireView().parent_view, "You are already a premium member.")
        return@setOnClickListener
      }

      // This reads the last value posted to the LiveData; a null user counts as 0 points.
      if ((quaremexApp.userLiveData.value?.totalPoints ?: 0) >= 10) {
        shouldShowSnackbarForPremiumUpdate = true
        snackBar = dismissAndShowSnackbar(snackBar,
            requireView().parent_view,
            QuaremexConfiguration.getString(R.string.redeem_referral_points,
                requireView().parent_view.context))
        viewModel.redeemReferralPoints()
      } else {
        snackBar = dismissAndShowSnackbar(snackBar, requireView().parent_view,
            "You don't have enough points to redeem.")
      }
    }

    // Posting null after showing the error resets it, and the null delivered back is skipped by
    // the it?.also guard. Each error is therefore shown only once.
    viewModel.errorLiveData.observe(viewLifecycleOwner, Observer<String> {
      it?.also {
        snackBar = dismissAndShowSnackbar(snackBar, requireView().parent_view, it)
        viewModel.errorLiveData.postValue(null)
      }
    })

    quaremexApp.analytics
        .log(Analytics.Event.ReferFragment)
  }

  // The icon matches the unlocked state. The locked look comes from theme attributes, and one
  // TypedValue is reused for both lookups, so each color is applied right after its resolve.
  private fun disableRewardCard() {
    requireView().findViewById<ImageView>(R.id.reward_icon).setImageResource(R.drawable.ic_arrow_right)

    val themeColor = TypedValue()
    context?.apply {
      theme.resolveAttribute(R.attr.referralLockedCardColor, themeColor, true)
      requireView().findViewById<CardView>(R.id.my_reward_card).setCardBackgroundColor(themeColor.data)
      theme.resolveAttribute(R.attr.referralCardTextColor, themeColor, true)
      requireView().findViewById<TextView>(R.id.redeem_point_desc).setTextColor(themeColor.data)
      requireView().findViewById<TextView>(R.id.redeem_point_placeholder).setTextColor(themeColor.data)
      requireView().findViewById<ImageView>(R.id.reward_icon).setColorFilter(themeColor.data, PorterDuff.Mode.SRC_IN)
    }
  }

  // The unlocked look uses fixed colors, a pink card with white text and icon tint, rather than
  // theme attributes.
  private fun unlockRewardCard() {
    context?.also {
      requireView().findViewById<ImageView>(R.id.reward_icon).setImageResource(R.drawable.ic_arrow_right)
      requireView().findViewById<CardView>(R.id.my_reward_card)
          .setCardBackgroundColor(
          ContextCompat.getColor(
              it,
              R.color.referral_pink))
      val colorWhite = ContextCompat.getColor(it, R.color.white)
      requireView().findViewById<TextView>(R.id.redeem_point_desc)
          .setTextColor(
          colorWhite)
      requireView().findViewById<TextView>(R.id.redeem_point_placeholder)
          .setTextColor(
          colorWhite)
      requireView().findViewById<ImageView>(R.id.reward_icon).setColorFilter(colorWhite,
          PorterDuff.Mode.SRC_IN)
    }
  }

  // The default "unknown" means no target app is set on the share intent; a package name is passed
  // to onPlatform.
  private fun performShare(platform : String = "unknown") {
    Snackbar.make(requireView().parent_view, R.string.generating_referral_link, Snackbar.LENGTH_SHORT)
        .apply {
          show()
        }

    viewModel.generateReferralLink({ link, error ->
      if(!isVisible) return@generateReferralLink
      when(link) {
        // With no link, any error is shown and the user is sent to login; the result returns
        // through onActivityResult.
        null -> {
          error?.also {
            Snackbar.make(requireView().parent_view, it, Snackbar.LENGTH_SHORT).apply {
              show()
            }
          }
          FragmentHolderActivity.withLoginFragment(LOGIN_CODE, fragment = this)
        }
        else ->
          Analytics.Event.ReferralShareButton
              .apply { addData(getString(R.string.platform), platform) }
              .apply { quaremexApp.analytics.log(this) }
              .run {
                // With no context, nothing is shared, although the analytics event has already
                // been logged.
                context?.run {
                  QuaremexIntentHelper.asSendAction(this)
                      .withExtraText(getString(R.string.referral_share_text, link))
                      .asPlainText().apply {
                        if (platform != "unknown") onPlatform(platform)
                      }
                      .listenError {
                        snackBar = dismissAndShowSnackbar(snackBar, requireView().parent_view, it)
                      }
                      .share()
                }
              }
      }},platform, this::class)
  }

  companion object {
    /**
     * This request code is checked in onActivityResult for logins started from share or from the
     * reward card.
     */
    const val LOGIN_CODE = 12124
    @JvmStatic
    fun newInstance() = ReferralFragment()

  }

  override fun onDestroyView() {
    // The snackbar is dismissed and the reference dropped so neither outlives the destroyed view.
    snackBar?.dismiss()
    snackBar = null
    super.onDestroyView()
  }

  // Set by a qualifying reward card tap, then read and cleared by the user observer.
  private var shouldShowSnackbarForPremiumUpdate = false

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only a successful login while the fragment is visible retries sharing, and it uses the
    // generic share because the original platform is not kept.
    if (requestCode == LOGIN_CODE && isVisible && resultCode == RESULT_OK) {
      performShare()
    }
  }
}
