package z9.drivers.softwarehouse.istar_open.om

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

object IStarJson {

    /**
     * Built on first use.
     */
    private val gson by lazy { buildGson() }

    internal fun toJson(o: Any): String = gson.toJson(o)

    /**
     * Each call builds a new Gson with the same factory.
     */
    fun buildGson(): Gson = GsonBuilder().registerTypeAdapterFactory(PolymorphicFactory).create()

    // Where a field is declared as a payload, an object or an event object: writes the value with its
    // runtime class's fields, and reads the class named by the keys (a command payload has
    // "commandType", an event payload "eventType"; a config object "objectType", an event object "type").
    private object PolymorphicFactory : TypeAdapterFactory {
        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            val base = type.rawType
            // Returning null hands any other type to Gson's next factory; a field declared as a
            // concrete class bypasses this adapter.
            if (base != IStarPayload::class.java && base != IStarObject::class.java && base != IStarEventObject::class.java) {
                return null
            }
            // The whole object is read first, so the discriminating key may come anywhere in it.
            val elements = gson.getAdapter(JsonElement::class.java)
            @Suppress("UNCHECKED_CAST")
            return object : TypeAdapter<Any>() {
                override fun write(out: JsonWriter, value: Any) =
                    (gson.getAdapter(value.javaClass) as TypeAdapter<Any>).write(out, value)

                override fun read(reader: JsonReader): Any {
                    val o = elements.read(reader).asJsonObject
                    val cls = when {
                        // A payload with "commandType" is a command; any other payload is an
                        // event.
                        base == IStarPayload::class.java && o.has("commandType") -> IStarCommandPayload::class.java
                        base == IStarPayload::class.java ->
                            gson.fromJson(o["eventType"], IStarEventType::class.java)?.cls ?: IStarEventPayload::class.java
                        base == IStarObject::class.java ->
                            gson.fromJson(o["objectType"], IStarConfigureType::class.java)?.cls ?: IStarConfigObject::class.java
                        else -> gson.fromJson(o["type"], IStarActivityReportType::class.java)?.cls ?: IStarActivityReportObject::class.java
                    }
                    return gson.getAdapter(cls).fromJsonTree(o)
                }
            }.nullSafe() as TypeAdapter<T>
        }
    }
}
