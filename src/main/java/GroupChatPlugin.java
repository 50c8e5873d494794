/*
 * Runs a group chat for the page engine over an HTTP-polled, Jabber-style XML protocol. loadPage
 * maps "#..." links to actions: entering a room sends the stream header, registration, auth, login
 * and room presence in that order, each through sendPacket. Each sendPacket posts a packet, parses
 * the reply into occupants and messages, redraws the messages screen, then sends presence and any
 * queued outgoing message. A background thread (run) repeats that presence cycle every 12 seconds,
 * shows screens deferred while a window was open, and repaints. State is shared with PageEngine
 * through static fields such as pendingScreen, joinedRoom, errorText and the swapped page-history
 * vectors.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class GroupChatPlugin implements EventHandler, Runnable {
	/** The page engine used to load pages and go back */
	private PageEngine app;
	
	/**
	 * pendingScreen holds a screen built while PageEngine.windowOpen was set; run() shows it once
	 * the window closes.
	 */
	public static UiComponent returnScreen, pendingScreen = null;
	private String username;
	private String password;
	public Thread pollThread;
	/**
	 * screenStack is the page history used inside the chat; onEvent swaps it into
	 * PageEngine.pageHistory on entry (event 2), and previousStack keeps the engine's history so
	 * event 1 can put it back.
	 */
	public static Vector screenStack = new Vector();
	public static Vector previousStack;
	/**
	 * Set by openRoomList when the room list comes back as the page named "error", and cleared by
	 * the next link event in onEvent.
	 */
	public static boolean roomLoadFailed = false;
	/**
	 * Set by parseStanzas when a reply holds an error presence, message or iq; registerAccount
	 * reads it and showError clears it.
	 */
	public static String errorText;
	private static int[] singleInt = new int[1];
	/**
	 * Separator placed after the leading "0" of the stream header, where later packets put
	 * sessionPrefix and a comma.
	 */
	private String streamPrefix;
	private String extraAttributes;
	private String pollUrl;
	private String server;
	private Vector occupants;
	private Vector messages;
	/**
	 * Ends the loop in run() at its next pass; enterRoom and leaveRoom set it and enterRoom clears
	 * it before starting a new thread.
	 */
	private boolean stopPolling;
	/**
	 * Message stanzas queued by sendMessage and not yet sent, joined end to end;
	 * sendPresenceAndPending takes and clears it.
	 */
	private String pendingMessage;
	/**
	 * While false, the next sendPacket takes sessionPrefix from the reply's cookie, so the first
	 * packet after a reset must be the stream header.
	 */
	public static boolean joinedRoom = false;
	private String sessionPrefix;
	public static boolean inChatScreen = false;
	
	public static boolean backPressed = false;
	private String roomName;
	private String nickname;

	/**
	 * Each element is a String[][]: row 0 gives the root menu's name, dx, dy and caption, and each
	 * later row gives an item's title, action link and icon. The "#..." actions are handled by
	 * loadPage and onEvent.
	 */
	public final static Object[] menuTable = {
    new String[][] {
        new String[] { "mRight", "0", "0", "\u00cc\u00e5\u00ed\u00fe" },
        new String[] { "\u00cd\u00e0\u00ef\u00e8\u00f1\u00e0\u00f2\u00fc", "#write",""},
        new String[] { "\u00c2\u00fb\u00e1\u00f0\u00e0\u00f2\u00fc \u00ea\u00ee\u00ec\u00ed\u00e0\u00f2\u00f3", "#pg_toRooms",""},
        new String[] { "\u00c2 \u00e3\u00eb\u00e0\u00e2\u00ed\u00ee\u00e5 \u00ec\u00e5\u00ed\u00fe", "#Idea",""},
        new String[] { "\u00c7\u00e0\u00ea\u00f0\u00fb\u00f2\u00fc \u00f7\u00e0\u00f2", "#pg_close",""}
    }
	};
	
	/**
	 * The polling URL comes from the JAD property Chat-Url.
	 */
	public GroupChatPlugin(App midlet) {
		// The page engine is taken from App.canvas rather than from the midlet passed in.
		app = App.canvas;
		occupants = new Vector();
		messages = new Vector();
		server = "chat.example";
		// getAppProperty returns null when the descriptor has no Chat-Url entry.
		pollUrl = midlet.getAppProperty("Chat-Url");
		streamPrefix = ",";
		extraAttributes = " xml:lang='ru' ";
	}
	
	/**
	 * Sends the registration form request and then the filled form, both through sendPacket so
	 * each reply is parsed. The result depends only on errorText, which enterRoom clears
	 * beforehand, so true means no error stanza was seen since then.
	 */
	private boolean registerAccount() {
		
			 	username = PageEngine.login;
				password = PageEngine.password;
			 
				// Every packet after the stream header is the session id, a comma, then the XML.
				String iq = sessionPrefix + ",<iq" +
					" type='get' id='reg_1' to='" + server + "'>" +
					"<query xmlns='jabber:iq:register'></query></iq>";
				
				sendPacket(pollUrl, iq.getBytes());
				
				String str = sessionPrefix + ",<iq" +
					" type='set' id='reg_2' to='" + server + "'>" +
					"<query xmlns='jabber:iq:register'>" +
					"<username>" + escapeXml(username) + "</username>" +
					"<password>" + escapeXml(password) + "</password>" +
					"<email></email><name></name></query></iq>";
				
				
				sendPacket(pollUrl, str.getBytes());
			
												
				
				if(errorText == null) return true;
				
				return false;
	}
	
	/**
	 * Joins the room named by the link the first time and always returns a freshly built messages
	 * screen. Example: "#room_abc" gives roomName "abc", the text after the first '_'.
	 */
	private UiComponent enterRoom(String link) {
		
		if(!joinedRoom) {
			
			app.setState(3);
			roomName =link.substring(link.indexOf('_') + 1);
			// Stops any polling loop still running before the login sequence.
			stopPolling = true;
			errorText = null;
			
			// The header must come first: its reply supplies sessionPrefix, which every later
			// packet in the sequence uses.
			sendStreamHeader();
			
			registerAccount();
			sendAuthRequest();
			sendLogin();
			sendRoomPresence();
			
			// The room presence replies fill occupants through parseStanzas; if the own nickname
			// is not among them the join is treated as failed, an error screen is shown and no
			// poll thread is started.
			if(!occupants.contains(nickname)) {
				showError("\u00cf\u00ee\u00eb\u00fc\u00e7\u00ee\u00e2\u00e0\u00f2\u00e5\u00eb\u00fc \u00f1 \u00f2\u00e0\u00ea\u00e8\u00ec \u00ed\u00e8\u00ea\u00ed\u00e5\u00e9\u00ec\u00ee\u00ec \u00f3\u00e6\u00e5 \u00ed\u00e0\u00f5\u00ee\u00e4\u00e8\u00f2\u00f1\u00ff \u00e2 \u00f7\u00e0\u00f2\u00e5. \u00c8\u00e7\u00ec\u00e5\u00ed\u00e8\u00f2\u00e5 \u00f1\u00e2\u00ee\u00e5 \u00e8\u00ec\u00ff.");
				stopPolling = true;
				pollThread = null;
				return PageEngine.top_component;
			}
		}
		// Only one poll thread is started; run() sets pollThread back to null when it exits,
		// allowing a later start.
		if (pollThread == null) {
			stopPolling = false;
			pollThread = new Thread	(this); 
			pollThread.start(); 
			
		}
		
		return buildMessagesScreen();
	}
	
	/**
	 * Queues the text from the write screen in pendingMessage, after any message still queued; it
	 * goes out on the next presence cycle. Always returns null.
	 */
	private synchronized UiComponent sendMessage() {
		
		String mess = null;
		String nick = null;
		
		UiComponent cur;
		// Reads the write screen built by buildWriteScreen: its textfield gives the text and its
		// combobox gives the target.
		cur = PageEngine.top_component;
		
		UiComponent texter = cur.findChildByClass("textfield");
		if (texter != null) mess = texter.getStringAttributeOr("text", "");
		
		UiComponent combo = cur.findChildByClass("combobox");
		if (combo != null) {
			int sel = combo.getIntAttribute("selected");
			// No selection (-1) falls back to the group entry string, the same value
			// buildWriteScreen puts at item 0.
			if (sel != -1) {
				cur = combo.getChildAt(sel);
				nick = cur.getStringAttribute("t");
			} else
				nick = "\u00c2\u00f1\u00e5\u00ec";
		}
		// Nothing is queued when the text is empty or either control is missing.
		if (mess == null || nick == null || mess.length() == 0) return null;
		
		char[] charArray = mess.toCharArray();
		String box = "";
		int i = 0;
		
		// Every character is sent as a hexadecimal character reference
		for (; i < charArray.length; i++) {
			
			// Every UTF-16 unit becomes a hex reference, e.g. 'A' gives "&#x41;", so the body text
			// itself needs no XML escaping.
			box += "&#x"+Integer.toHexString(charArray[i])+";";
			
		}
				
		String queued = pendingMessage == null ? "" : pendingMessage;
		// The group entry sends a groupchat message to the room address; any other target gets a
		// private chat message to the room address plus that nickname, with a composing event
		// attached.
		if (nick.equals("\u00c2\u00f1\u00e5\u00ec")) {
			pendingMessage = queued + "<message type='groupchat' id='msg' to='" + escapeXml(roomName) + "@conference.chat.example' ><body>" +
			 box + "</body></message>";
		} else {
			pendingMessage = queued + "<message type='chat' id='msg' to='" + escapeXml(roomName) + "@conference.chat.example/" + escapeXml(nick) + "' ><body>" +
			 box  + "</body><x xmlns='jabber:x:event'><composing/></x></message>";
		}
		
		// Records the message locally as "out"; parseStanzas skips echoes from the own nickname,
		// so this is the only copy shown. The list keeps the 50 newest entries.
		String[] ms = new String[4];
		ms[0] = "out"; ms[1] = nickname; ms[2] = nick; ms[3] = mess;
		messages.addElement(ms);
		if (messages.size() > 50)
			messages.removeElementAt(0);
		
		// Returns to the previous page, the messages screen, instead of showing a new one.
		app.processGoBack(false);
		return null;
	}
	
	/**
	 * Reads the nickname from the current page's "name" field, leaves any joined room, clears room
	 * state and loads the room list for that nickname.
	 */
	private UiComponent openRoomList() {

		UiComponent cur = PageEngine.top_component; 
		UiComponent nameField = cur.findChildByName("name");
		if (nameField != null) nickname= nameField.getStringAttributeOr("text", "");
		if(joinedRoom) leaveRoom();
		joinedRoom = false;
		messages.removeAllElements();
		occupants.removeAllElements();
		
		// The nickname is passed in the page request, e.g. nickname "bob" requests
		// "chat_rooms&nick=bob".
		UiComponent view = app.getPage("chat_rooms&nick=" + nickname, "chat_rooms");
		
		String pageName = view.getStringAttribute("name");
		if(pageName != null && pageName.equals("error")) roomLoadFailed = true; 
		return view;
	}
	
	public final String getName() {
	return "PGChat";
	}

	public final void tick() {
	}

	public final boolean isBlocking() {
	return false;
	}

	/**
	 * Only index 13 is answered: on a messages screen it returns the last component, scrolled into
	 * view, so the newest message is focused; every other case returns null.
	 */
	public final Object query(int index, Object arg) {
		
		UiComponent cur = PageEngine.top_component;
		String name = null;
		
		switch (index) {
			
			case 13:
				
				name = cur.getStringAttribute("name");
				if (name != null && name.startsWith("messages")) {
					return focusLastComponent(cur);
				}
				
			break;
		}
	
		return null;
	}
	
	/**
	 * Adds menu items to a panel
	 * 
	 * @param parent
	 *            panel to add menuitems
	 * @return the parent panel
	 */
	private static UiComponent addMenuItems(UiComponent parent) {
		/* Create the menubar */
		UiComponent menuItem;
		UiComponent label;
		UiComponent bg;
		UiComponent i;
		String baseData[][];
		String base[];
		
		
		// The right soft key opens the menu named "mRight", the name given by row 0 of menuTable.
		parent.setAttributeFromText("action2", "wind:mRight");
		parent.setAttributeFromText("right_soft", "\u00cc\u00e5\u00ed\u00fe");
		
		/* Add the items */
		
		for (int n = 0; n < menuTable.length; ++n) {
			baseData = (String[][]) menuTable[n];
			

		/* Add root menu */
			menuItem = UiComponent.createChild(parent, "menu");
			base = baseData[0];
			menuItem.setAttributeFromText("name", base[0]);
			menuItem.setAttributeFromText("x", "0");
			menuItem.setAttributeFromText("y", "0");
			menuItem.setAttributeFromText("frame", "0xF9D29F");
			menuItem.setAttributeFromText("selcolor", "#FFB10C");
			menuItem.setAttributeFromText("fcolor", "0x676767");
			menuItem.setAttributeFromText("origin", "BR");
			menuItem.setAttributeFromText("dx", base[1]);
			menuItem.setAttributeFromText("dy", base[2]);
			menuItem.setAttributeFromText("foreground", "0x00625D");
			/* Root menu label */
			label = UiComponent.createChild(menuItem, "caption");
			label.setAttributeFromText("text", base[3]);
			label.setAttributeFromText("background", "0x00A9A1");
			label.setAttributeFromText("foreground", "0xFFD520");
			/* Background of items */
			bg = UiComponent.createChild(menuItem, "bg");
			bg.setAttributeFromText("color", "0xFFDF52");
		
			// Item rows start at 1 because row 0 describes the root menu itself.
			for (int m = 1; m < baseData.length; ++m) {
				i = UiComponent.createChild(menuItem, "i");
				base = baseData[m];
				i.setAttributeFromText("t", base[0]);
				i.setAttributeFromText("a", base[1]);
				// An icon is set only for rows with exactly three strings.
				if (base.length == 3) i.setAttributeFromText("icon", base[2]);
			}
			
			
	}
		
			return parent;
	}
	
	/**
	 * Builds the base panel for every chat screen: a single centred, stretched, scrollable column
	 * with up and down images.
	 */
	private static UiComponent createPanel(String text, String name) {
		UiComponent panel;
		panel = new UiComponent("panel");
		String stretchText = "true";
		
		panel.setAttributeFromText("alignment", "center");
		panel.setAttributeFromText("name", name);
		panel.setAttributeFromText("text", text);
		
		panel.setAttributeFromText("columns", "1");
		panel.setAttributeFromText("stretch", stretchText);
		panel.setAttributeFromText("scrollable", "true");
		
		panel.setAttributeFromText("oname", "pampers");
		panel.setAttributeFromText("downImg", "down.png");
		panel.setAttributeFromText("upImg", "up.png");
		
		panel.setAttributeFromText("foreground", "0x000000");
		
		return panel;
	}
	
	/**
	 * Shows the given text, or a fixed default when text is null, on a screen named "err_mess",
	 * and clears errorText so the error is not reported twice.
	 */
	private void showError(String text) {
		 errorText = null;
		
			UiComponent screen = createPanel("", "err_mess");
			screen.setAttributeFromText("left_soft", "");
			
			UiComponent label = UiComponent.createChild(screen, "bigtext");
			label.setAttributeFromText("foreground", "0x888888");
			if(text != null)	label.setAttributeFromText("text", text);
			else		label.setAttributeFromText("text", "\u00c2 \u00ef\u00f0\u00ee\u00f6\u00e5\u00f1\u00f1\u00e5 \u00ee\u00e1\u00ec\u00e5\u00ed\u00e0 \u00ef\u00e0\u00ea\u00e5\u00f2\u00e0\u00ec\u00e8 \u00ef\u00f0\u00ee\u00e8\u00e7\u00ee\u00f8\u00eb\u00e0 \u00ee\u00f8\u00e8\u00e1\u00ea\u00e0 \u00ed\u00e0 \u00f1\u00f2\u00ee\u00f0\u00ee\u00ed\u00e5 \u00f1\u00e5\u00f0\u00e2\u00e5\u00f0\u00e0.");
			
			screen.loadImages();
			// While a window is open the screen is parked in pendingScreen for run() to show
			// later; otherwise it is shown at once and a repaint is requested.
			if (PageEngine.windowOpen) {
				PageEngine.layoutBusy = false;
				pendingScreen = screen;
			} else {
				PageEngine.showPage(screen);
				pendingScreen = null;
				PageEngine.need_refresh = true;
			}
	}
	
	/**
	 * Posts data to the polling URL; the reply body fills RecordStoreCache.pollReply.
	 * The first call while joinedRoom is false takes sessionPrefix from RecordStoreCache and marks
	 * the room as joined. Any received buffer is parsed before presence and the pending message
	 * are handled.
	 */
	private boolean sendPacket(String url, byte[] data) {	
		// The reply body is stored in the shared RecordStoreCache.pollReply and cleared after
		// parsing.
		RecordStoreCache.pollReply = HttpFetcher.fetch(url, new String(data));
		if(joinedRoom == false) {
			sessionPrefix = RecordStoreCache.getCookieSessionId();
			
			joinedRoom = true;
		}
		
		if(RecordStoreCache.pollReply != null) {
			boolean newMess = false;
			
			// parseStanzas returns true only when occupants or messages changed, so the screen is
			// rebuilt only then.
			if(parseStanzas(RecordStoreCache.pollReply)) newMess = true;
			
			if (newMess) {
				refreshMessages();
			}
			
				
			RecordStoreCache.pollReply = null;
		}
		
		// Every packet is followed by a presence cycle; presenceBusy makes the nested call return
		// at once while a cycle is already in progress.
		sendPresenceAndPending();
		return true;
		
	}
	
	/**
	 * Guards sendPresenceAndPending against re-entry through sendPacket, which calls it after each
	 * send.
	 */
	public static boolean presenceBusy = false;
	
	/**
	 * Null in gives null out. &apos; matters because escaped values are placed inside
	 * single-quoted attributes: "a'b" gives "a&apos;b". A character past ASCII becomes a hex
	 * reference, as in a message body, since the packet goes out in the platform's 8-bit encoding.
	 */
	private static String escapeXml(String s) {
		if (s == null) return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c > 127 ? "&#x" + Integer.toHexString(c) + ";" : String.valueOf(c));
			}
		}
		return sb.toString();
	}
	
	private  void sendRoomPresence() {
		
			String data = sessionPrefix + ",<presence" + extraAttributes +
				"to='" + escapeXml(roomName) + "@conference.chat.example/" + escapeXml(nickname) + "'>" +
				"<priority>5</priority></presence>";
			sendPacket(this.pollUrl, data.getBytes()); 
	}
	
	private void sendStreamHeader() {
			// The leading "0" stands where later packets carry the session id, since none exists
			// yet.
			String streamHeader = "0" + streamPrefix + "<stream:stream " + extraAttributes +
				" to='" + this.server + "' xmlns='jabber:client'" +
				" xmlns:stream='http://etherx.jabber.org/streams' >";
			
			sendPacket(this.pollUrl, streamHeader.getBytes()); 
		}
	
	/**
	 * Asks which login fields the server wants for this username, before sendLogin sends them.
	 */
	private void sendAuthRequest() {
			String auth = sessionPrefix + ",<iq" + extraAttributes +
				" type='get' id='auth_1' to='" + server + "'>" + 
				"<query xmlns='jabber:iq:auth'>" +
				"<username>" + escapeXml(username) + "</username></query></iq>";
		
			sendPacket(pollUrl, auth.getBytes());
	}
	
	private void sendLogin() {
			// Plain username and password login, with the fixed resource "mobile".
			String login = sessionPrefix + ",<iq" + extraAttributes +
				" type='set' id='auth_2' to='" + server + "'>" +
				"<query xmlns='jabber:iq:auth'>" +
				"<username>" + escapeXml(username) + "</username>" +
				"<password>" + escapeXml(password) + "</password>" +
				"<resource>mobile</resource></query></iq>";
			sendPacket(pollUrl, login.getBytes());		
				
		}
	
	/**
	 * Stops the current polling session, then sends the unavailable presence for the room
	 */
	private void leaveRoom() {
		
		String message = sessionPrefix + ",<presence" + extraAttributes +
		"to='" + escapeXml(roomName) + "@conference.chat.example/" + escapeXml(nickname) + "' " +
		"type='unavailable'><priority>5</priority></presence>";
		
		byte[] data = message.getBytes();
		
		// The poll loop sleeps 300 ms per pass, so the 500 ms pause lets it see stopPolling before
		// the unavailable presence is sent.
		stopPolling = true;
		
		try{
			Thread.sleep(500);
		} catch (Exception e) {}
		// Sent with HttpFetcher directly rather than sendPacket, so the reply is not parsed and no
		// presence cycle follows.
		HttpFetcher.fetch(pollUrl, new String(data));
		
	}
	
	/**
	 * Rebuilds the whole messages screen from the messages list, oldest first, with a header line
	 * and a text label for each record.
	 */
	private  UiComponent buildMessagesScreen() {
		String[] args;
		UiComponent screen = createPanel("", "messages");
		UiComponent bigtext;
		UiComponent label;
		UiComponent i;
		boolean incoming; boolean toGroup;
		
		screen.setAttributeFromText("action", "#write");
		screen.setAttributeFromText("left_soft", "\u00cd\u00e0\u00ef\u00e8\u00f1\u00e0\u00f2\u00fc");
		addMenuItems(screen);
			
		label = UiComponent.createChild(screen, "label");
		label.setAttributeFromText("icon", "203.png");
		label.setAttributeFromText("alignment", "center");
		
		for (int j = 0; messages != null && j < messages.size(); ++j) {
			args = (String[]) messages.elementAt(j);
			bigtext = UiComponent.createChild(screen, "bigtext");
			i = UiComponent.createChild(bigtext, "i");
			incoming = args[0].equals("in");
			toGroup = args[2].equals("\u00c2\u00f1\u00e5\u00ec");
			
			String text;
			
			// Header examples: incoming group message from "bob" gives ">>bob:"; an outgoing
			// private one gives "<<", the own nickname, a fixed joining word, the target, then
			// ":".
			if (toGroup) text = (incoming ? ">>" : "<<") + args[1] + ":";
			else text = (incoming ? ">>" : "<<") + args[1] + " \u00e4\u00eb\u00ff " + args[2] + ":";
			
			i.setAttributeFromText("t", text);
			label = UiComponent.createChild(screen, "label");
			label.setAttributeFromText("foreground", "0x888888");
			
			// A record whose body had no text event is shown with empty text.
			if(args[3] == null) label.setAttributeFromText("text", "");
			else label.setAttributeFromText("text", args[3]);
			
		}
		
		return screen;
		
	}
	
	/**
	 * occupant is an index into occupants; -1 preselects the group entry.
	 */
	private  UiComponent buildWriteScreen(int occupant) {

		UiComponent screen = createPanel("", "write");
		
		UiComponent i;
		UiComponent label = UiComponent.createChild(screen, "label");
		label.setAttributeFromText("text", "\u00d2\u00e5\u00ea\u00f1\u00f2:");
		
		i = UiComponent.createChild(screen, "textfield");
		
		label = UiComponent.createChild(screen, "label");
		label.setAttributeFromText("text", "\u00ca\u00ee\u00ec\u00f3:");
		
		UiComponent combo;
		combo = UiComponent.createChild(screen, "combobox");
		
		if (occupant >= 0) {
			combo.setAttributeFromText("text", (String) occupants.elementAt(occupant));
			// Item 0 of the combobox is the group entry and the own nickname is left out, so occupant n
			// is shown at n + 1, or at n when the own nickname comes before it.
			int own = occupants.indexOf(nickname);
			combo.setAttributeFromText("selected", "" + (own >= 0 && own < occupant ? occupant : occupant + 1));
		} else
			combo.setAttributeFromText("text", "\u00c2\u00f1\u00e5\u00ec");
		
		// Runs to size() inclusive because index 0 is the group entry and occupants fill the items
		// after it, skipping the own nickname.
		for (int j = 0; j <= occupants.size(); j++) {
			
			String name;
			if (j == 0)
				name = "\u00c2\u00f1\u00e5\u00ec";
			else {
				name = (String) occupants.elementAt(j - 1);
				if (name.equals(nickname)) continue;
			}
			
			i = UiComponent.createChild(combo, "i");
			i.setAttributeFromText("t", name);
			i.setAttributeFromText("v", name);
			
		}
		
		UiComponent button;
		button = UiComponent.createChild(screen, "button");
		button.setAttributeFromText("action", "#send");
		button.setAttributeFromText("actImage", "213.png");
		button.setAttributeFromText("text", "\u00ce\u00f2\u00ef\u00f0\u00e0\u00e2\u00e8\u00f2\u00fc");
		button.setAttributeFromText("alignment", "center");
		
		return screen;	
				
	}
	
	/**
	 * Passes the room presence and the pending message, if any, to sendPacket
	 * 
	 */
	private void sendPresenceAndPending() {
		
		String data;
		
		// A cycle is already running further up the call chain, so the nested call from sendPacket
		// stops here.
		if (presenceBusy)
			return;
		
		presenceBusy = true;
		
			data = sessionPrefix + ",<presence" + extraAttributes +
				"to='" + escapeXml(roomName) + "@conference.chat.example/" + escapeXml(nickname) + "'>" +
				"<priority>5</priority></presence>";
			// Its reply is parsed by sendPacket, updating occupants and messages.
			sendPacket(pollUrl, data.getBytes());

		// Send the pending message if available. It is taken and cleared under the lock sendMessage
		// holds, so a message queued during the send waits for the next cycle.
		String message;
		synchronized (this) {
			message = pendingMessage;
			pendingMessage = null;
		}
		if (message != null) {
			message = sessionPrefix + "," + message;
			sendPacket(pollUrl, message.getBytes());
		}
		
		presenceBusy = false;
	}
	
	/**
	 * Focus the last component of the root 
	 * @param root to focus last component on
	 * @return the focused component
	 */
	private static UiComponent focusLastComponent(UiComponent root) {
		// Takes the last entry of the root's "comps" vector and scrolls it into view.
		Vector comps = (Vector) root.getAttribute("comps");
		if (comps != null) {
			UiComponent newFocus = (UiComponent) comps.elementAt (comps.size() -1 );
			newFocus.scrollToEdge(true);
			return newFocus;
		}
		return null;
	}
	
	/**
	 * Rebuilds the messages screen only when it is the current page; otherwise the new data
	 * appears the next time it is built.
	 */
	private void refreshMessages() {
		UiComponent currentScreen = PageEngine.top_component;
		if ("messages".equals(currentScreen.getStringAttribute("name"))) {
			UiComponent newScreen = buildMessagesScreen();
			
			newScreen.loadImages();
			// Same deferral as showError: while a window is open the screen is left in
			// pendingScreen for run().
			if (PageEngine.windowOpen) {
				PageEngine.layoutBusy = false;
				pendingScreen = newScreen;
				
			} else {
				PageEngine.showPage(newScreen);
				pendingScreen = null;
				PageEngine.need_refresh = true;
			}
		}
	}
		

	/**
	 * Walks the reply as XML events, updating occupants from presence stanzas and adding incoming
	 * messages; returns true when the visible data changed. An error stanza sets errorText,
	 * returns false and stops parsing.
	 */
	private boolean parseStanzas(byte[] bytes) {
		boolean newMess = false;
		
		try {
			InputStreamReader reader;
			// The reader uses the platform default encoding; nicknames and text are later rebuilt
			// from their getBytes() output as UTF-8.
			reader = new InputStreamReader(new ByteArrayInputStream
				(bytes));
			
			XmlReader parser = new XmlReader(reader);
			ParseEvent parseEvent;	
			boolean parsing = true;

			
			while(parsing) {
				try {
					parseEvent = parser.nextEvent();
					
					if (parseEvent.type == XmlReader.END_DOCUMENT) {
						parsing =false;
					} else if (parseEvent.type == XmlReader.START_TAG) {
						ParseEvent stanza = parseEvent;
						XmlAttribute type;
			  			if(stanza.getValue().equals("presence")) {
							XmlAttribute from;
							from = stanza.findNode("from");
							String source = from.value;
							// A sender without '/' has no nickname part, so the stanza is skipped.
							int cutIndex = source.indexOf('/');
							if (cutIndex < 0)
								continue;
							String nick = source.substring(source.indexOf('/') + 1);
							nick = new String(nick.getBytes(), "UTF-8");
							
							type = stanza.findNode("type");
							// A presence with no type marks an available occupant, added once;
							// "unavailable" removes it.
							if(type == null) {
								if(!occupants.contains(nick)) {
									occupants.addElement(nick);
									newMess = true;
								}
							}
							else if(type.value.equals("unavailable")) {
								occupants.removeElement(nick);
								newMess = true;
							} else if (type.value.equals("error")) {
								// On error the change flag is dropped so the caller does not
								// redraw, and parsing stops.
								newMess = false;
								errorText = "\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0!";
								break;
							}
						} 
						else if (stanza.getValue().equals("message")) {
							String source = null;
							String nick = null;
							String target = null;
							String mess = null;
							type = stanza.findNode("type");
							
							
							// Messages with no type are ignored.
							if (type == null) continue;
							
							String str = type.value;
						
							if (str.equals("error")) {
								newMess = false;
								errorText = "\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0!";	
								break;
							}

							XmlAttribute from = stanza.findNode("from");
							if (from != null) {
								source = from.value;
								int cutIndex = source.indexOf('/');
								// Skips senders with no nickname part and the own nickname, whose
								// messages sendMessage has already recorded. With no from
								// attribute, nick stays null.
								if (cutIndex < 0 || (nick = new String(source.substring(source.indexOf('/') + 1).getBytes(), "UTF-8")).equals(this.nickname))
									continue;
							}
							// "chat" is a private message to this user and "groupchat" goes to the
							// group entry; other types leave target null.
							if (str.equals("chat"))
								target = this.nickname;
							else if (str.equals("groupchat"))
								target = "\u00c2\u00f1\u00e5\u00ec";
							
							// Skips events until one named "body"; end tags also report their tag
							// name through getValue. A message with no body, e.g. a typing
							// notification, ends at its end tag (or the stream's) and adds nothing.
							while(true)  {
								if(!"body".equals(parseEvent.getValue())) {
									parseEvent = parser.nextEvent();
									if (parseEvent.type == XmlReader.END_DOCUMENT || (parseEvent.type == XmlReader.END_TAG && "message".equals(parseEvent.getValue()))) break;
								} else break;
							}
							// The stream ended inside the message, so parsing stops.
							if (parseEvent.type == XmlReader.END_DOCUMENT) break;
							// Reached the message's end tag without a body; move on to the next
							// stanza.
							if (parseEvent.type == XmlReader.END_TAG) continue;
							
							// The text event inside the body
							parseEvent = parser.nextEvent();
							// mess stays null when the body holds no text event, e.g. an empty
							// body.
							if(parseEvent.type == XmlReader.TEXT) 	
								mess = new String(parseEvent.text.getBytes(), "UTF-8");

							String ms[] = new String[4];
							ms[0] = "in"; ms[1] = nick; ms[2] = target; ms[3] = mess;
							messages.addElement(ms);
							// Same 50-record limit as sendMessage.
							if (messages.size() > 50)
								messages.removeElementAt(0);
							newMess = true;
							PageEngine.need_refresh = true;
						
						} else if (stanza.getValue().equals("iq")) {
							
							type = stanza.findNode("type");
							
							if(type == null) continue;
							
							String str = type.value;
							
							if (str.equals("error")) {
								newMess = false;
								errorText = "\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0!";	
								break;
							}
							
						}	
					} 
					
				} catch(Exception e) {

					break;
				}


			}
			reader.close();
		 	return newMess;
		 } catch (Exception e) {
			
		}
		return newMess;
	}
	
	
	/**
	 * Handles engine events: 10 leaves a joined room; 1 and 2 leave and enter the chat screens by
	 * swapping page histories; 3 filters link activations, returning true when the link is
	 * consumed here.
	 */
	public final boolean onEvent(int eventId, Object param) {
		
		Object[] entry;
		UiComponent t;
		String link;
		String value;
		
		switch (eventId) {
		case 10:
			if (joinedRoom)
				leaveRoom();
			break;
		case 1:
			inChatScreen = false;
			pendingScreen = null;
			PageEngine.pageHistory = previousStack;

			// The saved history's last entry holds the page uri and the focus index stored by
			// event 2.
			entry = (Object[]) previousStack.lastElement();
			returnScreen = App.canvas.getPage((String) entry[0], null);
			PageEngine.showPage(returnScreen);
			
			// Only the low 8 bits of the stored index are used to find the component to refocus.
			t = PageEngine.getComponentAt(((Integer) entry[1]).intValue() & 0x000000ff);
			if (t != null) {
				PageEngine.focus_owner = t;
				t.scrollToEdge(true);
			}
			return true;
		case 2:
			inChatScreen = true;
			UiComponent.setOption("pampers");
			// Keeps the engine's own history and switches to the chat history while chat screens
			// are shown.
			previousStack = PageEngine.pageHistory;
			PageEngine.pageHistory = screenStack;

			Object[] previousComp = null;
			int componentIndex = PageEngine.getFocusIndex(PageEngine.focus_owner);
			
			if(previousStack.size() > 0) {
				previousComp = (Object[])previousStack.lastElement();
			}
			
			if(previousComp != null) {
				// Saves the current focus index in the last page entry of the engine's history,
				// for event 1 to restore.
				previousComp[1] = new Integer(componentIndex);
			}

			break;
		case 3:
			entry = (Object[]) param;
			link = (String)entry[1];
			// Links start with '#': value is the link without it, e.g. "#pg_close" gives
			// "pg_close".
			value = link.substring(1);
			
			// Back is consumed here and handled by loadPage.
			if(value.equals("pg_back")) return true;
			
			if (link.indexOf("Idea") != -1 || value.equals("pg_close")) {
				inChatScreen = false;

				return true;
				
			} else if (roomLoadFailed) {
				PageEngine.showPage((UiComponent)entry[0]);
						roomLoadFailed = false;

				return true;
				
			} else if (!inChatScreen) {
				return false;
				
			} else if (value.equals("pg_toRooms") || value.equals("send") || !backPressed) {
				if (!backPressed)
					backPressed = true;
				PageEngine.showPage((UiComponent)entry[0]);
				return true;
				
			}
			break;
		}
		
		return false;
	}
	
	/**
	 * Maps a "#..." uri to a chat screen or action, returning null when the action changes pages
	 * itself or nothing matches.
	 */
	public final UiComponent loadPage(String uri) {
		
		
		
		
		String type = uri.substring(1);
		if (type.startsWith("PGChat")) {
			// An empty chat history means no chat page has been opened, so the login page is
			// pushed and returned.
			if (screenStack.size() == 0) {
				String str = "chat_login";
				backPressed = false;
				PageEngine.pageHistory.addElement(new Object[] { str, null });
				return app.getPage(str, null);
			}
			
			backPressed = false;
			// Reopens the last chat page by loading its stored uri through this method, falling
			// back to the engine.
			Object entry[] = (Object[]) screenStack.lastElement();
			UiComponent res = loadPage((String) entry[0]);
			if (res == null)
				res = app.getPage((String) entry[0], null);
			return res;
		} else if (type.equals("rooms")) {
			return openRoomList();
		} 
		else if (type.startsWith("room_")) {
			
			return enterRoom(uri);
			
		} else if (type.equals("write"))
			return buildWriteScreen(-1);
		else if (type.equals("send"))
			return sendMessage();
		else if (type.equals("nope"))
			return PageEngine.top_component;
		else if (type.equals("pg_toRooms")) {
			
			app.processGoBack(false);
			return null;
		
		} else if (type.startsWith("writeTo_")) {
			
			// "writeTo_name" preselects that occupant; a name not in occupants gives -1 and the
			// group entry.
			int occupant = -1;
			int i = type.indexOf("_");
			if (i != -1) {
				String str = type.substring(i + 1);
				if (str != null)
					occupant = occupants.indexOf(str);
				return buildWriteScreen(occupant);
			}
				
		 } else if (type.equals("pg_back")) {
			 int size = screenStack.size();
			 
			 // With one page in chat history, going back leaves the chat for the "#Idea" page.
			 if (size == 1)
				 app.getPage("#Idea", null);
			 else app.processGoBack(false);
		 } else if (uri.indexOf("pg_close") != -1) {
		 
			// Closing leaves the room, clears all room state and chat history, and loads the
			// "#Idea" page.
			leaveRoom();
			messages.removeAllElements();
			occupants.removeAllElements();
			joinedRoom = false;
			screenStack.removeAllElements();
			app.getPage("#Idea", null);

			return null;
		}
		return null;
	}
		
		
	/**
	 * Poll loop: every 12 seconds, when no window is open, runs a presence cycle, which also sends
	 * any queued message and parses new data. Each 300 ms pass it also shows a deferred screen and
	 * repaints when asked.
	 */
	public final void run() {
		long timeBetweenSends = 12*1000;
		
		long lastSendTime = System.currentTimeMillis();
		
		while (!stopPolling) {
			// While a modal is open the presence send is deferred; the pass still sleeps.
			if ((System.currentTimeMillis() - lastSendTime) >= timeBetweenSends && !PageEngine.windowOpen) {
				
						try {
								// Clears a flag an earlier failed cycle may have left set, which
								// would otherwise block every later cycle.
								presenceBusy = false;
								sendPresenceAndPending();
						} catch (Exception e) {}
						// The timer restarts even when the cycle threw, so a failing send is
						// retried only after another 12 seconds.
						lastSendTime = System.currentTimeMillis();
			}
			
			if (pendingScreen != null && !PageEngine.windowOpen) {
				PageEngine.showPage(pendingScreen);
				pendingScreen = null;
				PageEngine.need_refresh = true;
			}
			
			// Repaints are held back while a key is being pressed.
			if (PageEngine.need_refresh && (!(PageEngine.is_pressing))) {
				app.repaint();
				app.serviceRepaints();
				PageEngine.need_refresh = false;
			}

			try{
				Thread.sleep(300);
			}catch(Exception e){}
			
		}
		pollThread = null;
    }
}
