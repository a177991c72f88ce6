package app.quaremex.androidbase1.utils

object Constants {
    /**
     * The editor's colour palette. Entry 0 is the custom-colour picker cell, bound as an image
     * (a resource uri Glide loads); the others are colours Color.parseColor reads.
     */
    val colorsList = listOf(
        "android.resource://$ANDROID_APP_PACKAGE/drawable/ic_bg_color",
        "#FFFFFF",
        "#000000",
        "#F44336",
        "#FF9800",
        "#FFEB3B",
        "#4CAF50",
        "#00BCD4",
        "#2196F3",
        "#3F51B5",
        "#9C27B0",
        "#E91E63",
        "#795548",
        "#9E9E9E"
    )
}
