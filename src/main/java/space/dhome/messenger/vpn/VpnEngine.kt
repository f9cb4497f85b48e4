package space.dhome.messenger.vpn

import java.lang.reflect.InvocationTargetException

/**
 * Тонкая обёртка над движком Renreno через reflection.
 *
 * Если движок не подключён в сборку, его отсутствие обнаруживается в рантайме
 * (ClassNotFoundException), а не при сборке.
 *
 * Используемые методы:
 *   - `renreno.Renreno.startProxy(configJson: String, port: Long)` — поднять SOCKS-прокси Xray.
 *   - `renreno.Renreno.attachTun(fd: Long, port: Long)`           — прицепить TUN-файл и слать трафик в прокси.
 *   - `renreno.Renreno.stop()`                                     — остановить движок.
 */
object VpnEngine {

    /**
     * The class is looked up on every call. It throws ClassNotFoundException when the engine is
     * not in the APK.
     */
    private fun engineClass(): Class<*> = Class.forName("renreno.Renreno")

    /** Встроен ли движок в этот APK. */
    fun available(): Boolean = try {
        engineClass()
        true
    } catch (_: Throwable) {
        false
    }

    /** Поднять локальный SOCKS-прокси Xray с конфигом [xrayConfigJson] на [socksPort]. */
    fun startProxy(xrayConfigJson: String, socksPort: Int) {
        val m = engineClass().getMethod(
            "startProxy",
            String::class.java,
            java.lang.Long.TYPE,
        )
        try {
            // These are static methods, so the receiver is null.
            m.invoke(null, xrayConfigJson, socksPort.toLong())
        } catch (ite: InvocationTargetException) {
            // Разворачиваем реальную причину вместо InvocationTargetException-обёртки.
            throw ite.cause ?: ite
        }
    }

    /** Передать TUN-дескриптор ОС в движок → весь трафик уходит в запущенный SOCKS-прокси. */
    fun attachTun(fd: Int, socksPort: Int) {
        val m = engineClass().getMethod(
            "attachTun",
            java.lang.Long.TYPE,
            java.lang.Long.TYPE,
        )
        try {
            m.invoke(null, fd.toLong(), socksPort.toLong())
        } catch (ite: InvocationTargetException) {
            throw ite.cause ?: ite
        }
    }

    /** Остановить движок. */
    fun stop() {
        try {
            // All errors are swallowed, including a missing engine, so stopping never throws after
            // a failed start.
            engineClass().getMethod("stop").invoke(null)
        } catch (_: Throwable) {
            // best-effort: ошибки игнорируются
        }
    }
}
