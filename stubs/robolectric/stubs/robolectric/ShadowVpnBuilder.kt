/*
 * Stand-in for the TUN device: under Robolectric VpnService.Builder has no system behind it (its
 * address parsing needs Android's libcore, establish() returns null), so this shadow takes the
 * interface's addresses, routes, DNS servers and excluded apps as given, and establish() hands
 * out the descriptor of a fresh temporary file, whose raw fd detachFd() gives (ShadowTunDescriptor).
 */
package stubs.robolectric

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = builder

    @Implementation
    fun addDnsServer(address: String) = builder

    @Implementation
    fun addDisallowedApplication(packageName: String) = builder

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}

@Implements(ParcelFileDescriptor::class)
class ShadowTunDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    fun detachFd() = fd
}
