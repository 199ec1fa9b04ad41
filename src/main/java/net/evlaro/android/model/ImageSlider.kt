package net.evlaro.android.model

/**
 * Read-only holder for one slider image: its name, resource id, URL, hotspots and size.
 */
class ImageSlider(name: String, resId: Int, imageUrl: String, hotspots: List<Hotspot>, width: Float, height: Float) {

    val name: String
    val resId: Int
    val imageUrl: String
    val hotspots: List<Hotspot>
    /**
     * Holds the constructor's width argument; adscanHeight likewise holds height.
     */
    val adscanWidth: Float
    val adscanHeight: Float

    init {
        this.name = name
        this.resId = resId
        this.imageUrl = imageUrl
        this.hotspots = hotspots
        this.adscanWidth = width
        this.adscanHeight = height
    }
}
