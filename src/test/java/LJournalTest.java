/*
 * Drives the LiveJournal plug-in against LjServer through login, the paged list, viewing, posting,
 * editing, deleting, comments, other journals and a site that is down. Before the phone starts,
 * raw form POSTs seed twelve posts by alice, a comment by bob on the last of them and one post by
 * bob. The tests run in name order, each starting on the page the previous one left. link and menu
 * move with the keys until the wanted action is under the cursor, then press FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The LiveJournal plug-in (#LJournal) against stubs/LjServer, one job a test, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LJournalTest {
   private static final String PAGE_ERROR = "\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0! \u00c2\u00fb \u00ed\u00e5 \u00e7\u00e0\u00ef\u00ee\u00eb\u00ed\u00e8\u00eb\u00e8";
   private static final String NO_JOURNAL = "\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0! \u00c4\u00e0\u00ed\u00ed\u00fb\u00e9 \u00e6\u00f3\u00f0\u00ed\u00e0\u00eb \u00ed\u00e5 \u00f1\u00f3\u00f9\u00e5\u00f1\u00f2\u00e2\u00f3\u00e5\u00f2";
   private static final String LOGIN_FAILED = "\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0! \u00cb\u00ee\u00e3\u00e8\u00ed \u00e8\u00eb\u00e8 \u00ef\u00e0\u00f0\u00ee\u00eb\u00fc";
   private static final String POST_FAILED = "\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0! \u00cd\u00e5 \u00f3\u00e4\u00e0\u00eb\u00ee\u00f1\u00fc";
   private static final String PASSWORD = "r&b+100%"; // alice's: each of these three is escaped in a form
   private static int port;

   @BeforeClass
   public static void start() throws Exception {
      // Returns the port it bound; accounts are given as user:password.
      port = LjServer.start(0, new String[]{"alice:" + PASSWORD, "bob:pw"});
      String reply = "";
      // Posts 1 to 12 differ in text, subject and minute, so their order in the list can be
      // checked; only the last reply is kept.
      for (int i = 1; i <= 12; i++) {
         reply = send("interface/flat/", "mode=postevent&user=alice&password=r%26b%2B100%25&event=text+" + i + "&subject=subj+" + i
            + "&year=2026&mon=1&day=1&hour=10&min=" + i);
      }
      // The item id lies between the last '/' of the returned url and ".html", so a url ending in
      // /34.html gives 34.
      String url = reply.substring(reply.indexOf("url\n") + 4).trim();
      send("talkpost_do.bml", "itemid=" + url.substring(url.lastIndexOf('/') + 1, url.indexOf(".html"))
         + "&journal=alice&subject=Hi&body=Nice+post&usertype=user&userpost=bob&password=pw");
      send("interface/flat/", "mode=postevent&user=bob&password=pw&event=%D0%9C%D0%B8%D1%80&subject=Bob+post"
         + "&year=2026&mon=1&day=2&hour=9&min=0");
      // The plug-in reads both addresses from these properties; the helper URL is the same server
      // under /lj/.
      Phone.start("LJ-Url: http://127.0.0.1:" + port + "/", "LJ-Helper-Url: http://127.0.0.1:" + port + "/lj/");
   }

   @Test
   public void job1LoginShowsServerErrorAndSavesCredentials() throws Exception {
      Phone.press("#LJournal");
      Phone.type("login", "alice");
      Phone.type("pass", "wrong");
      Phone.press("#login*");
      Phone.waitShown("Invalid password");
      Phone.key(Phone.RIGHT_SOFT);
      Phone.type("login", "alice");
      Phone.type("pass", PASSWORD);
      // With the server marked down, even the right password ends in LOGIN_FAILED; the flag is
      // cleared before the retry.
      LjServer.down = true;
      Phone.press("#login*");
      Phone.waitShown(LOGIN_FAILED);
      LjServer.down = false;
      Phone.key(Phone.RIGHT_SOFT);
      Phone.type("login", "alice");
      Phone.type("pass", PASSWORD);
      Phone.press("#login*");
      // The newest post comes first, so subj1 holds post 12.
      Phone.waitFor(() -> Phone.text("subj1").equals("subj 12"));
      // Going back must show the login page filled from the saved credentials.
      menu("#ljBackN*");
      Phone.waitFor(() -> Phone.text("login").equals("alice") && Phone.text("pass").equals(PASSWORD));
      Phone.press("#login*");
      Phone.waitFor(() -> Phone.text("subj1").equals("subj 12"));
   }

   @Test
   public void job2ListShowsTenPostsAPageWithOlderAndNewer() throws Exception {
      // Ten posts make a page: subj10 holds post 3 and subj11 is empty, so the older page then
      // holds only posts 2 and 1.
      assertEquals("subj 3", Phone.text("subj10"));
      assertEquals("", Phone.text("subj11"));
      link("#ljPrev*");
      Phone.waitFor(() -> Phone.text("subj1").equals("subj 2") && Phone.text("subj2").equals("subj 1") && Phone.text("subj3").equals(""));
      link("#ljNext*");
      Phone.waitFor(() -> Phone.text("subj1").equals("subj 12") && Phone.text("subj10").equals("subj 3"));
   }

   @Test
   public void job3ViewShowsThePostAndItsComments() throws Exception {
      link("#viewForm*");
      Phone.waitShown("Nice post");
      assertTrue(Phone.shown(), Phone.shown().matches(".*text 12.*\\|bob ?\\|.*Nice post.*"));
   }

   @Test
   public void job4NewPostGoesOnTopAndEmptyFieldsShowTheClientError() throws Exception {
      // A post with a subject only must end on PAGE_ERROR.
      menu("#postForm*");
      Phone.type("subject", "Only a subject");
      Phone.press("#post*");
      Phone.waitShown(PAGE_ERROR);
      Phone.key(Phone.RIGHT_SOFT);
      menu("#postForm*");
      // A non-ASCII subject and an '&' in the text must both come back unchanged at the top of the
      // list.
      Phone.type("subject", "\u041d\u043e\u0432\u043e\u0435");
      Phone.type("event", "Fresh & text");
      Phone.press("#post*");
      Phone.waitFor(() -> Phone.text("subj1").equals("\u041d\u043e\u0432\u043e\u0435") && Phone.text("event1").equals("Fresh & text"));
   }

   @Test
   public void job5EditThenDeleteAPost() throws Exception {
      link("#viewForm*");
      link("#editForm*");
      assertEquals("Fresh & text", Phone.text("event"));
      Phone.type("subject", "Edited");
      link("#save*");
      Phone.waitFor(() -> Phone.text("subj1").equals("Edited") && Phone.text("event1").equals("Fresh & text"));
      link("#viewForm*");
      link("#editForm*");
      // Deleting from the edit form returns to the list, with post 12 on top again.
      link("#del*");
      Phone.waitFor(() -> Phone.text("subj1").equals("subj 12"));
   }

   @Test
   public void job6CommentAsUserAndAnonymously() throws Exception {
      link("#commForm*");
      Phone.type("event", "From alice");
      link("#commAdd*");
      Phone.waitFor(() -> Phone.text("subj1").equals("subj 12"));
      link("#commForm*");
      Phone.type("event", "From nobody");
      // Pressing anonim makes the next comment show as anonymous instead of alice.
      Phone.press("anonim");
      link("#commAdd*");
      Phone.waitFor(() -> Phone.text("subj1").equals("subj 12"));
      link("#viewForm*");
      Phone.waitShown("From nobody");
      assertTrue(Phone.shown(), Phone.shown().matches(".*\\|alice ?\\|.*From alice.*\\|anonymous ?\\|.*From nobody.*"));
   }

   @Test
   public void job7OtherJournalsAndTheirPosts() throws Exception {
      menu("#otherForm*");
      Phone.type("nick", "nobody");
      Phone.press("#other*");
      // An unknown nick gives NO_JOURNAL; bob's journal then lists his single post with its date
      // and time.
      Phone.waitShown(NO_JOURNAL);
      Phone.key(Phone.RIGHT_SOFT);
      Phone.type("nick", "bob");
      Phone.press("#other*");
      Phone.waitShown("\u00cc\u00e8\u00f0");
      assertTrue(Phone.shown(), Phone.shown().matches(".*Bob post.*2026-01-02 09:00:00.*"));
      link("#viewOther*");
      assertTrue(Phone.shown(), Phone.shown().matches(".*\\|bob ?\\|Bob post.*"));
      // The comment on bob's post is made as the logged-in alice.
      link("#commForm*");
      Phone.type("event", "Hello bob");
      link("#commAdd*");
      Phone.waitShown("Hello bob");
      assertTrue(Phone.shown(), Phone.shown().matches(".*Bob post.*\\|alice ?\\|.*Hello bob.*"));
   }

   @Test
   public void job8BackThroughThePluginThenToThePortal() throws Exception {
      // #list returns to alice's list; back from a viewed post lands on the list, #Idea on the
      // portal, and entering again goes straight to the list.
      menu("#list*");
      link("#viewForm*");
      Phone.waitShown("text 12");
      menu("#ljBackN*");
      Phone.waitFor(() -> Phone.text("subj1").equals("subj 12") && Phone.text("subj2").equals("subj 11"));
      menu("#Idea");
      Phone.waitShown("Welcome, guest");
      Phone.press("#LJournal");
      Phone.waitFor(() -> Phone.text("subj1").equals("subj 12"));
   }

   @Test
   public void job9WithTheSiteDownAPostShowsAnError() throws Exception {
      // The flag stays set because this is the last test.
      LjServer.down = true;
      menu("#postForm*");
      Phone.type("subject", "Lost");
      Phone.type("event", "Lost too");
      Phone.press("#post*");
      Phone.waitShown(POST_FAILED);
   }

   /** Moves the focus down to the link or button whose action starts with prefix and presses FIRE. */
   private static void link(String prefix) throws Exception {
      for (int i = 0; i < 60; i++) {
         UiComponent f = PageEngine.focus_owner;
         Vector links = (Vector)f.getAttribute("actions");
         // A component with several links keeps them in actions and the current one at
         // curractions, 0 when unset.
         String action = links != null ? (String)links.elementAt(f.getIntAttributeOr("curractions", 0)) : f.getStringAttribute("action");
         if (action != null && action.startsWith(prefix)) {
            Phone.key(Phone.FIRE);
            return;
         }
         Phone.key(Canvas.DOWN);
      }
      throw new AssertionError("no " + prefix + " on " + Phone.shown());
   }

   /** Opens the right-soft-key menu and picks the item with this action. */
   private static void menu(String action) throws Exception {
      Phone.key(Phone.RIGHT_SOFT);
      UiComponent menu = PageEngine.top_component.findChildByName("mRight");
      // The loop has no bound and stops only at the matching item, pressing DOWN once for each
      // item passed.
      for (int i = 0; ; i++) {
         UiComponent item = menu.getChildAt(i);
         if ("i".equals(item.klass)) {
            if (action.equals(item.getStringAttribute("a"))) {
               break;
            }
            Phone.key(Canvas.DOWN);
         }
      }
      Phone.key(Phone.FIRE);
   }

   /** Seeds the stand-in as another client would: a form POST, the reply as text. */
   private static String send(String path, String form) throws Exception {
      HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
      c.setDoOutput(true);
      // setDoOutput turns the request into a POST; the form is sent as UTF-8 and the whole reply
      // is read back.
      c.getOutputStream().write(form.getBytes("UTF-8"));
      return new String(PortalServer.readAll(c.getInputStream()), "UTF-8");
   }
}
