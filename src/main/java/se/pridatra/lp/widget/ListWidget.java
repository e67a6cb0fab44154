package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.ui.PaintCanvas;
import se.pridatra.lp.ui.TextRenderer;
import se.pridatra.lp.ui.Theme;
import se.pridatra.lp.util.ScreenUtil;

/**
 * List control, handles line spacing, item layout, clipping, keyboard
 * navigation, continuous marquee scrolling etc.
 */
public class ListWidget extends SelectList {

	/**
	 * The index of the item to put a vertical gap above, or -1 for no gap.
	 */
	protected int gapIndex = -1;
	
	protected int gapHeight = 5;
	protected int scrollOffset = 0;

	/** Enables selecting items by typing letters on the keypad. */
	public boolean typeToSearch = false;
	
	/** True if the menu is in compact (non-fullscreen) mode, as opposed to a full-screen list screen. */
	private boolean compact = false;
	
	/** Font to use for the list items. */
	protected TextRenderer font = null;
	
	/** The height of one row, in pixels. */
	protected int rowHeight = 0;
	
	/** The extra height of the selected row, for its title and label. */
	protected int extraHeight = 0;
	/** Upper padding above text on each line. */
	protected int textPadY = 3;
	/** Indentation of text on each line. */
	protected int textPadX = 4;
	
	protected int padding = 0;
	public boolean showBottomRule = false;
	
	/** 
	 * Index of the first item searched when typing.
	 */
	public int searchStart = 0;
	/**
	 * The current height of the list contents. 
	 * Needed for scroll bar computation.
	 */
	protected int contentHeight = 0;
	
	/**
	 * Creates a compact list menu.
	 * @param host the container to bind to
	 */
	public ListWidget(Theme host) {
		// Compact list: the rows are lineHeight + 2 high and the selected row gets 2 extra pixels.
		super(host);
		compact = true;
		font = Theme.plainFont;
		rowHeight = font.lineHeight + 2;
		textPadY = 3;
		extraHeight = 2;
	}
	
	/**
	 * Creates an instance of ListWidget.
	 * @param host the container
	 * @return the new ListWidget
	 */
	public static ListWidget create(Theme host) {
		return new ListWidget(host, 3);
	}
	
	protected ListWidget(Theme host, int width) {
		super(host);
		compact = false;
		font = Theme.plainFont;
		rowHeight = font.lineHeight + 3;
		padding = 10;
		// Full-screen rows are at least 28 pixels high, with the text pushed down. E.g. lineHeight
		// 16 gives rowHeight 19, diff 9, pad 6, so textPadY becomes 9 and rowHeight becomes 28.
		int rowPadY = 2 * 14;
		if (rowHeight < rowPadY) {
			int diff = rowPadY - rowHeight;
			int pad = Math.max(2, 1 + (diff + 1) / 2);
			textPadY += pad;
			rowHeight = rowPadY;
		}
	}

	/**
	 * {@inheritDoc}
	 * In compact mode, insets the bounds by one pixel in all directions.
	 */
	public void setBounds(int left, int top, int width, int height) {
		// When the list grows taller, the scroll offset is pulled back by the gained height so no
		// blank space is left below. E.g. offset 30 with 20 more pixels becomes 10; with 50 more
		// it becomes 0.
		if (height > this.height && scrollOffset > 0) {
			int space = height - this.height;
			scrollOffset = scrollOffset > space ? scrollOffset - space : 0;
		}
		if (compact) {
			// The 1-pixel inset leaves room for the frame that paint draws around a compact list.
			super.setBounds(left + 1, top + 1, width - 2, height - 2);
		} else {
			super.setBounds(left, top, width, height);
		}
	}
	
	/**
	 * Only full-screen lists vary extraHeight, and only while focused on a ListItem with a title.
	 * That adds one bold line plus 3 pixels, and a second bold line if it has a label. Compact
	 * lists keep the value set by the constructor.
	 */
	protected void updateExtraHeight() {
		if (!compact) {
			extraHeight = 0;
			if (focused) {
				Object cmd = getSelected();
				if (cmd instanceof ListItem) {
					ListItem item = (ListItem) cmd;
					if (item.getTitle() != null) {
						extraHeight = Theme.boldFont.lineHeight + 3;
						if (item.getLabel() != null)
							extraHeight += Theme.boldFont.lineHeight;
					}
				}
			}
		}
	}
	
	/**
	 * Returns the total height needed by the list, in pixels.
	 * @return the height in pixels
	 */
	public int getPreferredHeight() {
		return getCount() * rowHeight + (compact ? 2 : 0)
			+ (gapIndex == -1 ? 0 : gapHeight) + extraHeight;
	}
	
	/**
	 * Returns the width required by the list, in pixels.
	 * @param hDiff true if four extra pixels should be added to the width
	 * @return the width in pixels
	 */
	public int getPreferredWidth(boolean hDiff) {
		int items = getCount(), best = 0;
		for (int i = 0; i < items; i++) {
			// Every item is measured through toString, so items must be non-null.
			int len = font.textWidth(getItem(i).toString());
			if (len > best) {
				best = len;
			}
		}
		return best + textPadX + (compact ? 2 : 0) + (hDiff ? 2 * 2 : 0);
	}
	
	/**
	 * Sets the index of the item which should have a gap above it.
	 * @param index the item index
	 */
	public void setGapIndex(int index) {
		gapIndex = index;
	}
	
	public void clear() {
		super.clear();
		gapIndex = -1;
		scrollOffset = 0;
	}
	
	/**
	 * {@inheritDoc}
	 * If nothing is selected yet, scrolls back to the top first.
	 */
	public boolean selectPrevious() {
		int count = getCount();
		if (count > 0) {
			if (getSelectedIndex() == -1) {
				scrollOffset = 0;
			}
		}
		return super.selectPrevious();
	}
	
	private long lastKeyTime = 0;
	private int lastKey = 0, keyRepeatCount = 0;
	
	/**
	 * Finds the letter corresponding to a number pressed on the keypad.
	 * @param keyCode a keypad value, in the range 48 to 57
	 * @return the character for the key, or 0 if the key is not a digit
	 */
	private char multiTapChar(int keyCode) {
		// Keys 2 to 9 start at a letter. Pressing the same key again within 800 ms advances the
		// letter up to a cap and then stays there. E.g. 2,2,2,2 gives a, b, c, c. Keys 0 and 1
		// never advance; keys 7 and 9 advance three times.
		int ix = keyCode - Canvas.KEY_NUM0;
		if (ix < 0 || ix > 9)
			return 0;
		char[] letters = new char[] {'z', '0', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w'};
		char ch = letters[ix];
		long time = System.currentTimeMillis();
		if (keyCode == lastKey && time - lastKeyTime < 800) {
			int maxRepeat = 2;
			if (ix == 0 || ix == 1)
				maxRepeat = 0;
			else if (ix == 7 || ix == 9)
				maxRepeat = 3;
			keyRepeatCount = Math.min(keyRepeatCount + 1, maxRepeat);
			ch += keyRepeatCount;
		} else {
			keyRepeatCount = 0;
		}
		lastKeyTime = time;
		lastKey = keyCode;
		return ch;
	}
	
	private boolean handleLetterKey(int keyCode) {
		char ch = multiTapChar(keyCode); 
		boolean zeroKey = keyCode == Canvas.KEY_NUM0;
		if (ch == 0)
			return false;
		// With searchStart 0 the search stops at the gap; otherwise it runs to the end of the
		// list.
		boolean inOptions = searchStart == 0;
		int endPos = inOptions ? (gapIndex == -1 ? getCount() : gapIndex) : getCount();   
		// multiTapChar has already run, so a press of 0 still updates the key repeat state.
		if (zeroKey && gapIndex != -1) {
			// 0 jumps to the first item below the gap
			setSelectedIndex(gapIndex);
			refresh();
			return true;
		}
		for (int i = searchStart; i < endPos; i++) {
			Object item = getItem(i);
			boolean selectable = false;
			// Each searched item needs a non-empty string form, because charAt(0) is read.
			char c = Character.toLowerCase(item.toString().charAt(0));
			if (item instanceof ListItem) {
				selectable = ((ListItem) item).isSelectable();
			}
			// Only non-ListItems or ListItems whose isSelectable is false are matched. The first
			// one whose first letter is at or after the typed letter is chosen.
			if (!selectable && c >= ch) {
				setSelectedIndex(i);
				refresh();
				return true;
			}
		}
		// no matching item, so select the last searched one
		setSelectedIndex(endPos - 1);
		refresh();
		return true;
	}

	/**
	 * Call this from setSelectedIndex to make sure the newly selected item is visible.
	 * Moves scrollOffset just enough to show the selected item.
	 * @param index the index of the newly selected item
	 */
	protected void ensureVisible(int index) {
		// only update this if the list has been laid out
		if (height > 0) {
			int sel = getSelectedIndex();
			// y1 is the selected row's top in content coordinates: it adds the gap once the gap is
			// at or above the row. For row 0 it reaches up into the top padding.
			int y1 = sel * rowHeight + (gapIndex != -1 && gapIndex < sel + 1 ? gapHeight : 0) -
				(sel == 0 ? padding : 0);
			int y2 = y1 + rowHeight + extraHeight + (index == getCount() - 1 ? padding : 0);
			// Scrolls only as far as needed. The offset may go down to -padding so the top padding
			// can show.
			if (y1 < scrollOffset)
				scrollOffset = Math.max(-padding, y1);
			else if (y2 > scrollOffset + height)
				scrollOffset = Math.max(0, y2 - height);
		}
	}
	
	public void setSelectedIndex(int index) {
		moveTo(index, true);
	}

	/**
	 * Sets the index of the selected item.
	 * @param index the new index
	 * @param visible true to scroll the item into view
	 */
	public void moveTo(int index, boolean visible) {
		super.setSelectedIndex(index);
		// Resetting lastMoveTime restarts the marquee pause for the newly selected item.
		lastMoveTime = System.currentTimeMillis();
		updateExtraHeight();
		if (visible)
			ensureVisible(index);
	}
	
	public void focus(int fromCanvas) {
		super.focus(fromCanvas);
		int itemCount = getCount();
		if (itemCount > 1) {
	    	// Entering from LEFT selects the first item and from UP the last. This happens only
	    	// with more than one item and when the host allows navigation.
	    	if (fromCanvas == Canvas.LEFT) {
	    		if (host.canNavigate()) {
		    		setSelectedIndex(0);
	    		}
	    	} else if (fromCanvas == Canvas.UP && host.canNavigate()) {
	    		setSelectedIndex(itemCount - 1);
	    	}
		}
	}
	
	private void back() {
		if (compact) {
			PaintCanvas ac = Lightpilot.getCurrentCanvas();
			ac.requestRepaintMode(4, false, false);
		} else {
			super.refresh();
		}
	}
	
	public boolean handleKey(int keyCode, boolean alt) {
		boolean result = true;
		if (typeToSearch && handleLetterKey(keyCode)) {
			return true;
		}
		switch (keyCode) {
			case Canvas.UP:
				result = selectPrevious();
				back();
				break;
			case Canvas.RIGHT:
				Object cmd = getSelected();
				if (cmd instanceof ListItem) {
					short code = ((ListItem) cmd).getRightCommand();
					if (code != -1) {
						if (listener != null)
							listener.onCommand(code);
						else
							host.handleCommand(code);
						return true;
					}
				}
				return false;
			case Canvas.DOWN:
				result = selectNext();
				back();
				break;
			case Canvas.FIRE:
				if (listener != null)
					listener.onCommand((short) 1);
				else
					host.handleCommand((short) 1);
				break;
			default:
				return false;
		}
		// Full-screen lists consume every handled key. A compact list returns the move result, so
		// UP or DOWN at either end is passed on.
		return !compact || result;
	}
	
	public void paint(Graphics g, int left, int top) {
		int items = getCount();
		int selInd = getSelectedIndex();
		boolean selCol = host.isActive();
		int lh = compact ? 1 : 2;
		int listWidth = width;
		int x = left;

		if (compact) {
			g.setColor(Palette.palette[76]);
			g.fillRect(left - 1, top - 1, width + 2, height + 2);
		} else {
			updateExtraHeight();
			left += 5;
			listWidth -= 5;
		}
		
		// contentHeight must match the row placement in the loop below, or the scrollbar will
		// disagree with the rows.
		contentHeight = padding * 2 + items * rowHeight + (gapIndex == -1 ? 0 : gapHeight) + extraHeight;
		
		int scrollRange = contentHeight;
		// If the list is scrolled past its end, the range is stretched so the thumb stays in the
		// track. E.g. content 200, height 100, padding 10 allows offset 90; offset 110 stretches
		// the range to 220.
		int overshoot = scrollOffset - (scrollRange - height - padding);
		if (overshoot > 0 && items > 0) {
			scrollRange += overshoot;
		}

		if (scrollRange > height) {
			// draws the scrollbar
			if (selCol) {
				// Thumb size and position scale by height/range. E.g. height 100, range 200 and
				// offset 40 with padding 10 give a 50-pixel thumb at 25.
				int sHeight = (height * height) / scrollRange;
				int sTop = (height * (scrollOffset + padding)) / scrollRange;
				int xOff = left + listWidth - Theme.scrollbarWidth - 1;
				if (compact) {
					ScreenUtil.drawScrollbar(g, top, height, xOff, sTop, sHeight,
							73, 74, 75);
				} else {
					ScreenUtil.drawScrollbar(g, top, height, xOff, sTop, sHeight,
							84, 85, 86);
				}
			}
			// The scrollbar width is reserved even when the bar is not drawn for an inactive host.
			listWidth -= Theme.scrollbarWidth;
		} else if (!compact) {
			listWidth -= 5;
		}
		
		g.setClip(left, top, listWidth, height);
		
		for (int i = 0; i < items; i++) {
			int rowTop = top + i * rowHeight - scrollOffset;
			boolean sel = i == selInd;
			// Rows below the selection shift down by extraHeight, and rows from gapIndex on shift
			// down by gapHeight.
			if (i > selInd) {
				rowTop += extraHeight;
			}
			if (i > gapIndex - 1 && gapIndex != -1) {
				rowTop += gapHeight;
				if (i == gapIndex) {
					g.setColor(Palette.palette[compact ? 83 : 72]);
					// Draws the divider in the middle of the gap, e.g. gapHeight 5 puts it 3
					// pixels above the row top.
					int gapY2 = rowTop - (gapHeight + 1) / 2;
					g.drawLine(x + 10, gapY2, x + listWidth - 10, gapY2);
				}
			}
			// Skips rows lying wholly above or below the visible area.
			if (rowTop < top - rowHeight - extraHeight || rowTop > top + height) {
				continue;  // no need to paint if not visible
			}
			Object cmd = getItem(i);
			boolean listItem = cmd instanceof ListItem; 
			int textTop = rowTop + textPadY, textLeft = left + textPadX;
			if (sel && (focused || compact)) {
				if (compact) {
					int selHeight = rowHeight + extraHeight;
					int overshootX = 1;
					ScreenUtil.drawCornerPanel(g, x, rowTop, listWidth, selHeight, selHeight / 2,
							overshootX, 82, 80, 81,
							"/smallListCorner.png");
					g.setColor(Palette.palette[79]);
					textTop += extraHeight / 2;
				} else if (focused && selCol) {
					int overshootX = 2;
					ScreenUtil.drawFourCornerPanel(g, left, rowTop, listWidth, rowHeight + extraHeight, rowHeight - 1,
							overshootX, 70, 68, 69, "/listCorner.png");
					g.setColor(Palette.palette[66]);
				} else {
					g.setColor(Palette.palette[64]);
				}
			} else {
				g.setColor(Palette.palette[compact ? 77 : 64]);
			}
			if (listItem) {
				if (!compact) {
					textLeft += 6 * 4 + 3;
				}
				if (((ListItem) cmd).isSelectable()) {
					textLeft += 12;
				}
				if (((ListItem) cmd).getTextStyle() == 1) {
					g.setColor(Palette.palette[focused && selCol && sel ?
							71 : 65]);
				} else if (((ListItem) cmd).getTextStyle() == 2) {
					g.setColor(Palette.palette[65]);
				}
			}
			String text = cmd.toString();
			int tw = font.textWidth(text);
			int ww = x + listWidth - textLeft - lh - 2;
			if (tw > ww) {
				// Overlong text scrolls only in the row that is selected and shown as active. The
				// clip is narrowed for it and then restored, and other rows are truncated.
				if (sel && (focused && selCol || compact)) {
					int xShift = getMarqueeOffset(tw, ww - 1);
					g.setClip(textLeft, top, ww + 1, height);
					font.drawText(g, text, textLeft - xShift, textTop);
					g.setClip(left, top, listWidth, height);
					// A null text skips the plain draw below.
					text = null;
				} else {
					text = font.truncateText(text, ww);
				}
			}
			if (text != null)
				font.drawText(g, text, textLeft, textTop);
			if (listItem && !compact) {
				ListItem flItem = (ListItem) cmd;
				if (flItem.getTextStyle() == 2) {
					g.setColor(Palette.palette[65]);
				} else {
					g.setColor(Palette.palette[selCol ? 67 : 64]);
				}
				flItem.paintItem(g, left + textPadX, rowTop + rowHeight / 2, 
					Graphics.LEFT | Graphics.VCENTER);
				if (sel && focused) {
					// Title and label go into the extraHeight space below the selected row.
					rowTop += rowHeight + 2;
					String label = flItem.getTitle();
					text = Theme.boldFont.truncateText(label, ww);
					Theme.boldFont.drawText(g, text, textLeft, rowTop);
					label = flItem.getLabel();
					text = Theme.boldFont.truncateText(label, ww);
					Theme.boldFont.drawText(g, text, textLeft, rowTop + Theme.boldFont.lineHeight);
				}
			}
		}
		
		Displayable canvas = Lightpilot.getCurrentCanvas();
		// Resets the clip to the whole canvas so the frame or rule can be drawn outside the list
		// area.
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight()); 
		if (compact) {
			g.setColor(Palette.palette[78]);
			g.drawRect(x - 1, top - 2, width + 2, height + 3);
		} else if (showBottomRule) {
			g.setColor(Palette.palette[34]);
			g.drawLine(x, top + height + 1, x + width, top + height + 1);
		}
	}

	protected long lastMoveTime = 0;

	/**
	 * Returns the x offset of the text at the current time, for continuous scrolling.
	 * @param width the width of the whole string, in pixels
	 * @param space the width available for the text
	 * @return the x offset, in pixels
	 */
	protected int getMarqueeOffset(int width, int space) {
		int mw = width - space;
		int time = (int) (System.currentTimeMillis() - lastMoveTime);
		// One marquee cycle is a 1500 ms pause, 30 ms per pixel of overflow, then 1500 ms held at
		// the end. E.g. 50 pixels of overflow gives a 4500 ms cycle with offset 20 at 2100 ms.
		time %= 1500 + mw * 30 + 1500;
		int off = time > 1500 ? Math.min((time - 1500) / 30, mw) : 0;
		
		// Cancelling first keeps a single pending repaint tick, rescheduled every 100 ms while the
		// marquee is painted.
		Lightpilot.appController.cancel(host, (short) 69);
		Lightpilot.appController.schedule(100, (short) 69, host);
		return off;
	}

	public int getKind() {
		Object obj = getSelected();
		// Anything that is not a ListItem, including no selection, gets the Widget default of 2.
		if (obj == null || !(obj instanceof ListItem)) {
			return 2;
		}
		return ((ListItem) obj).getMenuIconType();
	}
	
}
