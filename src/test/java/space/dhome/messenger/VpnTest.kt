/*
 * Drives the VPN switch in Settings, answers the consent intent by hand, then builds and runs
 * DhomeVpnService from the intents Robolectric recorded. ShadowRenreno's config and tunFd show
 * whether the engine is up. Other tests call the service or XrayConfig directly, and VpnState is
 * reset after each one.
 */
package space.dhome.messenger

import android.app.Activity
import android.content.Intent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import space.dhome.messenger.clientplane.WebRtcClient
import space.dhome.messenger.vpn.DhomeVpnService
import space.dhome.messenger.vpn.VpnState
import space.dhome.messenger.vpn.XrayConfig
import stubs.robolectric.ShadowRenreno

/** The VPN from Settings. Robolectric records started services; the test runs them. */
class VpnTest : AppTest() {
    /**
     * onActivity only takes a callback, so the activity is caught in a local first. Its
     * application's shadow records the activities and services that were started.
     */
    private val app get() = shadowOf(scenario.let { var a: Activity? = null; it.onActivity { x -> a = x }; a!! }.application)

    @After fun resetVpn() { VpnState.setDisconnected(); VpnState.error.value = null }

    /** Connect, then answers the VPN consent with [result]. */
    private fun connect(result: Int = Activity.RESULT_OK) {
        start()
        click(str(R.string.tab_settings))
        click(str(R.string.vpn_connect))
        var consent: Intent? = null // the first activity started is the notification permission's request
        // nextStartedActivity pops one intent per poll. Intents that carry an action are skipped,
        // and a consent intent already found is kept, until one with no action appears.
        until { consent = app.nextStartedActivity?.takeIf { it.action == null } ?: consent; consent != null }
        scenario.onActivity { shadowOf(it).receiveResult(consent, result, null) }
    }

    @Test
    fun connectRunsTheEngineAndDisconnectStopsIt() {
        connect()
        until { app.peekNextStartedService() != null }
        // The recorded start intent feeds create() and then startCommand with startId 1. The stop
        // intent later goes to this same instance with startId 2.
        val service = Robolectric.buildService(DhomeVpnService::class.java, app.nextStartedService).create().startCommand(0, 1)
        await(str(R.string.vpn_on))
        assertTrue(ShadowRenreno.config!!.contains("vless"))
        assertTrue(ShadowRenreno.tunFd >= 0)
        click(str(R.string.vpn_disconnect))
        val stop = app.nextStartedService
        assertEquals(DhomeVpnService.ACTION_STOP, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        await(str(R.string.vpn_off))
        assertNull(ShadowRenreno.config)
    }

    @Test
    fun aStopWhileTheProxyStartsLeavesTheEngineDown() {
        val service = Robolectric.buildService(DhomeVpnService::class.java, Intent().putExtra(DhomeVpnService.EXTRA_CONFIG, "{}")).create()
        // Holding ShadowRenreno's monitor keeps the engine start blocked while the stop runs and
        // finishes. The start thread is joined only after the monitor is released.
        synchronized(ShadowRenreno) { // the engine's start waits until the stop is done
            service.startCommand(0, 1)
            service.withIntent(Intent(DhomeVpnService.ACTION_STOP)).startCommand(0, 2)
            join("dhome-vpn-stop")
        }
        join("dhome-vpn")
        assertNull(ShadowRenreno.config)
        assertFalse(VpnState.connected.value)
    }

    /**
     * Waits for every live thread with this name. If none exists, it returns at once.
     */
    private fun join(thread: String) = Thread.getAllStackTraces().keys.filter { it.name == thread }.forEach { it.join() }

    @Test
    fun withoutALinkTheVpnIsNotConfigured() {
        server.xrayEnabled = false
        start()
        click(str(R.string.tab_settings))
        click(str(R.string.vpn_connect))
        await(str(R.string.vpn_not_configured))
        assertNull(app.nextStartedService)
    }

    @Test
    fun refusedConsentStartsNothing() {
        connect(Activity.RESULT_CANCELED)
        compose.waitForIdle()
        assertNull(app.nextStartedService)
    }

    @Test
    fun theConfigHoldsTheLinkAndTheClientPlaneRoute() {
        val link = "vless://4f1c@vpn.example:8443?encryption=none&type=ws&security=tls#phone"
        val direct = Json.parseToJsonElement(XrayConfig.build(link, 0)).jsonObject
        val inbound = direct["inbounds"]!!.jsonArray[0].jsonObject
        assertEquals(DhomeVpnService.SOCKS_PORT.toString(), inbound["port"]!!.jsonPrimitive.content)
        val vnext = direct["outbounds"]!!.jsonArray[0].jsonObject["settings"]!!.jsonObject["vnext"]!!.jsonArray[0].jsonObject
        assertEquals(listOf("vpn.example", "8443"), listOf(vnext["address"]!!.jsonPrimitive.content, vnext["port"]!!.jsonPrimitive.content))
        assertEquals("4f1c", vnext["users"]!!.jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content)
        // With port 0 only the VLESS outbound is built. With 4321, the config must name the
        // sentinel host and that port.
        assertEquals(1, direct["outbounds"]!!.jsonArray.size)
        val routed = XrayConfig.build(link, 4321)
        assertTrue(routed.contains("\"address\":\"${WebRtcClient.VLESS_SENTINEL_HOST}\""))
        assertTrue(routed.contains("\"port\":4321"))
    }
}
