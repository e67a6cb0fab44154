/*
 * Abstract base for widgets. It holds the host Theme, the focus, enabled and visible flags, and
 * the bounds set by setBounds. Subclasses supply paint; by default keys are not handled and the
 * minimum size is 10 by 10.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.ui.FormScreen;
import se.pridatra.lp.ui.Theme;

public abstract class Widget {
	
	protected Theme host = null;
	protected boolean focused = false;
	/**
	 * Widgets start disabled and visible.
	 */
	public boolean enabled = false, visible = true;
	public int left, top, width, height;
	
	public Widget(Theme host) {
		this.host = host;
	}

	public void setBounds(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public void focus(int fromType) {
		focused = true;
	}

	public void blur() {
		focused = false;
	}

	public boolean getVisible() {
		return visible;
	}

	public boolean handleKey(int keyCode, boolean alt) {
		return false;
	}

	public void onCommand(short command) {
	}
	
	public void refresh() {
		Theme form = host;
		// Asks the whole host to repaint, passing whether the host is a FormScreen.
		form.repaint(form instanceof FormScreen);
	}

	public abstract void paint(Graphics g, int left, int top);
	
	public int getMinWidth() {
		return 10;
	}

	public int getMinHeight() {
		return 10;
	}
	
	public int getKind() {
		return 2;
	}

}
