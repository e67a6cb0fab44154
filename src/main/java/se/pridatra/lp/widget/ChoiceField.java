/*
 * A selectable field that shows one value and lets the user change it either through a drop-down
 * ListWidget overlay (compact fields) or through Lightpilot.showPopup (other fields). setOptions
 * fills the list and picks the current value; layoutList places the list on screen and installs it
 * as the host's overlay; onCommand or checkSelection copies the picked item back into value and
 * forwards the stored action code to the host. For STYLE_TIME the constructor builds a half-hour
 * list and preselects the slot nearest the current time, and onItemSelected turns typed times into
 * the format set by Settings.twelveHourClock. paint reads value, list and focus on every redraw.
 */
package se.pridatra.lp.widget;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.ui.FormScreen;
import se.pridatra.lp.ui.TextRenderer;
import se.pridatra.lp.ui.Theme;
import se.pridatra.lp.util.ScreenUtil;

public class ChoiceField extends Widget implements SelectionListener {

    /**
     * Holds either the selected list item object or a typed string. It starts as "" so paint and
     * getText have text before any selection.
     */
    protected Object value = "";
    public String label = null;
    public boolean showLabel = false;
    public String hint = null;
    public ListWidget list = null;
    /**
     * Command code passed to host.handleCommand when a list pick is committed in onCommand. Every
     * setOptions call replaces it.
     */
    private short actionCode = 1;
    /**
     * True gives the rounded-panel look and makes FIRE open the list overlay. False gives the
     * boxed look and makes FIRE open the showPopup editor.
     */
    protected boolean compact = false;
    protected int style = STYLE_PLAIN;
    public int labelColor = -1;
    public int hintColor = -1;
    
	/**
	 * The first three styles are single bit values and the rest are small ordinals. The
	 * constructor only tests style for equality with STYLE_MENU and STYLE_TIME.
	 */
	public static int STYLE_PLAIN = 1 << 20;
	
    public static int STYLE_BOXED = 1 << 21;
	
    public static int STYLE_SUNKEN = 1 << 19;
	
	public static int STYLE_TOGGLE = 2;
	
	public static int STYLE_LIST = 3;
	
	public static int STYLE_MENU = 4;
	public static int STYLE_TIME = 5;

    /**
     * This constructor always makes a compact field with the default STYLE_PLAIN and no list until
     * setOptions is called.
     */
    public ChoiceField(Theme host, String label, boolean showLabel) {
        super(host);
        this.label = label;
        this.compact = true;
        this.showLabel = showLabel;        
    }

    /**
     * Returns a PinField built from the same arguments. The plain ChoiceField line is reached only
     * when o is still null.
     */
    public static ChoiceField create(Theme host, String label, boolean showLabel, int style) {
    	ChoiceField o = null;
    	if (true)
    		o = new PinField(host, label, showLabel, style);
    	if (o == null)
    		o = new ChoiceField(host, label, showLabel, style);
    	return o;
    }
    
    /**
     * STYLE_MENU makes the field compact. STYLE_TIME makes it non-compact and fills its list with
     * times. Any other style gives a non-compact field with no list.
     */
    public ChoiceField(Theme host, String label, boolean showLabel, int style) {
        super(host);
        this.label = label;
        this.compact = false;
        this.showLabel = showLabel;
        this.style = style;
        if(style == STYLE_MENU) {
        	this.compact = true;
        }
        else
        if(style == STYLE_TIME) {
        	this.compact = false;
        	this.list = new ListWidget(host);
        	list.setListener(this);
			// closestDiff starts at Integer.MAX_VALUE so the first slot always becomes the initial
			// best.
			int i, minute, diff, closestDiff = Integer.MAX_VALUE, closestIndex = 0;
            // then starts as a copy of today's moment and only hour, AM/PM and minute are changed,
            // so each diff stays within one day. The largest possible value, 86,400,000 ms, fits
            // in an int.
            Calendar now = Calendar.getInstance(), then = Calendar.getInstance();
			Vector options = new Vector(48);
			// build half-hour options and preselect the one closest to now
        	if(!Settings.twelveHourClock) {
				for(i = 0; i < 24; ++i) {
					for(minute = 0; minute < 60; minute += 30) {
						options.addElement(
						formatTwoDigits(i) + ":" + formatTwoDigits(minute));
	            		// Worked example at 14:40: slot 14:30 gives 600,000 ms and slot 15:00
	            		// gives 1,200,000 ms, so 14:30 wins. On a tie the strict < keeps the
	            		// earlier slot.
	            		then.set(Calendar.HOUR_OF_DAY, i);
	            		then.set(Calendar.MINUTE, minute);
	            		diff = Math.abs((int)(
	            			then.getTime().getTime() - now.getTime().getTime()
	            		));
	            		if(diff < closestDiff) {
	            			closestIndex = options.size() - 1;
	            			closestDiff = diff;
	            		}
					}
				}
        	}
        	else {
				// The 12-hour list runs 12:00AM, 12:30AM, 01:00AM … 11:30AM, then 12:00PM …
				// 11:30PM. Calendar.HOUR 0 means the twelve o'clock hour, which is why the "12:"
				// entries set 0.
				for(minute = 0; minute < 60; minute += 30) {
					options.addElement(
					"12:" + formatTwoDigits(minute) + "AM");
            		then.set(Calendar.HOUR, 0);
            		then.set(Calendar.AM_PM, Calendar.AM);
            		then.set(Calendar.MINUTE, minute);
            		diff = Math.abs((int)(
            			then.getTime().getTime() - now.getTime().getTime()
            		));
            		if(diff < closestDiff) {
            			closestIndex = options.size() - 1;
            			closestDiff = diff;
            		}
				}
				for(i = 1; i < 12; ++i) {
					for(minute = 0; minute < 60; minute += 30) {
						options.addElement(
						formatTwoDigits(i) + ":" + formatTwoDigits(minute) + "AM");
	            		then.set(Calendar.HOUR, i);
	            		then.set(Calendar.AM_PM, Calendar.AM);
	            		then.set(Calendar.MINUTE, minute);
	            		diff = Math.abs((int)(
	            			then.getTime().getTime() - now.getTime().getTime()
	            		));
	            		if(diff < closestDiff) {
	            			closestIndex = options.size() - 1;
	            			closestDiff = diff;
	            		}
					}
				}
				for(minute = 0; minute < 60; minute += 30) {
					options.addElement(
					"12:" + formatTwoDigits(minute) + "PM");
            		then.set(Calendar.HOUR, 0);
            		then.set(Calendar.AM_PM, Calendar.PM);
            		then.set(Calendar.MINUTE, minute);
            		diff = Math.abs((int)(
            			then.getTime().getTime() - now.getTime().getTime()
            		));
            		if(diff < closestDiff) {
            			closestIndex = options.size() - 1;
            			closestDiff = diff;
            		}
				}
				for(i = 1; i < 12; ++i) {
					for(minute = 0; minute < 60; minute += 30) {
						options.addElement(
						formatTwoDigits(i) + ":" + formatTwoDigits(minute) + "PM");
	            		then.set(Calendar.HOUR, i);
	            		then.set(Calendar.AM_PM, Calendar.PM);
	            		then.set(Calendar.MINUTE, minute);
	            		diff = Math.abs((int)(
	            			then.getTime().getTime() - now.getTime().getTime()
	            		));
	            		if(diff < closestDiff) {
	            			closestIndex = options.size() - 1;
	            			closestDiff = diff;
	            		}
					}
				}
        	}
			// With sel 0, setOptions first sets value to the first slot. selectIndex then replaces
			// it with the nearest slot.
			setOptions(options, 0, (short) 1);
			selectIndex(closestIndex);
        }
    }

    /**
     * Adds a leading zero below ten: 7 gives "07", 30 gives "30", and 125 gives "125".
     */
    public static String formatTwoDigits(int i) {
    	if(i < 10) {
	    	return new StringBuffer().append("0").
	    		append(i).append("").toString();
    	}
    	else {
	    	return new StringBuffer().
	    		append(i).append("").toString();
    	}    	    		
    }	    
    
    /**
     * Creates the list on first use and registers this field as its listener. Any sel other than
     * -1 also copies that item into value. With -1, value keeps whatever it held before.
     */
    public void setOptions(Vector options, int sel, short actionCode) {
        if (this.list == null) {
            this.list = new ListWidget(this.host);
            this.list.setListener(this);
        }
        this.actionCode = actionCode;
        this.list.setItems(options);
        if (sel != -1) {
            this.list.setSelectedIndex(sel);
            this.value = this.list.getSelected();
        }
        else {
            // force selection to 0
            this.list.setSelectedIndex(0);
        }
    }

    public void setOptions(Vector options, int sel, short actionCode, boolean typeToSearch) {
        this.setOptions(options, sel, actionCode);
        this.list.typeToSearch = typeToSearch;
    }

    /**
     * topIndex goes to setGapIndex, and searchStart is stored on the list next to the
     * type-to-search flag.
     */
    public void setOptions(Vector options, int topIndex, int sel, short actionCode, boolean typeToSearch, int searchStart) {
        this.setOptions(options, sel, actionCode);
        this.list.setGapIndex(topIndex);
        this.list.typeToSearch = typeToSearch;
        this.list.searchStart = searchStart;
    }
    
    /**
     * Reads the item before moving the selection. value becomes that exact item object, not its
     * text.
     */
    public void selectIndex(int defaultValue) {
    	Object value = null;
    	value = this.list.getItem(defaultValue);        	
    	this.list.setSelectedIndex(defaultValue);
        this.value = value;
    }
    
    /**
     * Draws the background for the current mode first. It then draws the value text clipped to the
     * field, and finally the optional label above the field and hint below it.
     */
    public void paint(Graphics g, int x, int y) {
        int x1, y1, w1, h1, i;
        String s = null;
        boolean isFocused = this.focused && host.isActive();

        int clipWidth = this.width - 2;
        h1 = this.height;

        boolean noSel = this.compact && (this.list == null || this.list.getCount() <= 1);
        boolean drawSelection = isFocused;
        // With Theme.selectionOnly the hint is drawn even without focus, and a disabled field
        // never gets the focused look.
        if(Theme.selectionOnly) {
        	drawSelection = true;
        	if(!this.enabled) {
        		isFocused = false;
        	}
        }
        
        if (this.compact) {
        	if(isFocused) {
                ScreenUtil.drawCornerPanel(g, x - 1, y - 1,
                	this.width + 2, this.height + 2, (this.height + 2) / 2, 2,
                		107, 104, 105, "/selectedChoiceCorner.png");
                g.setColor(se.pridatra.lp.Palette.palette[106]);
        	}
        	else {
	            ScreenUtil.drawCornerPanel(g, x, y, this.width, this.height,
			this.height / 2, 1, 103, 100, 101, "/normalChoiceCorner.png");
	            g.setColor(se.pridatra.lp.Palette.palette[102]);
	        }
        }
        else {
            int cgradient = 91, cborder = 87, ctext = 88;
        	if(isFocused) {
	            cgradient = 95;
	            cborder = 93;
	            ctext = 94;
        	}

            if (noSel) {
            	// flat field
                g.setColor(0x00cccccc);
                g.fillRect(x + 1, y + 1, this.width - 2, this.height - 2);
            }
            else {
            	// boxed field
                i = this.height / 4;
                ScreenUtil.drawSideGradientBox(g, x, y, this.width, this.height, i,
                        cgradient, cborder);
            }
            if(isFocused) {
                g.setColor(se.pridatra.lp.Palette.palette[96]);
                g.drawRect(x, y, this.width - 1, this.height - 1);
                g.drawRect(x - 1, y - 1, this.width + 1, this.height + 1);
            }
            else {
                int c = se.pridatra.lp.Palette.palette[92];
                if (c != -1) {
                    g.setColor(c);
                    g.drawRect(x, y, this.width - 1, this.height - 1);
                }
            }
            g.setColor(se.pridatra.lp.Palette.palette[ctext]);
        }

        // Text starts padding plus one pixel in from x and loses padding on both sides. With width
        // 120 and padding 4, x1 is x+5 and w1 is 111.
        i = this.getPadding();
        x1 = x + i + 1;
        w1 = this.width - i * 2 - 1;
        y1 = y + 2 + (this.height - Theme.plainFont.lineHeight) / 2;
        s = this.value == null ? null : this.value.toString();
        Image img = null;

        // Clipping keeps long text inside the field. The clip is widened to the whole canvas
        // afterwards so the label above and the hint below can still be drawn.
        g.setClip(x, y, clipWidth, h1);

        if(s == null)
        	s = "";

        // The down arrow is drawn when there is a real choice (more than one item) or for
        // STYLE_MENU. The text width shrinks by the arrow width plus 2.
        if(((this.list != null) && (this.list.getCount() > 1)) || (this.style == STYLE_MENU)) {
        	img = ScreenUtil.getImage("/arrowDown.png");
        	g.drawImage(img, x + this.width - i, y + this.height / 2,
        		Graphics.TOP | Graphics.RIGHT);
        	w1 -= img.getWidth() + 2;
        }

        TextRenderer tr = null;
        // In compact mode these two exact entries are drawn in the bold font; all other text uses
        // the plain font.
        if(this.compact && (s.equals("<Tous>") || s.equals("<Aucun>"))) {
        	tr = Theme.boldFont;
        }
        else {
        	tr = Theme.plainFont;
        }
        tr.drawText(g, tr.truncateText(s, w1), x1, y1);
        
        Displayable dg = Lightpilot.getCurrentCanvas();
        g.setClip(0, 0, dg.getWidth(), dg.getHeight());

        // The label sits one bold line above the field, right-aligned to the field's right edge.
        if(this.showLabel) {
            g.setColor((this.labelColor != -1) ? this.labelColor :
            	se.pridatra.lp.Palette.palette[89]);
            int ly = y - Theme.boldFont.lineHeight;
            Theme.boldFont.drawText(g, this.label, x + this.width -
            	Theme.boldFont.textWidth(this.label), ly);
        }

        // The hint goes 2 pixels below the field in the small font, but only when drawSelection is
        // true.
        if(this.hint != null && drawSelection) {
            g.setColor((this.hintColor != -1) ? this.hintColor :
            	se.pridatra.lp.Palette.palette[90]);
            Theme.smallFont.drawText(g, this.hint, x, 2 + y + this.height);
        }

    }

    protected int getPadding() {
       return 4;
    }
    
    public void setValue(Object value) {
        this.value = value;
    }

    public void setValue(String value) {
        this.value = value;
    }
    
     /**
      * Splits on any of the delimiter characters and drops empty pieces. With ":." as delimiters,
      * "7.30" gives ["7","30"] and "::5" gives ["5"].
      */
     private static Vector split(String splitText, String delimiterChars) {
		String word = "";
		Vector v = new Vector();
		boolean keepChar;
		for (int y = 0; y < splitText.length();++y){
			keepChar = true;
			for (int i = 0; i < delimiterChars.length(); ++i) {
	            if (splitText.charAt(y) == delimiterChars.charAt(i)) {
	                if (word.length() > 0) {
	                    v.addElement(word);
	                }
	                word = "";
	            	keepChar = false;
	            }
	        }
	        if (keepChar) {
	            word = word + splitText.charAt(y);
	        }
		}
		if(word.length() > 0) {
			v.addElement(word);	
		}
        return v;
    }
    
    /**
     * For styles other than STYLE_TIME the text is stored as-is. For STYLE_TIME, invalid input
     * selects item 0 and returns early, skipping the assignment and repaint below.
     */
    public void onItemSelected(short actionId, String currentValue) {
    	if(this.getStyle() == STYLE_TIME) {
    		boolean am = false, pm = false; 
    		currentValue = currentValue.trim().toLowerCase();
			// Input is trimmed and lowercased first, so " 7:5PM " becomes "7:5" with pm set.
			if(currentValue.endsWith("am")) {
    			am = true;
    			currentValue = currentValue.substring(0, currentValue.length() - 2);
    		}
    		else {
	    		if(currentValue.endsWith("pm")) {
	    			pm = true;
	    			currentValue = currentValue.substring(0, currentValue.length() - 2);
	    		}
	    	}
	    	Vector v = split(currentValue, ":.");
	    	// Exactly one separator is accepted: "7" or "7:30:00" selects the first option
	    	// instead.
	    	if(v.size() == 2) {
	    		try {
		    		int h = Integer.parseInt((String)v.elementAt(0));
		    		int m = Integer.parseInt((String)v.elementAt(1));
	    			// With no suffix the hour must be 0–23. Under a 12-hour setting, 13:05 becomes
	    			// "01:05PM", 0:15 becomes "12:15AM" and 12:00 becomes "12:00PM".
	    			if((am == false) && (pm == false)) {
			    		if((h > 23) || (m > 59)) {
			    			this.selectIndex(0);
			    			return;
			    		}
			    		else {
			        		if(!Settings.twelveHourClock) {
			    				currentValue = formatTwoDigits(h) + ":" + formatTwoDigits(m);
			    			}
			    			else {
					    		if(h == 0) {
					    			currentValue = "12:" + formatTwoDigits(m) + "AM";
					    		}
					    		else if(h < 12) {
					    			currentValue = formatTwoDigits(h) + ":" + formatTwoDigits(m) + "AM";
					    		}
					    		else {
					    			currentValue = formatTwoDigits(h == 12 ? h : h - 12) + ":" + formatTwoDigits(m) + "PM";
					    		}	    		
			    			}
			    		}
	        		}	
	    			else {
			    		// With a suffix the hour must be 1–12. Under a 24-hour setting, "12:30am"
			    		// becomes "00:30" and "7:5pm" becomes "19:05".
			    		if((h < 1) || (h > 12) || (m > 59)) {
			    			this.selectIndex(0);
			    			return;
			    		}
			    		else {
			        		if(!Settings.twelveHourClock) {
			    				if(am && (h == 12)) {
			    					h = 0;
				        		}
				        		else if(pm && (h != 12)) {
				        			h += 12;
				        		}

				        		currentValue = formatTwoDigits(h) + ":" + formatTwoDigits(m);
			    			}
			    			else {
				    			currentValue = formatTwoDigits(h) + ":" + formatTwoDigits(m);
				    			if(am) {
			    					currentValue = currentValue + "AM";
			    				}
			    				else if(pm) {
			    					currentValue = currentValue + "PM";
			    				}
			    			}
			    		}
	    			}    		
	    		}
	    		catch(Exception e) {
	    			this.selectIndex(0);
	    			return;
	    		}
	    	}
	    	else {
	    		this.selectIndex(0);
	    		return;
	    	}
    	}
    	// value becomes the normalized string, not a list item object.
    	this.value = currentValue;
        this.host.repaint(false);
    }

    public int getStyle() {
        return this.style;
    }

    public Object getValue() {
        return this.value;
    }

    public String getText() {
        return this.value.toString();
    }
    
    /**
     * Returns 0 when no list exists yet.
     */
    public int getSelectedIndex() {
        return (this.list != null) ? this.list.getSelectedIndex() : 0;
    }

    protected void layoutPopup() {
    	layoutList();
    }
    
    /**
     * Sizes and places the list popup, syncs its selection with value, and makes it the host's
     * overlay so it is drawn and gets keys.
     */
    protected void layoutList() {
        Theme ms = Lightpilot.currentScreen;
        int sw = ms.width, sh = ms.height - ms.bottomOffset,
        	tl = this.left, tt = this.top - this.host.scrollOffset,
        	tw = this.width, th = this.list.getPreferredHeight(),
        	gap = 2, ty = 26;
        boolean tf = false;
        
        if(this.host instanceof FormScreen) {
	        FormScreen form = (FormScreen )this.host;
	        tl += form.x; tt += form.y;
        }
        // If the list does not fit below the field top, it either fills the screen from ty down
        // and is flagged tf, or is moved up to end gap pixels above the bottom. Example: sh 300,
        // th 200, field top 150 gives 200>150 but 200≤270, so tt=98.
        if(th > sh - (this.top - this.host.scrollOffset)) {
            if(th > (sh - ty - gap * 2)) {
                tt = ty + gap;
                th = sh - ty - gap * 2;
                tf = true;
            }
            else
            	tt = (sh - th - gap);
        }
        // A list wider than the field grows to its preferred width. If that overflows the right
        // edge it is right-aligned, and if it is wider than the screen it takes the full width
        // from x=0.
        int tww = this.list.getPreferredWidth(tf);
        if(tww > tw) {
        	if(tww > sw - this.left) {
        		if(tww > sw) {
        			tl = 0; tw = sw;
        		}
        		else {
        			tw = tww; tl = sw - tww;
        		}
        	}
        	else
        		tw = tww;
        }
        
        this.list.setBounds(tl, tt, tw, th);
        // Selects the item matching value. If nothing matches, the selection index becomes -1 and
        // falls back to the first item.
        if(this.value != null) {
        	this.list.setSelected(this.value);
        }
        else {
            this.list.setSelectedIndex(this.list.getSelectedIndex());
        }
        if(this.list.getSelectedIndex() == -1)
        	this.list.setSelectedIndex(0);
		this.host.overlay = this.list;
		this.host.repaint(false);        
    }
        
    /**
     * Returns true when the key was used, so the caller can stop passing it on.
     */
    public boolean handleKey(int keyCode, boolean longPress) {
        String c1 = ScreenUtil.digitMarker(keyCode);
        if(keyCode == Canvas.FIRE) {
            // A compact field opens the list only when it has more than one item, but also opens
            // when no list exists yet.
            if(this.compact) {
                if(this.list != null) {
                    if(this.list.getCount() > 1) {
                    	layoutPopup();
                    }
                }
                else
                    layoutPopup();
            }
            else {
                ScreenUtil.noOp();
				Lightpilot.showPopup(this, (short) 0, this.label, this.style,
				    160, "OK", null, this.getText());
            }
            return true;
        }
        // RIGHT is an extra way to open the list on a non-compact field that has a choice.
        if((keyCode == Canvas.RIGHT) && (this.list != null) && (this.list.getCount() > 1) && !this.compact) {
        	layoutPopup();
        	return true;
        }
        // c1 is the string ScreenUtil.digitMarker gives for the key. When it is non-null, the
        // editor popup opens with that string appended to the current text, after any open overlay
        // is closed.
        if(!this.compact && (c1 != null)) {
        	this.host.overlay = null;
        	Lightpilot.showPopup(this, (short) 0, this.label,
                this.style, 160, "OK", null, this.getText() + c1);
        	return true;
        }
        // This specific key code empties a non-compact field.
        if (keyCode == 268435206 && !this.compact) {
        	this.setValue("");
        	this.host.repaint(false);
        	return true;
        }
        return false;
    }
    
    /**
     * Action 1 commits the highlighted list item. It then closes the overlay and hands the stored
     * actionCode to the host; other ids are ignored.
     */
    public void onCommand(short actionId) {
        if (actionId == 1) {
            this.setValue(this.list.getSelected());
            this.host.overlay = null;
            this.host.repaint(false);
            ScreenUtil.drawEmptyCanvas(Lightpilot.getCurrentCanvas());
            this.host.handleCommand(this.actionCode);            
        }
    }
    
    /**
     * Commits the pick only while this field's list is the visible overlay, and reports whether it
     * did.
     */
    public boolean checkSelection() {
       if (this.list != null && this.host.overlay == this.list) {
            this.onCommand((short) 1);
            return true;
        }
        return false;
    }
    
    /**
     * A compact field is hidden unless it has at least two items or is STYLE_MENU; a non-compact
     * field follows the visible flag alone.
     */
    public boolean getVisible() {
       return this.visible &&
            (!this.compact || (this.list != null && this.list.getCount() >= 2) || 
            	(this.style == STYLE_MENU));
    }
    
    public boolean isCompact() {
       return this.compact;
    }
    
    /**
     * Label line height plus 10, or just 10 without a label.
     */
    public int getMinWidth() {
        return ((this.showLabel ? Theme.boldFont.lineHeight : 0) + 10);
    }
    
    public int getMinHeight() {
        return ((this.hint != null ? Theme.smallFont.lineHeight : 0) + 10);
    }
    
    /**
     * Returns 2 when the list offers more than one item, and 0 when there is no list or at most
     * one item.
     */
    public int getKind() {
        if(this.list != null) {
            if(this.list.getCount() > 1) {
            	return 2;
            }
            else {
            	return 0;
            }
        }
        else {
        	return 0;
        }
    }

}
