import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet as the emulator does (MicroEmulator's Headless, in-memory record stores) from the
 * shipped JAD, with Work-Url and the given extra properties pointed at stand-ins on this machine,
 * and presses the phone's keys. One MIDlet a JVM: surefire forks a JVM for each test class.
 */
public final class Phone {
   public static PortalServer portal;

   /** Starts the portal stand-in and the MIDlet; extra holds more "Key: value" JAD lines. */
   public static void start(String... extra) throws Exception {
      portal = new PortalServer(0);
      String jad = new String(Files.readAllBytes(new File("src/main/jad/portal.jad").toPath()), "ISO-8859-1");
      jad = jad.replace("http://127.0.0.1:8080/", "http://127.0.0.1:" + portal.port() + "/");
      for (String line : extra) {
         jad = jad.replaceAll("(?m)^" + line.substring(0, line.indexOf(':') + 1) + ".*\n", "") + line + "\n";
      }
      File file = File.createTempFile("portal", ".jad");
      file.deleteOnExit();
      Files.write(file.toPath(), jad.getBytes("ISO-8859-1"));
      System.setProperty("sms.outbox", File.createTempFile("outbox", ".txt").getPath());
      new Thread(() -> Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", file.getPath(), "App"})).start();
      waitFor(() -> App.canvas != null && PageEngine.top_component != null && PageEngine.sessionid != null);
   }

   public interface Condition {
      boolean holds() throws Exception;
   }

   public static void waitFor(Condition condition) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out; page shows: " + shown());
         }
         Thread.sleep(50);
      }
   }

   /**
    * Presses a key as the emulator does, through the display's event queue: a game action
    * (Canvas.UP, Canvas.FIRE...) or a raw soft key code (-6, -7). Returns once the press is handled.
    */
   public static void key(int key) throws Exception {
      post(key);
      idle();
   }

   /** Posts a key press without waiting for it (the MIDlet may end on it). */
   public static void post(int key) {
      int code = key < 0 ? key : PageEngine.engine.getKeyCode(key);
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess(); // the MIDlet may end on the press
      display.keyPressed(code);
      display.keyReleased(code);
   }

   /** Waits until the display's event queue has run everything posted so far. */
   public static void idle() throws Exception {
      final boolean[] done = new boolean[1];
      Display.getDisplay(App.instance).callSerially(() -> done[0] = true);
      waitFor(() -> done[0]);
   }

   public static final int LEFT_SOFT = -6;
   public static final int RIGHT_SOFT = -7;
   public static final int FIRE = Canvas.FIRE;

   /** Moves the focus down until it rests on the component with this text or action, then presses FIRE. */
   public static void press(String textOrAction) throws Exception {
      focus(textOrAction);
      key(FIRE);
   }

   public static void focus(String textOrAction) throws Exception {
      for (int i = 0; i < 80 && !matches(PageEngine.focus_owner, textOrAction); i++) {
         key(i < 40 ? Canvas.DOWN : Canvas.UP);
      }
      if (!matches(PageEngine.focus_owner, textOrAction)) {
         throw new AssertionError("no " + textOrAction + " on " + shown());
      }
   }

   private static boolean matches(UiComponent c, String textOrAction) {
      return c != null && (textOrAction.equals(c.getStringAttributeOr("text", "").trim()) || textOrAction.equals(c.getStringAttribute("action"))
         || textOrAction.equals(c.getStringAttribute("name")) || textOrAction.equals(c.klass));
   }

   /** Answers the screen the phone shows (a TextBox or the combobox's choice list) with Done or Cancel. */
   public static void answer(String text, int choice, boolean done) throws Exception {
      Display.getDisplay(App.instance).callSerially(() -> {
         PageEngine engine = PageEngine.engine;
         Displayable screen = Display.getDisplay(App.instance).getCurrent();
         if (screen == engine.editForm && text != null) {
            engine.editForm.setString(text);
         } else if (screen == engine.optionForm) {
            PageEngine.optionGroup.setSelectedIndex(choice, true);
         }
         engine.commandAction(done ? PageEngine.FORM_OK : PageEngine.FORM_BACK, screen);
      });
      idle();
   }

   /** Types into a text field as the user does: FIRE opens the editor, Done stores the text. */
   public static void type(String field, String value) throws Exception {
      press(field);
      Display.getDisplay(App.instance).callSerially(() -> {
         PageEngine.engine.editForm.setString(value);
         PageEngine.engine.commandAction(PageEngine.FORM_OK, PageEngine.engine.editForm);
      });
      idle();
   }

   /** The name of the page shown. */
   public static String page() {
      return PageEngine.top_component.getStringAttribute("name");
   }

   /** The text of the named component on the page shown, trimmed; "" when it has none or is not there. */
   public static String text(String name) {
      UiComponent c = PageEngine.top_component.findChildByName(name);
      String text = c == null ? null : c.getStringAttribute("text");
      return text == null ? "" : text.trim();
   }

   /** The texts of the page shown, in order. */
   public static String shown() {
      StringBuffer out = new StringBuffer();
      collect(PageEngine.top_component, out);
      return out.toString();
   }

   private static void collect(UiComponent c, StringBuffer out) {
      if (c == null) {
         return;
      }
      String text = c.getStringAttribute("text");
      if (text != null) {
         out.append(text.replace("\n", "")).append('|');
      }
      Vector comps = (Vector)c.getAttribute("comps");
      for (int i = 0; comps != null && i < comps.size(); i++) {
         collect((UiComponent)comps.elementAt(i), out);
      }
   }

   /** Waits until the page shown holds this text. */
   public static void waitShown(String text) throws Exception {
      waitFor(() -> shown().indexOf(text) >= 0);
   }
}
