// Stands in for the host daemon's database facade: Hibernate 5 over H2, events and state changes recorded in memory.
package z9.db

import java.util.concurrent.CopyOnWriteArrayList
import org.hibernate.CacheMode
import org.hibernate.Criteria
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.cfg.Configuration
import org.hibernate.criterion.Order
import org.hibernate.criterion.Restrictions
import z9.db.devstatedelta.DevStateDelta
import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.dataformat.DataFormat
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.state.ActivityState
import z9.om.dev.state.BatteryState
import z9.om.dev.state.PowerState
import z9.om.dev.state.TamperState
import z9.om.dev.types.Actuator
import z9.om.dev.types.Controller
import z9.om.dev.types.CredReader
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.dev.types.Sensor
import z9.om.policy.templated.ScheduledDoorModePolicy
import z9.om.sched.Hol
import z9.om.sched.HolCal
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sched.SchedElement
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.AccountRef

private val logger = UnobfuscatedLoggerFactory.getLogger(DbFacade::class.java, "z9.db", "DbFacade")

/** The database at [jdbcUrl] (H2); the schema is made or updated from [ENTITY_CLASSES]. */
class DbFacade(jdbcUrl: String, user: String = "sa", password: String = "") {

    val sessionFactory: SessionFactory = Configuration().apply {
        setProperty("hibernate.connection.driver_class", "org.h2.Driver")
        setProperty("hibernate.connection.url", jdbcUrl)
        setProperty("hibernate.connection.username", user)
        setProperty("hibernate.connection.password", password)
        setProperty("hibernate.connection.pool_size", "5")
        setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
        setProperty("hibernate.hbm2ddl.auto", "update")
        setProperty("hibernate.show_sql", "false")
        ENTITY_CLASSES.forEach { addAnnotatedClass(it) }
    }.buildSessionFactory()

    /** Every event saved, in order. */
    val savedEvts = CopyOnWriteArrayList<EvtBuilder>()

    /** Every state change, in order: the device unid and its deltas. */
    val devStateChanges = CopyOnWriteArrayList<Pair<Int, List<DevStateDelta>>>()

    fun openSessionNoCache(): Session = sessionFactory.openSession().apply { cacheMode = CacheMode.IGNORE }

    /** Closes the session; an open transaction is not committed. */
    fun closeSession(session: Session) {
        if (session.isOpen) session.close()
    }

    fun saveEvt(logPrefix: String, evtBuilder: EvtBuilder) {
        logger.info("${logPrefix}saveEvt: $evtBuilder")
        savedEvts.add(evtBuilder)
    }

    fun changeDevAspectState(logPrefix: String, session: Session, dev: Dev, vararg deltas: DevStateDelta) =
        changeDevAspectState(logPrefix, dev.unid, *deltas)

    fun changeDevAspectState(logPrefix: String, devUnid: Int, vararg deltas: DevStateDelta) {
        logger.info("${logPrefix}changeDevAspectState: dev $devUnid: ${deltas.joinToString()}")
        devStateChanges.add(devUnid to deltas.toList())
    }

    companion object {
        /** The annotated entity classes of the schema. */
        val ENTITY_CLASSES: List<Class<*>> = listOf(
            Dev::class.java, Controller::class.java, Door::class.java, CredReader::class.java, Sensor::class.java,
            Actuator::class.java, DevGroup::class.java, Cred::class.java, CredTemplate::class.java,
            DataFormat::class.java, DataLayout::class.java, Priv::class.java, DoorAccessPriv::class.java,
            CredHolder::class.java, Hol::class.java, HolCal::class.java, HolType::class.java, Sched::class.java,
            SchedElement::class.java, ScheduledDoorModePolicy::class.java,
        )

        /** Limits [criteria] to the account when there is one. */
        fun addAccountCriteria(accountUnid: Int?, criteria: Criteria): Criteria =
            if (accountUnid == null) criteria else criteria.add(Restrictions.eq("accountUnid", accountUnid))

        /** The first holiday calendar of the account, or of any account when [accountRef] is null. */
        @Suppress("DEPRECATION")
        fun getSingletonHolCal(session: Session, accountRef: AccountRef?): HolCal? =
            addAccountCriteria(accountRef?.unid, session.createCriteria(HolCal::class.java))
                .addOrder(Order.asc("unid")).setMaxResults(1).uniqueResult() as HolCal?

        fun getAllHolTypesAsList(session: Session): List<HolType> =
            session.createQuery("from HolType h order by h.unid", HolType::class.java).list()

        fun getAllHolTypesForAccountAsList(session: Session, accountUnid: Int): List<HolType> =
            session.createQuery("from HolType h where h.accountUnid = :accountUnid order by h.unid", HolType::class.java)
                .setParameter("accountUnid", accountUnid).list()

        fun transactionActive(session: Session): Boolean = session.transaction.isActive

        fun beginTransactionIfNotActive(session: Session) {
            if (!transactionActive(session)) session.beginTransaction()
        }

        fun flushAndCommit(session: Session) {
            session.flush()
            session.transaction.commit()
        }

        fun toTamperState(s: ActivityState): TamperState? = when (s) {
            ActivityState.ACTIVE -> TamperState.TAMPER
            ActivityState.INACTIVE -> TamperState.NORMAL
        }

        fun tamperStateToEvtCode(s: TamperState): EvtCode = when (s) {
            TamperState.TAMPER -> EvtCode.TAMPER
            TamperState.NORMAL -> EvtCode.TAMPER_NORMAL
        }

        fun toBatteryState(s: ActivityState): BatteryState? = when (s) {
            ActivityState.ACTIVE -> BatteryState.LOW
            ActivityState.INACTIVE -> BatteryState.NORMAL
        }

        fun batteryStateToEvtCode(s: BatteryState): EvtCode = when (s) {
            BatteryState.LOW -> EvtCode.BATTERY_LOW
            BatteryState.NORMAL -> EvtCode.BATTERY_NORMAL
        }

        fun toPowerState(s: ActivityState): PowerState? = when (s) {
            ActivityState.ACTIVE -> PowerState.FAILURE
            ActivityState.INACTIVE -> PowerState.NORMAL
        }

        fun powerStateToEvtCode(s: PowerState): EvtCode = when (s) {
            PowerState.FAILURE -> EvtCode.POWER_FAILURE
            PowerState.NORMAL -> EvtCode.POWER_NORMAL
        }
    }
}
