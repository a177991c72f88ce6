// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData: the deep link read from an opening Intent.
package com.google.firebase.dynamiclinks

import android.net.Uri

class PendingDynamicLinkData internal constructor(val link: Uri?)
