// Stands in for the host daemon's start: it does the host's part for the driver and no more.
package z9.daemon

import java.io.File
import java.util.Properties
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.core.config.Configurator
import org.h2.tools.RunScript
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.softwarehouse.istar_open.SoftwareHouseIStarOpenDriver
import z9.om.dev.Dev
import z9.om.dev.actions.DoorModeDevActionParams
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.om.dev.types.DoorModeStaticState
import z9.om.sync.SyncObjType
import z9.util.UnobfuscatedLoggerFactory

private val logger = UnobfuscatedLoggerFactory.getLogger(Daemon::class.java, "z9.daemon", "Daemon")

/** The host's part: the settings and database handed to the driver, and the operator's commands. */
class Daemon(props: Properties, siteSql: File = File("stubs/site.sql")) {
    val dbFacade = DbFacade(props.getProperty("jdbcUrl"))
    val driver = SoftwareHouseIStarOpenDriver()
    private val daemonGlobals = DaemonGlobals(DaemonConfig(SoftwareHouseIStarOpenDriverConfig(
        props.getProperty("brokerUrl"), props.getProperty("clientId"),
    )))

    init {
        // The sample site goes into an empty database only.
        dbFacade.sessionFactory.openSession().use { session ->
            val devCount = session.createQuery("select count(d) from Dev d", java.lang.Long::class.java).uniqueResult()
            if (devCount.toLong() == 0L) {
                logger.info("loading ${siteSql.path}")
                session.doWork { connection -> siteSql.reader().use { RunScript.execute(connection, it) } }
            }
        }
    }

    /** Connects and pushes the site to each controller; false when the connection fails. */
    fun start(): Boolean = driver.start(daemonGlobals, dbFacade)

    /** Runs one operator command; false on quit. */
    fun command(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"), limit = 3)
        when (words[0].lowercase()) {
            "" -> {}
            "quit" -> return false
            "sync", "delete" -> driver.controllerStates.keys.forEach { controllerUnid ->
                driver.sync(controllerUnid, SyncObjType.valueOf(words[1]), words[2].toInt(), words[0] == "delete")
            }
            "mode", "unlock" -> dbFacade.sessionFactory.openSession().use { session ->
                val dev = session.get(Dev::class.java, words[1].toInt()) ?: throw IllegalArgumentException("no device ${words[1]}")
                if (words[0] == "unlock") {
                    driver.doorMomentaryUnlock_singleDev(SessionHolder(session), dev as Door, DoorMomentaryUnlockDevActionParams())
                } else {
                    val params = if (words[2] == "DEFAULT") DoorModeDevActionParams(null, true) else DoorModeDevActionParams(
                        DoorMode().apply { staticState = DoorModeStaticState.valueOf(words[2]); allowCard = true }, false,
                    )
                    driver.doorModeChange(SessionHolder(session), dev, params)
                }
            }
            "sql" -> dbFacade.sessionFactory.openSession().use { session ->
                val tx = session.beginTransaction()
                val count = session.createNativeQuery(line.trim().substring(3).trim()).executeUpdate()
                tx.commit()
                logger.info("sql: $count rows")
            }
            else -> logger.warn("unknown command: $line")
        }
        driver.awaitIdle()
        return true
    }
}

fun main(args: Array<String>) {
    Configurator.setRootLevel(Level.INFO)
    Configurator.setLevel("org.hibernate", Level.ERROR) // its legacy Criteria notice on every call
    val props = Properties().apply { File(args.getOrElse(0) { "stubs/daemon.properties" }).reader().use { load(it) } }
    val daemon = Daemon(props)
    daemon.start()
    while (true) {
        val line = readLine() ?: break
        try {
            if (!daemon.command(line)) break
        } catch (e: Exception) {
            logger.error("$line: $e", e)
        }
    }
    System.exit(0)
}
