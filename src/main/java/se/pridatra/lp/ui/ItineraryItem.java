/*
 * Builds one row of the itinerary list for a single waypoint, holding the flags and numbers the
 * list needs to draw and label it. For waypoints before the route's start index, the constructor
 * looks up a missed or passed time, and those rows show that time instead of distance and
 * duration. Other rows show live navigator figures while highlighted and not hidden, and otherwise
 * the values that ItineraryPage.sendPacket writes into the public fields.
 */
package se.pridatra.lp.ui;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PostalAddress;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.widget.ListItem;

class ItineraryItem implements ListItem
{
    private Place waypoint = null;
    /**
     * Both stay -1 until a server response fills them; while either is -1, an unhighlighted row
     * shows "..." instead of a number.
     */
    public int distance = -1;
    public int duration = -1;
    public int index = -1;
    private boolean isLast = false;
    /**
     * Starts true, so a new row reads live figures from the navigator until setHighlighted(false)
     * switches it to the stored fields.
     */
    private boolean highlighted = true;
    private boolean hasFlag = true;
    private Calendar time = null;
    private boolean passed = false;
    private boolean missed = false;
    private boolean hidden = false;
    private final ItineraryPage owner;

    ItineraryItem(ItineraryPage owner, Place waypoint, int index, boolean last, boolean flag, boolean hidden)
    {
        this.owner = owner;
        this.waypoint = waypoint;
        this.index = index;
        this.isLast = last;
        this.hasFlag = flag;
        this.hidden = hidden;

        loadTimes();
    }

    private void loadTimes()
    {
        // Only waypoints already behind the route's start index have a recorded time; upcoming
        // ones keep time null and both flags false.
        if (index >= Lightpilot.navigator.getRoute().getStartIndex())
        {
            return;
        }

        // The missed map is checked first, so a waypoint present in both maps counts as missed.
        // The stored Long is used as milliseconds since the epoch, as Date expects.
        if (Lightpilot.navigator.getRoute().missedTimes.containsKey(waypoint))
        {
            time = Calendar.getInstance();
            time.setTime(new Date(((Long)Lightpilot.navigator.getRoute().missedTimes.get(waypoint)).longValue()));

            missed = true;
        }
        else if (Lightpilot.navigator.getRoute().passedTimes.containsKey(waypoint))
        {
            time = Calendar.getInstance();
            time.setTime(new Date(((Long)Lightpilot.navigator.getRoute().passedTimes.get(waypoint)).longValue()));

            passed = true;
        }
    }

    public void setPosition(PostalAddress info)
    {
        // Fills the address only for a waypoint that has none yet, and renames it only while it
        // still carries the generic "Position sur carte" name.
        if (waypoint.info == null && info != null)
        {
            waypoint.info = info;

            if ("Position sur carte".equals(waypoint.getName()))
            {
                waypoint.setName(info.formatLabel());
            }
        }
    }

    public String toString()
    {
        return waypoint.toString();
    }

    public boolean isSelectable()
    {
        return waypoint.isSelectable();
    }

    public int getTextStyle()
    {
        // 0 marks an upcoming waypoint and 2 one before the start index; ItineraryPage offers move
        // and delete only for style 0.
        return (index >= Lightpilot.navigator.getRoute().getStartIndex() ? 0 : 2);
    }

    public short getRightCommand()
    {
        return waypoint.getRightCommand();
    }

    public void setHighlighted(boolean flag)
    {
        highlighted = flag;
    }

    public String getTitle()
    {
        if (missed)
        {
            return ScreenUtil.fillPlaceholder("Vous avez manqu\u00e9 %1", ScreenUtil.formatTime(time));
        }
        else if (passed)
        {
            return ScreenUtil.fillPlaceholder("Vous avez pass\u00e9 %1", ScreenUtil.formatTime(time));
        }

        return ((highlighted && !hidden) ? "Distance: " + ScreenUtil.formatDistanceShort(Math.abs(Lightpilot.navigator.distanceAt(index)), false) : (distance == -1 || duration == -1 ? "Distance: ..." : "Distance: " + ScreenUtil.formatDistanceShort(distance, false) + " "));
    }

    public String getLabel()
    {
        // Returning null leaves only the title line, with its time, for missed or passed rows.
        if (missed || passed)
        {
            return null;
        }

        return ((highlighted && !hidden) ? "Dur\u00e9e: " + ScreenUtil.formatDuration(Math.abs(Lightpilot.navigator.durationAt(index)), false, 1) : (distance == -1 || duration == -1 ? "Dur\u00e9e: ..." : "Dur\u00e9e: " + ScreenUtil.formatDuration(duration, false, 0)));
    }

    public void paintItem(Graphics g, int screenX, int screenY, int screenWidth)
    {
        TurnInstruction.drawFlagAt(g, screenX, screenY, (!isLast), (missed || passed), index, screenWidth);

        // hasFlag is false when the current route does not contain this place, so waypoints added
        // on this screen get the overlay icon.
        if (!hasFlag)
        {
            ScreenUtil.drawIcon(g, screenX, screenY, "newFlagOverlay_22x22", screenWidth);
        }
    }

    public int getMenuIconType()
    {
        return 1;
    }
    static Place getWaypoint(ItineraryItem item)
    {
        return item.waypoint;
    }
    static boolean isPassed(ItineraryItem item)
    {
        return item.passed;
    }
    static boolean isMissed(ItineraryItem item)
    {
        return item.missed;
    }
}
