package cutOff;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows the canvas with its soft keys and calls its update() from a loop that
 * runs while the MIDlet is active. Pause and Resume share one soft key with New Game.
 */
public final class GameMidlet extends MIDlet implements CommandListener, Runnable {

	private LineCutCanvas canvas;
	private Command exitCommand, newGameCommand, pauseCommand, resumeCommand;
	// The loop runs while this is its thread; clearing it stops the loop.
	private Thread loop;

	/**
	 * The first call creates the canvas and its commands. Every call starts the loop again, so a
	 * resumed MIDlet goes on with the same canvas.
	 */
	protected void startApp() {
		if (this.canvas == null) {
			this.canvas = new LineCutCanvas(this);
			this.exitCommand = new Command("Exit", Command.EXIT, 1);
			this.newGameCommand = new Command("New Game", Command.SCREEN, 1);
			this.pauseCommand = new Command("Pause", Command.SCREEN, 1);
			this.resumeCommand = new Command("Resume", Command.SCREEN, 1);
			this.canvas.addCommand(exitCommand);
			this.canvas.addCommand(newGameCommand);
			this.canvas.setCommandListener(this);
			Display.getDisplay(this).setCurrent(canvas);
		}
		this.loop = new Thread(this);
		this.loop.start();
	}

	protected void pauseApp() {
		this.loop = null;
	}

	protected void destroyApp(boolean unconditional) {
		this.loop = null;
	}

	/**
	 * Calls update() every 30 ms. The paints it requests show the loading text and the title
	 * screen too, so it runs before any game starts.
	 */
	public void run() {
		while (this.loop == Thread.currentThread()) {
			canvas.update();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
		}
		if (c == newGameCommand) {
			canvas.beginGame();
		}
		// Pausing shows the title screen, which halts the game and its keys.
		if (c == pauseCommand) {
			canvas.showTitle = true;
			canvas.removeCommand(pauseCommand);
			canvas.addCommand(resumeCommand);
		}
		if (c == resumeCommand) {
			canvas.showTitle = false;
			canvas.removeCommand(resumeCommand);
			canvas.addCommand(pauseCommand);
		}
	}

	// Called by the canvas when a game starts.
	void setMyPauseCommand() {
		canvas.removeCommand(newGameCommand);
		canvas.addCommand(pauseCommand);
	}

	// Called by the canvas at game over.
	void setMyNewGameCommand() {
		canvas.removeCommand(pauseCommand);
		canvas.addCommand(newGameCommand);
	}
}
