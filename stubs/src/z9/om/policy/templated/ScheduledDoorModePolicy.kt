// Stands in for the host daemon's scheduled door-mode policy (JPA entity over the stand-in's H2 database).
package z9.om.policy.templated

import javax.persistence.*
import z9.om.dev.types.Door
import z9.om.dev.types.DoorModeStaticState
import z9.om.sched.Sched

// A templated policy of a door: while its schedule is active, the door is in doorModeType.
@Entity
class ScheduledDoorModePolicy {
    @Id @GeneratedValue var unid: Int = 0
    var accountUnid: Int? = null
    var name: String? = null
    @ManyToOne lateinit var door: Door
    @ManyToOne var sched: Sched? = null
    @Enumerated(EnumType.STRING) var doorModeType: DoorModeStaticState? = null
}
