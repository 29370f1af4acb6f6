/*
 * Holds the id, device id, time and string values from a response.
 */
package tw.welvivel.covid19.api.cht

data class ResUserType(
    val id: String,
    val deviceId: String,
    val time: String,
    val value: ArrayList<String>
)
