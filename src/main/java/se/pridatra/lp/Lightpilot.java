package se.pridatra.lp;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.ui.ZoomSlider;
import se.pridatra.lp.ui.AddressSearchScreen;
import se.pridatra.lp.ui.AppController;
import se.pridatra.lp.ui.BaseMapScreen;
import se.pridatra.lp.ui.DestinationEditForm;
import se.pridatra.lp.ui.EditTextBox;
import se.pridatra.lp.ui.FavouritesScreen;
import se.pridatra.lp.ui.FindDialog;
import se.pridatra.lp.ui.FindMenuScreen;
import se.pridatra.lp.ui.FormScreen;
import se.pridatra.lp.ui.GeneralSettingsScreen;
import se.pridatra.lp.ui.GpsScreen;
import se.pridatra.lp.ui.GpsStatusScreen;
import se.pridatra.lp.ui.GuidanceScreen;
import se.pridatra.lp.ui.InfoPopup;
import se.pridatra.lp.ui.ItemDetailScreen;
import se.pridatra.lp.ui.ItineraryPage;
import se.pridatra.lp.ui.LanguageDownloadPrompt;
import se.pridatra.lp.ui.LanguageScreen;
import se.pridatra.lp.ui.LicenseScreen;
import se.pridatra.lp.ui.MainMenuForm;
import se.pridatra.lp.ui.NavigationSettingsForm;
import se.pridatra.lp.ui.NavigationStatusScreen;
import se.pridatra.lp.ui.OptionsScreen;
import se.pridatra.lp.ui.PaintCanvas;
import se.pridatra.lp.ui.BaseForm;
import se.pridatra.lp.ui.PositionSearchScreen;
import se.pridatra.lp.ui.ProgressDialog;
import se.pridatra.lp.ui.QuestionDialog;
import se.pridatra.lp.ui.RouteResultScreen;
import se.pridatra.lp.ui.RouteScreen;
import se.pridatra.lp.ui.SearchForm;
import se.pridatra.lp.ui.SearchScreen;
import se.pridatra.lp.ui.ServicesScreen;
import se.pridatra.lp.ui.SettingsScreen;
import se.pridatra.lp.ui.PositionReportScreen;
import se.pridatra.lp.ui.SpeedAlertScreen;
import se.pridatra.lp.ui.SpeedScreen;
import se.pridatra.lp.ui.SplashCanvas;
import se.pridatra.lp.ui.SubscriptionScreen;
import se.pridatra.lp.ui.TextRenderer;
import se.pridatra.lp.ui.TextRouteScreen;
import se.pridatra.lp.ui.Theme;
import se.pridatra.lp.ui.TiledMapFrame;
import se.pridatra.lp.ui.WeatherScreen;
import se.pridatra.lp.ui.WebPortalScreen;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.NaviCommandEncoder;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.SelectionListener;

public class Lightpilot extends MIDlet implements Runnable, MessageListener {

	public static final String title = null;
	public static final String subtitle = null;

	public static String appVersion = null;

	private static RecordStore[] recordStores = new RecordStore[2];
	public static Object pathLock = new Object();
	public static Object recordLock = new Object();

	private static int memoryErrorCount = 0;

	private static BaseForm[] screenCache = new BaseForm[46];

	public static PaintCanvas mainCanvas = null;
	private static EditTextBox messageBox = null;

	public static FormScreen activeDialog = null;

	public static Object stateLock = new Object();

	public static BaseForm previousScreen = null;
	public static BaseForm currentScreen = null;
	public static int slideDirection = -1;
	private static int[] screenHistory = new int[12];
	private static int screenHistoryCount = 0;

	/** The singleton instance. */
	public static Lightpilot instance = null;

	/** The controller of the application. */
	public static AppController appController = null;

	/** The GPS receiver. */
	public static PositionTracker gpsReceiver = null;

	/** The navigation processor module. */
	public static Locator navigator = null;

	/** Queue of pending commands to NAVI. */
	public static NaviCommandEncoder commandQueue = null;

	/** The time when user interaction was last detected. */
	public static long lastActivityTime = 0;
	
	/** The time of the last user activity or position received while the canvas was shown. */
	public static long lastInputTime = 0;

	/** The time when a position was last passed on to the GPS status screen. */
	public static long lastDeliveryTime = 0;

	/** The position that was last passed on to the GPS status screen. */
	public static GpsFix lastPosition = null;

	/** The last time when we asked the user to activate Wisepilot. */
	public static long lastActivationPromptTime = 0;

	/** The last time when we asked the user to prolong the service. */
	public static long lastProlongPromptTime = 0;

	/** Flag that indicates if the app is paused (running in background). */
	public static boolean paused = false;

	/** Flag that indicates if the app is destroyed. */
	public static boolean destroyed = false;

	/** The connection for SMS messages. */
	public static MessageConnection smsConnection = null;

	/** Encoded key code for a pending key that has not been handled. */
	public static int pendingKeyCode = -1;

	/** The pending key code seen by the key thread on its last pass. */
	public static int lastKeyCode = -1;

	/** Number of repeats of the last key code. */
	public static int keyRepeatCount = 0;

	public static long lastTickTime = 0;

	public static Object timerLock = new Object();

	private static long lastLightTime = 0;
	public static int counter = 0;

	/** If true the lights should be kept on. */
	private static boolean keepLightsOn = false;

	/** Thread that is notified when the lights should be kept on. */
	private static Thread workerThread = null;

	/** If true the lights are currently on. */
	public static boolean lightsOn = false;

	/** The platform string of the phone. */
	public static String platform = null;

	public static boolean debugMode = false;

	public static boolean legacyDevice = false;

	/** If true the platform is Nokia E70. */
	public static boolean isNokiaE70 = false;

	/** If true the platform is HTC Touch Diamond. */
	public static boolean isHtcTouchDiamond = false;

	/** If true the platform is Samsung i550. */
	public static boolean isSamsungI550 = false;

	/** The number of times that a request to activate the app has been shown. */
	public static int activationPromptCount = 0;

	/** The display object of the screen. */
	public Display display = null;

	/** The splash screen. */
	public SplashCanvas splashScreen = null;

	public static long startTime = System.currentTimeMillis();

	/**
	 * Returns the canvas of the current screen.
	 * 
	 * @return canvas object
	 */
	public static PaintCanvas getCurrentCanvas() {
		// Requires a current screen, which is null before the first switchScreen and after
		// destroyApp.
		return currentScreen.host;
	}

	/**
	 * The entry point when the application is started.
	 */
	@Override
	public void startApp() {
		paused = false;

		// display is null on the first call. A later call after pauseApp only repaints the current
		// screen.
		if (this.display == null) {
			try {
				instance = this;

				destroyed = false;
				this.display = Display.getDisplay(this);

				splashScreen = new SplashCanvas();

				ScreenUtil.drawEmptyCanvasText(splashScreen, "Wisepilot");
				splashScreen.setFullScreenMode(true);

				display.setCurrent(splashScreen);
				splashScreen.repaint();

				ScreenUtil.drawEmptyCanvas(splashScreen);
			}
			catch (Throwable t) {
			}

			// Splash failures are ignored so initialisation still runs.
			this.initApp();
		}
		else
		{
			// Wisepilot is already running and has been started again from the app manager.
			this.logError("start", null);
			getCurrentCanvas().repaint();
		}
	}

	/**
	 * Initializes all application data.
	 */
	public void initApp() {
		// This local shadows the field and measures only the init time for the splash delay.
		long startTime = System.currentTimeMillis();

		try {
			appController = new AppController();

			platform = System.getProperty("microedition.platform");
			if (platform != null) {
				if (platform.indexOf("E70") != -1)
					isNokiaE70 = true;

				if (platform.indexOf("HTC Touch Diamond P3700") != -1)
					isHtcTouchDiamond = true;

				if (platform.indexOf("SGH-i550") != -1)
					isSamsungI550 = true;
			}

			byte[] data;
			try
			{
				// Open the record store.
				recordStores[0] = RecordStore.openRecordStore("Wisepilot", true);
				// setRecord only replaces existing records. A store with fewer than 12 records
				// therefore gets 12 empty ones appended, which on a new store gives ids 1 to 12.
				if (recordStores[0].getNumRecords() < 12) {
					// Create some empty records.
					byte[] emptyData = new byte[] {0};

					for (int i = 0; i < 12; i++)
						recordStores[0].addRecord(emptyData, 0, 0);
				}

				recordStores[1] = RecordStore.openRecordStore("WisepilotK", true);
				// Same for the second store: ids 1 and 2, reached as prefs 257 and 258.
				if (recordStores[1].getNumRecords() < 2) {
					// Create some empty records.
					byte[] emptyData = new byte[] {0};

					for (int i = 0; i < 2; i++)
						recordStores[1].addRecord(emptyData, 0, 0);

					// Copy records 1 and 8 into the second store.
					data = this.readSetting(1);
					if (data != null)
						this.writeSetting(257, data, true);

					data = this.readSetting(8);
					if (data != null)
						this.writeSetting(258, data, true);
				}
				else {
					// Copy record 1 into the second store if it is missing there.
					if (this.readSetting(257) == null) {
						data = this.readSetting(1);
						if (data != null)
							this.writeSetting(257, data, true);
					}
					
					// Restore record 1 from record 8 if it is missing.
					if (this.readSetting(1) == null) {
						data = this.readSetting(8);
						if (data != null)
							this.writeSetting(1, data, true);
					}
				}
			}
			catch (Exception e) {}

			appVersion = "2.3.1(23773)";
			
			byte[] settingsData = readSetting(4);
			Settings.initLists();
			if (settingsData != null) {
				try {
					Settings.loadSettings(settingsData);
				}
				catch (Exception e) {
					this.logMessage("Settings: " + e);
				}
			}

			// When Settings.isReady() holds, records 257, 1, 8, 2 and 3 get one byte each, which
			// readSetting reports as unset.
			if (Settings.isReady()) {
				// Clear the stored records.
				byte[] data2 = new byte[]{0};
				writeSetting(257, data2, true);
				writeSetting(1, data2, true);
				writeSetting(8, data2, true);
				writeSetting(2, data2, true);
				writeSetting(3, data2, true);
			}

			Palette.palette = Settings.nightColours ?
					Palette.nightPalette : Palette.dayPalette;

			// Reset values stored by an older build.
			if (Settings.updateBuild > 0 && 23773 > Settings.updateBuild) {
				Settings.updateBuild = 0;
				Settings.updateUrl = "";
			}
		} catch (Exception ex) { }

		// This is outside the try so fonts and sizes are set even if reading the settings failed.
		// It uses the splash size because screens are sized from the canvas.
		this.initLayoutStyles(this.splashScreen.getWidth(), this.splashScreen.getHeight());

		try {
			// Inactivity timer.
			lastActivityTime = System.currentTimeMillis();
			lastInputTime = lastActivityTime;

			mainCanvas = new PaintCanvas(true);

			// repaint is false so the splash stays current. The main canvas is shown only at the
			// end of init.
			switchScreen(0, false);

			if (!ServerRequest.restoreApiKey()) {
				Settings.reverseMap = false;
				saveSettings();
				LicenseScreen.showInternetCheck(false, false);
			}
			else {
				if (!Settings.reverseMap) {
					Lightpilot.showConnectionDialog("Donn\u00E9es en cours",
						ServerRequest.eulaRequest(getScreen(0)),
						false,
						(short)-1,
						null);
				}
				else {
					((FavouritesScreen)this.getScreen(2)).requestData(
						true,
						false);
				}
			}

			// Init internal classes.
			navigator = new Locator();
			commandQueue = NaviCommandEncoder.create();
			commandQueue.sendByte((byte)40, (byte)1);

			// Init I/O components.
			try {
				gpsReceiver = new PositionTracker();
				gpsReceiver.selectDriver();
			}
			catch (Throwable t) {
				logError("GPS", t);
			}
			
			// The key thread starts only after navigator and commandQueue exist.
			new Thread(this).start();

			// Open access to the SMS port.
			try {
				// Server-mode connection on SMS port 12081. Arrivals are reported through
				// notifyIncomingMessage.
				smsConnection = (MessageConnection)Connector.open("sms://:12081");
				// Register this object for automatic message callback.
				smsConnection.setMessageListener(this);
			}
			catch (Exception e) {
				logError("SMS", e);
			}

			currentScreen.activate(false);

			// Offer to resume a route that was in progress.
			if (Settings.waypoints != null) {
				if (activeDialog == null) {
					String message = "Voulez-vous reprendre votre route vers '%1'?";
					message = ScreenUtil.fillPlaceholder(
						message,
						((Place)Settings.waypoints.elementAt(Settings.waypoints.size() - 1)).getName());

					this.showDialog(new QuestionDialog("Route",
						message,
						"Oui",
						"Non",
						this.getScreen(0),
						(short)76,
						(short)77,
						(short)77,
						null));
				}
				else {
					// With another dialog already up, command 77, the same code as the "Non"
					// answer, goes straight to screen 0.
					this.getScreen(0).handleCommand((short)77);
				}
			}

			LanguageDownloadPrompt.nonNull(null);

			// Show the splash screen a little longer.
			long sleepTime = 2000 - (System.currentTimeMillis() - startTime);
			// Tops up the splash to at least 2000 ms from the start of initApp, so an init of 600
			// ms waits 1400 ms. destroyApp notifies this object, which ends the wait early.
			if (sleepTime > 0) {
				try {
					synchronized (this) {
						this.wait(sleepTime);
					}
				}
				catch (Exception e) {
				}
			}

			instance.display.setCurrent(mainCanvas);
			
			splashScreen.clearSplash();
			splashScreen = null;
		} catch (Exception e) {
			// Screen 0 is created even on failure so the error alert has a screen to appear on.
			if (mainCanvas == null) {
				mainCanvas = new PaintCanvas(true);
			}
			switchScreen(0, true);

			// Display an init error.
			this.showAlert("Init 2", e.toString(), null);

			this.logError("init2", e);
		}
	}

	/**
	 * Marks the application as paused.
	 */
	@Override
	public void pauseApp() {
		paused = true;
		logError("pauseApp", null);
	}

	/**
	 * Cleans up the resources and stops all threads.
	 * 
	 * @param unconditional not used
	 */
	@Override
	public void destroyApp(boolean unconditional) {
		try {
			BaseMapScreen m = (BaseMapScreen)screenCache[3];
			if (m != null)
				m.onShow();

			Settings.waypoints = null;
			saveSettings();

			this.display = null;

			// Stop I/O components.
			if (gpsReceiver != null) {
				gpsReceiver.stop();
			}
			if (appController != null) {
				appController.stop();
			}
			if (commandQueue != null) {
				commandQueue.reset();
			}

			// Clear screen cache.
			for (int i = 0; i < screenCache.length; ++i) {
				screenCache[i] = null;
			}

			if (smsConnection != null)
				smsConnection.close();
			
			// Notify that the thread loop should stop.
			destroyed = true;
			
			// destroyed is set before the notify so the key thread returns when it wakes.
			synchronized (instance) {
				instance.notify();
			}

			if (workerThread != null) {
				synchronized (workerThread) {
					workerThread.notify();
				}
			}
		} catch (Exception ex) {
			logError("destroyApp1", ex);
		}

		// A separate try so the record stores are still closed when the shutdown above fails.
		try {
			if (recordStores[0] != null) {
				recordStores[0].closeRecordStore();
				recordStores[0] = null;
			}
			if (recordStores[1] != null) {
				recordStores[1].closeRecordStore();
				recordStores[1] = null;
			}
			
			// Clear the memory for the garbage collector.
			mainCanvas = null;
			messageBox = null;
			activeDialog = null;
			currentScreen = null;
			instance = null;
			appController = null;
			gpsReceiver = null;
			navigator = null;
			commandQueue = null;
			workerThread = null;
		} catch (Exception ex) {
			logError("destroyApp", ex);
		}
	}

	/**
	 * The interface implementation method used to notify of arrival of incoming messages.
	 * 
	 * @param conn the connection where the message arrived
	 */
	public void notifyIncomingMessage(MessageConnection conn) {
		// The message is only scheduled as command 902 for screen 0, 10 ms later, so the listener
		// callback returns at once.
		appController.schedule(10L, (short)902, getScreen(0));
	}

	/**
	 * Records activity for the light and inactivity logic and asks the GPS receiver to connect. A
	 * failure is only logged.
	 */
	public static final void markActivity() {
		lastActivityTime = System.currentTimeMillis();
		lastInputTime = lastActivityTime;

		if (gpsReceiver != null) {
			try {
				gpsReceiver.connect();
			}
			catch (Exception e) {
				logError("activity", e);
			}
		}
	}

	/**
	 * Returns the specified screen or from cache if it is already created.
	 * 
	 * @param screen the screen that is requested
	 *
	 * @return the screen instance
	 */
	public static BaseForm getScreen(int screen) {
		// Screens are built on first request and cached until destroyApp. The id must have a case
		// below. Ids 2 and 40, and 9, 10, 12 and 18, share a type that receives the id.
		BaseForm panel = screenCache[screen];

		if (panel == null) {
			PaintCanvas host = mainCanvas;
			switch (screen) {
				case 0:
					panel = new MainMenuForm(host);
					break;
				case 1:
					panel = new AddressSearchScreen(host);
					break;
				case 2:
					panel = new FavouritesScreen(host, screen);
					break;
				case 3:
					panel = new TiledMapFrame(host);
					break;
				case 4:
					panel = new GuidanceScreen(host);
					break;
				case 5:
					panel = new GpsStatusScreen(host);
					break;
				case 6:
					panel = new ItemDetailScreen(host);
					break;
				case 7:
					panel = new DestinationEditForm(host);
					break;
				case 8:
					panel = new FindDialog(host);
					break;
				case 9:
					panel = new RouteResultScreen(host, screen);
					break;
				case 10:
					panel = new RouteResultScreen(host, screen);
					break;
				case 11:
					panel = new SearchForm(host);
					break;
				case 12:
					panel = new RouteResultScreen(host, screen);
					break;
				case 13:
					panel = new SpeedScreen(host);
					break;
				case 14:
					panel = new LicenseScreen(host);
					break;
				case 15:
					panel = new SubscriptionScreen(host);
					break;
				case 16:
					panel = new GpsScreen(host);
					break;
				case 17:
					panel = new NavigationStatusScreen(host);
					break;
				case 18:
					panel = new RouteResultScreen(host, screen);
					break;
				case 19:
					panel = new ServicesScreen(host);
					break;
				case 20:
					panel = new PositionReportScreen(host);
					break;
				case 21:
					panel = new RouteScreen(host);
					break;
				case 22:
					panel = new WeatherScreen(host);
					break;
				case 29:
					panel = new SettingsScreen(host);
					break;
				case 30:
					panel = new GeneralSettingsScreen(host);
					break;
				case 31:
					panel = new NavigationSettingsForm(host);
					break;
				case 32:
					panel = new OptionsScreen(host);
					break;
				case 33:
					panel = new SpeedAlertScreen(host);
					break;
				case 34:
					panel = new LanguageScreen(host);
					break;
				case 35:
					panel = new PositionSearchScreen(host);
					break;
				case 36:
					panel = new FindMenuScreen(host);
					break;
				case 37:
					panel = new SearchScreen(host);
					break;
				case 38:
					panel = new TextRouteScreen(host);
					break;
				case 39:
					panel = new ItineraryPage(host);
					break;
				case 40:
					panel = new FavouritesScreen(host, screen);
					break;
				case 41:
					panel = new WebPortalScreen(host);
					break;
			}

			// A screen takes the canvas size when created, and switchScreen sets the bounds again
			// each time it is shown.
			panel.setBounds(host.getWidth(), host.getHeight());

			screenCache[screen] = panel;
		}

		return panel;
	}

	/**
	 * Opens a pop-up that can be used to type a character string.
	 * 
	 * @param listener the object that will receive notifications when text is entered
	 * @param id the identifier that will be passed to the listener
	 * @param text the initial text shown in the editor
	 * @param nrAlpha number of alphabetical characters
	 * @param nrNumeric number of numeric characters
	 * @param promptUp text that shows up to user
	 * @param selectButtonText text of the select button
	 * @param cancelButtonText text of the cancel button
	 */
	public static void showPopup(SelectionListener listener,
		short id,
		String text,
		int nrAlpha,
		int nrNumeric,
		String promptUp,
		String selectButtonText,
		String cancelButtonText) {
		messageBox = new EditTextBox();
		if (messageBox == null) {
			messageBox = new EditTextBox();
		}

		messageBox.show(listener,
			id,
			text,
			nrAlpha,
			nrNumeric,
			promptUp,
			selectButtonText,
			cancelButtonText);
	}

	/**
	 * Returns true if there was user activity or a position received while
	 * the canvas was shown during the last 20 minutes.
	 * 
	 * @return true if the last input is recent
	 */
	public static boolean isLastFixRecent() {
		// 20 * 60 * 1000 = 1,200,000 ms.
		return System.currentTimeMillis() - lastInputTime < 20 * 60 * 1000;
	}

	/**
	 * Tells the locator that there is a new position and updates the lights and the GPS status screen.
	 * <p>
	 * Repaints the current canvas.
	 * 
	 * @param newPosition the new position that has been received
	 */
	public static void deliverPosition(GpsFix newPosition) {
		long nowTime = System.currentTimeMillis();
		try {
			// Only positions received while the canvas is shown count for isLastFixRecent.
			if (getCurrentCanvas().isShown())
				lastInputTime = nowTime;

			// Update the position of the locator.
			navigator.update(newPosition);

			updateDisplayState(newPosition, nowTime);

			// Update the GPS status screen.
			if (Settings.reportInterval < Long.MAX_VALUE &&
				Settings.reportInterval > 0 &&
				nowTime > lastDeliveryTime + Settings.reportInterval &&
				newPosition.isLocationValid() &&
				!newPosition.equals(lastPosition) &&
				newPosition.isActive() &&
				(lastPosition == null || newPosition.distanceTo(lastPosition) > 150)) {
				// Reporting is off when reportInterval is 0, negative or Long.MAX_VALUE. The
				// MAX_VALUE test also keeps lastDeliveryTime + reportInterval from overflowing to
				// a negative sum that would always pass. A fix is passed on at most once per
				// interval, and only when it is valid, active, different from the last one and
				// more than 150 distanceTo units away from it.
				lastDeliveryTime = nowTime;
				lastPosition = newPosition;

				// The route mode is used only in navigator states 2, 3 and 4. Otherwise 0 is
				// passed.
				int mode = 0;
				int naviState = navigator.getState();
				if (naviState == 3
					|| naviState == 4
					|| naviState == 2)
					mode = navigator.getRoute().getMode();
				
				((GpsStatusScreen)getScreen(5)).addRepPos(newPosition, mode);
			}
		}
		catch (Exception e) {
			logError("deliverPos", e);
		}

		// The repaint runs even when the update above failed.
		getCurrentCanvas().requestRepaint(false, false);
	}

	/**
	 * Updates whether the display lights should be kept on and flashes them.
	 * 
	 * @param newPosition the position to process
	 * @param nowTime the current time in milliseconds
	 */
	private static void updateDisplayState(GpsFix newPosition, long nowTime) {
		int navState = navigator.getState();
		int screenId = getCurrentScreenId();

		boolean isDialogDismissable = (activeDialog != null && activeDialog.dismissable);
		boolean keepMainLock = false;
		// The lights are held only when a route exists, screen 3 or 13 is shown, or a dismissable
		// dialog is open. Within that, any of these holds them: the always-on setting, any dialog,
		// navigator states 1, 2 or 4, or unpaused state 3 with the next turn under 3000 or under
		// 500 away.
		if (navigator.hasRoute() ||
			screenId == 3 ||
			screenId == 13 ||
			isDialogDismissable) {
			keepMainLock = Settings.backlightAlwaysOn ||
				isDialogDismissable ||
				activeDialog != null ||
				navState == 1 ||
				navState == 2 ||
				navState == 4 ||
				(!navigator.paused && navState == 3 &&
				(navigator.getNextTurnTime() < 3000 ||
				navigator.getDistanceToNext() < 500));
		}

		setKeepLights(keepMainLock);

		flashLights(newPosition, nowTime);
	}

	/**
	 * Updates the control of the display lights.
	 * 
	 * @param newPosition the position to process
	 * @param nowTime the current time in milliseconds
	 */
	private static void flashLights(GpsFix newPosition, long nowTime) {
		// Read once so both tests below see the same value.
		boolean keepLightsSnapshot = keepLightsOn;
		boolean lightsUpdated = lightsOn && (lastLightTime < lastActivityTime || keepLightsSnapshot);

		// The backlight is refreshed when the lights are on and there was activity since the last
		// refresh or they must be held. Otherwise it is refreshed at most every 10000 ms, and only
		// for a fix whose state is not 2.
		if (lightsUpdated || nowTime - lastLightTime > 10000 &&
			newPosition.state != 2) {
			// In the timed case without a hold, only the flag is raised on screen 3 or in
			// navigator state 3, and no backlight call is made in this pass.
			if (!lightsUpdated && !keepLightsSnapshot) {
				if (getCurrentScreenId() == 3 ||
					navigator.getState() == 3) {
					lightsOn = true; 
				}
			}
			else {
				try {
					// Stop keeping the lights on after a minute without activity.
					if (lightsOn && !Settings.backlightAlwaysOn &&
						System.currentTimeMillis() - lastActivityTime > 60000) {
						lightsOn = false;
					}

					// Light 0 is the display backlight, set to full level 100.
					DeviceControl.setLights(0, 100);
					lastLightTime = nowTime;
				}
				catch (Throwable t) {
					try {
						DeviceControl.setLights(0, 100);
					}
					catch (Throwable t2) {
					}
				}
			}
		}
	}

	private static RecordStore openStore(int storeIdx) throws RecordStoreException {
		RecordStore recordStore = recordStores[storeIdx];
		if (recordStore == null) {
			// Index 0 is "Wisepilot" and any other index "WisepilotK". The store is created if
			// missing.
			recordStore = RecordStore.openRecordStore("Wisepilot" + (storeIdx == 0 ? "" : "K"), true);
			recordStores[storeIdx] = recordStore;
		}

		return recordStore;
	}

	/**
	 * Reads a record from the preferences store.
	 * 
	 * @param pref the preference to load
	 *
	 * @return the data that was read or null if no data is available for the key
	 */
	public static byte[] readSetting(int pref) {
		RecordStore recordStore;
		byte[] data = null;

		try {
			try {
				synchronized (recordLock) {
					// Preferences map to two stores. pref / 255 picks the store and pref & 0xFF
					// the record id. Example: 4 is record 4 of "Wisepilot", while 257 is record 1
					// and 258 record 2 of "WisepilotK".
					recordStore = openStore(pref / 255);
	
					data = recordStore.getRecord(pref & 0xFF);
					// Records of zero or one byte count as unset, so writing the single byte {0}
					// clears a setting.
					data = (data == null || data.length <= 1 ?
							null : data);
				}
			}
			catch (RecordStoreException ex) {
				// Report storage problems a limited number of times.
				if (currentScreen != null && memoryErrorCount < 3) {
					++memoryErrorCount;
					
					showAlert("Information", "Probl\u00E8me d'acc\u00E8s m\u00E9moire.\nV\u00E9rifiez m\u00E9moire et/ou carte m\u00E9moire.", 
						activeDialog != null && activeDialog instanceof InfoPopup ? 
						((InfoPopup)activeDialog).parent : activeDialog);
				}
				// Rethrown so the outer handler logs it, after which null is returned.
				throw ex;
			}
		}
		catch (Exception ex) {
			logError("getSettings " + pref, ex);
		}

		return data;
	}

	/**
	 * Writes a record to the preferences store.
	 *
	 * @param pref the preference to write
	 * @param data the data to write
	 * @param closeStore if true the record store is closed afterwards
	 */
	public static void writeSetting(int pref, byte[] data, boolean closeStore) {
		try {
			synchronized (recordLock) {
				int storeIdx = pref / 255;
				RecordStore recordStore = openStore(storeIdx);

				// The record id must already exist, see initApp. A null data array fails here and
				// is only logged.
				recordStore.setRecord(pref & 0xFF, data, 0, data.length);

				// Closing drops the cached handle, so the next access reopens the store through
				// openStore.
				if (closeStore) {
					recordStore.closeRecordStore();
					recordStores[storeIdx] = null;
				}
			}
		}
		catch (RecordStoreException ex) {
			// Report storage problems a limited number of times.
			if (currentScreen != null && memoryErrorCount < 3) {
				++memoryErrorCount;
				
				showAlert("Information", "Probl\u00E8me d'acc\u00E8s m\u00E9moire.\nV\u00E9rifiez m\u00E9moire et/ou carte m\u00E9moire.", 
					activeDialog != null && activeDialog instanceof InfoPopup ? 
					((InfoPopup)activeDialog).parent : activeDialog);
			}
			logError("setSettings " + pref + " " + (data != null ? data.length : -1), ex);
		}
		catch (Exception ex) {
			logError("setSettings", ex);
		}
	}

	/**
	 * Saves all settings.
	 */
	public static void saveSettings() {
		try {
			writeSetting(4, Settings.saveSettings(), true);
		}
		catch (Exception e) {
			logError("saveSettings", e);
		}
	}

	/**
	 * Logs errors.
	 * 
	 * @param message the message to log
	 * @param ex the exception that caused it (or null)
	 */
	public static void logError(String message, Throwable ex) {
		logErrorFlagged(message, ex, false);
	}

	/**
	 * Logs errors. Does nothing in this build.
	 * 
	 * @param message the message to log
	 * @param ex the exception that caused it (or null)
	 * @param showOnly not used
	 */
	public static void logErrorFlagged(String message, Throwable ex, boolean showOnly) {
	}

	/**
	 * Logs messages. Does nothing in this build.
	 * 
	 * @param msg the message to log
	 */
	public static void logMessage(String msg) {
	}

	/**
	 * Handles an event or error code reported by other parts of the application.
	 * 
	 * @param errorType the event code
	 * @param errorData the data for the event (string or string array) 
	 */
	public static void handleEvent(int errorType, Object errorData) {
		handleEventWithDialog(errorType, errorData, null);
	}

	/**
	 * Handles an event or error code reported by other parts of the application.
	 * 
	 * @param errorType the event code
	 * @param errorData the data for the event (string or string array)
	 * @param callingDialog the dialog passed on to the dialogs that are shown (can be null)
	 */
	public static void handleEventWithDialog(int errorType, Object errorData, FormScreen callingDialog) {
		try {
			switch (errorType) {  
				case 60: {
					int screenId = getCurrentScreenId();
					// Unless screen 14 or 0 is shown, code 60 stops navigation and goes back to
					// screen 0. On any screen but 14 it then clears record 3 and shows the
					// internet check.
					if (screenId != 14 && screenId != 0) {
						navigator.setActive(false);
						navigateBack(0);
					}
					if (screenId != 14) {
						try {
							writeSetting(3, new byte[]{0}, true);
						}
						catch (Exception e) {}
						((FavouritesScreen)getScreen(2)).reset();
						LicenseScreen.showInternetCheck(false, true);
					}
					break;
				}
				// One prompt per 30000 ms since lastProlongPromptTime. Inside that window only a
				// progress dialog is closed.
				case 61: {
					// Offer the user to prolong the service.
					if (System.currentTimeMillis() - lastProlongPromptTime > 30000) {
						showDialog(new QuestionDialog("Information",
							ScreenUtil.getMessage(errorType),
							"Prolonger",
							"Annuler",
							getScreen(0),
							(short)45,
							(short)7,
							(short)7,
							callingDialog));
						break;
					}
					if (activeDialog instanceof ProgressDialog) {
						dismissDialog();
					}
					break;
				}
				case 67: {
					// errorData must be a String array of at least two elements. Code 70 expects a
					// single String.
					String[] texts = (String[])errorData;
					LicenseScreen.showRegistrationResult(texts[0], texts[1]);
					break;
				}
				// One prompt per 30000 ms. After more than three prompts the "Oui" command changes
				// from 44 to 100.
				case 68: {
					// Ask the user for confirmation before sending the activation SMS.
					if (System.currentTimeMillis() - lastActivationPromptTime > 30000) {
						activationPromptCount++;

						String msgText = ScreenUtil.fillPlaceholder(
							"Avant de pouvoir utiliser Wisepilot, vous devez activer votre autorisation en envoyant un SMS avec votre code d'activation au %1.",
							"+447700900000");

						msgText += "\n\n";
						msgText += "Wisepilot peut envoyer ce SMS pour vous automatiquement. L'autorisez-vous ?";

						showDialog(
							new QuestionDialog("Activation de license",
							msgText,
							"Oui",
							"Non",
							getScreen(0),
							activationPromptCount > 3 ? (short)100 : (short)44,
							(short)-1,
							(short)-1,
							callingDialog));
						break;
					}
					if (activeDialog instanceof ProgressDialog) {
						dismissDialog();
					}
					break;
				}
				case 70: {
					showAlert(
						"Information", 
						(String)errorData, 
						callingDialog);
					break;
				}
				case 73:
					SubscriptionScreen.show((String)null);
					break;
				case 1003:
					if (activeDialog instanceof ProgressDialog) {
						dismissDialog();
					}
					break;
				default: {
					// Other codes show the text ScreenUtil.getMessage gives for the code.
					showAlert("Information",
						ScreenUtil.getMessage(errorType),
						callingDialog);
					break;
				}
			}
		}
		catch (Exception e) {
			logError("reportError", e);
		}
	}

	/**
	 * Displays a dialog while a request is being transferred to or from the server.
	 * <p>
	 * No dialog is shown if the request is no longer pending.
	 * 
	 * @param message the short message text to display
	 * @param hostRequest the request for which data will be shown (can be null)
	 * @param retry passed on to the dialog
	 * @param returnCommand the command code passed on to the dialog
	 * @param callback passed on to the dialog (can be null)
	 * 
	 * @return the dialog instance or null if no dialog was created
	 */
	public static ProgressDialog showConnectionDialog(String message,
			ServerRequest hostRequest,
			boolean retry,
			short returnCommand,
			Theme callback) {
		synchronized (stateLock) {
			// The check runs under stateLock. A request that is no longer active gets no dialog,
			// and the caller receives null.
			if (hostRequest == null || hostRequest.isActive()) {
				ProgressDialog dialog = new ProgressDialog(
					message,
					hostRequest,
					retry,
					returnCommand,
					callback);
				showDialog(dialog);

				return dialog;
			}

			return null;
		}
	}

	/**
	 * Displays a dialog while a request is being transferred to or from the server.
	 * 
	 * @param message the short message text to display
	 * @param handler the request for which data will be shown
	 * 
	 * @return the dialog instance or null if no dialog was created
	 */
	public static ProgressDialog showDataDialog(String message, ServerRequest handler) {
		// Retry is offered only when a request is given.
		return showConnectionDialog(message, handler, handler != null, (short)-1, null);
	}

	/**
	 * Checks if a progress dialog currently is being displayed.
	 * 
	 * @return true if a progress dialog is shown.
	 */
	public static boolean isInfoDialogShown() {
		return activeDialog != null && activeDialog instanceof ProgressDialog;
	}

	/**
	 * Passes the progress to the active progress dialog and repaints if the bar changed.
	 * 
	 * @param done the bytes or items done
	 * @param total the bytes or items expected
	 */
	public static void updateProgress(int done, int total) {
		if (activeDialog != null &&
				activeDialog instanceof ProgressDialog) {
			ProgressDialog dialog = (ProgressDialog)activeDialog;

			// Redrawn only when the dialog reports a change.
			if (dialog.updateProgress(done, total)) {
				ScreenUtil.drawEmptyCanvas(getCurrentCanvas());
			}
		}
	}

	/**
	 * Displays a dialog above the current screen.
	 * 
	 * @param topDialog the dialog to show
	 */
	public static void showDialog(FormScreen topDialog) {
		setDialog(topDialog, true);
	}

	/**
	 * Displays a dialog above the current screen.
	 * <p>
	 * The canvas will be repainted.
	 * 
	 * @param topDialog the dialog to show
	 * @param immediate passed on to the repaint request of the canvas
	 */
	public static void setDialog(FormScreen topDialog, boolean immediate) {
		synchronized (stateLock) {
			// There is one dialog slot. A new dialog replaces the active one without an
			// onDialogClosed call, and a held key is dropped so it does not reach the new dialog.
			activeDialog = topDialog;

			// Drop any pending key.
			pendingKeyCode = -1;

			slideDirection = -1;

			getCurrentCanvas().requestRepaintMode(2, false, immediate);
		}

		ScreenUtil.drawEmptyCanvas(getCurrentCanvas());
	}

	/**
	 * Removes the active dialog and repaints the canvas.
	 */
	public static void dismissDialog() {
		clearDialog(true);
	}

	/**
	 * Removes the active dialog.
	 * 
	 * @param repaintCanvas if true the canvas should be repainted
	 */
	public static void clearDialog(boolean repaintCanvas) {
		synchronized (stateLock) {
			// Nothing happens when no dialog is open, so onDialogClosed is not called then.
			if (activeDialog != null) {
				activeDialog = null;

				// Drop any pending key.
				pendingKeyCode = -1;

				if (currentScreen != null)
					currentScreen.onDialogClosed();

				if (repaintCanvas) {
					getCurrentCanvas().requestRepaint(false, false);
				}
			}
		}
	}

	/**
	 * Displays a message box.
	 * 
	 * @param title The title of the message
	 * @param message The message text
	 * @param parentScreen The dialog passed on to the message box
	 *
	 * @return the dialog that was displayed
	 */
	public static InfoPopup showAlert(String title, String message, FormScreen parentScreen) {
		InfoPopup infoDialog = new InfoPopup(title, message, parentScreen);
		showDialog(infoDialog);
		return infoDialog;
	}

	/**
	 * Switches from the current screen to the specified screen.
	 * 
	 * @param screenId the screen to switch to
	 * @param repaint if true the canvas of the screen is made current on the display
	 */
	private static void switchScreen(int screenId, boolean repaint) {
		synchronized (stateLock) {
			// A key held for the old screen must not repeat into the new one.
			pendingKeyCode = -1;

			previousScreen = currentScreen;
			currentScreen = getScreen(screenId);
			currentScreen.prepare();

			// Tells the screen the bounds it will occupy.
			int screenHeight = currentScreen.host.getHeight();
			int screenWidth = currentScreen.host.getWidth();
			currentScreen.setBounds(screenWidth, screenHeight);

			Display d = instance.display;

			// The display is switched only when asked to and when the canvas is not already
			// current.
			if (d.getCurrent() != currentScreen.host && repaint) {
				d.setCurrent(currentScreen.host);
			}

			// Clear the screen to avoid flickering while it is initialized.
			ScreenUtil.drawEmptyCanvasText(currentScreen.host, currentScreen.title);
			
			Settings.refreshPalette();
			
			currentScreen.host.requestRepaintMode(2, false, true);
		}
	}

	/**
	 * Switches to the specified screen; the history is cleared when switching to screen 0.
	 * 
	 * @param screenId the screen to switch to
	 */
	public static void showScreen(int screenId) {
		// Going to the main screen starts a fresh history.
		if (screenId == 0) {
			screenHistoryCount = 0;
		}
		switchScreen(screenId, true);
	}

	/**
	 * Searches through the screen history and returns true if the specified screen was found.
	 * 
	 * @param screenId the screen to look for
	 * 
	 * @return true if the screen was found in the history
	 */
	public static boolean isInHistory(int screenId) {
		for (int i = 0; i < screenHistoryCount; ++i) {
			if (screenHistory[i] == screenId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Switches from the current screen to the specified screen.
	 * <p>
	 * The current screen is added to the history; for some screens earlier
	 * entries in the history are removed.
	 * 
	 * @param screenId the screen to switch to
	 * @param clearDialog if true any active dialog is removed first
	 */
	public static void navigateTo(int screenId, boolean clearDialog) {
		slideDirection = 1;
		int oldScreen = getCurrentScreenId();

		if (clearDialog) {
			synchronized (stateLock) {
				if (activeDialog != null) {
					activeDialog = null;

					pendingKeyCode = -1;

					if (currentScreen != null)
						currentScreen.onDialogClosed();
				}
			}
		}

		// Check if the screen is identical to the current one.
		if (screenId == oldScreen) {
			getScreen(screenId).activate(false);
			return;
		}

		// Add current screen to history.
		if (screenHistoryCount == screenHistory.length) {
			int[] grown = new int[screenHistoryCount * 2];
			System.arraycopy(screenHistory, 0, grown, 0, screenHistoryCount);
			screenHistory = grown;
		}
		screenHistory[screenHistoryCount++] = oldScreen;

		// Screens 3, 8, 6, 39 and 4 take the else branch. It trims the history back to an earlier
		// visit of the same screen instead of stacking a second entry.
		if (screenId != 3 &&
				screenId != 8 &&
				screenId != 6 &&
				screenId != 39 &&
				screenId != 4) {
			// For screen 14 only the first earlier entry found is removed before switching.
			if (screenId == 6 || screenId == 14) {
				// Remove an earlier occurrence of the screen from the history.
				for (int i = 0; i < screenHistoryCount; ++i) {
					if (screenHistory[i] == screenId) {
						for (int j = i + 1; j < screenHistoryCount; ++j) {
							screenHistory[j - 1] = screenHistory[j];
						}
						screenHistoryCount--;
						// navigator is set late in initApp, and until then the display is not
						// switched away from the splash.
						switchScreen(screenId, navigator != null);
						return;
					}
				}
				switchScreen(screenId, navigator != null);
				return;
			}
			// Only screen 13 can get here with oldScreen 5. The entry just pushed for 5 is taken
			// off again, so going back skips it.
			if ((screenId == 5 ||
					screenId == 4 ||
					screenId == 13) &&
					oldScreen == 5) {
				--screenHistoryCount;
			}
		}
		else {
			// Cut the history back where the screen occurred before.
			historyLoop:
			for (int i = 0; i < screenHistoryCount; ++i) {
				if (screenHistory[i] == screenId) {
					// For screen 8 the history is cut only when no map screen 3 lies above the
					// earlier 8. Otherwise the scan goes on to later occurrences.
					if (screenId == 8) {
						int k;
						for (k = i + 1; k < screenHistoryCount && screenHistory[k] != 3; ++k) {
						}
						if (k == screenHistoryCount) {
							screenHistoryCount = i;
							break;
						}
					}
					else {
						if (screenId != 4 && screenId != 39) {
							int k = 1;
							while (true) {
								// Walks back from the earlier occurrence over a run of screens 2,
								// 6, 1, 8, 9 and 11, then removes that run together with the
								// occurrence. Example: history 0,2,6,3,7 and target 3 found at i =
								// 3. k stops at 3 on screen 0, so three entries go and 0,7
								// remains.
								int histItem = screenHistory[i - k];
								if (histItem != 2 &&
										histItem != 6 &&
										histItem != 1 &&
										histItem != 8 &&
										histItem != 9 &&
										histItem != 11) {
									for (int j = i + 1; j < screenHistoryCount; ++j) {
										screenHistory[j - k] = screenHistory[j];
									}
									screenHistoryCount -= k;
									continue historyLoop;
								}
								++k;
							}
						}
						// Reached only for screens 4 and 39. The history is cut back to just
						// before their first earlier occurrence.
						screenHistoryCount = i;
					}
				}
			}
		}

		switchScreen(screenId, navigator != null);
	}

	/**
	 * Goes back in the history until the specified screen is on top and then switches to it.
	 * <p>
	 * If the screen is not found in the history the main screen is shown.
	 * 
	 * @param screenId the screen to go back to
	 */
	public static void navigateBack(int screenId) {
		if (screenHistoryCount > 0) {
			// Entries are popped until the target is on top, then it is shown. If the target is
			// absent the history empties and screen 0 is shown. The recursion depth is at most the
			// history count.
			if (screenHistory[screenHistoryCount - 1] == screenId) {
				Lightpilot.popScreen();
			}
			else {
				--screenHistoryCount;
				Lightpilot.navigateBack(screenId);
			}
		}
		else {
			Lightpilot.showScreen(0);
		}
	}

	/**
	 * Switches to the previous screen in the history.
	 * 
	 * @return the screen that was displayed
	 */
	public static int popScreen() {
		slideDirection = 3;
		// An empty history would make the index -1. navigateBack calls this only when the count is
		// above zero.
		int newScreen = screenHistory[--screenHistoryCount];

		// Screens 4, 38 and 39 need an active route. Without one the pop falls through to the main
		// screen 0.
		if ((newScreen == 4 ||
				newScreen == 38 ||
				newScreen == 39) &&
				!navigator.hasRoute()) {
			newScreen = 0;
		}

		// Reaching screen 0 empties the history. With an active route screen 4 is shown instead,
		// with 0 left beneath it.
		if (newScreen == 0) {
			screenHistoryCount = 0;
			if (navigator.hasRoute()) {
				screenHistory[screenHistoryCount++] = 0;
				newScreen = 4;
			}
		}

		switchScreen(newScreen, true);
		return newScreen;
	}

	/**
	 * Returns the screen that is currently displayed.
	 * 
	 * @return the screen ID
	 */
	public static int getCurrentScreenId() {
		return currentScreen.screenNumber;
	}

	/**
	 * Returns the ID of the screen on top of the history.
	 * 
	 * @return the screen ID or -1 if the history is empty
	 */
	public static int peekHistory() {
		return screenHistoryCount > 0 ?
			screenHistory[screenHistoryCount - 1] : -1;
	}

	/**
	 * Returns the second screen ID from the top of the history, or 0 if
	 * the history holds fewer than two screens.
	 * 
	 * @return the previous screen ID
	 */
	public static int peekPreviousHistory() {
		// Falls back to 0, the main screen, not -1 like peekHistory.
		return screenHistoryCount > 1 ?
			screenHistory[screenHistoryCount - 2] : 0;
	}

	/**
	 * Key thread: passes pending and repeated keys to the active dialog or the current screen.
	 */
	public void run() {
		try {
		while (!destroyed) {
			int keyCode;
			boolean isAutomatic;

			synchronized (instance) {
				try {
					lastKeyCode = pendingKeyCode;

					long timerWaitTime;
					// With no pending key the thread waits until notified. On screen 3 with no
					// dialog, or with a non-blocking ZoomSlider and key 1, 2, 5 or 6, repeats come
					// every 30 ms. Elsewhere the first repeat comes after 500 ms and later ones
					// every 250 ms.
					if (pendingKeyCode == -1) {
						timerWaitTime = Long.MAX_VALUE;
					}
					else if (currentScreen != null &&
							currentScreen.screenNumber == 3 &&
							(activeDialog == null ||
							(activeDialog instanceof ZoomSlider &&
							!((ZoomSlider)activeDialog).blocking &&
							(pendingKeyCode == 1 ||
							pendingKeyCode == 6 ||
							pendingKeyCode == 2 ||
							pendingKeyCode == 5)))) {
						// Faster repeat on the map screen.
						timerWaitTime = 30;
					}
					else {
						// Longer delay before the first repeat.
						timerWaitTime = keyRepeatCount == 1 ? 500 : 250;
					}
					// destroyApp also wakes this wait, and destroyed is checked right after.
					instance.wait(timerWaitTime);
					if (destroyed)
						return;
				}
				catch (InterruptedException ie) {
				}

				// Every wake counts as one repeat, and only counts above 1 are flagged as
				// automatic. The count is reset here only when a key is refused.
				++keyRepeatCount;
				keyCode = pendingKeyCode;
				isAutomatic = (keyRepeatCount > 1);
				lastKeyCode = pendingKeyCode;
			}

			// Keys are dropped while the canvas is not shown.
			if (!getCurrentCanvas().isShown()) {
				pendingKeyCode = -1;
				keyCode = -1;
			}

			try {
				if (keyCode != -1 && keyRepeatCount > 0) {
					boolean handled;

					// Send the key to the active dialog or the current screen.
					FormScreen dialog = activeDialog;
					if (dialog != null) {
						handled = dialog.handleKey(keyCode, isAutomatic);
					}
					else {
						handled = currentScreen.handleKey(keyCode, isAutomatic);
					}

					if (!handled) {
						// Stop repeat if the key was not handled.
						keyRepeatCount = 0;
						pendingKeyCode = -1;
					}
				}
			}
			catch (Throwable e) {
				logError("keyPressed", e);
			}
		}
		}catch (Throwable e) {
			logError("keyPressed2", e);
		}
	}
	
	public static void initLayoutStyles(int width, int screenHeight)
	{
		// The first set of renderers is replaced right after.
		Theme.smallFont = new TextRenderer(64, 0, 8, -1, -2);
		Theme.plainFont = new TextRenderer(64, 0, 0, -3, -4);
		Theme.boldFont = new TextRenderer(64, 1, 0, -3, -4);
		Theme.largeBoldFont = new TextRenderer(64, 1, 16, -3, -5);
		Theme.underlinedFont = new TextRenderer(64, 4, 0, -3, -4);

		Theme.smallFont = new TextRenderer(64, 0, 8, 0, -1);
		Theme.plainFont = new TextRenderer(64, 0, 0, -1, -2);
		Theme.boldFont = new TextRenderer(64, 1, 0, -1, -2);
		Theme.largeBoldFont = new TextRenderer(64, 1, 16, -1, -3);
		Theme.underlinedFont = null;

		Theme.defaultFont = Theme.plainFont;
		// Heights follow the font line heights. A bold line of 14 gives list and menu items of 21
		// and labels of 18, and padding is 3 + 3 = 6.
		Theme.listItemHeight = Theme.boldFont.lineHeight + 7;

		Theme.menuItemHeight = Theme.boldFont.lineHeight + 7;

		Theme.lineHeight = Theme.plainFont.lineHeight + 6;
		Theme.labelHeight = Theme.boldFont.lineHeight + 4;

		// Icons are at least 16 high, larger with a taller plain font.
		Theme.iconSize = Math.max(Theme.plainFont.lineHeight,
				16);

		Theme.margin = 3;

		Theme.padding = Theme.margin + 3;

		Theme.scrollbarWidth = 5;

		Theme.showFrames = false;

		Theme.showShadows = false;

		FormScreen.initTitleHeight(); 
	}
	
	public static void showAboutScreen()
	{
		TextPanel p = new TextPanel(Theme.plainFont,
				FormScreen.getUsableWidth() - 10);

		p.centerImages = true;

		// Add product image.
		Image image = ScreenUtil.getImage("/largeicon.png");
		if (image != null) {
			p.addImage(image);
			p.addSpacing(image.getHeight() + 5);
		}
		// Add text.
		p.addText(ScreenUtil.fillPlaceholder("Wisepilot version %1", appVersion));
		p.addSeparator();
		p.addText("Donn\u00E9es recues: " + ServerRequest.formatBytesRead());
		
		String gpsInterval = ScreenUtil.getGpsIntervalText();
		if (gpsInterval != null) {
			p.addSeparator();
			p.addText(gpsInterval);
		}

		showDialog(new InfoPopup("A propos de Wisepilot",
				p,
				null));
	}

	/**
	 * Sets whether the lights should be kept on and wakes the worker thread when this is switched on.
	 * 
	 * @param keepLights if true lights must be kept on
	 */
	public static void setKeepLights(boolean keepLights) {
		// The worker is woken only on a change from off to on. Repeated true calls and switching
		// off do not notify it.
		boolean startFlash = workerThread != null && keepLights && !keepLightsOn;
		keepLightsOn = keepLights;

		if (startFlash) {
			synchronized (workerThread) {
				workerThread.notify();
			}
		}
	}
}
