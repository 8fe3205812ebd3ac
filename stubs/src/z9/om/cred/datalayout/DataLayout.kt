// Stands in for the host daemon's card data layouts (JPA entity over the stand-in's H2 database).
package z9.om.cred.datalayout

import javax.persistence.*
import z9.om.cred.dataformat.DataFormat

@Entity
class DataLayout {
    @Id @GeneratedValue var unid: Int = 0
    var accountUnid: Int? = null
    var name: String? = null
    // The bit layout: total bits, and where the facility code and the card number sit.
    var bitCount: Int? = null
    var facilityCodeStart: Int? = null
    var facilityCodeLength: Int? = null
    var cardNumberStart: Int? = null
    var cardNumberLength: Int? = null
    @OneToMany(mappedBy = "dataLayout") var dataFormats: MutableList<DataFormat> = mutableListOf()
}
