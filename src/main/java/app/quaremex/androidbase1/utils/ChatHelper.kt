package app.quaremex.androidbase1.utils

import android.content.Context

import app.quaremex.androidbase1.QuaremexApp

import com.google.firebase.messaging.RemoteMessage
import com.zopim.android.sdk.model.VisitorInfo

/**
 * Live chat for premium users. No chat service is reachable here, so the chat opens as an email
 * to the contact address (openEmail marks a premium user's subject "[Pro] "); the visitor info and
 * the push token are only kept.
 */
class ChatHelper private constructor() {
    private var visitorInfo: VisitorInfo? = null
    private var pushToken: String? = null

    fun setVisitorInfo(visitorInfo: VisitorInfo): ChatHelper {
        this.visitorInfo = visitorInfo
        return this
    }

    fun setPushToken(token: String) {
        pushToken = token
    }

    /**
     * Chat messages would arrive here; with no chat session there is nothing to deliver them to.
     */
    fun onMessageReceived(message: RemoteMessage) {
    }

    fun openChatActivity(context: Context) {
        openEmail(context.applicationContext as QuaremexApp, context, quaremexContactUsEmail)
    }

    companion object {
        private val shared: ChatHelper by lazy { ChatHelper() }

        fun getInstance(): ChatHelper = shared
    }
}
