// Stand-in for the platform type: a trace span; tracing does nothing here.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
