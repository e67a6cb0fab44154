/*
 * Draws the turn-by-turn guidance screen: a map view, a header with the next turn or a heading
 * hint, traffic and arrival cards, and an optional status strip or column. It also turns keys and
 * menu picks into navigator commands. updateLayout sizes the map and guidance areas from the
 * screen shape and Settings.colorScheme. paint either draws the portrait layout itself or hands
 * off to paintWideGuidance. Menus are Vectors of SearchCommand whose action codes come back
 * through handleCommand. Some state carries over from one frame to the next: pictogramWidth and
 * cardWidth are fed back into the next draw call, and distanceInfo/streetInfo are rebuilt on every
 * paint.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Guidance;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Locator;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.gui.m3d.Map3dView;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteSegment;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.Box;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficMessageSet;

/**
 * Navigation guidance screen. Shows a map view, route
 * information and turn instructions.
 */
public class GuidanceScreen extends BaseForm
{
	/**
	 * Taken from Lightpilot.navigator in the constructor; every route, state, distance and street
	 * query on this screen goes through it.
	 */
	private Locator navigator = null;
	/**
	 * Laid out and painted by drawNextStep when the navigator supplies sign lines.
	 */
	private RouteLabel textBlock; // Turn instruction text label
	/**
	 * The constructor replaces the null with a Map3dView. updateLayout sets its bounds, and its
	 * width is the right edge for header text and turn pictograms.
	 */
	private VectorMapDisplay mapView = null;

	private boolean wideLayout = false; // Use wide landscaped screen layout
	private int guidanceTop = 0; // Position of guidance text
	private int guidanceLeft = 0; // Position of guidance text
	/**
	 * The constructor sets this to 0. While it stays 0, every separator gradient, arc, icon and
	 * offset in layout and paint is skipped.
	 */
	private int separatorWidth = 7;
	/**
	 * Width returned by the last drawn turn pictogram, passed back into the next pictogram draw;
	 * resetScroll sets it to 0.
	 */
	private int pictogramWidth = 0;
	/**
	 * Width of the last traffic/arrival card, passed back into TrafficMessage.drawCard; set to 0
	 * whenever no card is drawn.
	 */
	private int cardWidth = 0;
	/**
	 * In portrait this is the top of the status strip area; in wide layout it is set to the full
	 * height.
	 */
	private int headerTop = 0;

	/**
	 * Left edge of the status column in wide layout; in portrait it equals the screen width.
	 */
	private int guidanceX = 0;

	/**
	 * Box of the card drawn by the latest paint, or null when none was drawn; cleared at the start
	 * of every paint.
	 */
	private Box distanceInfo = null;

	/**
	 * Street callout box from the latest portrait paint, or null.
	 */
	private Box streetInfo = null;

	/**
	 *  Constructor.
	 */
	public GuidanceScreen(PaintCanvas parent)
	{
		super(parent, 3, 4);
		textBlock = new RouteLabel();
		showTitle = false;
		menuIconType = 1;
		contentTop = defaultLevel;
		visible = false;
		navigator = Lightpilot.navigator;
		mapView = new 
		Map3dView();
		separatorWidth = 0; 
		// The left soft key sends 32, which opens the stop confirmation. Code 66 has no case in
		// handleCommand here, so it falls through to BaseForm.
		setSoftKeys("Arrêter", (short) 32, "Options", (short) 66);
	}

	/**
	 * Return if the screen is physically wide enough to
	 * utilize more landscaped UI layout.
	 */
	public static boolean isWideScreen()
	{
		Theme t = Lightpilot.currentScreen;
		// Wide only when the width is more than twice the height. For example, 400x160 is wide
		// (400 > 320), while 320x240 is not.
		return (t.width > 2*t.height);
	}

	/**
	 * Lay out the UI according to style and screen orientation.
	 */
	public boolean updateLayout()
	{
		// Called again from handleKeyPress whenever colorScheme changes, because both layouts
		// depend on it.
		wideLayout = isWideScreen();
		if (wideLayout)
		{
			// Wide screen
			Image icons = ScreenUtil.getImage(
					Palette.nightMode? "/guidanceIcons_n.png":"/guidanceIcons.png");

			// In wide layout the map may run up to the sidebar, less the separator and 2 pixels
			// when a separator is present. With width 400, sidebar 0 and separator 0 this gives
			// 400.
			guidanceLeft = (width-sidebarWidth-
					(separatorWidth > 0? separatorWidth+2: 0));
			// The column is as wide as one icon frame (the sheet holds four frames side by side)
			// or the text "88:88 am" in font 1, whichever is larger, plus 18. Example: a 128-wide
			// sheet gives 32, text 50 gives 50; 50+18=68, so guidanceX = 400-68 = 332.
			guidanceX = guidanceLeft-
					(Math.max(icons.getWidth()/4,
							ScreenUtil.measureBitmapText("88:88 am", 1))+20-2);

			// Narrow the map when the status column is shown
			if (Settings.colorScheme != 0)
			{
				// Only with the status column shown does the map end at the column; with scheme 0
				// it keeps the full guidanceLeft width.
				guidanceLeft = guidanceX;
			}

			mapView.setBounds(0, contentTop, guidanceLeft, height-bottomOffset-contentTop);
			// Pushing both tops to the screen height removes the portrait bottom panel in wide
			// layout.
			guidanceTop = height;
			headerTop = height;
		}
		else
		{
			// Get size of header
			Image headers = ScreenUtil.getImage(
					Palette.nightMode? "/guidanceHeaders_n.png":"/guidanceHeaders.png");
			guidanceTop = height-bottomOffset-separatorWidth;
			// Room for one line of font 1, the header image height, and 11 pixels of padding.
			// Example: guidanceTop 300, font 12, header 20 gives 300-(12+20+11)=257.
			headerTop = guidanceTop-(ScreenUtil.fontHeight(1)+
					headers.getHeight()+5+5+1);
			// Scheme 1 lifts the panel to headerTop so the map stops above the status strip.
			// Scheme 0 keeps it at guidanceTop, 2 pixels higher when a separator exists.
			switch (Settings.colorScheme)
			{
				case 0:
					if (separatorWidth > 0)
					{
						guidanceTop -= 2;
					}
					break;
				case 1:
					guidanceTop = headerTop;
					break;
			}
			// The map spans the full width from contentTop down to the guidance panel.
			mapView.setBounds(0, contentTop, 
					getWidth(), guidanceTop-contentTop);
			// Places the status column past the right edge, since portrait has no column.
			guidanceX = width;
		}

		return true;
	}

	/**
	 * Show a menu dialog. 
	 */
	private void openMenu()
	{
		// The top-level items come from getMenuItems, rebuilt each time so labels follow the
		// current night mode, zoom mode and route.
		Lightpilot.showDialog(new ListScreen(this, "Menu",
				Palette.titleText, getMenuItems(), 
				0, false)); 
	}

	/**
	 * Handle user key events.
	 * 
	 * @param key The key code.
	 * @return return code
	 */
	public boolean handleKeyPress(int key, boolean longKey)
	{
		// Cases 48 to 57 are the Canvas KEY_NUM0 to KEY_NUM9 codes.
		int m = ScreenUtil.passThrough(key);
		switch (m)
		{
			// Key 0 runs command 0: it leaves directly when navigation state is 5, otherwise it
			// asks for confirmation.
			case 48:
				// Set guidance to exit
				handleCommand((short) 0);
				return false;

			// UP only moves scheme 0 to 1, showing the status strip; it returns true, unlike most
			// keys.
			case Canvas.UP:
				if (Settings.colorScheme == 0)
				{
					Settings.colorScheme++;
					updateLayout();
					repaint(false);
				}
				return true;

			// In wide layout LEFT turns the status column on; the screen is repainted even when
			// nothing changed.
			case Canvas.LEFT:
				if (wideLayout && Settings.colorScheme == 0)
				{
					Settings.colorScheme = 1;
					updateLayout();
					repaint(false);
				}
				repaint(false);
				break;

			// In wide layout RIGHT hides the status column again by returning to scheme 0.
			case Canvas.RIGHT:
				if (wideLayout && Settings.colorScheme != 0)
				{
					Settings.colorScheme = 0;
					updateLayout();
					repaint(false);
				}
				break;

			case Canvas.DOWN:
				// In portrait, DOWN steps the scheme back toward 0 and never below it.
				if (Settings.colorScheme > 0 && !wideLayout)
				{
					Settings.colorScheme--;
					updateLayout();
					repaint(false);
				}
				return true;

			case Canvas.FIRE:
				// Open the main menu
				openMenu();
				break;

			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				// Digits 1 to 9 pick entries 0 to 8 of the top-level menu, which holds nine
				// entries, so key 9 opens "Plus d'options". Entries with sub-items open a submenu;
				// the others run their action code directly.
				int index = m-49;
				Vector mainMenu = getMenuItems();
				if (index < mainMenu.size())
				{
					SearchCommand cmd = ((SearchCommand) mainMenu.elementAt(index));
					if (cmd.subItems != null)
					{
						Lightpilot.showDialog(new ListScreen(this, 
								cmd.getLabel(), 
								cmd.iconName,  
								cmd.subItems, 
								cmd.mode, false));
					}
					else
					{
						handleCommand(cmd.actionCode);
					}
				}
				break;

			// These codes open the menu; the next two run command 0, like key 0.
			case 268435203:
				showMenu();
				break;

			case 268435204:
			case 268435205:
				handleCommand((short) 0);
				break;
		}
		// Every key except UP and DOWN reports false.
		return false;
	}

	/**
	 *  Build menu to display.
	 */
	public Vector getMenuItems()
	{
		// Build list items
		Vector items = new Vector();
		// Numbers the entries 1 to 9 in order, matching the digit shortcuts in handleKeyPress.
		int i = 1;
		Route route = Lightpilot.navigator.getRoute();
		// The zoom label depends on whether the map is currently north-up.
		String zoomLabel = 
				(this.mapView.northUp?
						"Zoom avant":
							"Zoom arr.");
		String colourLabel = 
				(Palette.nightMode?
						"Couleurs diurnes":
							"Couleurs nocturnes");
		Vector naviM = buildNavigationMenu();
		items.addElement(new SearchCommand(
				"Chercher", (short) 18,
				"find_28x28", Integer.toString(i++),
				buildFindMenu(), 0));
		// The trailing flag is the route's hasRestrictions result, false with no route.
		items.addElement(new SearchCommand(
				"Lister info trafic", (short) 91,
				"listTraffic_28x28", Integer.toString(i++),
				(route != null && route.hasRestrictions())));
		// The last argument is derived from the route mode: modes below 6 pass through, and higher
		// modes drop by one. Mode 7, which handleCommand uses for "Piéton", therefore lands on
		// index 6, the seventh entry of the route-type menu.
		items.addElement(new SearchCommand(
				"Recalcul de l'itinéraire", (short) 600,
				Palette.speedText, Integer.toString(i++),
				buildRouteTypeMenu(), 
				route == null? 0:
				route.getMode() >= 6? 
						route.getMode()-1: route.getMode()));
		items.addElement(new SearchCommand(
				"Vue d'ensemble", (short) 603,
				"map_28x28", Integer.toString(i++)));
		items.addElement(new SearchCommand(
				"Itinéraire textuel", (short) 604,
				"textDescription_28x28", Integer.toString(i++)));

		items.addElement(new SearchCommand(
				"Afficher itinéraire", (short) 149,
				Palette.helpText, Integer.toString(i++)));


		items.addElement(new SearchCommand(
				colourLabel, (short) 92,
				Palette.nightText, Integer.toString(i++)));
		items.addElement(new SearchCommand(
				zoomLabel, (short) 67,
				Palette.titleText, Integer.toString(i++)));
		// Because this entry carries sub-items, picking it opens the navigation submenu instead of
		// running code 13.
		items.addElement(new SearchCommand(
				"Plus d'options", (short) 13,
				Palette.titleText, Integer.toString(i++),
				naviM, 0));

		return items;
	}


	/**
	 *  Build button bar for route type.
	 */
	private Vector buildRouteTypeMenu()
	{
		// Build list items
		Vector items = new Vector();
		// Codes 610 to 616 are mapped to route options in handleCommand. 610 to 614 give options 0
		// to 4, 615 gives 5, and 616 gives 7.
		items.addElement(new SearchCommand(
				"Le plus rapide", (short) 610,
				Palette.speedText, "1"));
		items.addElement(new SearchCommand(
				"Le plus simple", (short) 611,
				Palette.speedText, "2"));
		items.addElement(new SearchCommand(
				"Le plus court", (short) 612,
				Palette.speedText, "3"));
		items.addElement(new SearchCommand(
				"Sans autoroute", (short) 613,
				Palette.speedText, "4"));
		items.addElement(new SearchCommand(
				"Préférer l'autoroute", (short) 614,
				Palette.speedText, "5"));
		items.addElement(new SearchCommand(
				"Éviter l'autoroute", (short) 615,
				Palette.speedText, "6"));
		items.addElement(new SearchCommand(
				"Piéton", (short) 616,
				Palette.speedText, "7"));
		return items;
	}


	/**
	 *  Build find menu.
	 */
	public static Vector buildFindMenu()
	{
		// Build list items
		Vector items = new Vector();
		// Reuses the sub-items of search menu 4 as this menu's "Plus d'options" submenu.
		Vector planM = SearchCommand.buildSearchMenu(4).subItems;
		// Walking mode swaps the two nearest-place entries for codes 160 and 161; otherwise codes
		// 137 and 138 are used.
		if (Lightpilot.navigator.isWalkingMode())
		{
			items.addElement(new SearchCommand(
					"Distributeur de billets le plus proche", (short) 160,
					"findNearby_28x28", "1"));
			items.addElement(new SearchCommand(
					"Escale restauration la plus proche", (short) 161,
					"findNearby_28x28", "2"));    		
		}
		else
		{
			items.addElement(new SearchCommand(
					"Station de gaz la plus proche", (short) 137,
					"findNearby_28x28", "1"));
			items.addElement(new SearchCommand(
					"Escale restauration la plus proche", (short) 138,
					"findNearby_28x28", "2"));
		}

		// A plain String marks a separator, so anything reading this Vector must accept
		// non-SearchCommand elements.
		items.addElement("sep");
		items.addElement(new SearchCommand(
				"Sur l'itinéraire", (short) 136,
				"findNearby_28x28", "3"));
		items.addElement(new SearchCommand(
				"À proximité de la destination", (short) 152,
				"findNearby_28x28", "4"));
		items.addElement(new SearchCommand(
				"À proximité", (short) 158,
				"findNearby_28x28", "5"));
		items.addElement(new SearchCommand(
				"Plus d'options", (short) 13,
				Palette.titleText, "6", 
				planM, 
				0));
		return items;
	}


	/**
	 * Build a list of command buttons.
	 * 
	 * @return A list of Command objects.
	 */
	private Vector buildNavigationMenu()
	{
		Vector items = new Vector();
		// Pause and resume entries are enabled unless the GPS position state is 3.
		boolean isReady = Lightpilot.gpsReceiver.position.state != 3;
		int i = 1;
		Route route = navigator.getRoute();
		// Listing POIs is enabled only when a route exists and has a guide category.
		boolean hasPois = route != null && route.guide != null ;
		items.addElement(new SearchCommand(
				"Lister les POI", (short) 90,
				Palette.titleText, Integer.toString(i++),
				hasPois));
		// Only one of the pause/resume entries is offered, chosen by the navigator's current
		// paused flag.
		if (navigator.paused)
		{
			items.addElement(new SearchCommand(
					"Reprendre navigation", (short) 602,
					Palette.exitText, Integer.toString(i++), isReady));
		}
		else
		{
			items.addElement(new SearchCommand(
					"Suspendre navigation", (short) 601,
					Palette.backText, Integer.toString(i++), isReady));
		}

		return items;
	}

	/**
	 * Event 3 closes an open QuestionDialog, such as the off-route prompt. Event 4 reacts to going
	 * off route, and event 5 ends navigation.
	 */
	public void handleEvent(int e)
	{
		switch (e)
		{
			case 3:
				if (Lightpilot.activeDialog instanceof QuestionDialog)
				{
					Lightpilot.dismissDialog();
				}
				break;

			case 4:
				// Off route: offer to recalculate
				if (!navigator.paused)
				{
					// Without automatic recalculation the user is asked; answering yes sends 600,
					// which recalculates with the route's current mode.
					if (!Settings.autoRecalculate)
					{
						Lightpilot.showDialog(new QuestionDialog("Fausse route",
								"Vous vous dirigez dans une mauvaise direction\n"+
								"Voulez-vous recalculer la route?",
								"Oui",
								"Non",
								this, (short) 600, (short) -1, (short) -1, null));
					}
					// Byte 39 is queued whether or not the dialog was shown, but never in walking
					// mode.
					if (!navigator.isWalkingMode())
					{
						Lightpilot.commandQueue.sendByte((byte) 39, (byte) 0);
					}
				}
				break;

			// When not paused, byte 36 is queued first. The status summary is then shown either
			// way, with its second flag true only when the current screen id is 4.
			case 5:
				// End navigation.
				if (!navigator.paused)
				{
					// Stop navigation
					Lightpilot.commandQueue.sendByte((byte) 36,
							(byte) 0);
				}

				// Show dialog
				NavigationStatusScreen.start(
						true, 
						Lightpilot.getCurrentScreenId() == 4);
				break;
		}
	}

	public void onHide()
	{
		// Dropping the map cache when hidden makes the next paint rebuild it.
		mapView.invalidateCache();
	}

	/**
	 * Update the map view position.
	 * 
	 * @param animate Passed on to the map view.
	 */
	public void refreshMap(boolean animate)
	{
		// The map centres on the fix only when a route exists and the current screen id is 4. A
		// floating dialog on top turns centring off.
		boolean center = (navigator.hasRoute() 
				&& Lightpilot.getCurrentScreenId() == 4);
		if (Lightpilot.activeDialog != null && 
				Lightpilot.activeDialog.isFloating())
		{
			center = false;
		}
		mapView.setViewState(Guidance.getActiveFix(), 
				center, animate);
	}

	/**
	 * Paint route name guidance label.
	 * 
	 * @param g Graphics context.
	 * @param label Text to display.
	 * @param left Left alignment.
	 * @return Height of label.
	 */
	private int drawHeaderText(Graphics g, String label, int left)
	{
		// The text runs from textLeft to colStartX. When there is no sidebar, colStartX loses one
		// row height at the right.
		int right = mapView.width;
		int col = sidebarWidth;
		int colStartX = mapView.width-(col == 0?
				ScreenUtil.getRowHeight():0);
		// A left of 0 means the bar is full width, so the text starts at the maximum padding.
		int textLeft = (left == 0?
				ScreenUtil.getMaxPadding(): left);

		// Paint background
		int barHeight = Theme.plainFont.lineHeight+ 5-1;
		// Truncates to the room left minus 10 and centres the result. Example: map width 240, no
		// sidebar, row height 30 gives colStartX 210; with padding 4 the text gets 196 pixels,
		// centred at x 107.
		label = Theme.plainFont.truncateText(label, 
				colStartX-textLeft-10);
		g.setColor(Palette.palette[202]);
		g.fillRect(left, contentTop, right-left, barHeight);
		g.setColor(Palette.palette[200]);
		g.drawLine(left, contentTop + barHeight, right, contentTop + barHeight);

		// Write label
		g.setColor(Palette.palette[201]);
		Theme.plainFont.drawAnchoredText(g, label,
				(colStartX+textLeft)/2,
				contentTop+5-1);
		// The extra pixel covers the separator line under the bar.
		return barHeight+1;
	}

	/**
	 *  Paint turn instruction.
	 * 
	 * @param g Graphics context.
	 * @param label Optional name of turn.
	 * @param signLines Sign lines, may be null.
	 * @param bearing Bearing to show, or -1000 for none.
	 * @return Height of paint area.
	 */
	private int drawNextStep(Graphics g, 
			String label, 
			String[] signLines, 
			int bearing,
			TurnInstruction turn,
			String distanceLabel,
			TurnInstruction nextTurn,
			int limit)
	{
		// Pictograms take a left column; its width is 0 only when there is neither a turn nor a
		// bearing.
		int right = mapView.width-10;
		int colX = 
				(turn == null && bearing == -1000? 
						0: TurnInstruction.getPictogramWidth(distanceLabel, pictogramWidth));
		int rightXc = right-colX;

		int drawY = contentTop;
		int lastY = contentTop;

		int padding = ScreenUtil.getMinPadding();

		// Optional sign lines or label
		if (signLines != null)
		{
			// Screens 180 pixels tall or less use wrap mode 1; taller ones use mode 2.
			int wrapMode = Lightpilot.currentScreen.height <= 180? 1: 2;
			textBlock.layout(signLines, 
					rightXc, 
					wrapMode);
			// Centres the sign text in the area right of the pictogram column, 5 pixels in.
			textBlock.paint(g, colX+5+rightXc/2, drawY);
			lastY += textBlock.boxHeight;
		}
		else if (label != null && label.length() > 0)
		{
			// The label shares the top row with the pictogram only if it fits beside it, a
			// pictogram column exists, and the minimum padding is not positive. Otherwise a
			// full-width bar is drawn and drawY moves down so the pictogram starts under it.
			if (Theme.plainFont.paddedWidth(label) <= rightXc &&
					colX != 0 && 
					padding <= 0)
			{
				lastY += drawHeaderText(g, label, colX);
			}
			else
			{
				drawY += drawHeaderText(g, label, 0);
				lastY = drawY;
			}
		}

		// Drawn just below whatever header or sign block was placed, 5 pixels in from the right
		// edge.
		ScreenUtil.drawDataSize(g,
				24,
				width-5,
				lastY+5,
				navigator.getRouteRequest());

		// Horizontal padding applies only when the pictograms start at the very top (drawY is 0).
		int x1 = (drawY == 0? padding: 0);

		// Draw pictogram, may be null
		if (turn == null && bearing != -1000)
		{
			// Easy cases: draw large pictogram
			TurnInstruction.drawLargePictogram(g, 
					0, drawY, x1, bearing, 
					distanceLabel, pictogramWidth);
		}
		else if (turn != null)
		{
			// The returned pair is width then height. The width is stored so the next frame's
			// column matches, and the height moves drawY down.
			int[] size = turn.drawPictogram(g, 0, drawY, 
					x1, false, 
					distanceLabel, pictogramWidth);
			this.pictogramWidth = size[0];
			drawY += size[1];

			// Draw second pictogram
			if (nextTurn != null)
			{
				// The following-turn pictogram is drawn only if it ends above the limit, which is
				// the top of the traffic card when one exists. It overlaps the first by 2 pixels.
				if ((drawY+TurnInstruction.getPictogramHeight() < limit))
				{
					// Draw last icon
					drawY -= 2;
					size = nextTurn.drawPictogram(g, 0, drawY, 
							0, true, 
							null, 0);
					drawY += size[1];
				}
			}
		}
		// Returns the y just below the last pictogram drawn; the callers in this file ignore it.
		return drawY;
	}

	/**
	 *  Paint guidance.
	 */
	public void paint(Graphics g)
	{
		int right = getWidth();
		// Both boxes describe only what this frame draws, so they are cleared before any early
		// return.
		distanceInfo = null;
		streetInfo = null;

		// Wide layout is painted separately
		if (wideLayout)
		{
			paintWideGuidance(g);
			return;
		}

		Route route;

		// Fills the portrait guidance panel below the map; the extra row covers rounding at the
		// bottom edge.
		g.setColor(Palette.palette[122]);
		g.fillRect(0, guidanceTop, right, 
				height-guidanceTop+1);


		// Paint separator
		if (separatorWidth > 0)
		{
			// The separator is two gradients meeting in the middle, with the menu arrow drawn on
			// top.
			int left = separatorWidth/2, middle = separatorWidth;

			// Paint separator
			ScreenUtil.drawGradientRect(g,
					0, guidanceTop,
					right, left,
					124, 
					123);
			ScreenUtil.drawGradientRect(g,
					0, guidanceTop+left,
					right, middle-left,
					123,
					124);

			g.setColor(Palette.palette[125]);
			drawMenuIcon(g, right/2, guidanceTop+separatorWidth/2);
		}


		// Get route or if lost
		route = navigator.getRoute();
		// Without a route only an empty map area and the data-size indicator are drawn.
		if (route == null)
		{
			g.setColor(Palette.palette[136+
			                           mapView.getPaletteOffset()]);
			g.fillRect(0, contentTop, right, guidanceTop-contentTop);
			ScreenUtil.drawDataSize(g,
					24,
					right-5,
					contentTop+5,
					navigator.getRouteRequest());

			return;
		}

		GpsFix pos1, fix;

		String distanceLabel, arrivalLabel;
		int distance = navigator.getDistanceToNext();
		int navState = navigator.getState();
		RouteSegment seg = navigator.getCurrentSegment();

		fix = null;

		PositionTracker gps = Lightpilot.gpsReceiver;

		int bottomLimit = height-bottomOffset;

		// Get formated distance
		boolean isWalking = route.isWalking();
		// Walking routes get no distance label here, so turn pictograms are drawn without one.
		distanceLabel = (isWalking? null:
			ScreenUtil.formatDistance(distance));

		// Paint map (if not lost)
		boolean paintOk = true;
		// Behind a floating dialog the map is only cleared, which saves a full map render.
		if (Lightpilot.activeDialog != null && 
				Lightpilot.activeDialog.isFloating())
		{
			mapView.clearBackground(g);
		}
		else
		{
			paintOk = mapView.paint(g, fix);
		}

		// With the status strip shown and no separator, a one-pixel line marks the top of the
		// guidance panel.
		if (Settings.colorScheme == 1 && separatorWidth == 0)
		{
			g.setColor(Palette.palette[127]);
			g.drawLine(0, guidanceTop-1, right, guidanceTop-1);
		}

		int drawH = Theme.plainFont.lineHeight+1;
		// The street callout sits one text line plus 4 pixels above the guidance panel.
		int streetY = guidanceTop-drawH- 4;

		// Paint current street
		if (navState == 3 && Settings.showCurrentStreet && navigator.getStreetName() != null)
		{
			// The callout only appears while navigation state is 3 and the setting allows it; its
			// box is kept in streetInfo.
			streetInfo = Theme.plainFont.drawCallout(g, 
					navigator.getStreetName(),
					right/2, guidanceTop-1, true, right-20);
		}

		// Draw restrictions;
		TrafficMessage warning = route.restrictionText();

		// Remaining minutes, rounded
		int arriveMin = (30+navigator.getTrafficDelay())/60;
		// With no card the limit is effectively unbounded. The minutes round to nearest: a 89 s
		// delay gives (30+89)/60 = 1, and a 29 s delay gives 0, which shows no card unless there
		// is a warning.
		int guidanceLimit = 1000000;
		if (warning == null && arriveMin <= 0)
		{
			cardWidth = 0;
		}
		else
		{
			// The card is anchored just above the street line. Its top becomes the limit for the
			// second pictogram, and its width is kept for the next frame.
			distanceInfo = TrafficMessage.drawCard(g, 0, 
					streetY-5-1, cardWidth, 
					warning, arriveMin);
			cardWidth = distanceInfo.width;
			guidanceLimit = distanceInfo.y;
		}

		// Paint current speed
		if (!isWalking && Settings.showNames)
		{
			// Speed is drawn at the map's right edge, level with the card.
			ScreenUtil.drawGuidanceIcon(g, gps.position.speed,
					mapView.width, 
					streetY-5-1);
		}

		switch (navState)
		{
			// States 0 and 1 cover the map area with a flat colour and return, skipping the status
			// strip and status text.
			case 0:
			case 1:
				g.setColor(Palette.palette[2]);
				g.fillRect(0, contentTop, right, guidanceTop-contentTop);
				return;

			case 2:
			case 4:
				pos1 = gps.position;
				// Within 10 units of the next point, the header shows a compass direction plus the
				// street name instead of an arrow.
				if (distance < 10)
				{
					// Close to the next point: show direction and street
					distanceLabel = ScreenUtil.compassPoint(navigator.getDirection());
					String streetName = navigator.getStreetName();
					if (streetName != null)
					{
						distanceLabel += ": " + streetName;
					}
					drawHeaderText(g, distanceLabel, 0);
					break;
				}

				// Otherwise an arrow toward the route is drawn with a distance label, which is
				// formatted here even on walking routes.
				int bearing = navigator.getAngleToRoute();
				if (distanceLabel == null)
				{
					distanceLabel = ScreenUtil.formatDistance(distance);
				}
				drawNextStep(g, "Suivre la direction",
						null, bearing, 
						null,
						distanceLabel,
						null,
						guidanceLimit);
				break;

			case 3:
				TurnInstruction turn, nextTurn;
				turn = Guidance.getCurrentTurn();
				nextTurn = Guidance.getFollowingTurn();
				// Turn guidance uses the segment name or sign lines, the current and following
				// turns, and no bearing (-1000).
				drawNextStep(g, 
						seg.name, 
						navigator.getSignLines(), 
						-1000,
						turn,
						distanceLabel,
						nextTurn,
						guidanceLimit);

				fix = (navigator.paused? gps.position: navigator.getLastFix());
				break;
		}


		// Paint status
		if (Settings.colorScheme != 0)
		{
			// Three boxes centred at 1/6, 1/2 and 5/6 of the width, using frames 3, 0 and 1 of a
			// four-frame header sheet. With width 240 the centres are 40, 120 and 200.
			Image headers = ScreenUtil.getImage(
					Palette.nightMode? "/guidanceHeaders_n.png":"/guidanceHeaders.png");

			int boxH = headers.getHeight();
			int boxW = headers.getWidth()/4;
			int w = right/6, m = right/2, bw = 5*right/6;
			int y = bottomLimit-ScreenUtil.fontHeight(1);

			// Standard box
			ScreenUtil.drawImageFrame(g, headers, 3, boxW, 0,
					w-boxW/2, y-boxH-5-
					1, 0);
			ScreenUtil.drawImageFrame(g, headers, 0, boxW, 0,
					m-boxW/2, y-boxH-5-
					1, 0);
			ScreenUtil.drawImageFrame(g, headers, 1, boxW, 0,
					bw-boxW/2, y-boxH-5-
					1, 0);

			// Time left
			int seconds = navigator.getTimeLeft();
			// Below the boxes: remaining distance, remaining duration, and the clock time after
			// the seconds left.
			distanceLabel = ScreenUtil.formatDistance(
					navigator.getRemainingDistance());
			arrivalLabel = ScreenUtil.formatClockTime(seconds);
			String timeLabel = ScreenUtil.formatDuration(
					seconds, true, 1);

			ScreenUtil.drawBitmapText(g, distanceLabel, 
					w, y, 1, true);
			ScreenUtil.drawBitmapText(g, timeLabel, m, y, 
					1, true);
			ScreenUtil.drawBitmapText(g, arrivalLabel, 
					bw, y, 1, true);
		}

		// Status for map display
		if (paintOk)
		{
			// The status text is centred over the map, and only when the map painted successfully.
			String status = Guidance.getStatusText();
			if (status != null)
			{
				int hy = contentTop+mapView.height/2;
				Theme.plainFont.drawTextAligned(g, status, true, right/2, hy, 
						149, 148);

			}
		}
	}

	/**
	 *  Paint wide layout guidance.
	 */
	private void paintWideGuidance(Graphics g)
	{
		// Same steps as the portrait paint, but the street callout and card stack up from the
		// bottom of the map. Status goes in a right-hand column instead of a strip.
		Route route = navigator.getRoute();
		PositionTracker gps = Lightpilot.gpsReceiver;
		if (route == null)
		{
			g.setColor(Palette.palette[136+
			                           mapView.getPaletteOffset()]);
			g.fillRect(0, contentTop, width, guidanceTop-contentTop);
			ScreenUtil.drawDataSize(g,
					24,
					width-5,
					contentTop+5,
					navigator.getRouteRequest());
			return;
		}

		// Paint nav header
		GpsFix pos1, fix;

		String distanceLabel;
		int distance = navigator.getDistanceToNext();
		int navState = navigator.getState();
		RouteSegment seg = navigator.getCurrentSegment();

		fix = null;

		int middle = 1;
		boolean isWalking = route.isWalking();
		distanceLabel = (isWalking? null:
			ScreenUtil.formatDistance(distance));
		// Paint map (if not lost)
		boolean paintOk = mapView.paint(g, fix);
		int bottomLimit = height-bottomOffset;

		// The street callout sits at the bottom, and streetY moves up by its height so the card is
		// drawn above it.
		int streetY = bottomLimit;

		// Paint current street
		if (navState == 3 && Settings.showCurrentStreet)
		{
			String street = navigator.getStreetName();
			if (street != null && street.length() > 0)
			{
				Box box = Theme.plainFont.drawCallout(g, street,
						guidanceLeft/2, streetY, true, guidanceLeft-10);
				streetY -= (box != null ? box.height: 0);
			}
		}

		// Draw restrictions;
		TrafficMessage warning = route.restrictionText();

		// Remaining minutes, rounded
		int arriveMin = (30+navigator.getTrafficDelay())/60;
		// Effectively no limit when no card is drawn; otherwise it becomes the card's top.
		int guidanceLimit = 100000;
		if (warning == null && arriveMin <= 0)
		{
			cardWidth = 0;
		}
		else
		{
			distanceInfo = TrafficMessage.drawCard(g, 0, 
					streetY-5-1, cardWidth, 
					warning, arriveMin);
			cardWidth = distanceInfo.width;
			guidanceLimit = distanceInfo.y;
		}

		// Paint background and guidance
		switch (navState)
		{
			// States 0 and 1 return after the map, with no guidance or column.
			case 0:
			case 1:
				return;

			case 2:
			case 4:
				pos1 = gps.position;
				if (distance < 10)
				{
					// Close to the next point: show direction and street
					distanceLabel = ScreenUtil.compassPoint(navigator.getDirection());
					String streetName = navigator.getStreetName();
					if (streetName != null)
					{
						distanceLabel += ": " + streetName;
					}
					drawHeaderText(g, distanceLabel, 0);
					break;
				}

				int bearing = navigator.getAngleToRoute();
				if (distanceLabel == null)
				{
					distanceLabel = ScreenUtil.formatDistance(distance);
				}
				drawNextStep(g, "Suivre la direction",
						null, bearing, 
						null,
						distanceLabel,
						null,
						guidanceLimit);
				break;

			case 3:
				TurnInstruction turn, nextTurn;
				turn = Guidance.getCurrentTurn();
				nextTurn = Guidance.getFollowingTurn();
				drawNextStep(g, seg.name, navigator.getSignLines(), -1000, turn,
						distanceLabel, nextTurn,
						guidanceLimit);

				fix = (navigator.paused? gps.position: navigator.getLastFix());
				break;
		}

		// Status for map display
		if (paintOk)
		{
			String status = Guidance.getStatusText();
			if (status != null)
			{
				int hy = contentTop+mapView.height/2;
				Theme.plainFont.drawTextAligned(g, status, true, guidanceLeft/2, hy, 
						149, 148);

			}
		}

		// Draw separator
		if (separatorWidth > 0)
		{
			// A vertical shaded separator with an arrow in its middle.
			ScreenUtil.drawShadedArc(g, guidanceLeft, 0, separatorWidth,
					height, 
					Palette.palette[124], 
					Palette.palette[123]);
			g.setColor(Palette.palette[125]);
			drawCloseIcon(g, guidanceLeft+separatorWidth/2, height/2);
		}

		// Draw right column background
		middle = width-guidanceLeft-sidebarWidth-separatorWidth; 
		// Centre of the column between the map edge and the sidebar.
		int centerX = guidanceLeft+separatorWidth+middle/2;
		g.setColor(Palette.palette[122]);
		// Clears the column background down the full height, whether or not the status column is
		// shown.
		g.fillRect(guidanceLeft+separatorWidth, 0, middle, height);

		// Values are stacked from the bottom up, each with its icon frame above its text: speed
		// (frame 2), remaining distance (3), arrival clock time (1), total duration (0).
		if (Settings.colorScheme != 0)
		{
			Image icons = ScreenUtil.getImage(
					Palette.nightMode? "/guidanceIcons_n.png":
						"/guidanceIcons.png");

			int boxH = icons.getHeight();
			int boxW = icons.getWidth()/4;
			// Starts at frame 2; the ++w below moves to frame 3.
			int w = 2;

			int y = bottomLimit-
					(ScreenUtil.fontHeight(1)+5);
			int x = centerX-boxW/2;

			// Draw current speed
			int seconds;
			String durationLabel;
			distanceLabel = ScreenUtil.formatSpeed(navigator.getLastFix().speed, 
					false, false);
			ScreenUtil.drawBitmapText(g, distanceLabel, 
					centerX, y, 1, true);
			y -= (boxH+5);
			ScreenUtil.drawImageFrame(g, icons, w, boxW, 0, x, y, 0);

			// Draw distance to arrival
			distanceLabel = ScreenUtil.formatDistance(
					navigator.getRemainingDistance());
			// Keeps only the number before the first space, so "12.5 km" becomes "12.5"; a label
			// without a space is left whole.
			int spaceIndex = distanceLabel.indexOf(' ');
			if (spaceIndex != -1)
			{
				distanceLabel = distanceLabel.substring(0, spaceIndex);
			}
			y -= ScreenUtil.fontHeight(1)+10;
			ScreenUtil.drawBitmapText(g, distanceLabel, 
					centerX, y, 1, true);
			y -= (boxH+5);
			ScreenUtil.drawImageFrame(g, icons, ++w, boxW, 0, x, y, 0);

			// Draw arrival time
			seconds = navigator.getTimeLeft();
			distanceLabel = ScreenUtil.formatClockTime(seconds);
			y -= (ScreenUtil.fontHeight(1)+10);
			ScreenUtil.drawBitmapText(g, distanceLabel, 
					centerX, y, 1, true);
			y -= (boxH+5);
			ScreenUtil.drawImageFrame(g, icons, 1, boxW, 0, x, y, 0);

			// Total driving time
			durationLabel = ScreenUtil.formatDuration(seconds, true, 1);
			y -= (ScreenUtil.fontHeight(1)+10);
			ScreenUtil.drawBitmapText(g, durationLabel, 
					centerX, y, 1, true);
			// The last icon is placed above its text without moving y further.
			ScreenUtil.drawImageFrame(g, icons, 0, boxW, 0, x, y-boxH-5, 0);
		}
	}

	/**
	 *  Paint Menu icon.
	 */
	public void paintExtras(Graphics g)
	{
		int x, y;

		g.setColor(Palette.palette[234]);
		// The arrow goes in the bottom bar, 10 pixels left of centre, or in the sidebar's middle.
		// With neither, nothing is drawn.
		if (bottomOffset > 0)
		{
			Image icon = ScreenUtil.getImage("/menuIcon_menu.png");
			int center = (width-icon.getWidth())/2;

			// Center the shaded icon
			x = center-10;
			y = height-bottomOffset/2;
		}
		else if (sidebarWidth > 0)
		{
			Image icon = ScreenUtil.getImage("/menuIcon_menu.png");
			x = width-sidebarWidth/2;
			y = (height+icon.getHeight())/2+10;
		}
		else
		{
			return;
		}

		// Draw arrow
		if (wideLayout)
		{
			// Wide layout shows the column arrow; portrait shows the strip arrow.
			drawCloseIcon(g, x, y);
		}
		else
		{
			drawMenuIcon(g, x, y);
		}
	}

	private void drawCloseIcon(Graphics g, int x, int y)
	{
		// A three-pixel triangle with the apex at the left while the column is hidden (scheme 0,
		// opened with LEFT); otherwise the apex is at the right.
		if (Settings.colorScheme == 0)
		{
			g.drawLine(x-1, y, x-1, y);
			g.drawLine(x, y-1, x, y+1);
			g.drawLine(x+1, y-2, x+1, y+2);
		}
		else
		{
			g.drawLine(x-1, y-2, x-1, y+2);
			g.drawLine(x, y-1, x, y+1);
			g.drawLine(x+1, y, x+1, y);
		}
	}

	private void drawMenuIcon(Graphics g, int x, int y)
	{
		// The apex is at the top while the strip is hidden (scheme 0, raised with UP); otherwise
		// it is at the bottom.
		if (Settings.colorScheme == 0)
		{
			g.drawLine(x, y-1, x, y- 1);
			g.drawLine(x-1, y, x+1, y);
			g.drawLine(x-2, y+1, x+ 2, y+1);
		}
		else
		{
			g.drawLine(x-2, y-1, x+2, y-1);
			g.drawLine(x-1, y, x+1, y);
			g.drawLine(x, y + 1, x, y+1);
		}
	}

	public void handleCommand(short cmd)
	{
		int option;
		Route r = navigator.getRoute();
		// Destinations are read before the switch so every recalculation case reuses the current
		// route's items; they are null with no route.
		Vector destinations = (r != null? r.getItems(): null);
		switch (cmd)
		{
			case 0:
				// State 5 leaves for screen 0 at once; any other state asks first through command
				// 32.
				if (navigator.getState() == 5)
				{
					Lightpilot.showScreen(0);	
				}
				else
				{
					// Confirm stop
					handleCommand((short) 32);
				}
				break;

			case 13:
				if (r != null)
				{
					ItemDetailScreen.showItem(r.lastItem(), true, 2);
				}
				break;

			case 16: 
				Lightpilot.gpsReceiver.startDriveThread();
				break;

			// Pausing and resuming only flip the navigator flag and repaint. The pause menu reads
			// this flag to choose its entry.
			case 601:
				navigator.paused = true;
				repaint(false);
				break;

			case 602:
				navigator.paused = false;
				repaint(false);
				break;

			// Hands the current route to screen 3 so it can show the overview.
			case 603:
				// Show map
				((BaseMapScreen) Lightpilot.getScreen(3)).
				onRouteRequest(r);
				break;

			case 604:
				Lightpilot.navigateTo(38, true);
				break;

			case 92:
				// Toggle night mode
				Settings.toggleNightColours();
				repaint(false);
				Lightpilot.gpsReceiver.refresh();
				break;

			case 67:
				// Toggle display mode
				mapView.toggleNorthUp();
				repaint(false);
				break;

			case 90:
				// Show list of points of interest for this route
				RouteResultScreen rp = 
						(RouteResultScreen) Lightpilot.getScreen(9);
				if (r != null)
				{
					// POIs are sorted with mode 1 and shown on screen 9. An empty or missing
					// category shows an alert instead.
					PoiCategory c = (r.guide);
					if (c != null &&
							c.size() > 0)
					{
						c.setSortMode(1);
						rp.showData(c);
						Lightpilot.navigateTo(9, true);
					}
					else
					{
						Lightpilot.showAlert("Lister les POI", 
								"Aucun POI trouvé.", null);
					}
				}
				break;

			case 600:
				// Recalculate with the route's current option
				navigator.startRoute(destinations, r.mode, true);
				break;

			case 610:
				option = 0;
				navigator.startRoute(destinations, option, true);
				break;

			case 611:
				option = 1;
				navigator.startRoute(destinations, option, true);
				break;

			case 612:
				option = 2;
				navigator.startRoute(destinations, option, true);
				break;

			case 613:
				option = 3;
				navigator.startRoute(destinations, option, true);
				break;

			case 614:
				option = 4;
				navigator.startRoute(destinations, option, true);
				break;

			case 616:
				option = 7;
				navigator.startRoute(destinations, option, true);
				break;

			case 615:
				option = 5;
				navigator.startRoute(destinations, option, true);
				break;

			case 91:
				TrafficMessageSet messages = (r != null? r.restrictions: null);
				// A single message opens its detail directly; several are listed on screen 18.
				if (messages != null && messages.size() > 0)
				{
					if (messages.size() == 1)
					{
						ItemDetailScreen.showEntry(messages.getMessage(0), true);
					}
					else
					{
						((RouteResultScreen) Lightpilot.getScreen(18)).
						showTrafficData(messages);
						Lightpilot.navigateTo(18, true);
					}
				}
				break;

			case 113:
				// After confirming a stop: with a route and a positive average speed, the trip
				// summary is shown. Otherwise a dirty recording session is cleared and screen 0 is
				// shown. Either way the navigator is deactivated.
				if (r != null &&
						PositionTracker.getAverageSpeed() > 0) 
				{
					// Show dialog
					NavigationStatusScreen.start(false, true);
					Lightpilot.dismissDialog();
				}
				else 
				{
					if (Settings.dirty && Settings.recording)
					{
						PositionTracker.clearSession();
					}
					Lightpilot.showScreen(0);
					Lightpilot.dismissDialog();
				}

				navigator.setActive(false);
				break;

			case 32:
				// Confirm stop
				Lightpilot.showDialog(new QuestionDialog("Arrêter la navigation",
						"Souhaitez-vous interrompre la navigation en cours ?",
						"Oui",
						"Non",
						this, 
						(short) 113, (short) -1, (short) -1, null));
				break;

			case 149:
				// Show itinerary
				ItineraryPage.show(true);
				break;

			case 158:
				FindDialog.show(
						0, 
						null, 
						null,
						"Trouver près d'ici");
				break;

			case 900:
				Lightpilot.showScreen(0);
				break;

			default:
				// Any code not handled here, such as 66 from the right soft key, goes to BaseForm.
				super.handleCommand(cmd);
				break;
		}
	}

	public void resetScroll(int x, int y)
	{
		// Forgetting the width makes the next pictogram draw start from 0 instead of the previous
		// frame's width.
		this.pictogramWidth = 0;
	}
}
