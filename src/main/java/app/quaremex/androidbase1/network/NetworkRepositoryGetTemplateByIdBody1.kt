package app.quaremex.androidbase1.network

import app.quaremex.androidbase1.utils.ApiParams

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Fills request params for one template id; both populate flags are always sent as true.
 */
internal class NetworkRepositoryGetTemplateByIdBody1(private val id: String) :
    Lambda(1), Function1<ApiParams, Unit> {
    override fun invoke(params: ApiParams) {
        params.put("action", "get-template")
        params.put("template_id", id)
        params.put("populateTemplateJson", true)
        params.put("populate", true)
    }
}
