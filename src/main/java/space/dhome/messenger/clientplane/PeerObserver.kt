package space.dhome.messenger.clientplane

import org.webrtc.PeerConnection

/**
 * A PeerConnection.Observer whose callbacks do nothing; subclasses override the ones they need.
 */
open class PeerObserver : PeerConnection.Observer {
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
}
