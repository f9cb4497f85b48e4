// Stand-in for gomobile's runtime (go.Seq): the real one loads the native library "gojni" that
// holds renreno's engine; here the engine is the shadow in stubs/robolectric, so touch() loads nothing.
package go;

public abstract class Seq {
    public static void touch() {
    }
}
