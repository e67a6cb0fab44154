/*
 * Renders the app's forms, dialogs, title bar and softkey bar on a MIDP GameCanvas, and routes
 * device keys and menu commands to them. The constructor starts a maximum-priority thread running
 * run(). That thread sleeps on wakeLock until requestRepaintMode moves state away from idle, then
 * calls paintLayer for the previous form (during a slide) and the current form, and flushes the
 * canvas with repaint/serviceRepaints. Callers that pass wait=true block on paintLock until a
 * paint cycle ends. Screens, dialogs, slide direction and pending key codes are shared through
 * static fields of Lightpilot; key presses are handed to the main thread under the
 * Lightpilot.instance monitor.
 */
package se.pridatra.lp.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.CommandSink;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Box;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.ListWidget;
import se.pridatra.lp.widget.Widget;

public class PaintCanvas extends GameCanvas implements CommandSink, CommandListener, Runnable {
    /**
     * When true, the constructor switches the canvas to full-screen mode and the title bar logo is
     * indented by ScreenUtil.getMaxPadding().
     */
    public boolean fullScreen= false;
    /**
     * Pixels reserved at the bottom edge: subtracted from the height given to forms and filled
     * with palette colour 233 on full paints.
     */
    public int bottomInset = 0;

    /**
     * Transition window in milliseconds, set 200 ms apart by requestRepaintMode; paintLayer
     * derives slide progress from where the current time falls inside it.
     */
    private static long animStart = 0;
    private static long animEnd = 0;
    /**
     * While true, run() skips waiting on wakeLock, so transition frames are painted back to back.
     */
    private static boolean animating = false;

    //states
    private int state = 0; // 0 = idle, 1 = painting, 2 = full repaint asap, 3/4 = request repaint
    /**
     * Set after every paintLayer call, including calls that returned early or failed.
     */
    public static long lastPaintTime = 0L;
    /**
     * The paint thread waits on this monitor for at most 3 s; requesters notify it after changing
     * state.
     */
    private Object wakeLock = new Object();
    /**
     * The paint thread notifies this monitor at the end of each cycle; requestRepaintMode waits on
     * it for at most 700 ms when asked to wait.
     */
    private Object paintLock = new Object();

    /**
     * Off-screen image for the sidebar softkeys, drawn unrotated and then blitted rotated;
     * reallocated only when the bar size changes.
     */
    private Image buffer = null;

    /**
     * Touch hit boxes rebuilt by paintSoftKeys on each full paint; a box is null when its key has
     * no label or icon, or when the form has no softkey bar.
     */
    public Box leftKeyArea = null;
    public Box rightKeyArea = null;
    private Box centerKeyArea = null;
    /**
     * Region returned by drawCamBar; reset on every full paint, so it is null whenever the camera
     * bar was not drawn.
     */
    public Box menuBarArea = null;

    private boolean pendingFlag = false;

    /**
     * super(false) keeps key events flowing to keyPressed/keyReleased. The command labels added
     * here are matched by their exact text in commandAction, so a label change must be made in
     * both places.
     */
    public PaintCanvas(boolean fullScreen) {
        super(false);
        this.fullScreen = fullScreen;
        setCommandListener(this);
        addCommand(SearchCommand.createCommand("Affichage en mode jour/nuit", (short) 92, 1, Command.SCREEN));
        addCommand(SearchCommand.createCommand("Passer un appel", (short) 93, 1, Command.SCREEN));
        addCommand(SearchCommand.createCommand("Information GPS", (short) 30, 1, Command.SCREEN));
        if (fullScreen) {
            setFullScreenMode(true);
        }

        //thread
        Thread thread = new Thread(this);
        // Priority 10 is Thread.MAX_PRIORITY; the thread loops forever from here.
        thread.setPriority(10);
        thread.start();
    }

    /**
     * Gives the current form the new width and the height less bottomInset. A non-floating dialog
     * is dismissed because it was laid out for the old size. The form is then reactivated; any
     * error is logged rather than thrown back to the platform.
     */
    public void sizeChanged(int w, int h) {
        try {

            BaseForm s = Lightpilot.currentScreen;
            if (s!=null) {
                s.setBounds(w, h- bottomInset);
                FormScreen d = Lightpilot.activeDialog;
                if (d!=null && !d.isFloating()) {
                    Lightpilot.dismissDialog();
                }
                s.activate(false);
            }

        } catch (Throwable e) {
            Lightpilot.logError("sizeChanged", e);
        }
    }

    /**
     * Maps forceFull to state 3 and otherwise to state 2; paintLayer turns both into a full paint,
     * so they differ only in how requestRepaintMode treats already pending requests.
     */
    public void requestRepaint(boolean forceFull, boolean wait) {
        requestRepaintMode(forceFull ? 3 : 2, wait, false);
    }

    /**
     * Raises state by priority, where 2 outranks 3 and 3 outranks 4. A request is dropped when an
     * equal or stronger one is pending; for example, with 4 pending, a 3 request replaces it. If
     * the thread is painting (state 1), the new value keeps run() from resetting to idle, so
     * another cycle follows.
     */
    public void requestRepaintMode(int desiredState, boolean wait, boolean animation) {

        // Every call overwrites animating, so a non-animated request ends the flag for an
        // animation in progress until paintLayer recomputes it from the time window.
        boolean animate = (animation && ((Settings.animateTransitions)));

        animating = animate;
        if (animate) {
            animStart = System.currentTimeMillis();
            animEnd = animStart + 200;
        }

        if (desiredState==4) {
            if (state==2 || state==3 || state==4) return; //already pending

            //at minimum part paint in background
            if (state==0 || state==1) state = 4;
        } else if (desiredState==3) {
            if (state==2 || state==3) return; //already pending

            //at minimum full paint in background
            if (state==0 || state==1 || state==4) state = 3;
        } else {
            if (state==2) return; //already pending

            //full
            state = 2;
        }

        //notify paint thread
        synchronized (wakeLock) {
            // Notified after state is set; if the thread is mid-paint the notify is lost, but the
            // changed state still triggers the next cycle.
            wakeLock.notify();
        }

        // The state check is repeated inside the lock so no wait starts after the cycle already
        // ended. Any cycle-end notify or the 700 ms timeout releases the caller, and interruptions
        // are ignored.
        if (wait) {
            if (state!=0) { //not already done
                //wait for paint to complete (synch flipping of forms)
                synchronized (paintLock) {
                    try {
                        if (state!=0) paintLock.wait(700);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * True only for forms taller than they are wide, e.g. 240x320 gives true.
     */
    public static boolean isScrollable(BaseForm s) {
        return s.height > s.width;
    }

    /**
     * Because the wait times out after 3 s, an idle loop still paints every 3 s; state 0 then
     * reaches paintLayer, which treats it as a full paint.
     */
    public void run() {
        while (true) {

            if (!animating && state == 0) { //if animating immediate repaint

                //wait for something to paint
                synchronized(wakeLock) {
                    try {
                        if (state == 0) wakeLock.wait(3000);
                    } catch (java.lang.Exception e) {
                    }
                }
            }

            //paint
            int requestedState = state;
            // The snapshot taken on the line above is the requested mode; state 1 marks painting,
            // so requests that arrive now overwrite it and are not lost.
            state = 1;

            //evict stale image from memory?
            ScreenUtil.evictStaleImages();

            // The previous form is painted first as the under layer so the current one slides over
            // it; paintLayer skips it when no slide is active.
            if (Lightpilot.previousScreen != null) {
                paintLayer(getGraphics(), requestedState, Lightpilot.previousScreen, true);
            }
            paintLayer(getGraphics(), requestedState, Lightpilot.currentScreen, false);

            if (!animating) {
                // Once the transition has ended the slide direction is cleared, so later paints
                // use no horizontal offset.
                Lightpilot.slideDirection = -1; // disable
            }

            //update screen
            repaint();
            // Blocks until the canvas has been flushed to the display before the cycle is reported
            // done.
            serviceRepaints();

            //ok, back to idle?
            if (state == 1) state = 0;

            //notify any ongoing flips
            synchronized (paintLock) {
                // Wakes one caller blocked in requestRepaintMode with wait=true.
                paintLock.notify();
            }
        }
    }

    /**
     * Paints one form with its overlay and any dialog, plus the title bar and softkeys on full
     * paints. `under` marks the previous form in a slide. An OutOfMemoryError is logged and also
     * passed to Lightpilot.handleEvent with code 2000; other errors are only logged.
     */
    private void paintLayer(Graphics g, int requestedState, BaseForm s, boolean under) {
        // sanity
        try {
            // Returns without painting; lastPaintTime is still updated after the try block.
            if (Lightpilot.instance==null) return;

            //screenNumber
            boolean nightColours = s.screenNumber==4 && Settings.nightColours;

            //level by navigation
            int level = s.contentTop;

            //paint size
            int height = getHeight();

            // Usable height handed to forms; the bottomInset strip below it is painted separately.
            int usefullH = height - bottomInset;

            int width = getWidth();

            //scroll/animation
            int scrollX = 0;
            int scrollY = 0;

            long now = System.currentTimeMillis();

            // Stays -1 outside a transition; paintPopup passes it to positionWindow.
            float p = -1;

            // Only two modes remain: 2, a full paint, and 4, which repaints the overlay,
            // background hook and dialog without the form, title bar or softkeys.
            if (requestedState==0 || requestedState==1 || requestedState==3) requestedState = 2;

            if (now < animEnd && now >= animStart) {
                // Fraction of the window elapsed: with animStart 1000, animEnd 1200 and now 1050,
                // p is 0.25.
                p = (float)(now-animStart) / (float)(animEnd-animStart);

                animating = true;
            } else {
                animating = false;
            }

            // Directions above 4 are reduced into 1..4 by subtracting 4, e.g. 7 becomes 3. Only 1
            // and 3 produce a horizontal offset; other values paint at offset 0.
            if (Lightpilot.slideDirection != -1 && now >= animStart && now < animEnd) {
                while (Lightpilot.slideDirection > 4) Lightpilot.slideDirection -= 4;

                //slide offset depends on the navigation direction
                switch (Lightpilot.slideDirection) {
                    case 1:
                        // The current form enters from the right and the under form leaves to the
                        // left: with width 240 and p 0.25, the current form is at 180 and the
                        // under form at -60.
                        scrollX = (int)(width * (1.0f - p));
                        if (under) scrollX -= width;
                        break;
                    case 3:
                        // The mirror of case 1: with width 240 and p 0.25, the current form is at
                        // -180 and the under form at 60.
                        scrollX = (int)(width * p) - width;
                        if (under) scrollX += width;
                        break;
                }
            } else if (under) {
                // Without an active slide the under form would be hidden by the current form
                // anyway, so it is not painted.
                return;
            }

            //ensure bounds
            s.setBounds(width, usefullH);

            if (requestedState==2) {
                if (bottomInset>0) {
                    g.setColor(Palette.palette[233]);
                    g.fillRect(0, height - bottomInset, width, bottomInset);
                }

                // Only the form body and header are shifted by the slide offset; the translation
                // is undone before the title bar so the bars stay fixed.
                g.translate(scrollX, scrollY);

                s.paintBackground(g);

                s.paint(g);

                //header
                if (level > 26 && s.screenNumber!=4) {
                    // The header is drawn only when content starts below y 26, and never on screen
                    // number 4.
                    s.paintHeader(g, Palette.palette[212], Palette.palette[213], Palette.palette[214], null);
                }

                //top bar
                g.translate(-scrollX, -scrollY);

                Box menuRegion = null;
                if (s.screenNumber!=4) {
                    // Title bar and camera bar are skipped on screen number 4, which is also the
                    // only screen that can use night colours.
                    paintTitleBar(g, level, s, nightColours);

                    if (Lightpilot.gpsReceiver != null && level > 0) {
                        menuRegion = Lightpilot.gpsReceiver.position.drawCamBar(g, nightColours, s.getWidth(), 0, Lightpilot.navigator.cameraWarned, Lightpilot.navigator.cameraLabel, Settings.reportInterval != Long.MAX_VALUE, true);
                    }
                }

                menuBarArea = menuRegion;
            }

            //all states?
            if ((requestedState == 2) || (requestedState == 4)) {
                // The form overlay is repainted in both the full and the partial mode.
                Widget gl = s.overlay;
                if (gl != null) {
                    gl.paint(g, gl.left, gl.top);
                }

            }

            paintBackground(g);

            // The shade is tiled only on full paints, and never behind a NoShadeDialog.
            boolean shadeBackground = requestedState==2 && Lightpilot.activeDialog!=null && !(Lightpilot.activeDialog instanceof NoShadeDialog);
            paintPopup(g, under, p, shadeBackground);

            boolean paintSoftkeys = requestedState == 2;
            // Softkeys and their hit boxes are refreshed only on full paints, so partial paints
            // leave the previous key areas in place.
            if (paintSoftkeys) paintSoftKeys(g, s, usefullH, width);

            afterPaint();


        } catch (OutOfMemoryError e) {
            Lightpilot.logErrorFlagged("paint", e, true);

            Lightpilot.handleEvent(2000, null);

        } catch (Throwable e) {
            Lightpilot.logErrorFlagged("paint", e, true);
        }

        //sync time
        lastPaintTime = System.currentTimeMillis();
    }

    /**
     * Draws nothing when content starts at or above y 0. The bar spans from defaultLevel to y 26
     * in two gradient halves; for a height of 25, the top half is 12 and the bottom half 13. The
     * dividing line is drawn on the bar's last row.
     */
    private void paintTitleBar(Graphics g, int level, BaseForm s, boolean nightColours) {
        if (level <= 0) return;

        // ALL VARIANTS
        int titleBarHeight = 26-BaseForm.defaultLevel;
        int titleLineColor = Palette.palette[224];
        int half = titleBarHeight/2;
        ScreenUtil.drawGradientRect(g, 0, BaseForm.defaultLevel, s.width, half, 216, 217);
        ScreenUtil.drawGradientRect(g, 0, half+BaseForm.defaultLevel, s.width, titleBarHeight-half, 218, 219);

        int barIdent = 0;
        if (fullScreen) barIdent += ScreenUtil.getMaxPadding();

        // logo
        if (!nightColours) {
            // The logo is left out in night colours.
            g.drawImage(ScreenUtil.getImage("/barLogo.png"), barIdent, BaseForm.defaultLevel, 0);
        }


        g.setColor(titleLineColor);
        g.drawLine(0, titleBarHeight-1+BaseForm.defaultLevel, s.width, titleBarHeight-1+BaseForm.defaultLevel);

    }

    /**
     * Labels and icon type come from the active dialog when there is one, otherwise from the
     * current screen. A bottom bar is used when bottomOffset > 0, else a right sidebar when
     * sidebarWidth > 0. With neither, nothing is drawn and all three key areas become null. Hit
     * boxes split the bar into thirds.
     */
    private void paintSoftKeys(Graphics g, BaseForm s, int usefullH, int width) {
        Theme themeForSoftKeys = Lightpilot.activeDialog!=null ? Lightpilot.activeDialog : Lightpilot.currentScreen;


        TextRenderer fh = Theme.plainFont;
        int indent = 5;
        int iconType = themeForSoftKeys.menuIconType;


        String leftLabel = themeForSoftKeys.leftLabel;
        String cenLabel = themeForSoftKeys.centerLabel;
        String rightLabel = themeForSoftKeys.rightLabel;

        boolean leftRight = false;

        Box leftBox = null; //softkey x

        Box rightBox = null;
        Box cenBox = null;


        if (s.bottomOffset>0) {
            // soft keys along the bottom edge
            int skHeight = s.bottomOffset;
            int skTop = s.height - skHeight;
            ScreenUtil.drawVerticalGradientPanel(g, 0, skTop, width, skHeight, 231, 232, 233);


            int ty = s.height - fh.lineHeight;

            // Vertical text position within the bottom bar: with height 320, bottomOffset 30,
            // lineHeight 16 and indent 5, it is 320 + (-41)/2 = 300, since integer division
            // truncates toward zero.
            int txy = s.height + (indent-s.bottomOffset-fh.lineHeight)/2;

            // actual softkeys -------------------------------------------------------------
            int rightW = 0;
            if (leftLabel!=null) {

                // softKeyStyle chooses which single key (1 left, 2 right, 3 center) uses
                // drawTextAligned with palette entries 236/235; the rest use palette colour 234.
                if (Theme.softKeyStyle==1) {
                    fh.drawTextAligned(g, leftLabel, false, indent, txy, 236, 235);
                } else {
                    g.setColor(Palette.palette[234]);
                    fh.drawText(g, leftLabel, indent, txy);
                }
                leftBox = new Box(0, skTop, width/3, skHeight);
            }

            //right softkey
            if (rightLabel!=null) {
                rightW = fh.textWidth(rightLabel);

                if (Theme.softKeyStyle==2) {
                    fh.drawTextAligned(g, rightLabel, false,  s.width - (indent) - rightW, txy, 236, 235);
                } else {
                    g.setColor(Palette.palette[234]);
                    fh.drawText(g, rightLabel, s.width - (indent) - rightW, txy);
                }
                rightBox = new Box(width- width/3, skTop, width/3, skHeight);
            }

            //center softkey
            if (cenLabel!=null) {
                int cw = fh.textWidth(cenLabel);
                int cx = ((s.width - cw)/2);
                // Keeps a gap of three indents before the right label. With width 240, a 120-wide
                // center label and a 60-wide right label, cx 60 would end at 180 > 165, so it
                // moves to 240-(120+15+60) = 45.
                if (cx+cw > s.width-indent*3-rightW) cx = (s.width - (cw+indent*3 + rightW));

                if (Theme.softKeyStyle==3) {
                    fh.drawTextAligned(g, cenLabel, false,  cx, txy, 236, 235);
                } else {
                    g.setColor(Palette.palette[234]);
                    fh.drawText(g, cenLabel, cx, txy);
                }
                cenBox = new Box(width/3, skTop, width/3, skHeight);
            } else {
                // no default menu icon?
                if (iconType!=0 && skHeight>0) {
                    String ikon = "/menuIcon_select.png";
                    if (iconType==1) ikon = "/menuIcon_menu.png";

                    // paint centered middle of keyzone
                    g.drawImage(ScreenUtil.getImage(ikon), s.width/2, s.height-s.bottomOffset/2-s.getExtraOffset()/2, Graphics.HCENTER | Graphics.VCENTER);

                    // set it as clickbox
                    cenBox = new Box(width/3, skTop, width/3, skHeight);
                }
            }


            // Called after the bar so the theme's extras are drawn on top of it.
            themeForSoftKeys.paintExtras(g);


        } else if (s.sidebarWidth>0) {
            // soft keys in a vertical bar along the right edge, drawn rotated from a buffer

            int barWidth = usefullH;
            // The buffer is laid out as a horizontal bar, as wide as the usable height and as tall
            // as the sidebar, then rotated into place at the right edge.
            int barHeight = s.sidebarWidth;

            // Reuses the buffer across paints unless its size changed.
            if (buffer == null || buffer.getWidth() != barWidth || buffer.getHeight() != barHeight) {
                buffer = null;
                buffer = Image.createImage(barWidth, barHeight);
            }

            Graphics backG = buffer.getGraphics();

            ScreenUtil.drawVerticalGradientPanel(backG, 0, 0, barWidth, barHeight,  231, 232, 233);

            String left = leftLabel;
            String right = rightLabel;
            String center = cenLabel;
            int softKeyStyle = Theme.softKeyStyle;

            // Centers text vertically in the bar: with barHeight 30, indent 5 and lineHeight 16,
            // ty is 9.
            int ty = (barHeight + indent  -fh.lineHeight)/2; // center justify text +5
            int rightW = 0;

            if (left!=null) {
                if (softKeyStyle==1) {
                    fh.drawTextAligned(backG, left, false, indent, ty, 236, 235);
                } else {
                    backG.setColor(Palette.palette[234]);
                    fh.drawText(backG, left, indent, ty);
                }
                // TRANS_ROT270 turns the buffer's left end to the bottom of the screen, so the
                // left key's hit box is the bottom third and the right key's box is the top third.
                leftBox = new Box(width-barHeight, usefullH-usefullH/3,barHeight,usefullH/3);
            }

            //right softkey
            if (right!=null) {
                rightW = fh.textWidth(right);

                if (softKeyStyle==2) {
                    fh.drawTextAligned(backG, right, false, barWidth-indent-rightW, ty, 236, 235);
                } else {
                    backG.setColor(Palette.palette[234]);
                    fh.drawText(backG, right, barWidth-indent-rightW, ty);
                }
                rightBox = new Box(width-barHeight, 0,barHeight,usefullH/3);
            }

            //center softkey
            if (center!=null) {
                // Measures cenLabel, the same string as center, and clamps it against the right
                // label as in the bottom bar.
                int cw = fh.textWidth(cenLabel);
                int cx = ((barWidth - cw)/2);
                if (cx+cw > barWidth-indent*3-rightW) cx = (barWidth - (cw+indent*3 + rightW));

                if (softKeyStyle==3) {
                    fh.drawTextAligned(backG, center, false,  cx, ty, 236, 235);
                } else {
                    backG.setColor(Palette.palette[234]);
                    fh.drawText(backG, center, cx, ty);
                }
                cenBox = new Box(width-barHeight, usefullH/3,barHeight,usefullH/3);
            }


            //paint
            g.drawRegion(buffer, 0, 0, barWidth, barHeight, javax.microedition.lcdui.game.Sprite.TRANS_ROT270, s.width - s.sidebarWidth, 0, 0);

            // no default menu icon?
            if (iconType!=0 && center==null) {
                // The icon is drawn straight onto the screen after the rotated blit, so it is not
                // rotated.
                String ikon = "/menuIcon_select.png";
                if (iconType==1) ikon = "/menuIcon_menu.png";

                // paint centered middle of keyzone
                g.drawImage(ScreenUtil.getImage(ikon), width-s.sidebarWidth/2, usefullH/2, Graphics.HCENTER | Graphics.VCENTER);

                // set it as clickbox
                cenBox = new Box(width-barHeight, usefullH/3,barHeight,usefullH/3);
            }


            themeForSoftKeys.paintExtras(g);
        }


        if (leftRight) {
            // flip
            rightKeyArea = leftBox;
            leftKeyArea = rightBox;
        } else {
            rightKeyArea = rightBox;
            leftKeyArea = leftBox;
        }


        // Always replaced, so a stale center box does not survive a paint without a center key.
        centerKeyArea = cenBox;
    }

    /**
     * Does nothing here; paintLayer calls it after the overlays on every mode.
     */
    public void paintBackground(Graphics g) {

    }


    /**
     * Draws nothing for the under layer or when no dialog is active. The dialog is positioned with
     * the transition progress p (-1 when idle) before it is painted.
     */
    private void paintPopup(Graphics g, boolean under, float p, boolean shadeBackground) {
        FormScreen activePopup = Lightpilot.activeDialog;
        if (activePopup != null && !under) {

            //position
            activePopup.positionWindow(p);

            if (shadeBackground) {
                // paint shader
                Image shader = ScreenUtil.getImage("/popupShade.png");
                int cw = shader.getWidth();

                int sw = this.getWidth();
                int sh = this.getHeight();

                // Tiles the shade image over the whole canvas, stepping by the image width in both
                // directions; a 16-pixel image on a 240-wide canvas gives 15 columns.
                for (int ix=0;ix<sw;ix+=cw) {
                    for (int iy=0;iy<sh;iy+=cw) {
                        g.drawImage(shader, ix, iy, 0);
                    }
                }
            }

            //draw layer
            activePopup.paint(g);

            // The dialog's own overlay is painted last, above the dialog.
            Widget overlay = activePopup.overlay;
            if (overlay!=null) {
                overlay.paint(g, overlay.left, overlay.top);
            }
        }
    }

    /**
     * Does nothing; paintLayer calls it at the end of each layer.
     */
    private void afterPaint() {
    }



    /**
     * The three built-in commands are recognized by label. Any other command is cast to
     * SearchCommand and its actionCode routed through sendCode. Errors are caught so command
     * callbacks never throw.
     */
    public void commandAction(Command c, Displayable dp) {
        Lightpilot.markActivity();

        try {
            String label = c.getLabel();

            if (label.equals("Information GPS")) {
                Lightpilot.navigateTo(5, false);
            } else if (label.equals("Affichage en mode jour/nuit")) {
                Settings.toggleNightColours();
                // Requests a full repaint without waiting, so the new colours show on the next
                // cycle.
                requestRepaint(false, false);

            } else if (label.equals("Passer un appel")) {

                // Screen 0 is cast to MainMenuForm and used as the owner of the number-entry
                // popup.
                MainMenuForm s = (MainMenuForm) Lightpilot.getScreen(0);
                Lightpilot.showPopup(s, (short) 24, "Entrez le num\u00e9ro de t\u00e9l\u00e9phone", ChoiceField.STYLE_LIST, 20, "Appeler", null, "");


            } else {
                //send as standard command
                sendCode(((SearchCommand) c).actionCode);
            }
        } catch (OutOfMemoryError e) {
            Lightpilot.handleEvent(2000, null);
        } catch (Throwable e) {
            Lightpilot.logError("commandAction", e);
        }
    }


    /**
     * Four specific negative codes map to fixed internal constants, including KEY_LEFT and
     * KEY_RIGHT. Other negative codes become getGameAction results, and non-negative codes pass
     * through unchanged.
     */
    private int mapKeyCode(int keyCode) {

        int currentScreenId = Lightpilot.getCurrentScreenId();

        int KEY_LEFT  =  0x0FFFFF03;
        int KEY_RIGHT =  0x0FFFFF04;

        boolean disableDirectionalMapping = (Lightpilot.activeDialog != null && !(Lightpilot.activeDialog instanceof NoShadeDialog) && !(Lightpilot.activeDialog instanceof PopupMenu));

        switch (keyCode) {

            case -11: return 0x0FFFFF05;
            case -8: return 0x0FFFFF06;
            case -6: return KEY_LEFT;
            case -7: return KEY_RIGHT;

            default:

                if (keyCode<0) {
                    return getGameAction(keyCode);
                }

                return keyCode;
        }
    }

    /**
     * Handles the * key (42) locally in some cases, and otherwise passes the mapped code to the
     * main thread. The * key is taken locally outside screen 14, unless a non-compact ChoiceField
     * has focus or the current screen has an overlay. With no dialog, the popup menu opens and the
     * key is consumed. If a PopupMenu is already open, its call item is removed and the key still
     * goes on.
     */
    public void keyPressed(int keyCode) {
        try {
            // Focus is read from the active dialog when one is shown, else from the current
            // screen.
            Widget current = Lightpilot.activeDialog != null ? Lightpilot.activeDialog.getFocusedWidget() : Lightpilot.currentScreen.getFocusedWidget();
            Lightpilot.markActivity();


            // map keycode
            int mappedKey = mapKeyCode(keyCode);

            boolean keyHolding = (mappedKey==35 || mappedKey==0x0FFFFF09 || mappedKey==0x0FFFFF08);



            // intercept and handle *key - icons in list and textfields
            if (mappedKey==42) {
                if (Lightpilot.getCurrentScreenId()!=14) {
                    if (current==null || !(current instanceof ChoiceField) || ((ChoiceField)current).isCompact()) {
                        if (0 == 0 || current==null || !(current instanceof ListWidget) || !((ListWidget)current).typeToSearch) {

                            if (Lightpilot.currentScreen.overlay == null) {
                                if (Lightpilot.activeDialog == null) {
                                    PopupMenu pop = Lightpilot.currentScreen.getPopupMenu();
                                    Lightpilot.showDialog(pop);
                                    if (pop!=null) pop.removeCallItem();

                                    return;
                                } else if (Lightpilot.activeDialog instanceof PopupMenu) {
                                    PopupMenu pop = (PopupMenu)Lightpilot.activeDialog;

                                    pop.removeCallItem();
                                }
                            }
                        }
                    }
                }
            }


            // Stamped before the handoff, so the main thread sees the press time together with the
            // pending code.
            Lightpilot.lastTickTime = System.currentTimeMillis();
            // hand the key over to the main thread
            Lightpilot lp = Lightpilot.instance;
            // Holding the instance monitor is required to notify it, and makes the repeat-count
            // reset and pending code visible together.
            synchronized (lp) {
                Lightpilot.keyRepeatCount = 0;
                Lightpilot.pendingKeyCode = mappedKey;
                lp.notify();
                Thread.yield();
            }
        } catch (Throwable a) {
            Lightpilot.logError("keyPressed", a);
        }
    }

    /**
     * Acts only when the released key matches the pending one, so a release after another key was
     * pressed is ignored. Under the lock it clears the pending code and tick time, and records the
     * key as lastKeyCode if that differs. That newly recorded key gets handleKey(code, false) here
     * on the calling thread. Every matched release ends with keyUp, to the active dialog when
     * present, else to the current screen.
     */
    public void keyReleased(int keyCode) {
        try {
            Lightpilot lp = Lightpilot.instance;
            int lastKeyCode = -1;
            int mappedKeyCode = mapKeyCode(keyCode);
            boolean released = false;
            synchronized (lp) {
                if (Lightpilot.pendingKeyCode==mappedKeyCode) {

                    if (Lightpilot.lastKeyCode != Lightpilot.pendingKeyCode) {
                        lastKeyCode = mappedKeyCode;
                        Lightpilot.lastKeyCode = mappedKeyCode;
                    }
                    Lightpilot.pendingKeyCode = -1;
                    Lightpilot.lastTickTime = 0L;
                    released = true;
                }

            }

            // handled in caller thread
            if (lastKeyCode != -1) {

                Theme screen = Lightpilot.currentScreen;
                final Theme activePopup = Lightpilot.activeDialog;


                if (activePopup!=null) {
                    activePopup.handleKey(lastKeyCode, false);
                } else {
                    screen.handleKey(lastKeyCode, false);
                }
            }

            if (released) {

                Theme screen = Lightpilot.currentScreen;
                final Theme activePopup = Lightpilot.activeDialog;

                if (activePopup != null) {
                    activePopup.keyUp(mappedKeyCode);
                } else {
                    screen.keyUp(mappedKeyCode);
                }

            }
        } catch (Throwable a) {
            Lightpilot.logError("keyReleased", a);
        }
    }

    /**
     * Command 37 always goes to screen 0, even while a dialog is shown; other commands go to the
     * active dialog when there is one, else to the current screen.
     */
    public void sendCode(short cmd) {
        BaseForm screen = Lightpilot.currentScreen;

        if (cmd==37) {
            Lightpilot.getScreen(0).handleCommand((short) 37);
        } else if (Lightpilot.activeDialog!=null) {
            Lightpilot.activeDialog.handleCommand(cmd);
        } else {
            screen.handleCommand(cmd);
        }
    }




    /**
     * Only delegates to GameCanvas.
     */
    public void showNotify() {
        super.showNotify();
    }

    /**
     * Ignores its arguments; calling it has no effect on this canvas.
     */
    public void send(ServerRequest task, int cmd, int hndl, Object data) {
    }

    /**
     * Ignores its arguments, like send.
     */
    public void sendPacket(ServerRequest task, int cmd, Object data) {
    }

}
