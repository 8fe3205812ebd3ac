// Stands in for the host daemon's sync task elements and sync state tracking.
package z9.drivers.mqsync

import java.util.concurrent.ConcurrentHashMap
import org.hibernate.Session
import z9.om.sync.SyncObjType

/** What the controller last got for one object: the remote tag recorded after its last sync. */
class SyncStateElement(val objUnid: Int, val remoteTag: String?)

/** What an update will record; the driver may set [remoteTag]. */
class SyncUpdateSpec(var remoteTag: String? = null)

/** One object of a sync pass; [syncUpdateSpec] is present for updates only. */
class MqSyncTaskElement(
    val syncObjType: SyncObjType,
    val objUnid: Int,
    val obj: Any?,
    val syncStateElement: SyncStateElement,
    val syncUpdateSpec: SyncUpdateSpec?,
) {
    var apiUpdate: Any? = null
    var apiDelete: Any? = null

    override fun toString() = "MqSyncTaskElement[$syncObjType $objUnid ${if (syncUpdateSpec != null) "update" else "delete"}]"
}

/** The remote tag per (type, unid), in memory. */
class SyncStateTracker {
    private val remoteTags = ConcurrentHashMap<Pair<SyncObjType, Int>, String>()

    fun remoteTag(syncObjType: SyncObjType, objUnid: Int): String? = remoteTags[syncObjType to objUnid]

    /** A null [remoteTag] drops the record. */
    fun setRemoteTag(syncObjType: SyncObjType, objUnid: Int, remoteTag: String?) {
        if (remoteTag == null) remoteTags.remove(syncObjType to objUnid) else remoteTags[syncObjType to objUnid] = remoteTag
    }

    /** One element per given unid; remoteTag null when none is recorded. */
    @Suppress("UNUSED_PARAMETER")
    fun getPrimarySyncStateElements(session: Session, syncObjType: SyncObjType, unids: Collection<Int>): List<SyncStateElement> =
        unids.map { SyncStateElement(it, remoteTag(syncObjType, it)) }
}
