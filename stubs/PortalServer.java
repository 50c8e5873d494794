// Stand-in for the portal server ("broker") the program fetches its pages from (JAD property Work-Url).
// A small HTTP server on this machine: every page is computed from the request (the login sent, the
// session it opened, the form values posted) in the engine's own markup, as cp1251 bytes.
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PortalServer {
   /** Every request the portal received ("GET|POST path?query body"), newest last. */
   public final List<String> requests = new ArrayList<String>();
   /** The phone calls announced by voice_call. */
   public final List<String> calls = new ArrayList<String>();
   private final Map<String, String> sessions = new HashMap<String, String>();
   private final Map<String, String> accounts = new HashMap<String, String>();
   private final HttpServer server;
   private int visits;

   public PortalServer(int port) throws IOException {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", exchange -> {
         try {
            handle(exchange);
         } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
         }
         exchange.close();
      });
      server.start();
   }

   public int port() {
      return server.getAddress().getPort();
   }

   public void stop() {
      server.stop(0);
   }

   public static void main(String[] args) throws IOException {
      new PortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
   }

   private void handle(HttpExchange exchange) throws IOException {
      String path = exchange.getRequestURI().getPath();
      String query = exchange.getRequestURI().getRawQuery();
      String body = new String(readAll(exchange.getRequestBody()), "ISO-8859-1");
      synchronized (this) {
         requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
      }
      Map<String, String> p = parse(query);
      p.putAll(parse(body));
      if (path.endsWith("get_img.php/") || path.endsWith("get_img.php")) {
         reply(exchange, "application/octet-stream", images(p));
      } else if (path.startsWith("/media/")) {
         byte[] media = media(path.substring("/media/".length()));
         if (media == null) {
            exchange.sendResponseHeaders(404, -1);
         } else {
            reply(exchange, path.endsWith(".mid") ? "audio/midi" : "audio/x-wav", media);
         }
      } else {
         String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
         reply(exchange, "text/xml", page(p, base).getBytes("Cp1251"));
      }
   }

   private static void reply(HttpExchange exchange, String type, byte[] data) throws IOException {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(200, data.length);
      OutputStream out = exchange.getResponseBody();
      out.write(data);
      out.close();
   }

   private synchronized String page(Map<String, String> p, String base) {
      String action = p.containsKey("action") ? p.get("action") : "";
      String sid = p.get("sid");
      String user = sid == null ? null : sessions.get(sid);
      if (action.equals("start")) {
         String login = p.get("login");
         String password = p.get("password");
         boolean known = login != null && password != null && password.equals(accounts.get(login));
         user = known ? login : "guest";
         sid = "s" + (sessions.size() + 1);
         sessions.put(sid, user);
         return panel("<?hidden sid=\"" + sid + "\" ?>", "",
            label("Welcome, " + user)
            + button("News", "news(1)") + button("Form", "form") + button("Menus", "menus")
            + button("Tabs", "tabs") + button("Pictures", "pictures") + button("Register", "register")
            + button("Phone", "phone") + button("Themes", "themes") + button("Clock", "clock")
            + button("ICQ", "#IcqClient") + button("LiveJournal", "#LJournal")
            + button("Mamba", "#Mamba") + button("Group chat", "#PGChat")
            + button("Quit", "exit_req"));
      }
      if (user == null) {
         return panel("", "", label("No session"));
      }
      String id = p.get("id");
      if (action.equals("news")) {
         int n = Integer.parseInt(id);
         return panel("", "", label("News " + n + " for " + user)
            + button("Next", "news(" + (n + 1) + ")") + button("Back", "back")
            + button("Back 2", "back_n(2)") + button("Previous", "back_prev"));
      }
      if (action.equals("clock")) {
         visits++;
         return panel("<?hidden cache=\"no\" ?>", "", label("Visit " + visits) + button("Back", "back"));
      }
      if (action.equals("form")) {
         return panel("", "", "<textfield name=\"name\" label=\"Name\" required=\"true\" />"
            + "<passwordfield name=\"pass\" label=\"Password\" />"
            + "<numericfield name=\"age\" label=\"Age\" />"
            + "<combobox name=\"city\" label=\"City\" title=\"City\"><i t=\"Moscow\" v=\"msk\" /><i t=\"Omsk\" v=\"omsk\" /></combobox>"
            + "<checkbox name=\"agree\" text=\"Agree\" />"
            + "<textarea name=\"note\" label=\"Note\" alignment=\"justify\" text=\"\" />"
            + button("Send", "$?action=form_send&amp;name=&amp;pass=&amp;age=&amp;city=&amp;agree=") + button("Clear", "$form"));
      }
      if (action.equals("form_send")) {
         String name = p.get("name");
         if (name == null || name.length() == 0) {
            return panel("", "", label("Error: the name is required") + button("Back", "back"));
         }
         return panel("", "", label("Hello " + name + ", age " + p.get("age") + ", city " + p.get("city")
            + ", agree " + p.get("agree") + ", password " + p.get("pass").length() + " chars") + button("Back", "back"));
      }
      if (action.equals("menus")) {
         return panel("", "", button("Open menu", "wind:m1") + label("Menu page")
            + "<menu name=\"m1\"><i t=\"News 7\" a=\"news(7)\" /><i t=\"Form\" a=\"form\" /><i t=\"Close\" a=\"back\" /></menu>");
      }
      if (action.equals("tabs")) {
         int page = id == null ? 1 : Integer.parseInt(id);
         return "<tabbedpane oname=\"portal\">"
            + "<tab text=\"One\"><panel>" + label("Tab one, page " + page)
            + "<bigtext text=\"Read \"><i t=\"news 3\" a=\"news(3)\" /><i t=\" or \" /><i t=\"news 4\" a=\"news(4)\" /></bigtext>"
            + "<button name=\"pageu\" text=\"Up\" action=\"tabs(" + (page - 1) + ")\" />"
            + "<button name=\"paged\" text=\"Down\" action=\"tabs(" + (page + 1) + ")\" /></panel></tab>"
            + "<tab text=\"Two\"><panel>" + label("Tab two") + button("Form", "form") + "</panel></tab>"
            + "</tabbedpane>";
      }
      if (action.equals("pictures")) {
         return panel("", "", "<label text=\"Red\" icon=\"red.png\" /><label text=\"Blue\" icon=\"blue.png\" />"
            + "<label text=\"None\" icon=\"none.png\" />" + button("Back", "back")
            + "<label isbanner=\"true\" namelist=\"red.png;blue.png\" />");
      }
      if (action.equals("register")) {
         return panel("", "", "<textfield name=\"login\" label=\"Login\" />"
            + "<passwordfield name=\"password\" label=\"Password\" />"
            + button("Register", "$?action=register_send&amp;login=&amp;password="));
      }
      if (action.equals("register_send")) {
         String login = p.get("login");
         accounts.put(login, p.get("password"));
         sessions.put(sid, login);
         return panel("<?hidden login=\"" + login + "\" password=\"" + p.get("password") + "\" ?>", "",
            label("Registered " + login) + button("Back", "back"));
      }
      if (action.equals("phone")) {
         return panel("", "", "<textfield name=\"sms\" label=\"Friend\" />"
            + button("Invite", "sendfriendsms") + button("Pay", "payment(5555,PAY " + user + ")") + button("Subscribe", "pay")
            + button("Call", "event(tel:+79001234567)") + button("Update", "update(" + base + "media/portal.jad)")
            + button("Listen", "preview(media/tone.wav)") + button("Missing", "preview(media/none.wav)")
            + button("Play", "play_audio(" + base + "media/tone.wav)") + button("Stop", "stop")
            + button("Video", "play_video(" + base + "media/tone.wav)"));
      }
      if (action.equals("pay")) {
         return panel("", "", "<label name=\"sms\" text=\"Paying\" init=\"payment(4444,SUB " + user + ")\" />");
      }
      if (action.equals("voice_call")) {
         calls.add(p.get("tel"));
         return "";
      }
      if (action.equals("themes")) {
         return panel("<?hidden option=\"dark\" component.background=\"0x202020\" component.foreground=\"0x00ff00\" component.fcolor=\"0xffff00\" ?>",
            " oname=\"dark\"", label("Dark theme") + button("Back", "back"));
      }
      if (action.equals("chat_login")) {
         return panel("", " oname=\"pampers\" action2=\"#pg_back\"", "<textfield name=\"name\" label=\"Nick\" />" + button("Rooms", "#rooms"));
      }
      if (action.equals("chat_rooms")) {
         String nick = p.get("nick");
         if (nick == null || nick.length() == 0) {
            return "<panel name=\"error\" action2=\"#pg_back\">" + label("Enter a nickname") + "</panel>";
         }
         return panel("", " oname=\"pampers\" action2=\"#pg_back\"", label("Rooms for " + nick) + button("lobby", "#room_lobby") + button("music", "#room_music"));
      }
      return panel("", "", label("Unknown page " + action) + button("Back", "back"));
   }

   /** A page; it names its theme (the JAD's Default-Options "portal" unless extra names another). */
   private static String panel(String head, String extra, String body) {
      return head + "<panel" + (extra.contains("oname=") ? "" : " oname=\"portal\"") + extra + ">" + body + "</panel>";
   }

   private static String label(String text) {
      return "<label text=\"" + text + "\" />";
   }

   private static String button(String text, String action) {
      return "<button text=\"" + text + "\" action=\"" + action + "\" />";
   }

   /** get_img.php: one 4-byte big-endian length per requested name, then the images' bytes. */
   private static byte[] images(Map<String, String> p) throws IOException {
      List<byte[]> found = new ArrayList<byte[]>();
      for (int i = 0; p.containsKey("img" + i); i++) {
         String name = p.get("img" + i);
         int color = name.startsWith("red") ? 0xff0000 : name.startsWith("blue") ? 0x0000ff : -1;
         found.add(color < 0 ? new byte[0] : Png.solid(8, 8, color));
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (byte[] image : found) {
         out.writeInt(image.length);
      }
      for (byte[] image : found) {
         out.write(image);
      }
      return bytes.toByteArray();
   }

   /** A four-second tone as an 8 kHz 8-bit mono WAV; names other than tone.wav are missing. */
   private static byte[] media(String name) throws IOException {
      if (!name.equals("tone.wav")) {
         return null;
      }
      int samples = 4 * 8000;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeBytes("RIFF");
      out.writeInt(Integer.reverseBytes(36 + samples));
      out.writeBytes("WAVEfmt ");
      out.writeInt(Integer.reverseBytes(16));
      out.writeShort(Short.reverseBytes((short)1));
      out.writeShort(Short.reverseBytes((short)1));
      out.writeInt(Integer.reverseBytes(8000));
      out.writeInt(Integer.reverseBytes(8000));
      out.writeShort(Short.reverseBytes((short)1));
      out.writeShort(Short.reverseBytes((short)8));
      out.writeBytes("data");
      out.writeInt(Integer.reverseBytes(samples));
      for (int i = 0; i < samples; i++) {
         out.write((int)(128 + 60 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
      }
      return bytes.toByteArray();
   }

   static Map<String, String> parse(String query) throws IOException {
      Map<String, String> p = new HashMap<String, String>();
      if (query != null) {
         for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
               p.put(pair.substring(0, eq), URLDecoder.decode(new String(pair.substring(eq + 1).getBytes("ISO-8859-1"), "Cp1251"), "Cp1251"));
            }
         }
      }
      return p;
   }

   static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
         bytes.write(buffer, 0, n);
      }
      return bytes.toByteArray();
   }
}
