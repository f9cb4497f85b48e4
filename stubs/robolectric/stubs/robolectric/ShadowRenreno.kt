/*
 * Stand-in for renreno's native engine (gomobile's gojni with Xray and its TUN handler), which
 * can't run here: a Robolectric shadow of renreno.Renreno that only keeps the engine's state, the
 * config of the running proxy and the TUN descriptor handed to it. No traffic is carried.
 */
package stubs.robolectric

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import renreno.Renreno

@Implements(Renreno::class)
class ShadowRenreno {
    companion object {
        /** The config the proxy runs with, null while the engine is stopped. */
        @Volatile @JvmStatic var config: String? = null
        /** The TUN descriptor the engine reads, -1 when none. */
        @Volatile @JvmStatic var tunFd = -1L

        /** One start at a time: the check and the set below go together. */
        @JvmStatic @Implementation @Synchronized
        fun startProxy(configJson: String, port: Long) {
            if (config != null) throw Exception("engine already running")
            config = configJson
        }

        @JvmStatic @Implementation
        fun attachTun(fd: Long, port: Long) {
            if (config == null) throw Exception("engine not running")
            tunFd = fd
        }

        @JvmStatic @Implementation
        fun running() = config != null

        @JvmStatic @Implementation @Resetter
        fun stop() {
            config = null
            tunFd = -1
        }
    }
}
