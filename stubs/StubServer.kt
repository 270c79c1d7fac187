/*
 * Stand-in for the app's API server, which can't be had here. It answers each path that NetModel requests with a
 * ResponseProtos.Response, from the JSON data file it is given (data.json beside this file): reading items, a
 * group's hongbao by page and the latest, grabs, which take a share of what is left, and 404 reports, which it
 * records. It reads the file at each request and writes back what a grab or a report changes.
 * Start it with the README's command; tests start it in-process on a free port.
 */
package stubs

import com.google.protobuf.ByteString
import com.ralreza.prototype.data.proto.HongBaoProto
import com.ralreza.prototype.data.proto.ReadTaskProto
import com.ralreza.prototype.data.proto.ResponseProtos
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

class StubServer(private val data: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    val url get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val request = exchange.requestBody.readBytes()
            val answer = synchronized(this) { answer(exchange.requestURI.path.removePrefix("/"), request) }.toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(path: String, body: ByteArray): ResponseProtos.Response {
        val json = JSONObject(data.readText())
        val request = HongBaoProto.HongBaoRequest.parseFrom(body)
        val all = json.getJSONArray("hongbao")
        val hongbao = (0 until all.length()).map { all.getJSONObject(it) }
        // The group's hongbao, newest (highest id) first.
        val group = hongbao.filter { it.getInt("group") == request.groupId }.sortedByDescending { it.getInt("id") }
        val size = json.getInt("page_size")
        val answer = when (path) {
            "reading/getItems" -> json.getJSONArray("items").let { items ->
                ReadTaskProto.ReadingItem.ReadingItemList.newBuilder().addAllItems((0 until items.length()).map {
                    val item = items.getJSONObject(it)
                    ReadTaskProto.ReadingItem.newBuilder().setTitle(item.getString("title"))
                        .setUrl(item.getString("url")).build()
                }).build().toByteString()
            }
            "hongbao/getList" -> HongBaoProto.HongBao.HongBaoList.newBuilder()
                .addAllHongbao(group.drop((request.page - 1) * size).take(size).map(::toHongBao)).build().toByteString()
            "hongbao/getLeast" -> group.firstOrNull { it.getInt("id") > request.leastId }
                ?.let { toHongBao(it).toByteString() } ?: ByteString.EMPTY
            "hongbao/qiang" -> {
                val grabbed = hongbao.firstOrNull { it.getInt("id") == request.hongbaoId }
                    ?: return fail(3, "No such hongbao")
                val shares = grabbed.getInt("shares")
                if (shares == 0) return fail(2, "This hongbao is empty")
                val amount = grabbed.getInt("left") / shares
                grabbed.put("left", grabbed.getInt("left") - amount).put("shares", shares - 1)
                data.writeText(json.toString(2))
                HongBaoProto.QiangHongBaoResponse.newBuilder().setAmount(amount).build().toByteString()
            }
            "report/error" -> {
                json.getJSONArray("reports").put(ResponseProtos.ErrorReport.parseFrom(body).url)
                data.writeText(json.toString(2))
                ByteString.EMPTY
            }
            else -> return fail(0, "Unknown path: $path")
        }
        return ResponseProtos.Response.newBuilder().setCode(1).setData(answer).build()
    }

    private fun toHongBao(json: JSONObject) =
        HongBaoProto.HongBao.newBuilder().setId(json.getInt("id")).setTitle(json.getString("title")).build()

    private fun fail(code: Int, msg: String) = ResponseProtos.Response.newBuilder().setCode(code).setMsg(msg).build()
}

/**
 * Arguments: the port (8090, the app's default API address) and the data file (stubs/data.json).
 */
fun main(args: Array<String>) {
    val server = StubServer(File(args.getOrElse(1) { "stubs/data.json" }), args.getOrElse(0) { "8090" }.toInt())
    println("API stub serving at ${server.url}")
}
