import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The group chat's jobs, entered from the portal's #PGChat button, against stubs/ChatServer; the other
 * occupant (bob) is a plain HTTP-polling client. One MIDlet a JVM: the jobs run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupChatTest {
   static final String LOBBY = "lobby@conference.chat.example";
   static final String ROOM = LOBBY + "/";
   static final String ALL = "\u00c2\u00f1\u00e5\u00ec";
   static int port;
   static Peer bob;

   /** The other side: logs in and joins the lobby over XEP-0025; received holds every reply. */
   static class Peer {
      String id = "0";
      StringBuffer received = new StringBuffer();

      Peer(String user, String nick) throws Exception {
         post("<stream:stream to='chat.example' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
         post("<iq type='set' id='r'><query xmlns='jabber:iq:register'><username>" + user + "</username><password>pw</password></query></iq>");
         post("<iq type='set' id='a'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>pw</password><resource>pc</resource></query></iq>");
         post("<presence to='" + ROOM + nick + "'/>");
      }

      void post(String xml) throws Exception {
         HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/").openConnection();
         c.setDoOutput(true);
         c.getOutputStream().write((id + "," + xml).getBytes("UTF-8"));
         String cookie = c.getHeaderField("Set-Cookie");
         id = cookie.substring(3, cookie.indexOf(';'));
         received.append(new String(PortalServer.readAll(c.getInputStream()), "UTF-8"));
      }

      /** Polls until a reply holds this text (the phone sends at most every 12 s). */
      void waitFor(String text) throws Exception {
         long end = System.currentTimeMillis() + 20000;
         while (received.indexOf(text) < 0) {
            assertTrue("bob never got " + text + " in " + received, System.currentTimeMillis() < end);
            Thread.sleep(500);
            post("");
         }
      }
   }

   @BeforeClass
   public static void startUp() throws Exception {
      port = ChatServer.start(0);
      Phone.start("Chat-Url: http://127.0.0.1:" + port + "/");
   }

   /** Presses FIRE on the focused field and types the text into the editor it opens. */
   static void type(String text) throws Exception {
      Phone.key(Phone.FIRE);
      Display.getDisplay(App.instance).callSerially(() -> { PageEngine.engine.editForm.setString(text);
         PageEngine.engine.commandAction(PageEngine.FORM_OK, PageEngine.engine.editForm); });
      Phone.idle();
   }

   /** Opens the chat's right-soft menu and runs its item at this index. */
   static void menu(int item) throws Exception {
      Phone.key(Phone.RIGHT_SOFT);
      for (int i = 0; i < item; i++) {
         Phone.key(Canvas.DOWN);
      }
      Phone.key(Phone.FIRE);
   }

   /** The texts shown, without the blanks the layout appends to them. */
   static String shown() {
      return Phone.shown().replaceAll(" +\\|", "|");
   }

   static void waitShown(String text) throws Exception {
      Phone.waitFor(() -> shown().indexOf(text) >= 0);
   }

   @Test
   public void job1NicknameAndRooms() throws Exception {
      Phone.press("register"); // a portal account, its password with an '@' that no chat user name holds
      Phone.press("login");
      Phone.answer("alice", 0, true);
      Phone.press("password");
      Phone.answer("p@ssw0rd", 0, true);
      Phone.press("Register");
      waitShown("Registered alice");
      Phone.press("Back");
      Phone.key(Phone.RIGHT_SOFT);
      Phone.press("#PGChat"); // the nickname never typed into
      Phone.press("#rooms");
      assertEquals("error", Phone.page());
      Phone.key(Phone.RIGHT_SOFT); // #pg_back: main menu
      Phone.press("#PGChat");
      Phone.focus("name");
      type("bob");
      Phone.press("#rooms");
      assertEquals("Rooms for bob|lobby|music|", shown());
   }

   @Test
   public void job2JoinRoom() throws Exception {
      bob = new Peer("bobuser", "bob");
      Phone.press("#room_lobby"); // bob is in the room already
      waitShown("\u00cf\u00ee\u00eb\u00fc\u00e7\u00ee\u00e2\u00e0\u00f2\u00e5\u00eb\u00fc \u00f1 \u00f2\u00e0\u00ea\u00e8\u00ec \u00ed\u00e8\u00ea\u00ed\u00e5\u00e9\u00ec\u00ee\u00ec");
      Phone.key(Phone.RIGHT_SOFT); // back to the rooms, then #pg_back to the nickname
      Phone.key(Phone.RIGHT_SOFT);
      Phone.focus("name");
      type("alice");
      Phone.press("#rooms");
      Phone.press("#room_lobby");
      assertEquals("messages", Phone.page());
      bob.waitFor("<presence from='" + ROOM + "alice'");
      Phone.key(Phone.LEFT_SOFT); // #write: the combobox offers everyone and the occupants but alice
      Vector items = (Vector)PageEngine.top_component.findChildByClass("combobox").getAttribute("comps");
      assertEquals(2, items.size());
      assertEquals("bob", ((UiComponent)items.elementAt(1)).getStringAttribute("t"));
      Phone.key(Phone.RIGHT_SOFT);
      assertEquals("messages", Phone.page());
   }

   @Test
   public void job3ReadMessages() throws Exception {
      bob.post("<message type='chat' to='" + ROOM + "alice'><x xmlns='jabber:x:event'><composing/></x></message>" // typing, no body
         + "<message type='groupchat' to='" + LOBBY + "'><body>news 0</body></message>");
      for (int i = 1; i <= 10; i++) {
         bob.post("<message type='groupchat' to='" + LOBBY + "'><body>news " + i + "</body></message>");
      }
      bob.post("<message type='chat' to='" + ROOM + "alice'><body>psst &amp; &#x416;</body></message>");
      waitShown("psst"); // brought by the next poll
      String shown = shown();
      assertTrue(shown, shown.indexOf(">>bob:|news 0|>>bob:|news 1|") > 0 && shown.endsWith(">>bob \u00e4\u00eb\u00ff alice:|psst & \u0416|"));
      // the newest entry is scrolled into view at the bottom
      UiComponent newest = (UiComponent)((Vector)PageEngine.top_component.getAttribute("comps")).lastElement();
      Bounds own = newest.getRectAttribute("bounds");
      Bounds viewport = PageEngine.top_component.getRectAttribute("port");
      Bounds view = PageEngine.top_component.getRectAttribute("bounds");
      assertEquals(viewport.height, own.y + own.height - view.y);
   }

   @Test
   public void job4WriteAndSend() throws Exception {
      Phone.key(Phone.LEFT_SOFT);
      type("hi all");
      Phone.press("#send");
      waitShown("<<alice:|hi all"); // queued for the next poll, and the next message after it
      Phone.key(Phone.LEFT_SOFT);
      type("only you");
      Phone.press(ALL); // the combobox: pick bob
      Display.getDisplay(App.instance).callSerially(() -> { PageEngine.optionGroup.setSelectedIndex(1, true);
         PageEngine.engine.commandAction(PageEngine.FORM_OK, PageEngine.engine.optionForm); });
      Phone.press("#send");
      waitShown("<<alice \u00e4\u00eb\u00ff bob:|only you");
      bob.waitFor("<message type='groupchat' from='" + ROOM + "alice' to='bobuser@chat.example/pc'><body>hi all</body>");
      bob.waitFor("<message type='chat' from='" + ROOM + "alice' to='bobuser@chat.example/pc'><body>only you</body>");
   }

   @Test
   public void job5Rejoin() throws Exception {
      Phone.key(Phone.RIGHT_SOFT);
      Thread.sleep(12500); // a poll falls due while the menu is open, and waits for it
      Phone.key(Canvas.DOWN);
      Phone.key(Phone.FIRE); // #pg_toRooms
      Phone.press("#room_lobby");
      menu(1);
      Phone.press("#room_lobby");
      bob.post("<message type='groupchat' to='" + LOBBY + "'><body>welcome back</body></message>");
      waitShown("welcome back"); // brought by the next poll, no key pressed
   }

   @Test
   public void job6Navigate() throws Exception {
      menu(1); // #pg_toRooms leaves the room
      assertEquals("Rooms for alice|lobby|music|", shown());
      bob.waitFor("<presence type='unavailable' from='" + ROOM + "alice'");
      Phone.key(Phone.RIGHT_SOFT); // #pg_back
      Phone.focus("name");
      type("\u0410\u043b\u0438\u0441\u0430"); // a Cyrillic nickname
      Phone.press("#rooms");
      Phone.press("#room_lobby");
      menu(2); // #Idea: the main menu, still in the room
      waitShown("Group chat");
      bob.post("<message type='groupchat' to='" + LOBBY + "'><body>while away</body></message>");
      Phone.press("#PGChat"); // resumes the room, in the chat's own theme
      assertEquals("messages", Phone.page());
      assertEquals("pampers", UiComponent.currentOption);
      waitShown("while away");
      bob.received.setLength(0);
      menu(3); // #pg_close leaves the room
      waitShown("Group chat");
      bob.waitFor("<presence type='unavailable' from='" + ROOM + "\u0410\u043b\u0438\u0441\u0430'");
   }
}
