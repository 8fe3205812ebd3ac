/*
 * Tests IStarMqttClient against a live TLS broker on localhost:8883, with a plain paho client
 * acting as the panel and subscribed to `<id>/#`. The panel's callback sends heartbeats, stamped
 * with their arrival time, to one queue and every other message to a second queue, which next()
 * reads. The client hands what the panel publishes to its callback, and the callback fills
 * inbound. PER_CLASS lets start() connect both sides once for all tests, so every test shares the
 * queues. Each test must consume exactly what it causes to be published, or a later next() reads a
 * leftover message.
 */
package z9.drivers.softwarehouse.istar_open.mqtt

import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import z9.drivers.softwarehouse.istar_open.om.*
import z9.drivers.softwarehouse.istar_open.om.IStarCommandPayloadType.*
import z9.drivers.softwarehouse.istar_open.om.IStarMessageType.*

// The client against the broker (stubs/broker); a paho "panel" subscribed to what it publishes.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClientSendsTest {
    // The id is the client's MQTT id and the root of its topics, and the panel connects as
    // "<id>-panel".
    private val id = "CS1-" + UUID.randomUUID().toString().take(8) // unique, also across runs at once
    private val gson = IStarJson.buildGson()
    private val heartbeats = LinkedBlockingQueue<Pair<Long, String>>() // arrival, JSON
    private val toPanel = LinkedBlockingQueue<Pair<String, String>>() // topic, JSON
    private val inbound = LinkedBlockingQueue<Pair<String, IStarMessage>>()
    private val callback = object : IStarMqttClientCallback {
        override fun onIStarMessage(topic: String, m: IStarMessage) { inbound.add(topic to m) }
    }
    // The last argument is the heartbeat interval in seconds, and 3 is the lowest value the
    // construction test accepts.
    private val client = IStarMqttClient("ssl://localhost:8883", id, "PANEL", callback, "keys/mqtt", 3)
    private val panel = MqttClient("ssl://localhost:8883", "$id-panel", MemoryPersistence())
    private var startedAt = 0L

    @BeforeAll
    fun start() {
        val k = "keys/mqtt/"
        val ssl = SslUtil.getSSLContext("${k}ca.crt", "${k}client.crt", "${k}client.key", "pw")
        panel.connect(MqttConnectOptions().apply { socketFactory = ssl.socketFactory })
        // The panel subscribes before client.start(), so the heartbeat sent at once on start can
        // still reach it.
        panel.subscribe("$id/#", 1) { topic, msg ->
            val json = msg.payload.decodeToString()
            // Heartbeats repeat every 3 s, so they are split off here to keep them out of the
            // ordered messages that next() checks.
            if (topic == "$id/heartbeat") heartbeats.add(System.nanoTime() to json) else toPanel.add(topic to json)
        }
        client.start()
        // startedAt is taken after start() returns, so a heartbeat that arrives during start gives
        // a negative gap and still passes the timing check.
        startedAt = System.nanoTime()
    }

    @AfterAll
    fun stop() {
        client.stop()
        panel.disconnect()
        panel.close()
    }

    private fun parse(json: String) = gson.fromJson(json, IStarMessage::class.java)

    // The next message to the panel, which must come on <id>/PANEL.
    private fun next(): IStarMessage {
        // The poll waits up to 5 s and fails the test if it gets null.
        val (topic, json) = toPanel.poll(5, SECONDS) ?: fail("nothing published")
        assertEquals("$id/PANEL", topic)
        return parse(json)
    }

    // Door ids run 0 until n, so the order of the objects can be checked after chunking.
    private fun doors(n: Int) = List(n) { IStarDoorObject().apply { id = it } }

    private fun IStarMessage.objects() = (payload as IStarCommandPayload).objectList!!

    @Test
    fun `a heartbeat goes out at once on start, and the panel's messages reach the callback`() {
        val (arrival, json) = heartbeats.poll(5, SECONDS) ?: fail("no heartbeat")
        // 1_500_000_000 ns is 1.5 s, half the 3 s interval, so a heartbeat that only went out on
        // schedule would fail this check.
        assertTrue(arrival - startedAt < 1_500_000_000, "first heartbeat late")
        assertTrue(parse(json).payload is IStarHeartbeatEventPayload)

        val from = "$id-panel"
        for (t in listOf("PANEL/$id", "PANEL/heartbeat")) panel.publish(t, """{"from":"$from","type":"EVENT","payload":
            {"eventType":"ACTIVITY_REPORT","objects":[{"type":"DOOR_ACCESS","id":7}]}}""".toByteArray(), 1, false)
        // others' heartbeats on PANEL/heartbeat are skipped
        val got = List(2) { generateSequence { inbound.poll(5, SECONDS) }.first { it.second.from == from } }
        // The two deliveries are compared as a set because their order is not fixed.
        assertEquals(setOf("PANEL/$id", "PANEL/heartbeat"), got.map { it.first }.toSet())
        for ((_, m) in got) assertTrue((m.payload as IStarActivityReportEventPayload).objectList!![0] is IStarDoorAccessEventObject)
    }

    @Test
    fun `sendConfigCommand splits 2500 objects into 1000, 1000 and 500, in order`() {
        client.sendConfigCommand(doors(2500))
        val sent = List(3) { next() }
        assertTrue(sent.all { it.type == COMMAND && (it.payload as IStarCommandPayload).type == CONFIGURE })
        assertEquals(listOf(1000, 1000, 500), sent.map { it.objects().size })
        // Joining the ids back gives 0..2499 only if no object was lost or reordered across the
        // three messages.
        assertEquals((0 until 2500).toList(), sent.flatMap { m -> m.objects().map { it.id } })
    }

    @Test
    fun `checked sends reject 1001 objects publishing nothing, and pass 1000`() {
        // send.name, the name of the function reference, labels which send failed an assertion.
        for (send in listOf(client::sendInfoCommand, client::sendConfigEvent, client::sendInfoEvent)) {
            assertThrows<IllegalArgumentException> { send(doors(1001)) }
            send(doors(1000))
            // had the 1001 gone out, it would come first
            assertEquals(1000, next().objects().size, send.name)
        }
    }

    @Test
    fun `each send publishes its payload kind`() {
        val door = listOf(IStarDoorObject().apply { id = 7 })
        val report = listOf(IStarDoorReportEventObject().apply { id = 7 })
        client.sendInfoCommand(door)
        client.sendConfigEvent(door)
        client.sendInfoEvent(door)
        client.sendObjectStatus(7, 3, IStarConfigureType.DOOR)
        client.sendActivityReportEvent(report)
        // Payloads are compared through their JSON, in send order: info command to
        // COMMAND/INFORMATION, config event to EVENT/CONFIGURE, info event to EVENT/INFORMATION.
        assertEquals(listOf(
            COMMAND to IStarCommandPayload(INFORMATION, door),
            EVENT to IStarCommandPayload(CONFIGURE, door),
            EVENT to IStarCommandPayload(INFORMATION, door),
            EVENT to IStarObjectStatusEventPayload(7, 3, IStarConfigureType.DOOR),
            EVENT to IStarActivityReportEventPayload(report),
        ).map { (t, p) -> t to gson.toJson(p) }, List(5) { next() }.map { it.type to gson.toJson(it.payload) })
    }

    @Test
    fun `construction rejects a heartbeat interval outside 3 to 60 seconds`() {
        // 2 and 61 lie just outside 3..60, so the constructor must throw for both values.
        for (s in listOf(2, 61)) assertThrows<IllegalArgumentException> {
            IStarMqttClient("u", "x", "y", callback, "k", s)
        }
    }
}
