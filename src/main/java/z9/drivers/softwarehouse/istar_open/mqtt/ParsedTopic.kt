package z9.drivers.softwarehouse.istar_open.mqtt

// A topic "from/to", e.g. "PANEL/CLIENT" inbound; "to" is empty where the topic has no '/'.
class ParsedTopic(val topic: String) {
    val from: String = topic.substringBefore('/')
    /**
     * Split at the first '/', so "A/B/C" gives to "B/C".
     */
    val to: String = topic.substringAfter('/', "")

    override fun toString() = "[$topic] from=$from to=$to"
}
