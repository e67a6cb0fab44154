/*
 * Shows the favourite destinations from one static DestinationStore that every instance shares:
 * screen 2 is the top level and screen 40 shows one folder's contents. onEnter rebuilds the list
 * from the store each time. At top level it shows a recent-searches folder, one folder per group
 * and then places without a group; inside a folder it shows only that group's places. Edits such
 * as addDestinations and saveList end with requestData, which starts a sync request with the
 * server; deliverData merges the reply and refreshes whichever screen is current.
 */
package se.pridatra.lp.ui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.widget.ListWidget;

public class FavouritesScreen extends BaseForm
                              implements se.pridatra.lp.widget.SelectionListener {
  /**
   * Static, so the top-level and folder screens see the same favourites; it is loaded by the first
   * instance built, or again by reset.
   */
  private static DestinationStore favourites = null;
  /**
   * Static as well, so setting it on either screen makes the next onEnter start a background sync.
   */
  private static boolean needsReload = true;

  private ListWidget list = null;
  private PoiCategory currentListModel = null;
  private int sortMode = 0;
  private FavouriteFolder currentFolder = null;
  /**
   * The sync request in flight, cleared by deliverData or send; requestData with screenOnly reuses
   * it.
   */
  private ServerRequest pendingRequest = null;

  public FavouritesScreen(PaintCanvas canvas, int screenId) {
    super(canvas, 3, screenId);
    scrollable = true;

    list = ListWidget.create(this);
    list.typeToSearch = true;
    addWidget(list);

    if (favourites == null) {
      favourites = new DestinationStore();
      try {
        favourites.load();
      } catch (Exception e) {
        se.pridatra.lp.Lightpilot.logError("Favourites", e);
      }
    }
  }

  public static DestinationStore getFavourites() {
    // makes sure the screen and its store exist
    se.pridatra.lp.Lightpilot.getScreen(2);
    return favourites;
  }

  public boolean updateLayout() {
    int y = contentTop + 1;
    list.setBounds(0, y, getWidth(), height
        - bottomOffset - y - 1);
    return true;
  }

  public void addDestination(se.pridatra.lp.util.Place d) {
    try {
      favourites.add(d);
    } catch (IOException e) {
      se.pridatra.lp.Lightpilot.logError("addDestination", e);
    }
  }

  /**
   * Every place is added first, then one background sync is started for all of them.
   */
  public void addDestinations(Vector/*<Place>*/ list) {
    for (int i = 0; i < list.size(); i++) {
      addDestination((se.pridatra.lp.util.Place) list.elementAt(i));
    }
    requestData(true, false);
  }

  /**
   * sync only decides whether the store is sorted before saving; the background sync starts even
   * when saving failed and was logged.
   */
  public void saveList(boolean sync) {
    try {
      if (sync) {
        favourites.sort();
      }
      favourites.save();
    } catch (Exception e) {
      se.pridatra.lp.Lightpilot.logError("saveDestinationList", e);
    }

    requestData(true, false);
  }

  public void resetList() {
    try {
      favourites.markSynced();
    } catch (Exception e) {
      se.pridatra.lp.Lightpilot.logError("resetAndRenumberDestinationList", e);
    }
  }

  public void cacheDestination(se.pridatra.lp.util.Place d) {
    try {
      favourites.addRecent(d);
    } catch (IOException e) {
      se.pridatra.lp.Lightpilot.logError("addToCache", e);
    }
  }

  private int currentFolderType() {
    return (currentFolder == null) ? FavouriteFolder.ROOT : currentFolder.type;
  }

  public void onEnter() {
    if (needsReload) {
      // reload all data on activation
      requestData(true, true);
      needsReload = false;
    }

    // The selected place or folder name is kept before clearing, so the same row can be selected
    // again after the rebuild.
    Object current = list.getSelected();
    Place currentPlace = (current instanceof Place) ? (Place) current : null;
    String currentFolderName = (current instanceof FavouriteFolder) ? ((FavouriteFolder) current).name
                                                                   : null;
    list.clear();

    int listSize = favourites.size();
    int recentSearchCount = favourites.recentSize();
    String sortLabel = sortMode == 1 ? "Tri par distance" : "Tri par nom";

    // Top level only: recent searches first, then one folder per distinct group in store order;
    // groups A, B, A give folder A with count 2 and folder B with count 1.
    if (currentFolder == null) {
      if (recentSearchCount > 0) {
        FavouriteFolder sf = new FavouriteFolder(this, FavouriteFolder.SEARCH_RESULTS, recentSearchCount);
        list.add(sf);
      }
      for (int i = 0; i < listSize; i++) {
        Place next = favourites.get(i);
        String folderName = next.group;
        if (folderName == null) {
          continue; // no folder
        }
        FavouriteFolder folder = (FavouriteFolder) list.find(folderName);
        if (folder == null) {
          list.add(new FavouriteFolder(this, folderName));
          if (folderName.equals(currentFolderName)) {
            // select newly created folder
            list.setSelectedIndex(list.getCount() - 1);
          }
        } else {
          folder.count++;
        }
      }
    }

    // Type-to-search starts at this index, just past the folder rows added so far.
    list.searchStart = list.getCount();
    int ft = currentFolderType();
    if (ft == FavouriteFolder.SEARCH_RESULTS) {
      // category of recent searches
      currentListModel = new PoiCategory(5,
                                         favourites.recent);
      currentListModel.title = currentFolder
          .toString();
      list.searchStart = list.getCount();
    } else {
      Vector/*<Place>*/ items = new Vector/*<Place>*/();
      for (int i = 0; i < listSize; i++) {
        Place p = favourites.get(i);
        // At top level this keeps places whose group is null; inside a folder it keeps places
        // whose group equals the folder name.
        if (se.pridatra.lp.util.ScreenUtil.objectsEqual(p.group, (currentFolder == null)
                                              ? null
                                              : currentFolder.name)) {
          items.addElement(p);
        }
      }
      // The received folder uses category kind 6, every other place list kind 4.
      currentListModel = new PoiCategory(ft == FavouriteFolder.RECEIVED_ITEMS
                                         ? 6
                                         : 4, items);
      if (currentFolder != null) {
        currentListModel.title = currentFolder
            .toString();
        list.searchStart = list.getCount();
      }
      currentListModel.setSortMode(sortMode);
    }

    for (int i = 0; i < currentListModel.size(); i++) {
      list.add(currentListModel.getItem(i));
    }

    // An empty folder, for example after its last favourite was removed, is left at once; an empty
    // top level is painted with a message instead.
    if (list.getCount() == 0 && currentFolder != null) {
      // empty folder: go back to parent folder
      se.pridatra.lp.Lightpilot.popScreen();
      return;
    }

    if (currentPlace != null) {
      list.setSelected(currentPlace);
    }
    title = currentFolder != null ? currentFolder.toString() : "Favoris";
    setHeader(title, sortLabel, "favourites_28x28");
    se.pridatra.lp.util.ScreenUtil.fillPlaceholder(title, title);

    focusWidget(list);
    if (list.getSelectedIndex() == -1 && list.getCount() > 0) {
      list.setSelectedIndex(0);
    }
    updateLayout();
  }

  /**
   * An empty list gets no entries. Rename and delete appear only for a selected user folder,
   * show-all only inside a folder, and the sort entry offers the mode not in use, except in recent
   * searches.
   */
  public Vector/*<Command>*/ getMenuItems() {
    Vector/*<Command>*/ menu = new Vector/*<Command>*/();

    int ft = currentFolderType();

    Object f = list.getSelected();
    FavouriteFolder folder = (f instanceof FavouriteFolder) ? (FavouriteFolder) f
                                                           : null;
    boolean deletable = (folder != null && folder.type == FavouriteFolder.USER_FOLDER);

    if (list.getCount() > 0) {
      // rename
      if (deletable) {
        menu.addElement(new SearchCommand("Renommer",
            (short) 9));
      }

      // delete folder
      if (deletable) {
        menu.addElement(new SearchCommand("Effacer", (short) 12));
      }

      // show all on map
      if (currentFolder != null) {
        menu.addElement(new SearchCommand("Afficher tout sur la carte",
            (short) 3));
      }

      // sort (by name or distance)
      if (ft != FavouriteFolder.SEARCH_RESULTS) {
        if (sortMode == 1) {
          menu.addElement(new SearchCommand("Trier par nom",
              (short) 35));
        } else if (sortMode == 0) {
          menu.addElement(new SearchCommand("Trier par distance",
              (short) 34));
        }
      }
    }

    return menu;
  }

  /**
   * menuIconType is 0 for an empty list, 2 for a folder or for a place when Place.displayMode is 1
   * or 2, and 1 for other places.
   */
  public void paint(Graphics g) {
    super.paint(g);
    if (list.getCount() == 0) {
      g.setColor(se.pridatra.lp.Palette.palette[3]);
      se.pridatra.lp.util.TextPanel info = new se.pridatra.lp.util.TextPanel(
          "Votre liste de favoris est vide", Theme.plainFont,
          getWidth() - 10);
      info.centered = true;
      info.paintItems(g, 5, contentTop + 30);
      menuIconType = 0;
    } else {
      Object obj = list.getSelected();
      if (obj instanceof Place) {
        if (se.pridatra.lp.util.Place.displayMode == 2
            || se.pridatra.lp.util.Place.displayMode == 1) {
          menuIconType = 2;
        } else {
          menuIconType = 1;
        }
      } else {
        menuIconType = 2;
      }
    }
  }

  /**
   * On a non-repeated press, one key code runs delete command 12 and the other sends code 142 for
   * a selected place with a phone number; neither passes the key to super.
   */
  public boolean handleKeyPress(int key, boolean isRepeat) {
    if (key == 268435206 && !isRepeat) {
      handleCommand((short) 12);
      return false;
    }
    if (key == 268435207 && !isRepeat) {
      Object o = list.getSelected();
      if (o instanceof Place) {
        se.pridatra.lp.util.Place place = (se.pridatra.lp.util.Place) o;
        if (place.phone != null) {
          place.sendCode((short) 142);
        }
      }
      return false;
    }

    return super.handleKeyPress(key, isRepeat);
  }

  public void handleCommand(short c) {
    Object o = list.getSelected();
    Place p = (o instanceof Place) ? (Place) o : null;
    FavouriteFolder folder = (o instanceof FavouriteFolder) ? ((FavouriteFolder) o) : null;
    PoiCategory cat = (o instanceof PoiCategory) ? ((PoiCategory) o) : null;
    switch (c) {
    case 0:
      se.pridatra.lp.Lightpilot.popScreen();
      // Leaving the top-level screen makes the next visit sync again.
      if (screenNumber == 2) {
        needsReload = true;
      }
      break;
    case 1:
    case 22:
      // A hidden place is made visible and saved unsorted before its details open; a folder opens
      // on screen 40 with that folder set; a category is shown on the map screen.
      if (p != null) {
        if (!p.visible) {
          p.visible = true;
          saveList(false);
        }
        p.showDetails(screenNumber, false);
      } else if (folder != null) {
        FavouritesScreen fs = (FavouritesScreen) se.pridatra.lp.Lightpilot.getScreen(40);
        fs.currentFolder = folder;
        se.pridatra.lp.Lightpilot.navigateTo(40, true);
      } else if (cat != null) {
        BaseMapScreen map = (BaseMapScreen) se.pridatra.lp.Lightpilot.getScreen(3);
        map.showResult(cat);
      }
      break;
    // The text entered in the popup comes back through onItemSelected with id 9.
    case 9:
      String nameField = null;
      if (p != null) {
        nameField = p.getName();
      } else if (folder != null) {
        nameField = folder.name;
      }
      if (nameField != null) {
        se.pridatra.lp.Lightpilot.showPopup(this, (short) 9,
            "Renommer", 0, 80, "OK",
            "Entrez un nom.", nameField);
      }
      break;
    case 12:
      String questionTitle = null;
      String alertMessage = null;
      // A place handles its own deletion through sendCode; a user folder is confirmed first, and
      // the dialog issues command 38 to remove it.
      if (p != null) {
        p.sendCode((short) 12);
      } else if (folder != null && folder.type == FavouriteFolder.USER_FOLDER) {
        questionTitle = "Supprimer dossier";
        alertMessage = se.pridatra.lp.util.ScreenUtil.fillPlaceholder("Voulez-vous supprimer le dossier %1?\n\nTous les favoris du dossier seront supprim\u00e9s.", folder.toString());
      }
      if (questionTitle != null) {
        QuestionDialog qd = new QuestionDialog(questionTitle, alertMessage,
          "Oui", "Non", this, (short) 38, (short) -1, (short) -1, null);
        se.pridatra.lp.Lightpilot.showDialog(qd);
      }
      break;
    case 3:
      BaseMapScreen bms = (BaseMapScreen) se.pridatra.lp.Lightpilot.getScreen(3);
      bms.showResult(currentListModel);
      break;
    case 34:
      sortMode = 1;
      onEnter();
      repaint(false);
      break;
    case 35:
      sortMode = 0;
      onEnter();
      repaint(false);
      break;
    case 159:
      needsReload = true;
      onEnter();
      repaint(false);
      break;
    case 13:
      if (p != null) {
        p.sendCode(c);
      }
      break;
    case 38:
      String removedMessage = null;
      // The recent-searches folder clears the recent list; any other folder removes its group from
      // the store. The list is rebuilt even when removal failed.
      try {
        if (folder != null) {
          if (folder.type == FavouriteFolder.SEARCH_RESULTS) {
            favourites.clearRecent();
          } else {
            favourites.removeGroup(folder.name);
          }
          removedMessage = "Le dossier a \u00e9t\u00e9 supprim\u00e9.";
        }
      } catch (Exception e) {
        se.pridatra.lp.Lightpilot.logError("Remove", e);
      }
      // reload on changes (removal)
      needsReload = true;
      onEnter();
      repaint(false);
      if (removedMessage != null) {
        se.pridatra.lp.Lightpilot.showAlert("Information", removedMessage, null).scheduleShow(5000L);
      }
      break;
    default:
      super.handleCommand(c);
      break;
    }
  }

  public ServerRequest requestData(boolean inBackground, boolean screenOnly) {
    // With screenOnly, a request still in flight is returned rather than starting another; a
    // foreground request also shows a progress dialog.
    if (screenOnly && pendingRequest != null) {
      return pendingRequest;
    }
    pendingRequest = ServerRequest.destSyncRequest(favourites.size() != 0,
        favourites.listKey, inBackground, favourites.getAll(), this);
    if (!inBackground) {
      se.pridatra.lp.Lightpilot.showDataDialog("Donn\u00e9es en cours", pendingRequest);
    }
    return pendingRequest;
  }

  public void sendPacket(ServerRequest req, int code, Object result) {
    // ignore, handled by deliverData()
  }

  /**
   * New places from the server are added, which starts another background sync, and are shown in
   * the detail screen. Otherwise a foreground request shows the store's message when this screen
   * is current, or just closes its dialog. The current screen is then rebuilt, or gets command
   * 134, which the language and services screens treat as a refresh.
   */
  public void deliverData(boolean inBackground, boolean replaces,
      String listKey, int addedCount, int updatedCount, int deletedCount,
      se.pridatra.lp.util.Place[] places, Vector/*<Place>*/ added) {
    try {
      String message = favourites.applyServerData(replaces, listKey, addedCount,
          updatedCount, deletedCount, places);
      if (added.size() > 0) {
        addDestinations(added);
        ItemDetailScreen.showItems(added, false, 0);
      } else if (se.pridatra.lp.Lightpilot.getCurrentScreenId() == screenNumber && !inBackground) {
        se.pridatra.lp.Lightpilot.showAlert("Information", message, null);
      } else if (!inBackground) {
        se.pridatra.lp.Lightpilot.dismissDialog();
      }
    } catch (IOException e) {
      se.pridatra.lp.Lightpilot.logError("deliverData", e);
    }

    if (se.pridatra.lp.Lightpilot.getCurrentScreenId() == screenNumber) {
      onEnter();
    } else {
      se.pridatra.lp.Lightpilot.currentScreen.handleCommand((short) 134);
    }

    pendingRequest = null;
  }

  /**
   * The request is passed on only when none is pending, the pending request's Boolean argument is
   * false, or pri is 60. The current screen always gets command 135 afterwards, which closes the
   * language and services screens.
   */
  public void send(ServerRequest req, int code, int pri, Object data) {
    if (pendingRequest == null
        || !((Boolean) pendingRequest.objArg).booleanValue()
        || pri == 60) {
      super.send(req, code, pri, data);
    }
    se.pridatra.lp.Lightpilot.currentScreen.handleCommand((short) 135);
    pendingRequest = null;
  }

  /**
   * A saved place is touched only when its name really changes, then sorted, saved and rebuilt; an
   * unsaved place becomes a favourite of kind 4. A folder is renamed only when the trimmed name
   * differs.
   */
  public void onItemSelected(short id, String value) {
    try {
      String newName = value.trim();
      if (id == 9 && list.getCount() > 0) {
        Object o = list.getSelected();
        if (o instanceof Place) {
          Place p = (Place) o;
          if (p.isSaved() && !newName.equals(p.getName())) {
            p.touch();
          }
          p.setName(newName);
          if (p.isSaved()) {
            favourites.sort();
            favourites.save();
            onEnter();
          } else { // promote to favourite entry
            p.kind = 4;
            addDestination(p);
            onEnter();
          }
          se.pridatra.lp.Lightpilot.showAlert("Information",
              "La destination a \u00e9t\u00e9 renomm\u00e9e", null).scheduleShow(5000L);
        } else {
          FavouriteFolder folder = (FavouriteFolder) o;
          String folderName = folder.name;
          // rename folder
          if (!folderName.equals(newName)) {
            favourites.renameGroup(folderName, newName);
            onEnter();
            repaint(false);
          }
        }
      }
    } catch (IOException e) {
      se.pridatra.lp.Lightpilot.logError("setText", e);
    }
  }

  public void reset() {
    favourites = new DestinationStore();
    try {
      favourites.load();
    } catch (Exception e) {
      se.pridatra.lp.Lightpilot.logError("Favourites", e);
    }
    needsReload = true;
  }

  /**
   * When local-search categories are not loaded, asks screen 2 for a foreground sync, reusing one
   * in flight, and returns true.
   */
  public static boolean checkLocalSearch() {
    if (se.pridatra.lp.localsearch.SearchCategory.categories == null) {
      FavouritesScreen fs = (FavouritesScreen) se.pridatra.lp.Lightpilot
          .getScreen(2);
      fs.requestData(false, true);
      return true;
    }
    return false;
  }

}
