/*
 * Keeps accounts, journals, posts and comments only in memory and listens on the loopback address
 * alone, so all data is lost when the process stops, unlike the real site.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the LiveJournal servers LJournalMain talks to (no registry serves them):
 * the flat interface (POST LJ-Url + "interface/flat/": login, getevents lastn/one, postevent,
 * editevent, an empty event deletes), the comment form (POST LJ-Url + "talkpost_do.bml") and the
 * two helper scripts (GET LJ-Helper-Url + "parse.php": a post's comments as key/value lines;
 * "rss.php": a journal's latest posts in a binary list). Journals, posts and comments are kept in
 * memory per user, passwords are checked. The flat interface answers in UTF-8 (the client decodes
 * it so); the helper scripts answer in cp1251, the bytes the client draws.
 * Usage: java LjServer PORT [name:password | file with one name:password a line] ...
 */
public class LjServer implements HttpHandler {
   private static final String CP1251 = "windows-1251";
   private static final int RSS_ITEMS = 25;

   private final Map accounts = new HashMap();  // name -> password
   private final Map journals = new HashMap();  // name -> List of Post, in posting order
   private final Random random = new Random();
   private int port;
   /** While set, every request is answered 503 (Service Unavailable), as when the site is down. */
   public static boolean down;

   private static class Post {
      int itemid, anum;
      String subject, event, time;
      List comments = new ArrayList();
   }

   private static class Comment {
      String user, subject, body, time;
   }

   public static void main(String[] args) throws IOException {
      if (args.length == 0) {
         System.out.println("usage: java LjServer PORT [name:password | accounts-file] ...");
         return;
      }

      String[] rest = new String[args.length - 1];
      System.arraycopy(args, 1, rest, 0, rest.length);
      System.out.println("LjServer listening on port " + start(Integer.parseInt(args[0]), rest));
   }

   /** Starts a server on the loopback port (0 = any free one) and returns the port. */
   public static int start(int port, String[] accounts) throws IOException {
      LjServer lj = new LjServer();
      for (int i = 0; i < accounts.length; i++) {
         if (new File(accounts[i]).isFile()) {
            BufferedReader in = new BufferedReader(new FileReader(accounts[i]));
            String line;
            while ((line = in.readLine()) != null) {
               lj.addAccount(line.trim());
            }
            in.close();
         } else {
            lj.addAccount(accounts[i]);
         }
      }

      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", lj);
      server.start();
      lj.port = server.getAddress().getPort();
      return lj.port;
   }

   private void addAccount(String pair) {
      int colon = pair.indexOf(':');
      if (colon > 0 && !pair.startsWith("#")) {
         String name = canonical(pair.substring(0, colon));
         accounts.put(name, pair.substring(colon + 1));
         journals.put(name, new ArrayList());
      }
   }

   /** Journal names as the site keeps them: lower case, '-' read as '_'. */
   private static String canonical(String name) {
      return name == null ? "" : name.trim().toLowerCase().replace('-', '_');
   }

   public synchronized void handle(HttpExchange ex) throws IOException {
      String path = ex.getRequestURI().getPath();
      Map params = new HashMap();
      parseForm(ex.getRequestURI().getRawQuery(), params);
      if ("POST".equals(ex.getRequestMethod())) {
         parseForm(new String(PortalServer.readAll(ex.getRequestBody()), "ISO-8859-1"), params);
      }
      if (down) {
         ex.sendResponseHeaders(503, -1);
         ex.close();
         return;
      }

      String host = ex.getRequestHeaders().getFirst("Host");
      if (host == null) {
         host = "127.0.0.1:" + port;
      }

      byte[] reply;
      try {
         if (path.endsWith("interface/flat") || path.endsWith("interface/flat/")) {
            reply = flat(params, host).getBytes("UTF-8");
         } else if (path.endsWith("talkpost_do.bml")) {
            reply = talkpost(params).getBytes("UTF-8");
         } else if (path.endsWith("parse.php")) {
            reply = parse(params);
         } else if (path.endsWith("rss.php")) {
            reply = rss(params, host);
         } else {
            reply = null;
         }
      } catch (RuntimeException e) {
         e.printStackTrace();
         reply = null;
      }

      if (reply == null) {
         ex.sendResponseHeaders(404, -1);
         ex.close();
         return;
      }

      ex.getResponseHeaders().set("Content-Type", "text/plain");
      ex.sendResponseHeaders(200, reply.length);
      OutputStream out = ex.getResponseBody();
      out.write(reply);
      out.close();
   }

   // ---- flat interface ----

   private String flat(Map p, String host) {
      String mode = str(p, "mode");
      String user = canonical(str(p, "user"));
      String pass = (String)accounts.get(user);
      if (pass == null) {
         return fail("Invalid username");
      }

      // Only the plain password parameter is checked; the real flat interface also accepts
      // hpassword and challenge-response login, which this stub rejects as "Invalid password".
      if (!pass.equals(str(p, "password"))) {
         return fail("Invalid password");
      }

      List posts = (List)journals.get(user);
      StringBuffer out = new StringBuffer();
      // Login answers with success and name alone; the real server also returns fields such as
      // friend groups, moods and shared journals.
      if (mode.equals("login")) {
         line(out, "success", "OK");
         line(out, "name", user);
      } else if (mode.equals("getevents")) {
         List found = new ArrayList();
         String type = str(p, "selecttype");
         if (type.equals("one")) {
            Post post = find(posts, num(p, "itemid", -1));
            if (post != null) {
               found.add(post);
            }
         } else if (type.equals("lastn")) {
            String before = str(p, "beforedate");
            int howmany = Math.min(num(p, "howmany", 20), 50);
            List sorted = newestFirst(posts);
            for (int i = 0; i < sorted.size() && found.size() < howmany; i++) {
               Post post = (Post)sorted.get(i);
               if (before.length() == 0 || post.time.compareTo(before) < 0) {
                  found.add(post);
               }
            }
         } else {
            return fail("Invalid selecttype");
         }

         int truncate = num(p, "truncate", 0);
         line(out, "success", "OK");
         line(out, "events_count", String.valueOf(found.size()));
         for (int i = 0; i < found.size(); i++) {
            Post post = (Post)found.get(i);
            String key = "events_" + (i + 1) + "_";
            line(out, key + "itemid", String.valueOf(post.itemid));
            line(out, key + "anum", String.valueOf(post.anum));
            line(out, key + "eventtime", post.time);
            line(out, key + "subject", post.subject.replace('\n', ' '));
            line(out, key + "event", urlEncode(truncate(post.event, truncate)));
            line(out, key + "url", url(host, user, post));
         }
      } else if (mode.equals("postevent") || mode.equals("editevent")) {
         Post post;
         String event = str(p, "event");
         if (mode.equals("postevent")) {
            if (event.trim().length() == 0) {
               return fail("Message looks to be empty");
            }

            post = new Post();
            post.itemid = posts.size() == 0 ? 1 : ((Post)posts.get(posts.size() - 1)).itemid + 1;
            post.anum = random.nextInt(256);
         } else {
            post = find(posts, num(p, "itemid", -1));
            if (post == null) {
               return fail("Invalid itemid");
            }

            if (event.length() == 0) {
               posts.remove(post);
               line(out, "success", "OK");
               line(out, "itemid", String.valueOf(post.itemid));
               return out.toString();
            }
         }

         String time = time(p);
         if (time == null && post.time == null) {
            return fail("Invalid date");
         }

         post.subject = str(p, "subject");
         post.event = event;
         if (time != null) {
            post.time = time;
         }

         if (!posts.contains(post)) {
            posts.add(post);
         }

         line(out, "success", "OK");
         line(out, "itemid", String.valueOf(post.itemid));
         line(out, "anum", String.valueOf(post.anum));
         line(out, "url", url(host, user, post));
      } else {
         return fail("Unknown method");
      }

      return out.toString();
   }

   private static String fail(String msg) {
      StringBuffer out = new StringBuffer();
      line(out, "success", "FAIL");
      line(out, "errmsg", msg);
      return out.toString();
   }

   private static void line(StringBuffer out, String key, String value) {
      out.append(key).append('\n').append(value).append('\n');
   }

   /** yyyy-mm-dd hh:mm:00 from the year, mon, day, hour and min fields; null when one is missing or wrong. */
   private static String time(Map p) {
      int year = num(p, "year", -1), mon = num(p, "mon", -1), day = num(p, "day", -1);
      int hour = num(p, "hour", -1), min = num(p, "min", -1);
      if (year < 1 || mon < 1 || mon > 12 || day < 1 || day > 31 || hour < 0 || hour > 23 || min < 0 || min > 59) {
         return null;
      }

      return pad(year, 4) + "-" + pad(mon, 2) + "-" + pad(day, 2) + " " + pad(hour, 2) + ":" + pad(min, 2) + ":00";
   }

   private static String pad(int n, int width) {
      String s = String.valueOf(n);
      while (s.length() < width) {
         s = "0" + s;
      }

      return s;
   }

   private static List newestFirst(List posts) {
      List sorted = new ArrayList(posts);
      java.util.Collections.sort(sorted, new java.util.Comparator() {
         public int compare(Object a, Object b) {
            Post x = (Post)a, y = (Post)b;
            int c = y.time.compareTo(x.time);
            return c != 0 ? c : y.itemid - x.itemid;
         }
      });
      return sorted;
   }

   private static Post find(List posts, int itemid) {
      if (itemid == -1 && posts.size() > 0) {
         return (Post)newestFirst(posts).get(0);
      }

      for (int i = 0; i < posts.size(); i++) {
         if (((Post)posts.get(i)).itemid == itemid) {
            return (Post)posts.get(i);
         }
      }

      return null;
   }

   /**
    * Post URLs point back at this server's host with the journal as the first path segment, not at
    * the live site's journal addresses; ditemid is itemid * 256 + anum, as on the real site, e.g.
    * itemid 3, anum 17 gives 785.html.
    */
   private static String url(String host, String journal, Post post) {
      return "http://" + host + "/" + journal + "/" + (post.itemid * 256 + post.anum) + ".html";
   }

   private static String truncate(String text, int max) {
      if (max <= 3 || text.length() <= max) {
         return text;
      }

      return text.substring(0, max - 3) + "...";
   }

   // ---- comments ----

   private String talkpost(Map p) {
      String journal = canonical(str(p, "journal"));
      Post post = byDitemid((List)journals.get(journal), num(p, "itemid", -1));
      if (post == null) {
         return "Error: no such entry";
      }

      Comment c = new Comment();
      if (str(p, "usertype").equals("user")) {
         c.user = canonical(str(p, "userpost"));
         String pass = (String)accounts.get(c.user);
         if (pass == null || !pass.equals(str(p, "password"))) {
            return "Error: invalid username or password";
         }
      } else {
         c.user = "anonymous";
      }

      c.body = str(p, "body");
      if (c.body.trim().length() == 0) {
         return "Error: your comment is empty";
      }

      c.subject = str(p, "subject");
      c.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
      post.comments.add(c);
      return "Comment posted to " + journal + " entry " + str(p, "itemid");
   }

   private static Post byDitemid(List posts, int ditemid) {
      if (posts == null || ditemid < 0) {
         return null;
      }

      Post post = find(posts, ditemid >> 8);
      return post != null && post.anum == (ditemid & 255) ? post : null;
   }

   /** The post named by a url http://host/journal/ditemid.html, or null. */
   private Post byUrl(String url) {
      int end = url.lastIndexOf(".html");
      int slash = url.lastIndexOf('/', end);
      int start = url.lastIndexOf('/', slash - 1);
      if (end < 0 || slash < 0 || start < 0) {
         return null;
      }

      try {
         return byDitemid((List)journals.get(url.substring(start + 1, slash)), Integer.parseInt(url.substring(slash + 1, end)));
      } catch (NumberFormatException e) {
         return null;
      }
   }

   // ---- helper scripts ----

   /** parse.php: the comments of the post at url (with post=1 the post itself comes first). */
   private byte[] parse(Map p) {
      String url = str(p, "url");
      Post post = byUrl(url);
      if (post == null) {
         return null;
      }

      List entries = new ArrayList();
      if (str(p, "post").equals("1")) {
         Comment c = new Comment();
         c.user = url.substring(url.lastIndexOf('/', url.lastIndexOf('/') - 1) + 1, url.lastIndexOf('/'));
         c.subject = post.subject;
         c.body = post.event;
         c.time = post.time;
         entries.add(c);
      }

      entries.addAll(post.comments);
      StringBuffer out = new StringBuffer();
      line(out, "num_comment", String.valueOf(entries.size()));
      for (int k = 1; k <= entries.size(); k++) {
         Comment c = (Comment)entries.get(k - 1);
         line(out, "com_user_" + k, c.user);
         line(out, "com_sub_" + k, oneLine(c.subject));
         line(out, "com_event_" + k, oneLine(c.body));
         line(out, "com_time_" + k, c.time);
      }

      return cp1251(out.toString());
   }

   /** Line breaks inside a value go as '\r' (the client turns them back into '\n'). */
   private static String oneLine(String s) {
      return s.replace("\r\n", "\r").replace('\n', '\r');
   }

   /** rss.php: the journal's latest posts: count, then subject, time, text and url of each. */
   private byte[] rss(Map p, String host) {
      String journal = canonical(str(p, "user"));
      List posts = (List)journals.get(journal);
      if (posts == null) {
         return null;
      }

      List sorted = newestFirst(posts);
      int n = Math.min(sorted.size(), RSS_ITEMS);
      int truncate = num(p, "truncate", 0);
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeShort(n);
         for (int i = 0; i < n; i++) {
            Post post = (Post)sorted.get(i);
            String[] fields = {post.subject, post.time, truncate(post.event, truncate), url(host, journal, post)};
            for (int k = 0; k < fields.length; k++) {
               byte[] b = cp1251(fields[k]);
               out.writeShort(b.length);
               out.write(b);
            }
         }

         return bytes.toByteArray();
      } catch (IOException e) {
         return null;
      }
   }

   // ---- helpers ----

   private static byte[] cp1251(String s) {
      try {
         return s.getBytes(CP1251);
      } catch (IOException e) {
         return s.getBytes();
      }
   }

   private static String urlEncode(String s) {
      try {
         return URLEncoder.encode(s, "UTF-8");
      } catch (IOException e) {
         return s;
      }
   }

   private static void parseForm(String form, Map params) {
      if (form == null) {
         return;
      }

      String[] pairs = form.split("&");
      for (int i = 0; i < pairs.length; i++) {
         int eq = pairs[i].indexOf('=');
         if (eq > 0) {
            params.put(pairs[i].substring(0, eq), decode(pairs[i].substring(eq + 1)));
         }
      }
   }

   private static String decode(String s) {
      try {
         return URLDecoder.decode(s, "UTF-8");
      } catch (Exception e) {
         return s;
      }
   }

   private static String str(Map p, String key) {
      String s = (String)p.get(key);
      return s == null ? "" : s;
   }

   private static int num(Map p, String key, int dflt) {
      try {
         return Integer.parseInt(str(p, key).trim());
      } catch (NumberFormatException e) {
         return dflt;
      }
   }
}
