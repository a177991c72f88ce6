// Stand-in for Firebase Dynamic Links' ShortDynamicLink: the built link (here the long link itself).
package com.google.firebase.dynamiclinks

import android.net.Uri

class ShortDynamicLink internal constructor(val shortLink: Uri?)
