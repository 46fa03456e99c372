/*
 * Runs a line-cutting area-capture game on a MIDP Canvas: the player steers a cursor along and
 * across the play polygon in polyX/polyY, laying a trail in lineXs/lineYs, and when the trail
 * reaches the boundary again updateGame splits the polygon, keeps the larger piece as the new play
 * area, scores the smaller one and records fill rectangles that paint copies from the background
 * image. Balls bounce inside the polygon; one touching an open trail costs a life through
 * loseLife, and one left outside the polygon is removed for a bonus. paint allocates every array
 * and fixes all sizes on its first call and loads the ball images on its second, so beginGame
 * needs at least one paint before it runs. update repaints and then advances the game three steps
 * while playing, and keyPressed and keyReleased only set the direction and movement flags that
 * updateGame consumes.
 */
package cutOff;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LineCutCanvas extends Canvas {
	
	/**
	 * Clip origin of the first painted Graphics, read once in paint; the two values are also OR-ed
	 * into the anchor argument of the title text and of the offscreen copy.
	 */
	private static int clipX;
	private static int clipY;

	/**
	 * Screen size taken from the first paint's clip; the cursor and ball sizes, floorY, the status
	 * layout and the starting polygon are all derived from it, so later size changes are not
	 * picked up.
	 */
	private static int clipWidth;
	private static int clipHeight;
	
	/**
	 * Seeded from the clock in paint and read only through randomInt.
	 */
	private Random random;

	// for double buffering
	private Image offscreen;

	Display display;
	/**
	 * When true, paint shows only the title text, update skips game steps and keyPressed ignores
	 * keys.
	 */
	public boolean showTitle;
	/**
	 * imagesLoaded is set after the second paint has tried to load the ball frames, whether or not
	 * loading succeeded.
	 */
	private boolean playing, gameOver, imagesLoaded;
	/**
	 * useOffscreen routes paint through the offscreen image. onBoundary is true while the cursor
	 * sits on the polygon boundary with no open trail. Each fromDirectionN flag marks a key press
	 * that repeated the current direction, so keyPressed adds no trail corner for it; all four are
	 * cleared at the end of every keyPressed.
	 */
	private boolean movingUp, movingDown, movingLeft, movingRight, useOffscreen, onBoundary, fromDirection0, fromDirection1, fromDirection2, fromDirection3;
	/**
	 * lineXs/lineYs hold the trail: index 0 is the boundary point where it started and, while
	 * moving, index lineCount holds the live cursor end. polyX/polyY hold the play polygon's
	 * polyCount vertices in order. area is the full starting polygon's area, the base for scoring
	 * and for the level-up share. direction is 0 up, 1 down, 2 left, 3 right, as keyPressed sets
	 * it.
	 */
	private int cursorX, cursorY, lastX, lastY, lineCount, lineXs[], lineYs[], polyX[], polyY[], polyCount, area, direction, markerSize;
	/**
	 * Scratch results of classifyPoint for the four inset corners of the ball being checked.
	 */
	private char cornerTopLeft, cornerTopRight, cornerBottomLeft, cornerBottomRight;
	/**
	 * Parallel per-ball arrays, valid for indexes below ballCount. A direction of 0 means
	 * increasing x or y and 1 decreasing. ballMode picks which axis moves every step; the other
	 * axis moves once per ballSteps + 1 steps, counted in ballCounter. ballTimer counts down to
	 * the next random nudge and ballHitTimer holds nudges off after a bounce.
	 */
	private int[] ballX, ballY, ballDirX, ballDirY, ballStepsX, ballStepsY, ballMode, ballCounter, ballTimer, ballHitTimer;
	/**
	 * newPoly and otherPoly are the two pieces built during a split; after the area comparison
	 * otherPoly holds the captured piece. level sets the ball count in resetLevel.
	 */
	private int level, newPolyCount, newPolyX[], newPolyY[], otherPolyCount, otherPolyX[], otherPolyY[], lives, score;
	/**
	 * Ball size, equal in both axes and shared by all balls.
	 */
	private static int ballWidth, ballHeight;
	/**
	 * Fill rectangles in screen coordinates, regionCount of them; paint copies the background
	 * image at the same coordinates into each.
	 */
	private int regionX[], regionY[], regionWidth[], regionHeight[], regionCount;
	private Font font;
	/**
	 * Ready-made strings for each digit so the status row draws numbers digit by digit.
	 */
	private String[] digitStrings; 
	/**
	 * The background comes from the constructor; ballFrame0 and ballFrame1 are scaled to the ball
	 * size in paint and alternate as the ball animation.
	 */
	private Image backgroundImage, ballFrame0, ballFrame1;
	private boolean[] enabled; 
	/**
	 * Chooses which ball frame paint draws; flipped every fifth game-screen paint.
	 */
	private boolean showBallFrame0;
	/**
	 * Y of the playfield's bottom line; the status row is drawn just below it.
	 */
	private static int floorY;

	/**
	 * Takes the midlet's Display and loads the background; a missing image leaves backgroundImage
	 * null because the IOException is dropped.
	 */
	public LineCutCanvas(GameMidlet midlet) {
	display = Display.getDisplay(midlet);
	gameMidlet = midlet;
	// Forces the first paint into the setup branch.
	initialized = false;
	playing = false;
	useOffscreen = true;
	try{
		backgroundImage = Image.createImage("/cutOff/im.png");
	}catch(IOException e){	
	}
	
	}

	/**
	 * scoreX is where the 'Score' label starts; animationFrame counts game-screen paints for the
	 * ball animation.
	 */
	private int scoreX, animationFrame;
	private boolean initialized;
	
    /**
     * Works in phases keyed by the flags: the first call allocates state, measures the screen and
     * shows a loading message, the second also loads and scales the ball images, and every call
     * after the first draws the screen chosen by playing, gameOver and showTitle.
     */
    public final void paint(Graphics realg) {
		
		// In the drawing phase g ends up holding the screen's Graphics while realg is pointed at
		// the offscreen image.
		Graphics g = null;
		if (!initialized) {
			// Draws offscreen only when the platform does not already double-buffer this canvas.
			if (!this.isDoubleBuffered()){
				useOffscreen = true;
			}else{
				useOffscreen = false;	
			}
			
		    realg.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		    this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			
			// initialize data structures

		    playing = false;
			showTitle = false;
		    gameOver = false;
		
			
			area = 0;
			
			// Fixed capacities: 150 trail vertices, 250 vertices per polygon, 300 fill rectangles
			// and 30 balls.
			lineXs = new int[150];
			lineYs = new int[150];
			
			polyX = new int[250];
			polyY = new int[250];
			
			newPolyX = new int[250];
			otherPolyX = new int[250];
			newPolyY = new int[250];
			otherPolyY = new int[250];

			regionX = new int[300];
			regionY = new int[300];
			regionWidth = new int[300];
			regionHeight = new int[300];

			this.animationFrame = 0;
			
			ballX = new int[30];
			ballY = new int[30];
			ballDirX = new int[30];
			ballDirY = new int[30];
			ballStepsX = new int[30];
			ballStepsY = new int[30];
			ballMode = new int[30];
			ballCounter = new int[30];
			ballTimer = new int[30];
			ballHitTimer = new int[30];
			
			digitStrings = new String[10];
			
			digitStrings[0] = "0";  
			digitStrings[1] = "1";  
			digitStrings[2] = "2";  
			digitStrings[3] = "3";  
			digitStrings[4] = "4";  
			digitStrings[5] = "5";
			digitStrings[6] = "6";
			digitStrings[7] = "7";
			digitStrings[8] = "8";
			digitStrings[9] = "9";

			enabled = new boolean[100];
			
			for (int i = 0; i < 100; i++) {
			    enabled[i] = true;
			}
		
		    // The clip of this first Graphics is taken as the whole screen and kept for all later
		    // layout.
		    clipX = realg.getClipX(); clipY = realg.getClipY();
		    clipWidth = realg.getClipWidth(); clipHeight = realg.getClipHeight();
		    
		    showBallFrame0 = false;
		
		    // Divide the smaller screen side by 40 to get the cursor size
		
		    int minSide;
		    // minSide is the shorter screen side, so the cursor and balls scale with it.
		    if (clipWidth <= clipHeight) {
		    	minSide = clipWidth;
		    } else {
		    	minSide = clipHeight;
		    }
			
			int markerDivisor = 40;
		
		    // For a 176 pixel side this gives 1 + 176 / 40 = 1 + 4 = 5 pixels.
		    markerSize = 1 + (minSide / markerDivisor);
			// Right-aligns the label and a five-character number field with a 5 pixel margin. With
			// 6 pixel characters on a 176 pixel screen, scoreX = 176 - 66 - 5 = 105 and digitsX =
			// 176 - 30 - 5 = 141; digits are drawn from column 1, at 147.
			this.scoreX = clipWidth - this.font.stringWidth("Score 55555") - 5;
			this.digitsX = clipWidth - this.font.stringWidth("55555") - 5;
		
			// Divide the smaller screen side by 28 for the ball size;
			// the bit shift multiplies the value by 2
		
			ballWidth = ((1 + (minSide / 28)) << 1);
			// Same value as ballWidth; for a 176 pixel side 176 / 28 = 6, plus 1 is 7, doubled to
			// 14, so the ball size is always even.
			ballHeight = ((1 + (minSide / 28)) << 1);
		
			// g is set here, but this phase draws straight to realg.
			if (useOffscreen){
				this.offscreen = Image.createImage(clipWidth, clipHeight);
				g = offscreen.getGraphics();
				}

			// Leaves a strip of one font height plus 6 pixels for the status row; with a 208 pixel
			// clip and a 12 pixel font, floorY is 190.
			floorY = clipHeight - this.font.getHeight() - 6;
			random = new Random(System.currentTimeMillis());
			playing = false;
			gameOver = false;
			
			imagesLoaded = false; 
			
			// Shows a loading message and returns, so this frame appears before the image loading
			// done in the next paint.
			realg.setColor(0xffffff);
			realg.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		    this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

			realg.fillRect(0, 0, clipWidth, clipHeight);	
            realg.setColor(0x000000);
			realg.drawString("Images Loading", clipWidth/2 - this.font.stringWidth("Images Loading")/2, clipHeight/2, clipX|clipY);

			initialized = true;
			return;
		}
		
		// Runs once, on the second paint. A failure is only printed; imagesLoaded is still set, so
		// loading is not retried.
		if (!imagesLoaded) { 
		    try {
		        ballFrame0 = Image.createImage("/images/ball0.png");
		        // Scaled to the ball box so the drawn image matches the box used for collisions in
		        // updateGame.
		        ballFrame0 = scaleImage(ballFrame0, ballWidth, ballHeight);
		        
		        ballFrame1 = Image.createImage("/images/ball1.png");
		        ballFrame1 = scaleImage(ballFrame1, ballWidth, ballHeight);
		        
		    } catch (Exception ex) {
		        System.out.println("Error loading images: " + ex);
		    }

			imagesLoaded = true;
		}
		
		// From here on realg draws into the offscreen image and g keeps the screen's Graphics for
		// the final copy.
		if (useOffscreen){
			g = realg;
			realg = offscreen.getGraphics();
			}
			
		realg.setFont(font);
		
		int remaining;
		
		// Pre-game screen, shown after setup until beginGame sets playing.
		if ((!playing && !gameOver) && !showTitle && imagesLoaded) {
		    realg.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		    this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		    realg.setColor(0xffffff);
		    realg.fillRect(0, 0, clipWidth, clipHeight);
		    realg.setColor(0);
			realg.drawString("Votfied v1.0", clipWidth/2 - this.font.stringWidth("Votfied v1.0")/2, this.font.getHeight(), clipX|clipY);
		}
		
		if (this.showTitle) {
		    realg.setColor(0xffffff);
		    realg.fillRect(0, 0, clipWidth, clipHeight);
		    realg.setColor(0);
		    realg.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		    this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			realg.drawString("Votfied v1.0", clipWidth/2 - this.font.stringWidth("Votfied v1.0")/2, this.font.getHeight(), clipX|clipY);
		}
	
		// The game screen is also drawn after game over, showing the last state because update no
		// longer steps the game.
		if ((playing || gameOver) && !showTitle) {
		    realg.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		    this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		    
		    
			realg.setColor(0x0);
			realg.fillRect(0, 0, clipWidth, clipHeight);
			
		    realg.setColor(0xff6432);
		
		    // Draws lineCount segments through lineCount + 1 vertices; the last vertex is the live
		    // cursor end written by updateGame.
		    for (int i = 0; i < lineCount; i++) {
			realg.drawLine(lineXs[i], lineYs[i], lineXs[i+1], lineYs[i+1]);
		    }
		
		    realg.setColor(0x3264ff);
	
			// The outer frame is always the full starting rectangle; captured ground shows through
			// the fill rectangles, not through a redrawn polygon.
			realg.drawLine(0, 0, clipWidth-1, 0);
			realg.drawLine(0, 0, 0, floorY);
			realg.drawLine(clipWidth - 1, 0, clipWidth - 1, floorY);
	        realg.drawLine(0,floorY,clipWidth - 1,floorY);
			
		    realg.setColor(0x3264ff);
		    
		    // Each rectangle copies the same area of the background image untransformed (0 is
		    // Sprite.TRANS_NONE), so captured ground reveals the picture.
		    for (int i = 0; i < regionCount; i++) {
				realg.drawRegion(backgroundImage, regionX[i], regionY[i], regionWidth[i], regionHeight[i], 0x0, regionX[i], regionY[i], Graphics.TOP | Graphics.LEFT); 
			}
  
		    realg.setColor(0xff0046);
		    
		    for (int i = 0; i < ballCount; i++)
		    {
		    	// Anchor 0 is treated as TOP|LEFT, matching the top-left ballX/ballY used for
		    	// collisions.
		    	if (showBallFrame0)
		    		realg.drawImage(ballFrame0, ballX[i], ballY[i], 0x0);
		    	else
		    		realg.drawImage(ballFrame1, ballX[i], ballY[i], 0x0);
		    }
		    
		    // Counts paints, not game steps; update requests one repaint per three game steps.
		    animationFrame++;
		    if (animationFrame == 5)
		    {
		    	animationFrame = 0;
		    	showBallFrame0 = !showBallFrame0;
		    }

			// The caps keep the score within six digits and lives within two, which the digit
			// drawing below relies on.
			if (this.score > 999999) this.score = 999999;
			if (this.lives > 99) this.lives = 99;

			realg.setColor(0xffffff);
			realg.drawString("Life ", 0, floorY+3, 0);
			
			// Lives above 9 are split into tens and units; for 23 it draws 2, then 23 - 20 = 3 one
			// character further right, at the width of 'Life 5'.
			if (this.lives < 10) {
				realg.drawString(this.digitStrings[this.lives], this.font.stringWidth("Life "), floorY+3, 0);
			}else{
				realg.drawString(this.digitStrings[this.lives/10], this.font.stringWidth("Life "), floorY+3, 0);
				realg.drawString(this.digitStrings[this.lives - (this.lives / 10) * 10], this.font.stringWidth("Life 5"), floorY + 3, 0);
				}

			// remaining is whittled down digit by digit from the score.
			remaining = score;

			int power = 10;
			int i;
			
			this.digitCount = 0;
			// Finds digitCount as the first i with score < 10^i, leaving the loop by setting i
			// past its bound. For 345, 345 - 10 and 345 - 100 are not negative but 345 - 1000 is,
			// so digitCount = 3; a score of 0 gives 1.
			for (i = 1; i < 8; i++)
			{
				if (remaining-power < 0)
				{
					digitCount = i;
					i = 9;
				}
				power*= 10;				
			}
			
			// All but the last digit are printed here, each in column i, with placeValue =
			// 10^(digitCount - i). For 345, 3 goes in column 1 and 4 in column 2.
			for (i = 1; i < this.digitCount; i++)
			{
				int placeValue = 1;
				for (int j = 0; j < digitCount-i; j++)
				{
					placeValue *= 10;
				}

				// With placeValue 100 and 345 remaining, digitValue is 3 and remaining becomes 45.
				int digitValue = (remaining) / (placeValue);

				realg.drawString(this.digitStrings[digitValue], this.digitsX+i*this.font.stringWidth("5"), floorY+3, 0);
				remaining -= digitValue * (placeValue);
				
				if (remaining >= placeValue) {
					while (remaining >= placeValue) remaining = remaining-placeValue;
					}
			}

			realg.drawString("Score", this.scoreX, floorY+3, 0);
			
			if (remaining >= 10) {
				while (remaining >= 10) remaining = remaining-10;
			}

			// After the loop i equals digitCount, so the units digit lands in the column after the
			// others; for 345 it draws 5 in column 3.
			realg.drawString(this.digitStrings[remaining], this.digitsX+i*this.font.stringWidth("5"), floorY+3, 0);

		    // The cursor is a small triangle with its tip at the cursor, pointing in the current
		    // direction and markerSize pixels deep.
		    realg.setColor(0xff6464);
		    
		    // Up: base below the tip.
		    if (direction == 0) {
		    	realg.drawLine(cursorX, cursorY, cursorX + markerSize, cursorY + markerSize);
		    	realg.drawLine(cursorX + markerSize, cursorY + markerSize, cursorX - markerSize, cursorY + markerSize);
		    	realg.drawLine(cursorX - markerSize, cursorY + markerSize, cursorX, cursorY);
		    }
		
		    // Down: base above the tip.
		    if (direction == 1) {
		    	realg.drawLine(cursorX, cursorY, cursorX + markerSize, cursorY - markerSize);
		    	realg.drawLine(cursorX + markerSize, cursorY - markerSize, cursorX - markerSize, cursorY - markerSize);
		    	realg.drawLine(cursorX - markerSize, cursorY - markerSize, cursorX, cursorY);
		    }
		
		    // Right (3): base to the left of the tip.
		    if (direction == 3) {
		    	realg.drawLine(cursorX, cursorY, cursorX - markerSize, cursorY - markerSize);
		    	realg.drawLine(cursorX - markerSize, cursorY - markerSize, cursorX - markerSize, cursorY + markerSize);
		    	realg.drawLine(cursorX - markerSize, cursorY + markerSize, cursorX, cursorY);
		    }
		
		    // Left (2): base to the right of the tip.
		    if (direction == 2) {
		    	realg.drawLine(cursorX, cursorY, cursorX + markerSize, cursorY - markerSize);
		    	realg.drawLine(cursorX + markerSize, cursorY - markerSize, cursorX + markerSize, cursorY + markerSize);
		    	realg.drawLine(cursorX + markerSize, cursorY + markerSize, cursorX, cursorY);
		    }	
		}
		// Copies the finished offscreen frame to the screen in one draw.
		if (useOffscreen)
		{
			g.drawImage(offscreen, 0, 0, (clipX | clipY));
		}
    } 
    
    /**
     * Acts as the game tick. repaint only queues a paint, and the three updateGame calls move the
     * cursor and each ball by about three pixels per tick.
     */
    final void update() {
    	this.repaint();
    	
    	if (playing && !showTitle && !gameOver) 
    	{
	    	updateGame();
	    	updateGame();
	    	updateGame();
    	}
    } 
    
    /**
     * One game step, in this order: bounce balls off polygon edges with occasional random nudges,
     * remove balls no longer inside, move balls, move the cursor and extend the trail, split the
     * polygon when an open trail reaches the boundary, then test the trail for hits and check for
     * level completion.
     */
    private final void updateGame() { 
		// onEdge flags the cursor on an edge; mx/my and x1..x6, y1, y2, y5 are reused as edge
		// indexes, flags, placeholders and distance sums in different sections below.
		int onEdge = 0;
		int mx = 0;
		int my = 0;
		
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;
		int next = 0;
		int ball = 0;
		int x5 = 0;
		int y5 = 0;
		int x6 = 0;
		int newPolyArea = 0;
		int otherPolyArea = 0;

		// For each polygon edge its bounding box is compared with the ball box; a horizontal edge
		// flips the vertical direction and a vertical edge the horizontal one.
		for (ball = this.ballCount-1; ball >= 0; ball--) {
			for (int edge = 0; edge < this.polyCount; edge++) {
	
				if ((edge+1) >= this.polyCount) {
					next = 0;
				}else{
					next = edge + 1;
				}

				if (this.polyX[edge] <= this.polyX[next]) {
					x1 = this.polyX[edge];
					x2 = this.polyX[next];
				}else{
					x1 = this.polyX[next];
					x2 = this.polyX[edge];
				}

				if (this.polyY[edge] <= this.polyY[next]) {
					y1 = this.polyY[edge];
					y2 = this.polyY[next];
				}else{
					y1 = this.polyY[next];
					y2 = this.polyY[edge];
				}
								
				// Shrinking the edge by one pixel at each end keeps a ball touching only a corner
				// from bouncing off both edges there.
				if (x1 == x2) {
					y1++;
					y2--;
				}
				
				if (y1 == y2) {
					x1++;
					x2--;
				}
						
				if (((this.ballX[ball] + ballWidth >= x1) && (this.ballX[ball] <= x2)) && ((this.ballY[ball] + ballHeight >= y1) && (this.ballY[ball] <= y2))) {
					ballHitTimer[ball] = 20; // no random drift for 20 move cycles after bouncing off a wall
					
					// The ball is also pushed 2 pixels in its new direction so it leaves the edge
					// before the next test; a ball moving down (dirY 0) onto the floor gets dirY 1
					// and y - 2.
					if (y1 == y2) {
						if (ballDirY[ball] == 0) {
							ballDirY[ball] = 1;
							ballY[ball]-=2;
						}else{
							ballDirY[ball] = 0;
							ballY[ball]+=2;
						}
					}
							
					if (x1 == x2) {
						if (ballDirX[ball] == 0) {
							ballDirX[ball] = 1;
							ballX[ball]-=2;
						}else{
							ballDirX[ball] = 0;
							ballX[ball]+=2;
						}
					}
				}
			}
				
			// Random nudges happen only once ballHitTimer has run down after a bounce.
			if (this.ballHitTimer[ball] <= 0) {
				this.ballTimer[ball] -= 1;
						
				if (this.ballTimer[ball] <= 0) {
						
					// The next nudge comes 0 to 11 steps later, and the nudge moves one axis by
					// -1, 0 or +1.
					this.ballTimer[ball] = this.randomInt(12);
					
					if (this.randomInt(2) == 0) {
						this.ballX[ball] += this.randomInt(3)-1;
					}else{
						this.ballY[ball] += this.randomInt(3)-1;
					}
					
					// The nudge may have put the ball on an edge, so the bounce test runs again,
					// this time with a shorter 8 step hold.
					for (int edge = 0; edge < this.polyCount; edge++) {
			
						if ((edge + 1) >= this.polyCount) {
							next = 0;
						}else{
							next = edge + 1;
						}
	
						if (this.polyX[edge] <= this.polyX[next]) {
							x1 = this.polyX[edge];
							x2 = this.polyX[next];
						}else{
							x1 = this.polyX[next];
							x2 = this.polyX[edge];
						}
	
						if (this.polyY[edge] <= this.polyY[next]) {
							y1 = this.polyY[edge];
							y2 = this.polyY[next];
						}else{
							y1 = this.polyY[next];
							y2 = this.polyY[edge];
						}
									
						if (x1 == x2) {
							y1++;
							y2--;
						}
									
						if (y1 == y2) {
							x1++;
							x2--;
						}
			
						if (((this.ballX[ball] + ballWidth >= x1) && (this.ballX[ball] <= x2)) && ((this.ballY[ball] + ballHeight >= y1) && (this.ballY[ball] <= y2))) {
							this.ballHitTimer[ball] = 8;
			
							if (y1 == y2) {
								if (this.ballDirY[ball] == 0) {
									this.ballDirY[ball] = 1;
									this.ballY[ball] -= 2;
								}else{
									this.ballDirY[ball] = 0;
									this.ballY[ball] += 2;
								}
							}
										
							if (x1 == x2) {
								if (this.ballDirX[ball] == 0) {
									this.ballDirX[ball] = 1;
									this.ballX[ball] -= 2;
								}else{
									this.ballDirX[ball] = 0;
									this.ballX[ball] += 2;
								}
							}
						}
					}
				}
			}
		
			// The hold keeps counting down every step; resetting it below -500 keeps it bounded.
			this.ballHitTimer[ball] -= 1;
				
			if (this.ballHitTimer[ball] < -500) this.ballHitTimer[ball] = 0;
		}
	
	
		for (ball = 0; ball < this.ballCount; ball++) {
			// a ball whose corners are no longer inside the play area is captured
			this.cornerTopLeft = classifyPoint(this.ballX[ball] +   2,  this.ballY[ball] +   2, polyX, polyY, polyCount);
			this.cornerTopRight = classifyPoint(this.ballX[ball] + ballWidth - 2,  this.ballY[ball] +   2, polyX, polyY, polyCount);
			this.cornerBottomLeft = classifyPoint(this.ballX[ball] +   2,  this.ballY[ball] + ballHeight - 2, polyX, polyY, polyCount);
			this.cornerBottomRight = classifyPoint(this.ballX[ball] + ballWidth - 2,  this.ballY[ball] + ballHeight - 2, polyX, polyY, polyCount);
			// A corner classified 'e' (on an edge) or 'o' (outside) removes the ball: later balls
			// shift down one slot in every per-ball array, and the capture earns a life and 100
			// points.
			if (((this.cornerTopLeft != 'i') && (this.cornerTopLeft != 'v')) || ((this.cornerTopRight != 'i') && (this.cornerTopRight != 'v')) || ((this.cornerBottomLeft != 'i') && (this.cornerBottomLeft != 'v')) || ((this.cornerBottomRight != 'i') && (this.cornerBottomRight != 'v'))) {
				for (int j = ball; j < this.ballCount-1; j++) {
					this.ballX[j] = this.ballX[j+1];
					this.ballY[j] = this.ballY[j+1];
					this.ballDirX[j] = this.ballDirX[j+1];
					this.ballDirY[j] = this.ballDirY[j+1];
					this.ballStepsX[j] = this.ballStepsX[j+1];
					this.ballStepsY[j] = this.ballStepsY[j+1];
					this.ballMode[j] = this.ballMode[j+1];
					this.ballCounter[j] = this.ballCounter[j+1];
					this.ballTimer[j] = this.ballTimer[j+1];
					this.ballHitTimer[j] = this.ballHitTimer[j+1];
				}
			
				this.ballCount--;
				this.lives++;
				this.score += 100;
			}
		}
			
		// Mode 0 moves x every step and y once every ballStepsY + 1 steps; with ballStepsY 2 the
		// counter passes 2 on every third step, so y changes one pixel per three across. Mode 1
		// swaps the axes.
		for (ball = this.ballCount-1; ball >= 0; ball--) {
			if (this.ballMode[ball] == 0) {
				if (this.ballDirX[ball] == 0) {
					this.ballX[ball]++;
				}else{
					this.ballX[ball]--;
				}
		
				this.ballCounter[ball]++;
			
				if (this.ballCounter[ball] > this.ballStepsY[ball]) {
					this.ballCounter[ball] = 0;
					
					if (this.ballDirY[ball] == 0) {
						this.ballY[ball]++;
					}else{
						this.ballY[ball]--;
					}
				}
			}else{
				this.ballCounter[ball]++;
			
				if (this.ballCounter[ball] > this.ballStepsX[ball]) {
					this.ballCounter[ball] = 0;
				
					if (this.ballDirX[ball] == 0) {
						this.ballX[ball]++;
					}else{
						this.ballX[ball]--;
					}
				}
			
				if (this.ballDirY[ball] == 0) {
					this.ballY[ball]++;
				}else{
					this.ballY[ball]--;
				}
			}
		}
	
		// Leaves at most one movement flag set, with priority up, down, left, right in that order.
		if (this.movingUp) {
			this.movingDown = false;
			this.movingRight = false;
			this.movingLeft = false;
		}

		if (this.movingDown) {
			this.movingUp = false;
			this.movingRight = false;
			this.movingLeft = false;
		}

		if (this.movingLeft) {
			this.movingDown = false;
			this.movingRight = false;
			this.movingUp = false;
		}

		if (this.movingRight) {
			this.movingDown = false;
			this.movingUp = false;
			this.movingLeft = false;
		}
		
		// A step is allowed when the target pixel is strictly inside the polygon or lies on some
		// edge, so the cursor can run along the boundary but never leave the area.
		if (this.movingUp) {
					
			// x1 serves as a flag here: 1 when the target pixel lies on some edge.
			x1 = 0;
			
			for (my = 0; my < this.polyCount; my++) {
				if ((my + 1) >= this.polyCount) {
					mx = 0;
				}else{
					mx = my + 1;
				}
						
				if (isPointInSegmentBox(this.cursorX, (this.cursorY - 1), this.polyX[my], this.polyY[my], this.polyX[mx], this.polyY[mx])) { 
					x1 = 1;
				}
			}
				
			if ((classifyPoint(this.cursorX, this.cursorY - 1, this.polyX, this.polyY, this.polyCount) == 'i') || (x1 == 1))
			{
				this.cursorY--;
		
				// Index 0 is kept at the trail's start point and index lineCount follows the
				// cursor, so the trail's last segment grows as the cursor moves.
				this.lineXs[0] = this.lastX;
				this.lineYs[0] = this.lastY;
		
				if (this.lineCount <= 0) this.lineCount++;
		
				this.lineXs[this.lineCount] = this.cursorX;
				this.lineYs[this.lineCount] = this.cursorY;
				
				// On the first segment of a vertical move the start x is aligned with the cursor,
				// keeping that segment vertical.
				if ((this.lineCount == 1) && (this.lineXs[this.lineCount] != this.lineXs[0])) this.lineXs[0] = this.lineXs[this.lineCount];
		
				// A step from the boundary into the interior clears onBoundary here, which opens
				// the trail.
				if (this.onBoundary) {
					this.onBoundary = false;
					
					for (mx = 0; mx < this.polyCount; mx++) {
						if ((mx + 1) >= this.polyCount) {
							my = 0;
						}else{
							my = mx + 1;
						}
								
						if (isPointInSegmentBox(this.cursorX, this.cursorY, this.polyX[mx], this.polyY[mx], this.polyX[my], this.polyY[my])) onBoundary = true;
					}
				}
			}
		}

	
		if (this.movingDown) {
			x1 = 0;
			
			for (my = 0; my < this.polyCount; my++) {
				if ((my + 1) >= this.polyCount) {
					mx = 0;
				}else{
					mx = my + 1;
				}
						
				if (isPointInSegmentBox(this.cursorX, (this.cursorY + 1), this.polyX[my], this.polyY[my], this.polyX[mx], this.polyY[mx])) { 
					x1 = 1;
				}
			}
				
			if ((classifyPoint(this.cursorX, this.cursorY + 1, this.polyX, this.polyY, this.polyCount) == 'i') || (x1 == 1))
			{
				this.cursorY++;
				
				this.lineXs[0] = this.lastX;
				this.lineYs[0] = this.lastY;
				
				if (this.lineCount <= 0) this.lineCount++;
				
				this.lineXs[this.lineCount] = this.cursorX;
				this.lineYs[this.lineCount] = this.cursorY;
				
				if ((this.lineCount == 1) && (this.lineXs[this.lineCount] != this.lineXs[0])) this.lineXs[0] = this.lineXs[this.lineCount];
		
				if (this.onBoundary) {
					this.onBoundary = false;
		
					for (mx = 0; mx < this.polyCount; mx++) {
				
						if ((mx + 1) >= this.polyCount) {
							my = 0;
						}else{
							my = mx + 1;
						}
								
						if (isPointInSegmentBox(this.cursorX, this.cursorY, this.polyX[mx], this.polyY[mx], this.polyX[my], this.polyY[my])) this.onBoundary = true;
					}
				}
			}
		}

		if (this.movingLeft) {
					
			x1 = 0;
			
			for (my = 0; my < this.polyCount; my++) {
				if ((my + 1) >= this.polyCount) {
					mx = 0;
				}else{
					mx = my + 1;
				}
						
				if (isPointInSegmentBox((this.cursorX - 1), this.cursorY, this.polyX[my], this.polyY[my], this.polyX[mx], this.polyY[mx])) { 
					x1 = 1;
				}
			}
				
			if ((classifyPoint(this.cursorX - 1, this.cursorY, this.polyX, this.polyY, this.polyCount) == 'i') || (x1 == 1))
			{
				this.cursorX--;
				
				this.lineXs[0] = this.lastX;
				this.lineYs[0] = this.lastY;
				
				if (this.lineCount <= 0) this.lineCount++;
		
				this.lineXs[this.lineCount] = this.cursorX;
				this.lineYs[this.lineCount] = this.cursorY;
		
				// Horizontal counterpart: the start y is aligned with the cursor so the first
				// segment stays horizontal.
				if ((this.lineCount == 1) && (this.lineYs[this.lineCount] != this.lineYs[0])) this.lineYs[0] = this.lineYs[this.lineCount];
		
				if (this.onBoundary) {
		
					this.onBoundary = false;
					
					for (mx = 0; mx < this.polyCount; mx++) {
				
						if ((mx + 1) >= this.polyCount) {
							my = 0;
						}else{
							my = mx + 1;
						}
								
						if (isPointInSegmentBox(this.cursorX, this.cursorY, this.polyX[mx], this.polyY[mx], this.polyX[my], this.polyY[my])) this.onBoundary = true;
					}
				}
			}	
		}

		if (this.movingRight) {
			x1 = 0;
			
			for (my = 0; my < this.polyCount; my++) {
				if ((my + 1) >= this.polyCount) {
					mx = 0;
				}else{
					mx = my + 1;
				}
						
				if (isPointInSegmentBox((this.cursorX + 1), this.cursorY, this.polyX[my], this.polyY[my], this.polyX[mx], this.polyY[mx])) { 
					x1 = 1;
				}
			}
				
			if ((classifyPoint(this.cursorX + 1, this.cursorY, this.polyX, this.polyY, this.polyCount) == 'i') || (x1 == 1))
			{
				this.cursorX++;
				
				this.lineXs[0] = this.lastX;
				this.lineYs[0] = this.lastY;
				
				if (this.lineCount <= 0) this.lineCount++;
		
				this.lineXs[this.lineCount] = this.cursorX;
				this.lineYs[this.lineCount] = this.cursorY;
		
				if ((this.lineCount == 1) && (this.lineYs[this.lineCount] != this.lineYs[0])) this.lineYs[0] = this.lineYs[this.lineCount];
		
				if (this.onBoundary) {
		
					this.onBoundary = false;
					
					for (mx = 0; mx < this.polyCount; mx++) {
				
						if ((mx + 1) >= this.polyCount) {
							my = 0;
						}else{
							my = mx + 1;
						}
								
						if (isPointInSegmentBox(this.cursorX, this.cursorY, this.polyX[mx], this.polyY[mx], this.polyX[my], this.polyY[my])) this.onBoundary = true;
					}
				}
			}
		}
		
		// While on the boundary, lastX/lastY follow the cursor whenever it is on an edge, so a new
		// trail starts, and a lost life returns the cursor, at the last boundary point reached.
		if (this.onBoundary && (this.movingRight || this.movingUp || this.movingDown || this.movingLeft)) {
					
					for (mx = 0; mx < this.polyCount; mx++) {
						
						if ((mx + 1) >= this.polyCount) {
							my = 0;
						}else{
							my = mx + 1;
						}
								
						if (isPointInSegmentBox(this.cursorX, this.cursorY, this.polyX[mx], this.polyY[mx], this.polyX[my], this.polyY[my])) onEdge = 1;
					}
					
					if (onEdge == 1) {
						this.lastX = this.cursorX;
						this.lastY = this.cursorY;
					}
				} //when user presses key to move, and is on boundary

		// With the trail open, reaching any edge closes it: the end is stored, lineCount becomes
		// the vertex count, and the polygon is split along the trail.
		if (!this.onBoundary)
		{
			for (mx = 0; mx < this.polyCount; mx++)
			{
			   if ((mx + 1) == this.polyCount)
			   {
			      my = 0;
			   }
			   else
			   {
			      my = mx + 1;
			   }

			   if (isPointInSegmentBox(this.cursorX, this.cursorY, this.polyX[mx], this.polyY[mx], this.polyX[my], this.polyY[my]))
			   {
					this.newPolyCount = 0;
					this.otherPolyCount = 0;

					this.lineXs[this.lineCount] = this.cursorX;
					this.lineYs[this.lineCount] = this.cursorY;
								
					// From here lineCount counts trail vertices, so the two ends are index 0 and
					// index lineCount - 1.
					this.lineCount++;

					// map out the two polygons
					for (mx = 0; mx < this.polyCount; mx++)
					{
					   if ((mx + 1) >= this.polyCount)
					   {
							  my = 0;
					   }
					   else
					   {
							  my = mx + 1;
					   }

					   // Edge mx (vertex mx to vertex my) is the first edge holding either trail
					   // end; the split starts there.
					   if (isPointInSegmentBox(this.lineXs[0], this.lineYs[0], this.polyX[mx], this.polyY[mx], this.polyX[my], this.polyY[my]) || isPointInSegmentBox(this.lineXs[this.lineCount-1], this.lineYs[this.lineCount-1], this.polyX[mx], this.polyY[mx], this.polyX[my], this.polyY[my]))
					   {
						  // walk the boundary backwards from this edge
						  int walk = mx;

						  // x5/y5 record a trail end lying on the edge just behind vertex mx, or a
						  // placeholder when none does.
						  x5 = 11795;
						  y5 = 11795;
									   
						  if (walk-1 < 0)
						  {
							 x6 = this.polyCount - 1;
						  }
						  else
						  {
							 x6 = walk - 1;
						  }

						  if (isPointInSegmentBox(this.lineXs[0], this.lineYs[0], this.polyX[walk], this.polyY[walk], this.polyX[x6], this.polyY[x6]))
						  {
								 x5 = this.lineXs[0];
								 y5 = this.lineYs[0];
						  }
						  if (isPointInSegmentBox(this.lineXs[this.lineCount-1], this.lineYs[this.lineCount-1], this.polyX[walk], this.polyY[walk], this.polyX[x6], this.polyY[x6]))
						  {
								 x5 = this.lineXs[this.lineCount-1];
								 y5 = this.lineYs[this.lineCount-1];
						  }

						  // Walks vertex indexes backwards from mx, adding each vertex to newPoly
						  // until the edge from walk to walk - 1 holds a trail end.
						  // isPointOnEdgePair lets the first pass, where walk is mx, continue past
						  // an end sitting exactly on vertex mx; after that pass x5/y5 hold a
						  // placeholder instead of a trail end.
						  while (true)
						  {
							 if (!(isPointInSegmentBox(this.lineXs[0], this.lineYs[0], this.polyX[walk], this.polyY[walk], this.polyX[x6], this.polyY[x6])) && 
							 (!(isPointInSegmentBox(this.lineXs[this.lineCount-1], this.lineYs[this.lineCount-1], this.polyX[walk], this.polyY[walk], this.polyX[x6], this.polyY[x6]))) || 
							 (isPointOnEdgePair(x5, y5, this.polyX[walk], this.polyY[walk], this.polyX[x6], this.polyY[x6], this.polyX[mx], this.polyY[mx], this.polyX[my], this.polyY[my])))
							 {
								 x5 = 11795;
								 y5 = 11879;
								 this.newPolyX[this.newPolyCount] = this.polyX[walk];
								 this.newPolyY[this.newPolyCount] = this.polyY[walk];
								 this.newPolyCount++;

								 walk--;

								 if (walk < 0)
								 {
									 walk = this.polyCount - 1;
								 }

								 x6 = walk - 1;

								 if (x6 < 0)
								 {
									x6 = this.polyCount - 1;
								 }
							 }
							 else
							 {
								break;
							 }
						 
					  }

								// The vertex that ends the walk is added, then the trail is
								// appended so the piece closes back at its starting edge.
								this.newPolyX[this.newPolyCount] = this.polyX[walk];
								this.newPolyY[this.newPolyCount] = this.polyY[walk];

								this.newPolyCount++;
		
								// Both ends on the stopping edge: each end's distance from vertex
								// walk is the sum of absolute coordinate differences, and the
								// trail is appended from the nearer end. Negation uses v + (-2v);
								// for v = -7 that is -7 + 14 = 7.
								if (isPointInSegmentBox(this.lineXs[0], this.lineYs[0], this.polyX[walk], this.polyY[walk], this.polyX[x6], this.polyY[x6]) && isPointInSegmentBox(this.lineXs[this.lineCount-1], this.lineYs[this.lineCount-1], this.polyX[walk], this.polyY[walk], this.polyX[x6], this.polyY[x6]))
								{
									// both trail ends lie on this edge: append the trail from the nearer end
									x5 = this.polyX[walk] - this.lineXs[0];

									if (x5 < 0) x5 += (x5 * -2);

									y5 = this.polyY[walk] - this.lineYs[0];

									if (y5 < 0) y5 += (y5 * -2);

									x5 += y5;

									x6 = this.polyX[walk] - this.lineXs[this.lineCount-1];

									if (x6 < 0) x6 += (x6 * -2);

									y5 = this.polyY[walk] - this.lineYs[this.lineCount-1];
						
									if (y5 < 0) y5 += (y5 * -2);

									x6 += y5;
						
									if (x5 <= x6)
									{
										for (int j = 0; j < this.lineCount; j++)						    
										{
										   this.newPolyX[this.newPolyCount] = this.lineXs[j];

										   this.newPolyY[this.newPolyCount] = this.lineYs[j];
										   
										   this.newPolyCount++;
										}
									}
									else
									{
										for (int j = lineCount-1; j >= 0; j--)
										{
										   this.newPolyX[this.newPolyCount] = this.lineXs[j];
										   this.newPolyY[this.newPolyCount] = this.lineYs[j];
										   this.newPolyCount++;
										}
									  
									}
								}
								else
								{
									// Otherwise the trail runs forward when its start lies on the
									// stopping edge and backward when its end does.
									if (isPointInSegmentBox(this.lineXs[0], this.lineYs[0], this.polyX[walk], this.polyY[walk], this.polyX[x6], this.polyY[x6]))
									{
										for (int j = 0; j < this.lineCount; j++)
										{
							
										  this.newPolyX[this.newPolyCount] = this.lineXs[j];
										  this.newPolyY[this.newPolyCount] = this.lineYs[j];
										  this.newPolyCount++;
										}
									}
									if (isPointInSegmentBox(this.lineXs[this.lineCount-1], this.lineYs[this.lineCount-1], this.polyX[walk], this.polyY[walk], this.polyX[x6], this.polyY[x6]))
									{
										for (int j = this.lineCount-1; j >= 0; j--)
										{
							
										  this.newPolyX[this.newPolyCount] = this.lineXs[j];
										  this.newPolyY[this.newPolyCount] = this.lineYs[j];
										  this.newPolyCount++;
										}
									}
								}

							// x2 flags whether a single polygon edge holds both trail ends.
							x2 = 0;

							for (int j = 0; j < this.polyCount; j++)
							{
								if ((j + 1) >= this.polyCount)
								{
								   x1 = 0;
								}
								else
								{
								   x1 = j + 1;
								}

								if (isPointInSegmentBox(this.lineXs[0], this.lineYs[0], this.polyX[j], this.polyY[j], this.polyX[x1], this.polyY[x1]) && isPointInSegmentBox(this.lineXs[this.lineCount-1], this.lineYs[this.lineCount-1], this.polyX[j], this.polyY[j], this.polyX[x1], this.polyY[x1]))
								{
								   x2 = 1;
								}
							}

							// In that case the other piece is the pocket bounded by the trail and
							// that edge, so the trail vertices alone describe it.
							if (x2 == 1)
							{
								for (int j = 0; j < this.lineCount; j++)
								{
								   this.otherPolyX[j] = this.lineXs[j];
								   this.otherPolyY[j] = this.lineYs[j];
								}

							  this.otherPolyCount = lineCount;
							}
							else
							{

								// Otherwise the other piece is built by walking forwards from
								// vertex mx + 1, the mirror of the backward walk, stopping at the
								// edge from x1 to x2 that holds a trail end.
								if ((mx + 1) >= this.polyCount)
								{
								   x1 = 0;
								}
								else
								{
								   x1 = mx + 1;
								}

								if ((x1 + 1) >= this.polyCount)
								{
								   x2 = 0;
								}
								else
								{
								   x2 = x1 + 1;
								}

								x5 = 11795;
								y5 = 11795;

								if (isPointInSegmentBox(this.lineXs[0], this.lineYs[0], this.polyX[x1], this.polyY[x1], this.polyX[x2], this.polyY[x2]))
								{
								   x5 = this.lineXs[0];
								   y5 = this.lineYs[0];
								}

								if (isPointInSegmentBox(this.lineXs[this.lineCount-1], this.lineYs[this.lineCount-1], this.polyX[x1], this.polyY[x1], this.polyX[x2], this.polyY[x2]))
								{
									x5 = this.lineXs[this.lineCount-1];
									y5 = this.lineYs[this.lineCount-1];
								}

								while (true)
								{
									 if (!(isPointInSegmentBox(this.lineXs[0], this.lineYs[0], this.polyX[x1], this.polyY[x1], this.polyX[x2], this.polyY[x2])) && 
									 (!(isPointInSegmentBox(this.lineXs[this.lineCount-1], this.lineYs[this.lineCount-1], this.polyX[x1], this.polyY[x1], this.polyX[x2], this.polyY[x2]))) || 
									 (isPointOnEdgePair(x5, y5, this.polyX[x1], this.polyY[x1], this.polyX[x2], this.polyY[x2], this.polyX[mx], this.polyY[mx], this.polyX[my], this.polyY[my])))
									 {
									 // After the first pass x5/y5 take a placeholder, as in the
									 // backward walk.
									 x5 = 11878;
									 y5 = 11876;

									 this.otherPolyX[this.otherPolyCount] = this.polyX[x1];
									 this.otherPolyY[this.otherPolyCount] = this.polyY[x1];

									 this.otherPolyCount++;

									 x1++;

									 if (x1 >= this.polyCount)
									 {
									   x1 = 0;
									 }

									 if ((x1 + 1) >= this.polyCount)
									 {
									   x2 = 0;
									 }
									 else
									 {
									   x2 = x1 + 1;
									 }    
								}
								else
								{
								break;
							 }}
						  
							// The stopping vertex x1 is added before the trail, mirroring the
							// backward walk.
							this.otherPolyX[this.otherPolyCount] = this.polyX[x1];
							this.otherPolyY[this.otherPolyCount] = this.polyY[x1];

							this.otherPolyCount++;
						   
							// With both ends on that edge, the trail's order is chosen by
							// comparing x5 and x6, built from the coordinate differences between
							// vertex x1 and each end; otherwise it follows whichever end lies on
							// the edge.
							if (isPointInSegmentBox(this.lineXs[0], this.lineYs[0], this.polyX[x1], this.polyY[x1], this.polyX[x2], this.polyY[x2]) && isPointInSegmentBox(this.lineXs[this.lineCount-1], this.lineYs[this.lineCount-1], this.polyX[x1], this.polyY[x1], this.polyX[x2], this.polyY[x2]))
							{
								x5 = this.polyX[x1] - this.lineXs[0];

								if (x5 < 0) x5 += (x5 * -2);

								y5 = this.polyY[x1] - this.lineYs[0];

								if (y5 < 0) y5 += (x5 * -2);

								x5 += y5;

								x6 = this.polyX[x1] - this.lineXs[this.lineCount-1];

								if (x6 < 0) x6 += (x6 * -2);

								y5 = this.polyY[x1] - this.lineYs[this.lineCount-1];
				
								if (y5 < 0) y5 += (x6 * -2);

								x6 += y5;

								if (x5 <= x6)
								{
									for (x1 = 0; x1 < this.lineCount; x1++)
									{
										this.otherPolyX[this.otherPolyCount] = this.lineXs[x1];
										this.otherPolyY[this.otherPolyCount] = this.lineYs[x1];
										this.otherPolyCount++;
									}
								}
								else
								{
									for (x1 = this.lineCount-1; x1 >= 0; x1--)
									{
										this.otherPolyX[this.otherPolyCount] = this.lineXs[x1];
										this.otherPolyY[this.otherPolyCount] = this.lineYs[x1];
										this.otherPolyCount++;
									}                  
								}
							}
							else
							{
								if (isPointInSegmentBox(this.lineXs[0], this.lineYs[0], this.polyX[x1], this.polyY[x1], this.polyX[x2], this.polyY[x2]))
								{
									for (x5 = 0; x5 < this.lineCount; x5++)
									{
										this.otherPolyX[this.otherPolyCount] = this.lineXs[x5];
										this.otherPolyY[this.otherPolyCount] = this.lineYs[x5];
										this.otherPolyCount++;
									}
								}
								if (isPointInSegmentBox(this.lineXs[this.lineCount-1], this.lineYs[this.lineCount-1], this.polyX[x1], this.polyY[x1], this.polyX[x2], this.polyY[x2]))
								{
									for (x5 = this.lineCount-1; x5 >= 0; x5--)
									{
										this.otherPolyX[this.otherPolyCount] = this.lineXs[x5];
										this.otherPolyY[this.otherPolyCount] = this.lineYs[x5];
										this.otherPolyCount++;
									}
								}
							}
							}

							// Shoelace area: the sum of x_i * (y_next - y_prev), halved with
							// truncation and made positive. For the rectangle (0,0), (10,0),
							// (10,5), (0,5) the terms are 0, 50, 50 and 0, giving 50.
							newPolyArea = 0;

							for (x1 = 0; x1 < this.newPolyCount; x1++)
							{
								if ((x1 + 1) >= this.newPolyCount)
								{
								   x5 = 0;
								}
								else
								{
								   x5 = x1 + 1;
								}

								if ((x1 - 1) < 0)
								{
								   x6 = this.newPolyCount - 1;
								}
								else
								{
								   x6 = x1 - 1;
								}

								newPolyArea += (this.newPolyX[x1] * (this.newPolyY[x5] - this.newPolyY[x6]));
							}

							newPolyArea /= 2;

							if (newPolyArea < 0) newPolyArea = -newPolyArea;

							otherPolyArea = 0;

							for (x1 = 0; x1 < this.otherPolyCount; x1++)
							{
								if ((x1 + 1) >= this.otherPolyCount)
								{
								   x5 = 0;
								}
								else
								{
								   x5 = x1 + 1;
								}

								if ((x1 - 1) < 0)
								{
								   x6 = this.otherPolyCount - 1;
								}
								else
								{
								   x6 = x1 - 1;
								}

								otherPolyArea += (this.otherPolyX[x1] * (this.otherPolyY[x5] - this.otherPolyY[x6]));
							}

							otherPolyArea /= 2;

							if (otherPolyArea < 0) otherPolyArea = -otherPolyArea;

							// The larger piece becomes the play polygon; on a tie newPoly is kept.
							if (newPolyArea >= otherPolyArea)
							{
							   for (x1 = 0; x1 < this.newPolyCount; x1++)
							   {
								this.polyX[x1] = this.newPolyX[x1];
								this.polyY[x1] = this.newPolyY[x1];
							   }

							   this.polyCount = this.newPolyCount;
							   // The score uses the captured share p in per mille of the starting
							   // area: (1 + p / 200) * (p / 10) with integer division. Capturing
							   // 10% (p = 100) gives 1 * 10 = 10 points, half (p = 500) gives 3 *
							   // 50 = 150.
							   this.score += (1 + otherPolyArea * 1000 / this.area / 200) * (otherPolyArea * 1000 / this.area / 10);
							   // Moves to the next level once more than 80% of the starting area
							   // is gone; with area 33250 and 6000 left, 27250 * 1000 / 33250 =
							   // 819.
							   if (((this.area * 1000 - newPolyArea * 1000) / this.area) > 800)
							   {
									this.level++;
									// resetLevel clears otherPolyCount and the rectangles, so no
									// fill rectangles are added for the capture that ends the
									// level.
									resetLevel();
							   }
							}
							else
							{
							   for (x1 = 0; x1 < this.otherPolyCount; x1++)
							   {
									this.polyX[x1] = this.otherPolyX[x1];
									this.polyY[x1] = this.otherPolyY[x1];
							   }

							   this.polyCount = this.otherPolyCount;

							   // The smaller newPoly is copied into otherPoly so the rectangle
							   // code below reads the captured piece from otherPoly in both
							   // branches.
							   for (x1 = 0; x1 < this.newPolyCount; x1++)
							   {
								this.otherPolyX[x1] = this.newPolyX[x1];
								this.otherPolyY[x1] = this.newPolyY[x1];
							   }

							   this.otherPolyCount = this.newPolyCount;
							   this.score += (1 + newPolyArea * 1000 / this.area / 200) * (newPolyArea * 1000 / this.area / 10);
							   if (((this.area * 1000 - otherPolyArea * 1000) / this.area) > 800)
							   {
									this.level++;
									resetLevel();
								}
							}

							// The trail is used up and the cursor becomes the new boundary anchor.
							this.lineCount = 0;
							this.onBoundary = true;
						   
							this.lastX = this.cursorX;
							this.lastY = this.cursorY;
							
							// stop scanning the boundary after this capture
							mx = 10000;
							
							// add fill regions for the area just captured
							for (int edge = 0; edge < this.otherPolyCount; edge++)
							{
								int edgeNext;
								if ((edge + 1) >= this.otherPolyCount)
								{
								   edgeNext = 0;
								}
								else
								{
								   edgeNext = edge + 1;
								}
								
								boolean touched = false;
								
								boolean vertRight = false;
								boolean horizUp = false;
								boolean vertLeft = false;
								boolean horizDown = false;
								boolean skipped = false;
								
								int left;
								int right;
								int top;
								int bottom;
								
								// Each edge of the captured piece is swept inwards as a line until
								// it meets another edge; the swept area becomes a fill rectangle.
								if (this.otherPolyX[edge] <= this.otherPolyX[edgeNext])
								{
								   left = this.otherPolyX[edge];
								   right = this.otherPolyX[edgeNext];
								}
								else
								{
								   left = this.otherPolyX[edgeNext];
								   right = this.otherPolyX[edge];
								}
								
								if (this.otherPolyY[edge] <= this.otherPolyY[edgeNext])
								{
								   top = this.otherPolyY[edge];
								   bottom = this.otherPolyY[edgeNext];
								}
								else
								{
								   top = this.otherPolyY[edgeNext];
								   bottom = this.otherPolyY[edge];
								}
								
								// edgeLeft..edgeBottom keep the original edge while left..bottom
								// move during the sweep.
								int edgeLeft = left;
								int edgeRight = right;
								int edgeTop = top;
								int edgeBottom = bottom;
								
								// A vertical edge is skipped when at most 1 pixel long or when any
								// other vertex lies in the column right beside it.
								if (edgeLeft == edgeRight)
								{
									// vertical edge: find the side facing into the captured area
									if (edgeBottom - edgeTop <= 1)
									{
										skipped = true;
									}
									
									for (int j = 0; j < this.otherPolyCount; j++) {
										if ((j != edge) && (otherPolyX[j] == edgeLeft+1)) skipped = true;
										if ((j != edge) && (otherPolyX[j] == edgeLeft-1)) skipped = true;
									}
									
									// The column to the right is tried first and the left one is
									// used when the pixel beside the edge's middle is not strictly
									// inside.
									int side = edgeLeft+1;
									if (classifyPoint(side, edgeTop + ((edgeBottom - edgeTop) / 2), otherPolyX, otherPolyY, otherPolyCount) != 'i')
									{
										side = edgeLeft-1;
									}
									
									// The chosen side is also the sweep direction.
									if (side > edgeLeft) vertRight = true;
									if (side < edgeLeft) vertLeft = true;
								}
								else
								{
									// horizontal edge: find the side facing into the captured area
									if ((edgeRight - edgeLeft) <= 1)
									{
										skipped = true;
									}
									
									// Horizontal counterpart, testing the rows just above and
									// below and the pixel beside the edge's middle.
									for (int j = 0; j < this.otherPolyCount; j++) {
										if ((j != edge) && (otherPolyY[j] == edgeTop+1)) skipped = true;
										if ((j != edge) && (otherPolyY[j] == edgeTop-1)) skipped = true;
									}
									
									int side = edgeTop+1;
									if (classifyPoint(edgeLeft + ((edgeRight - edgeLeft) / 2), side, otherPolyX, otherPolyY, otherPolyCount) != 'i')
									{
										side = edgeTop-1;
									}
									
									if (side > edgeTop) horizDown = true;
									if (side < edgeTop) horizUp = true;
								}
								
								// The moving line is trimmed one pixel at each end so the
								// neighbouring edges it meets at its own corners do not count as a
								// touch.
								if (horizUp || horizDown) {left++; right--;}
								if (vertLeft || vertRight) {top++; bottom--;}
								
								// sweep the edge inwards until it touches another edge
								while (!(touched) && !(skipped))
								{
									// Two box tests, each checking whether an end of one box falls
									// inside the other's ranges, catch any edge the moving line
									// reaches.
									for (int j = 0; j < this.otherPolyCount; j++)
									{
										int segNext;
										if ((j + 1) >= this.otherPolyCount)
										{
										   segNext = 0;
										}
										else
										{
										   segNext = j + 1;
										}

										int segLeft;
										int segRight;
										int segTop;
										int segBottom;

										if (otherPolyX[j] <= otherPolyX[segNext])
										{
											segLeft = otherPolyX[j];
											segRight = otherPolyX[segNext];
										}
										else
										{
											segLeft = otherPolyX[segNext];
											segRight = otherPolyX[j];
										}

										if (otherPolyY[j] <= otherPolyY[segNext])
										{
											segTop = otherPolyY[j];
											segBottom = otherPolyY[segNext];
										}
										else
										{
											segTop = otherPolyY[segNext];
											segBottom = otherPolyY[j];
										}
										
										if ((j != edge) && ((segLeft >= left) && (segLeft <= right) || (segRight >= left) && (segRight <= right))
												&& ((segTop >= top) && (segTop <= bottom) || (segBottom >= top) && (segBottom <= bottom))) {
											touched = true;
										}
										
										if ((j != edge) && ((left >= segLeft) && (left <= segRight) || (right >= segLeft) && (right <= segRight))
												&& ((top >= segTop) && (top <= segBottom) || (bottom >= segTop) && (bottom <= segBottom))) {
											touched = true;
										}
									}
									
									// Not touched yet: the line moves one pixel towards the
									// inside.
									if (!(touched))
									{
										if (horizUp) {top--; bottom--;}
										if (horizDown) {top++; bottom++;}
										if (vertRight) {left++; right++;}
										if (vertLeft) {left--; right--;}
									}
								}
								
								// Example: in a piece with corners (0,0) and (50,100), the left
								// edge sweeps right with its y range trimmed to 1..99 and first
								// touches the edge at x = 50, giving a rectangle at (0,0) of width
								// 50 and height 99 - 0 + 1 = 100.
								if (!(skipped))
								{
									// Rectangles span from the original edge to where the line
									// stopped; for left and upward sweeps the stop position
									// becomes the origin.
									if (vertRight || horizDown)
									{
										regionX[regionCount] = edgeLeft;
										regionY[regionCount] = edgeTop;
										regionWidth[regionCount] = right - edgeLeft;
										regionHeight[regionCount] = bottom - edgeTop + 1;
									}
									if (vertLeft)
									{
										regionX[regionCount] = right;
										regionY[regionCount] = edgeTop;
										regionWidth[regionCount] = edgeLeft - right;
										regionHeight[regionCount] = bottom - edgeTop + 1;
									}
									if (horizUp)
									{
										regionX[regionCount] = edgeLeft;
										regionY[regionCount] = bottom;
										regionWidth[regionCount] = right - edgeLeft + 1;
										regionHeight[regionCount] = edgeTop - bottom;
									}
									if (horizDown)
									{
										regionX[regionCount] = edgeLeft;
										regionY[regionCount] = edgeTop;
										regionWidth[regionCount] = right - edgeLeft + 1;
										regionHeight[regionCount] = bottom - edgeTop;
									}

									// The candidate is written at slot regionCount first and kept
									// only by the increment, so an identical earlier rectangle
									// discards it.
									for (int j = 0; j < regionCount; j++)
									{

										if (
											(regionX[j] == regionX[regionCount]) &&
											(regionY[j] == regionY[regionCount]) &&
											(regionWidth[j] == regionWidth[regionCount]) &&
											(regionHeight[j] == regionHeight[regionCount])
										)
										{
											skipped = true;
										}
									}

									if (!(skipped))
									{
										regionCount++;
									}
								}
							}
			   }

			}
		}
		}
		
		}
		// While the trail is open, any corner of a ball box lying on a trail segment, including
		// the live last one, costs a life; pushing both loop variables past their bounds stops
		// after the first hit.
		for (ball = 0; ball < this.ballCount; ball++) {
			for (my = 0; my < this.lineCount; my++) {

				if ((isPointInSegmentBox(this.ballX[ball], this.ballY[ball], this.lineXs[my], this.lineYs[my], this.lineXs[my+1], this.lineYs[my+1]) || isPointInSegmentBox(this.ballX[ball] + ballWidth, this.ballY[ball], this.lineXs[my], this.lineYs[my], this.lineXs[my+1], this.lineYs[my+1]) || isPointInSegmentBox(this.ballX[ball], this.ballY[ball] + ballHeight, this.lineXs[my], this.lineYs[my], this.lineXs[my+1], this.lineYs[my+1]) || isPointInSegmentBox(this.ballX[ball] + ballWidth, this.ballY[ball] + ballHeight, this.lineXs[my], this.lineYs[my], this.lineXs[my+1], this.lineYs[my+1])) && !(this.onBoundary)) {
					loseLife();
					my = 10000;
					ball = this.ballCount;
				} //a ball hits your trail
			}
		}
			
		// The cursor hitting its own trail costs a life; the last segment, which ends at the
		// cursor, is not tested.
		for (my = 0; my < this.lineCount-1; my++) { 
			if (isPointInSegmentBox(this.cursorX, this.cursorY, this.lineXs[my], this.lineYs[my], this.lineXs[my+1], this.lineYs[my+1])) loseLife(); //your cursor hits your trail
		}		
	
		// Clearing every ball also completes the level.
		if (this.ballCount <= 0) { 
			this.level++;
			resetLevel();
		} 
	}
    
    /**
     * Returns false unless edge (x1,y1)-(x2,y2) shares an endpoint with edge (x3,y3)-(x4,y4). When
     * its first point is shared the result is whether the point equals (x1,y1); when its second
     * point is shared, whether the point equals (x3,y3). updateGame passes the edge being walked
     * and the split's starting edge mx.
     */
    private static boolean isPointOnEdgePair(int pointX, int pointY, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		
		boolean result = false;
		boolean edgePoint1 = false, edgePoint2 = false;
		
			if ((x1 == x3) && (y1 == y3))
			{
			   result = true;
			   edgePoint1 = true;
			}
			if ((x1 == x4) && (y1 == y4))
			{
			   result = true;
			   edgePoint1 = true;
			}
			if ((x2 == x3) && (y2 == y3))
			{
			   result = true;
			   edgePoint2 = true;
			}
			if ((x2 == x4) && (y2 == y4))
			{
			   result = true;
			   edgePoint2 = true;
			}
			
			if (result)
			{
				result = false;

				if (edgePoint1 == true)
				{
					if ((pointX == x1) && (pointY == y1))
					   result = true;
				}
				if (edgePoint2 == true)
				{
					if ((pointX == x3) && (pointY == y3))
						result = true;
				}
			}
		
		return result;
    }
    
    /**
     * Returns the cursor to lastX/lastY, the trail's start on the boundary, wipes the trail and
     * stops all movement; losing the last life ends the game and asks the midlet to offer a new
     * game.
     */
    private final void loseLife() { 

		this.cursorX = this.lastX;
		this.cursorY = this.lastY;
	
		// Clears vertices 0 through lineCount inclusive, covering the live end slot.
		for (int i = 0; i <= this.lineCount; i++) {
			this.lineXs[i] = 0;
			this.lineYs[i] = 0;
		}
		
		this.movingRight = false;
		this.movingLeft = false;
		this.movingUp = false;
		this.movingDown = false;

		this.onBoundary = true;
		this.lineCount = 0;
	
		this.lives--;
	
		if (this.lives <= 0) {
			this.gameOver = true;
			gameMidlet.setMyNewGameCommand();
		}
    }
    
    /**
     * Each direction stops on any of three codes: a raw value, a numeric key or a Canvas constant;
     * releasing one direction leaves the others as they are.
     */
    public final void keyReleased(int keycode) {

		if (keycode == -4 || keycode == Canvas.KEY_NUM6 || keycode == Canvas.RIGHT) {
		    movingRight = false;
		}
		if (keycode == -3 || keycode == Canvas.KEY_NUM4 || keycode == Canvas.LEFT) {
		    movingLeft = false;
		}
		if (keycode == -1 || keycode == Canvas.KEY_NUM2 || keycode == Canvas.UP) {
		    movingUp = false;
		}
		if (keycode == -2 || keycode == Canvas.KEY_NUM8 || keycode == Canvas.DOWN) {
		    movingDown = false;
		}
    }
    
    /**
     * Off the boundary a key opposite to the current direction is ignored, keeping the cursor from
     * running straight back along its trail. Otherwise all movement stops, the new direction is
     * set, onBoundary is rechecked against every edge, and when the trail is open and the
     * direction really changed, the cursor position is added as a trail corner.
     */
    public final void keyPressed(int keycode) {
    	
    	if (!(gameOver) && !(showTitle)) {
		
			if (keycode == -4 || keycode == Canvas.KEY_NUM6 || keycode == Canvas.RIGHT) {
			    if (this.direction != 2 || this.onBoundary) {
				    
				    movingRight = false;
				    movingLeft = false;
				    movingUp = false;
				    movingDown = false;
					
					// Pressing the current direction again sets its flag, so no duplicate corner
					// is added below.
					if (this.direction == 3) {
						this.fromDirection3 = true;
					}
		
					direction = 3;
					movingRight = true;
				    
				    if (this.onBoundary) {
				        this.onBoundary = false;
				        
				        for (int edge = 0; edge < this.polyCount; edge++) {
				            int next;
				            if ((edge + 1) >= this.polyCount) {
				                next = 0;
				            }else{
				                next = edge + 1;
				            }
				                    
				            if (isPointInSegmentBox(this.cursorX, this.cursorY, this.polyX[edge], this.polyY[edge], this.polyX[next], this.polyY[next])) this.onBoundary = true;
				        }
				    }
				    
					// The corner goes into slot lineCount, replacing the live end there, and the
					// next slot becomes the live end.
					if (!(this.onBoundary) && !(this.fromDirection3)) {
			            this.lineXs[this.lineCount] = this.cursorX;
		                this.lineYs[this.lineCount] = this.cursorY;
		                this.lineCount++;
		            }
		        }
			}
			
			if (keycode == -3 || keycode == Canvas.KEY_NUM4 || keycode == Canvas.LEFT) {
			    if (this.direction != 3 || this.onBoundary) {
				    
				    movingRight = false;
				    movingLeft = false;
				    movingUp = false;
				    movingDown = false;
					
					if (this.direction == 2) {
						this.fromDirection2 = true;
					}
		
					direction = 2;
					movingLeft = true;
				    
				    if (this.onBoundary) {
				        this.onBoundary = false;
				        
				        for (int edge = 0; edge < this.polyCount; edge++) {
				            int next;
				            if ((edge + 1) >= this.polyCount) {
				                next = 0;
				            }else{
				                next = edge + 1;
				            }
				                    
				            if (isPointInSegmentBox(this.cursorX, this.cursorY, this.polyX[edge], this.polyY[edge], this.polyX[next], this.polyY[next])) this.onBoundary = true;
				        }
				    }
				    
				    if (!(this.onBoundary) && !(this.fromDirection2)) {
				        this.lineXs[this.lineCount] = this.cursorX;
				        this.lineYs[this.lineCount] = this.cursorY;
				        this.lineCount++;
				    }
		        }
			}
			
			if (keycode == -1 || keycode == Canvas.KEY_NUM2 || keycode == Canvas.UP) {
			    if (this.direction != 1 || this.onBoundary) {
				    
				    movingRight = false;
				    movingLeft = false;
				    movingUp = false;
				    movingDown = false;
					
					if (this.direction == 0) {
						this.fromDirection0 = true;
					}
		
					direction = 0;
					movingUp = true;
				    
				    if (this.onBoundary) {
				        this.onBoundary = false;
				        
				        for (int edge = 0; edge < this.polyCount; edge++) {
				            int next;
				            if ((edge + 1) >= this.polyCount) {
				                next = 0;
				            }else{
				                next = edge + 1;
				            }
				                    
				            if (isPointInSegmentBox(this.cursorX, this.cursorY, this.polyX[edge], this.polyY[edge], this.polyX[next], this.polyY[next])) this.onBoundary = true;
				        }
				    }
				    
				    if (!(this.onBoundary) && !(this.fromDirection0)) {
				        this.lineXs[this.lineCount] = this.cursorX;
				        this.lineYs[this.lineCount] = this.cursorY;
				        this.lineCount++;
				    }
		        }
			}
			
			if (keycode == -2 || keycode == Canvas.KEY_NUM8 || keycode == Canvas.DOWN) {
			    if (this.direction != 0 || this.onBoundary) {
				    
				    movingRight = false;
				    movingLeft = false;
				    movingUp = false;
				    movingDown = false;
					
					if (this.direction == 1) {
						this.fromDirection1 = true;
					}
		
					direction = 1;
					movingDown = true;
				    
				    if (this.onBoundary) {
				        this.onBoundary = false;
				        
				        for (int edge = 0; edge < this.polyCount; edge++) {
				            int next;
				            if ((edge + 1) >= this.polyCount) {
				                next = 0;
				            }else{
				                next = edge + 1;
				            }
				                    
				            if (isPointInSegmentBox(this.cursorX, this.cursorY, this.polyX[edge], this.polyY[edge], this.polyX[next], this.polyY[next])) this.onBoundary = true;
				        }
				    }
				    
				    if (!(this.onBoundary) && !(this.fromDirection1)) {
				        this.lineXs[this.lineCount] = this.cursorX;
				        this.lineYs[this.lineCount] = this.cursorY;
				        this.lineCount++;
				    }
		        }
			}
	
			// Cleared after every press so each flag affects only the press that set it.
			this.fromDirection0 = false;
			this.fromDirection1 = false;
			this.fromDirection3 = false;
			this.fromDirection2 = false;
		}
    }
    
    /**
     * Inclusive bounding-box test that works for either endpoint order; for a horizontal or
     * vertical segment it means the point lies on the segment. Example: (5,3) against (10,3)-(0,3)
     * takes the x1 > x2 branch and passes, since 0 <= 5 <= 10 and y is exactly 3.
     */
    private static boolean isPointInSegmentBox(int pointX, int pointY, int x1, int y1, int x2, int y2) { 
        
        boolean result = false;
        
        if (x1 <= x2)
        {
           if (y1 <= y2)
           {
              if ((pointX >= x1) && (pointX <= x2))
              {
                 if ((pointY >= y1) && (pointY <= y2))
                    result = true;
              }
           }
        }
        
        if (x1 <= x2)
        {
           if (y1 > y2)
           {
              if ((pointX >= x1) && (pointX <= x2))
              {
                 if ((pointY >= y2) && (pointY <= y1))
                    result = true;
              }           
           }
        }
        
        if (x1 > x2)
        {
           if (y1 <= y2)
           {
              if ((pointX >= x2) && (pointX <= x1))
              {
                 if ((pointY >= y1) && (pointY <= y2))
                    result = true;
              }
           }
        }
        
        if (x1 > x2)
        {
           if (y1 > y2)
           {
              if ((pointX >= x2) && (pointX <= x1))
              {
                 if ((pointY >= y2) && (pointY <= y1))
                    result = true;
              }           
           }
        }
        
        return result;
    }
	
	/**
	 * Starts a game from scratch: full-screen rectangle polygon, 5 lives, score 0, level 1, then
	 * resetLevel places the balls. It writes into arrays allocated by the first paint and uses the
	 * screen size measured there.
	 */
	public final void beginGame() {
		this.animationFrame = 0;
		playing = true;
		showTitle = false;
		gameOver = false;
		// Asks the midlet to show its pause command while playing.
		gameMidlet.setMyPauseCommand();
		
		this.direction = 0;
		cursorX = clipWidth / 2;
		cursorY = floorY;
		lastX = cursorX;
		lastY = cursorY;

		// The polygon starts at the top-left corner and runs clockwise around the whole play area
		// above floorY.
		polyCount = 4;
		polyX[0] = 0;
		polyY[0] = 0;
		polyX[1] = clipWidth - 1;
		polyY[1] = 0;
		polyX[2] = clipWidth - 1;
		polyY[2] = floorY;
		polyX[3] = 0;
		polyY[3] = floorY;

		movingUp = false;
		movingDown = false;
		movingLeft = false;
		movingRight = false;
		lineCount = 0;
		regionCount = 0;

		for (int i = 0; i < 150; i++) {
			lineXs[i] = 0;
			lineYs[i] = 0;
		}

	    lives = 5;
	    score = 0;
	    
		onBoundary = true;
		level = 1;
		
		resetLevel();
	}
	
	/**
	 * Sets up a level: 100 bonus points after level 1, cursor at bottom centre, the starting
	 * rectangle and its area, an empty trail, no fill rectangles, and level + 1 balls with random
	 * positions, directions and step rates.
	 */
	private final void resetLevel() { 

		this.animationFrame = 0;
		
		if (this.level > 1) {
			this.score += 100;
		}
		
		this.direction = 0;
		cursorX = clipWidth / 2;
		cursorY = floorY;
		lastX = cursorX;
		lastY = cursorY;

		polyCount = 4;
		polyX[0] = 0;
		polyY[0] = 0;
		polyX[1] = clipWidth - 1;
		polyY[1] = 0;
		polyX[2] = clipWidth - 1;
		polyY[2] = floorY;
		polyX[3] = 0;
		polyY[3] = floorY;
		
		// For a 176 pixel wide screen with floorY 190 the vertices are (0,0), (175,0), (175,190)
		// and (0,190), giving area 175 * 190 = 33250.
		this.area = 0;
		
		for (int i = 0; i < this.polyCount; i++) {
		    int next = (i + 1);
		    
		    if (next >= polyCount) next = 0;
		    	
		    int prev = (i - 1);
		    
		    if (prev < 0) prev = polyCount - 1;
		    	
		    area += polyX[i] * (polyY[next] - polyY[prev]);
		}
		
		this.area /= 2;
		
		if (this.area < 0) this.area = -area;
					
		movingUp = false;
		movingDown = false;
		movingLeft = false;
		movingRight = false;
		lineCount = 0;
		regionCount = 0;

		for (int i = 0; i < 150; i++) {
			lineXs[i] = 0;
			lineYs[i] = 0;
		}

		onBoundary = true;
		newPolyCount = 0;
		otherPolyCount = 0;
		// Level 1 starts with 2 balls and each level adds one.
		ballCount = level + 1;
		
		for (int i = 0; i < ballCount; i++) {
				// randomInt(n) gives 0..n-1, so x runs from ballWidth + 5 to clipWidth - ballWidth
				// - 6; with width 176 and ball 14 that is 19..156, keeping the ball clear of both
				// sides.
				ballX[i] = this.randomInt(clipWidth - (ballWidth << 1) - 10) + ballWidth + 5;
				ballY[i] = this.randomInt(floorY - (ballHeight << 1) - 10) + ballHeight + 5;
				ballDirX[i] = this.randomInt(2);
				ballDirY[i] = this.randomInt(2);
				// Step rates of 1..5 set how often the slower axis moves.
				ballStepsX[i] = this.randomInt(5) + 1;
				ballStepsY[i] = this.randomInt(5) + 1;
				ballMode[i] = this.randomInt(2);
				ballCounter[i] = 0;
				// A short hold, so no random nudge happens in a ball's first 8 steps.
				ballHitTimer[i] = 8;
				ballTimer[i] = this.randomInt(12);
		}
	} 
	
	/**
	 * Classifies a point against the polygon px/py of totalPoints vertices by counting crossings
	 * of the horizontal line through the point, to the right in rightHits and to the left in
	 * leftHits. The result is 'v' on a vertex and 'e' when the two counts differ in parity, which
	 * means the point is on an edge. It is 'i' when both counts are odd (inside) and 'o' otherwise.
	 */
	private static char classifyPoint(int pointX, int pointY, int[] px, int[] py, int totalPoints) {

		int rightHits;
		int leftHits;
		int next;

		next = 0;
		rightHits = 0;
		leftHits = 0;
	
		for (int i = 0; i < totalPoints; i++) {
	
			// next runs one ahead of i and wraps to 0, pairing each vertex with the following one.
			if ((++next) == totalPoints) next = 0;
	
			if ((px[i] == pointX) && (py[i] == pointY)) return 'v';
	
			// An edge crosses the point's row when its ends fall on different sides; t compares by
			// greater y and b by smaller y. In both cases the two y values differ, so the division
			// below never divides by zero.
			int t1 = (py[i] > pointY) ? 1 : 0;
			int t2 = (py[next] > pointY) ? 1 : 0;
	
			int b1 = (py[i] < pointY) ? 1 : 0;
			int b2 = (py[next] < pointY) ? 1 : 0;
	
			if ((t1 != t2) || (b1 != b2)) {
	
				// Crossing x in 8.8 fixed point: (pointY - py[i]) * slope + px[i] * 256, where
				// slope is (dx << 8) / dy, truncated.
				int d = (pointY * ((((px[i] - px[next])<<8) / (py[i] - py[next]))));
				int x = ((d) - ((py[i] * (((px[i]-px[next])<<8) / (py[i] - py[next])))) + (px[i]<<8));
	
				if ((t1 != t2) && (x > (pointX<<8))) rightHits++;
				if ((b1 != b2) && (x < (pointX<<8))) leftHits++;
			}
		}

		// Reduces both counts to their parity: 3 becomes 3 - 2 = 1 and 4 becomes 0.
		int f = (rightHits / 2);
		f<<=1;
		int g = (leftHits / 2);
		g<<=1;

		rightHits -= f;
		leftHits -= g;

		if (rightHits != leftHits) return 'e';
		if (rightHits == 1) return 'i';
	
		return 'o';
	}
 
	/**
	 * digitsX is the x just before the first score digit; digitCount is the score's digit count
	 * from the last paint.
	 */
	private int digitsX, digitCount;
	
	private final int randomInt(int range) {
			 
		int result;
		
		// nextInt() % range can be negative, so range is added back; -7 % 3 is -1, which becomes
		// 2. range must be positive, since 0 throws ArithmeticException.
		result = this.random.nextInt() % range;
		if (result < 0) result += range;
		return result;
	}                
	
	/**
	 * Nearest-neighbour scaling. For each destination pixel the clip is set to that one pixel and
	 * the source is drawn offset, so that source pixel (column * oldWidth / newWidth, row *
	 * oldHeight / newHeight) lands in it. When halving a 32-pixel width, column 5 shows source
	 * column 10, drawn at dx = -5.
	 */
	private static Image scaleImage(Image image, int newWidth, int newHeight) {
            // A null image gives a blank mutable image instead.
            if (image==null) {
                    return Image.createImage(newHeight, newWidth);
            }
            int oldImgHeight=image.getHeight();
            int oldImgWidth=image.getWidth();
            // Already the right size: the same image is returned.
            if (oldImgWidth==newWidth && oldImgHeight==newHeight) {
                    return image; //already scaled
            }
            Image mutableImage= Image.createImage(newWidth,newHeight);
            Graphics gc= mutableImage.getGraphics();
            for (int row=0; row < newHeight; row++) {
                    for (int column=0; column < newWidth; column++) {
                            // Clipping to one pixel means only the source pixel that lands there
                            // is drawn; a 14 by 14 target takes 196 draws.
                            gc.setClip(column,row,1,1);
                            int dx = column - (column * oldImgWidth / newWidth);
                            int dy = row - (row * oldImgHeight / newHeight);
                            gc.drawImage(image, dx, dy,0);
                    }
           }
           System.gc();
           return mutableImage;
    }

	/**
	 * The owning midlet, told to switch commands when a game starts and when it ends.
	 */
	private GameMidlet gameMidlet;
	/**
	 * Number of live balls; slots at and above this index in the per-ball arrays hold stale data.
	 */
	private int ballCount;

}
