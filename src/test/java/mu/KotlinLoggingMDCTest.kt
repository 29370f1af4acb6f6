/*
 * Checks that withLoggingContext puts its MDC keys in place while the body runs, returns the
 * body's value, and removes the keys afterwards, also when the body throws.
 */
package mu

import org.junit.Assert.*
import org.junit.Test
import org.slf4j.MDC

class KotlinLoggingMDCTest {
    @Test
    fun keysHoldDuringTheBodyAndAreRemovedAfterAlsoWhenItThrows() {
        assertEquals("1", withLoggingContext("a" to "1") { MDC.get("a") })
        assertEquals("12", withLoggingContext("a" to "1", "b" to "2") { MDC.get("a") + MDC.get("b") })
        assertEquals("3", withLoggingContext(mapOf("c" to "3")) { MDC.get("c") })
        // The same three call forms wrapped as functions, so one loop can make each of them throw.
        val forms = listOf<(() -> Unit) -> Unit>(
            { body -> withLoggingContext("a" to "1", body) },
            { body -> withLoggingContext("a" to "1", "b" to "2", body = body) },
            { body -> withLoggingContext(mapOf("c" to "3"), body) }
        )
        for (form in forms) assertThrows(IllegalStateException::class.java) { form { throw IllegalStateException() } }
        listOf("a", "b", "c").forEach { assertNull(MDC.get(it)) }
    }
}
