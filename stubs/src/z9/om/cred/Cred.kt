// Stands in for the host daemon's credentials (JPA entities over the stand-in's H2 database).
package z9.om.cred

import javax.persistence.*
import z9.om.cred.dataformat.DataFormat
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder

@Entity
class Cred {
    @Id @GeneratedValue var unid: Int = 0
    var accountUnid: Int? = null
    var name: String? = null
    @ManyToOne var credHolder: CredHolder? = null
    var cardNum: Long? = null
    var pin: String? = null
    @ManyToOne var dataFormat: DataFormat? = null
    @ManyToMany @JoinTable(name = "CredPriv") var privs: MutableList<Priv> = mutableListOf()
}

@Entity
class CredTemplate {
    @Id @GeneratedValue var unid: Int = 0
    var accountUnid: Int? = null
    var name: String? = null
    var pinLength: Int? = null
}
