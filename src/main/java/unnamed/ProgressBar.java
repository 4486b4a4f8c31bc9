package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * ProgressBar provides basic capabilities to draw a progress indicator.
 * Usually, a percentage is given to the instance from the outside, but
 * progress bars can also be animated (the percentage is not given, but
 * only an indicator for progress activity)
 */
public final class ProgressBar implements Runnable
{
  /** Parent canvas for paint requests */
  private final Canvas owner;

  /** Pixels width of the bars */
  private int width;
  /** Pixels height of the bars */
  private int height;
  /** Color for the progress indicator */
  private int fillColor;
  /** Color for the background */
  private int backColor;
  /** Color for the progress bar border */
  private int borderColor;
  /** Indicates animated progress animation */
  public boolean animating;
  /** Current progress percentage */
  public int percent;

  /** Timer that drives the under lying task (animation) */
  private Timer timer;
  /** True while the animation counts down */
  private boolean descending;


  public ProgressBar(Canvas owner)
  {
    this.owner = owner;
  }

  public final void configure(int width, int height, int fillColor, int backColor, int borderColor, boolean animating)
  /* Sets size, colors and mode of the progress bar and resets the percentage */
  {
    // Zero sizes are allowed; negative sizes are rejected.
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException();
    }
    this.width = width;
    this.height = height;
    this.fillColor = fillColor;
    this.backColor = backColor;
    this.borderColor = borderColor;
    this.animating = animating;
    percent = 0;
  }

  public final void start()
  {
    // Only animated bars use the timer, and a running timer is never doubled. It ticks every 100
    // ms after a 100 ms delay.
    if (animating && timer == null) {
      timer = new Timer();
      TimerTask task = new TimerTask()
      { 
        public final void run()
        {
          ProgressBar.this.run();
        }
      };
      timer.schedule(task, 100, 100);
    }
  }

  public final void stop()
  {
    if (timer != null) {
      timer.cancel();
      // A cancelled Timer cannot be reused, so clearing it lets start create a new one.
      timer = null;
    }
  }

  /**
   * Only shrinks the bar, never enlarges it.
   */
  public final void fitWithin(int width, int height)
  {
    if (this.width > width) {
      this.width = width;
    } 
    if (this.height > height) {
      this.height = height;
    }
  }


  public final void paint(Graphics gc, int x, int y)
  /* Paints the progress bar */
  {
    if (animating) {
      gc.setColor(percent * (fillColor >> 16 & 0xFF) / 100, percent * (fillColor >> 8 & 0xFF) / 100, percent * (fillColor & 0xFF) / 100);
      gc.fillRect(x, y, width, height);
      gc.setColor(borderColor);
      gc.drawRect(x, y, width, height);
    } else {
      // 40 percent of 200 px fills 80 px and leaves 120 px of background. drawRect covers width +
      // 1 by height + 1 pixels.
      int progressWidth = (percent * width) / 100;
      gc.setColor(fillColor);
      gc.fillRect(x, y, progressWidth, height);
      gc.setColor(backColor);
      gc.fillRect(x + progressWidth, y, width - progressWidth, height);
      gc.setColor(borderColor);
      gc.drawRect(x, y, width, height);
    }
  }

  public final void setPercent(int percent)
  /* Sets the progress percentage, clamped to 0..100 */
  {
    if (percent > 100) {
      percent = 100;
    } else if (percent < 0) {
      percent = 0;
    }
    this.percent = percent;
  }


  /**
   * Called on the timer thread. Bounces between 0 and 100: ...90, 100, 90...10, 0, 10...
   */
  public final void run()
  {
    /* Moves the animated percentage up and down in steps of 10 */
    if (animating) {
      int p = percent;
      if (descending) {
        p -= 10;
        if (p <= 0) {
          descending = false;
        }
      } else {
        p += 10;
        if (p >= 100) {
          descending = true;
        }
      }
      setPercent(p);
      owner.repaint();
    }
  }
}
