package se.pridatra.lp.ui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.localsearch.SearchEntry;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceField;

/**
 * Search for points of interest of a category (screen 8): near the position,
 * near a place or along the route. The categories come from the sync.
 */
public class FindDialog extends BaseForm {
	private ChoiceField category;
	private ChoiceField subcategory;
	private ChoiceField name;
	private Button searchButton;

	/** 0 = near the position or the place, 1 = along the route, otherwise the category to find along the route */
	private int kind = 0;
	private Place near = null;

	public FindDialog(PaintCanvas host) {
		super(host, 4, 8);
		this.scrollable = true;
		this.category = new ChoiceField(this, "Catégorie", true);
		this.addWidget(this.category);
		this.subcategory = new ChoiceField(this, "Sous-catégorie", true);
		this.addWidget(this.subcategory);
		(this.name = ChoiceField.create(this, "Nom", true, ChoiceField.STYLE_PLAIN)).hint = "Facultatif";
		this.name.setValue("");
		this.addWidget(this.name);
		this.searchButton = new Button(this, "Chercher", (short)18);
		this.addWidget(this.searchButton);
		this.setSoftKeys("Retour", (short)0, "Chercher", (short)18);
		this.setTitleAndIcon("Trouver à proximité", "findNearby_28x28");
	}

	/**
	 * Opens the search, or for a category kind (fuel, ATMs, food) searches along the route at once.
	 *
	 * @param kind 0 near the position or the place, 1 along the route, otherwise the category
	 * @param near the place to search near, or null
	 * @param pattern the name to search for, or null
	 * @param title the title of the screen
	 */
	public static void show(int kind, Place near, String pattern, String title) {
		FindDialog screen = (FindDialog)Lightpilot.getScreen(8);
		screen.kind = kind;
		screen.near = near;
		screen.name.setValue(pattern == null ? "" : pattern);
		screen.setHeader(title, near == null ? null : near.getName(), "findNearby_28x28");
		// Kinds of 3000 and up are category ids. The search runs at once and this screen is not
		// opened.
		if (kind >= 3000) {
			screen.search(kind);
		} else {
			Lightpilot.navigateTo(8, true);
		}
	}

	public static void show(int kind, String title) {
		show(kind, null, null, title);
	}

	@Override
	public void onEnter() {
		// The categories are filled only while the list is still empty.
		if (this.category.list == null && !FavouritesScreen.checkLocalSearch()) {
			this.fillCategories();
		}
		this.updateLayout();
	}

	private void fillCategories() {
		this.category.setOptions(SearchCategory.categories, 0, (short)1);
		this.fillSubcategories();
		this.updateLayout();
		this.focusWidget(this.category);
	}

	private void fillSubcategories() {
		SearchCategory selected = (SearchCategory)this.category.getValue();
		// Subcategories show only for a category with children, and the name field only for a
		// searchable one.
		this.subcategory.visible = selected.children != null;
		if (this.subcategory.visible) {
			this.subcategory.setOptions(selected.children, 0, (short)-1);
		}
		this.name.visible = selected.searchable;
	}

	@Override
	public boolean updateLayout() {
		final int w = this.getWidth() - 20;
		// Each visible field has a bold label line above it. The name field also has a small-font
		// line below it.
		int y = this.contentTop + 10;
		if (this.category.getVisible()) {
			y += Theme.boldFont.lineHeight;
			this.category.setBounds(10, y, w, Theme.lineHeight);
			y += Theme.lineHeight + 10;
		}
		if (this.subcategory.getVisible()) {
			y += Theme.boldFont.lineHeight;
			this.subcategory.setBounds(10, y, w, Theme.lineHeight);
			y += Theme.lineHeight + 10;
		}
		if (this.name.getVisible()) {
			y += Theme.boldFont.lineHeight;
			this.name.setBounds(10, y, w, Theme.lineHeight);
			y += Theme.lineHeight + Theme.smallFont.lineHeight + 10;
		}
		final int preferredWidth = this.searchButton.getPreferredWidth(this.getWidth() / 3);
		this.searchButton.setBounds((this.getWidth() - preferredWidth) / 2, y, preferredWidth, Theme.lineHeight);
		this.contentHeight = y + Theme.lineHeight + 10;
		return true;
	}

	/**
	 * Asks the server for the places of a category.
	 */
	private void search(int categoryId) {
		SearchEntry entry = new SearchEntry();
		entry.categoryId = categoryId;
		entry.target = this.near;
		// Any kind other than 0 searches along the route, the category kinds included. near is
		// still sent as the target.
		if (this.kind != 0) {
			// Along the route, ahead of the distance already travelled
			entry.searchMode = 2;
			entry.routeProgress = Lightpilot.navigator.getRouteProgress();
		} else if (this.near != null) {
			entry.searchMode = 1;
			entry.position = this.near.position;
		} else {
			// Near the position, with its heading and speed
			entry.searchMode = 3;
			entry.position = Lightpilot.gpsReceiver.position;
		}
		// The pattern is sent only while the name field is shown, and it is trimmed.
		if (this.name.visible) {
			entry.pattern = this.name.getText().trim();
		}
		Lightpilot.showDataDialog("Données en cours", ServerRequest.localSearchRequest(entry, this));
	}

	@Override
	public void handleCommand(final short n) {
		switch (n) {
		case 0: {
			// Back first closes an overlay, and only the next press leaves the screen.
			if (this.overlay != null) {
				this.overlay = null;
				this.repaint(false);
				break;
			}
			Lightpilot.popScreen();
			break;
		}
		case 1: {
			this.fillSubcategories();
			this.updateLayout();
			this.repaint(false);
			break;
		}
		case 18: {
			if (this.category.checkSelection() || this.subcategory.checkSelection()) {
				return;
			}
			SearchCategory selected = (SearchCategory)this.category.getValue();
			// Subcategory index 0 leaves the search on the parent category.
			if (this.subcategory.getVisible() && this.subcategory.getSelectedIndex() > 0) {
				selected = (SearchCategory)this.subcategory.getValue();
			}
			this.search(selected.id);
			break;
		}
		case 134: {
			// The categories arrived with the sync
			this.fillCategories();
			this.repaint(false);
			break;
		}
		case 135: {
			Lightpilot.popScreen();
			break;
		}
		default: {
			super.handleCommand(n);
			break;
		}
		}
	}

	/**
	 * Shows the places found on the map when the search was opened from the map, otherwise in the result list.
	 * Those found along the route become the route's places of interest (listed by the guidance's 90, drawn on its map).
	 */
	@Override
	public void sendPacket(final ServerRequest serverRequest, final int requestCode, final Object payload) {
		final PoiCategory result = (PoiCategory)payload;
		final Route route = Lightpilot.navigator.getRoute();
		// The result replaces the route's places of interest for every kind except 0, even when
		// nothing was found.
		if (this.kind != 0 && route != null) {
			route.guide = result;
		}
		if (result.subtitle != null) {
			Lightpilot.showAlert("Information", result.subtitle, null);
		} else {
			Lightpilot.dismissDialog();
		}
		// When nothing is found, the dialog or alert is all the user sees.
		if (result.size() == 0) {
			return;
		}
		// The map is used only when this screen is on top, the map screen is just below it and the
		// result has bounds. Otherwise the list is shown.
		if (Lightpilot.getCurrentScreenId() == 8 && Lightpilot.peekHistory() == 3 && result.getBounds() != null) {
			((TiledMapFrame)Lightpilot.getScreen(3)).showResult(result);
		} else {
			((RouteResultScreen)Lightpilot.getScreen(9)).showData(result);
			Lightpilot.navigateTo(9, false);
		}
	}
}
