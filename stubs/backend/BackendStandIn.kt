// Stand-in for the app's backend (the Retrofit APIs KycApi, screens.MandateApi, RechargeApi): a small JDK HttpServer
// on 127.0.0.1 with JSON through Gson. Being a payment, mobile-recharge answers unpaid unless payRecharges is set.
package backend

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

object BackendStandIn {
    private val gson = Gson()
    private val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
    private var server: HttpServer? = null
    @Volatile private var port = 0

    @Volatile var payRecharges = false
    val recharges: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())
    val mandates: MutableList<Map<String, Any?>> = Collections.synchronizedList(mutableListOf())
    val accounts: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())

    // Starts afresh (records cleared) and returns the bound port; port 0 picks a free one.
    @Synchronized fun start(port: Int = 0): Int {
        stop()
        recharges.clear(); mandates.clear(); accounts.clear()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        this.port = s.address.port
        return this.port
    }

    // Stops the server and resets payRecharges; the records stay readable until the next start.
    @Synchronized fun stop() {
        server?.stop(0)
        server = null
        payRecharges = false
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val mandatePath = Regex("/dealer/([^/]+)/create-mandate").matchEntire(path)
        val answer: Any? = try {
            when {
                ex.requestMethod != "POST" -> null
                path == "/create-subaccount" -> {
                    val m = strings(body)
                    if (m.isNotEmpty() && m.values.all { it.isNotBlank() }) {
                        val id = "acc_" + random(14)
                        accounts += m + ("account_id" to id)
                        mapOf("success" to true, "account_id" to id)
                    } else mapOf("success" to false, "account_id" to "")
                }
                mandatePath != null -> {
                    val id = random(14)
                    val m: Map<String, Any?> = gson.fromJson(body, object : TypeToken<Map<String, Any?>>() {}.type) ?: emptyMap()
                    mandates += m + mapOf("dealerId" to mandatePath.groupValues[1], "id" to id)
                    mapOf("success" to true, "authorizationUrl" to "http://127.0.0.1:$port/mandates/$id/authorize")
                }
                path == "/mobile-recharge" -> {
                    recharges += strings(body)
                    if (payRecharges) mapOf("success" to true, "message" to "Recharge successful", "status" to "SUCCESS")
                    else mapOf("success" to false, "message" to "Recharge pending: payment not received", "status" to "PENDING")
                }
                else -> null
            }
        } catch (e: Exception) {
            ex.sendResponseHeaders(400, -1)
            return
        }
        if (answer == null) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        val bytes = gson.toJson(answer).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun strings(body: String): Map<String, String> =
        gson.fromJson(body, object : TypeToken<Map<String, String>>() {}.type) ?: emptyMap()

    private fun random(n: Int) = (1..n).map { chars.random() }.joinToString("")
}
