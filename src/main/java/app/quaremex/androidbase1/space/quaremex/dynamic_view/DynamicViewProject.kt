/*
 * Holds the editing session for one template-based project. It binds a template, forked for the
 * user when they did not create it, to a local asset folder and a JSON record, and it tracks a
 * display name and a lifecycle state. initWithTemplate must run first, because path,
 * loadedTemplate and loadedJson drive the later file copies, database saves and name checks;
 * unInitTemplate clears them again. setTemplateData points the template JSON's base asset paths at
 * the local folder and swaps http links for local paths to downloaded files, then commits the JSON
 * and passes it to a Connector. Name and archive database work runs on the IO dispatcher, partly
 * in GlobalScope, so it can finish after the calling method has returned.
 */
package app.quaremex.androidbase1.space.quaremex.dynamic_view

import android.content.Context
import android.net.Uri
import android.os.Environment
import app.quaremex.androidbase1.network.models.Template
import app.quaremex.androidbase1.network.models.TemplateJson
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.network.models.TemplateTagJoin
import app.quaremex.androidbase1.network.models.User
import app.quaremex.androidbase1.space.quaremex.QuaremexApplication
import app.quaremex.androidbase1.space.quaremex.QuaremexException
import app.quaremex.androidbase1.space.quaremex.utils.generic.DVJsonHelper
import app.quaremex.androidbase1.utils.copyFile
import app.quaremex.androidbase1.utils.createSubDirs
import app.quaremex.androidbase1.utils.randomSimpleString
import app.quaremex.androidbase1.utils.toExtension
import app.quaremex.androidbase1.utils.toCaptialize
import app.quaremex.androidbase1.utils.toUnderScoreAndLowerCase
import app.quaremex.androidbase1.utils.toUriString
import app.quaremex.androidbase1.utils.downloadhelper.PRDownloadHelper
import java.io.File
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

data class DynamicViewProject(
    val quaremexApplication: QuaremexApplication,
    var path: String = "",
    var baseTemplate: TemplateNetworkModel = TemplateNetworkModel.default(),
    var loadedTemplate: TemplateNetworkModel = TemplateNetworkModel.default(),
    var loadedJson: TemplateJson = TemplateJson(""),
) {

    /**
     * Holds the display form of the name; the database form is derived from it on each read, so
     * the two cannot drift apart.
     */
    private var name = DEFAULT_PROJECT_NAME
    val humanReadableProjectName get() = name
    /**
     * lower case with underscores
     */
    private val databaseFormattedProjectName get() = name.toUnderScoreAndLowerCase()

    /**
     * Every rename after construction passes through here, so names taken from the database in
     * underscore form are turned back into display form.
     */
    private fun updateProjectName(projectName: String) {
        name = projectName.toCaptialize()
    }

    /**
     * These folder getters are rebuilt from path on each read, so they point inside the project
     * only after initWithTemplate has set path; with an empty path they resolve to "/preloaded/"
     * and the like.
     */
    private val preLoadedAssetDir get() = "$path/$PRELOADED_ASSET_DIR/"

    private val renderPreviewDir get() = "$path/$RENDER_PREVIEW_DIR/"

    private val userAssetDir get() = "$path/$USER_ASSET_DIR/"

    /**
     * Called with the previous and new value on each assignment to state through the observable
     * delegate below; set it before state changes to receive them.
     */
    var onProjectStateChange:(old:DynamicViewProjectState, new:DynamicViewProjectState) -> Unit = { _, _ -> }

    var state: DynamicViewProjectState by Delegates.observable(
        initialValue = DynamicViewProjectState.UNINIT,
        onChange = { _, old, new -> onProjectStateChange(old, new) }
    )

    var saveState: ProjectSaveState = ProjectSaveState.NONE

    fun isInited(): Boolean = state != DynamicViewProjectState.UNINIT

    /**
     * The order matters: loadedTemplate must be settled before the JSON id, name and path are read
     * from it, and path must be set before createSubDirs. The method returns loadedTemplate, so
     * the caller gets the forked copy when a fork happened. It does not touch state; loaded sets
     * INIT.
     */
    suspend fun initWithTemplate(t: TemplateNetworkModel, user: User):
            TemplateNetworkModel {
        baseTemplate = t

        loadedTemplate = if (t.template.creator == user.id) baseTemplate else {
            baseTemplate.fork(user, quaremexApplication.appDatabase)
        }

        // The !! throws when the template has no JSON id, and at that point baseTemplate and
        // loadedTemplate are already assigned.
        loadedJson = TemplateJson(loadedTemplate.template.jsonId!!)

        loadedTemplate.template.name?.let {
            updateProjectName(it)
        }
        path = loadedTemplate.template.getLocalBaseAssetsPath()

        createSubDirs()

        // Only a project still named with the default gets a unique name; that runs in the
        // background, so the rename and its save may land after this method has returned.
        if(humanReadableProjectName == DEFAULT_PROJECT_NAME){
            getCompatibleProjectName()
        }

        return loadedTemplate
    }

    fun unInitTemplate() {
        state = DynamicViewProjectState.UNINIT
        updateProjectName(DEFAULT_PROJECT_NAME) //bring back to orig state
        path = ""
        baseTemplate = TemplateNetworkModel.default()
        loadedTemplate = TemplateNetworkModel.default()
        loadedJson = TemplateJson("")
    }

    /**
     * Writes the underscore, lower-case name onto the template before persisting, which is the
     * form the name queries below search for.
     */
    fun save(){
        loadedTemplate.template.name = databaseFormattedProjectName
        loadedTemplate.template.saveToDb(quaremexApplication)
    }

    /**
     * true when the loaded template id neither equals nor contains the given id
     */
    fun shouldLoadNewTemplate(templateId: String)
        = loadedTemplate.template.id != templateId && !loadedTemplate.template.id.contains(templateId)

    fun saveFile(context: Context, fileUri: Uri,
                 extension: String, toLocal: Boolean = true
    ):String?{
        // Prefixing the template id and adding a random part keeps repeated copies from the same
        // Uri under different names in userAssetDir.
        val fileName = "${loadedTemplate.template.id}_${randomSimpleString()}"

        val copiedPath = copyFile(context,fileUri, userAssetDir, fileName, extension)

        if (copiedPath != null) {
            return if(toLocal) {
                toLocalFilePath(copiedPath)
            }else copiedPath
        }
        return null
    }

    private fun toLocalFilePath(filePath: String): String {
        /**
         * keeps only the last two path segments (sub directory and file name),
         * like local://user/asdf.png
         */

        val split = filePath.split("/")
        return if(split.isNotEmpty() && split.size > 2)
            "$LOCAL_BASE_NAME://${split[split.size -2]}/${split[split.size -1]}" else ""
    }
    /**
     * The name depends only on the template id, so each template has one fixed preview image name;
     * the template is updated only when the copy returns a path, and nothing is saved here.
     */
    fun savePreviewImage(file: File){
        val fileName = "${loadedTemplate.template.id}_image"
        val copiedPreviewImgPath = copyFile(renderPreviewDir, file, fileName)

        if(copiedPreviewImgPath!=null)
            loadedTemplate.template.updatePreviewImage(copiedPreviewImgPath.toUriString())
    }
    fun savePreviewVideo(file: File){
        val fileName = "${loadedTemplate.template.id}_video"
        val copiedPreviewVideoPath = copyFile(renderPreviewDir, file, fileName)

        if(copiedPreviewVideoPath !=null)
            loadedTemplate.template.updatePreviewVideo(copiedPreviewVideoPath.toUriString())
    }

    /**
     * Sometimes the project name may exist,
     * a new project name is generated with suffix from last name
     */
    private fun getCompatibleProjectName() {
        // Any failure, from the query through the save, is logged and leaves the current name in
        // place.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val projectNameLowerCaseNoCaps = databaseFormattedProjectName
                val similar = getSimilarCreatorTemplates(
                    projectNameLowerCaseNoCaps,
                    loadedTemplate.template.creator ?: "",
                    loadedTemplate.template.id
                )

                // Example: for "my_project" the prefix match returns "my_project", "my_project_2"
                // and "my_projectile". Their suffixes are "", "_2" and "ile". Only "_2" parses, so
                // getNextSuffix returns "_3" and the name becomes "my_project_3" before
                // capitalising. When there are no matches the suffix is "", but the name is still
                // saved.
                val similarSuffixes = getTemplateNameSuffixes(similar, projectNameLowerCaseNoCaps)

                val newSuffix = getNextSuffix(similarSuffixes)

                val newFormattedProjectName = "${projectNameLowerCaseNoCaps}$newSuffix"
                updateProjectName(newFormattedProjectName)
                save()
            } catch (e: Exception) {
                quaremexApplication.logger.e(e)
            }
        }
    }

    val baseTemplateId get() = loadedTemplate.template.baseTemplateId

    /**
     * All templates like projectName_SUFFIX
     */
    internal suspend fun getSimilarCreatorTemplates(
        templateName: String,
        creatorId: String,
        templateIdToDiscard: String
    ): List<Template> {
        // The name is normalised again here, so callers may pass either the display form or the
        // database form.
        val dbFormatedTemplateName = templateName.toUnderScoreAndLowerCase()
        return quaremexApplication.appDatabase.templateDao().getTemplatesContainsName(
            dbFormatedTemplateName+"%", //contains it % for like query
            creatorId,
            templateIdToDiscard
        )
    }

    /**
     * Templates of the creator whose name matches exactly
     */
    internal suspend fun getCreatorTemplatesMatchesName(
        templateName: String,
        creatorId: String,
        templateIdToDiscard: String
    ): List<Template> {
        // The exact match on the normalised name, which excludes the current template, is what
        // checkIfProjectNameIsValid treats as a conflict.
        val dbFormatedTemplateName = templateName.toUnderScoreAndLowerCase()
        return quaremexApplication.appDatabase.templateDao().getTemplatesMatchesName(
            dbFormatedTemplateName,
            creatorId,
            templateIdToDiscard
        )
    }

    /**
     * only use for getting similar templates, not for purposefully name matching
     */
    private fun getTemplateNameSuffixes(
        templates: List<Template>,
        baseName: String
    ): List<String> {
        if (templates.isEmpty()) return listOf()

        val out = arrayListOf<String>()
        templates.forEach { t ->
            val suf = t.name?.toUnderScoreAndLowerCase()
            if (suf != null && suf.isNotBlank())
                // Case-insensitive replace removes every occurrence of baseName, not only the
                // prefix; "my_project_my_project" becomes "_", which later fails to parse.
                out.add(suf.replace(baseName, "", true))
        }
        return out
    }

    /**
     *  generate the next available suffix
     *   ex preConditions.. getSuffixes list is EMPTY or == ["_SUFFIX1","_SUFFIX2", ...etc]
     */
    private fun getNextSuffix(suffixes: List<String>): String {
        // An empty list means no conflict, so no suffix is added. Otherwise the result is at least
        // "_1" because maxSuffix starts at 0; for example [""], which comes from an exact name
        // match, gives "_1".
        if (suffixes.isEmpty()) return ""

        var maxSuffix = 0
        suffixes.forEach {
            try {
                // Trims, then drops one leading underscore, so " _12 " parses to 12; "-3" parses
                // but never beats 0.
                val parsedSuffix = it.trim().run {
                    if (startsWith("_")) return@run substring(1, length)
                    else return@run this
                }.toInt()
                if (parsedSuffix > maxSuffix) maxSuffix = parsedSuffix
            } catch (e: Exception) {
                // Suffixes that do not parse are logged and skipped one at a time, so one odd name
                // does not stop the scan.
                quaremexApplication.logger.w("converting string to int safely", e)
            }
        }
        return "_${maxSuffix + 1}"
    }


    /**
     * A null creator fails at once on the calling thread. Otherwise both callbacks run on the IO
     * dispatcher, and a successful check only renames in memory; save must be called separately to
     * persist the name.
     */
    fun checkIfProjectNameIsValid(
        scope: CoroutineScope,
        creatorId: String?,
        newName: String,
        onSuccess: () -> Unit,
        onError: () -> Unit) {

        if (creatorId == null) {
            onError()
            return
        }

        scope.launch(Dispatchers.IO) {
            val similarCreatorTemplates = getCreatorTemplatesMatchesName(
                newName,
                creatorId, loadedTemplate.template.id
            )

            if (similarCreatorTemplates.isEmpty()) {
                updateProjectName(newName)
                onSuccess()
            } else {
                onError()
            }
        }
    }

    fun logTemplateViewed(creatorId: String, onTemplateViewed: (String) -> Unit){
        // Uses baseTemplate, so after a fork the original template's id is reported, and only for
        // templates the user did not create.
        if (!baseTemplate.template.isSelfCreator(creatorId)) {
            onTemplateViewed(baseTemplate.template.id)
        }
    }

    /**
     * Unlike the preview save methods, this persists the change right away.
     */
    fun removePreviousImgAndVideo() {
        loadedTemplate.template.apply {
            updatePreviewImage("")
            updatePreviewVideo("")
        }
        save() //save reset
    }

    /**
     * The arguments are ignored; the only effect is the move to INIT, which fires
     * onProjectStateChange and makes isInited true.
     */
    fun loaded(name: String, connector: Connector, err: QuaremexException?) {
        state = DynamicViewProjectState.INIT
    }

    /**
     * saved & has images
     */
    fun isAlreadySaved()
    = state != DynamicViewProjectState.UNSAVED && loadedTemplate.template.hasLocalShareableMedia()

    /**
     * Parsing at the start sits outside both try blocks, so invalid input throws to the caller. If
     * the first phase fails, the parsed input is used unchanged. If the second phase fails, the
     * failure is logged and nothing is committed or loaded.
     */
    suspend fun setTemplateData(
        inputData: String,
        connector: Connector
    ): Unit {
        val orig = DVJsonHelper.parseJsonObject(inputData)

        val updatedJsonBaseAssets = try {
            // Adds a trailing slash, e.g. a path of "/x/p" gives "/x/p/".
            val localBaseAssetPathsForUser = path + "/"

            var baseAssetPaths = JsonObject(mapOf())
            (orig["baseAssetPaths"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let {
                baseAssetPaths = DVJsonHelper.parseJsonObject(it.content)
            }

            // base asset paths are written back as a json string unless they were a nested object
            val baseAssetPathsObject = orig["baseAssetPaths"] as? JsonObject
            // A nested object is kept as an object. When the field is absent or a string, it is
            // written back as a string, so an absent field becomes a string holding only the
            // "local" key.
            val storeAsString = if (baseAssetPathsObject != null) {
                baseAssetPaths = baseAssetPathsObject
                false
            } else true

            val withLocalPath = DVJsonHelper.setKey(
                baseAssetPaths,
                "local",
                JsonPrimitive(localBaseAssetPathsForUser),
            )

            DVJsonHelper.setKey(
                orig,
                "baseAssetPaths",
                if (storeAsString) JsonPrimitive(withLocalPath.toString()) else withLocalPath
            )
        } catch (e: Exception) {
            quaremexApplication.logger.e(e)
            DVJsonHelper.parseJsonObject(inputData)
        }

        try {

            val imgDownloader = PRDownloadHelper.getInstance(quaremexApplication.context as Context)

            // Each primitive is tested through its content, numbers and booleans included, and
            // only values starting with "http" are replaced. Each download blocks this coroutine's
            // thread until it finishes.
            val transformed = DVJsonHelper.transformAllJsonPrimitive(updatedJsonBaseAssets) { primitive ->
                if (primitive is JsonNull) return@transformAllJsonPrimitive primitive

                val url = primitive.content

                if(!url.startsWith("http"))
                    return@transformAllJsonPrimitive primitive

                // Naming the file from the URL's hash makes the same URL map to the same file on
                // later calls, which is what the exists check below relies on.
                val fileName = "preloaded_asset_${url.hashCode()}"
                val ext = url.toExtension(".jpeg")
                val name = fileName+ext
                val savePath = "$preLoadedAssetDir$name"
                val file = File(savePath)

                if(file.exists()){
                    return@transformAllJsonPrimitive JsonPrimitive(
                        toLocalFilePath(file.absolutePath)
                    )
                }else {
                    // When the download gives no file, the remote URL stays in the JSON.
                    val downloadedFile = imgDownloader.getBlocking(
                        url, fileName
                    ) ?: return@transformAllJsonPrimitive JsonPrimitive(
                        url /* if this is null oh well...*/
                    )

                    val copiedPath = copyFile(preLoadedAssetDir, downloadedFile, fileName)

                    if(copiedPath != null)
                        return@transformAllJsonPrimitive JsonPrimitive(
                            toLocalFilePath(copiedPath)
                        )
                    else return@transformAllJsonPrimitive primitive
                }
            }

            // The JSON with local paths is committed before the connector loads it.
            val replacedLinksWithLocalStorage = transformed.jsonObject.toString()
            // The JSON with local paths is committed first, then handed to the connector as the
            // project's own template JSON (not a sub-template).
            loadedJson.commitJson(
                replacedLinksWithLocalStorage,
                quaremexApplication
            )

            connector.loadTemplateJSON(
                replacedLinksWithLocalStorage,
                subtemplate = false
            )

        } catch (e: Exception) {
            quaremexApplication.logger.w(e)
        }
    }

    /*
    SUB DIRECTORY ASSETS
 */
    private fun createSubDirs() {
        File(path).createSubDirs(
            listOf(
                PRELOADED_ASSET_DIR, USER_ASSET_DIR,
                RENDER_PREVIEW_DIR
            )
        )
    }

    /**
     * Combining the user uid with the archive tag id keeps archive marks per user; with no user,
     * the id becomes "_" followed by the tag id.
     */
    private fun getArchiveJoin(): TemplateTagJoin {
        //each user marks their own archive for templates
        val archiveTag = TemplateNetworkModel.SpecialTag.Archive
        val contextualId =   "${quaremexApplication.user()?.uid ?: ""}_${archiveTag.id}"

        val join = TemplateTagJoin(
            loadedTemplate.template.id,
            contextualId
        )

        return join
    }


    /**
     * The join is built before the launch, so it uses the template id current at call time; both
     * insert and delete failures are only logged.
     */
    fun archive(shouldUnArchive: Boolean = false){
        val join = getArchiveJoin()

        GlobalScope.launch(Dispatchers.IO) {
            try {
                if(shouldUnArchive)
                    quaremexApplication.appDatabase.templateTagJoinDao().delete(join)
                else quaremexApplication.appDatabase.templateTagJoinDao().insert(join)
            }catch (e: Exception) {
                quaremexApplication.logger.w(e)
            }
        }
    }


    companion object {

        /**
         * Compared against in initWithTemplate to decide whether a unique name must be generated.
         */
        const val DEFAULT_PROJECT_NAME = "My project"

        /**
         * Used as the scheme in the paths that toLocalFilePath builds.
         */
        const val LOCAL_BASE_NAME = "local"

        /*
    BASE PATHS
    */
        private const val QUAREMEX_PROJECTS_DIR = "Quaremex Projects"
        /**
         * Read once, when the companion object is first initialised.
         */
        private val DEFAULT_BASE_PATH = Environment.getExternalStorageDirectory().absolutePath
        val QUAREMEX_PROJECT_BASE_PATH = "$DEFAULT_BASE_PATH/$QUAREMEX_PROJECTS_DIR/"


        /*
    SUB DIRECTORY ASSETS
 */
        const val PRELOADED_ASSET_DIR = "preloaded"
        const val USER_ASSET_DIR = "user"
        const val RENDER_PREVIEW_DIR = "preview"


    }
}
