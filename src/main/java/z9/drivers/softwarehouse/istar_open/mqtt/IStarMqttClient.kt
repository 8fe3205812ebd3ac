package z9.drivers.softwarehouse.istar_open.mqtt

import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import org.apache.logging.log4j.Logger
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import z9.drivers.softwarehouse.istar_open.om.IStarActivityReportEventPayload
import z9.drivers.softwarehouse.istar_open.om.IStarActivityReportObject
import z9.drivers.softwarehouse.istar_open.om.IStarCommandPayload
import z9.drivers.softwarehouse.istar_open.om.IStarCommandPayloadType
import z9.drivers.softwarehouse.istar_open.om.IStarConfigureType
import z9.drivers.softwarehouse.istar_open.om.IStarEventObject
import z9.drivers.softwarehouse.istar_open.om.IStarHeartbeatEventPayload
import z9.drivers.softwarehouse.istar_open.om.IStarJson
import z9.drivers.softwarehouse.istar_open.om.IStarMessage
import z9.drivers.softwarehouse.istar_open.om.IStarMessageType
import z9.drivers.softwarehouse.istar_open.om.IStarObject
import z9.drivers.softwarehouse.istar_open.om.IStarObjectStatusEventPayload
import z9.drivers.softwarehouse.istar_open.om.IStarPayload
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    IStarMqttClient::class.java,
    "z9.drivers.softwarehouse.istar_open.mqtt",
    "IStarMqttClient"
)

class IStarMqttClient (
    val brokerUrl: String = "ssl://localhost:8883",
    val clientId: String,
    val remoteId: String,
    val callback: IStarMqttClientCallback,
    private val keyFolderPath: String,
    private val heartbeatIntervalSeconds: Int = DEFAULT_HEARTBEAT_INTERVAL_SECONDS,
    /**
     * Optional in-flight window limit in messages.
     * When null, the paho library default is used.
     */
    private val maxInflight: Int? = null,
) {

    private val logPrefix = "[$clientId] "

    private val gson: Gson = IStarJson.buildGson()

    /**
     * Paho MQTT client instance; initialized in [start].
     */
    private lateinit var client: MqttClient

    /**
     * Internal heartbeat scheduler and future used to send periodic heartbeats.
     */
    private var heartbeatExecutor: ScheduledExecutorService? = null
    private var heartbeatFuture: ScheduledFuture<*>? = null

    init {
        // Rejects intervals outside 3..60 seconds at construction, before any connection is
        // attempted.
        require(heartbeatIntervalSeconds in MIN_HEARTBEAT_INTERVAL_SECONDS..MAX_HEARTBEAT_INTERVAL_SECONDS) {
            "heartbeatIntervalSeconds must be in [$MIN_HEARTBEAT_INTERVAL_SECONDS..$MAX_HEARTBEAT_INTERVAL_SECONDS], got $heartbeatIntervalSeconds"
        }
    }

    /**
     * Connect to the MQTT broker over TLS with client certificate authentication;
     * starts to receive messages.
     * This uses the client mode where the client presents its certificate to the broker.
     */
    fun start() {

        // The key folder path is logged, but the key password is not.
        logger.info("${logPrefix}start: brokerUrl=$brokerUrl, clientId=$clientId, keyFolderPath=$keyFolderPath")

        // Create MQTT client with in-memory persistence
        client = MqttClient(brokerUrl, clientId, MemoryPersistence())

        // Set up callback to handle messages
        client.setCallback(object : MqttCallback {
            // Only logs the loss; nothing here reconnects or restarts the heartbeat loop.
            override fun connectionLost(cause: Throwable) {
                logger.info("${logPrefix}lost connection: ${cause.message}")
            }

            override fun messageArrived(topic: String, message: MqttMessage) {

                val jsonStr=message.payload.decodeToString()
                logger.info("${logPrefix}received message on topic [$topic]: $jsonStr")

                // A payload that fails to parse is logged in full and dropped: rethrown, paho would
                // treat it as fatal and drop the connection.
                val iStarMessage: IStarMessage = try {
                    gson.fromJson(jsonStr, IStarMessage::class.java)
                } catch (e: Exception) {
                    logger.warn("${logPrefix}messageArrived: offending JSON:\n$jsonStr")
                    logger.error("${logPrefix}messageArrived: error parsing message: ${e.message}", e)
                    return
                }

                // Callback failures are rethrown, so a failing handler drops the connection.
                try {
                    callback.onIStarMessage(topic, iStarMessage)
                } catch (e: Exception) {
                    logger.error("${logPrefix}messageArrived: error in onIStarMessage callback: ${e.message}", e)
                    throw e
                }

            }

            override fun deliveryComplete(token: IMqttDeliveryToken) {
                logger.info("${logPrefix}delivery complete, token=${token}")
            }
        })

        // Get SSL context and socket factory; the password only guards the in-memory key store, so
        // a random one per start serves
        val sslContext: SSLContext =
            SslUtil.getSSLContext(
                "$keyFolderPath/ca.crt",
                "$keyFolderPath/client.crt",
                "$keyFolderPath/client.key",
                UUID.randomUUID().toString()
            )

        // Create connection options
        val options = MqttConnectOptions().apply {
            // A clean session keeps no subscriptions or queued messages across reconnects, so
            // start() must subscribe again each time.
            isCleanSession = true
            connectionTimeout = 30
            keepAliveInterval = 60
            socketFactory = sslContext.socketFactory
        }
        // Only override the paho in-flight default when explicitly configured.
        maxInflight?.let { options.maxInflight = it }

        // Connect to broker; a client that fails to connect is closed, releasing its resources
        try {
            client.connect(options)
        } catch (e: Exception) {
            client.close()
            throw e
        }
        logger.info("${logPrefix}connected to broker")

        // Subscribe to main topic to receive all messages
        val mainSubscriptionTopic = "$remoteId/$clientId"
        // and also ones destined to all EDGE - heartbeats
        val heartbeatSubscriptionTopic = "$remoteId/heartbeat"
        // Inbound topics are "remoteId/clientId" and "remoteId/heartbeat", the mirror of the
        // "clientId/..." topics used for publishing.
        client.subscribe(mainSubscriptionTopic)
        client.subscribe(heartbeatSubscriptionTopic)
        logger.info("${logPrefix}connected and subscribed to topics: [$mainSubscriptionTopic], [$heartbeatSubscriptionTopic]")

        // delay for a bit
        Thread.sleep(1000)

        // Runs after the subscriptions so the first heartbeat, sent at once with zero delay, goes
        // out on a connected client.
        startHeartbeatLoop()
    }

    /**
     * Stop the heartbeats, disconnect from the broker and close the client.
     *
     * Failures of `client.disconnect()` and `client.close()` are logged, not rethrown.
     */
    fun stop() {
        logger.info("${logPrefix}stop")
        stopHeartbeatLoop()
        // If start() never ran, reading the lateinit client throws
        // UninitializedPropertyAccessException here, outside the try.
        client.let {
            logger.info("${logPrefix}disconnecting")
            try {
                if (it.isConnected) it.disconnect()
                it.close()
            } catch (e: MqttException) {
                logger.info("${logPrefix}stop: ${e::class.java} $e")
            } catch (e: Exception) {
                logger.warn("${logPrefix}stop: ${e::class.java} $e", e)
            }
        }
        logger.info("${logPrefix}disconnected")
    }

    /**
     * Start sending heartbeats at a fixed rate on a daemon thread.
     */
    private fun startHeartbeatLoop() {
        // A daemon thread does not keep the JVM alive if stop() is never called.
        val executor = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "IStarMqttClient-$clientId-heartbeat").apply { isDaemon = true }
        }
        heartbeatExecutor = executor
        // Exceptions are caught inside the task because scheduleAtFixedRate cancels all later runs
        // after one task throws.
        heartbeatFuture = executor.scheduleAtFixedRate({
            try {
                sendHeartbeat()
            } catch (e: Exception) {
                logger.warn("${logPrefix}heartbeat send failed: ${e::class.java} $e", e)
            }
        }, 0, heartbeatIntervalSeconds.toLong(), TimeUnit.SECONDS)

        logger.info("${logPrefix}heartbeat loop started, interval=${heartbeatIntervalSeconds}s")
    }

    /**
     * Cancel the current heartbeat task and shut down its scheduler.
     */
    private fun stopHeartbeatLoop() {
        // Cancelling with false lets a heartbeat already running finish; shutdownNow then
        // interrupts whatever remains.
        heartbeatFuture?.cancel(false)
        heartbeatFuture = null
        heartbeatExecutor?.shutdownNow()
        heartbeatExecutor = null
    }

    /**
     * Send a heartbeat with no status payload.
     */
    private fun sendHeartbeat() {
        // Sends an empty list, so the size check in sendHeartbeatEvent always passes.
        sendHeartbeatEvent(emptyList())
    }

    /**
     * Build and publish to the appropriate topic:
     * - `clientId/heartbeat` for heartbeats
     * - `clientId/remoteId` for all other messages
     */
    private fun sendIStarMessage(iStarMessage: IStarMessage) {

        val jsonStr: String = gson.toJson(iStarMessage)

        val message = MqttMessage(jsonStr.toByteArray())
        // QoS 1 gives at-least-once delivery, so receivers may see duplicates.
        message.qos = 1

        // Heartbeats go to "clientId/heartbeat"; every other payload goes to "clientId/remoteId".
        val publishTopic = if (iStarMessage.payload is IStarHeartbeatEventPayload)
            "$clientId/heartbeat"
        else
            "$clientId/$remoteId"

        client.publish(
            publishTopic,
            message
        )

        logger.info("${logPrefix}published message to topic [$publishTopic]: ${message.payload.decodeToString()}")
    }

    private fun sendEvent(iStarPayload: IStarPayload) {
        val iStarMessage = IStarMessage(
            from = clientId,
            time = System.currentTimeMillis(),
            version = 1,
            type = IStarMessageType.EVENT,
            payload = iStarPayload
        )
        sendIStarMessage(iStarMessage)
    }

    private fun sendCommand(iStarPayload: IStarPayload) {
        val iStarMessage = IStarMessage(
            from = clientId,
            time = System.currentTimeMillis(),
            version = 1,
            type = IStarMessageType.COMMAND,
            payload = iStarPayload
        )
        sendIStarMessage(iStarMessage)
    }

    /**
     * Send iStar objects for configuration. N.B. the [objects] must be fully populated with all relationships,
     * dependents, etc. Single MQTT message does not exceed the iStar limit of 1000 configure commands, splitting
     * is performed automatically.
     */
    fun sendConfigCommand(objects: List<IStarObject>) {

        // Every configure command is split into chunks of at most 1000 objects; for example, 2500
        // objects go out as three messages of 1000, 1000 and 500. Each chunk is a separate message
        // and no send is atomic across chunks.
        // An empty list still sends one message with no objects.
        if (objects.size <= MAX_OBJECTS_PER_MESSAGE) {
            // Single message - no batching needed
            val iStarPayload = IStarCommandPayload(
                commandType = IStarCommandPayloadType.CONFIGURE,
                objects = objects)
            sendCommand(iStarPayload)
        } else {
            // Batch across multiple messages
            val chunks = objects.chunked(MAX_OBJECTS_PER_MESSAGE)
            logger.info("${logPrefix}sendConfigCommand: batching ${objects.size} objects into ${chunks.size} chunks of max $MAX_OBJECTS_PER_MESSAGE")

            chunks.forEachIndexed { index, chunk ->
                logger.info("${logPrefix}sendConfigCommand: sending chunk ${index + 1}/${chunks.size} with ${chunk.size} objects")
                val iStarPayload = IStarCommandPayload(
                    commandType = IStarCommandPayloadType.CONFIGURE,
                    objects = chunk)
                sendCommand(iStarPayload)
            }
        }
    }

    fun sendInfoCommand(objects: List<IStarObject>) {
        // Unlike configure commands, info commands and events are not split; more than 1000
        // objects throws IllegalArgumentException before anything is sent.
        checkObjectListSize(objects)
        val iStarPayload = IStarCommandPayload(
            commandType = IStarCommandPayloadType.INFORMATION,
            objects = objects)
        sendCommand(iStarPayload)
    }

    fun sendConfigEvent(objects: List<IStarObject>) {
        checkObjectListSize(objects)
        val iStarPayload = IStarCommandPayload(
            commandType = IStarCommandPayloadType.CONFIGURE,
            objects = objects)
        sendEvent(iStarPayload)
    }

    fun sendInfoEvent(objects: List<IStarObject>) {
        checkObjectListSize(objects)
        val iStarPayload = IStarCommandPayload(
            commandType = IStarCommandPayloadType.INFORMATION,
            objects = objects)
        sendEvent(iStarPayload)
    }

    fun sendObjectStatus(id: Int, code: Int, objectType: IStarConfigureType) {
        val iStarPayload = IStarObjectStatusEventPayload(
            id = id,
            code = code,
            objectType = objectType)
        sendEvent(iStarPayload)
    }

    fun sendHeartbeatEvent(objects: List<IStarEventObject>) {
        checkObjectListSize(objects)
        // The objects list is only size-checked; the heartbeat payload is built without it.
        val iStarPayload = IStarHeartbeatEventPayload()
        sendEvent(iStarPayload)
    }

    fun sendActivityReportEvent(objects: List<IStarActivityReportObject>) {
        // Activity reports skip the 1000-object check and can carry any number of objects.
        val iStarPayload = IStarActivityReportEventPayload(objects)
        sendEvent(iStarPayload)
    }

    private fun checkObjectListSize(objects: List<IStarObject>) {
        // Exactly 1000 passes; 1001 fails.
        if(objects.size > MAX_OBJECTS_PER_MESSAGE) {
            throw IllegalArgumentException("Too many objects in payload: ${objects.size} > $MAX_OBJECTS_PER_MESSAGE")
        }
    }

    companion object {
        /**
         * Default interval in seconds between periodic heartbeat messages.
         */
        const val DEFAULT_HEARTBEAT_INTERVAL_SECONDS = 20
        const val MIN_HEARTBEAT_INTERVAL_SECONDS = 3
        const val MAX_HEARTBEAT_INTERVAL_SECONDS = 60

        /**
         * The iSTAR limit of objects in one message.
         */
        const val MAX_OBJECTS_PER_MESSAGE = 1000
    }
}
