/*
 * Handles taps inside template list items by branching on the tapped view's id. The share button
 * sends the template video with a generated dynamic link. The like bar toggles the like. The item
 * body opens the editor or a caller callback, and the pro badge opens the subscription screen.
 * Every branch first requires isVisible(). Returning true marks the click handled, and false
 * leaves it unhandled. Error text returned by onTemplateLiked opens a login dialog, which is shown
 * only when an activity or fragment was supplied.
 */
package app.quaremex.androidbase1.utils.superadapterconfig.clicklisteners

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import app.quaremex.androidbase1.EditorActivity
import app.quaremex.androidbase1.FragmentActivity
import app.quaremex.androidbase1.FragmentHolderActivity
import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.utils.DynamicLinkHelper
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.getAlertDialogTheme
import app.quaremex.androidbase1.utils.intent.QuaremexIntentHelper
import app.quaremex.androidbase1.utils.openSubscriptionFragment
import app.quaremex.androidbase1.viewholders.TemplateSuperViewHolder
import com.ravindrabarthwal.superadaptercore.base.SuperAdapter
import com.ravindrabarthwal.superadaptercore.item.SuperItem
import kotlin.reflect.KClass

class TemplateClickListener(
    private val quaremexApp: QuaremexApp,
    private val navController: NavController?,
    private val assetResolution: String = "720",
    private val templateLaunchedFrom: Int,
    private val templateSharingSource: KClass<*>,
    private val onTemplateClick: ((TemplateNetworkModel) -> Unit)? = null,
    private val activity: AppCompatActivity? = null,
    private val fragment: Fragment? = null,
    private val loginCode: Int,
    private val onTemplateLiked: (TemplateNetworkModel) -> String,
    private val context: () -> Context?,
    private val isVisible: () -> Boolean,
    private val onError: (String) -> Unit,
) : GenericClickListener() {
    override fun <T : SuperItem> onClick(
        view: View,
        position: Int,
        model: T,
        superAdapter: SuperAdapter<*, *>,
    ): Boolean {
        // Ignore taps while the host isn't visible, and report them as unhandled.
        if (!isVisible()) return false
        when (view.id) {
            R.id.template_share -> {
                // Without a context no share can be started, so the tap is reported unhandled.
                val context = context() ?: return false
                if (model is TemplateNetworkModel) {
                    model.let { networkModel ->
                        val template = networkModel.template
                        val filename = template.getVideoFileName(assetResolution)
                        val videoUrl = template.getVideoAt(assetResolution)
                        // The video is downloaded first; once present it is shared along with a dynamic link
                        if (!quaremexApp.downloadHelper.hasFile(videoUrl, filename)) {
                            // This tap only starts the download and shares nothing; the share
                            // branch runs on a later tap, once hasFile finds the file.
                            quaremexApp.downloadHelper.download(videoUrl, filename)
                        } else {
                            quaremexApp.downloadHelper.get(videoUrl, filename, { file ->
                                val config = DynamicLinkHelper.Config.templateConfig(context, quaremexApp.currentUid ?: "", template.id)
                                val templateCampaignName = QuaremexConfiguration.getString(R.string.template_campaign_name, quaremexApp.applicationContext)
                                // Only SUCCESS and ERROR statuses are acted on; any other status
                                // produces no share and no error.
                                DynamicLinkHelper.generateLink(config, templateSharingSource, templateCampaignName, "unknown") { status ->
                                    if (status == DynamicLinkHelper.Status.SUCCESS) {
                                        QuaremexIntentHelper.asSendAction(context)
                                            .includeFile(file)
                                            .asMp4()
                                            .withExtraText(
                                                quaremexApp.applicationContext.getString(
                                                    R.string.template_share_text,
                                                    status.uri?.toString()
                                                )
                                            )
                                            .withChooserTitle(QuaremexConfiguration.getString(R.string.share, context))
                                            .listenError { onError(it) }
                                            .share()
                                    } else if (status == DynamicLinkHelper.Status.ERROR) {
                                        // A null status message reaches onError as an empty
                                        // string.
                                        onError(status.message ?: "")
                                    }
                                }
                            }) { onError(it) }
                        }
                    }
                }
            }
            R.id.like_bar -> {
                if (model is TemplateNetworkModel) {
                    if (quaremexApp.isLoggedIn()) {
                        // The local model is updated before onTemplateLiked is told, so the
                        // callback sees the new isLiked value.
                        model.template.isLiked = !model.template.isLiked
                        // Example: liking with 5 likes gives 6, and unliking from 5 gives 4.
                        model.template.totalLikes = model.template.totalLikes + (if (model.template.isLiked) 1 else -1)
                        // An unlike at 0 likes would give -1, so the count is clamped back to 0.
                        if (model.template.totalLikes <= 0) model.template.totalLikes = 0
                        onLiked(model)
                        // Only a row that currently has a view holder is redrawn; for an
                        // off-screen row nothing is updated here.
                        updateLikeBar(model, position, superAdapter)
                    } else {
                        // When logged out, the model is left unchanged but onTemplateLiked is
                        // still called, so its returned error text can open the login dialog.
                        onLiked(model)
                    }
                }
            }
            R.id.constraint_layout -> {
                if (model is TemplateNetworkModel) {
                    // A caller-supplied onTemplateClick replaces the default editor launch.
                    if (onTemplateClick == null) {
                        context()?.apply {
                            // The full model is stored on the app before EditorActivity starts,
                            // because the intent carries only the template id and the launch
                            // origin.
                            quaremexApp.setSelectedTemplate(model)
                            startActivity(Intent(this, EditorActivity::class.java).apply {
                                putExtra("orig", templateLaunchedFrom)
                                putExtra("INTENT_TEMPLATE", model.template.id)
                            })
                        }
                    } else
                        onTemplateClick.invoke(model)
                }
            }
            R.id.pro_badge -> {
                // The elvis branch runs only when navController is null. If the context is also
                // null, nothing opens, but the tap is still reported as handled.
                navController?.apply {
                    // A class with no simple name is reported as "other".
                    openSubscriptionFragment(this, templateSharingSource.simpleName ?: "other", "proBadge")
                } ?: context()
                    ?.apply {
                        startActivity(Intent(this, FragmentActivity::class.java).apply {
                            putExtra("default_fragment", R.id.subscriptionFragment)
                            putExtra("backstack_activity", EditorActivity::class.java)
                            putExtra("fragment_action_button", "editor_pro_badge")
                        })
                    }
            }
            else -> return false
        }
        // Any matched id counts as handled, even when its branch did nothing, for example when the
        // model isn't a TemplateNetworkModel.
        return true
    }

    /**
     * onTemplateLiked returns error text; an empty string means no error and no dialog.
     */
    private fun onLiked(model: TemplateNetworkModel) {
        val errorMsg = onTemplateLiked(model)
        if (errorMsg.isNotEmpty()) {
            showLoginDialog(errorMsg)
        }
    }

    private fun updateLikeBar(model: TemplateNetworkModel, position: Int, superAdapter: SuperAdapter<*, *>) {
        // The holder is null when the adapter has no recyclerView or the position has no view
        // holder, and then the like bar isn't redrawn.
        val holder =
            (superAdapter.recyclerView?.findViewHolderForAdapterPosition(position) as TemplateSuperViewHolder?)
        holder?.changeLikedBarChange(model)
    }

    private fun showLoginDialog(errorText: String) {
        // The login action needs an activity or a fragment, so without either the dialog is never
        // shown; a null context also skips it.
        if (activity == null && fragment == null) return
        context()?.let { context ->
            AlertDialog.Builder(context, getAlertDialogTheme(context))
                .setTitle(QuaremexConfiguration.getString(R.string.login_required, context))
                .setMessage(errorText)
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.login) { dialog, _ ->
                    FragmentHolderActivity.withLoginFragment(loginCode, activity, fragment)
                    // Login is requested with loginCode and both the activity and the fragment
                    // references before the dialog closes.
                    dialog.dismiss()
                }
                .show()
        }
    }
}
