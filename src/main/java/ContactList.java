import java.util.Vector;

/**
 * The roster of the logged-in account (contacts and groups from the server-side list), the
 * contacts' presence, and two change counters the client's tick compares to redraw the list.
 */
public final class ContactList {

    private IcqClient client;
    private Vector contacts = new Vector();
    private Vector groups = new Vector();
    /** Time stamp and item count of the server-side list; -1 until one was received. */
    public long listTimestamp = -1L;
    public int itemCount = -1;
    /** Bumped together on every change. */
    public long sequenceNo = 0L;
    public long stamp = 0L;
    /** Set when a complete list arrived and not yet shown; cleared by {@link #reload()}. */
    private boolean loaded = false;
    /** Set while the packets of one list are arriving (SNAC flag 1: more follow). */
    private boolean partial = false;

    public ContactList(IcqClient client) {
        this.client = client;
    }

    private void changed() {
        sequenceNo++;
        stamp = Math.max(System.currentTimeMillis(), stamp + 1);
    }

    public synchronized int size() {
        return contacts.size();
    }

    /** Takes one roster packet: its contacts and groups replace the previous list. */
    public synchronized void applyServerList(int flags, long timestamp, int count, Object[] items) {
        if (!partial) {
            Vector old = contacts;
            contacts = new Vector();
            groups = new Vector();
            for (int i = 0; i < items.length; i++) {
                if (items[i] instanceof Contact) {
                    Contact c = (Contact) items[i];
                    for (int k = 0; k < old.size(); k++) {
                        if (((Contact) old.elementAt(k)).getKey().equals(c.getKey())) {
                            c.pending = ((Contact) old.elementAt(k)).pending;
                        }
                    }
                }
            }
            itemCount = 0;
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof Contact) {
                contacts.addElement(items[i]);
            } else {
                groups.addElement(items[i]);
            }
        }
        itemCount += count;
        listTimestamp = timestamp;
        partial = flags == 1;
        if (!partial) {
            loaded = true;
        }
        changed();
    }

    public synchronized Contact getContact(String key) {
        if (key == null) {
            return null;
        }
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            if (c.getKey().equals(key)) {
                return c;
            }
        }
        return null;
    }

    public synchronized Contact[] getContactArray() {
        Contact[] result = new Contact[contacts.size()];
        contacts.copyInto(result);
        return result;
    }

    public synchronized Group[] getGroups() {
        Group[] result = new Group[groups.size()];
        groups.copyInto(result);
        return result;
    }

    public synchronized void addGroup(Group group) {
        groups.addElement(group);
        changed();
    }

    /** Adds the contact, or puts it in place of the one with its key. */
    public synchronized void storeContact(Contact contact) {
        Contact old = getContact(contact.getKey());
        if (old != null) {
            contacts.setElementAt(contact, contacts.indexOf(old));
        } else {
            contacts.addElement(contact);
        }
        changed();
    }

    public synchronized void removeContact(Contact contact) {
        contacts.removeElement(contact);
        changed();
    }

    /** Online status of a contact (3/0x0B); the "online" sound plays when it was offline. */
    public synchronized void setContactPresence(String key, long status, int capabilities) {
        Contact c = getContact(key);
        if (c == null) {
            return;
        }
        boolean wasOffline = c.statusCode == -1L;
        c.statusCode = status;
        c.flagBits = capabilities;
        if (wasOffline) {
            client.playSound(2);
        }
        changed();
    }

    public synchronized void setContactStatus(String key, long status) {
        Contact c = getContact(key);
        if (c == null) {
            return;
        }
        c.statusCode = status;
        changed();
    }

    /** Files the message in its contact's log; a received one plays the message sound. */
    public synchronized void addMessage(Message msg) {
        Contact c = msg.contact != null ? msg.contact : getContact(msg.getSender());
        if (c == null) {
            c = new Contact(0, 0, msg.getSender(), msg.getSender(), false, false);
            contacts.addElement(c);
        }
        c.addMessage(msg);
        if (!msg.getSender().equals(msg.getRecipient())) {
            client.playSound(1);
        }
        changed();
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    public synchronized void reload() {
        loaded = false;
    }
}
