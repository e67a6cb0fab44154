/*
 * Shows a scrollable detail page for one or more places or traffic messages, with a spinner for
 * paging when there are several. The static show methods load the single screen instance
 * registered as id 6 with a vector of items and clear cached image and travel data before
 * navigating to it. selectItem builds a TextPanel for the shown element, hands it to the scroll
 * panel and may start one server request for missing details. Replies arrive in sendPacket
 * (results) or send (outcomes with an error code) and rebuild the page while keeping the scroll
 * position. layoutContent computes contentTop from the title, footer and spinner, and paintHeader
 * draws that header band above the scroll panel.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Palette;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.Box;
import se.pridatra.lp.util.CountryEntry;
import se.pridatra.lp.util.CsvTokenizer;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.IconPlace;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.util.PostalAddress;
import se.pridatra.lp.localsearch.SearchResult;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.widget.SpinnerField;
import se.pridatra.lp.widget.ScrollableContentField;

public class ItemDetailScreen extends BaseForm {

  /**
   * Shown elements, each a Place or a TrafficMessage; handleCommand, paintHeader and selectItem
   * cast to one of these two types.
   */
  private Vector items;
  /**
   * Display mode, compared against 0, 1 and 2: 0 adds distances, 2 draws a route flag instead of
   * the place icon, and 1 blocks detail requests and the details key.
   */
  private int mode;
  /**
   * Index of the element currently built into the scroll panel; it can differ from the spinner
   * until handleCommand or a key press calls selectItem.
   */
  private int shownIndex;
  /**
   * Screen id recorded by selectItem; buildEntryDetails and handleKeyPress compare it to 3.
   */
  private int previousScreen;

  private SpinnerField pageSelector;

  /**
   * One-shot permit for a server request on the shown element; set when items are loaded or the
   * page changes, and cleared as soon as a request is issued.
   */
  private boolean needsRefresh;
  /**
   * Request started by selectItem; while it is non-null no further request is started and the
   * address area shows a searching text.
   */
  private ServerRequest pendingRequest;

  /**
   * Boxes for up to five phone numbers, repositioned below the header after each rebuild.
   */
  private Box[] phoneLabels;
  private Box coordinateLabel;

  /**
   * Content height just before the position section, read by sendPacket before it rebuilds the
   * page.
   */
  private int detailsHeight;
  /**
   * Position the current image was received for; selectItem drops the image once the place is more
   * than 3000 distance units from it.
   */
  private GeoPoint lastPosition;

  private Image image;
  /**
   * Place position the four travel strings belong to; they are cleared when the place is more than
   * 20 units from it.
   */
  private GeoPoint previousPosition = null;
  private String carDistance = null;
  private String carDuration = null;
  private String walkDistance = null;
  private String walkDuration = null;
  /**
   * Passed negated to drawFlagAt in mode 2.
   */
  private boolean reversed = true;
  private boolean highlighted = false;
  private int routeOption = 0;
  private TextPanel layout;
  /**
   * Holds the built TextPanel; its top follows contentTop and its height fills the rest of the
   * screen down to bottomOffset.
   */
  private ScrollableContentField scrollPanel = new ScrollableContentField(this);

  /**
   * The scroll panel is added before the page selector; the selector starts with no items until a
   * show method supplies labels.
   */
  public ItemDetailScreen(final PaintCanvas paintCanvas) {
    super(paintCanvas, 7, 6);
    scrollPanel.cursor = 22;
    addWidget(scrollPanel);
    pageSelector = new SpinnerField(this, null);
    addWidget(pageSelector);
  }

  public void onEnter() {
  }

  /**
   * Resizes the scroll panel and clamps its offset into the range 0 to contentHeight minus height,
   * e.g. content 300, panel 200, offset 150 gives 100; shorter content gives 0 through the outer
   * max.
   */
  public boolean updateLayout() {
    int width = getWidth();
    scrollPanel.width = width;
    scrollPanel.height = height - bottomOffset - scrollPanel.top;
    scrollPanel.scrollOffset = Math.max(0, Math.min(scrollPanel.scrollOffset, scrollPanel.contentHeight - scrollPanel.height));
    layoutContent();
    return true;
  }

  /**
   * Wraps one place in a vector, forwards all options, then refreshes the place on the map after
   * navigation has been requested.
   */
  public static void showItemWithOptions(final Place item, final boolean clearDialog, final int mode, final boolean reversed, final boolean highlighted, final int routeOption) {
    final Vector items = new Vector<>();
    items.addElement(item);
    showItemsWithOptions(items, clearDialog, mode, reversed, highlighted, routeOption);
    item.refreshOnMap();
  }

  /**
   * Same as showItemsWithOptions with the route flag options off and option 0.
   */
  public static void showItems(final Vector vector, final boolean clearDialog, final int mode) {
    showItemsWithOptions(vector, clearDialog, mode, false, false, 0);
  }

  /**
   * Reuses the shared screen instance instead of creating one, and resets every per-item cache so
   * values from a previously shown place cannot leak in. The shown content is not rebuilt here; it
   * happens when selectItem runs.
   */
  public static void showItemsWithOptions(final Vector vector, final boolean clearDialog, final int mode, final boolean reversed, final boolean highlighted, final int routeOption) {
    final ItemDetailScreen itemDetailScreen = (ItemDetailScreen) Lightpilot.getScreen(6);
    itemDetailScreen.items = vector;
    itemDetailScreen.needsRefresh = true;
    // The spinner shows only for two or more items; layoutContent, paintHeader and handleKeyPress
    // all check this flag.
    itemDetailScreen.pageSelector.visible = (vector.size() > 1);
    itemDetailScreen.mode = mode;
    itemDetailScreen.image = null;
    itemDetailScreen.lastPosition = null;
    itemDetailScreen.carDistance = null;
    itemDetailScreen.carDuration = null;
    itemDetailScreen.walkDistance = null;
    itemDetailScreen.walkDuration = null;
    itemDetailScreen.previousPosition = null;
    itemDetailScreen.reversed = reversed;
    itemDetailScreen.highlighted = highlighted;
    itemDetailScreen.routeOption = routeOption;
    final Vector items = new Vector<>();
    for (int i = 0; i < vector.size(); ++i) {
      // Builds page labels; e.g. three items give "1 / 3", "2 / 3" and "3 / 3".
      items.addElement("" + (i + 1) + " / " + vector.size());
    }
    itemDetailScreen.pageSelector.setItems(items);
    itemDetailScreen.pageSelector.setSelectedIndex(0);
    Lightpilot.navigateTo(6, clearDialog);
  }

  public static void showItem(final Place place, final boolean clearDialog, final int mode) {
    final Vector<Place> vector = new Vector<Place>();
    vector.addElement(place);
    showItems(vector, clearDialog, mode);
    place.refreshOnMap();
  }

  /**
   * Traffic messages always open in mode 0.
   */
  public static void showEntry(final TrafficMessage event, final boolean clearDialog) {
    final Vector<TrafficMessage> vector = new Vector<TrafficMessage>();
    vector.addElement(event);
    showItems(vector, clearDialog, 0);
  }

  /**
   * Swaps the shown element in place and rebuilds it with alreadyShown false, so previousScreen
   * becomes the current screen id; items must already be loaded.
   */
  public static void replaceItem(final Place item) {
    final ItemDetailScreen itemDetailScreen = (ItemDetailScreen) Lightpilot.getScreen(6);
    itemDetailScreen.items.setElementAt(item, itemDetailScreen.shownIndex);
    itemDetailScreen.selectItem(itemDetailScreen.shownIndex, false);
  }

  /**
   * Handles menu commands; 0 and 39 work for any element, the others depend on whether the shown
   * element is a Place or a TrafficMessage.
   */
  public void handleCommand(final short cmdId) {
    if (cmdId == 0) {
      Lightpilot.popScreen();
      return;
    }
    // Syncs to the spinner; needsRefresh is set only when the index really changed, so reselecting
    // the same page starts no new request.
    if (cmdId == 39) {
      final int selectedIndex = this.pageSelector.getSelectedIndex();
      if (this.shownIndex != selectedIndex) {
        this.needsRefresh = true;
      }
      // When this screen is on top, previousScreen is taken from the history rather than from the
      // current id, which would be this screen itself.
      this.selectItem(selectedIndex, Lightpilot.getCurrentScreenId() == 6);
      return;
    }
    final Object element = this.items.elementAt(this.shownIndex);
    if (element instanceof Place) {
      final Place place = (Place) element;
      switch (cmdId) {
        case 18: {
          ((AddressSearchScreen) Lightpilot.getScreen(1)).fillFromAddress(place.info);
          Lightpilot.navigateTo(1, false);
          return;
        }
        // Behaves exactly like the details key 8.
        case 22: {
          this.handleKeyPress(8, false);
          return;
        }
        case 55: {
          // The dialog stays up while the request runs; sendPacket shows its text reply in an
          // alert.
          Lightpilot.showDataDialog("Donn\u00e9es en cours", ServerRequest.altPositionRequest(place.position, this));
          return;
        }
        case 110: {
          // Image width is 20 less than the screen, the same margin as the content panel.
          final int imageWidth = this.getWidth() - 20;
          // Only in mode 1, a name equal to any of the four fixed position labels marks the
          // weather request as being for the current position.
          final boolean atCurrentPosition = this.mode == 1 && ("Position actuelle".equals(place.getName()) || "Position sur carte".equals(place.getName()) || "Position approximative actuelle".equals(place.getName()) || "Derni\u00e8re position connue".equals(place.getName()));
          Lightpilot.showDataDialog("Demander la m\u00e9t\u00e9o", ServerRequest.weatherRequest(place.position, 2, imageWidth, Palette.palette[2], atCurrentPosition, this));
          return;
        }
        case 159: {
          Lightpilot.popScreen();
          return;
        }
      }
    }
    else {
      final TrafficMessage event = (TrafficMessage) element;
      switch (cmdId) {
        case 3: {
          ((BaseMapScreen) Lightpilot.getScreen(3)).showRoute(event.getArea(), null);
          return;
        }
        case 22: {
          this.handleKeyPress(8, false);
          return;
        }
      }
    }
  }

  /**
   * Receives request results; each branch reads data in the shape given by its requestType.
   */
  public void sendPacket(final ServerRequest request, final int requestType, final Object data) {
    if (requestType == 4) {
      Lightpilot.showAlert("Autres coordonn\u00e9es", (String) data, null);
    }
    else if (requestType == 25) {
      // A non-empty vector of places is added to favourites and then shown as a new list in the
      // same mode; an empty one only closes a visible info dialog.
      final Vector vector = (Vector) data;
      if (vector.size() > 0) {
        ((FavouritesScreen) Lightpilot.getScreen(2)).addDestinations(vector);
        showItems(vector, false, this.mode);
      }
      else if (Lightpilot.isInfoDialogShown()) {
        Lightpilot.dismissDialog();
      }
    }
    else if (requestType == 31) {
      // Data is name or null, position, image; the position becomes lastPosition so selectItem
      // keeps the image until the place moves away.
      final Object[] array = (Object[]) data;
      // Read before the rebuild: the old value marks where content ended before the new image, so
      // the view scrolls to the newly added part.
      final int scrollOffset = this.detailsHeight;
      if (array[0] != null) {
        ((Place) this.items.elementAt(this.shownIndex)).setName((String) array[0]);
      }
      this.lastPosition = (GeoPoint) array[1];
      this.image = (Image) array[2];
      this.selectItem(this.shownIndex, true);
      this.scrollPanel.setScrollOffset(scrollOffset);
      Lightpilot.dismissDialog();
    }
    else if (requestType == 1) {
      // Data is a category and a map place; the first item's position is copied onto that map
      // place and its selected flag cleared so selectItem does not start the lookup again.
      final Object[] lookupResult = (Object[]) data;
      final Place item = ((PoiCategory) lookupResult[0]).getItem(0);
      final IconPlace mapPlace = (IconPlace) lookupResult[1];
      final GeoPoint position = item.position;
      final Place place = (Place) this.items.elementAt(this.shownIndex);
      mapPlace.selected = false;
      mapPlace.position = position;
      // Compared by identity: the page is rebuilt only if that map place is still the shown
      // element.
      if (mapPlace == place) {
        this.selectItem(this.shownIndex, true);
        place.refreshOnMap();
      }
    }
    else if (requestType == 23) {
      final Object[] travelInfo = (Object[]) data;
      final Place place = (Place) travelInfo[0];
      // Travel strings are stored only when the reply is for the element still shown, so paging
      // away discards a late reply; e.g. car distance at index 2, walk duration at index 5.
      if (place == this.items.elementAt(this.shownIndex)) {
        this.carDistance = (String) travelInfo[2];
        this.carDuration = (String) travelInfo[3];
        this.walkDistance = (String) travelInfo[4];
        this.walkDuration = (String) travelInfo[5];
        this.previousPosition = place.position;
      }
      // Cleared in every case so a later page can issue its own request.
      this.pendingRequest = null;
      // selectItem replaces the panel content, so the offset is saved and restored to keep the
      // view steady.
      final int savedOffset = this.scrollPanel.scrollOffset;
      this.selectItem(this.shownIndex, true);
      this.scrollPanel.setScrollOffset(savedOffset);
      this.repaint(false);
    }
  }

  /**
   * Receives request outcomes with an error code and handles three request types itself before
   * deferring to BaseForm.
   */
  public void send(final ServerRequest request, final int requestType, final int errorCode, final Object data) {
    // In mode 1 a screen without an image has nothing to show, so it is left.
    if (requestType == 31 && this.mode == 1 && this.image == null) {
      Lightpilot.popScreen();
    }
    else {
      if (requestType == 1) {
        final Place place = (Place) this.items.elementAt(this.shownIndex);
        // Clearing the selected flag makes the rebuild show the no-position text instead of
        // starting the address lookup again.
        if (place instanceof IconPlace) {
          ((IconPlace) place).selected = false;
        }
        this.selectItem(this.shownIndex, true);
        return;
      }
      if (requestType == 23) {
        this.pendingRequest = null;
        // Only error code 70 reaches BaseForm for this request type; other codes just repaint
        // without the travel data.
        if (errorCode != 70) {
          this.repaint(false);
          return;
        }
      }
    }
    super.send(request, requestType, errorCode, data);
  }

  /**
   * Fills title and description of the first message whose code matches; the page is rebuilt and
   * the dialog closed only on the last call, so a batch of updates costs one rebuild.
   */
  public void applyRouteDetails(final int code, final String description, final String description2, final boolean last) {
    for (int i = 0; i < this.items.size(); ++i) {
      final Object element = this.items.elementAt(i);
      if (element instanceof TrafficMessage) {
        final TrafficMessage event = (TrafficMessage) element;
        if (event.code == code) {
          event.title = description;
          event.description = description2;
          break;
        }
      }
    }
    if (last) {
      this.selectItem(this.shownIndex, true);
      Lightpilot.dismissDialog();
    }
  }

  /**
   * Title wraps within width minus 39 to leave room for the icon. The title row starts at 26 and
   * is at least 32 high, e.g. a 20-pixel title gives contentTop 58.
   */
  public void layoutContent() {
    layout = new TextPanel(title, Theme.boldFont, width - 24 - 15);
    contentTop = 26 + Math.max(5 + layout.getTotalHeight(), 32);
    if (footerText != null) {
      // Reserves a footer line plus 4 pixels; paintHeader draws the footer right below the title
      // row.
      contentTop += Theme.plainFont.lineHeight + 4;
    }
    if (pageSelector.visible) {
      // Centres the spinner at half width, e.g. width 240 gives n 120 placed at x 60.
      final int n = getWidth() / 2;
      pageSelector.setBounds(n / 2, contentTop, n, Theme.lineHeight);
      contentTop += pageSelector.height + 5;
    }
  }

  /**
   * Fills the band from 26 down to contentTop, flat when both colours match and as a vertical
   * gradient otherwise, then draws title, icon, footer and spinner.
   */
  public void paintHeader(final Graphics graphics, final int backgroundColor, final int gradientColor, final int textColor, final Image icon) {
    final int headerTop = 26;
    final int headerHeight = this.contentTop - headerTop;
    final int titleTextHeight = layout.getTotalHeight();
    final int titleRowHeight = Math.max(5 + titleTextHeight, 32);
    final int availableWidth = this.getWidth();
    if (backgroundColor == gradientColor) {
      graphics.setColor(backgroundColor);
      graphics.fillRect(0, headerTop, availableWidth, headerHeight);
    }
    else {
      ScreenUtil.drawVerticalGradient(graphics, 0, headerTop, availableWidth, headerHeight, backgroundColor, gradientColor);
    }
    graphics.setColor(textColor);
    // Centres the title in its row, e.g. row 32 and text 20 give an offset of 6, plus 1.
    layout.paintItems(graphics, 5, 1 + headerTop + (titleRowHeight - titleTextHeight) / 2);
    final Object element = this.items.elementAt(this.shownIndex);
    // Icons are centred on the title row, 5 pixels in from the right edge.
    final int iconCenterY = headerTop + titleRowHeight / 2;
    final int iconRight = availableWidth - 5;
    if (element instanceof Place) {
      final Place place = (Place) element;
      if (this.mode == 2) {
        TurnInstruction.drawFlagAt(graphics, iconRight, iconCenterY, !this.reversed, this.highlighted, this.routeOption, 10);
      }
      else {
        place.paintItem(graphics, iconRight, iconCenterY, 10);
      }
    }
    else {
      ((TrafficMessage) element).paintItem(graphics, iconRight, iconCenterY, 10);
    }
    if (this.footerText != null) {
      Theme.plainFont.drawText(graphics, this.footerText, 5, headerTop + titleRowHeight);
    }
    if (this.pageSelector.visible) {
      this.pageSelector.paint(graphics, this.pageSelector.left, this.pageSelector.top);
    }
  }

  /**
   * Rebuilds the whole page for the element at shownIndex; every call recomputes footer, title and
   * content from scratch.
   */
  private void selectItem(final int shownIndex, final boolean alreadyShown) {
    this.footerText = null;
    final Object element = this.items.elementAt(shownIndex);
    TextPanel content;
    if (alreadyShown) {
      this.previousScreen = Lightpilot.peekHistory();
    }
    else {
      this.previousScreen = Lightpilot.getCurrentScreenId();
    }
    this.shownIndex = shownIndex;
    if (element instanceof Place) {
      // Menu icon type 0 in mode 1, else 1.
      this.menuIconType = this.mode == 1 ? 0 : 1;
      // wait until the GPS receiver has delivered a position
      while (Lightpilot.gpsReceiver == null || Lightpilot.gpsReceiver.position == null) {
        try {
          Thread.sleep(500L);
        }
        catch (InterruptedException interrupted) {
        }
      }
      final int indent = 10;
      final int labelColor = Palette.palette[4];
      final Place place = (Place) element;
      final SearchResult result = place instanceof SearchResult ? (SearchResult) place : null;
      final PostalAddress address = place.info;
      final GeoPoint position = place.position;
      final String phone = place.phone;
      final String url = place.web;
      final boolean resultType2 = result != null && result.kind2 == 2;
      final boolean resultType3 = result != null && result.kind2 == 3;
      final Route route = Lightpilot.navigator.getRoute();
      final boolean onRoute = route != null && route.contains(place);
      this.title = place.getName();
      // Footer priority: result category name, then the group for kind 4, then fixed texts for
      // kinds 6 and 5; other kinds get no footer.
      if (result != null && result.getCategoryName() != null) {
        this.footerText = result.getCategoryName();
      }
      else if (place.kind == 4) {
        this.footerText = place.group;
      }
      else if (place.kind == 6) {
        this.footerText = "Destination re\u00e7ue";
      }
      else if (place.kind == 5) {
        this.footerText = "Historique des recherches";
      }
      // The image is dropped when either position is unknown or the place is more than 3000 units
      // from where it was received.
      if (this.lastPosition == null || position == null || this.lastPosition.distanceTo(position) > 3000) {
        this.image = null;
      }
      if (this.previousPosition == null || position == null || this.previousPosition.distanceTo(position) > 20) {
        this.carDistance = null;
        this.carDuration = null;
        this.walkDistance = null;
        this.walkDuration = null;
      }
      // extra acts as an expiry in seconds since the epoch; once passed the place image is
      // dropped, and 0 or less means no expiry.
      if (place.image != null && place.extra > 0 && System.currentTimeMillis() / 1000L > place.extra) {
        place.image = null;
      }
      // The messages are shown once in an alert and then nulled so later rebuilds do not repeat
      // them; with both present they are joined by a colon and a blank line.
      if (place.infoText != null || place.detailText != null) {
        final StringBuffer buffer = new StringBuffer();
        if (place.infoText != null) {
          buffer.append(ScreenUtil.fillPlaceholder("Destination re\u00e7ue de %1", place.infoText));
          if (place.detailText != null) {
            buffer.append(":\n\n");
          }
          place.infoText = null;
        }
        if (place.detailText != null) {
          buffer.append(place.detailText);
          place.detailText = null;
        }
        Lightpilot.showAlert("Information", buffer.toString(), null);
      }
      // Each flag names something still missing; a result type of 2 or 3 suppresses address and
      // distance requests.
      final boolean needsImage = place.order != 0 && place.image == null;
      final boolean hasResultDetails = result != null && result.level != 0;
      final boolean hasPlaceDetails = place instanceof IconPlace && place.level != 0;
      final boolean needsAddress = place.info == null && position != null && !resultType2 && !resultType3;
      final boolean needsDistance = Lightpilot.gpsReceiver.hasFix() && position != null && Lightpilot.gpsReceiver.position.distanceTo(position) > 100 && !onRoute && !resultType2 && !resultType3 && this.mode == 0;
      // At most one request per page view: something must be missing, the refresh permit set, mode
      // not 1 and no request outstanding.
      if ((needsImage || hasResultDetails || hasPlaceDetails || needsAddress || needsDistance) && this.needsRefresh && this.mode != 1 && this.pendingRequest == null) {
        this.needsRefresh = false;
        int imageWidth = this.getWidth() - 20;
        // Map places other than kind 12 get a narrower image, e.g. width 240 gives 96 instead of
        // 220.
        if (place instanceof IconPlace && place.kind != 12) {
          imageWidth = 2 * this.getWidth() / 5;
        }
        // Falls back to the GPS position as origin when the place gives none and there is a fix.
        GeoPoint origin = place.getLocation();
        if (origin == null && Lightpilot.gpsReceiver.hasFix()) {
          origin = Lightpilot.gpsReceiver.position;
        }
        this.pendingRequest = ServerRequest.destDetailsRequest(place, imageWidth, origin, Settings.detailLevel, hasPlaceDetails, hasResultDetails, place.position != null && place.info == null, false, this);
      }
      content = new TextPanel(Theme.plainFont, this.getWidth() - 20);
      if (place instanceof IconPlace && place.image != null) {
        content.centered = true;
        content.addImage(place.image);
        content.addSpacing(place.image.getHeight() + 5);
        content.addSpacing(10);
      }
      // Address lines are indented 10 under a bold label; empty parts are skipped.
      if (address != null) {
        content.wrapText("Adresse:", Theme.boldFont, labelColor, 0);
        final CountryEntry country = CountryEntry.findByCode(address.countryCode);
        final String street = address.street;
        if (street.length() > 0) {
          content.addIndentedText(street, indent);
        }
        final String district = address.district;
        if (!district.equals("") && !district.equals(address.city) && !district.equals("-")) {
          content.addIndentedText("(" + district + ")", indent);
        }
        final String city = address.city;
        String cityLine;
        // Countries flagged as not displayed put the city before the house number; trim removes
        // the joining space when one part is empty, e.g. an empty number with city Lyon gives
        // "Lyon".
        if (country != null && !country.isDisplayed) {
          cityLine = (city + " " + address.houseNumber).trim();
        }
        else {
          cityLine = (address.houseNumber + " " + city).trim();
        }
        if (cityLine.length() > 0) {
          content.addIndentedText(cityLine, indent);
        }
        // Region is skipped for regional countries and when it equals the city.
        if (country == null || !country.isRegional) {
          final String municipality = address.region;
          if (municipality.length() > 0 && !municipality.equals(city)) {
            content.addIndentedText(municipality, indent);
          }
        }
        // An unknown country code is shown raw when not empty.
        if (country != null) {
          content.addIndentedText(country.name, indent);
        }
        else if (address.countryCode != null && address.countryCode.length() > 0) {
          content.addIndentedText(address.countryCode, indent);
        }
      }
      else if (this.pendingRequest != null) {
        content.addIndentedText("Trouver une adresse...", indent);
      }
      // Unlike the request condition, this needs no minimum distance: any place with a position
      // gets the straight-line row in mode 0 with a fix.
      if (place.position != null && this.mode == 0 && Lightpilot.gpsReceiver.hasFix() && !resultType2 && !onRoute) {
        content.addSpacing(10);
        content.wrapText((this.carDistance == null && this.walkDistance == null ? "Distance" : "Distance et dur\u00e9e") + ":", Theme.boldFont, labelColor, 0);
        content.addHeader("birdway_22x22", indent);
        content.addComponent(place);
        if (this.carDistance != null || this.walkDistance != null) {
          final int valueX = indent + 22 + 10;
          // Durations line up in one column after the wider distance text plus a line-height gap.
          final int durationX = valueX + Theme.plainFont.lineHeight + Math.max(Theme.plainFont.textWidth(this.carDistance), Theme.plainFont.textWidth(this.walkDistance));
          if (this.carDistance != null) {
            content.addSpacing(5);
            content.addHeader("car_22x22", indent);
            content.addWrappedText(this.carDistance, Theme.plainFont, valueX, false);
            content.addWrappedText(this.carDuration, Theme.plainFont, durationX, true);
          }
          if (this.walkDistance != null) {
            content.addSpacing(5);
            content.addHeader("iPedestrian_22x22", indent);
            content.addWrappedText(this.walkDistance, Theme.plainFont, valueX, false);
            content.addWrappedText(this.walkDuration, Theme.plainFont, durationX, true);
          }
        }
      }
      // Reset each build so repositioning below only touches labels from this build.
      this.coordinateLabel = null;
      this.phoneLabels = null;
      if (phone != null || url != null) {
        content.addSpacing(10);
        content.wrapText("Coordonn\u00e9es:", Theme.boldFont, labelColor, 0);
        if (phone != null) {
          // The phone field is split on semicolons and at most five numbers are shown, e.g. seven
          // numbers give five boxes.
          final CsvTokenizer tokenizer = new CsvTokenizer(place.phone, ';');
          final int count = tokenizer.countTokens();
          final int shown = count > 5 ? 5 : count;
          this.phoneLabels = new Box[shown];
          for (int k = 0; k < shown; ++k) {
            if (this.phoneLabels != null) {
              this.phoneLabels[k] = content.wrapText(tokenizer.nextToken(), Theme.plainFont, Palette.palette[5], indent);
            }
            else {
              content.addIndentedText("T\u00e9l\u00e9phone: " + tokenizer.nextToken(), indent);
            }
          }
        }
        if (url != null) {
          content.addIndentedText("Site Web: " + url, indent);
        }
      }
      // Non-map places show their image after the contact block; map places show it at the top.
      if (!(place instanceof IconPlace) && place.image != null) {
        content.addSpacing(10);
        content.addImage(place.image);
        content.addSpacing(place.image.getHeight() + 5);
      }
      // A short note goes before the position section, a longer one after it.
      final boolean infoFirst = place.hasShortNote();
      if (infoFirst) {
        content.addSpacing(10);
        content.wrapText("Plus d'informations:", Theme.boldFont, labelColor, 0);
        content.addIndentedText(place.note, indent);
      }
      if (this.image != null) {
        if (content.getTotalHeight() > 0) {
          content.addSpacing(10);
        }
        content.addImage(this.image);
        content.addSpacing(this.image.getHeight() + 5);
      }
      // Captured before the position section; sendPacket uses it as the scroll target.
      this.detailsHeight = content.getTotalHeight();
      // Position is shown only in modes 0 and 2 and not for results of type 2 or 3.
      if ((this.mode == 0 || this.mode == 2) && !resultType2 && !resultType3) {
        if (content.getTotalHeight() > 0) {
          content.addSpacing(10);
        }
        content.wrapText("Position:", Theme.boldFont, labelColor, 0);
        if (position == null) {
          // A selected map place with no position and level 0 starts an address lookup; both reply
          // paths clear selected, so a rebuild does not start it again.
          if (place instanceof IconPlace && ((IconPlace) place).selected && place.level == 0) {
            content.addIndentedText("Trouver une position...", indent);
            ServerRequest.addressLookupRequest(place.info, true, place, this);
          }
          else {
            content.addIndentedText("Pas d'information de position.", indent);
          }
        }
        else {
          // Values start 10 pixels after the wider of the two labels so both rows align.
          final int valueX = indent + Math.max(Theme.plainFont.textWidth("Latitude:"), Theme.plainFont.textWidth("Longitude:")) + 10;
          content.addWrappedText("Latitude:", Theme.plainFont, indent, false);
          content.addWrappedText(position.formatLatitude(), Theme.plainFont, valueX, true);
          content.addWrappedText("Longitude:", Theme.plainFont, indent, false);
          content.addWrappedText(position.formatLongitude(), Theme.plainFont, valueX, true);
        }
      }
      if (!infoFirst && place.note != null) {
        content.addSpacing(10);
        content.wrapText("Plus d'informations:", Theme.boldFont, labelColor, 0);
        content.addIndentedText(place.note, indent);
      }
    }
    else {
      content = this.buildEntryDetails((TrafficMessage) element);
    }
    content.indented = false;
    // After the content changes, layoutContent recomputes contentTop for the new title and footer,
    // and the panel and labels move below it.
    this.scrollPanel.setContent(content, true);
    this.layoutContent();
    this.scrollPanel.top = this.contentTop;
    if (this.coordinateLabel != null) {
      this.coordinateLabel.setPosition(5, this.scrollPanel.top);
    }
    if (this.phoneLabels != null) {
      for (int i2 = 0; i2 < this.phoneLabels.length; ++i2) {
        this.phoneLabels[i2].setPosition(5, this.scrollPanel.top);
      }
    }
    this.scrollPanel.height = height - bottomOffset - this.scrollPanel.top;
  }

  /**
   * Builds traffic message content; when the title is still null it shows a placeholder and, once
   * per refresh permit, requests details for all items, which come back through applyRouteDetails.
   */
  private TextPanel buildEntryDetails(final TrafficMessage event) {
    // Menu icon type 0 when the page was reached from screen 3, else 1.
    this.menuIconType = (this.previousScreen == 3) ? 0 : 1;
    final TextPanel content = new TextPanel(Theme.plainFont, this.getWidth() - 20);
    final int iconIndent = 10;
    final int labelColor = Palette.palette[4];
    this.title = event.getTitle();
    if (event.title != null) {
      content.wrapText("Position:", Theme.boldFont, labelColor, 0);
      content.addIndentedText(event.description, 10);
      // A non-negative minDelay selects the car row; otherwise the straight-line distance to the
      // first location is shown when there is a fix.
      if (event.minDelay >= 0) {
        content.addSpacing(10);
        content.wrapText("Distance:", Theme.boldFont, labelColor, 0);
        content.addHeader("car_22x22", iconIndent);
        content.addTextItem(event);
      }
      else if (Lightpilot.gpsReceiver.hasFix() && event.locations != null) {
        content.addSpacing(10);
        content.wrapText("Distance:", Theme.boldFont, labelColor, 0);
        content.addHeader("birdway_22x22", iconIndent);
        content.addPoint(event.locations[0]);
      }
      final String details = event.title;
      if (details != null && details.length() > 0) {
        content.addSpacing(10);
        content.wrapText("Description:", Theme.boldFont, labelColor, 0);
        content.addIndentedText(details, 10);
      }
      final String validityText = event.getValidityText();
      if (validityText != null) {
        content.addSpacing(10);
        content.wrapText("Validit\u00e9:", Theme.boldFont, labelColor, 0);
        content.addIndentedText(validityText, 10);
      }
    }
    else {
      content.addText("Donn\u00e9es en cours...");
      if (this.needsRefresh) {
        this.needsRefresh = false;
        Lightpilot.showDataDialog("Donn\u00e9es en cours", ServerRequest.trafficDetailsRequest(this.items, this));
      }
    }
    return content;
  }

  /**
   * Keys 1 and 6 scroll, 2 and 5 page, 8 opens details and two further codes send codes for the
   * place; unhandled keys go to BaseForm and return false.
   */
  public boolean handleKeyPress(final int keyCode, final boolean repeat) {
    final Object element = this.items.elementAt(this.shownIndex);
    Place place;
    if (element instanceof Place) {
      place = (Place) element;
    }
    else {
      place = null;
    }
    switch (keyCode) {
      case 1:
      case 6: {
        this.scrollPanel.handleKey(keyCode, repeat);
        return true;
      }
      case 2:
      case 5: {
        if (this.pageSelector.visible) {
          this.pageSelector.handleKey(keyCode, repeat);
          // Rebuilds only when the spinner actually moved to another index, granting a new request
          // permit for that page.
          if (this.pageSelector.getSelectedIndex() != this.shownIndex) {
            this.needsRefresh = true;
            this.selectItem(this.pageSelector.getSelectedIndex(), true);
            this.repaint(false);
          }
        }
        else {
          // Without a spinner, key 2 leaves the screen and key 5 does nothing.
          if (keyCode == 2) {
            Lightpilot.popScreen();
          }
        }
        return true;
      }
      case 8: {
        if (place != null) {
          if (this.mode != 1) {
            place.showDetails(this.screenNumber, false);
          }
        }
        else {
          final TrafficMessage event = (TrafficMessage) element;
          // Traffic messages with locations offer a map entry unless the page was reached from
          // screen 3; choosing it issues command 3, which handleCommand turns into a route
          // display.
          if (this.previousScreen != 3 && event.locations != null) {
            final Vector<SearchCommand> vector = new Vector<SearchCommand>();
            vector.addElement(new SearchCommand("Carte", (short) 3, "map_28x28"));
            Lightpilot.showDialog(new ListScreen(this, event.getTitle(), Palette.titleText, vector, 0, false));
          }
        }
        return true;
      }
      case 268435206: {
        // Only saved places of kind 4 or 5 send code 12.
        if (place != null && (place.kind == 4 || place.kind == 5) && place.isSaved()) {
          place.sendCode((short) 12);
        }
        return true;
      }
      case 268435207: {
        // Sends code 142 only when the place has a phone field.
        if (place != null && place.phone != null) {
          place.sendCode((short) 142);
        }
        return true;
      }
    }
    super.handleKeyPress(keyCode, repeat);
    return false;
  }

  /**
   * Reports whether a server-provided image is currently kept for the shown element.
   */
  public boolean hasImage() {
    return image != null;
  }
}
