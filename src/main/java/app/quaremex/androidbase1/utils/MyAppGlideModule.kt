/*
 * Marks the app's Glide module and holds base URLs; the two derived paths copy DLC_BASE_PATH once
 * at load, so reassigning it later doesn't update them.
 */
package app.quaremex.androidbase1.utils

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyAppGlideModule : AppGlideModule() {
    companion object {
        var DLC_BASE_PATH: String = "https://sample-app.example/"
        var TEMPLATE_PREVIEW_IMAGE_BASE_PATH = "${DLC_BASE_PATH}preview_images/"
        var DATABASE_BASE_PATH = "${DLC_BASE_PATH}database/"
    }
}
