// Stands in for the host daemon's device model (JPA entity over the stand-in's H2 database).
package z9.om.dev

import javax.persistence.*
import org.hibernate.annotations.Proxy

enum class DevPlatform { SOFTWARE_HOUSE_ISTAR_OPEN }

enum class DevMod(val parentDevMod: DevMod? = null) {
    IO_CONTROLLER_SOFTWARE_HOUSE_ISTAR_OPEN,
    IO_CONTROLLER_SOFTWARE_HOUSE_ISTAR_OPEN_ACM,
}

enum class DevType { IO_CONTROLLER, CRED_READER, SENSOR, ACTUATOR, DOOR, DEV_GROUP }

enum class DevSubType { IO_CONTROLLER_SUB }

enum class DevUse { SENSOR_TAMPER, SENSOR_BATTERY, SENSOR_POWER }

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Proxy(lazy = false) // read eagerly: Kotlin getters are final
open class Dev {
    @Id @GeneratedValue var unid: Int = 0
    var accountUnid: Int? = null
    var name: String? = null
    var enabled: Boolean = true
    @Enumerated(EnumType.STRING) var devType: DevType? = null
    @Enumerated(EnumType.STRING) var devSubType: DevSubType? = null
    @Enumerated(EnumType.STRING) var devMod: DevMod? = null
    @Enumerated(EnumType.STRING) var devUse: DevUse? = null
    var address: String? = null
    @ManyToOne var physicalParent: Dev? = null
    @OneToMany(mappedBy = "physicalParent") var physicalChildren: MutableList<Dev> = mutableListOf()
    @ManyToOne var logicalParent: Dev? = null
    @OneToMany(mappedBy = "logicalParent") var logicalChildren: MutableList<Dev> = mutableListOf()
}
