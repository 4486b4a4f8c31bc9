/*
 * Plays an audio preview on a single reused canvas, drawing a title bar, elapsed time against a
 * fixed 30 second length, artist, title, a progress bar and a controls image. show stores the
 * listener and song, displays the screen, then creates and starts a Player on the given stream.
 * While visible, a one second timer calls tick, which turns the player's media time into
 * elapsedSeconds and a progress percentage. Player events keep the playing flag and the play or
 * pause soft command in step, and the back command stops and closes the player before returning
 * and notifying the listener.
 */
package unnamed;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class PlayScreen extends ScreenBase implements PlayerListener
/* PlayScreen shows the playback UI of an audio preview stream */
{
  /** Singleton instance */
  private static PlayScreen instance;
  /** Handler of UI events, mainly menu events */
  private ScreenListener listener;
  /** Song that is being played */
  private Song song;

  /** Playback progress indicator */
  private ProgressBar progressBar;
  /** Image with play button, volume indicator, etc */
  private Image controlsImage;

  /** Audio player */
  private Player player;
  /** True while the player is playing */
  private boolean playing;
  /**
   * Exists only while the screen is visible: onShow creates it and onHide or the back command
   * cancels it and sets it to null.
   */
  private Timer timer;
  /** Accumulates played playback time */
  private int elapsedSeconds;
  /** Accumulates textual playback and duration information */
  private StringBuffer timeText = new StringBuffer();

  /**
   * Gates setSoftCommand, so commands are only added to the display while this screen is showing.
   */
  private boolean visible;
  /**
   * The single play or pause soft command now on the display, or null while a toggle waits for the
   * player's event.
   */
  private Command currentCommand;

  private PreviewHeader titleBar;
  

  /**
   * Picks 3GPP audio unless it has no supported protocols while mp4a-latm has some; mimeType is
   * assigned here even though it is declared further down.
   */
  static
  {
    // Determine MIME type for audio playback
    if (Manager.getSupportedProtocols("audio/3gpp").length == 0 && 
        Manager.getSupportedProtocols("audio/mp4a-latm").length != 0) {
      mimeType = "audio/mp4a-latm";
    } else {
      mimeType = "audio/3gpp";
    }
  }

  private PlayScreen()
  {
    titleBar = new PreviewHeader(display);
    titleBar.title = Messages.getMessage("TITLE_PREVIEW");
    
    // The 20 pixel margin leaves 10 pixels each side, matching the 10 pixel left indent in
    // paintContent; displays narrower than 20 pixels use the full width.
    int width = display.getWidth() - 20;
    if (width < 0) {
      width = display.getWidth();
    }
    progressBar = new ProgressBar(display);
    // Sets a 14 pixel tall, non-animated bar; paintContent advances 16 pixels past it.
    progressBar.configure(
      width, 14,
      0xffff00,
      0xffffff,
      0x6a5acd,
      false);

    controlsImage = ImageCache.load("/preview_controls.png");

  }

  public String toString() {
    return "PlayScreen";
  }

  /**
   * Each call replaces the listener and song on the shared instance; the screen is shown before
   * the player is created, and startPlayback's pause command is only added if visible is already
   * set.
   */
  public static ScreenBase show(ScreenListener listener, Song song, InputStream is)
  /* Shows the play screen */
  {
    if (instance == null) {
      instance = new PlayScreen();
    }
    instance.listener = listener;
    instance.song = song;

    ScreenManager sm = ScreenManager.getInstance();
    sm.show(instance);

    // After showing the screen we start the actual playback
    instance.startPlayback(is);

    return instance;
  }

  public void onShow()
  {
    // visible is set first so that the setSoftCommand call just below takes effect; the command
    // reflects whether the player is already playing.
    visible = true;
    display.addCommand(Commands.backCommand);
    setSoftCommand(playing ? Commands.pauseCommand : Commands.playCommand);
    // A fresh Timer is needed on every show because a cancelled Timer cannot be rescheduled; the
    // first tick comes one second later.
    timer = new Timer();
    timer.schedule(new TimerTask()
    { 
      public final void run()
      {
        PlayScreen.this.tick();
      }
    }, 1000, 1000);
  }

  public void onHide()
  {
    visible = false;
    // onShow starts a new tick, so this one stops here.
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    display.removeCommand(currentCommand);
    display.removeCommand(Commands.backCommand);
  }

  public void onCommand(Command cmd)
  {  
    // currentCommand is play or pause, so either one toggles; the back command stops playback,
    // releases the player, goes back and then passes the command on.
    if (cmd == currentCommand) {
      togglePlayPause();
    } else if (cmd == Commands.backCommand) {
      timer.cancel();
      timer = null;
      try {
        if (playing) {
          player.stop();
        }
      } catch (MediaException me) {
        me.printStackTrace();
      }
      // Cleared directly because a closed player is released here and the screen returns at once.
      playing = false;
      if (player != null) {
        player.close();
        player = null;
      }

      display.back();
      if (listener != null)
        listener.commandChosen(cmd, this);
    }
  }

  /**
   * UP and DOWN change the volume by 10 steps, and FIRE toggles playback like the soft command.
   */
  public void onKeyPressed(int key)
  {
    int keyCode = display.getGameAction(key);
    switch (keyCode) {
    case Canvas.UP:
      adjustVolume(10);
      break;
    case Canvas.DOWN:
      adjustVolume(-10);
      break;
    case Canvas.FIRE:
      togglePlayPause();
      break;
    }
  }

  /**
   * Removes the soft command without changing the playing flag; the player's started or stopped
   * event in playerUpdate then sets the flag and the new command.
   */
  private void togglePlayPause()
  {
    setSoftCommand(null);
    try {
      if (playing) {
        player.stop();
      } else {
        player.start();
      }
    } catch (MediaException me) {
      me.printStackTrace();
    }
  }

  private void setSoftCommand(Command cmd)
  {
    // While hidden nothing changes, so onShow later picks the command from the playing flag; a
    // null command leaves no soft command and only removes the old one.
    if (visible) {
      display.removeCommand(currentCommand);
      currentCommand = cmd;
      if (cmd != null) {
        display.addCommand(currentCommand);
      }
      display.repaint();
    }
  }


  public void paintContent(Graphics gc)
  /* Paints the playback screen */
  {
    // Lays out top to bottom on a white background: title bar, a blue strip with the time
    // right-aligned, artist and title clipped to fit after a 10 pixel indent, then the progress
    // bar and the controls image.
    int clipX, clipY, clipWidth, clipHeight;
    int x = 0, y = 0, w = 0, h = 0;
    clipX = 0;
    clipY = 0;
    clipWidth = display.getWidth();
    clipHeight = display.getHeight();
    gc.setColor(0xffffff);
    gc.fillRect(clipX, clipY, clipWidth, clipHeight);

    int leftIndent = 10;
    
    // Until all four are present only the white background is drawn.
    if (song != null && titleBar != null && progressBar != null && controlsImage != null) {

      titleBar.drawAt(gc, 0, 0);
      y = titleBar.height;
      
      // Draw the time and preview length info      
      Font f = display.smallFont;
      h = display.lineHeight(f);
      gc.setFont(f);
      gc.setColor(0x00ff);
      gc.fillRect(0, y, clipWidth, h);
      gc.setColor(0xffffff);
      timeText.setLength(0);
      timeText.append(Messages.formatTime(elapsedSeconds));
      timeText.append(" / ");
      // The preview length is fixed at 30 seconds, so the strip reads for example "0:12 / 0:30"
      // depending on TIME_FORMAT.
      timeText.append(Messages.formatTime(30));
      gc.drawString(timeText.toString(), clipWidth - 1, y, Graphics.RIGHT | Graphics.TOP);

      y += h;

      // Draw artist and song name
      gc.setColor(0x000000);
      y += 2;
      f = display.plainFont;
      h = display.lineHeight(f);
      gc.setFont(f);
      // Shows only the first artist, or the UNKNOWN message when the list is empty.
      String artist = song.artists.isEmpty() ? 
        Messages.getMessage("UNKNOWN") : (String) song.artists.elementAt(0);
      gc.drawSubstring(artist, 0, 
        TextUtil.fitLength(
          artist, 
          clipWidth - leftIndent, f),leftIndent,y, Graphics.LEFT | Graphics.TOP);

      y += h;
      y += 2;
      String songName = song.title;
      gc.drawSubstring(songName, 0, 
        TextUtil.fitLength(
          songName, 
          clipWidth - leftIndent, f),leftIndent,y, Graphics.LEFT | Graphics.TOP);

      y += h;    
      y += 6;
      progressBar.paint(gc, leftIndent, y);
      y += 16;
      // Draw controls icon
      x = clipWidth / 2;
      w = controlsImage.getWidth();
      // The image is cropped to the screen width and to the height left below y.
      if (w > clipWidth) {
        w = clipWidth;
      }
      h = controlsImage.getHeight();
      if (h > clipHeight - y) {
        h = clipHeight - y;
      }
      // Centered horizontally and placed a third of the way into the spare space: clipHeight 200,
      // y 120 and h 50 give a top of 120 + 30/3 = 130.
      gc.drawRegion(controlsImage, 0, 0, w, h, 0, x, y + (clipHeight - y - h) / 3, Graphics.HCENTER | Graphics.TOP);

    }
  }

  public void onSizeChanged(int width, int height)
  {
    titleBar.setSize(width, height);
    progressBar.fitWithin(width, height);
  }

  /* --- BEGIN APPLICATION LOGIC --- */

  private static String mimeType;

  /**
   * playing is set before start so the pause command shows at once; any failure, including an
   * unsupported type, is handled like the back command, which closes the player and leaves the
   * screen.
   */
  private void startPlayback(InputStream is)
  /* This method is run after showing the screen and starts the actual playback */
  {
    try {
      player = Manager.createPlayer(is, mimeType);
      player.addPlayerListener(this);
      playing = true;
      setSoftCommand(Commands.pauseCommand);
      player.start();
    } catch (Exception me) {
      me.printStackTrace();
      onCommand(Commands.backCommand);
    }
  }

  private void adjustVolume(int delta)
  {
    // Each call changes the level by delta and clamps it to 0..100, so a level of 95 raised by 10
    // becomes 100.
    VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
    int level = vc.getLevel();
    level += delta;
    if (level < 0)
      level = 0;
    if (level > 100)
      level = 100;
    vc.setLevel(level);
  }
       
  public final void tick()
  {
    if (playing) {
      // Media time is in microseconds, so 12,500,000 gives 12 seconds; when it is unknown (-1) the
      // count just advances one per tick.
      long mediaTime = player.getMediaTime();
      if (mediaTime != -1) {
        elapsedSeconds = (int) (mediaTime / 1000000);
      } else {
        elapsedSeconds++;
      }
      if (song != null) {
        // Scales elapsed time against the 30 second preview: 12 seconds gives 40, and anything
        // above 30 seconds gives more than 100, which setPercent clamps to 100.
        int p = elapsedSeconds * 100 / 30;
        progressBar.setPercent(p);
        display.repaint();
      }
    }
  }
  /* --- END APPLICATION LOGIC --- */

  public void playerUpdate(Player plr, String event, Object eventData)
  {
    // Started and stopped only mirror the player state; end of media and closing also reset the
    // time and progress to zero; every other event is ignored.
    if (event.equals("started")) {
      playing = true;
      setSoftCommand(Commands.pauseCommand);
    } else if (event.equals("stopped")) {
      playing = false;
      setSoftCommand(Commands.playCommand);
    } else if (event.equals("endOfMedia")) {
      playing = false;
      elapsedSeconds = 0;
      progressBar.setPercent(0);
      setSoftCommand(Commands.playCommand);
    } else if (event.equals("closed")) {
      playing = false;
      elapsedSeconds = 0;
      progressBar.setPercent(0);
      setSoftCommand(Commands.playCommand);
    } else if (event.equals("volumeChanged")) {
    } else if (event.equals("durationUpdated")) {
    } else if (event.equals("deviceAvailable")) {
    } else if (event.equals("deviceUnavailable")) {
    } else if (event.equals("error")) {
    }
  }
}
