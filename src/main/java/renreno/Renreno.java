package renreno;

import go.Seq;

public abstract class Renreno {
    static {
        // Seq.touch() loads the native library first; _init() cannot link before it is loaded.
        Seq.touch();
        _init();
    }
    /**
     * touch is a no-op that causes the class to be initialized,
     * and thus ensures the loading of its dependencies.
     */
    public static void touch() {
    }
    private static native void  _init();
    /**
     * Go int values arrive as Java long.
     */
    public static native void attachTun(long fd, long port) throws Exception;
    public static native boolean running();
    public static native void startProxy(String configJson, long port) throws Exception;
    public static native void stop();
    private Renreno() {} // uninstantiable
}
