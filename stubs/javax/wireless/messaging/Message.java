/*
 * Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which no registry
 * serves: only the members Lightpilot calls.
 */
package javax.wireless.messaging;

/** A message sent or received over a MessageConnection. */
public interface Message {

	/** The address of the sender of a received message, or the destination of one to send. */
	String getAddress();
}
