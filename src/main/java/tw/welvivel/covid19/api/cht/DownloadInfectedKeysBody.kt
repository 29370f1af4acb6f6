/*
 * JSON body of the hash download, holding a list of string values.
 */
package tw.welvivel.covid19.api.cht

data class DownloadInfectedKeysBody(
    val value: List<String>
)
