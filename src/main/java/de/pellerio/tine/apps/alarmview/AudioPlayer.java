/*
 * Plays one of three bundled WAV alerts (fatal, error or warning) on background threads, so
 * callers do not wait for playback. Each play call opens the clip from the class path and submits
 * a ClipPlayer to a lazily created thread pool. Exceptions raised while starting the clip or
 * during playback are passed to the AlarmEngine's reportException.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.util.CommonException;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer {

  private AlarmEngine           engine;

  private ThreadPoolExecutor    executor;

  public static final String    FATAL_CLIP = "resources/fatal.wav";
  public static final String    ERROR_CLIP = "resources/error.wav";
  public static final String    WARNING_CLIP = "resources/warning.wav";

  /**
   * Streams a clip to a source data line in chunks.
   */
  private class ClipPlayer implements Runnable {

    private InputStream file;

    public ClipPlayer(InputStream file) {
      this.file = file;
    }

    @Override
    public void run() {
      try (AudioInputStream ais = AudioSystem.getAudioInputStream(new BufferedInputStream(file))) {
        AudioFormat af = ais.getFormat();

        DataLine.Info info = new DataLine.Info(SourceDataLine.class, af);
        if (!AudioSystem.isLineSupported(info)) {
          throw new CommonException(this, "Cannot play audio file.");
        }
        // The buffer holds about 1.5 seconds of audio. For example, 44100 frames/s × 4 bytes × 1.5
        // = 264600 bytes.
        int bufSize = (int) (af.getFrameRate() * af.getFrameSize() * 1.5);

        try (SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info)) {
          line.open(af, bufSize);
          line.start();

          byte[] data = new byte[bufSize];

          int bytesRead = 0;

          while ((bytesRead = ais.read(data, 0, data.length)) != -1) {
            line.write(data, 0, bytesRead);
          }

          // drain blocks until the buffered tail has been played, so stop does not cut the end of
          // the clip.
          line.drain();
          line.stop();
        }
      }
      catch (Exception e) {
        engine.reportException(e);
      }
    }
  }

  AudioPlayer(AlarmEngine engine) {
    this.engine = engine;
  }

  public void playFatalClip() {
    try {
      // The resource path is resolved by the class loader from the class-path root.
      playClip(this.getClass().getClassLoader().getResourceAsStream(FATAL_CLIP));
    }
    catch (Exception e) {
      engine.reportException(e);
    }
  }

  public void playErrorClip() {
    try {
      playClip(this.getClass().getClassLoader().getResourceAsStream(ERROR_CLIP));
    }
    catch (Exception e) {
      engine.reportException(e);
    }
  }

  public void playWarningClip() {
    try {
      playClip(this.getClass().getClassLoader().getResourceAsStream(WARNING_CLIP));
    }
    catch (Exception e) {
      engine.reportException(e);
    }
  }

  void playClip(InputStream file) {
    getExecutorService().execute(new ClipPlayer(file));
  }

  private ThreadPoolExecutor getExecutorService() {
    if (this.executor == null) {
      // The SynchronousQueue hands each clip straight to a thread and the maximum pool size is
      // unbounded, so overlapping clips play at the same time. Threads beyond the single core
      // thread end after 1 second idle. The rejection handler only prints a message.
      this.executor = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 1L, TimeUnit.SECONDS, new SynchronousQueue<>(), (r, e) -> {
        System.err.println("Error playing sound!");
      }) {

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
          super.afterExecute(r, t);
          // ClipPlayer catches every Exception itself, so a non-null throwable here can only be an
          // Error thrown during playback.
          if (t != null) {
            engine.reportException(t);
          }
        }
      };
    }
    return this.executor;
  }
}
