/*
 * Host hooks: an optional preview image path, and whether media may play.
 */
package app.quaremex.androidbase1.space.quaremex.unitycontainer

interface ContainerCallbacks {
    fun currentProjectPreviewImage(): String?
    fun shouldPlayMedia(): Boolean
}
