// Stand-in for the platform type: opens trace spans; tracing does nothing here.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
