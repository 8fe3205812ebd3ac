// Stands in for the host daemon's device types (JPA entities over the stand-in's H2 database).
package z9.om.dev.types

import javax.persistence.*
import z9.om.dev.Dev
import z9.om.policy.templated.ScheduledDoorModePolicy

@Entity
class Controller : Dev() {
    // An IANA zone id, e.g. "America/New_York".
    var timeZone: String? = null
}

@Entity
class Door : Dev() {
    @OneToMany(mappedBy = "door") var templatedPolicies: MutableList<ScheduledDoorModePolicy> = mutableListOf()
}

@Entity
class CredReader : Dev()

@Entity
class Sensor : Dev()

@Entity
class Actuator : Dev()

@Entity
class DevGroup : Dev() {
    @ManyToMany @JoinTable(name = "DevGroupMember") var members: MutableList<Dev> = mutableListOf()
}

enum class DoorModeStaticState { LOCKED, UNLOCKED, ACCESS_CONTROLLED }

class DoorMode {
    var staticState: DoorModeStaticState? = null
    var allowCard: Boolean? = null

    override fun toString() = "DoorMode(staticState=$staticState, allowCard=$allowCard)"
}
