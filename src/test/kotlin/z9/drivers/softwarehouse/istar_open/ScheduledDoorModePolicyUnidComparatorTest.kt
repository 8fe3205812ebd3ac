/*
 * Checks that ScheduledDoorModePolicyUnidComparator ranks ScheduledDoorMode values by policyUnid
 * alone and ignores the other field.
 */
package z9.drivers.softwarehouse.istar_open

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import z9.drivers.softwarehouse.istar_open.SoftwareHouseIStarOpenDriver.ScheduledDoorMode

class ScheduledDoorModePolicyUnidComparatorTest {
    @Test
    fun `orders by policyUnid only`() {
        val c = ScheduledDoorModePolicyUnidComparator()
        // These two modes share their first constructor value and differ only in the second, yet
        // they compare as 0.
        assertEquals(0, c.compare(ScheduledDoorMode(50, 40), ScheduledDoorMode(50, 41)))
        // by schedUnid the order would be reversed
        val modes = listOf(ScheduledDoorMode(3, 1), ScheduledDoorMode(1, 3), ScheduledDoorMode(2, 2))
        assertEquals(listOf(1, 2, 3), modes.sortedWith(c).map { it.policyUnid })
    }
}
