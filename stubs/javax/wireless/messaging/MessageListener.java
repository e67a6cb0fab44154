/*
 * Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which no registry
 * serves: only the members Lightpilot calls.
 */
package javax.wireless.messaging;

/** Told when a message arrives on a server-mode MessageConnection. */
public interface MessageListener {

	void notifyIncomingMessage(MessageConnection conn);
}
