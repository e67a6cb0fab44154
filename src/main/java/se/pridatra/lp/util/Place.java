/*
 * Models a destination with a name, contact strings, group, note, postal address and position. The
 * same object is also its own list item, sort scorer, menu builder and command handler. Records
 * enter through the stream constructor and leave through write. getMenuItems turns the current
 * state into SearchCommands whose numeric codes come back through sendCode, which opens dialogs,
 * starts routes or forwards unknown codes to the current screen. Confirmation and share dialogs
 * chain their codes back into sendCode, and server replies arrive in sendPacket and send.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.CommandSink;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.ui.BaseMapScreen;
import se.pridatra.lp.ui.DestinationEditForm;
import se.pridatra.lp.ui.DestinationStore;
import se.pridatra.lp.ui.FavouritesScreen;
import se.pridatra.lp.ui.FindDialog;
import se.pridatra.lp.ui.ItemDetailScreen;
import se.pridatra.lp.ui.ItineraryPage;
import se.pridatra.lp.ui.ListScreen;
import se.pridatra.lp.ui.QuestionDialog;
import se.pridatra.lp.ui.RouteStartScreen;
import se.pridatra.lp.ui.SearchCommand;
import se.pridatra.lp.ui.Theme;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.ListItem;
import se.pridatra.lp.widget.SelectionListener;

public class Place implements ValueScorer, ListItem, CommandSink, SelectionListener {
    /**
     * Shared by every place. Values 1 and 2 empty the menu and make showDetails forward code 169
     * or 168 instead of showing the list.
     */
    public static int displayMode = 0;
    /**
     * Zero means the place has not been saved; isSaved and the stream format both depend on this.
     */
    public int remoteId = 0;
    public byte kind = 4;
    public int savedTime = 0;
    public boolean markedDeleted = false;
    public boolean knownToServer = false;
    public boolean visible = true;
    public String title = null;
    public byte level = 1;
    protected String name = null;
    /**
     * Carried through the stream constructor and write only; no other member of this class reads
     * it.
     */
    private byte code = 0;
    public String phone = null;
    public String web = null;
    public String group = null;
    public String note = null;
    public PostalAddress info = null;
    public GeoPoint position = null;
    public boolean selectedFlag = false;
    public int order = 0;
    public Image image = null;
    public int extra = 0;
    public String infoText = null;
    public String detailText = null;
    public String customLabel = null;
    public int index = -1;

    public Place() {
    }

    /**
     * Copies fields by reference under a new kind. remoteId, the saved flags, title and code keep
     * their defaults, so the copy counts as unsaved.
     */
    public Place(Place source, byte kindIn) {
        this.kind = kindIn;
        this.name = source.getName();
        this.phone = source.phone;
        this.web = source.web;
        this.group = source.group;
        this.note = source.note;
        this.info = source.info;
        this.position = source.position;
        this.order = source.order;
        this.image = source.image;
        this.extra = source.extra;
    }

    /**
     * Reads one record in the order write produces, except that order needs protocolVersion 6 or
     * above and group needs 7 or above.
     */
    public Place(DataInputStream in, StringIo io, int timeBase, int protocolVersion) throws IOException {
        // fixed-size fields that are always read
        int bytesCount = 13;
        this.remoteId = in.readInt();
        if (this.remoteId != 0) {
            // Stored times are relative, so timeBase is added back to get the absolute value.
            this.savedTime = timeBase + in.readInt();
            this.markedDeleted = in.readBoolean();
            this.knownToServer = in.readBoolean();
            this.visible = in.readBoolean();
            // Four bytes of time plus three one-byte flags.
            bytesCount += 7;
        }
        this.name = io.readByteString(in);
        this.code = in.readByte();
        this.phone = io.readByteString(in);
        this.web = io.readByteString(in);
        if (protocolVersion >= 6) {
            this.order = in.readInt();
            bytesCount += 4;
        }
        if (protocolVersion >= 7) {
            this.group = io.readByteString(in);
        }
        this.note = io.readShortString(in);
        if (in.readBoolean()) {
            this.info = new PostalAddress(in, io);
        }
        // The position is always present in the stream, so a place written without a position
        // comes back as a point built from 0, 0, not null.
        this.position = new GeoPoint(in.readInt(), in.readInt());
        // StringIo counts string bytes itself, so only fixed-size fields are added here.
        if (io.countBytes) {
            ServerRequest.bytesRead += bytesCount;
        }
    }

    public Place(byte kindIn, String nameIn, PostalAddress infoIn, GeoPoint positionIn) {
        this.kind = kindIn;
        this.name = nameIn;
        this.info = infoIn;
        this.position = positionIn;
    }

    /**
     * Always writes order and group, the layout the stream constructor reads at protocolVersion 7
     * or above. The visible flag is written only when writeVisible is set, so a reader must know
     * which form it is getting.
     */
    public void write(DataOutputStream dos, int timeBase, boolean writeVisible) throws IOException {
        dos.writeInt(this.remoteId);
        if (this.remoteId != 0) {
            // With a nonzero timeBase the time is written as an offset from it, capped at zero by
            // Math.min. With timeBase 0 the absolute value is written.
            dos.writeInt(timeBase == 0 ? this.savedTime : Math.min(0, this.savedTime - timeBase));
            dos.writeBoolean(this.markedDeleted);
            dos.writeBoolean(this.knownToServer);
            if (writeVisible) {
                dos.writeBoolean(this.visible);
            }
        }
        StringIo.writeByteString(dos, getName());
        dos.writeByte(this.code);
        StringIo.writeByteString(dos, this.phone);
        StringIo.writeByteString(dos, this.web);
        dos.writeInt(this.order);
        StringIo.writeByteString(dos, this.group);
        StringIo.writeShortString(dos, this.note);
        dos.writeBoolean(this.info != null);
        if (this.info != null) {
            this.info.writeTo(dos);
        }
        // A missing position is written as two zero ints.
        dos.writeInt(this.position == null ? 0 : this.position.getLatE5());
        dos.writeInt(this.position == null ? 0 : this.position.getLonE5());
    }

    public String getName() {
        return this.name;
    }

    public void setName(String s) {
        this.name = s;
    }

    public void touch() {
        // Stores seconds since the epoch, cast to int.
        this.savedTime = (int) (System.currentTimeMillis() / 1000);
    }

    public boolean isSaved() {
        return this.remoteId != 0;
    }

    public void paintItem(Graphics g, int x, int y, int anchor) {
        String icon;
        // Kinds 4, 5 and 6 get their own 22x22 icons, kind 8 gets a 28x28 weather icon drawn as
        // selectable, and every other kind gets the generic address icon.
        switch (this.kind) {
            case 4:
                icon = "favourite_22x22";
                break;
            case 5:
                icon = "addressSearch_22x22";
                break;
            case 6:
                icon = "addressReceived_22x22";
                break;
            case 8:
                ScreenUtil.drawSelectableIcon(g, x, y, "weather_28x28", false, anchor);
                return;
            default:
                icon = "address_22x22";
                break;
        }
        ScreenUtil.drawIcon(g, x, y, icon, anchor);
    }

    public void draw(Graphics g, ScreenPoint point) {
        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, which centres the icon on the point.
        paintItem(g, point.x, point.y, 3);
    }

    /**
     * A plain place draws no map label; IconPlace overrides this.
     */
    public void drawLabel(Graphics g, ScreenPoint point) {
    }

    public boolean isSelectable() {
        return false;
    }

    /**
     * Sort mode 0 compares lower-case group/name keys. Any other mode returns the difference in
     * distance, so nearer places sort first. Both branches cast key to Place.
     */
    public int score(Object key, int sortMode) {
        Place place = (Place) key;
        if (sortMode == 0) {
            return sortKey().compareTo(place.sortKey());
        }
        return distance() - place.distance();
    }

    private String sortKey() {
        // An ungrouped place gets a leading slash, and '/' sorts below letters and digits, so it
        // comes before groups that start with one. A null name is appended as the text null.
        return (this.group != null ? new StringBuffer().append(this.group).append('/').append(getName()).toString() : new StringBuffer().append("/").append(getName()).toString()).toLowerCase();
    }

    public GeoPoint getLocation() {
        return null;
    }

    /**
     * Measures from getLocation, which returns null here, so the GPS receiver's position is used
     * unless a subclass supplies one. A place with no position gets the fixed value 100000000,
     * which pushes it toward the end of a distance sort.
     */
    public final int distance() {
        GeoPoint from = getLocation();
        if (from == null) {
            from = Lightpilot.gpsReceiver.position;
        }
        return this.position != null ? from.distanceTo(this.position) : 100000000;
    }

    public boolean equals(Object other) {
        if (other instanceof Place) {
            Place place = (Place) other;
            // Equality uses only name, address and position, so records that differ in id, kind or
            // phone can still be equal.
            return ScreenUtil.equalsNullSafe(place.getName(), getName()) && ScreenUtil.equalsNullSafe(place.info, this.info) && ScreenUtil.equalsNullSafe(place.position, this.position);
        }
        return false;
    }

    public String toString() {
        return getName();
    }

    /**
     * Prefers customLabel. With an address, it returns the address label unless that label equals
     * the name, in which case it returns the address title. Without an address it formats the
     * coordinates as "lat, lon", and with neither it returns null.
     */
    public String getTitle() {
        if (this.customLabel != null) {
            return this.customLabel;
        }
        if (this.info != null) {
            String name2 = getName();
            if (name2 == null || !name2.equals(this.info.formatLabel())) {
                return this.info.formatLabel();
            }
            return this.info.title;
        } else if (this.position == null) {
            return null;
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(this.position.formatLatitude());
            sb.append(", ");
            sb.append(this.position.formatLongitude());
            return sb.toString();
        }
    }

    public String getLabel() {
        // Returns no distance label when there is no position or no GPS fix.
        if (this.position == null || !Lightpilot.gpsReceiver.hasFix()) {
            return null;
        }
        return ScreenUtil.formatDistanceShort(distance(), false);
    }

    public int getTextStyle() {
        // Hidden places use text style 1.
        return this.visible ? 0 : 1;
    }

    public short getRightCommand() {
        return 13;
    }

    public boolean hasShortNote() {
        // A short note has fewer than 40 characters and no newline (char 10).
        return this.note != null && this.note.length() < 40 && this.note.indexOf(10) == -1;
    }

    /**
     * Builds the command list for this place. Type 6 means the caller is the detail screen, and
     * type 3 suppresses the map entry. Each SearchCommand code is handled in sendCode. displayMode
     * 1 and 2 return an empty list.
     */
    public Vector getMenuItems(int type) {
        boolean routeStops;
        Vector items = new Vector();
        boolean onDetailScreen = type == 6;
        boolean hasPosition = this.position != null;
        Route route = Lightpilot.navigator.getRoute();
        boolean inRoute = false;
        if (route != null && route.containsItem(this)) {
            inRoute = true;
        }
        boolean isWeatherItem = false;
        if (displayMode != 1) {
            if (displayMode != 2) {
                if (!onDetailScreen) {
                    items.addElement(new SearchCommand("Détails", (short) 13, Palette.helpText));
                }
                if (hasPosition) {
                    // A place already on the route gets no routing entries. With a route active it
                    // can be added as a stop (code 150); otherwise it offers driving (code 2) and
                    // walking (code 140).
                    if (!inRoute) {
                        boolean lowSpeed = false;
                        if (Lightpilot.navigator.hasRoute()) {
                            // Mode 7 is the value that code 140 passes to startRoute. Only in that
                            // mode does the stop entry use keyText instead of speedText.
                            if (Lightpilot.navigator.getRoute().getMode() == 7) {
                                routeStops = false;
                            } else {
                                routeStops = true;
                            }
                            if (!routeStops) {
                                lowSpeed = true;
                            }
                            if (lowSpeed) {
                                items.addElement(new SearchCommand("Passer par", (short) 150, Palette.keyText));
                            } else {
                                items.addElement(new SearchCommand("Passer par", (short) 150, Palette.speedText));
                            }
                        } else {
                            items.addElement(new SearchCommand("Rouler ici", (short) 2, Palette.speedText));
                            items.addElement(new SearchCommand("Marcher ici", (short) 140, Palette.keyText));
                        }
                    }
                    // The map entry is left out when the caller is type 3, or on the detail screen
                    // when the previous screen in history is 3.
                    if (type != 3 && (!onDetailScreen || Lightpilot.peekHistory() != 3)) {
                        items.addElement(new SearchCommand("Carte", (short) 3, "map_28x28"));
                    }
                    items.addElement(new SearchCommand("Trouver à proximité", (short) 20, "findNearby_28x28"));
                    if (onDetailScreen) {
                        items.addElement(new SearchCommand("Autres coordonnées", (short) 55, "findPosition_28x28"));
                    }
                    // On the detail screen the current screen is cast to ItemDetailScreen, and
                    // weather is offered only when that screen has no image.
                    if (!onDetailScreen || !((ItemDetailScreen) Lightpilot.currentScreen).hasImage()) {
                        items.addElement(new SearchCommand("Météo", (short) 110, "weather_28x28"));
                    }
                    if (canStartRoute()) {
                        items.addElement(new SearchCommand("Partir d'ici", (short) 23, Palette.routeText));
                    }
                }
                if (this.phone != null && !isWeatherItem) {
                    // Each ';'-separated number gets a call entry, up to five, coded 142 to 146 in
                    // order. sendCode maps each code back to the token at the same position.
                    CsvTokenizer tok = new CsvTokenizer(this.phone, ';');
                    int count = 0;
                    while (tok.hasMoreTokens()) {
                        int count2 = count + 1;
                        if (count >= 5) {
                            break;
                        }
                        items.addElement(new SearchCommand(ScreenUtil.fillPlaceholder("Appel %1", tok.nextToken()), (short) (count2 + 141), Palette.dayText));
                        count = count2;
                    }
                }
                if (hasPosition) {
                    // Exactly one of save or edit is offered, depending on whether remoteId is
                    // set.
                    if (!isSaved()) {
                        items.addElement(new SearchCommand("Enregistrer", (short) 8, "save_28x28"));
                    }
                    if (isSaved()) {
                        items.addElement(new SearchCommand("Editer l'information", (short) 94, "editInfo_28x28"));
                    }
                    // Delete is offered only for kinds 4, 5 and 6, and only when the place is not
                    // on the current route.
                    boolean removeAllowed = this.kind == 4 || this.kind == 5 || this.kind == 6;
                    boolean addAllowed = !inRoute;
                    if (removeAllowed && addAllowed) {
                        items.addElement(new SearchCommand("Effacer", (short) 12, Palette.cancelText));
                    }
                    items.addElement(new SearchCommand("Partager", (short) 148, Palette.jumpText));
                } else if (onDetailScreen && this.info != null) {
                    // Without a position, the detail screen can still look one up from the
                    // address.
                    items.addElement(new SearchCommand("Chercher position", (short) 18, "findPosition_28x28"));
                }
                if (this.web != null) {
                    items.addElement(new SearchCommand("Ouvrir page web", (short) 25, Palette.timeText));
                }
            }
        }
        return items;
    }

    /**
     * Shows the command list when there is a position or the caller is the detail screen;
     * otherwise it opens the detail screen itself. refreshOnMap runs in both cases.
     */
    public void showDetails(int parentId, boolean lookupRequested) {
        if (this.position != null || parentId == 6) {
            Vector items = getMenuItems(parentId);
            ListScreen list = new ListScreen(this, getName(), Palette.titleText, items, 0, false);
            if (this.position != null && parentId != 6) {
                // Focus goes to the second entry, after Détails at index 0, or to the last entry
                // when the list is shorter.
                list.setFocusIndex(Math.min(1, items.size() - 1));
            }
            if (lookupRequested && this.info == null) {
                // The place is handed to the request; sendPacket is where a PostalAddress reply is
                // stored into info.
                list.request = ServerRequest.positionRequest(this.position, this);
            }
            // In forwarding modes the list is built but not shown. Codes 168 and 169 have no case
            // in sendCode, so they reach the current screen.
            if (displayMode == 2) {
                sendCode((short) 168);
            } else if (displayMode == 1) {
                sendCode((short) 169);
            } else {
                Lightpilot.showDialog(list);
            }
        } else {
            ItemDetailScreen.showItem(this, false, 0);
        }
        refreshOnMap();
    }

    public int getMenuIconType() {
        // Returns type 2 in forwarding modes or when there is no position, and type 1 otherwise.
        if (displayMode == 2 || displayMode == 1) {
            return 2;
        }
        return this.position != null ? 1 : 2;
    }

    public void sendPacket(ServerRequest src, int replyCode, Object packet) {
        // Reply 24 carries an Object array: an error text at index 0, then the three values
        // sendSms takes, from indexes 2, 1 and 3. A null error dismisses the dialog.
        if (replyCode == 24) {
            Object[] items = (Object[]) packet;
            String error = (String) items[0];
            if (error != null) {
                Lightpilot.showAlert("Information", error, null);
            } else {
                Lightpilot.dismissDialog();
            }
            if (items[2] != null && !ScreenUtil.sendSms((String) items[2], (String) items[1], ((Integer) items[3]).intValue())) {
                Lightpilot.showAlert("Information", "Failed to send SMS", Lightpilot.activeDialog);
                return;
            }
            return;
        }
        // Any other reply is treated as the address for this place. An open list is retitled at
        // the map screen's current distance, and the placeholder name Position sur carte is
        // replaced by that title.
        this.info = (PostalAddress) packet;
        Theme screen = Lightpilot.activeDialog;
        if (screen != null && (screen instanceof ListScreen)) {
            float zoom = ((BaseMapScreen) Lightpilot.getScreen(3)).getDistance();
            screen.title = this.info.formatForZoom(zoom);
            if ("Position sur carte".equals(getName())) {
                this.name = screen.title;
            }
            Lightpilot.getCurrentCanvas().requestRepaint(true, false);
        }
    }

    /**
     * Runs a menu or dialog code. Codes without a case go to the current screen's handleCommand.
     */
    public void sendCode(short command) {
        DestinationStore favourites;
        switch (command) {
            case 2:
                RouteStartScreen.startRoute(this, Settings.routeType);
                return;
            case 3:
                ((BaseMapScreen) Lightpilot.getScreen(3)).setMarker(this, true);
                return;
            case 8:
                DestinationEditForm.open(this, "Enregistrer", "save_28x28", 0);
                return;
            case 12:
                // Answering yes sends code 38 back to this place, and code 38 performs the
                // removal.
                Lightpilot.showDialog(new QuestionDialog("Effacer dest.", ScreenUtil.fillPlaceholder("Voulez-vous effacer la destination %1?", getName()), "Oui", "Non", this, (short) 38, (short) -1, (short) -1, null));
                return;
            case 13:
                ItemDetailScreen.showItem(this, false, 0);
                return;
            case 20:
                FindDialog.show(0, this, null, "Trouver à proximité");
                return;
            case 23:
                // The menu offers this code only when canStartRoute holds, which requires a
                // position.
                Lightpilot.gpsReceiver.setPosition(new GpsFix(this.position.lat, this.position.lon, 0), 4);
                Lightpilot.showAlert("Partir d'ici", "La position de départ a été modifiée.", null).scheduleShow(5000L);
                return;
            case 25:
                String url = this.web;
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = new StringBuffer().append("http://").append(url).toString();
                }
                ScreenUtil.openUrl(url);
                return;
            case 38:
                try {
                    ((BaseMapScreen) Lightpilot.getScreen(3)).showMarker(this);
                    favourites = FavouritesScreen.getFavourites();
                    // Kind 5 is removed through removeRecent; every other kind goes through
                    // remove.
                    if (this.kind == 5) {
                        favourites.removeRecent(this);
                    } else {
                        favourites.remove(this);
                    }
                    // Code 159 goes to the current screen after the removal. An exception in any
                    // of these steps is logged, and no alert is shown.
                    Lightpilot.currentScreen.handleCommand((short) 159);
                    Lightpilot.showAlert("Information", "La destination a été effacée", null).scheduleShow(5000L);
                    return;
                } catch (Exception ex) {
                    Lightpilot.logError("Remove", ex);
                    return;
                }
            case 94:
                DestinationEditForm.open(this, "Editer l'information", "editInfo_28x28", 0);
                return;
            case 110:
                // Opens this place on the detail screen, with arguments true and 1, unless screen
                // 6 is already current. Screen 6 then handles the weather code.
                if (Lightpilot.getCurrentScreenId() != 6) {
                    ItemDetailScreen.showItem(this, true, 1);
                }
                Lightpilot.getScreen(6).handleCommand((short) 110);
                return;
            case 133:
                // Reached from the share question. The popup's code 44 brings the entered number
                // to onItemSelected.
                Lightpilot.showPopup(this, (short) 44, "Téléphone", ChoiceField.STYLE_LIST, 80, "Envoyer", null, "");
                return;
            case 140:
                RouteStartScreen.startRoute(this, 7);
                return;
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
                CsvTokenizer tok = new CsvTokenizer(this.phone, ';');
                int count = 0;
                while (true) {
                    if (!tok.hasMoreTokens()) {
                        return;
                    }
                    String number = tok.nextToken();
                    // command - 142 is the zero-based token index, so 144 calls the third number.
                    // If there are fewer numbers, nothing happens.
                    if (count == command - 142) {
                        ScreenUtil.callPhone(number);
                        return;
                    }
                    count++;
                }
            case 148:
                // Answering yes leads to code 133, the phone number popup.
                Lightpilot.showDialog(new QuestionDialog("Partager", "Souhaitez-vous partager cette position avec un ami par l'envoi d'un SMS ?", "Oui", "Non", this, (short) 133, (short) -1, (short) -1, null));
                return;
            case 150:
                ItineraryPage.addStop(true, this);
                return;
            default:
                Lightpilot.currentScreen.handleCommand(command);
                return;
        }
    }

    public void onItemSelected(short popupCode, String selection) {
        if (popupCode == 44) {
            // Builds a transfer request that sends this place to the entered number and hands it
            // to a data dialog.
            Lightpilot.showDataDialog("Données en cours", ServerRequest.transferDestSendRequest(this, this, selection));
        }
    }

    public void send(ServerRequest src, int replyCode, int arg, Object packet) {
        if (replyCode == 24) {
            // Reply 24 forwards arg and packet to Lightpilot.handleEvent; other replies are
            // ignored.
            Lightpilot.handleEvent(arg, packet);
        }
    }

    public boolean canStartRoute() {
        boolean hasPosition = this.position != null;
        boolean positionFixed = false;
        byte status = Lightpilot.gpsReceiver.position.state;
        // GPS states 1 and 2 count as a usable fix. A route that is already running also blocks
        // starting a new one.
        if (status == 2 || status == 1) {
            positionFixed = true;
        }
        if (!positionFixed || !hasPosition || Lightpilot.navigator.hasRoute()) {
            return false;
        }
        return true;
    }

    public void refreshOnMap() {
        // Nothing is recorded when there is no address.
        if (this.info != null) {
            if (this.info.street != null && this.info.street.length() > 0) {
                // A non-empty street is added to its country's history, and settings are saved
                // straight away.
                CountryEntry.addHistory(this.info.countryCode, this.info.street);
                Lightpilot.saveSettings();
            }
            // An unsaved place with a position and a kind other than 6 is cached on screen 2, the
            // favourites screen.
            if (this.position != null && this.kind != 6 && !isSaved()) {
                ((FavouritesScreen) Lightpilot.getScreen(2)).cacheDestination(this);
            }
        }
    }

    public int getOrder() {
        // A plain place has no order; IconPlace returns its icon's top Y.
        return 0;
    }
}
