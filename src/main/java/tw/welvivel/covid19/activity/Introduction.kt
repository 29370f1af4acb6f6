/*
 * Holds string and drawable resource IDs for one introduction page.
 */
package tw.welvivel.covid19.activity

data class Introduction(
    val title: Int,
    val description: Int,
    var image: Int
)
