// Stands in for the host daemon's object references, as written in logs: `Type[unid name]`.
package z9.xml

import z9.om.cred.Cred
import z9.om.cred.dataformat.DataFormat
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.types.Actuator
import z9.om.dev.types.Controller
import z9.om.dev.types.CredReader
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.dev.types.Sensor
import z9.om.sched.Hol
import z9.om.sched.Sched

abstract class Ref(val unid: Int, val name: String?) {
    override fun toString() = "${javaClass.simpleName.removeSuffix("Ref")}[$unid${name?.let { " $it" } ?: ""}]"
}

class AccountRef(unid: Int, name: String?) : Ref(unid, name)
class ActuatorRef(o: Actuator) : Ref(o.unid, o.name)
class ControllerRef(o: Controller) : Ref(o.unid, o.name)
class CredHolderRef(o: CredHolder) : Ref(o.unid, o.name)
class CredReaderRef(o: CredReader) : Ref(o.unid, o.name)
class CredRef(o: Cred) : Ref(o.unid, o.name)
class DataFormatRef(o: DataFormat) : Ref(o.unid, o.name)
class DevGroupRef(o: DevGroup) : Ref(o.unid, o.name)
class DevRef(o: Dev) : Ref(o.unid, o.name)
class DoorAccessPrivRef(o: DoorAccessPriv) : Ref(o.unid, o.name)
class DoorRef(o: Door) : Ref(o.unid, o.name)
class HolRef(o: Hol) : Ref(o.unid, o.name)
class SchedRef(o: Sched) : Ref(o.unid, o.name)
class SensorRef(o: Sensor) : Ref(o.unid, o.name)
