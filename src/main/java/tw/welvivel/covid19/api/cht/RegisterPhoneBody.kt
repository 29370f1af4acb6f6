/*
 * Carries a phone number and an imei as a JSON request body.
 */
package tw.welvivel.covid19.api.cht

data class RegisterPhoneBody(val phone: String, val imei: String)
