package app.quaremex.androidbase1

import androidx.core.content.FileProvider
import app.quaremex.androidbase1.network.NetworkRepository
import app.quaremex.androidbase1.utils.DynamicLinkHelper
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.SingletonHolder
import app.quaremex.androidbase1.utils.SupportTicketHelper
import app.quaremex.androidbase1.utils.downloadhelper.PRDownloadHelper
import app.quaremex.backend.Backend
import com.android.billingclient.api.BillingClient
import com.facebook.FacebookSdk
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.sync.Mutex

/**
 * The app as the manifest starts it, with its backend setting (the one the backend settings dialog
 * writes) and the Functions base pointed at the backend stand-in on 127.0.0.1.
 */
class StandInApp : QuaremexApp() {
    override fun onCreate() {
        // A device has one app per process; here each test makes a new app while statics live on: the last
        // test's app stops listening to the stand-in FirebaseAuth, each test starts signed out with no test
        // purchase, and the app's singletons (and FileProvider's roots) are made anew with this app.
        last?.detachAuthStateListener()
        last = this
        FirebaseAuth.getInstance().signOut()
        BillingClient.setTestPurchase(null, null, null)
        NetworkRepository.INSTANCE = null
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        listOf<SingletonHolder<*, *>>(PRDownloadHelper, SupportTicketHelper).forEach { holder ->
            val creator = SingletonHolder::class.java.getDeclaredField("creator").apply { isAccessible = true }
            creator.set(holder, creators.getOrPut(holder) { creator.get(holder) })
            SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(holder, null)
        }
        // A template link an earlier test's looper never answered keeps the bulk link generation's lock.
        (DynamicLinkHelper::class.java.getDeclaredField("mutex").apply { isAccessible = true }.get(null) as Mutex)
            .let { if (it.isLocked) it.unlock() }
        QuaremexConfiguration.getPref(this).edit()
            .putString(QuaremexConfiguration.Server.key + "_" + QuaremexConfiguration.Server.BackendBase.ordinal, backend.baseUrl)
            .commit()
        FirebaseFunctions.setBaseUrl(backend.baseUrl.removeSuffix("api/v1/") + "functions/")
        // On a device the manifest's FacebookInitProvider runs before Application.onCreate; Robolectric starts no providers.
        FacebookSdk.sdkInitialize(this)
        // A device's process starts with the runtime's crash handler, which ends the process; this one keeps the crash.
        runtimeCrash = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> runtimeCrash = e }
        super.onCreate()
    }

    companion object {
        private var last: QuaremexApp? = null
        private val creators = HashMap<Any, Any?>()
        /** The crash that reached the runtime's handler. */
        var runtimeCrash: Throwable? = null
        val backend: Backend by lazy { Backend().start(0) }
    }
}
