package space.dhome.messenger.clientplane

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.DataChannel
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import org.webrtc.SessionDescription

/**
 * The client side of the P2P client plane.
 *
 * Creates a WebRTC PeerConnection, negotiates it through a caller-supplied signaling
 * function, and then runs a local SOCKS5 proxy that bridges every accepted connection
 * into its own DataChannel.
 *
 * The requested SOCKS host selects the DataChannel label: `vless.dhome.local` → the vless
 * channel; anything else → the traffic channel.
 */
class WebRtcClient(context: Context) {

    private val factory = sharedFactory(context)
    private var pc: PeerConnection? = null
    private var socksServer: ServerSocket? = null
    private val closed = AtomicBoolean(false)

    /** Fired once when ICE fails, disconnects or closes. Invoked from the
     *  peer-connection observer callback. */
    @Volatile var onDown: () -> Unit = {}
    private val downFired = AtomicBoolean(false)

    /** Loopback port of the local SOCKS5 proxy. */
    @Volatile var socksPort: Int = 0
        private set

    /** Open the WebRTC connection: `signal` exchanges the local SDP for the answer. */
    suspend fun connect(
        iceServers: List<PeerConnection.IceServer>,
        signal: suspend (offerSdp: String) -> String,
    ) {
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }
        val gathered = CompletableDeferred<Unit>()
        val pcLocal = factory.createPeerConnection(rtcConfig, object : PeerObserver() {
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
                if (state == PeerConnection.IceGatheringState.COMPLETE)
                    gathered.complete(Unit)
            }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                Log.i(TAG, "ICE state: $state")
                if (state == PeerConnection.IceConnectionState.FAILED ||
                    state == PeerConnection.IceConnectionState.DISCONNECTED ||
                    state == PeerConnection.IceConnectionState.CLOSED) {
                    // One-shot: only the first down state fires onDown.
                    if (downFired.compareAndSet(false, true)) onDown()
                } else if (state == PeerConnection.IceConnectionState.CONNECTED ||
                           state == PeerConnection.IceConnectionState.COMPLETED) {
                    logSelectedPath()
                }
            }
        }) ?: error("createPeerConnection failed")
        pc = pcLocal

        // Created before createOffer, so the offer carries a data channel section.
        pcLocal.createDataChannel("control", DataChannel.Init())

        val offer = createOffer(pcLocal)
        setLocalDescriptionAwait(pcLocal, offer)
        gathered.await()
        val offerSdp = pcLocal.localDescription?.description ?: error("no local description")

        val answerSdp = signal(offerSdp)
        setRemoteDescriptionAwait(pcLocal, SessionDescription(SessionDescription.Type.ANSWER, answerSdp))

        // Bring up the local SOCKS5 proxy.
        startSocksProxy()
    }

    /** A minimal SOCKS5 proxy on loopback: every accepted connection is handled on its
     *  own daemon thread and bridged to the DataChannel chosen by the requested host
     *  (`vless.dhome.local` = the VLESS channel, anything else = the traffic channel).
     */
    private fun startSocksProxy() {
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        socksServer = server
        socksPort = server.localPort
        Thread {
            while (!closed.get()) {
                val client = try {
                    server.accept()
                } catch (_: Exception) {
                    break
                }
                Thread { handleSocks(client) }.apply { isDaemon = true }.start()
            }
            // A close() that came while connect() was still negotiating finds no socket to close.
            runCatching { server.close() }
        }.apply { isDaemon = true }.also { it.name = "cp-socks-accept" }.start()
    }

    private fun handleSocks(client: Socket) {
        try {
            val inp = client.getInputStream()
            val out = client.getOutputStream()
            // greeting: VER NMETHODS METHODS...
            val hdr = ByteArray(2)
            if (inp.read(hdr) != 2 || hdr[0].toInt() != 5) { client.close(); return }
            val methods = ByteArray(hdr[1].toInt())
            inp.read(methods)
            out.write(byteArrayOf(5, 0)); out.flush() // choose NO AUTH
            // request: VER CMD RSV ATYP DST.ADDR DST.PORT  (only a domain name yields a host)
            val req = ByteArray(4)
            if (inp.read(req) != 4 || req[0].toInt() != 5 || req[1].toInt() != 1) {
                // only CONNECT (0x01) is accepted; others rejected
                client.close(); return
            }
            val host: String = when (req[3].toInt()) {
                0x01 -> { inp.skip(4); "" }
                0x04 -> { inp.skip(16); "" }
                0x03 -> { val l = ByteArray(1); inp.read(l); val len = l[0].toInt() and 0xff; val h = ByteArray(len); var off = 0; while (off < len) { val n = inp.read(h, off, len - off); if (n < 0) break; off += n }; String(h, Charsets.US_ASCII) }
                else -> ""
            }
            inp.skip(2) // ports: skipped, not used by the DC route
            // reply: VER REP RSV ATYP BND.ADDR(4) BND.PORT(2)
            out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            out.flush()
            // host selects the DC label: "vless.dhome.local" = VLESS channel, else = traffic channel.
            val label = if (host == VLESS_SENTINEL_HOST) DC_VLESS else DC_TUN
            bridgeToDataChannel(client, label)
        } catch (_: Exception) {
            try { client.close() } catch (_: Exception) {}
        }
    }

    /** Bridges the proxied socket and a new DataChannel in both directions. */
    private fun bridgeToDataChannel(client: Socket, label: String) {
        val pcLocal = pc ?: run { client.close(); return }
        // A dedicated ordered DataChannel per connection, named by the label.
        val init = DataChannel.Init().apply { ordered = true }
        val dc = pcLocal.createDataChannel(label, init)
        if (dc == null) { client.close(); return }
        val open = CompletableDeferred<Boolean>()
        val drained = LinkedBlockingQueue<Unit>(1) // signalled when the channel's buffered amount changes
        dc.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) { drained.offer(Unit) }
            override fun onStateChange() {
                when (dc.state()) {
                    DataChannel.State.OPEN -> open.complete(true)
                    // A channel that closes without opening fails the open instead of leaving
                    // it pending. Closing the socket also unblocks the read loop below so it exits.
                    DataChannel.State.CLOSED -> { open.complete(false); runCatching { client.close() } }
                    else -> {}
                }
            }
            override fun onMessage(buffer: DataChannel.Buffer) {
                val bytes = ByteArray(buffer.data.remaining()); buffer.data.get(bytes)
                runCatching { client.getOutputStream().let { it.write(bytes); it.flush() } }
            }
        })
        Thread {
            val opened = try { runBlocking { open.await() } } catch (_: Exception) { false }
            if (!opened) { runCatching { client.close() }; return@Thread }
            // client socket → DataChannel (raw bytes as binary messages)
            val buf = ByteArray(16384)
            try {
                val inp = client.getInputStream()
                while (true) {
                    val n = inp.read(buf)
                    if (n < 0) break
                    // Backpressure: the socket is read on only once the channel has drained below
                    // MAX_BUFFERED. A send that fails ends the bridge instead of dropping the bytes.
                    while (dc.bufferedAmount() > MAX_BUFFERED && dc.state() == DataChannel.State.OPEN)
                        drained.poll(100, TimeUnit.MILLISECONDS)
                    if (!dc.send(DataChannel.Buffer(ByteBuffer.wrap(buf.copyOf(n)), true))) break
                }
            } catch (_: Exception) {
            } finally {
                runCatching { dc.close() }
                runCatching { client.close() }
            }
        }.apply { isDaemon = true }.start()
    }

    /** Log the selected candidate pair's types so a human can confirm direct-vs-relay. */
    private fun logSelectedPath() {
        val pcLocal = pc ?: return
        pcLocal.getStats { report ->
            val byId = report.statsMap
            val selected = byId.values.firstOrNull {
                it.type == "candidate-pair" &&
                    (it.members["nominated"] == true || it.members["selected"] == true) &&
                    it.members["state"] == "succeeded"
            } ?: byId.values.firstOrNull { it.type == "candidate-pair" && it.members["state"] == "succeeded" }
            if (selected == null) { Log.i(TAG, "no selected candidate pair yet"); return@getStats }
            val localT = byId[selected.members["localCandidateId"] as? String]?.members?.get("candidateType") as? String ?: "?"
            val remoteT = byId[selected.members["remoteCandidateId"] as? String]?.members?.get("candidateType") as? String ?: "?"
            val kind = if (localT == "relay" || remoteT == "relay") "RELAY (through a public relay node)" else "DIRECT (peer-to-peer)"
            Log.i(TAG, "client-plane path = $kind  [local=$localT remote=$remoteT]")
        }
    }

    fun close() {
        // Idempotent: a second close is a no-op instead of a double-close.
        if (!closed.compareAndSet(false, true)) return
        runCatching { socksServer?.close() }
        runCatching { pc?.close() }
        pc = null
        // factory is process-shared (see companion), never disposed per connection.
    }

    // --- coroutine ↔ SdpObserver bridging -------------

    private suspend fun createOffer(pcLocal: PeerConnection): SessionDescription {
        val d = CompletableDeferred<SessionDescription>()
        pcLocal.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                if (sdp != null) d.complete(sdp) else d.completeExceptionally(IllegalStateException("createOffer: null sdp"))
            }
            override fun onCreateFailure(error: String?) {
                d.completeExceptionally(IllegalStateException("createOffer: $error"))
            }
        }, MediaConstraints())
        return d.await()
    }

    private suspend fun setLocalDescriptionAwait(pcLocal: PeerConnection, sdp: SessionDescription) {
        val d = CompletableDeferred<Unit>()
        pcLocal.setLocalDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() { d.complete(Unit) }
            override fun onSetFailure(error: String?) {
                d.completeExceptionally(IllegalStateException("setLocal: $error"))
            }
        }, sdp)
        d.await()
    }

    private suspend fun setRemoteDescriptionAwait(pcLocal: PeerConnection, sdp: SessionDescription) {
        val d = CompletableDeferred<Unit>()
        pcLocal.setRemoteDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() { d.complete(Unit) }
            override fun onSetFailure(error: String?) {
                d.completeExceptionally(IllegalStateException("setRemote: $error"))
            }
        }, sdp)
        d.await()
    }

    companion object {
        private const val TAG = "dhome-cp"
        // DataChannel labels: traffic (`""`) / VLESS (`"vless"`).
        const val DC_TUN = ""
        const val DC_VLESS = "vless"
        // The SOCKS host that selects the VLESS channel.
        const val VLESS_SENTINEL_HOST = "vless.dhome.local"
        // Bytes a DataChannel may hold unsent before the proxied socket waits; well under the
        // send buffer's limit, past which a send fails.
        private const val MAX_BUFFERED = 1L shl 20
        // Process-wide factory, initialized on first use.
        @Volatile private var sharedFactory: PeerConnectionFactory? = null

        @Synchronized
        private fun sharedFactory(context: Context): PeerConnectionFactory {
            sharedFactory?.let { return it }
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions(),
            )
            return PeerConnectionFactory.builder().createPeerConnectionFactory().also { sharedFactory = it }
        }
    }
}
