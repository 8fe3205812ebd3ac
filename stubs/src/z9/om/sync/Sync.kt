// Stands in for the host daemon's sync object types.
package z9.om.sync

enum class SyncObjType { DATA_LAYOUT, DATA_FORMAT, SCHED, HOL, HOL_TYPE, CRED, CRED_HOLDER, DEV, PRIV }

enum class SyncObjSubType {
    CRED_DOOR, PRIV_DOOR, DATA_FORMAT_BINARY, DATA_LAYOUT_BASIC,
    DEV_IO_CONTROLLER, DEV_DOOR, DEV_CRED_READER, DEV_DEV_GROUP, DEV_SENSOR, DEV_ACTUATOR,
}
