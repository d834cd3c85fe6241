/* Stand-in for the platform's MQ acknowledger (kd.bos.mq): an acked message is not delivered again. */
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
