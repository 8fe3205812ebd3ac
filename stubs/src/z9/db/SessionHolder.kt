// Stands in for the host daemon's session holder.
package z9.db

import org.hibernate.Session

/** An open Hibernate session handed to a device action; its owner closes it. */
class SessionHolder(val session: Session)
