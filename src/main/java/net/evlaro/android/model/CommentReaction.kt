/*
 * Room entity and Gson model for one comment reaction: an id, its name, icon and tint strings, a
 * count and whether the user has reacted. The table name is fixed as CommentReaction.
 */
package net.evlaro.android.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

@Entity(tableName = "CommentReaction")
data class CommentReaction(

    @PrimaryKey
    @SerializedName("id")
    var id: Int,

    @SerializedName("name")
    var name: String,

    @SerializedName("iconAction")
    var iconAction: String,

    @SerializedName("iconCount")
    var iconCount: String,

    @SerializedName("tintColor")
    var tintColor: String,

    @SerializedName("count")
    var count: Int,

    @SerializedName("hasReacted")
    var hasReacted: Boolean
) : BaseModel() {
    /**
     * No-argument constructor filling every field with zero, empty or false.
     */
    constructor(): this(
        id = 0,
        name = "",
        iconAction = "",
        iconCount = "",
        tintColor = "",
        count = 0,
        hasReacted = false
    )

    /**
     * Equality uses the id alone, so two reactions with id 5 but counts 1 and 2 compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is CommentReaction && other.id == this.id
    }

    override fun hashCode(): Int {
        return id
    }
}
