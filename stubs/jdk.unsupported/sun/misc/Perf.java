/* Stand-in for sun.misc.Perf (gone from the JDK since 9): the high-resolution counter the program reads,
   patched into module jdk.unsupported (see README). */
package sun.misc;

public class Perf {
    private static final Perf PERF = new Perf();

    public static Perf getPerf() {
        return PERF;
    }

    public long highResCounter() {
        return System.nanoTime();
    }

    public long highResFrequency() {
        return 1000000000L;
    }
}
