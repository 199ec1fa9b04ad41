/*
 * Records whether the user has voted and in which direction; each flag stays null when the JSON
 * omits it.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

class UserVote : BaseModel() {
    @SerializedName("hasVoted")
    var hasVoted: Boolean? = null

    @SerializedName("isThumbUp")
    var votedUp: Boolean? = null

    @SerializedName("isThumbDown")
    var votedDown: Boolean? = null
}
