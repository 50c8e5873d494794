// Device stand-in: the phone's loudspeaker. A machine without a sound card has no Java Sound mixer, so
// MicroEmulator's players cannot open a Clip. This mixer (registered in META-INF/services) hands out
// clips that play in silence, in real time: position, length, start/stop, loop and the STOP event at the end.
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;
import java.io.IOException;
import java.util.Vector;

public class SilentAudio implements Mixer, Clip {
   static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "Silent loudspeaker", "1") {
   };
   private static final Line.Info CLIP = new DataLine.Info(Clip.class, null);
   private final Vector<LineListener> listeners = new Vector<LineListener>();
   private AudioFormat format;
   private long frames;
   private long played; // microseconds played before the last start
   private long startedAt = -1;
   private int loops;
   private boolean open;

   public static class Provider extends MixerProvider {
      public Mixer.Info[] getMixerInfo() {
         return new Mixer.Info[]{INFO};
      }

      public Mixer getMixer(Mixer.Info info) {
         return new SilentAudio();
      }
   }

   // the mixer
   public Mixer.Info getMixerInfo() {
      return INFO;
   }

   public Line.Info[] getSourceLineInfo() {
      return new Line.Info[]{CLIP};
   }

   public Line.Info[] getTargetLineInfo() {
      return new Line.Info[0];
   }

   public Line.Info[] getSourceLineInfo(Line.Info info) {
      return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo();
   }

   public Line.Info[] getTargetLineInfo(Line.Info info) {
      return getTargetLineInfo();
   }

   public boolean isLineSupported(Line.Info info) {
      return info.getLineClass() == Clip.class;
   }

   public Line getLine(Line.Info info) {
      return new SilentAudio();
   }

   public int getMaxLines(Line.Info info) {
      return AudioSystem.NOT_SPECIFIED;
   }

   public Line[] getSourceLines() {
      return new Line[0];
   }

   public Line[] getTargetLines() {
      return new Line[0];
   }

   public void synchronize(Line[] lines, boolean maintainSync) {
   }

   public void unsynchronize(Line[] lines) {
   }

   public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
      return false;
   }

   // the clip
   public Line.Info getLineInfo() {
      return CLIP;
   }

   public void open() {
      open = true;
   }

   public void open(AudioFormat format, byte[] data, int offset, int length) {
      this.format = format;
      this.frames = length / format.getFrameSize();
      open = true;
   }

   public void open(AudioInputStream stream) throws IOException {
      byte[] buffer = new byte[4096];
      long bytes = 0;
      for (int n; (n = stream.read(buffer)) > 0; ) {
         bytes += n;
      }
      format = stream.getFormat();
      frames = bytes / format.getFrameSize();
      open = true;
   }

   public synchronized void close() {
      stop();
      open = false;
   }

   public boolean isOpen() {
      return open;
   }

   public Control[] getControls() {
      return new Control[0];
   }

   public boolean isControlSupported(Control.Type type) {
      return false;
   }

   public Control getControl(Control.Type type) {
      throw new IllegalArgumentException("no controls");
   }

   public void addLineListener(LineListener listener) {
      listeners.addElement(listener);
   }

   public void removeLineListener(LineListener listener) {
      listeners.removeElement(listener);
   }

   public void drain() {
   }

   public void flush() {
   }

   public synchronized void start() {
      if (startedAt >= 0) {
         return;
      }
      if (played >= getMicrosecondLength()) {
         played = 0;
      }
      startedAt = System.currentTimeMillis();
      final long run = startedAt;
      final long left = (getMicrosecondLength() * (loops + 1) - played) / 1000;
      new Thread() {
         public void run() {
            try {
               Thread.sleep(Math.max(left, 0));
            } catch (InterruptedException e) {
            }
            synchronized (SilentAudio.this) {
               if (startedAt != run) {
                  return;
               }
               played = getMicrosecondLength();
               startedAt = -1;
               loops = 0;
            }
            stopped();
         }
      }.start();
   }

   public void stop() {
      synchronized (this) {
         if (startedAt < 0) {
            return;
         }
         played = getMicrosecondPosition();
         startedAt = -1;
      }
      stopped();
   }

   private void stopped() {
      LineEvent event = new LineEvent(this, LineEvent.Type.STOP, getFramePosition());
      for (LineListener listener : new Vector<LineListener>(listeners)) {
         listener.update(event);
      }
   }

   public boolean isRunning() {
      return startedAt >= 0;
   }

   public boolean isActive() {
      return isRunning();
   }

   public AudioFormat getFormat() {
      return format;
   }

   public int getBufferSize() {
      return 0;
   }

   public int available() {
      return 0;
   }

   public int getFramePosition() {
      return (int)getLongFramePosition();
   }

   public long getLongFramePosition() {
      return format == null ? 0 : (long)(getMicrosecondPosition() * format.getFrameRate() / 1000000);
   }

   public synchronized long getMicrosecondPosition() {
      long length = getMicrosecondLength();
      long at = startedAt < 0 ? played : played + (System.currentTimeMillis() - startedAt) * 1000;
      return length == 0 ? 0 : at % length == 0 && at > 0 ? length : at % length;
   }

   public float getLevel() {
      return 0;
   }

   public int getFrameLength() {
      return (int)frames;
   }

   public long getMicrosecondLength() {
      return format == null ? 0 : (long)(frames * 1000000L / format.getFrameRate());
   }

   public synchronized void setFramePosition(int frame) {
      setMicrosecondPosition((long)(frame * 1000000L / format.getFrameRate()));
   }

   public synchronized void setMicrosecondPosition(long microseconds) {
      played = microseconds;
      if (startedAt >= 0) {
         startedAt = System.currentTimeMillis();
      }
   }

   public void setLoopPoints(int start, int end) {
   }

   public void loop(int count) {
      loops = count == LOOP_CONTINUOUSLY ? Integer.MAX_VALUE / 2 : count;
      start();
   }
}
