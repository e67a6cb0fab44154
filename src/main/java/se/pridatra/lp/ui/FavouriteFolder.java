/*
 * Represents one folder row in the favourites list, either a fixed kind such as recent searches or
 * received items, or a user folder named after a favourite group, together with the number of
 * favourites it holds. The list draws it through paintItem, labels it with toString and shows
 * getTitle as its count line.
 */
package se.pridatra.lp.ui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.widget.ListItem;

class FavouriteFolder implements ListItem {
  public final static int USER_FOLDER = 0;
  public final static int NEW_FOLDER = 1;
  public final static int ROOT = 2;
  public final static int SEARCH_RESULTS = 3;
  public final static int RECEIVED_ITEMS = 4;

  private final FavouritesScreen owner;

  public int type = 0; // USER_FOLDER by default
  public String name = null;

  // number of favourites in the folder
  public int count = 0;

  FavouriteFolder(FavouritesScreen owner, int type, int items) {
    this.owner = owner;
    this.type = type;
    count = items;
  }

  FavouriteFolder(FavouritesScreen owner, String value) {
    this.owner = owner;
    name = value;
    count = 1;
    if (name.equals("@@received")) {
      type = RECEIVED_ITEMS;
    }
  }

  public void paintItem(Graphics g, int x, int y, int h) {
    String icon = "folder_22x22";
    switch (type) {
    case RECEIVED_ITEMS:
      icon = "folderReceived_22x22";
      break;
    case SEARCH_RESULTS:
      icon = "folderSearch_22x22";
      break;
    }
    se.pridatra.lp.util.ScreenUtil.drawIcon(g, x, y, icon, h);
  }

  public boolean isSelectable() {
    return false;
  }

  public short getRightCommand() {
    return 1;
  }

  public String toString() {
    switch (type) {
    case NEW_FOLDER:
      return "Nouveau dossier";
    case ROOT:
      return "Menu principal";
    case FavouriteFolder.RECEIVED_ITEMS:
      return "Destinations re\u00e7ues";
    case FavouriteFolder.SEARCH_RESULTS:
      return "Recherches r\u00e9centes";
    }
    return name;
  }

  public String getLabel() {
    return null;
  }

  /**
   * A count of 1 gives the singular text, and 3 gives "%1 favoris" filled with 3; NEW_FOLDER and
   * ROOT get an empty string.
   */
  public String getTitle() {
    switch (type) {
    case SEARCH_RESULTS:
    case RECEIVED_ITEMS:
    case USER_FOLDER:
      return count == 1 ? "1 favori"
                        : se.pridatra.lp.util.ScreenUtil.fillPlaceholder("%1 favoris", Integer.toString(count));
    }
    return "";
  }

  public int getMenuIconType() {
    return 2;
  }

  public int getTextStyle() {
    return 0;
  }

  /**
   * A String matches against the folder name, so a group name can find its folder; any other
   * object must be this same instance.
   */
  public boolean equals(Object other) {
    if (other instanceof String) {
      return se.pridatra.lp.util.ScreenUtil.objectsEqual(name, other);
    }
    return this == other;
  }

}
