package app.quaremex.androidbase1.space.quaremex.dynamic_view

/**
 * objectName spells the target object name exactly as the constant.
 */
enum class DVObject(var objectName: String) {
    AnimationController("AnimationController"),
    FloatingObjectController("FloatingObjectController"),
    PropertiesController("PropertiesController"),
    TemplateController("TemplateController")
}
