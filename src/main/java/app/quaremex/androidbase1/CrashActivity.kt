/*
 * Shows a full-screen crash screen with an image loaded by Glide and a RecyclerView of recovery
 * choices. Each CrashOption pairs a label string and a color with a click action that takes a
 * Context. When a row is clicked, its view holder reports the position, and the activity runs the
 * option at that index in listOptions. The choices relaunch SplashActivity, open a link, open a
 * support request carrying the current uid and device model, or clear two preference stores and
 * then relaunch.
 */
package app.quaremex.androidbase1

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import app.quaremex.androidbase1.adapters.BaseAdapter
import app.quaremex.androidbase1.models.CrashOption
import app.quaremex.androidbase1.models.CrashOptionViewHolder
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.SpacingItemDecoration
import app.quaremex.androidbase1.utils.SupportTicketHelper
import app.quaremex.androidbase1.utils.UserPreference
import app.quaremex.androidbase1.utils.convertDpToPixel
import app.quaremex.androidbase1.utils.getPref
import app.quaremex.androidbase1.utils.openIntentAsPending
import app.quaremex.androidbase1.utils.openLink

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class CrashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        val isDarkMode = UserPreference.IsDarkMode.getValue(this, false) as Boolean
        // The theme must be set before super.onCreate, which takes the window background from it,
        // so the screen draws with the saved light or dark style.
        setTheme(if (isDarkMode) R.style.QuaremexDark else R.style.QuaremexLight)
        super.onCreate(savedInstanceState)


        // Hides the status bar; with the action bar also hidden on the next line, the layout fills
        // the whole display.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        supportActionBar?.hide()

        setContentView(R.layout.activity_crash)

        val imageView = findViewById<ImageView>(R.id.iv_crash_art)
        Glide.with(this)
            .load(R.drawable.angry_cave_man)
            .apply(RequestOptions().fitCenter())
            .into(imageView)

        // List order is the display order, and the clicked position indexes this same list, so the
        // adapter must be given exactly this list.
        val listOptions = listOf<CrashOption>(
            CrashOption(R.string.restart_app, R.color.crash_restart) {
                openIntentAsPending(
                    it,
                    Intent(this, SplashActivity::class.java)
                )
            },
            CrashOption(R.string.check_for_updates, R.color.crash_check_update) {
                openLink(
                    it,
                    "https://play.google.com/store/apps/details?id=app.quaremex.androidbase1"
                )
            },
            CrashOption(R.string.contact_us, R.color.crash_contact) {
                // The application is cast to QuaremexApp both for the helper and for currentUid,
                // and the identity is set before openNewTicket; Build.MODEL goes into the subject.
                SupportTicketHelper.getInstance(application as QuaremexApp)
                    .setIdentity((application as QuaremexApp).currentUid)
                    .openNewTicket(it, "My app has crashed [${Build.MODEL}]")
            },
            CrashOption(R.string.reset_app_settings_and_relaunch, R.color.crash_reset) {
                // Written at once (commit), as the relaunch ends the process.
                getPref(it).edit().clear().commit()
                // Both the app's own preferences and the QuaremexConfiguration store are emptied
                // before the relaunch, so saved values are gone on the next start.
                QuaremexConfiguration.getPref(it).edit().clear().commit()
                openIntentAsPending(
                    it,
                    Intent(this, SplashActivity::class.java)
                )
            }
        )

        // The spacing is 10 dp in pixels, and toInt drops any fraction.
        val margin = convertDpToPixel(10f, this).toInt()
        val itemDecoration = SpacingItemDecoration(1, 0, margin, 0, margin, 0, 0, false, 0, false)
        findViewById<RecyclerView>(R.id.rv_crash_options)
            .addItemDecoration(itemDecoration)

        findViewById<RecyclerView>(R.id.rv_crash_options)
            .adapter = BaseAdapter(
            this,
            listOptions,
            false,
            { parent, viewType -> // On Create
                CrashOptionViewHolder.newInstance(this, parent) { view, i ->
                    view?.context?.run {
                        // If the view or its context is null, the click does nothing; inside run,
                        // this@run is the clicked view's context, not the activity.
                        listOptions[i].onClick.invoke(this@run)
                    }
                }
            })

    }

}
