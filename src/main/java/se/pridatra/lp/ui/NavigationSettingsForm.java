/*
 * Shows the navigation preferences as a scrolling form: a route type choice, a voice-or-beep
 * choice, and a column of checkboxes. onEnter copies values from Settings into the widgets.
 * updateLayout stacks them vertically under a bold "Afficher:" label drawn in paint. Leaving with
 * command 0 or 8 (or the special key) writes the widgets back to Settings, saves and pops the
 * screen. It then offers a route recalculation if the route type changed, or confirms that changes
 * were saved.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceField;

public class NavigationSettingsForm extends BaseForm {

    private CheckBox recalcWidget;
    private CheckBox nightColorsWidget;
    private CheckBox autoRouteWidget;
    private CheckBox trafficWidget;
    private CheckBox poiWidget;
    private CheckBox alternateWidget;

    private CheckBox speedWidget;
    private CheckBox map3DWidget;
    private CheckBox streetNamesWidget;
    private ChoiceField routeTypeWidget;
    private ChoiceField soundWidget;
    /**
     * Y position of the "Afficher:" label in content coordinates, or -1 when no label is drawn.
     * updateLayout sets it and paint reads it.
     */
    private int labelY = -1;

    public NavigationSettingsForm(PaintCanvas parent) {
        super(parent, 12, 31);
        visible = true;
        scrollable = true;

        routeTypeWidget = new ChoiceField(this, "Type de route", true);
        Vector options = new Vector();
        options.addElement(Route.modeName(0));
        options.addElement(Route.modeName(1));
        options.addElement(Route.modeName(2));
        options.addElement(Route.modeName(3));
        options.addElement(Route.modeName(4));
        options.addElement(Route.modeName(5));
        // Seven options in a fixed order: modes 0 to 5, then mode -1. Entries are matched by their
        // display name, not by position, when read back.
        options.addElement(Route.modeName(-1));
        routeTypeWidget.setOptions(options, 0, (short) 1);
        this.addWidget(routeTypeWidget);

        soundWidget = new ChoiceField(this, "Activer le son pour les instructions", true);
        options = new Vector();
        options.addElement("Voix");
        options.addElement("Bip");
        soundWidget.setOptions(options, Settings.beepOnly ? 1 : 0, (short) 1);
        this.addWidget(soundWidget);

        recalcWidget = new CheckBox(this, "Re-calcul automatique", true);
        this.addWidget(recalcWidget);

        nightColorsWidget = new CheckBox(this, "Couleurs nocturnes automatiques", true);
        this.addWidget(nightColorsWidget);

        autoRouteWidget = new CheckBox(this, "Trajet automatique", true);
        this.addWidget(autoRouteWidget);

        trafficWidget = new CheckBox(this, "Info trafic le long du parcours", true);
        this.addWidget(trafficWidget);

        poiWidget = new CheckBox(this, "Afficher les points d'intérêt sur l'itinéraire", true);
        this.addWidget(poiWidget);

        speedWidget = new CheckBox(this, "Afficher la vitesse actuelle", true);
        this.addWidget(speedWidget);

        map3DWidget = new CheckBox(this, "Carte 3D", true);
        this.addWidget(map3DWidget);

        streetNamesWidget = new CheckBox(this, "Noms de rue", true);
        this.addWidget(streetNamesWidget);

        setSoftKeys("Retour", (short) 0, null, (short) -1);
        setTitleAndIcon("Paramètres de navigation", "settingsNavigation_28x28");
    }

    /**
     * {@inheritDoc}
     */
    public void onEnter() {
        // speedWidget mirrors Settings.showNames. The POI box is checked only when routePoiMode is
        // exactly 5200, so any other stored mode shows as unchecked.
        recalcWidget.setChecked(Settings.autoRecalculate);
        if (trafficWidget != null) {
            trafficWidget.setChecked(Settings.routeTraffic);
        }
        if (alternateWidget != null) {
            alternateWidget.setChecked(Settings.showCameras);
        }
        if (nightColorsWidget != null) {
            nightColorsWidget.setChecked(Settings.autoNightColours);
        }
        if (autoRouteWidget != null) {
            autoRouteWidget.setChecked(Settings.autoRoute);
        }
        speedWidget.setChecked(Settings.showNames);
        if (map3DWidget != null) {
            map3DWidget.setChecked(Settings.map3d);
        }
        if (streetNamesWidget != null) {
            streetNamesWidget.setChecked(Settings.streetNames);
        }
        if (Settings.routePoiMode == 5200) {
            poiWidget.setChecked(true);
        } else {
            poiWidget.setChecked(false);
        }
        String setting = Route.modeName(Settings.routeType);
        int selected = 0;
        // Finds the option whose name equals the stored mode's name. If none matches, the first
        // option (mode 0) is selected.
        for (int i = 0; i < routeTypeWidget.list.getCount(); i++) {
            if (routeTypeWidget.list.getItem(i).equals(setting)) {
                selected = i;
                break;
            }
        }
        routeTypeWidget.selectIndex(selected);
        soundWidget.selectIndex(Settings.beepOnly ? 1 : 0);
    }

    /**
     * {@inheritDoc}
     */
    public boolean updateLayout() {
        int width = getWidth();

        int startY = contentTop + 10;
        int w = width - 20;
        labelY = -1;

        // The speed checkbox is hidden on wide screens, and then it is skipped both in layout and
        // in the label test below.
        speedWidget.visible = !GuidanceScreen.isWideScreen();

        startY += Theme.plainFont.lineHeight;

        routeTypeWidget.setBounds(10, startY, w, Theme.lineHeight);
        // Each choice field takes a label line above it and its own row; the extra 3 and 5 pixels
        // space the fields apart.
        startY += Theme.lineHeight + Theme.plainFont.lineHeight + 3;

        startY += 5;

        soundWidget.setBounds(10, startY, w, Theme.lineHeight);
        startY += Theme.lineHeight + 10;

        recalcWidget.setBounds(10, startY, w, recalcWidget.height);
        startY += recalcWidget.height + 5;

        if (nightColorsWidget != null) {
            nightColorsWidget.setBounds(10, startY, w, nightColorsWidget.height);
            startY += nightColorsWidget.height + 5;
        }

        if (autoRouteWidget != null) {
            autoRouteWidget.setBounds(10, startY, w, autoRouteWidget.height);
            startY += autoRouteWidget.height + 5;
        }

        // The "Afficher:" header gets its own bold line only if at least one widget in the lower
        // group is present or visible. Otherwise labelY stays -1 and paint draws nothing.
        if (trafficWidget != null || poiWidget != null || alternateWidget != null || speedWidget.visible || map3DWidget != null || streetNamesWidget != null) {
            startY += 5;
            labelY = startY;
            startY += Theme.boldFont.lineHeight;
        }

        if (trafficWidget != null) {
            trafficWidget.setBounds(10, startY, w, trafficWidget.height);
            startY += trafficWidget.height + 5;
        }

        if (poiWidget != null) {
            poiWidget.setBounds(10, startY, w, poiWidget.height);
            startY += poiWidget.height + 5;
        }

        if (alternateWidget != null) {
            alternateWidget.setBounds(10, startY, w, alternateWidget.height);
            startY += alternateWidget.height + 5;
        }

        if (speedWidget.visible) {
            speedWidget.setBounds(10, startY, w, speedWidget.height);
            startY += speedWidget.height + 5;
        }

        if (map3DWidget != null) {
            map3DWidget.setBounds(10, startY, w, map3DWidget.height);
            startY += map3DWidget.height + 5;
        }

        if (streetNamesWidget != null) {
            streetNamesWidget.setBounds(10, startY, w, streetNamesWidget.height);
            startY += streetNamesWidget.height + 5;
        }

        // Drops the 5-pixel gap left after the last widget and adds a 10-pixel bottom margin. For
        // example, if the last widget ends at y 300, startY is 305 and contentHeight becomes 310.
        contentHeight = startY - 5 + 10;

        return true;
    }

    /**
     * Returns the currently selected route type
     *
     * @return route type
     */
    private int getSelectedRouteType() {
        // Maps the selected display name back to a mode by trying -1 through 9. A name with no
        // match gives mode 0.
        String current = (String) routeTypeWidget.getValue();
        for (int i = -1; i < 10; i++) {
            if (Route.modeName(i).equals(current)) {
                return i;
            }
        }
        return 0;
    }

    private int getSelectedMapScale() {
        // The POI checkbox is stored as routePoiMode: 5200 when checked, 5100 when unchecked.
        if (poiWidget.getChecked()) {
            return 5200;
        } else {
            return 5100;
        }
    }

    public boolean handleKeyPress(int keyCode, boolean repeat) {
        // This particular key code acts the same as the back command 8.
        if (keyCode == 268435203) {
            handleCommand((short) 8);
            return false;
        }
        return super.handleKeyPress(keyCode, repeat);
    }

    public void paint(Graphics g) {
        // The label is drawn before the widgets, shifted by scrollOffset so it scrolls with the
        // content.
        if (labelY != -1) {
            g.setColor(Palette.palette[4]);
            Theme.boldFont.drawText(g, "Afficher:", 5, labelY - scrollOffset);
        }
        super.paint(g);
    }

    private boolean hasChanges() {
        // Compares every widget with its stored setting. Non-short-circuit | is used, so every
        // getter runs. A stored POI mode other than 5100/5200 always counts as a change.
        boolean changed = Settings.routeType != getSelectedRouteType()
                | Settings.autoRecalculate != recalcWidget.getChecked()
                | Settings.routePoiMode != getSelectedMapScale()
                | Settings.showNames != speedWidget.getChecked()
                | Settings.beepOnly != (soundWidget.getSelectedIndex() == 1);
        if (trafficWidget != null) {
            changed |= Settings.routeTraffic != trafficWidget.getChecked();
        }
        if (autoRouteWidget != null) {
            changed |= Settings.autoRoute != autoRouteWidget.getChecked();
        }
        if (alternateWidget != null) {
            changed |= Settings.showCameras != alternateWidget.getChecked();
        }
        if (nightColorsWidget != null) {
            changed |= Settings.autoNightColours != nightColorsWidget.getChecked();
        }
        if (map3DWidget != null) {
            changed |= Settings.map3d != map3DWidget.getChecked();
        }
        if (streetNamesWidget != null) {
            changed |= Settings.streetNames != streetNamesWidget.getChecked();
        }
        return changed;
    }

    /**
     * {@inheritDoc}
     */
    public void handleCommand(short action) {
        switch (action) {
            case 0:
            case 8:
                // Close dialog if this screen is handled in a panel
                if (overlay != null) {
                    overlay = null;
                    repaint(false);
                } else {
                    boolean changed = hasChanges();
                    int type = getSelectedRouteType();
                    // Computed before routeType is overwritten, so it reflects the old versus new
                    // mode.
                    boolean changedRouting = (Settings.routeType != type);
                    // The first time the shortest route (mode 2) is chosen, an explanation appears
                    // instead of saving. Its OK button issues command 8 again, and because
                    // shortestRouteNoted is now set, that second pass saves normally.
                    if (type == 2 && !Settings.shortestRouteNoted) {
                        Settings.shortestRouteNoted = true;
                        Lightpilot.saveSettings();

                        Lightpilot.showDialog(new QuestionDialog("Information",
                                "Le mode itinéraire \"le plus court\" donne le chemin le plus court en termes de distance jusqu'à votre destination.\n\n" +
                                        "Il ne tient pas compte des conditions de routes, ni des limitations de vitesse exceptionnelles.",
                                        "OK", "Annuler", this, (short) 8, (short) 7, (short) 7, null));
                        break;
                    }
                    Settings.routeType = type;
                    Settings.autoRecalculate = recalcWidget.getChecked();
                    Settings.beepOnly = (soundWidget.getSelectedIndex() == 1);

                    if (trafficWidget != null) {
                        Settings.routeTraffic = trafficWidget.getChecked();
                    }
                    if (alternateWidget != null) {// never true
                        Settings.showCameras = alternateWidget.getChecked();
                    }

                    if (nightColorsWidget != null) {
                        boolean newValue = nightColorsWidget.getChecked();
                        if (Settings.autoNightColours != newValue) {
                            Settings.autoNightColours = newValue;
                            // Only an actual change to automatic night colours zeroes the GPS
                            // receiver's lastCheckTime.
                            Lightpilot.gpsReceiver.lastCheckTime = 0L;
                        }
                    }

                    if (autoRouteWidget != null) {
                        Settings.autoRoute = autoRouteWidget.getChecked();
                    }
                    if (map3DWidget != null && Settings.map3d != map3DWidget.getChecked()) {
                        Settings.map3d = map3DWidget.getChecked();
                        // Toggling 3D calls onHide on the guidance screen (screen 4). This runs
                        // only when the value actually flips.
                        GuidanceScreen nav = (GuidanceScreen) Lightpilot.getScreen(4);
                        nav.onHide();
                    }

                    if (streetNamesWidget != null) {
                        Settings.streetNames = streetNamesWidget.getChecked();
                    }

                    Settings.showNames = speedWidget.getChecked();
                    Settings.routePoiMode = getSelectedMapScale();
                    Lightpilot.saveSettings();
                    Lightpilot.popScreen();
                    // Recalculation is offered only if the mode changed, a route exists, the new
                    // mode is not -1 and no reroute is running. "Oui" sends command 600. Otherwise
                    // a changed form only shows a saved notice.
                    if (changedRouting && Lightpilot.navigator.hasRoute() && Settings.routeType != -1 && !Lightpilot.navigator.isRerouting()) {
                        // Offer to recalculate the route
                        Lightpilot.showDialog(new QuestionDialog("Recalcul de l'itinéraire",
                                "Le mode d'itinéraire a été modifié.\n\nSouhaitez-vous recalculer votre itinéraire actuel ?",
                                "Oui", "Non", this, (short) 600, (short) -1, (short) -1, Lightpilot.activeDialog));
                    } else if (changed) {
                        Lightpilot.showAlert("Information", "Vos modifications ont été enregistrées.", null);
                    }
                }
                break;

            case 1:
                repaint(false);
                break;

            case 22:
                Lightpilot.navigateTo(8, false);
                break;

            case 600:
                if (Lightpilot.navigator.hasRoute()) {
                    // Restarts the current route's items with the newly saved route type.
                    Lightpilot.navigator.startRoute(Lightpilot.navigator.getRoute().getItems(), Settings.routeType, true);

                    // Pop screens until one of the target screens is reached
                    int closed;
                    // Pops screens one by one until popScreen returns 0, 4 or 3, the screens this
                    // loop treats as stopping points.
                    do {
                        closed = Lightpilot.popScreen();
                    } while (closed != 0 && closed != 4 && closed != 3);
                }
                break;

            default:
                super.handleCommand(action);
        }
    }

}
