/*
 * Stand-in for Android's WebRTC (org.webrtc), which is not served for the JVM: only the members
 * that WebRtcClient and ApiClient use. Each DataChannel is one loopback TCP connection to the
 * endpoint that the answer SDP names ("c=IN IP4 host", "m=application port"): it first sends its
 * label as a line, then raw bytes both ways. The connection's ICE state follows the first channel
 * (opened -> CONNECTED, refused -> FAILED, closed by the other end -> DISCONNECTED).
 */
package org.webrtc

import android.content.Context
import java.net.Socket
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * Offer, description and ICE calls answer their observers at once on the caller's thread, whereas
 * Android's WebRTC reports from its own signaling thread; channels made before
 * setRemoteDescription wait for its endpoint, and later ones open straight away.
 */
class MediaConstraints

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class RTCStats(val id: String, val type: String, val members: Map<String, Any>)

class RTCStatsReport(val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class PeerConnectionFactory {
    class InitializationOptions {
        class Builder { fun createInitializationOptions() = InitializationOptions() }
        companion object { @JvmStatic fun builder(context: Context) = Builder() }
    }

    class Builder { fun createPeerConnectionFactory() = PeerConnectionFactory() }

    /**
     * The configuration, ICE servers included, is ignored here, whereas WebRTC builds the
     * connection from it.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

class DataChannel internal constructor(val label: String, private val pc: PeerConnection) {
    class Init { @JvmField var ordered = true }
    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }
    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    @Volatile private var state = State.CONNECTING
    @Volatile private var observer: Observer? = null
    private var socket: Socket? = null

    fun state() = state

    /** A channel that opened before its observer came is reported to it at once. */
    fun registerObserver(o: Observer) {
        observer = o
        if (state != State.CONNECTING) o.onStateChange()
    }

    internal fun open(host: String, port: Int) = thread(isDaemon = true, name = "dc-$label") {
        val s = try {
            Socket(host, port).also { it.getOutputStream().write("$label\n".toByteArray()) }
        } catch (_: Exception) {
            setState(State.CLOSED); pc.channelEnded(this, opened = false); return@thread
        }
        socket = s
        setState(State.OPEN)
        pc.channelOpened(this)
        val buf = ByteArray(16384)
        try {
            val inp = s.getInputStream()
            while (true) {
                val n = inp.read(buf)
                if (n < 0) break
                // Each socket read arrives as one binary message, so a sender's messages may be
                // split or merged and text comes as binary; WebRTC instead delivers each message
                // whole with its own binary flag.
                observer?.onMessage(Buffer(ByteBuffer.wrap(buf.copyOf(n)), true))
            }
        } catch (_: Exception) {
        }
        close()
        pc.channelEnded(this, opened = true)
    }

    /** Nothing waits unsent: send writes through to the socket. */
    fun bufferedAmount() = 0L

    fun send(buffer: Buffer): Boolean = try {
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
        socket!!.getOutputStream().run { write(bytes); flush() }
        true
    } catch (_: Exception) {
        false
    }

    fun close() {
        if (state == State.CLOSED) return
        runCatching { socket?.close() }
        setState(State.CLOSED)
    }

    private fun setState(s: State) {
        state = s
        observer?.onStateChange()
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    class IceServer(val urls: List<String>, val username: String, val password: String) {
        class Builder(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(v: String) = apply { username = v }
            fun setPassword(v: String) = apply { password = v }
            fun createIceServer() = IceServer(urls, username, password)
        }
        companion object { @JvmStatic fun builder(urls: List<String>) = Builder(urls) }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    enum class SdpSemantics { UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    interface Observer {
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceConnectionChange(state: IceConnectionState?)
    }

    private val channels = mutableListOf<DataChannel>()
    private var endpoint: Pair<String, Int>? = null
    @Volatile private var first: DataChannel? = null
    @Volatile private var closed = false

    var localDescription: SessionDescription? = null
        private set

    @Synchronized
    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel? {
        if (closed) return null
        val dc = DataChannel(label, this)
        channels.add(dc)
        if (first == null) first = dc
        endpoint?.let { dc.open(it.first, it.second) }
        return dc
    }

    fun createOffer(o: SdpObserver, constraints: MediaConstraints) {
        val sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nm=application 9 TCP/DTLS/SCTP webrtc-datachannel\r\n"
        o.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    fun setLocalDescription(o: SdpObserver, sdp: SessionDescription) {
        localDescription = sdp
        o.onSetSuccess()
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    fun setRemoteDescription(o: SdpObserver, sdp: SessionDescription) {
        val host = Regex("c=IN IP[46] (\\S+)").find(sdp.description)?.groupValues?.get(1)
        val port = Regex("m=application (\\d+)").find(sdp.description)?.groupValues?.get(1)?.toInt()
        if (host == null || port == null || port == 0) return o.onSetFailure("no endpoint in the answer")
        synchronized(this) {
            endpoint = host to port
            channels.forEach { it.open(host, port) }
        }
        o.onSetSuccess()
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
    }

    internal fun channelOpened(dc: DataChannel) {
        if (dc === first) observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    internal fun channelEnded(dc: DataChannel, opened: Boolean) {
        if (dc === first && !closed) {
            observer.onIceConnectionChange(if (opened) IceConnectionState.DISCONNECTED else IceConnectionState.FAILED)
        }
    }

    fun getStats(callback: RTCStatsCollectorCallback) {
        val up = first?.state() == DataChannel.State.OPEN
        val pair = mapOf("state" to if (up) "succeeded" else "failed", "nominated" to up,
            "localCandidateId" to "local", "remoteCandidateId" to "remote")
        // A fixed report that only reflects whether the first channel is open, whereas WebRTC
        // gives measured statistics for each candidate pair.
        callback.onStatsDelivered(RTCStatsReport(mapOf(
            "pair" to RTCStats("pair", "candidate-pair", pair),
            "local" to RTCStats("local", "local-candidate", mapOf("candidateType" to "host")),
            "remote" to RTCStats("remote", "remote-candidate", mapOf("candidateType" to "host")),
        )))
    }

    @Synchronized
    fun close() {
        closed = true
        channels.forEach { it.close() }
    }
}
