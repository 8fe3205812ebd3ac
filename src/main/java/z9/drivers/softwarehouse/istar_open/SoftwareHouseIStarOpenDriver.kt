package z9.drivers.softwarehouse.istar_open

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    SoftwareHouseIStarOpenDriver::class.java,
    "z9.drivers.softwarehouse.istar_open",
    "SoftwareHouseIStarOpenDriver"
)

/**
 * Upper bound, in characters, for a sync state element's remote tag.
 */
private const val SYNC_STATE_ELEMENT_REMOTE_TAG_MAX_LENGTH = 1024
