package cutOff;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the emulator runs it, without a window. Its screen is 176 x 176: the field is
 * (0,0)-(width - 1,floor), with floor the canvas's floorY, which follows the font height (157 or
 * 158), and a new game puts the cursor at (mid,floor). The cursor moves 3 pixels a step. The jobs
 * run in name order, Exit last of them; the rules after it only use the canvas and the midlet's
 * commands.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final int BACKGROUND = 0xff8040c0;

	static GameMidlet midlet;
	static LineCutCanvas canvas;
	// the field's size as the canvas set it
	static int width, mid, floor;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "cutOff.GameMidlet"});
		for (int i = 0; i < 200 && !(canvas != null && flag("imagesLoaded")); i++) {
			Thread.sleep(50);
			midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
			Displayable current = Display.getDisplay(midlet).getCurrent();
			if (current instanceof LineCutCanvas) canvas = (LineCutCanvas) current;
		}
		width = num("clipWidth");
		mid = width / 2;
		floor = num("floorY");
	}

	// The tests drive the game step by step, so the midlet's loop is stopped.
	@Before
	public void stopLoop() throws Exception {
		midlet.pauseApp();
		Thread.sleep(100);
	}

	static Field field(String name) throws Exception {
		Field f = LineCutCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static int num(String name) throws Exception {
		return field(name).getInt(canvas);
	}

	static boolean flag(String name) throws Exception {
		return field(name).getBoolean(canvas);
	}

	static int[] ints(String name) throws Exception {
		return (int[]) field(name).get(canvas);
	}

	static void set(String name, int value) throws Exception {
		field(name).setInt(canvas, value);
	}

	// The commands that the soft keys show.
	static Vector commands() throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(canvas);
	}

	static String labels() throws Exception {
		String s = "";
		for (Object c : commands()) s += ((Command) c).getLabel() + ";";
		return s;
	}

	// Presses the soft key that shows this label.
	static void press(String label) throws Exception {
		for (Object c : commands()) {
			if (((Command) c).getLabel().equals(label)) {
				midlet.commandAction((Command) c, canvas);
				return;
			}
		}
		fail(label + " is not offered: " + labels());
	}

	// A new game with repeatable ball drift, however the last test ended.
	static void newGame() throws Exception {
		midlet.setMyNewGameCommand();
		field("random").set(canvas, new Random(7));
		press("New Game");
	}

	static void updates(int n) {
		for (int i = 0; i < n; i++) canvas.update();
	}

	static void hold(int key, int n) {
		canvas.keyPressed(key);
		updates(n);
		canvas.keyReleased(key);
	}

	// Puts a ball at x, y moving one pixel a step sideways and slowly upwards.
	static void ball(int i, int x, int y) throws Exception {
		ints("ballX")[i] = x;
		ints("ballY")[i] = y;
		ints("ballMode")[i] = 0;
		ints("ballDirY")[i] = 1;
		ints("ballStepsY")[i] = 5;
		ints("ballHitTimer")[i] = 20;
	}

	// Two balls that stay in the top band for the length of a test.
	static void parkBalls() throws Exception {
		set("ballCount", 2);
		ball(0, 20, 10);
		ball(1, 60, 20);
	}

	static Image screen() {
		Image image = Image.createImage(176, 176);
		canvas.paint(image.getGraphics());
		return image;
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	// Whether the 20 rows from y hold a dark pixel of text.
	static boolean text(Image image, int y) {
		int[] rgb = new int[176 * 20];
		image.getRGB(rgb, 0, 176, 0, y, 176, 20);
		boolean found = false;
		for (int i = 0; i < rgb.length; i++) found |= (rgb[i] & 0xff) < 0x40;
		return found;
	}

	/**
	 * Cuts off the 45 x 30 corner (mid + 42,floor - 30)-(width - 1,floor): right along the border
	 * to x mid + 42, up 30, right to the wall. Just before the trail closes, ball 1 is put at x1,
	 * floor - 22 and, where x2 is not 0, ball 0 at x2, floor - 22.
	 */
	static void cutCorner(int x1, int x2) throws Exception {
		hold(RIGHT, 14);
		hold(UP, 10);
		canvas.keyPressed(RIGHT);
		updates(14);
		ball(1, x1, floor - 22);
		if (x2 > 0) ball(0, x2, floor - 22);
		updates(2);
		canvas.keyReleased(RIGHT);
	}

	@Test
	public void job1Start() throws Exception {
		// a canvas's first paint shows the loading text in the middle of a white screen
		Image loading = Image.createImage(176, 176);
		new LineCutCanvas(midlet).paint(loading.getGraphics());
		assertTrue(text(loading, 80));
		assertEquals("Exit;New Game;", labels());
		assertTrue(flag("imagesLoaded"));
		// the title: a white screen with black text at the top
		assertEquals(0xffffffff, pixel(mid, 100));
		assertTrue(text(screen(), 5));
	}

	@Test
	public void job2NewGame() throws Exception {
		newGame();
		assertEquals("Exit;Pause;", labels());
		assertEquals(1, num("level"));
		assertEquals(5, num("lives"));
		assertEquals(0, num("score"));
		assertEquals(2, num("ballCount"));
		assertEquals(mid, num("cursorX"));
		assertEquals(floor, num("cursorY"));
		int x = ints("ballX")[0], y = ints("ballY")[0];
		// the ball shows in one of its two frames
		int colour = pixel(x + 7, y + 7);
		assertTrue(colour == 0xffffdc00 || colour == 0xff00e040);
		updates(5);
		assertTrue(x != ints("ballX")[0] || y != ints("ballY")[0]);
	}

	@Test
	public void job3SteerAndDraw() throws Exception {
		newGame();
		parkBalls();
		// along the border the cursor leaves no trail and takes the restart point along
		hold(LEFT, 2);
		assertEquals(mid - 6, num("cursorX"));
		assertEquals(mid - 6, num("lastX"));
		hold(UP, 5);
		assertEquals(floor - 15, num("cursorY"));
		canvas.keyPressed(RIGHT);
		updates(3);
		assertEquals(mid + 3, num("cursorX"));
		assertEquals(2, num("lineCount"));
		assertEquals(floor - 15, ints("lineYs")[1]);
		assertEquals(0xffff6432, pixel(mid - 6, floor - 7));
		canvas.keyReleased(RIGHT);
		updates(2);
		assertEquals(mid + 3, num("cursorX"));
		// off the border the way back is refused
		canvas.keyPressed(LEFT);
		updates(2);
		assertEquals(mid + 3, num("cursorX"));
		assertEquals(2, num("lineCount"));
	}

	@Test
	public void job4Capture() throws Exception {
		newGame();
		parkBalls();
		// a third ball, whose drift timer has run out long before ball 1 is caught
		set("ballCount", 3);
		ball(2, 100, 10);
		cutCorner(width - 26, 0);
		// the 45 x 30 piece is 48 or 49 thousandths of the field: (1 + 0) * 4 points
		assertEquals(6, num("polyCount"));
		assertTrue(num("regionCount") > 0);
		assertEquals(BACKGROUND, pixel(width - 26, floor - 17));
		assertEquals(0xff000000, pixel(mid + 12, floor - 17));
		assertEquals(2, num("ballCount"));
		// ball 2 moves down to 1 with its own drift timer
		assertTrue(ints("ballHitTimer")[1] < 0);
		assertEquals(6, num("lives"));
		assertEquals(104, num("score"));
		assertEquals(1, num("level"));
	}

	@Test
	public void job5LoseLifeAndGameOver() throws Exception {
		newGame();
		parkBalls();
		hold(UP, 10);
		// a ball whose right side reaches the trail at x mid on its next step
		ball(1, mid - 15, floor - 22);
		ints("ballDirX")[1] = 0;
		updates(1);
		assertEquals(4, num("lives"));
		assertEquals(mid, num("cursorX"));
		assertEquals(floor, num("cursorY"));
		assertEquals(0, num("lineCount"));
		set("lives", 1);
		hold(UP, 10);
		ball(1, mid - 15, floor - 22);
		ints("ballDirX")[1] = 0;
		updates(1);
		assertTrue(flag("gameOver"));
		assertEquals("Exit;New Game;", labels());
		int x = ints("ballX")[0];
		canvas.keyPressed(UP);
		assertFalse(flag("movingUp"));
		updates(3);
		assertEquals(x, ints("ballX")[0]);
		press("New Game");
		assertFalse(flag("gameOver"));
		assertEquals(5, num("lives"));
		assertEquals("Exit;Pause;", labels());
	}

	@Test
	public void job6NextLevel() throws Exception {
		newGame();
		parkBalls();
		// both balls are left in the cut-off piece: 4 + 2 * 100 points, then 100 for the level
		cutCorner(width - 41, width - 21);
		assertEquals(2, num("level"));
		assertEquals(3, num("ballCount"));
		assertEquals(4, num("polyCount"));
		assertEquals(0, num("regionCount"));
		assertEquals(304, num("score"));
		assertEquals(7, num("lives"));
	}

	@Test
	public void job7PauseAndResume() throws Exception {
		newGame();
		hold(UP, 2);
		press("Pause");
		assertEquals("Exit;Resume;", labels());
		int x = ints("ballX")[0];
		canvas.keyPressed(UP);
		assertFalse(flag("movingUp"));
		updates(3);
		assertEquals(x, ints("ballX")[0]);
		assertEquals(0xffffffff, pixel(mid, 100));
		press("Resume");
		assertEquals("Exit;Pause;", labels());
		assertEquals(floor - 6, num("cursorY"));
		updates(3);
		assertTrue(x != ints("ballX")[0]);
	}

	@Test
	public void job8Exit() throws Exception {
		press("Exit");
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void ruleClassifyPoint() throws Exception {
		Method m = LineCutCanvas.class.getDeclaredMethod("classifyPoint", int.class, int.class, int[].class, int[].class, int.class);
		m.setAccessible(true);
		int[] x = {0, 175, 175, 0}, y = {0, 0, 157, 157};
		assertEquals('i', m.invoke(null, 50, 50, x, y, 4));
		assertEquals('e', m.invoke(null, 50, 0, x, y, 4));
		assertEquals('e', m.invoke(null, 0, 50, x, y, 4));
		assertEquals('v', m.invoke(null, 175, 157, x, y, 4));
		assertEquals('o', m.invoke(null, 200, 50, x, y, 4));
	}

	@Test
	public void ruleCaptureKeepsTheLargerPiece() throws Exception {
		newGame();
		parkBalls();
		ball(0, 20, 100);
		ball(1, 60, 110);
		// From (0,30) on the left wall the trail cuts off the 30 x 30 corner, 32 thousandths: 3
		// points. Here the piece walked first is the smaller one.
		set("cursorX", 0);
		set("cursorY", 30);
		set("lastX", 0);
		set("lastY", 30);
		hold(RIGHT, 10);
		hold(UP, 11);
		assertEquals(6, num("polyCount"));
		assertEquals(BACKGROUND, pixel(15, 15));
		assertEquals(0xff000000, pixel(100, 100));
		assertEquals(3, num("score"));
		assertEquals(2, num("ballCount"));
		assertEquals(5, num("lives"));
	}

	@Test
	public void ruleLevelEndsPastEightyPercent() throws Exception {
		newGame();
		set("ballCount", 1);
		ball(0, 20, floor - 22);
		// The field is already cut down to the band (0,floor - 30)-(width - 1,floor). Cutting it
		// at x mid keeps 88 x 30, 90 % away: 9 points for the 87 x 30 piece (94 thousandths of
		// the field) and 100 for the level.
		int[] y = ints("polyY");
		y[0] = floor - 30;
		y[1] = floor - 30;
		hold(UP, 10);
		assertEquals(2, num("level"));
		assertEquals(109, num("score"));
		assertEquals(3, num("ballCount"));
		assertEquals(0, y[0]);
	}

	@Test
	public void ruleCursorCrossingItsTrail() throws Exception {
		newGame();
		parkBalls();
		// from the border point (mid + 6,floor) up, right, down and left across the first segment
		hold(RIGHT, 2);
		hold(UP, 10);
		hold(RIGHT, 4);
		hold(DOWN, 4);
		hold(LEFT, 5);
		assertEquals(4, num("lives"));
		assertEquals(mid + 6, num("cursorX"));
		assertEquals(floor, num("cursorY"));
		assertEquals(0, num("lineCount"));
	}
}
