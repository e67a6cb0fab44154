/*
 * Reports the outcome of a finished or stopped navigation: destination, route type, elapsed time,
 * distance, speeds and, for recorded trips, a trip report. start() copies these values from the
 * navigator and PositionTracker into static fields. It then opens either the route screen while
 * recording, or screen 17, the id this screen gives its base class. onEnter rebuilds the text
 * panel from those statics. Leaving with the fire key or the 0 key pops back, or jumps to screen 0
 * when start was called with finish true.
 */
package se.pridatra.lp.ui;

/**
 * Screen shown after navigation when destination is reached or dismissed.
 */
public class NavigationStatusScreen extends se.pridatra.lp.ui.BaseForm {
    // Info passed through static members
    private static boolean finishOnBack;
    /**
     * Written only by start(); instances read them when building the panel.
     */
    private static boolean arrived;
    private static se.pridatra.lp.util.Place destination;
    private static java.lang.String routeType;
    private static int distance;
    private static int duration;
    private static int maxSpeed;
    private static int avgSpeed;
    private se.pridatra.lp.widget.ScrollableContentField infoPanel = null;

    private boolean showSpeeds = true;
    private se.pridatra.lp.ui.TextRenderer labelFont = se.pridatra.lp.ui.Theme.plainFont;
    private se.pridatra.lp.widget.Button okButton = null;

    /**
     * Collects route and trip info and shows the next screen.
     *
     * @param finish true if back should go to screen 0 instead of the previous screen
     */
    public static void start(boolean arrived, boolean finish) {
        NavigationStatusScreen.arrived = arrived;
        finishOnBack = finish;
        se.pridatra.lp.route.Route route = se.pridatra.lp.Lightpilot.navigator.getRoute();
        destination = se.pridatra.lp.Lightpilot.navigator.getRoute().lastItem();
        avgSpeed = se.pridatra.lp.gps.PositionTracker.getAverageSpeed();
        maxSpeed = se.pridatra.lp.gps.PositionTracker.topSpeed;
        routeType = se.pridatra.lp.route.Route.modeName(route.mode);
        duration = se.pridatra.lp.gps.PositionTracker.getSecondsSinceStart();
        distance = route.remainingDistance;
        if (!arrived) {
            // Not arrived: subtract the navigator's offset along the route
            distance -= se.pridatra.lp.Lightpilot.navigator.getOffset();
        }
        // The recording flag is read before markStart runs, and that value picks the next screen.
        boolean wasRecording = se.pridatra.lp.Settings.recording;
        // markStart runs only when recording and Settings.dirty are both set.
        if (se.pridatra.lp.Settings.recording && se.pridatra.lp.Settings.dirty) {
            se.pridatra.lp.gps.PositionTracker.markStart();
        }

        if (wasRecording) {
            // Pass destination to route screen and open it
            ((se.pridatra.lp.ui.RouteScreen) se.pridatra.lp.Lightpilot.getScreen(21)).setDestination(destination.getName());
            se.pridatra.lp.ui.RouteScreen.show(true, false);
        } else {
            // The second argument is true only when navigation was stopped rather than completed.
            if (arrived) {
                se.pridatra.lp.Lightpilot.navigateTo(17, false);
            } else {
                se.pridatra.lp.Lightpilot.navigateTo(17, true);
            }
        }
    }

    /**
     * Uses id 17, the id start() navigates to; no soft keys are shown, and one scrolling info
     * panel holds all the text.
     */
    public NavigationStatusScreen(se.pridatra.lp.ui.PaintCanvas canvas) {
        super(canvas, 2, 17);
        showSoftKeys = false;
        infoPanel = new se.pridatra.lp.widget.ScrollableContentField(this);
        addWidget(infoPanel);
        // The two different constants never compare equal, so showSpeeds is true and the speed
        // rows are drawn.
        showSpeeds = !"fr".equals("de");

        setTitleAndIcon( "", "destinationReached_28x28" );
        setSoftKeys( "OK", (short) 0, "Options", (short) 66 );
    }

    /**
     * Lays out from the bottom up. An optional OK button is centred 10 px above bottomOffset at
     * the width getPreferredWidth gives for width/3. Below a 5-px gap above it, the info panel
     * fills from contentTop. E.g. height 320, bottomOffset 0, lineHeight 20: button top at 290,
     * panel ends at 285.
     */
    public boolean updateLayout() {
        int containerHeight = height - bottomOffset;
        
        if( okButton != null ) {
            int okButtonWidth = okButton.getPreferredWidth( width / 3 );
            containerHeight -= 10 + Theme.lineHeight;
            okButton.setBounds( ( width - okButtonWidth ) / 2, containerHeight, okButtonWidth, Theme.lineHeight );
            containerHeight -= 5;
        }
        
        infoPanel.setBounds( 0, contentTop, width, containerHeight - contentTop );
        return true;
    }

    /**
     * paint with a null Graphics only rebuilds the text panel from the static fields; repaint then
     * draws it.
     */
    public void onEnter() {
        title = arrived ? "Destination atteinte" : "Arr\u00eater la navigation";
        paint(null);
        repaint(false);
    }

    /**
     * Offers ending the recorded trip (87) while recording, otherwise saving it (88) if any
     * distance was tracked, and an empty Vector when neither applies.
     */
    public java.util.Vector getMenuItems() {
        java.util.Vector items = new java.util.Vector();

        if (se.pridatra.lp.Settings.recording) {
            items.addElement(new se.pridatra.lp.ui.SearchCommand("Terminer le trajet", (short) 87));
        } else if (se.pridatra.lp.gps.PositionTracker.getTotalDistance() > 0) {
            items.addElement(new se.pridatra.lp.ui.SearchCommand("Sauvegarder trajet", (short) 88));
        }

        return items;
    }

    /**
     * Rebuilds the whole text panel on each call and draws only when graphics is non-null.
     */
    public void paint(javax.microedition.lcdui.Graphics graphics) {
        int borderWidth = 0;

        boolean leftWide = false;
        // The route-type label widens the label column only when the label and its value fit
        // together within width - 10.
        if (labelFont.textWidth("Type de route:") + se.pridatra.lp.ui.Theme.plainFont.textWidth(routeType) < width - 10) {
            leftWide = true;
            borderWidth = Math.max(labelFont.textWidth("Type de route"), borderWidth);
        }
        borderWidth = Math.max(labelFont.textWidth("Dur\u00e9e"), borderWidth);
        borderWidth = Math.max(labelFont.textWidth("Distance"), borderWidth);
        borderWidth = Math.max(labelFont.textWidth("Destination"), borderWidth);
        if (showSpeeds) {
            borderWidth = Math.max(labelFont.textWidth("Moyenne"), borderWidth);
            borderWidth = Math.max(labelFont.textWidth("Maximum"), borderWidth);
        }
        // borderWidth becomes the widest label plus 20 px; values start at this x, so they line up
        // in one column.
        borderWidth += 20; // Padding
        se.pridatra.lp.util.TextPanel panel = new se.pridatra.lp.util.TextPanel(se.pridatra.lp.ui.Theme.plainFont, width - 20);

        // Space left for a value beside its label: width 240 with borderWidth 100 gives 134.
        int mergedWidth = width - borderWidth - 5 - 1;

        if (arrived) {
            panel.wrapText("Vous \u00e9tes arriv\u00e9.", se.pridatra.lp.ui.Theme.boldFont, se.pridatra.lp.Palette.palette[4], 0);
            panel.addSpacing(5);
        }
        if (destination != null) {
            java.lang.String destStr = destination.getName();
            // Draw destination on same line if short enough
            boolean destOnSameLine = se.pridatra.lp.ui.Theme.plainFont.textWidth(destStr) < mergedWidth;
            // If the name does not fit, the label is passed true and the name is indented 20
            // instead of starting at borderWidth.
            panel.addWrappedText("Destination:", labelFont, 10, !destOnSameLine);
            panel.addWrappedText(destStr, se.pridatra.lp.ui.Theme.plainFont, destOnSameLine ? borderWidth : 20, true);
        }
        // Same test for the route type, with a 15-px indent when it does not fit.
        boolean routeOnSameLine = se.pridatra.lp.ui.Theme.plainFont.textWidth(routeType) < mergedWidth;
        panel.addWrappedText("Type de route:", labelFont, 10, !leftWide);
        panel.addWrappedText(routeType, se.pridatra.lp.ui.Theme.plainFont, routeOnSameLine ? borderWidth : 15, true);
        panel.addWrappedText("Dur\u00e9e:", labelFont, 10, false);
        panel.addWrappedText(se.pridatra.lp.util.ScreenUtil.formatDuration(duration, false, 2), se.pridatra.lp.ui.Theme.plainFont, borderWidth, true);
        panel.addWrappedText("Distance:", labelFont, 10, false);
        panel.addWrappedText(se.pridatra.lp.util.ScreenUtil.formatDistanceShort(distance, false), se.pridatra.lp.ui.Theme.plainFont, borderWidth, true);

        if (showSpeeds) {
            // Puts the bold speed heading and 5 px of spacing once, before whichever speed row
            // comes first.
            boolean firstSpeed = true;

            // An average of 0 is still shown and only a negative one is left out, while the
            // maximum must be above 0.
            if (avgSpeed > -1) {
                if (firstSpeed) {
                    firstSpeed = false;
                    panel.addSpacing(5);
                    panel.wrapText("Vitesse:", se.pridatra.lp.ui.Theme.boldFont, se.pridatra.lp.Palette.palette[4], 0);
                }
                panel.addWrappedText("Moyenne:", labelFont, 10, false);
                panel.addWrappedText(se.pridatra.lp.util.ScreenUtil.formatSpeed(avgSpeed, true, true), se.pridatra.lp.ui.Theme.plainFont, borderWidth, true);
            }
            if (maxSpeed > 0) {
                if (firstSpeed) {
                    firstSpeed = false;
                    panel.addSpacing(5);
                    panel.wrapText("Vitesse:", se.pridatra.lp.ui.Theme.boldFont, se.pridatra.lp.Palette.palette[4], 0);
                }
                panel.addWrappedText("Maximum:", labelFont, 10, false);
                panel.addWrappedText(se.pridatra.lp.util.ScreenUtil.formatSpeed(maxSpeed, true, true), se.pridatra.lp.ui.Theme.plainFont, borderWidth, true);
            }
        }

        // The trip report is appended while recording or once a trip start time has been set.
        if (se.pridatra.lp.Settings.recording || se.pridatra.lp.Settings.startTime != 0) {
            se.pridatra.lp.ui.GpsStatusScreen.drawTripReport(panel);
        }

        // The panel is replaced rather than appended to, so repeated paints do not duplicate rows.
        infoPanel.setContent(panel, false);

        if (graphics != null) {
            super.paint(graphics);
        }
    }

    /**
     * 7 is ignored; 87 calls markStart before opening the route screen, while 88 opens it
     * directly. Any other code, such as 0 set for the OK soft key, closes the screen through the
     * fire-key path.
     */
    public void handleCommand(short command) {
        switch (command) {
            case 7:
                break;
            case 87:
                se.pridatra.lp.gps.PositionTracker.markStart();
                se.pridatra.lp.ui.RouteScreen.show(false, true);
                break;
            case 88:
                // Go to route form
                se.pridatra.lp.ui.RouteScreen.show(false, true);
                break;
            default:
                // Close form
                handleKeyPress(javax.microedition.lcdui.Canvas.FIRE, false);
                break;
        }
    }

    public boolean handleKeyPress(int key, boolean repeat) {
        // Fire or 48 (the MIDP code for the 0 key) leaves the screen: to screen 0 when start() got
        // finish, otherwise one pop, plus a second pop if that lands on screen 5. Other keys go to
        // the base class.
        if (key == javax.microedition.lcdui.Canvas.FIRE || key == 48) {
            if (finishOnBack) {
                se.pridatra.lp.Lightpilot.showScreen(0);
            } else {
                se.pridatra.lp.Lightpilot.popScreen();
                if (se.pridatra.lp.Lightpilot.getCurrentScreenId() == 5) {
                    se.pridatra.lp.Lightpilot.popScreen();
                }
            }
            return false;
        } else {
            return super.handleKeyPress(key, repeat);
        }
    }
}
