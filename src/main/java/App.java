/*
 * Starts the portal client once and keeps the plug-ins that portal pages start. startApp sets the
 * shared static display, shows a blank form and builds the PageEngine, then fetches the start page
 * on a separate thread. A plug-in is created on first use and kept in a list, where plgInit finds
 * it again by the name it reports. handlePlugins gives each kept plug-in its periodic call.
 * destroyImpl shuts everything down.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the PageEngine, fetches the portal's start page and keeps the plug-ins that
 * portal pages start (#IcqClient, #LJournal, #Mamba, #PGChat).
 */
public class App extends MIDlet {
   public static App instance;
   public static Display display;
   public static PageEngine canvas;
   public static int portType = 0;
   private static final String[] PLUGINS = new String[]{"IcqClient", "LJournal", "Mamba", "PGChat"};
   private final Vector plugins = new Vector();
   private EventHandler current;
   private Timer timer;
   private boolean started;

   public App() {
      instance = this;
   }

   protected void startApp() {
      // The platform may call startApp again after pauseApp; the flag keeps that from building a
      // second engine or logging in twice.
      if (started) {
         return;
      }

      started = true;
      instance = this;
      display = Display.getDisplay(this);
      // MicroEmulator runs the first screen's showNotify before that screen is current, and
      // PageEngine.showNotify repaints at once: a blank screen comes first.
      display.setCurrent(new Form(""));
      canvas = new PageEngine(this);
      // Logging in off the calling thread lets startApp return to the platform without waiting for
      // the start page.
      new Thread() {
         public void run() {
            canvas.login();
         }
      }.start();
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   public boolean plgCheckCreate(String name) {
      for (int i = 0; i < PLUGINS.length; i++) {
         if (name.equals(PLUGINS[i])) {
            return true;
         }
      }

      return false;
   }

   /**
    * Any name other than the first three creates a GroupChatPlugin. If a constructor throws,
    * current stays null and nothing is stored.
    */
   public boolean plgInit(String name) {
      current = find(name);
      if (current != null) {
         return true;
      }

      try {
         if (name.equals("IcqClient")) {
            current = new IcqClient(this);
         } else if (name.equals("LJournal")) {
            current = new LJournalMain(this);
         } else if (name.equals("Mamba")) {
            current = new MambaService(this);
         } else {
            current = new GroupChatPlugin(this);
         }
      } catch (Throwable e) {
         e.printStackTrace();
         return false;
      }

      plugins.addElement(current);
      return true;
   }

   private EventHandler find(String name) {
      for (int i = 0; i < plugins.size(); i++) {
         EventHandler plugin = (EventHandler)plugins.elementAt(i);
         if (plugin.getName().equals(name)) {
            return plugin;
         }
      }

      return null;
   }

   public EventHandler getPluginRef() {
      return current;
   }

   public void handlePlugins() {
      for (int i = 0; i < plugins.size(); i++) {
         ((EventHandler)plugins.elementAt(i)).tick();
      }

      // The 50 ms sleep paces the caller's loop, so plug-ins get about one tick per 50 ms plus the
      // ticks' own time.
      try {
         Thread.sleep(50L);
      } catch (InterruptedException e) {
      }
   }

   public void plgKillPlugin(String name) {
      EventHandler plugin = find(name);
      if (plugin != null) {
         plugins.removeElement(plugin);
      }
   }

   /**
    * The timer is created lazily and under the lock, so concurrent callers share a single Timer.
    */
   public synchronized Timer getTimerRef() {
      if (timer == null) {
         timer = new Timer();
      }

      return timer;
   }

   public void destroyImpl() {
      // Stopping the update loop first means no more ticks while plug-ins get event 10. The record
      // index is persisted before notifyDestroyed ends the MIDlet.
      PageEngine.updateLoopRunning = false;
      for (int i = 0; i < plugins.size(); i++) {
         ((EventHandler)plugins.elementAt(i)).onEvent(10, null);
      }

      if (timer != null) {
         timer.cancel();
      }

      RecordStoreCache.persistIndex(true);
      notifyDestroyed();
   }
}
