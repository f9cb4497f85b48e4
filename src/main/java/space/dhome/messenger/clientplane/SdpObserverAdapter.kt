package space.dhome.messenger.clientplane

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * An SdpObserver whose callbacks do nothing; subclasses override the ones they need.
 */
open class SdpObserverAdapter : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
