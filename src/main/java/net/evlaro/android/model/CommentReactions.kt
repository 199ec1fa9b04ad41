package net.evlaro.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serializable Gson wrapper around the commentReactions list, starting empty.
 */
class CommentReactions() : BaseModel(), Serializable {
    @SerializedName("commentReactions")
    internal var commentReactions: List<CommentReaction> = ArrayList<CommentReaction>()

    /**
     * Replaces the empty default with the given list, which is kept as passed.
     */
    constructor(items: List<CommentReaction>) : this() {
        commentReactions = items
    }

    fun getCommentReactions(): List<CommentReaction> {
        return commentReactions
    }
}
