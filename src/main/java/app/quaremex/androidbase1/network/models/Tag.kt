/*
 * Tag is a Room entity keyed by id that also serves as an item for the super adapter. It reports
 * the TAG item properties and a span of one. For diffing, isSame compares only ids, while
 * hasSameContents uses data-class equality over all constructor fields.
 */
package app.quaremex.androidbase1.network.models

import android.content.Context
import androidx.room.Entity
import androidx.room.PrimaryKey

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.superadapterconfig.GenericItemProperties

import com.ravindrabarthwal.superadaptercore.item.SuperItem
import com.ravindrabarthwal.superadaptercore.item.SuperItemProperties

import java.io.Serializable

@Entity
data class Tag(
    @PrimaryKey var id: String,
    var createdAt: Long = 0,
    var updatedAt: Long = 0,
    var name: String?=null,
    var color: String?=null,
    var paid:Boolean=false,
    var iconUrl: String?=null
) : Serializable, SuperItem {

    override fun itemProperties(): SuperItemProperties {
        return GenericItemProperties.TAG
    }

    override fun spanCount(): Int = 1

    override fun hasSameContents(newItem: SuperItem): Boolean {
        if(newItem is Tag) {
            return this==newItem
        }
        return false
    }

    override fun isSame(newItem: SuperItem): Boolean {
        return if (newItem is Tag) {
            id == newItem.id
        } else {
            false
        }
    }

    /**
     * When iconUrl is null or blank, this builds a URL from the configured default icon base URL
     * plus name and ".png" (name "star" gives base + "star.png"). It stores the result, so later
     * calls reuse it.
     */
    fun getIconUrl(context: Context):String{
        if(iconUrl.isNullOrBlank()){
            iconUrl = QuaremexConfiguration.getString(R.string.default_icon_base_url,context) +name+".png"
        }
        return iconUrl!!
    }

}
