/**
 * Stand-in for the ICQ OSCAR servers (login.icq.com:5190 and the BOS server it hands the client to),
 * which cannot be had here. One TCP port serves both: a client whose sign-on frame carries TLV 1 (uin)
 * and TLV 2 (roasted password) is authenticated and sent to this same port with a cookie; a client
 * whose sign-on frame carries TLV 6 (that cookie) gets the BOS session: service setup, the roster,
 * presence to and from the accounts that list it, message relay (kept for offline recipients and sent
 * with the offline-message meta request), and user info from the account table.
 *
 * Usage: java IcqServer PORT ACCOUNTS_FILE
 * The accounts file has one account per line, fields separated by ';' (text as cp1251 bytes):
 *   uin;password;nick;first;last;email;city;uin,uin,...   (the last field is the roster)
 * Blank lines and lines starting with '#' are skipped.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Accounts and rosters come only from the file read at start and live in memory, so a restart
 * loses queued offline messages. The roster can't be changed from the client, unlike the real ICQ
 * servers, which store the contact list the client uploads.
 */
public class IcqServer {

    static final byte[] ROAST = {(byte) 0xF3, 0x26, (byte) 0x81, (byte) 0xC4, 0x39, (byte) 0x86, (byte) 0xDB, (byte) 0x92,
            0x71, (byte) 0xA3, (byte) 0xB9, (byte) 0xE6, 0x53, 0x7A, (byte) 0x95, 0x7C};

    static class Account {
        String uin, password, nick, first, last, email, city;
        List<String> roster = new ArrayList<String>();
        List<byte[]> offline = new ArrayList<byte[]>();
    }

    final Map<String, Account> accounts = new HashMap<String, Account>();
    final Map<String, Session> online = new HashMap<String, Session>();
    final Map<String, String> cookies = new HashMap<String, String>();
    final ServerSocket listener;
    final long rosterStamp = System.currentTimeMillis() / 1000L;
    final Random random = new Random();

    public static void main(String[] args) throws IOException {
        IcqServer server = new IcqServer(new ServerSocket(Integer.parseInt(args[0])), args[1]);
        System.out.println("IcqServer listening on " + server.listener.getLocalPort());
        server.start();
    }

    IcqServer(ServerSocket listener, String accountsFile) throws IOException {
        this.listener = listener;
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(accountsFile), "ISO-8859-1"));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = (line + ";;;;;;;;").split(";", -1);
            Account a = new Account();
            a.uin = f[0].trim();
            a.password = f[1];
            a.nick = f[2];
            a.first = f[3];
            a.last = f[4];
            a.email = f[5];
            a.city = f[6];
            for (String c : f[7].split(",")) {
                if (c.trim().length() > 0) {
                    a.roster.add(c.trim());
                }
            }
            accounts.put(a.uin, a);
        }
        in.close();
    }

    void start() {
        new Thread("IcqServer") {
            public void run() {
                while (true) {
                    try {
                        final Socket s = listener.accept();
                        new Thread("IcqServer-conn") {
                            public void run() {
                                new Session(s).serve();
                            }
                        }.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }.start();
    }

    // ---- byte helpers ----

    static int u16(byte[] b, int o) {
        return (b[o] & 0xFF) << 8 | b[o + 1] & 0xFF;
    }

    static int le16(byte[] b, int o) {
        return (b[o + 1] & 0xFF) << 8 | b[o] & 0xFF;
    }

    static long le32(byte[] b, int o) {
        return (long) le16(b, o) | (long) le16(b, o + 2) << 16;
    }

    static class Buf extends ByteArrayOutputStream {
        Buf b8(int v) {
            write(v);
            return this;
        }

        Buf b16(int v) {
            write(v >> 8);
            write(v);
            return this;
        }

        Buf b32(long v) {
            return b16((int) (v >> 16)).b16((int) v);
        }

        Buf le16(int v) {
            write(v);
            write(v >> 8);
            return this;
        }

        Buf le32(long v) {
            return le16((int) v).le16((int) (v >> 16));
        }

        Buf bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Buf tlv(int type, byte[] value) {
            return b16(type).b16(value.length).bytes(value);
        }

        /** ICQ meta string: LE length with the NUL, the bytes, NUL; an empty one as length 0 alone. */
        Buf lestr(String s) {
            byte[] b = latin(s);
            return b.length == 0 ? le16(0) : le16(b.length + 1).bytes(b).b8(0);
        }
    }

    static byte[] latin(String s) {
        try {
            return s.getBytes("ISO-8859-1");
        } catch (Exception e) {
            return new byte[0];
        }
    }

    static String str(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, "ISO-8859-1");
        } catch (Exception e) {
            return "";
        }
    }

    /** TLVs of {@code b} from {@code off} to the end: type -> value. */
    static Map<Integer, byte[]> tlvs(byte[] b, int off) {
        Map<Integer, byte[]> m = new HashMap<Integer, byte[]>();
        while (off + 4 <= b.length) {
            int len = u16(b, off + 2);
            byte[] v = new byte[Math.min(len, b.length - off - 4)];
            System.arraycopy(b, off + 4, v, 0, v.length);
            m.put(u16(b, off), v);
            off += 4 + len;
        }
        return m;
    }

    Account account(String uin) {
        synchronized (accounts) {
            return accounts.get(uin);
        }
    }

    /** The sessions of the online accounts whose roster lists {@code uin}. */
    List<Session> watchers(String uin) {
        List<Session> result = new ArrayList<Session>();
        synchronized (online) {
            for (Session s : online.values()) {
                if (account(s.uin).roster.contains(uin)) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    class Session {
        final Socket socket;
        OutputStream out;
        int seq = random.nextInt(0x7FFF);
        String uin;
        long status = 0L;
        byte[] caps = new byte[0];
        boolean signedOn;

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void flap(int channel, byte[] data) {
            try {
                Buf b = new Buf();
                b.b8(0x2A).b8(channel).b16(seq++ & 0xFFFF).b16(data.length).bytes(data);
                out.write(b.toByteArray());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void snac(int family, int subtype, long requestId, byte[] data) {
            flap(2, new Buf().b16(family).b16(subtype).b16(0).b32(requestId).bytes(data).toByteArray());
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        void serve() {
            try {
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                flap(1, new byte[]{0, 0, 0, 1});
                while (true) {
                    byte[] head = new byte[6];
                    in.readFully(head);
                    if (head[0] != 0x2A) {
                        break;
                    }
                    byte[] data = new byte[u16(head, 4)];
                    in.readFully(data);
                    int channel = head[1];
                    if (channel == 1) {
                        if (!signOn(data)) {
                            break;
                        }
                    } else if (channel == 2 && signedOn && data.length >= 10) {
                        byte[] body = new byte[data.length - 10];
                        System.arraycopy(data, 10, body, 0, body.length);
                        handle(u16(data, 0), u16(data, 2), (long) u16(data, 6) << 16 | u16(data, 8), body);
                    } else if (channel == 4) {
                        break;
                    }
                }
            } catch (IOException e) {
            }
            close();
            signOff();
        }

        /** Channel 1: an auth request (uin + password; answered, then the connection closes) or a BOS sign-on (cookie). */
        boolean signOn(byte[] data) {
            Map<Integer, byte[]> t = tlvs(data, 4);
            if (t.containsKey(6)) {
                String who;
                synchronized (cookies) {
                    who = cookies.remove(new String(t.get(6)));
                }
                if (who == null) {
                    return false;
                }
                uin = who;
                signedOn = true;
                synchronized (online) {
                    Session old = online.put(uin, this);
                    if (old != null) {
                        old.close();
                    }
                }
                snac(1, 3, 0, new Buf().b16(1).b16(2).b16(3).b16(4).b16(9).b16(0x13).b16(0x15).toByteArray());
                return true;
            }
            if (!t.containsKey(1)) {
                return true;
            }
            String who = str(t.get(1), 0, t.get(1).length);
            byte[] roasted = t.containsKey(2) ? t.get(2) : new byte[0];
            byte[] pass = new byte[roasted.length];
            for (int i = 0; i < pass.length; i++) {
                pass[i] = (byte) (roasted[i] ^ ROAST[i % ROAST.length]);
            }
            Account a = account(who);
            Buf reply = new Buf().tlv(1, latin(who));
            if (a == null || !a.password.equals(str(pass, 0, pass.length))) {
                reply.tlv(4, latin("http://www.icq.com/password/")).tlv(8, new Buf().b16(a == null ? 7 : 5).toByteArray());
            } else {
                byte[] cookie = new byte[32];
                for (int i = 0; i < cookie.length; i++) {
                    cookie[i] = (byte) ('A' + random.nextInt(26));
                }
                synchronized (cookies) {
                    cookies.put(new String(cookie), who);
                }
                String bos = socket.getLocalAddress().getHostAddress() + ":" + listener.getLocalPort();
                reply.tlv(5, latin(bos)).tlv(6, cookie);
            }
            flap(4, reply.toByteArray());
            return false;
        }

        void signOff() {
            if (!signedOn) {
                return;
            }
            synchronized (online) {
                if (online.get(uin) != this) {
                    return;
                }
                online.remove(uin);
            }
            byte[] b = latin(uin);
            byte[] gone = new Buf().b8(b.length).bytes(b).b16(0).b16(0).toByteArray();
            for (Session s : watchers(uin)) {
                s.snac(3, 0x0C, 0, gone);
            }
        }

        /** The arrival notice (3/0x0B) of this session's user. */
        byte[] arrival() {
            byte[] b = latin(uin);
            // The arrival notice carries only user class, status and capabilities, fewer TLVs than
            // the real server sends (it also reports things such as online time and address).
            Buf tl = new Buf().tlv(1, new Buf().b16(0x50).toByteArray()).tlv(6, new Buf().b32(status).toByteArray());
            int count = 2;
            if (caps.length > 0) {
                tl.tlv(0x0D, caps);
                count++;
            }
            return new Buf().b8(b.length).bytes(b).b16(0).b16(count).bytes(tl.toByteArray()).toByteArray();
        }

        /**
         * SNACs not matched below, roster edits among them, are ignored without any reply, whereas
         * the real server acts on them or answers with an error.
         */
        void handle(int family, int subtype, long req, byte[] body) {
            if (family == 1 && subtype == 0x17) {
                snac(1, 0x18, req, new Buf().b16(1).b16(4).b16(0x13).b16(4).toByteArray());
                snac(1, 0x13, 0, new Buf().b16(4).toByteArray());
            } else if (family == 1 && subtype == 6) {
                // The rate reply announces zero rate classes, while the real server sends its
                // rate-class table, so no client rate limits apply here.
                snac(1, 7, req, new Buf().b16(0).toByteArray());
            } else if (family == 2 && subtype == 2) {
                snac(2, 3, req, new Buf().tlv(1, new Buf().b16(1024).toByteArray()).toByteArray());
            } else if (family == 2 && subtype == 4) {
                byte[] c = tlvs(body, 0).get(5);
                caps = c != null ? c : new byte[0];
            } else if (family == 3 && subtype == 2) {
                snac(3, 3, req, new Buf().tlv(1, new Buf().b16(600).toByteArray()).toByteArray());
            } else if (family == 4 && subtype == 4) {
                snac(4, 5, req, new Buf().b16(2).b32(3).b16(512).b16(999).b16(999).b16(0).b16(1000).toByteArray());
            } else if (family == 9 && subtype == 2) {
                snac(9, 3, req, new Buf().tlv(1, new Buf().b16(220).toByteArray()).toByteArray());
            } else if (family == 0x13 && subtype == 2) {
                snac(0x13, 3, req, new Buf().tlv(4, new Buf().b16(1000).toByteArray()).toByteArray());
            } else if (family == 0x13 && (subtype == 4 || subtype == 5)) {
                List<String> roster = account(uin).roster;
                if (subtype == 5 && body.length >= 6 && ((long) u16(body, 0) << 16 | u16(body, 2)) == rosterStamp
                        && u16(body, 4) == roster.size() + 1) {
                    snac(0x13, 0x0F, req, new Buf().b32(rosterStamp).b16(roster.size() + 1).toByteArray());
                } else {
                    snac(0x13, 6, req, roster());
                }
            } else if (family == 1 && subtype == 0x1E) {
                byte[] st = tlvs(body, 0).get(6);
                if (st != null && st.length == 4) {
                    status = (long) u16(st, 0) << 16 | u16(st, 2);
                }
                byte[] notice = arrival();
                for (Session s : watchers(uin)) {
                    s.snac(3, 0x0B, 0, notice);
                }
            } else if (family == 1 && subtype == 2) {
                for (String c : account(uin).roster) {
                    Session s;
                    synchronized (online) {
                        s = online.get(c);
                    }
                    if (s != null) {
                        snac(3, 0x0B, 0, s.arrival());
                    }
                }
            } else if (family == 4 && subtype == 6) {
                message(body);
            } else if (family == 0x15 && subtype == 2) {
                meta(req, body);
            }
        }

        /** The roster (0x13/6): version, count, the group "General", the contacts, time stamp. */
        byte[] roster() {
            // The list is built afresh from the account file with one group holding every contact;
            // the real server returns whatever groups and items the client last saved.
            List<String> roster = account(uin).roster;
            Buf b = new Buf().b8(0).b16(roster.size() + 1);
            b.b16(7).bytes(latin("General")).b16(1).b16(0).b16(1).b16(0);
            int id = 1;
            for (String c : roster) {
                Account a = account(c);
                byte[] alias = new Buf().tlv(0x131, latin(a != null ? a.nick : c)).toByteArray();
                b.b16(c.length()).bytes(latin(c)).b16(1).b16(id++).b16(0).b16(alias.length).bytes(alias);
            }
            return b.b32(rosterStamp).toByteArray();
        }

        /** 4/6: relay to an online recipient as 4/7, else keep it for its next login. */
        void message(byte[] body) {
            int channel = u16(body, 8);
            int len = body[10] & 0xFF;
            String to = str(body, 11, len);
            Account target = account(to);
            if (target == null) {
                return;
            }
            Map<Integer, byte[]> t = tlvs(body, 11 + len);
            int blockType = channel == 1 ? 2 : 5;
            byte[] block = t.get(blockType);
            if (block == null) {
                return;
            }
            Session s;
            synchronized (online) {
                s = online.get(to);
            }
            if (s != null) {
                byte[] from = latin(uin);
                Buf m = new Buf().bytes(java.util.Arrays.copyOf(body, 10)).b8(from.length).bytes(from).b16(0).b16(1)
                        .tlv(6, new Buf().b32(status).toByteArray()).tlv(blockType, block);
                s.snac(4, 7, 0, m.toByteArray());
            } else if (channel == 1) {
                byte[] text = tlvs(block, 0).get(0x101);
                if (text == null || text.length < 4) {
                    return;
                }
                byte[] bytes = java.util.Arrays.copyOfRange(text, 4, text.length);
                if (u16(text, 0) == 2) {
                    try {
                        bytes = new String(bytes, "UTF-16BE").getBytes("windows-1251");
                    } catch (Exception e) {
                    }
                }
                Calendar cal = Calendar.getInstance();
                Buf m = new Buf().le32(Long.parseLong(uin)).le16(cal.get(Calendar.YEAR)).b8(cal.get(Calendar.MONTH) + 1)
                        .b8(cal.get(Calendar.DAY_OF_MONTH)).b8(cal.get(Calendar.HOUR_OF_DAY)).b8(cal.get(Calendar.MINUTE))
                        .le16(1).le16(bytes.length + 1).bytes(bytes).b8(0);
                synchronized (target) {
                    target.offline.add(m.toByteArray());
                }
            }
        }

        /** A meta reply (0x15/3): TLV 1 holding LE length, own uin, type, sequence, data. */
        void metaReply(long req, int type, int sequence, byte[] data) {
            Buf meta = new Buf().le16(8 + data.length).le32(Long.parseLong(uin)).le16(type).le16(sequence).bytes(data);
            snac(0x15, 3, req, new Buf().tlv(1, meta.toByteArray()).toByteArray());
        }

        /** 0x15/2: offline messages (0x3C), their deletion (0x3E), user info (0x7D0 / 0x4B2). */
        void meta(long req, byte[] body) {
            byte[] m = tlvs(body, 0).get(1);
            if (m == null || m.length < 10) {
                return;
            }
            int type = le16(m, 6);
            int sequence = le16(m, 8);
            Account own = account(uin);
            if (type == 0x3C) {
                List<byte[]> kept;
                synchronized (own) {
                    kept = new ArrayList<byte[]>(own.offline);
                }
                for (byte[] msg : kept) {
                    metaReply(req, 0x41, sequence, msg);
                }
                metaReply(req, 0x42, sequence, new byte[]{0});
            } else if (type == 0x3E) {
                synchronized (own) {
                    own.offline.clear();
                }
            } else if (type == 0x7D0 && m.length >= 16 && le16(m, 10) == 0x4B2) {
                Account a = account(String.valueOf(le32(m, 12)));
                // Only nick, first, last, email and city come from the account table; every other
                // user-info field is sent empty, unlike the real server, which returns the stored
                // details.
                String[] f = a != null ? new String[]{a.nick, a.first, a.last, a.email, a.city} : new String[]{"", "", "", "", ""};
                Buf basic = new Buf().le16(0xC8).b8(0x0A);
                for (String s : f) {
                    basic.lestr(s);
                }
                for (int i = 0; i < 5; i++) {
                    basic.lestr("");
                }
                metaReply(req, 0x7DA, sequence, basic.le16(0).b8(0).b8(0).b8(0).toByteArray());
                Buf work = new Buf().le16(0xD2).b8(0x0A);
                for (int i = 0; i < 6; i++) {
                    work.lestr("");
                }
                metaReply(req, 0x7DA, sequence, work.le16(0).lestr("").lestr("").lestr("").toByteArray());
                metaReply(req, 0x7DA, sequence, new Buf().le16(0xDC).b8(0x0A).le16(0).b8(0).lestr("").le16(0).b8(0).b8(0).toByteArray());
                metaReply(req, 0x7DA, sequence, new Buf().le16(0xE6).b8(0x0A).lestr("").toByteArray());
                metaReply(req, 0x7DA, sequence, new Buf().le16(0xF0).b8(0x0A).b8(0).toByteArray());
            }
        }
    }
}
