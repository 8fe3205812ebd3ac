// Stands in for the host daemon's event builder.
package z9.db

import z9.om.cred.Cred
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.xml.CredHolderRef
import z9.xml.CredRef
import z9.xml.DevRef

enum class EvtCode {
    DOOR_ACCESS_GRANTED, DOOR_ACCESS_DENIED,
    TAMPER, TAMPER_NORMAL,
    BATTERY_LOW, BATTERY_NORMAL,
    POWER_FAILURE, POWER_NORMAL,
}

/** An event to be saved: its code and the device, holder and credential it concerns. */
class EvtBuilder(val evtCode: EvtCode) {
    var dev: Dev? = null
    var credHolder: CredHolder? = null
    var cred: Cred? = null

    override fun toString() =
        "EvtBuilder[$evtCode" + listOfNotNull(dev?.let(::DevRef), credHolder?.let(::CredHolderRef), cred?.let(::CredRef))
            .joinToString("") { " $it" } + "]"
}
