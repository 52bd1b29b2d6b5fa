package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

/**
 * Stand-in for the cloud service behind CloudSync's upload and config URLs, which can't be had
 * here: a small HTTP server on 127.0.0.1 serving both endpoints as JOBS.md's cloud protocol says.
 * Whoever starts it names the API keys and the device ids that each key may reach; it keeps what
 * it accepts in memory.
 */
class Cloud(private val access: Map<String, Set<String>>) {
    val records = mutableListOf<String>()
    /** Per device id: its rev, name and config. */
    val devices = HashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val uploadUrl get() = "http://127.0.0.1:${server.address.port}/field_upload"
    val configUrl get() = "http://127.0.0.1:${server.address.port}/config"

    init {
        serve("/field_upload") { key, body ->
            val (mine, others) = body.lines().filter { it.isNotBlank() }.partition { it.substringBefore(',') in access.getValue(key) }
            records += mine
            200 to JSONObject().put("ok", true).put("stored", mine.size).put("denied", others.size)
        }
        serve("/config") { key, body ->
            val req = JSONObject(body)
            val id = req.getString("device_key")
            if (id !in access.getValue(key)) return@serve 403 to JSONObject().put("ok", false)
            val held = devices[id]
            val status = when {
                held == null -> "created".also { devices[id] = JSONObject(body).put("rev", req.getInt("rev")) }
                req.getBoolean("dirty") -> "accepted".also {
                    held.put("rev", held.getInt("rev") + 1).put("name", req.getString("name")).put("config", req.getJSONObject("config"))
                }
                held.getInt("rev") > req.getInt("rev") -> "updated"
                else -> "unchanged"
            }
            val d = devices.getValue(id)
            200 to JSONObject().put("ok", true).put("rev", d.getInt("rev")).put("status", status)
                .put("name", d.getString("name")).put("config", d.getJSONObject("config"))
        }
        server.start()
    }

    /** Changes one config field of a device, as an admin would on the web: its rev goes up by one. */
    fun adminEdit(id: String, field: String, value: String) = synchronized(this) {
        val d = devices.getValue(id)
        d.getJSONObject("config").put(field, value)
        d.put("rev", d.getInt("rev") + 1)
    }

    fun stop() = server.stop(0)

    private fun serve(path: String, answer: (key: String, body: String) -> Pair<Int, JSONObject>) =
        server.createContext(path) { ex ->
            val key = ex.requestHeaders.getFirst("X-Api-Key")
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val (code, reply) =
                if (key != null && key in access) synchronized(this) { answer(key, body) } else 401 to JSONObject().put("ok", false)
            val bytes = reply.toString().toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
}
