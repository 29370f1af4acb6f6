/*
 * Three-way exposure result, with UNKNOWN alongside NORMAL and RISKY.
 */
package tw.welvivel.covid19.manager

enum class RiskStatus {
    NORMAL,
    RISKY,
    UNKNOWN
}
