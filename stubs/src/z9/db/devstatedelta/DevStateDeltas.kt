// Stands in for the host daemon's device state deltas.
package z9.db.devstatedelta

import z9.db.EvtBuilder
import z9.om.dev.state.ActivityState
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.PowerState
import z9.om.dev.state.SupervisionState
import z9.om.dev.state.TamperState
import z9.om.dev.types.DoorMode

/** One change of one aspect of a device's state; a null state leaves the aspect as it is. */
abstract class DevStateDelta

/** [aspect] null means the device's main activity aspect. */
data class ActivityStateDelta(val aspect: DevAspect?, val state: ActivityState?) : DevStateDelta() {
    constructor(state: ActivityState?) : this(null, state)
}

data class SupervisionStateDelta(val state: SupervisionState?) : DevStateDelta()

data class DoorModeDelta(val doorMode: DoorMode) : DevStateDelta()

data class TamperStateDelta(val state: TamperState, val evtBuilder: EvtBuilder) : DevStateDelta()

data class BatteryStateDelta(val state: BatteryState, val evtBuilder: EvtBuilder) : DevStateDelta()

data class PowerStateDelta(val state: PowerState, val evtBuilder: EvtBuilder) : DevStateDelta()

data class CommStateDelta(val state: CommState) : DevStateDelta()

data class CommEncryptionStateDelta(val state: CommEncryptionState) : DevStateDelta()
