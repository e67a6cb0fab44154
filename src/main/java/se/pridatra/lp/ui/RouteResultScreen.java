/*
 * List screen whose behaviour depends on the screen id given to the constructor. It shows a
 * PoiCategory, a route's steps or a set of traffic messages in one ListWidget, and screen id 9
 * adds previous and next buttons for paged SearchResults. The show methods fill the list, and
 * showData and showTrafficData also refresh the header and layout. handleCommand chooses what
 * select, map, sort and paging do by screenNumber. Page requests name this screen as receiver, so
 * their reply returns through sendPacket, which shows it through showData. Setting one of data and
 * trafficData does not clear the other, and updateTitle prefers data.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.MapLabel;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.util.TrafficMessageSet;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ListWidget;

public class RouteResultScreen extends BaseForm {
	/**
	 * Holds the last category or search result shown. Paging, sorting and the map command read it.
	 */
	private PoiCategory data = null;
	private TrafficMessageSet trafficData = null;
	private ListWidget list = null;

	private Button prevButton = null;
	private Button nextButton = null;
	
	/**
	 * On screen 10 a selected place is handed to this form before the screen pops, if it is an
	 * AddressSearchScreen or SearchForm.
	 */
	private BaseForm caller = null;
	/**
	 * Set to a prompt for screens 26 and 27, and replaced by the route's note in showRouteData.
	 */
	private String emptyText = null;
	
	public RouteResultScreen(PaintCanvas parent, int screenId) {
		super(parent, 4, screenId);
		
		// Initial icon type: 2 for screen 18, otherwise 1. paint later replaces it with the
		// focused widget's kind.
		menuIconType = screenId == 18 ? 2 : 1;

		setAutoFocus(true);
		
		if (screenId == 26 || screenId == 27) {
			emptyText = screenId == 26 ? "Sélectionnez une thématique" : "Sélectionnez une activité";
		}

		list = ListWidget.create(this);
		addWidget(list);
		
		// Only screen 9 gets paging buttons. Elsewhere both stay null, and updateLayout and
		// handleKey check for that.
		if (screenId == 9) {
			// The key hints "[1]" and "[3]" match the digits that handleKey maps to paging.
			prevButton = new Button(this, (Theme.hideKeyHints ? "" : "[1] ") + "Précédent", (short)117);
			nextButton = new Button(this, "Suivant" + (Theme.hideKeyHints ? "" : " [3]"), (short)118);
			addWidget(prevButton);
			addWidget(nextButton);
		}
	}
	
	public void onEnter() {
	}
	
	public boolean updateLayout() {
		int width = getWidth();
		int y = contentTop + 1;

		// Set list bounds
		int lh = height - y - 1 - bottomOffset; // remaining height
		// Buttons sit 5 pixels above the bottom area.
		int buttonY = height - bottomOffset - Theme.lineHeight - 5;

		// Set button bounds
		list.showBottomRule = false;
		// Buttons start hidden and are shown only for a SearchResult that has another page before
		// or after the current one.
		if (prevButton != null) {
			prevButton.visible = false;
			nextButton.visible = false;
			if (data instanceof SearchResult) {
				SearchResult routeInfo = (SearchResult)data;
				int currentPage = routeInfo.page;
				int lastPage = routeInfo.pageCount;
				// Pages count from 1. Example: page 1 of 3 shows only Next, page 2 shows both, and
				// page 3 shows only Prev.
				prevButton.visible = currentPage > 1;
				nextButton.visible = lastPage > currentPage;
				if (prevButton.visible || nextButton.visible) {
					// Each button gets half of the width less 20. Example: width 240 gives side
					// 110, so Prev starts at x 5 and Next at x 125.
					int side = (width - 20) / 2;
					prevButton.setBounds(5, buttonY, side, Theme.lineHeight);
					nextButton.setBounds(width - 5 - side, buttonY, side, Theme.lineHeight);
					
					// The list gives up the button height plus 10 pixels, and one more pixel for
					// its bottom rule.
					lh -= 10 + Theme.lineHeight;
					if (!list.showBottomRule) {
						list.showBottomRule = true;
						--lh;
					}
				}
			}
		}
		list.setBounds(0, y, width, lh);

		return true;
	}

	private void updateTitle() {
		// Set title
		String icon = Palette.titleText;
		String title = null;
		String details = null;
		
		// A category wins over traffic data when both are set.
		if (this.data != null) {
			int type = data.type;
			switch (type) {
				case 0 :
					icon = "findPerson_28x28";
					break;
				case 1 :
					icon = "findCompany_28x28";
					break;
				case 3 :
					icon = "findAddress_28x28";
					break;
				case 7 :
					icon = "findNearby_28x28";
					break;
			}
			title = this.data.toString();
			details = data.getSortLabel();
		} else if (this.trafficData != null) {
			icon = "listTraffic_28x28";
			title = this.trafficData.toString();
			details = this.trafficData.getSortName();
		}
		
		setHeader(title, details, icon);
	}
	
	public void showData(PoiCategory data) {
		this.data = data;

		updateTitle();
		
		// Display data
		list.clear();
		// Typing to search is enabled only in sort mode 0, the mode the "Trier par nom" command
		// selects.
		list.typeToSearch = data.sortMode == 0;
		list.searchStart = 1;
		
		int selIx = 0;
		
		for (int i = 0; i < data.size(); ++i) {
			Place item = data.getItem(i);
			list.add(item);
			// Restores the previous selection by object identity. If it is not found, index 0 is
			// selected.
			if (data.selectedItem == item) {
				selIx = i;
			}
		}
		list.setSelectedIndex(selIx);
		updateLayout();
	}

	/**
	 * Unlike showData, this does not refresh the title or layout.
	 */
	public void showRouteData(SearchResult dirInfo) {
		this.data = dirInfo;
		MapLabel[] instructions = dirInfo.steps;
		list.clear();
		for (int i = 0; i < instructions.length; i++) {
			list.add(instructions[i]);
		}
		list.setSelectedIndex(0);
		emptyText = dirInfo.note;
		// The note is drawn straight on the canvas only while screen 12 is the one currently
		// shown.
		if (Lightpilot.getCurrentScreenId() == 12) {
			// Update fullscreen canvas
			if (emptyText != null) {
				ScreenUtil.drawEmptyCanvasText(host, emptyText);
			}
		}
	}
	
	public void showTrafficData(TrafficMessageSet trafficData) {
		// data is left as it was, so updateTitle keeps using it if it was set earlier.
		this.trafficData = trafficData;

		updateTitle();
		
		// Display data
		list.clear();
		for (int i = 0; i < trafficData.size(); ++i) {
			list.add(trafficData.getMessage(i));
		}
		list.setSelectedIndex(0);
		updateLayout();
	}
	
	public void paint(Graphics g) {
		menuIconType = getFocusedWidget().getKind();
		super.paint(g);
	}

	public Vector getMenuItems() {
		Vector items = new Vector();

		// Only screen 9 gets menu entries. The other screen ids return an empty list.
		if (screenNumber == 9) {
			if (this.data != null && this.data.getBounds() != null) {
				items.addElement(new SearchCommand("Afficher tout sur la carte", (short)3));
			}
			boolean expand = true;
			// Data that is not a SearchResult always offers sorting. A SearchResult offers it only
			// when expanded.
			if (this.data instanceof SearchResult) {
				SearchResult dir = (SearchResult)this.data;
				expand = dir.expanded;
			}
			if (expand) {
				// Only the sort that is not already active is offered.
				if (data.sortMode != 1) {
					items.addElement(new SearchCommand("Trier par distance", (short)34));
				} 
				if (data.sortMode != 0) {
					items.addElement(new SearchCommand("Trier par nom", (short)35));
				}
			}
		} else if (screenNumber == 12) {
		} else if (screenNumber == 10) {
		} else if (screenNumber == 26 || screenNumber == 27) {
		} else if (screenNumber == 18) {
		}

		// Return menu items
		return items;
	}
	
	/**
	 * Returns null when the selection is not a Place, for example a route step, a traffic message
	 * or nothing.
	 */
	private Place getSelectedItem() {
		Object selection = list.getSelected();
		return selection instanceof Place ? (Place)selection : null;	
	}

	public void handleCommand(short commandCode) {
		// Read before the switch, because select and command 13 both use it.
		Place item = getSelectedItem();
		switch (commandCode) {
			case 0 : { // exit
				Lightpilot.popScreen();
				break;
			}
			case 1 : // handle key hit with 1
			case 22 : // handle select
				// When a paging button has focus, select is passed on as key code 8 instead.
				if (getFocusedWidget() == list) {
					if (screenNumber == 9) {
						if (item != null) {
							item.showDetails(screenNumber, false);
						}
					} else if (screenNumber == 12) {
						// Screen 12 expects a route SearchResult and a MapLabel selection. It asks
						// for the step's detail, and the reply goes to screen 11.
						SearchResult dirInfo = (SearchResult)data;
						MapLabel instruction = (MapLabel)list.getSelected();
						SearchResult detailedInstruction = new SearchResult(dirInfo, instruction.detail);
						Lightpilot.showDataDialog("Données en cours", ServerRequest.ywpRequest(detailedInstruction, 0, Lightpilot.getScreen(11)));
					} else if (screenNumber == 10) {
						if (caller instanceof AddressSearchScreen) {
							((AddressSearchScreen)caller).fillFromPlace(item);
						} else if (caller instanceof SearchForm) {
							((SearchForm)caller).onPlaceSelected(item);
						}
						Lightpilot.popScreen();
					} else if (screenNumber != 26 && screenNumber != 27) {
						// Any other screen apart from 26 and 27 treats the selection as a traffic
						// message.
						ItemDetailScreen.showEntry((TrafficMessage)list.getSelected(), false);
					}
				} else {
					// forward command to list
					handleKey(8, false);
				}
				break;
			case 3 : // Show on map
				// Screen 9 shows the result on the map. Every other screen shows the traffic
				// data's bounds.
				if (screenNumber == 9) {
					if (this.data.getBounds() != null) {
						TiledMapFrame screen = (TiledMapFrame)Lightpilot.getScreen(3);
						screen.showResult(this.data);
					}
				} else {
					// show traffic route
					TiledMapFrame screen = (TiledMapFrame)Lightpilot.getScreen(3);
					screen.showRoute(this.trafficData.getBounds(), null);
				}
				break;
			case 34:
			case 35:
				// Sort result
				Settings.resultSortMode = commandCode == 34 ? 1 : 0;
				Lightpilot.saveSettings();
				data.setSortMode(Settings.resultSortMode);
				list.typeToSearch = data.sortMode == 0;
				// The list is rebuilt in the new order, and the previously selected item is kept.
				showData(data);
				updateTitle();
				repaint(false);
				break;
			case 39 :
				break;
			case 117 : // show previous routing parts
			case 118 : // show next routing parts
				SearchResult pagedResult = (SearchResult)data;
				// Asks for the next page on 118 and the previous one on 117. Example: page 2
				// requests page 3 or page 1, and the reply arrives in sendPacket.
				Lightpilot.showDataDialog("Données en cours", ServerRequest.ywpRequest(pagedResult, pagedResult.page + (commandCode == 118 ? 1 : -1), this));
				break;
			case 13 :
				if (item != null) {
					item.sendCode(commandCode);
				}
				break;
			default : {
				super.handleCommand(commandCode);
			}
		}
	}
	
	public boolean handleKey(int keyCode, boolean repeated) {
		int keyChar = keyCode;
		// Raw key codes are mapped to digit characters only while no overlay is open.
		if (overlay == null) {
			keyChar = ScreenUtil.passThrough(keyCode);
			// Map defaults
			switch (keyCode) {
				// Key codes 5 and 2 act like '3' and '1', so they page too.
				case 5 : keyChar = '3'; break;
				case 2 : keyChar = '1'; break;
			}
		}
		// Paging reacts only to the first press of a key, not to repeats, and only when the button
		// is visible.
		if (!repeated && keyChar == '3' && nextButton != null && nextButton.visible) {
			handleCommand((short)118);
			return false;
		}
		if (!repeated && keyChar == '1' && prevButton != null && prevButton.visible) {
			handleCommand((short)117);
			return false;
		}
		// For this key, a selected place that has a phone number receives command 142.
		if (!repeated && keyCode == 268435207) {
			Place i = getSelectedItem();
			if (i != null && i.phone != null) {
				i.sendCode((short)142);
			}
			return false;
		}
		return super.handleKey(keyCode, repeated);
	}
	
	public void sendPacket(ServerRequest request, int resultCode, Object resultData) {
		// The reply to a page request is expected to be a SearchResult.
		SearchResult routeInfo = (SearchResult)resultData;
		showData(routeInfo);
		Lightpilot.dismissDialog();
	}
}
