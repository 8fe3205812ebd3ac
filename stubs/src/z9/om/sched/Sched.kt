// Stands in for the host daemon's schedules and holidays (JPA entities over the stand-in's H2 database).
package z9.om.sched

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import javax.persistence.*
import z9.om.policy.templated.ScheduledDoorModePolicy

@Entity
class HolType {
    @Id @GeneratedValue var unid: Int = 0
    var accountUnid: Int? = null
    var name: String? = null
}

@Entity
class HolCal {
    @Id @GeneratedValue var unid: Int = 0
    var accountUnid: Int? = null
    var name: String? = null
    @OneToMany(mappedBy = "holCal") var elements: MutableList<Hol> = mutableListOf()
}

@Entity
class Hol {
    @Id @GeneratedValue var unid: Int = 0
    var accountUnid: Int? = null
    var name: String? = null
    @Column(name = "holDate") var date: LocalDate? = null
    @ManyToOne var holType: HolType? = null
    @ManyToOne var holCal: HolCal? = null
}

@Entity
class Sched {
    @Id @GeneratedValue var unid: Int = 0
    var accountUnid: Int? = null
    var name: String? = null
    @OneToMany(mappedBy = "sched") var elements: MutableList<SchedElement> = mutableListOf()
    @OneToMany(mappedBy = "sched") var scheduledDoorModePolicies: MutableList<ScheduledDoorModePolicy> = mutableListOf()
}

// One interval of a schedule: on these days (and these holiday types) from start to end.
@Entity
class SchedElement {
    @Id @GeneratedValue var unid: Int = 0
    @ManyToOne var sched: Sched? = null
    @ElementCollection @Enumerated(EnumType.STRING) @CollectionTable(name = "SchedElementDay")
    var days: MutableSet<DayOfWeek> = mutableSetOf()
    @Column(name = "startTime") var start: LocalTime? = null
    @Column(name = "endTime") var end: LocalTime? = null
    @ManyToMany @JoinTable(name = "SchedElementHolType") var holTypes: MutableList<HolType> = mutableListOf()
}
