// Stands in for the host daemon's door access transaction helpers.
package z9.drivers.access

import z9.om.cred.CredTemplate

object DoorAccessTransaction {
    data class MinMaxPinLength(val minPinLength: Int, val maxPinLength: Int)

    /** The shortest and longest PIN of the templates that have one; 0 when none does. */
    fun determineMinMaxPinLength(credTemplates: List<CredTemplate>): MinMaxPinLength {
        val lengths = credTemplates.mapNotNull { it.pinLength }.filter { it > 0 }
        return MinMaxPinLength(lengths.minOrNull() ?: 0, lengths.maxOrNull() ?: 0)
    }
}
