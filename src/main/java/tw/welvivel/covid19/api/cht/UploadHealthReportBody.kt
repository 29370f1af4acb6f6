/*
 * Request body that pairs a report id, which defaults to health_report, with string values.
 */
package tw.welvivel.covid19.api.cht

import java.util.ArrayList

data class UploadHealthReportBody(val id: String = "health_report", val value: ArrayList<String>)
