package z9.drivers.softwarehouse.istar_open

import java.io.File
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import z9.daemon.Daemon
import z9.drivers.softwarehouse.istar_open.mqtt.SslUtil
import z9.drivers.softwarehouse.istar_open.om.IStarCommandPayload
import z9.drivers.softwarehouse.istar_open.om.IStarConfigObject
import z9.drivers.softwarehouse.istar_open.om.IStarConfigureAction
import z9.drivers.softwarehouse.istar_open.om.IStarJson
import z9.drivers.softwarehouse.istar_open.om.IStarMessage

/**
 * Shared by every uniqueId call in this JVM; with the process id in front, ids stay distinct
 * across parallel test JVMs too.
 */
private val ids = AtomicInteger()

/** A client id (and database name) no other driver of this or a parallel run uses. */
fun uniqueId(): String = "T${ProcessHandle.current().pid()}x${ids.incrementAndGet()}"

/** Polls [cond] until it holds; fails after [timeoutMillis]. */
fun waitFor(what: String, timeoutMillis: Long = 5_000, cond: () -> Boolean) {
    // The condition is checked before the deadline, so one that already holds returns at once
    // without sleeping.
    val end = System.currentTimeMillis() + timeoutMillis
    while (!cond()) {
        // fail throws, so this ends the loop; the condition gets one last check only up to 10 ms
        // before the deadline passes.
        if (System.currentTimeMillis() > end) fail<Unit>("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** The objects of a configure command. */
fun objectsOf(m: IStarMessage): List<IStarConfigObject> =
    (m.payload as IStarCommandPayload).objectList.orEmpty().map { it as IStarConfigObject }

/** "TYPE id", with a leading '-' for a removal: e.g. "DOOR 7", "-EVENT 400000050". */
fun keyOf(o: IStarConfigObject) = (if (o.action == IStarConfigureAction.REMOVE) "-" else "") + "${o.objectType} ${o.id}"

fun keysOf(m: IStarMessage) = objectsOf(m).joinToString { keyOf(it) }

/**
 * The panel PANEL on the test broker: subscribes to everything the driver [clientId] publishes
 * (before the driver starts) and keeps it in order; publishes as the panel on `PANEL/<to>`.
 */
class Panel(val clientId: String) : AutoCloseable {
    private val gson = IStarJson.buildGson()
    private val client = MqttClient("ssl://localhost:8883", "panel-$clientId", MemoryPersistence())

    /** Every message received: its topic and the parsed message. */
    val received = CopyOnWriteArrayList<Pair<String, IStarMessage>>()

    init {
        client.connect(MqttConnectOptions().apply {
            isCleanSession = true
            socketFactory = SslUtil.getSSLContext("keys/mqtt/ca.crt", "keys/mqtt/client.crt", "keys/mqtt/client.key", "password")
                .socketFactory
        })
        // Subscribing here, before the driver starts, keeps its first messages. The callback runs
        // on the paho thread, and the copy-on-write list lets tests read while it appends.
        client.subscribe("$clientId/#", 1) { topic, m ->
            received.add(topic to gson.fromJson(m.payload.decodeToString(), IStarMessage::class.java))
        }
    }

    /** The messages on `<clientId>/<sub>`; `PANEL` carries the configure commands. */
    fun on(sub: String = "PANEL"): List<IStarMessage> = received.filter { it.first == "$clientId/$sub" }.map { it.second }

    /** Publishes [json] as the panel's message on `PANEL/<to>`. */
    fun publish(json: String, to: String = clientId) =
        client.publish("PANEL/$to", MqttMessage(json.toByteArray()).apply { qos = 1 })

    /** Publishes an activity report of these objects (JSON objects without braces). */
    fun report(vararg objects: String, to: String = clientId) = publish(
        """{"from":"PANEL","time":${System.currentTimeMillis()},"version":1,"type":"EVENT","payload":""" +
            """{"eventType":"ACTIVITY_REPORT","objects":[${objects.joinToString(",") { "{$it}" }}]}}""",
        to,
    )

    override fun close() {
        if (client.isConnected) client.disconnect()
        client.close()
    }
}

/** A daemon on its own in-memory database and client id, with its panel listening. */
class Site(siteSql: File = File("stubs/site.sql"), clientId: String? = uniqueId()) : AutoCloseable {
    /**
     * With a null clientId the daemon gets no clientId property, yet the panel still listens on a
     * fresh id.
     */
    val id = clientId ?: uniqueId()
    val panel = Panel(id)
    val daemon = Daemon(
        Properties().apply {
            // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
            // closes; a fresh name per site keeps sites apart.
            setProperty("jdbcUrl", "jdbc:h2:mem:${uniqueId()};DB_CLOSE_DELAY=-1")
            setProperty("brokerUrl", "ssl://localhost:8883")
            if (clientId != null) setProperty("clientId", clientId)
        },
        siteSql,
    )

    /** Starts the daemon and waits for the sample site's connect sync: GET, timezone, objects, GET, the door. */
    fun start(commands: Int = 5): Site = apply {
        assertTrue(daemon.start())
        // At least, not exactly: more commands may already have arrived.
        waitFor("the connect sync") { panel.on().size >= commands }
    }

    fun command(vararg lines: String) = lines.forEach { daemon.command(it) }

    /** Runs [action] and asserts the configure commands it publishes, as [keysOf]; returns their objects. */
    fun sends(vararg expected: String, action: Site.() -> Unit): List<IStarConfigObject> {
        // Counted before the action, so earlier commands are left out of the check.
        val from = panel.on().size
        action()
        // Waits for at least the expected count; any extra already received by then makes the
        // assertion below fail.
        waitFor("${expected.size} configure commands") { panel.on().size >= from + expected.size }
        val got = panel.on().drop(from)
        assertEquals(expected.toList(), got.map(::keysOf))
        return got.flatMap(::objectsOf)
    }

    /**
     * The session factory closes last, after the driver reports idle, so work still in flight is
     * not cut off from the database.
     */
    override fun close() {
        panel.close()
        daemon.driver.awaitIdle()
        daemon.dbFacade.sessionFactory.close()
    }
}
