import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Jabber server (chat.example, rooms at conference.chat.example) that GroupChatPlugin
 * reaches over HTTP polling (XEP-0025): every request is a POST "ID,<xml>" ("0,<stream:stream ...>" opens
 * a session), the reply sets "Set-Cookie: ID=..." and carries every stanza queued for that session.
 * Keeps in memory: accounts (jabber:iq:register; a user name with a character a JID cannot hold, such as
 * a space or '@', refused), plaintext logins (jabber:iq:auth), rooms and their
 * occupants (joined by presence to room/nick, left by type='unavailable', a nick held by another session
 * refused with a 409 presence error), presence broadcast, groupchat messages to all occupants and chat
 * messages to one occupant (their body passed on; one without a body, such as a typing notice, goes on
 * without one). Requests are read one byte per character (the phone sends its 8-bit text
 * that way); replies are UTF-8. Usage: java ChatServer PORT (polling URL http://127.0.0.1:PORT/).
 */
public class ChatServer implements HttpHandler {
   static final String DOMAIN = "chat.example";
   static final String MUC = "conference." + DOMAIN;

   /** One polling session: its queued stanzas and, after auth, its JID. */
   static class Session {
      String id;
      String jid;
      StringBuffer queue = new StringBuffer();
   }

   private final Hashtable accounts = new Hashtable();
   private final Hashtable sessions = new Hashtable();
   /** room name -> (nick -> Session) */
   private final Hashtable rooms = new Hashtable();
   private int nextId = 1;

   public static void main(String[] args) throws Exception {
      start(Integer.parseInt(args[0]));
   }

   /** Serves on this port (0: a free one) and returns the port. */
   public static int start(int port) throws java.io.IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", new ChatServer());
      server.start();
      return server.getAddress().getPort();
   }

   public void handle(HttpExchange ex) throws java.io.IOException {
      String request = new String(PortalServer.readAll(ex.getRequestBody()), "ISO-8859-1");
      int comma = request.indexOf(',');
      String reply;
      Session s;
      synchronized (this) {
         s = comma < 0 ? null : request.startsWith("0,") ? newSession() : (Session)sessions.get(request.substring(0, comma));
         if (s != null) {
            String xml = request.substring(comma + 1).trim();
            if (xml.startsWith("<stream:stream")) {
               s.queue.append("<?xml version='1.0'?><stream:stream xmlns:stream='http://etherx.jabber.org/streams' xmlns='jabber:client' id='"
                  + s.id + "' from='" + DOMAIN + "'>");
            } else if (xml.length() > 0) {
               stanzas(s, xml);
            }
         }
         reply = s == null ? null : s.queue.toString();
         if (s != null) {
            s.queue.setLength(0);
         }
      }
      if (s == null) {
         ex.getResponseHeaders().add("Set-Cookie", "ID=-1:0");
         ex.sendResponseHeaders(404, -1);
         ex.close();
         return;
      }
      byte[] body = reply.getBytes("UTF-8");
      ex.getResponseHeaders().add("Set-Cookie", "ID=" + s.id + "; expires=-1");
      ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
      ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
      OutputStream out = ex.getResponseBody();
      out.write(body);
      out.close();
   }

   private Session newSession() {
      Session s = new Session();
      s.id = (System.currentTimeMillis() % 100000) + ":" + nextId++;
      sessions.put(s.id, s);
      return s;
   }

   private void stanzas(Session s, String xml) {
      Element root;
      try {
         root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(("<r>" + xml + "</r>").getBytes("UTF-8"))).getDocumentElement();
      } catch (Exception e) {
         s.queue.append("<stream:error><xml-not-well-formed xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>");
         return;
      }
      NodeList list = root.getChildNodes();
      for (int i = 0; i < list.getLength(); i++) {
         if (list.item(i) instanceof Element) {
            Element st = (Element)list.item(i);
            if (st.getTagName().equals("iq")) {
               iq(s, st);
            } else if (s.jid == null) {
               // Nothing but registration and auth is served before the login.
            } else if (st.getTagName().equals("presence")) {
               presence(s, st);
            } else if (st.getTagName().equals("message")) {
               message(s, st);
            }
         }
      }
   }

   private void iq(Session s, Element iq) {
      String id = iq.getAttribute("id");
      String type = iq.getAttribute("type");
      Element query = child(iq, "query");
      String ns = query == null ? "" : query.getAttribute("xmlns");
      String user = text(query, "username");
      String password = text(query, "password");
      if (ns.equals("jabber:iq:register") && type.equals("get")) {
         s.queue.append("<iq type='result' id='" + esc(id) + "' from='" + DOMAIN + "'><query xmlns='jabber:iq:register'>"
            + "<instructions>Choose a username and password.</instructions><username/><password/></query></iq>");
      } else if (ns.equals("jabber:iq:register") && type.equals("set") && !user.matches("[^\\s\"&'/:<>@]+")) {
         error(s, "iq", id, DOMAIN, "406", "modify", "not-acceptable"); // no JID holds this user name
      } else if (ns.equals("jabber:iq:register") && type.equals("set") && user.length() > 0 && !accounts.containsKey(user)) {
         accounts.put(user, password);
         s.queue.append("<iq type='result' id='" + esc(id) + "' from='" + DOMAIN + "'/>");
      } else if (ns.equals("jabber:iq:register") && type.equals("set")) {
         error(s, "iq", id, DOMAIN, "409", "cancel", "conflict");
      } else if (ns.equals("jabber:iq:auth") && type.equals("get")) {
         s.queue.append("<iq type='result' id='" + esc(id) + "' from='" + DOMAIN + "'><query xmlns='jabber:iq:auth'><username>"
            + esc(user) + "</username><password/><resource/></query></iq>");
      } else if (ns.equals("jabber:iq:auth") && type.equals("set") && password.equals(accounts.get(user))) {
         // XEP-0078 requires a resource in a set and answers not-acceptable when it is missing.
         // This stub accepts an empty resource and builds a JID that ends in a bare '/'.
         s.jid = user + "@" + DOMAIN + "/" + text(query, "resource");
         s.queue.append("<iq type='result' id='" + esc(id) + "' from='" + DOMAIN + "'/>");
      } else if (ns.equals("jabber:iq:auth") && type.equals("set")) {
         error(s, "iq", id, DOMAIN, "401", "auth", "not-authorized");
      } else if (type.equals("get") || type.equals("set")) {
         error(s, "iq", id, DOMAIN, "501", "cancel", "feature-not-implemented");
      }
   }

   private void presence(Session s, Element p) {
      String to = p.getAttribute("to");
      int at = to.indexOf('@');
      int slash = to.indexOf('/');
      if (at < 0 || slash < at || !to.substring(at + 1, slash).equals(MUC)) {
         return;
      }
      String room = to.substring(0, at);
      String nick = to.substring(slash + 1);
      Hashtable occupants = (Hashtable)rooms.get(room);
      if (p.getAttribute("type").length() > 0) {
         if (p.getAttribute("type").equals("unavailable") && occupants != null && occupants.get(nick) == s) {
            broadcast(occupants, "<presence type='unavailable' from='" + esc(to) + "'/>");
            occupants.remove(nick);
         }
         return;
      }
      if (occupants == null) {
         occupants = new Hashtable();
         rooms.put(room, occupants);
      }
      Session holder = (Session)occupants.get(nick);
      if (holder == s) {
         return;
      }
      if (holder != null || nick.length() == 0) {
         error(s, "presence", null, to, "409", "cancel", "conflict");
         return;
      }
      for (Enumeration e = occupants.keys(); e.hasMoreElements(); ) {
         s.queue.append("<presence from='" + esc(room + "@" + MUC + "/" + e.nextElement()) + "' to='" + esc(s.jid) + "'/>");
      }
      occupants.put(nick, s);
      // XEP-0045 services add an x element in the muc#user namespace, giving the occupant's
      // affiliation and role, to each occupant presence, and mark the joiner's own presence with
      // status code 110. This stub sends bare presence, here and for the existing occupants listed
      // above.
      broadcast(occupants, "<presence from='" + esc(to) + "'/>");
   }

   private void message(Session s, Element m) {
      String to = m.getAttribute("to");
      String type = m.getAttribute("type");
      int at = to.indexOf('@');
      int slash = to.indexOf('/');
      Hashtable occupants = at < 0 ? null : (Hashtable)rooms.get(to.substring(0, at));
      String from = occupants == null ? null : nickOf(occupants, s);
      Element body = child(m, "body");
      if (from == null) {
         error(s, "message", m.getAttribute("id"), to, "406", "modify", "not-acceptable");
         return;
      }
      from = to.substring(0, at) + "@" + MUC + "/" + from;
      String text = (body == null ? "" : "<body>" + esc(body.getTextContent()) + "</body>") + "</message>";
      if (type.equals("groupchat") && slash < 0) {
         broadcast(occupants, "<message type='groupchat' from='" + esc(from) + "'>" + text);
      } else if (slash > 0 && occupants.get(to.substring(slash + 1)) != null) {
         Session target = (Session)occupants.get(to.substring(slash + 1));
         target.queue.append("<message type='chat' from='" + esc(from) + "' to='" + esc(target.jid) + "'>" + text);
      } else {
         error(s, "message", m.getAttribute("id"), to, "404", "cancel", "item-not-found");
      }
   }

   private static String nickOf(Hashtable occupants, Session s) {
      for (Enumeration e = occupants.keys(); e.hasMoreElements(); ) {
         Object nick = e.nextElement();
         if (occupants.get(nick) == s) {
            return (String)nick;
         }
      }
      return null;
   }

   /** Queues the stanza (its opening tag still without a 'to') for every occupant. */
   private static void broadcast(Hashtable occupants, String stanza) {
      int end = stanza.indexOf('>') - (stanza.charAt(stanza.indexOf('>') - 1) == '/' ? 1 : 0);
      for (Enumeration e = occupants.elements(); e.hasMoreElements(); ) {
         Session o = (Session)e.nextElement();
         o.queue.append(stanza.substring(0, end) + " to='" + esc(o.jid) + "'" + stanza.substring(end));
      }
   }

   private static void error(Session s, String kind, String id, String from, String code, String type, String condition) {
      s.queue.append("<" + kind + " type='error'" + (id == null || id.length() == 0 ? "" : " id='" + esc(id) + "'") + " from='" + esc(from)
         + "'><error code='" + code + "' type='" + type + "'><" + condition + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></" + kind + ">");
   }

   private static Element child(Element parent, String name) {
      NodeList list = parent == null ? null : parent.getElementsByTagName(name);
      return list == null || list.getLength() == 0 ? null : (Element)list.item(0);
   }

   private static String text(Element parent, String name) {
      Element e = child(parent, name);
      return e == null ? "" : e.getTextContent();
   }

   private static String esc(String s) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; s != null && i < s.length(); i++) {
         char c = s.charAt(i);
         sb.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '\'' ? "&apos;" : c == '"' ? "&quot;" : String.valueOf(c));
      }
      return sb.toString();
   }
}
