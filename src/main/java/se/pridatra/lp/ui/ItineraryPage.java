/*
 * Lets the user edit the list of waypoints of the current route before applying it. The screen
 * keeps its own working copy of the route's Place objects, loaded lazily and changed by inserts,
 * deletes and moves, while matchesRoute compares that copy to the route by identity to tell
 * whether anything changed. rebuild turns the copy into ItineraryItem rows. When the copy differs,
 * paint sends a route info request tagged with a hash of the copy, and sendPacket copies distances
 * and durations into the rows only if the returned hash still matches. Command 2 starts a new
 * route from the edited copy, while reset discards the copy.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PostalAddress;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ListWidget;

public class ItineraryPage extends BaseForm
{    
    /**
     * Working copy of the route's waypoints; null means not loaded yet, and reset returns it to
     * null so the next visit reloads from the route.
     */
    private Vector waypoints = null;
    private ListWidget list = null;
    /**
     * Hash of the waypoints at the last rebuild, sent with each request and checked against the
     * response to drop stale answers.
     */
    private int routeHash = 0;
    private Button recalcLabel = null;
    private int routeMode = 0;
    /**
     * The place most recently inserted by addStop, which command 7 removes again.
     */
    private Place selected = null;
    private ServerRequest pendingRequest  = null;
    /**
     * Null means no usable result yet, which lets paint send a new request; every edit clears it.
     */
    private Object[] cachedResponse = null;

    public static void show(boolean reverseAnim)
    {
        ItineraryPage screen = (ItineraryPage)Lightpilot.getScreen(39);

        // loadWaypoints does nothing when a copy already exists, so edits made earlier stay
        // visible until reset.
        screen.loadWaypoints();
        screen.rebuild();

        screen.focusWidget(screen.list);
        screen.list.setSelectedIndex(0);

        Lightpilot.navigateTo(39, reverseAnim);
    }

    public static void addStop(boolean animated, Place target)
    {
        // A stop closer than 30 distance units to the current GPS position is refused.
        if (target.position.distanceTo(Lightpilot.gpsReceiver.position) < 30)
        {
            Lightpilot.showAlert("Information", "Vous \u00eates d\u00e9j\u00e0 \u00e0 votre destination.", null);
            return;
        }

        ItineraryPage screen = (ItineraryPage)Lightpilot.getScreen(39);

        screen.loadWaypoints();

        Vector items = screen.waypoints;
        int count = items.size();

        // Refused once the list holds 10 or more entries, so this path can grow it to at most 10.
        if (count > 9)
        {
            Lightpilot.showAlert("Information", "Vous ne pouvez plus ajouter d'\u00e9tape \u00e0 votre trajet.", null);
            return;
        }

        // Only waypoints from the start index on are checked, so a stop may lie close to one
        // already passed.
        for (int i = Lightpilot.navigator.getRoute().getStartIndex(); i < count; i++)
        {
            Place wps = (Place)items.elementAt(i);

            if (target.position.distanceTo(wps.position) < 30)
            {
                Lightpilot.showAlert("Information", "Les position choisies sont trop proches d'un autre \u00e9l\u00e9ment de votre itin\u00e9raire et ne peuvent pas \u00eatre ajout\u00e9es.", null);
                return;
            }
        }

        screen.insertWaypoint(target);
        screen.rebuild();

        // When screen 39 is already in the history, the new stop is shown with the recalculation
        // button focused; otherwise a dialog asks for confirmation and is given command codes 2
        // and 7, which handleCommand maps to applying the list and removing the just-inserted
        // stop.
        if (Lightpilot.isInHistory(39) == true)
        {
            screen.focusWidget(screen.recalcLabel);
            Lightpilot.navigateTo(39, animated);
        }
        else
        {
            screen.focusWidget(screen.list);
            screen.list.setSelectedIndex(0);

            String title =  (Lightpilot.navigator.isWalkingMode() ? "Passer par" : "Passer par");
            String text = ScreenUtil.fillPlaceholder("Souhaitez-vous ajouter %1 \u00e0 votre itin\u00e9raire comme une escale interm\u00e9diaire ?", target.getName());

            Lightpilot.showDialog(new QuestionDialog(title, text, "OK", "Annuler", screen, (short)2, (short)7, (short)7, null));
        }
    }

    public static void reset()
    {
        ItineraryPage screen = (ItineraryPage)Lightpilot.getScreen(39);

        // Pops the screen only when it is on top, then drops both the copy and any result so
        // nothing stale survives.
        if (Lightpilot.getCurrentScreenId() == 39)
        {
            Lightpilot.popScreen();
        }

        screen.waypoints = null;
        screen.cachedResponse = null;
    }

    private void loadWaypoints()
    {
        if (waypoints == null)
        {
            waypoints = new Vector();

            Route route = Lightpilot.navigator.getRoute();

            if (route != null)
            {
                routeMode = route.getMode();

                int count = route.getItems().size();

                for (int i = 0; i < count; i++)
                {
                    // Copies references, not Place objects; matchesRoute depends on this because
                    // it compares elements with ==. With no route the copy stays empty.
                    Place wps = (Place)route.getItems().elementAt(i);

                    waypoints.addElement(wps);
                }
            }
        }
    }

    private void insertWaypoint(Place point)
    {
        Route route = Lightpilot.navigator.getRoute();
        // Searches only from the route's start index, or from 0 without a route, so a stop is
        // never placed among passed waypoints.
        int idx = findInsertIndex(Lightpilot.gpsReceiver.position, waypoints, point, (route != null ? route.getStartIndex() : 0));

        waypoints.insertElementAt(point, idx);

        // focus the newly added waypoint in the list

        list.setSelectedIndex(idx);

        // Remembering the place lets command 7 undo the insertion, and clearing the cache makes
        // paint request fresh figures for the new list.
        selected = point;
        cachedResponse = null;
    }

    private boolean matchesRoute()
    {
        // Has a side effect: when nothing is loaded it loads the route and reports a match, since
        // the fresh copy equals the route.
        if (waypoints == null)
        {
            // at this point, we have no waypoints loaded
            // and the comparison irrelevant...

            loadWaypoints();
            return true;
        }

        boolean match = false;
        Vector items = Lightpilot.navigator.getRoute().getItems();
        int count = items.size();

        if (count == waypoints.size())
        {
            match = true;

            for (int i = 0; i < count; i++)
            {
                // Compares by identity and position, so a reordering counts as a change: route [A,
                // B, C] against copy [A, C, B] gives false.
                match = (match && items.elementAt(i) == waypoints.elementAt(i));
            }
        }

        return match;
    }

    private void removeSelected()
    {
        if (this.selected != null)
        {
            waypoints.removeElement(selected);
            rebuild();
        }
    }
    
    public ItineraryPage(PaintCanvas canvas)
    {
        // 39 is the same screen id that the static methods pass to Lightpilot.getScreen and
        // navigateTo.
        super(canvas, 3, 39);
        
        setTitleAndIcon("Itin\u00e9raire", "travelPlan_28x28");
        
        list = ListWidget.create(this);
        addWidget(list);

        recalcLabel = new Button(this, "Recalcul de l'itin\u00e9raire", (short)2);
        addWidget(recalcLabel);
    }
    
    private int computeHash(Vector items)
    {
        // Order-sensitive hash built by adding then doubling: positions hashing to h1 and h2 give
        // ((0 + h1) * 2 + h2) * 2 = 4*h1 + 2*h2. Overflow wraps silently as int arithmetic does.
        int hash = 0;

        for (int i = 0; i < items.size(); i++)
        {
            Place wps = (Place)items.elementAt(i);

            hash += wps.position.hashCode();
            hash *= 2;
        }

        return hash;
    }

    public void rebuild()
    {
        if (waypoints == null)
        {
            return;
        }

        // The hash is refreshed before any request is made, so the tag paint sends matches the
        // list now shown.
        routeHash = computeHash(waypoints);

        int total = waypoints.size();
        Vector itinerary = new Vector();

        // Computed once for all rows: when the copy differs from the route, no row shows live
        // navigator figures.
        boolean hidden = !matchesRoute();
        Route route = Lightpilot.navigator.getRoute();

        for (int i = 0; i < total; i++)
        {
            Place wps = (Place)waypoints.elementAt(i);
            boolean isLast = (i == total - 1);
            boolean hasFlag = route.contains(wps);

            itinerary.addElement(new ItineraryItem(this, wps, i, isLast, hasFlag, hidden));
        }

        list.setItems(itinerary);

    }
    
    public void handleCommand(short command)
    {
        // The selection is read once up front; cases that rebuild the list use this value to
        // reselect.
        int index = list.getSelectedIndex();

        switch (command)
        {
            case 0:
            {
                // Leaving with unapplied edits asks first; confirming arrives as command 62.
                if (!matchesRoute())
                {
                    String p = "Les modifications de votre itin\u00e9raire seront abandonn\u00e9es.";

                    Lightpilot.showDialog(new QuestionDialog("Annuler", p, "OK", "Annuler", this, (short)62, (short)-1, (short)-1, null));
                }
                else
                {
                    // pressing cancel when cached waypoints are unmodified
                    // causes this screen to close immediately...

                    Lightpilot.popScreen();
                }

                break;
            }
            case 1:
            {
                Vector v = new Vector();
                
                // With one waypoint there is nothing to move or delete, so details open directly.
                if (waypoints.size() == 1)
                {
                    // no item options for single waypoint...

                    handleCommand((short)13);
                    
                }
                else
                {
                    v.addElement(new SearchCommand("D\u00e9tails", (short)13));

                    // Move and delete are offered only for an upcoming waypoint and when the route
                    // itself has more than one item. Up is hidden for the first row and down for
                    // the last, which keeps index - 1 and index + 1 in range in cases 147 and 148.
                    if (((ItineraryItem)list.getSelected()).getTextStyle() == 0)
                    {
                        // move and delete options are only shown for waypoints
                        // not yet passed, and only if the route contains multiple items

                        if (Lightpilot.navigator.getRoute().itemCount() > 1)
                        {
                            if (index != 0)
                            {
                                v.addElement(new SearchCommand("Plus haut", (short)147)); 
                            }
                            
                            if (index != list.getCount() - 1)
                            {
                                v.addElement(new SearchCommand("Plus bas", (short)148));
                            }
                            
                            if (waypoints.size() > 1)
                            {
                                v.addElement(new SearchCommand("Effacer", (short)12));
                            }
                        }
                    }

                    if (v.size() > 0)
                    {
                        Lightpilot.showDialog(new ListScreen(this, "Menu", Palette.titleText, v, 0, false));
                    }
                    
                }
                
                break;
            }
            case 7:
            {
                removeSelected();
                break;
            }
            case 12:
            {
                // Asks before deleting; confirming arrives as command 38, which removes the
                // element at the selection read then.
                Place wps = (Place)waypoints.elementAt(index);

                String p = "Souhaitez-vous retirer %1 de votre itin\u00e9raire ?";
                String h = ScreenUtil.fillPlaceholder(p, wps.getName());

                Lightpilot.showDialog(new QuestionDialog("Effacer", h, "Oui", "Non", this, (short)38, (short)-1, (short)-1, null));
                break;
            }
            case 38:
            {
                waypoints.removeElementAt(index);
                cachedResponse = null;
                rebuild();

                // Clamps the selection after removal: deleting row 3 of 4 leaves 3 rows, so row 2
                // is selected.
                list.setSelectedIndex(Math.min(index, list.getCount() - 1));
                repaint(false);

                break;
            }
            case 62:
            {
                // Goes back and then discards the working copy, so the abandoned edits are lost.
                Lightpilot.navigateBack(4);
                reset();

                break;
            }
            case 2:
            {
                if (!matchesRoute())
                {
                    // applying user-changed waypoints...

                    Vector waypointList = new Vector();
                    // Waypoints before the start index are dropped when applying: with start 2 and
                    // copy [P0, P1, A, B], the new route gets [A, B].
                    int start = (Lightpilot.navigator.getRoute() != null ? Lightpilot.navigator.getRoute().getStartIndex() : 0);

                    for (int i = start; i < waypoints.size(); i++)
                    {
                        Place wps = (Place)waypoints.elementAt(i);

                        waypointList.addElement(wps);
                    }

                    RouteStartScreen.startRoute(waypointList, routeMode);
                }
                else
                {
                    // Nothing changed, so the screen just goes back without recalculating.
                    Lightpilot.navigateBack(4);
                }

                break;
            }
            case 149:
            {
                Lightpilot.navigateTo(39, true);
                break;
            }
            case 147:
            {
                // moving item one level up in the list...

                Object moved = waypoints.elementAt(index);

                waypoints.removeElementAt(index);
                // Remove and then reinsert one slot earlier swaps the item with its predecessor;
                // the cache is cleared because the order changed.
                waypoints.insertElementAt(moved, index - 1);

                cachedResponse = null;

                rebuild();
                list.setSelectedIndex(index - 1);
                repaint(false);

                break;
            }
            case 148:
            {
                // moving item down one level in the list...

                Object moved = waypoints.elementAt(index);

                waypoints.removeElementAt(index);
                // Same swap as above, toward the end of the list.
                waypoints.insertElementAt(moved, index + 1);

                cachedResponse = null;

                rebuild();
                list.setSelectedIndex(index + 1);

                repaint(false);

                break;
            }
            case 13:
            {
                ItineraryItem item = (ItineraryItem)list.getSelected();
                
                boolean lastWaypoint = (index == waypoints.size() - 1);
                // True when the item was already passed or missed, and passed along with the row's
                // original index to the detail screen.
                boolean realRoute = ((ItineraryItem.isPassed(item) || ItineraryItem.isMissed(item)));
                
                ItemDetailScreen.showItemWithOptions(ItineraryItem.getWaypoint(item), true, 2, lastWaypoint, realRoute, item.index);

                break;
            }
            case 18:
            {
                Lightpilot.showDialog(new ListScreen(this, "Chercher", "find_28x28", GuidanceScreen.buildFindMenu(), 0, false));
                break;
            }
            default:
            {
                super.handleCommand(command);
                break;
            }
        }
    }
    
    public boolean handleKeyPress(int key, boolean repeated)
    {
        // intercept this key to allow deleting
        // items from the list...

        if (key == 268435206 && !repeated)
        {
            // as the item menu: only a waypoint not yet passed, and not the only one
            if (waypoints.size() > 1 && ((ItineraryItem)list.getSelected()).getTextStyle() == 0 && Lightpilot.navigator.getRoute().itemCount() > 1)
            {
                handleCommand((short)12);
            }
            return false;
        }

        return super.handleKeyPress(key, repeated);
    }

    public void paint(Graphics g)
    {
        // The list's icon type is used only when the list has focus and more than one row.
        menuIconType = ((getFocusedWidget() == list && list.getCount() > 1) ? list.getKind() : 2);

        boolean changed = !matchesRoute();

        // Sends at most one request at a time, and only for an edited list without a result; after
        // an error, send leaves a non-null cache so this does not repeat every frame.
        if (cachedResponse == null && pendingRequest == null && changed)
        {
            // request update from server only if user has changed waypoints...
            // otherwise, results unchanged when (re)entering the screen

            pendingRequest = ServerRequest.routeInfoRequest(Lightpilot.gpsReceiver.position, waypoints, routeMode, routeHash, this);
        }

        // Relayout happens only when visibility flips, because the button takes space from the
        // list.
        if (recalcLabel.visible != changed)
        {
            recalcLabel.visible = changed;
            updateLayout();
        }

        // Both soft keys send command 0; handleCommand decides from matchesRoute whether to
        // confirm discarding edits or just close.
        if (changed)
        {
            setSoftKeys("Annuler", (short)0, "Options", (short)66);
        }
        else
        {
            setSoftKeys("Retour", (short)0, "Options", (short)66);
        }

        super.paint(g);
    }

    public void sendPacket(ServerRequest src, int status, Object response)
    {
        pendingRequest = null;
        // Expected layout: element 0 is the request's hash, and element i + 1 holds distance,
        // duration and address for row i, so the array needs one more entry than the list has
        // rows.
        cachedResponse = (Object[])response;

        if (((Integer)cachedResponse[0]).intValue() != routeHash)
        {
            // user has changed waypoints since last result...

            cachedResponse = null;
        }
        else
        {
            // updating waypoints with distances and durations...

            int count = list.getCount();

            for (int i = 0; i < count; i++)
            {
                ItineraryItem entry = (ItineraryItem)list.getItem(i);
                Object[] waypoint = (Object[])cachedResponse[i + 1];

                entry.distance = ((Integer)waypoint[0]).intValue();
                entry.duration = ((Integer)waypoint[1]).intValue();

                entry.setPosition((PostalAddress)waypoint[2]);
                // Clearing the highlight switches the row from live navigator figures to the
                // values just stored.
                entry.setHighlighted(false);
            }
        }

        repaint(false);
    }

    public void send(ServerRequest src, int status, int code, Object response)
    {
        // Rows stay highlighted, so they keep showing live figures, or "..." when hidden, until an
        // edit clears the cache.
        cachedResponse = new Object[] { "" }; // non-null so the request is not repeated

        pendingRequest = null;

        repaint(false);
    }

    public Vector getMenuItems()
    {
        Vector v = new Vector();

        v.addElement(SearchCommand.buildSearchMenu(screenNumber));

        return v;
    }

    public boolean updateLayout()
    {
        int width = getWidth();

        int listTop = contentTop + 1;
        // Example with height 300, bottomOffset 40, contentTop 30 and lineHeight 20: listTop is
        // 31, the button top is 235, and the list height shrinks from 229 to 235 - 31 - 6 = 198.
        int listBottom = height - bottomOffset;
        int listHeight = listBottom - listTop;

        if (recalcLabel.visible)
        {
            int buttonTop = (height - bottomOffset) - (Theme.lineHeight + 5);
            int buttonWidth = recalcLabel.getPreferredWidth(width / 3);

            listHeight = buttonTop - listTop - 1 - 5;

            // special layout handling for recalculation button...

            recalcLabel.setBounds((width - buttonWidth) / 2, buttonTop, buttonWidth, Theme.lineHeight);

            list.showBottomRule = true;
        }
        else
        {
            list.showBottomRule = false;
        }

        list.setBounds(0, listTop, width, listHeight);
        return false;
    }

    /**
     * Cheapest-insertion search: for each waypoint from start on, the cost is the detour of
     * visiting the new place just before it. Example: site S and waypoints A, B give cost d(S,P) +
     * d(P,A) - d(S,A) for A and d(A,P) + d(P,B) - d(A,B) for B. The result is always before an
     * existing waypoint, never after the last one.
     */
    private int findInsertIndex(GeoPoint site, Vector waypoints, Place place, int start)
    {
        int minValue = Integer.MAX_VALUE;
        int index = -1;
        int count = waypoints.size();

        GeoPoint position = place.position;

        for (int i = start; i < count; i++)
        {
            // calculating the distance difference between placing
            // the item before and after the one currently being
            // examined...
            //
            // we want to always insert the new item where the cost
            // of inserting it is lowest
            //
            // the first waypoint is being compared to the site (current position) and the
            // first waypoint in the list...

            GeoPoint point1 = (i == start ? site : ((Place)waypoints.elementAt(i - 1)).position);
            GeoPoint point2 = ((Place)waypoints.elementAt(i)).position;

            int cost = point1.distanceTo(position) + position.distanceTo(point2) - point1.distanceTo(point2);

            // Strict comparison keeps the earlier index when costs tie.
            if (cost < minValue)
            {
                minValue = cost;
                index = i;
            }
        }

        return index;
    }
}
