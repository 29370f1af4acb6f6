/*
 * JSON body for uploadAccountKeys, sent as a list of string values.
 */
package tw.welvivel.covid19.api.cht

data class UploadAccountKeysBody(val value: List<String>)
