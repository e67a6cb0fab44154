/*
 * Shows the services from the static services list as a menu, one item per enabled service, with
 * action id 200 plus its index. open records the GPS position and navigates here. A chosen item is
 * either confirmed first or run at once through runSelected, which acts by service type. Service
 * replies arrive in sendPacket, which can show, call, text or open a link, and can start a timed
 * favourites sync.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.ServiceInfo;
import se.pridatra.lp.widget.MenuItemField;
import se.pridatra.lp.widget.Widget;

public class ServicesScreen extends BaseForm {
  private se.pridatra.lp.util.ServiceInfo selectedService; // the currently selected service

  public static Vector/*<ServiceInfo>*/ services = null;

  /**
   * Position captured by open, used instead of the live one while this screen is current.
   */
  private static se.pridatra.lp.util.GpsFix display = null;

  private Vector/*<ServiceInfo>*/ items = null;

  private int dividerY = -1;

  /**
   * While this screen is showing, the waiting dialog is closed and the menu is rebuilt with the
   * new list.
   */
  public static void setServices(Vector/*<ServiceInfo>*/ v) {
    services = v;
    if (se.pridatra.lp.Lightpilot.getCurrentScreenId() == 19) {
      se.pridatra.lp.Lightpilot.dismissDialog();
      se.pridatra.lp.Lightpilot.getScreen(19).onEnter();
    }
  }

  public static void open() {
    display = se.pridatra.lp.Lightpilot.gpsReceiver.position;
    se.pridatra.lp.Lightpilot.navigateTo(19, true);
    FavouritesScreen.checkLocalSearch();
  }

  public ServicesScreen(PaintCanvas canvas) {
    super(canvas, 30, 19);
    setTitleAndIcon("Plus", "services_28x28");
    repaintOnShow = true;
    scrollable = true;
  }

  public void onEnter() {
    items = services;
    dividerY = -1;

    se.pridatra.lp.widget.WidgetList mi = new se.pridatra.lp.widget.WidgetList();

    Widget sel = getFocusedWidget();
    // The focused item's action id is kept, so the same service regains focus after the widgets
    // are rebuilt.
    short selId = 0;
    if (sel != null && sel instanceof MenuItemField) {
      selId = ((MenuItemField) sel).actionId;
    }
    clearWidgets();

    if (items != null) {
      // actionId >= 200 => service
      for (int i = 0; i < items.size(); i++) {
        ServiceInfo info = (ServiceInfo) items.elementAt(i);

        String label = null;
        // Type 5 services are listed only while the GPS receiver has a fix; with services 0 and 2
        // enabled, the ids are 200 and 202.
        if (info.enabled && (info.type != 5 || se.pridatra.lp.Lightpilot.gpsReceiver.hasFix())) {
          short actionId = (short) (200 + i);
          MenuItemField mif = new MenuItemField(this, info.getIconName(), info.shortName, label, actionId, 1);

          mi.addItem(mif);
          if (actionId == selId) {
            focusWidget(mif);
          }
        }
      }

      mi.attachTo(this);
      contentHeight = mi.layout(this);
    }
  }

  public boolean handleKeyPress(int key, boolean isRepeat) {
    int c = se.pridatra.lp.util.ScreenUtil.passThrough(key);
    // A digit key activates the item whose secondary text is that digit, through handleKey(8,
    // false), the same path as command 22.
    if (c >= '0' && c <= '9') {
      String digit = Integer.toString(c - '0');
      for (int i = 0; i < getWidgetCount(); i++) {
        MenuItemField childField = (MenuItemField) getWidget(i);
        if (digit.equals(childField.secondaryText)) {
          setFocusIndex(i);
          handleKey(8, false);
          return false;
        }
      }
    }

    return super.handleKeyPress(c, isRepeat);
  }

  public boolean updateLayout() {
    onEnter();
    return true;
  }

  public void paint(Graphics g) {
    if (dividerY != -1) {
      g.setColor(0x000000);
      g.drawLine(x + 5, y + dividerY - scrollOffset, x + getWidth() - 5, y + dividerY - scrollOffset);
    }
    super.paint(g);
  }

  /**
   * Timer state for the sync after hiding: -1 is idle, 0 is armed and waiting, and any other value
   * is a timestamp.
   */
  private long hiddenSince = -1;
  private long syncSince = -1;

  public void handleCommand(short c) {
    switch (c) {
    case 0:
    case 135:
      se.pridatra.lp.Lightpilot.popScreen();
      break;
    case 6:
      runSelected();
      break;
    case 7:
      break;
    case 22:
      handleKey(8, false);
      break;
    case 69:
      repaint(false);
      break;
    case 134:
      onEnter();
      repaint(false);
      break;
    case 11:
      // sync favourites once the application has been hidden and shown again for a while
      long now = System.currentTimeMillis();
      // sendPacket sets both to 0 and ticks every 1000 ms. While hidden, hiddenSince takes the
      // time; once shown, syncSince takes the time, and the first tick more than 3000 ms later
      // syncs favourites and resets both to -1, which stops the ticks.
      if (((Displayable) se.pridatra.lp.Lightpilot.getCurrentCanvas()).isShown()) {
        if (hiddenSince != 0 && syncSince == 0) {
          syncSince = now;
        } else if (syncSince != 0 && now - syncSince > 3000) {
          ((FavouritesScreen) se.pridatra.lp.Lightpilot.getScreen(2)).requestData(true, false);
          syncSince = -1;
          hiddenSince = -1;
          se.pridatra.lp.Lightpilot.logMessage("service sync");
        }
      } else if (hiddenSince == 0) {
        hiddenSince = now;
      }
      if (hiddenSince != -1) {
        se.pridatra.lp.Lightpilot.appController.cancel(this, (short) 11);
        se.pridatra.lp.Lightpilot.appController.schedule(1000L, (short) 11, this);
      }
      break;
    default:
      // The command is 200 plus the service index. Services with a url, other than types 4, 6, 7
      // and 8, are confirmed first: dialog command 6 runs the service, and 7 does nothing.
      selectedService = (ServiceInfo) items.elementAt(c - 200);
      short type = selectedService.type;
      if (selectedService.url != null && type != 4
          && type != 6 && type != 7
          && type != 8) {
        QuestionDialog dialog = new QuestionDialog(selectedService.shortName, selectedService.url,
            selectedService.phone, selectedService.description, this, (short) 6,
            (short) 7, (short) 7, null);
        se.pridatra.lp.Lightpilot.showDialog(dialog);
      } else {
        runSelected();
      }
    }
  }

  /**
   * While this screen is current, the position recorded by open is used; elsewhere the live GPS
   * position is used.
   */
  private GpsFix getDisplay() {
    return (se.pridatra.lp.Lightpilot.currentScreen == this) ? display
                                                         : se.pridatra.lp.Lightpilot.gpsReceiver.position;
  }

  private void returnIfCurrent() {
    if (se.pridatra.lp.Lightpilot.currentScreen == this) {
      se.pridatra.lp.Lightpilot.popScreen();
    }
  }

  /**
   * Types 1, 2 and 3 leave this screen first when it is current; types 4, 6 and 7 pass the service
   * url to another screen. Type 9 parses the service name as a decimal category id.
   */
  private void runSelected() {
    switch (selectedService.type) {
    case 1:
      returnIfCurrent();
      se.pridatra.lp.com.ServerRequest r = se.pridatra.lp.com.ServerRequest.serviceRequest(selectedService, getDisplay(), this);
      se.pridatra.lp.Lightpilot.showDataDialog("Donn\u00e9es en cours", r);
      break;
    case 2:
      returnIfCurrent();
      se.pridatra.lp.util.ScreenUtil.callPhone(selectedService.website);
      break;
    case 3:
      returnIfCurrent();
      se.pridatra.lp.util.ScreenUtil.openUrl(selectedService.website);
      break;
    case 4:
      PositionReportScreen ss = (PositionReportScreen) se.pridatra.lp
          .Lightpilot.getScreen(20);
      ss.message = selectedService.url;
      se.pridatra.lp.Lightpilot.navigateTo(20, true);
      break;
    case 5:
      se.pridatra.lp.util.Place my = new se.pridatra.lp.util.Place();
      my.position = getDisplay();
      my.setName("position GPS");
      DestinationEditForm.open(my, selectedService.shortName, "services_28x28", 1);
      break;
    case 9:
      se.pridatra.lp.localsearch.SearchEntry entry = new se.pridatra.lp.localsearch.SearchEntry();
      entry.position = getDisplay();
      entry.categoryId = Integer.parseInt(selectedService.name);
      entry.searchMode = 1;
      se.pridatra.lp.Lightpilot.showDataDialog("Donn\u00e9es en cours", se.pridatra.lp.com.ServerRequest.localSearchRequest(entry, se.pridatra.lp.Lightpilot.getScreen(8)));
      break;
    case 6:
      RouteScreen rs = (RouteScreen) se.pridatra.lp.Lightpilot.getScreen(21);
      rs.url = selectedService.url;
      rs.title = selectedService.shortName;
      RouteScreen.show(false, false);
      break;
    case 7:
      WeatherScreen ws = (WeatherScreen) se.pridatra.lp.Lightpilot.getScreen(22);
      ws.locationName = selectedService.url;
      ws.title = selectedService.shortName;
      se.pridatra.lp.Lightpilot.navigateTo(22, true);
      break;
    }
  }

  /**
   * The reply holds seven strings: title, message, phone, SMS number, SMS body, url and a
   * procedure name. A message shows an alert, otherwise the dialog closes; each non-null action
   * runs on its own, and syncAfterInvisible arms the timer handled by command 11.
   */
  public void sendPacket(se.pridatra.lp.com.ServerRequest r, int state, Object result) {
    String[] data = (String[]) result;
    String title = data[0];
    String message = data[1];
    String phone = data[2];
    String smsNumber = data[3];
    String smsBody = data[4];
    String url = data[5];
    String proc = data[6];

    if (message != null) {
      se.pridatra.lp.Lightpilot.showAlert(title, message, null);
    } else {
      se.pridatra.lp.Lightpilot.dismissDialog();
    }

    if (phone != null) {
      se.pridatra.lp.util.ScreenUtil.callPhone(phone);
    }
    if (smsNumber != null) {
      se.pridatra.lp.util.ScreenUtil.sendSms(smsNumber, smsBody, -1);
    }
    if (url != null) {
      se.pridatra.lp.util.ScreenUtil.openUrl(url);
    }

    if ("syncAfterInvisible".equals(proc)) {
      hiddenSince = syncSince = 0;
      se.pridatra.lp.Lightpilot.appController.schedule(1000L, (short) 11, this);
    }
  }

}
