/* Stand-in for the platform's transaction handle (kd.bos.db.tx): ends the transaction scope when closed. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
