package z9.drivers.softwarehouse.istar_open.om

import com.google.gson.annotations.SerializedName

// One MQTT message between the driver and the panel; logged as its JSON.
class IStarMessage(
    var from: String? = null,
    var time: Long? = null,
    var version: Int? = null,
    var type: IStarMessageType? = null,
    var payload: IStarPayload? = null,
) {
    override fun toString() = IStarJson.toJson(this)
}

enum class IStarMessageType { COMMAND, EVENT }

abstract class IStarPayload {
    override fun toString() = IStarJson.toJson(this)
}

enum class IStarCommandPayloadType { CONFIGURE, INFORMATION, HEARTBEAT }

class IStarCommandPayload(commandType: IStarCommandPayloadType? = null, objects: List<IStarObject>? = null) : IStarPayload() {
    /**
     * The JSON keys must stay "commandType" and "objects": IStarJson picks the payload class by
     * "commandType".
     */
    @SerializedName("commandType") var type = commandType
    @SerializedName("objects") var objectList = objects
}

// cls: the payload class an event of this type is read as.
enum class IStarEventType(internal val cls: Class<out IStarEventPayload>) {
    HEARTBEAT(IStarHeartbeatEventPayload::class.java),
    /**
     * INFORMATION and RAW have no class of their own.
     */
    INFORMATION(IStarEventPayload::class.java),
    OBJECT_STATUS(IStarObjectStatusEventPayload::class.java),
    RAW(IStarEventPayload::class.java),
    ACTIVITY_REPORT(IStarActivityReportEventPayload::class.java),
}

// A plain instance carries RAW and INFORMATION events (and event types unknown to the driver).
open class IStarEventPayload(@SerializedName("eventType") var type: IStarEventType? = null) : IStarPayload()

class IStarHeartbeatEventPayload : IStarEventPayload(IStarEventType.HEARTBEAT)

class IStarObjectStatusEventPayload(
    var id: Int? = null,
    var code: Int? = null,
    var objectType: IStarConfigureType? = null,
) : IStarEventPayload(IStarEventType.OBJECT_STATUS)

/**
 * Each object is read through the IStarEventObject base, so by its "type".
 */
class IStarActivityReportEventPayload(objects: List<IStarEventObject>? = null) : IStarEventPayload(IStarEventType.ACTIVITY_REPORT) {
    @SerializedName("objects") var objectList = objects
}
