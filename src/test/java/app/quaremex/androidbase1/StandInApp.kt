package app.quaremex.androidbase1

import app.quaremex.androidbase1.network.NetworkRepository
import app.quaremex.androidbase1.utils.DynamicLinkHelper
import app.quaremex.androidbase1.utils.QuaremexConfiguration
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
        QuaremexConfiguration.getPref(this).edit()
            .putString(QuaremexConfiguration.Server.key + "_" + QuaremexConfiguration.Server.BackendBase.ordinal, backend.baseUrl)
            .commit()
        FirebaseFunctions.setBaseUrl(backend.baseUrl.removeSuffix("api/v1/") + "functions/")
        // On a device the manifest's FacebookInitProvider runs before Application.onCreate; Robolectric starts no providers.
        FacebookSdk.sdkInitialize(this)
        // One app per process on a device: what an earlier test's app left in statics (its auth listener and
        // signed-in account, its network repository, a test purchase) is not this app's.
        previous?.detachAuthStateListener()
        previous = this
        FirebaseAuth.getInstance().signOut()
        NetworkRepository.INSTANCE = null
        BillingClient.setTestPurchase(null, null, null)
        // A template link an earlier test's looper never answered keeps the bulk link generation's lock.
        (DynamicLinkHelper::class.java.getDeclaredField("mutex").apply { isAccessible = true }.get(null) as Mutex)
            .let { if (it.isLocked) it.unlock() }
        super.onCreate()
    }

    companion object {
        val backend: Backend by lazy { Backend().start(0) }
        private var previous: QuaremexApp? = null
    }
}
