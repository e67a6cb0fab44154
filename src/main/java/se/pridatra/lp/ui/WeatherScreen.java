/*
 * Shows a form where the user picks a place from a fixed list, or the current position, and
 * requests its weather with a button. The constructor builds the selector entries, onEnter renames
 * the first entry to the current position's title and lays out the widgets, and updateLayout must
 * run before paint because it creates the info text that paint draws. Command 110 turns the
 * selection into a Place, opens it in the item detail screen and forwards the same command to
 * screen 6; command 0 closes an open overlay or leaves the screen.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceField;

public class WeatherScreen
	extends BaseForm
{
	private TextPanel infoText;
	private ChoiceField locationSelector;
	private int textTop;
	
	public String locationName;

	private Button weatherButton;

	/**
	 * Selector entry whose toString returns the name; onEnter changes the first entry's name in
	 * place.
	 */
	private static class PlaceEntry
	{
		public String placeName;
		public int latitude;
		public int longitude;
		
		PlaceEntry(String placeName, int latitude, int longitude)
		{
			this.placeName = placeName;
			this.latitude = latitude;
			this.longitude = longitude;
		}
		
		public String toString()
		{
			return placeName;
		}
	}
	

	public WeatherScreen(PaintCanvas paintCanvas)
	{
		super(paintCanvas, 4, 22);
		scrollable = true;
		
		locationSelector = new ChoiceField(this, "Lieu\u00A0", false);
		addWidget(locationSelector);
		
		this.weatherButton = new Button(this, "M\u00E9t\u00E9o", (short) 110);
		addWidget(weatherButton);
		
		setTitleAndIcon("M\u00E9t\u00E9o", "weather_28x28");
		
		setFocusIndex(0);
		
		
		Vector[] groups = new Vector[] {new Vector()};
		
		// Placeholder whose coordinates are never used, since command 110 takes the live GPS
		// position for index 0.
		groups[0].addElement(new PlaceEntry("Position actuelle", 0, 0));
		groups[0].addElement(new PlaceEntry("Bordeaux", 4483300, -56700));
		groups[0].addElement(new PlaceEntry("Lille", 5063300, 306700));
		groups[0].addElement(new PlaceEntry("Lyon", 4575000, 485000));
		groups[0].addElement(new PlaceEntry("Marseille", 4330000, 540000));
		groups[0].addElement(new PlaceEntry("Montpellier", 4360000, 388300));
		groups[0].addElement(new PlaceEntry("Nantes", 4721700, -155000));
		groups[0].addElement(new PlaceEntry("Nice", 4370000, 725000));
		groups[0].addElement(new PlaceEntry("Paris", 4886700, 233300));
		groups[0].addElement(new PlaceEntry("Strasbourg", 4858300, 775000));
		groups[0].addElement(new PlaceEntry("Toulouse", 4360400, 144400));
		groups[0].addElement(new PlaceEntry("Bangkok", 1377870, 10057580));
		groups[0].addElement(new PlaceEntry("Istanbul", 4100478, 2888031));
		groups[0].addElement(new PlaceEntry("Londres", 5150390, -12442));
		groups[0].addElement(new PlaceEntry("Madrid", 4042353, -369301));
		groups[0].addElement(new PlaceEntry("Moscou", 5576442, 3761874));
		groups[0].addElement(new PlaceEntry("New York", 4077409, -7397160));
		groups[0].addElement(new PlaceEntry("Rome", 4188645, 1249766));
		groups[0].addElement(new PlaceEntry("S\u00E3o Paulo", -2354406, -4664509));
		groups[0].addElement(new PlaceEntry("Stockholm", 5933229, 1806168));
		groups[0].addElement(new PlaceEntry("Sydney", -3387914, 15120935));
		groups[0].addElement(new PlaceEntry("Tokyo", 3568310, 13980901));
		
		locationSelector.setOptions(groups[0], 0, (short) 1);
	}
	
	
	public void onEnter()
	{	
		// Set first item to current position
		PositionTracker gps = Lightpilot.gpsReceiver;
		// Entry 0 is taken to be the position placeholder added first in the constructor.
		String positionName = gps.position.getTitle();
		((PlaceEntry) locationSelector.list.getItem(0)).placeName = positionName;
		
		scrollOffset = 0;
		// Layout rebuilds the info text, which paint needs.
		updateLayout();
	}


	/**
	 * Lays out the info text, the location selector and the weather button.
	 */
	public boolean updateLayout()
	{
		int panelWidth = getWidth();
		
		int indent = 10;    	// Absolute indent
		int btnWidth;			// Cache used to temporary store ideal width
		// Starts at the same contentTop + 10 that paint uses, so the selector sits just below the
		// painted info text.
		int y = contentTop + 10;
		
		infoText = new TextPanel("S\u00E9lectionnez une localit\u00E9 \u00E0 partir de la liste" +
				" pour obtenir la m\u00E9t\u00E9o locale", Theme.defaultFont, panelWidth - 2 * indent);
		
		// Each gap between widgets is 5 + 3 pixels.
		y += infoText.getTotalHeight() + 5 + 3;
		locationSelector.setBounds(indent, y, panelWidth - 2 * indent, Theme.lineHeight);		

		y += Theme.lineHeight + 5 + 3;
		btnWidth = weatherButton.getPreferredWidth(panelWidth / 3);
		weatherButton.setBounds((panelWidth - btnWidth) / 2, y, btnWidth, Theme.lineHeight);

		// textTop, where paint puts the location text, lies 10 pixels under the button.
		textTop = y + Theme.lineHeight + 5 + 5;
		return true;
	}
	
	
	public void handleCommand(short command)
	{
		switch (command)
		{
			case 0:
			{
				if (overlay != null)
				{
					overlay = null; // Close the open overlay
					repaint(false);
				}
				else
				{
					Lightpilot.popScreen();
				}
				break;
			}
			case 110:
			{
				// Selected location index, 0 for the user position
				int sel = locationSelector.getSelectedIndex();
				PlaceEntry place = (PlaceEntry) locationSelector.getValue();
				// Index 0 uses the receiver's current position object rather than the stored zero
				// coordinates; other entries build a GeoPoint from their integer coordinates.
				Place target = new Place(
						(byte) 8, place.placeName,
						null, sel == 0 ?
								Lightpilot.gpsReceiver.position :
								new GeoPoint(
										place.latitude, place.longitude));
				ItemDetailScreen.showItem(target, true, 1);
				
				// Screen 6 is then sent the same command 110.
				Lightpilot.getScreen(6).handleCommand((short) 110);
				break;
			}
			default:
			{
				super.handleCommand(command);
				break;
			}
		}
	}
	

	public void paint(Graphics g)
	{
		int width = getWidth();
		int indent1 = 10;
		int indent2 = 20;
		TextPanel textPanel;

		int y = contentTop + indent1;
		g.setColor(Palette.palette[3]);
		
		// The info text scrolls with scrollOffset like the rest of the content.
		this.infoText.paintItems(g, indent1, y - scrollOffset);
		
		// A new panel is built on every paint, and fillPlaceholders gets the two weather labels
		// for the template's placeholders.
		textPanel = new TextPanel(
				Theme.plainFont, width - indent2);
		textPanel.addText(ScreenUtil.fillPlaceholders(
				locationName == null ? "" : locationName, // Empty if null
				"M\u00E9t\u00E9o", "M\u00E9t\u00E9o \u00E0 5 jours"));
		
		int panelHeight = textPanel.paintItems(
				g, indent1, textTop - scrollOffset);
		
		// Total content height, used for scrolling
		contentHeight = textTop + panelHeight + indent1;
		super.paint(g);
	}
}
