/*
 * Contract for entries shown in a list: painting, selectability, text, style and command data.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

public interface ListItem {

	void paintItem(Graphics g, int x, int y, int width);

	boolean isSelectable();

	String toString();

	String getTitle();

	String getLabel();

	int getTextStyle();

	short getRightCommand();

	int getMenuIconType();

}
