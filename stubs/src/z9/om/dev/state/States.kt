// Stands in for the host daemon's device state values.
package z9.om.dev.state

enum class ActivityState { ACTIVE, INACTIVE }

enum class CommEncryptionState { ENCRYPTED }

enum class CommOfflineReason { AUTHENTICATION, GENERIC }

enum class CommState { ONLINE }

enum class DevAspect { DOOR_OPEN, DOOR_FORCED, DOOR_HELD, DOOR_UNLOCKED }

enum class SupervisionState { NORMAL, FAULT_CUT, FAULT_SHORT, FAULT }

enum class TamperState { NORMAL, TAMPER }

enum class BatteryState { NORMAL, LOW }

enum class PowerState { NORMAL, FAILURE }
