// Stand-in for the Mamba dating site that MambaService browses (its root, PageEngine.mamba_url, and
// login.phtml on the login host, PageEngine.mamba_login_url). Pages are the engine's markup
// (UiComponent.parseMarkup), text as cp1251 bytes; the session rides in the URLs (s=...): no cookies,
// no redirects. Accounts and messages live in memory; each user's photo is drawn from the user's data
// and served by mobilephoto.phtml in get_img.php's format (one 4-byte big-endian length per image,
// then the images' bytes).
// Run: java MambaSite PORT [login:password:name:age:city ...] (no accounts: the three below).
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class MambaSite implements HttpHandler {
   private static final String[] DEFAULT_ACCOUNTS = new String[]{"anna:secret:Anna:25:Moscow",
         "boris:qwerty:Boris:31:Tula", "vera:12345:Vera:22:Kazan"};
   private final Vector users = new Vector();
   private final Map sessions = new HashMap();
   private final Random random = new Random();

   private static final class User {
      int oid;
      String login;
      String password;
      String name;
      String age;
      String city;
      final Vector inbox = new Vector();
   }

   public static void main(String[] args) throws IOException {
      String[] accounts = new String[args.length - 1];
      System.arraycopy(args, 1, accounts, 0, accounts.length);
      System.out.println("MambaSite on port " + start(Integer.parseInt(args[0]), accounts.length > 0 ? accounts : DEFAULT_ACCOUNTS));
   }

   /** Serves the site on 127.0.0.1:port (0 = a free one) with the accounts "login:password:name:age:city"; returns the port. */
   public static int start(int port, String[] accounts) throws IOException {
      MambaSite site = new MambaSite();
      for (int i = 0; i < accounts.length; i++) {
         String[] f = split(accounts[i], ':', 5);
         User u = new User();
         u.oid = site.users.size() + 1;
         u.login = f[0];
         u.password = f[1];
         u.name = f[2];
         u.age = f[3];
         u.city = f[4];
         site.users.addElement(u);
      }

      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", site);
      server.start();
      return server.getAddress().getPort();
   }

   public synchronized void handle(HttpExchange ex) throws IOException {
      byte[] reply;
      try {
         String path = ex.getRequestURI().getRawPath().substring(1);
         Map p = new LinkedHashMap();
         parse(ex.getRequestURI().getRawQuery(), p);
         parse(new String(PortalServer.readAll(ex.getRequestBody()), "ISO-8859-1"), p);
         String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
         if (path.equals("mobilephoto.phtml")) {
            reply = photos(p);
         } else {
            String page = page(path, p, base);
            if (page == null) {
               ex.sendResponseHeaders(404, -1);
               ex.close();
               return;
            }

            reply = page.getBytes("ISO-8859-1");
         }
      } catch (RuntimeException e) {
         e.printStackTrace();
         ex.sendResponseHeaders(500, -1);
         ex.close();
         return;
      }

      ex.sendResponseHeaders(200, reply.length);
      OutputStream out = ex.getResponseBody();
      out.write(reply);
      out.close();
   }

   private String page(String path, Map p, String base) {
      User me = (User)sessions.get(p.get("s"));
      if (path.equals("") || path.equals("index.phtml")) {
         return front(null);
      } else if (path.equals("login.phtml")) {
         User u = find(p, "login");
         if (u == null || !u.password.equals(p.get("password"))) {
            return front("\u00cd\u00e5\u00e2\u00e5\u00f0\u00ed\u00fb\u00e9 \u00eb\u00ee\u00e3\u00e8\u00ed \u00e8\u00eb\u00e8 \u00ef\u00e0\u00f0\u00ee\u00eb\u00fc");
         }

         String s = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
         sessions.put(s, u);
         return home(u, s, base);
      } else if (path.equals("logout.phtml")) {
         sessions.remove(p.get("s"));
         return front("\u00c2\u00fb \u00e2\u00fb\u00f8\u00eb\u00e8 \u00f1 \u00f1\u00e0\u00e9\u00f2\u00e0");
      } else if (path.equals("search.phtml")) {
         StringBuffer b = new StringBuffer(label("title", "\u00c0\u00ed\u00ea\u00e5\u00f2\u00fb", null));
         for (int i = 0; i < users.size(); i++) {
            User u = (User)users.elementAt(i);
            if (u != me) {
               b.append("<button name=\"user" + u.oid + "\" icon=\"" + photoUrl(u, base) + "\" text=\""
                     + esc(u.name + ", " + u.age) + "\" action=\"" + esc("anketa.phtml?oid=" + u.oid + sid(p)) + "\"/>\n");
            }
         }

         return panel("search", b.toString());
      } else if (path.equals("anketa.phtml")) {
         User u = find(p, "oid");
         if (u == null) {
            return panel("error", label("error", "\u00c0\u00ed\u00ea\u00e5\u00f2\u00e0 \u00ed\u00e5 \u00ed\u00e0\u00e9\u00e4\u00e5\u00ed\u00e0", null));
         }

         String b = label("photo", u.name, photoUrl(u, base)) + label("about", u.age + " \u00eb\u00e5\u00f2, " + u.city, null);
         if (me != null) {
            b = b + "<textfield name=\"text\" label=\"\u00cd\u00e0\u00ef\u00e8\u00f1\u00e0\u00f2\u00fc\" text=\"\"/>\n"
                  + button("send", "\u00ce\u00f2\u00ef\u00f0\u00e0\u00e2\u00e8\u00f2\u00fc",
                  "$message.phtml?dopost=1&oid=" + u.oid + sid(p) + "&text=");
         }

         return panel("anketa", b);
      } else if (me == null && (path.equals("home.phtml") || path.equals("messages.phtml") || path.equals("message.phtml"))) {
         return front("\u00d1\u00e5\u00f1\u00f1\u00e8\u00ff \u00e8\u00f1\u00f2\u00e5\u00ea\u00eb\u00e0, \u00e2\u00ee\u00e9\u00e4\u00e8\u00f2\u00e5 \u00f1\u00ed\u00ee\u00e2\u00e0");
      } else if (path.equals("home.phtml")) {
         return home(me, (String)p.get("s"), base);
      } else if (path.equals("message.phtml")) {
         User to = find(p, "oid");
         String text = (String)p.get("text");
         if (to != null && text != null && text.length() > 0) {
            to.inbox.addElement(new String[]{me.name, text});
         }

         return panel("sent", label("info", "\u00d1\u00ee\u00ee\u00e1\u00f9\u00e5\u00ed\u00e8\u00e5 \u00ee\u00f2\u00ef\u00f0\u00e0\u00e2\u00eb\u00e5\u00ed\u00ee", null)
               + button("home", "\u00cc\u00ee\u00ff \u00e0\u00ed\u00ea\u00e5\u00f2\u00e0", "home.phtml?" + sid(p).substring(1)));
      } else if (path.equals("messages.phtml")) {
         StringBuffer b = new StringBuffer();
         for (int i = 0; i < me.inbox.size(); i++) {
            String[] m = (String[])me.inbox.elementAt(i);
            b.append(label("msg" + i, m[0] + ": " + m[1], null));
         }

         return panel("messages", me.inbox.size() == 0 ? label("msg", "\u00cd\u00e5\u00f2 \u00f1\u00ee\u00ee\u00e1\u00f9\u00e5\u00ed\u00e8\u00e9", null) : b.toString());
      }

      return null;
   }

   private String front(String notice) {
      return panel("front", (notice == null ? "" : label("notice", notice, null))
            + label("title", "\u00c2\u00f5\u00ee\u00e4 \u00ed\u00e0 \u00f1\u00e0\u00e9\u00f2", null)
            + "<textfield name=\"login\" label=\"\u00cb\u00ee\u00e3\u00e8\u00ed\" text=\"\"/>\n"
            + "<passwordfield name=\"password\" label=\"\u00cf\u00e0\u00f0\u00ee\u00eb\u00fc\" text=\"\"/>\n"
            + "<checkbox name=\"level\" value=\"1\" selected=\"true\" text=\"\u00c7\u00e0\u00ef\u00ee\u00ec\u00ed\u00e8\u00f2\u00fc\"/>\n"
            + button("enter", "\u00c2\u00ee\u00e9\u00f2\u00e8", "$login.phtml?login=&password=&level=")
            + button("people", "\u00c0\u00ed\u00ea\u00e5\u00f2\u00fb", "search.phtml"));
   }

   private String home(User u, String s, String base) {
      return panel("home", label("photo", u.name + ", " + u.age + ", " + u.city, photoUrl(u, base))
            + button("inbox", "\u00d1\u00ee\u00ee\u00e1\u00f9\u00e5\u00ed\u00e8\u00ff (" + u.inbox.size() + ")", "messages.phtml?s=" + s)
            + button("people", "\u00c0\u00ed\u00ea\u00e5\u00f2\u00fb", base + "search.phtml?s=" + s)
            + button("logout", "\u00c2\u00fb\u00f5\u00ee\u00e4", "logout.phtml?s=" + s));
   }

   private static String panel(String name, String body) {
      return "<panel name=\"" + name + "\">\n" + label(null, "\u00c7\u00ed\u00e0\u00ea\u00ee\u00ec\u00f1\u00f2\u00e2\u00e0", null) + body + "</panel>\n";
   }

   private static String label(String name, String text, String icon) {
      return "<label" + (name == null ? "" : " name=\"" + name + "\"") + (icon == null ? "" : " icon=\"" + icon + "\"")
            + " text=\"" + esc(text) + "\"/>\n";
   }

   private static String button(String name, String text, String action) {
      return "<button name=\"" + name + "\" text=\"" + esc(text) + "\" action=\"" + esc(action) + "\"/>\n";
   }

   private static String photoUrl(User u, String base) {
      return base + "photos/" + u.oid + ".png";
   }

   private static String sid(Map p) {
      return p.get("s") == null ? "" : "&s=" + p.get("s");
   }

   private User find(Map p, String key) {
      String v = (String)p.get(key);
      for (int i = 0; i < users.size(); i++) {
         User u = (User)users.elementAt(i);
         if (key.equals("oid") ? String.valueOf(u.oid).equals(v) : u.login.equals(v)) {
            return u;
         }
      }

      return null;
   }

   // img0=URL&w0=36&h0=48&f0=png&img1=...: one length per image, then the images; 0 = no such photo.
   private byte[] photos(Map p) throws IOException {
      ByteArrayOutputStream lengths = new ByteArrayOutputStream();
      ByteArrayOutputStream images = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(lengths);
      for (int i = 0; p.get("img" + i) != null; i++) {
         String src = (String)p.get("img" + i);
         int slash = src.lastIndexOf('/');
         User u = null;
         if (src.indexOf("/photos/") != -1 && src.endsWith(".png")) {
            Map q = new HashMap();
            q.put("oid", src.substring(slash + 1, src.length() - 4));
            u = find(q, "oid");
         }

         byte[] img = u == null ? new byte[0] : draw(u, number(p.get("w" + i), 36), number(p.get("h" + i), 48),
               p.get("f" + i) == null ? "png" : (String)p.get("f" + i));
         out.writeInt(img.length);
         images.write(img);
      }

      lengths.write(images.toByteArray());
      return lengths.toByteArray();
   }

   // A face on a background whose colours come from the user's name, age and city.
   private static byte[] draw(User u, int w, int h, String format) throws IOException {
      int hash = (u.name + u.age + u.city).hashCode();
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(new Color(hash & 0x7f7f7f | 0x808080));
      g.fillRect(0, 0, w, h);
      g.setColor(new Color((hash >> 8) & 0x5f5f5f));
      g.fillOval(w / 4, h / 8, w / 2, h * 3 / 8);
      g.fillRect(w / 8, h * 9 / 16, w * 3 / 4, h);
      g.dispose();
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ImageIO.write(img, format, bos);
      return bos.toByteArray();
   }

   private static int number(Object s, int dflt) {
      try {
         return Integer.parseInt((String)s);
      } catch (RuntimeException e) {
         return dflt;
      }
   }

   // The client escapes only '&' (as %26) in Mamba mode; '+' stays itself.
   private static void parse(String query, Map into) {
      if (query == null) {
         return;
      }

      String[] pairs = split(query, '&', 0);
      for (int i = 0; i < pairs.length; i++) {
         int eq = pairs[i].indexOf('=');
         if (eq > 0) {
            into.put(pairs[i].substring(0, eq), decode(pairs[i].substring(eq + 1)));
         }
      }
   }

   private static String decode(String s) {
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c == '%' && i + 2 < s.length()) {
            b.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
            i += 2;
         } else {
            b.append(c);
         }
      }

      return b.toString();
   }

   private static String[] split(String s, char sep, int max) {
      Vector v = new Vector();
      int start = 0;
      int at;
      while ((at = s.indexOf(sep, start)) != -1 && (max == 0 || v.size() < max - 1)) {
         v.addElement(s.substring(start, at));
         start = at + 1;
      }

      v.addElement(s.substring(start));
      String[] parts = new String[v.size()];
      v.copyInto(parts);
      return parts;
   }

   private static String esc(String s) {
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         b.append(c == '&' ? "&amp;" : c == '"' ? "&quot;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : String.valueOf(c));
      }

      return b.toString();
   }
}
