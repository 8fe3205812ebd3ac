// Stands in for the host daemon's logger factory.
package z9.util

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

object UnobfuscatedLoggerFactory {
    /** A log4j logger named `pkg.name`, so logs read the same whatever obfuscation does to [clazz]. */
    fun getLogger(clazz: Class<*>, pkg: String, name: String): Logger = LogManager.getLogger("$pkg.$name")
}
