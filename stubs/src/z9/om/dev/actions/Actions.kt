// Stands in for the host daemon's operator door action parameters.
package z9.om.dev.actions

import z9.om.dev.types.DoorMode

class DoorModeDevActionParams(val doorMode: DoorMode?, val isResetToDefault: Boolean)

class DoorMomentaryUnlockDevActionParams
