// Stand-in for Zopim chat's chat screen (ZopimChatActivity): no chat service is reachable, so it only shows who
// is chatting (ZopimChat's visitor).
package com.zopim.android.sdk.prechat

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.zopim.android.sdk.api.ZopimChat

class ZopimChatActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = listOfNotNull(ZopimChat.visitorInfo?.name, ZopimChat.visitorInfo?.email).joinToString("\n")
        })
    }
}
