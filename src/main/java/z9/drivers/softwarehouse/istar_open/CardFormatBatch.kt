package z9.drivers.softwarehouse.istar_open

import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.drivers.softwarehouse.istar_open.om.IStarCardFormatObject
import z9.drivers.softwarehouse.istar_open.om.IStarObject
import z9.drivers.softwarehouse.istar_open.om.IStarReaderObject

/**
 * The card format changes of one sync pass (one session) of a controller, sent together: the
 * upserts, then the readers (which name the formats, as converted when the batch was created),
 * then the removals, so a reader never names a format the panel does not have. Sent once.
 */
class CardFormatBatch(private val session: Session, private val readers: List<IStarReaderObject>) {

    // By id; the latest change of a format wins.
    private val upserts = LinkedHashMap<Int?, IStarCardFormatObject>()
    private val removals = LinkedHashMap<Int?, IStarCardFormatObject>()
    private var sent = false

    /**
     * Identity, not equality: a batch from an earlier session never matches a later one, even an
     * equal session.
     */
    fun belongsTo(session: Session): Boolean = this.session === session

    fun upsert(cardFormat: IStarCardFormatObject) {
        // A format is never in both maps, so the latest of upsert and remove decides what is sent.
        removals.remove(cardFormat.id)
        upserts[cardFormat.id] = cardFormat
    }

    fun remove(cardFormat: IStarCardFormatObject) {
        // Dropping the pending upsert keeps a removed format from being re-added after its
        // removal.
        upserts.remove(cardFormat.id)
        removals[cardFormat.id] = cardFormat
    }

    fun send(logger: Logger, logPrefix: String, sender: (List<IStarObject>) -> Unit) {
        if (sent) {
            logger.info("${logPrefix}CardFormatBatch.send: already sent, nothing to send: $this")
            return
        }
        // Set before sending, so a sender that throws leaves the batch sent rather than sending
        // part of it twice.
        sent = true
        // Empty groups are skipped, so the sender is never called with an empty list.
        listOf(upserts.values.toList(), readers, removals.values.toList())
            .filter { it.isNotEmpty() }
            .forEach(sender)
    }

    override fun toString() =
        "CardFormatBatch[upserts=${upserts.keys} readers=${readers.map { it.id }} removals=${removals.keys}" +
            (if (sent) " sent" else "") + "]"
}
