package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.ui.FormScreen;
import se.pridatra.lp.ui.QuestionDialog;
import se.pridatra.lp.ui.Theme;

/**
 * Traffic messages read for an area or for a route, filtered by a flag mask and by expiry.
 */
public class TrafficMessageSet
{
    public static long HOUR_MS = 3600 * 1000L;
    public static long TWO_MINUTES_MS = 2 * 60 * 1000L;
    public static long MINUTE_MS = 60 * 1000L;
    
    private Vector messages = null;
    
    public TrafficMessage nearestWarning = null;
    
    private int flags = 0;
    private long readTime = 0L;
    private long nextCheckTime = 0L;
    
    public int id = -1;
    
    public Waypoint[] segments = null;

    public int routeId = -1;
    
    public long expiryTime = 0L;
    
    private BoundingBox bounds = null;
    public float radius = 0.0f;
    
    public String title = null;
    public String subtitle = null;
    public byte level = 0;
    public String startName = null;
    public String endName = null;
    public int distance = 0;
    public int speed = 0;
    public int count = 0;
    public int duration = 0;

    /**
     * Area set: id stays -1, so read() expects no route block.
     */
    public TrafficMessageSet(BoundingBox area, float metersRadius, int messageFlags)
    {
        bounds = area;
        radius = metersRadius;
        flags = messageFlags;
    }

    /**
     * Route set: any id other than -1 makes read() expect the route block.
     */
    public TrafficMessageSet(int routeID, int messageFlags)
    {
        id = routeID;
        flags = messageFlags;
    }

    /**
     * Stream order: boolean summary. If id != -1, then int routeId, short ttl in seconds, a short
     * count and that many Waypoints, and a boolean ahead of the detail fields. Last come a short
     * message count and the messages.
     */
    public void read(DataInputStream in, StringIo strIO) throws IOException
    {
        boolean summary = in.readBoolean();
        
        boolean hasRouteInfo = id != -1;
        
        readTime = System.currentTimeMillis();
        
        // Read route information
        if (hasRouteInfo)
        {
            routeId = in.readInt();

            short ttl = in.readShort();
            // Validity below 60 s, negative values included, is raised to 60. A ttl of 300 expires
            // 300000 ms after readTime; a short times 1000 fits in an int.
            if (ttl < 60)
            {
                Lightpilot.logMessage("Wrong validity " + ttl);
                ttl = 60;
            }

            expiryTime = readTime + (ttl * 1000);

            short n = in.readShort();
            segments = new Waypoint[n];
            for (int i = 0; i < n; i++)
            {
                segments[i] = new Waypoint(in);
            }
            
            if (in.readBoolean())
            {
                title = strIO.readByteString(in);
                subtitle = strIO.readShortString(in);
                level = in.readByte();
                startName = strIO.readShortString(in);
                endName = strIO.readShortString(in);
                distance = in.readInt();
                speed = in.readShort();
                count = in.readInt();
                duration = in.readInt();
                // Fixed-width detail fields: byte 1 + int 4 + short 2 + int 4 + int 4 = 15 bytes.
                ServerRequest.bytesRead += 15;
            }
            
            // routeId 4 + ttl 2 + waypoint count 2 + detail flag 1 = 9 bytes.
            ServerRequest.bytesRead += 9;
        }
        else
        {
            // Messages without route information are valid for a day
            expiryTime = readTime + 24 * 60 * 60 * 1000L;
        }

        short n = in.readShort();
        // summary flag 1 + message count 2 = 3 bytes.
        ServerRequest.bytesRead += 3;
        
        messages = new Vector(n);

        if (n > 0)
        {
            for (int i = 0; i < n; i++)
            {
                TrafficMessage tm = new TrafficMessage(in, strIO, readTime, summary, hasRouteInfo);
                messages.addElement(tm);
            }
        }

        // Drops messages already expired on arrival and sets nextCheckTime.
        purgeExpired();
    }
    
    /**
     * Returns number of messages in this set.
     */
    public int size()
    {
        return messages.size();
    }
    
    /**
     * Returns a message that corresponds to the given index.
     */
    public TrafficMessage getMessage(int i)
    {
        return (TrafficMessage) messages.elementAt(i);
    }
    
    /**
     * Finds a traffic message by its code.
     */
    public TrafficMessage findById(int id)
    {
        int n = messages.size();
        for (int i = 0; i < n; i++)
        {
            TrafficMessage tm = getMessage(i);
            if (tm.code == id)
            {
                return tm;
            }
        }
        return null;
    }

    public BoundingBox getBounds()
    {
        // A set built for an area returns that same box. Otherwise the union of message areas and
        // the current GPS position is rebuilt on each call.
        if (bounds != null)
        {
            return bounds;
        }
        BoundingBox area = new BoundingBox();
        int n = size();
        for (int i = 0; i < n; i++)
        {
            area.merge(getMessage(i).getArea());
        }
        area.include(Lightpilot.gpsReceiver.position);
        return area;
    }

    /**
     * Returns the mask used to filter this message set.
     */
    public int getFlags()
    {
    	return flags;
    }
    
    /**
     * Makes sure that this set corresponds to the given mask
     * @param newFlags New flags to apply
     * @return False if the set is no longer valid.
     */
    public boolean applyFlags(int newFlags)
    {
    	if (flags == newFlags)
    	{
    		return true;
    	}

    	// A nonzero result means newFlags asks for bits this set was not filtered with, which
    	// filtering cannot supply. Flags 0x6 with newFlags 0x5 gives 0x1 and returns false. A
    	// narrower mask only removes messages.
    	if ((newFlags & ~flags) > 0)
    	{
    		return false;
    	}
    	
    	int n = size();
    	for (int i = 0; i < n; i++)
    	{
            if (!getMessage(i).isInMask(newFlags))
            {
                messages.removeElementAt(i);
                // Stepping i and n back keeps the scan on the element that shifted into slot i.
                i--; n--;
            }
    	}
    	this.flags = newFlags;
    	
    	return true;
    }

    /**
     * Checks whether the set of messages is still valid.
     * @return True while the messages are within their lifetime.
     */
    public boolean isValid()
    {
        // Any set bit inside mask 0xffed shortens the lifetime to two minutes. Otherwise it is one
        // hour from readTime.
        long life = ((flags & 0xffed) > 0) ? TWO_MINUTES_MS : HOUR_MS;
        return (System.currentTimeMillis() - readTime) < life;
    }

    /**
     * Removes messages that have passed their expiry time.
     * @return True if the check was skipped.
     */
    private boolean purgeExpired()
    {
        long now = System.currentTimeMillis();
        long nextExpiryTime = Long.MAX_VALUE;
        
        // nextCheckTime is the earliest remaining expiry, so calls before it skip the scan. It
        // starts at 0, so the first call always scans. An expiry of 0 never expires, and if no
        // message with an expiry is left, nextCheckTime becomes Long.MAX_VALUE.
        if (now > nextCheckTime)
        {
        	int n = size();
        	for (int i = 0; i < n; i++)
        	{
        		long messageExpiry = getMessage(i).expiryTime;
        		if (messageExpiry == 0)
        		{
        			continue;
        		}
        		if (messageExpiry <= now)
        		{
        			messages.removeElementAt(i);
        			i--; n--;
        		}
        		else if (nextExpiryTime > messageExpiry)
        		{
        			nextExpiryTime = messageExpiry;
        		}
        	}
        	nextCheckTime = nextExpiryTime;

            return false;
        }
        return true;
    }

    /**
     * Removes messages already passed among the first three and shows a notification
     * for the first message whose notification distance has been reached.
     * 
     * @param distance Current position along the route.
     * @return True if a notification was shown.
     */
    public boolean checkDistance(int distance)
    {
        // Only the first three messages are examined. Removals shrink n, so later messages do not
        // move into the window during this call.
        int n = Math.min(size(), 3);
        boolean addedWarnings = false;
        
        TrafficMessage nearest = null;
        
        for (int i = 0; i < n; i++)
        {
            TrafficMessage tm = getMessage(i);
            // A maxDelay below the current distance means the message lies behind.
            if (tm.maxDelay < distance)
            {
                // Purge warnings already passed
                messages.removeElementAt(i);
                i--; n--;
                continue;
            }
            int delay = tm.minDelay - distance;
            
            if (delay < tm.delayStep && nearest == null)
            {
                nearest = tm;
            }

            // Notifies when delayLimit is set and the remaining distance is below it. minDelay
            // 5000 at distance 3500 gives delay 1500, which triggers at delayLimit 2000.
            if (tm.delayLimit == 0 || delay >= tm.delayLimit)
                continue;
            
            // At most one dialog per call, yet every message reaching its limit is still marked
            // notified below.
            if (!addedWarnings)
            {
                Lightpilot.commandQueue.sendByte((byte) 55, (byte) 0);
                
                QuestionDialog dialog = new QuestionDialog(tm.getTypeName(), tm.title, "Afficher", "Annuler", Lightpilot.getScreen(0), (short) 91, (short)-1, (short)-1, null);
                dialog.rightLabel = "popupInfo_28x28";
                dialog.payload = tm;
                
                dialog.scheduleShow(10000L);
                
                TextPanel panel = new TextPanel(Theme.plainFont, FormScreen.getUsableWidth() - 10 - Theme.scrollbarWidth);

                int paneColor = Palette.palette[8];
                
                int margin = 10;
                panel.wrapText("Distance:", Theme.boldFont, paneColor, 0);
                panel.addHeader("car_22x22", margin);
                panel.addTextItem(tm);

                panel.addSpacing(10);
                panel.wrapText("Description:", Theme.boldFont, paneColor, 0);
                panel.addIndentedText(tm.title, margin);
                panel.indented = false;

                dialog.addContent(panel, 0);

                Lightpilot.showDialog(dialog);

	    		addedWarnings = true;
            }
            // Each message is notified only once
            tm.delayLimit = 0;
        }

        purgeExpired();
        nearestWarning = nearest;
        return addedWarnings;
    }

    /**
     * Returns a message set ID that changes every time the set is modified. Expiry time is checked on hash code calculation.
     */
    public int hashCode()
    {
        // Purging first means an expiry changes size and nextCheckTime, and so the hash that
        // MapRenderer.drawOverlays compares. Long.MAX_VALUE counts as 0, and the sum is truncated
        // to int.
        purgeExpired();
        return (int) (readTime + flags + size() + (nextCheckTime == Long.MAX_VALUE ? 0L : nextCheckTime));
    }
    
    /**
     * Returns a human-readable title to display in lists.
     */
    public String toString()
    {
        return ScreenUtil.fillPlaceholder("%1 messages trafic", Integer.toString(size()));
    }
    
    public String getSortName()
    {
        return "Tri par distance";
    }
    
    public void clear()
    {
        // size() and the other accessors need read() to create a new vector before further use.
        messages = null;
        nearestWarning = null;
    }
    
}
