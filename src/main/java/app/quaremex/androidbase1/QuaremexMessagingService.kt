package app.quaremex.androidbase1

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import androidx.core.app.NotificationCompat
import app.quaremex.androidbase1.utils.ChatHelper
import app.quaremex.androidbase1.utils.UserPreference
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Receives FCM tokens and messages, forwards them to ChatHelper, and shows notifications.
 */
class QuaremexMessagingService : FirebaseMessagingService() {
	companion object {
		private const val QUAREMEX_DEFAULT_TITLE = "New message from Quaremex"
		private const val QUAREMEX_DEFAULT_MESSAGE = ""
		private const val QUAREMEX_DEFAULT_TYPE = "normal"
		
		private const val QUAREMEX_TITLE_KEY = "title"
		private const val QUAREMEX_MESSAGE_KEY = "body"
		private const val QUAREMEX_TYPE_KEY = "type"
		private const val QUAREMEX_TYPE_URL = "url"
		
		private const val QUAREMEX_LINK_KEY = "link"
		private const val IS_QUAREMEX_NOTIFICATION = "quaremex"
	}
	
	// Also hand the new token to the chat helper
	override fun onNewToken(token: String) {
		super.onNewToken(token)
		try {
			Handler(mainLooper).post {
				ChatHelper.getInstance().setPushToken(token)
			}
		} catch (e: Exception) {
			Timber.w(e)
		}
		// The token is always stored locally. The server copy is only updated when a user is
		// signed in.
		UserPreference.FcmToken.setValue(this, token)
		updateFCMToken(token)
	}
	
	private fun updateFCMToken(token: String?) {
		val quaremexApp = application as QuaremexApp
		if (token == null || quaremexApp.currentUid == null)
			return
		
		try {
			// Runs on IO in GlobalScope so the request isn't tied to this callback.
			GlobalScope.launch(Dispatchers.IO) { quaremexApp.appRepository.updateFcmToken(token) }
		} catch (e: Exception) {
			Timber.w(e)
		}
	}
	
	override fun onMessageReceived(remoteMessage: RemoteMessage) {
		super.onMessageReceived(remoteMessage)
		try {
			Handler(mainLooper).post {
				ChatHelper.getInstance().onMessageReceived(remoteMessage)
			}
		} catch (e: Exception) {
			Timber.w(e)
		}
		
		// See if message is from quaremex's backend
		checkIfMessageFromQuaremex(remoteMessage)
		
		// A message carrying both a "quaremex" data payload and a notification payload posts twice.
		// Both use ID 0, so the second replaces the first.
		remoteMessage.notification?.let {
			// sometimes the title,bd is not always there in the payload
			val title = it.title ?: ""
			val body = it.body ?: ""
			sendNotification(title, body)
		}
	}
	
	private fun checkIfMessageFromQuaremex(remoteMessage: RemoteMessage) {
		val data = remoteMessage.data
		
		if (data.isEmpty())
			return
		
		// Only data with the "quaremex" key produces a notification here. Other data is left to
		// ChatHelper.
		if (data.containsKey(IS_QUAREMEX_NOTIFICATION)) {
			val title = data[QUAREMEX_TITLE_KEY] ?: QUAREMEX_DEFAULT_TITLE
			val body = data[QUAREMEX_MESSAGE_KEY] ?: QUAREMEX_DEFAULT_MESSAGE
			val type = data[QUAREMEX_TYPE_KEY] ?: QUAREMEX_DEFAULT_TYPE
			val websiteUrl = data[QUAREMEX_LINK_KEY]
			
			// Open web url or normal activity depending on the type of push
			val mainActivityToAction = if (type == QUAREMEX_TYPE_URL && websiteUrl != null) {
				urlIntent(websiteUrl)
			} else {
				normalLauncherIntent()
			}
			
			sendNotification(title, body, mainActivityToAction)
		}
	}
	
	private fun urlIntent(url: String): Intent {
		return Intent(Intent.ACTION_VIEW, Uri.parse(url))
	}
	
	private fun normalLauncherIntent(): Intent {
		// CLEAR_TOP removes activities above an existing FragmentActivity in the task.
		return Intent(this, FragmentActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP }
	}
	
	private fun sendNotification(title: String, messageBody: String, intent: Intent = normalLauncherIntent()) {
		// FLAG_ONE_SHOT lets this pending intent fire only once.
		val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
		
		val channelId = getString(R.string.default_notification_channel_id)
		val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
		val notificationBuilder = NotificationCompat.Builder(this, channelId)
			.setSmallIcon(R.mipmap.ic_launcher)
			.setContentTitle(title)
			.setContentText(messageBody)
			.setAutoCancel(true)
			.setSound(soundUri)
			.setContentIntent(pendingIntent)
		
		val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		
		// Since android Oreo notification channel is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Re-creating an existing channel doesn't change its importance, so calling this for
			// every notification is harmless.
			val channel = NotificationChannel(channelId, "Quaremex default notification channel for high priority notifications only.", NotificationManager.IMPORTANCE_HIGH)
			notificationManager.createNotificationChannel(channel)
		}
		
		// The fixed ID means each new notification replaces the previous one.
		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
	}
}
