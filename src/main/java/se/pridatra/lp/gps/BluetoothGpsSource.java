/*
 * Finds Bluetooth devices, resolves the serial port service on a chosen device, and reads NMEA
 * text from it to feed position updates to the owning tracker. Two threads share the work. run()
 * opens whatever pendingUrl names, splits the byte stream into lines and queues the
 * checksum-verified $GPRMC and $GPGGA sentences; an exec thread drains messageQueue and parses
 * each sentence or pushes a DELIVER update. The Bluetooth stack's discovery callbacks fill
 * foundDevices and serviceUrl, then hand work to run() through pendingUrl and notify(). The
 * searching flag keeps inquiries, service searches and connects from overlapping.
 */
package se.pridatra.lp.gps;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.GpsFix;

/**
 * Connects to a BT GPS device
 */

public class BluetoothGpsSource extends GpsDriver implements DiscoveryListener, Runnable {

    private LocalDevice localDevice = null;

    private DiscoveryAgent discoveryAgent = null;

    /**
     * These are the candidates shown to the user. After startInquiry, index 0 is the internal GPS
     * entry and each device reported to deviceDiscovered follows it.
     */
    private Vector foundDevices = new Vector();

    /**
     * True while a device inquiry or service search is running. During that time run() neither
     * connects nor starts a search, and connect() refuses.
     */
    private boolean searching = false;

    /**
     * Name of the entry whose services are being searched. It is saved as the GPS name when a
     * service URL is found.
     */
    private String pendingServiceName = null;

    /**
     * URL taken from a service record of the current search; it stays null until
     * servicesDiscovered sets it.
     */
    private String serviceUrl = null;

    private StreamConnection streamConnection = null;

    /**
     * Work request for run(): either a connection URL to open or the marker "SEARCH" to start an
     * inquiry. run() clears it before acting on it.
     */
    private String pendingUrl = null;

    private DataInputStream inputStream = null;

    /**
     * Time of the connect or of the last verified sentence. onReset closes the link after 10
     * seconds without either.
     */
    private long lastDataTime = 0;

    /**
     * Handoff from the reader thread to the exec thread. It holds sentence strings, "DELIVER"
     * markers or GpsFix objects, and it is also the monitor both threads wait and notify on and
     * the lock guarding rmcCount.
     */
    private Vector messageQueue = new Vector();

    /**
     * Count of $GPRMC sentences that are queued but not yet parsed. For example, with two queued,
     * parsing the first drops the count to 1 and tells the parser that a newer one follows.
     */
    private int rmcCount = 0;

    /**
     * Search-only instance with no owner and no threads. startDeviceSearch uses it just to run an
     * inquiry and deliver the results; if getting the agent fails, the agent stays null.
     */
    private BluetoothGpsSource() throws BluetoothStateException, IOException {
        super(null);
        try {
            localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();
        } catch (Exception ex) {
            Lightpilot.logError("BT Error 1", ex);
        }
    }

    BluetoothGpsSource(PositionTracker owner) throws BluetoothStateException, IOException {
        super(owner);
        try {
            localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();
        } catch (Exception ex) {
            Lightpilot.logError("BT Error 1", ex);
        }
        // The reader runs at top priority, while parsing and owner updates happen on the separate
        // exec thread below.
        Thread gpsThread = new Thread(this);
        gpsThread.setPriority(Thread.MAX_PRIORITY);
        gpsThread.start();
        Thread execThread = new Thread() {
            public void run() {
                try {
                    while (!stopped) {
                        Object nextMsg = null;
                        synchronized (messageQueue) {
                            // Waits only when the queue is empty and checks again after waking,
                            // because stop() also notifies with nothing queued so that the loop
                            // can re-test stopped.
                            if (messageQueue.size() == 0) messageQueue.wait();
                            if (messageQueue.size() != 0) {
                                nextMsg = messageQueue.firstElement();
                                messageQueue.removeElementAt(0);
                            }
                        }
                        if (nextMsg != null) {
                            try {
                                if (nextMsg instanceof String) {
                                    String msg = (String) nextMsg;
                                    // A DELIVER marker re-sends the owner's current position, for
                                    // example after run() set its state to 2 on a lost link.
                                    if (msg.equals("DELIVER")) {
                                        owner.update(owner.position, null, null, false);
                                    } else {
                                        boolean newerQueued = false;
                                        // This decrement, made under the queue lock, pairs with
                                        // the increment in run(). newerQueued is true when another
                                        // RMC sentence arrived behind this one.
                                        if (msg.startsWith("$GPRMC")) {
                                            synchronized (messageQueue) {
                                                rmcCount--;
                                                newerQueued = rmcCount > 0;
                                            }
                                        }
                                        parseSentence(msg, false, newerQueued);
                                    }
                                } else if (nextMsg instanceof GpsFix) {
                                    owner.update((GpsFix) nextMsg, null, null, false);
                                }
                            } catch (Exception ex) {
                                // A sentence that throws is logged with its text and skipped, and
                                // the loop keeps running.
                                Lightpilot.logError("[" + nextMsg + "]", ex);
                            }
                        }
                    }
                } catch (Exception e) {
                    Lightpilot.logError("ExecThread", e);
                }
            }
        };
        execThread.start();
    }

    /**
     * Ignores its argument and reports the current foundDevices. Each entry's state is refreshed
     * and passed to the panel with its availability, progress advances once per entry, and a final
     * null entry marks the end of the list.
     */
    private void deliverDevices(Vector devices) {
        for (int i = 0; i < foundDevices.size(); i++) {
            GpsSource entry = (GpsSource) foundDevices.elementAt(i);
            entry.refreshState();
            getPanel().onGpsSelected(entry, entry.isAvailable());
            Lightpilot.updateProgress(i + 1, foundDevices.size());
        }
        getPanel().onGpsSelected(null, false);
    }

    /**
     * Starts an inquiry on a throwaway instance. If the inquiry cannot start, the list, which then
     * holds only the internal entry, is delivered at once and false is returned; otherwise results
     * arrive through the callbacks.
     */
    public static boolean startDeviceSearch()
            throws BluetoothStateException, IOException {
        BluetoothGpsSource source = new BluetoothGpsSource();
        if (!source.startInquiry()) {
            source.deliverDevices(source.foundDevices);
            return false;
        }
        return true;
    }

    /**
     * Asks the reader thread to start an inquiry by posting "SEARCH" and waking it. Returns false
     * and changes nothing while a search is running.
     */
    public boolean runSearch() {
        boolean success = false;
        if (!searching) {
            pendingUrl = "SEARCH";
            success = true;
            synchronized (this) {
                notify();
            }
        }
        return success;
    }

    private boolean startInquiry() {
        // Set first so that run() and connect() back off at once. The list restarts with the
        // internal GPS entry, so that entry is delivered even when no device is found.
        searching = true;
        foundDevices = new Vector();
        foundDevices.addElement(new GpsSource("GPS interne", GpsDriver.internalAddress));
        try {
            // startInquiry returns false when the stack cannot begin. That case and any throwable,
            // including one from a null discovery agent, clear searching and return false.
            if (!discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this)) {
                throw new Exception("Failed to start inquiry");
            }
            return true;
        } catch (Throwable ex) {
            Lightpilot.logError("BT Error 2", ex);
            searching = false;
            return false;
        }
    }

    /**
     * Choosing the internal entry stops this driver, clears the saved Bluetooth URL and name, and
     * installs a LocationGpsDriver on the owner. Any other selection is cast to
     * BluetoothDeviceEntry.
     */
    public void connect(Object selected) {
        GpsSource source = (GpsSource) selected;
        if (internalAddress.equals(source.address)) {
            stop();
            try {
                Settings.gpsUrl = null;
                Settings.gpsName = null;
                owner.driver = new LocationGpsDriver(owner);
            } catch (Exception ex) {
                Lightpilot.logError("connect", ex);
            }
            return;
        }
        BluetoothDeviceEntry entry = (BluetoothDeviceEntry) selected;
        try {
            // Declines to reconnect when this device is the saved one, a stream is open and the
            // position state is not 2.
            if (entry.isAvailable() && inputStream != null
                    && owner.position.state != 2) {
                Lightpilot.logError("Already connected", null);
            } else if (searching) {
                Lightpilot.logError("Already searching", null);
            } else {
                setFixMode(1);
                RemoteDevice device = entry.device;
                // 0x1101 is the Serial Port Profile UUID. Only the chosen device is searched, and
                // the results come back through servicesDiscovered and serviceSearchCompleted.
                UUID[] srvIds = new UUID[]{new UUID(0x1101)};
                serviceUrl = null;
                pendingServiceName = entry.toString();
                discoveryAgent.searchServices(null, srvIds,
                        device, this);
                // Set after searchServices, so if that call throws, searching stays false.
                searching = true;
            }
        } catch (Throwable t) {
            setFixMode(0);
            // Fix mode is reset on any failure, but errors whose message starts with "Busy" are
            // not logged.
            if (t.getMessage() == null || !t.getMessage().startsWith("Busy"))
                Lightpilot.logError("BT Error 3", t);
        }
    }

    /**
     * Hands the URL to run() as pendingUrl and wakes it. Settings are rewritten and saved only
     * when the URL differs from the stored one.
     */
    private void onServiceFound(String url, String name) {
        setFixMode(1);
        pendingUrl = url;
        if (!url.equals(Settings.gpsUrl)) {
            Settings.gpsUrl = url;
            Settings.gpsName = name;
            sourceName = name;
            Lightpilot.saveSettings();
        }
        synchronized (this) {
            notify();
        }
    }

    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        try {
            // Uses the first record of each batch, with no authentication or encryption. A later
            // batch in the same search overwrites it.
            serviceUrl = servRecord[0].getConnectionURL(
                    ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        } catch (Throwable ex) {
            Lightpilot.logError("servicesDiscovered", ex);
        }
    }

    /**
     * With a URL, connects through onServiceFound and clears the pending values. Without one,
     * re-sends the device list and alerts the user. respCode is not examined.
     */
    public void serviceSearchCompleted(int transID, int respCode) {
        searching = false;
        if (serviceUrl != null) {
            onServiceFound(serviceUrl, pendingServiceName);
            serviceUrl = null;
            pendingServiceName = null;
        } else {
            try {
                deliverDevices(foundDevices);
            } catch (Exception ex) {
                Lightpilot.logError("serviceSearchCompleted", ex);
            }
            Lightpilot.showAlert("Information", "No service found", null);
        }
    }


    public void deviceDiscovered(RemoteDevice device, DeviceClass devClass) {
        try {
            BluetoothDeviceEntry entry = new BluetoothDeviceEntry(device);
            foundDevices.addElement(entry);
            // Progress is capped at 9 of 10 while the inquiry runs; for example, the 12th entry
            // still shows 9/10. deliverDevices then counts through the full list.
            Lightpilot.updateProgress(Math.min(foundDevices.size(), 9), 10);
        } catch (Throwable ex) {
            Lightpilot.logError("BT Error 6", ex);
        }
    }


    public void inquiryCompleted(int discType) {
        // Delivers the list whatever discType reports, then clears searching so that run() may act
        // on a pending request.
        deliverDevices(foundDevices);
        searching = false;
    }

    /**
     * Reader loop. While no stream is open it waits up to 10 seconds for a notify from runSearch
     * or onServiceFound, skipping the wait on the first pass. It then opens a pending URL or
     * starts a search, and reads bytes into NMEA lines.
     */
    public void run() {
        int len;
        StringBuffer sb = null;
        boolean firstTime = true;
        byte[] byteData = new byte[1024];
        while (!stopped) {
            try {
                if (inputStream == null) {
                    if (firstTime) {
                        firstTime = false;
                    } else {
                        synchronized (this) {
                            wait(10000);
                        }
                    }
                    if (stopped) return;
                    // With nothing open, pending or searching, it retries the saved URL, which
                    // stays null if none is saved. When the owner's drive thread is not running,
                    // the position is set to state 2 and a DELIVER is queued to push it.
                    if (inputStream == null && pendingUrl == null && !searching) {
                        pendingUrl = Settings.gpsUrl;
                        sourceName = Settings.gpsName;
                        if (!owner.isDriveThreadRunning()) {
                            owner.position.state = 2;
                            synchronized (messageQueue) {
                                messageQueue.addElement("DELIVER");
                                messageQueue.notify();
                            }
                        }
                    }
                }
                if (pendingUrl != null && !searching) {
                    // Any open link is closed before the request is acted on, so both a search and
                    // a new URL replace it.
                    if (streamConnection != null) {
                        try {
                            inputStream.close();
                        } catch (Exception ex) {
                        }
                        try {
                            streamConnection.close();
                        } catch (Exception ex) {
                        }
                        inputStream = null;
                        streamConnection = null;
                    }
                    try {
                        if (pendingUrl.equals("SEARCH")) {
                            pendingUrl = null;
                            // If the inquiry cannot start, the list holding only the internal
                            // entry is delivered at once.
                            if (!startInquiry()) {
                                deliverDevices(foundDevices);
                            }
                        } else {
                            setFixMode(1);
                            String url = pendingUrl;
                            pendingUrl = null;
                            streamConnection = (StreamConnection) Connector.
                                    open(url);
                            // Starting the clock at connect gives onReset 10 seconds to see the
                            // first verified sentence.
                            lastDataTime = System.currentTimeMillis();
                            inputStream = new DataInputStream(
                                    streamConnection.openInputStream());
                            sb = new StringBuffer(200);
                        }
                    } catch (Exception ex) {
                        Lightpilot.logError("Failed to connect", ex);
                        setFixMode(0);
                    }
                }
                if (inputStream != null) {
                    len = inputStream.read(byteData, 0, 1024);
                    // read returns -1 at end of stream, and 0 is treated the same. Throwing with
                    // this message sends control to the catch, which logs it as a shutdown rather
                    // than a GPS error.
                    if (len == -1 || len == 0) {
                        throw new IOException("SymbianOS error = -36");
                    }
                    for (int i = 0; i < len; i++) {
                        // Each byte becomes a char directly, which suits ASCII NMEA. Carriage
                        // returns are dropped, so lines end at the newline.
                        char ch = (char) byteData[i];
                        if (ch == '\r') continue;
                        // Empty lines are skipped. Of the completed lines, only RMC and GGA
                        // sentences with a valid checksum are queued; all others are discarded.
                        if (ch == '\n' && sb.length() > 0) {
                            String nmeaSentence = sb.toString();
                            if (nmeaSentence.startsWith("$GPRMC") ||
                                    nmeaSentence.startsWith("$GPGGA")) {
                                if (verifyChecksum(nmeaSentence)) {
                                    lastDataTime = System.currentTimeMillis();
                                    synchronized (messageQueue) {
                                        if (nmeaSentence.startsWith("$GPRMC")) ++rmcCount;
                                        messageQueue.addElement(nmeaSentence);
                                        messageQueue.notify();
                                    }
                                } else {
                                    Lightpilot.logMessage("Checksum failed:" + nmeaSentence);
                                }
                            }
                            sb = new StringBuffer(100);
                        } else if (sb.length() > 200) {
                            Lightpilot.logError("Buffer overflow", null);
                            sb = new StringBuffer();
                        } else {
                            sb.append(ch);
                        }
                    }
                }
            } catch (Throwable ex) {
                // Any failure drops the link: position state 2 is delivered, the stream and
                // connection are closed and nulled, and a later pass retries after the wait.
                try {
                    owner.position.state = 2;
                    synchronized (messageQueue) {
                        messageQueue.addElement("DELIVER");
                        messageQueue.notify();
                    }
                } catch (Throwable ex2) {
                    Lightpilot.logError("GPS Error 2", ex2);
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable ex2) {
                        Lightpilot.logError("GPS Error 3", ex2);
                    }
                    inputStream = null;
                }
                if (streamConnection != null) {
                    try {
                        streamConnection.close();
                    } catch (Throwable ex2) {
                        Lightpilot.logError("GPS Error 3", ex2);
                    }
                    streamConnection = null;
                }
                String msg = ex.getMessage();
                if (msg != null && msg.startsWith("SymbianOS error = -36")) {
                    Lightpilot.logError("BT shutdown", null);
                } else {
                    Lightpilot.logError("GPS Error", ex);
                }
            }
        }
        // After the loop exits, closes whatever is still open. A null stream or connection throws,
        // and that is ignored.
        try {
            inputStream.close();
            inputStream = null;
        } catch (Throwable ex2) {
        }

        try {
            streamConnection.close();
            streamConnection = null;
        } catch (Throwable ex2) {
        }
    }

    public void onReset() {
        // Drops a link that has gone 10 seconds without a verified sentence. The reader then finds
        // no stream and retries the saved URL after its wait.
        if (inputStream != null && System.currentTimeMillis() - lastDataTime > 10000) {
            closeConnection();
        }
    }

    private void closeConnection() {
        Lightpilot.logError("close connection", null);
        try {
            inputStream.close();
        } catch (Exception ex2) {
        }
        inputStream = null;
        try {
            streamConnection.close();
        } catch (Exception ex2) {
        }
        streamConnection = null;
    }

    /**
     * Queues a DELIVER so that the exec thread re-sends the owner's current position.
     */
    public void requestDeliver() {
        synchronized (messageQueue) {
            messageQueue.addElement("DELIVER");
            messageQueue.notify();
        }
    }

    /**
     * After the base stop, wakes the exec thread from its wait so its loop re-checks stopped.
     */
    public void stop() {
        super.stop();
        synchronized (messageQueue) {
            messageQueue.notify();
        }
    }
}
