/*
 * Describes one map layer read from a stream: a type byte and a zoom range stored as ints in
 * hundredths. The type selects an icon resource and a display name, and only types 0 to 3 have
 * either.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class MapLayer
{
	public int type;
	public float minValue;
	public float maxValue;
	
	public Box region;
	
	public MapLayer(DataInputStream dis) throws IOException
	{
		type = dis.read();
		// E.g. 1250 gives 12.5.
		minValue = dis.readInt() / 100.0f;
		maxValue = dis.readInt() / 100.0f;
	}
	
	public boolean contains(float zoom)
	{
		// Both ends are inclusive, and types above 3 never match.
		return zoom >= minValue && zoom <= maxValue &&
			type <= 3;
	}
	
	public Image getIcon(boolean selected)
	{
		// E.g. type 2 selected gives "/mapSatelliteSelected.png"; an unknown type returns null
		// without loading anything.
		StringBuffer buffer = new StringBuffer();
		buffer.append("/map");
		switch (type)
		{
		case 0:
			buffer.append("Street");
			break;
		case 1:
			buffer.append("Terrain");
			break;
		case 2:
			buffer.append("Satellite");
			break;
		case 3:
			buffer.append("Nautical");
			break;
		default:
			return null;
		}
		buffer.append(selected ? "Selected.png" : "Unselected.png");
		return ScreenUtil.getImage(buffer.toString());
	}
	
	public String getName()
	{
		switch (type)
		{
		case 0:
			return "Plan des rues";
		case 1:
			return "Cartes topographiques";
		case 2:
			return "Images satellite";
		case 3:
			return "Carte marine";
		default:
			return null;
		}
	}
}
