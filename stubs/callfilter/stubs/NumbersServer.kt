/*
 * STAND-IN, not the real thing: the numbers server of the app's maker can't be had here. This is
 * a small replacement for it, started in-process on 127.0.0.1 (a free port) by the tests and by
 * the start example. It owns a short list of numbers and serves what the app asks of the server:
 *   GET  /data.zip                    the number database files encoded from that list (version 2)
 *   GET  /check?phone=..&timestamp=.. a number's verdict as JSON; the report is recorded
 *   POST /review                      the review is recorded
 */
package callfilter.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class NumbersServer {
    /** A number the server knows; a category byte of 100 and above means block. */
    class Entry(val phone: String, val category: Int, val company: String)

    val numbers = listOf(
        Entry("+12125550187", 137, "Acme Telemarketing"),
        Entry("+12125550142", 45, "City Clinic"),
        Entry("+13105550123", 162, "Quick Loans"),
    )
    val reports = CopyOnWriteArrayList<Map<String, String>>()
    val reviews = CopyOnWriteArrayList<Map<String, String>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:" + server.address.port

    fun start(): NumbersServer {
        server.createContext("/data.zip") { answer(it, 200, dataZip()) }
        server.createContext("/check") { exchange ->
            val query = form(exchange.requestURI.rawQuery ?: "")
            reports.add(query)
            answer(exchange, 200, verdict("+" + query["phone"]).toString().toByteArray())
        }
        server.createContext("/review") { exchange ->
            reviews.add(form(exchange.requestBody.readBytes().decodeToString()))
            answer(exchange, 200, ByteArray(0))
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** The verdict as the app reads a category byte: "1" and its middle digit blocks, else "5". */
    fun verdict(phone: String): JSONObject {
        val entry = numbers.find { it.phone == phone }
            ?: return JSONObject().put("type", "0").put("type_data", "0").put("company", "")
        val category = entry.category.toString()
        val typeData = if (category.length == 3) "10" + category[1] else "20" + category[0]
        return JSONObject().put("type", if (category.length == 3) "1" else "5")
            .put("type_data", typeData).put("company", entry.company)
    }

    /**
     * One db<first 3 digits>.zdata file per prefix: "ZI", the record count, version 2, then per
     * number its first 9 digits after the prefix, an extension byte for the digits past them and
     * the category byte.
     */
    fun dataZip(): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for ((prefix, entries) in numbers.groupBy { it.phone.substring(1, 4) }) {
                zip.putNextEntry(ZipEntry("db$prefix.zdata"))
                val file = DataOutputStream(zip)
                file.writeBytes("ZI")
                file.writeInt(entries.size)
                file.writeByte(2)
                for (entry in entries) {
                    val rest = entry.phone.substring(1).take(14).substring(3)
                    file.writeInt(rest.take(9).toInt())
                    file.writeByte(extension(rest))
                    file.writeByte(entry.category)
                }
                file.flush()
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    private fun extension(rest: String): Int = when (rest.length) {
        in 0..9 -> 0
        10 -> if (rest.last() == '0') 100 else rest.last().digitToInt()
        else -> {
            val last = rest.takeLast(2)
            if (last == "00") 200 else if (last[0] == '0') 100 + last[1].digitToInt() else last.toInt()
        }
    }

    private fun form(text: String): Map<String, String> = text.split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun answer(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
