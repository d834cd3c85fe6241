package kd.mmc.mrp.framework.runner;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Base of the programs that start and drive an MRP run.
 */
public abstract class AbstractMRPRunner {
    /** This node's address. */
    public static String getIP() {
        try {
            // Falls back to the loopback address when the local host name cannot be resolved, so
            // callers always get an address.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
