/*
 * Runs a journal client inside a host page engine: loadPage maps "#"-prefixed command strings to
 * builders that assemble UiComponent trees, or to methods that post form-encoded requests to the
 * server's flat interface and render the reply. Builders start from createTabbedPage, which
 * replaces currentForm, and each build* method returns that tabbed pane. Replies are read by
 * parseResponse as alternating key and value lines. Navigation lives in pageStack, which onEvent
 * swaps in for PageEngine.pageHistory on event 2 and swaps back on event 1. Credentials, pageIndex
 * and dateHistory are static, so they persist between pages.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Nearly all state is static, so the static builders and the instance methods that post requests
 * read and write the same fields; run and tick do nothing.
 */
public final class LJournalMain implements Runnable, EventHandler
{
   /**
    * Set by the constructor to the newest instance.
    */
   public static LJournalMain instance;
   /**
    * app and canvas are filled by setApp; canvas is the shared App.canvas used to set state, fetch
    * pages and push pages.
    */
   public static App app;
   public static PageEngine canvas;
   /**
    * Root tabbedpane of the page built most recently; each createTabbedPage call replaces it, and
    * builders return it rather than the inner panel they fill.
    */
   public static UiComponent currentForm;

   /**
    * Each entry is an Object[2] holding a command string and either null or an Integer focus
    * index. While event 2 has it installed as PageEngine.pageHistory, that history and this Vector
    * are the same object.
    */
   public static Vector pageStack = new Vector();
   /**
    * savedStack and savedBaseUrl hold the engine's history and default_url from before event 2;
    * event 1 puts them back.
    */
   public static Vector savedStack;
   public static String savedBaseUrl;

   /**
    * started is set by event 2 and cleared by an "Idea" command; visited stays false until event 3
    * first handles a page; backRequested makes popPage also skip a view page and makes event 3
    * push rather than show; formShown is set when event 3 shows a page directly.
    */
   public static boolean formShown = false,
                                  started = false,
                                  visited = false,
                                  backRequested = false;

   /**
    * Helper scripts under lj_helper_url: parseUrl is called with ?url= by appendComments, and
    * rssUrl with ?user= by buildOtherView.
    */
   public static String
      parseUrl = PageEngine.lj_helper_url + "parse.php",
      rssUrl = PageEngine.lj_helper_url + "rss.php";

   /**
    * Nick of another journal, taken from the "nick" field by buildOtherView; postComment sends it
    * as the target journal when the command carries a sixth field.
    */
   public static String journal = null;
   /**
    * Set by login(). While either is null, addMenuItems adds no menus, and a failed login sets
    * both back to null.
    */
   public static String userName = null,
      password = null;

   /**
    * Whether the password is persisted; buildLoginForm reads it from the stored "sys__lj_save"
    * flag and login() from the "save_login" checkbox.
    */
   public static boolean saveLogin = true;
   // Опции
   public static String bgColor = "0xffffff",
      fieldColor = "0x84AED7";
   /**
    * pageSize is the howmany of a list request; pageIndex counts list pages back from the newest,
    * 0 being the newest page.
    */
   public static int pageSize = 10,
      pageIndex = 0;
   /**
    * Element n holds the event time of the last entry shown on list page n, which becomes the
    * beforedate for page n+1. Example: page 0 ends with time T, so T is stored at index 0;
    * "#ljPrev*" sets pageIndex to 1 and the next request sends beforedate=T.
    */
   public static Vector dateHistory = new Vector();
   /**
    * An empty value asks the server for the newest entries.
    */
   public static String beforeDate = "";
   // set when the menu of the first page in the stack is built
   public static boolean atRoot = false;

   /**
    * Request modes passed to postEvent and buildJournalPage; their values are only compared to one
    * another.
    */
   private static final int
      MODE_NEW = 10,
      MODE_DELETE = 11,
      MODE_MODIFY = 12,
      MODE_VIEW = 21,
      MODE_LIST = 22,
      MODE_VIEW_OTHER = 23;

   /**
    * Records the instance and takes the canvas from App before any page is built.
    */
   public LJournalMain(App app)
   {
      instance = this;
      setApp(app);
   }

   /**
    * Builds tabbedpane > tab > panel, puts hint on the panel and addColor on its background, adds
    * the menus and a separator, then stores the pane in currentForm. Callers add their content to
    * the returned panel, so it appears after the menus and the separator.
    */
   private static UiComponent createTabbedPage(String hint, String addColor)
   {
      PageEngine.tabCount = 0;

      UiComponent alc;
      (alc = new UiComponent("tabbedpane")).setAttributeFromText("placement", "top");
      alc.setAttributeFromText("oname", "ljournal");

      UiComponent tab;
      (tab = UiComponent.createChild(alc, "tab")).setAttributeFromText("stretch", "true");
      tab.setAttributeFromText("w", "100%");
      tab.setAttributeFromText("actImage", "caption.png");
      tab.setAttributeFromText("defImage", "caption.png");

      UiComponent pan;
      (pan = UiComponent.createChild(tab, "panel")).setAttributeFromText("text", hint);
      pan.setAttributeFromText("columns", "1");
      pan.setAttributeFromText("scrollable", "true");
      pan.setAttributeFromText("font", "plaine");
      pan.setAttributeFromText("background", addColor);

      alc.setAttributeFromText("alignment", "center");
      // The return value is ignored; the call only adds menu children and the action2 attribute to
      // the panel.
      addMenuItems(pan);
      
      UiComponent sep;

      (sep = UiComponent.createChild(pan, "separator")).setAttributeFromText("foreground", addColor);
      sep.setAttributeFromText("height", "10");
      currentForm = alc;
      return pan;
   }

   /**
    * With both credentials set and atRoot false, it wires the second soft key to "wind:mRight" and
    * adds one menu per MenuData.menuItems entry. Each entry is a String[][] whose row 0 is {name,
    * dx, dy, caption} and whose later rows are {text, action} or {text, action, icon}. Otherwise
    * the soft key gets "#Idea", which event 3 treats as leaving, and null is returned.
    */
   private static UiComponent addMenuItems (UiComponent comp)
   {
      if(LJournalMain.userName != null && LJournalMain.password != null && !LJournalMain.atRoot)
      {
         comp.setAttributeFromText("action2", "wind:mRight");
         comp.setAttributeFromText("right_soft", "\u00cc\u00e5\u00ed\u00fe");
         for(int j = 0; j < MenuData.menuItems.length; j++)
         {
            UiComponent rmenu = UiComponent.createChild(comp, "menu");
            String[][] menuItems = (String[][])MenuData.menuItems[j];
            String menu[] = menuItems[0];
            rmenu.setAttributeFromText("name", menu[0]);
            rmenu.setAttributeFromText("x", "0");
            rmenu.setAttributeFromText("y", "0");
            rmenu.setAttributeFromText("frame", "0xF9D29F");
            rmenu.setAttributeFromText("selcolor", "#ffffff");
            rmenu.setAttributeFromText("fcolor", "0x3C598A");
            rmenu.setAttributeFromText("origin", "BR");
            rmenu.setAttributeFromText("dx", menu[1]);
            rmenu.setAttributeFromText("dy", menu[2]);
            UiComponent caption = UiComponent.createChild(rmenu, "caption");
            caption.setAttributeFromText("text", menu[3]);
            caption.setAttributeFromText("background", "0x84aed6");
            caption.setAttributeFromText("foreground", "0xffffff");
            UiComponent bg = UiComponent.createChild(rmenu, "bg");
            bg.setAttributeFromText("color", "#202020");
            // Rows from index 1 on are the items; row 0 was the menu header.
            for(int k = 1; k < menuItems.length; k++)
            {
               String[] suba = menuItems[k];
               UiComponent i;
               (i = UiComponent.createChild(rmenu, "i")).setAttributeFromText("t", suba[0]);
               i.setAttributeFromText("a", suba[1]);
               // An icon is set only when the row has exactly three elements.
               if(suba.length == 3)
                  i.setAttributeFromText("icon", suba[2]);
            }

            bg = UiComponent.createChild(rmenu, "bg");
            bg.setAttributeFromText("color", "0xdadef9");
         }

         return comp;
      } else
      {
         // Clearing atRoot here means a root page set up by loadPage gets the leave key once, and
         // the next page built has its menus again.
         if( atRoot ) atRoot = false;
         comp.setAttributeFromText("action2", "#Idea");
         return null;
      }
   }

   /**
    * True when both are non-null and at least one is non-empty. Example: "" and "" gives false,
    * "bob" and "" gives true.
    */
   private static boolean hasCredentials()
   {
      return userName != null && password != null && (userName.length() != 0 || password.length() != 0);
   }

   /**
    * The text fields are named "subject" and "event" because postEvent looks them up by those
    * names on PageEngine.top_component after the "#post*" button is pressed.
    */
   private static UiComponent buildPostForm()
   {
      UiComponent pan = createTabbedPage("\u00c4\u00ee\u00e1\u00e0\u00e2\u00e8\u00f2\u00fc \u00e7\u00e0\u00ef\u00e8\u00f1\u00fc", "0xE3E9EB");
      UiComponent newLabel;
      
      (newLabel = UiComponent.createChild(pan, "label")).setAttributeFromText("text", "\u00d2\u00e5\u00ec\u00e0");
      newLabel.setAttributeFromText("alignment", "center");

      UiComponent subject;
      (subject = UiComponent.createChild(pan, "textfield")).setAttributeFromText("name", "subject");
      subject.setAttributeFromText("fcolor", fieldColor);

      (newLabel = UiComponent.createChild(pan, "label")).setAttributeFromText("text", "\u00c7\u00e0\u00ef\u00e8\u00f1\u00fc");
      newLabel.setAttributeFromText("alignment", "center");

      UiComponent comment;
      (comment = UiComponent.createChild(pan, "textfield")).setAttributeFromText("name", "event");
      comment.setAttributeFromText("fcolor", fieldColor);
      UiComponent sep;
      (sep = UiComponent.createChild(pan, "separator")).setAttributeFromText("height", "15");
      sep.setAttributeFromText("foreground", "0xE3E9EB");

      UiComponent sa;
      (sa = UiComponent.createChild(pan, "button")).setAttributeFromText("text", "\u00c4\u00ee\u00e1\u00e0\u00e2\u00e8\u00f2\u00fc \u00e7\u00e0\u00ef\u00e8\u00f1\u00fc");
      sa.setAttributeFromText("action", "#post*");
      sa.setAttributeFromText("alignment", "center");
      sa.setAttributeFromText("actImage", "btn_a.png");

      (sep = UiComponent.createChild(pan, "separator")).setAttributeFromText("height", "35");
      sep.setAttributeFromText("foreground", "0x3C598A");
      
      // Returns the tabbed pane that createTabbedPage stored, not the panel filled here.
      return currentForm;
   }

   /**
    * Sends a new, changed or deleted entry and returns the list page on success, or an error page
    * otherwise. For save and delete, cmd has the form "#save*$i#eventtime#itemid#url#etime" built
    * by buildEditForm, and splitField counts fields from the "$". The result codes are 1 for no
    * reply, 2 for no credentials, 3 for a missing field on a new entry and -1 for a reply
    * containing "FAIL".
    */
   private UiComponent postEvent(String cmd, int mode)
   {
      int result = 0;

      String sub = null;
      String event = null;
      String eventField = "event";
      String subjectField = "subject";
      String requestMode = "postevent";
      String itemId = null;
      byte returnedData[] = null;
      // Only edits and deletes carry an item id, in field 2, and they use the editevent request
      // instead of postevent.
      if(mode == MODE_DELETE || mode == MODE_MODIFY)
      {
         itemId = splitField(cmd, 2, "#");
         requestMode = "editevent";
      }
      // A delete sends no subject or body, so the form fields are not read.
      if(mode != MODE_DELETE)
      {
         UiComponent c;
         if((c = PageEngine.top_component.findChildByName(subjectField)) != null)
            sub = (String)c.getAttribute("text");
         if((c = PageEngine.top_component.findChildByName(eventField)) != null)
            event = (String)c.getAttribute("text");
      }
      // Only a new entry needs both fields; for an edit, the fields come from the form that
      // buildEditForm filled.
      if((sub == null || event == null) && mode == MODE_NEW)
         result = 3;
      else
      {
         Calendar cal = Calendar.getInstance();
         if(mode != MODE_DELETE)
         {
            event = event.replace(' ', '+');
            sub = sub.replace(' ', '+');
         }
         String buf = "";
         try
         {
            // encodeField is used for the password, so a '+' in it is sent as %2B and not read as
            // a space.
            buf = "mode=" + requestMode + "&user=" + userName +
               "&password=" + encodeField(password) + "&ver=1" +
               "&" + eventField + "=" + RecordStoreCache.encodeString(PageEngine.encodeUtf8(event)) + "&subject=" + RecordStoreCache.encodeString(PageEngine.encodeUtf8(sub)) +
               "&lineendings=" + "unix";
            // New entries and deletes are stamped with the device's current local time;
            // Calendar.MONTH is zero-based, hence the +1. An edit keeps the entry's own time,
            // parsed from cmd below.
            if(mode != MODE_MODIFY)
               buf = buf + "&hour=" + cal.get(Calendar.HOUR_OF_DAY) +
                  "&min=" + cal.get(Calendar.MINUTE) +
                  "&year=" + cal.get(Calendar.YEAR) +
                  "&mon=" + (cal.get(Calendar.MONTH) + 1) +
                  "&day=" + cal.get(Calendar.DAY_OF_MONTH);
            else
            {
               // Example: field 1 "yyyy-mm-dd hh:mm:ss" gives date "yyyy-mm-dd", split on "-" into
               // year, month and day; the part after the date and its space, "hh:mm:ss", gives
               // hour and minute from the first two ":" fields.
               String dt = splitField(cmd, 1, "#");
               String date = splitField(dt, 0, " ");
               buf = buf + "&year=" + splitField(date, 0, "-") +
                  "&mon=" + splitField(date, 1, "-") +
                  "&day=" + splitField(date, 2, "-");
               dt = dt.substring(date.length() + 1);
               buf = buf + "&hour=" + splitField(dt, 0, ":") +
                  "&min=" + splitField(dt, 1, ":");
            }
         } catch(Exception e) { }
         // Delete and edit add the item id taken from field 2 above.
         if(itemId != null)
            buf = buf + "&itemid=" + itemId;
         // The request is sent only with usable credentials; otherwise result stays 2.
         if(hasCredentials())
         {
            returnedData = PageEngine.fetchBytes(PageEngine.default_url + "interface/flat/", buf);
            // Success means any reply at all whose bytes do not contain "FAIL".
            if(returnedData != null && indexOfBytes(returnedData, "FAIL") == -1)
            {
               // A new or deleted entry shifts which entries fall on each page, so the saved page
               // dates are discarded and paging restarts at the newest page; an edit keeps the
               // current position.
               if((mode == MODE_NEW) || (mode ==MODE_DELETE))
	       {
		 dateHistory = new Vector( ) ; // очищаем журнал так как изменилась страница
		 beforeDate = "";
                       pageIndex = 0; // переходим на первую текущую страницу
	       }
               // List mode ignores cmd, so the save or post command does not affect which page is
               // fetched.
               return buildJournalPage(cmd, MODE_LIST);
            }
            // No reply gives 1; a reply containing "FAIL" gives -1 and falls to the last branch,
            // which shows the server's errmsg.
            result = returnedData == null ? 1 : -1;
         } else
            result = 2;
      }

      Hashtable result2;
      // One bigtext holds the message chosen by result; for -1 it is the errmsg key of the parsed
      // reply.
      UiComponent pan = createTabbedPage("\u00c7\u00e0\u00ef\u00e8\u00f1\u00fc \u00ed\u00e5 \u00e4\u00ee\u00e1\u00e0\u00e2\u00eb\u00e5\u00ed\u00e0", bgColor);
      UiComponent bt = UiComponent.createChild(pan, "bigtext");
      if(result == 1)
         bt.setAttributeFromText("text", "\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0! \u00cd\u00e5 \u00f3\u00e4\u00e0\u00eb\u00ee\u00f1\u00fc \u00e4\u00ee\u00e1\u00e0\u00e2\u00e8\u00f2\u00fc \u00e7\u00e0\u00ef\u00e8\u00f1\u00fc!");
      else
      if(result == 2)
         bt.setAttributeFromText("text", "\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0! \u00cb\u00ee\u00e3\u00e8\u00ed \u00e8\u00eb\u00e8 \u00ef\u00e0\u00f0\u00ee\u00eb\u00fc \u00ed\u00e5\u00e2\u00e5\u00f0\u00ed\u00fb\u00e5!");
      else
      if(result == 3)
         bt.setAttributeFromText("text", "\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0! \u00c2\u00fb \u00ed\u00e5 \u00e7\u00e0\u00ef\u00ee\u00eb\u00ed\u00e8\u00eb\u00e8 \u00ee\u00e4\u00ed\u00ee \u00e8\u00e7 \u00e4\u00e2\u00f3\u00f5 \u00ee\u00e1\u00ff\u00e7\u00e0\u00f2\u00e5\u00eb\u00fc\u00ed\u00fb\u00f5 \u00ef\u00ee\u00eb\u00e5\u00e9 \u00e7\u00e0\u00ef\u00e8\u00f1\u00e8!");
      else
      if((result2 = parseResponse(returnedData)) != null)
         bt.setAttributeFromText("text", (String)result2.get("errmsg"));
      return currentForm;
   }

   /**
    * The "nick" field is read by buildOtherView once the "#other*" button is pressed.
    */
   private static UiComponent buildNickForm()
   {
      UiComponent pan = createTabbedPage("\u00c4\u00f0\u00f3\u00e3\u00e8\u00e5 \u00e6\u00f3\u00f0\u00ed\u00e0\u00eb\u00fb", "0xE3E9EB");
      UiComponent newLabel;
      (newLabel = UiComponent.createChild(pan, "label")).setAttributeFromText("text", "\u00c2\u00e2\u00e5\u00e4\u00e8\u00f2\u00e5 \u00ed\u00e8\u00ea");
      newLabel.setAttributeFromText("alignment", "center");

      UiComponent lname;
      (lname = UiComponent.createChild(pan, "textfield")).setAttributeFromText("name", "nick");
      lname.setAttributeFromText("fcolor", fieldColor);
      UiComponent sep;
      (sep = UiComponent.createChild(pan, "separator")).setAttributeFromText("height", "15");
      sep.setAttributeFromText("foreground", "0xE3E9EB");

      UiComponent sa;
      (sa = UiComponent.createChild(pan, "button")).setAttributeFromText("text", "\u00d1\u00ec\u00ee\u00f2\u00f0\u00e5\u00f2\u00fc \u00e6\u00f3\u00f0\u00ed\u00e0\u00eb");
      sa.setAttributeFromText("action", "#other*");
      sa.setAttributeFromText("alignment", "center");
      sa.setAttributeFromText("actImage", "btn_a.png");

      (sep = UiComponent.createChild(pan, "separator")).setAttributeFromText("height", "35");
      sep.setAttributeFromText("foreground", "0x3C598A");
      
      return currentForm;
   }

   /**
    * Reads the nick, asks rssUrl for that journal and renders the binary reply. The reply is a
    * short count, then four strings per entry, each a short length followed by that many bytes.
    * The first three are shown as text, and the fourth becomes a view link. A missing reply and a
    * zero count each produce a label instead.
    */
   private static UiComponent buildOtherView()
   {
      UiComponent c;
      // If no "nick" field is on the current page, journal keeps its earlier value.
      if((c = PageEngine.top_component.findChildByName("nick")) != null)
         journal = (String)c.getAttribute("text");
      UiComponent pan = createTabbedPage("\u00c6\u00c6 ", "0xE3E9EB");
      byte data[] = PageEngine.fetchBytes(rssUrl + "?user=" + journal + "&truncate=200" +
         "&distr=" + PageEngine.distributor, null);
      UiComponent newLabel;
      if(data == null)
      {
         (newLabel = UiComponent.createChild(pan, "label")).setAttributeFromText("text", "\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0! \u00c4\u00e0\u00ed\u00ed\u00fb\u00e9 \u00e6\u00f3\u00f0\u00ed\u00e0\u00eb \u00ed\u00e5 \u00f1\u00f3\u00f9\u00e5\u00f1\u00f2\u00e2\u00f3\u00e5\u00f2. \u00cf\u00f0\u00ee\u00e2\u00e5\u00f0\u00fc\u00f2\u00e5 \u00ef\u00f0\u00e0\u00e2\u00e8\u00eb\u00fc\u00ed\u00ee\u00f1\u00f2\u00fc \u00ed\u00e0\u00ef\u00e8\u00f1\u00e0\u00ed\u00e8\u00ff \u00ed\u00e8\u00ea\u00e0.");
         return currentForm;
      }
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      System.gc();
      try
      {
         short eventCount = dis.readShort();
         // A zero count gets its own message and no entries.
         if(eventCount == 0)
         {
            (newLabel = UiComponent.createChild(pan, "label")).setAttributeFromText("text", "\u00c4\u00e0\u00ed\u00ed\u00fb\u00e9 \u00e6\u00f3\u00f0\u00ed\u00e0\u00eb \u00ef\u00f3\u00f1\u00f2 \u00e8\u00eb\u00e8 \u00e6\u00e5 \u00ed\u00e5 \u00f1\u00f3\u00f9\u00e5\u00f1\u00f2\u00e2\u00f3\u00e5\u00f2. \u00cf\u00f0\u00ee\u00e2\u00e5\u00f0\u00fc\u00f2\u00e5 \u00ef\u00f0\u00e0\u00e2\u00e8\u00eb\u00fc\u00ed\u00ee\u00f1\u00f2\u00fc \u00ed\u00e0\u00ef\u00e8\u00f1\u00e0\u00ed\u00e8\u00ff \u00ed\u00e8\u00ea\u00e0.");
            return currentForm;
         }
         for(int j = 0; j < eventCount; j++)
         {
            // k 0 to 2 are shown as plain text; k 3 is the post address used by the link.
            for(int k = 0; k < 4; k++)
            {
               UiComponent bt;
               (bt = UiComponent.createChild(pan, "bigtext")).setAttributeFromText("font", "plain");
               short slen = dis.readShort();
               // The bytes are turned into text with the platform default charset by new String.
               byte data0[] = new byte[slen];
               dis.read(data0);
               if(k == 3)
               {
                  UiComponent sel = UiComponent.createChild(bt, "i");
                  // Action "#viewOther*$0#-1#-1#<address>#nick": buildJournalPage reads field 3
                  // after the "$" as the post address.
                  sel.setAttributeFromText("a", "#viewOther*" + "$" + 0 + "#" + -1 + "#" + -1 + "#" + new String(data0) + "#" + "nick");
                  sel.setAttributeFromText("t", "\u00cf\u00f0\u00ee\u00f1\u00ec\u00ee\u00f2\u00f0\u00e5\u00f2\u00fc");
               } else
                  bt.setAttributeFromText("text", new String(data0));
            }

            UiComponent sep;
            (sep = UiComponent.createChild(pan, "separator")).setAttributeFromText("height", "15");
            sep.setAttributeFromText("foreground", "0x3C598A");
            sep.setAttributeFromText("font", "plain");
         }

         UiComponent.createChild(pan, "button");
      } catch(Exception ioe) { }
      return currentForm;
   }

   /**
    * MODE_VIEW fetches one entry by item id and appends its comments; MODE_LIST fetches up to
    * pageSize entries older than beforeDate with paging links; MODE_VIEW_OTHER skips the flat
    * interface and only appends comments for the address in field 3. For view, cmd is
    * "#viewForm*$i#anum#itemid#url", so field 2 is the item id and field 3 the entry address.
    */
   private UiComponent buildJournalPage(String cmd, int mode)
   {

      String entryUrl = "";
      String messageBody = "";
      UiComponent pan = createTabbedPage("\u00cc\u00ee\u00e9 \u00c6\u00c6", bgColor);
      if(mode == MODE_VIEW) {
         entryUrl = splitField(cmd, 3, "#");
         String itemId = splitField(cmd, 2, "#");
         messageBody = "mode=getevents&user=" + userName +
            "&" +
            "password=" + encodeField(password) +
            "&ver=1" +
            "&lineendings=" + "unix" +
            "&selecttype=one" + "&itemid=" + itemId + "&noprops=1";
      }
      else if(mode == MODE_LIST) {
         // Page 0, or no stored dates, asks for the newest entries; page n uses the date stored
         // while page n-1 was shown.
         if(dateHistory.size() == 0 || pageIndex == 0) beforeDate = "";
         else beforeDate = (String) dateHistory.elementAt(pageIndex -1);
         messageBody = "mode=getevents&user=" + userName + "&" + "password=" + encodeField(password) +
	    "&ver=1" +
	    "&lineendings=" + "unix" + "&selecttype=lastn&howmany=" + pageSize  +
	    "&truncate=80" + "&beforedate=" + beforeDate + "&noprops=1";
      }
      else if(mode == MODE_VIEW_OTHER)
      {
         // Another journal's post needs no login, so this mode returns before the credential check
         // below.
         String postUrl = splitField(cmd, 3, "#");
         String buf = postUrl + "&post=1";
	 appendComments(pan, buf, true);
	 return currentForm;
      }
      // Stricter than hasCredentials: both values must be non-empty here.
      if(userName == null || password == null ||
         userName.length() == 0 || password.length() == 0)
      {
         UiComponent sel = UiComponent.createChild(pan, "bigtext");
         sel.setAttributeFromText("text", "\u00cb\u00ee\u00e3\u00e8\u00ed \u00e8\u00eb\u00e8 \u00ef\u00e0\u00f0\u00ee\u00eb\u00fc \u00ed\u00e5\u00e2\u00e5\u00f0\u00ed\u00fb\u00e5!");
         return currentForm;
      }
      String langquery = PageEngine.default_url + "interface/flat/";
      byte data[] = PageEngine.fetchBytes(langquery, messageBody);
      // parseResponse returns an empty table for a null reply, so no reply reads as a missing
      // "success" and leaves a page holding only the menus.
      Hashtable result = parseResponse(data);
      data = null;
      System.gc();
      String ary[] = new String[6];

      String success = (String)result.get("success");
      if(success == null || !success.equals("OK"))
        return currentForm;

      int eventCount;
      // events_count is raised by one so the loop from 1 below covers keys events_1 to events_N.
      // Example: "10" gives 11, the loop runs for i 1 to 10, and with pageSize 10 the older link
      // appears, since 11 > 10 means the page was full.
      if( (eventCount = Integer.parseInt((String)result.get("events_count")) + 1) > 0 && mode == MODE_LIST)
      {
        // The newer link appears only off the newest page; "#ljNext*" lowers pageIndex and
        // "#ljPrev*" raises it.
        if(pageIndex > 0)
        {
            UiComponent sec, sel;
            (sel = UiComponent.createChild((sec = UiComponent.createChild(pan, "bigtext")), "i")).setAttributeFromText("a", "#ljNext*");
            sel.setAttributeFromText("t", "\u00d1\u00e2\u00e5\u00e6\u00e8\u00e5 \u00e7\u00e0\u00ef\u00e8\u00f1\u00e8");
        }
        if(eventCount > pageSize)
        {
            UiComponent seca, ssel;
            (ssel = UiComponent.createChild((seca = UiComponent.createChild(pan, "bigtext")), "i")).setAttributeFromText("a", "#ljPrev*");
            ssel.setAttributeFromText("t", "\u00d1\u00f2\u00e0\u00f0\u00fb\u00e5 \u00e7\u00e0\u00ef\u00e8\u00f1\u00e8");
        }
        UiComponent sec;
        (sec = UiComponent.createChild(pan, "separator")).setAttributeFromText("height", "15");
        sec.setAttributeFromText("foreground", "0xffffff");
      }
      for(int i = 1; i < eventCount; i++)
      {
         ary[0] = (String)result.get("events_" + i + "_subject");
         ary[1] = (String)result.get("events_" + i + "_url");
         ary[2] = (String)result.get("events_" + i + "_anum");
         ary[3] = (String)result.get("events_" + i + "_event");
         ary[4] = (String)result.get("events_" + i + "_eventtime");
         ary[5] = (String)result.get("events_" + i + "_itemid");

         // A missing subject or body is shown as "...".
         if(ary[0] == null)
            ary[0] = "...";
         if(ary[3] == null)
            ary[3] = "...";

         UiComponent comp;
         (comp = UiComponent.createChild(pan, "bigtext")).setAttributeFromText("font", "plain");
         // Naming the parts subj<i>, event<i> and etime<i> lets buildEditForm find them by the row
         // number in its command.
         comp.setAttributeFromText("name", "subj" + i);
         comp.setAttributeFromText("text", RecordStoreCache.urlDecode(ary[0], false));
         UiComponent sep;
         (sep = UiComponent.createChild(pan, "separator")).setAttributeFromText("height", "15");
         sep.setAttributeFromText("foreground", "0xffffff");
         (comp = UiComponent.createChild(pan, "bigtext")).setAttributeFromText("font", "plain");
         comp.setAttributeFromText("name", "event" + i);
         comp.setAttributeFromText("text", RecordStoreCache.urlDecode(ary[3], true));
         (comp = UiComponent.createChild(pan, "bigtext")).setAttributeFromText("font", "plain");
         comp.setAttributeFromText("name", "etime" + i);
         comp.setAttributeFromText("text", ary[4]);
         comp.setAttributeFromText("foreground", "0x00");

         // List mode links each entry to its full view with "#viewForm*$i#anum#itemid#url".
         if(mode != MODE_VIEW) {
            comp = UiComponent.createChild(pan, "bigtext");
            comp.setAttributeFromText("font", "plain");
            UiComponent sel = UiComponent.createChild(comp, "i");
            sel.setAttributeFromText("a", "#viewForm*" + "$" + i + "#" + ary[2] + "#" + ary[5] + "#" + ary[1]);
            sel.setAttributeFromText("t", "\u00cf\u00f0\u00ee\u00f1\u00ec\u00ee\u00f2\u00f0\u00e5\u00f2\u00fc");
         }

         // the entry's number is the part of its url after the last "/" up to the next "."
         String urla = ary[1];
         // Example: an address ending in "/1234.html" leaves old_f just after the last "/", and
         // the substring up to the next "." is "1234".
         int f = -1;
         int old_f = 0;
         while( (f = urla.indexOf("/", old_f) ) != -1) old_f = f + 1;
         String entryNumber = urla.substring(old_f, urla.indexOf(".", old_f));
         comp = UiComponent.createChild(pan, "bigtext");
         comp.setAttributeFromText("font", "plain");
         UiComponent sel = UiComponent.createChild(comp, "i");
         // Becomes "#commAdd*$i#1234#0#user#0" through buildCommentForm; postComment reads field 1
         // as the item id and field 4 as the reply id, and with no field 5 it posts to the user's
         // own journal.
         sel.setAttributeFromText("a", "#commForm*" + "$" + i + "#" + entryNumber + "#" + 0 + "#" + LJournalMain.userName + "#" + 0);
         sel.setAttributeFromText("t", "\u00ca\u00ee\u00ec\u00ec\u00e5\u00ed\u00f2\u00e8\u00f0\u00ee\u00e2\u00e0\u00f2\u00fc");
         // View mode adds the edit link and the comments after the first entry and returns, so
         // later entries and the date bookkeeping below are skipped.
         if(mode == MODE_VIEW)
         {
            comp = UiComponent.createChild(pan, "bigtext");
            comp.setAttributeFromText("font", "plain");
            sel = UiComponent.createChild(comp, "i");
            // The edit command carries the event time in field 1 and the item id in field 2, which
            // postEvent later reads from the save command.
            sel.setAttributeFromText("a", "#editForm*" + "$" + i + "#" + ary[4] + "#" + ary[5] + "#" + ary[1]);
            sel.setAttributeFromText("t", "\u00d0\u00e5\u00e4\u00e0\u00ea\u00f2\u00e8\u00f0\u00ee\u00e2\u00e0\u00f2\u00fc \u00e7\u00e0\u00ef\u00e8\u00f1\u00fc");
            appendComments(pan, entryUrl, false);
            return currentForm;
         }
         else
         {
            UiComponent sec;
            (sec = UiComponent.createChild(pan, "separator")).setAttributeFromText("height", "5");
         }

      }

      // A date is added only the first time a page index is reached; ary[4] still holds the time
      // of the last entry from the loop.
      if(pageIndex >= dateHistory.size())
         dateHistory.addElement(ary[4]);
      return currentForm;
   }

   /**
    * Everything after "$" is kept as itemId, and the text up to the first "#" is the row number
    * used to find subj<i>, event<i> and etime<i> on the page that sent the command. Example:
    * "#editForm*$1#T#55#U" gives id "1" and itemId "1#T#55#U". The save and delete buttons repeat
    * itemId after "$", so postEvent sees the same field positions.
    */
   private static UiComponent buildEditForm(String cmd)
   {
      UiComponent pan = createTabbedPage("\u00d0\u00e5\u00e4\u00e0\u00ea\u00f2\u00e8\u00f0\u00ee\u00e2\u00e0\u00f2\u00fc \u00e7\u00e0\u00ef\u00e8\u00f1\u00fc", "0xE3E9EB");
      int index = cmd.indexOf("$") + 1;
      String itemId = cmd.substring(index);
      String id = cmd.substring(index, cmd.indexOf("#", index));
      UiComponent c;
      String sub;
      if((c = PageEngine.top_component.findChildByName("subj" + id)) != null)
         sub = (String)c.getAttribute("text");
      else
         sub = "";
      UiComponent newLabel;
      (newLabel = UiComponent.createChild(pan, "label")).setAttributeFromText("text", "\u00c7\u00e0\u00e3\u00ee\u00eb\u00ee\u00e2\u00ee\u00ea");
      newLabel.setAttributeFromText("alignment", "center");
      UiComponent lsub;
      (lsub = UiComponent.createChild(pan, "textfield")).setAttributeFromText("text", sub);
      lsub.setAttributeFromText("name", "subject");
      lsub.setAttributeFromText("fcolor", fieldColor);
      String event;
      if((c = PageEngine.top_component.findChildByName("event" + id)) != null)
         event = (String)c.getAttribute("text");
      else
         event = "";
      // The shown time is appended as an extra field; postEvent only reads fields 1 and 2, so it
      // does not shift them.
      if((c = PageEngine.top_component.findChildByName("etime" + id)) != null)
         itemId = itemId + "#" + (String)c.getAttribute("text");
      (newLabel = UiComponent.createChild(pan, "label")).setAttributeFromText("text", "\u00c7\u00e0\u00ef\u00e8\u00f1\u00fc");
      newLabel.setAttributeFromText("alignment", "center");
      UiComponent sevent;
      (sevent = UiComponent.createChild(pan, "textfield")).setAttributeFromText("text", event);
      sevent.setAttributeFromText("name", "event");
      sevent.setAttributeFromText("fcolor", fieldColor);
      UiComponent sep;
      (sep = UiComponent.createChild(pan, "separator")).setAttributeFromText("height", "15");
      sep.setAttributeFromText("foreground", "0xE3E9EB");

      UiComponent sec;
      (sec = UiComponent.createChild(pan, "button")).setAttributeFromText("text", "\u00d1\u00ee\u00f5\u00f0\u00e0\u00ed\u00e8\u00f2\u00fc \u00e7\u00e0\u00ef\u00e8\u00f1\u00fc");
      sec.setAttributeFromText("action", "#save*" + "$" + itemId);
      sec.setAttributeFromText("alignment", "center");
      sec.setAttributeFromText("actImage", "btn_a.png");
      (sec = UiComponent.createChild(pan, "button")).setAttributeFromText("text", "\u00d3\u00e4\u00e0\u00eb\u00e8\u00f2\u00fc \u00e7\u00e0\u00ef\u00e8\u00f1\u00fc");
      sec.setAttributeFromText("action", "#del*" + "$" + itemId);
      sec.setAttributeFromText("alignment", "center");
      sec.setAttributeFromText("actImage", "btn_a.png");
      (sec = UiComponent.createChild(pan, "button")).setAttributeFromText("text", "\u00cd\u00e0\u00e7\u00e0\u00e4");
      sec.setAttributeFromText("action", "back");
      sec.setAttributeFromText("alignment", "center");
      sec.setAttributeFromText("actImage", "btn_a.png");
      (sep = UiComponent.createChild(pan, "separator")).setAttributeFromText("height", "35");
      sep.setAttributeFromText("foreground", "0x3C598A");
      return currentForm;
   }

   /**
    * Reads login, password and the save flag from the login form, sends a login request and
    * returns either an error page or the first list page. A field missing from the page leaves the
    * earlier value, and null becomes "".
    */
   private UiComponent login()
   {
      UiComponent c;
      if((c = PageEngine.top_component.findChildByName("login")) != null)
         userName = (String)c.getAttribute("text");
      if(userName == null)
         userName = "";
      if((c = PageEngine.top_component.findChildByName("pass")) != null)
         password = (String)c.getAttribute("text");
      if(password == null)
         password = "";
      // Without a "save_login" component, saveLogin keeps its earlier value; a present component
      // with no "selected" attribute counts as true.
      if((c = PageEngine.top_component.findChildByName("save_login")) != null)
         saveLogin = c.getBooleanAttributeOr("selected", true);
         String langquery = PageEngine.default_url + "interface/flat/";
         String buf = "mode=login&user=" + userName +
         "&" +
         "password=" + encodeField(password) +
         "&ver=1";
         byte data[] = PageEngine.fetchBytes(langquery, buf);
         // Parsed before the check because the error branch reads errmsg; for a null reply the
         // table is empty and the default message is used.
         Hashtable result = parseResponse(data);
         if(data == null || indexOfBytes(data, "FAIL") != -1)
         {
            // Clearing both stops addMenuItems from adding the logged-in menus on the error page.
            password = null;
            userName = null;
            UiComponent pan = createTabbedPage("\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0 \u00eb\u00ee\u00e3\u00e8\u00ed\u00e0", bgColor);
    
            UiComponent nconnect = UiComponent.createChild(pan, "label");

            String errmsg;
            if((errmsg = (String)result.get("errmsg")) == null)
               nconnect.setAttributeFromText("text", "\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0! \u00cb\u00ee\u00e3\u00e8\u00ed \u00e8\u00eb\u00e8 \u00ef\u00e0\u00f0\u00ee\u00eb\u00fc \u00ed\u00e5\u00e2\u00e5\u00f0\u00ed\u00fb! \u00cf\u00ee\u00e2\u00f2\u00ee\u00f0\u00e8\u00f2\u00e5 \u00e2\u00e2\u00ee\u00e4.\n");
            else
               nconnect.setAttributeFromText("text", errmsg);
            return currentForm;
         }
         else
         {
            // After a successful login, '-' is replaced by '_', so the stored name and later
            // requests use the underscore form.
            userName = userName.replace('-', '_');
            RecordStoreCache.writeRecordString("sys__lj_login", userName);
            // With saving off, an empty password is stored, so the next login form shows no
            // password.
            RecordStoreCache.writeRecordString("sys__lj_pass", saveLogin ? password : "");
            RecordStoreCache.writeRecordString("sys__lj_save", saveLogin ? "1" : "0");
            return buildJournalPage(null, MODE_LIST);
         }

   }

/**
 * The fields "sub" and "event" and the "anonim" checkbox are read by postComment. Everything after
 * "$" in cmd is copied into the "#commAdd*$" action, so postComment sees the same fields as the
 * link that opened this form; with no "$" the action is just "#commAdd*$".
 */
private static UiComponent buildCommentForm(String cmd)
   {
      UiComponent pan = createTabbedPage("\u00ca\u00ee\u00ec\u00ec\u00e5\u00ed\u00f2\u00e8\u00f0\u00ee\u00e2\u00e0\u00f2\u00fc \u00e7\u00e0\u00ef\u00e8\u00f1\u00fc", "0xE3E9EB");
      UiComponent newLabel;
      (newLabel = UiComponent.createChild(pan, "label")).setAttributeFromText("text", "\u00c7\u00e0\u00e3\u00ee\u00eb\u00ee\u00e2\u00ee\u00ea");
      newLabel.setAttributeFromText("alignment", "center");
      UiComponent sub = UiComponent.createChild(pan, "textfield");
      sub.setAttributeFromText("name", "sub");
      (newLabel = UiComponent.createChild(pan, "label")).setAttributeFromText("text", "\u00ca\u00ee\u00ec\u00ec\u00e5\u00ed\u00f2\u00e0\u00f0\u00e8\u00e9");
      newLabel.setAttributeFromText("alignment", "center");
      UiComponent comment = UiComponent.createChild(pan, "textfield");
      comment.setAttributeFromText("name", "event");
      UiComponent sep;
      (sep = UiComponent.createChild(pan, "separator")).setAttributeFromText("height", "25");
      sep.setAttributeFromText("foreground", "0x3C598A");
      UiComponent sanonim;
      (sanonim = UiComponent.createChild(pan, "checkbox")).setAttributeFromText("text", "\u00c0\u00ed\u00ee\u00ed\u00e8\u00ec\u00ed\u00ee");
      sanonim.setAttributeFromText("name", "anonim");
      sanonim.setAttributeFromText("alignment", "center");
      String itemId = "";
      int index;
      if((index = cmd.indexOf("$")) != -1)
         itemId = cmd.substring(index + 1);
      (sep = UiComponent.createChild(pan, "separator")).setAttributeFromText("height", "15");
      sep.setAttributeFromText("foreground", "0xE3E9EB");
      UiComponent sec;
      (sec = UiComponent.createChild(pan, "button")).setAttributeFromText("text", "\u00c4\u00ee\u00e1\u00e0\u00e2\u00e8\u00f2\u00fc \u00ea\u00ee\u00ec\u00ec\u00e5\u00ed\u00f2\u00e0\u00f0\u00e8\u00e9");
      sec.setAttributeFromText("action", "#commAdd*" + "$" + itemId);
      sec.setAttributeFromText("alignment", "center");
      sec.setAttributeFromText("actImage", "btn_a.png");
      return currentForm;
   }

   /**
    * Loads the save flag from the store before the fields are built, and prefills the stored login
    * and password only while it is on. The checkbox itself always starts selected.
    */
   private static UiComponent buildLoginForm()
   {
      String val;
      if((val = RecordStoreCache.readRecordString("sys__lj_save")) != null)
         saveLogin = val.equals("1");
      UiComponent pan = createTabbedPage("\u00cb\u00ee\u00e3\u00e8\u00ed", "0xE3E9EB");
      UiComponent snconnect;
      (snconnect = UiComponent.createChild(pan, "label")).setAttributeFromText("text", "\u00cb\u00ee\u00e3\u00e8\u00ed");
      snconnect.setAttributeFromText("alignment", "center");
      UiComponent login;
      (login = UiComponent.createChild(pan, "textfield")).setAttributeFromText("name", "login");
      login.setAttributeFromText("fcolor", fieldColor);
      if((val = RecordStoreCache.readRecordString("sys__lj_login")) != null && saveLogin)
         login.setAttributeFromText("text", val);
      (snconnect = UiComponent.createChild(pan, "label")).setAttributeFromText("text", "\u00cf\u00e0\u00f0\u00ee\u00eb\u00fc");
      snconnect.setAttributeFromText("alignment", "center");
      UiComponent password;
      (password = UiComponent.createChild(pan, "passwordfield")).setAttributeFromText("name", "pass");
      password.setAttributeFromText("fcolor", fieldColor);
      if((val = RecordStoreCache.readRecordString("sys__lj_pass")) != null && saveLogin)
         password.setAttributeFromText("text", val);
      UiComponent sep;
      (sep = UiComponent.createChild(pan, "separator")).setAttributeFromText("height", "15");
      sep.setAttributeFromText("foreground", "0xE3E9EB");
      UiComponent sanonim;
      (sanonim = UiComponent.createChild(pan, "checkbox")).setAttributeFromText("text", "\u00d1\u00ee\u00f5\u00f0\u00e0\u00ed\u00e8\u00f2\u00fc");
      sanonim.setAttributeFromText("foreground", "0x3D5163");
      sanonim.setAttributeFromText("name", "save_login");
      sanonim.setAttributeFromText("selected", "true");
      (sep = UiComponent.createChild(pan, "separator")).setAttributeFromText("height", "15");
      sep.setAttributeFromText("foreground", "0xE3E9EB");
      UiComponent enter;
      (enter = UiComponent.createChild(pan, "button")).setAttributeFromText("text", "\u00c2\u00ee\u00e9\u00f2\u00e8 \u00e2 \u00c6\u00c6");
      enter.setAttributeFromText("action", "#login*");
      enter.setAttributeFromText("alignment", "center");
      enter.setAttributeFromText("actImage", "lj_login.png");
      enter.setAttributeFromText("stretch", "true");
      return currentForm;
   }

   /**
    * Fetches parseUrl for url and renders each comment from the keys com_user_k, com_sub_k,
    * com_event_k and com_time_k, for k from 1 to num_comment. With nocomments true, a single
    * comment link for another journal follows the first comment. Any exception ends the rendering,
    * and children already added stay on the page.
    */
   private void appendComments(UiComponent topComponent, String url, boolean nocomments)
   {
      String[] cAttrib = new String[7];
      // Thrown when num_comment is absent, so control jumps to the empty catch and nothing is
      // added.
      Exception NumExc = new Exception();
      byte data[] = PageEngine.fetchBytes(parseUrl + "?url=" + url + "&distr=" + PageEngine.distributor, null);
      Hashtable result = parseResponse(data);
      try
      {
         String numcs;
         if((numcs = (String)result.get("num_comment")) == null)
            throw NumExc;
         int numc = Integer.parseInt(numcs);
         UiComponent sep;
         // Only the view of one's own entry gets a separator before the first comment.
         if(!nocomments)
         {
            (sep = UiComponent.createChild(topComponent, "separator")).setAttributeFromText("height", "15");
         }
         for(int k = 1; k <= numc; k++)
         {
            cAttrib[0] = (String)result.get("com_event_" + k);
            cAttrib[1] = (String)result.get("com_sub_" + k);
            cAttrib[2] = (String)result.get("com_time_" + k);
            cAttrib[3] = (String)result.get("com_mes_id_" + k);
            cAttrib[4] = (String)result.get("com_mes_par_" + k);
            cAttrib[5] = (String)result.get("com_user_" + k);
            cAttrib[6] = (String)result.get("cmd_reply_" + k);
            UiComponent text;
            (text = UiComponent.createChild(topComponent, "label")).setAttributeFromText("text", cAttrib[5]);
            (text = UiComponent.createChild(topComponent, "bigtext")).setAttributeFromText("font", "plain");
            UiComponent bt;
            (bt = UiComponent.createChild(text, "i")).setAttributeFromText("t", cAttrib[1]);
            (sep = UiComponent.createChild(topComponent, "separator")).setAttributeFromText("height", "15");
            sep.setAttributeFromText("foreground", "0xE3E9EB");
            (text = UiComponent.createChild(topComponent, "bigtext")).setAttributeFromText("font", "plain");
            // Carriage returns in the body become line breaks.
            text.setAttributeFromText("text", cAttrib[0].replace('\r', '\n'));
            (text = UiComponent.createChild(topComponent, "bigtext")).setAttributeFromText("font", "plain");
            text.setAttributeFromText("text", cAttrib[2]);
            // Added once, after the first comment, so with zero comments the link is missing. Its
            // action ends in "#nick", which is field 5 after the "$": postComment then posts to
            // the journal field instead of the user's own journal.
            if(k ==1 && nocomments)
            {
               (text = UiComponent.createChild(topComponent, "bigtext")).setAttributeFromText("font", "plain");
               bt = UiComponent.createChild(text, "i");
               String entryNumber = url;
               int m = -1;
               int old_m = 0;
               while( (m= entryNumber.indexOf("/", old_m)) !=-1) old_m = m + 1;
               // Same address-to-number rule as in buildJournalPage; url has "&post=1" appended,
               // but the "." search starts after the last "/", so it still stops at the number.
               entryNumber = entryNumber.substring(old_m, entryNumber.indexOf(".", old_m));
	       String tmpUrl = "#commForm*" + "$" + k + "#" + entryNumber + "#" + 0 + "#" + LJournalMain.userName + "#" + 0;
               bt.setAttributeFromText("a", tmpUrl + "#nick");
               bt.setAttributeFromText("t", "\u00ca\u00ee\u00ec\u00ec\u00e5\u00ed\u00f2\u00e8\u00f0\u00ee\u00e2\u00e0\u00f2\u00fc");
            }
            (sep = UiComponent.createChild(topComponent, "separator")).setAttributeFromText("height", "15");
         }
      }catch(Exception e)
      {
      }
   }

/**
 * url is the "#commAdd*$..." command: field 1 is the item id, field 4 the reply id and field 5 the
 * optional journal marker. The form body is posted to talkpost_do.bml, the reply is not read, and
 * the page for "#ljBackN*" is returned.
 */
private UiComponent postComment(String url)
   {
      int anonim = 0;
      String buf = null;
      String subs[] = { "sub", "event", "login", "pas" };
      String compo[] = new String[4];
      String itemId = splitField(url, 1, "#");
      String replyId = splitField(url, 4, "#");
      String c = splitField(url, 5, "#");
      for(int k = 0; k < 4; k++)
      {
         UiComponent comp;
         if((comp = PageEngine.top_component.findChildByName(subs[k])) != null)
            compo[k] = (String)comp.getAttribute("text");
      }

      UiComponent comp;
      if((comp = PageEngine.top_component.findChildByName("anonim")) != null && comp.getBooleanAttribute("selected"))
         anonim = 1;
      comp = null;

      // replyto and parenttalkid both take the reply id, which the links built in this class set
      // to 0.
      buf = "chal=&response=&stylemine=&chrp1=&oidurl=&subjecticon=none&replyto=" + replyId +              
              "&parenttalkid=" + replyId + "&itemid=" + itemId; 
         buf = buf + "&subject=" + RecordStoreCache.encodeString(PageEngine.encodeUtf8(compo[0])) +
              "&body=" + RecordStoreCache.encodeString(PageEngine.encodeUtf8(compo[1]));
         // With a marker, the comment goes to the other journal, with '-' turned into '_'; without
         // one, it goes to the logged-in user's journal.
         if(c != null)
            buf = buf + "&journal=" + journal.replace('-', '_');
         else
            buf = buf + "&journal=" + userName;
         // An anonymous post sends an empty userpost, no password and a fixed, already
         // percent-encoded submit label.
         if(anonim != 0)
            buf = buf + "&userpost=&usertype=anonymous&submitpost=%D0%94%D0%BE%D0%B1%D0%B0%D0%B2%D0%B8%D1%82%D1%8C+%D0%BA%D0%BE%D0%BC%D0%BC%D0%B5%D0%BD%D1%82%D0%B0%D1%80%D0%B8%D0%B9";
         else
            buf = buf + "&userpost=" + userName + "&usertype=user" +
            "&password=" + encodeField(password) + "&submitpost=Post+Comment";

      PageEngine.fetchBytes(PageEngine.default_url + "talkpost_do.bml", buf);
      return canvas.getPage("#ljBackN*", null);
   }


   /**
    * Setting the flag first makes the popPage call below also skip a view page on top of the
    * stack.
    */
   private UiComponent goBack()
   {
      backRequested = true;
      return loadPage("#ljBackN*");
   }

   /**
    * Sets, not clears, backRequested once any page has been shown, so event 3 pushes the result of
    * the state-changing command that follows instead of showing it directly.
    */
   private static void resetBackFlag()
   {
      if(visited)
         backRequested = true;
   }

   /**
    * Returns the first command on the stack that is not an action. With loop true, the top is
    * removed before the first check; later passes always remove. A viewForm is skipped only on the
    * first check, since backRequested is cleared after it. Example with backRequested set: [list,
    * viewForm, save] drops save, then viewForm, and returns list.
    */
   private String popPage(boolean loop)
   {
      String str;
      boolean again;
      do
      {
         if(loop)
            pageStack.removeElementAt(pageStack.size() - 1);
         str = (String)((Object[])pageStack.lastElement())[0];
         again = (str.indexOf("#post*") != -1 || str.indexOf("#save*") != -1 || str.indexOf("#editForm*") != -1 || str.indexOf("#del*") != -1 || str.indexOf("#commAdd*") != -1) || (backRequested && str.indexOf("#viewForm*") != -1);
         loop = true;
         backRequested = false;
      } while(again);
      return str;
   }

   /**
    * Puts the canvas in state 3, then picks a handler by command. Commands that carry data after
    * "$" are matched with startsWith, and the rest with equals.
    */
   public final UiComponent loadPage(String s)
   {
      Object pw[];
      UiComponent result = null;
      canvas.setState(3);
      String rest = s.substring(1);
      // The first character is dropped, so any one-character prefix followed by "LJournal" enters
      // here.
      if(rest.equals("LJournal"))
      {
         // On the first entry, the stack is seeded with the login form command.
         if(pageStack.size() == 0)
         {
            pw = new Object[2];
            pw[0] = "#loginForm*";
            pw[1] = null;
            pageStack.addElement(pw);
            result = buildLoginForm();
         } else
         {
            // With loop false, a plain command on top is kept; only action commands above it are
            // removed. When one entry is left, it is the root, and atRoot gives that page the
            // leave key instead of menus.
            popPage(false);
            String cmd = (String)((Object[])pageStack.lastElement())[0];
            if(pageStack.size() == 1) atRoot = true;
            result = loadPage(cmd);
         }
      } else
      if(s.equals("#ljBackN*"))
      {
         if(pageStack.size() > 1)
         {
            // When two entries remain, the page returned to is the root.
            if(pageStack.size() == 2) atRoot = true;
            result = loadPage(popPage(true));
         } else
         if(pageStack.size() == 1)
         {
            String cmd = (String)((Object[])pageStack.lastElement())[0];
            result = loadPage(cmd);
         }
         // The engine's window is popped in every case, even when the stack is empty.
         PageEngine.popWindow();
      } else
      if(s.equals("#list*"))
         result = buildJournalPage(s, MODE_LIST);
      else
      if(s.equals("#otherForm*"))
         result = buildNickForm();
      else
      if(s.equals("#other*"))
         result = buildOtherView();
      else
      if(s.startsWith("#commAdd*"))
      {
         resetBackFlag();
         result = postComment(s);
      } else
      if(s.startsWith("#commForm*"))
         result = buildCommentForm(s);
      else
      if(s.equals("#loginForm*"))
         result = buildLoginForm();
      else
      if(s.equals("#postForm*"))
         result = buildPostForm();
      else
      if(s.equals("#login*"))
         result = login();
      else
      if(s.equals("#post*"))
      {
         resetBackFlag();
         result = postEvent(s, MODE_NEW);
      } else
      if(s.startsWith("#save*"))
      {
         resetBackFlag();
         result = postEvent(s, MODE_MODIFY);
      } else
      if(s.startsWith("#del*"))
      {
         resetBackFlag();
         result = postEvent(s, MODE_DELETE);
      } else
      if(s.startsWith("#viewForm*"))
         result = buildJournalPage(s, MODE_VIEW);
      else
      if(s.startsWith("#viewOther*"))
         result = buildJournalPage(s, MODE_VIEW_OTHER);
      else
      if(s.startsWith("#editForm*"))
      {
         resetBackFlag();
         result = buildEditForm(s);
      } 
      else
      if(s.startsWith("#ljNext*"))
      {
         // Newer paging never goes below page 0.
         if(pageIndex > 0) { pageIndex = pageIndex -1; }
         result = buildJournalPage(s, MODE_LIST);
      }
      else
      if(s.startsWith("#ljPrev*"))
      {
         // Older paging has no upper bound here; buildJournalPage offers the link only after a
         // full page.
         pageIndex = pageIndex + 1; 
         result = buildJournalPage(s, MODE_LIST);
      }
      else
      if(s.startsWith("#not_act*"))
         result = goBack();
      if(result != null)
         System.gc();
      return result;
   }

   /**
    * canvas is taken from the static App.canvas, not from the passed instance.
    */
   private static void setApp(App app)
   {
      LJournalMain.app = app;
      LJournalMain.canvas = App.canvas;
   }

   /**
    * Returns null for every id.
    */
   public final Object query(int id, Object value)
   {
      switch(id)
      {
      default:
         break;
      }
      return null;
   }

   /**
    * Event 2 starts the client, event 1 leaves it, and event 3 decides how a built page is shown;
    * any other event returns false.
    */
   public final boolean onEvent(int event, Object value)
   {
      switch(event)
      {
      default:
          break;
      // Installs the client's look, swaps in its history and base address, and saves the host's
      // focus so event 1 can restore it.
      case 2:
            UiComponent.splashBandEnabled = false;
            started = true;
            final String options[][];
            int count = (options = new String[][] {
               { "component.font",        "bold" },
               { "component.bordercolor", "0x84AED7" },
               { "component.fbordercolor","0x3C598A" },
               { "component.background",  "0xffffff" },
               { "component.fbgcolor",    "0xFFFFFF" },
               { "component.foreground",  "0x3C598A" },
               { "component.fcolor",      "0x1B0E77" },
               { "component.right_soft",  "\u00cd\u00e0\u00e7\u00e0\u00e4" },
               { "component.left_soft",   "\u00c2\u00fb\u00e1\u00f0\u00e0\u00f2\u00fc" },
               { "bigtext.alink",         "0xF9D29F" },
               { "bigtext.link",          "0xffffff" },
               { "textfield.background",  "0xE3E9EB" },
               { "textfield.fbgcolor",    "0xffffff" },
               { "textfield.labelcolor",  "0x3C598A" },
               { "textfield.flabelcolor", "0x84AED7" },
               { "button.icolor",          "0xffff00" },
               { "companel.tricolor1",    "0xFFFFFF" },
               { "companel.tricolor2",    "0xFFFFFF" },
               { "companel.foreground",   "0x3C598A" },
               { "companel.font",         "bold"     },
               { "companel.bgimage",      "lj_cmd.png" },
               { "splash.progress_color", "0x3C598A" },
               { "splash.nocon",          "lnoconnect.png" },
               { "splash.watch",          "lwatch.png" },
               { "splash.antena",         "lantena.png" }
            }).length;
            // The option table is replaced, not merged: each key is stored with a "#" prefix
            // beside "#option" = "ljournal" and then built and selected.
            UiComponent.parsedValues = new Hashtable();
            UiComponent.parsedValues.put("#option", "ljournal");
            for(int i = 0; i < count; i++)
               UiComponent.parsedValues.put("#" + options[i][0], options[i][1]);
            UiComponent.buildOptionTable();
            UiComponent.setOption("ljournal");
            savedStack = PageEngine.pageHistory;
            PageEngine.pageHistory = pageStack;
            savedBaseUrl = PageEngine.default_url;
            PageEngine.default_url = PageEngine.lj_url;
            Object t = null;
            // The host's focus index is stored as an Integer in slot 1 of its last history entry.
            int f = PageEngine.getFocusIndex(PageEngine.focus_owner);
            if(savedStack.size() > 0)
               t = (Object)savedStack.lastElement();
            if(t != null)
               ((Object[])(Object[])t)[1] = new Integer(f);
            break;

      // Restores the host's base address and history, rebuilds its top page from the saved
      // command, and puts focus back. This needs the Integer that event 2 stored in that entry.
      case 1: 
         visited = false;
         PageEngine.default_url = savedBaseUrl;
         System.gc();
         PageEngine.pageHistory = savedStack;
         Object[] pw = (Object[])savedStack.lastElement();
         currentForm = App.canvas.getPage((String)pw[0], null);
         PageEngine.showPage(currentForm);
         UiComponent pFocus;
         // Only the low 8 bits of the saved index are used; 260, for example, becomes 4.
         if((pFocus = PageEngine.getComponentAt((((Integer)pw[1]).intValue() & 255))) != null)
         {
               PageEngine.focus_owner = pFocus;
               pFocus.scrollToEdge(true);
         }
         UiComponent.splashBandEnabled = true;
         return true;
      // value is an Object[] holding the page in slot 0 and its command in slot 1. Events are
      // ignored until started, and a command containing "Idea" stops the client.
      case 3:
         String cmd = (String)((Object[])(Object[])value)[1];
         if(!started)
            return false; 
         if(cmd.indexOf("Idea") != -1)
         {
            started = false;
            formShown = false; return true;
         }
         // Handled here only after a back request, on the first page, or for paging and back
         // commands; any other command falls through to return false.
         if(backRequested || !visited || (cmd.startsWith("#ljNext*") || cmd.startsWith("#ljPrev*") || cmd.startsWith("#ljBack*") || cmd.startsWith("#ljBackN*")))
         {
            if(!visited) visited = true;

            // Pushes a "#not_act*" marker and then the command, so that going back later reaches
            // the marker, which loadPage turns into goBack.
            if(backRequested)
            {
                  pw = new Object[2];
                  pw[0] = "#not_act*";
                  pw[1] = null;
                  pageStack.addElement(pw);
                  pw = new Object[2];
                  pw[0] = (String)((Object[])(Object[])value)[1];
                  pw[1] = null;
                  pageStack.addElement(pw);
                  canvas.pushPage((UiComponent)((Object[])(Object[])value)[0], "#list*");
            } else
            {
                  PageEngine.showPage((UiComponent)((Object[])(Object[])value)[0]);
                  formShown = true;
            }
            // Cleared so that only the one page after a state-changing command is pushed.
            backRequested = false;
            return true;
         }
      }
      return false;
   }


   public final void run()
   {
      
   }

   public final boolean isBlocking()
   {
      return false;
   }

   public final void tick()
   {
   }

   /**
    * The same name that loadPage matches after dropping its first character.
    */
   public final String getName()
   {
      return "LJournal";
   }

   /**
    * Starts just after the first "$", or at 0 without one, jumps over idx separators and returns
    * the text up to the next separator or the end; it returns null when there are fewer fields.
    * Example: "#save*$3#T#77#U" with idx 2 and "#" hops to "77#U" and returns "77". The "$" search
    * also applies to the " ", "-" and ":" splits, so those inputs must not contain "$".
    */
   private static String splitField(String field, int idx, String separator)
   {
      int start_idx;
      if((start_idx = field.indexOf("$")) == -1)
         start_idx = 0;
      else
         start_idx++;
      int end_idx = 0;
      for(int i = 0; i < idx; i++)
      {
         if((start_idx = field.indexOf(separator, start_idx)) == -1)
            return null;
         else
            start_idx++;
      }
      if((end_idx = field.indexOf(separator, start_idx)) == -1)
         return field.substring(start_idx);
      else
         return field.substring(start_idx, end_idx);
   }
       
   /**
    * Compares each byte with the string's chars at every start position and returns the first
    * match, or -1. A reply shorter than str makes len negative, so the loop does not run.
    */
   private static int indexOfBytes(byte[] data, String str)
   {
      if(str == null)
         return -1;
      int strl = str.length(),
      len = data.length;
      len -= strl;
      for(int i = 0; i <= len; i++)
      {
         int j = 0;
         // Bytes are widened with their sign before the char comparison, so only ASCII text
         // matches byte for byte.
         for(; j < strl && data[i + j] == str.charAt(j); j++);
         if(j == strl)
            return i;
      }
      return -1;
   }
   
   // a form value as encodeString gives it, with its '+' escaped too (a form reads it as a space)
   private static String encodeField(String value)
   {
      // Example: if encodeString yields "x+y", the loop emits "x%2By".
      String enc = RecordStoreCache.encodeString(PageEngine.encodeUtf8(value));
      StringBuffer buf = new StringBuffer();
      for(int i = 0; i < enc.length(); i++)
      {
         char c = enc.charAt(i);
         if(c == '+')
            buf.append("%2B");
         else
            buf.append(c);
      }
      return buf.toString();
   }

   // response is a list of lines: key, value, key, value, ...
   private static Hashtable parseResponse(byte data[])
   {
      // Lines alternate key, value, key, value; text after the last newline is dropped, and a
      // repeated key keeps its last value. Example: "success\nOK\nerrmsg\nbad\n" gives success=OK
      // and errmsg=bad. A null reply gives an empty table, never null.
      String key = "";
      Hashtable result = new Hashtable();
      if(data == null)
         return result;
      String cur = new String(data);
      int i = 0;
      int idx = 0;
      int ds = "\n".length();
      int will_read = 0;

      while( (idx = cur.indexOf( "\n", i) ) != -1)
      {
         // An odd count of lines read so far means this line is the value for the key before it.
         if( (will_read & 1) == 1 ) 
                result.put(key, cur.substring(i, idx)); else key = cur.substring(i, idx);
               will_read++;

         i = idx + ds;
      }
      return result;
   }


}
