package app.quaremex.androidbase1.utils

import android.content.Context
import android.content.Intent

import com.google.firebase.messaging.RemoteMessage
import com.zopim.android.sdk.api.ZopimChat
import com.zopim.android.sdk.model.VisitorInfo
import com.zopim.android.sdk.prechat.ZopimChatActivity

/**
 * Live chat for premium users: Zopim's chat screen with the visitor info; the push token is only
 * kept.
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
        visitorInfo?.let { ZopimChat.setVisitorInfo(it) }
        context.startActivity(Intent(context, ZopimChatActivity::class.java))
    }

    companion object {
        private val shared: ChatHelper by lazy { ChatHelper() }

        fun getInstance(): ChatHelper = shared
    }
}
