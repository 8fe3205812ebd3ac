// Stands in for the host daemon's privileges (JPA entities over the stand-in's H2 database).
package z9.om.cred.priv

import javax.persistence.*
import org.hibernate.annotations.Proxy
import z9.om.dev.Dev
import z9.om.sched.Sched

enum class PrivType { DOOR }

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Proxy(lazy = false) // read eagerly: Kotlin getters are final
open class Priv {
    @Id @GeneratedValue var unid: Int = 0
    var accountUnid: Int? = null
    var name: String? = null
    @Enumerated(EnumType.STRING) var privType: PrivType? = null
}

@Entity
class DoorAccessPriv : Priv() {
    @ManyToOne var sched: Sched? = null
    // Doors or device groups.
    @ManyToMany @JoinTable(name = "DoorAccessPrivDev") var doors: MutableList<Dev> = mutableListOf()
}
