/*
 * Stand-in for the TUN device: under Robolectric VpnService.Builder.establish() has no system
 * behind it and returns null, so this shadow hands out the descriptor of a fresh temporary file.
 */
package stubs.robolectric

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}
