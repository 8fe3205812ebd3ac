package z9.drivers.softwarehouse.istar_open.om

/**
 * What IStarJson reads each object of an ACTIVITY_REPORT payload as, chosen by its "type".
 */
abstract class IStarEventObject : IStarObject()

// cls: the class an activity report object of this type is read as.
enum class IStarActivityReportType(internal val cls: Class<out IStarActivityReportObject>) {
    DOOR_ACCESS(IStarDoorAccessEventObject::class.java),
    DOOR_REPORT(IStarDoorReportEventObject::class.java),
    INPUT_REPORT(IStarInputReportEventObject::class.java),
}

// A plain instance is what a report type unknown to the driver is read as.
open class IStarActivityReportObject(var type: IStarActivityReportType? = null) : IStarEventObject()

/**
 * Values are matched by name; Gson reads a name not listed here as null.
 */
enum class IStarDoorState { OPEN, CLOSE }
enum class IStarDoorAlarm { NORMAL, FORCED, HELD }
enum class IStarDoorMode { LOCKED, UNLOCKED, NO_ACCESS }
enum class IStarInputState { SECURE, ACTIVE, OPEN_LOOP, SHORT_LOOP, FAULT, GROUND }

// id: the door
class IStarDoorAccessEventObject : IStarActivityReportObject(IStarActivityReportType.DOOR_ACCESS) {
    /**
     * A holder unid, or a holder-less credential's unid plus 200000000; see
     * Domain2IStar.toEvtBuilder.
     */
    var personnelId: Int? = null
    /**
     * Null is treated as denied.
     */
    var granted: Boolean? = null
}

// id: the door
class IStarDoorReportEventObject : IStarActivityReportObject(IStarActivityReportType.DOOR_REPORT) {
    var state: IStarDoorState? = null
    var alarm: IStarDoorAlarm? = null
    var mode: IStarDoorMode? = null
    var momUnlocked: Boolean? = null
    var causeList: List<String>? = null
}

// id: the input
class IStarInputReportEventObject : IStarActivityReportObject(IStarActivityReportType.INPUT_REPORT) {
    var state: IStarInputState? = null
}
