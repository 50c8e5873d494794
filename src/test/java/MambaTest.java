import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The Mamba plug-in against the site stand-in (root at 127.0.0.1, login host at localhost), entered from the portal. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MambaTest {
   static String root;
   static String loginHost;

   @BeforeClass
   public static void startUp() throws Exception {
      // Accounts as login:password:name:age:city.
      int port = MambaSite.start(0, new String[]{"anna:secret:Anna:25:Moscow", "boris:qwerty:Boris:31:Tula"});
      root = "http://127.0.0.1:" + port + "/";
      loginHost = "http://localhost:" + port + "/";
      Phone.start("Mamba-Url: " + root, "Mamba-Login-Url: " + loginHost);
   }

   /** The actions of the plug-in's menu on the page shown. */
   static String menu() {
      Vector items = (Vector)PageEngine.top_component.findChildByName("mRight").getAttribute("comps");
      String actions = "";
      for (int i = 0; i < items.size(); i++) {
         String a = ((UiComponent)items.elementAt(i)).getStringAttribute("a");
         // Items without an "a" attribute add nothing, so the result lists only actions, each
         // followed by '|'.
         actions = actions + (a == null ? "" : a + "|");
      }
      return actions;
   }

   /** Chooses an item of the plug-in's menu with the keys. */
   static void choose(String action) throws Exception {
      String items = menu();
      Phone.key(Phone.RIGHT_SOFT);
      // Presses DOWN as many times as the action's position in the list, so in "back|#Idea|"
      // choosing #Idea takes one press.
      for (int i = java.util.Arrays.asList(items.split("\\|")).indexOf(action); i > 0; i--) {
         Phone.key(Canvas.DOWN);
      }
      Phone.key(Phone.FIRE);
   }

   static String top(int fromEnd) {
      // fromEnd 0 is the newest page; element 0 of each entry is its address.
      return (String)((Object[])MambaService.pageStack.elementAt(MambaService.pageStack.size() - 1 - fromEnd))[0];
   }

   /** Leaves to the portal and enters again as after a restart: the plug-in's history is gone. */
   static void reenterFresh() throws Exception {
      choose("#Idea");
      // Clearing the stack drops the history, as a restart would, before entering again.
      MambaService.pageStack.removeAllElements();
      Phone.press("#Mamba");
   }

   @Test
   public void a_enterShowsFirstPageWithMenu() throws Exception {
      Phone.press("#Mamba");
      assertEquals("front", Phone.page());
      assertEquals("#Idea|", menu());
      assertEquals(root, top(0));
   }

   @Test
   public void b_loginCapturesCredentialsAndNextEntryLogsIn() throws Exception {
      Phone.type("login", "anna");
      Phone.type("password", "wrong");
      Phone.press("enter");
      assertTrue(Phone.shown().startsWith("\u00c7\u00ed\u00e0\u00ea\u00ee\u00ec\u00f1\u00f2\u00e2\u00e0 |\u00cd\u00e5\u00e2\u00e5\u00f0\u00ed\u00fb\u00e9"));
      Phone.type("login", "anna");
      Phone.type("password", "secret");
      Phone.press("enter");
      assertEquals("home", Phone.page());
      // Login, password and a flag, each followed by &#.
      assertEquals("anna&#secret&#1&#", RecordStoreCache.readRecordString("sys_mamba_rms"));
      reenterFresh();
      assertEquals("home", Phone.page());
      // Entering with saved credentials goes straight to login.phtml on the login host, with them
      // in the query.
      assertTrue(top(0).startsWith(loginHost + "login.phtml?login=anna&password=secret&"));
   }

   @Test
   public void c_linksResolveAgainstCurrentHostAndBackWorks() throws Exception {
      Phone.press("inbox");
      assertEquals("messages", Phone.page());
      // A link on a page from the login host resolves against that host, not the root.
      assertTrue(top(0).startsWith(loginHost + "messages.phtml?s="));
      assertEquals("back|#Idea|", menu());
      choose("back");
      assertEquals("home", Phone.page());
      Phone.press("people");
      Phone.press("user2");
      assertEquals("anketa", Phone.page());
      assertTrue(top(0).startsWith(loginHost + "anketa.phtml?oid=2&s="));
      choose("back");
      assertEquals("search", Phone.page());
      // The stack now holds only home and search.
      assertEquals(2, MambaService.pageStack.size());
   }

   @Test
   public void d_photosComeFromMobilephoto() throws Exception {
      NamedImage photo = (NamedImage)PageEngine.top_component.findChildByName("user2").getAttribute("icon");
      assertEquals(36, photo.image.getWidth());
      assertEquals(48, photo.image.getHeight());
   }

   @Test
   public void e_ideaReturnsToPortalAndReentryResumes() throws Exception {
      choose("#Idea");
      // Back on the portal the focus rests on the #Mamba entry, and entering again resumes on
      // search.
      assertEquals("#Mamba", PageEngine.focus_owner.getStringAttribute("action"));
      assertTrue(Phone.shown().indexOf("Welcome") >= 0);
      Phone.press("#Mamba");
      assertEquals("search", Phone.page());
   }

   @Test
   public void f_logoutClearsCredentials() throws Exception {
      choose("back");
      Phone.press("logout");
      assertEquals("front", Phone.page());
      // Logout empties all three fields of the record.
      assertEquals("&#&#&#", RecordStoreCache.readRecordString("sys_mamba_rms"));
      reenterFresh();
      assertEquals("front", Phone.page());
   }

   @Test
   public void g_reentryDropsPendingMessagePost() throws Exception {
      Phone.type("login", "anna");
      Phone.type("password", "secret");
      Phone.press("enter");
      Phone.press("people");
      Phone.press("user2");
      Phone.type("text", "hello");
      Phone.press("send");
      assertEquals("sent", Phone.page());
      choose("#Idea");
      Phone.press("#Mamba");
      // Entering again shows the profile page and does not send the message again; its address is
      // now on the root host.
      assertEquals("anketa", Phone.page());
      assertTrue(top(0).startsWith(root + "anketa.phtml?oid=2&s="));
   }

   @Test
   public void h_failedEntryReturnsToWorkingPortal() throws Exception {
      choose("#Idea");
      MambaService.pageStack.removeAllElements();
      // Both addresses point at port 1 on loopback, so entering fails; the portal must come back
      // and still handle its own form.
      PageEngine.mamba_url = PageEngine.mamba_login_url = "http://127.0.0.1:1/";
      Phone.press("#Mamba");
      Phone.waitShown("Welcome");
      Phone.press("form");
      Phone.type("name", "Ivan");
      Phone.press("Send");
      Phone.waitShown("Hello Ivan");
   }
}
