package app.quaremex.androidbase1.space.quaremex.dynamic_view

/**
 * s spells the target object name exactly as the constant.
 */
enum class DVObject(var s: String) {
    AnimationController("AnimationController"),
    FloatingObjectController("FloatingObjectController"),
    PropertiesController("PropertiesController"),
    TemplateController("TemplateController")
}
