/* Stand-in for the platform's tracer (kd.bos.trace): creates spans; nothing is exported. */
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String spanName, String operation) {
        return new TraceSpan(spanName);
    }
}
