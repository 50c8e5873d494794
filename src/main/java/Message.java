import java.util.Date;

/**
 * One chat message. {@code sender} is the uin that wrote it, {@code owner} the own uin whose log
 * holds it, so a message the user sent has sender equal to owner (the chat log's own side) and a
 * received one does not (it marks the contact as having new messages).
 */
public final class Message {

    /** 1: to be sent as a request, 2: to be sent as a reply; 0: received. */
    public int kind;
    /** ICQ message type: 1 plain, 4 URL. */
    public int messageType;
    public String text;
    /** The URL of a URL message. */
    public String detail;
    /** The contact an outgoing message goes to. */
    public Contact contact;
    private String sender;
    private String owner;
    private Date time;

    private Message(int kind, int messageType, String sender, String owner, Date time, String text, String detail) {
        this.kind = kind;
        this.messageType = messageType;
        this.sender = sender;
        this.owner = owner;
        this.time = time;
        this.text = text;
        this.detail = detail;
    }

    /** A received plain message; {@code offline} tells it came from the server's offline store. */
    public static Message create(String sender, String owner, Date time, String text, boolean offline) {
        return new Message(0, 1, sender, owner, time, text, null);
    }

    public static Message createUrl(String sender, String owner, Date time, String description, String url) {
        return new Message(0, 4, sender, owner, time, description, url);
    }

    /** A plain message the user writes to {@code contact}. */
    public static Message createOutgoing(String owner, Contact contact, int kind, Date time, String text) {
        Message msg = new Message(kind, 1, owner, owner, time, text, null);
        msg.contact = contact;
        return msg;
    }

    public String getSender() {
        return sender;
    }

    /** The own uin whose log holds the message. */
    public String getRecipient() {
        return owner;
    }

    public Date getTime() {
        return time;
    }
}
