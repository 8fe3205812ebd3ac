// Stands in for the host daemon's driver exceptions.
package z9.drivers

import z9.om.dev.state.CommOfflineReason

/** The connection cannot be made; [commOfflineReason] tells why. */
class CommOfflineReasonException(
    val commOfflineReason: CommOfflineReason,
    message: String,
) : RuntimeException("$commOfflineReason: $message") {
    override fun toString() = "CommOfflineReasonException: $message"
}

/** The object is not for this driver or panel and is left out. */
class SkipDomainObjectException(message: String) : RuntimeException(message) {
    override fun toString() = "SkipDomainObjectException: $message"
}

/** The object lacks data its conversion needs. */
class UnconvertableDomainObjectException(message: String) : RuntimeException(message) {
    override fun toString() = "UnconvertableDomainObjectException: $message"
}
