/* Stand-in for the platform's log (kd.bos.logging). */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg, Throwable t);
}
