// Device stand-in: the phone's media player, made by the stand-in Manager. It reads all the data it is
// given and measures a WAV clip from its header (data size over byte rate); other data has an unknown
// duration. It keeps the MMAPI states and plays in silence (these machines have no sound card): the
// media time advances in real time while started, holds on stop and goes on from there on start. At
// the end it loops as often as its loop count says, telling its listeners END_OF_MEDIA each time the
// end is reached. It prints one line on the console when it starts and one when it stops. stop()
// after close() does nothing: PageEngine closes a started player before its "stop" action stops it.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

final class SilentPlayer implements Player, VolumeControl, VideoControl, Runnable {
   private final String name;
   private final String type;
   private final long duration;
   private final Vector listeners = new Vector();
   private int state = UNREALIZED;
   private long time; // media time (microseconds) at the last start, stop or setMediaTime
   private long startedAt; // clock (milliseconds) at that moment
   private Thread clock; // the thread that watches for the end while started
   private int loops = 1;
   private int played; // ends reached since the loops began
   private int level = 100;
   private boolean muted;
   private String video = "";

   SilentPlayer(InputStream in, String name, String type) throws IOException {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) != -1; ) {
         data.write(buffer, 0, n);
      }
      this.name = name;
      this.type = type;
      duration = measure(data.toByteArray());
   }

   /** Microseconds of sound in a RIFF WAVE file: the "data" chunk's size over the "fmt " chunk's byte rate. */
   private static long measure(byte[] d) {
      long byteRate = 0;
      if (d.length < 12 || !new String(d, 0, 4).equals("RIFF") || !new String(d, 8, 4).equals("WAVE")) {
         return TIME_UNKNOWN;
      }
      for (int at = 12; at + 8 <= d.length; ) {
         String id = new String(d, at, 4);
         long size = little(d, at + 4);
         if (id.equals("fmt ") && at + 20 <= d.length) {
            byteRate = little(d, at + 16);
         } else if (id.equals("data") && byteRate > 0) {
            return Math.min(size, d.length - at - 8) * 1000000L / byteRate;
         }
         at += 8 + (int)Math.min(size + (size & 1), d.length);
      }
      return TIME_UNKNOWN;
   }

   private static long little(byte[] d, int at) {
      return (d[at] & 0xff | (d[at + 1] & 0xff) << 8 | (d[at + 2] & 0xff) << 16 | (long)(d[at + 3] & 0xff) << 24);
   }

   private void say(String what) {
      System.out.println("Media player stand-in: " + what + " " + name + " ("
         + (duration == TIME_UNKNOWN ? "duration unknown" : "duration " + duration / 1000 + " ms") + ")" + video);
   }

   public synchronized void realize() {
      if (state == CLOSED) {
         throw new IllegalStateException("closed");
      }
      if (state == UNREALIZED) {
         state = REALIZED;
      }
   }

   public synchronized void prefetch() {
      realize();
      if (state == REALIZED) {
         state = PREFETCHED;
      }
   }

   public synchronized void start() {
      prefetch();
      if (state == STARTED) {
         return;
      }
      if (time == duration) {
         time = 0;
      }
      state = STARTED;
      startedAt = System.currentTimeMillis();
      say("plays");
      clock = new Thread(this);
      clock.start();
   }

   public synchronized void stop() {
      if (state == STARTED) {
         halt(getMediaTime());
      }
   }

   private void halt(long at) {
      time = at;
      state = PREFETCHED;
      clock = null;
      notifyAll();
      say("stops at " + at / 1000 + " ms of");
   }

   /** Waits for the end while started; there it loops or stops, and tells the listeners. */
   public void run() {
      while (true) {
         synchronized (this) {
            if (clock != Thread.currentThread()) {
               return;
            }
            long left = duration == TIME_UNKNOWN ? 0 : duration - getMediaTime();
            if (duration == TIME_UNKNOWN || left > 0) {
               try {
                  wait(left / 1000 + 1);
               } catch (InterruptedException e) {
               }
               continue;
            }
            if (++played == loops) {
               played = 0;
               halt(duration);
            } else {
               time = 0;
               startedAt = System.currentTimeMillis();
            }
         }
         Vector copy = (Vector)listeners.clone();
         for (int i = 0; i < copy.size(); i++) {
            ((PlayerListener)copy.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA, new Long(duration));
         }
      }
   }

   public synchronized void deallocate() {
      stop();
      if (state == PREFETCHED) {
         state = REALIZED;
      }
   }

   public synchronized void close() {
      stop();
      state = CLOSED;
   }

   public synchronized long setMediaTime(long now) {
      time = Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
      startedAt = System.currentTimeMillis();
      notifyAll();
      return time;
   }

   public synchronized long getMediaTime() {
      if (state != STARTED) {
         return time;
      }
      long at = time + (System.currentTimeMillis() - startedAt) * 1000;
      return duration == TIME_UNKNOWN ? at : Math.min(at, duration);
   }

   public synchronized int getState() {
      return state;
   }

   public long getDuration() {
      return duration;
   }

   public String getContentType() {
      return type;
   }

   public synchronized void setLoopCount(int count) {
      loops = count;
   }

   public void addPlayerListener(PlayerListener listener) {
      listeners.addElement(listener);
   }

   public void removePlayerListener(PlayerListener listener) {
      listeners.removeElement(listener);
   }

   public Control[] getControls() {
      return new Control[]{this};
   }

   /** Answers itself for "VolumeControl" and "VideoControl", with or without their package. */
   public Control getControl(String control) {
      return control.endsWith("VolumeControl") || control.endsWith("VideoControl") ? this : null;
   }

   public synchronized void setMute(boolean mute) {
      muted = mute;
   }

   public synchronized boolean isMuted() {
      return muted;
   }

   public synchronized int setLevel(int level) {
      this.level = Math.max(0, Math.min(100, level));
      return this.level;
   }

   public synchronized int getLevel() {
      return level;
   }

   /** Direct video (mode 1) draws on the canvas given and answers null. */
   public Object initDisplayMode(int mode, Object canvas) {
      video = ", video on " + canvas.getClass().getName();
      return null;
   }

   public synchronized void setDisplayLocation(int x, int y) {
      video += " at " + x + "," + y;
   }

   public synchronized void setDisplaySize(int width, int height) {
      video += " sized " + width + "x" + height;
   }

   public synchronized void setVisible(boolean visible) {
      video += visible ? " shown" : " hidden";
   }
}
