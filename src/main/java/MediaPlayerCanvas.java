/*
 * Downloads media from a URL into memory and plays it through one static Player, drawing a
 * progress bar with elapsed and total time. run first drops any player left by an earlier canvas,
 * then keeps repainting and calls startPlayback while loading is true and no player exists.
 * startPlayback fetches the bytes through HttpFetcher, builds and starts the player, or switches
 * the canvas to its error state. The Back, Play and Pause commands and the end-of-media callback
 * change the command set and the player. paint reads the failed, loading and finished flags these
 * methods set.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaPlayerCanvas extends Canvas implements Runnable, CommandListener, PlayerListener
{
	private Command backCommand = new Command("Back", Command.BACK, 2);;
	private Command playCommand = new Command("Play", Command.OK, 1);;
	private Command pauseCommand = new Command("Pause", Command.OK, 1);;

	private String mediaUrl;
	private Display display;
	private Displayable previousScreen;
	/**
	 * Only Back sets this, and it ends the run loop.
	 */
	private boolean finished;
	/**
	 * True from construction until startPlayback succeeds or fails. While it holds, paint shows
	 * the loading text and run keeps calling startPlayback whenever no player exists.
	 */
	private boolean loading;
    private long duration;

	// this is the single player instance shared by all MediaPlayerCanvas instances
	private static Player player = null;
	private int width;
	private int height;
	private int barWidth;
	private int barTop;
	private int barY = 0;
	/**
	 * Set by showErrorState. Once true, paint draws only errorText.
	 */
	private boolean failed;

	private byte[] mediaData = null;
	private ByteArrayInputStream mediaStream = null;

	/**
	 * Static, so the text set by one canvas's failed start stays in place for later canvases.
	 */
	public static String errorText = "\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0!";

	public MediaPlayerCanvas(String url, Display display)
	{
		mediaUrl = url;
		this.display = display;
		previousScreen = display.getCurrent();

		width = getWidth();
		height = getHeight();
		// The bar sits 36 pixels above the bottom. A 176 by 200 screen gives barY 164, barTop 148
		// and barWidth 156.
		barY = height - 8 - 8 - 20;
	    barWidth = width - 20;
	    barTop = barY - 16;

	    loading = true;
		finished = false;
		failed = false;
	}

	/**
	 * Maps 0 to duration onto 0 to barWidth - 7, so the 6-pixel marker stays inside the bar. With
	 * barWidth 156 and a 60 s duration, 30 s maps to 30e6 * 149 / 60e6 = 74 after truncation.
	 */
	private int scaleToBar(long pos)
	{
		/* Adjust the width and position to allow some space at each end
		 * of the bar.
		 */
	    return(int)((pos * (barWidth - 1 - 6)) / duration);
	}

	/**
	 * Format time in MM:SS form
	 */
	private static String formatTime(long micros)
	{
		// Takes microseconds and builds the digits right to left. 125,000,000 gives 125 s, then
		// "5", then "05", then minutes 2, giving "02:05". Minutes are kept modulo 60.
		long seconds = micros / 1000000;
		String s = "";
		s += seconds % 10;
		s = (seconds /= 10) % 6 + s;
		String m = "";
		m += (seconds /= 6) % 10;
		m += ":" + s;
		s = (seconds /= 10) % 6 + m;
		return s;
	}

	public final void paint(Graphics g)
	{
		g.setColor(0x9090e0);
		g.fillRect(0, 0, PageEngine.screen_width, PageEngine.screen_height);
		g.setColor(0xffffff);

		// if playback failed
		if (failed)
		{
			g.setColor(0x000000);
			RecordStoreCache.drawText(g, errorText, 0, 20, PageEngine.std_f);
			return;
		}
		// otherwise, if media is still being fetched
		if (loading)
		{
			g.setColor(0x000000);
			RecordStoreCache.drawText(g, "\u00cf\u00ee\u00e4\u00ee\u00e6\u00e4\u00e8\u00f2\u00e5...", 0, 20, PageEngine.std_f);
			return;
		}

		if (null != player)
		{
		    // The duration is refreshed on every paint so scaleToBar divides by the current value.
		    // The TIME_UNKNOWN return keeps an unknown duration out of scaleToBar.
		    duration = player.getDuration();

			// skip, if not set properly
			if (duration == Player.TIME_UNKNOWN)
				return;

			long pos = player.getMediaTime();

	        int x;

	        g.setColor(0x9090e0);
			RecordStoreCache.drawText(g, "\u00c7\u00e0\u00e3\u00f0\u00f3\u00e7\u00ea\u00e0...", 0, 0, PageEngine.std_f);

		    // Fill the "exposed" areas of the canvas with the default background color.
		    g.setColor(0x9090e0);
		    g.fillRect(0, barY, width, height - barY);

		    // Draw the bar (a simple 3D rectangle) and the position marker.
		    g.setColor(0x202050); // Dark shadow.
		    g.drawLine(9, 7, 10 + barWidth - 1, 7);
		    g.drawLine(9, 7, 9, 8 + barTop - 1);
		    g.drawLine(9, barY, 10 + barWidth - 1, barY);
		    g.drawLine(9, barY, 9, barY+8);
		    g.setColor(0xd0d0ff); // Light shadow.
		    g.drawLine(10 + barWidth, 8, 10 + barWidth, 8 + barTop);
		    g.drawLine(10 + barWidth, 8 + barTop, 10, 8 + barTop);
		    g.drawLine(10 + barWidth, barY+1, 10 + barWidth, barY + 8 + 1);
		    g.drawLine(10 + barWidth, barY + 8 + 1, 8, barY + 8 + 1);

		    // Position marker.
		    x = scaleToBar(pos);
		    // The marker's left edge is 10 + x, and it is drawn 6 pixels wide from there.
		    g.drawLine(10 + x, barY + 1, 10 + x, barY + 8);
		    g.drawLine(10 + x, barY + 1, 10 + x + 6 - 1, barY + 1);
		    g.setColor(0x202050); // Dark shadow.
		    g.drawLine(10 + x + 1, barY + 8, 10 + x + 6, barY + 8);
		    g.drawLine(10 + x + 6, barY + 8, 10 + x + 6, barY + 1);
		    g.setColor(0xa0a0ff); // Light shadow.
		    g.fillRect(10 + x + 1, barY + 1 + 1, 6 - 2, 8 - 2);

			g.setColor(0x000000);
			g.drawString("00:00", 10, barY + 8 + 4, Graphics.LEFT | Graphics.TOP);
			g.drawString(formatTime(pos) + "/" + formatTime(duration), 10 + barWidth, barY + 8 + 4, Graphics.RIGHT | Graphics.TOP);
		}
	}

	/**
	 * After a failure, Back is the only command offered, so the user can still leave.
	 */
	private void showErrorState()
	{
		failed = true;
		addCommand(backCommand);
		setCommandListener(this);
	}

	private boolean startPlayback()
	{
		try
		{
			synchronized (this)
			{
				// The download and player creation run only when no player exists. Otherwise the
				// existing player is realized and started again.
				if (player == null)
				{
					if (loading)
					{
						// The fetch is bracketed by setState(3) and setState(-1) on
						// PageEngine.engine. The catch also calls setState(-1), so a failed fetch
						// doesn't leave state 3 set.
						PageEngine.engine.setState(3);
						mediaData = HttpFetcher.fetch(mediaUrl, null);
						mediaStream = new ByteArrayInputStream(mediaData);
						PageEngine.engine.setState(-1);
					}

					display.setCurrent(this);

					// The player type comes from HttpFetcher.contentType as the fetch left it.
					player = Manager.createPlayer(mediaStream, HttpFetcher.contentType);
					player.addPlayerListener(this);
				}
			}

			player.realize();
			addCommand(backCommand);
			addCommand(pauseCommand);
			setCommandListener(this);
			// loading is cleared before start so paint moves from the loading text to the bar and
			// run stops calling startPlayback.
			loading = false;

			player.start();

			return true;
		}
		catch (Exception e) // catching all exceptions
		{
			// Clearing loading on failure stops run from retrying the download on every pass of
			// its loop.
			loading = false;

			PageEngine.engine.setState(-1);
			display.setCurrent(this);
			MediaPlayerCanvas.errorText = "\u00cf\u00f0\u00ee\u00f1\u00ec\u00ee\u00f2\u00f0 \u00ed\u00e5\u00e2\u00ee\u00e7\u00ec\u00ee\u00e6\u00e5\u00ed...";
			showErrorState();

			e.printStackTrace();

			return false;
		}
	}

	/**
     * Music player thread method
     */
	public final void run()
	{
		try
		{
			// A player left by an earlier canvas is stopped, closed and dropped first, so this canvas
			// creates its own. The loop then repaints until Back sets finished.
			if (null != player)
			{
				player.stop();
				player.close();
			}
			player = null;
		}
		catch (Exception e)
		{}

		// The loop redraws continuously until Back sets finished. startPlayback runs at most until
		// loading is cleared, whether it succeeds or fails.
		while(!finished)
		{
			repaint();
			serviceRepaints();
			
			if ((null == player) && loading)
				startPlayback();
		}
	}

	public final void commandAction(Command c, Displayable s)
	{
		// Commands from any other screen are ignored.
		if (s != this)
			return;

		if (c == backCommand)
		{
			finished = true;
			display.setCurrent(previousScreen);
			repaint();
			serviceRepaints();
			
			synchronized (this)
			{
				if (null != player)
				{
					try
					{
						player.stop();
						player.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			// Clearing the static player lets the next canvas create its own.
			player = null;

			return;
		}

		// if play button is pressed
		if (c == playCommand)
		{
			try
			{
				// Back is removed and re-added after Play or Pause, so it always ends up listed
				// after the other command.
				removeCommand(backCommand);
				removeCommand(playCommand);
				addCommand(backCommand);
				addCommand(pauseCommand);
				player.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return;
		}

		// if pause button is pressed
		if (c == pauseCommand)
		{
			try
			{
				removeCommand(backCommand);
				removeCommand(pauseCommand);
				addCommand(playCommand);
				addCommand(backCommand);
				player.stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return;
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		// At end of media the canvas swaps Pause for Play and rewinds to 0, so Play starts again
		// from the beginning.
		if (event == PlayerListener.END_OF_MEDIA)
		{
			try
			{
				removeCommand(backCommand);
				removeCommand(pauseCommand);
				addCommand(playCommand);
				addCommand(backCommand);
				MediaPlayerCanvas.player.setMediaTime(0);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return;
		}
	}
}
