import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
   @Test
   public void startFetchesTheStartPageWithTheGuestLoginAndKeepsItsSession() throws Exception {
      Phone.start();
      Phone.waitShown("Welcome, guest");
      String request = Phone.portal.requests.get(0);
      assertTrue(request, request.startsWith("GET /?action=start&") && request.contains("&login=70000000000&password=GUEST_PASSWORD&"));
      Phone.press("news(1)");
      Phone.waitShown("News 1 for guest");
      assertTrue(Phone.portal.requests.get(1).contains("action=news&id=1&sid=" + PageEngine.sessionid));
   }
}
