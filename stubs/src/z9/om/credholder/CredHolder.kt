// Stands in for the host daemon's credential holders (JPA entity over the stand-in's H2 database).
package z9.om.credholder

import javax.persistence.*
import z9.om.cred.Cred
import z9.om.cred.priv.Priv

@Entity
class CredHolder {
    @Id @GeneratedValue var unid: Int = 0
    var accountUnid: Int? = null
    var name: String? = null
    @OneToMany(mappedBy = "credHolder") var creds: MutableList<Cred> = mutableListOf()
    @ManyToMany @JoinTable(name = "CredHolderPriv") var privs: MutableList<Priv> = mutableListOf()
}
