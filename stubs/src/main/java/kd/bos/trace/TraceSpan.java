/* Stand-in for the platform's trace span (kd.bos.trace): a named span with tags, closed when done. */
package kd.bos.trace;

import java.util.HashMap;
import java.util.Map;

public class TraceSpan implements AutoCloseable {
    private final String name;
    private final Map<String, String> tags = new HashMap<>();

    TraceSpan(String name) {
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
    }
}
