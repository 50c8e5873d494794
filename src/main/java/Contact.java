import java.util.Hashtable;
import java.util.Vector;

/**
 * A single contact entry: group, key and nick, a few boolean flags and the
 * last-known status.
 */
public final class Contact {

    /** Group number. */
    public int group;
    private String key;
    /** Display name. */
    private String nick;
    /** Flag id 6. */
    private boolean awaitingAuth;
    /** Flag id 8. */
    private boolean flag8;
    /** Flag id 5. */
    private boolean onServerList;
    /** Last-known status; -1 until set. */
    public long statusCode;
    /** Bitmask tested by {@link #hasFlag(int)}. */
    public int flagBits;
    /** Set when a message whose two sides differ is added; cleared by {@link #clearPending()}. */
    public boolean pending = false;

    public Contact() {
    }

    /** Returns a copy of the key. */
    public final String getKey() {
        return new String(this.key);
    }

    /** Returns a copy of the display name. */
    public final String getNick() {
        return new String(this.nick);
    }

    /**
     * Builds a new contact entry with flag 8 and the flag bits cleared and the
     * status set to {@code -1} until the server tells us otherwise.
     */
    public Contact(int itemId, int group, String key, String nick, boolean awaitingAuth, boolean onServerList) {
        if (itemId == -1) {
            ByteUtils.checkState();
        }
        this.group = group;
        this.key = new String(key);
        this.nick = new String(nick);
        this.awaitingAuth = awaitingAuth;
        this.flag8 = false;
        this.onServerList = onServerList;
        this.statusCode = -1L;
        this.flagBits = 0;
    }

    /** Returns the requested boolean flag. Unknown ids return {@code false}. */
    public final boolean getFlag(int id) {
        switch (id) {
            case 5:
                return this.onServerList;
            case 6:
                return this.awaitingAuth;
            case 8:
                return this.flag8;
            default:
                return false;
        }
    }

    /** Sets the requested boolean flag. Unknown ids are ignored. */
    public final void setFlag(int id, boolean value) {
        switch (id) {
            case 5:
                this.onServerList = value;
                return;
            case 6:
                this.awaitingAuth = value;
                return;
            case 8:
                this.flag8 = value;
                return;
        }
    }

    /** Builds a debug line with the current nick and status; the result is discarded. */
    public final void logChange() {
        new StringBuffer().append("::++ contactChangedname=").
        append(this.getNick()).append(" stat=").
        append(statusName(this.statusCode)).toString();
    }

    /**
     * Returns the table index for one of the raw status values, or
     * {@code -1} if the value is not a known status.
     */
    private static int indexOfStatus(long stat) {
        for (int i = 0; i < AppConstants.statusFlags.length; ++i) {
            if (AppConstants.statusFlags[i] == stat) {
                return i;
            }
        }
        return -1;
    }

    /** Map a server-side status value to one of the compact codes used internally. */
    public static int statusToCode(long status) {

        if (status == 1L) {
            return 0;
        }
        if (status == 32L
                || status == 0L
                || status == 256L) {
            return 1;
        }
        if (status == 2L
                || status == 4L
                || status == 16L) {
            return 2;
        }
        if (status == -1L) {
            return 3;
        }
        return -1;
    }

    /** Returns the status name key for the given value, or null. */
    public final String statusName(long stat) {
        final int index = indexOfStatus(stat);
        if (index == -1) {
            return null;
        }
        return AppConstants.statusNames[index];
    }

    /** Append a message to this contact's message list, preserving order. */
    public final synchronized void addMessage(Message msg) {

        Hashtable conMap = IcqClient.getHistory();
        Vector msgList = (Vector) conMap.get(this.key);
        if (msgList == null) {

            msgList = new Vector();
            msgList.addElement(msg);
            conMap.put(this.key, msgList);

        } else {
            msgList.addElement(msg);
        }
        if (!msg.getSender().equals(msg.getRecipient())) {
            this.pending = true;
        }
    }

    /** Returns true when any of {@code mask}'s bits are set in this contact's bit set. */
    public final boolean hasFlag(int mask) {
        return (mask & this.flagBits) != 0;
    }

    /** Reset this contact's pending-message flag. */
    public final void clearPending() {
        this.pending = false;
    }

    /** {@code true} if the contact has no messages in its list. */
    public final boolean hasNoMessages() {
        Hashtable conMap = IcqClient.getHistory();
        Vector msgList = (Vector) conMap.get(this.key);
        if (msgList == null || msgList.size() == 0) {
            return true;
        }
        return false;
    }
}
