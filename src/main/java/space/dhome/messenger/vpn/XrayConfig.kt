/*
 * Turns a vless link into Xray's JSON config text. It parses the link's query into a map and
 * builds one socks inbound plus a vless outbound whose stream settings come from that map. When a
 * client-plane port is given, it also adds a socks outbound tagged client-plane, and the vless
 * outbound is chained through it via proxySettings.
 */
package space.dhome.messenger.vpn

import java.net.URI
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import space.dhome.messenger.clientplane.WebRtcClient

/**
 * The Xray config that DhomeVpnService runs: a socks inbound on [DhomeVpnService.SOCKS_PORT] and the
 * VLESS outbound of a `vless://id@host:port?type=..&security=..` link. When the client plane's SOCKS
 * port is up (above 0), the outbound goes through it to [WebRtcClient.VLESS_SENTINEL_HOST].
 */
object XrayConfig {
    fun build(link: String, clientPlaneSocksPort: Int): String {
        val uri = URI(link)
        // Splits the raw query on & and then on the first =, so values keep any percent-escapes; a
        // key without = maps to "", and a repeated key keeps its last value. For example,
        // type=ws&security=tls gives type to ws and security to tls.
        val query = uri.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        // A port of zero or below means the vless outbound connects straight to the link's host.
        val viaPlane = clientPlaneSocksPort > 0
        return buildJsonObject {
            putJsonArray("inbounds") {
                add(buildJsonObject {
                    put("listen", "127.0.0.1"); put("port", DhomeVpnService.SOCKS_PORT); put("protocol", "socks")
                    putJsonObject("settings") { put("udp", true) }
                })
            }
            putJsonArray("outbounds") {
                add(buildJsonObject {
                    put("tag", "proxy"); put("protocol", "vless")
                    putJsonObject("settings") {
                        put("vnext", JsonArray(listOf(buildJsonObject {
                            // Through the plane, only the address is replaced; the port still
                            // comes from the link.
                            put("address", if (viaPlane) WebRtcClient.VLESS_SENTINEL_HOST else uri.host)
                            put("port", uri.port)
                            put("users", JsonArray(listOf(buildJsonObject {
                                // The link's user part is the VLESS user id; encryption falls back
                                // to none.
                                put("id", uri.userInfo); put("encryption", query["encryption"] ?: "none")
                            })))
                        })))
                    }
                    putJsonObject("streamSettings") {
                        put("network", query["type"] ?: "tcp"); put("security", query["security"] ?: "none")
                    }
                    if (viaPlane) putJsonObject("proxySettings") { put("tag", "client-plane") }
                })
                if (viaPlane) add(buildJsonObject {
                    put("tag", "client-plane"); put("protocol", "socks")
                    putJsonObject("settings") {
                        put("servers", JsonArray(listOf(buildJsonObject { put("address", "127.0.0.1"); put("port", clientPlaneSocksPort) })))
                    }
                })
            }
        }.toString()
    }
}
