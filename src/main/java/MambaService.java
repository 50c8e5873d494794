/*
 * Plugs an alternate browsing mode into the shared PageEngine through static state. Event 2
 * switches it on: it swaps PageEngine's history for its own page stack, points the default URL at
 * the mode's own URL and loads saved login fields from the record store. Query 9 captures typed
 * login fields, and event 3 saves them to the store or clears them on a logout page. Event 200
 * adds a right soft-key menu to each page. loadPage opens a login or stored page, and event 1
 * restores the saved history, URL and focus.
 */
import java.util.Vector;

public final class MambaService implements Runnable, EventHandler {
	public static String appName = "megafon-java";
	public static PageEngine navigator;
	public static App app;
	public static Vector pageStack = new Vector();
	public static Vector fullStack;
	public static UiComponent currentPage;
	public static boolean wasLoggedIn;
	public static boolean pageShown = false;
	public static boolean active = false;
	public static boolean loginStarted = false;
	public static boolean showBack;
	public static String rootUrl;
	public static String ideaUrl;
	public static boolean hasUnsavedCredentials = false;
	/**
	 * Indexes line up with FieldValues and with the order of fields in the stored record.
	 */
	public String[] FieldNames = new String[] {"login", "password", "level"};
	public String[] FieldValues = new String[FieldNames.length];

	public String getName() {
		return "Mamba";
	}

	private static UiComponent addMenuItems(UiComponent menu) {
		UiComponent item;
		(item = UiComponent.createChild(menu, "i")).setAttributeFromText("t", "\u00c2\u00fb\u00e9\u00f2\u00e8 \u00e2 \u00ec\u00e5\u00ed\u00fe");
		item.setAttributeFromText("a", "#Idea");
		item.setAttributeFromText("icon", "oran.png");
		// Since size above 1 is already covered, a back item is only added for one page when
		// showBack is set, a login started and a page was already shown; it goes at index 0 and
		// becomes the return value.
		if (pageStack.size() >= 2 || showBack && (pageStack.size() > 1 || pageStack.size() == 1 && loginStarted && wasLoggedIn)) {
			item = new UiComponent("i");
			UiComponent.addChild(menu, item, 0);
			item.setAttributeFromText("t", "\u00cd\u00e0\u00e7\u00e0\u00e4");
			item.setAttributeFromText("a", "back");
			item.setAttributeFromText("icon", "oran.png");
			showBack = true;
		}

		return item;
	}

	public MambaService(App app) {
		this.setApp(app);
	}

	private void setApp(App app) {
		MambaService.app = app;
		navigator = App.canvas;
	}

	public final void tick() {
	}

	/**
	 * Returns null whenever the mode is inactive.
	 */
	public final Object query(int state, Object args) {
		if (!active) {
			return null;
		} else {
			String url;
			switch (state) {
				case 8:
					if ((url = (String) args).startsWith("http:")) {
						int start;
						if ((start = url.indexOf("/", 7)) != -1) {
							rootUrl = url.substring(0, start + 1);
							return url;
						} else {
							rootUrl = url + "/";
							return url;
						}
					}

					return rootUrl + url;
				case 9:
					// args is a name and value pair; unknown names are ignored, and known ones are
					// marked for saving on the next event 3.
					String[] newData = (String[]) args;

					for (int i = 0; i < this.FieldNames.length; ++i) {
						if (newData[0].equals(this.FieldNames[i])) {
							hasUnsavedCredentials = true;
							this.FieldValues[i] = newData[1];
							break;
						}
					}

					return this.FieldNames;
				default:
					return null;
			}
		}
	}

	public final boolean onEvent(int type, Object data) {
		Object[] pageState;
		String eventText;
		String savedCreds;
		int separator;
		switch (type) {
			// Undoes event 2 by restoring the saved history and default URL, then reshows the last
			// saved page and refocuses the component whose index event 2 stored in the entry.
			case 1:
				loginStarted = false;
				PageEngine.offline = false;
				PageEngine.default_url = ideaUrl;
				PageEngine.pageHistory = fullStack;
				pageState = (Object[]) fullStack.lastElement();
				currentPage = App.canvas.getPage((String) pageState[0], null);
				PageEngine.showPage(currentPage);
				UiComponent searchTarget;
				if ((searchTarget = PageEngine.getComponentAt(((Integer) pageState[1]).intValue() & 255)) != null) {
					PageEngine.focus_owner = searchTarget;
					searchTarget.scrollToEdge(true);
				}

				wasLoggedIn = false;
				return true;
			case 2:
				active = true;
				showBack = true;
				// The focus index is saved into the outgoing history's top entry so event 1 can
				// restore it.
				int focusIndex = PageEngine.getFocusIndex(PageEngine.focus_owner);
				pageState = (Object[]) PageEngine.pageHistory.lastElement();
				pageState[1] = new Integer(focusIndex);
				fullStack = PageEngine.pageHistory;
				PageEngine.pageHistory = pageStack;
				loginStarted = true;
				ideaUrl = PageEngine.default_url;
				PageEngine.default_url = PageEngine.mamba_url;
				// Saved credentials are stored as login&#password&#level&#
				if ((savedCreds = RecordStoreCache.readRecordString("sys_mamba_rms")) != null) {
					// Example: "bob&#pw&#1&#" gives separators at 3, 7 and 10, so the fields
					// become "bob", "pw" and "1".
					separator = savedCreds.indexOf("&#");
					this.FieldValues[0] = savedCreds.substring(0, separator);
					int nextSeparator;
					if ((nextSeparator = savedCreds.indexOf("&#", separator + 1)) != -1) {
						this.FieldValues[1] = savedCreds.substring(separator + "&#".length(), nextSeparator);
					}

					int thirdSeparator;
					if ((thirdSeparator = savedCreds.indexOf("&#", nextSeparator + 1)) != -1) {
						this.FieldValues[2] = savedCreds.substring(nextSeparator + "&#".length(), thirdSeparator);
					}
				}

				return false;
			case 3:
				// data holds a page and its URL; the return value reports whether a login had
				// started or a page was shown before this call.
				boolean wasAlreadyOffline = wasLoggedIn | loginStarted;
				pageState = (Object[]) data;
				PageEngine.offline = loginStarted;
				eventText = (String) pageState[1];
				if (!active) {
					return false;
				}

				if (eventText.indexOf("Idea") != -1) {
					active = false;
					pageShown = false;
					return true;
				}

				// The first navigation after activation only marks a page as shown; once
				// wasLoggedIn is set, each later page is pushed onto the navigator.
				if (!loginStarted || !wasLoggedIn) {
					pageShown = true;
				} else {
					navigator.pushPage((UiComponent) pageState[0], PageEngine.resolveUrl((String) pageState[1]));
				}

				wasLoggedIn = loginStarted;
				if (hasUnsavedCredentials) {
					// Null fields become empty so the record never holds the text "null".
					for (int i = 0; i < this.FieldValues.length; ++i) {
						if (this.FieldValues[i] == null) {
							this.FieldValues[i] = "";
						}
					}

					RecordStoreCache.writeRecordString("sys_mamba_rms", this.FieldValues[0] + "&#" + this.FieldValues[1] + "&#" + this.FieldValues[2] + "&#");
					hasUnsavedCredentials = false;
				} else if (((String) pageState[1]).indexOf("logout.phtml") != -1) {
					// An empty record parses back into three empty fields, so loadPage then sees
					// no level and opens the default URL.
					savedCreds = "&#&#&#";
					this.FieldValues[0] = null;
					this.FieldValues[1] = null;
					this.FieldValues[2] = null;
					RecordStoreCache.writeRecordString("sys_mamba_rms", savedCreds);
				}

				return wasAlreadyOffline;
			case 5:
				showBack = ((Boolean) data).booleanValue();
				break;
			case 200:
				if (!loginStarted) {
					break;
				}

				PageEngine.offline = true;
				UiComponent page;
				// A page that already has an action2 of the form "kind:name" gets the items added
				// to its named menu, so no second menu is built.
				if ((eventText = (page = (UiComponent) data).getStringAttributeOr("action2", null)) != null && (separator = eventText.indexOf(":")) != -1) {
					addMenuItems(page.findChildByName(eventText.substring(separator + 1)));
					return false;
				}

				// Binds the right soft key to the menu named mRight created below.
				page.setAttributeFromText("action2", "wind:mRight");
				page.setAttributeFromText("right_soft", "\u00cc\u00e5\u00ed\u00fe");
				UiComponent menu;
				(menu = UiComponent.createChild(page, "menu")).setAttributeFromText("name", "mRight");
				menu.setAttributeFromText("x", "0");
				menu.setAttributeFromText("y", "0");
				menu.setAttributeFromText("fcolor", "0xFF640A");
				menu.setAttributeFromText("frame", "0x6d6a8e");
				menu.setAttributeFromText("selcolor", "0xffffff");
				menu.setAttributeFromText("foreground", "0x00");
				menu.setAttributeFromText("origin", "BR");
				menu.setAttributeFromText("font", "bold");
				UiComponent bgComponent;
				(bgComponent = UiComponent.createChild(menu, "bg")).setAttributeFromText("color", "0xdadef9");
				addMenuItems(menu);
				currentPage = (UiComponent) data;
				break;
			default:
				break;
		}

		return false;
	}

	public final UiComponent loadPage(String url) {
		// Only handles URLs whose text after the first character starts with "Mamba"; others get
		// null.
		if (url.substring(1).startsWith("Mamba")) {
			String resolvedUrl = null;
			if (pageStack.size() == 0) {
				// A stored non-empty level is the sign that saved login fields exist, so the login
				// URL is built from them.
				if (this.FieldValues[2] != null && this.FieldValues[2].length() != 0) {
					resolvedUrl = (PageEngine.mamba_login_url != null ? PageEngine.mamba_login_url : "http://my." + appName + ".mamba.ru/") + "login.phtml?login=" + this.FieldValues[0] + "&password=" + this.FieldValues[1] + "&login_action=login&tcurl=&oid=&action=login&photo_oid=0";
				} else {
					resolvedUrl = PageEngine.default_url;
				}

				PageEngine.resolveUrl(resolvedUrl);
				currentPage = App.canvas.getPage(resolvedUrl, null);
				navigator.pushPage(currentPage, resolvedUrl);
			} else {
				String pageUrl;
				// Drop pending message posts from the top of the stack
				for (Object[] pageState = (Object[]) pageStack.lastElement(); (pageUrl = (String) pageState[0]).indexOf("dopost") != -1 && pageUrl.indexOf("message") != -1; pageState = (Object[]) pageStack.lastElement()) {
					pageStack.removeElementAt(pageStack.size() - 1);
				}

				PageEngine.resolveUrl(resolvedUrl = pageUrl);
				currentPage = App.canvas.getPage(resolvedUrl, null);
				if (currentPage != null) {
					PageEngine.showPage(currentPage);
				}
			}

			// When no page could be loaded, it waits one second, restores the earlier history
			// through event 1 and leaves the mode.
			if (currentPage == null) {
				try {
					Thread.sleep(1000L);
				} catch (Exception ignored) {
				}

				this.onEvent(1, null);
				active = false;
				pageShown = false;
				return currentPage;
			}

			return currentPage;
		} else {
			return null;
		}
	}

	public final boolean isBlocking() {
		return false;
	}

	public final void run() {
	}
}
