// Stands in for the host daemon's card data formats (JPA entity over the stand-in's H2 database).
package z9.om.cred.dataformat

import javax.persistence.*
import z9.om.cred.datalayout.DataLayout

@Entity
class DataFormat {
    @Id @GeneratedValue var unid: Int = 0
    var accountUnid: Int? = null
    var name: String? = null
    @ManyToOne var dataLayout: DataLayout? = null
}
