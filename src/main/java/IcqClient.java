/*
 * Runs a messaging client over the FLAP/SNAC frame format and builds its screens as UiComponent
 * pages for the PageEngine. Commands reach loadPage, which builds pages from the ContactList, the
 * static history table and the saved settings record, and queues SessionTask objects through
 * enqueueTask. Queuing a task of actionType 1 starts a worker thread (run) that executes queued
 * tasks, reads packets from a PacketConnection, offers each packet to the active tasks and passes
 * the rest to handlePacket, which updates presence, stores incoming messages and sends
 * acknowledgements. tick advances a small state machine kept in the static subState, uiState and
 * connectMode that moves between the login, contact list, chat and info pages. Errors are recorded
 * by checkError in the static errorCode and errorText and turned into an error page by
 * handleError, which reaches the client through the static instance set in initialize.
 */
import java.util.Date;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * One client object serves the whole program: initialize publishes it as the static instance, and
 * the static helpers (handleError, the page builders and the packet factories) read and write its
 * fields through that reference rather than through a parameter.
 */
public final class IcqClient implements Runnable, EventHandler {
    /**
     * Set by exitApp(true). While it is set, tick case 2 does not show the contact list and
     * openLoginScreen rebuilds the history and shows the #update page; the next event 4 in onEvent
     * clears it and restores the selection.
     */
    public boolean logoutRequested = false;
    /**
     * Turned on by openLoginScreen only when the saved record says autoON and both saved uin and
     * password are non-empty; settings checkbox 3 can change it, and handleError clears it for
     * codes 38 to 44 so the next start shows the form.
     */
    public boolean autoLogin = false;
    /**
     * Decides whether contacts with status -1 are listed at all; the settings checkbox named 2
     * displays the inverse of this flag.
     */
    public boolean showOffline = false;
    public boolean soundEnabled = true;
    /**
     * Set by error 69 and by the #reset command. While true, openLoginScreen does not log in
     * automatically and startLogin keeps the stored uin and password instead of reading the form;
     * startLogin clears it once the login starts.
     */
    public boolean loginReset = false;
    /**
     * Set after error 69; buildMainMenu shows the last item of the first menu only while this is
     * true.
     */
    public boolean contactsChanged = false;
    /**
     * uiState mirrors where the UI is; tick case 2 shows the contact list only while it equals 2.
     */
    public static int uiState;
    /**
     * Selects the tick case to run: 0 watch contacts, 1 wait for connection, 2 show list, 3/4
     * editor open, 5 send reply, 6 chat open, 7 info page, 8 settings (no tick case).
     */
    public static int subState;
    /**
     * Chooses how tick case 2 shows the list: 1 pushes a new #update page, 2 shows it in place;
     * loadPage's update branch also reloads contacts when it is 2.
     */
    public static int connectMode;
    /**
     * Info request queued by openConnection mode 0; mode 1 polls its isDone and then reads its
     * fields.
     */
    public SessionTask pendingTask;
    /**
     * Set whenever the contact list is built; the next command that is not an update records the
     * focused button as the selection and clears it.
     */
    public boolean updatePending = false;
    /**
     * Set by every mSys command so that onEvent consumes the next event 3 by returning true, once.
     */
    public boolean backPressed = false;
    /**
     * Last contact-list sequence number and stamp seen by tick case 0; resetCounters sets both to
     * 0 before each reconnect so the first check after login sees a change.
     */
    public long lastSequence = 0L;
    public long lastStamp = 0L;
    /**
     * Cleared by exitApp(false); the worker loop stops at its next check and the keep-alive task
     * stops sending.
     */
    public boolean running = true;
    public Contact currentContact;
    public String selectedName;
    /**
     * Created fresh by startLogin and reused as the reply editor; setReplyTarget empties it and
     * tick case 5 sends its text.
     */
    public UiComponent inputField;
    /**
     * Key of the contact a reply goes to; tick case 5 looks up the recipient from it.
     */
    public String currentChat;
    /**
     * Set when a chat page is opened from the list; the next event 4 while paused scrolls that
     * page to its end and clears the flag.
     */
    public static boolean awaitingReply;
    public static String errorText;
    /**
     * -1 means no error is pending. checkError stores the code with the 0x8000 flag removed, and
     * handleError resets it to -1 after the error page is built.
     */
    public static int errorCode = -1;
    public static PageEngine canvas;
    public static App app;
    public static ContactList contacts;
    /**
     * Message history per contact key; each value is a Vector of Message objects read by
     * buildContactChat and tested by tick case 5.
     */
    public static Hashtable history = new Hashtable(20);

    // Records the error; codes without the 0x8000 flag abort the caller with an exception.
    public static boolean checkError(int code, String text) throws Exception {
        // Code and text are stored before the flag test, so a thrown error still leaves them for
        // handleError to read in the worker's catch blocks.
        errorCode = code;
        errorText = text;
        // Example: code 3 has no 0x8000 bit, so the exception unwinds the parser; 32772 (0x8004)
        // is stored as 4 and false is returned, so a caller written as badCondition &&
        // checkError(...) falls through and keeps parsing.
        if ((code & 0x8000) == 0) {
            throw new Exception();
        }
        errorCode = code & ~0x8000;
        return false;
    }

    /**
     * Turns the pending errorCode into a message text and an error page. The switch reads the
     * errorCode recorded earlier by checkError, not the code argument, which only goes into a
     * discarded string. Returns true when nothing is pending and false otherwise, whether or not a
     * page was shown.
     */
    public static boolean handleError(int code) throws Exception {
        new StringBuffer().append("$try process error=").append(code).toString();
        if (errorCode == -1) {
            return true;
        }
        // Cleared so codes outside the switch leave no text behind; those codes return before
        // settings are saved or a page is built.
        errorText = null;
        switch (errorCode) {
            // Codes 38 to 44 turn off auto login so the next start shows the form instead of
            // retrying; codes 40 to 44 also set the connection state back to disconnected.
            case 38:
                errorText = "\u00c2\u00fb \u00ed\u00e5 \u00e7\u00e0\u00ef\u00ee\u00eb\u00ed\u00e8\u00eb\u00e8 \u00e2\u00f1\u00e5 \u00ef\u00ee\u00eb\u00ff \u00ed\u00e5\u00ee\u00e1\u00f5\u00ee\u00e4\u00e8\u00ec\u00fb\u00e5 \u00e4\u00eb\u00ff \u00eb\u00ee\u00e3\u00e8\u00ed\u00e0.";
                instance.autoLogin = false;
                break;
            case 39:
                errorText = "\u00cd\u00e5\u00f2 \u00ee\u00f2\u00ea\u00eb\u00e8\u00ea\u00e0 \u00ee\u00f2 \u00f1\u00e5\u00f0\u00e2\u00e5\u00f0\u00e0, \u00e2\u00ee\u00e7\u00ec\u00ee\u00e6\u00ed\u00ee \u00e2\u00e2\u00e5\u00e4\u00e5\u00ed\u00fb \u00ed\u00e5\u00e2\u00e5\u00f0\u00ed\u00fb\u00e5 \u00e4\u00e0\u00ed\u00ed\u00fb\u00e5.";
                instance.autoLogin = false;
                break;
            case 40:
                errorText = "\u00c2 \u00e4\u00e0\u00ed\u00ed\u00fb\u00e9 \u00ec\u00ee\u00ec\u00e5\u00ed\u00f2 \u00ea\u00f2\u00ee-\u00f2\u00ee \u00e7\u00e0\u00eb\u00ee\u00e3\u00e8\u00ed\u00e5\u00ed \u00ef\u00ee\u00e4 \u00e2\u00e0\u00f8\u00e8\u00ec \u00e0\u00ea\u00ea\u00e0\u00f3\u00ed\u00f2\u00ee\u00ec.";
                instance.autoLogin = false;
                instance.connectionState = 0;
                break;
            case 41:
                errorText = "\u00cf\u00e0\u00f0\u00ee\u00eb\u00fc \u00e2\u00e2\u00e5\u00e4\u00e5\u00ed \u00ed\u00e5\u00e2\u00e5\u00f0\u00ed\u00ee.";
                instance.autoLogin = false;
                instance.connectionState = 0;
                break;
            case 42:
                errorText = "\u00cd\u00ee\u00ec\u00e5\u00f0 \u00e0\u00f1\u00fc\u00ea\u00e8 \u00ed\u00e5\u00e7\u00e0\u00f0\u00e5\u00e3\u00e8\u00f1\u00f2\u00f0\u00e8\u00f0\u00ee\u00e2\u00e0\u00ed, \u00f1\u00ec\u00e5\u00ed\u00e8\u00f2\u00e5 \u00ef\u00ee\u00eb\u00fc\u00e7\u00ee\u00e2\u00e0\u00f2\u00e5\u00eb\u00ff.";
                instance.autoLogin = false;
                instance.connectionState = 0;
                break;
            case 43:
                errorText = "\u00cf\u00f0\u00e5\u00e2\u00fb\u00f8\u00e5\u00ed\u00e8\u00e5 \u00ea\u00ee\u00eb\u00e8\u00f7\u00e5\u00f1\u00f2\u00e2\u00e0 \u00f1\u00ee\u00e5\u00e4\u00e8\u00ed\u00e5\u00ed\u00e8\u00e9 \u00e4\u00eb\u00ff \u00ee\u00e4\u00ed\u00ee\u00e3\u00ee IP \u00e0\u00e4\u00f0\u00e5\u00f1\u00e0.";
                instance.autoLogin = false;
                instance.connectionState = 0;
                break;
            case 44:
                errorText = "\u00c2\u00fb \u00ef\u00f0\u00e5\u00e2\u00fb\u00f1\u00e8\u00eb\u00e8 \u00e4\u00ee\u00ef\u00f3\u00f1\u00f2\u00e8\u00ec\u00ee\u00e5 \u00ea\u00ee\u00eb\u00e8\u00f7\u00e5\u00f1\u00f2\u00e2\u00ee \u00f1\u00ee\u00e5\u00e4\u00e8\u00ed\u00e5\u00ed\u00e8\u00e9 \u00ea \u00f1\u00e5\u00f0\u00e2\u00e5\u00f0\u00f3.\u00cf\u00ee\u00ef\u00f0\u00ee\u00e1\u00f3\u00e9\u00f2\u00e5 \u00ef\u00e5\u00f0\u00e5\u00e7\u00e0\u00e9\u00f2\u00e8 \u00f1\u00ef\u00f3\u00f1\u00f2\u00ff 10-15 \u00ec\u00e8\u00ed\u00f3\u00f2.";
                instance.autoLogin = false;
                instance.connectionState = 0;
                break;
            case 45:
                errorText = "\u00cd\u00e5\u00e8\u00e7\u00e2\u00e5\u00f1\u00f2\u00ed\u00fb\u00e9 \u00f4\u00ee\u00f0\u00ec\u00e0\u00f2 \u00ee\u00f2\u00ea\u00eb\u00e8\u00ea\u00e0 \u00f1\u00e5\u00f0\u00e2\u00e5\u00f0\u00e0.";
                break;
            case 62:
                errorText = "\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0 \u00ee\u00f2\u00ef\u00f0\u00e0\u00e2\u00ea\u00e8 \u00ef\u00e0\u00ea\u00e5\u00f2\u00e0";
                break;
            // Code 69 sets status -1 on each contact in the array, the value buildContactList
            // treats as offline, sets loginReset so the next login reuses the saved credentials,
            // and sets contactsChanged, which adds the last entry to the first menu.
            case 69:
                errorText = "\u00cf\u00ee\u00f2\u00e5\u00f0\u00ff \u00f3\u00f1\u00f2\u00ee\u00e9\u00f7\u00e8\u00e2\u00ee\u00e9 \u00f1\u00e2\u00ff\u00e7\u00e8 \u00f1 \u00f1\u00e5\u00f0\u00e2\u00e5\u00f0\u00ee\u00ec!";
                Contact[] contactArray;
                if ((contactArray = contacts.getContactArray()) != null) {
                    for (int index = 0; index < contactArray.length; ++index) {
                        contactArray[index].statusCode = -1L;
                    }
                }
                instance.contactsChanged = true;
                instance.loginReset = true;
                break;
            default:
                return false;
        }

        // Saves settings here so that an autoLogin change made by the switch persists in the
        // record.
        instance.saveSettings();
        if (errorText != null) {
            try {
                // The page is built before errorCode is reset, because buildLoginForm prints
                // errorCode and, for 39 and 69, adds the #reset action.
                UiComponent errorPage = buildLoginForm(false, null);
                errorCode = -1;
                // The page is shown only while PageEngine.paused is true; otherwise errorCode is
                // still cleared but nothing is displayed.
                if (errorPage != null && PageEngine.paused) {
                    errorPage.loadImages();
                    PageEngine.showPage(errorPage);
                }
            } catch (Exception e) {
                new StringBuffer().append("").append(e).toString();
            }
        }

        return false;
    }

    /**
     * Holds the most recent incoming message texts; appendLog keeps at most 16.
     */
    public static Vector logLines = new Vector();
    public static Vector favorites;
    public static Vector onlineContacts;
    public static Vector offlineContacts;
    /**
     * Order matters: index 0 holds pending contacts, 1 online and 2 offline, matching groupNames;
     * buildContactList shows index 1 even when it is empty.
     */
    public static Vector[] contactGroups;
    public static String[] groupNames;

    static {
        new Vector();
        favorites = new Vector();
        onlineContacts = new Vector();
        offlineContacts = new Vector();
        contactGroups = new Vector[] {favorites, onlineContacts, offlineContacts};
        groupNames = new String[] {"\u00cd\u00ee\u00e2\u00fb\u00e5 \u00f1\u00ee\u00ee\u00e1\u00f9\u00e5\u00ed\u00e8\u00ff", "Online", "Offline"};
    }

    /**
     * Clears the change-detection counters and the state machine so that tick restarts from case 0
     * after a reconnect.
     */
    private void resetCounters() {
        lastSequence = 0L;
        lastStamp = 0L;
        uiState = 0;
        subState = 0;
        connectMode = 0;
    }

    /**
     * Holds the client's lock across the reset and login so a reconnect cannot interleave with
     * disconnect or another login, which use the same lock.
     */
    private synchronized void reconnect() {
        resetCounters();
        login();
    }

    /**
     * Example: adding a 17th line removes element 0, so the vector never grows past 16 entries.
     */
    public static void appendLog(String line) {
        logLines.addElement(line);
        if (logLines.size() > 16) {
            logLines.removeElementAt(0);
        }
    }

    public static ContactList getContacts() {
        return contacts;
    }

    public static Hashtable getHistory() {
        return history;
    }

    /**
     * Every constructed client runs initialize, which replaces the static instance, app, canvas
     * and contacts.
     */
    public IcqClient(App application) {
        initialize(application);
    }

    /**
     * Uses port 5190 and host login.icq.com when PageEngine supplies none, creates the contact
     * list bound to this client, and publishes this object as the static instance used by the
     * static helpers and by SessionTask.
     */
    private void initialize(App application) {
        app = application;
        canvas = App.canvas;
        port = PageEngine.icq_port != null ? PageEngine.icq_port : "5190";
        server = PageEngine.icq_host != null ? PageEngine.icq_host : "login.icq.com";
        contacts = new ContactList(this);
        instance = this;
        SessionTask.setClient(this);
    }

    /**
     * Writes one record of five fields joined by &#, for example
     * autoON&#oflnOFF&#sndON&#12345&#pw; openLoginScreen splits it at the same separators and in
     * the same order.
     */
    private void saveSettings() {
        new StringBuffer().append("rms:uin=").append(uin).append(" pass=").append(password).toString();
        String autoFlag;
        if (autoLogin) {
            autoFlag = "autoON";
        } else {
            autoFlag = "autoOFF";
        }
        String settings = new StringBuffer().append(autoFlag).append("&#").toString();
        if (showOffline) {
            settings = new StringBuffer().append(settings).append("oflnON").toString();
        } else {
            settings = new StringBuffer().append(settings).append("oflnOFF").toString();
        }
        settings = new StringBuffer().append(settings).append("&#").toString();
        if (soundEnabled) {
            settings = new StringBuffer().append(settings).append("sndON").toString();
        } else {
            settings = new StringBuffer().append(settings).append("sndOFF").toString();
        }

        // A null uin or password becomes empty so the record still has five fields and
        // openLoginScreen finds all four separators.
        if (uin == null) {
            uin = "";
        }

        if (password == null) {
            password = "";
        }

        RecordStoreCache.writeRecordString("sys_icq_rms",
                new StringBuffer().append(settings).append("&#").append(uin).append("&#").append(password).toString());
    }

    /**
     * Retires the current worker: its run loop continues only while worker is its own thread, so
     * clearing the field ends it at the next check. Queued and active tasks are dropped and the
     * state returns to disconnected before any new login is queued.
     */
    public final synchronized void disconnect() {
        saveSettings();
        worker = null;
        synchronized (waitLock) {
            waitLock.notify();
        }

        connectionState = 0;
        actions = new Vector();
        if (activeActions != null) {
            activeActions.removeAllElements();
        } else {
            activeActions = new Vector();
        }

        actions.removeAllElements();
    }

    /**
     * Queues a task for the worker. A task that is not ready makes checkError(1) throw, so nothing
     * is queued. A task of actionType 1 starts a new worker; because the worker field is replaced,
     * an older run loop stops at its next check.
     */
    private void enqueueTask(SessionTask task) throws Exception {
        if (!task.isReady() && checkError(1, "")) {
            return;
        }

        // The client's lock guards actions; run takes the same lock when it inspects and removes
        // the head task.
        synchronized (this) {
            actions.addElement(task);
        }

        if (task.actionType == 1) {
            worker = new Thread(this);
            worker.start();
        }

        // Notifies any thread waiting on waitLock after the task is in the queue.
        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    /**
     * Starts from a clean state: disconnect drops old tasks and retires the old worker before the
     * new session task is queued; that task's actionType decides whether enqueueTask starts a
     * worker. Queuing errors are swallowed.
     */
    private synchronized void login() {
        disconnect();
        SessionTask task = SessionTask.create(instance.uin, instance.password, instance.server, instance.port);

        try {
            instance.enqueueTask(task);
        } catch (Exception e) {
        }
    }

    /**
     * Queues the task from SessionTask.createLogout only while the state is connected (1);
     * otherwise it does nothing. Queuing errors are swallowed.
     */
    private synchronized void resendLogin() throws MIDletStateChangeException {
        if (connectionState != 1) {
            return;
        }

        SessionTask task = SessionTask.createLogout();

        try {
            enqueueTask(task);
        } catch (Exception e) {
        }
    }

    // Channel 1 (sign-on) frame.
    private IcqPacket parseLoginReply(byte[] buffer, int offset, int length) throws Exception {
        // FLAP header: byte 0 is the marker, byte 1 the channel, bytes 2 and 3 the sequence, bytes
        // 4 and 5 the payload length; the payload starts at offset+6.
        int sequence = ByteUtils.readUShort(buffer, offset + 2);
        // Requires a payload of at least 4 bytes whose first 32-bit value is 1, otherwise
        // checkError(2) throws; the TLVs follow from offset+10.
        if (ByteUtils.readUShort(buffer, offset + 4) >= 4 && ByteUtils.readUInt(buffer, offset + 6) == 1L
                || !checkError(2, "")) {
            byte[] cookie = null;
            String uinValue = null;
            String passwordValue = null;
            String clientName = null;
            byte[] clientId = null;
            byte[] majorVersion = null;
            byte[] minorVersion = null;
            byte[] lesserVersion = null;
            byte[] buildNumber = null;
            byte[] distribution = null;
            String language = null;
            String country = null;
            int position = offset + 10;
            while (position < offset + length) {
                byte[] value;
                // An unreadable TLV makes checkError(3) throw. Each TLV is a 2-byte type, a 2-byte
                // length and the value, so position moves by 4 plus the value length; a 256-byte
                // cookie advances it by 260.
                if ((value = ByteUtils.readBlock(buffer, position)) == null && checkError(3, "")) {
                    return null;
                }
                int tlvType = ByteUtils.readUShort(buffer, position);
                position += 4 + value.length;
                switch (tlvType) {
                    case 1:
                        uinValue = ByteUtils.decodeString(value);
                        continue;
                    case 2:
                        passwordValue = ByteUtils.decodeString(ByteUtils.trimNulls(value));
                        continue;
                    case 3:
                        clientName = ByteUtils.decodeString(value);
                        continue;
                    case 6:
                        cookie = value;
                        continue;
                    case 14:
                        country = ByteUtils.decodeString(value);
                        continue;
                    case 15:
                        language = ByteUtils.decodeString(value);
                        continue;
                    case 20:
                        distribution = value;
                        continue;
                    case 22:
                        clientId = value;
                        continue;
                    case 23:
                        majorVersion = value;
                        continue;
                    case 24:
                        minorVersion = value;
                        continue;
                    case 25:
                        lesserVersion = value;
                        continue;
                    case 26:
                        buildNumber = value;
                        continue;
                    default:
                        // Unknown TLV types go through checkError(32772), which records code 4 and
                        // returns false, so the TLV is skipped and the loop continues.
                        if (checkError(32772, "")) {
                            return null;
                        }
                        continue;
                }
            }

            // Three TLV sets are accepted: none at all (hello), only a cookie (session start), or
            // every credential and client field without a cookie (login request). Any other mix
            // records code 5 and yields null.
            if (cookie == null && uinValue == null && passwordValue == null && clientName == null && clientId == null
                    && majorVersion == null && minorVersion == null && lesserVersion == null && buildNumber == null
                    && distribution == null && language == null && country == null) {
                return newHello(sequence);
            }
            if (cookie != null && uinValue == null && passwordValue == null && clientName == null && clientId == null
                    && majorVersion == null && minorVersion == null && lesserVersion == null && buildNumber == null
                    && distribution == null && language == null && country == null) {
                return newSession(sequence, cookie);
            }
            if (cookie == null && uinValue != null && passwordValue != null && clientName != null && clientId != null
                    && majorVersion != null && minorVersion != null && lesserVersion != null && buildNumber != null
                    && distribution != null && language != null && country != null) {
                return newAuth(sequence, uinValue, passwordValue, language, country);
            }
            if (checkError(32773, "")) {
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Type 2 packet for an empty sign-on frame, carrying only the sequence number.
     */
    private static IcqPacket newHello(int sequence) {
        IcqPacket packet;
        (packet = new IcqPacket(2)).sequence = sequence;
        packet.extra = null;
        packet.uin = null;
        packet.password = null;
        packet.language = null;
        packet.country = null;
        return packet;
    }

    private static IcqPacket newSession(int sequence, byte[] cookie) {
        IcqPacket packet;
        (packet = new IcqPacket(2)).sequence = sequence;
        // The cookie is copied into a new array so later changes to the caller's array do not
        // reach the packet.
        packet.payload = new byte[cookie.length];
        System.arraycopy(cookie, 0, packet.payload, 0, cookie.length);
        packet.uin = null;
        packet.password = null;
        packet.language = null;
        packet.country = null;
        return packet;
    }

    /**
     * Public builders pass sequence -1, whereas parsed packets carry the sequence number read from
     * the frame.
     */
    public final IcqPacket newSessionPacket(byte[] cookie) {
        return newSession(-1, cookie);
    }

    /**
     * Each string is copied with new String, so all four arguments must be non-null or the
     * constructor throws a NullPointerException.
     */
    private static IcqPacket newAuth(int sequence, String uinValue, String passwordValue, String language, String country) {
        IcqPacket packet;
        (packet = new IcqPacket(2)).sequence = sequence;
        packet.extra = null;
        packet.uin = new String(uinValue);
        packet.password = new String(passwordValue);
        packet.language = new String(language);
        packet.country = new String(country);
        return packet;
    }

    public final IcqPacket newAuthPacket(String uinValue, String passwordValue, String language, String country) {
        return newAuth(-1, uinValue, passwordValue, language, country);
    }

    // Channel 2 (SNAC) frame.
    private IcqPacket parseSnac(byte[] buffer, int offset, int length) throws Exception {
        int sequence = ByteUtils.readUShort(buffer, offset + 2);
        int dataLength;
        // dataLength is the FLAP payload length; fewer than 10 bytes cannot hold the SNAC header,
        // so checkError(6) throws.
        if ((dataLength = ByteUtils.readUShort(buffer, offset + 4)) < 10 && checkError(6, "")) {
            return null;
        }

        // SNAC header after the 6-byte FLAP header: family at +6, subtype at +8, flags at +10,
        // request id at +12 to +15, data from +16.
        int family = ByteUtils.readUShort(buffer, offset + 6);
        int subtype = ByteUtils.readUShort(buffer, offset + 8);
        // Family 21 subtypes 2 and 3 carry an inner header and are parsed separately before the
        // flags are read.
        if (family == 21 && subtype == 2) {
            return parseMetaRequest(buffer, offset);
        }
        if (family == 21 && subtype == 3) {
            return parseMetaReply(buffer, offset);
        }
        int flags = ByteUtils.readUShort(buffer, offset + 10);
        long requestId = ByteUtils.readUInt(buffer, offset + 12);
        byte[] extra;
        byte[] payload;
        // With flags 0x8000 a 2-byte length and that many extra bytes come before the payload.
        // Example: dataLength 30 and extraLength 6 give extra from offset+18 to offset+23 and a
        // 12-byte payload (30-10-2-6) from offset+24.
        if (flags == 32768) {
            // Both size checks throw through checkError(7) when the declared lengths do not fit
            // the payload.
            if (dataLength < 12 && checkError(7, "")) {
                return null;
            }

            int extraLength = ByteUtils.readUShort(buffer, offset + 16);
            if (dataLength < 12 + extraLength && checkError(7, "")) {
                return null;
            }

            extra = new byte[extraLength];
            System.arraycopy(buffer, offset + 6 + 10 + 2, extra, 0, extraLength);
            payload = new byte[dataLength - 10 - 2 - extraLength];
            System.arraycopy(buffer, offset + 6 + 10 + 2 + extraLength, payload, 0, dataLength - 10 - 2 - extraLength);
        } else {
            // Without the flag the whole rest after the 10-byte SNAC header is payload: dataLength
            // 18 gives 8 bytes from offset+16.
            extra = new byte[0];
            payload = new byte[dataLength - 10];
            System.arraycopy(buffer, offset + 16, payload, 0, dataLength - 10);
        }

        return newSnac(sequence, family, subtype, flags, requestId, extra, payload);
    }

    /**
     * Type 3 packet holding the SNAC fields; the meta builders reuse it and then add their inner
     * fields.
     */
    private static IcqPacket newSnac(int sequence, int family, int subtype, int flags, long requestId, byte[] extra, byte[] payload) {
        IcqPacket packet;
        (packet = new IcqPacket(3)).sequence = sequence;
        packet.snacFamily = family;
        packet.snacSubtype = subtype;
        packet.flags = flags;
        packet.requestId = requestId;
        packet.extra = extra;
        packet.body = payload;
        return packet;
    }

    /**
     * Outgoing SNACs get flags 0 and sequence -1; handlePacket builds its acknowledgements through
     * this.
     */
    public final IcqPacket newSnacPacket(int family, int subtype, long requestId, byte[] extra, byte[] payload) {
        return newSnac(-1, family, subtype, 0, requestId, extra, payload);
    }

    private static IcqPacket newUnsupported() throws Exception {
        return null;
    }

    // Channel 4 (sign-off) frame.
    private IcqPacket parseClose(byte[] buffer, int offset, int length) throws Exception {
        // Unlike channel 1, the TLVs start right after the 6-byte FLAP header.
        int sequence = ByteUtils.readUShort(buffer, offset + 2);
        String uinValue = null;
        String serverAddress = null;
        byte[] cookie = null;
        int reasonCode = -1;
        String reasonUrl = null;
        int position = offset + 6;

        while (position < offset + length) {
            byte[] value;
            // An unreadable TLV throws through checkError(8); unknown types below record code 9
            // and are skipped.
            if ((value = ByteUtils.readBlock(buffer, position)) == null && checkError(8, "")) {
                return null;
            }
            int tlvType = ByteUtils.readUShort(buffer, position);
            position += 4 + value.length;
            switch (tlvType) {
                case 1:
                    uinValue = ByteUtils.decodeString(value);
                    continue;
                // Types 4 and 11 both fill the reason URL, and 8 and 9 both fill the reason code,
                // so when both of a pair appear the later one wins.
                case 4:
                case 11:
                    reasonUrl = ByteUtils.decodeString(value);
                    continue;
                case 5:
                    serverAddress = ByteUtils.decodeString(value);
                    continue;
                case 6:
                    cookie = value;
                    continue;
                case 8:
                case 9:
                    reasonCode = ByteUtils.readUShort(value, 0);
                    continue;
                default:
                    if (checkError(32777, "")) {
                        return null;
                    }
                    continue;
            }
        }

        // Three shapes are accepted: no TLVs (plain close), uin plus server plus cookie without a
        // reason (redirect), or a reason code and URL without server or cookie (error close, where
        // a uin may also be present). Anything else records code 10 and yields null.
        if (uinValue == null && serverAddress == null && cookie == null && reasonCode == -1 && reasonUrl == null) {
            return newClose(sequence);
        }
        if (uinValue != null && serverAddress != null && cookie != null && reasonCode == -1 && reasonUrl == null) {
            return newRedirect(sequence, uinValue, serverAddress, cookie);
        }
        if (serverAddress == null && cookie == null && reasonCode != -1 && reasonUrl != null) {
            return newCloseError(sequence, reasonCode, reasonUrl);
        }
        if (checkError(32778, "")) {
            return null;
        }
        return null;
    }

    /**
     * Redirect packet with the uin, server address and a copy of the cookie; resultCode -1 and a
     * null errorUrl set it apart from an error close.
     */
    private static IcqPacket newRedirect(int sequence, String uinValue, String serverAddress, byte[] cookie) {
        IcqPacket packet;
        (packet = new IcqPacket(5)).sequence = sequence;
        packet.uin = new String(uinValue);
        packet.server = new String(serverAddress);
        packet.payload = new byte[cookie.length];
        System.arraycopy(cookie, 0, packet.payload, 0, cookie.length);
        packet.resultCode = -1;
        packet.errorUrl = null;
        return packet;
    }

    /**
     * Error close carrying the reason code and URL; handlePacket checks getResultCode on type 5
     * packets that reach it.
     */
    private static IcqPacket newCloseError(int sequence, int reasonCode, String reasonUrl) {
        IcqPacket packet;
        (packet = new IcqPacket(5)).sequence = sequence;
        packet.uin = null;
        packet.server = null;
        packet.extra = null;
        packet.resultCode = reasonCode;
        packet.errorUrl = new String(reasonUrl);
        return packet;
    }

    private static IcqPacket newClose(int sequence) {
        IcqPacket packet;
        (packet = new IcqPacket(5)).sequence = sequence;
        packet.uin = null;
        packet.server = null;
        packet.extra = null;
        packet.resultCode = -1;
        packet.errorUrl = null;
        return packet;
    }

    public final IcqPacket newClosePacket() {
        return newClose(-1);
    }

    // Channel 5 (keep-alive) frame.
    private IcqPacket parseKeepAlive(byte[] buffer, int offset) throws Exception {
        // Keep-alive frames must have an empty payload; a non-zero length makes checkError(1)
        // throw.
        int sequence = ByteUtils.readUShort(buffer, offset + 2);
        if (ByteUtils.readUShort(buffer, offset + 4) != 0 && checkError(1, "")) {
            return null;
        }
        return newKeepAlive(sequence);
    }

    private static IcqPacket newKeepAlive(int sequence) {
        IcqPacket packet;
        (packet = new IcqPacket(6)).sequence = sequence;
        return packet;
    }

    /**
     * Built for the worker's keep-alive timer, which sends one every 120 seconds while connected.
     */
    public final IcqPacket newKeepAlivePacket() {
        return newKeepAlive(-1);
    }

    /**
     * Parses family 21 subtype 3. After the SNAC header and any flagged extra bytes, six bytes are
     * skipped, then come a 4-byte owner number, a 2-byte meta type and a 2-byte meta sequence,
     * read through ByteUtils with the false flag, and then the payload.
     */
    private IcqPacket parseMetaReply(byte[] buffer, int offset) throws Exception {
        int sequence = ByteUtils.readUShort(buffer, offset + 2);
        int dataLength;
        // Below 24 bytes checkError(12) throws; with flags 0x8000 the bound is 36 and then 36 plus
        // the extra length, both through checkError(13).
        if ((dataLength = ByteUtils.readUShort(buffer, offset + 4)) < 24 && checkError(12, "")) {
            return null;
        }

        int flags = ByteUtils.readUShort(buffer, offset + 10);
        long requestId = ByteUtils.readUInt(buffer, offset + 12);
        byte[] extra;
        String ownerUin;
        int metaType;
        int metaSequence;
        byte[] payload;
        if (flags == 32768) {
            if (dataLength < 36 && checkError(13, "")) {
                return null;
            }

            int extraLength = ByteUtils.readUShort(buffer, offset + 16);
            if (dataLength < 36 + extraLength && checkError(13, "")) {
                return null;
            }

            extra = new byte[extraLength];
            System.arraycopy(buffer, offset + 6 + 10 + 2, extra, 0, extraLength);
            ownerUin = String.valueOf(ByteUtils.readDword(buffer, offset + 6 + 10 + 6 + 2 + extraLength, false));
            metaType = ByteUtils.readUShortAt(buffer, offset + 6 + 10 + 10 + 2 + extraLength, false);
            metaSequence = ByteUtils.readUShortAt(buffer, offset + 6 + 10 + 12 + 2 + extraLength, false);
            // Example with the flag: dataLength 40 and extraLength 4 put the owner number at
            // offset+28 and a payload of 40-10-14-2-4 = 10 bytes at offset+36.
            payload = new byte[dataLength - 10 - 14 - 2 - extraLength];
            System.arraycopy(buffer, offset + 6 + 10 + 14 + 2 + extraLength, payload, 0, dataLength - 10 - 14 - 2 - extraLength);
        } else {
            // Example without the flag: dataLength 40 puts the owner number at offset+22, the type
            // at +26, the meta sequence at +28 and 16 payload bytes from offset+30.
            ownerUin = String.valueOf(ByteUtils.readDword(buffer, offset + 6 + 10 + 6, false));
            metaType = ByteUtils.readUShortAt(buffer, offset + 6 + 10 + 10, false);
            metaSequence = ByteUtils.readUShortAt(buffer, offset + 6 + 10 + 12, false);
            extra = new byte[0];
            payload = new byte[dataLength - 10 - 14];
            System.arraycopy(buffer, offset + 6 + 10 + 14, payload, 0, dataLength - 10 - 14);
        }

        return newMetaReply(sequence, requestId, flags, metaSequence, ownerUin, metaType, extra, payload);
    }

    /**
     * Builds a family 21 subtype 3 packet through newSnac and sets subType 8 and the inner fields;
     * newMetaRequest does the same with subtype 2 and subType 7.
     */
    private IcqPacket newMetaReply(int sequence, long requestId, int flags, int metaSequence, String ownerUin, int metaType, byte[] extra, byte[] payload) {
        IcqPacket packet;
        (packet = newSnac(sequence, 21, 3, flags, requestId, extra, payload)).subType = 8;
        packet.icqSequence = metaSequence;
        packet.uin = new String(ownerUin);
        packet.metaType = metaType;
        return packet;
    }

    /**
     * Same layout and size rules as parseMetaReply for family 21 subtype 2, with error codes 14
     * and 15.
     */
    private IcqPacket parseMetaRequest(byte[] buffer, int offset) throws Exception {
        int sequence = ByteUtils.readUShort(buffer, offset + 2);
        int dataLength;
        if ((dataLength = ByteUtils.readUShort(buffer, offset + 4)) < 24 && checkError(14, "")) {
            return null;
        }

        int flags = ByteUtils.readUShort(buffer, offset + 10);
        long requestId = ByteUtils.readUInt(buffer, offset + 12);
        byte[] extra;
        String ownerUin;
        int metaType;
        int metaSequence;
        byte[] payload;
        if (flags == 32768) {
            if (dataLength < 36 && checkError(15, "")) {
                return null;
            }

            int extraLength = ByteUtils.readUShort(buffer, offset + 16);
            if (dataLength < 36 + extraLength && checkError(15, "")) {
                return null;
            }

            extra = new byte[extraLength];
            System.arraycopy(buffer, offset + 6 + 10 + 2, extra, 0, extraLength);
            ownerUin = String.valueOf(ByteUtils.readDword(buffer, offset + 6 + 10 + 6 + 2 + extraLength, false));
            metaType = ByteUtils.readUShortAt(buffer, offset + 6 + 10 + 10 + 2 + extraLength, false);
            metaSequence = ByteUtils.readUShortAt(buffer, offset + 6 + 10 + 12 + 2 + extraLength, false);
            payload = new byte[dataLength - 10 - 14 - 2 - extraLength];
            System.arraycopy(buffer, offset + 6 + 10 + 14 + 2 + extraLength, payload, 0, dataLength - 10 - 14 - 2 - extraLength);
        } else {
            ownerUin = String.valueOf(ByteUtils.readDword(buffer, offset + 6 + 10 + 6, false));
            metaType = ByteUtils.readUShortAt(buffer, offset + 6 + 10 + 10, false);
            metaSequence = ByteUtils.readUShortAt(buffer, offset + 6 + 10 + 12, false);
            extra = new byte[0];
            payload = new byte[dataLength - 10 - 14];
            System.arraycopy(buffer, offset + 6 + 10 + 14, payload, 0, dataLength - 10 - 14);
        }

        return newMetaRequest(sequence, requestId, flags, metaSequence, ownerUin, metaType, extra, payload);
    }

    private IcqPacket newMetaRequest(int sequence, long requestId, int flags, int metaSequence, String ownerUin, int metaType, byte[] extra, byte[] payload) {
        IcqPacket packet;
        (packet = newSnac(sequence, 21, 2, flags, requestId, extra, payload)).subType = 7;
        packet.icqSequence = metaSequence;
        packet.uin = new String(ownerUin);
        packet.metaType = metaType;
        return packet;
    }

    /**
     * Overload for callers that supply the frame and meta sequence numbers; the other overload
     * passes -1 for both.
     */
    public final IcqPacket newMetaRequestPacket(int sequence, long requestId, int metaSequence, String ownerUin, int metaType, byte[] extra, byte[] payload) {
        return newMetaRequest(sequence, requestId, 0, metaSequence, ownerUin, metaType, extra, payload);
    }

    public final IcqPacket newMetaRequestPacket(long requestId, String ownerUin, int metaType, byte[] extra, byte[] payload) {
        return newMetaRequest(-1, requestId, 0, -1, ownerUin, metaType, extra, payload);
    }

    // FLAP frame: 0x2A marker, channel, sequence number, payload length.
    private IcqPacket parsePacket(byte[] buffer, int offset, int length) throws Exception {
        // At least the 6-byte header is needed, the first byte must be 42 (0x2A) and the channel 1
        // to 5; each failure throws through checkError with 16, 17 or 18.
        if (length < 6 && checkError(16, "")) {
            return null;
        }
        if (ByteUtils.getByte(buffer, offset) != 42 && checkError(17, "")) {
            return null;
        }
        int channel;
        if ((channel = ByteUtils.getByte(buffer, offset + 1)) >= 1 && channel <= 5 || !checkError(18, "")) {
            // The buffer must be exactly header plus declared payload: a payload length of 20
            // needs a 26-byte buffer, otherwise checkError(20) throws, so one call parses exactly
            // one frame.
            if (ByteUtils.readUShort(buffer, offset + 4) + 6 != length && checkError(20, "")) {
                return null;
            }
            switch (channel) {
                case 1:
                    return parseLoginReply(buffer, offset, length);
                case 2:
                    return parseSnac(buffer, offset, length);
                case 3:
                    // Channel 3 frames produce no packet.
                    return newUnsupported();
                case 4:
                    return parseClose(buffer, offset, length);
                case 5:
                    return parseKeepAlive(buffer, offset);
                default:
                    if (checkError(32786, "")) {
                        return null;
                    }
                    return null;
            }
        }
        return null;
    }

    /**
     * Treats the whole array as a single frame, so its length must equal 6 plus the declared
     * payload length.
     */
    public final IcqPacket parseRaw(byte[] buffer) throws Exception {
        return parsePacket(buffer, 0, buffer.length);
    }

    /**
     * connectionState is 0 when disconnected and 1 after markConnected; these accessors share the
     * client's lock with disconnect, which resets it.
     */
    public final synchronized boolean isDisconnected() {
        if (connectionState == 0) {
            return true;
        }
        return false;
    }

    public final synchronized boolean isConnected() {
        if (connectionState == 1) {
            return true;
        }
        return false;
    }

    public final synchronized void markConnected() {
        connectionState = 1;
        new StringBuffer().append("## setConnected!!!").append(connectionState).toString();
    }

    /**
     * Processes packets no active task consumed: close packets raise an error, presence SNACs
     * update the contact list, and incoming messages are stored and, on channel 2, acknowledged.
     * Malformed bodies throw through checkError, and the worker reports that through
     * handleError(10).
     */
    private void handlePacket(IcqPacket packet) throws Exception {
        new StringBuffer().append("##actListener.forward_packet=").append(packet.packetType).toString();
        // A close packet reaching here makes checkError throw: code 21 when getResultCode returns
        // 1, otherwise code 22 unless errorText is already set.
        if (packet.packetType == 5) {
            if (packet.getResultCode() == 1) {
                if (checkError(21, "")) {
                    return;
                }
            } else {
                new Exception("");
                if (errorText == null && checkError(22, "")) {
                    return;
                }
            }
        }

        if (packet.packetType == 3) {
            // Family 3 subtype 11: a 1-byte uin length, the uin, two skipped bytes, a 2-byte TLV
            // count and the TLVs. TLV 6 gives the 32-bit status and TLV 13 a list of 16-byte
            // capability entries.
            if (packet.snacFamily == 3 && packet.snacSubtype == 11) {
                byte[] data;
                int uinLength = ByteUtils.getByte(data = packet.getBody(), 0);
                String sender = ByteUtils.readString(data, 1, uinLength);
                long status = 0L;
                int capabilities = 0;
                int position = 1 + uinLength + 2;
                int tlvCount = ByteUtils.readUShort(data, position);
                position += 2;
                for (int tlvIndex = 0; tlvIndex < tlvCount; tlvIndex++) {
                    int tlvType = ByteUtils.readUShort(data, position);
                    byte[] value = ByteUtils.readBlock(data, position);
                    if (tlvType == 6) {
                        status = ByteUtils.readUInt(value, 0);
                    } else if (tlvType == 13) {
                        // Example: a 48-byte TLV 13 holds 3 entries; a match with
                        // serverRelayCapability sets bit 1, a match with utf8Capability sets bit
                        // 2, and other entries are ignored.
                        for (int capability = 0; capability < value.length / 16; capability++) {
                            if (ByteUtils.regionEquals(value, capability * 16, serverRelayCapability, 0, 16)) {
                                capabilities |= 1;
                            } else if (ByteUtils.regionEquals(value, capability * 16, utf8Capability, 0, 16)) {
                                capabilities |= 2;
                            }
                        }
                    }
                    position += 4 + value.length;
                }
                // Status stays 0 when no TLV 6 is present, so a contact with no status TLV is
                // still recorded as present.
                getContacts().setContactPresence(sender, status, capabilities);
            }

            // Subtype 12 sets the sender's status to -1, the value buildContactList treats as
            // offline.
            if (packet.snacFamily == 3 && packet.snacSubtype == 12) {
                byte[] data;
                int uinLength = ByteUtils.getByte(data = packet.getBody(), 0);
                String sender = ByteUtils.readString(data, 1, uinLength);
                getContacts().setContactStatus(sender, -1L);
            }

            if (packet.snacFamily == 4 && packet.snacSubtype == 11) {
                packet.getBody();
            }

            // Family 4 subtype 7: the first 10 body bytes are copied unchanged into
            // acknowledgements, bytes 8 and 9 give the message channel, byte 10 the uin length and
            // the uin follows; undersized bodies throw through checkError(23).
            if (packet.snacFamily == 4 && packet.snacSubtype == 7) {
                byte[] data;
                if ((data = packet.getBody()).length < 11 && checkError(23, "")) {
                    return;
                }

                int channel = ByteUtils.readUShort(data, 8);
                int uinLength = ByteUtils.getByte(data, 10);
                if (data.length < 11 + uinLength + 4 && checkError(23, "")) {
                    return;
                }

                String sender = ByteUtils.readString(data, 11, uinLength);
                int position = 11 + uinLength;
                // Skips two bytes after the uin, reads the TLV count and then skips that many
                // TLVs; a TLV that cannot be read throws through checkError(25).
                position += 2;
                int tlvCount = ByteUtils.readUShort(data, position);
                position += 2;

                for (int tlvIndex = 0; tlvIndex < tlvCount; tlvIndex++) {
                    byte[] value;
                    if ((value = ByteUtils.readBlock(data, position)) == null && checkError(25, "")) {
                        return;
                    }
                    position += 4 + value.length;
                }

                byte[] messageBlock;
                int blockType;
                // Reads further TLVs until one of type 2 or 5 appears; its value is the message
                // block parsed below. If readBlock returns null first, checkError(24) throws.
                do {
                    if ((messageBlock = ByteUtils.readBlock(data, position)) == null && checkError(24, "")) {
                        return;
                    }
                    blockType = ByteUtils.readUShort(data, position);
                    position += 4 + messageBlock.length;
                } while (blockType != 2 && blockType != 5);

                int blockPosition = 0;
                // Channel 1: the block is a series of parts in the same type-length-value layout;
                // part 257 (0x0101) holds the text, part 1281 (0x0501) is skipped, and other parts
                // record code 27 and are skipped.
                if (channel == 1) {
                    byte[] textBlock = null;
                    while (blockPosition < messageBlock.length) {
                        byte[] part;
                        if ((part = ByteUtils.readBlock(messageBlock, blockPosition)) == null && checkError(26, "")) {
                            return;
                        }
                        int partType = ByteUtils.readUShort(messageBlock, blockPosition);
                        blockPosition += 4 + part.length;
                        switch (partType) {
                            case 257:
                                textBlock = part;
                                continue;
                            case 1281:
                                continue;
                            default:
                                if (checkError(32795, "")) {
                                    return;
                                }
                                continue;
                        }
                    }

                    // The text part has a 2-byte value and two more bytes before the text; value 2
                    // takes the raw bytes through sliceBytes, any other value goes through
                    // readString, and both results go through decodeCp1251.
                    if (textBlock != null) {
                        if (textBlock.length < 4 && checkError(28, "")) {
                            return;
                        }

                        String text;
                        if (ByteUtils.readUShort(textBlock, 0) == 2) {
                            text = ByteUtils.decodeCp1251(ByteUtils.sliceBytes(textBlock, 4, textBlock.length - 4));
                        } else {
                            text = ByteUtils.decodeCp1251(ByteUtils.readString(textBlock, 4, textBlock.length - 4));
                        }

                        Message message = Message.create(sender, instance.uin, new Date(), text, false);
                        getContacts().addMessage(message);
                        appendLog(text);
                    }
                } else if (channel == 2) {
                    if (messageBlock.length < 10 && checkError(29, "")) {
                        return;
                    }

                    if (ByteUtils.readUShort(messageBlock, 0) != 0) {
                        return;
                    }

                    blockPosition += 2;
                    blockPosition += 8;
                    if (messageBlock.length < 26 && checkError(30, "")) {
                        return;
                    }

                    blockPosition += 16;
                    byte[] internalIp = new byte[4];
                    byte[] externalIp = new byte[4];
                    byte[] value;
                    int tlvType;
                    do {
                        if ((value = ByteUtils.readBlock(messageBlock, blockPosition)) == null && checkError(31, "")) {
                            return;
                        }
                        switch (tlvType = ByteUtils.readUShort(messageBlock, blockPosition)) {
                            case 3:
                                System.arraycopy(value, 0, internalIp, 0, 4);
                                break;
                            case 4:
                                System.arraycopy(value, 0, externalIp, 0, 4);
                                break;
                            case 5:
                                ByteUtils.decodeString(value);
                                break;
                            default:
                                break;
                        }
                        blockPosition += 4 + value.length;
                    } while (tlvType != 10001);

                    // The 0x2711 value needs at least 53 bytes: the message type is at 45 and the
                    // text length at 51, both read with the false flag, and the text starts at 53.
                    // Only types 1, 4, 26 and 1000 to 1004 go further; others are dropped without
                    // an acknowledgement.
                    if (value.length < 53 && checkError(31, "")) {
                        return;
                    }

                    int messageType;
                    if ((messageType = ByteUtils.readUShortAt(value, 45, false)) != 1 && messageType != 4 && messageType != 26
                            && (messageType < 1000 || messageType > 1004)) {
                        return;
                    }

                    int textLength = ByteUtils.readUShortAt(value, 51, false);
                    // Types outside 1000 to 1004 also need 8 more bytes after the text, checked
                    // before the plain text-length check that applies to every type.
                    if ((messageType < 1000 || messageType > 1004) && value.length < 53 + textLength + 4 + 4
                            && checkError(32, "")) {
                        return;
                    }

                    if (value.length < 53 + textLength && checkError(32, "")) {
                        return;
                    }

                    byte[] textBytes = new byte[textLength];
                    System.arraycopy(value, 53, textBytes, 0, textLength);
                    int tailPosition = 53 + textLength;
                    // Types 26 and 1000 to 1004 take this branch; a type 1 or 4 message whose text
                    // is at most one byte lands here too, matches neither inner case and is
                    // dropped without an acknowledgement.
                    if (messageType != 1 && messageType != 4 || textBytes.length <= 1) {
                        if (messageType == 26) {
                            // Type 26: after the text come 20 skipped bytes, a 4-byte name length,
                            // the name, 19 skipped bytes, a 4-byte data length and the data; each
                            // step is bounds-checked through checkError 33, 34 and 35.
                            if (value.length < tailPosition + 2 + 18 + 4 && checkError(33, "")) {
                                return;
                            }

                            int pluginStart = tailPosition;
                            tailPosition += 20;
                            int pluginNameLength = (int) ByteUtils.readDword(value, tailPosition, false);
                            tailPosition += 4;
                            if (value.length < tailPosition + pluginNameLength + 15 + 4 + 4 && checkError(34, "")) {
                                return;
                            }

                            String pluginName = ByteUtils.readString(value, tailPosition, pluginNameLength);
                            int pluginDataPosition = tailPosition + pluginNameLength;
                            pluginDataPosition += 19;
                            int pluginDataLength = (int) ByteUtils.readDword(value, pluginDataPosition, false);
                            pluginDataPosition += 4;
                            if (value.length < pluginDataPosition + pluginDataLength && checkError(35, "")) {
                                return;
                            }

                            String pluginText = ByteUtils.decodeCp1251(ByteUtils.readString(value, pluginDataPosition, pluginDataLength));
                            // Only this plugin name is handled; other type 26 messages are neither
                            // stored nor acknowledged.
                            if (pluginName.equals("Send Web Page Address (URL)")) {
                                int separator;
                                String url;
                                String description;
                                // Character 254 separates the URL from its description; without it
                                // the whole text is the URL and the description is empty.
                                if ((separator = pluginText.indexOf(254)) != -1) {
                                    url = pluginText.substring(0, separator);
                                    description = pluginText.substring(separator + 1);
                                } else {
                                    url = pluginText;
                                    description = "";
                                }

                                Message message = Message.createUrl(sender, instance.uin, new Date(), description, url);
                                getContacts().addMessage(message);
                                // The acknowledgement holds the first 10 body bytes, the uin
                                // length and uin, a word 3, the first 51 bytes of the 0x2711
                                // value, a word 1 and a zero byte, then the plugin section copied
                                // from pluginStart: 24 + name + 19 + 4 + data bytes, which matches
                                // the 20 + 4 + name + 19 + 4 + data counted in the array size.
                                byte[] ack = new byte[11 + uinLength + 2 + 51 + 3 + 20 + 4 + pluginNameLength + 19 + 4 + pluginDataLength];
                                System.arraycopy(data, 0, ack, 0, 10);
                                ByteUtils.putByte(ack, 10, uinLength);
                                byte[] uinBytes;
                                System.arraycopy(uinBytes = ByteUtils.encodeString(sender), 0, ack, 11, uinBytes.length);
                                int ackPosition = 11 + uinBytes.length;
                                ByteUtils.putShort(ack, ackPosition, 3);
                                ackPosition += 2;
                                System.arraycopy(value, 0, ack, ackPosition, 51);
                                ackPosition += 51;
                                ByteUtils.putWord(ack, ackPosition, 1, false);
                                ackPosition += 2;
                                ByteUtils.putByte(ack, ackPosition, 0);
                                ackPosition++;
                                System.arraycopy(value, pluginStart, ack, ackPosition, 24 + pluginNameLength + 19 + 4 + pluginDataLength);
                                IcqPacket reply = newSnacPacket(4, 11, 0L, new byte[0], ack);
                                // Sent through the connection of the current worker, which is the
                                // thread running this code.
                                instance.connection.send(reply);
                            }
                        } else if (messageType >= 1000 && messageType <= 1004) {
                            byte[] awayText = ByteUtils.encodeText("", false);
                            byte[] ack = new byte[11 + uinLength + 2 + 51 + 2 + awayText.length + 1];
                            System.arraycopy(data, 0, ack, 0, 10);
                            ByteUtils.putByte(ack, 10, uinLength);
                            byte[] uinBytes;
                            System.arraycopy(uinBytes = ByteUtils.encodeString(sender), 0, ack, 11, uinBytes.length);
                            int ackPosition = 11 + uinBytes.length;
                            ByteUtils.putShort(ack, ackPosition, 3);
                            ackPosition += 2;
                            System.arraycopy(value, 0, ack, ackPosition, 51);
                            ByteUtils.putShort(ack, ackPosition + 2, 2048);
                            ackPosition += 51;
                            // The length word counts the encoded text plus the trailing zero byte
                            // written after it.
                            ByteUtils.putWord(ack, ackPosition, awayText.length + 1, false);
                            ackPosition += 2;
                            System.arraycopy(awayText, 0, ack, ackPosition, awayText.length);
                            ByteUtils.putByte(ack, ackPosition + awayText.length, 0);
                            IcqPacket reply = newSnacPacket(4, 11, 0L, new byte[0], ack);
                            instance.connection.send(reply);
                        }
                    } else {
                        // Types 1 and 4 skip 8 bytes after the text; then, if a 4-byte length of
                        // 38 is followed by the GUID string in the condition, the text is decoded
                        // with the utf8 flag set.
                        if (messageType == 1 || messageType == 4) {
                            tailPosition += 8;
                        }

                        boolean utf8 = false;
                        int guidLength;
                        if (value.length >= tailPosition + 4
                                && (guidLength = (int) ByteUtils.readDword(value, tailPosition, false)) == 38
                                && ByteUtils.readString(value, tailPosition + 4, guidLength).equals("{0946134E-4C7F-11D1-8222-444553540000}")) {
                            utf8 = true;
                        }

                        Message message;
                        // Type 4 splits at the first byte 254: for bytes a, 254, b the URL is a
                        // and the text b; with no separator the whole text is the URL and the text
                        // is empty.
                        if (messageType != 1) {
                            int separator = -1;
                            for (int index = 0; index < textBytes.length; index++) {
                                if ((textBytes[index] & 0xFF) == 254) {
                                    separator = index;
                                    break;
                                }
                            }

                            String url;
                            String text;
                            if (separator != -1) {
                                url = ByteUtils.decodeCp1251(ByteUtils.decodeString(textBytes, 0, separator, utf8));
                                text = ByteUtils.decodeCp1251(ByteUtils.decodeString(textBytes, separator + 1, textBytes.length - separator - 1, utf8));
                            } else {
                                url = ByteUtils.decodeCp1251(ByteUtils.decodeString(textBytes, utf8));
                                text = "";
                            }

                            message = Message.createUrl(sender, instance.uin, new Date(), text, url);
                            appendLog(text);
                        } else {
                            String text = ByteUtils.decodeCp1251(ByteUtils.decodeString(textBytes, utf8));
                            message = Message.create(sender, instance.uin, new Date(), text, false);
                            appendLog(text);
                        }

                        getContacts().addMessage(message);
                        // Acknowledgement of 11 + uin + 2 + 51 + 3 bytes: first 10 body bytes, uin
                        // length and uin, word 3, the first 51 bytes of the 0x2711 value, word 1
                        // and a zero byte, sent as family 4 subtype 11.
                        byte[] ack = new byte[11 + uinLength + 2 + 51 + 3];
                        System.arraycopy(data, 0, ack, 0, 10);
                        ByteUtils.putByte(ack, 10, uinLength);
                        byte[] uinBytes;
                        System.arraycopy(uinBytes = ByteUtils.encodeString(sender), 0, ack, 11, uinBytes.length);
                        int ackPosition = 11 + uinBytes.length;
                        ByteUtils.putShort(ack, ackPosition, 3);
                        ackPosition += 2;
                        System.arraycopy(value, 0, ack, ackPosition, 51);
                        ackPosition += 51;
                        ByteUtils.putWord(ack, ackPosition, 1, false);
                        ackPosition += 2;
                        ByteUtils.putByte(ack, ackPosition, 0);
                        IcqPacket reply = newSnacPacket(4, 11, 0L, new byte[0], ack);
                        instance.connection.send(reply);
                    }
                } else if (channel == 4) {
                    // Channel 4: the message type is at byte 4 and the text length at byte 6; only
                    // types 1 and 4 are kept, and the block must be exactly 8 plus the text
                    // length, for example 13 bytes for a 5-byte text, or it is dropped.
                    if (messageBlock.length < 8 && checkError(36, "")) {
                        return;
                    }

                    int messageType;
                    if ((messageType = ByteUtils.readUShortAt(messageBlock, 4, false)) != 1 && messageType != 4) {
                        return;
                    }

                    int textLength = ByteUtils.readUShortAt(messageBlock, 6, false);
                    if (messageBlock.length != 8 + textLength) {
                        return;
                    }

                    // Unlike channel 2, these messages are stored without an acknowledgement and
                    // are not added to logLines.
                    String text = ByteUtils.decodeCp1251(ByteUtils.readString(messageBlock, 8, textLength));
                    if (messageType == 1) {
                        Message message = Message.create(sender, instance.uin, new Date(), text, false);
                        getContacts().addMessage(message);
                    } else if (messageType == 4) {
                        int separator;
                        String url;
                        String description;
                        if ((separator = text.indexOf(254)) != -1) {
                            url = text.substring(0, separator);
                            description = text.substring(separator + 1);
                        } else {
                            url = text;
                            description = "";
                        }

                        Message message = Message.createUrl(sender, instance.uin, new Date(), description, url);
                        getContacts().addMessage(message);
                    }
                }
            }

            if (packet.snacFamily == 19 && packet.snacSubtype == 28) {
                byte[] data;
                int uinLength = ByteUtils.getByte(data = packet.getBody(), 0);
                ByteUtils.readString(data, 1, uinLength);
            }

            if (packet.snacFamily == 19 && packet.snacSubtype == 25) {
                byte[] data;
                int uinLength = ByteUtils.getByte(data = packet.getBody(), 0);
                ByteUtils.readString(data, 1, uinLength);
                int position = 1 + uinLength;
                int textLength = ByteUtils.readUShort(data, position);
                position += 2;
                ByteUtils.decodeString(data, position, textLength, ByteUtils.checkRange(data, position, textLength));
            }

            if (packet.snacFamily == 19 && packet.snacSubtype == 27) {
                byte[] data;
                int uinLength = ByteUtils.getByte(data = packet.getBody(), 0);
                ByteUtils.readString(data, 1, uinLength);
            }
        }
    }

    /**
     * Base panel for the pages built here: the given title, an icon, one scrollable column, white
     * text and a 5-pixel yellow separator under the title.
     */
    private static UiComponent createPanelStub(String title) {
        UiComponent panel;
        (panel = new UiComponent("panel")).setAttributeFromText("text", title);
        panel.setAttributeFromText("icon", "man20.png");
        panel.setAttributeFromText("columns", "1");
        panel.setAttributeFromText("scrollable", "true");
        panel.setAttributeFromText("foreground", "0xffffff");
        panel.setAttributeFromText("oname", "icq00");
        UiComponent separator;
        (separator = UiComponent.createChild(panel, "separator")).setAttributeFromText("height", "5");
        separator.setAttributeFromText("foreground", "0xffff00");
        return panel;
    }

    /**
     * Each AppConstants.menuData entry is a String[][] whose row 0 is the header (name, dx, dy,
     * caption) and whose later rows are items (text, action and an optional icon when the row has
     * three values).
     */
    private static UiComponent buildMainMenu(UiComponent root) {
        for (int menuIndex = 0; menuIndex < AppConstants.menuData.length; ++menuIndex) {
            String[][] menuItems;
            String[] header = (menuItems = (String[][]) AppConstants.menuData[menuIndex])[0];
            UiComponent menu;
            (menu = UiComponent.createChild(root, "menu")).setAttributeFromText("name", header[0]);
            menu.setAttributeFromText("x", "0");
            menu.setAttributeFromText("y", "0");
            menu.setAttributeFromText("background", "0x00");
            menu.setAttributeFromText("foreground", "0xffffff");
            menu.setAttributeFromText("frame", "0xffffff");
            menu.setAttributeFromText("selcolor", "#D3DFE3");
            menu.setAttributeFromText("origin", "BR");
            menu.setAttributeFromText("dx", header[1]);
            menu.setAttributeFromText("dy", header[2]);
            UiComponent.createChild(menu, "caption").setAttributeFromText("text", header[3]);
            UiComponent background = UiComponent.createChild(menu, "bg");
            background.setAttributeFromText("color", "#00");
            int itemCount = menuItems.length;
            // The first menu drops its last item unless contactsChanged is set; a header plus 3
            // items then shows 2 items.
            if (menuIndex == 0 && !instance.contactsChanged) {
                --itemCount;
            }

            for (int itemIndex = 1; itemIndex < itemCount; ++itemIndex) {
                String[] itemData = menuItems[itemIndex];
                UiComponent item;
                (item = UiComponent.createChild(menu, "i")).setAttributeFromText("t", itemData[0]);
                item.setAttributeFromText("a", itemData[1]);
                if (itemData.length == 3) {
                    item.setAttributeFromText("icon", itemData[2]);
                }
            }
        }

        return root;
    }

    /**
     * connecting=true builds the progress page with the given title; false builds the error page
     * from the static errorText and errorCode, so both must be set before the call.
     */
    private static UiComponent buildLoginForm(boolean connecting, String title) {
        new Vector();
        UiComponent root;
        if (connecting) {
            root = createPanelStub(title);
            root.setAttributeFromText("left_soft", "");
            root.setAttributeFromText("right_soft", "\u00ce\u00f2\u00ec\u00e5\u00ed\u00e0");
        } else {
            root = createPanelStub("\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0");
            root.setAttributeFromText("right_soft", "\u00c2\u00ee\u00e7\u00e2\u00f0\u00e0\u00f2");
            // Codes 69 and 39 add a left soft key whose #reset action reaches loadPage's reset
            // branch and logs in again with the saved credentials.
            if (errorCode == 69 || errorCode == 39) {
                root.setAttributeFromText("left_soft", "\u00cf\u00ee\u00e2\u00f2\u00ee\u00f0\u00e8\u00f2\u00fc");
                root.setAttributeFromText("action", "#reset");
            } else {
                root.setAttributeFromText("left_soft", "");
            }
        }

        UiComponent separator;
        (separator = UiComponent.createChild(root, "separator")).setAttributeFromText("height", "35");
        separator.setAttributeFromText("foreground", "0x00");
        UiComponent iconLabel;
        (iconLabel = UiComponent.createChild(root, "label")).setAttributeFromText("alignment", "center");
        if (connecting) {
            iconLabel.setAttributeFromText("icon", "icq0c.png");
        } else {
            iconLabel.setAttributeFromText("icon", "icq2c.png");
        }

        UiComponent textLabel;
        (textLabel = UiComponent.createChild(root, "label")).setAttributeFromText("foreground", "0xffffff");
        textLabel.setAttributeFromText("alignment", "center");
        if (connecting) {
            textLabel.setAttributeFromText("text", "\u00d1\u00ee\u00e5\u00e4\u00e8\u00ed\u00e5\u00ed\u00e8\u00e5...");
            textLabel.setAttributeFromText("font", "bold");
        } else {
            textLabel.setAttributeFromText("text",
                    new StringBuffer().append("\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0!\n").append(errorText)
                    .append("\n\n\u00ca\u00ee\u00e4 ").append(errorCode).append(".").toString());
            textLabel.setAttributeFromText("font", "bold");
        }

        UiComponent.finishLoad(root);
        return root;
    }

    /**
     * Rebuilds the three static group vectors from the contact array and lays out a header and a
     * button per contact. Returns null while getContactArray or getGroups returns null.
     */
    private synchronized UiComponent buildContactList() {
        Contact[] contactArray = contacts.getContactArray();
        Group[] groups = contacts.getGroups();
        if (contactArray == null || groups == null) {
            return null;
        }

        new Vector();
        favorites.removeAllElements();
        offlineContacts.removeAllElements();
        onlineContacts.removeAllElements();
        UiComponent root;
        (root = createPanelStub("\u00ca\u00ee\u00ed\u00f2\u00e0\u00ea\u00f2\u00fb")).setAttributeFromText("action2", "wind:mRight");

        for (int index = 0; index < contactArray.length; ++index) {
            Contact contact;
            // Pending contacts go to the first group whatever their status; offline contacts
            // (status -1) are listed only when showOffline is set, otherwise they are left out
            // entirely.
            if ((contact = contactArray[index]).pending) {
                favorites.addElement(contact);
            } else if (contact.statusCode == -1L) {
                if (showOffline) {
                    offlineContacts.addElement(contact);
                }
            } else {
                onlineContacts.addElement(contact);
            }
        }

        for (int groupIndex = 0; groupIndex < contactGroups.length; ++groupIndex) {
            // Empty groups are hidden except the online group; headers read as the group name
            // followed by the count, for example Online(3).
            if (contactGroups[groupIndex].size() != 0 || groupIndex == 1) {
                UiComponent header;
                (header = UiComponent.createChild(root, "label")).setAttributeFromText("alignment", "center");
                header.setAttributeFromText("text",
                        new StringBuffer().append(groupNames[groupIndex]).append("(").append(contactGroups[groupIndex].size()).append(")").toString());
                header.setAttributeFromText("focusable", "false");
                UiComponent separator;
                (separator = UiComponent.createChild(root, "separator")).setAttributeFromText("height", "4");
                separator.setAttributeFromText("foreground", "0xffff00");
                Vector group = contactGroups[groupIndex];

                for (int contactIndex = 0; contactIndex < contactGroups[groupIndex].size(); ++contactIndex) {
                    Contact contact = (Contact) group.elementAt(contactIndex);
                    UiComponent button;
                    (button = UiComponent.createChild(root, "button")).setAttributeFromText("foreground", "0xffffff");
                    // Contacts for which hasNoMessages is true open the reply editor (item 1); the
                    // others open their chat (item 0). The key after the second colon names the
                    // contact for loadPage.
                    if (contact.hasNoMessages()) {
                        button.setAttributeFromText("action", new StringBuffer().append("#w@subM:1:").append(contact.getKey()).toString());
                    } else {
                        button.setAttributeFromText("action", new StringBuffer().append("#w@subM:0:").append(contact.getKey()).toString());
                    }

                    button.setAttributeFromText("alignment", "left");
                    button.setAttributeFromText("sx", "40");
                    long status = contact.statusCode;
                    if (contact.pending) {
                        button.setAttributeFromText("icon", "icq0x.png");
                    } else if (status == -1L) {
                        button.setAttributeFromText("icon", "icq0d.png");
                        button.setAttributeFromText("selicon", "icq0d.png");
                    } else {
                        // The icon comes from Contact.statusToCode: codes 0 and 2 and all other
                        // codes each map to their own image.
                        long statusCode;
                        if ((statusCode = Contact.statusToCode(status)) == 0L) {
                            button.setAttributeFromText("icon", "icq4x.png");
                            button.setAttributeFromText("selicon", "icq4x.png");
                        } else if (statusCode == 2L) {
                            button.setAttributeFromText("icon", "icq1c.png");
                            button.setAttributeFromText("selicon", "icq1c.png");
                        } else {
                            button.setAttributeFromText("icon", "icq0c.png");
                            button.setAttributeFromText("selicon", "icq0c.png");
                        }
                    }

                    button.setAttributeFromText("text", contact.getNick());
                    button.setAttributeFromText("name", contact.getKey());
                    button.setAttributeFromText("actImage", "icq3x.png");
                    button.setAttributeFromText("stretch", "true");
                    button.setAttributeFromText("linecolor", "0x000000");
                    button.setAttributeFromText("right_soft", "\u00cc\u00e5\u00ed\u00fe");
                }
            }
        }

        // focusFirstItem runs before finishLoad so the chosen button already carries firstfocus
        // when the page is finalized.
        focusFirstItem(root);
        buildMainMenu(root);
        UiComponent.finishLoad(root);
        return root;
    }

    /**
     * Checkbox names and mSys item numbers count up from 2, so the first three are 2, 3 and 4, the
     * numbers loadPage reads back. The first shows the inverse of showOffline, which loadPage
     * inverts again. subState 8 has no case in tick, so the state machine idles while this page is
     * open.
     */
    private UiComponent buildSettingsPanel() {
        new Vector();
        subState = 8;
        UiComponent root;
        UiComponent separator;
        (separator = UiComponent.createChild(root = createPanelStub("\u00cd\u00e0\u00f1\u00f2\u00f0\u00ee\u00e9\u00ea\u00e8"), "separator"))
                .setAttributeFromText("foreground", "0x00");
        separator.setAttributeFromText("height", "15");
        int id = 2;
        for (int index = 0; index < AppConstants.titles.length; index++) {
            UiComponent checkbox;
            (checkbox = UiComponent.createChild(root, "checkbox")).setAttributeFromText("text", AppConstants.titles[index]);
            checkbox.setAttributeFromText("action", new StringBuffer().append("#w@mSys:").append(id).toString());
            checkbox.setAttributeFromText("foreground", "#ffffff");
            checkbox.setAttributeFromText("fcolor", "#00ffff");
            checkbox.setAttributeFromText("fbordercolor", "#ffaa00");
            checkbox.setAttributeFromText("name", new Integer(id).toString());
            if (index == 0) {
                checkbox.setAttributeFromText("selected", showOffline ? "false" : "true");
            } else if (index == 1) {
                checkbox.setAttributeFromText("selected", autoLogin ? "true" : "false");
            } else if (index == 2) {
                checkbox.setAttributeFromText("selected", soundEnabled ? "true" : "false");
            }

            checkbox.setAttributeFromText("right_soft", "\u00cd\u00e0\u00e7\u00e0\u00e4");
            id++;
        }

        UiComponent.finishLoad(root);
        return root;
    }

    /**
     * Chooses the entry page: after a logout it pushes history entries and shows the contact list;
     * when the top history entry is this client's page above a # command page it reloads that page
     * instead; otherwise it reads the saved settings and either logs in automatically or returns
     * the login form filled with the saved uin and password.
     */
    private UiComponent openLoginScreen() {
        UiComponent root = null;
        new Vector();
        if (logoutRequested) {
            Object lastEntry = null;
            // The current focus index is stored in slot 1 of the last history entry before three
            // entries for the client, login and update pages are pushed.
            int focusIndex = PageEngine.getFocusIndex(PageEngine.focus_owner);
            if (PageEngine.pageHistory.size() > 0) {
                lastEntry = PageEngine.pageHistory.lastElement();
            }

            if (lastEntry != null) {
                ((Object[]) lastEntry)[1] = new Integer(focusIndex);
            }

            PageEngine.pageHistory.addElement(new Object[]{"#IcqClient", new Integer(-1)});
            PageEngine.pageHistory.addElement(new Object[]{"#login", new Integer(-1)});
            PageEngine.pageHistory.addElement(new Object[]{"#update", new Integer(-1)});
            PageEngine.paused = true;
            PageEngine.hasTabs = false;
            PageEngine.engine.startUpdateLoop();
            return app.getPluginRef().loadPage("#update");
        }

        // Applies only when App.portType is not 2: the client's own entry is popped and the page
        // below it reloaded.
        if (App.portType != 2) {
            int lastIndex = PageEngine.pageHistory.size() - 1;
            boolean previousIsCommand = false;
            boolean isClientPage = ((String) ((Object[]) PageEngine.pageHistory.lastElement())[0]).indexOf("IcqClient") != -1;
            if (lastIndex > 0) {
                previousIsCommand = ((String) ((Object[]) PageEngine.pageHistory.elementAt(lastIndex - 1))[0]).startsWith("#");
            }

            if (lastIndex != -1 && isClientPage && previousIsCommand) {
                PageEngine.pageHistory.removeElementAt(lastIndex);
                return app.getPluginRef().loadPage((String) ((Object[]) PageEngine.pageHistory.lastElement())[0]);
            }
        }

        String saved;
        // Parses the record written by saveSettings: the text before the first &# is the auto
        // flag, then come the offline flag, the sound flag and the uin, and everything after the
        // fourth separator is the password.
        if ((saved = RecordStoreCache.readRecordString("sys_icq_rms")) != null) {
            int first = saved.indexOf("&#");
            String autoFlag = saved.substring(0, first);
            int second = saved.indexOf("&#", first + 1);
            if (saved.substring(first + "&#".length(), second).equals("oflnON")) {
                showOffline = true;
            } else {
                showOffline = false;
            }

            int third = saved.indexOf("&#", second + 1);
            if (saved.substring(second + "&#".length(), third).equals("sndON")) {
                soundEnabled = true;
            } else {
                soundEnabled = false;
            }

            int fourth = saved.indexOf("&#", third + 1);
            uin = saved.substring(third + "&#".length(), fourth);
            password = saved.substring(fourth + "&#".length());
            // Auto login needs autoON, no pending loginReset and both saved values non-empty;
            // empty values leave autoLogin off and fall through to the form.
            if (autoFlag.equals("autoON") && !loginReset) {
                if (uin != null && password != null) {
                    if (uin.length() != 0 && password.length() != 0) {
                        autoLogin = true;
                    } else {
                        autoLogin = false;
                    }
                } else {
                    uin = "";
                    password = "";
                    autoLogin = false;
                }

                new StringBuffer().append("1:uin=").append(uin).append(" pass=").append(password).toString();
                if (autoLogin) {
                    // The login page is loaded with its result discarded, then startLogin keeps
                    // the uin and password read from the record because autoLogin is true.
                    App.canvas.getPage("/icq_login.xml", null);
                    return startLogin();
                }
            }
        }

        // If loading or filling the form throws, whatever root holds at that point, possibly null,
        // is returned.
        try {
            (root = App.canvas.getPage("/icq_login.xml", null)).findChildByName("uin").setAttribute("text", (Object) uin);
            root.findChildByName("pass").setAttribute("text", (Object) password);
        } catch (Exception e) {
        }

        return root;
    }

    /**
     * Starts a login and returns the connecting page. In manual mode uin and password come from
     * the form fields, with null becoming empty; with auto login or loginReset the stored values
     * are kept. Settings are saved and loginReset is cleared before the connection is started.
     */
    private synchronized UiComponent startLogin() {
        if (!autoLogin && !loginReset) {
            UiComponent uinField;
            if ((uinField = PageEngine.top_component.findChildByName("uin")) != null) {
                uin = (String) uinField.getAttribute("text");
            }

            if (uin == null) {
                uin = "";
            }

            UiComponent passwordField;
            if ((passwordField = PageEngine.top_component.findChildByName("pass")) != null) {
                password = (String) passwordField.getAttribute("text");
            }

            if (password == null) {
                password = "";
            }
        }

        canvas.setState(3);
        instance.saveSettings();
        instance.loginReset = false;
        PageEngine.paused = true;
        PageEngine.hasTabs = false;
        PageEngine.engine.startUpdateLoop();
        // A fresh input field replaces the earlier reply editor and its text.
        inputField = new UiComponent("textfield");
        inputField.setAttributeFromText("text", "");
        // Connects once the engine has shown the page returned here, so an error page comes after it.
        Display.getDisplay(app).callSerially(new Runnable() {
            public void run() {
                instance.reconnect();
                // subState 1 is set after reconnect has queued the login, so tick case 1 then
                // waits for the connection.
                subState = 1;
            }
        });
        return buildLoginForm(true, "\u00d1\u00ee\u00e5\u00e4\u00e8\u00ed\u00e5\u00ed\u00e8\u00e5");
    }

    /**
     * Opens the editor on the shared input field for a reply; onEvent 6 later moves subState 3 or
     * 4 to 5, and tick case 5 sends the text to currentChat.
     */
    private void setReplyTarget(String chat, int state) {
        subState = state;
        inputField.setAttribute("text", (Object) "");
        canvas.openEditor(inputField, 0);
        currentChat = chat;
    }

    /**
     * Builds the chat page for a contact: clearPending runs first, and the page's action opens the
     * reply editor. Without history for the key the page has only its title.
     */
    private static UiComponent buildContactChat(String key, Contact contact) {
        subState = 6;
        contact.clearPending();
        new Vector();
        UiComponent root;
        (root = createPanelStub(new StringBuffer().append("\u00d7\u00e0\u00f2 \u00f1 ").append(contact.getNick()).toString()))
                .setAttributeFromText("action", new StringBuffer().append("#w@subM:1:").append(contact.getKey()).toString());
        root.setAttributeFromText("left_soft", "\u00cd\u00e0\u00ef\u00e8\u00f1\u00e0\u00f2\u00fc");
        Vector messages;
        if ((messages = (Vector) getHistory().get(key)) == null) {
            UiComponent.finishLoad(root);
            return root;
        }

        for (int index = 0; index < messages.size(); ++index) {
            Message message = (Message) messages.elementAt(index);
            UiComponent text = UiComponent.createChild(root, "bigtext");
            // Messages whose sender equals their recipient are shown in yellow with << and
            // selfLabel; the others in white with >> and peerLabel with the message time.
            if (message.getSender().equals(message.getRecipient())) {
                text.setAttributeFromText("text",
                        new StringBuffer().append("<< ").append(ByteUtils.selfLabel(true)).append(":\n").append(message.text).toString());
                text.setAttributeFromText("foreground", "0xffff00");
            } else {
                text.setAttributeFromText("text",
                        new StringBuffer().append(">> ").append(ByteUtils.peerLabel(true, message.getTime())).append(":\n").append(message.text)
                        .toString());
                text.setAttributeFromText("foreground", "0xffffff");
            }
            text.setAttributeFromText("sx", "2");
            text.setAttributeFromText("alignment", "left");

            UiComponent separator;
            (separator = UiComponent.createChild(root, "separator")).setAttributeFromText("foreground", "#a0a0a0");
            separator.setAttributeFromText("height", "5");
        }

        UiComponent.finishLoad(root);
        return root;
    }

    /**
     * Leaves the client. Trailing # entries are popped while more than two history entries remain.
     * With logout false it also queues the createLogout task, stops the worker, unloads the plugin
     * and destroys the MIDlet; then both paths go back one page and stop the update loop.
     */
    private void exitApp(boolean logout) {
        saveSettings();
        this.logoutRequested = logout;
        if (PageEngine.pageHistory.size() > 2) {
            while (((String) ((Object[]) PageEngine.pageHistory.lastElement())[0]).startsWith("#") && PageEngine.pageHistory.size() > 2) {
                PageEngine.pageHistory.removeElementAt(PageEngine.pageHistory.size() - 1);
            }
        }

        if (!logout) {
            try {
                instance.resendLogin();
            } catch (Exception e) {
            }

            running = false;
            app.plgKillPlugin("IcqClient");
            ((MIDlet) app).notifyDestroyed();
        }

        canvas.processGoBack(false);
        PageEngine.updateLoopRunning = false;
        PageEngine.paused = false;
    }

    /**
     * Dispatches a page command whose first character is dropped. w@menu:item[:key] runs a menu
     * action, w:name opens a window, and login, update, mSys, IcqClient and reset build pages.
     * Returns the page to show, or null when the command only changes state.
     */
    public final UiComponent loadPage(String command) {
        String name = command.substring(1);
        // windowOpen is cleared for every command except w: window commands.
        if (!name.startsWith("w:")) {
            PageEngine.windowOpen = false;
        }

        // After the contact list was shown, the first command that is not an update records the
        // focused button as the current selection.
        if (!name.startsWith("update") && updatePending) {
            if (PageEngine.focus_owner.klass.equals("button")) {
                selectedName = (String) PageEngine.focus_owner.getAttribute("name");
                currentContact = contacts.getContact(selectedName);
            }

            updatePending = false;
        }

        if (name.startsWith("w@")) {
            // Example: #w@subM:0:12345 gives menu subM, item 0 and key 12345; #w@mSys:3 has no
            // second colon, so nextColon is -1 and the item is read to the end.
            String arguments = command.substring(command.indexOf("@") + 1);
            int colon = arguments.indexOf(":");
            String menu = arguments.substring(0, colon);
            ++colon;
            int nextColon;
            int item;
            if ((nextColon = arguments.indexOf(":", colon)) != -1) {
                item = Integer.parseInt(arguments.substring(colon, nextColon));
            } else {
                item = Integer.parseInt(arguments.substring(colon));
            }

            if (menu.equals("subM")) {
                // A focused label cancels the command; without an explicit key, a focused
                // component with no name cancels it too.
                if (PageEngine.focus_owner.klass.equals("label") || nextColon == -1 && PageEngine.focus_owner.getAttribute("name") == null) {
                    return null;
                }

                if (nextColon == -1) {
                    selectedName = (String) PageEngine.focus_owner.getAttribute("name");
                    currentContact = contacts.getContact(selectedName);
                } else {
                    selectedName = arguments.substring(nextColon + 1);
                    currentContact = contacts.getContact(selectedName);
                }

                switch (item) {
                    case 0:
                        // awaitingReply makes the next event 4 scroll the new chat page to its
                        // end.
                        awaitingReply = true;
                        return buildContactChat(selectedName, currentContact);
                    case 1:
                        // A #w@ entry on top of the history is popped before the editor opens, so
                        // the history no longer holds the command that opened it.
                        if (((String) ((Object[]) PageEngine.pageHistory.lastElement())[0]).startsWith("#w@")) {
                            PageEngine.pageHistory.removeElementAt(PageEngine.pageHistory.size() - 1);
                        }

                        setReplyTarget(selectedName, 3);
                        break;
                    case 2:
                        return openConnection(selectedName, 0);
                    default:
                        break;
                }
            } else if (menu.equals("mSys")) {
                // backPressed makes onEvent consume the next event 3; items 2 to 4 read the
                // checkboxes named 2, 3 and 4 on the settings page.
                backPressed = true;
                PageEngine.need_refresh = true;
                switch (item) {
                    case 0:
                        exitApp(false);
                        break;
                    case 1:
                        exitApp(true);
                        break;
                    case 2:
                        // The checkbox shows the inverse of showOffline, so it is inverted back
                        // here; hiding offline contacts also drops the selection.
                        showOffline = !PageEngine.top_component.findChildByName("2").getBooleanAttribute("selected");
                        if (!showOffline) {
                            selectedName = null;
                        }
                        break;
                    case 3:
                        autoLogin = PageEngine.top_component.findChildByName("3").getBooleanAttribute("selected");
                        break;
                    case 4:
                        soundEnabled = PageEngine.top_component.findChildByName("4").getBooleanAttribute("selected");
                        break;
                    default:
                        break;
                }
            }
        } else if (name.startsWith("w:")) {
            String window = command.substring(command.indexOf("w:") + 2);
            PageEngine.top_component.openWindow(window, false);
        } else {
            if (name.startsWith("login")) {
                return startLogin();
            }

            if (name.startsWith("update")) {
                // update: the focused button, if it has a name, becomes the selection before the
                // list is rebuilt.
                if (PageEngine.focus_owner.klass.equals("button")) {
                    String focusedName;
                    if ((focusedName = (String) PageEngine.focus_owner.getAttribute("name")) != null) {
                        selectedName = focusedName;
                    }

                    currentContact = contacts.getContact(selectedName);
                }

                // updatePending makes the next other command record focus; with connectMode 2 the
                // contacts are reloaded after building, and subState returns to 0 so tick watches
                // for changes again.
                updatePending = true;
                uiState = 2;
                UiComponent contactList = buildContactList();
                if (connectMode == 2) {
                    contacts.reload();
                }

                subState = 0;
                return contactList;
            }

            if (name.startsWith("mSys")) {
                return instance.buildSettingsPanel();
            }

            if (name.startsWith("IcqClient")) {
                return openLoginScreen();
            }

            // reset: sets loginReset, pops the top history entry and logs in again with the stored
            // uin and password.
            if (name.startsWith("reset")) {
                instance.loginReset = true;
                PageEngine.pageHistory.removeElementAt(PageEngine.pageHistory.size() - 1);
                return startLogin();
            }
        }

        return null;
    }

    /**
     * Event hooks identified by number: 3 is consumed once after an mSys action, 4 (while paused)
     * scrolls a just-opened chat and restores the selection after a logout, 6 moves an open reply
     * (subState 3 or 4) to sending, and 7 restores the selection. Only the consumed event 3
     * returns true.
     */
    public final boolean onEvent(int id, Object arg) {
        switch (id) {
            case 3:
                if (backPressed) {
                    backPressed = false;
                    return true;
                }
                break;
            case 4:
                if (!PageEngine.paused) {
                    break;
                }

                if (awaitingReply) {
                    if (arg != null && arg instanceof UiComponent) {
                        clampScroll((UiComponent) arg);
                    }

                    awaitingReply = false;
                }

                if (logoutRequested) {
                    logoutRequested = false;
                    selectCurrentItem();
                }
                break;
            case 6:
                if (subState != 3 && subState != 4) {
                    break;
                }

                subState = 5;
                break;
            case 7:
                selectCurrentItem();
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Mode 0 queues a createUserId task, sets subState 7 so tick calls mode 1 next, and returns a
     * progress page; mode 1 waits for the task and builds the information page, setting subState
     * back to 0.
     */
    private UiComponent openConnection(String name, int mode) {
        new Vector();
        if (mode == 0) {
            pendingTask = SessionTask.createUserId(name);

            try {
                instance.enqueueTask(pendingTask);
            } catch (Exception e) {
            }

            subState = 7;
            uiState = 7;
        } else if (mode == 1) {
            long start = System.currentTimeMillis();

            // Waits up to 40 seconds for the info request to finish.
            while (!pendingTask.isDone() && System.currentTimeMillis() - start < 40000L) {
            }

            UiComponent root = createPanelStub("\u00c8\u00ed\u00f4\u00ee\u00f0\u00ec\u00e0\u00f6\u00e8\u00ff");
            int index = 0;
            int inGroup = 0;
            int group = 0;

            // One line per label, its value taken from pendingTask.getField at the matching
            // sortOrder index. A separator follows the line on which inGroup reaches
            // levelCodes[group]; with levelCodes 3 then 2, separators follow the 4th and 6th
            // lines, since the first group also counts the line that triggers the check.
            while (index < AppConstants.labels.length) {
                UiComponent line;
                (line = UiComponent.createChild(root, "bigtext")).setAttributeFromText("text",
                        new StringBuffer().append(AppConstants.labels[index]).append(": ").append(pendingTask.getField(AppConstants.sortOrder[index])).toString());
                line.setAttributeFromText("sx", "2");
                line.setAttributeFromText("foreground", "#ffffff");
                line.setAttributeFromText("alignment", "left");
                if (inGroup >= AppConstants.levelCodes[group]) {
                    inGroup = 0;
                    ++group;
                    UiComponent separator;
                    (separator = UiComponent.createChild(root, "separator")).setAttributeFromText("foreground", "0xD3DFE3");
                    separator.setAttributeFromText("height", "10");
                }

                ++index;
                ++inGroup;
            }

            UiComponent.finishLoad(root);
            subState = 0;
            return root;
        }

        return buildLoginForm(true, "\u00cf\u00ee\u00eb\u00f3\u00f7\u00e5\u00ed\u00e8\u00e5 \u00e8\u00ed\u00f4\u00ee\u00f0\u00ec\u00e0\u00f6\u00e8\u00e8");
    }

    /**
     * Kinds 1 and 2 pick mes.wav and onl.wav; other kinds keep the previous soundPath. Nothing is
     * set while sound is disabled.
     */
    public final void playSound(int kind) {
        if (!soundEnabled) {
            return;
        }
        if (kind == 1) {
            PageEngine.soundPath = "mes.wav";
        } else if (kind == 2) {
            PageEngine.soundPath = "onl.wav";
        }

        PageEngine.soundType = "x-wav";
        PageEngine.pendingSound = 0;
        PageEngine.soundLoopCount = 1;
    }

    /**
     * Performs one step of the state machine selected by subState; several cases return at once
     * unless the engine is paused or connected.
     */
    public final void tick() {
        switch (subState) {
            case 0:
                if (!isConnected()) {
                    return;
                }

                // Case 0 waits for the contact list to settle: while both sequenceNo and stamp
                // differ from the last seen values it records them and sleeps one second, stopping
                // once either matches, then case 2 pushes the list page (connectMode 1).
                // Otherwise, if the list is loaded, it reloads contacts and case 2 shows the list
                // in place (connectMode 2).
                if (contacts.sequenceNo != lastSequence && contacts.stamp != lastStamp) {
                    do {
                        canvas.setState(-1);
                        lastSequence = contacts.sequenceNo;
                        lastStamp = contacts.stamp;

                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }
                    } while (contacts.sequenceNo != lastSequence && contacts.stamp != lastStamp);

                    try {
                        subState = 2;
                        connectMode = 1;
                        return;
                    } catch (Exception e) {
                        e.toString();
                        return;
                    }
                }

                if (contacts.isLoaded()) {
                    subState = 2;
                    connectMode = 2;
                    contacts.reload();
                    return;
                }
                break;
            case 1:
                // Case 1 follows the scheduled reconnect; once connected it moves to case 2 with
                // connectMode 2, and uiState ends at 2 either way.
                uiState = 1;
                if (isConnected()) {
                    subState = 2;
                    connectMode = 2;
                }

                uiState = 2;
                return;
            case 2:
                // Case 2 shows the contact list as the #update page unless a logout is pending,
                // then restores the selection and requests a redraw.
                if (uiState == 2) {
                    if (logoutRequested) {
                        return;
                    }

                    if (connectMode == 1) {
                        if (!PageEngine.paused) {
                            App.canvas.getPage("#update", null);
                            canvas.pushPage(null, "#update");
                        } else {
                            canvas.pushPage(App.canvas.getPage("#update", null), "#update");
                        }
                    } else if (connectMode == 2) {
                        if (PageEngine.paused) {
                            PageEngine.showPage(App.canvas.getPage("#update", null));
                        } else {
                            App.canvas.getPage("#update", null);
                        }
                    }

                    selectCurrentItem();
                    PageEngine.need_refresh = true;
                    return;
                }
                break;
            // Cases 3 and 4 only copy subState into uiState while the editor is open.
            case 3:
                uiState = 3;
                return;
            case 4:
                uiState = 4;
                return;
            case 5: {
                if (!PageEngine.paused) {
                    return;
                }

                // Sends a non-empty typed text to currentChat as an outgoing message and stores it
                // in history; the chat page is rebuilt whether or not text was sent.
                String text;
                if ((text = (String) inputField.getAttribute("text")).length() != 0) {
                    Message message;
                    SessionTask task = SessionTask.createFromMessage(
                            message = Message.createOutgoing(instance.uin, getContacts().getContact(currentChat), 1, new Date(), text));

                    try {
                        enqueueTask(task);
                    } catch (Exception e) {
                    }

                    getContacts().addMessage(message);
                }

                UiComponent chat;
                (chat = buildContactChat(selectedName, currentContact)).loadImages();
                // With history for the selected contact, the top history entry is replaced by the
                // chat page under #w@subM:0:key and scrolled to its end; otherwise the selection
                // is restored and the machine returns to the list (state 2).
                if (getHistory().get(selectedName) != null) {
                    PageEngine.pageHistory.removeElementAt(PageEngine.pageHistory.size() - 1);
                    canvas.pushPage(chat, new StringBuffer().append("#w@subM:0:").append(selectedName).toString());
                    clampScroll(chat);
                } else {
                    selectCurrentItem();
                    uiState = 2;
                    subState = 2;
                }

                PageEngine.need_refresh = true;
                return;
            }
            case 6:
                if (!PageEngine.paused) {
                    return;
                }

                // While a chat is open, a contact marked pending makes the chat rebuild, which
                // clears the mark, and show at its end.
                if (currentContact.pending) {
                    uiState = 6;
                    UiComponent chat;
                    (chat = buildContactChat(selectedName, currentContact)).loadImages();
                    PageEngine.showPage(chat);
                    clampScroll(chat);
                    PageEngine.need_refresh = true;
                    return;
                }
                break;
            case 7: {
                if (!PageEngine.paused) {
                    return;
                }

                // Case 7 builds and shows the information page; openConnection mode 1 sets
                // subState back to 0.
                UiComponent info;
                (info = openConnection(selectedName, 1)).loadImages();
                PageEngine.showPage(info);
                PageEngine.need_refresh = true;
                break;
            }
            default:
                break;
        }
    }

    /**
     * The first pending contact, if any, becomes the selection; the button with the selected name,
     * if present, gets firstfocus.
     */
    private void focusFirstItem(UiComponent root) {
        if (favorites != null && favorites.size() != 0) {
            selectedName = ((Contact) favorites.elementAt(0)).getKey();
        }

        UiComponent item;
        if (selectedName != null && (item = root.findChildByName(selectedName)) != null) {
            item.setBooleanAttribute("firstfocus", true);
        }
    }

    /**
     * Moves focus to the button named selectedName on the top page and scrolls it into view;
     * returns false only when this throws, and true otherwise even if no button matched.
     */
    private boolean selectCurrentItem() {
        try {
            UiComponent item;
            if ((item = PageEngine.top_component.findChildByName(selectedName)) != null) {
                PageEngine.focus_owner = item;
                item.scrollToEdge(true);
                PageEngine.need_refresh = true;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Scrolls the page so that its end lines up with the bottom of the screen.
    private static void clampScroll(UiComponent page) {
        Bounds port = page.getRectAttribute("port");
        Bounds bounds = page.getRectAttribute("bounds");
        if (port == null) {
            return;
        }

        // Example: screen y 0 and height 320 with port height 200 give y 120; with bounds height
        // 500, maxTop is 300, so 120 stays. A negative result becomes 0 and a value above maxTop
        // is lowered to it.
        Bounds screen = PageEngine.top_component.getRectAttribute("bounds");
        bounds.y = screen.y + screen.height - port.height;
        int maxTop = bounds.height - port.height;
        if (bounds.y < 0) {
            bounds.y = 0;
            return;
        }
        if (bounds.y > maxTop) {
            bounds.y = maxTop;
        }
    }

    public final boolean isBlocking() {
        return false;
    }

    /**
     * The no-argument constructor skips initialize, so it leaves instance, app and contacts as
     * they were.
     */
    public IcqClient() {
    }

    public final Object query(int id, Object arg) {
        return null;
    }

    /**
     * Same name used for plgKillPlugin in exitApp and for the #IcqClient history entries.
     */
    public final String getName() {
        return "IcqClient";
    }

    /**
     * Created by run for each worker; keep-alive sends and the acknowledgements in handlePacket go
     * through it.
     */
    public PacketConnection connection;
    /**
     * Tasks waiting to execute, guarded by the client's lock; run takes them from the front.
     */
    private Vector actions = new Vector();
    public String uin = "";
    private String password = "";
    private String server;
    private String port;
    /**
     * 0 disconnected, 1 connected after markConnected; resendLogin and the keep-alive act only at
     * 1.
     */
    private int connectionState = 0;
    /**
     * The thread whose run loop is current; replacing or clearing it ends any older loop at its
     * next check.
     */
    public volatile Thread worker = null;

    public static IcqClient instance;

    /**
     * Notified by disconnect and enqueueTask; run holds it while sleeping between idle passes.
     */
    public static Object waitLock = new Object();
    private TimerTask keepAliveTask;

    /**
     * Tasks already executed and still offered incoming packets, until isDone or isTimedOut
     * removes them.
     */
    private Vector activeActions;

    /**
     * 16-byte capability entries compared with TLV 13 entries in handlePacket, matched byte for
     * byte as given.
     */
    public static final byte[] serverRelayCapability = new byte[] {9, 70, 19, 73, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0};
    public static final byte[] utf8Capability = new byte[] {9, 70, 19, 78, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0};
    public static final byte[] utf8CapabilityGuid = new byte[] {123, 48, 57, 52, 54, 49, 51, 52, 69, 45, 52, 67, 55, 70, 45, 49, 49, 68, 49, 45, 56, 50, 50,
            50, 45, 52, 52, 52, 53, 53, 51, 53, 52, 48, 48, 48, 48, 125};

    /**
     * Worker loop: sets up a PacketConnection and a keep-alive timer, then repeatedly starts at
     * most one queued task, drains received packets through the active tasks and handlePacket, and
     * removes finished tasks, until running is cleared or another thread becomes the worker.
     */
    public final void run() {
        SessionTask task = null;
        Thread.currentThread();
        connection = new PacketConnection(this);
        // Local copies let this worker close its own connection and cancel its own timer at the
        // end, even if a newer worker has replaced the fields.
        PacketConnection ownConnection = connection;
        activeActions = new Vector();
        keepAliveTask = new TimerTask() {
            public final void run() {
                if (IcqClient.instance != null && IcqClient.instance.isConnected() && IcqClient.instance.running) {
                    try {
                        IcqClient.instance.connection.send(IcqClient.this.newKeepAlivePacket());
                        return;
                    } catch (Exception e1) {
                        try {
                            IcqClient.handleError(5);
                            return;
                        } catch (Exception e2) {
                            return;
                        }
                    }
                }
            }
        };
        TimerTask ownKeepAlive = keepAliveTask;
        // First keep-alive after 120 seconds and then every 120 seconds; the task sends only while
        // connected and running, and a send failure goes to handleError(5).
        app.getTimerRef().schedule(keepAliveTask, 120000L, 120000L);

        try {
            while (running && worker == Thread.currentThread()) {
                synchronized (this) {
                    try {
                        if (worker != Thread.currentThread()) {
                            break;
                        }
                        if (actions.size() > 0) {
                            // Login-type tasks run alone: nothing starts while the only active
                            // task is a login task, and a login task at the head waits until no
                            // task is active. A head task that is not ready also waits; a task
                            // leaves the queue only when it is taken.
                            if (activeActions.size() == 1 && ((SessionTask) activeActions.elementAt(0)).isLoginType()) {
                                task = null;
                            } else {
                                task = (SessionTask) actions.elementAt(0);
                                if (activeActions.size() > 0 && task.isLoginType() || !task.isReady()) {
                                    task = null;
                                } else {
                                    actions.removeElementAt(0);
                                }
                            }
                        } else {
                            task = null;
                        }
                    } catch (Exception e1) {
                        try {
                            handleError(6);
                        } catch (Exception e2) {
                        }
                    }
                }

                // With no task and no received packets the loop sleeps 250 ms before checking
                // again.
                if (task == null && connection.pendingCount() == 0) {
                    try {
                        synchronized (waitLock) {
                            Thread.sleep(250L);
                        }
                    } catch (InterruptedException ie) {
                    } catch (Exception e1) {
                    }
                } else if (task != null) {
                    try {
                        // The task becomes active only after execute returns; if execute throws it
                        // is not tracked and handleError(7) runs.
                        task.execute();
                        activeActions.addElement(task);
                    } catch (Exception e1) {
                        handleError(7);
                    }
                }

                while (connection.pendingCount() > 0) {
                    IcqPacket packet = null;

                    try {
                        if (connection.pendingCount() > 0) {
                            packet = connection.poll();
                        }
                    } catch (Exception e1) {
                        handleError(8);
                    }

                    boolean handled = false;

                    // Each packet goes to the first active task whose handle returns true; if none
                    // does, handlePacket processes it.
                    for (int index = 0; index < activeActions.size(); ++index) {
                        try {
                            if (((SessionTask) activeActions.elementAt(index)).handle(packet)) {
                                handled = true;
                                break;
                            }
                        } catch (Exception e1) {
                            handleError(9);
                        }
                    }

                    if (!handled) {
                        try {
                            handlePacket(packet);
                        } catch (Exception e1) {
                            handleError(10);
                        }
                    }
                }

                try {
                    for (int index = 0; index < activeActions.size(); ++index) {
                        boolean finished = false;
                        if (((SessionTask) activeActions.elementAt(index)).isDone()) {
                            finished = true;
                        }

                        // A timed-out task is removed and reported through handleError(11).
                        if (((SessionTask) activeActions.elementAt(index)).isTimedOut()) {
                            finished = true;
                            handleError(11);
                        }

                        if (finished) {
                            // index-- keeps the loop on the element that shifted into the removed
                            // slot.
                            activeActions.removeElementAt(index--);
                        }
                    }
                } catch (Exception e1) {
                    handleError(12);
                }
            }
        } catch (Exception e) {
            // An exception escaping the loop ends it after handleError(13), then falls through to
            // the cleanup below.
            new StringBuffer().append("$^^").append(e).toString();
            new StringBuffer().append("$act=").append(activeActions).toString();
            new StringBuffer().append("$con=").append(connection).toString();

            try {
                handleError(13);
            } catch (Exception e2) {
            }
        }

        // Runs when the loop ends or an exception escapes it, closing this worker's own connection
        // and cancelling its keep-alive.
        ownConnection.shutdown();
        ownKeepAlive.cancel();
    }
}
