package z9.drivers.softwarehouse.istar_open

import java.util.concurrent.ConcurrentHashMap
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DoorModeDelta
import z9.db.devstatedelta.PowerStateDelta
import z9.db.devstatedelta.SupervisionStateDelta
import z9.db.devstatedelta.TamperStateDelta
import z9.drivers.CommOfflineReasonException
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.DoorAccessTransaction
import z9.drivers.mqsync.MqSyncDriverBase
import z9.drivers.mqsync.MqSyncTaskElement
import z9.drivers.softwarehouse.istar_open.mqtt.IStarMqttClient
import z9.drivers.softwarehouse.istar_open.mqtt.IStarMqttClientCallback
import z9.drivers.softwarehouse.istar_open.mqtt.ParsedTopic
import z9.drivers.softwarehouse.istar_open.om.IStarAcmObject
import z9.drivers.softwarehouse.istar_open.om.IStarActivityReportEventPayload
import z9.drivers.softwarehouse.istar_open.om.IStarActivityReportObject
import z9.drivers.softwarehouse.istar_open.om.IStarActivityReportType
import z9.drivers.softwarehouse.istar_open.om.IStarCardFormatObject
import z9.drivers.softwarehouse.istar_open.om.IStarClearanceObject
import z9.drivers.softwarehouse.istar_open.om.IStarCommandPayload
import z9.drivers.softwarehouse.istar_open.om.IStarCommandPayloadType
import z9.drivers.softwarehouse.istar_open.om.IStarConfigEventObject
import z9.drivers.softwarehouse.istar_open.om.IStarConfigObject
import z9.drivers.softwarehouse.istar_open.om.IStarConfigurationGetOrExecuteObject
import z9.drivers.softwarehouse.istar_open.om.IStarConfigureAction
import z9.drivers.softwarehouse.istar_open.om.IStarDoorAccessEventObject
import z9.drivers.softwarehouse.istar_open.om.IStarDoorAlarm
import z9.drivers.softwarehouse.istar_open.om.IStarDoorMode
import z9.drivers.softwarehouse.istar_open.om.IStarDoorObject
import z9.drivers.softwarehouse.istar_open.om.IStarDoorReportEventObject
import z9.drivers.softwarehouse.istar_open.om.IStarDoorState
import z9.drivers.softwarehouse.istar_open.om.IStarEventPayload
import z9.drivers.softwarehouse.istar_open.om.IStarEventType
import z9.drivers.softwarehouse.istar_open.om.IStarHeartbeatEventPayload
import z9.drivers.softwarehouse.istar_open.om.IStarHolidayObject
import z9.drivers.softwarehouse.istar_open.om.IStarInputObject
import z9.drivers.softwarehouse.istar_open.om.IStarInputReportEventObject
import z9.drivers.softwarehouse.istar_open.om.IStarInputState
import z9.drivers.softwarehouse.istar_open.om.IStarMessage
import z9.drivers.softwarehouse.istar_open.om.IStarMessageType
import z9.drivers.softwarehouse.istar_open.om.IStarMethodCode
import z9.drivers.softwarehouse.istar_open.om.IStarObject
import z9.drivers.softwarehouse.istar_open.om.IStarObjectStatusEventPayload
import z9.drivers.softwarehouse.istar_open.om.IStarOutputObject
import z9.drivers.softwarehouse.istar_open.om.IStarPayload
import z9.drivers.softwarehouse.istar_open.om.IStarPersonnelObject
import z9.drivers.softwarehouse.istar_open.om.IStarReaderObject
import z9.drivers.softwarehouse.istar_open.om.IStarTimeSpecObject
import z9.meta.ObjectModel
import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.dataformat.DataFormat
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivType
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevType
import z9.om.dev.DevUse
import z9.om.dev.actions.DoorModeDevActionParams
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.state.ActivityState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.SupervisionState
import z9.om.dev.types.Actuator
import z9.om.dev.types.Controller
import z9.om.dev.types.CredReader
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.om.dev.types.DoorModeStaticState
import z9.om.dev.types.Sensor
import z9.om.policy.templated.ScheduledDoorModePolicy
import z9.om.sched.Hol
import z9.om.sched.HolCal
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.ActuatorRef
import z9.xml.ControllerRef
import z9.xml.CredHolderRef
import z9.xml.CredReaderRef
import z9.xml.CredRef
import z9.xml.DataFormatRef
import z9.xml.DevGroupRef
import z9.xml.DevRef
import z9.xml.DoorAccessPrivRef
import z9.xml.DoorRef
import z9.xml.HolRef
import z9.xml.SchedRef
import z9.xml.SensorRef

/**
 * File-level logger handed to the base class and used by every handler here, including the inner
 * Callback and message tasks.
 */
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    SoftwareHouseIStarOpenDriver::class.java,
    "z9.drivers.softwarehouse.istar_open",
    "SoftwareHouseIStarOpenDriver"
)

/**
 * Limit on the encoded remote tag. Each pushed pair costs its digits plus a colon and a comma, so
 * a pair such as 12:34 adds six characters; a door whose encoded set runs past this gets no
 * recorded tag and is left out of the doConnectSync comparison.
 */
private const val SYNC_STATE_ELEMENT_REMOTE_TAG_MAX_LENGTH = 1024

/**
 * Passes the base class the synced object types, the sub-types to ignore, a hash count of 100 for
 * DEV and CRED, and the controller module; all per-controller work then arrives through the
 * overrides below.
 */
class SoftwareHouseIStarOpenDriver : MqSyncDriverBase (
    platform = DevPlatform.SOFTWARE_HOUSE_ISTAR_OPEN,
    label = "Software House iSTAR Open Driver",
    controllerMod = DevMod.IO_CONTROLLER_SOFTWARE_HOUSE_ISTAR_OPEN,
    syncObjTypes = arrayOf(
        SyncObjType.DATA_LAYOUT,
        SyncObjType.DATA_FORMAT,
        SyncObjType.SCHED,
        SyncObjType.HOL,
        SyncObjType.HOL_TYPE,
        SyncObjType.CRED,
        SyncObjType.CRED_HOLDER,
        SyncObjType.DEV,
        SyncObjType.PRIV,
    ),
    ignoredSyncObjSubTypes = setOf(
        SyncObjSubType.CRED_DOOR,
        SyncObjSubType.PRIV_DOOR,
        SyncObjSubType.DATA_FORMAT_BINARY,
        SyncObjSubType.DATA_LAYOUT_BASIC,
        SyncObjSubType.DEV_IO_CONTROLLER,
        SyncObjSubType.DEV_DOOR,
        SyncObjSubType.DEV_CRED_READER,
        SyncObjSubType.DEV_DEV_GROUP,
        SyncObjSubType.DEV_SENSOR,
        SyncObjSubType.DEV_ACTUATOR,
    ),
    syncUpdateObjTypeHashCount = mapOf(
        SyncObjType.DEV to 100,
        SyncObjType.CRED to 100,
    ),
    platformControllerPrefix = DevPlatform.SOFTWARE_HOUSE_ISTAR_OPEN,
    logger = logger,
) {

    ///////////////////////
    // INSTANCE VARIABLES

    private var clientId: String? = null
    /**
     * Assigned by doConnect only after start() has returned, so null means no connected client;
     * the sync paths dereference it with !! while the operator door actions check it and return.
     */
    private var client: IStarMqttClient? = null
    /**
     * One converter shared by sync, delete, event and door-action paths; it also supplies the id
     * discriminators added to unids for objects derived from holders, credentials and scheduled
     * policies.
     */
    private val domain2IStar = Domain2IStar()

    // Latest message timestamp seen per controllerUnid, for diagnostics only: messages are
    // processed regardless of their timestamp order.
    private val lastSeenTimestampByControllerUnid = ConcurrentHashMap<Int, Long>()

    // Pending card format changes per controllerUnid; see CardFormatBatch.
    private val cardFormatBatchByControllerUnid = ConcurrentHashMap<Int, CardFormatBatch>()

    ///////////
    // HELPERS

    override fun doConnect() {
        // Every missing setting aborts with a CommOfflineReasonException before any client exists,
        // so a failed connect leaves no half-started client behind.
        val driverConfig = daemonGlobals.daemonConfig.softwareHouseIStarOpenDriverConfig
        val brokerUrl = driverConfig.brokerUrl

        // Kept on the instance because IStarMessageRoutingTask compares each incoming topic's
        // destination with it.
        clientId = driverConfig.clientId

        // isNullOrEmpty rejects both a missing and a blank-length-zero URL; both cases are
        // reported under AUTHENTICATION, the same reason used for a missing clientId.
        if (brokerUrl.isNullOrEmpty()) {
            throw CommOfflineReasonException(
                commOfflineReason = CommOfflineReason.AUTHENTICATION,
                message = "brokerUrl is not set in the configuration",
            )
        }

        if (clientId.isNullOrEmpty()) {
            throw CommOfflineReasonException(
                commOfflineReason = CommOfflineReason.AUTHENTICATION,
                message = "clientId is not set in the configuration",
            )
        }

        // remoteId is the iSTAR Panel ID, taken from the address of the first enabled controller.
        var remoteId: String? = null

        // A no-cache session reads the enabled controllers as they are now; the finally block
        // closes it even when one of the checks below throws.
        val session = dbFacade.openSessionNoCache()
        try {
            val controllers = session.createQuery(
                "from Controller c where c.devMod = :devMod and c.enabled = true",
                Controller::class.java,
            )
                .setParameter("devMod", DevMod.IO_CONTROLLER_SOFTWARE_HOUSE_ISTAR_OPEN)
                .list()

            // With no enabled iSTAR Open controller there is no panel ID to subscribe to, so
            // connecting stops here with a GENERIC reason.
            if (controllers.isEmpty()) {
                throw CommOfflineReasonException(
                    commOfflineReason = CommOfflineReason.GENERIC,
                    message = "No enabled iSTAR Open controller found in database",
                )
            }

            // When several controllers are enabled only the first in the query result is used; the
            // query has no ordering clause, so which one comes first is up to the database.
            val controller = controllers.first()
            val address = controller.address
            // The address doubles as the panel ID and becomes the first segment of the subscribed
            // topics, so an empty one cannot be used.
            if (address.isNullOrEmpty()) {
                throw CommOfflineReasonException(
                    commOfflineReason = CommOfflineReason.GENERIC,
                    message = "Controller ${controller.name} has no address configured (should be iSTAR Panel ID)",
                )
            }

            remoteId = address

            logger.info("doConnect: using remoteId=${remoteId} from controller ${controller.name}")
        } finally {
            dbFacade.closeSession(session)
        }

        logger.info("doConnect: brokerUrl=${brokerUrl}, clientId=${clientId}, remoteId=${remoteId}")

        // The Callback is an inner class, so messages it receives are queued on this driver's
        // executor; the TLS certificate files are read from the keys/mqtt folder.
        val client = IStarMqttClient(
            brokerUrl = brokerUrl,
            clientId = clientId!!,
            remoteId = remoteId,
            callback = Callback(),
            keyFolderPath = "keys/mqtt",
        )

        // start() connects, subscribes and begins heartbeats; this.client is written only after it
        // returns, so a throwing start leaves the field unchanged.
        client.start()
        this.client = client
    }

    /**
     * Sends a configuration GET, collects every convertible object of the controller's account and
     * device tree in one list, sends that list, rewinds doors whose scheduled door modes changed,
     * and finally sends the GET again. Each conversion failure is logged and only drops that one
     * object.
     */
    override fun doConnectSync(controllerState: ControllerState) {

        logger.info("${controllerState.logPrefix}doConnectSync")

        // Assumes doConnect has already run; a null client throws a NullPointerException here
        // before anything is sent.
        val client = client!!

        // TODO gather the current state of:
        // - TimeSpec
        // - Event
        // - Personnel
        // - Clearance
        client.sendConfigCommand(
            listOf(
                IStarConfigurationGetOrExecuteObject().apply {
                    // A GET with id 0 goes out before any object is pushed; the identical request
                    // is repeated once the push is done.
                    id = 0
                    action = IStarConfigureAction.GET
                }
            )
        )

        // Gather:
        // - data formats & holidays
        // - time schedules
        // - controller >> acm
        // - controller >> acm >> reader
        // - controller >> acm >> input
        // - controller >> acm >> output
        // - controller >> acm >> door

        val objList = mutableListOf<IStarObject>()

        // The pushed scheduled door-mode set per door, compared below with the recorded remote tags.
        val pushedByDoorUnid = mutableMapOf<Int, Set<ScheduledDoorMode>>()

        // Doors whose pushed scheduled door modes differ from their recorded remote tag; they are
        // rewound to force a re-sync once the batch has been sent.
        val doorsToRewindToForceSync = mutableSetOf<Int>()

        // DB Sync for ...
        dbFacade.openSessionNoCache().also { session ->

            try {

                // Data layouts and the maximum PIN length are loaded once and reused for every
                // reader found in the device tree below.
                val readerInputs = readerInputs(controllerState, session)

                // Account-scoped criteria; the raw list elements are cast one at a time inside the
                // loop.
                val allDataFormats = DbFacade.addAccountCriteria(
                    controllerState.accountUnid,
                    session.createCriteria(DataFormat::class.java)
                ).list()

                // data formats
                allDataFormats.forEach {
                    val dataFormat = it as DataFormat
                    try {
                        // A skip is logged at info and an unconvertable object at warn; either way
                        // the object stays out of objList and the loop goes on. The same pattern
                        // is used for every object kind below.
                        objList.add(domain2IStar.toIStarCardFormatObject(dataFormat))
                    } catch (e: SkipDomainObjectException) {
                        logger.info("${controllerState.logPrefix}doConnectSync: skipping ${DataFormatRef(dataFormat)}: $e")
                    } catch (e: UnconvertableDomainObjectException) {
                        logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${DataFormatRef(dataFormat)}: $e")
                    }
                }

                // holidays via the singleton HolCal
                val holCal = DbFacade.getSingletonHolCal(
                    session,
                    controllerState.accountRef,
                ) ?: HolCal()
                // Hol types are loaded once for the account; each conversion below takes its own
                // toSet() copy.
                val allHolTypes = holTypes(controllerState, session)
                // Holidays come only from the account's singleton HolCal; when none exists an
                // empty HolCal stands in and no holidays are sent.
                holCal.elements.forEach { hol ->
                    try {
                        objList.add(domain2IStar.toIStarHolidayObject(hol))
                    } catch (e: SkipDomainObjectException) {
                        logger.info("${controllerState.logPrefix}doConnectSync: skipping ${HolRef(hol)}: $e")
                    } catch (e: UnconvertableDomainObjectException) {
                        logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${HolRef(hol)}: $e")
                    }
                }

                // Shared by doors directly under the controller and doors under an ACM. It adds
                // the door, then its scheduled door mode events and TimeSpecs, and remembers the
                // pushed pairs for the remote tag comparison after the tree walk.
                fun addDoor(door: Door) {
                    // Disabled doors are not pushed.
                    if (!door.enabled) { // TODO wrong place, should be in the generic sync framework
                        logger.info("${controllerState.logPrefix}doConnectSync: skipping ${DoorRef(door)}: not enabled")
                        return
                    }

                    // The door's own conversion is guarded separately, so a door that is skipped
                    // or unconvertable still has its scheduled door mode objects added below.
                    try {
                        objList.add(
                            domain2IStar.toIStarDoorObject(door),
                        )
                    } catch (e: SkipDomainObjectException) {
                        logger.info("${controllerState.logPrefix}doConnectSync: skipping ${DoorRef(door)}: $e")
                    } catch (e: UnconvertableDomainObjectException) {
                        logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${DoorRef(door)}: $e")
                    }

                    // Converts each ScheduledDoorModePolicy on the door into an event and a
                    // TimeSpec; pairs that fail are left out of both objects and pushed.
                    val scheduledDoorModes =
                        toIStarScheduledDoorModeObjects(controllerState, door, allHolTypes.toSet(), "doConnectSync")
                    objList.addAll(scheduledDoorModes.objects)

                    // The pushed set is only remembered if it fits the remote tag; see toRemoteTag/remoteTagFits.
                    if (remoteTagFits(scheduledDoorModes.pushed)) {
                        // A door whose set is too long never enters pushedByDoorUnid, so it is
                        // neither queried nor rewound by the comparison below.
                        pushedByDoorUnid[door.unid] = scheduledDoorModes.pushed
                    }
                }

                // Explicit 24/7 schedule.
                val alwaysSched = domain2IStar.sched_EXPLICIT_24_7()
                try {
                    objList.add(domain2IStar.toIStarTimeSpecObject(alwaysSched, allHolTypes.toSet()))
                } catch (e: SkipDomainObjectException) {
                    logger.info("${controllerState.logPrefix}doConnectSync: skipping ${SchedRef(alwaysSched)}: $e")
                } catch (e: UnconvertableDomainObjectException) {
                    logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${SchedRef(alwaysSched)}: $e")
                }

                // All schedules for this account.
                val allSchedList = DbFacade.addAccountCriteria(
                    controllerState.accountUnid,
                    session.createCriteria(Sched::class.java)
                ).list()

                // Every schedule of the account is pushed, whether or not a door or privilege uses
                // it.
                allSchedList.forEach {
                    val sched = it as Sched
                    try {
                        objList.add(domain2IStar.toIStarTimeSpecObject(sched, allHolTypes.toSet()))
                    } catch (e: SkipDomainObjectException) {
                        logger.info("${controllerState.logPrefix}doConnectSync: skipping ${SchedRef(sched)}: $e")
                    } catch (e: UnconvertableDomainObjectException) {
                        logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${SchedRef(sched)}: $e")
                    }
                }

                // Loaded by unid with an unchecked cast; the timezone object derived from it is
                // sent at once in its own command, ahead of the batched objList.
                val controller = session.get(Controller::class.java, controllerState.controllerUnid) as Controller

                try {
                    client.sendConfigCommand(listOf(domain2IStar.toIStarTimezoneObject(controller)))
                } catch (e: SkipDomainObjectException) {
                    logger.info("${controllerState.logPrefix}doConnectSync: skipping ${ControllerRef(controller)}: $e")
                } catch (e: UnconvertableDomainObjectException) {
                    logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${ControllerRef(controller)}: $e")
                }

                // Only the controller's direct physical children are visited, plus the children of
                // each ACM; devices deeper than that are never pushed.
                controller.physicalChildren.forEach { child ->
                    // iSTAR panel
                    if (child.devType == DevType.IO_CONTROLLER) {
                        // A child counts as an ACM when it is a sub-controller whose devMod is the
                        // ACM module or has the ACM module as parent; any other sub-controller is
                        // skipped together with its children.
                        if (child.devSubType == DevSubType.IO_CONTROLLER_SUB && (
                                    child.devMod == DevMod.IO_CONTROLLER_SOFTWARE_HOUSE_ISTAR_OPEN_ACM
                                        || child.devMod?.parentDevMod == DevMod.IO_CONTROLLER_SOFTWARE_HOUSE_ISTAR_OPEN_ACM
                                    )
                        ) {
                            // ACM or AMC
                            val acm = child as Controller
                            try {
                                objList.add(domain2IStar.toIStarAcmObject(acm))
                            } catch (e: SkipDomainObjectException) {
                                logger.info("${controllerState.logPrefix}doConnectSync: skipping ${ControllerRef(acm)}: $e")
                            } catch (e: UnconvertableDomainObjectException) {
                                logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${ControllerRef(acm)}: $e")
                            }

                            // Readers, sensors, actuators and doors under the ACM are converted;
                            // any other device type under it is ignored.
                            acm.physicalChildren.forEach { grandChild ->
                                if (grandChild.devType == DevType.CRED_READER) {
                                    val cr = grandChild as CredReader
                                    // Null means the helper already logged the reader as skipped
                                    // or unconvertable.
                                    toIStarReaderObject(controllerState, cr, readerInputs, "doConnectSync")?.let {
                                        objList.add(it)
                                    }
                                } else if (grandChild.devType == DevType.SENSOR) {
                                    val s = grandChild as Sensor
                                    try {
                                        objList.add(domain2IStar.toIStarInputObject(s))
                                    } catch (e: SkipDomainObjectException) {
                                        logger.info("${controllerState.logPrefix}doConnectSync: skipping ${SensorRef(s)}: $e")
                                    } catch (e: UnconvertableDomainObjectException) {
                                        logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${SensorRef(s)}: $e")
                                    }
                                } else if (grandChild.devType == DevType.ACTUATOR) {
                                    val a = grandChild as Actuator
                                    try {
                                        objList.add(domain2IStar.toIStarOutputObject(a))
                                    } catch (e: SkipDomainObjectException) {
                                        logger.info("${controllerState.logPrefix}doConnectSync: skipping ${ActuatorRef(a)}: $e")
                                    } catch (e: UnconvertableDomainObjectException) {
                                        logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${ActuatorRef(a)}: $e")
                                    }
                                } else if (grandChild.devType == DevType.DOOR) {
                                    addDoor(grandChild as Door)
                                }
                            }

                        }

                    } else if (child.devType == DevType.DOOR) {
                        // Doors hanging directly off the controller go through the same helper as
                        // doors under an ACM.
                        addDoor(child as Door)
                    } else if (child.devType == DevType.DEV_GROUP) {
                        // Device groups are only taken from the controller's direct children, not
                        // from inside an ACM.
                        val group = child as DevGroup
                        try {
                            objList.add(
                                domain2IStar.toIStarGroupObject(group)
                            )
                        } catch (e: SkipDomainObjectException) {
                            logger.info("${controllerState.logPrefix}doConnectSync: skipping ${DevGroupRef(group)}: $e")
                        } catch (e: UnconvertableDomainObjectException) {
                            logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${DevGroupRef(group)}: $e")
                        }
                    }
                }

                // Compares each tracked door's recorded remote tag with the pairs just pushed; a
                // missing or empty tag parses as no pairs. Example: a tag of 5:9 against a pushed
                // set of {5:12} differs, so that door is rewound and its update later sends the
                // removals for schedule 9.
                controllerState.syncStateTracker
                    .getPrimarySyncStateElements(session, SyncObjType.DEV, pushedByDoorUnid.keys)
                    .forEach { syncStateElement ->
                        val lastPushed = parseScheduledDoorModes(syncStateElement.remoteTag) ?: emptySet()
                        // Set equality ignores order, so the same pairs recorded in a different
                        // sequence do not force a rewind; a door with no pairs and no tag compares
                        // equal as well.
                        if (lastPushed != pushedByDoorUnid[syncStateElement.objUnid]) {
                            doorsToRewindToForceSync.add(syncStateElement.objUnid)
                        }
                    }

                // Door access privileges become clearance objects keyed by the privilege itself.
                DbFacade.addAccountCriteria(
                    controllerState.accountUnid,
                    session.createCriteria(DoorAccessPriv::class.java)
                ).list()
                    .forEach {
                        val priv = it as DoorAccessPriv
                        try {
                            objList.add(
                                domain2IStar.toIStarClearanceObject(priv)
                            )
                        } catch (e: SkipDomainObjectException) {
                            logger.info("${controllerState.logPrefix}doConnectSync: skipping ${DoorAccessPrivRef(priv)}: $e")
                        } catch (e: UnconvertableDomainObjectException) {
                            logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${DoorAccessPrivRef(priv)}: $e")
                        }
                    }

                DbFacade.addAccountCriteria(
                    controllerState.accountUnid,
                    session.createCriteria(CredHolder::class.java)
                ).list()
                    .forEach {
                        // The personnel object must convert first: if it throws, the outer catch
                        // logs it and the clearance for that holder is never tried.
                        val ch = it as CredHolder
                        try {
                            objList.add(
                                domain2IStar.toIStarPersonnelObject(ch)
                            )

                            // The clearance failure is caught on its own so the personnel object
                            // already added stays in objList.
                            try {
                                objList.add(
                                    domain2IStar.toIStarClearanceObject(ch)
                                )
                            } catch (e: SkipDomainObjectException) {
                                logger.info("${controllerState.logPrefix}doConnectSync: skipping ${CredHolderRef(ch)} for precision access: $e")
                            } catch (e: UnconvertableDomainObjectException) {
                                logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${CredHolderRef(ch)} for precision access: $e")
                            }
                        } catch (e: SkipDomainObjectException) {
                            logger.info("${controllerState.logPrefix}doConnectSync: skipping ${CredHolderRef(ch)}: $e")
                        } catch (e: UnconvertableDomainObjectException) {
                            logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${CredHolderRef(ch)}: $e")
                        }
                    }

                // Credentials follow the same personnel-then-clearance order as holders, each with
                // its own derived ids.
                DbFacade.addAccountCriteria(
                    controllerState.accountUnid,
                    session.createCriteria(Cred::class.java)
                ).list()
                    .forEach {
                        val cred = it as Cred
                        try {
                            objList.add(
                                domain2IStar.toIStarPersonnelObject(cred)
                            )

                            try {
                                objList.add(domain2IStar.toIStarClearanceObject(cred))
                            } catch (e: SkipDomainObjectException) {
                                logger.info("${controllerState.logPrefix}doConnectSync: skipping ${CredRef(cred)} for precision access: $e")
                            } catch (e: UnconvertableDomainObjectException) {
                                logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${CredRef(cred)} for precision access: $e")
                            }
                        } catch (e: SkipDomainObjectException) {
                            logger.info("${controllerState.logPrefix}doConnectSync: skipping ${CredRef(cred)}: $e")
                        } catch (e: UnconvertableDomainObjectException) {
                            logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${CredRef(cred)}: $e")
                        }
                    }

            } finally {
                // The session is closed before anything is sent, so the sends below do not hold it
                // open.
                dbFacade.closeSession(session)
            }

        } // DB Sync for ...


        // Send the collected objects to the controller
        if (objList.isNotEmpty()) {
            // Everything goes as one configure command; IStarMqttClient splits it into messages of
            // at most 1000 objects, so 2500 objects leave as three messages.
            logger.info("${controllerState.logPrefix}doConnectSync: sending ${objList.size} objects")
            client.sendConfigCommand(objList)
        }

        // Rewinding happens only after the push, so the forced re-sync of those doors follows the
        // full configuration rather than racing it.
        if (doorsToRewindToForceSync.isNotEmpty()) {
            rewindObjVersionToForceSync(controllerState, SyncObjType.DEV, doorsToRewindToForceSync)
        }

        // Same GET with id 0 as at the start, now issued after the pushed configuration.
        client.sendConfigCommand(
            listOf(
                IStarConfigurationGetOrExecuteObject().apply {
                    id = 0
                    action = IStarConfigureAction.GET
                }
            )
        )

    }

    /**
     * Builds taskElement.apiUpdate for one changed object without sending anything;
     * executeSyncTaskElement sends it later. The value type depends on syncObjType: a
     * CardFormatBatch for DATA_FORMAT, a Set<Int> of data format unids for DATA_LAYOUT, and a list
     * of iSTAR objects otherwise. Conversion exceptions outside the inner try blocks propagate to
     * the caller.
     */
    override fun domain2ApiUpdate(
        controllerState: ControllerState,
        taskElement: MqSyncTaskElement,
        session: Session,
    ) {

        // Every branch yields the value stored as apiUpdate; the else branch yields null, which is
        // logged as unhandled after the when.
        taskElement.apiUpdate = when (taskElement.syncObjType) {
            SyncObjType.DATA_FORMAT -> {
                // Card format changes are collected per controller and sent together; see CardFormatBatch.
                val cardFormat = domain2IStar.toIStarCardFormatObject(taskElement.obj as DataFormat)
                // Within one session every DATA_FORMAT task gets the same batch, so several tasks
                // hold one shared object as their apiUpdate.
                val batch = cardFormatBatch(controllerState, session)
                // The upsert only records the converted format in the batch; nothing is sent until
                // executeSyncTaskElement runs.
                batch.upsert(cardFormat)
                batch
            }
            // The unid set is consumed by executeSyncTaskElement, which rewinds those data formats
            // instead of sending any object.
            SyncObjType.DATA_LAYOUT -> {
                // A data layout change affects the data formats, so all of them are re-synced.
                dataFormatUnids(controllerState, session)
            }
            SyncObjType.HOL -> {
                val hol = taskElement.obj as Hol
                // A holiday conversion error is not caught here and propagates to the caller.
                listOf(domain2IStar.toIStarHolidayObject(hol))
            }
            SyncObjType.SCHED -> {
                val sched = taskElement.obj as Sched
                val holTypes = holTypes(controllerState, session)
                // Hol types are reloaded for every schedule update because the TimeSpec conversion
                // needs them.
                listOf(domain2IStar.toIStarTimeSpecObject(sched, holTypes.toSet()))
            }
            SyncObjType.DEV -> {

                val dev = taskElement.obj as Dev

                // The device's type picks the converter; every type not listed ends in a
                // SkipDomainObjectException.
                when (dev.devType) {
                    DevType.IO_CONTROLLER -> {

                        // The header controller itself yields only its timezone and the 24/7
                        // schedule; unlike the other branches, both failures are logged, so the
                        // list may end up empty.
                        if (dev.unid == controllerState.controllerUnid) {

                            val objList = mutableListOf<IStarObject>()

                            // Load header controller (singleton)
                            // TODO needed anywhere else?
                            val controller = ObjectModel.proxySafeCast(dev, Controller::class.java)

                            try {
                                objList.add(
                                    domain2IStar.toIStarTimezoneObject(controller)
                                )
                            } catch (e: SkipDomainObjectException) {
                                logger.info("${controllerState.logPrefix}domain2ApiUpdate: skipping ${ControllerRef(controller)}: $e")
                            } catch (e: UnconvertableDomainObjectException) {
                                logger.warn("${controllerState.logPrefix}domain2ApiUpdate: unconvertable ${ControllerRef(controller)}: $e")
                            }

                            // Explicit 24/7 schedule.
                            val allHolTypes = holTypes(controllerState, session)
                            // The same explicit 24/7 schedule that doConnectSync pushes, rebuilt
                            // here so a header controller update re-sends it.
                            domain2IStar
                                .sched_EXPLICIT_24_7()
                                .let { alwaysSched ->
                                    try {
                                        objList.add(domain2IStar.toIStarTimeSpecObject(alwaysSched, allHolTypes.toSet()))
                                    } catch (e: SkipDomainObjectException) {
                                        logger.info("${controllerState.logPrefix}domain2ApiUpdate: skipping ${SchedRef(alwaysSched)}: $e")
                                    } catch (e: UnconvertableDomainObjectException) {
                                        logger.warn("${controllerState.logPrefix}domain2ApiUpdate: unconvertable ${SchedRef(alwaysSched)}: $e")
                                    }
                                }

                            objList

                        } else if (dev.devMod == DevMod.IO_CONTROLLER_SOFTWARE_HOUSE_ISTAR_OPEN_ACM
                            || dev.devMod?.parentDevMod == DevMod.IO_CONTROLLER_SOFTWARE_HOUSE_ISTAR_OPEN_ACM) {

                            // An ACM or a device whose module has the ACM as parent is sent as a
                            // single ACM object.
                            val controller = ObjectModel.proxySafeCast(dev, Controller::class.java)

                            // TODO what about all children
                            listOf(
                                domain2IStar.toIStarAcmObject(controller)
                            )

                        } else {
                            // Any other controller kind throws a skip, leaving its handling to the
                            // caller.
                            throw SkipDomainObjectException("DevType ${dev.devType} DevMod ${dev.devMod}")
                        }

                    }
                    DevType.CRED_READER -> {

                        // The reader needs all account data layouts and the PIN length limit,
                        // loaded fresh from the session.
                        val reader = ObjectModel.proxySafeCast(dev, CredReader::class.java)

                        // All data layouts and the maximum PIN length of the controller's account.
                        val readerInputs = readerInputs(controllerState, session)

                        // Unlike toIStarReaderObject, this conversion is not wrapped, so a skip or
                        // unconvertable reader propagates.
                        listOf(
                            domain2IStar.toIStarReaderObject(reader, readerInputs.allDataLayouts, readerInputs.maxPinLength)
                        )

                    }
                    DevType.SENSOR -> {
                        val sensor = ObjectModel.proxySafeCast(dev, Sensor::class.java)
                        // Sensors map to iSTAR input objects.
                        listOf(domain2IStar.toIStarInputObject(sensor))
                    }
                    DevType.ACTUATOR -> {
                        val actuator = ObjectModel.proxySafeCast(dev, Actuator::class.java)
                        // Actuators map to iSTAR output objects.
                        listOf(domain2IStar.toIStarOutputObject(actuator))
                    }
                    // A door update sends the door plus its current event and TimeSpec pairs,
                    // queues removals for pairs pushed before but now gone, and writes the new
                    // pair set into the remote tag.
                    DevType.DOOR -> {
                        val door = ObjectModel.proxySafeCast(dev, Door::class.java)
                        // The door's own conversion is unwrapped, so a door that fails to convert
                        // ends the update before any scheduled mode work.
                        val doorObject = domain2IStar.toIStarDoorObject(door)
                        val scheduledDoorModes = toIStarScheduledDoorModeObjects(
                            controllerState, door, holTypes(controllerState, session).toSet(), "domain2ApiUpdate",
                        )

                        // Scheduled door modes pushed before but no longer present are removed.
                        val previouslyPushed = parseScheduledDoorModes(taskElement.syncStateElement.remoteTag)
                            ?: emptySet()
                        // apiDelete is filled during an update, so executeSyncTaskElement sends
                        // these removals right after the updated objects.
                        taskElement.apiDelete = scheduledDoorModeRemovals(
                            door.unid, previouslyPushed, scheduledDoorModes.pushed, session,
                        )

                        // Remember what is now on the controller in the remote tag.
                        taskElement.syncUpdateSpec?.remoteTag = toRemoteTag(controllerState, door, scheduledDoorModes.pushed)

                        // The door object comes first in the list, followed by each event and its
                        // TimeSpec.
                        listOf(doorObject) + scheduledDoorModes.objects
                    }
                    DevType.DEV_GROUP -> {
                        val deviceGroup = ObjectModel.proxySafeCast(dev, DevGroup::class.java)
                        // Device groups map to iSTAR group objects.
                        listOf(domain2IStar.toIStarGroupObject(deviceGroup))
                    }
                    else -> {
                        // Any other device type is skipped by throwing.
                        throw SkipDomainObjectException("DevType ${dev.devType}")
                    }
                }
            }
            // Only door privileges convert; any other privilege type gives null, which is logged
            // as unhandled and sends nothing.
            SyncObjType.PRIV -> {

                val priv = taskElement.obj as Priv

                if (priv.privType == PrivType.DOOR) {

                    val privDoor = ObjectModel.proxySafeCast(priv, DoorAccessPriv::class.java)

                    listOf(
                        domain2IStar.toIStarClearanceObject(privDoor)
                    )
                } else {
                    null
                }
            }
            // The personnel conversion is unwrapped and propagates on failure; only the clearance
            // conversion is caught.
            SyncObjType.CRED_HOLDER -> {

                val objList = mutableListOf<IStarObject>()

                val ch = taskElement.obj as CredHolder

                objList.add(domain2IStar.toIStarPersonnelObject(ch))

                try {
                    objList.add(domain2IStar.toIStarClearanceObject(ch))
                } catch (e: SkipDomainObjectException) {
                    logger.info("${controllerState.logPrefix}doConnectSync: skipping ${CredHolderRef(ch)} for precision access: $e")
                } catch (e: UnconvertableDomainObjectException) {
                    logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${CredHolderRef(ch)} for precision access: $e")
                }

                objList
            }
            // A credential with a holder re-sends the holder's personnel and clearance rather than
            // its own; a credential without a holder is sent as its own personnel record and
            // clearance.
            SyncObjType.CRED -> {

                val cred = taskElement.obj as Cred
                val credHolder = cred.credHolder

                val objList = mutableListOf<IStarObject>()

                if (credHolder != null) {
                    objList.add(domain2IStar.toIStarPersonnelObject(credHolder))

                    try {
                        objList.add(domain2IStar.toIStarClearanceObject(credHolder))
                    } catch (e: SkipDomainObjectException) {
                        logger.info("${controllerState.logPrefix}doConnectSync: skipping ${CredHolderRef(credHolder)} for precision access: $e")
                    } catch (e: UnconvertableDomainObjectException) {
                        logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${CredHolderRef(credHolder)} for precision access: $e")
                    }
                } else {
                    objList.add(domain2IStar.toIStarPersonnelObject(cred))

                    try {
                        objList.add(domain2IStar.toIStarClearanceObject(cred))
                    } catch (e: SkipDomainObjectException) {
                        logger.info("${controllerState.logPrefix}doConnectSync: skipping ${CredRef(cred)} for precision access: $e")
                    } catch (e: UnconvertableDomainObjectException) {
                        logger.warn("${controllerState.logPrefix}doConnectSync: unconvertable ${CredRef(cred)} for precision access: $e")
                    }
                }

                objList
            }
            else -> null
        }

        // null covers both unhandled object types and non-door privileges.
        if (taskElement.apiUpdate == null) {
            logger.warn("${controllerState.logPrefix}domain2ApiUpdate: TODO: ${taskElement.syncObjType}")
        } else {
            logger.info("${controllerState.logPrefix}domain2ApiUpdate: ${taskElement.syncObjType}: ${taskElement.apiUpdate}")
        }
    }

    /**
     * Builds taskElement.apiDelete from the unid alone. Removal ids match the converters' ids: the
     * plain objUnid for objects keyed by their own unid, or objUnid plus the matching
     * discriminator for objects derived from a holder or credential.
     */
    override fun domain2ApiDelete(
        controllerState: ControllerState,
        taskElement: MqSyncTaskElement,
        session: Session
    ) {

        taskElement.apiDelete = when (taskElement.syncObjType) {
            // Removals land in the same per-controller batch as upserts, so one send carries both.
            SyncObjType.DATA_FORMAT -> {
                // Removals are collected in the controller's card format batch; see CardFormatBatch.
                val batch = cardFormatBatch(controllerState, session)
                // Removal by id only: the object carries just the REMOVE action and the format's
                // unid.
                batch.remove(IStarCardFormatObject().apply {
                    action = IStarConfigureAction.REMOVE
                    id = taskElement.objUnid
                })
                batch
            }
            // Same as an update: all data formats of the account are rewound.
            SyncObjType.DATA_LAYOUT -> {
                // A deleted layout affects the data formats, so all of them are re-synced.
                dataFormatUnids(controllerState, session)
            }
            SyncObjType.HOL -> {
                listOf(
                    IStarHolidayObject().apply {
                        // Holidays are removed by their unid with no other fields set.
                        action = IStarConfigureAction.REMOVE
                        id = taskElement.objUnid
                    }
                )
            }
            SyncObjType.SCHED -> {
                listOf(
                    IStarTimeSpecObject().apply {
                        // Account schedules use their bare unid; TimeSpecs made for scheduled door
                        // modes use an offset id and are removed separately.
                        action = IStarConfigureAction.REMOVE
                        id = taskElement.objUnid
                    }
                )
            }
            // The device's type is unknown at delete time, so a REMOVE goes out for every object
            // kind a device may map to, all under the same unid, followed by the scheduled door
            // mode removals with an empty kept set.
            SyncObjType.DEV -> {
                // TODO delete object from iSTAR and undo the config cascade
                listOf(
                    IStarReaderObject().apply {
                        action = IStarConfigureAction.REMOVE
                        id = taskElement.objUnid
                    },
                    IStarInputObject().apply {
                        action = IStarConfigureAction.REMOVE
                        id = taskElement.objUnid
                    },
                    IStarOutputObject().apply {
                        action = IStarConfigureAction.REMOVE
                        id = taskElement.objUnid
                    },
                    IStarDoorObject().apply {
                        action = IStarConfigureAction.REMOVE
                        id = taskElement.objUnid
                    },
                    IStarAcmObject().apply {
                        action = IStarConfigureAction.REMOVE
                        id = taskElement.objUnid
                    },
                ) + scheduledDoorModeRemovals(
                    // The pushed scheduled door modes from the remote tag, else from the database.
                    taskElement.objUnid,
                    parseScheduledDoorModes(taskElement.syncStateElement.remoteTag)
                        ?: scheduledDoorModesInDb(taskElement.objUnid, session),
                    emptySet(),
                    session,
                )
            }
            // Door privileges are removed as clearances under their bare unid.
            SyncObjType.PRIV -> {
                // TODO can we remove a record by id?
                listOf(
                    IStarClearanceObject().apply {
                        action = IStarConfigureAction.REMOVE
                        id = taskElement.objUnid
                    }
                )
            }
            // The holder's personnel uses the bare unid, while its clearance uses the unid plus
            // the holder clearance discriminator, matching how toIStarClearanceObject keys it.
            SyncObjType.CRED_HOLDER -> {
                listOf(
                    // TODO can we remove a record by id?
                    IStarPersonnelObject().apply {
                        action = IStarConfigureAction.REMOVE
                        id = taskElement.objUnid
                    },
                    // TODO can we remove a record by id?
                    IStarClearanceObject().apply {
                        action = IStarConfigureAction.REMOVE
                        id = taskElement.objUnid + domain2IStar.idDiscriminatorCredHolderToIStarClearanceObject
                    },
                )
            }
            // A credential's personnel and clearance both carry their own discriminator offsets,
            // so they are removed under those derived ids.
            SyncObjType.CRED -> {
                listOf(
                    // TODO can we remove a record by id?
                    IStarPersonnelObject().apply {
                        action = IStarConfigureAction.REMOVE
                        id = taskElement.objUnid + domain2IStar.idDiscriminatorCredToIStarPersonnelObject
                    },
                    // TODO can we remove a record by id?
                    IStarClearanceObject().apply {
                        action = IStarConfigureAction.REMOVE
                        id = taskElement.objUnid + domain2IStar.idDiscriminatorCredToIStarClearanceObject
                    },
                )
            }
            else -> null
        }

    }

    /**
     * DATA_LAYOUT only rewinds data formats and DATA_FORMAT sends the shared batch; every other
     * type sends its update list and then its delete list as two separate config commands.
     */
    override fun executeSyncTaskElement(
        controllerState: ControllerState,
        taskElement: MqSyncTaskElement,
    ) {
        // apiUpdate is preferred over apiDelete; both hold the Set<Int> from dataFormatUnids, and
        // with neither set the method returns without doing anything.
        if (taskElement.syncObjType == SyncObjType.DATA_LAYOUT) {
            // A data layout change rewinds every data format to force its re-sync.
            @Suppress("UNCHECKED_CAST")
            val dataFormatUnids = (taskElement.apiUpdate ?: taskElement.apiDelete) as Set<Int>? ?: return
            rewindObjVersionToForceSync(controllerState, SyncObjType.DATA_FORMAT, dataFormatUnids)
            return
        }

        if (taskElement.syncObjType == SyncObjType.DATA_FORMAT) {
            // The batch may come from an update or a delete task; either way
            // executeCardFormatBatch sends it and drops it from the map.
            val batch = (taskElement.apiUpdate ?: taskElement.apiDelete) as CardFormatBatch? ?: return
            executeCardFormatBatch(controllerState, batch)
            return
        }

        // Assumes a connected client; a null one throws here.
        val client = client!!

        @Suppress("UNCHECKED_CAST")
        val updates = taskElement.apiUpdate as List<IStarObject>?
        if (!updates.isNullOrEmpty()) {
            client.sendConfigCommand(updates)
        }

        @Suppress("UNCHECKED_CAST")
        val deletes = taskElement.apiDelete as List<IStarObject>?
        if (!deletes.isNullOrEmpty()) {
            client.sendConfigCommand(deletes)
        }
    }

    // Every DataFormat's unid for one account, for rewindObjVersionToForceSync of the whole set.
    @Suppress("UNCHECKED_CAST")
    private fun dataFormatUnids(controllerState: ControllerState, session: Session): Set<Int> =
        (DbFacade
            .addAccountCriteria(
                controllerState.accountUnid,
                session.createCriteria(DataFormat::class.java),
            )
            .list() as List<DataFormat>)
            .map { it.unid }
            .toSet()

    // All data layouts and the maximum PIN length of the controller's account, as needed by readers.
    @Suppress("UNCHECKED_CAST")
    private fun readerInputs(controllerState: ControllerState, session: Session): ReaderInputs {
        // Both lists are scoped to the controller's account.
        val allDataLayouts = DbFacade.addAccountCriteria(
            controllerState.accountUnid,
            session.createCriteria(DataLayout::class.java),
        ).list() as List<DataLayout>
        val allCredTemplates = DbFacade.addAccountCriteria(
            controllerState.accountUnid,
            session.createCriteria(CredTemplate::class.java),
        ).list() as List<CredTemplate>
        // The cred templates serve only to work out the largest allowed PIN length.
        return ReaderInputs(
            allDataLayouts,
            DoorAccessTransaction.determineMinMaxPinLength(allCredTemplates).maxPinLength,
        )
    }

    /**
     * Converts one reader and turns a skip or unconvertable reader into a logged null, tagged with
     * the caller's name in where.
     */
    private fun toIStarReaderObject(
        controllerState: ControllerState,
        credReader: CredReader,
        readerInputs: ReaderInputs,
        where: String,
    ): IStarReaderObject? {
        try {
            return domain2IStar.toIStarReaderObject(credReader, readerInputs.allDataLayouts, readerInputs.maxPinLength)
        } catch (e: SkipDomainObjectException) {
            logger.info("${controllerState.logPrefix}$where: skipping ${CredReaderRef(credReader)}: $e")
        } catch (e: UnconvertableDomainObjectException) {
            logger.warn("${controllerState.logPrefix}$where: unconvertable ${CredReaderRef(credReader)}: $e")
        }
        return null
    }

    // The reader objects of all readers below the controller's ACMs.
    private fun toIStarReaderObjects(
        controllerState: ControllerState,
        session: Session,
    ): List<IStarReaderObject> {
        // A missing controller yields no readers rather than an error.
        val controller = session.get(Controller::class.java, controllerState.controllerUnid)
            ?: return emptyList()

        val readerInputs = readerInputs(controllerState, session)

        // Uses the same ACM test as doConnectSync; only readers directly under a matching
        // sub-controller are collected.
        return controller.physicalChildren
            .filter {
                it.devType == DevType.IO_CONTROLLER
                    && it.devSubType == DevSubType.IO_CONTROLLER_SUB
                    && (
                        it.devMod == DevMod.IO_CONTROLLER_SOFTWARE_HOUSE_ISTAR_OPEN_ACM
                            || it.devMod?.parentDevMod == DevMod.IO_CONTROLLER_SOFTWARE_HOUSE_ISTAR_OPEN_ACM
                    )
            }
            .flatMap { it.physicalChildren }
            .filter { it.devType == DevType.CRED_READER }
            .mapNotNull {
                // mapNotNull drops readers that failed conversion, which the helper has already
                // logged.
                toIStarReaderObject(
                    controllerState,
                    ObjectModel.proxySafeCast(it, CredReader::class.java),
                    readerInputs,
                    "toIStarReaderObjects",
                )
            }
    }

    // The pending card format batch of a controller, reused while it belongs to the same session.
    private fun cardFormatBatch(controllerState: ControllerState, session: Session): CardFormatBatch {
        // A stored batch is reused only while it belongs to this session; a batch left over from
        // an earlier session is replaced, not merged.
        cardFormatBatchByControllerUnid[controllerState.controllerUnid]?.let { existing ->
            if (existing.belongsTo(session)) return existing
        }
        // The readers are converted when the batch is created and sent after the formats' upserts;
        // see CardFormatBatch.
        val newBatch = CardFormatBatch(session, toIStarReaderObjects(controllerState, session))
        // Any stale batch for this controller is overwritten by the new one.
        cardFormatBatchByControllerUnid[controllerState.controllerUnid] = newBatch
        return newBatch
    }

    // Sends the accumulated card format batch and drops it.
    private fun executeCardFormatBatch(controllerState: ControllerState, batch: CardFormatBatch) {
        // Assumes a connected client; a null one throws before the batch is sent or dropped.
        val client = client!!
        // The send function hands each object list to sendConfigCommand, which chunks it like any
        // other configure command.
        try {
            batch.send(logger, controllerState.logPrefix) { objects ->
                client.sendConfigCommand(objects)
            }
        } finally {
            // Drop the entry unless a new batch has already replaced it.
            cardFormatBatchByControllerUnid.remove(controllerState.controllerUnid, batch)
        }
    }

    /**
     * Dispatches COMMAND messages by payload type; a non-command payload or an unknown type is
     * only logged.
     */
    private fun onCommand(controllerState: ControllerState, m: IStarMessage) {
        logger.info("${controllerState.logPrefix}onCommand: ${m}")

        // A message without a payload throws here, inside the per-controller task.
        val payload = m.payload!!

        if (payload is IStarCommandPayload) {

            when (payload.type) {
                IStarCommandPayloadType.CONFIGURE -> {
                    onConfigCommand(controllerState, m, payload)
                }
                IStarCommandPayloadType.INFORMATION -> {
                    onInfoCommand(controllerState, m, payload)
                }
                IStarCommandPayloadType.HEARTBEAT -> {
                    // TODO it appears that heart beats are not sent as commands,
                    // see onEvent to handle heartbeat events.
                    onHeartbeatCommand(controllerState, m, payload)
                }
                else -> {
                    logger.warn("${controllerState.logPrefix}onCommand: unhandled payload type: ${payload.type}")
                }
            }

        } else {
            logger.warn("${controllerState.logPrefix}onCommand: unhandled payload type: ${payload.javaClass}")
        }

    }

    /**
     * Events can carry a command payload, dispatched by command type to the event handlers, or an
     * event payload, dispatched by event type; heartbeat, object status and activity report
     * payloads are cast to their concrete classes.
     */
    private fun onEvent(controllerState: ControllerState, m: IStarMessage) {
        logger.info("${controllerState.logPrefix}onEvent: ${m}")

        val payload = m.payload!!

        if (payload is IStarCommandPayload) {

            when (payload.type) {
                IStarCommandPayloadType.CONFIGURE -> {
                    onConfigEvent(controllerState, m, payload)
                }
                IStarCommandPayloadType.INFORMATION -> {
                    onInfoEvent(controllerState, m, payload)
                }
                IStarCommandPayloadType.HEARTBEAT -> {
                    // TODO it appears that heart beats are not sent as commands
                    onHeartbeatEvent(controllerState, m, payload)
                }
                else -> {
                    logger.warn("${controllerState.logPrefix}onEvent: unhandled payload type: ${payload.type}")
                }
            }

        } else if (payload is IStarEventPayload) {

            when (payload.type) {
                IStarEventType.HEARTBEAT -> {
                    // The cast selects the onHeartbeatEvent overload that takes
                    // IStarHeartbeatEventPayload.
                    onHeartbeatEvent(controllerState, m, payload as IStarHeartbeatEventPayload)
                }
                IStarEventType.INFORMATION -> {
                    onInfoEvent(controllerState, m, payload)
                }
                IStarEventType.OBJECT_STATUS -> {
                    onObjectStatusEvent(controllerState, m, payload as IStarObjectStatusEventPayload)
                }
                IStarEventType.RAW -> {
                    onRawEvent(controllerState, m, payload)
                }
                IStarEventType.ACTIVITY_REPORT -> {
                    // Activity reports are the only event type that reaches the database.
                    onActivityReportEvent(controllerState, m, payload as IStarActivityReportEventPayload)
                }
                else -> {
                    logger.warn("${controllerState.logPrefix}onEvent: unhandled payload type: ${payload.type}")
                }
            }

        } else {
            logger.warn("${controllerState.logPrefix}onEvent: unhandled payload type: ${payload.javaClass}")
        }

    }

    /**
     * Only logs a tally: configure objects are grouped by runtime class, so three door objects and
     * two readers give a map of two entries with counts 3 and 2. Objects that are not
     * IStarConfigObject count in the total but not in the map.
     */
    private fun onConfigCommand(controllerState: ControllerState, m: IStarMessage, payload: IStarPayload) {
        logger.info("${controllerState.logPrefix}onConfigCommand: ${m}")

        if (payload is IStarCommandPayload) {

            val objList = payload.objectList ?: emptyList()

            // Tally discrete object totals
            objList
                .filterIsInstance<IStarConfigObject>()
                .groupingBy { it.javaClass }
                .eachCount()
                .let { map ->
                    logger.info("${controllerState.logPrefix}onConfigCommand: received ${objList.size} objects, by type: $map")
                }

        } else {
            logger.warn("${controllerState.logPrefix}onConfigCommand: unhandled payload type: ${payload.javaClass}")
        }

    }

    /**
     * Logs the message only.
     */
    private fun onInfoCommand(controllerState: ControllerState, m: IStarMessage, payload: IStarPayload) {
        logger.info("${controllerState.logPrefix}onInfoCommand: ${m}")
    }

    private fun onHeartbeatCommand(controllerState: ControllerState, m: IStarMessage, payload: IStarPayload) {
        logger.info("${controllerState.logPrefix}onHeartbeatCommand: ${m}")
    }

    private fun onConfigEvent(controllerState: ControllerState, m: IStarMessage, payload: IStarPayload) {
        logger.info("${controllerState.logPrefix}onConfigEvent: ${m}")
    }

    private fun onInfoEvent(controllerState: ControllerState, m: IStarMessage, payload: IStarPayload) {
        logger.info("${controllerState.logPrefix}onInfoEvent: ${m}")
    }

    /**
     * Two onHeartbeatEvent overloads exist, one for command-style and one for event-style
     * payloads; both only log.
     */
    private fun onHeartbeatEvent(controllerState: ControllerState, m: IStarMessage, payload: IStarCommandPayload) {
        logger.info("${controllerState.logPrefix}onHeartbeatEvent: ${m}")
    }

    private fun onHeartbeatEvent(controllerState: ControllerState, m: IStarMessage, payload: IStarHeartbeatEventPayload) {
        logger.info("${controllerState.logPrefix}onHeartbeatEvent: ${m}")
    }

    /**
     * Logs the object status event only.
     */
    private fun onObjectStatusEvent(controllerState: ControllerState, m: IStarMessage, payload: IStarObjectStatusEventPayload) {
        logger.info("${controllerState.logPrefix}onObjectStatusEvent: ${m}")
    }

    private fun onRawEvent(controllerState: ControllerState, m: IStarMessage, payload: IStarEventPayload) {
        logger.info("${controllerState.logPrefix}onRawEvent: ${m}")
    }

    /**
     * Handles every report of one message in a single no-cache session; each handler begins a
     * transaction if none is active, and one flush and commit at the end writes all reports
     * together.
     */
    private fun onActivityReportEvent(
        controllerState: ControllerState,
        m: IStarMessage,
        payload: IStarActivityReportEventPayload
    ) {
        logger.info("${controllerState.logPrefix}onActivityReportEvent: ${m}")

        dbFacade.openSessionNoCache().also { session ->

            try {

                // TODO check iteration is sequential to maintain the order of the events
                payload.objectList?.forEach {

                    // Objects that are not activity reports are skipped without a log, as are
                    // report types other than door access, door report and input report.
                    if (it is IStarActivityReportObject) {

                        when (it.type) {
                            IStarActivityReportType.DOOR_ACCESS -> {
                                // Handled in list order, so reports of one message reach the
                                // database in the order given.
                                onIStarDoorAccessEventObject(controllerState, m, it as IStarDoorAccessEventObject, session)
                            }
                            IStarActivityReportType.DOOR_REPORT -> {
                                onIStarDoorReportEventObject(controllerState, m, it as IStarDoorReportEventObject, session)
                            }
                            IStarActivityReportType.INPUT_REPORT -> {
                                onIStarInputReportEventObject(controllerState, m, it as IStarInputReportEventObject, session)
                            }
                            else -> {
                                // ignore for now
                            }
                        }

                    }
                }

                // A transaction exists only if at least one handler ran, because each handler
                // begins one before any of its checks.
                if (DbFacade.transactionActive(session)) {
                    // Force flush & commit
                    DbFacade.flushAndCommit(session)
                }

            } finally {
                // Closed in finally, so a throwing handler still releases the session, but then
                // nothing of this message is committed.
                dbFacade.closeSession(session)
            }

        }

    }

    /**
     * Turns a door access report into an event through the converter and saves it; a missing
     * controller or a conversion exception drops only this report.
     */
    private fun onIStarDoorAccessEventObject(
        controllerState: ControllerState,
        m: IStarMessage,
        o: IStarDoorAccessEventObject,
        session: Session
    ) {
        logger.info("${controllerState.logPrefix}onIStarDoorAccessEventObject: ${m}")

        // Begun before any check, so the transaction stays open even when this handler returns
        // early.
        DbFacade.beginTransactionIfNotActive(session)

        val controller = session.get(Controller::class.java, controllerState.controllerUnid)
        if (controller == null) {
            logger.warn("${controllerState.logPrefix}onIStarDoorAccessEventObject: Controller not found with unid ${controllerState.controllerUnid}")
            return
        }

        // Unconvertable reports log at warn and skipped ones at info; both return without saving.
        val evtBuilder = try {
            domain2IStar.toEvtBuilder(o, controller, session)
        } catch (e: UnconvertableDomainObjectException) {
            logger.warn("${controllerState.logPrefix}onIStarDoorAccessEventObject: unconvertable: $e")
            return
        } catch (e: SkipDomainObjectException) {
            logger.info("${controllerState.logPrefix}onIStarDoorAccessEventObject: skipping: $e")
            return
        }

        dbFacade.saveEvt(controllerState.logPrefix, evtBuilder)
    }

    /**
     * Maps a door report onto open, forced, held, unlocked and mode deltas for the door; each
     * absent or unmapped field gives null in its delta.
     */
    private fun onIStarDoorReportEventObject(
        controllerState: ControllerState,
        m: IStarMessage,
        o: IStarDoorReportEventObject,
        session: Session
    ) {
        logger.info("${controllerState.logPrefix}onIStarDoorReportEventObject: ${m}")

        DbFacade.beginTransactionIfNotActive(session)

        val controller = session.get(Controller::class.java, controllerState.controllerUnid)
        if (controller == null) {
            logger.warn("${controllerState.logPrefix}onIStarDoorReportEventObject: Controller not found with unid ${controllerState.controllerUnid}")
            return
        }

        // The report's id is resolved to a door under this controller.
        val door = domain2IStar.lookupDoor(session, controller, o.id)

        val doorOpenActivityState = when (o.state) {
            IStarDoorState.OPEN -> ActivityState.ACTIVE
            IStarDoorState.CLOSE -> ActivityState.INACTIVE
            else -> null
        }

        // FORCED sets forced active and held inactive, HELD sets held active but leaves forced
        // null, NORMAL clears both, and anything else leaves both null.
        val doorForcedActivityState: ActivityState?
        val doorHeldActivityState: ActivityState?
        when (o.alarm) {
            IStarDoorAlarm.FORCED -> {
                doorForcedActivityState = ActivityState.ACTIVE
                doorHeldActivityState = ActivityState.INACTIVE
            }
            IStarDoorAlarm.HELD -> {
                doorForcedActivityState = null
                doorHeldActivityState = ActivityState.ACTIVE
            }
            IStarDoorAlarm.NORMAL -> {
                doorForcedActivityState = ActivityState.INACTIVE
                doorHeldActivityState = ActivityState.INACTIVE
            }
            else -> {
                doorForcedActivityState = null
                doorHeldActivityState = null
            }
        }

        // iSTAR LOCKED maps to ACCESS_CONTROLLED and NO_ACCESS to LOCKED; doorModeChange maps
        // ACCESS_CONTROLLED to SECURE_DOOR and LOCKED to LOCK_DOOR.
        val doorModeStaticState = when (o.mode) {
            IStarDoorMode.LOCKED -> DoorModeStaticState.ACCESS_CONTROLLED
            IStarDoorMode.NO_ACCESS -> DoorModeStaticState.LOCKED
            IStarDoorMode.UNLOCKED -> DoorModeStaticState.UNLOCKED
            else -> null
        }

        // allowCard is always true; an unmapped mode gives a DoorMode whose static state is null.
        val doorMode = DoorMode().apply {
            this.staticState = doorModeStaticState
            this.allowCard = true
        }

        // momUnlocked is nullable: true and false map to active and inactive, and a missing value
        // gives null.
        val doorUnlockedActivityState = when (o.momUnlocked) {
            true -> ActivityState.ACTIVE
            false -> ActivityState.INACTIVE
            else -> null
        }

        // The cause list is only logged; it does not change any state.
        if (!o.causeList.isNullOrEmpty()) {
            logger.info("${controllerState.logPrefix}onIStarDoorReportEventObject: ${DoorRef(door)} causeList=${o.causeList}")
        }

        // All five deltas go to the door in one changeDevAspectState call.
        val devAspectStateDeltas = arrayOf(
            ActivityStateDelta(DevAspect.DOOR_OPEN, doorOpenActivityState),
            ActivityStateDelta(DevAspect.DOOR_FORCED, doorForcedActivityState),
            ActivityStateDelta(DevAspect.DOOR_HELD, doorHeldActivityState),
            ActivityStateDelta(DevAspect.DOOR_UNLOCKED, doorUnlockedActivityState),
            DoorModeDelta(doorMode),
        )

        dbFacade.changeDevAspectState(
            controllerState.logPrefix,
            session,
            door,
            *devAspectStateDeltas,
        )

    }

    /**
     * Maps an input report to the sensor's activity and supervision states, then mirrors tamper,
     * battery and power sensors onto their logical parent.
     */
    private fun onIStarInputReportEventObject(
        controllerState: ControllerState,
        m: IStarMessage,
        o: IStarInputReportEventObject,
        session: Session
    ) {
        logger.info("${controllerState.logPrefix}onIStarInputReportEventObject: ${m}")

        DbFacade.beginTransactionIfNotActive(session)

        val controller = session.get(Controller::class.java, controllerState.controllerUnid)
        if (controller == null) {
            logger.warn("${controllerState.logPrefix}onIStarInputReportEventObject: Controller not found with unid ${controllerState.controllerUnid}")
            return
        }

        // The report's id is resolved to a sensor under this controller.
        val sensor = domain2IStar.lookupSensor(session, controller, o.id)

        // Loop faults give a supervision state but no activity state; GROUND is reported as a
        // plain FAULT, the same as FAULT.
        val activityState: ActivityState?
        val supervisionState: SupervisionState?

        when (o.state) {
            IStarInputState.SECURE -> {
                activityState = ActivityState.INACTIVE
                supervisionState = SupervisionState.NORMAL
            }
            IStarInputState.ACTIVE -> {
                activityState = ActivityState.ACTIVE
                supervisionState = SupervisionState.NORMAL
            }
            IStarInputState.OPEN_LOOP -> {
                activityState = null
                supervisionState = SupervisionState.FAULT_CUT
            }
            IStarInputState.SHORT_LOOP -> {
                activityState = null
                supervisionState = SupervisionState.FAULT_SHORT
            }
            IStarInputState.FAULT -> {
                activityState = null
                supervisionState = SupervisionState.FAULT
            }
            IStarInputState.GROUND -> {
                activityState = null
                supervisionState = SupervisionState.FAULT
            }
            else -> {
                activityState = null
                supervisionState = null
            }
        }

        // The sensor always receives both deltas, even when both values are null.
        val devAspectStateDeltas = arrayOf(
            ActivityStateDelta(activityState),
            SupervisionStateDelta(supervisionState),
        )

        dbFacade.changeDevAspectState(
            controllerState.logPrefix,
            session,
            sensor,
            *devAspectStateDeltas,
        )

        // Update any related states specifically on the parent device
        val logicalParent = sensor.logicalParent
        // Parent updates need a non-null activity state, so loop faults never reach the parent
        // device.
        if (logicalParent != null && activityState != null) {
            when (sensor.devUse) {
                DevUse.SENSOR_TAMPER -> {
                    // If the activity state has no tamper equivalent the converter returns null
                    // and the parent is left unchanged; the battery and power branches below work
                    // the same way.
                    val tamperState = DbFacade.toTamperState(activityState)
                    if (tamperState != null) {
                        dbFacade.changeDevAspectState(
                            controllerState.logPrefix,
                            session,
                            logicalParent,
                            TamperStateDelta(tamperState, EvtBuilder(DbFacade.tamperStateToEvtCode(tamperState))),
                        )
                    }
                }
                DevUse.SENSOR_BATTERY -> {
                    val batteryState = DbFacade.toBatteryState(activityState)
                    if (batteryState != null) {
                        dbFacade.changeDevAspectState(
                            controllerState.logPrefix,
                            session,
                            logicalParent,
                            BatteryStateDelta(batteryState, EvtBuilder(DbFacade.batteryStateToEvtCode(batteryState))),
                        )
                    }
                }
                DevUse.SENSOR_POWER -> {
                    val powerState = DbFacade.toPowerState(activityState)
                    if (powerState != null) {
                        dbFacade.changeDevAspectState(
                            controllerState.logPrefix,
                            session,
                            logicalParent,
                            PowerStateDelta(powerState, EvtBuilder(DbFacade.powerStateToEvtCode(powerState))),
                        )
                    }
                }
                else -> {
                    // no special state handling for this device use
                }
            }
        }

    }

    // ==========================================================================
    // Operator door actions
    // ==========================================================================

    // Operator-initiated door mode change, sent to the door as an iSTAR door method.
    override fun doorModeChange(
        sessionHolder: SessionHolder,
        dev: Dev,
        params: DoorModeDevActionParams,
    ) {
        // The field is read once, so the check and the later use see the same client.
        val localClient = client
        if (localClient == null) {
            logger.warn("doorModeChange: client not connected, ignoring door mode change for ${dev.name}")
            return
        }

        // Only doors are checked for being enabled; any other device type goes on to the action.
        if (dev.devType == DevType.DOOR && !dev.enabled) {
            logger.info("doorModeChange: ${DevRef(dev)} not enabled, ignoring door mode change")
            return
        }

        val doorMode = params.doorMode
        val staticState = doorMode?.staticState

        // A reset to default takes precedence over any static state in the params and always sends
        // SECURE_DOOR.
        if (params.isResetToDefault) {
            logger.info("doorModeChange: resetting ${dev.name} to default (secure)")
            sendDoorAction(localClient, dev, IStarMethodCode.SECURE_DOOR)
            return
        }

        // Without a reset, a null door mode or static state leaves nothing to send.
        if (staticState == null) {
            logger.warn("doorModeChange: no static state specified for ${dev.name}, ignoring")
            return
        }

        // The when covers all three static states, so every non-null state yields a method.
        val methodCode = when (staticState) {
            DoorModeStaticState.LOCKED -> IStarMethodCode.LOCK_DOOR
            DoorModeStaticState.UNLOCKED -> IStarMethodCode.UNLOCK_DOOR
            DoorModeStaticState.ACCESS_CONTROLLED -> IStarMethodCode.SECURE_DOOR
        }

        logger.info("doorModeChange: ${dev.name} staticState=$staticState -> method=$methodCode")
        sendDoorAction(localClient, dev, methodCode)
    }

    /**
     * Sends an EXECUTE on the door's unid that adds the requested method at priority 80, in its
     * own configure command.
     */
    private fun sendDoorAction(client: IStarMqttClient, dev: Dev, methodCode: IStarMethodCode) {
        val devExecuteObj = IStarDoorObject().apply {
            id = dev.unid
            action = IStarConfigureAction.EXECUTE
            method = methodCode
            methodAction = IStarConfigureAction.ADD
            // toInt() keeps only the low 32 bits of the millisecond clock, so the id can be
            // negative.
            methodId = System.currentTimeMillis().toInt()
            methodPriority = 80
        }
        client.sendConfigCommand(listOf(devExecuteObj))
    }

    // Operator-initiated momentary door unlock, sent to the door as an iSTAR door method.
    override fun doorMomentaryUnlock_singleDev(
        sessionHolder: SessionHolder,
        door: Door,
        params: DoorMomentaryUnlockDevActionParams?,
    ) {
        // Reads the field once, as in doorModeChange, and returns when no client is connected.
        val localClient = client
        if (localClient == null) {
            logger.warn("doorMomentaryUnlock_singleDev: client not connected, ignoring momentary unlock for ${door.name}")
            return
        }
        logger.info("doorMomentaryUnlock_singleDev: ${door.name}")
        // Momentary unlock does not check whether the door is enabled.
        sendDoorAction(localClient, door, IStarMethodCode.MOM_UNLOCK_DOOR)
    }

    ///////////////////////
    // SCHEDULED DOOR MODE POLICIES

    // The iSTAR objects for one door's ScheduledDoorModePolicys, plus the set actually converted.
    private class ScheduledDoorModeObjects(
        val objects: List<IStarObject>,
        val pushed: Set<ScheduledDoorMode>,
    )

    // One pushed ScheduledDoorModePolicy and its schedule.
    internal data class ScheduledDoorMode(
        val policyUnid: Int,
        val schedUnid: Int,
    )

    // All data layouts and the maximum PIN length, as passed to the reader conversion.
    private class ReaderInputs(
        val allDataLayouts: List<DataLayout>,
        val maxPinLength: Int,
    )

    /**
     * For each ScheduledDoorModePolicy on the door, emits an event and a TimeSpec built from the
     * policy's schedule and records the policy and schedule pair. A policy yields nothing when its
     * mode has no iSTAR method mapping, when it has no schedule, or when a conversion throws.
     */
    private fun toIStarScheduledDoorModeObjects(
        controllerState: ControllerState,
        door: Door,
        holTypes: Set<HolType>,
        where: String,
    ): ScheduledDoorModeObjects {
        val objects = mutableListOf<IStarObject>()
        val pushed = mutableSetOf<ScheduledDoorMode>()

        val scheduledDoorModePolicies = door.templatedPolicies
            .filterIsInstance<ScheduledDoorModePolicy>()

        scheduledDoorModePolicies.forEach { scheduledDoorModePolicy ->
            try {
                val eventObj = domain2IStar.toIStarConfigEventObject(scheduledDoorModePolicy, door)
                if (eventObj == null) {
                    logger.debug("${controllerState.logPrefix}$where: ${DoorRef(door)}: skipping ScheduledDoorModePolicy: doorModeType=${scheduledDoorModePolicy.doorModeType} has no iSTAR method mapping")
                } else {
                    val sched = scheduledDoorModePolicy.sched
                    if (sched == null) {
                        logger.debug("${controllerState.logPrefix}$where: ${DoorRef(door)}: skipping ScheduledDoorModePolicy: no schedule")
                    } else {
                        // scheduledDoorModeRemovals later removes this TimeSpec under schedUnid
                        // plus the same scheduled-policy discriminator, so the id this conversion
                        // produces and the removal id must agree.
                        val timeSpecObj = domain2IStar.toIStarTimeSpecObject(
                            sched,
                            holTypes,
                            eventObj.id,
                            domain2IStar.idDiscriminatorTimeSpecFromScheduledPolicy,
                        )

                        // Both objects are added only after both conversions succeeded, so a
                        // failing TimeSpec leaves no orphan event in the list.
                        objects.add(eventObj)
                        objects.add(timeSpecObj)

                        // The pair is recorded only when its event and TimeSpec are in objects, so
                        // pushed always matches what is sent.
                        pushed.add(
                            ScheduledDoorMode(
                                scheduledDoorModePolicy.unid, sched.unid,
                            ),
                        )
                    }
                }
            } catch (e: SkipDomainObjectException) {
                logger.info("${controllerState.logPrefix}$where: ${DoorRef(door)}: skipping ScheduledDoorModePolicy: $e")
            } catch (e: UnconvertableDomainObjectException) {
                logger.warn("${controllerState.logPrefix}$where: ${DoorRef(door)}: unconvertable ScheduledDoorModePolicy: $e")
            }
        }

        return ScheduledDoorModeObjects(objects, pushed)
    }

    // null means "do not write the record": the set does not fit the remote tag.
    private fun toRemoteTag(controllerState: ControllerState, door: Door, pushed: Set<ScheduledDoorMode>): String? {
        // A set too long to record is still pushed, but the door's tag is not written.
        if (!remoteTagFits(pushed)) {
            logger.warn("${controllerState.logPrefix}toRemoteTag: ${DoorRef(door)}: ${pushed.size} scheduled door modes do not fit the sync state; deleting the door will not remove them from the controller")
            return null
        }
        return encodeRemoteTag(pushed)
    }

    /**
     * Sorted by policy unid so the same set always encodes to the same text; for example
     * {(7,3),(2,9)} becomes 2:9,7:3. An empty set encodes to null.
     */
    private fun encodeRemoteTag(pushed: Set<ScheduledDoorMode>): String? =
        if (pushed.isEmpty()) null else pushed
            .sortedBy { it.policyUnid }
            .joinToString(",") { "${it.policyUnid}:${it.schedUnid}" }

    /**
     * An empty set encodes to null and counts as length 0, so it always fits.
     */
    private fun remoteTagFits(pushed: Set<ScheduledDoorMode>): Boolean =
        (encodeRemoteTag(pushed)?.length ?: 0) <= SYNC_STATE_ELEMENT_REMOTE_TAG_MAX_LENGTH

    /**
     * Inverse of encodeRemoteTag: null or empty gives null, and 2:9,7:3 gives {(2,9),(7,3)}. An
     * entry that is not two integers joined by a colon throws.
     */
    private fun parseScheduledDoorModes(remoteTag: String?): Set<ScheduledDoorMode>? {
        if (remoteTag.isNullOrEmpty()) return null
        return remoteTag.split(",").map {
            val parts = it.split(":")
            ScheduledDoorMode(parts[0].toInt(), parts[1].toInt())
        }.toSet()
    }

    // The scheduled door modes of a door as found in the database; policies without a schedule
    // are left out.
    private fun scheduledDoorModesInDb(devUnid: Int, session: Session): Set<ScheduledDoorMode> {
        // A device that no longer exists has no modes to remove.
        val dev = session.get(Dev::class.java, devUnid) ?: return emptySet()
        // Only doors carry scheduled door mode policies; any other device type yields an empty
        // set.
        if (dev.devType != DevType.DOOR) return emptySet()
        val door = ObjectModel.proxySafeCast(dev, Door::class.java)
        return door.templatedPolicies.filterIsInstance<ScheduledDoorModePolicy>()
            .mapNotNull { policy -> policy.sched?.let { ScheduledDoorMode(policy.unid, it.unid) } }
            .toSet()
    }

    // The removals for the pairs pushed before but not kept: the event unless its policy is kept,
    // the TimeSpec only when this door no longer uses that schedule and no other enabled door does.
    private fun scheduledDoorModeRemovals(
        doorUnid: Int,
        previous: Set<ScheduledDoorMode>,
        kept: Set<ScheduledDoorMode>,
        session: Session,
    ): List<IStarObject> {
        // Example: previous {(3,7),(4,8)} and kept {(3,9)}. Pair (3,7) keeps its event because
        // policy 3 is kept, but schedule 7 is not kept, so its TimeSpec goes unless another
        // enabled door uses it; pair (4,8) loses its event and, under the same test, its TimeSpec.
        val keptPolicies = kept.map { it.policyUnid }.toSet()
        val keptScheds = kept.map { it.schedUnid }.toSet()
        val objects = mutableListOf<IStarObject>()
        (previous - kept).forEach { removed ->
            if (removed.policyUnid !in keptPolicies) objects.add(
                IStarConfigEventObject().apply {
                    action = IStarConfigureAction.REMOVE
                    // Events are removed by policy unid plus the scheduled-policy event
                    // discriminator.
                    id = removed.policyUnid + domain2IStar.idDiscriminatorEventFromScheduledPolicy
                },
            )
            // A schedule still used by a kept pair on this door, or by any other enabled door,
            // keeps its TimeSpec.
            if (removed.schedUnid !in keptScheds && !schedUsedByAnotherEnabledDoor(removed.schedUnid, doorUnid, session)) {
                objects.add(
                    IStarTimeSpecObject().apply {
                        action = IStarConfigureAction.REMOVE
                        id = removed.schedUnid + domain2IStar.idDiscriminatorTimeSpecFromScheduledPolicy
                    },
                )
            }
        }
        return objects
    }

    /**
     * Checks every ScheduledDoorModePolicy on the schedule; this door and disabled doors do not
     * count, so a schedule shared only with disabled doors is removed. A schedule that no longer
     * exists counts as unused.
     */
    private fun schedUsedByAnotherEnabledDoor(schedUnid: Int, doorUnid: Int, session: Session): Boolean {
        val sched = session.get(Sched::class.java, schedUnid) ?: return false
        return sched.scheduledDoorModePolicies.any {
            it.door.unid != doorUnid && it.door.enabled
        }
    }

    ///////////////////////
    // MISC

    private fun holTypes(controllerState: ControllerState, session: Session): List<HolType> =
        if (controllerState.accountRef == null) {
            // Without an account reference all hol types are loaded; otherwise only those of the
            // account.
            DbFacade.getAllHolTypesAsList(session)
        } else {
            DbFacade.getAllHolTypesForAccountAsList(session, controllerState.accountRef!!.unid)
        }

    ///////////
    // INNER CLASS

    inner class Callback : IStarMqttClientCallback {

        /**
         * Runs on the MQTT client's callback and only queues work; an exception is logged and
         * rethrown, and IStarMqttClient rethrows it in turn, which drops the connection.
         */
        override fun onIStarMessage(topic: String, m: IStarMessage) {
            logger.info("onIStarMessage: [$topic]: $m")

            try {
                // The routing task goes under no controller's key (null); it resubmits the message
                // under the controller's unid.
                executor.submit(null, IStarMessageRoutingTask(topic, m))
            } catch (e: Exception) {
                logger.error("onIStarMessage: error: $e")
                throw e
            }
        }

    }

    // Runs once for each message. Finds the controllerUnid from the topic and routes the message
    // to the appropriate controllerUnid's round-robin scheduled executor queue. Once the
    // IStarMessageTask is run, it will process the message with exclusivity to controllerUnid.
    inner class IStarMessageRoutingTask(
        val topic: String,
        val m: IStarMessage,
    ) : Runnable {

        /**
         * Topic parsing and controller lookup happen here on the executor rather than inside the
         * MQTT callback.
         */
        override fun run() {
            val parsedTopic = ParsedTopic(topic)

            // Messages addressed to a different client id are logged and dropped.
            if (parsedTopic.to != clientId) {
                logger.warn("Offending topic: ${topic}")
                logger.warn("Offending message: ${m}")
                logger.warn("unexpected clientId in topic: $parsedTopic")
                return
            }

            val address = parsedTopic.from
            // The sender segment of the topic is matched against controller addresses, the same
            // address doConnect uses as the panel ID.
            val controllerState = findControllerStateByAddress(address)

            if (controllerState == null) {
                logger.warn("Offending topic: ${topic}")
                logger.warn("Offending message: ${m}")
                logger.warn("No controller unid/state found for address: $address")
                return
            }

            // Keyed by controller unid, so messages of one controller run one at a time in arrival
            // order.
            executor.submit(
                controllerState.controllerUnid,
                controllerState.logPrefix,
                IStarMessageTask(controllerState.controllerUnid, m),
            )
        }

    }

    // Processes a single message related to a single controllerUnid. Done with exclusivity to the
    // processing of messages for other controllerUnids.
    inner class IStarMessageTask(
        val controllerUnid: Int,
        val m: IStarMessage,
    ) : Runnable {

        /**
         * Looks the state up again by unid because it may be gone between routing and running.
         */
        override fun run() {
            val controllerState = findControllerStateByUnid(controllerUnid)

            if (controllerState == null) {
                logger.warn("No controller state found for unid: $controllerUnid")
                return
            }

            logger.info("${controllerState.logPrefix}IStarMessageTask: received message: ${m}")

            // Track the latest timestamp seen per controller; older messages are logged but still
            // processed.
            val messageTimestamp = m.time
            // Messages without a timestamp are processed without touching the stored value.
            if (messageTimestamp != null) {
                val lastSeen = lastSeenTimestampByControllerUnid[controllerUnid]
                if (lastSeen != null && messageTimestamp < lastSeen) {
                    logger.warn("${controllerState.logPrefix}IStarMessageTask: message timestamp=$messageTimestamp is older than last seen=$lastSeen; processing anyway")
                }
                // Only a strictly newer timestamp replaces the stored one; an equal one leaves it
                // as is.
                if (lastSeen == null || messageTimestamp > lastSeen) {
                    lastSeenTimestampByControllerUnid[controllerUnid] = messageTimestamp
                }
            }

            // Any message from a controller marked offline first sets it online and encrypted,
            // before the message itself is handled.
            if (!controllerState.online) {
                logger.info("${controllerState.logPrefix}IStarMessageTask: received message ${m.type}, reporting online")

                dbFacade.changeDevAspectState(
                    controllerState.logPrefix,
                    controllerUnid,
                    CommStateDelta(CommState.ONLINE),
                    CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED),
                )

                // Set after the database change, so a throwing state change leaves the controller
                // marked offline and the next message tries again.
                controllerState.online = true
            }

            // Only COMMAND and EVENT messages are handled; any other type is logged and ignored.
            when (m.type) {
                IStarMessageType.COMMAND -> {
                    onCommand(controllerState, m)
                }
                IStarMessageType.EVENT -> {
                    onEvent(controllerState, m)
                }
                else -> {
                    logger.warn("${controllerState.logPrefix}onIStarMessage: unhandled message type: ${m.type}")
                }
            }
        }

    }

}
