/*
 * Starts the MIDlet in its own JVM and checks the start sequence: the first request is a POST for
 * the start page carrying the guest login, the session id returned is sent with the next link, and
 * RIGHT_SOFT on the root page ends the MIDlet.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
   @Test
   public void startFetchesTheStartPageWithTheGuestLoginKeepsItsSessionAndBackAtTheRootExits() throws Exception {
      Phone.start();
      Phone.waitShown("Welcome, guest");
      String request = Phone.portal.requests.get(0);
      // The guest password's underscore must be sent percent-encoded as %5F.
      assertTrue(request, request.startsWith("POST /?action=start ") && request.contains("&login=70000000000&password=GUEST%5FPASSWORD&"));
      Phone.press("news(1)");
      Phone.waitShown("News 1 for guest");
      assertTrue(Phone.portal.requests.get(1).contains("action=news&id=1&sid=" + PageEngine.sessionid));
      Phone.key(Phone.RIGHT_SOFT);
      Phone.waitShown("Welcome, guest");
      // post, because the MIDlet ends on this press and the display queue cannot then be waited
      // on.
      Phone.post(Phone.RIGHT_SOFT);
      Phone.waitFor(() -> MIDletBridge.getMIDletContext(App.instance) == null);
   }
}
