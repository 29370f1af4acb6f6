/*
 * Runs a block with key/value pairs put into the SLF4J mapped diagnostic context, so log lines
 * written inside carry them, and removes those keys in finally even when the block throws.
 */
package mu

import kotlin.io.use
import org.slf4j.MDC

/**
 * The closeable from putCloseable removes the key when use closes it, after body returns or
 * throws.
 */
inline fun <T> withLoggingContext(pair: Pair<String, String>, body: () -> T): T =
    MDC.putCloseable(pair.first, pair.second).use {
        return@withLoggingContext body()
    }

inline fun <T> withLoggingContext(vararg pair: Pair<String, String>, body: () -> T): T {
    try {
        for (p in pair)
            MDC.put(p.first, p.second)

        // Execute body
        return body()
    } finally {
        for (p in pair)
            MDC.remove(p.first)
    }
}

inline fun <T> withLoggingContext(map: Map<String, String>, body: () -> T): T {
    try {
        map.forEach {
            MDC.put(it.key, it.value)
        }

        // Execute body
        return body()
    } finally {
        map.forEach {
            MDC.remove(it.key)
        }
    }
}
