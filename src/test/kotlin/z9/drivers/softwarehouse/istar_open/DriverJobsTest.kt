/*
 * Drives the driver end to end: each Site starts the daemon against a panel on a broker. Commands
 * then change the site database, trigger syncs or issue door commands, and the assertions read
 * what the panel received. Objects are compared as "TYPE id" keys. Every site made is collected in
 * sites and closed after each test. The nested groups cover connecting, publishing changes and
 * deletions, inbound panel messages, and the remote tag kept for a door's scheduled modes.
 */
package z9.drivers.softwarehouse.istar_open

import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import z9.db.EvtCode
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DoorModeDelta
import z9.db.devstatedelta.SupervisionStateDelta
import z9.db.devstatedelta.TamperStateDelta
import z9.drivers.softwarehouse.istar_open.om.IStarCardFormatObject
import z9.drivers.softwarehouse.istar_open.om.IStarClearanceObject
import z9.drivers.softwarehouse.istar_open.om.IStarConfigureAction.ADD
import z9.drivers.softwarehouse.istar_open.om.IStarConfigureAction.EXECUTE
import z9.drivers.softwarehouse.istar_open.om.IStarConfigureAction.GET
import z9.drivers.softwarehouse.istar_open.om.IStarDoorObject
import z9.drivers.softwarehouse.istar_open.om.IStarHeartbeatEventPayload
import z9.drivers.softwarehouse.istar_open.om.IStarHolidayObject
import z9.drivers.softwarehouse.istar_open.om.IStarMethodCode
import z9.drivers.softwarehouse.istar_open.om.IStarPersonnelObject
import z9.drivers.softwarehouse.istar_open.om.IStarPersonnelObject.Card
import z9.drivers.softwarehouse.istar_open.om.IStarReaderObject
import z9.drivers.softwarehouse.istar_open.om.IStarTimeSpecObject
import z9.drivers.softwarehouse.istar_open.om.IStarTimezoneObject
import z9.om.dev.state.ActivityState.ACTIVE
import z9.om.dev.state.ActivityState.INACTIVE
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.SupervisionState
import z9.om.dev.state.TamperState
import z9.om.dev.types.DoorModeStaticState
import z9.om.sync.SyncObjType

/**
 * Tests append the row's values: unid, account, name, door, schedule and door mode.
 */
private const val SCHEDULED_DOOR_MODE =
    "sql insert into ScheduledDoorModePolicy(unid, accountUnid, name, door_unid, sched_unid, doorModeType)"

/** The driver's jobs, each through the start (Daemon) as the host joins the driver, against the panel on the broker. */
class DriverJobsTest {

    /**
     * Sites made in the current test, closed by closeSites.
     */
    private val sites = mutableListOf<Site>()

    private fun site(site: Site) = site.also { sites += it }

    private fun started() = site(Site()).start()

    /**
     * The tag for DEV 7 pairs each pushed policy with its schedule, e.g. "50:40" for policy 50 on
     * schedule 40.
     */
    private fun Site.doorTag() = daemon.driver.controllerStates[1]!!.syncStateTracker.remoteTag(SyncObjType.DEV, 7)

    /**
     * JUnit runs this after failing tests too.
     */
    @AfterEach
    fun closeSites() = sites.forEach { it.close() }

    @Nested
    inner class Connect {

        @Test
        fun `connects and heartbeats`() {
            val s = started()
            waitFor("a heartbeat") { s.panel.on("heartbeat").any { it.payload is IStarHeartbeatEventPayload } }
        }

        @Test
        fun `without a client id or an enabled controller start fails and nothing is published`(@TempDir dir: Path) {
            val noClientId = site(Site(clientId = null))
            // Without a client id start reports failure, and no controller state is set up.
            assertFalse(noClientId.daemon.start())
            assertTrue(noClientId.daemon.driver.controllerStates.isEmpty())

            val disabled = dir.resolve("site.sql").toFile().apply {
                // The only controller is disabled, so there is nothing to connect for.
                writeText("insert into Dev(DTYPE, unid, accountUnid, name, enabled, devType, devMod, address, timeZone) values " +
                    "('Controller', 1, 1, 'Off', false, 'IO_CONTROLLER', 'IO_CONTROLLER_SOFTWARE_HOUSE_ISTAR_OPEN', 'PANEL', 'UTC');")
            }
            val noController = site(Site(disabled))
            assertFalse(noController.daemon.start())
            // Gives a connected driver time for its first heartbeat. An empty list then shows that
            // nothing connected.
            Thread.sleep(300) // a connected driver heartbeats at once
            assertTrue(noController.panel.received.isEmpty())
        }

        @Test
        fun `connect sync pushes the site and re-syncs the door whose scheduled modes differ from its tag`() {
            // Messages in order: a configuration GET, the timezone, the whole site, another GET,
            // and the door re-sent.
            val m = started().panel.on()
            assertEquals(GET, objectsOf(m[0]).single().action)
            assertEquals(listOf("CONFIGURATION 0", "TIMEZONE 1"), m.take(2).map(::keysOf))
            // Compared sorted because order within the message is not asserted. The offset ids are
            // holder 70's clearance 100000070, credential 73's personnel 200000073 and clearance
            // 300000073, and policy 50's EVENT 400000050 with TIME_SPEC 500000040.
            assertEquals(
                listOf(
                    "CARD_FORMAT 21", "CARD_FORMAT 22", "HOLIDAY 32", "TIME_SPEC 0", "TIME_SPEC 40", "TIME_SPEC 41",
                    "ACM 2", "READER 3", "INPUT 4", "INPUT 5", "OUTPUT 6", "DOOR 7", "EVENT 400000050", "TIME_SPEC 500000040",
                    "GROUP 8", "CLEARANCE 80", "PERSONNEL 70", "CLEARANCE 100000070", "PERSONNEL 200000073", "CLEARANCE 300000073",
                ).sorted(),
                objectsOf(m[2]).map(::keyOf).sorted(),
            )
            assertEquals(listOf(21, 22), objectsOf(m[2]).filterIsInstance<IStarReaderObject>().single().cardFormatIds)
            assertEquals(GET, objectsOf(m[3]).single().action)
            // The door's scheduled pair is re-sent because the stored tag differed, after which
            // the tag "50:40" is written.
            assertEquals("DOOR 7, EVENT 400000050, TIME_SPEC 500000040", keysOf(m[4]))
            assertEquals("50:40", sites.single().doorTag())
        }
    }

    @Nested
    inner class Sync {

        @Test
        fun `a changed object of each kind is published`() {
            val s = started()
            s.command("sql update DataFormat set name = 'Site 12b' where unid = 21")
            // The formats and the reader arrive as separate messages, formats first.
            val formats = s.sends("CARD_FORMAT 21, CARD_FORMAT 22", "READER 3") {
                daemon.driver.sync(1, listOf(SyncObjType.DATA_FORMAT to 21, SyncObjType.DATA_FORMAT to 22))
            }
            assertEquals("Site 12b", (formats[0] as IStarCardFormatObject).name)

            s.command("sql update DataLayout set bitCount = 37 where unid = 20")
            // A layout change re-sends every format on it, both now with bitCount 37.
            val rewound = s.sends("CARD_FORMAT 21, CARD_FORMAT 22", "READER 3") { command("sync DATA_LAYOUT 20") }
            assertEquals(listOf(37, 37), rewound.take(2).map { (it as IStarCardFormatObject).bitCount })

            s.command("sql update Hol set holDate = '2028-01-01' where unid = 32")
            assertEquals("2028-01-01", (s.sends("HOLIDAY 32") { command("sync HOL 32") }.single() as IStarHolidayObject).date)

            s.command("sql update SchedElement set endTime = '17:30' where unid = 42")
            val sched = s.sends("TIME_SPEC 40") { command("sync SCHED 40") }.single() as IStarTimeSpecObject
            // The new end is sent as "HH:mm".
            assertEquals("17:30", sched.intervals!!.single().end)

            s.command("sql update Dev set timeZone = 'Europe/Paris' where unid = 1")
            // Syncing the controller sends its timezone together with the 24/7 TimeSpec 0.
            val header = s.sends("TIMEZONE 1, TIME_SPEC 0") { command("sync DEV 1") }
            assertEquals("Europe/Paris", (header[0] as IStarTimezoneObject).timeZone)

            // Renames devices 2 to 8 as "N" plus their unid. The door is re-sent with its
            // scheduled pair.
            s.command("sql update Dev set name = 'N' || unid where unid between 2 and 8")
            listOf(2 to "ACM 2", 3 to "READER 3", 4 to "INPUT 4", 6 to "OUTPUT 6", 8 to "GROUP 8",
                7 to "DOOR 7, EVENT 400000050, TIME_SPEC 500000040").forEach { (unid, keys) ->
                val dev = s.sends(keys) { command("sync DEV $unid") }.first()
                // toString is the object's JSON, so the name appears as a JSON field.
                assertTrue(dev.toString().contains("\"name\":\"N$unid\""), "$dev")
            }

            s.command("sql update Priv set sched_unid = 41 where unid = 80")
            // The clearance follows the privilege's new schedule 41.
            assertEquals(41, (s.sends("CLEARANCE 80") { command("sync PRIV 80") }.single() as IStarClearanceObject).timeSpecId)

            s.command("sql update Cred set cardNum = 1003 where unid = 72")
            val holder = s.sends("PERSONNEL 70, CLEARANCE 100000070") { command("sync CRED_HOLDER 70") }
            // Cards in credential order: 1001 on format 21, then the changed 1003 on format 22.
            assertEquals(listOf(Card(1001, 21), Card(1003, 22)), (holder[0] as IStarPersonnelObject).cards)

            s.command("sql update Cred set cardNum = 2002 where unid = 73")
            val visitor = s.sends("PERSONNEL 200000073, CLEARANCE 300000073") { command("sync CRED 73") }
            assertEquals(listOf(Card(2002, 21)), (visitor[0] as IStarPersonnelObject).cards)
            // Credential 71 has a holder, so syncing it re-sends the holder's records instead of a
            // personnel record of its own.
            s.sends("PERSONNEL 70, CLEARANCE 100000070") { command("sync CRED 71") }
        }

        @Test
        fun `a deleted object of each kind is removed under its ids`() {
            val s = started()
            s.sends("-PERSONNEL 70, -CLEARANCE 100000070") { command("delete CRED_HOLDER 70") }
            s.sends("-PERSONNEL 200000073, -CLEARANCE 300000073") { command("delete CRED 73") }
            // A deleted device is removed under each device object type with its unid, and with
            // its scheduled pair.
            s.sends("-READER 7, -INPUT 7, -OUTPUT 7, -DOOR 7, -ACM 7, -EVENT 400000050, -TIME_SPEC 500000040") {
                command("delete DEV 7")
            }
            s.sends("-HOLIDAY 32") { command("delete HOL 32") }
            s.sends("-TIME_SPEC 41") { command("delete SCHED 41") }
            s.sends("-CLEARANCE 80") { command("delete PRIV 80") }
            // The reader is re-sent before the format removal, so it no longer names 22 when 22
            // goes.
            s.sends("READER 3", "-CARD_FORMAT 22") { command("delete DATA_FORMAT 22") }
        }
    }

    @Nested
    inner class PanelMessages {

        /**
         * JSON fields of a report on door 7, without braces, to be wrapped by report.
         */
        private fun doorReport(state: String) = """"type":"DOOR_REPORT","id":7,"state":"$state""""

        @Test
        fun `a message is routed to its controller, which goes online on the first, and one not to this client or not JSON is dropped`() {
            val s = started()
            val changes = s.daemon.dbFacade.devStateChanges
            // Malformed JSON is dropped without the connection being lost.
            s.panel.publish("not json {") // must not cost the connection
            // Sent to the heartbeat topic rather than to this client, so it is dropped.
            s.panel.report(doorReport("OPEN"), to = "heartbeat")
            s.panel.report(doorReport("CLOSE"))
            s.panel.report(doorReport("CLOSE"))
            waitFor("two door reports") { changes.count { it.first == 7 } >= 2 }
            // Controller 1 goes online on the first routed message, then door 7 changes once for
            // each CLOSE report.
            assertEquals(listOf(1, 7, 7), changes.map { it.first })
            assertEquals(
                listOf(CommStateDelta(CommState.ONLINE), CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED)),
                changes[0].second,
            )
            // CLOSE becomes DOOR_OPEN INACTIVE.
            assertEquals(ActivityStateDelta(DevAspect.DOOR_OPEN, INACTIVE), changes[1].second[0])
        }

        @Test
        fun `an activity report saves door accesses and records door and input states`() {
            val s = started()
            val db = s.daemon.dbFacade
            // Personnel 70 is a holder, while 200000073 is read as credential 73.
            s.panel.report(
                """"type":"DOOR_ACCESS","id":7,"personnelId":70,"granted":true""",
                """"type":"DOOR_ACCESS","id":7,"personnelId":200000073,"granted":false""",
                """"type":"DOOR_REPORT","id":7,"state":"OPEN","alarm":"FORCED","mode":"LOCKED","momUnlocked":true""",
                """"type":"DOOR_REPORT","id":7,"state":"CLOSE","alarm":"HELD","mode":"NO_ACCESS","momUnlocked":false""",
                """"type":"INPUT_REPORT","id":4,"state":"SECURE"""",
                """"type":"INPUT_REPORT","id":5,"state":"ACTIVE"""",
            )
            // ACM 2's change comes last, so waiting for it covers the earlier ones.
            waitFor("the tamper on ACM 2") { db.devStateChanges.any { it.first == 2 } }

            assertEquals(
                listOf(listOf(EvtCode.DOOR_ACCESS_GRANTED, 7, 70, null), listOf(EvtCode.DOOR_ACCESS_DENIED, 7, null, 73)),
                db.savedEvts.map { listOf(it.evtCode, it.dev?.unid, it.credHolder?.unid, it.cred?.unid) },
            )
            val changes = db.devStateChanges.drop(1) // the first: the controller online
            assertEquals(listOf(7, 7, 4, 5, 2), changes.map { it.first })
            assertEquals(
                listOf(DevAspect.DOOR_OPEN, DevAspect.DOOR_FORCED, DevAspect.DOOR_HELD, DevAspect.DOOR_UNLOCKED),
                changes[0].second.dropLast(1).map { (it as ActivityStateDelta).aspect },
            )
            fun door(i: Int) = changes[i].second.let { deltas ->
                deltas.dropLast(1).map { (it as ActivityStateDelta).state } + (deltas.last() as DoorModeDelta).doorMode.staticState
            }
            // OPEN, FORCED, HELD and momUnlocked true give ACTIVE, ACTIVE, INACTIVE and ACTIVE.
            // Panel mode LOCKED becomes ACCESS_CONTROLLED.
            assertEquals(listOf(ACTIVE, ACTIVE, INACTIVE, ACTIVE, DoorModeStaticState.ACCESS_CONTROLLED), door(0))
            // CLOSE gives INACTIVE, alarm HELD leaves forced null and held ACTIVE, and NO_ACCESS
            // becomes LOCKED.
            assertEquals(listOf(INACTIVE, null, ACTIVE, INACTIVE, DoorModeStaticState.LOCKED), door(1))
            // SECURE is INACTIVE and ACTIVE is ACTIVE, each with normal supervision.
            assertEquals(listOf(ActivityStateDelta(INACTIVE), SupervisionStateDelta(SupervisionState.NORMAL)), changes[2].second)
            assertEquals(listOf(ActivityStateDelta(ACTIVE), SupervisionStateDelta(SupervisionState.NORMAL)), changes[3].second)
            val tamper = changes[4].second.single() as TamperStateDelta
            assertEquals(listOf(TamperState.TAMPER, EvtCode.TAMPER), listOf(tamper.state, tamper.evtBuilder.evtCode))
        }
    }

    @Test
    fun `door mode changes and momentary unlock execute a door method, none for a disabled door`() {
        val s = started()
        // DEFAULT executes SECURE_DOOR, as ACCESS_CONTROLLED does.
        listOf(
            "mode 7 LOCKED" to IStarMethodCode.LOCK_DOOR, "mode 7 UNLOCKED" to IStarMethodCode.UNLOCK_DOOR,
            "mode 7 ACCESS_CONTROLLED" to IStarMethodCode.SECURE_DOOR, "mode 7 DEFAULT" to IStarMethodCode.SECURE_DOOR,
            "unlock 7" to IStarMethodCode.MOM_UNLOCK_DOOR,
        ).forEach { (line, method) ->
            val door = s.sends("DOOR 7") { command(line) }.single() as IStarDoorObject
            // Every door command is an EXECUTE with methodAction ADD and priority 80.
            assertEquals(listOf(EXECUTE, method, ADD, 80), listOf(door.action, door.method, door.methodAction, door.methodPriority))
        }
        // The command sent while the door is disabled produces nothing, so only UNLOCKED arrives.
        val next = s.sends("DOOR 7") {
            command("sql update Dev set enabled = false where unid = 7", "mode 7 LOCKED")
            command("sql update Dev set enabled = true where unid = 7", "mode 7 UNLOCKED")
        }
        assertEquals(IStarMethodCode.UNLOCK_DOOR, (next.single() as IStarDoorObject).method)
    }

    @Nested
    inner class RemoteTag {

        // A connect sync again, then the rewound objects' pass: nothing but the connect sync before the marker HOL 32.
        private fun reconnect(s: Site) {
            // Counts earlier messages, so only those of this reconnect are checked.
            val from = s.panel.on().size
            val driver = s.daemon.driver
            // Runs the connect sync on the driver's executor.
            driver.executor.call { driver.doConnectSync(driver.controllerStates[1]!!) }
            driver.sync(1, emptyList())
            s.command("sync HOL 32")
            waitFor("the connect sync and the marker") { s.panel.on().size >= from + 5 }
            // The fourth and fifth new messages are the second configuration GET and the marker,
            // so no door rewind came between them.
            assertEquals(listOf("CONFIGURATION 0", "HOLIDAY 32"), s.panel.on().drop(from).slice(3..4).map(::keysOf))
        }

        @Test
        fun `a later connect sync with a matching tag does not rewind the door`() {
            // The stored tag matches the pushed pairs, so the door is not re-sent.
            reconnect(started())
        }

        @Test
        fun `a door whose scheduled modes changed gets removals only for the pairs no longer pushed`() {
            val s = started()
            s.sends("DOOR 7, EVENT 400000050, TIME_SPEC 500000040, EVENT 400000051, TIME_SPEC 500000041") {
                // Policy 51 on schedule 41 joins, so both pairs are pushed and the tag becomes
                // "50:40,51:41".
                command("$SCHEDULED_DOOR_MODE values (51, 1, 'Locked on weekends', 7, 41, 'LOCKED')", "sync DEV 7")
            }
            assertEquals("50:40,51:41", s.doorTag())
            s.sends("DOOR 7, EVENT 400000051, TIME_SPEC 500000041", "-EVENT 400000050, -TIME_SPEC 500000040") {
                // Only policy 50's pair is removed.
                command("sql delete from ScheduledDoorModePolicy where unid = 50", "sync DEV 7")
            }
            assertEquals("51:41", s.doorTag())
        }

        @Test
        fun `a tag that does not fit is not written, and the door is then not compared on connect`() {
            val s = started()
            // system_range is inclusive, adding 130 policies on schedule 40.
            s.command("$SCHEDULED_DOOR_MODE select x, 1, 'p', 7, 40, 'LOCKED' from system_range(2000, 2129)")
            val from = s.panel.on().size
            s.command("sync DEV 7")
            waitFor("the door") { s.panel.on().size > from }
            // The door plus an EVENT and a TIME_SPEC for each of 131 policies gives 263 objects.
            assertEquals(1 + 2 * 131, objectsOf(s.panel.on()[from]).size)
            // Left unwritten, so the reconnect below has no tag to compare and does not rewind the
            // door.
            assertNull(s.doorTag())
            reconnect(s)
        }

        @Test
        fun `a scheduled TimeSpec another enabled door uses is kept`() {
            val s = started()
            // Door 9 on ACM 2 gets policy 52 on schedule 40, the schedule door 7 uses.
            s.command(
                "sql insert into Dev(DTYPE, unid, accountUnid, name, enabled, devType, physicalParent_unid) " +
                    "values ('Door', 9, 1, 'Back Door', true, 'DOOR', 2)",
                "$SCHEDULED_DOOR_MODE values (52, 1, 'Back door locked', 9, 40, 'LOCKED')",
            )
            // TIME_SPEC 500000040 stays because enabled door 9 still uses schedule 40.
            s.sends("DOOR 7", "-EVENT 400000050") { command("sql delete from ScheduledDoorModePolicy where unid = 50", "sync DEV 7") }
            s.sends("DOOR 7, EVENT 400000050, TIME_SPEC 500000040") {
                command("$SCHEDULED_DOOR_MODE values (50, 1, 'Front door open', 7, 40, 'UNLOCKED')", "sync DEV 7")
            }
            // With door 9 disabled the TimeSpec is no longer kept, so both are removed.
            s.sends("DOOR 7", "-EVENT 400000050, -TIME_SPEC 500000040") {
                command("sql update Dev set enabled = false where unid = 9")
                command("sql delete from ScheduledDoorModePolicy where unid = 50", "sync DEV 7")
            }
        }
    }
}
