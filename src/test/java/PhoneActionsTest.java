import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * JUnit runs the methods in name order, so the letter prefixes set the sequence. All of them share
 * one MIDlet, and e_ ends it, so e_ has to come last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneActionsTest {
   @BeforeClass
   public static void start() throws Exception {
      // Phone.start returns once the start page and session are in place; only then can "phone" be
      // found by moving the focus.
      Phone.start();
      Phone.press("phone");
      // Waiting for "Invite" makes sure the phone page has replaced the start page before the
      // first method presses anything on it.
      Phone.waitShown("Invite");
   }

   private static Object shownScreen() {
      return Display.getDisplay(App.instance).getCurrent();
   }

   /**
    * The field is looked up on MediaPlayerCanvas, so the screen must be that class. With a null
    * screen, Field.get only works for a static field, which is how "player" is read further down.
    */
   private static Object field(Object screen, String name) throws Exception {
      Field field = MediaPlayerCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(screen);
   }

   private static boolean playerFailed() throws Exception {
      return (Boolean)field(shownScreen(), "failed");
   }

   /** Runs one of the player's soft-key commands, as the phone does when its key is pressed. */
   private static void command(String name) throws Exception {
      MediaPlayerCanvas screen = (MediaPlayerCanvas)shownScreen();
      Command command = (Command)field(screen, name);
      // commandAction runs through callSerially on the display's event queue, as a soft key would.
      // Phone.idle then waits until it has run.
      Display.getDisplay(App.instance).callSerially(() -> screen.commandAction(command, screen));
      Phone.idle();
   }

   private static String outbox() throws Exception {
      // Phone.start points the sms.outbox property at a fresh temp file. The file's bytes are read
      // as ISO-8859-1, so each byte becomes one character.
      return new String(Files.readAllBytes(new File(System.getProperty("sms.outbox")).toPath()), "ISO-8859-1");
   }

   @Test
   public void a_previewDownloadsAndPlaysAndAMissingFileShowsTheError() throws Exception {
      Phone.press("preview(media/tone.wav)");
      Phone.waitFor(() -> shownScreen() instanceof MediaPlayerCanvas);
      Phone.waitFor(() -> Phone.portal.requests.toString().contains("GET /media/tone.wav"));
      // Gives playback half a second, so the media time checked below can be above zero.
      Thread.sleep(500);
      assertTrue(!playerFailed());
      Player player = (Player)field(null, "player");
      assertTrue(player.getMediaTime() > 0 && (Long)field(shownScreen(), "duration") > 0);
      command("pauseCommand");
      long at = player.getMediaTime();
      Thread.sleep(300);
      // While paused, the media time must not move across 300 ms.
      assertEquals(at, player.getMediaTime());
      command("playCommand");
      assertTrue(player.getMediaTime() >= at);
      command("backCommand");
      // Back is expected to return to the page engine's canvas, where the next preview link is
      // pressed.
      assertTrue(shownScreen() instanceof PageEngine);
      Phone.press("preview(media/none.wav)");
      // The portal has no none.wav, so the player screen still opens but its failed flag must turn
      // true.
      Phone.waitFor(() -> shownScreen() instanceof MediaPlayerCanvas && playerFailed());
      command("backCommand");
   }

   @Test
   public void b_playAudioPlaysTheUrlAndStopStopsIt() throws Exception {
      Phone.press("Play");
      // Playing starts asynchronously, so this polls until snd_player exists and reports STARTED.
      Phone.waitFor(() -> PageEngine.snd_player != null && PageEngine.snd_player.getState() == Player.STARTED);
      Phone.press("stop");
      Phone.waitFor(() -> PageEngine.snd_player.getState() != Player.STARTED);
   }

   @Test
   public void c_smsInvitationAndPaymentGoThroughTheMessagingApi() throws Exception {
      Phone.press("sendfriendsms"); // the Friend field never typed into
      assertEquals("", outbox());
      Phone.press("sms");
      // Enters the number in the TextBox that the sms field opens, and confirms it with Done.
      Phone.answer("+79005556677", 0, true);
      Phone.press("sendfriendsms");
      // Each outbox entry is the number, a tab and the text, as these assertions read it.
      assertTrue(outbox(), outbox().startsWith("+79005556677\t Privet!"));
      Phone.press("payment(5555,PAY guest)");
      assertTrue(outbox(), outbox().endsWith("5555\tPAY guest\n"));
      Phone.press("pay");
      Phone.waitShown("Paying");
      // The pay action is expected to append a second message to the outbox, to 4444, after
      // "Paying" shows.
      assertTrue(outbox(), outbox().endsWith("4444\tSUB guest\n"));
      // Leaves the "Paying" page so the next method starts from the phone page.
      Phone.key(Phone.RIGHT_SOFT);
   }

   @Test
   public void d_callTellsThePortalThenDials() throws Exception {
      Phone.press("event(tel:+79001234567)");
      // Passes once the portal has logged the voice_call request with the current session id.
      Phone.waitFor(() -> Phone.portal.requests.toString().contains("action=voice_call&tel=+79001234567&sid=" + PageEngine.sessionid));
   }

   @Test
   public void e_updateOpensTheUrlAndEndsTheMidlet() throws Exception {
      Phone.focus("update(http://127.0.0.1:" + Phone.portal.port() + "/media/portal.jad)");
      // post, not key: the press ends the MIDlet, and key's wait on the display queue could then
      // not complete.
      Phone.post(Phone.FIRE);
      // The MIDlet context for App.instance becomes null once the MIDlet has been destroyed.
      Phone.waitFor(() -> MIDletBridge.getMIDletContext(App.instance) == null);
   }
}
