/*
 * Exercises CardFormatBatch with bare card formats and a proxy Session that equals only itself.
 * sends records every call a single send makes to its sender, in order. This pins down the call
 * order, the last-change-wins rule per id, and the one-send rule.
 */
package z9.drivers.softwarehouse.istar_open

import java.lang.reflect.Proxy
import org.apache.logging.log4j.LogManager
import org.hibernate.Session
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import z9.drivers.softwarehouse.istar_open.om.*

class CardFormatBatchTest {
    // Receives send's message on a repeated send.
    private val logger = LogManager.getLogger(CardFormatBatchTest::class.java)

    // A Session that is equal only to itself
    private fun session() = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Session::class.java)) { p, m, a ->
        if (m.name == "equals") p === a[0] else null
    } as Session

    // Only the id is set, since the batch keys changes by id.
    private fun format(id: Int) = IStarCardFormatObject().apply { this.id = id }

    // What one send passes to the sender, call by call
    private fun sends(batch: CardFormatBatch) =
        mutableListOf<List<IStarObject>>().also { calls -> batch.send(logger, "") { calls.add(it) } }

    @Test
    fun `send sends the upserts, then the readers, then the removals, and only once`() {
        val reader = IStarReaderObject().apply { id = 3 }
        val (f21, f22) = format(21) to format(22)
        // One upsert, one reader and one removal give three calls, in that order.
        val batch = CardFormatBatch(session(), listOf(reader)).apply { upsert(f21); remove(f22) }
        assertEquals(listOf(listOf(f21), listOf(reader), listOf(f22)), sends(batch))
        // A second send makes no calls.
        assertEquals(emptyList<List<IStarObject>>(), sends(batch))
    }

    @Test
    fun `only upserts or only removals go in one call, the latest change of a format winning`() {
        // Two distinct objects with the same id 21, so assertEquals can tell which one won by its
        // instance.
        val (upserted, removed) = format(21) to format(21)
        // The later upsert evicts the removal, leaving a single call.
        val reupserted = CardFormatBatch(session(), emptyList()).apply { remove(removed); upsert(upserted) }
        assertEquals(listOf(listOf(upserted)), sends(reupserted))
        val reremoved = CardFormatBatch(session(), emptyList()).apply { upsert(upserted); remove(removed) }
        assertEquals(listOf(listOf(removed)), sends(reremoved))
    }

    @Test
    fun `belongsTo only the session it was made in`() {
        val s = session()
        val batch = CardFormatBatch(s, emptyList())
        assertTrue(batch.belongsTo(s))
        // A fresh proxy is a different instance, and belongsTo compares by identity.
        assertFalse(batch.belongsTo(session()))
    }
}
