/*
 * Checks that the Gson from IStarJson.buildGson picks concrete classes from discriminator keys. It
 * reads `type` for activity-report objects, `eventType` for event payloads and `objectType` for
 * config objects. An unknown or missing value falls back to the base class. read() wraps a payload
 * in a fixed envelope so each test varies only the message type and the payload. The last test
 * checks that a command payload sent inside either message type reads back as the same classes and
 * fields.
 */
package z9.drivers.softwarehouse.istar_open.om

import com.google.gson.Gson
import java.time.DayOfWeek.FRIDAY
import java.time.DayOfWeek.MONDAY
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import z9.drivers.softwarehouse.istar_open.om.IStarConfigureAction.*

// Reading what the panel sends, and what the client writes: the keys name each class.
class IStarJsonTest {
    private val gson = IStarJson.buildGson()

    private fun read(type: String, payload: String) = gson.fromJson(
        """{"from":"PANEL","time":1700000001000,"version":1,"type":"$type","payload":$payload}""", IStarMessage::class.java)

    @Test
    fun `activity report objects read as their classes by type`() {
        val m = read("EVENT", """{"eventType":"ACTIVITY_REPORT","objects":[
            {"type":"DOOR_REPORT","id":7,"state":"OPEN","alarm":"FORCED","mode":"UNLOCKED","momUnlocked":false,"causeList":["REX"]},
            {"type":"INPUT_REPORT","id":5,"state":"ACTIVE"},
            {"type":"DOOR_ACCESS","id":7,"personnelId":70,"granted":true},
            {"type":"NEW_KIND","id":9}]}""")
        assertEquals(listOf("PANEL", 1700000001000L, 1, IStarMessageType.EVENT), listOf(m.from, m.time, m.version, m.type))
        // The destructuring takes the first four objects in order, so the list must hold at least
        // four.
        val (door, input, access, other) = (m.payload as IStarActivityReportEventPayload).objectList!!
        // The bare cast fails the test with ClassCastException if the object was read as another
        // class, and it smart-casts door for the lines below.
        door as IStarDoorReportEventObject
        assertEquals(listOf(7, IStarDoorState.OPEN, IStarDoorAlarm.FORCED, IStarDoorMode.UNLOCKED, false, listOf("REX")),
            listOf(door.id, door.state, door.alarm, door.mode, door.momUnlocked, door.causeList))
        assertEquals(5 to IStarInputState.ACTIVE, input.id to (input as IStarInputReportEventObject).state)
        access as IStarDoorAccessEventObject
        assertEquals(listOf(7, 70, true), listOf(access.id, access.personnelId, access.granted))
        // Comparing javaClass exactly, not with `is`, makes a subclass count as a failure.
        assertEquals(IStarActivityReportObject::class.java, other.javaClass) // unknown type: the base class
    }

    @Test
    fun `event payloads read as their classes by eventType`() {
        fun event(payload: String) = read("EVENT", payload).payload
        assertTrue(event("""{"eventType":"HEARTBEAT"}""") is IStarHeartbeatEventPayload)
        val s = event("""{"eventType":"OBJECT_STATUS","id":7,"code":0,"objectType":"DOOR"}""") as IStarObjectStatusEventPayload
        assertEquals(listOf(7, 0, IStarConfigureType.DOOR), listOf(s.id, s.code, s.objectType))
        // RAW, INFORMATION, unknown or no eventType: a plain event payload
        for (p in listOf("""{"eventType":"RAW"}""", """{"eventType":"INFORMATION"}""", """{"eventType":"NEW_KIND"}""", "{}"))
            // The safe call turns a null payload into null, which also fails the comparison.
            assertEquals(IStarEventPayload::class.java, event(p)?.javaClass, p)
    }

    @Test
    fun `config objects read as their classes by objectType`() {
        val p = read("COMMAND", """{"commandType":"CONFIGURE","objects":[
            {"objectType":"DOOR","id":7,"action":"ADD","name":"Front Door","acmId":2},
            {"objectType":"ACM","id":2,"action":"ADD","name":"ACM 1","address":"1"},
            {"objectType":"READER","id":3},{"objectType":"EVENT","id":9},{"objectType":"NEW_KIND","id":1}]}""")
            .payload as IStarCommandPayload
        assertEquals(IStarCommandPayloadType.CONFIGURE, p.type)
        // Only the first two objects are destructured, and the remaining three are checked by
        // class below.
        val (door, acm) = p.objectList!!
        door as IStarDoorObject
        acm as IStarAcmObject
        assertEquals(listOf(7, ADD, "Front Door", 2), listOf(door.id, door.action, door.name, door.acmId))
        assertEquals(listOf(2, "ACM 1", "1"), listOf(acm.id, acm.name, acm.address))
        // an unknown objectType: the base class
        assertEquals(listOf(IStarReaderObject::class.java, IStarConfigEventObject::class.java, IStarConfigObject::class.java),
            p.objectList!!.drop(2).map { it.javaClass })
    }

    @Test
    fun `what the client writes reads back the same, a command payload in a COMMAND or an EVENT`() {
        // The objects cover nested data: method fields, intervals with a DayOfWeek list and time
        // strings, and a card number (12345678901) beyond the Int range.
        val objects = listOf(
            IStarDoorObject().apply {
                id = 7; action = EXECUTE; method = IStarMethodCode.MOM_UNLOCK_DOOR
                methodAction = ADD; methodId = 3; methodPriority = 1
            },
            IStarTimeSpecObject().apply {
                id = 40; name = "Office"; holidayTypeIds = listOf(30); eventId = 9
                intervals = listOf(IStarTimeSpecObject.Interval(listOf(MONDAY, FRIDAY), "08:00", "17:30"))
            },
            IStarPersonnelObject().apply {
                id = 70; name = "Ann"; pin = "1234"; clearanceIds = listOf(80)
                cards = listOf(IStarPersonnelObject.Card(12345678901L, 21))
            })
        // Looping over every IStarMessageType puts the same command payload in each message type,
        // so both COMMAND and EVENT carry it.
        for (type in IStarMessageType.entries) {
            val sent = IStarMessage("CLIENT", 1, 1, type, IStarCommandPayload(IStarCommandPayloadType.CONFIGURE, objects))
            val back = gson.fromJson(gson.toJson(sent), IStarMessage::class.java)
            val p = back.payload as IStarCommandPayload
            assertEquals(type to IStarCommandPayloadType.CONFIGURE, back.type to p.type)
            // the same classes and fields, each written by a plain Gson
            assertEquals(objects.map { it.javaClass to Gson().toJson(it) }, p.objectList!!.map { it.javaClass to Gson().toJson(it) })
        }
    }
}
