/*
 * Converts the host's schedules, holidays, data formats, devices, privileges, holders and
 * credentials into iSTAR config objects, and turns a panel's door-access report back into a host
 * event. Each to* method builds a fresh ADD object from the domain fields it is given. Ids that
 * must agree across objects are built by adding the same offset in two places. A holder's
 * personnel clearanceIds and the holder's precision clearance are one example. toEvtBuilder
 * subtracts the personnel offset to find the credential again. Conversion throws
 * UnconvertableDomainObjectException where a required field is missing, and
 * SkipDomainObjectException where there is nothing to send.
 */
package z9.drivers.softwarehouse.istar_open

import java.time.DayOfWeek
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import org.hibernate.Session
import z9.db.EvtBuilder
import z9.db.EvtCode
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.softwarehouse.istar_open.om.IStarAcmObject
import z9.drivers.softwarehouse.istar_open.om.IStarAcmPointObject
import z9.drivers.softwarehouse.istar_open.om.IStarCardFormatObject
import z9.drivers.softwarehouse.istar_open.om.IStarClearanceObject
import z9.drivers.softwarehouse.istar_open.om.IStarConfigEventObject
import z9.drivers.softwarehouse.istar_open.om.IStarConfigureAction
import z9.drivers.softwarehouse.istar_open.om.IStarDoorAccessEventObject
import z9.drivers.softwarehouse.istar_open.om.IStarDoorObject
import z9.drivers.softwarehouse.istar_open.om.IStarGroupObject
import z9.drivers.softwarehouse.istar_open.om.IStarHolidayObject
import z9.drivers.softwarehouse.istar_open.om.IStarInputObject
import z9.drivers.softwarehouse.istar_open.om.IStarMethodCode
import z9.drivers.softwarehouse.istar_open.om.IStarOutputObject
import z9.drivers.softwarehouse.istar_open.om.IStarPersonnelObject
import z9.drivers.softwarehouse.istar_open.om.IStarReaderObject
import z9.drivers.softwarehouse.istar_open.om.IStarTimeSpecObject
import z9.drivers.softwarehouse.istar_open.om.IStarTimezoneObject
import z9.meta.ObjectModel
import z9.om.cred.Cred
import z9.om.cred.dataformat.DataFormat
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivType
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.DevSubType
import z9.om.dev.DevType
import z9.om.dev.types.Actuator
import z9.om.dev.types.Controller
import z9.om.dev.types.CredReader
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.dev.types.DoorModeStaticState
import z9.om.dev.types.Sensor
import z9.om.policy.templated.ScheduledDoorModePolicy
import z9.om.sched.Hol
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sched.SchedElement

/**
 * Converts the host's domain objects to iSTAR objects and the panel's events back to host events.
 *
 * Every converted object is an ADD whose id is the domain unid, plus a discriminator where one
 * domain object yields several iSTAR objects of the same type. Domain unids stay below the
 * smallest discriminator, so ids of different origins never meet.
 */
class Domain2IStar {

    // A credential holder's own (precision access) clearance.
    val idDiscriminatorCredHolderToIStarClearanceObject = 100_000_000
    // A holder-less credential's personnel and clearance.
    val idDiscriminatorCredToIStarPersonnelObject = 200_000_000
    /**
     * toEvtBuilder also uses this as the upper bound of the holder-less range, so a personnel id
     * from 200_000_000 up to 299_999_999 is read as a credential.
     */
    val idDiscriminatorCredToIStarClearanceObject = 300_000_000
    // A scheduled door-mode policy's event and its TimeSpec.
    val idDiscriminatorEventFromScheduledPolicy = 400_000_000
    /**
     * The offset is added to the schedule's unid, not the policy's. Policy 50 on schedule 40
     * yields EVENT 400000050 and TIME_SPEC 500000040.
     */
    val idDiscriminatorTimeSpecFromScheduledPolicy = 500_000_000

    /**
     * Zero-padded 24-hour time with seconds and fractions cut off, so 08:05:30 becomes "08:05".
     */
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * ISO calendar date, e.g. "2028-01-01".
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    ///////////////
    // SCHEDULES

    // Transient, never stored: its reserved unid (0) is below every stored unid (from 1).
    fun sched_EXPLICIT_24_7(): Sched = Sched().apply {
        // Privileges without a schedule fall back to this same id, in toIStarClearanceObject and
        // in precisionClearance, so their clearances name this TimeSpec.
        unid = SCHED_24_7_UNID
        name = "24/7"
        elements.add(SchedElement().also {
            it.sched = this
            // All seven days; values() returns a fresh array, so the set can be changed without
            // touching the enum.
            it.days = DayOfWeek.values().toMutableSet()
            it.start = LocalTime.MIN
            it.end = LocalTime.MAX // shown as 23:59
        })
    }

    /**
     * Each schedule element becomes one interval, with its days in DayOfWeek order (Monday first).
     * A single element lacking a start or an end aborts the whole schedule.
     */
    fun toIStarTimeSpecObject(sched: Sched, holTypes: Set<HolType>): IStarTimeSpecObject {
        // Unids, so that the filter below compares plain ints.
        val holTypeUnids = holTypes.map { it.unid }.toSet()
        return IStarTimeSpecObject().apply {
            id = sched.unid
            action = IStarConfigureAction.ADD
            name = sched.name
            intervals = sched.elements.map { e ->
                val start = e.start ?: throw UnconvertableDomainObjectException("schedule element ${e.unid} has no start")
                val end = e.end ?: throw UnconvertableDomainObjectException("schedule element ${e.unid} has no end")
                IStarTimeSpecObject.Interval(e.days.sorted(), start.format(timeFormatter), end.format(timeFormatter))
            }
            // Only the holiday types this panel knows.
            holidayTypeIds = sched.elements.flatMap { it.holTypes }.map { it.unid }
                .filter { it in holTypeUnids }.distinct().sorted()
        }
    }

    // A scheduled policy's own TimeSpec: the same schedule in the id space of idDiscriminator.
    fun toIStarTimeSpecObject(
        sched: Sched,
        holTypes: Set<HolType>,
        eventId: Int?,
        idDiscriminator: Int,
    ): IStarTimeSpecObject = toIStarTimeSpecObject(sched, holTypes).apply {
        // Replaces the id set by the base conversion; schedule 40 with 500_000_000 gives
        // 500000040. The base conversion's start/end checks still apply.
        id = sched.unid + idDiscriminator
        // Names the EVENT object this TimeSpec runs.
        this.eventId = eventId
    }

    fun toIStarHolidayObject(hol: Hol): IStarHolidayObject = IStarHolidayObject().apply {
        id = hol.unid
        action = IStarConfigureAction.ADD
        name = hol.name
        // A holiday without a date cannot be converted. One without a type is sent with
        // holidayTypeId null.
        date = (hol.date ?: throw UnconvertableDomainObjectException("holiday has no date")).format(dateFormatter)
        holidayTypeId = hol.holType?.unid
    }

    ///////////////
    // CARDS

    fun toIStarCardFormatObject(dataFormat: DataFormat): IStarCardFormatObject {
        // The bit positions come from the layout, so every format on one layout carries the same
        // bitCount and field positions. Changing layout 20 re-sends formats 21 and 22 with the new
        // values.
        val layout = dataFormat.dataLayout
            ?: throw UnconvertableDomainObjectException("data format has no data layout")
        return IStarCardFormatObject().apply {
            id = dataFormat.unid
            action = IStarConfigureAction.ADD
            name = dataFormat.name
            bitCount = layout.bitCount
            facilityCodeStart = layout.facilityCodeStart
            facilityCodeLength = layout.facilityCodeLength
            cardNumberStart = layout.cardNumberStart
            cardNumberLength = layout.cardNumberLength
        }
    }

    ///////////////
    // DEVICES

    fun toIStarTimezoneObject(controller: Controller): IStarTimezoneObject = IStarTimezoneObject().apply {
        // The TIMEZONE object shares the controller's id, e.g. TIMEZONE 1 for controller 1.
        id = controller.unid
        action = IStarConfigureAction.ADD
        // A null or blank zone throws rather than sending an empty one.
        timeZone = controller.timeZone?.takeIf { it.isNotBlank() }
            ?: throw UnconvertableDomainObjectException("controller has no time zone")
    }

    fun toIStarAcmObject(acm: Controller): IStarAcmObject = IStarAcmObject().apply {
        id = acm.unid
        action = IStarConfigureAction.ADD
        name = acm.name
        address = acm.address
    }

    // Every reader accepts all data formats of the account.
    fun toIStarReaderObject(
        reader: CredReader,
        allDataLayouts: List<DataLayout>,
        maxPinLength: Int,
    ): IStarReaderObject = toAcmPoint(IStarReaderObject(), reader).apply {
        // Every format of every layout, in layout order, each unid once: layouts holding formats
        // 21 and 22 give [21, 22].
        cardFormatIds = allDataLayouts.flatMap { it.dataFormats }.map { it.unid }.distinct()
        this.maxPinLength = maxPinLength
    }

    /**
     * Inputs and outputs carry only the shared ACM-point fields.
     */
    fun toIStarInputObject(sensor: Sensor): IStarInputObject = toAcmPoint(IStarInputObject(), sensor)

    fun toIStarOutputObject(actuator: Actuator): IStarOutputObject = toAcmPoint(IStarOutputObject(), actuator)

    // A door directly below the controller has no ACM.
    fun toIStarDoorObject(door: Door): IStarDoorObject = IStarDoorObject().apply {
        id = door.unid
        action = IStarConfigureAction.ADD
        name = door.name
        // Set only when the parent is an IO_CONTROLLER of sub-type IO_CONTROLLER_SUB. Any other
        // parent leaves acmId null.
        acmId = door.physicalParent
            ?.takeIf { it.devType == DevType.IO_CONTROLLER && it.devSubType == DevSubType.IO_CONTROLLER_SUB }
            ?.unid
    }

    fun toIStarGroupObject(group: DevGroup): IStarGroupObject = IStarGroupObject().apply {
        id = group.unid
        action = IStarConfigureAction.ADD
        name = group.name
        // Member unids in the group's own order, not deduplicated.
        memberIds = group.members.map { it.unid }
    }

    // null where the door mode has no iSTAR method.
    fun toIStarConfigEventObject(policy: ScheduledDoorModePolicy, door: Door): IStarConfigEventObject? {
        // Same mapping as the driver's doorModeChange.
        val method = when (policy.doorModeType ?: return null) {
            DoorModeStaticState.LOCKED -> IStarMethodCode.LOCK_DOOR
            DoorModeStaticState.UNLOCKED -> IStarMethodCode.UNLOCK_DOOR
            DoorModeStaticState.ACCESS_CONTROLLED -> IStarMethodCode.SECURE_DOOR
        }
        return IStarConfigEventObject().apply {
            // Derived from the policy's unid: policy 50 gives 400000050.
            id = policy.unid + idDiscriminatorEventFromScheduledPolicy
            action = IStarConfigureAction.ADD
            // The door comes from the caller, not from the policy.
            doorId = door.unid
            this.method = method
        }
    }

    ///////////////
    // ACCESS

    fun toIStarClearanceObject(priv: DoorAccessPriv): IStarClearanceObject = IStarClearanceObject().apply {
        // The id is the privilege's own unid. This overload does not check privType.
        id = priv.unid
        action = IStarConfigureAction.ADD
        name = priv.name
        doorIds = priv.doors.map { it.unid }
        // A privilege without a schedule uses the 24/7 TimeSpec, id 0.
        timeSpecId = priv.sched?.unid ?: SCHED_24_7_UNID
    }

    // Precision access: the holder's own privileges as one clearance.
    fun toIStarClearanceObject(credHolder: CredHolder): IStarClearanceObject =
        precisionClearance(credHolder.unid + idDiscriminatorCredHolderToIStarClearanceObject, credHolder.name, credHolder.privs)

    // Precision access: a credential's own privileges as one clearance.
    fun toIStarClearanceObject(cred: Cred): IStarClearanceObject =
        precisionClearance(cred.unid + idDiscriminatorCredToIStarClearanceObject, cred.name, cred.privs)

    fun toIStarPersonnelObject(credHolder: CredHolder): IStarPersonnelObject = IStarPersonnelObject().apply {
        id = credHolder.unid
        action = IStarConfigureAction.ADD
        name = credHolder.name
        // One card for each credential that has a card number, in credential order. Credentials
        // without a number add none.
        cards = credHolder.creds.mapNotNull { toCard(it) }
        // The first non-blank PIN among the holder's credentials; null when none has one.
        pin = credHolder.creds.map { it.pin }.firstOrNull { !it.isNullOrBlank() }
        // Names the precision clearance only when one will exist.
        // toIStarClearanceObject(credHolder) skips a holder without door privileges, so holder 70
        // with door privileges gets [100000070].
        clearanceIds = if (doorAccessPrivs(credHolder.privs).isEmpty()) emptyList()
            else listOf(credHolder.unid + idDiscriminatorCredHolderToIStarClearanceObject)
    }

    // Only a credential without a holder is its own personnel record.
    fun toIStarPersonnelObject(cred: Cred): IStarPersonnelObject {
        // A credential with a holder reaches the panel through the holder's cards instead.
        if (cred.credHolder != null) {
            throw SkipDomainObjectException("credential has a holder, whose personnel record covers it")
        }
        return IStarPersonnelObject().apply {
            // Credential 73 becomes PERSONNEL 200000073, and its clearance 300000073.
            id = cred.unid + idDiscriminatorCredToIStarPersonnelObject
            action = IStarConfigureAction.ADD
            name = cred.name
            cards = listOfNotNull(toCard(cred))
            // A blank PIN is sent as null.
            pin = cred.pin?.takeIf { it.isNotBlank() }
            clearanceIds = if (doorAccessPrivs(cred.privs).isEmpty()) emptyList()
                else listOf(cred.unid + idDiscriminatorCredToIStarClearanceObject)
        }
    }

    ///////////////
    // EVENTS

    fun toEvtBuilder(o: IStarDoorAccessEventObject, controller: Controller, session: Session): EvtBuilder {
        // Throws when the id is not a door below this controller, so no event is built.
        val door = lookupDoor(session, controller, o.id)
        // granted null counts as denied.
        return EvtBuilder(if (o.granted == true) EvtCode.DOOR_ACCESS_GRANTED else EvtCode.DOOR_ACCESS_DENIED).apply {
            dev = door
            // The personnel id tells a holder from a holder-less credential; see toIStarPersonnelObject.
            val personnelId = o.personnelId
            if (personnelId != null) {
                // 200000073 falls in the holder-less range and loads credential 73. Any other id,
                // e.g. 70, is taken as a holder unid as it stands. Hibernate's get yields null for
                // a missing row.
                if (personnelId >= idDiscriminatorCredToIStarPersonnelObject
                    && personnelId < idDiscriminatorCredToIStarClearanceObject
                ) {
                    cred = session.get(Cred::class.java, personnelId - idDiscriminatorCredToIStarPersonnelObject)
                } else {
                    credHolder = session.get(CredHolder::class.java, personnelId)
                }
            }
        }
    }

    /**
     * The session is unused; the door is found in the controller's loaded device tree.
     */
    @Suppress("UNUSED_PARAMETER")
    fun lookupDoor(session: Session, controller: Controller, id: Int?): Door =
        lookupDev(controller, id, DevType.DOOR, Door::class.java)

    @Suppress("UNUSED_PARAMETER")
    fun lookupSensor(session: Session, controller: Controller, id: Int?): Sensor =
        lookupDev(controller, id, DevType.SENSOR, Sensor::class.java)

    ///////////////
    // HELPERS

    // The device with that unid below the controller or below one of its ACMs.
    private fun <T : Any> lookupDev(controller: Controller, id: Int?, devType: DevType, clazz: Class<T>): T {
        // Searches two levels, taking each direct child before its own children. The first device
        // matching both unid and type wins, and deeper devices are not reached.
        val dev = controller.physicalChildren.asSequence()
            .flatMap { sequenceOf(it) + it.physicalChildren.asSequence() }
            .firstOrNull { it.unid == id && it.devType == devType }
            ?: throw UnconvertableDomainObjectException("no $devType with unid $id below controller ${controller.unid}")
        return ObjectModel.proxySafeCast(dev, clazz)
    }

    // A reader, input or output: on its ACM, and on the door it belongs to, if any.
    private fun <T : IStarAcmPointObject> toAcmPoint(o: T, dev: Dev): T = o.apply {
        id = dev.unid
        action = IStarConfigureAction.ADD
        name = dev.name
        // The physical parent's unid, whatever its type.
        acmId = dev.physicalParent?.unid
        // Set only when the logical parent is a DOOR.
        doorId = dev.logicalParent?.takeIf { it.devType == DevType.DOOR }?.unid
    }

    /**
     * No card number means no card. No data format leaves cardFormatId null.
     */
    private fun toCard(cred: Cred): IStarPersonnelObject.Card? =
        cred.cardNum?.let { IStarPersonnelObject.Card(it, cred.dataFormat?.unid) }

    /**
     * Only privileges of type DOOR, cast to DoorAccessPriv.
     */
    private fun doorAccessPrivs(privs: List<Priv>): List<DoorAccessPriv> =
        privs.filter { it.privType == PrivType.DOOR }.map { ObjectModel.proxySafeCast(it, DoorAccessPriv::class.java) }

    // A clearance has one TimeSpec: privileges on different schedules cannot be merged without
    // widening access, so they are unconvertable.
    private fun precisionClearance(id: Int, name: String?, privs: List<Priv>): IStarClearanceObject {
        val doorPrivs = doorAccessPrivs(privs)
        // Precision clearances exist only for door privileges. The matching clearanceIds check in
        // toIStarPersonnelObject uses the same filter.
        if (doorPrivs.isEmpty()) throw SkipDomainObjectException("no privileges")
        // A missing schedule counts as 0. Privileges on schedule 40 and on no schedule give [40,
        // 0] and throw; two on 40 give [40].
        val schedUnids = doorPrivs.map { it.sched?.unid ?: SCHED_24_7_UNID }.distinct()
        if (schedUnids.size > 1) {
            throw UnconvertableDomainObjectException("privileges on different schedules $schedUnids")
        }
        return IStarClearanceObject().apply {
            this.id = id
            action = IStarConfigureAction.ADD
            this.name = name
            // The union of all the privileges' doors, each unid once.
            doorIds = doorPrivs.flatMap { it.doors }.map { it.unid }.distinct()
            timeSpecId = schedUnids.single()
        }
    }

    /**
     * Private, so the reserved id stays inside the converter.
     */
    private companion object {
        // Reserved for the explicit 24/7 schedule; stored unids start at 1.
        const val SCHED_24_7_UNID = 0
    }
}
