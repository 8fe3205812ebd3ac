// Stands in for the host daemon's globals and configuration.
package z9.daemon

class SoftwareHouseIStarOpenDriverConfig(val brokerUrl: String?, val clientId: String?)

class DaemonConfig(val softwareHouseIStarOpenDriverConfig: SoftwareHouseIStarOpenDriverConfig)

class DaemonGlobals(val daemonConfig: DaemonConfig)
