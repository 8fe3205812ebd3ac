package z9.drivers.softwarehouse.istar_open.mqtt

import z9.drivers.softwarehouse.istar_open.om.IStarMessage

interface IStarMqttClientCallback {
    // Called on paho's thread for each parsed inbound message; an exception drops the connection.
    fun onIStarMessage(topic: String, m: IStarMessage)
}
