package se.pridatra.lp.widget;

/**
 * Listener notified when an item is selected.
 */
public interface SelectionListener {

	/**
	 * Called when an item was selected. 
	 * @param code the code associated with the item
	 * @param text the string representation of the selected item
	 */
	public void onItemSelected(short code, String text);
}
