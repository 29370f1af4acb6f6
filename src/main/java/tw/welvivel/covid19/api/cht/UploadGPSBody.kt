/*
 * Location report with coordinates and values, whose id defaults to the string gps.
 */
package tw.welvivel.covid19.api.cht

data class UploadGPSBody(
    val id: String = "gps",
    val lat: Double,
    val lon: Double,
    val value: ArrayList<String>
)
