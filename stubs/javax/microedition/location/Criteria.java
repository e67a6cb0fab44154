/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), which no registry serves:
 * only the members Lightpilot calls.
 */
package javax.microedition.location;

/** What the caller asks of a provider; the default asks nothing in particular. */
public class Criteria {

	public Criteria() {
	}
}
