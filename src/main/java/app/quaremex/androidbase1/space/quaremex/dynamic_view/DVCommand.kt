package app.quaremex.androidbase1.space.quaremex.dynamic_view

/**
 * methodName is the method name sent to the uObject target and message is the default argument. All three
 * are var on a shared enum constant, so assigning one changes it for every later use of that
 * command.
 */
enum class DVCommand(var methodName: String, var uObject: DVObject, var message: String? = null) {
    //TEMPLATE CONTROLLER
    InitTemplateJson("LoadTemplateJson", DVObject.TemplateController),
    InitSubTemplateJson("LoadSubTemplateJson", DVObject.TemplateController),
    InitTemplateUrl("LoadTemplateUrl", DVObject.TemplateController),
    //ANIMATION CONTROLLER
    SetRealtimeClockRecording("SetRealtimeClockRecording", DVObject.AnimationController, ""),
    /**
     * PreviewTemplate, RecordTemplate and RecordGifTemplate all send StartPressed, so only the
     * message ("", "Record", "RecordGif") tells them apart.
     */
    PreviewTemplate("StartPressed", DVObject.AnimationController, ""),
    RecordTemplate("StartPressed", DVObject.AnimationController, "Record"),
    RecordGifTemplate("StartPressed", DVObject.AnimationController, "RecordGif"),
    
    //FLOATING OBJECT CONTROLLER
    AddTextBox("AddFloatingText", DVObject.FloatingObjectController),
    //PROPERTIES CONTROLLER
    SetProperty("SetProperty", DVObject.PropertiesController),
    //ANIMATION CONTROLLER
    SaveImage("CaptureScreenshot", DVObject.AnimationController, ""),
    //PROPERTY CONTROLLER, PICKING
     SelectBackground("SetSelectedString", DVObject.PropertiesController, "Background"),
     UnSelectAll("UnSelectAll", DVObject.PropertiesController, ""),

     /**
      * The default message carries two space-separated values.
      */
     SetRenderResolution("SetRenderResolution", DVObject.AnimationController, "1024 1024"),


    SetFrameRate("SetFrameRate", DVObject.AnimationController, "30"),

    ClearImageCache("ClearImageCache", DVObject.PropertiesController, ""),



    RequestPropertyInfo("RequestProperty", DVObject.PropertiesController),

    //REMOVE WATERMARK
    RemoveWatermark("RemoveWatermark", DVObject.TemplateController, "true"),


    SaveFullTemplateJson("SaveFullTemplateJson", DVObject.TemplateController),
    RequestFullTemplateJson("RequestFullTemplateJson", DVObject.TemplateController, "native"),

    AddBaseAssetPaths("AddBaseAssetPaths", DVObject.TemplateController),
}
