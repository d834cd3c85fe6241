/* Stand-in for the platform's query timeout scope (kd.bos.xdb): the thread's statements time out after the seconds given. */
package kd.bos.xdb;

public class QueryTimeout implements AutoCloseable {
    private static final ThreadLocal<Integer> SECONDS = new ThreadLocal<>();
    private final Integer previous;

    public QueryTimeout(int seconds) {
        previous = SECONDS.get();
        SECONDS.set(seconds);
    }

    public static int current() {
        Integer s = SECONDS.get();
        return s == null ? 0 : s;
    }

    @Override
    public void close() {
        SECONDS.set(previous);
    }
}
