// Stand-in for SuperAdapter core's ConfigurationPlugin: carries a configuration object that holders read.
package com.ravindrabarthwal.superadaptercore.plugins

import com.ravindrabarthwal.superadaptercore.base.SuperAdapter
import com.ravindrabarthwal.superadaptercore.base.SuperPlugin

class ConfigurationPlugin<T>(data: T) : SuperPlugin {
    private val value: T = data

    fun getData(): T = value

    override fun apply(superAdapter: SuperAdapter<*, *>) {}
}
