package app.quaremex.androidbase1.network

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

/**
 * Same bound INSTANCE reference; the owner, name and signature identify the property for
 * reflection and equality checks.
 */
internal class NetworkRepositoryCompanionGetInstanceRaw21 : MutablePropertyReference0(NetworkRepository.Companion) {
    override fun get(): Any? {
        val receiver = this.receiver as NetworkRepository.Companion
        return NetworkRepository.INSTANCE
    }

    override fun set(value: Any?) {
        val receiver = this.receiver as NetworkRepository.Companion
        // The cast throws on null or a wrong type before anything is assigned.
        NetworkRepository.INSTANCE = value as NetworkRepository
    }
    override val name: String
        get() = "INSTANCE"
    override fun getOwner(): KDeclarationContainer = NetworkRepository.Companion::class
    override fun getSignature(): String = "getINSTANCE()Lapp/quaremex/androidbase1/network/NetworkRepository;"
}
