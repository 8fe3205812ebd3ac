/*
 * Models the config objects exchanged with the panel, which are written and read as JSON through
 * IStarJson. Every object has an id and an action. Config objects add an objectType, which each
 * subclass fixes in its constructor. IStarConfigureType maps the type back to the class when a
 * message is read. All fields are nullable vars, so a field absent from the JSON stays null.
 */
package z9.drivers.softwarehouse.istar_open.om

import java.time.DayOfWeek

/**
 * Base of config and event objects; the JSON reader picks the concrete class from the object's
 * keys.
 */
abstract class IStarObject {
    var id: Int? = null
    var action: IStarConfigureAction? = null

    /**
     * Logged as the JSON the panel sees.
     */
    override fun toString() = IStarJson.toJson(this)
}

/**
 * Converted objects are sent with ADD. A door method is sent with EXECUTE, and GET requests the
 * configuration.
 */
enum class IStarConfigureAction { ADD, REMOVE, GET, EXECUTE }

// One value per config class; cls: the class an object of this type is read as.
enum class IStarConfigureType(internal val cls: Class<out IStarConfigObject>) {
    /**
     * Read for objectType CONFIGURATION, whether the object is a GET or an EXECUTE.
     */
    CONFIGURATION(IStarConfigurationGetOrExecuteObject::class.java),
    CARD_FORMAT(IStarCardFormatObject::class.java),
    HOLIDAY(IStarHolidayObject::class.java),
    TIME_SPEC(IStarTimeSpecObject::class.java),
    TIMEZONE(IStarTimezoneObject::class.java),
    ACM(IStarAcmObject::class.java),
    READER(IStarReaderObject::class.java),
    INPUT(IStarInputObject::class.java),
    OUTPUT(IStarOutputObject::class.java),
    DOOR(IStarDoorObject::class.java),
    GROUP(IStarGroupObject::class.java),
    CLEARANCE(IStarClearanceObject::class.java),
    PERSONNEL(IStarPersonnelObject::class.java),
    EVENT(IStarConfigEventObject::class.java),
}

/**
 * MOM_UNLOCK_DOOR is what a momentary unlock executes; the other three are what door modes map to.
 */
enum class IStarMethodCode { LOCK_DOOR, UNLOCK_DOOR, SECURE_DOOR, MOM_UNLOCK_DOOR }

// A plain instance is what an objectType unknown to the driver is read as.
open class IStarConfigObject(var objectType: IStarConfigureType? = null) : IStarObject()

// Id 0 with GET: the whole configuration.
class IStarConfigurationGetOrExecuteObject : IStarConfigObject(IStarConfigureType.CONFIGURATION)

/**
 * Field positions and lengths are copied from the format's data layout.
 */
class IStarCardFormatObject : IStarConfigObject(IStarConfigureType.CARD_FORMAT) {
    var name: String? = null
    var bitCount: Int? = null
    var facilityCodeStart: Int? = null
    var facilityCodeLength: Int? = null
    var cardNumberStart: Int? = null
    var cardNumberLength: Int? = null
}

class IStarHolidayObject : IStarConfigObject(IStarConfigureType.HOLIDAY) {
    var name: String? = null
    var date: String? = null // yyyy-MM-dd
    var holidayTypeId: Int? = null
}

/**
 * One object per schedule, or per scheduled policy under the TimeSpec offset.
 */
class IStarTimeSpecObject : IStarConfigObject(IStarConfigureType.TIME_SPEC) {
    var name: String? = null
    var intervals: List<Interval>? = null
    /**
     * Only holiday types the panel knows, sorted.
     */
    var holidayTypeIds: List<Int>? = null
    /**
     * Id of the EVENT object this TimeSpec runs.
     */
    var eventId: Int? = null

    // start and end are "HH:mm"
    data class Interval(var days: List<DayOfWeek>? = null, var start: String? = null, var end: String? = null)
}

class IStarTimezoneObject : IStarConfigObject(IStarConfigureType.TIMEZONE) {
    /**
     * The controller's zone string exactly as stored.
     */
    var timeZone: String? = null
}

class IStarAcmObject : IStarConfigObject(IStarConfigureType.ACM) {
    var name: String? = null
    var address: String? = null
}

// A reader, input or output on an ACM, optionally part of a door.
abstract class IStarAcmPointObject(objectType: IStarConfigureType) : IStarConfigObject(objectType) {
    var name: String? = null
    var acmId: Int? = null
    var doorId: Int? = null
}

class IStarReaderObject : IStarAcmPointObject(IStarConfigureType.READER) {
    /**
     * Ids of CARD_FORMAT objects, so those formats must be on the panel when the reader is sent.
     */
    var cardFormatIds: List<Int>? = null
    var maxPinLength: Int? = null
}

class IStarInputObject : IStarAcmPointObject(IStarConfigureType.INPUT)

class IStarOutputObject : IStarAcmPointObject(IStarConfigureType.OUTPUT)

// method* are set with action EXECUTE.
class IStarDoorObject : IStarConfigObject(IStarConfigureType.DOOR) {
    var name: String? = null
    var acmId: Int? = null
    var method: IStarMethodCode? = null
    var methodAction: IStarConfigureAction? = null
    var methodId: Int? = null
    /**
     * Door mode commands send 80.
     */
    var methodPriority: Int? = null
}

class IStarGroupObject : IStarConfigObject(IStarConfigureType.GROUP) {
    var name: String? = null
    var memberIds: List<Int>? = null
}

class IStarClearanceObject : IStarConfigObject(IStarConfigureType.CLEARANCE) {
    var name: String? = null
    var doorIds: List<Int>? = null
    /**
     * Id of a TIME_SPEC; 0 is the 24/7 schedule.
     */
    var timeSpecId: Int? = null
}

class IStarPersonnelObject : IStarConfigObject(IStarConfigureType.PERSONNEL) {
    var name: String? = null
    var cards: List<Card>? = null
    var pin: String? = null
    /**
     * Ids of CLEARANCE objects, including the offset precision ones.
     */
    var clearanceIds: List<Int>? = null

    /**
     * cardFormatId is the unid of the credential's data format.
     */
    data class Card(var cardNumber: Long? = null, var cardFormatId: Int? = null)
}

// A door method run on a TimeSpec (the TimeSpec names the event by eventId).
class IStarConfigEventObject : IStarConfigObject(IStarConfigureType.EVENT) {
    /**
     * The door whose method the event executes.
     */
    var doorId: Int? = null
    var method: IStarMethodCode? = null
}
