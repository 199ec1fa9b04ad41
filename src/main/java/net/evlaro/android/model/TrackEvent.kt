/*
 * Pairs an optional event name with an optional JSONObject of metadata.
 */
package net.evlaro.android.model

import org.json.JSONObject

class TrackEvent :BaseModel(){
    var event: String? = null
    var metaData:JSONObject?=null
}
