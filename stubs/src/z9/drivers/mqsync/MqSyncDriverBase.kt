// Stands in for the host daemon's base of message-queue sync drivers.
package z9.drivers.mqsync

import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.daemon.DaemonGlobals
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.CommOfflineReasonException
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.om.cred.Cred
import z9.om.cred.dataformat.DataFormat
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.actions.DoorModeDevActionParams
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.sched.Hol
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.xml.AccountRef

/**
 * Runs tasks in submission order on one thread. A failing task is logged and the next one runs.
 * [awaitIdle] waits until everything queued, including tasks queued by running tasks, is done.
 */
class SyncExecutor(name: String, private val logger: Logger) {
    private val pool = Executors.newSingleThreadExecutor { r -> Thread(r, name).apply { isDaemon = true } }
    private val lock = ReentrantLock()
    private val idle = lock.newCondition()
    private var pending = 0
    @Volatile private var thread: Thread? = null

    fun submit(key: Any?, task: Runnable) = submit(key, "", task)

    fun submit(key: Any?, logPrefix: String, task: Runnable) {
        enqueue {
            try {
                task.run()
            } catch (e: Throwable) {
                logger.error("${logPrefix}task ${task.javaClass.simpleName} (key $key) failed: $e", e)
            }
        }
    }

    /** Runs [block] on the executor thread (at once when already on it) and returns its result or throws its exception. */
    fun <T> call(block: () -> T): T {
        if (Thread.currentThread() === thread) return block()
        try {
            return enqueue(block).get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    /** Waits until no task is queued or running; false on timeout. Not from a task. */
    fun awaitIdle(timeoutMillis: Long = 60_000): Boolean {
        check(Thread.currentThread() !== thread) { "awaitIdle from the executor thread" }
        var left = TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        lock.withLock {
            while (pending > 0) {
                if (left <= 0) return false
                left = idle.awaitNanos(left)
            }
        }
        return true
    }

    private fun <T> enqueue(block: () -> T) = lock.withLock {
        pending++
        pool.submit(Callable {
            thread = Thread.currentThread()
            try {
                block()
            } finally {
                lock.withLock { if (--pending == 0) idle.signalAll() }
            }
        })
    }
}

abstract class MqSyncDriverBase(
    val platform: DevPlatform,
    val label: String,
    val controllerMod: DevMod,
    val syncObjTypes: Array<SyncObjType>,
    val ignoredSyncObjSubTypes: Set<SyncObjSubType>,
    val syncUpdateObjTypeHashCount: Map<SyncObjType, Int>,
    val platformControllerPrefix: DevPlatform,
    private val logger: Logger,
) {
    lateinit var daemonGlobals: DaemonGlobals
    lateinit var dbFacade: DbFacade

    val executor = SyncExecutor(label, logger)

    val controllerStates = ConcurrentHashMap<Int, ControllerState>()

    /** One controller of [controllerMod] as the driver sees it. */
    class ControllerState(
        val controllerUnid: Int,
        val accountUnid: Int?,
        val accountRef: AccountRef?,
        val address: String,
        val name: String,
    ) {
        val logPrefix = "[$name] "
        @Volatile var online = false
        val syncStateTracker = SyncStateTracker()
        /** Objects to sync in the next pass. */
        internal val rewound = LinkedHashSet<Pair<SyncObjType, Int>>()

        override fun toString() = "ControllerState[$controllerUnid $name address=$address]"
    }

    fun findControllerStateByAddress(address: String): ControllerState? =
        controllerStates.values.firstOrNull { it.address == address }

    fun findControllerStateByUnid(unid: Int): ControllerState? = controllerStates[unid]

    /** Remembers the objects so that the next sync pass sends them again. */
    fun rewindObjVersionToForceSync(controllerState: ControllerState, syncObjType: SyncObjType, unids: Set<Int>) {
        logger.info("${controllerState.logPrefix}rewindObjVersionToForceSync: $syncObjType $unids")
        synchronized(controllerState.rewound) { unids.forEach { controllerState.rewound.add(syncObjType to it) } }
    }

    abstract fun doConnect()
    abstract fun doConnectSync(controllerState: ControllerState)
    abstract fun domain2ApiUpdate(controllerState: ControllerState, taskElement: MqSyncTaskElement, session: Session)
    abstract fun domain2ApiDelete(controllerState: ControllerState, taskElement: MqSyncTaskElement, session: Session)
    abstract fun executeSyncTaskElement(controllerState: ControllerState, taskElement: MqSyncTaskElement)

    open fun doorModeChange(sessionHolder: SessionHolder, dev: Dev, params: DoorModeDevActionParams) {
        logger.warn("doorModeChange: not supported by $label")
    }

    open fun doorMomentaryUnlock_singleDev(sessionHolder: SessionHolder, door: Door, params: DoorMomentaryUnlockDevActionParams?) {
        logger.warn("doorMomentaryUnlock_singleDev: not supported by $label")
    }

    /**
     * Connects, makes a ControllerState per enabled controller of [controllerMod], runs doConnectSync
     * for each on the executor, then syncs what was rewound. False when the connection fails.
     */
    fun start(daemonGlobals: DaemonGlobals, dbFacade: DbFacade): Boolean {
        this.daemonGlobals = daemonGlobals
        this.dbFacade = dbFacade
        logger.info("start: $label")
        try {
            doConnect()
        } catch (e: CommOfflineReasonException) {
            logger.error("start: cannot connect, comm offline: ${e.message}")
            return false
        } catch (e: Exception) {
            logger.error("start: cannot connect: $e", e)
            return false
        }
        val session = dbFacade.openSessionNoCache()
        try {
            session.createQuery("from Controller c where c.devMod = :devMod and c.enabled = true order by c.unid", Controller::class.java)
                .setParameter("devMod", controllerMod)
                .list()
                .forEach { c ->
                    val address = c.address
                    if (address.isNullOrEmpty()) {
                        logger.warn("start: controller ${c.unid} ${c.name} has no address, left out")
                    } else {
                        val accountUnid = c.accountUnid
                        controllerStates[c.unid] = ControllerState(
                            c.unid, accountUnid, accountUnid?.let { AccountRef(it, null) }, address, c.name ?: "${c.unid}",
                        )
                    }
                }
        } finally {
            dbFacade.closeSession(session)
        }
        controllerStates.values.forEach { cs ->
            try {
                executor.call { doConnectSync(cs) }
                syncPasses(cs, emptyList())
            } catch (e: Exception) {
                logger.error("${cs.logPrefix}start: doConnectSync failed: $e", e)
            }
        }
        return true
    }

    /** Awaits the executor: true once every queued task, including tasks they queued, has run. */
    fun awaitIdle(timeoutMillis: Long = 60_000): Boolean = executor.awaitIdle(timeoutMillis)

    fun sync(controllerUnid: Int, syncObjType: SyncObjType, objUnid: Int, deleted: Boolean) =
        sync(controllerUnid, listOf(syncObjType to objUnid), deleted)

    /**
     * Syncs the objects to one controller in one pass on the executor, then whatever was rewound
     * in following passes. An object not found in the database is deleted. False when the
     * controller is unknown. An exception of executeSyncTaskElement is thrown to the caller.
     */
    fun sync(controllerUnid: Int, elements: List<Pair<SyncObjType, Int>>, deleted: Boolean = false): Boolean {
        val cs = findControllerStateByUnid(controllerUnid)
        if (cs == null) {
            logger.warn("sync: no controller state for unid $controllerUnid")
            return false
        }
        syncPasses(cs, elements.map { Triple(it.first, it.second, deleted) })
        return true
    }

    private fun syncPasses(cs: ControllerState, first: List<Triple<SyncObjType, Int, Boolean>>) = executor.call {
        var pass = first
        var count = 0
        while (true) {
            if (pass.isNotEmpty()) syncPass(cs, pass)
            pass = synchronized(cs.rewound) { cs.rewound.map { Triple(it.first, it.second, false) }.also { cs.rewound.clear() } }
            if (pass.isEmpty()) break
            if (++count > 100) {
                logger.error("${cs.logPrefix}sync: still rewinding after 100 passes, dropping $pass")
                break
            }
        }
    }

    private fun syncPass(cs: ControllerState, elements: List<Triple<SyncObjType, Int, Boolean>>) {
        logger.info("${cs.logPrefix}sync: pass of ${elements.map { "${it.first} ${it.second}${if (it.third) " deleted" else ""}" }}")
        val session = dbFacade.openSessionNoCache()
        try {
            val taskElements = elements.mapNotNull { (type, unid, deleted) ->
                if (type !in syncObjTypes) {
                    logger.warn("${cs.logPrefix}sync: $type is not synced by $label")
                    return@mapNotNull null
                }
                val obj = if (deleted) null else session.get(entityClass(type), unid)
                MqSyncTaskElement(
                    type, unid, obj,
                    SyncStateElement(unid, cs.syncStateTracker.remoteTag(type, unid)),
                    if (obj != null) SyncUpdateSpec() else null,
                )
            }
            val converted = taskElements.filter { e ->
                try {
                    if (e.obj != null) domain2ApiUpdate(cs, e, session) else domain2ApiDelete(cs, e, session)
                    true
                } catch (ex: SkipDomainObjectException) {
                    logger.info("${cs.logPrefix}sync: skipping $e: $ex")
                    false
                } catch (ex: UnconvertableDomainObjectException) {
                    logger.warn("${cs.logPrefix}sync: unconvertable $e: $ex")
                    false
                }
            }
            converted.forEach { e ->
                executeSyncTaskElement(cs, e)
                cs.syncStateTracker.setRemoteTag(e.syncObjType, e.objUnid, e.syncUpdateSpec?.remoteTag)
            }
        } finally {
            dbFacade.closeSession(session)
        }
    }

    private fun entityClass(type: SyncObjType): Class<*> = when (type) {
        SyncObjType.DATA_LAYOUT -> DataLayout::class.java
        SyncObjType.DATA_FORMAT -> DataFormat::class.java
        SyncObjType.SCHED -> Sched::class.java
        SyncObjType.HOL -> Hol::class.java
        SyncObjType.HOL_TYPE -> HolType::class.java
        SyncObjType.CRED -> Cred::class.java
        SyncObjType.CRED_HOLDER -> CredHolder::class.java
        SyncObjType.DEV -> Dev::class.java
        SyncObjType.PRIV -> Priv::class.java
    }
}
