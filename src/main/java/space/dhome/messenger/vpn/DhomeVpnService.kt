package space.dhome.messenger.vpn

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import kotlin.concurrent.thread

/**
 * Системный VPN-сервис.
 *
 * Поток запуска:
 *  1. Сервис стартует с extra "config", в котором лежит Xray-JSON.
 *  2. Сервис поднимает Renreno как SOCKS-прокси на порту [SOCKS_PORT], затем
 *     создаёт TUN (`Builder.establish()`) и отдаёт его fd в Renreno — весь трафик
 *     заворачивается в туннель.
 *
 * Само приложение исключено из туннеля через [Builder.addDisallowedApplication]
 * и идёт напрямую; в туннель уходит весь остальной трафик устройства (0.0.0.0/0).
 */
class DhomeVpnService : VpnService() {

    @Volatile private var running = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopTunnel()
                return START_NOT_STICKY
            }
        }
        val config = intent?.getStringExtra(EXTRA_CONFIG)
        // A sticky restart redelivers a null intent, which ends up here, so the service stops
        // instead of reconnecting without a config.
        if (config.isNullOrBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        startTunnel(config)
        return START_STICKY
    }

    @Synchronized
    private fun startTunnel(xrayConfig: String) {
        // Repeated start commands while a tunnel is up or starting are ignored. The synchronized
        // check-and-set keeps two worker threads from starting.
        if (running) return
        running = true
        VpnState.setConnecting()

        thread(name = "dhome-vpn", isDaemon = false) {
            try {
                // 1) Поднимаем SOCKS-прокси Xray.
                VpnEngine.startProxy(xrayConfig, SOCKS_PORT)
            } catch (e: Throwable) {
                VpnState.fail(engineError(e))
                // The proxy never started, so the flag is cleared here directly and no engine stop
                // is needed.
                running = false
                stopSelf()
                return@thread
            }
            // A stop that came while the proxy was starting ends the start here. The stop's own engine
            // stop may have run before the proxy was up, so the engine is stopped again.
            if (!running) {
                VpnEngine.stop()
                return@thread
            }

            // 2) Создаём TUN, исключая само приложение из туннеля.
            val builder = Builder()
                .setSession("Sample VPN")
                .setMtu(1500)
                .addAddress("10.10.0.2", 32)
                .addRoute("0.0.0.0", 0)               // весь трафик
                .addDnsServer("1.1.1.1")
                .addDnsServer("8.8.8.8")

            try {
                // Само приложение — напрямую, мимо Xray.
                builder.addDisallowedApplication(packageName)
            } catch (e: Exception) {
                // Без исключения приложения туннель не запускаем.
                VpnState.fail("self-exclude failed: ${e.message}")
                // From here on the proxy is running, so every failure goes through stopTunnel to
                // shut the engine down.
                stopTunnel()
                return@thread
            }

            val pfd: ParcelFileDescriptor? = try {
                builder.establish()
            } catch (e: Exception) {
                VpnState.fail(e.message ?: "establish failed")
                stopTunnel()
                return@thread
            }

            // establish() returns null when the app has no VPN consent or the consent was revoked.
            if (pfd == null) {
                VpnState.fail("VPN не разрешён")
                stopTunnel()
                return@thread
            }

            // 3) Отдаём fd TUN в Renreno: весь трафик уходит в SOCKS-прокси.
            val rawFd = pfd.detachFd()
            try {
                VpnEngine.attachTun(rawFd, SOCKS_PORT)
                // A stop during the start has already reported the tunnel down; it is not reported up.
                synchronized(this@DhomeVpnService) { if (running) VpnState.setConnected() }
            } catch (e: Throwable) {
                // The detached descriptor is closed here, because no engine took it.
                runCatching { ParcelFileDescriptor.adoptFd(rawFd).close() }
                VpnState.fail(engineError(e))
                stopTunnel()
            }
        }
    }

    @Synchronized
    private fun stopTunnel() {
        // With no tunnel running, only the service ends. This lets ACTION_STOP and the repeated
        // calls from onDestroy act as a plain stop.
        if (!running) {
            stopSelf()
            return
        }
        running = false
        // The engine is stopped off the calling thread, because onDestroy and onRevoke run on the
        // main thread.
        thread(name = "dhome-vpn-stop", isDaemon = false) {
            try { VpnEngine.stop() } catch (_: Throwable) { /* best-effort */ }
            VpnState.setDisconnected()
        }
        stopSelf()
    }

    override fun onDestroy() {
        stopTunnel()
        super.onDestroy()
    }

    override fun onRevoke() {
        // Система отозвала VPN — гасим туннель.
        stopTunnel()
        super.onRevoke()
    }

    private fun engineError(e: Throwable): String {
        val m = e.message ?: e.javaClass.simpleName
        // A missing engine class, or a message that mentions renreno, is reported as a build
        // problem rather than as the raw error.
        return if (e is ClassNotFoundException || m.contains("renreno")) {
            "VPN-движок не встроен (нужен renreno.aar)"
        } else m
    }

    companion object {
        const val ACTION_STOP = "space.dhome.vpn.STOP"
        const val EXTRA_CONFIG = "config"
        /**
         * startProxy and attachTun must get the same port, or the TUN traffic never reaches the
         * proxy.
         */
        const val SOCKS_PORT = 10808
    }
}
