package se.pridatra.lp.ui;

/**
 * Dialog drawn without the shade over the screen behind it. The directional
 * keys are not taken from the screen while it is shown.
 */
public abstract class NoShadeDialog extends FormScreen {

	/**
	 * Capacity and title go to FormScreen unchanged.
	 */
	public NoShadeDialog(int capacity, String title) {
		super(capacity, title);
	}
}
