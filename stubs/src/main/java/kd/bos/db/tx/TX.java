/*
 * Stand-in for the platform's transactions (kd.bos.db.tx). The stand-in database runs every statement in
 * auto-commit, so a scope without a transaction needs nothing suspended.
 */
package kd.bos.db.tx;

public class TX {
    public static TXHandle notSupported(String name) {
        return new TXHandle();
    }
}
