import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/**
 * Name order is required: g_ stores the login that h_ expects, h_ stops the portal, and i_ ends
 * the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalTest {
   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
   }

   /**
    * Counts the logged requests that contain the fragment, which shows whether a page came from
    * the network or from the cache.
    */
   private static int requests(String part) {
      int n = 0;
      for (String r : Phone.portal.requests) {
         if (r.contains(part)) {
            n++;
         }
      }
      return n;
   }

   /** The pixels of the phone's display. */
   private static int[] screen() {
      // Reads the emulated device's display image, so two calls can be compared to see whether
      // anything new was drawn.
      Image image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return pixels;
   }

   @Test
   public void a_linkIsFetchedOnceThenServedFromTheCache() throws Exception {
      Phone.press("news(1)");
      Phone.waitShown("News 1 for guest");
      Phone.press("news(2)");
      Phone.waitShown("News 2 for guest");
      Phone.key(Phone.RIGHT_SOFT);
      Phone.waitShown("News 1 for guest");
      // After going back, the focus is expected on the link that opened the page just left.
      assertEquals("focus restored", "news(2)", PageEngine.focus_owner.getStringAttribute("action"));
      Phone.press("news(2)");
      Phone.waitShown("News 2 for guest");
      // news(2) was opened twice, but only one request for it may reach the portal; the second
      // opening must come from the cache.
      assertEquals(1, requests("action=news&id=2&"));
      Phone.press("back_n(2)");
      Phone.waitShown("Welcome, guest");
      Phone.press("clock");
      Phone.waitShown("Visit 1");
      Phone.press("back");
      Phone.press("clock");
      // The clock page is expected to be fetched again on each visit, so its counter goes from 1
      // to 2.
      Phone.waitShown("Visit 2");
      Phone.press("back");
      Phone.waitShown("Welcome");
   }

   /** Shows a page of this markup as a fetched page is shown. */
   private static UiComponent show(String markup) throws Exception {
      // Parses the markup as ISO-8859-1 bytes, then shows the page on the event thread through
      // callSerially. idle waits until it is up.
      UiComponent page = UiComponent.parseMarkup(new ByteArrayInputStream(markup.getBytes("ISO-8859-1")));
      Display.getDisplay(App.instance).callSerially(() -> PageEngine.showPage(page));
      Phone.idle();
      return page;
   }

   /**
    * A limit for the whole method, in case focus moves or parsing never return.
    */
   @Test(timeout = 60000)
   public void a_pageMarkupCutShortFailsAnEmptyPageShowsAndAFocusedLinkIsScrolledIntoView() throws Exception {
      UiComponent start = PageEngine.top_component;
      // Each string stops inside a tag, attribute or entity. parseMarkup must throw
      // IllegalArgumentException for every one, and reaching fail(cut) means one was accepted.
      for (String cut : new String[]{"<panel><label text=\"News", "<panel><label text=\"News &am", "<panel><lab", "<panel><label te"}) {
         try {
            UiComponent.parseMarkup(new ByteArrayInputStream(cut.getBytes("ISO-8859-1")));
            fail(cut);
         } catch (IllegalArgumentException e) {
         }
      }
      // A panel with no children must still become the page shown.
      UiComponent empty = show("<panel></panel>");
      assertEquals(empty, PageEngine.top_component);
      // The 450-pixel separator is there so that B sits far below A on the page.
      UiComponent page = show("<panel><button text=\"A\" action=\"news(1)\" /><separator height=\"450\" /><button text=\"B\" action=\"news(2)\" /></panel>");
      Phone.focus("B");
      Phone.key(Canvas.LEFT); // no link on the screen above: the focus goes to A, which is shown
      assertEquals("A", PageEngine.focus_owner.getStringAttribute("text").trim());
      // Moving to A is expected to scroll the page back to the top, so its bounds y returns to 0.
      assertEquals(0, page.getRectAttribute("bounds").y);
      // Shows the page held before this method again, as the next methods start from Welcome.
      Display.getDisplay(App.instance).callSerially(() -> PageEngine.showPage(start));
      Phone.waitShown("Welcome");
   }

   @Test
   public void b_formSendsTheTypedValuesAndAnEmptyRequiredFieldGetsTheErrorPage() throws Exception {
      Phone.press("form");
      Phone.waitShown("Agree");
      Phone.press("Send");
      // Sending with the required name empty is expected to give the portal's error page, and
      // RIGHT_SOFT then returns to the form.
      Phone.waitShown("Error: the name is required");
      Phone.key(Phone.RIGHT_SOFT);
      Phone.waitShown("Agree");
      Phone.press("name");
      // Builds a 600-character string of 'a' to fill the name field.
      Phone.answer(new String(new char[600]).replace('\0', 'a'), 0, true);
      Phone.press("name"); // a text past the editor's first 512 characters opens in it too
      Phone.answer("Ivan", 0, true);
      Phone.press("pass");
      Phone.answer("secret", 0, true);
      Phone.press("age");
      // done is false, so Cancel is pressed and the typed age is dropped; that is why the result
      // line shows "age ,".
      Phone.answer("33", 0, false);
      Phone.press("city");
      // No text here: the choice list opens, and index 1 is selected and confirmed.
      Phone.answer(null, 1, true);
      Phone.press("agree");
      Phone.press("Send");
      // The result shows the values sent: the later name, no age, the chosen city, the ticked
      // agree box, and only the length of the password.
      Phone.waitShown("Hello Ivan, age , city omsk, agree 1, password 6 chars");
      Phone.press("back");
      Phone.waitShown("Agree");
      PageEngine.top_component.paint(Image.createImage(PageEngine.screen_width, PageEngine.screen_height).getGraphics()); // the empty justified note
      Phone.press("name");
      Phone.answer("Olga", 0, true);
      Phone.press("Clear"); // a $ action that sends no fields: the form again, empty
      // After Clear, the name field must have no text attribute at all, not an empty one.
      Phone.waitFor(() -> PageEngine.top_component.findChildByName("name").getStringAttribute("text") == null);
      Phone.key(Phone.RIGHT_SOFT);
      Phone.waitShown("Agree");
      Phone.key(Phone.RIGHT_SOFT);
      Phone.waitShown("Welcome");
   }

   @Test
   public void c_menuOpensSelectsRunsAndCloses() throws Exception {
      Phone.press("menus");
      Phone.waitShown("Menu page");
      Phone.focus("wind:m1");
      int[] before = screen();
      Phone.key(Phone.FIRE);
      // The display image must change on the first FIRE, so the menu has to be drawn at once.
      assertTrue("the menu is drawn on the first select", !Arrays.equals(before, screen()));
      assertTrue(PageEngine.windowOpen);
      Phone.key(Phone.RIGHT_SOFT);
      // RIGHT_SOFT closes the open menu without running an item.
      assertTrue(!PageEngine.windowOpen);
      Phone.press("wind:m1");
      Phone.key(Canvas.DOWN);
      // With the menu open and moved down one item, LEFT_SOFT is expected to run that item, which
      // opens the form page.
      Phone.key(Phone.LEFT_SOFT);
      Phone.waitShown("Agree");
      Phone.key(Phone.RIGHT_SOFT);
      Phone.waitShown("Menu page");
      Phone.press("wind:m1");
      // FIRE on the first item of a fresh menu is expected to open News 7.
      Phone.key(Phone.FIRE);
      Phone.waitShown("News 7");
      Phone.press("back_n(2)");
      Phone.waitShown("Welcome");
   }

   @Test
   public void d_tabsBigtextLinksAndPaging() throws Exception {
      Phone.press("tabs");
      Phone.waitShown("Tab one, page 1");
      Phone.focus("bigtext");
      Phone.key(Phone.FIRE);
      // The link inside the big text opens News 3, and RIGHT_SOFT returns to the tab page.
      Phone.waitShown("News 3");
      Phone.key(Phone.RIGHT_SOFT);
      Phone.waitShown("Tab one, page 1");
      Phone.focus("paged");
      // DOWN on the paged component is expected to turn to page 2 while the selected tab stays 0.
      Phone.key(Canvas.DOWN);
      Phone.waitShown("Tab one, page 2");
      assertEquals(0, PageEngine.top_component.getIntAttribute("selected"));
      Phone.key(Canvas.RIGHT);
      assertEquals(1, PageEngine.top_component.getIntAttribute("selected"));
      Phone.press("Form");
      Phone.waitShown("Agree");
      Phone.key(Phone.RIGHT_SOFT);
      // Coming back from the Form page must keep tab 1 selected, not fall back to the first tab.
      Phone.waitFor(() -> PageEngine.top_component.getIntAttribute("selected") == 1);
      Phone.key(Phone.RIGHT_SOFT);
      Phone.waitShown("Welcome");
   }

   @Test
   public void e_iconsAreFetchedInOneRequestAndCached() throws Exception {
      Phone.press("pictures");
      Phone.waitShown("Blue");
      // Both icons must arrive in a single get_img.php request, and that request is the last one
      // logged.
      assertEquals(1, requests("get_img.php"));
      String request = Phone.portal.requests.get(Phone.portal.requests.size() - 1);
      assertTrue(request, request.contains("red.png") && request.contains("blue.png"));
      Vector comps = (Vector)PageEngine.top_component.getAttribute("comps");
      // The first component's icon is expected to be 8 pixels wide once loaded.
      assertEquals(8, ((NamedImage)((UiComponent)comps.elementAt(0)).getAttribute("icon")).image.getWidth());
      Phone.key(Phone.RIGHT_SOFT);
      Phone.press("pictures");
      Phone.waitShown("Blue");
      // The second visit may not fetch the icons again; the count of get_img.php requests stays 1.
      assertEquals(1, requests("get_img.php"));
      comps = (Vector)PageEngine.top_component.getAttribute("comps");
      assertEquals(2, ((Vector)((UiComponent)comps.elementAt(4)).getAttribute("imagelist")).size());
      Phone.key(Phone.RIGHT_SOFT);
      Phone.waitShown("Welcome");
   }

   @Test
   public void f_defaultOptionsAndAPageOptionRestyleClasses() throws Exception {
      // Reads the first component of the Welcome page before any theme page has been opened.
      UiComponent label = (UiComponent)((Vector)PageEngine.top_component.getAttribute("comps")).elementAt(0);
      assertEquals(0xffcc00, label.getIntAttribute("fcolor"));
      Phone.press("themes");
      Phone.waitShown("Dark theme");
      label = (UiComponent)((Vector)PageEngine.top_component.getAttribute("comps")).elementAt(0);
      assertEquals(0x00ff00, label.getIntAttribute("foreground"));
      Phone.press("back");
      Phone.waitShown("Welcome");
      label = (UiComponent)((Vector)PageEngine.top_component.getAttribute("comps")).elementAt(0);
      // Back on Welcome, the first label's foreground is expected to be 0xffffff.
      assertEquals(0xffffff, label.getIntAttribute("foreground"));
   }

   @Test
   public void g_registeredLoginIsSentAtTheNextStart() throws Exception {
      Phone.press("register");
      Phone.press("login");
      // A four-letter Cyrillic login; the expected page text shows one 8-bit character for each
      // letter.
      Phone.answer("\u0432\u0430\u043d\u044f", 0, true);
      Phone.press("password");
      Phone.answer("p&w2", 0, true); // sent escaped at the next start
      Phone.press("Register");
      Phone.waitShown("Registered \u00e2\u00e0\u00ed\u00ff");
      // Clearing start_loaded makes login() fetch the start page again, with the stored
      // credentials.
      PageEngine.start_loaded = false;
      PageEngine.engine.login();
      Phone.waitShown("Welcome, \u00e2\u00e0\u00ed\u00ff");
      Phone.press("register");
      Phone.press("login");
      Phone.answer("anna", 0, true);
      Phone.press("password");
      Phone.answer("pw1", 0, true);
      Phone.press("Register");
      Phone.waitShown("Registered anna");
      PageEngine.start_loaded = false; // as at the next start of the MIDlet
      PageEngine.engine.login();
      Phone.waitShown("Welcome, anna");
      String request = Phone.portal.requests.get(Phone.portal.requests.size() - 1);
      // Only the last registration may be sent: the final start request must carry anna and pw1.
      assertTrue(request, request.contains("&login=anna&password=pw1&"));
   }

   @Test
   public void h_withThePortalDownTheStartFailsPromptlyAndCachedPagesStillOpen() throws Exception {
      Phone.press("news(1)");
      Phone.waitShown("News 1");
      Phone.key(Phone.RIGHT_SOFT);
      // The portal is stopped, so every request from here on must fail.
      Phone.portal.stop();
      long begin = System.currentTimeMillis();
      PageEngine.start_loaded = false;
      PageEngine.engine.login();
      assertTrue(ErrorFlag.failed);
      // login() has to give up within 15 s, flag the failure, and still show the cached Welcome
      // page.
      assertTrue(System.currentTimeMillis() - begin < 15000);
      Phone.waitShown("Welcome, anna");
      Phone.press("news(1)");
      // news(1) was cached before the portal stopped, so it must still open.
      Phone.waitShown("News 1");
      Phone.key(Phone.RIGHT_SOFT);
      Phone.press("themes");
      // The test expects the splash screen's state attribute to read 1 after themes is pressed
      // with the portal down.
      assertEquals(1, PageEngine.splash_screen.getIntAttribute("state"));
   }

   @Test
   public void i_quitSavesTheCacheIndexAndEndsTheMidlet() throws Exception {
      Phone.focus("exit_req");
      // post rather than key, because the press ends the MIDlet.
      Phone.post(Phone.FIRE);
      Phone.waitFor(() -> MIDletBridge.getMIDletContext(App.instance) == null);
      // On quit, record 1 of the "flag" store must begin with byte 1, and the "cat" store must
      // hold a non-empty first record.
      assertEquals(1, RecordStore.openRecordStore("flag", false).getRecord(1)[0]);
      assertTrue(RecordStore.openRecordStore("cat", false).getRecord(1).length > 0);
   }
}
