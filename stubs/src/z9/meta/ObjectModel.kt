// Stands in for the host daemon's object model helpers.
package z9.meta

import org.hibernate.Hibernate

object ObjectModel {
    /** Casts [obj] to [clazz] after replacing a Hibernate proxy by the entity it stands for. */
    fun <T : Any> proxySafeCast(obj: Any, clazz: Class<T>): T = clazz.cast(Hibernate.unproxy(obj))
}
