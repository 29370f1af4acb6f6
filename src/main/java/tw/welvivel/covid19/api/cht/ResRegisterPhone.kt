/*
 * Holds the id and key strings parsed from a response.
 */
package tw.welvivel.covid19.api.cht

data class ResRegisterPhone(val id: String, val key: String)
