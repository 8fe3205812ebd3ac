/*
 * Orders ScheduledDoorMode entries by policyUnid only, so entries sharing a policy but differing
 * in schedule compare as equal.
 */
package z9.drivers.softwarehouse.istar_open

internal class ScheduledDoorModePolicyUnidComparator: Comparator<SoftwareHouseIStarOpenDriver.ScheduledDoorMode> {
    override fun compare(
        a: SoftwareHouseIStarOpenDriver.ScheduledDoorMode,
        b: SoftwareHouseIStarOpenDriver.ScheduledDoorMode
    ): Int {
        return compareValues(a.policyUnid, b.policyUnid)
    }
}
