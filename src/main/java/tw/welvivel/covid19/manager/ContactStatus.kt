/*
 * Holds the count of distinct contacted keys and whether any was risky.
 */
package tw.welvivel.covid19.manager

data class ContactStatus(
    val keyCount: Int,
    val isRisky: Boolean
)
