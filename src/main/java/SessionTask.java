/*
 * Holds one queued unit of client work. Its integer action type selects what execute sends, how
 * handle consumes incoming packets, and how isReady, isDone and isTimedOut judge the task. Type 1
 * runs a multi-step login handshake driven by server replies, type 4 gathers a user's details into
 * 24 string slots, and type 6 sends one outgoing message or reply; types 5, 9 and 160 send a
 * request and then track the server's answer. The caller checks isReady, calls execute, feeds each
 * incoming packet to handle, and polls isDone and isTimedOut. Progress for each task lives in the
 * state field and a set of flags, while the connection, contact list and error reporting belong to
 * IcqClient.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public final class SessionTask {

    /**
     * Shared packet factory used by every task to build outgoing packets. It must be set through
     * setClient before any execute or handle call.
     */
    public static IcqClient client;
    /**
     * Selects the branch taken in every switch of this class. Values 1 to 9 and 160 are handled;
     * any other value is never ready, never done and does nothing.
     */
    public int actionType;

    // Login/handshake payloads (raw bytes)
    public final byte[] loginPayload = {
             0, 1, 0, 3, 0, 19, 0, 2, 0, 2, 0, 1, 0, 3, 0, 1,
             0, 21, 0, 1, 0, 4, 0, 1, 0, 6, 0, 1, 0, 9, 0, 1,
             0, 10, 0, 1, 0, 11, 0,  1
    };

    /**
     * Sent with SNAC family 1 subtype 8 in login step 6, right after the server's family 1 subtype
     * 7 reply.
     */
    public final byte[] ackPayload = {
             0, 1, 0, 2, 0, 3, 0, 4, 0, 5
    };

    /**
     * Sent unchanged with family 2 subtype 4 in the same login step 6 burst.
     */
    public final byte[] versionPayload = {
             0, 5, 0, 48, 9, 70, 19, 73, 76, 127, 17, -47, -126, 34, 68, 69,
             83, 84, 0, 0, 9, 70, 19, 68, 76, 127, 17, -47, -126, 34, 68, 69,
             83, 84, 0, 0, 9, 70, 19, 78, 76, 127, 17, -47, -126, 34, 68, 69,
             83, 84, 0, 0
    };

    /**
     * Sent with family 4 subtype 2 once all five replies of login step 7 have arrived.
     */
    public final byte[] emptyBlock = {
             0, 0, 0, 0, 0, 3, 31, 64, 3, -25, 3, -25, 0, 0, 0, 0
    };

    /**
     * Shared and mutable: sendClientTime overwrites bytes 4 to 7, and the login task writes a zero
     * int at offset 4 before sending it with family 1 subtype 30. Every later send of this array
     * carries whatever was written last.
     */
    public final byte[] statusBuffer = {
             0, 6, 0, 4, 0, 0, 0, 0, 0, 8, 0, 2, 0, 0, 0, 12, 0, 37, -64, -88,
             0, 1, 0, 0, -85, -51, 1, 0, 8, 0, 0, 0, 0, 0, 0, 0, 80, 0, 0, 0,
             3, -1, -1, -1, -2, 0, 1, 0, 0, -1, -1, -1, -2, 0, 0
    };

    /**
     * Sent with family 1 subtype 2 in the closing burst of login step 8, just before the meta
     * request of type 60.
     */
    public final byte[] clientReadyPayload = {
             0, 1, 0, 3, 1, 16, 4, 123, 0, 19, 0, 2, 1, 16, 4, 123,
             0, 2, 0, 1, 1, 1, 4, 123, 0, 3, 0, 1, 1, 16, 4, 123,
             0, 21, 0, 1, 1, 16, 4, 123, 0, 4, 0, 1, 1, 16, 4, 123,
             0, 6, 0, 1, 1, 16, 4, 123, 0, 9, 0, 1, 1, 16, 4, 123,
             0, 10, 0, 1, 1, 16, 4, 123, 0, 11, 0, 1, 1, 16, 4, 123
    };

    private String userName;
    private String password;
    private String host;
    private String port;
    /**
     * Silence limit in milliseconds for types 1, 4, 5 and 9. With the default, a task whose last
     * activity was at time t times out once the clock passes t + 30000.
     */
    public int timeoutMillis = 30_000;
    /**
     * Refreshed by a successful connect and by every packet handled by types 1, 5 and 9; those
     * types measure their timeouts from it.
     */
    private Date lastActivity = new Date();
    /**
     * Set only by sendUserId, and the field starts null. isTimedOut for type 4 therefore needs
     * execute to have run first.
     */
    private Date lastPollTime;
    /**
     * Step counter whose meaning depends on the action type. -1 marks failure or timeout, login
     * runs from 1 to 10, the type 5 task finishes at 6 and the type 9 task at 3 or 4.
     */
    private int state;
    /**
     * True while advanceStep runs, so isTimedOut does not declare a login timed out while a packet
     * is being handled.
     */
    private boolean busy;

    /**
     * Payload taken from the first server's successful reply in login step 2 and replayed to the
     * second server in step 3.
     */
    private byte[] sessionKey;
    /**
     * Login step 5 needs both of these replies, in either order. The flags keep earlier arrivals
     * across handle calls.
     */
    private boolean receivedFirstReply;
    private boolean receivedSecondReply;
    /**
     * Login step 7 needs all five of these set, one per reply kind, and the replies may arrive in
     * any order.
     */
    private boolean gotReady;
    private boolean gotSync;
    private boolean gotConfig;
    private boolean gotNotify;
    private boolean gotSettings;
    /**
     * Set in login step 8 by a family 19 subtype 15 reply, or by a subtype 6 list chunk whose
     * flags are not 1. Once it is true, the task sends its closing burst.
     */
    private boolean dataDone;

    /**
     * Slots 0 to 23 collected by a type 4 task. Slot 0 holds the requested id and parseFieldReply
     * fills the rest; the task counts as done only when no slot is null.
     */
    private String[] fields = new String[24];

    /**
     * Cursor over a reply body used by readString, readShort and readByte. setInput must come
     * before those reads, and clearInput resets it to null and -1.
     */
    private byte[] inputData;
    private int inputPos;

    /**
     * Group added to the contact list by a type 9 task in its second step, when no contact is
     * selected and mode is not 2.
     */
    private Group fallbackEntry;
    private Contact selectedEntry;
    /**
     * Chooses what a type 9 task sends. Modes 1 and 2 send the contact data first when a contact
     * is selected; modes 3 and 4 then use family 19 subtype 9, mode 1 uses subtype 8, and any
     * other mode, including 2, uses subtype 10. Mode 2 also removes the contact after a successful
     * second reply.
     */
    private int mode;

    /**
     * Set by a type 160 task when a family 2 subtype 1 packet arrives. This is the only condition
     * for that task to be done.
     */
    public boolean serverAcked;

    /**
     * createFromMessage sets at most one of these: kind 1 fills the request and kind 2 fills the
     * reply.
     */
    private Message pendingRequest;
    private Message pendingReply;
    /**
     * Sequence word written into the extended message format. Each task starts at 0xffff and
     * sendPending decrements it before the first write, so a task's first extended message carries
     * 0xfffe.
     */
    private int sequence = 0xffff;
    /**
     * Converted to a word and written into statusBuffer by sendClientTime.
     */
    private long clientTime;

    /**
     * Input for sendStatus. When a contact is selected in mode 1 or 2, these bytes are sent after
     * a one-byte length, so the field must be set before execute in that case.
     */
    public byte[] clientData;

    /**
     * The factory is static, so one value serves every task and must be in place before the first
     * execute or handle.
     */
    public static void setClient(IcqClient c) { client = c; }

    /**
     * Only code in this class can build a task; the static factories fill in the fields each of
     * their types reads.
     */
    private SessionTask(int type) { actionType = type; }

    /**
     * Type 1 runs only while the client is disconnected, and types 2 to 9 only while it is
     * connected. Type 160 uses the negation of isDisconnected rather than isConnected.
     */
    public boolean isReady() {
        switch (actionType) {
            case 1:   return IcqClient.instance.isDisconnected();
            case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                      return IcqClient.instance.isConnected();
            case 160: return !IcqClient.instance.isDisconnected();
            default:  return false;
        }
    }

    /**
     * Only types 1 (connect) and 2 (disconnect) return true.
     */
    public boolean isLoginType() {
        switch (actionType) {
            case 1: case 2: return true;
            default: return false;
        }
    }

    /**
     * Synchronized with handle, so state and the field slots are not read halfway through a
     * packet. Types 3, 6, 7 and 8 are done as soon as they are asked, because they send once and
     * wait for nothing. The other types depend on state, the slots array or serverAcked.
     */
    public synchronized boolean isDone() {
        int i;
        switch (actionType) {
            case 1: return state == 10;
            case 2: return state == 1;
            case 3: return true;
            case 4:
                // For example, after the 200, 210, 220 and 230 records have arrived, slot 23 is
                // still null, so the task stays open until the 240 record fills it.
                for (i = 0; i < 24; i++) {
                    if (fields[i] == null) return false;
                }
                return true;
            case 5: return state == 6;
            case 6: return true;
            case 7: return true;
            case 8: return true;
            case 9: return state == 3 || state == 4;
            case 160: return serverAcked;
            default: return false;
        }
    }

    /**
     * Reports whether the task gave up. Types 1, 5 and 9 also latch state to -1 when their silence
     * limit passes, so later calls keep returning true even if packets arrive again.
     */
    public boolean isTimedOut() {
        switch (actionType) {
            case 1:
                // A login already at state -1 is not touched again, and busy keeps this check from
                // firing while a packet is being handled. Error code 39 is the same one a failed
                // connect reports.
                if (state != -1 && !busy
                        && lastActivity.getTime() + timeoutMillis
                           < System.currentTimeMillis()) {
                    IcqClient.errorCode = 39;
                    state = -1;
                }
                return state == -1;
            case 2: case 3: return false;
            case 4:
                // Unlike the other types, this check does not latch. It is true whenever more than
                // timeoutMillis have passed since sendUserId, however many slots are already
                // filled.
                if (lastPollTime.getTime() + timeoutMillis
                    < System.currentTimeMillis())
                    return true;
                return false;
            case 5:
                if (state != -1 && lastActivity.getTime() + timeoutMillis
                    < System.currentTimeMillis())
                    state = -1;
                return state == -1;
            case 6: case 7: case 8: return false;
            case 9:
                if (state != -1 && lastActivity.getTime() + timeoutMillis
                    < System.currentTimeMillis())
                    state = -1;
                return state == -1;
            case 160: return false;
            default: return false;
        }
    }

    /**
     * Positions the cursor. Every caller passes 3, which skips the record selector word and one
     * further byte.
     */
    private void setInput(byte[] input, int field) {
        inputData = input;
        inputPos = field;
    }

    private void clearInput() {
        inputData = null;
        inputPos = -1;
    }

    // Reads a length-prefixed string from the current input buffer
    private String readString() {
        // Example: with inputPos 3 and a length word of 5, the cursor moves to 10 and the string
        // is decoded from offsets 5 to 9. A zero length returns an empty string without decoding.
        int len = ByteUtils.readUShortAt(inputData, inputPos, false);
        inputPos += 2 + len;
        if (len == 0) {
            return new String();
        } else {
            return ByteUtils.decodeString(inputData, inputPos - len, len);
        }
    }

    /**
     * Advances first and then reads the two bytes it skipped, so the cursor always ends just past
     * the value.
     */
    private int readShort() {
        inputPos += 2;
        return ByteUtils.readUShortAt(inputData, inputPos - 2, false);
    }

    /**
     * Java sign-extends the byte, so stored values from 128 to 255 come back as negative ints.
     */
    private int readByte() {
        return inputData[inputPos++];
    }

    public String getField(int idx) { return fields[idx]; }

    /**
     * Opens the first connection of a login task. An empty user name or password reports error 38,
     * and a failed connect reports 39; each returns early only when checkError answers true. On
     * the normal path state becomes 1, so advanceStep waits for the server's first packet, and
     * lastActivity restarts the timeout clock.
     */
    private void connect() throws Exception {
        if (userName.length() == 0 || password.length() == 0) {
            state = -1;
            if (IcqClient.checkError(38, "")) {
                return;
            }
        }
        try {
            // The address string joins host and port with a colon.
            IcqClient.instance.connection.connect(host + ":" + port);
        } catch (Exception e) {
            state = -1;
            if (IcqClient.checkError(39, "")) {
                return;
            }
        }
        state = 1;
        lastActivity = new Date();
    }

    /**
     * Logout task. isDone for type 2 turns true once state is 1, which is set right after the
     * disconnect returns.
     */
    private void disconnect() throws Exception {
        IcqClient.instance.disconnect();
        state = 1;
    }

    /**
     * The body is one length byte followed by the encoded name, so a 3-byte name gives 4 bytes. It
     * goes out as family 19 subtype 22 with request id 3.
     */
    private void sendUsername() throws Exception {
        byte[] nameBytes = ByteUtils.encodeString(userName);
        byte[] data;
        ByteUtils.putByte(data = new byte[1 + nameBytes.length], 0, nameBytes.length);
        System.arraycopy(nameBytes, 0, data, 1, nameBytes.length);
        IcqPacket pkt = client.newSnacPacket(19, 22, 3L, new byte[0], data);
        IcqClient.instance.connection.send(pkt);
    }

    /**
     * Builds a 6-byte body: the word 1202 at offset 0 and the requested id as a dword at offset 2,
     * sent as a meta request from the client's own uin. fields[0] must parse as a long, or
     * Long.parseLong throws before anything is sent. lastPollTime is set only after the send, so
     * the type 4 timeout starts from that moment.
     */
    private void sendUserId() throws Exception {
        byte[] payload;
        ByteUtils.putWord(payload = new byte[6], 0, 1202, false);
        long userId = Long.parseLong(fields[0]);
        ByteUtils.putDword(payload, 2, userId, false);
        IcqPacket pkt = client.newMetaRequestPacket(0L, client.uin, 2000, new byte[0], payload);
        IcqClient.instance.connection.send(pkt);
        lastPollTime = new Date();
    }

    /**
     * Builds a settings body in two passes: the first counts its length and the second fills it,
     * so both passes must agree on block sizes. The layout is a 2-byte header, an optional 8-byte
     * numeric block for entry 0, a tagged string block for each non-empty entry 1 to 6, an
     * optional 5-byte block when entry 7 is not "0", and a 5-byte block for entry 8 that is always
     * present. With the values in this array, only the header and the last block are written, so
     * totalLen is 7 and the last byte is 0.
     */
    private void sendSettings() throws Exception {
        String[] settings = { "", "", "", "", "", "", "", "0", "0" };
        int totalLen = 2;
        int ptr = 0;

        if (settings[0].length() != 0) {
            totalLen += 8;
        }

        for (int i = 1; i < 7; i++) {
            if (settings[i].length() != 0) {
                // Each string block is a 2-byte tag, a word holding length plus 3, a word holding
                // length plus 1, the text and a terminating zero. A 4-character entry takes 2 + 2
                // + 2 + 4 + 1 = 11 bytes, which matches 6 + 4 + 1.
                totalLen += 6 + settings[i].length() + 1;
            }
        }

        if (!settings[7].equals("0")) {
            totalLen += 5;
        }

        // The block for entry 8 is always counted: a 2-byte tag, a length word of 1 and one value
        // byte.
        totalLen += 5;
        byte[] data;
        ByteUtils.putShort(data = new byte[totalLen], 0, 24325);
        // The header short fills offsets 0 and 1, so writing continues from offset 2.
        ptr += 2;

        if (settings[0].length() != 0) {
            ByteUtils.putShort(data, ptr, 13825);
            ptr += 2;
            ByteUtils.putWord(data, ptr, 4, false);
            ptr += 2;
            ByteUtils.putDword(data, ptr, (long) Integer.parseInt(settings[0]), false);
            ptr += 4;
        }

        for (int i = 1; i < 7; i++) {
            if (settings[i].length() != 0) {
                // The tag comes from the slot index, so the order of entries in the settings array
                // fixes which tag each value gets.
                switch (i) {
                    case 1:  ByteUtils.putShort(data, ptr, 21505); break;
                    case 2:  ByteUtils.putShort(data, ptr, 16385); break;
                    case 3:  ByteUtils.putShort(data, ptr, 18945); break;
                    case 4:  ByteUtils.putShort(data, ptr, 24065); break;
                    case 5:  ByteUtils.putShort(data, ptr, 36865); break;
                    case 6:  ByteUtils.putShort(data, ptr, 9730);  break;
                }
                ptr += 2;
                byte[] segment = ByteUtils.encodeString(settings[i]);
                ByteUtils.putWord(data, ptr, segment.length + 3, false);
                ptr += 2;
                ByteUtils.putWord(data, ptr, segment.length + 1, false);
                ptr += 2;
                System.arraycopy(segment, 0, data, ptr, segment.length);
                ptr += segment.length;

                ByteUtils.putByte(data, ptr, 0);
                ptr++;
            }
        }

        if (!settings[7].equals("0")) {
            ByteUtils.putShort(data, ptr, 31745);
            ptr += 2;
            ByteUtils.putWord(data, ptr, 1, false);
            ptr += 2;
            // An entry 7 value other than "0" becomes a value byte of 1 for "1" and 2 for anything
            // else.
            if (settings[7].equals("1")) {
                ByteUtils.putByte(data, ptr, 1);
            } else {
                ByteUtils.putByte(data, ptr, 2);
            }
            ptr++;
        }

        ByteUtils.putShort(data, ptr, 12290);
        ptr += 2;
        ByteUtils.putWord(data, ptr, 1, false);
        ptr += 2;
        // Entry 8 maps "1" to 1 and any other text to 0.
        if (settings[8].equals("1")) {
            ByteUtils.putByte(data, ptr, 1);
        } else {
            ByteUtils.putByte(data, ptr, 0);
        }

        IcqPacket pkt = client.newMetaRequestPacket(-1, 2L, 2, client.uin, 2000, new byte[0], data);
        IcqClient.instance.connection.send(pkt);

        // State 1 lets parseStateReply accept the answer, since that method reads replies only in
        // state 1 or 4.
        state = 1;
    }

    /**
     * Builds a reply body in this order: 8 zero bytes, the short 4, a length byte with the target
     * id, a tag 5 block, and a closing short 6 with a zero length. The tag 5 block holds the
     * sender id as a dword, the word 4, a length word and the text with a zero terminator.
     * Example: a 3-character target and a 5-character text give 11 + 3 + 4 + 4 + 2 + 2 + 5 + 1 + 4
     * = 36 bytes, ending with the short 6 at offset 32 and 0 at offset 34.
     */
    private void sendReply() throws Exception {
        String targetId = pendingReply.getRecipient();
        // Text and detail are joined with the character 0xFE. On the receiving side, login step 9
        // splits type 4 messages on the same character and takes the part before it as the author.
        String msg = pendingReply.text + '\u00FE' + pendingReply.detail;
        byte[] payload = new byte[11 + targetId.length() + 4 + 4 + 2 + 2
                                  + msg.length() + 1 + 4];
        int pos = 0;

        ByteUtils.putInt(payload, 0, 0L);
        ByteUtils.putInt(payload, 4, 0L);
        ByteUtils.putShort(payload, 8, 4);
        ByteUtils.putByte(payload, 10, targetId.length());
        System.arraycopy(ByteUtils.encodeString(targetId), 0, payload, 11, targetId.length());
        // pos now points just past the target id, for example 14 for a 3-character id.
        pos = 10 + 1 + targetId.length();
        ByteUtils.putShort(payload, pos, 5);
        ByteUtils.putShort(payload, pos + 2, 8 + msg.length() + 1);
        pos += 4;
        // The sender must be a decimal number, or Long.parseLong throws and nothing is sent.
        ByteUtils.putDword(payload, pos, Long.parseLong(pendingReply.getSender()), false);
        pos += 4;
        ByteUtils.putWord(payload, pos, 4, false);
        pos += 2;
        ByteUtils.putWord(payload, pos, msg.length() + 1, false);
        System.arraycopy(ByteUtils.encodeString(msg), 0, payload, pos + 2, msg.length());
        ByteUtils.putByte(payload, pos + 2 + msg.length(), 0);
        pos += 2 + msg.length() + 1;
        // The closing short 6 with a zero length fills the last 4 bytes that the array size
        // reserves.
        ByteUtils.putShort(payload, pos, 6);
        ByteUtils.putShort(payload, pos + 2, 0);

        IcqPacket pkt = client.newSnacPacket(4, 6, 0L, new byte[0], payload);
        client.connection.send(pkt);
    }

    /**
     * Sends pendingRequest, which must be non-null because its contact is read on the first line.
     * Outside the 1000 to 1004 range the short format is used; there, contact flag 2 switches the
     * text to wide bytes and grows one inner block from 5 to 6 bytes. In both formats the target
     * key follows 8 leading bytes, a channel short and a length byte, and sequence is decremented
     * after sending.
     */
    private void sendRequest() throws Exception {
        boolean useUnicode = pendingRequest.contact.hasFlag(2);
        // Message types 1000..1004 use the extended (channel 2) format
        boolean useAdvanced = pendingRequest != null
                && pendingRequest.messageType >= 1000
                && pendingRequest.messageType <= 1004;

        if (!useAdvanced) {
            byte[] toBytes = ByteUtils.encodeString(pendingRequest.contact.getKey());
            byte[] msgBytes;

            if (useUnicode) {
                msgBytes = ByteUtils.toWideBytes(pendingRequest.text);
            } else {
                msgBytes = ByteUtils.encodeString(pendingRequest.text);
            }

            // Example, with plain text, a 3-byte key and a 5-byte text: 11 + 3 + 4 + 5 + 4 + 4 + 5
            // + 4 = 40 bytes. The outer tag 2 length written at offset 16 is then 5 + 4 + 4 + 5 =
            // 18, covering everything up to the end of the text.
            byte[] payload = new byte[11 + toBytes.length + 4
                                      + (useUnicode ? 6 : 5) + 4 + 4
                                      + msgBytes.length + 4];
            int pos = 0;
            ByteUtils.putInt(payload, 0, 0L);
            ByteUtils.putInt(payload, 4, 0L);
            ByteUtils.putShort(payload, 8, 1);
            ByteUtils.putByte(payload, 10, toBytes.length);
            System.arraycopy(toBytes, 0, payload, 11, toBytes.length);
            pos = 10 + 1 + toBytes.length;
            ByteUtils.putShort(payload, pos, 2);
            // This length counts the inner block, the 4-byte text header, the 4-byte value before
            // the text, and the text itself.
            ByteUtils.putShort(payload, pos + 2, (useUnicode ? 6 : 5) + 4 + 4 + msgBytes.length);
            pos += 4;
            ByteUtils.putShort(payload, pos, 1281);
            if (useUnicode) {
                ByteUtils.putShort(payload, pos + 2, 2);
                ByteUtils.putShort(payload, pos + 4, 262);
                pos += 6;
            } else {
                ByteUtils.putShort(payload, pos + 2, 1);
                ByteUtils.putByte(payload, pos + 4, 1);
                pos += 5;
            }
            ByteUtils.putShort(payload, pos, 257);
            // The inner tag 257 length covers the 4-byte value written next plus the text.
            ByteUtils.putShort(payload, pos + 2, 4 + msgBytes.length);
            pos += 4;
            if (useUnicode) {
                ByteUtils.putInt(payload, pos, 131072L);
            } else {
                ByteUtils.putInt(payload, pos, 0L);
            }
            pos += 4;

            System.arraycopy(msgBytes, 0, payload, pos, msgBytes.length);
            pos += msgBytes.length;
            ByteUtils.putShort(payload, pos, 6);
            ByteUtils.putShort(payload, pos + 2, 0);

            IcqPacket advPkt = client.newSnacPacket(4, 6, 0L, new byte[0], payload);
            client.connection.send(advPkt);
        } else {
            byte[] toBytes = ByteUtils.encodeString(pendingRequest.contact.getKey());
            byte[] msgBytes = ByteUtils.encodeString(pendingRequest.text);
            // Fixed size of 163 plus key and text. The writes below fill exactly that: 11 bytes
            // plus the key up front, then 152 bytes of headers and trailers around the text.
            byte[] payload = new byte[163 + toBytes.length + msgBytes.length];
            // The same millisecond value fills the first 4 bytes and is written again inside the
            // tag 5 block.
            long now = System.currentTimeMillis();
            ByteUtils.putInt(payload, 0, now);
            ByteUtils.putInt(payload, 4, 0L);
            ByteUtils.putShort(payload, 8, 2);
            ByteUtils.putByte(payload, 10, toBytes.length);
            System.arraycopy(toBytes, 0, payload, 11, toBytes.length);
            int pos = 10 + 1 + toBytes.length;
            ByteUtils.putShort(payload, pos, 5);
            pos += 2;
            // The tag 5 length is 144 plus the text. It counts every byte from the next short to
            // the end of the payload, except the final 4-byte trailer.
            ByteUtils.putWord(payload, pos, 144 + msgBytes.length, true);
            pos += 2;
            ByteUtils.putShort(payload, pos, 0);
            pos += 2;
            ByteUtils.putInt(payload, pos, now);
            pos += 4;
            ByteUtils.putInt(payload, pos, 0L);
            pos += 4;
            System.arraycopy(IcqClient.serverRelayCapability, 0, payload, pos, 16);
            pos += 16;
            ByteUtils.putInt(payload, pos, 655362L);
            pos += 4;
            ByteUtils.putShort(payload, pos, 1);
            pos += 2;
            ByteUtils.putInt(payload, pos, 983040L);
            pos += 4;
            ByteUtils.putShort(payload, pos, 10001);
            pos += 2;
            // The inner tag 10001 length, 104 plus the text, likewise covers everything after it
            // up to the final 4 bytes.
            ByteUtils.putWord(payload, pos, 104 + msgBytes.length, true);
            pos += 2;
            ByteUtils.putShort(payload, pos, 6912);
            pos += 2;
            ByteUtils.putShort(payload, pos, 2048);
            pos += 2;
            ByteUtils.putInt(payload, pos, 0L);
            pos += 4;
            ByteUtils.putInt(payload, pos, 0L);
            pos += 4;
            ByteUtils.putInt(payload, pos, 0L);
            pos += 4;
            ByteUtils.putInt(payload, pos, 0L);
            pos += 4;
            ByteUtils.putShort(payload, pos, 0);
            pos += 2;
            ByteUtils.putByte(payload, pos, 3);
            pos++;
            ByteUtils.putInt(payload, pos, 0L);
            pos += 4;
            // The sequence word is written twice, around the word 14, both times with this task's
            // current value.
            ByteUtils.putWord(payload, pos, sequence, false);
            pos += 2;
            ByteUtils.putWord(payload, pos, 14, false);
            pos += 2;
            ByteUtils.putWord(payload, pos, sequence, false);
            pos += 2;
            ByteUtils.putInt(payload, pos, 0L);
            pos += 4;
            ByteUtils.putInt(payload, pos, 0L);
            pos += 4;
            ByteUtils.putInt(payload, pos, 0L);
            pos += 4;
            ByteUtils.putWord(payload, pos, pendingRequest.messageType, false);
            pos += 2;
            ByteUtils.putWord(payload, pos, ByteUtils.toWord(0L), false);
            pos += 2;
            ByteUtils.putWord(payload, pos, 1, false);
            pos += 2;
            // The text length includes the zero terminator written right after the text.
            ByteUtils.putWord(payload, pos, msgBytes.length + 1, false);
            pos += 2;
            System.arraycopy(msgBytes, 0, payload, pos, msgBytes.length);
            pos += msgBytes.length;
            ByteUtils.putByte(payload, pos, 0);
            pos++;
            ByteUtils.putInt(payload, pos, 0L);
            pos += 4;
            ByteUtils.putInt(payload, pos, 16777215L);
            pos += 4;
            ByteUtils.putInt(payload, pos, 637534208L);
            pos += 4;
            // Copies 38 bytes from the shared array, so that array must hold at least 38 bytes.
            System.arraycopy(IcqClient.utf8CapabilityGuid, 0, payload, pos, 38);
            pos += 38;
            ByteUtils.putWord(payload, pos, 3, true);
            pos += 2;
            ByteUtils.putShort(payload, pos, 0);

            IcqPacket advPkt = client.newSnacPacket(4, 6, 0L, new byte[0], payload);
            client.connection.send(advPkt);
        }

        // Decrements after either format, on top of the decrement in sendPending, so each request
        // execute moves sequence by two.
        sequence--;
    }

    /**
     * A reply takes priority over a request. At least one must be set, because the request path
     * reads pendingRequest directly.
     */
    private void sendPending() throws Exception {
        sequence--;
        if (pendingReply != null) {
            sendReply();
            return;
        }
        sendRequest();
    }

    /**
     * Writes zero into bytes 4 and 5 and the word form of clientTime into bytes 6 and 7 of the
     * shared statusBuffer, then sends the whole array as family 1 subtype 30. The change stays in
     * the array for later senders.
     */
    private void sendClientTime() throws Exception {
        int timeVal = ByteUtils.toWord(clientTime);
        ByteUtils.putShort(statusBuffer, 4, 0);
        ByteUtils.putShort(statusBuffer, 6, timeVal);
        IcqPacket pkt = client.newSnacPacket(1, 30, 0L, new byte[0], statusBuffer);
        IcqClient.instance.connection.send(pkt);
    }

    /**
     * Sends up to three packets in order. The first is the optional contact data (family 3,
     * subtype 5 for mode 2 and subtype 4 for mode 1), then a family 19 subtype 17 request, then a
     * family 19 request whose subtype depends on mode. Setting state 1 afterwards lets
     * handleAuthReply accept the first family 19 subtype 14 answer.
     */
    private void sendStatus() throws Exception {
        IcqPacket pkt;

        if (selectedEntry != null && (mode == 1 || mode == 2)) {
            byte[]  payload = new byte[1 + clientData.length];
            ByteUtils.putByte(payload, 0, clientData.length);
            System.arraycopy(clientData, 0, payload, 1, clientData.length);

            if (mode == 2) {
                pkt = client.newSnacPacket(3, 5, 5L, new byte[0], payload);
            } else {
                pkt = client.newSnacPacket(3, 4, 4L, new byte[0], payload);
            }
            IcqClient.instance.connection.send(pkt);
        }

        pkt = client.newSnacPacket(19, 17, 17L, new byte[0], new byte[0]);
        IcqClient.instance.connection.send(pkt);

        if (mode == 3 || mode == 4) {
            pkt = client.newSnacPacket(19, 9, ByteUtils.nextRequestId(), new byte[0], new byte[0]);
        } else if (mode == 1) {
            pkt = client.newSnacPacket(19, 8, ByteUtils.nextRequestId(), new byte[0], new byte[0]);
        } else {
            System.out.println("delte");
            pkt = client.newSnacPacket(19, 10, 10L, new byte[0], new byte[0]);
        }
        IcqClient.instance.connection.send(pkt);

        state = 1;
    }

    /**
     * The body is the int 5, a length byte and the user name, so a 3-character name makes 8 bytes.
     * It goes out as family 2 subtype 21 with request id 5.
     */
    private void sendToken() throws Exception {
        byte[] data;
        ByteUtils.putInt(data = new byte[5 + userName.length()], 0, 5L);
        ByteUtils.putByte(data, 4, userName.length());
        System.arraycopy(ByteUtils.encodeString(userName), 0, data, 5, userName.length());
        userName.length();

        IcqClient.instance.connection.send(
                client.newSnacPacket(2, 21, 5L, new byte[0], data));
    }

    /**
     * Builds the login task. Each argument is copied into a new String, so a null argument throws
     * here rather than at connect time.
     */
    public static SessionTask create(String user, String pass,
                                     String server, String portNum) {
        SessionTask task = new SessionTask(1);
        task.userName = new String(user);
        task.password = new String(pass);
        task.host = new String(server);
        task.port = new String(portNum);
        return task;
    }

    public static SessionTask createLogout() {
        return new SessionTask(2);
    }

    /**
     * The id is stored both as fields[0], which isDone needs non-null and sendUserId parses, and
     * as userName.
     */
    public static SessionTask createUserId(String uid) {
        SessionTask task = new SessionTask(4);
        task.fields[0] = uid;
        task.userName = uid;
        return task;
    }

    /**
     * Kind 1 becomes an outgoing request and kind 2 a reply; sendPending checks the reply slot
     * first.
     */
    public static SessionTask createFromMessage(Message msg) {
        SessionTask task = new SessionTask(6);
        if (msg.kind == 1) {
            task.pendingRequest = msg;
            task.pendingReply = null;
        } else if (msg.kind == 2) {
            task.pendingRequest = null;
            task.pendingReply = msg;
        }
        return task;
    }

    /**
     * Runs the single send step for the task's type. Type 8 and unknown types send nothing, and
     * exceptions from the senders propagate to the caller.
     */
    public void execute() throws Exception {
        switch (actionType) {
            case 1: this.connect(); break;
            case 2: this.disconnect(); break;
            case 3: this.sendUsername(); break;
            case 4: this.sendUserId(); break;
            case 5: this.sendSettings(); break;
            case 6: this.sendPending(); break;
            case 7: this.sendClientTime(); break;
            case 9: this.sendStatus(); break;
            case 160: this.sendToken(); break;
            default: break;
        }
    }

    // Login state machine; each reply moves the handshake one step further
    private boolean advanceStep(IcqPacket pkt) throws Exception {
        // Marks the task busy for the timeout check. Both the normal exit and the catch block
        // clear busy and refresh lastActivity, so every packet seen, processed or not, restarts
        // the silence timer.
        busy = true;

        try {
            boolean processed = false;

            // Step 1: the first packet with content type 1 triggers the credential packet, built
            // from the user name, the password and two "en" values.
            if (state == 1) {
                if (pkt.getContentType() == 1) {
                    if (pkt.getContentType() == 1) {
                        IcqPacket resp = SessionTask.client.newAuthPacket(
                                userName, password, "en", "en");
                        IcqClient.instance.connection.send(resp);
                        state = 2;
                        processed = true;
                    }
                }
            } else if (state == 2) {
                // Step 2: a type 5 packet either carries session data and a new server address
                // (content type 1) or a failure (content type 2), and in the failure case its
                // result code picks the error reported.
                if (pkt.packetType == 5) {
                    if (pkt.getContentType() == 1) {
                        // The payload is kept for step 3. The old connection is closed before
                        // connecting to the address taken from this packet, so the next content
                        // type 1 packet comes from the new server.
                        sessionKey = pkt.getPayload();
                        IcqPacket ack = SessionTask.client.newClosePacket();
                        IcqClient.instance.connection.send(ack);
                        IcqClient.instance.connection.shutdown();
                        IcqClient.instance.connection.connect(pkt.getServerAddress());
                        state = 3;
                        processed = true;
                    } else if (pkt.getContentType() == 2) {
                        // State -1 is set before any error is reported, so the task counts as
                        // timed out even when checkError lets it continue. Result code 1 maps to
                        // 40, 4 and 5 to 41, 7 and 8 to 42, 21 and 22 to 43, 24 to 44, and any
                        // other code to 45.
                        state = -1;
                        if (pkt.getResultCode() == 1) {
                            if (IcqClient.checkError(40, ""))
                                return false;
                        } else if (pkt.getResultCode() != 4 && pkt.getResultCode() != 5) {
                            if (pkt.getResultCode() == 7 || pkt.getResultCode() == 8) {
                                if (IcqClient.checkError(42, ""))
                                    return false;
                            } else if (pkt.getResultCode() == 21 || pkt.getResultCode() == 22) {
                                if (IcqClient.checkError(43, ""))
                                    return false;
                            } else if (pkt.getResultCode() == 24) {
                                if (IcqClient.checkError(44, ""))
                                    return false;
                            } else {
                                if (IcqClient.checkError(45, ""))
                                    return false;
                            }
                        } else {
                            if (IcqClient.checkError(41, ""))
                                return false;
                        }
                    }
                }
            } else if (state == 3) {
                // Step 3: the second server's first content type 1 packet is answered with the
                // stored session data.
                if (pkt.getContentType() == 1) {
                    if (pkt.getContentType() == 1) {
                        IcqPacket resp = SessionTask.client.newSessionPacket(sessionKey);
                        IcqClient.instance.connection.send(resp);
                        state = 4;
                        processed = true;
                    }
                }
            } else if (state == 4) {
                // Step 4: family 1 subtype 3 is answered with loginPayload.
                if (pkt.packetType == 3 && pkt.snacFamily == 1 && pkt.snacSubtype == 3) {
                    IcqPacket r = SessionTask.client.newSnacPacket(1, 23, 0L, new byte[0], loginPayload);
                    IcqClient.instance.connection.send(r);
                    state = 5;
                    processed = true;
                }
            } else if (state == 5) {
                // Step 5: family 1 subtypes 24 and 19 may arrive in either order. The family 1
                // subtype 6 request goes out on whichever packet completes the pair.
                if (pkt.packetType == 3) {
                    if (pkt.snacFamily == 1 && pkt.snacSubtype == 24) {
                        receivedFirstReply = true;
                        processed = true;
                    }
                    if (pkt.snacFamily == 1 && pkt.snacSubtype == 19) {
                        receivedSecondReply = true;
                        processed = true;
                    }
                    if (receivedFirstReply && receivedSecondReply) {
                        IcqPacket r = SessionTask.client.newSnacPacket(1, 6, 0L, new byte[0], new byte[0]);
                        IcqClient.instance.connection.send(r);
                        state = 6;
                    }
                }
            } else if (state == 6) {
                // Step 6: one family 1 subtype 7 reply releases seven requests in this order. Step
                // 7 then waits for five answers, one each from families 2, 3, 4, 9 and 19.
                if (pkt.packetType == 3 && pkt.snacFamily == 1 && pkt.snacSubtype == 7) {
                    IcqPacket r = SessionTask.client.newSnacPacket(1, 8, 0L, new byte[0], ackPayload);
                    IcqClient.instance.connection.send(r);

                    r = SessionTask.client.newSnacPacket(2, 2, 0L, new byte[0], new byte[0]);
                    IcqClient.instance.connection.send(r);

                    r = SessionTask.client.newSnacPacket(2, 4, 0L, new byte[0], versionPayload);
                    IcqClient.instance.connection.send(r);

                    r = SessionTask.client.newSnacPacket(3, 2, 0L, new byte[0], new byte[0]);
                    IcqClient.instance.connection.send(r);

                    r = SessionTask.client.newSnacPacket(4, 4, 0L, new byte[0], new byte[0]);
                    IcqClient.instance.connection.send(r);

                    r = SessionTask.client.newSnacPacket(9, 2, 0L, new byte[0], new byte[0]);
                    IcqClient.instance.connection.send(r);

                    r = SessionTask.client.newSnacPacket(19, 2, 0L, new byte[0], new byte[0]);
                    IcqClient.instance.connection.send(r);

                    state = 7;
                    processed = true;
                }
            } else if (state == 7) {
                if (pkt.packetType == 3) {
                    if (pkt.snacFamily == 2 && pkt.snacSubtype == 3) {
                        gotReady = true;
                        processed = true;
                    }
                    if (pkt.snacFamily == 3 && pkt.snacSubtype == 3) {
                        gotSync = true;
                        processed = true;
                    }
                    if (pkt.snacFamily == 4 && pkt.snacSubtype == 5) {
                        gotConfig = true;
                        processed = true;
                    }
                    if (pkt.snacFamily == 9 && pkt.snacSubtype == 3) {
                        gotNotify = true;
                        processed = true;
                    }
                    if (pkt.snacFamily == 19 && pkt.snacSubtype == 3) {
                        gotSettings = true;
                        processed = true;
                    }
                    // The list request depends on the local contact list. If listTimestamp and
                    // itemCount are both -1, or the list is empty, family 19 subtype 4 asks for
                    // the full list. Otherwise family 19 subtype 5 sends a 6-byte body:
                    // listTimestamp in 4 bytes, then itemCount in 2.
                    if (gotReady && gotSync && gotConfig && gotNotify && gotSettings) {
                        IcqPacket r = SessionTask.client.newSnacPacket(4, 2, 0L, new byte[0], emptyBlock);
                        IcqClient.instance.connection.send(r);

                        long cCount = IcqClient.getContacts().listTimestamp;
                        int ts = IcqClient.getContacts().itemCount;
                        if (cCount == -1L && ts == -1 || IcqClient.getContacts().size() == 0) {
                            r = SessionTask.client.newSnacPacket(19, 4, 0L, new byte[0], new byte[0]);
                            IcqClient.instance.connection.send(r);
                        } else {
                            byte[] cCookie;
                            ByteUtils.putInt(cCookie = new byte[6], 0, cCount);
                            ByteUtils.putShort(cCookie, 4, ts);
                            r = SessionTask.client.newSnacPacket(19, 5, 0L, new byte[0], cCookie);
                            IcqClient.instance.connection.send(r);
                        }

                        state = 8;
                    }
                }
            } else if (state == 8) {
                if (pkt.packetType == 3) {
                    // Step 8: subtype 15 ends the step at once. Subtype 6 carries a list chunk,
                    // and a chunk whose flags are not 1 is treated as the last one.
                    if (pkt.snacFamily == 19 && pkt.snacSubtype == 15) {
                        dataDone = true;
                        processed = true;
                    } else if (pkt.snacFamily == 19 && pkt.snacSubtype == 6) {
                        if (pkt.flags != 1)
                            dataDone = true;

                        Vector contacts = new Vector();
                        byte[] data = pkt.getBody();
                        int ptr = 0;

                        // Body layout: one byte, a count word at offset 1, then count items, then
                        // a 4-byte timestamp that must end the body exactly. Each length check
                        // reports an error and stops only when checkError returns true.
                        if (data.length < 3 && IcqClient.checkError(46, ""))
                            return false;

                        ptr += 1;
                        int count = ByteUtils.readUShort(data, 1);
                        ptr += 2;

                        for (int i = 0; i < count; i++) {
                            if (data.length < ptr + 2 && IcqClient.checkError(47, ""))
                                return false;

                            int tagId = ByteUtils.readUShort(data, ptr);
                            ptr += 2;

                            // Each item is a name length word, the name, three words (group id,
                            // item id, item type), a data length word and that many data bytes.
                            // This check covers the name and the four words.
                            if (data.length < ptr + tagId + 2 + 2 + 2 + 2
                                && IcqClient.checkError(48, ""))
                                return false;

                            String contactKey = ByteUtils.decodeString(data, ptr, tagId, true);
                            ptr += tagId;

                            int groupIdx = ByteUtils.readUShort(data, ptr);
                            int itemId = ByteUtils.readUShort(data, ptr + 2);
                            int itemType = ByteUtils.readUShort(data, ptr + 4);
                            ptr += 6;

                            int itemLen = ByteUtils.readUShort(data, ptr);
                            ptr += 2;

                            if (data.length < ptr + itemLen && IcqClient.checkError(49, ""))
                                return false;

                            // Type 0 items are contacts whose data is a run of blocks, each with a
                            // 4-byte header. Block 305 supplies the alias and block 102 sets
                            // awaitingAuth; the alias defaults to the item name.
                            if (itemType == 0) {
                                String alias = new String(contactKey);
                                boolean awaitingAuth = false;

                                while (itemLen > 0) {
                                    byte[] entry;
                                    if ((entry = ByteUtils.readBlock(data, ptr)) == null
                                        && IcqClient.checkError(50, ""))
                                        return false;

                                    int entryType = ByteUtils.readUShort(data, ptr);

                                    if (entryType == 305) {
                                        alias = ByteUtils.decodeString(entry, true);
                                    } else if (entryType == 102) {
                                        awaitingAuth = true;
                                    }

                                    // Each block consumes its 4-byte header plus its data.
                                    // Example: an item length of 9 holding one 5-byte block drops
                                    // to 9 - 4 - 5 = 0; any value other than exactly 0 afterwards
                                    // is error 51.
                                    itemLen -= 4;
                                    itemLen -= entry.length;
                                    ptr += 4 + entry.length;
                                }

                                if (itemLen != 0 && IcqClient.checkError(51, ""))
                                    return false;

                                contacts.addElement(new Contact(itemId, groupIdx, contactKey, alias, awaitingAuth, true));
                            } else if (itemType == 1) {
                                ptr += itemLen;
                                if (groupIdx != 0)
                                    contacts.addElement(new Group(groupIdx, contactKey));
                            } else {
                                ptr += itemLen;
                            }
                        }

                        // After all items, exactly 4 bytes must remain. They are read as the list
                        // timestamp and passed to the contact list along with the chunk flags, the
                        // item count and the parsed contacts and groups in their original order.
                        if (data.length != ptr + 4 && IcqClient.checkError(52, ""))
                            return false;

                        long listTs = ByteUtils.readUInt(data, ptr);
                        Object[] contactArray = new Object[contacts.size()];
                        contacts.copyInto(contactArray);
                        IcqClient.getContacts().applyServerList(pkt.flags, listTs, count, contactArray);
                        processed = true;
                    }

                    // Once the list is complete, the closing burst goes out in this order: family
                    // 19 subtype 7; family 1 subtype 30 with statusBuffer after zeroing its bytes
                    // 4 to 7; family 1 subtype 2 with clientReadyPayload; and a meta request of
                    // type 60 for the user's own id.
                    if (dataDone) {
                        IcqPacket r = SessionTask.client.newSnacPacket(19, 7, 0L, new byte[0], new byte[0]);
                        IcqClient.instance.connection.send(r);

                        long clientTime = 0L;
                        ByteUtils.putInt(statusBuffer, 4, 0L);
                        r = SessionTask.client.newSnacPacket(1, 30, 0L, new byte[0], statusBuffer);
                        IcqClient.instance.connection.send(r);

                        r = SessionTask.client.newSnacPacket(1, 2, 0L, new byte[0], clientReadyPayload);
                        IcqClient.instance.connection.send(r);

                        IcqPacket selfPing = SessionTask.client.newMetaRequestPacket(0L, userName, 60, new byte[0], new byte[0]);
                        IcqClient.instance.connection.send(selfPing);

                        state = 9;
                    }
                }
            } else if (state == 9) {
                // Step 9: meta replies of type 65 carry one stored message each, and type 66 ends
                // the login. Other packets here are left unprocessed but still refresh
                // lastActivity.
                if (pkt.subType == 8) {
                    if (pkt.metaType == 65) {
                        byte[] data;
                        // A record is at least 14 bytes: a sender dword, a year word, one byte
                        // each for month, day, hour and minute, a message type word and a length
                        // word. The text then fills the rest exactly.
                        if ((data = pkt.getBody()).length < 14 && IcqClient.checkError(53, ""))
                            return false;

                        long msgId;
                        // A record whose first dword equals 1003 is skipped but still counted as
                        // processed.
                        if ((msgId = ByteUtils.readDword(data, 0, false)) != 1003L) {
                            String senderId = String.valueOf(msgId);
                            int year = ByteUtils.readUShortAt(data, 4, false);
                            int month = ByteUtils.getByte(data, 6);
                            int day = ByteUtils.getByte(data, 7);
                            int hour = ByteUtils.getByte(data, 8);
                            int minute = ByteUtils.getByte(data, 9);

                            Calendar cal;
                            (cal = Calendar.getInstance()).set(1, year);
                            // Calendar months count from 0, so wire month 1 becomes 0 and 12
                            // becomes 11. A month outside 1 to 12 leaves the calendar's current
                            // month unchanged.
                            switch (month) {
                                case 1:  cal.set(2, 0); break;
                                case 2:  cal.set(2, 1); break;
                                case 3:  cal.set(2, 2); break;
                                case 4:  cal.set(2, 3); break;
                                case 5:  cal.set(2, 4); break;
                                case 6:  cal.set(2, 5); break;
                                case 7:  cal.set(2, 6); break;
                                case 8:  cal.set(2, 7); break;
                                case 9:  cal.set(2, 8); break;
                                case 10: cal.set(2, 9); break;
                                case 11: cal.set(2, 10); break;
                                case 12: cal.set(2, 11); break;
                            }
                            cal.set(5, day);
                            cal.set(11, hour);
                            cal.set(12, minute);
                            cal.set(13, 0);

                            // When the default time zone's offset at that date and time differs
                            // from its raw offset, the result moves back one hour. Example: a
                            // record stamped 14:30 during a one-hour daylight shift ends up at
                            // 13:30 in the computed Date.
                            Date sent;
                            (sent = cal.getTime()).setTime(sent.getTime()
                                    - (TimeZone.getDefault().getOffset(1, year, cal.get(2), day, cal.get(7), (hour * 60 + minute) * 60000)
                                       != TimeZone.getDefault().getRawOffset() ? 3600000 : 0));

                            int msgType = ByteUtils.readUShortAt(data, 10, false);
                            int msgLen  = ByteUtils.readUShortAt(data, 12, false);

                            if (data.length != 14 + msgLen && IcqClient.checkError(54, ""))
                                return false;

                            String text;
                            // The answer from ByteUtils.isUtf8 is passed as the decode flag, and
                            // the decoded text is then normalized.
                            text = ByteUtils.normalizeText(ByteUtils.decodeString(data, 14, msgLen,
                                ByteUtils.isUtf8(data, 14, msgLen)));

                            // Type 1 stores a plain message. Type 4 splits on the 0xFE character
                            // into author and message, using the whole text as author when the
                            // character is missing. Other types are dropped.
                            if (msgType == 1) {
                                Message in = Message.create(senderId, userName, sent, text, true);
                                IcqClient.getContacts().addMessage(in);
                                IcqClient.appendLog(text);
                            } else if (msgType == 4) {
                                int sep;
                                String author;
                                String message;
                                if ((sep = text.indexOf(254)) != -1) {
                                    author = text.substring(0, sep);
                                    message = text.substring(sep + 1);
                                } else {
                                    author = text;
                                    message = "";
                                }
                                Message in = Message.createUrl(senderId, userName, sent, message, author);
                                IcqClient.getContacts().addMessage(in);
                                IcqClient.appendLog(message);
                            }
                        }
                        processed = true;
                    } else if (pkt.metaType == 66) {
                        // Sends a meta request of type 62, then sets state 10, which isDone for
                        // type 1 treats as complete, and tells the client it is connected.
                        IcqPacket r = SessionTask.client.newMetaRequestPacket(0L, userName, 62, new byte[0], new byte[0]);
                        IcqClient.instance.connection.send(r);

                        state = 10;
                        IcqClient.instance.markConnected();
                        processed = true;
                    }
                }
            }

            lastActivity = new Date();
            busy = false;
            return processed;
        } catch (Exception e) {
            // On any exception the client is told through handleError(3), and busy is cleared so
            // timeouts work again. The exception is then rethrown to the caller of handle.
            IcqClient.handleError(3);
            lastActivity = new Date();
            busy = false;
            throw e;
        }
    }

    // Actions that never consume incoming packets
    private static boolean ignorePacket() { return false; }

    /**
     * Handles meta type 2010 replies for a type 4 task; the first word picks a record kind, and
     * reading starts at offset 3. Each kind fills its own slots: 200 fills 1 to 9, 220 fills 10 to
     * 13, 210 fills 14 to 21, 230 fills 22 and 240 fills 23. All five kinds must therefore arrive
     * before isDone turns true, and an unknown kind returns false and touches nothing.
     */
    private boolean parseFieldReply(IcqPacket pkt) {
        if (pkt.subType == 8) {
            if (pkt.metaType == 2010) {
                byte[] data;
                switch (ByteUtils.readUShortAt(data = pkt.getBody(), 0, false)) {
                    case 200:
                        setInput(data, 3);
                        fields[1] = readString();
                        // Slot 2 joins two consecutive strings with a space, so two empty strings
                        // give a single space.
                        fields[2] = readString() + " " + readString();
                        fields[3] = readString();
                        fields[4] = readString();
                        fields[5] = readString();
                        fields[6] = readString();
                        fields[7] = readString();
                        fields[8] = readString();
                        fields[9] = readString();
                        clearInput();
                        return true;
                    case 210:
                        setInput(data, 3);
                        for (int i = 14; i <= 18; i++) fields[i] = readString();
                        // One string and one short are read only to move the cursor past them.
                        readString();
                        readShort();
                        fields[19] = readString();
                        fields[20] = readString();
                        fields[21] = readString();
                        clearInput();
                        return true;
                    case 220:
                        setInput(data, 3);
                        int keyLen = readShort();
                        // A zero short gives an empty slot instead of "0".
                        fields[10] = keyLen != 0 ? Integer.toString(keyLen) : new String();
                        fields[11] = ByteUtils.codeToText(readByte());
                        fields[12] = readString();
                        int ver = readShort();
                        int minor = readByte();
                        int patch = readByte();
                        // Example: 2, 3 and 4 give "2.3.4". A zero first number leaves the slot
                        // empty.
                        fields[13] = ver != 0 ? String.valueOf(ver)
                            + "." + String.valueOf(minor)
                            + "." + String.valueOf(patch) : new String();
                        clearInput();
                        return true;
                    case 230:
                        setInput(data, 3);
                        fields[22] = readString();
                        clearInput();
                        return true;
                    case 240:
                        setInput(data, 3);
                        StringBuffer sb = new StringBuffer();
                        // A count byte is followed by that many short and string pairs. Only the
                        // strings are kept, joined by ", ", and a count of 0 or less leaves an
                        // empty slot.
                        int count = readByte();
                        for (int i = 0; i < count; i++) {
                            readShort();
                            sb.append(readString());
                            if (i != count - 1)
                                sb.append(", ");
                        }
                        fields[23] = sb.toString();
                        clearInput();
                        return true;
                    default:
                        return false;
                }
            }
        }
        return false;
    }

    /**
     * Handles the reply to a type 5 task, looking only at subtype 8 packets while state is 1 or 4.
     * The first word can move state to 4 or 5. A byte of 10 at offset 2 means success: the cursor
     * skips to offset 9, walks four length-prefixed strings, and state 5 advances to 6, which
     * isDone treats as finished, while state 4 stays 4. Any other byte sets state -1. The method
     * always returns false and refreshes lastActivity for every packet.
     */
    private boolean parseStateReply(IcqPacket pkt) {
        if ((state == 1 || state == 4) && pkt.subType == 8) {
            int ptr = 0;
            byte[] data;

            if (ByteUtils.readUShort(data = pkt.getBody(), 0) == 41985)
                state = 4;
            if (ByteUtils.readUShort(data, 0) == 44545)
                state = 5;

            ptr += 2;

            if (ByteUtils.getByte(data, 2) == 10) {
                ptr += 3;
                ptr += 4;

                String[] topic = new String[4];
                for (int i = 0; i < 4; i++) {
                    topic[i] = ByteUtils.decodeString(data, ptr + 2, ByteUtils.readUShortAt(data, ptr, false));
                    // Each string moves the cursor by 2 plus its length; strings of 3 and 5 bytes
                    // move it from 9 to 14 and then to 21.
                    ptr += 2 + ByteUtils.readUShortAt(data, ptr, false);
                }

                ptr += 1;
                ptr += 2;
                ByteUtils.codeToText(ByteUtils.getByte(data, ptr));

                if (state == 5) {
                    state = 6;
                }
            } else {
                state = -1;
            }
        }

        lastActivity = new Date();
        return false;
    }

    /**
     * Handles a type 9 task in two steps. In state 1, the leading word of the first family 19
     * subtype 14 reply decides the outcome; unless an error stops handling, a family 19 subtype 18
     * packet is then sent. State then moves to 3, or to 2 when mode is 1 or 2 and the result was
     * not 14. In state 2, a second subtype 14 reply is checked for a nonzero result and the local
     * list is updated; isDone accepts state 3 or 4.
     */
    private boolean handleAuthReply(IcqPacket pkt) throws Exception {
        try {
            boolean processed = false;

            if (state == 1) {
                if (pkt.packetType == 3 && pkt.snacFamily == 19 && pkt.snacSubtype == 14) {
                    switch (ByteUtils.readUShort(pkt.getBody(), 0)) {
                        // Results 2, 3, 10, 12 and 13 report errors 55 to 59 and end handling with
                        // false when checkError returns true.
                        case 2:
                            if (IcqClient.checkError(55, ""))
                                return false;
                        case 3:
                            if (IcqClient.checkError(56, ""))
                                return false;
                        case 10:
                            if (IcqClient.checkError(57, ""))
                                return false;
                        case 12:
                            if (IcqClient.checkError(58, ""))
                                return false;
                        case 13:
                            if (IcqClient.checkError(59, ""))
                                return false;
                        case 14:
                            // Result 14 sets flag 6 on the selected contact, stores it and marks
                            // state 4, which becomes 3 before the method returns.
                            selectedEntry.setFlag(6, true);
                            IcqClient.getContacts().storeContact(selectedEntry);
                            state = 4;
                            System.out.println("auth");
                            break;
                        default:
                            // In mode 1 or 2 this gathers the contacts of the selected contact's
                            // group and then sends family 19 subtype 9. Flag 8 is cleared just
                            // before the gathering, so the selected contact itself is left out.
                            Contact[] contacts = null;
                            if (mode == 1 || mode == 2) {
                                Vector contactVec = null;
                                Group[] groups = IcqClient.getContacts().getGroups();
                                Group targetGroup = null;

                                if (selectedEntry != null) {
                                    selectedEntry.setFlag(8, false);
                                    contacts = IcqClient.getContacts().getContactArray();

                                    for (int i = 0; i < groups.length; i++) {
                                        if (groups[i].id == selectedEntry.group) {
                                            targetGroup = groups[i];
                                            break;
                                        }
                                    }

                                    // A group whose id matches the contact's group field is
                                    // required; otherwise error 60 is reported.
                                    if (targetGroup == null && IcqClient.checkError(60, ""))
                                        return false;

                                    contactVec = new Vector();
                                    for (int i = 0; i < contacts.length; i++) {
                                        if (targetGroup.id == contacts[i].group
                                            && (selectedEntry != contacts[i]
                                                || selectedEntry.getFlag(8))) {
                                            contactVec.addElement(contacts[i]);
                                        }
                                    }

                                    if (selectedEntry.getFlag(8)) {
                                        contactVec.addElement(selectedEntry);
                                    }
                                }

                                IcqPacket modPkt = SessionTask.client.newSnacPacket(19, 9, 9L, new byte[0], new byte[0]);
                                IcqClient.instance.connection.send(modPkt);
                            }
                            break;
                    }

                    // Sent after every state 1 result that no error stops, and the catch block
                    // sends the same packet.
                    IcqPacket doneAck = SessionTask.client.newSnacPacket(19, 18, 18L, new byte[0], new byte[0]);
                    IcqClient.instance.connection.send(doneAck);

                    if (mode == 1 || mode == 2) {
                        if (state != 4) {
                            state = 2;
                        } else {
                            state = 3;
                        }
                    } else {
                        state = 3;
                    }

                    processed = true;
                }
            } else if (state == 2) {
                if (pkt.packetType == 3 && pkt.snacFamily == 19 && pkt.snacSubtype == 14) {
                    // A nonzero leading word reports error 61. The list is still updated
                    // afterwards unless checkError stops handling.
                    if (ByteUtils.readUShort(pkt.getBody(), 0) != 0
                        && IcqClient.checkError(61, ""))
                        return false;

                    // Mode 2 removes the selected contact and other modes store it. With no
                    // selected contact, any mode other than 2 adds fallbackEntry as a group.
                    if (selectedEntry != null) {
                        if (mode == 2) {
                            IcqClient.getContacts().removeContact(selectedEntry);
                        } else {
                            IcqClient.getContacts().storeContact(selectedEntry);
                        }
                    } else if (mode != 2) {
                        IcqClient.getContacts().addGroup(fallbackEntry);
                    }

                    state = 3;
                    processed = true;
                }
            }

            lastActivity = new Date();
            return processed;
        } catch (Exception e) {
            // On failure the subtype 18 packet is still sent before handleError(4) and the
            // rethrow, so it goes out on both paths.
            IcqPacket doneAck = SessionTask.client.newSnacPacket(19, 18, 18L, new byte[0], new byte[0]);
            IcqClient.instance.connection.send(doneAck);
            lastActivity = new Date();
            IcqClient.handleError(4);
            throw e;
        }
    }

    /**
     * Only a family 2 subtype 1 packet counts as processed; it sets serverAcked, which isDone for
     * type 160 reports.
     */
    private boolean handleWait(IcqPacket pkt) {
        boolean processed = false;

        if (pkt.packetType == 3) {
            if (pkt.snacFamily == 2 && pkt.snacSubtype == 6) {
                pkt.getBody();
            }

            if (pkt.snacFamily == 2 && pkt.snacSubtype == 1) {
                serverAcked = true;
                processed = true;
            }
        }

        return processed;
    }

    /**
     * Entry point for incoming packets, synchronized with isDone. The result tells the caller
     * whether this task consumed the packet; types 2, 3, 6, 7 and 8 never do, and unknown types
     * return false.
     */
    public synchronized boolean handle(IcqPacket pkt) throws Exception {
        boolean result = false;

        switch (actionType) {
            case 1:   result = this.advanceStep(pkt); break;
            case 2:   result = ignorePacket(); break;
            case 3:   result = ignorePacket(); break;
            case 4:   result = this.parseFieldReply(pkt); break;
            case 5:   result = this.parseStateReply(pkt); break;
            case 6:   result = ignorePacket(); break;
            case 7:   result = ignorePacket(); break;
            case 8:   result = ignorePacket(); break;
            case 9:   result = this.handleAuthReply(pkt); break;
            case 160: result = this.handleWait(pkt); break;
            default:  break;
        }

        return result;
    }
}
