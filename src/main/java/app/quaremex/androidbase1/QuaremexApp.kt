/*
 * The application object that, in onCreate, installs a crash handler and tracks connectivity and
 * foreground state. It also starts Firebase auth, analytics and remote config, and registers the
 * auth state listener near the end, because that listener reads the connectivity and auth fields
 * set before it. With no Firebase user, the listener posts a null user and signs in anonymously,
 * either at once or when the connection returns; with a user, it loads that user through
 * appRepository when none is cached or its token has expired. updateUser posts users into
 * userLiveData, whose permanent observer logs premium changes and stores the flag. Sign-in and
 * sign-out detach the listener and reattach it afterwards, while the ExoPlayer cache, download
 * manager and Room database are built lazily on first use.
 */
package app.quaremex.androidbase1

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.Room

import app.quaremex.androidbase1.database.AppDatabase
import app.quaremex.androidbase1.database.Migrations
import app.quaremex.androidbase1.network.NetworkRepository
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.network.models.User
import app.quaremex.androidbase1.space.quaremex.QuaremexApplication
import app.quaremex.androidbase1.space.quaremex.utils.logging.Logger
import app.quaremex.androidbase1.space.quaremex.utils.logging.PlatformLogger
import app.quaremex.androidbase1.utils.CacheHelper
import app.quaremex.androidbase1.utils.ConnectivityLiveData
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.QuaremexConfiguration.Server
import app.quaremex.androidbase1.utils.UserPreference
import app.quaremex.androidbase1.utils.analytics.Analytics
import app.quaremex.androidbase1.utils.auth.AuthListener
import app.quaremex.androidbase1.utils.auth.AuthState
import app.quaremex.androidbase1.utils.billing.QuaremexBilling
import app.quaremex.androidbase1.utils.downloadhelper.DownloadHelper
import app.quaremex.androidbase1.utils.downloadhelper.PRDownloadHelper
import app.quaremex.androidbase1.utils.firebase.FirebaseDatabaseHelper
import app.quaremex.androidbase1.utils.observeBooleanOnce
import app.quaremex.androidbase1.utils.openIntentAsPending

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.facebook.appevents.AppEventsLogger
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson

import io.fabric.sdk.android.Fabric

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

open class QuaremexApp : Application(), QuaremexApplication, LifecycleObserver, AuthListener {
    /**
     * These four are filled on first use by getDownloadDirectory, downloadCache,
     * initDownloadManager and getDatabaseProvider, and stay null until then, so no download
     * storage is opened unless something asks for it.
     */
    private var downloadDirectory: File? = null
    private var downloadCacheInstance: Cache? = null
    private var downloadManager: DownloadManager? = null
    private var databaseProvider: DatabaseProvider? = null
    lateinit var firebaseFunctions: FirebaseFunctions
    lateinit var retrofitCache: okhttp3.Cache
    /**
     * Written only with postValue, from updateUser and checkIfUserDataToBeUpdated, so changes
     * reach observers on the main thread; other classes see only the read-only userLiveData.
     */
    private val _userLiveData = MutableLiveData<User>()
    val userLiveData: LiveData<User> = _userLiveData
    /**
     * The Room database is built by getDatabase on the first access of db or appDatabase, not in
     * onCreate.
     */
    val db: AppDatabase by lazy { getDatabase() }
    override val appDatabase: AppDatabase
        get() = db
    val appRepository: AppRepository by lazy { AppRepository(this, appDatabase) }
    lateinit var connectionLiveData: ConnectivityLiveData
    /**
     * Copied from connectionLiveData by the permanent observer set in onCreate; it is false until
     * that LiveData first emits, so an early auth callback treats the device as offline.
     */
    var isInternetAvailable: Boolean = false
    lateinit var analytics: Analytics
    lateinit var firebaseAnalytics: FirebaseAnalytics
    internal lateinit var downloadHelper: DownloadHelper
    lateinit var appExecutors: AppExecutors
    /**
     * Set by the ON_START and ON_STOP callbacks below; the crash handler reopens the splash screen
     * only while it is false.
     */
    private var isInBackground: Boolean = false
    lateinit var facebookLogger: AppEventsLogger
    lateinit var firebaseDatabaseHelper: FirebaseDatabaseHelper
    /**
     * The default of 4 equals the remote config default set in onCreate, and it is overwritten
     * each time fetchAndActivate completes.
     */
    var minimumNumberOfLikesToFilter: Long = 4
    /**
     * Minimum remote config fetch interval in seconds, here one hour.
     */
    private val remoteConfigFetchInterval: Long = 3600

    /**
     * The last premium flag seen. It is seeded from UserPreference in onCreate before the observer
     * is added, so a change between app runs is still logged once.
     */
    private var premiumMode = false

    /**
     * Logs only on a change: with false stored, a premium user gives SubscriptionActive; with true
     * stored, a non-premium user gives SubscriptionRemoved; equal values log nothing. A null user,
     * posted on logout or on a sign-in reset, is ignored, so premiumMode and its stored copy keep
     * the last known value.
     */
    private val userLiveDataObserver = object : Observer<User> {
        override fun onChanged(user: User?) {
            user?.let {
                if (!user.isPremium && premiumMode) {
                    analytics.log(Analytics.Event.SubscriptionRemoved)
                } else if (user.isPremium && !premiumMode) {
                    analytics.log(Analytics.Event.SubscriptionActive)
                }
                premiumMode = user.isPremium
                UserPreference.UserPremiumMode.setValue(this@QuaremexApp, premiumMode)
            }
        }

    }


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    internal fun onMoveToForeground() {
        this.isInBackground = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    internal fun onMoveToBackground() {
        this.isInBackground = true
    }

    override val logger: Logger = PlatformLogger(this)

    override val contextType: KClass<*>
        get() = javaClass.kotlin

    override val context: Any
        get() = this

    lateinit var auth: FirebaseAuth
    /**
     * Written on several paths: the auth listener, the anonymous sign-in completion, updateUser,
     * and the IO coroutine in loadUser.
     */
    override var authState: AuthState = AuthState.UnInitialized
    private lateinit var remoteConfig: FirebaseRemoteConfig

    /**
     * Firebase calls this once right after registration and again on each sign-in change, so every
     * detach-then-attach cycle runs it again.
     */
    override val firebaseAuthStateListener = FirebaseAuth.AuthStateListener {
        // No signed-in user: clear the cached user and its network token, then start an anonymous
        // sign-in.
        if (auth.currentUser == null && auth.uid == null) {
            authState = AuthState.UnInitialized
            updateUser(null)

            if (isInternetAvailable) {
                loginAnonymously()
            } else {
                // Retry the anonymous login once the connection is back
                connectionLiveData.observeBooleanOnce(true) { isConnected ->
                    if (isConnected) {
                        loginAnonymously()
                    }
                }
            }
        } else {
            // A signed-in user stays UnAuthenticated until loadUser finishes; a cached user with
            // an unexpired token is kept and nothing is loaded.
            authState = AuthState.UnAuthenticated
            val user = userLiveData.value
            val uid = it.uid!!

            if (user == null || user.isTokenExpired()) {
                loadUser(uid)
            }
        }
    }
    /**
     * Makes attach and detach idempotent, so repeated calls from the login flows never add the
     * listener twice or remove it when it is absent.
     */
    private var isAuthStateListenerAdded = false

    override fun attachAuthStateListener() {
        if (!isAuthStateListenerAdded) {
            auth.addAuthStateListener(firebaseAuthStateListener)
            isAuthStateListenerAdded = true
        }
    }

    override fun detachAuthStateListener() {
        if (isAuthStateListenerAdded) {
            auth.removeAuthStateListener(firebaseAuthStateListener)
            isAuthStateListenerAdded = false
        }
    }

    /**
     * The listener is detached during the sign-in and reattached when it completes. Because
     * Firebase calls a newly added listener at once, a success then reaches the listener's
     * signed-in branch and loads the user. Anonymous login listeners are told only after authState
     * is set.
     */
    override fun loginAnonymously() {
        detachAuthStateListener()
        auth.signInAnonymously().addOnCompleteListener {
            attachAuthStateListener()
            if (it.isSuccessful) {
                authState = AuthState.UnAuthenticated
            } else {
                authState = AuthState.UnInitialized
                Timber.w(it.exception, "Anonymous login failed")
            }
            anonymousLoginListeners.forEach { listener -> listener(it.isSuccessful) }
        }
    }

    /** Told when an anonymous sign-in ends, with its success (FragmentActivityViewModel posts it). */
    val anonymousLoginListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    /**
     * Clears the caches, the dev flag and the cached user before signing out. The listener is
     * reattached without waiting for the returned task; callers wait on that task for the sign-out
     * itself.
     */
    override fun logout(): Task<Void> {
        detachAuthStateListener()
        resetAppSetting()
        val task = authUI.signOut(this)
        attachAuthStateListener()
        return task
    }

    override fun user(): User? = this.userLiveData.value

    /**
     * Taken from the cached user, so it is null until a user is posted, even while Firebase
     * already has a uid.
     */
    override val currentUid: String?
        get() = userLiveData.value?.uid
    val gson: Gson by lazy { Gson() }
    val quaremexBilling: QuaremexBilling by lazy { QuaremexBilling(this) }

    override fun onCreate() {
        super.onCreate()

        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        downloadHelper = PRDownloadHelper.getInstance(this)
        firebaseFunctions = FirebaseFunctions.getInstance()
        facebookLogger = AppEventsLogger.newLogger(this)
        firebaseDatabaseHelper = FirebaseDatabaseHelper(this)

        // Log crashes and reopen the app from the splash screen while it is in the foreground. A
        // crash that has not ended the process there goes on to the previous (runtime's) handler.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Replaces the process-wide handler for uncaught exceptions on every thread; the previous
        // handler is kept in defaultHandler and still called last.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                if (throwable == null) {
                    Timber.e("On thread id: ${thread.id}, name ${thread.name}, Stacktrace: \n${thread.stackTrace}")
                } else {
                    Timber.e(
                        throwable,
                        "On thread id: ${thread.id}, name ${thread.name}, Stacktrace: \n${thread.stackTrace}"
                    )
                }

                // analytics is assigned further down in onCreate; a crash before that makes this
                // line throw, and the catch below absorbs it.
                analytics.log(Analytics.Event.GlobalUnknownCrash)

                // Only a foreground crash schedules the splash screen, with the throwable attached
                // as a Serializable extra under app_crash_key.
                if (isInBackground.not()) {
                    val intent = Intent(this, SplashActivity::class.java)
                    intent.putExtra(getString(R.string.app_crash_key), throwable)

                    openIntentAsPending(this, intent, true)

                }
            } catch (exception: Exception) {
                Timber.e(exception)
            }
            // Runs after the try even when logging failed, so the previous handler's processing
            // still happens.
            defaultHandler?.uncaughtException(thread, throwable)
        }
        connectionLiveData = ConnectivityLiveData(this)
        // Never removed, so it lives as long as the process and keeps isInternetAvailable current.
        connectionLiveData.observeForever { isConnected: Boolean -> isInternetAvailable = isConnected }

        // Retrofit HTTP cache in the app's cache directory, capped at RETROFIT_CACHE_SIZE.
        retrofitCache = okhttp3.Cache(cacheDir, RETROFIT_CACHE_SIZE)

        auth = FirebaseAuth.getInstance()
        authUI = AuthUI.getInstance()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        analytics = Analytics.getInstance(firebaseAnalytics, facebookLogger)
        val crashlyticsCore =
            CrashlyticsCore.Builder().disabled(false).build()
        Fabric.with(this, Crashlytics.Builder().core(crashlyticsCore).build())
        // Planted after Fabric.with, so the tree writes to an initialised Crashlytics; Timber
        // calls made before this line are not forwarded to it.
        Timber.plant(CrashlyticsTree())
        appExecutors = AppExecutors()

        remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(remoteConfigFetchInterval)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(mapOf(getString(R.string.minimum_number_of_likes_key) to 4))
        // addOnCompleteListener also runs on failure, and in that case the values read here are
        // the defaults or earlier activated values.
        remoteConfig.fetchAndActivate().addOnCompleteListener {
            minimumNumberOfLikesToFilter = remoteConfig.getLong(getString(R.string.minimum_number_of_likes_key))

            QuaremexConfiguration.updateConfigurations(this, remoteConfig)

            // Only a non-default base rebuilds the backend client, using the cached user's token
            // if there is one.
            if (getBackendBase() != DEFAULT_BACKEND_BASE) {
                reInitBackend()
            }
        }

        // Stored flag from the previous run, false by default.
        premiumMode = UserPreference.UserPremiumMode.getValue(this, false) as Boolean
        _userLiveData.observeForever(userLiveDataObserver)

        // Near the end because Firebase calls the listener as soon as it is registered, and the
        // listener reads auth, connectionLiveData and isInternetAvailable, which must already be
        // set.
        attachAuthStateListener()

        printFirebaseInstanceIdOnDebug()
    }

    /**
     * Runs on IO with the repository's exception handler. A true result sets Anonymous or LoggedIn
     * from the current Firebase user; a false result or an exception sets UnAuthenticated and
     * hands over to onLoadUserFailed.
     */
    fun loadUser(uid: String) {
        GlobalScope.launch(Dispatchers.IO + appRepository.coroutineExceptionHandler) {
            try {
                val userLoaded = appRepository.loadUser(uid)
                if (userLoaded) {
                    val firebaseUser = auth.currentUser
                    authState = if (firebaseUser != null && firebaseUser.isAnonymous) {
                        AuthState.Anonymous
                    } else {
                        AuthState.LoggedIn
                    }
                } else {
                    authState = AuthState.UnAuthenticated

                    onLoadUserFailed()
                }
            } catch (e: Exception) {
                authState = AuthState.UnAuthenticated
                Timber.w(e)

                onLoadUserFailed()
            }
        }
    }

    /**
     * Only the offline case schedules a retry; after an online failure, authState stays
     * UnAuthenticated until the next auth change or listener attach.
     */
    private fun onLoadUserFailed() {
        if (!isInternetAvailable) {
            // Re-attaching the listener once online triggers a new user load
            connectionLiveData.observeBooleanOnce(true) {
                if (it) {
                    detachAuthStateListener()
                    attachAuthStateListener()
                }
            }
        }
    }

    /**
     * A null user clears network authentication. A non-null user initialises it only on the first
     * call and only if it has a token. postValue is asynchronous, so userLiveData.value may still
     * hold the old user right after this call. A user's auth state (Anonymous or LoggedIn, from the
     * Firebase user) is set before it is posted, so observers and the checks below see it.
     */
    fun updateUser(user: User?) {
        val networkRepository = NetworkRepository.getInstanceRaw(this, gson)
        // A null user, from an empty auth state or resetAppSetting, drops the network token.
        if (user == null) {
            networkRepository.clearAuthenticationService()
        } else if (networkRepository.isAlreadyInitialized().not()) {
            user.token?.let {
                networkRepository.initAuthenticationService(it)
            }
        }
        if (user != null) auth.currentUser?.let {
            authState = if (it.isAnonymous) AuthState.Anonymous else AuthState.LoggedIn
        }

        _userLiveData.postValue(user)

        // These steps use the user passed in, not userLiveData, because the post may not have
        // landed yet.
        user?.let {
            checkIfUserDataToBeUpdated(it)
            updateFcmToken(it)
            updateAnalyticsUserProperties(it)
            updatePromoCodeIfRequired(it)
        }
    }

    private fun updateAnalyticsUserProperties(user: User) {
        firebaseAnalytics.setUserId(user.uid)

        // Only email and name are sent; the remaining eight parameters are passed empty.
        AppEventsLogger.setUserData(
            user.email,
            user.name,
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
        )
    }

    /**
     * Applies a promo code saved from a dynamic link, once, for a user for whom isAnonymous() is
     * false.
     */
    private fun updatePromoCodeIfRequired(user: User) {
        if (isAnonymous()) {
            return
        }

        val code = UserPreference.DynamicLinkPromoCode.getValue(this, "") as String
        if (code.isEmpty()) {
            return
        }

        // Cleared before applyPromo runs, so a failed application is not retried on the next
        // updateUser.
        UserPreference.DynamicLinkPromoCode.setValue(this, "")

        // On the main thread, so the user posted by updateUser is in userLiveData, where
        // applyPromo reads it.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                appRepository.applyPromo(code)
            } catch (e: Exception) {
                Timber.w(e)
            }
        }
    }

    /**
     * Only for logged-in users flagged isUpdateRequired. The referral uid is cleared after it is
     * read, so it is sent once.
     */
    private fun checkIfUserDataToBeUpdated(user: User) {
        // updateUser sets authState just before calling this, so the check sees the state of the
        // current user.
        if (user.isUpdateRequired && authState == AuthState.LoggedIn) {
            val firebaseUser = auth.currentUser ?: return
            user.email = firebaseUser.email
            user.name = firebaseUser.displayName
            user.phoneNo = firebaseUser.phoneNumber
            user.providerId = firebaseUser.providerId
            user.photoUrl = firebaseUser.photoUrl?.toString()
            user.referredBy = UserPreference.ReferralUid.getValue(applicationContext, "") as String
            UserPreference.ReferralUid.setValue(applicationContext, "")

            // The server update runs on IO while the same changed object is posted at once, so
            // observers get the Firebase details without waiting for the request.
            updateUserWithFirebaseUserDetails(user)
            _userLiveData.postValue(user)
        }
    }

    private fun updateUserWithFirebaseUserDetails(user: User) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                appRepository.updateUser(user)
            } catch (e: Exception) {
                Timber.w(e)
            }
        }
    }

    private fun updateFcmToken(user: User) {
        GlobalScope.launch(Dispatchers.IO) {
            // An empty stored token means none was saved, and then nothing is sent.
            val fcmToken: String = UserPreference.FcmToken.getValue(applicationContext, "") as String
            if (fcmToken != "") {
                appRepository.updateFcmToken(fcmToken)
            }
        }
    }

    /**
     * Synchronized so concurrent callers build one manager. It reads downloadCache, whose getter locks
     * the same instance; the lock is reentrant.
     */
    @Synchronized
    private fun initDownloadManager() {
        if (downloadManager == null) {
            // The download index and downloadCache share one DatabaseProvider from
            // getDatabaseProvider.
            val downloadIndex = DefaultDownloadIndex(getDatabaseProvider())
            // Downloaders write through downloadCache and fetch misses over HTTP with the user
            // agent set in buildHttpDataSourceFactory.
            val cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(downloadCache).setUpstreamDataSourceFactory(buildHttpDataSourceFactory())

            downloadManager = DownloadManager(
                this,
                downloadIndex,
                DefaultDownloaderFactory(cacheDataSourceFactory),
            )
        }
    }

    @Suppress("unused")
    fun getDownloadManager(): DownloadManager {
        initDownloadManager()
        // initDownloadManager has set the field by the time it returns, so the non-null assertion
        // holds.
        return downloadManager!!
    }

    private fun buildHttpDataSourceFactory(): HttpDataSource.Factory {
        return DefaultHttpDataSourceFactory("exoplayer-quaremex")
    }

    val downloadCache: Cache
        /**
         * Synchronized on this instance, like initDownloadManager. ExoPlayer allows only one
         * SimpleCache per folder, and this memoised instance keeps it to one; NoOpCacheEvictor
         * never evicts, so downloaded content stays until it is deleted.
         */
        @Synchronized get() {
            if (downloadCacheInstance == null) {
                val downloadContentDirectory = File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY)

                downloadCacheInstance = SimpleCache(
                    downloadContentDirectory,
                    NoOpCacheEvictor(),
                    getDatabaseProvider()
                )
            }
            return downloadCacheInstance!!
        }

    /**
     * Not synchronized itself; its callers here, initDownloadManager and the downloadCache getter,
     * both hold this instance's lock.
     */
    private fun getDatabaseProvider(): DatabaseProvider {
        if (databaseProvider == null) {
            databaseProvider = ExoDatabaseProvider(this)
        }
        return databaseProvider!!
    }

    /**
     * Prefers app-specific external storage. getExternalFilesDir returns null when that storage is
     * unavailable, and then internal filesDir is used; the choice is cached for the life of the
     * process.
     */
    private fun getDownloadDirectory(): File {
        if (downloadDirectory == null) {
            downloadDirectory = getExternalFilesDir(null)
            if (downloadDirectory == null) {
                downloadDirectory = filesDir
            }
        }
        return downloadDirectory!!
    }

    private fun getDatabase(): AppDatabase {
        // Version 11 to 12 has a real migration; any other upgrade without a migration path drops
        // and recreates the tables, losing local data.
        return Room.databaseBuilder(applicationContext, AppDatabase::class.java, "quaremex-db.db")
            .addMigrations(Migrations.FROM_11_TO_12)
            .fallbackToDestructiveMigration()
            .build()
    }

    /**
     * A null user counts as not dev; only isDev == 1 enables dev mode.
     */
    fun isDev(): Boolean = userLiveData.value != null && userLiveData.value!!.isDev == 1

    fun shouldFilterTemplates(): Boolean = !isDev()

    fun logFirebaseEvents(event: String, data: Bundle) = firebaseAnalytics.logEvent(event, data)

    private lateinit var authUI: AuthUI
    private fun getSigninIntent(): Intent {
        // Google is the only provider. Auto-upgrade links an anonymous account to the Google one,
        // and a merge conflict comes back to the second branch of handleLoginResponse.
        return authUI.createSignInIntentBuilder()
            .setAvailableProviders(listOf(AuthUI.IdpConfig.GoogleBuilder().build()))
            .enableAnonymousUsersAutoUpgrade()
            .setIsSmartLockEnabled(false)
            .build()
    }

    /**
     * Detaches the auth listener and clears user data before the sign-in screen opens.
     * handleLoginResponse reattaches the listener, so the result must reach that method; a
     * cancelled sign-in still leaves the caches and user cleared.
     */
    fun initLogin(
        activity: Activity,
        loginCode: Int = LOGIN_CODE
    ) {
        try {
            detachAuthStateListener()
            resetAppSetting()

            activity.startActivityForResult(getSigninIntent(), loginCode)
        } catch (e: Exception) {
            Timber.w(e)
        }
    }

    /**
     * Same as the Activity overload, with the result delivered to the fragment.
     */
    fun initLogin(
        fragment: Fragment,
        loginCode: Int = LOGIN_CODE
    ) {
        try {
            detachAuthStateListener()
            resetAppSetting()

            fragment.startActivityForResult(getSigninIntent(), loginCode)
        } catch (e: Exception) {
            Timber.w(e)
        }
    }

    /**
     * Clears the HTTP and download caches, the dev flag, and the cached user together with its
     * network token.
     */
    private fun resetAppSetting() {
        clearAppCache()
        UserPreference.IsDev.setValue(this, false)
        updateUser(null)
    }

    fun handleLoginResponse(
        resultCode: Int,
        data: Intent?,
        onResponse: (success: Boolean, message: String?) -> Unit
    ) {
        // Null when the user backed out of the sign-in screen.
        val response = IdpResponse.fromResultIntent(data)

        when {
            resultCode == Activity.RESULT_OK -> {
                // Reattaching makes Firebase call the listener at once, and the listener loads the
                // newly signed-in user.
                attachAuthStateListener()

                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.METHOD, response?.providerType)
                logFirebaseEvents(FirebaseAnalytics.Event.LOGIN, params)

                onResponse(true, getString(R.string.login_success))
            }
            // The Google account already exists: sign in with its credential instead of linking,
            // and reattach only after that completes, so the listener sees the final user.
            response?.error?.errorCode == ErrorCodes.ANONYMOUS_UPGRADE_MERGE_CONFLICT -> {
                response?.credentialForLinking?.let { idpCredential ->
                    auth.signInWithCredential(idpCredential).addOnCompleteListener{
                        attachAuthStateListener()

                        if (it.isSuccessful) {
                            onResponse(true, getString(R.string.login_success))
                        } else {
                            onResponse(false, getString(R.string.sign_in_error))
                        }
                    }
                }
            }
            else -> {
                attachAuthStateListener()

                // No response means the sign-in was cancelled; otherwise the FirebaseUI error code
                // picks the message.
                if (response == null) onResponse(false, getString(R.string.login_cancelled))
                else if (response.error!!.errorCode == ErrorCodes.NO_NETWORK)
                    onResponse(false, getString(R.string.no_internet))
                else {
                    Timber.w("Sign-in error: ${response.error}")
                    onResponse(false, getString(R.string.sign_in_error))
                }
            }
        }
    }

    /**
     * The selection is stored first and templateJson is then reset to null; postValue delivers
     * that null to observers later, on the main thread.
     */
    fun setSelectedTemplate(template: TemplateNetworkModel) {
        appRepository.selectedTemplate = template
        appRepository.templateJson.postValue(null)
    }

    fun getSelectedTemplate(): TemplateNetworkModel? {
        return appRepository.selectedTemplate
    }

    fun reInitBackend() {
        val url = getBackendBase()
        // The token is null before a user is cached; both values go to the repository as they are.
        val token = userLiveData.value?.token
        try {
            appRepository.reInitBackend(url, token)
        } catch (e: Exception) {
            Timber.w(e)
        }
    }

    fun refreshFeedOrder() {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                appRepository.getAppOrder()
            } catch (e: Exception) {
                // Any failure, not only a network one, is reported as internet_error.
                appRepository.errorLiveData.postValue(getString(R.string.internet_error))
                Timber.w(e)
            }
        }
    }

    fun refetchUser() {
        // Uses the Firebase uid rather than the cached user's, so it can run before a user is
        // cached; with no Firebase user, it only logs a warning.
        auth.uid?.let { uid ->
            GlobalScope.launch(Dispatchers.IO + appRepository.coroutineExceptionHandler) {
                try {
                    appRepository.login(uid)
                } catch (e: Exception) {
                    Timber.w(e)
                }
            }

        } ?: run {
            Timber.w("refetching even when user doesn't exist")
        }
    }

    fun clearAppCache() {
        // Also deletes downloaded items through downloadHelper, so a login or logout removes
        // offline content.
        CacheHelper.clearAllCache(this)
        downloadHelper.deleteAll()
    }

    /**
     * Reads the cached user, not premiumMode, so it returns false while no user is posted, even if
     * the stored flag is true.
     */
    fun isPremiumMode(): Boolean = (userLiveData.value?.isPremium) ?: false

    fun getBackendBase(): String =
        QuaremexConfiguration.get(Server.key, Server.BackendBase.ordinal, this) as String

    fun resetBackendBase() {
        updateBackendBase(DEFAULT_BACKEND_BASE)
    }

    /**
     * True whenever the stored base differs from DEFAULT_BACKEND_BASE, for example after
     * updateBackendBase with any other URL.
     */
    fun isCustomBackendEnabled(): Boolean = getBackendBase() != DEFAULT_BACKEND_BASE


    fun updateBackendBase(base: String) {
        // apply() saves in the background. Nothing here calls reInitBackend, so the running client
        // keeps its old base until reInitBackend is called; resetBackendBase writes the default in
        // the same way.
        QuaremexConfiguration.getPref(this).edit()
            .putString(Server.key + "_" + Server.BackendBase.ordinal, base)
            .apply()
    }

    private fun printFirebaseInstanceIdOnDebug() {
    }

    /**
     * Forwards Timber logs to Crashlytics. VERBOSE is dropped, and every other call overwrites the
     * four keys below and then records a non-fatal: the throwable if present, otherwise a made-up
     * exception for DEBUG, WARN and ERROR, while INFO only sets the keys. For example, a warning
     * with a null tag and message x is recorded as Exception("WARN: null x").
     */
    private class CrashlyticsTree : Timber.Tree() {

        private val CRASHLYTICS_KEY_PRIORITY = "priority"
        private val CRASHLYTICS_KEY_TAG = "tag"
        private val CRASHLYTICS_KEY_MESSAGE = "message"
        private val CRASHLYTICS_KEY_ERROR = "error"

        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            if (priority == Log.VERBOSE) {
                return
            }

            Crashlytics.setInt(CRASHLYTICS_KEY_PRIORITY, priority)
            Crashlytics.setString(CRASHLYTICS_KEY_TAG, tag)
            Crashlytics.setString(CRASHLYTICS_KEY_MESSAGE, message)
            // Falls back to fixed text when there is no throwable or the throwable has no message.
            Crashlytics.setString(CRASHLYTICS_KEY_ERROR, t?.message ?: "No error message found.")

            if (t != null) {
                Crashlytics.logException(t)
            } else if (priority == Log.DEBUG) {
                Crashlytics.logException(Exception("DEBUG: $tag $message"))
            } else if (priority == Log.WARN) {
                Crashlytics.logException(Exception("WARN: $tag $message"))
            } else if (priority == Log.ERROR) {
                Crashlytics.logException(Exception("ERROR: $tag $message"))
            }
        }
    }

    companion object {
        private const val DOWNLOAD_CONTENT_DIRECTORY = "downloads"
        /**
         * Default request code for initLogin; handleLoginResponse does not check it, so the caller
         * has to route the result.
         */
        const val LOGIN_CODE = 26454
        const val TAG = "QuaremexApp"
        /**
         * 10 × 1024 × 1024 = 10,485,760 bytes, typed as Long for okhttp3.Cache.
         */
        const val RETROFIT_CACHE_SIZE = 10 * 1024 * 1024L
        /**
         * Compared with getBackendBase to tell a custom server from the default.
         */
        const val DEFAULT_BACKEND_BASE = "https://api.backend.example/api/v1/"
    }
}
