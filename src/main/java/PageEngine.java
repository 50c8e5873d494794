/*
 * Runs a full-screen MIDP canvas that loads markup pages, lays them out and paints them with popup
 * windows and a soft-key bar on top. It also turns key presses into focus moves, text editing,
 * media playback and page navigation. getPage reads a page from a plugin, a jar resource, an
 * absolute http URL or the server's action endpoint, using a record-store cache, and
 * pushPage/showPage make the result top_component. pageHistory keeps each URL plus the focus index
 * to restore on back. Almost all state is static and shared between the UI event thread and an
 * optional background update thread, which plays queued sounds, advances animations, replays a
 * buffered key and waits for repaints. The splash component's numeric state, moved by setState as
 * loads start, hit the cache or fail, decides whether the page or the splash overlay is painted.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class PageEngine extends Canvas implements CommandListener {
   public static boolean loop_flag = true;
   public static PageEngine engine;
   /**
    * Together with is_bar, this decides whether startUpdateLoop runs the background thread at all;
    * getPage clears it for "/", "http" and named pages, but leaves it set for "#" plugin pages.
    */
   public static boolean paused = false;

   /**
    * When set, getPage sends page names to fetchBytes unchanged instead of building action URLs,
    * disables caching for each fetch, and processAction adds $-queries straight onto the target.
    */
   public static boolean offline = false;
   /**
    * keyPressed sets this and keyRepeated sets is_repeating for the length of one dispatch, so a
    * press that arrives during a dispatch is dropped.
    */
   public static boolean is_pressing = false;
   public static boolean is_repeating = false;

   // 43981 marks an empty key buffer
   public static int buff_key = 43981;
   /**
    * Set by paint for the length of paintScreen; the update thread holds back a buffered key while
    * it is true, and paint itself skips drawing if it is re-entered while a layout is running.
    */
   public static boolean is_painting = false;
   /**
    * Raised by key handling and tickTimers, and cleared once a repaint has been served, either by
    * the update thread through waitForRepaint or directly in dispatchKey.
    */
   public static boolean need_refresh = true;

   /**
    * True only while a pageu/paged action runs; pushPage then shows the new page without adding a
    * history entry, and processGoBack resets it.
    */
   public static boolean paging = false;
   /**
    * Makes the next restoreFocus keep old_focus_id instead of reading it from history;
    * restoreFocus clears it again in that case.
    */
   public static boolean skip_focus_restore = false;
   /**
    * Packed focus position: bits 0-7 hold the component index from getFocusIndex and the bits
    * above hold a tab index, -1 meaning none.
    */
   public static int old_focus_id;
   public static boolean caching_on = true;
   public static int last_key_pressed = 0;

   /**
    * The active plugin from the app; processKey, processAction, getPage and restoreFocus pass it
    * numbered events and queries and let it block keys, take over navigation or pick the focus.
    */
   public static EventHandler plugin;
   /**
    * The background loop thread; it runs while updateLoopRunning is true and sets updateLoopIdle
    * once its loop ends.
    */
   public static transient Thread updateThread = null;
   public static boolean updateLoopRunning;
   public static boolean updateLoopIdle;
   public static boolean hold_loop;
   /**
    * When set, keys are buffered in buff_key and handled by the update thread instead of on the
    * event thread, and startUpdateLoop marks update_pending so only one thread is started.
    */
   public static boolean is_bar;
   public static boolean update_pending;
   /**
    * The page now on screen; paintScreen, window lookup, focus indexing and the update thread read
    * it, and layoutPage replaces it.
    */
   public static UiComponent top_component = null;
   /**
    * When set, popup windows are looked up on the active panel of top_component rather than on the
    * page itself.
    */
   public static boolean hasTabs = false;
   public static int tabCount = 0;
   /**
    * The component receiving keys; setState may swap it for the splash while savedFocus holds the
    * previous owner.
    */
   public static UiComponent focus_owner;
   /**
    * Raised while layoutPage runs; processKey ignores keys during that time and paint may skip a
    * nested call.
    */
   public static boolean layoutBusy = false;
   public TextBox editForm = null;
   public Form optionForm = null;
   public static ChoiceGroup optionGroup = null;
   /**
    * The combobox whose choice the option form edits; commandAction writes the selected index or
    * text back into it.
    */
   public UiComponent linkedNode = null;
   /**
    * The component whose text the edit TextBox replaces when the user confirms.
    */
   public UiComponent originalNode = null;
   /**
    * The displayable shown before an editor opened, restored when either form is closed.
    */
   public Displayable previousScreen = null;
   /**
    * Marks that the start page has been loaded at least once; after that getPage serves "start"
    * from the "*xmlstart" cache and never clears the page cache again.
    */
   public static boolean start_loaded = false;
   public static Player snd_player = null;
   public static boolean cache_focus = true;
   public static boolean cache_back = true;
   /**
    * Indexed by soundIndex in startAudio: 0 is the looping background sound, 1 is played when
    * focus moves, 2 is not used by the code shown.
    */
   public static final String[] SOUND_ATTRIBUTES = new String[]{"bg_sound", "enter_sfx", "push_sfx"};
   public static String soundPath;
   public static String soundType;
   public static int soundLoopCount;
   /**
    * Only value 0 makes switchFocus queue the focus-change sound.
    */
   public static int audio_mode = 1;
   /**
    * Set by waitForRepaint and cleared by paint under the same monitor, letting the update thread
    * block until a frame has been drawn.
    */
   public boolean repaintPending = false;
   public static final Command FORM_OK = new Command("Done", Command.OK, 0);
   public static final Command FORM_BACK = new Command("Cancel", Command.CANCEL, 1);

   /**
    * Each entry is Object[]{url, Integer focus index or null}; the last entry is the page on
    * screen, and its focus slot is filled in when the next page is pushed.
    */
   public static Vector pageHistory = new Vector();
   public static int screen_width = 0;
   public static int screen_height = 0;
   /**
    * Animated components; tickTimers steps each one through its "imagelist" once its "pause" has
    * passed, and showPage and getPage reset the list.
    */
   public static Vector activatedCompos;
   public static Vector scrollStates;
   public static boolean splashShown = false;
   public static int crnt_indx = -1;
   public static String user_agent = "SonyEricssonK750i";
   public static String distributor = "ES";
   public static String version = "1.0.0";
   /**
    * Base for action URLs built by buildPageUrl; getProperties replaces it with the Work-Url
    * property when that is present.
    */
   public static String default_url = "http://203.0.113.10/httpbroker2/";
   public static String wapport = null;
   public static String icq_host = null;
   public static String icq_port = null;
   public static String lj_url = "https://www.livejournal.com/";
   public static String lj_helper_url = "http://203.0.113.10/lj/";
   public static String mamba_url = "http://www.java.mamba.ru/";
   public static String mamba_login_url = null;
   public static int keySkinID = -1;
   public static String work_url = "";
   /**
    * Images redrawn by addScaledImage are appended here and stay referenced for the life of the
    * app.
    */
   public static Vector cached_images = new Vector();
   private static App midlet;
   public static String login = null;
   public static String password = null;
   public static String sessionid = null;
   public boolean loggedIn = false;
   public Display display;
   public static boolean windowOpen = false;
   /**
    * A timed popup is removed by paintWindows 1700 ms after popup_time, or earlier by a focus
    * change or a window action.
    */
   public static boolean popup_timed = false;
   public static int popup_time = 0;
   public static String status_msg = null;
   public static Font std_f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static Font bold_f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public static Font crnt_f = std_f;
   public static Font[] fonts = new Font[]{std_f, bold_f};
   public static int f_height = crnt_f.getHeight();
   public static String caption = "";
   public static UiComponent softKeyBar = new UiComponent("companel");
   public static UiComponent splash_screen = new UiComponent("splash");
   /**
    * Focus owner saved while the splash holds focus; setState(-1) and dispatchKey give it back,
    * and layoutPage clears it.
    */
   public static UiComponent savedFocus = null;
   public static Object lastSoundNode = null;
   /**
    * Index into SOUND_ATTRIBUTES of a sound queued by startAudio, or -1; playPendingAudio on the
    * update thread consumes it.
    */
   public static int pendingSound = -1;
   /**
    * Order must match the indexes returned by audioTypeOf, since those select the entry used to
    * build the "audio/..." content type.
    */
   public static final String[] audioTypes = new String[]{"midi", "x-wav", "mp3", "amr"};
   /**
    * Codes that mapKeyCode returns for the left and right soft keys; every later key check
    * compares against these, not the raw device codes.
    */
   public static int leftSoftKey = -6;
   public static int clear_key = -7;
   public static int headerHeight = 0;
   public static int captionHeight = 0;
   public static boolean debugFlag = false;
   public static boolean imageFetchEnabled = true;
   public static int focusPacked;
   public static String lastHost;
   public static String sParamValue;

   public PageEngine() {
      engine = this;
   }

   /**
    * Settings are read before the canvas is shown, then the size is read after a short pause, so
    * headerHeight and the platform detection see the full-screen canvas. setState(0) puts up the
    * initial splash before the update loop and record stores start.
    */
   public PageEngine(App midlet) {
      System.out.println("ENGINE CONSTRUCTOR");
      engine = this;
      PageEngine.midlet = midlet;
      this.display = App.display;
      this.getProperties();
      this.optionForm = new Form("");
      this.optionForm.addCommand(FORM_OK);
      this.optionForm.setCommandListener(this);
      optionGroup = new ChoiceGroup("", Choice.EXCLUSIVE);
      this.optionForm.append(optionGroup);
      this.setFullScreenMode(true);
      this.display.setCurrent(this);

      try {
         Thread.sleep(300L);
      } catch (Exception e) {
      }

      this.updateProperties();
      keySkinID = RecordStoreCache.detectPlatform(screen_width);
      // One user-agent substring forces skin 12, which makes mapKeyCode swap the two soft keys.
      if (null != user_agent && user_agent.toLowerCase().indexOf("sagem") != -1) {
         keySkinID = 12;
      }

      this.setState(0);
      updateLoopIdle = true;
      updateLoopRunning = false;
      this.startUpdateLoop();
      RecordStoreCache.openStores();
   }

   /**
    * Acts only when paused or is_bar is set and no bar thread is already marked pending. If no
    * loop is running and hold_loop is clear, it starts one; otherwise, when a refresh is due, it
    * repaints at once.
    */
   public final void startUpdateLoop() {
      if ((paused || is_bar) && !update_pending) {
         if (!updateLoopRunning && !hold_loop) {
            updateLoopRunning = true;
            updateThread = new Thread() {
               public final void run() {
                  PageEngine.updateLoopIdle = false;
                  PageEngine.updateLoopRunning = true;

                  // Each pass plays any queued sound, lets the app run its plugins and advances
                  // animations, then replays a buffered key in bar mode. A failed key is dropped
                  // by resetting buff_key, so it cannot be retried forever.
                  while(PageEngine.updateLoopRunning) {
                     PageEngine.this.playPendingAudio();
                     PageEngine.getApp().handlePlugins();

                     try {
                        if (PageEngine.top_component != null) {
                           PageEngine.tickTimers();
                           // The key is held back while paint runs, so page state does not change
                           // in the middle of a frame.
                           if (PageEngine.is_bar && PageEngine.buff_key != 43981 && !PageEngine.is_painting) {
                              PageEngine.dispatchKeyTo(PageEngine.this, PageEngine.buff_key);
                              PageEngine.buff_key = 43981;
                           }
                        }
                     } catch (Exception e) {
                        PageEngine.buff_key = 43981;
                     }

                     // The thread blocks here until paint has drawn, and only then clears the
                     // flag, so a refresh requested during the wait is not lost.
                     if (PageEngine.need_refresh) {
                        PageEngine.this.waitForRepaint();
                        PageEngine.need_refresh = false;
                     }
                  }

                  PageEngine.updateLoopIdle = true;
               }
            };
            updateThread.start();
            // In bar mode one thread serves all later keys, so update_pending stops further calls
            // from starting another or repainting here.
            if (is_bar) {
               update_pending = true;
               return;
            }
         } else if (need_refresh) {
            repaint();
            serviceRepaints();
         }
      }

   }

   /**
    * The repaint request is made while holding the monitor, and paint's notify block needs that
    * same monitor, so the notification cannot come before wait releases it. Any Throwable, such as
    * an interrupt, ends the wait early.
    */
   public final void waitForRepaint() {
      synchronized(this) {
         repaint();

         try {
            this.repaintPending = true;

            while(this.repaintPending) {
               this.wait();
            }
         } catch (Throwable e) {
         }

      }
   }

   // Redraws the image at the given width and keeps it in the image cache
   public static void addScaledImage(NamedImage namedImage, int targetWidth) {
      Image original = namedImage.image;
      if (null != original) {
         // Keeps the source height and fills the new width by calling drawTiledImage with the
         // original. For example, a 10x24 image scaled to 176 becomes a 176x24 image.
         int originalHeight = original.getHeight();
         Image scaled = Image.createImage(targetWidth, originalHeight);
         RecordStoreCache.drawTiledImage(
            scaled.getGraphics(),
            original, 0, 0, targetWidth, originalHeight, true, false
         );
         namedImage.image = scaled;
         namedImage.loaded = true;
         cached_images.addElement(namedImage);
      }

   }

   /**
    * State -1 hides the splash and gives focus back to savedFocus. The code uses 0 for the first
    * splash, 3 before network fetches, 2 for cache or history loads, 1 after failures and 4 after
    * parse errors. While the splash shows state 0, only states 1 and 4 can replace it.
    */
   public final void setState(int state) {
      if (-1 == state) {
         HttpFetcher.received = 0;
         splashShown = false;
         if (savedFocus != null) {
            focus_owner = savedFocus;
         }
      } else {
         if (state != 4 && state != 1 && splash_screen.getIntAttribute("state") == 0) {
            return;
         }

         // Focus moves to the splash only when a saved focus already exists; the old owner is then
         // kept in savedFocus for dispatchKey and setState(-1).
         if (savedFocus != null) {
            savedFocus = focus_owner;
            focus_owner = splash_screen;
         }

         splashShown = true;
      }

      // The actions and soft labels are cleared on every change, so only states 1 and 3 end up
      // with keys: state 1 gets a right-soft label and a back action, state 3 gets blank left
      // entries.
      splash_screen.setIntAttribute("state", state);
      splash_screen.removeAttribute("action");
      splash_screen.removeAttribute("action2");
      splash_screen.removeAttribute("left_soft");
      splash_screen.removeAttribute("right_soft");
      if (state == 1) {
         splash_screen.setAttribute("left_soft", "");
         splash_screen.setAttribute("right_soft", splash_screen.getStringAttribute("\u00cd\u00e0\u00e7\u00e0\u00e4"));
         splash_screen.setAttribute("action", "");
         splash_screen.setAttribute("action2", splash_screen.getStringAttribute("back"));
      } else if (state == 3) {
         splash_screen.setAttribute("left_soft", "");
         splash_screen.setAttribute("action", "");
      }

      repaint();
      serviceRepaints();
   }

   /**
    * Reads optional application properties into the static settings. Each read has its own try so
    * a failure leaves that setting at its default and does not stop the later reads; a null value
    * also keeps the default.
    */
   private void getProperties() {
      String str = null;
      if (offline) {
         default_url = work_url;
      }

      try {
         str = midlet.getAppProperty("Default-Options");
         if (null != str) {
            // The property names a jar resource, loaded with a leading "/" and passed whole to
            // UiComponent.setOption.
            String options = UiComponent.loadMarkupResource("/" + str);
            UiComponent.setOption(options);
         }
      } catch (NullPointerException e) {
      }

      try {
         // Without Work-Url, default_url falls back to work_url, which is empty unless set
         // elsewhere.
         str = midlet.getAppProperty("Work-Url");
         if (null != str) {
            default_url = str;
            work_url = str;
         } else {
            default_url = work_url;
         }
      } catch (NullPointerException e) {
      }

      try {
         str = midlet.getAppProperty("MIDlet-UserAgent");
         if (null != str) {
            user_agent = str;
         }
      } catch (NullPointerException e) {
      }

      try {
         midlet.getAppProperty("MIDlet-Referal");
      } catch (NullPointerException e) {
      }

      try {
         str = midlet.getAppProperty("MIDlet-Version");
         if (null != str) {
            version = str;
         }
      } catch (NullPointerException e) {
      }

      try {
         str = midlet.getAppProperty("MIDlet-Distributor");
         if (null != str) {
            distributor = str;
         }
      } catch (NullPointerException e) {
      }

      try {
         midlet.getAppProperty("MIDlet-RegID");
      } catch (NullPointerException e) {
      }

      try {
         midlet.getAppProperty("MIDlet-UAProf");
      } catch (NullPointerException e) {
      }

      try {
         str = midlet.getAppProperty("SmsPort");
         if (null != str) {
            wapport = str;
         }
      } catch (NullPointerException e) {
      }

      try {
         str = midlet.getAppProperty("Icq-Host");
         if (null != str) {
            icq_host = str;
         }
      } catch (NullPointerException e) {
      }

      try {
         str = midlet.getAppProperty("Icq-Port");
         if (null != str) {
            icq_port = str;
         }
      } catch (NullPointerException e) {
      }

      try {
         str = midlet.getAppProperty("LJ-Url");
         if (null != str) {
            lj_url = str;
         }
      } catch (NullPointerException e) {
      }

      try {
         str = midlet.getAppProperty("LJ-Helper-Url");
         if (null != str) {
            lj_helper_url = str;
         }
      } catch (NullPointerException e) {
      }

      try {
         str = midlet.getAppProperty("Mamba-Url");
         if (null != str) {
            mamba_url = str;
         }
      } catch (NullPointerException e) {
      }

      try {
         str = midlet.getAppProperty("Mamba-Login-Url");
         if (null != str) {
            mamba_login_url = str;
         }
      } catch (NullPointerException e) {
      }

   }

   /**
    * headerHeight is simply one line of the current font.
    */
   private void updateProperties() {
      screen_width = this.getWidth();
      screen_height = this.getHeight();
      headerHeight = f_height;
   }

   /**
    * waitForRepaint depends on the closing block: repaintPending is cleared and waiters are woken
    * even when paintScreen throws or drawing is skipped, so the update thread never stays blocked
    * on a frame.
    */
   public final void paint(Graphics g) {
      if (is_painting && layoutBusy) {
         return;
      }

      is_painting = true;

      try {
         this.paintScreen(g);
      } catch (Exception e) {
      }

      is_painting = false;
      synchronized(this) {
         this.repaintPending = false;
         this.notifyAll();
      }
   }

   /**
    * The page, its windows and the soft-key bar are drawn only once the splash state is -1; the
    * splash is drawn over them whenever splashShown is set.
    */
   private void paintScreen(Graphics g) {
      if (null != top_component && splash_screen.getIntAttribute("state") == -1) {
         top_component.paint(g);
         paintWindows(g);
         softKeyBar.paint(g);
      }

      if (splashShown) {
         splash_screen.paint(g);
      }

   }

   public final void showNotify() {
      repaint();
      serviceRepaints();
   }

   /**
    * Places the soft-key bar at the bottom edge, for example a 20-pixel bar on a 320-pixel screen
    * gets y = 300. It then lays out the page, picks its first focusable component and makes it
    * top_component. layoutBusy blocks keys during this and is cleared even when layout throws.
    */
   private static void layoutPage(UiComponent page) {
      layoutBusy = true;

      try {
         Bounds barBounds = softKeyBar.computeLayout(0, 0);
         barBounds.y = screen_height - barBounds.height;
         softKeyBar.setAttribute("bounds", barBounds);
         if (page != null) {
            page.layoutChildren();
            focus_owner = page.findFirstFocus();
            savedFocus = null;
            top_component = page;
         }

         engine.startUpdateLoop();
      } catch (Exception e) {
      }

      layoutBusy = false;
   }

   public final void hideNotify() {
   }

   /**
    * Uses millisecond time cut to an int range. A component without "lastchange" counts as just
    * changed. When more than "pause" ms have passed, its frame index wraps through the list: with
    * 3 images, frame 2 goes to 0. The list is walked from the end.
    */
   public static void tickTimers() {
      if (activatedCompos != null) {
         int ticks = (int)(System.currentTimeMillis() % 2147483647L);

         for(int r = activatedCompos.size() - 1; r >= 0; --r) {
            UiComponent node = (UiComponent)activatedCompos.elementAt(r);
            int delay = node.getIntAttribute("pause");
            if (ticks - node.getIntAttributeOr("lastchange", ticks) > delay) {
               int crnt_img = node.getIntAttribute("curr_id");
               int total = ((Vector)node.getAttribute("imagelist")).size();
               crnt_img = (crnt_img + 1) % total;
               node.setIntAttribute("curr_id", crnt_img);
               node.setIntAttribute("lastchange", ticks);
               need_refresh = true;
            }
         }
      }

   }

   /**
    * Turns device key codes into a small shared set: 1 up, 6 down, 2 left, 5 right, 8 fire/select,
    * plus leftSoftKey and clear_key, matching the Canvas game-action values. Key names are tried
    * first and raw codes after; unknown codes pass through unchanged.
    */
   private int mapKeyCode(int keyCode) {
      String kname = null;

      try {
         kname = this.getKeyName(keyCode);
      } catch (IllegalArgumentException e) {
      }

      if (kname != null) {
         String k = kname.toLowerCase();
         // On skin 12 the two soft keys are swapped before any name check. This only happens when
         // the device gives a name for the key.
         if (keySkinID == 12) {
            if (keyCode == leftSoftKey) {
               return clear_key;
            }

            if (keyCode == clear_key) {
               return leftSoftKey;
            }
         }

         if (k.equals("soft1") || k.equals("soft 1") || k.equals("soft_1") || k.equals("softkey 1")) {
            return leftSoftKey;
         }

         if (k.startsWith("left soft")) {
            return leftSoftKey;
         }

         if (k.equals("soft2") || k.equals("soft 2") || k.equals("soft_2") || k.equals("softkey 4")) {
            return clear_key;
         }

         if (k.startsWith("right soft")) {
            return clear_key;
         }

         if (k.equals("clear") || k.equals("back")) {
            return clear_key;
         }

         if (k.equals("select") || k.equals("ok") || k.equals("send") || k.equals("fire")) {
            return 8;
         }

         if (k.equals("navi-center")) {
            return 8;
         }

         if (k.equals("start")) {
            return 8;
         }

         if (k.equals("enter")) {
            return 8;
         }

         if (k.equals("up") || k.equals("navi-up")) {
            return 1;
         }

         if (k.equals("up arrow")) {
            return 1;
         }

         if (k.equals("down") || k.equals("navi-down")) {
            return 6;
         }

         if (k.equals("down arrow")) {
            return 6;
         }

         if (k.equals("left") || k.equals("navi-left")) {
            return 2;
         }

         if (k.equals("left arrow")) {
            return 2;
         }

         if (k.equals("sideup")) {
            return 2;
         }

         if (k.equals("right") || k.equals("navi-right")) {
            return 5;
         }

         if (k.equals("right arrow")) {
            return 5;
         }

         if (k.equals("sidedown")) {
            return 5;
         }
      }

      // The digit codes 50, 56, 52, 54 and 53 ('2', '8', '4', '6', '5') and the codes -1 to -5 map
      // to up, down, left, right and fire.
      if (keyCode != 50 && keyCode != -1) {
         if (keyCode != 56 && keyCode != -2) {
            if (keyCode != 52 && keyCode != -3) {
               if (keyCode != 54 && keyCode != -4) {
                  if (keyCode != 53 && keyCode != -5) {
                     if (keyCode != -6 && keyCode != -21 && keyCode != 21 && keyCode != 105 && keyCode != -202 && keyCode != 113 && keyCode != 57345) {
                        if (keyCode != -7 && keyCode != -22 && keyCode != 22 && keyCode != 106 && keyCode != -203 && keyCode != 112 && keyCode != 57346) {
                           if (keyCode != -10 && keyCode != -20 && keyCode != 20 && keyCode != 23 && keyCode != -14 && keyCode != -26 && keyCode != -200 && keyCode != 13) {
                              // Leftover codes in this short list act as clear; any other code,
                              // such as the -1000 placeholder from dispatchKey, is returned as is.
                              return keyCode != -8 && keyCode != -11 && keyCode != -16 && keyCode != -19 && keyCode != -204 ? keyCode : clear_key;
                           } else {
                              return 8;
                           }
                        } else {
                           return clear_key;
                        }
                     } else {
                        return leftSoftKey;
                     }
                  } else {
                     return 8;
                  }
               } else {
                  return 5;
               }
            } else {
               return 2;
            }
         } else {
            return 6;
         }
      } else {
         return 1;
      }
   }

   /**
    * Pops the top window until the active list is empty or missing; the list is looked up again on
    * each pass because popWindow may change the panel state.
    */
   public static void closeAllWindows() {
      windowOpen = false;

      for(Vector activeWindows = getActiveWindowList(); activeWindows != null && activeWindows.size() != 0; activeWindows = getActiveWindowList()) {
         popWindow();
      }

   }

   /**
    * Removes only the topmost window. Popping clears any timed popup, and removing the last window
    * clears windowOpen.
    */
   public static void popWindow() {
      Vector activeWindows = getActiveWindowList();
      if (activeWindows == null) {
         return;
      }

      int windowsCount = activeWindows.size();
      int lastIndex = windowsCount - 1;
      if (lastIndex >= 0) {
         activeWindows.removeElementAt(lastIndex);
         if (popup_timed) {
            popup_timed = false;
         }

         if (0 == lastIndex && windowOpen) {
            windowOpen = false;
         }
      }

   }

   /**
    * Returns the "activeWind" list of the active tab panel when the page has tabs, otherwise of
    * the page itself; it is null when no page is shown.
    */
   private static Vector getActiveWindowList() {
      Vector windows = null;
      if (top_component == null) {
         return null;
      }

      if (hasTabs) {
         UiComponent compage = top_component.getActivePanel();
         if (compage != null) {
            windows = (Vector)compage.getAttribute("activeWind");
         }
      } else {
         windows = (Vector)top_component.getAttribute("activeWind");
      }

      return windows;
   }

   /**
    * Works on the topmost window only. A window-level action handles left soft or fire, clear
    * closes the window, and otherwise fire runs the action of the selected "i" item. In a menu, up
    * and down move the selection within range, so 2 of 3 items plus down stays at 2.
    */
   private void handleKeyAction(int keyCode) {
      Vector windows = getActiveWindowList();
      int windowIndex = windows.size() - 1;
      // An empty list means the flag was stale, so it is just reset and the key is consumed.
      if (windowIndex == -1) {
         windowOpen = false;
      } else {
         UiComponent wind = (UiComponent)windows.elementAt(windowIndex);
         String action = wind.getStringAttribute("action");
         if (null != action && (keyCode == leftSoftKey || keyCode == 8)) {
            this.processAction(wind, action);
            return;
         }

         if (keyCode == clear_key) {
            popWindow();
            return;
         }

         int selectedIndex = wind.getIntAttribute("selected");
         if (keyCode == leftSoftKey || keyCode == 8) {
            int count = 0;
            Vector children = (Vector)wind.getAttribute("comps");

            for(int i = 0; i < children.size(); ++i) {
               UiComponent c = (UiComponent)children.elementAt(i);
               if ("i".equals(c.klass)) {
                  if (count == selectedIndex) {
                     String action2 = c.getStringAttribute("a");
                     if (null != action2) {
                        this.processAction(c, action2);
                        return;
                     }
                  }

                  ++count;
               }
            }
         } else if (wind.klass.equals("menu")) {
            int windowMaxIndex = wind.countChildrenOfClass("i");
            if (keyCode == 1 && selectedIndex != 0) {
               --selectedIndex;
            } else if (keyCode == 6 && selectedIndex != windowMaxIndex - 1) {
               ++selectedIndex;
            }

            wind.setIntAttribute("selected", selectedIndex);
         } else if (wind.klass.equals("window")) {
         }

      }
   }

   /**
    * With no page loaded, a key on the error or final splash states exits the app. Otherwise a key
    * on those states only dismisses the splash: the code is swapped for -1000, which maps to
    * nothing.
    */
   private void dispatchKey(int keyCode) {
      int state = splash_screen.getIntAttribute("state");
      if (null == top_component) {
         if (state == 1 || state == 4) {
            midlet.destroyImpl();
         }

      } else {
         if (splashShown && (4 == state || 1 == state)) {
            this.setState(-1);
            if (savedFocus != null) {
               focus_owner = savedFocus;
            }

            need_refresh = true;
            keyCode = -1000;
         }

         // Always stored, but handled here only outside bar mode; in bar mode the update thread
         // picks it up from buff_key.
         buff_key = keyCode;
         if (!is_bar) {
            this.processKey(keyCode);
            if (need_refresh) {
               repaint();
               serviceRepaints();
               need_refresh = false;
            }

         }
      }
   }

   /**
    * Repeats of either soft key are ignored, so holding back or menu does not fire many actions.
    */
   public final void keyRepeated(int keyCode) {
      if (last_key_pressed == clear_key || last_key_pressed == leftSoftKey) {
         return;
      }

      is_repeating = true;
      this.dispatchKey(keyCode);
      is_repeating = false;
   }

   public final void keyPressed(int keyCode) {
      if (!is_repeating && !is_pressing) {
         is_pressing = true;
         this.dispatchKey(keyCode);
         is_pressing = false;
      }
   }

   /**
    * Synchronized because it is reached from both the event thread and the update thread through
    * dispatchKeyTo. The mapped key goes into last_key_pressed, which the rest of the method and
    * handleKeyAction compare against.
    */
   private synchronized void processKey(int keyCode) {
      System.gc();
      last_key_pressed = this.mapKeyCode(keyCode);
      if (layoutBusy) {
         return;
      }

      if (plugin != null) {
         if (plugin.isBlocking()) {
            return;
         }

         // The plugin sees each mapped key, boxed, before windows or focus handle it, unless it is
         // blocking, in which case the key is dropped.
         plugin.query(11, new Integer(last_key_pressed));
      }

      if (windowOpen) {
         this.handleKeyAction(last_key_pressed);
         need_refresh = true;

      } else {
         if (null != focus_owner) {
            String action = focus_owner.getStringAttributeOr("action", null);
            // Select keys open editors, toggle checkboxes or pick an action. Clear resolves
            // "action2" from the component or its parent. Any action found is run and ends
            // handling; otherwise the key falls through to focus movement.
            if (last_key_pressed == leftSoftKey || last_key_pressed == clear_key || last_key_pressed == 8) {
               String klass = focus_owner.klass;
               if (last_key_pressed != clear_key) {
                  if (!"textarea".equals(klass) && !"textfield".equals(klass) && !"passwordfield".equals(klass) && !"numericfield".equals(klass) && !"numberfield".equals(klass) && !"combobox".equals(klass) && !"numpassfield".equals(klass)) {
                     if ("checkbox".equals(klass)) {
                        boolean state = focus_owner.getBooleanAttribute("selected");
                        focus_owner.setBooleanAttribute("selected", !state);
                     } else if ("bigtext".equals(klass)) {
                        Vector actions = (Vector)focus_owner.getAttribute("actions");
                        if (null != actions) {
                           // A "bigtext" component holds several actions; the one at its
                           // "curractions" index replaces the plain action.
                           action = (String)actions.elementAt(focus_owner.getIntAttribute("curractions"));
                        }
                     } else if ("button".equals(klass) || "label".equals(klass)) {
                        action = focus_owner.resolveStringAttribute("action", focus_owner.parent);
                     }
                  } else {
                     // Text-like fields and combos open an editor instead. The field class picks
                     // the TextField constraint, with 0 meaning any text and numeric passwords
                     // combining two flags.
                     this.linkedNode = null;
                     int size = 0;
                     if ("passwordfield".equals(klass)) {
                        size = TextField.PASSWORD;
                     } else if ("numericfield".equals(klass)) {
                        size = TextField.NUMERIC;
                     } else if ("numberfield".equals(klass)) {
                        size = TextField.PHONENUMBER;
                     } else if ("numpassfield".equals(klass)) {
                        size = TextField.PASSWORD | TextField.NUMERIC;
                     }

                     this.openEditor(focus_owner, size);
                  }
               } else {
                  need_refresh = true;
                  action = focus_owner.resolveStringAttribute("action2", focus_owner.parent);
               }

               if (null != action) {
                  this.processAction(focus_owner, action);
                  return;
               }
            }

            // Up on a component named "pageu", or down on "paged", runs its action with paging
            // set, so the new page replaces the current one without a new history entry.
            String name = focus_owner.getStringAttribute("name");
            if (null != name && (name.equals("pageu") && last_key_pressed == 1 || name.equals("paged") && last_key_pressed == 6)) {
               paging = true;
               this.processAction(focus_owner, action);
               paging = false;
               return;
            }
         }

         if (focus_owner != null) {
            // The focus owner picks the next component for the direction, and switchFocus applies
            // it; the plugin is told about the move afterwards.
            switchFocus(focus_owner.moveFocus(last_key_pressed));
            if (plugin != null) {
               plugin.onEvent(12, null);
            }
         }

         need_refresh = true;
      }
   }

   public final void keyReleased(int keyCode) {
   }

   /**
    * For the text editor, Done copies the text into the edited component and notifies the plugin,
    * and any other command just returns. For the option list, Done stores the chosen index and
    * Cancel sets the text to "+". Both end by showing the screen that was current before.
    */
   public final void commandAction(Command c, Displayable d) {
      if (this.editForm == d) {
         if (c == FORM_OK) {
            String text = this.editForm.getString();
            if (this.originalNode != null) {
               this.originalNode.setAttribute("text", text);
            }

            if (plugin != null) {
               plugin.onEvent(6, null);
            }

            Display.getDisplay(midlet).setCurrent(this.previousScreen);
            return;
         }
         Display.getDisplay(midlet).setCurrent(this.previousScreen);
      } else if (d == this.optionForm) {
         if (c == FORM_OK) {
            int id = optionGroup.getSelectedIndex();
            this.linkedNode.setIntAttribute("selected", id);
         } else if (c == FORM_BACK) {
            this.linkedNode.setAttribute("text", "+");
         }

         Display.getDisplay(midlet).setCurrent(this.previousScreen);
         logRepaintNeeded();
      }

   }

   /**
    * A combobox fills the shared exclusive ChoiceGroup from its children's "t" texts and
    * preselects "selected", default 0; its title defaults to its text and is stored back. Other
    * fields get a fresh TextBox with the given constraints, preset with the current text.
    */
   public final void openEditor(UiComponent node, int type) {
      String text = node.getStringAttributeOr("text", "");
      this.originalNode = node;
      Display d = Display.getDisplay(midlet);
      this.previousScreen = d.getCurrent();
      if (node.klass.equals("combobox")) {
         this.linkedNode = node;
         optionGroup.deleteAll();
         String label = node.getStringAttribute("title");
         if (null == label) {
            label = node.getStringAttributeOr("text", "");
            node.setAttribute("title", label);
         }

         label = toDisplayCyrillic(label);
         optionGroup.setLabel(label);
         Vector opts = (Vector)node.getAttribute("comps");

         String opt;
         for(int i = 0; i < opts.size(); ++i) {
            UiComponent c = node.getChildAt(i);
            opt = c.getStringAttribute("t");
            opt = toDisplayCyrillic(opt);
            optionGroup.append(opt, null);
         }

         int index = node.getIntAttributeOr("selected", 0);
         optionGroup.setSelectedIndex(index, true);
         d.setCurrent(this.optionForm);
      } else {
         this.editForm = new TextBox("Edit Text:", null, 512, type);
         this.editForm.setInitialInputMode("UCB_CYRILLIC");
         // The box starts at 512 characters and then asks for 65535; the device may set a lower
         // limit.
         this.editForm.setMaxSize(65535);
         this.editForm.insert(text, 0);
         this.editForm.setCommandListener(this);
         this.editForm.addCommand(FORM_OK);
         this.editForm.addCommand(FORM_BACK);
         d.setCurrent(this.editForm);
      }

   }

   /**
    * Returns the UTF-8 bytes of the string, one per char of the result, for byte-level use. For
    * example 'я' (1103) gives 192|17 = 209 and 128|15 = 143. Null becomes an empty string.
    */
   public static String encodeUtf8(String str) {
      String result = "";
      if (str == null) {
         return "";
      } else {
         StringBuffer chars = new StringBuffer();
         int len = str.length();

         for(int i = 0; i < len; ++i) {
            char c = str.charAt(i);
            if (c <= 127) {
               chars.append((char)c);
            } else if (c <= 2047) {
               int w1 = c & 63 | 128;
               chars.append((char)(192 | c >> 6 & 31));
               chars.append((char)w1);
            } else if (c <= '\uffff') {
               int w1 = c & 63 | 128;
               c >>= 6;
               int w2 = c & 63 | 128;
               chars.append((char)(224 | c >> 6 & 15));
               chars.append((char)w2);
               chars.append((char)w1);
            } else if (c <= 1114111) {
               int w1 = c & 63 | 128;
               c >>= 6;
               int h2 = c & 63 | 128;
               c >>= 6;
               int w2 = c & 63 | 128;
               c >>= 6;
               int h1 = c & 3 | 240;
               chars.append((char)h1);
               chars.append((char)w2);
               chars.append((char)h2);
               chars.append((char)w1);
            }
         }

         result = chars.toString();
         return result;
      }
   }

   // Shifts single-byte Cyrillic codes (0xC0-0xFF) into the Unicode Cyrillic block
   public static String toDisplayCyrillic(String str) {
      // For example 0xC0 (192) becomes 1040, the first Cyrillic capital, and 0xFF becomes 1103;
      // other chars are copied unchanged.
      StringBuffer chars = new StringBuffer();
      int len = str.length();

      for(int i = 0; i < len; ++i) {
         char c = str.charAt(i);
         if (c >= 192 && c <= 255) {
            c += 848;
         }

         chars.append(c);
      }

      return chars.toString();
   }

   /**
    * Reverse of toDisplayCyrillic: 1103 goes back to 255. Every char at 1040 or above is shifted
    * by 848, not only Cyrillic ones.
    */
   public static String fromDisplayCyrillic(String str) {
      StringBuffer chars = new StringBuffer();
      int len = str.length();

      for(int i = 0; i < len; ++i) {
         char c = str.charAt(i);
         if (c >= 1040) {
            c -= 848;
         }

         chars.append(c);
      }

      return chars.toString();
   }

   private static void logRepaintNeeded() {
      System.out.println("NEED REPAINT");
   }

   /**
    * Only acts when the target is not null and differs from the current owner. It queues the focus
    * sound when audio_mode is 0 and closes a timed popup. Then the target is scrolled into view
    * before it becomes the focus owner.
    */
   private static void switchFocus(UiComponent newFocus) {
      if (!focus_owner.equals(newFocus) && null != newFocus) {
         if (audio_mode == 0) {
            startAudio(newFocus, 1);
         }

         if (null != newFocus) {
            if (focus_owner != null) {
               if (popup_timed) {
                  popWindow();
               }

               focus_owner = null;
            }

            if (null == focus_owner) {
               try {
                  if (!newFocus.isInViewport()) {
                     newFocus.scrollToEdge(false);
                  }

                  focus_owner = newFocus;
               } catch (Exception e) {
               }
            }
         }

      }
   }

   /**
    * Going back from the first page exits the app. Otherwise the entry on screen is dropped and
    * the plugin is told through event 5 with false. The new last entry is reloaded, and entries
    * that fail to load are dropped one by one until a page loads.
    */
   public final void processGoBack(boolean prevpage_cache) {
      int isDetails = ((String)((Object[])pageHistory.lastElement())[0]).indexOf("details") != -1 ? 1 : 0;
      paging = false;
      if (pageHistory.size() < 2) {
         exitApp();
         return;
      }

      if (crnt_indx != -1 && crnt_indx == -1 && isDetails == 0) {
         if (prevpage_cache) {
            for(int i = pageHistory.size() - 1; i >= crnt_indx; --i) {
               pageHistory.removeElementAt(i);
            }

            crnt_indx = -1;
         }
      } else {
         // Removes the entry for the page now on screen, so the new last element is the page to
         // return to.
         pageHistory.removeElement(pageHistory.lastElement());
         if (plugin != null) {
            plugin.onEvent(5, new Boolean(false));
         }
      }

      String url = (String)((Object[])pageHistory.lastElement())[0];
      if (!url.startsWith("#")) {
         paused = false;
      }

      this.setState(2);

      UiComponent page;
      do {
         page = this.getPage(url, null);
         if (page == null) {
            pageHistory.removeElementAt(pageHistory.size() - 1);
            url = (String)((Object[])pageHistory.lastElement())[0];
         }
      } while(page == null);

      showPage(page);
      if (plugin != null) {
         plugin.onEvent(7, null);
      }

   }

   /**
    * A plugin may choose the focus through query 13. Otherwise the focus index saved in the last
    * history entry is unpacked. For example, 261 gives component 5 and tab 1, and with two tabs
    * the page selects tab 1 - 1 = 0. The found component gets focus and is scrolled to, except
    * offline.
    */
   private static UiComponent restoreFocus(UiComponent page) {
      UiComponent focusNode = null;
      if (plugin != null) {
         focusNode = (UiComponent)plugin.query(13, null);
         if (focusNode != null) {
            return focusNode;
         }
      }

      if (!skip_focus_restore) {
         old_focus_id = -1;
      }

      if (pageHistory.size() > 0 && !skip_focus_restore) {
         Object[] page_obj = (Object[])pageHistory.lastElement();
         if (page_obj != null) {
            Integer ii = (Integer)page_obj[1];
            if (ii != null) {
               old_focus_id = ii.intValue();
            }
         }
      } else {
         skip_focus_restore = false;
      }

      UiComponent top = top_component;
      if (old_focus_id != -1) {
         int ix = old_focus_id & 255;
         UiComponent n = getComponentAt(ix);
         int itab = (old_focus_id & -256) >> 8;
         if (tabCount == 2) {
            top.setIntAttribute("selected", 1 - itab);
         } else if (tabCount == 1) {
            top.setIntAttribute("selected", 0);
         }

         if (n != null && !offline) {
            focus_owner = n;
            System.out.println("KLASS focusowner=" + n.klass);
            n.scrollToEdge(true);
         }

         return n;
      } else {
         return null;
      }
   }

   /**
    * Installs a page as the screen. Windows and animations are reset, then the page is laid out
    * and the saved or first focus is applied. With cache_focus the splash is then hidden, and
    * cache_back clears any queued sound.
    */
   public static void showPage(UiComponent page) {
      activatedCompos = null;
      windowOpen = false;
      layoutPage(page);
      if (null == restoreFocus(page)) {
         focus_owner = page.findFirstFocus();
      }

      if (cache_focus) {
         engine.setState(-1);
      }

      if (cache_back) {
         pendingSound = -1;
      }

   }

   /**
    * Saves the current focus index into the entry of the page being left, then records the new
    * URL. A URL holding "start", "login" and "password" is recorded as plain "start", so the
    * stored entry carries none of its query. No entry is added while paging or for an empty URL;
    * the page is shown either way.
    */
   public final void pushPage(UiComponent page, String url) {
      Object session = null;
      if (page != null && !paging && url.length() > 0) {
         int old_page_focus_id = getFocusIndex(focus_owner);
         if (pageHistory.size() > 0) {
            session = pageHistory.lastElement();
         }

         if (session != null) {
            Object[] array = (Object[])session;
            array[1] = new Integer(old_page_focus_id);
         }

         if (url.indexOf("start") >= 0 && url.indexOf("password") >= 0 && url.indexOf("login") >= 0) {
            pageHistory.addElement(new Object[]{"start", null});
         } else {
            pageHistory.addElement(new Object[]{url, null});
         }
      }

      if (page != null) {
         showPage(page);
      }

   }

   /**
    * Maps a path suffix to an audioTypes index, for example "bg.mp3" to 2. An unknown suffix
    * returns audioTypes.length, which callers treat as no playable type.
    */
   private static int audioTypeOf(String soundPath) {
      if (soundPath.endsWith("mid")) {
         return 0;
      } else if (soundPath.endsWith("wav")) {
         return 1;
      } else if (soundPath.endsWith("mp3")) {
         return 2;
      } else {
         return soundPath.endsWith("amr") ? 3 : audioTypes.length;
      }
   }

   /**
    * Only queues a sound, for playPendingAudio to play on the update thread. It skips when another
    * sound is waiting, when the same component asked last, or when the component is not of the
    * "component" root class. A missing path, unknown suffix or unsupported "audio/..." type leaves
    * nothing queued.
    */
   private static void startAudio(UiComponent node, int soundIndex) {
      try {
         if (pendingSound != -1 || lastSoundNode == node || !UiComponent.getRootClass(node.klass).equals("component") || node == null) {
            return;
         }

         lastSoundNode = node;
         String[] contentTypes = Manager.getSupportedContentTypes(null);
         String path = node.getStringAttribute(SOUND_ATTRIBUTES[soundIndex]);

         // walk up the parents until one declares the sound
         while(path == null) {
            UiComponent parentNode = node.parent;
            if (parentNode == null) {
               return;
            }

            if (UiComponent.getRootClass(node.klass).equals("component")) {
               path = parentNode.getStringAttribute(SOUND_ATTRIBUTES[soundIndex]);
            } else {
               path = null;
            }

            if (path != null) {
               break;
            }

            if (parentNode == node) {
               return;
            }

            node = parentNode;
         }

         int typeIndex = audioTypeOf(path);
         if (typeIndex == audioTypes.length) {
            return;
         }

         soundPath = path;
         if (soundIndex == 0) {
            // A background sound repeats "bg_sound_rep" times, default 1; 0 later becomes endless
            // looping.
            soundLoopCount = node.getIntAttributeOr("bg_sound_rep", 1);
         } else {
            soundLoopCount = 1;
         }

         soundType = null;

         for(int i = 0; i < contentTypes.length; ++i) {
            String type = audioTypes[typeIndex];
            if (contentTypes[i].equals("audio/" + type)) {
               soundType = type;
            }

            if (soundType != null) {
               break;
            }
         }

         if (soundType == null) {
            return;
         }

         pendingSound = soundIndex;
      } catch (Exception e) {
      }

   }

   /**
    * The queue is cleared before anything else, so a failing resource is dropped rather than
    * retried on every loop pass. Any running player is stopped and closed before the new one is
    * made from the jar resource. Volume is set to the maximum where that is supported.
    */
   public final void playPendingAudio() {
      if (pendingSound != -1) {
         try {
            pendingSound = -1;
            String path = "/" + soundPath;
            InputStream is = this.getClass().getResourceAsStream(path);
            if (is == null) {
               return;
            }

            if (snd_player != null) {
               if (snd_player.getState() == Player.STARTED) {
                  snd_player.stop();
               }

               snd_player.close();
               snd_player = null;
               Thread.sleep(100L);
            }

            snd_player = Manager.createPlayer(is, "audio/" + soundType);
            if (snd_player == null) {
               throw new Exception();
            }

            try {
               snd_player.realize();
               VolumeControl vc = (VolumeControl)snd_player.getControl("VolumeControl");
               if (vc != null) {
                  vc.setLevel(100);
               }
            } catch (Exception e) {
            }

            snd_player.prefetch();
            // A count of 0 is passed as -1, which Player treats as looping without end.
            snd_player.setLoopCount(soundLoopCount == 0 ? -1 : soundLoopCount);
            snd_player.start();
            Thread.sleep(100L);
            is.close();
         } catch (Exception e) {
         }
      }

   }

   /**
    * A timed popup older than 1700 ms is popped instead of drawn for that frame. Otherwise each
    * window is drawn at its "bounds" origin, bottom first, and drawing stops at the first window
    * without bounds.
    */
   private static void paintWindows(Graphics g) {
      if (popup_timed && (int)System.currentTimeMillis() - popup_time > 1700) {
         popWindow();
      } else {
         Vector activeWindows = getActiveWindowList();
         if (null != activeWindows) {
            int y = 0;
            int windowsCount = activeWindows.size();

            for(int i = 0; i < windowsCount; ++i) {
               UiComponent wind = (UiComponent)activeWindows.elementAt(i);
               Bounds bounds = wind.getRectAttribute("bounds");
               if (bounds == null) {
                  return;
               }

               int x1 = bounds.x;
               y = bounds.y;
               g.translate(x1, y);
               wind.paint(g);
               g.translate(-x1, -y);
            }
         }

      }
   }

   /**
    * Offline fetches run with caching_on cleared, and it is set again once the fetch returns.
    */
   public static byte[] fetchBytes(String url, String params) {
      if (offline) {
         caching_on = false;
      }

      byte[] response = HttpFetcher.fetch(url, params);
      if (offline) {
         caching_on = true;
      }

      return response;
   }

   /**
    * Only the plugin with that name may rewrite URLs, through query 8; a null answer leaves the
    * URL as it was.
    */
   public static String resolveUrl(String url) {
      if (plugin != null && plugin.getName().equals("Mamba")) {
         String res = (String)plugin.query(8, url);
         if (res != null) {
            return res;
         }
      }

      return url;
   }

   /**
    * Loads and parses one page. "#name" goes to a plugin, creating it if needed. "/path" reads a
    * jar resource and "http..." fetches with the session id added. Any other name is an action on
    * default_url, read from the "*xml"+name cache first. Parsed pages are cached unless the server
    * says cache=no, and their images are loaded. Returns null when nothing usable was read.
    */
   public final UiComponent getPage(String url, String query) {
      activatedCompos = null;
      scrollStates = null;
      UiComponent xml = null;
      String originalUrl = url;
      byte[] buffer = null;
      boolean isCached = false;
      if (url.startsWith("#")) {
         String name = url.substring(1);
         if (midlet.plgCheckCreate(name)) {
            System.gc();
            if (!midlet.plgInit(name)) {
               return null;
            }

            if (!offline) {
               this.setState(2);
            } else {
               this.setState(3);
            }

            plugin = midlet.getPluginRef();
            plugin.onEvent(2, null);
         } else if (name.equals("Idea") && plugin.onEvent(1, null)) {
            return top_component;
         }

         UiComponent pluginPage = plugin.loadPage(url);

         try {
            if (pluginPage != null) {
               if (!offline) {
                  pluginPage.loadImages();
                  layoutBusy = false;
               }

               return pluginPage;
            }

            return top_component;
         } catch (Exception e) {
            return pluginPage;
         }
      }

      // A normal page load stops the background thread unless bar mode, hold or pause needs it
      // running.
      if (!is_bar && !hold_loop && !paused) {
         updateLoopRunning = false;
      }

      if (url.startsWith("/")) {
         url = resolveUrl(url);

         try {
            InputStream in = this.getClass().getResourceAsStream(url);
            if (in != null) {
               ByteArrayOutputStream bos = new ByteArrayOutputStream();
               byte[] b = new byte[1];

               // The resource is copied one byte at a time into memory before it is parsed.
               while(in.read(b, 0, 1) != -1) {
                  bos.write(b[0]);
               }

               in.close();
               buffer = bos.toByteArray();
            }
         } catch (Exception ex) {
            this.setState(1);
         }
      } else if (url.startsWith("http")) {
         url = resolveUrl(url);
         isCached = true;
         if (offline && url.equals(work_url) && !start_loaded) {
            this.setState(0);
            start_loaded = true;
         } else {
            this.setState(3);
         }

         // A sid from the last parsed page replaces the stored one; if that page had none, the old
         // id is kept.
         if (UiComponent.parsedValues != null) {
            String osessionid = sessionid;
            sessionid = (String)UiComponent.parsedValues.get("sid");
            if (sessionid == null && osessionid != null) {
               sessionid = osessionid;
            }
         }

         if (!MambaService.loginStarted) {
            query = (null == query ? "" : query + "&") + "sid=" + sessionid;
         }

         buffer = fetchBytes(url, query);
         if (null == buffer) {
            this.setState(1);
         }
      } else {
         String params = "";
         if (offline) {
            url = resolveUrl(url);
            this.setState(3);
         } else if (url.equals("start")) {
            params = params + "distr=" + distributor + "&";
            params = params + "user_agent" + "=" + user_agent + "&";
            params = params + "ver" + "=" + version + "&";
            params = params + "login" + "=" + RecordStoreCache.escapeChars(login) + "&";
            params = params + "password" + "=" + RecordStoreCache.escapeChars(password) + "&";
            params = params + "screen_height" + "=" + screen_height + "&";
            params = params + "screen_width" + "=" + screen_width;
         } else {
            if (UiComponent.parsedValues != null) {
               String osessionid = sessionid;
               sessionid = (String)UiComponent.parsedValues.get("sid");
               if (sessionid == null && osessionid != null) {
                  sessionid = osessionid;
               }
            }

            params = params + "sid=" + sessionid;
         }

         String pageUrl = buildPageUrl(url);
         // After the first start, "start" comes from the "*xmlstart" cache or else a fresh fetch.
         // The first fetch failing sets the error flag and marks start as loaded, then calls
         // getPage again. That second call can only try the cache and one fetch, so the retry
         // happens once.
         if (url.equals("start")) {
            if (start_loaded) {
               this.setState(2);
               buffer = RecordStoreCache.loadFile("*xmlstart");
               if (buffer == null) {
                  buffer = fetchBytes(pageUrl, params);
               }
            }

            if (!start_loaded && buffer == null) {
               if (offline) {
                  buffer = fetchBytes(url, query);
               } else {
                  buffer = fetchBytes(pageUrl, params);
               }

               if (null == buffer) {
                  ErrorFlag.failed = true;
                  start_loaded = true;
                  this.setState(1);
                  return this.getPage("start", null);
               }

               // A successful first start clears every cached "*xml" page before the new start
               // page is cached below.
               RecordStoreCache.removeByExtensions(new String[]{"*xml"});
               isCached = true;
               start_loaded = true;
            }
         } else {
            buffer = RecordStoreCache.loadFile("*xml" + originalUrl);
            if (null != buffer) {
               this.setState(2);
            } else {
               this.setState(3);
               if (offline) {
                  buffer = fetchBytes(url, query);
               } else {
                  // Action URLs already contain "?action=...", so the session parameters are added
                  // with "&".
                  buffer = fetchBytes(pageUrl + "&" + params, null);
               }

               if (null != buffer) {
                  isCached = true;
               } else if (!url.startsWith("#")) {
                  this.setState(1);
               }
            }
         }
      }

      try {
         if (buffer != null) {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
            xml = UiComponent.parseMarkup(dis);
            String cache = null;
            if (UiComponent.parsedValues != null) {
               cache = (String)UiComponent.parsedValues.get("cache");
            }

            if (isCached && (null == cache || !cache.equals("no")) && !MambaService.loginStarted) {
               String cacheKey = "*xml" + originalUrl;
               RecordStoreCache.saveFile(cacheKey, buffer);
            }

            // The start page always sets the session id, even to null when the page has none.
            if (url.equals("start") && UiComponent.parsedValues != null) {
               sessionid = (String)UiComponent.parsedValues.get("sid");
            }

            try {
               xml.loadImages();
            } catch (Exception e) {
               System.out.println(xml);
               e.printStackTrace();
            }

            System.gc();
            engine.startUpdateLoop();
         } else if (!url.startsWith("#")) {
            this.setState(1);
         }

         return xml;
      } catch (IOException e) {
         if (!url.startsWith("#")) {
            this.setState(1);
         }

         engine.startUpdateLoop();
         return null;
      } catch (IllegalArgumentException e) {
         this.setState(4);
         return null;
      }
   }

   /**
    * Builds the action URL for a page name. For example, with base B, "profile(42)" gives
    * "B?action=profile&id=42", and empty parentheses add no id.
    */
   private static String buildPageUrl(String url) {
      String pageUrl = default_url.substring(0);
      if (url.startsWith("?")) {
         pageUrl = pageUrl + "action=";
      } else {
         pageUrl = pageUrl + "?action=";
      }

      int ind = url.indexOf("(");
      String id = null;
      if (-1 != ind) {
         String r = url.substring(0, ind);
         id = url.substring(ind + 1);
         if (id.endsWith(")")) {
            id = id.substring(0, id.length() - 1);
         }

         pageUrl = pageUrl + r;
      } else {
         pageUrl = pageUrl + url;
      }

      if (null != id && !id.equals("")) {
         pageUrl = pageUrl + "&id=" + id;
      }

      return pageUrl;
   }

   private static boolean exitApp() {
      updateLoopRunning = false;
      midlet.destroyImpl();
      return true;
   }

   /**
    * Uses the stored credentials, or fixed fallback ones when no login is stored. It loads and
    * pushes the start page and reports whether a page was produced.
    */
   public final boolean login() {
      debugFlag = false;
      UiComponent xml = null;
      login = RecordStoreCache.readRecordString("login");
      password = RecordStoreCache.readRecordString("password");
      this.loggedIn = login != null;
      if (!this.loggedIn) {
         login = "70000000000";
         password = "GUEST_PASSWORD";
      }

      try {
         xml = this.getPage("start", null);
         this.pushPage(xml, "start");
      } catch (Exception e) {
         this.loggedIn = false;
         e.printStackTrace();
      }

      if (xml == null) {
         this.loggedIn = false;
      } else {
         this.loggedIn = true;
      }

      return this.loggedIn;
   }

   /**
    * Handles one action string. Special names open windows, go back, send SMS or control media.
    * "event"/"update" hand their argument to the platform. Any other string is loaded as a page
    * with getPage and pushed unless the plugin takes it. A "$" action is first turned into a URL
    * and query, and an argument in parentheses is split off into args[0].
    */
   public final void processAction(UiComponent node, String action) {
      System.out.println("ACTION: " + action);
      if (action.equals("exit")) {
         RecordStoreCache.persistIndex(true);
         midlet.destroyImpl();
         return;
      }

      if (action.equals("nope")) {
         return;
      }

      // Any sound that is playing is closed before the action runs, except for "exit" and "nope".
      if (snd_player != null && snd_player.getState() == Player.STARTED) {
         snd_player.close();
      }

      Hashtable params = new Hashtable();
      String query = "";
      if (action.startsWith("$")) {
         // For buttons, "$url" picks the target and the remaining parameters become the query.
         // Offline they are joined to the target, and an empty target falls back to work_url with
         // the query.
         if (node.klass.equals("button")) {
            RecordStoreCache.parseQuery(action, params);
            String target = (String)params.get("$url");
            query = RecordStoreCache.buildQuery(params, true);
            action = resolveUrl(target);
            if (offline) {
               action = action + "?" + query;
            } else if (action != null && action.length() == 0) {
               action = work_url + "?" + query;
            }
         } else {
            RecordStoreCache.parseQuery(action, params);
            String target = RecordStoreCache.buildQuery(params, false);
            action = resolveUrl(target);
         }
      }

      String fullAction = action;
      int open = action.indexOf("(");
      int close = action.indexOf(")");
      Object[] args = new Object[1];
      args[0] = null;
      // For example "preview(a.3gp)" becomes action "preview" with argument "a.3gp"; fullAction
      // keeps the whole string for page loading.
      if (open >= 0 && close >= 0) {
         args[0] = action.substring(open + 1, close);
         action = action.substring(0, open);
      }

      // A "wind:name" action opens that window on its parent and leaves other windows and history
      // unchanged.
      if (action.startsWith("wind:")) {
         String windName = action.substring(action.indexOf(":") + 1);
         if (popup_timed) {
            popWindow();
         }

         UiComponent wind = top_component.findChildByName(windName);
         if (wind != null) {
            wind.parent.openWindow(windName, false);
         }

         need_refresh = true;
         return;
      }

      closeAllWindows();
      if (action.equals("back")) {
         this.processGoBack(true);
         return;
      }

      // Removes n - 1 entries here and processGoBack removes one more, so "back_n(3)" returns
      // three pages.
      if (action.equals("back_n")) {
         int count = Integer.parseInt((String)args[0]);

         for(int i = 0; i < count - 1; ++i) {
            pageHistory.removeElement(pageHistory.lastElement());
         }

         this.processGoBack(true);
         return;
      }

      if (action.equals("back_prev")) {
         this.processGoBack(false);
         return;
      }

      if ("sendfriendsms".equals(action)) {
         UiComponent sms = top_component.findChildByName("sms");
         String phone = sms.getStringAttributeOr("text", "");
         // Numbers shorter than five characters are ignored; otherwise a fixed invitation text is
         // sent to the number.
         if (phone.length() < 5) {
            return;
         }

         new SmsSender(phone + "," + " Privet! Zagruzi razvlekatelniy portal Fun Portal! http://wap.funportal.example/tst/app1/").send();
         return;
      }

      if ("exit_req".equals(action)) {
         RecordStoreCache.persistIndex(true);
         exitApp();
         return;
      }

      if ("preview".equals(action)) {
         String target = (String)args[0];
         // The preview player gets default_url plus the argument and runs on its own thread.
         MediaPlayerCanvas preview = new MediaPlayerCanvas(default_url + target, this.display);
         Thread thread = new Thread(preview);
         thread.start();
         return;
      }

      if (!"event".equals(action) && !"update".equals(action)) {
         if ("payment".equals(action)) {
            new SmsSender((String)args[0]).send();
            return;
         }

         if ("stop".equals(action)) {
            try {
               snd_player.stop();
               return;
            } catch (MediaException e) {
               e.printStackTrace();
               return;
            }
         }

         if ("play_audio".equals(action)) {
            try {
               snd_player = Manager.createPlayer((String)args[0]);
               snd_player.realize();
               VolumeControl vc = (VolumeControl)snd_player.getControl("VolumeControl");
               if (vc != null) {
                  vc.setLevel(100);
               }

               snd_player.prefetch();
               snd_player.start();
            } catch (IOException e) {
            } catch (MediaException e) {
               return;
            }
         } else {
            if ("play_video".equals(action)) {
               try {
                  Player player = Manager.createPlayer((String)args[0]);
                  player.prefetch();
                  VideoControl vc = (VideoControl)player.getControl("VideoControl");
                  // The video is drawn on this canvas, inset 2 pixels on each side where the
                  // device allows placement.
                  vc.initDisplayMode(1, this);

                  try {
                     vc.setDisplayLocation(2, 2);
                     vc.setDisplaySize(screen_width - 4, screen_height - 4);
                  } catch (MediaException e) {
                  }

                  vc.setVisible(true);
                  player.prefetch();
                  player.start();
                  return;
               } catch (Throwable e) {
                  return;
               }
            }

            if ("break".equals(action)) {
               return;
            }

            if (plugin != null) {
               plugin.onEvent(5, new Boolean(true));
            }

            String target = fullAction;
            UiComponent page = this.getPage(target, query);
            if (null != page) {
               if (plugin != null && plugin.onEvent(3, new Object[]{page, target})) {
                  return;
               }

               String url = target;
               // Loading "start" resets navigation. The first history entry is copied to the end
               // so restoreFocus can read its focus, that focus is kept through
               // skip_focus_restore, and the history is cleared before the start page is pushed.
               if (target.equals("start")) {
                  if (pageHistory.size() > 0) {
                     pageHistory.addElement(pageHistory.elementAt(0));
                  }

                  restoreFocus(null);
                  skip_focus_restore = true;
                  pageHistory.removeAllElements();
               } else if (target.startsWith("#") && plugin.getName().equals("Mamba")) {
                  return;
               }

               this.pushPage(page, url);
               if (plugin != null) {
                  plugin.onEvent(4, page);
               }
            }
         }

         return;
      }

      try {
         String target = (String)args[0];
         System.out.println("TODO: GET PARAMS");
         if (target.startsWith("tel") && start_loaded) {
            String phone = target.indexOf("+") == -1 ? target.substring(target.indexOf(":") + 1) : target.substring(target.indexOf("+"));
            this.setState(3);
            HttpFetcher.postRequest(default_url + "?" + "action=" + "voice_call" + "&" + "tel" + "=" + phone + "&" + "sid" + "=" + sessionid);
            this.setState(-1);
         }

         // Calls for "tel" links are first reported to the server with the session id. The
         // argument then goes to the platform, and "update" exits afterwards. When platformRequest
         // returns true the MIDlet must exit before the request is served, so an exit page is
         // pushed.
         boolean platformRequest = midlet.platformRequest(target);
         if ("update".equals(action)) {
            RecordStoreCache.persistIndex(true);
            exitApp();
         }

         if (platformRequest) {
            this.pushPage(this.getPage("/exit_req.xml", null), "/exit_req.xml");
         }
      } catch (ConnectionNotFoundException e) {
         e.printStackTrace();
      }
   }

   /**
    * Gives a node's position in the page's traversal order as an int, or -1. The static counters
    * findChildIndex walks with are reset first, so each lookup starts from zero.
    */
   public static int getFocusIndex(UiComponent node) {
      UiComponent.childCounter = -1;
      UiComponent.tabCounter = -1;
      if (top_component != null && node != null) {
         Object o = top_component.findChildIndex(node, -1);
         if (o != null) {
            int ii = ((Integer)o).intValue();
            return ii;
         }
      }

      return -1;
   }

   /**
    * Reverse of getFocusIndex: resets the child counter and asks findChildIndex for the component
    * at that index. It returns null when no page or focus exists or the index is negative.
    */
   public static UiComponent getComponentAt(int component_id) {
      UiComponent.childCounter = -1;
      if (top_component != null && focus_owner != null && component_id >= 0) {
         return (UiComponent)top_component.findChildIndex(null, component_id);
      } else {
         return null;
      }
   }

   public static App getApp() {
      return midlet;
   }

   /**
    * Gives the update thread's anonymous class a way to call the private, synchronized processKey.
    */
   public static void dispatchKeyTo(PageEngine engine, int keyCode) {
      engine.processKey(keyCode);
   }
}
