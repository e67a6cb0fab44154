package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Entry;
import se.pridatra.lp.util.Instruction;
import se.pridatra.lp.util.ResultItem;
import se.pridatra.lp.util.ResultList;
import se.pridatra.lp.util.RouteInfo;
import se.pridatra.lp.util.TrafficInfo;
import se.pridatra.lp.util.Util;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ListView;

public class RouteResultScreen extends Screen {
	private ResultList data = null;
	private TrafficInfo trafficData = null;
	private ListView list = null;

	private Button prevButton = null;
	private Button nextButton = null;
	
	private Screen caller = null;
	
	public RouteResultScreen(ScreenHost parent, int screenId) {
		super(parent, 4, screenId);
		
		inputMode = screenId == 18 ? 2 : 1;

		setAutoFocus(true);
		
		if (screenId == 26 || screenId == 27) {
			emptyText = screenId == 26 ? "Sélectionnez une thématique" : "Sélectionnez une activité";
		}

		list = ListView.create(this);
		addWidget(list);
		
		if (screenId == 9) {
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
		int lh = screenHeight - y - 1 - bottomBarHeight; // remaining height
		Button button;
		int buttonY = screenHeight - bottomBarHeight - Theme.buttonHeight - 5;

		// Set button bounds
		list.showBottomRule = false;
		if (prevButton != null) {
			prevButton.visible = false;
			nextButton.visible = false;
			if (data instanceof RouteInfo) {
				RouteInfo routeInfo = (RouteInfo)data;
				int numEntries = routeInfo.pageIndex;
				int maxIx = routeInfo.pageCount;
				prevButton.visible = numEntries > 1;
				nextButton.visible = maxIx > numEntries;
				if (prevButton.visible || nextButton.visible) {
					button = prevButton;
					int side = (width - 20) / 2;
					button.setBounds(5, buttonY, side, Theme.buttonHeight);
					button = nextButton;
					button.setBounds(width - 5 - side, buttonY, side, Theme.buttonHeight);
					
					lh -= 10 + Theme.buttonHeight;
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
			details = this.trafficData.getDetails();
		}
		
		setHeader(title, details, icon);
	}
	
	public void showData(ResultList data) {
		this.data = data;

		updateTitle();
		
		// Display data
		list.clear();
		list.typeToSearch = data.sortMode == 0;
		list.searchStart = 1;
		
		int selIx = 0;
		
		for (int i = 0; i < data.size(); ++i) {
			ResultItem item = data.getItem(i);
			list.addItem(item);
			if (data.selected == item) {
				selIx = i;
			}
		}
		list.select(selIx);
		updateLayout();
	}

	public void showRouteData(RouteInfo dirInfo) {
		this.data = dirInfo;
		Instruction[] instructions = dirInfo.instructions;
		list.clear();
		for (int i = 0; i < instructions.length; i++) {
			list.addItem(instructions[i]);
		}
		list.select(0);
		emptyText = dirInfo.message;
		if (Lightpilot.getCurrentScreenId() == 12) {
			// Update fullscreen canvas
			if (emptyText != null) {
				Util.drawEmptyCanvasText(canvas, emptyText);
			}
		}
	}
	
	public void showTrafficData(TrafficInfo trafficData) {
		this.trafficData = trafficData;

		updateTitle();
		
		// Display data
		list.clear();
		for (int i = 0; i < trafficData.size(); ++i) {
			list.addItem(trafficData.getMessage(i));
		}
		list.select(0);
		updateLayout();
	}
	
	public void paint(Graphics g) {
		inputMode = getFocused().getInputMode();
		super.paint(g);
	}

	public Vector buildMenuItems() {
		Vector items = new Vector();

		if (screenId == 9) {
			if (this.data != null && this.data.getBounds() != null) {
				items.addElement(new SearchCommand("Afficher tout sur la carte", (short)3));
			}
			boolean expand = true;
			if (this.data instanceof RouteInfo) {
				RouteInfo dir = (RouteInfo)this.data;
				expand = dir.expanded;
			}
			if (expand) {
				if (data.sortMode != 1) {
					items.addElement(new SearchCommand("Trier par distance", (short)34));
				} 
				if (data.sortMode != 0) {
					items.addElement(new SearchCommand("Trier par nom", (short)35));
				}
			}
		} else if (screenId == 12) {
		} else if (screenId == 10) {
		} else if (screenId == 26 || screenId == 27) {
		} else if (screenId == 18) {
		}

		// Return menu items
		return items;
	}
	
	private ResultItem getSelectedItem() {
		Object selection = list.getSelected();
		return selection instanceof ResultItem ? (ResultItem)selection : null;	
	}

	public void handleCommand(short commandCode) {
		ResultItem item = getSelectedItem();
		switch (commandCode) {
			case 0 : { // exit
				Lightpilot.popScreen();
				break;
			}
			case 1 : // handle key hit with 1
			case 22 : // handle select
				if (getFocused() == list) {
					if (screenId == 9) {
						item.showDetails(screenId, false);
					} else if (screenId == 12) {
						RouteInfo dirInfo = (RouteInfo)data;
						Instruction instruction = (Instruction)list.getSelected();
						RouteInfo detailedInstruction = new RouteInfo(dirInfo, instruction.detail);
						Lightpilot.showDataDialog("Données en cours", ServerRequest.ywpRequest(detailedInstruction, 0, Lightpilot.getScreen(11)));
					} else if (screenId == 10) {
						if (caller instanceof AddressSearchScreen) {
							((AddressSearchScreen)caller).fillFromPlace(item);
						} else if (caller instanceof SearchForm) {
							((SearchForm)caller).onPlaceSelected(item);
						}
						Lightpilot.popScreen();
					} else if (screenId != 26 && screenId != 27) {
						ItemDetailScreen.showEntry((Entry)list.getSelected(), false);
					}
				} else {
					// forward command to list
					onKeyPressed(8, false);
				}
				break;
			case 3 : // Show on map
				if (screenId == 9) {
					if (this.data.getBounds() != null) {
						MapScreen screen = (MapScreen)Lightpilot.getScreen(3);
						screen.showResult(this.data);
					}
				} else {
					// show traffic route
					MapScreen screen = (MapScreen)Lightpilot.getScreen(3);
					screen.showRoute(this.trafficData.getRoute(), null);
				}
				break;
			case 34:
			case 35:
				// Sort result
				Settings.lineWidth = commandCode == 34 ? 1 : 0;
				Lightpilot.saveSettings();
				data.setSortMode(Settings.lineWidth);
				list.typeToSearch = data.sortMode == 0;
				showData(data);
				updateTitle();
				refresh(false);
				break;
			case 39 :
				break;
			case 117 : // show previous routing parts
			case 118 : // show next routing parts
				RouteInfo dirInfo1 = (RouteInfo)data;
				Lightpilot.showDataDialog("Données en cours", ServerRequest.ywpRequest(dirInfo1, dirInfo1.pageIndex + (commandCode == 118 ? 1 : -1), this));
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
	
	public boolean onKeyPressed(int keyCode, boolean repeated) {
		int nc = keyCode;
		if (menu == null) {
			nc = Util.passThrough(keyCode);
			// Map defaults
			switch (keyCode) {
				case 5 : nc = '3'; break;
				case 2 : nc = '1'; break;
			}
		}
		if (!repeated && nc == '3' && nextButton != null && nextButton.visible) {
			handleCommand((short)118);
			return false;
		}
		if (!repeated && nc == '1' && prevButton != null && prevButton.visible) {
			handleCommand((short)117);
			return false;
		}
		if (!repeated && keyCode == 268435207) {
			ResultItem i = getSelectedItem();
			if (i != null && i.phone != null) {
				i.sendCode((short)142);
			}
			return false;
		}
		return super.onKeyPressed(keyCode, repeated);
	}
	
	public void onResult(ServerRequest request, int resultCode, Object resultData) {
		RouteInfo routeInfo = (RouteInfo)resultData;
		showData(routeInfo);
		Lightpilot.dismissDialog();
	}
}
