/*
 * Runs one round on a grid of 7 columns by a difficulty-dependent number of rows: the constructor
 * sizes the grid and picks speed and energy from the mode, buildBoard fills the per-cell arrays,
 * then cursors and fallers are placed. The game loop calls update, which ticks timers, the stage
 * cycle, actors and blocks, and ends the round through exitTimer or the quit page; paint draws
 * every layer in a fixed order. Every per-cell array shares the index col + row * 7. Pixel
 * positions map to cells as 32-pixel columns from x = 40 and 41-pixel rows from y = 23.
 */
package unnamed;

/**
 * Screen for one board. The grid is 7 cells wide and "floors" rows tall; a cell index is col +
 * row * 7.
 */
public final class Achievements2 extends Screen
{

	/**
	 * Taken from Game.clock when the screen is built.
	 */
	public long seed;
	public int scrollX;
	public int scrollY;
	/**
	 * Scroll limits set once in the constructor; followCursor clamps scrollX and scrollY to them.
	 */
	public int minScrollX;
	public int minScrollY;
	public int maxScrollX;
	public int maxScrollY;
	public int shakeX;
	public int shakeY;
	/**
	 * Frames of shake left; while nonzero, update flips shakeX and redraws shakeY each tick, and
	 * both drop back to 0 when it reaches 0.
	 */
	public int shakeTicks;
	public int[] introFrames = { 557, 558, 559 };
	public int[] frames2 = { 544, 545, 546, 547, 548, 544, 545 };
	public int[] frames4 = { 544, 545, 546, 547, 548 };
	/**
	 * Row count per difficulty, so difficulty must be 0..4.
	 */
	public int[] floorCounts = { 3, 5, 7, 11, 7 };
	/**
	 * blockIds, explosiveTypes and blockStrengths each hold 15 entries indexed by the same kind
	 * number, which pickBlockKind draws from the kindsLevel arrays.
	 */
	public int[] blockIds = { 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42 };
	public boolean[] explosiveTypes = { true, false, false, false, false, false, false, true, true, true, false, false, false, true, false };
	public int[] kindsLevel0 = { 11, 1, 12, 0, 10 };
	public int[] kindsLevel1 = { 0, 6, 14 };
	public int[] kindsLevel2 = { 5, 1, 0, 2, 3, 4 };
	public int[] kindsLevel3 = { 5, 7, 13, 8, 9, 2, 3, 4 };
	/**
	 * Base health of each kind, scaled by speedPercent wherever health is set or capped.
	 */
	public int[] blockStrengths = { 100, 60, 100, 80, 60, 100, 60, 100, 100, 100, 80, 100, 80, 40, 40 };
	public int[] frames3 = { 589, 590, 591, 592, 593, 594, 595, 596, 597 };
	public int difficulty;
	public int mode;
	public int panelWidth;
	public int panelHeight;
	public int floors;
	public int cellCount;
	public int fallerCount;
	public int energy;
	public int exitTimer;
	public boolean running;
	/**
	 * Index into stageFrames; setStage keeps stageLength equal to that array's length, so
	 * stageFrame < stageLength picks a valid frame.
	 */
	public int stageFrame;
	public int stageLength;
	public Block[] blocks;
	public int[] blockTypes;
	public int[] blockSprites;
	/**
	 * Positive values are a kind's remaining health; hitBlock and drawFrames use negative values
	 * as a counting-down sprite id for the break animation.
	 */
	public int[] blockHealth;
	/**
	 * Starts at 250; hitBlock lowers it but never below 50, destroyBlock sets 0, then drawFrames
	 * counts it down to -7, and setIndestructible sets 10000.
	 */
	public int[] blockFuses;
	public int[] spriteIds;
	/**
	 * Milliseconds until a destroyed cell finishes; 0 means never started, and -1 means the
	 * countdown is done, which canDig and drawFrames require.
	 */
	public int[] regenTimers;
	/**
	 * Per-row marker: 0 means none, and markBlock sets 1, after which update raises it by one per
	 * tick up to 7.
	 */
	public char[] markers;
	public static Actor playerCursor;
	public Actor[] helperCursors;
	public Actor dropCursor;
	public Enemy[] fallers;
	public Chaser hunter;
	public int stage;
	public int[] stageFrames;
	/**
	 * Health scale in percent (130, 100 or 70 by mode); speedStep is how much each hitBlock call
	 * takes off a fuse.
	 */
	public int speedPercent;
	public int speedStep;
	public static int score;
	public static int direction;
	public static final int SLIDER_WIDTH;
	public boolean quickRescue;
	public int rescueCount;
	public int elapsedMs;
	public int messageTimer;
	public int messageCooldown;
	public int tickCount;
	public EffectList messages;
	// Four ints per slot: value, x, y, remaining steps
	public int particles[];
	public static boolean infiniteLives = false;
	public boolean floorBurnt;
	public static boolean paused;
	public static int pendingSound;
	public static int startEnergy = 3000;


	public static Actor getPlayerCursor()
	{
		return playerCursor;
	}


	public final boolean isEnergyDepleted()
	{
		if(this.energy <= 0) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Mode 0 sets direction 1, speed 130 % and 3000 energy; mode 1 sets 0, 100 % and 4000; any
	 * other mode sets -1, 70 % and 5000. startEnergy is static, so the latest screen built sets it
	 * for the energy bar math.
	 */
	public Achievements2(int difficulty, int modeIndex)
	{
		this.pendingSound = -1;
		paused = false;
		this.seed = Game.clock;
		this.running = true;
		MenuScreen2.tapEnabled = false;
		this.exitTimer = 0;
		this.difficulty = difficulty;
		this.mode = modeIndex;
		this.messages = new EffectList(0);
		this.messageTimer = 0;
		this.messageCooldown = 0;
		this.floors = this.floorCounts[difficulty];
		this.panelWidth = 224;
		this.panelHeight = this.floors * 41;
		this.fallerCount = this.floors;
		this.scrollX = 0;
		this.scrollY = 0;
		this.shakeX = 0;
		this.shakeY = 0;
		this.minScrollX = 0;
		// The view is 40 + 224 + 16 = 280 pixels wide, so on a 240-pixel display scrolling can
		// reach 40; on 280 or wider it stays 0.
		this.maxScrollX = max( 0, 40 + this.panelWidth + 16 - Display.getWidth());
		// Negative when the board is taller than the area above y = 257; for example, 7 floors
		// give 287 pixels, and 257 - (123 + 287 + 23) = -176.
		this.minScrollY = min( 0, 257 - (123 + this.panelHeight + 23));
		this.maxScrollY = 0;
		Game.instance.achievements = this;
		switch(modeIndex) {
		case 0:
			direction = 1;
			this.speedPercent = 130;
			this.speedStep = 2;
			startEnergy = 3000;
			break;
		case 1:
			direction = 0;
			this.speedPercent = 100;
			this.speedStep = 3;
			startEnergy = 4000;
			break;
		default:
			direction = -1;
			this.speedPercent = 70;
			this.speedStep = 4;
			startEnergy = 5000;
			break;
		}

		// buildBoard must run before the actors are created, because they are built with this
		// screen and its arrays.
		this.buildBoard();
		// x = 248 is centerX(6), the right-hand column; y is the level just above the top row.
		int x = 40 + this.panelWidth - 16, y = this.panelHeight + 23;
		this.dropCursor = new Actor(this, true, true, 56, 23, x, y);
		this.playerCursor = new Actor(this, false, false, 56, 23, x, y);
		this.helperCursors = new Actor[2];
		for(int j = 0; j < 2; j++) {
			this.helperCursors[j] = new Actor(this, true, false, 56, 23, x, y);
		}

		this.fallers = new Enemy[this.fallerCount];
		for(int j = 0; j < this.floors; j++) {
			// The offset is 48..176, so x = 88..216 is centerX(1)..centerX(5), a random interior
			// column; faller j sits on row floors - 1 - j.
			int offset = 48 + 32 * random(5);
			this.fallers[j] = new Enemy(this, 56, 23, x, y, 40 + offset, 23 + (this.floors - 1 - j) * 41);
		}

		// stage is still 0 here, so setStage(1) passes its change check and loads the intro
		// frames.
		this.setStage(1);
		this.energy = startEnergy;
		this.hunter = null;
		this.floorBurnt = false;
		this.elapsedMs = 0;
		this.quickRescue = false;
		this.rescueCount = 0;
	}


	/**
	 * Difficulty 4 reuses the level-2 list; any difficulty outside 0..4 gives -1.
	 */
	private int pickBlockKind()
	{
		switch(this.difficulty) {
		case 0:
			return this.kindsLevel0[random(5)];
		case 1:
			return this.kindsLevel1[random(3)];
		case 2:
			return this.kindsLevel2[random(6)];
		case 3:
			return this.kindsLevel3[random(8)];
		case 4:
			return this.kindsLevel2[random(6)];
		}
		return -1;
	}


	/**
	 * Loading is shown only while building and only when Config.idleThreshold is positive.
	 */
	private void buildBoard()
	{
		if(Config.idleThreshold > 0) {
			Game.setLoading(true);
		}
		// Resets the static score, which the particles credit into.
		this.score = 0;
		this.cellCount = 7 * this.floors;
		this.spriteIds = new int[this.cellCount];
		this.blockSprites = new int[this.cellCount];
		this.blockTypes = new int[this.cellCount];
		this.blockHealth = new int[this.cellCount];
		this.blockFuses = new int[this.cellCount];
		this.regenTimers = new int[this.cellCount];
		this.blocks = new Block[this.cellCount];
		this.markers = new char[this.floors];
		this.particles = new int[20];
		// Each row gets one block at a random interior column, a 1-in-5 chance of a kind and a
		// 1-in-9 chance of a block on every interior cell, and one more kind forced at a random
		// interior cell if that cell has none yet.
		for(int row = 0; row < this.floors; row++) {
			int j = 1 + random(5) + row * 7;
			int k = 1 + random(5);
			this.blocks[k + row * 7] = new Block(this, k, row, 0);
			for(int col = 0; col < 7; col++) {
				int cell = col + row * 7;
				this.spriteIds[cell] = random(3) == 0 ? 26 : 27;
				this.blockFuses[cell] = 250;
				this.blockTypes[cell] = -1;
				if(col != 0 && col < 6) {
					if(this.blockSprites[cell] == 0 && random(5) == 0) {
						this.blockTypes[cell] = pickBlockKind();
						// A nonzero blockSprites value is the kind's sprite id and marks the cell
						// as holding a kind.
						this.blockSprites[cell] = this.blockIds[this.blockTypes[cell]];
						// For example, kind strength 60 in mode 0 gives 60 * 130 / 100 = 78.
						this.blockHealth[cell] = this.blockStrengths[this.blockTypes[cell]] * this.speedPercent / 100;
					}
					if(this.blocks[cell] == null && random(9) == 0) {
						this.blocks[cell] = new Block(this, col, row, 0);
					}
				}
			}

			if(this.blockSprites[j] == 0) {
				this.blockTypes[j] = pickBlockKind();
				this.blockSprites[j] = this.blockIds[this.blockTypes[j]];
				this.blockHealth[j] = this.blockStrengths[this.blockTypes[j]] * this.speedPercent / 100;
			}
		}

		// Edge columns overwrite the floor sprites drawn above: cell 0 gets one of the two plain
		// tiles, cell 6 gets 25, and higher rows alternate 25/24 on the left and 24/25 on the
		// right by row parity.
		this.spriteIds[0] = random(3) == 0 ? 26 : 27;
		this.spriteIds[6] = 25;
		for(int j = 1; j < this.floors; j++) {
			this.spriteIds[j * 7] = (j & 1) != 0 ? 25 : 24;
			this.spriteIds[j * 7 + 7 - 1] = (j & 1) != 0 ? 24 : 25;
		}

		if(Config.idleThreshold > 0) {
			Game.setLoading(false);
		}
	}


	public final void paint(Canvas2 canvas)
	{
		boolean focused = this == Game.currentScreen;
		// Shake is added to the scroll so the whole board jolts; areaX and areaY are the screen
		// positions of the grid's left edge and base line.
		int originX = this.scrollX + this.shakeX;
		int originY = this.scrollY + this.shakeY;
		int areaX = 40 - originX;
		int areaY = 257 - originY;
		// Java's % keeps the sign of -tickCount, so the clouds slide left from 0 to -(width - 1)
		// and wrap, while the hills slide right twice as fast; each layer is drawn twice so the
		// gap is covered.
		int cloudOffsetX = -this.tickCount % Display.getWidth();
		int cloudOffsetY = Canvas2.getSpriteHeight(98);
		int hillOffsetX = 2 * this.tickCount % Display.getWidth();
		canvas.color = 0;
		canvas.fillMode = 1;
		canvas.fillRect(0, 0, Display.getWidth(), Display.getHeight());
		canvas.drawSprite(98, cloudOffsetX, 0, 0);
		canvas.drawSprite(98, Canvas2.getSpriteWidth(98) + cloudOffsetX, 0, 0);
		canvas.drawSprite(99, hillOffsetX, cloudOffsetY, 0);
		canvas.drawSprite(99, -Canvas2.getSpriteWidth(99) + hillOffsetX, cloudOffsetY, 0);
		canvas.drawSprite(97, 0, 0, 0);
		this.drawBackdrop(canvas, 20 - originX, 234 - (this.floors + 1) * 41 - originY, 234 - originY);
		this.drawTiles(canvas, areaX, 7, areaY, this.floors, this.spriteIds);
		this.drawTop(canvas, areaX, areaY);
		this.playerCursor.drawSpeech(canvas, originX, areaY);
		this.dropCursor.drawSpeech(canvas, originX, areaY);
		// drawFrames also advances the break and burn animations, so those run at the rate paint
		// is called.
		this.drawFrames(canvas, areaX, areaY);
		this.drawGrid(canvas, areaX, 7, areaY);
		for(int cell = 0; cell < this.cellCount; cell++) {
			if(this.blocks[cell] != null) {
				this.blocks[cell].draw(canvas, originX, originY);
			}
		}

		this.drawStageIntro(canvas, areaX, areaY);
		if(this.hunter != null) {
			this.hunter.draw(canvas, originX, areaY);
		}

		for(int col = 0; col < this.fallerCount; col++) {
			this.fallers[col].draw(canvas, originX, areaY);
		}

		for(int col = 0; col < 2; col++) {
			this.helperCursors[col].draw(canvas, originX, areaY);
		}

		this.playerCursor.draw(canvas, originX, areaY);
		this.dropCursor.draw(canvas, originX, areaY);
		for(int col = 0; col < this.floors; col++) {
			if(this.markers[col] != 0) {
				canvas.drawSprite(456 + this.markers[col], centerX(0) - originX, centerY(col) - originY, 3);
			}
		}

		for(int col = 0; col < this.fallerCount; col++) {
			this.fallers[col].drawLabel(canvas, originX, areaY);
		}

		this.dropCursor.drawLadder(canvas, originX, areaY);
		this.playerCursor.drawLadder(canvas, originX, areaY);
		this.dropCursor.callForHelp(originX, areaY);
		this.playerCursor.callForHelp(originX, areaY);
		// Sprite 90 is drawn last over the board, anchored at the ground line y = 257.
		canvas.drawSprite(90, 28 - originX, 257 - originY, 40);
		if(focused) {
			if(!Config.softkeyReversed) {
				canvas.drawSprite(94, Config.leftKeyOffset, Display.getHeight(), 36);
				// The second softkey icon appears only while the player is alive, matching onKey,
				// which ignores that key otherwise.
				if(this.playerCursor.isAlive()) {
					canvas.drawSprite(93, Display.getWidth() - Config.rightKeyOffset, Display.getHeight(), 40);
				}
			} else {
				canvas.drawSprite(94, Display.getWidth() - Config.rightKeyOffset, Display.getHeight(), 40);
				if(this.playerCursor.isAlive()) {
					canvas.drawSprite(93, Config.leftKeyOffset, Display.getHeight(), 36);
				}
			}
		}

		this.drawTimer(canvas);
		this.playerCursor.drawLives(canvas);
		this.drawScore(canvas, 2);
		if(this.messageTimer > 0 && this.playerCursor.isAlive()) {
			this.messages.draw(canvas);
		}
	}


	public final void onKey(int keyCode)
	{
		// Both keys stop the player first so no held movement carries into the opened menu.
		if(keyCode == RIGHT_SOFTKEY) {
			if(this.playerCursor.isAlive()) {
				this.playerCursor.stopMoving();
				Game.instance.setScreen(SelectionMenu.create(this));
			}
		} else if(keyCode == LEFT_SOFTKEY) {
			this.playerCursor.stopMoving();
			Game.instance.setScreen(MenuState.createPauseMenu(this));
		}
	}


	public final void openMenu()
	{
		this.playerCursor.stopMoving();
		Game.instance.setScreen(MenuState.createPauseMenu(this));
	}


	public final void onExit()
	{
		if(this.playerCursor != null) {
			this.playerCursor.stopMoving();
		}
	}


	public final void keyPressed(int keyCode)
	{
		this.playerCursor.onKeyPressed(keyCode);
	}


	public final void keyReleased(int keyCode)
	{
		this.playerCursor.onKeyReleased(keyCode);
	}


	/**
	 * The first update after construction only clears running and opens the softkey menu, using up
	 * one demo play if a play limit is set; every later call runs the round.
	 */
	public final void update()
	{

		if(Game.cheatUnlocked) {
			if(Game.wasPressed(1905)) {
				Game.instance.setScreen(MenuState.createStatusMenu(this));
				return;
			}
			if(Game.wasPressed(1906)) {
				Game.instance.setScreen(MenuState.createQuitPage(this));
				return;
			}

			if(Game.wasPressed(1908)) {
				infiniteLives = !infiniteLives;
				return;
			}
		}
		if(this.running) {
			this.running = false;
			Game.instance.setScreen(MenuState.createSoftkeyMenu(this));
			if(Config.demoEnabled && Config.demoPlayLimit > 0) {
				Config.platReqMode -= 1;
				byte[] data = new byte[] { (byte)Config.platReqMode };
				ResourceManager.save(4, data);
			}
		} else {
			if(this.regenTimers != null) {
				// A cell whose regen timer crosses zero loses its block and finishes its rise; any
				// burnt cell (fuse at or below 0) asks tryDropAt for its row, cell / 7, on every
				// frame.
				for(int cell = 0; cell < this.cellCount; cell++) {
					if(this.regenTimers[cell] > 0) {
						this.regenTimers[cell] -= Game.instance.frameTime;
						if(this.regenTimers[cell] <= 0) {
							this.blocks[cell] = null;
							this.regenTimers[cell] = -1;
							this.finishRise(cell);
						}
					}
					if(this.blockFuses[cell] <= 0) {
						this.tryDropAt(cell / 7);
					}
				}

			}
			this.elapsedMs += Game.instance.frameTime;
			// The demo time limit ends the round and shows the about screen once elapsedMs reaches
			// it.
			if(Config.demoEnabled && Config.demoTimeLimit != 0L && this.elapsedMs >= Config.demoTimeLimit) {
				this.running = false;
				Game.instance.setScreen(MenuScreen2.createAbout(MenuScreen2.getMainMenu()));
			}
			this.updateParticles(2);
			// Three rescues within 30 s set the flag; addStat records stat 7 only the first time.
			if(this.rescueCount >= 3 && this.elapsedMs <= 30000) {
				this.quickRescue = true;
				addStat(7);
			}
			boolean allClear = true;
			this.tickCount++;
			this.advanceStage();
			if(this.messageCooldown > 0) {
				this.messageCooldown--;
			}
			if(this.messageTimer > 0) {
				this.messageTimer--;
			}
			// shakeX keeps its magnitude of 1 and only flips sign, so the board swings left and
			// right for the 7 ticks hitBlock sets.
			if(this.shakeTicks != 0) {
				if(--this.shakeTicks == 0) {
					this.shakeX = 0;
					this.shakeY = 0;
				} else {
					this.shakeX = -this.shakeX;
					this.shakeY = -random(2);
				}
			}
			for(int col = 0; col < this.floors; col++) {
				// Markers animate from 1 to 7; 7 is the resting value consumeMark requires, and
				// paint draws sprite 456 + marker.
				if(this.markers[col] != 0 && this.markers[col] < 7) {
					this.markers[col]++;
				}
			}

			for(int col = 0; col < 2; col++) {
				this.helperCursors[col].update();
			}

			this.playerCursor.update();
			// Runs right after the player moves, so the scroll chases this frame's position.
			this.followCursor();
			this.dropCursor.update();
			// Fallers in state 0 are skipped entirely.
			for(int col = 0; col < this.fallerCount; col++) {
				if(this.fallers[col].state != 0) {
					this.fallers[col].update();
				}
			}

			if(this.hunter != null) {
				allClear = false;
			}
			// Once the round is won, exitTimer counts frames and the status menu opens after 30 +
			// Actor.shakeOffset of them; blocks are no longer updated meanwhile.
			if(this.exitTimer != 0) {
				if(++this.exitTimer > 30 + Actor.shakeOffset) {
					Game.instance.setScreen(MenuState.createStatusMenu(this));
					Actor.shakeOffset = 0;
				}
			} else if(this.playerCursor.state == 0) {
				Game.instance.setScreen(MenuState.createQuitPage(this));
			} else {
				for(int cell = 0; cell < this.cellCount; cell++) {
					if(this.blocks[cell] != null) {
						allClear = false;
						this.blocks[cell].update();
					}
				}

				// The round is won only when there is no hunter, no block remains, and the stage-3
				// animation has played out.
				if(allClear && this.stage == 3 && this.stageFrame >= this.stageLength) {
					this.exitTimer = 1;
					this.playerCursor.setState(12);
				}
			}
		}
		// Sound requests made anywhere during the frame are played here, one per frame, and the
		// latest request wins.
		if(pendingSound >= 0) {
			Audio.play(pendingSound, false);
			pendingSound = -1;
		}
	}


	public static int columnOf(int posX)
	{
		// For example, x = 100 gives (100 - 40) / 32 = 1; division truncates toward zero, so x
		// from 9 to 39 also gives column 0.
		return (posX - 40) / 32;
	}


	public static int rowOf(int posY)
	{
		// Rows count upward from y = 23: y = 105 gives (105 - 23) / 41 = 2.
		return (posY - 23) / 41;
	}


	public final int spriteAt(int posX, int posY)
	{
		int col = columnOf(posX);
		int row = rowOf(posY);
		// Returns 0 for columns off the grid and for rows at or past floors.
		if(col < 0 || col >= 7 || row >= this.floors) {
			return 0;
		} else {
			return this.spriteIds[col + 7 * row];
		}
	}


	public static int centerX(int col)
	{
		return 40 + 32 * col + 16;
	}


	public static int centerY(int row)
	{
		// Row 0 sits at y = 234 and each higher row is 41 pixels further up.
		return 234 - 41 * row;
	}


	public final int blockAt(int posX, int posY)
	{
		if(posX >= 0 && posX < this.panelWidth) {
			// A hunter under the point is reported as 3 before any cell is checked.
			if(this.hunter != null && this.hunter.isTouching(posX, posY)) {
				return 3;
			}
			if(posY < this.panelHeight) {
				int cell = columnOf(posX) + rowOf(posY) * 7;
				if(cell >= 0 && cell < this.blocks.length && this.blocks[cell] != null) {
					return this.blocks[cell].kind;
				}
			}
		}
		return -1;
	}


	/**
	 * Hits interior columns only. Inside the grid it damages the block there and, when hit is set
	 * on a cell with a kind, also heals that kind by hp, capped at its scaled strength: strength
	 * 80 in mode 2 caps at 56. Returns true only when a block was found.
	 */
	public final boolean damageBlock(int posX, int posY, int hp, boolean hit)
	{
		int col = columnOf(posX);
		if(this.hunter != null && hit) {
			this.hunter.checkHit(posX, posY);
		}
		if(col > 0 && col < 6) {
			int row = rowOf(posY);
			if(row < this.floors) {
				int cell = col + row * 7;
				if(this.blocks[cell] != null) {
					this.blocks[cell].hit(hp);
					if(hit && this.blockSprites[cell] != 0) {
						this.blockHealth[cell] += hp;
						if(this.blockHealth[cell] > this.blockStrengths[this.blockTypes[cell]] * this.speedPercent / 100) {
							this.blockHealth[cell] = this.blockStrengths[this.blockTypes[cell]] * this.speedPercent / 100;
						}
					}
					return true;
				}
			} else {
				// Rows at or above floors are the energy-bar strip: within barWidth + 16 pixels of
				// x = 152, energy drains by the frame time, and at 0 or below the round moves to
				// stage 3.
				int barWidth = this.energyBarWidth();
				int sliderPos = abs(posX - 40 - this.panelWidth / 2);
				if(sliderPos < barWidth + 16) {
					this.energy -= Game.instance.frameTime;
				}
				if(this.energy <= 0) {
					this.setStage(3);
				}
			}
		}
		return false;
	}


	public final void clearBlock(int col, int row)
	{
		this.blocks[col + row * 7] = null;
	}


	private boolean hasActiveHelper()
	{
		for(int col = 0; col < 2; col++) {
			Actor helper = this.helperCursors[col];
			if(helper != null && helper.isAlive()) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns null as soon as any helper's limitY equals row and rowOf(limitX) equals col;
	 * otherwise returns the last ready helper in index order, or null if none is ready.
	 */
	private Actor findFreeCursor(int col, int row)
	{
		Actor result = null;
		for(int j = 0; j < 2; j++) {
			Actor helper = this.helperCursors[j];
			if(helper.isReady()) {
				result = helper;
			}
			if(helper.limitY == row && rowOf(helper.limitX) == col) {
				return null;
			}
		}

		return result;
	}


	public final Enemy findFallerAt(int posX, int posY)
	{
		for(int col = 0; col < this.fallerCount; col++) {
			Enemy faller = this.fallers[col];
			int st = faller.state;
			// Only fallers in states 1 to 4 within 10 pixels count; the first in index order wins.
			if(faller.isNear(posX, posY, 10) && (st == 1 || st == 2 || st == 3 || st == 4)) {
				return faller;
			}
		}

		return null;
	}


	public final boolean hasRoom(int row, int charge, boolean ready)
	{
		// y is the row's base line, so only a hunter in state 11 standing on this row takes part.
		int cell = row * 7;
		int y = 23 + 41 * row;
		int hunterCol = -1;
		if(this.hunter != null && this.hunter.y == y && this.hunter.state == 11) {
			hunterCol = columnOf(this.hunter.x);
		}
		// Scans interior cells 1..5 of the given row. The first block (or a hunter in state 11 on
		// that row) decides by charge != 0, and the first burnt fuse decides by ready.
		for(int j = 1; j < 6; j++) {
			if(this.blocks[j + cell] != null || hunterCol == j) {
				if(charge != 0) {
					return true;
				}
				break;
			}
			if(this.blockFuses[j + cell] <= 0) {
				if(ready) {
					return true;
				}
				break;
			}
		}

		return false;
	}


	/**
	 * Succeeds only when hasRoom finds a block or a burnt fuse on the row and a free helper
	 * exists; the helper starts at the right edge, x = 248, 5 pixels above the row's base line.
	 */
	private boolean tryDropAt(int row)
	{
		if(row < this.floors) {
			Actor helper = this.findFreeCursor(row, 4);
			if(this.hasRoom(row, 1, true)) {
				if(helper != null) {
					helper.launch(4, 40 + this.panelWidth - 16, 23 + 41 * row + 5, null);
					return true;
				}
				// When no helper can be sent, the message tells apart whether any helper is still
				// alive.
				if(this.hasActiveHelper()) {
					this.showMessage(125);
				} else {
					this.showMessage(126);
				}
			}
		}
		return false;
	}


	/**
	 * A row with a marker still set cannot take a spawn; the helper enters from x = 0.
	 */
	public final boolean trySpawnAt(int row, boolean announce)
	{
		if(row < this.floors) {
			Actor helper = this.findFreeCursor(row, 1);
			if(this.markers[row] == 0 && helper != null) {
				helper.launch(1, 0, 23 + 41 * row + 10, null);
				if(announce) {
					this.showMessage(129);
				}
				return true;
			}
		}
		return false;
	}


	public final void onAction(int action)
	{
		int row = rowOf(this.playerCursor.posY);
		switch(action) {
		case 0:
			// Messages go through showText's cooldown, so if tryDropAt already showed one, this
			// one is dropped.
			if(this.hasActiveHelper()) {
				if(this.tryDropAt(row)) {
					this.showMessage(124);
				}
			} else {
				this.showMessage(126);
			}
			break;
		case 1:
			if(this.hasActiveHelper()) {
				if(this.trySpawnAt(row, false)) {
					this.showMessage(127);
				}
			} else {
				this.showMessage(128);
			}
			break;
		}
	}


	private void followCursor()
	{
		// Horizontally the view eases toward centring the player, covering 20 / display-width of
		// the gap per frame: a 120-pixel gap on a 240-pixel display moves 10 pixels. Gaps under
		// width / 20 round to no movement.
		int wantX = this.playerCursor.posX - Display.getWidth() / 2;
		int wantY = 234 - Display.getHeight() / 2 - this.playerCursor.posY;
		if(wantX != this.scrollX) {
			this.scrollX = this.scrollX + (wantX - this.scrollX) * 20 / Display.getWidth();
			this.scrollX = max(min(this.scrollX, this.maxScrollX), this.minScrollX);
		}
		// Vertically it moves 1 pixel per frame, or 4 while the player is in state 15 going up or
		// state 13 going down, clamped to the scroll limits.
		if(wantY > this.scrollY) {
			if(this.scrollY < this.maxScrollY) {
				if(this.playerCursor.state != 15) {
					this.scrollY++;
				} else {
					this.scrollY += 4;
					if(this.scrollY > this.maxScrollY) {
						this.scrollY = this.maxScrollY;
					}
				}
			}
		} else if(wantY < this.scrollY && this.scrollY > this.minScrollY) {
			if(this.playerCursor.state == 13) {
				this.scrollY -= 4;
				if(this.scrollY < this.minScrollY) {
					this.scrollY = this.minScrollY;
				}
			} else {
				this.scrollY--;
			}
		}
	}


	/**
	 * Row index floors is the strip just above the top grid row, where the energy bar sits and the
	 * hunter starts.
	 */
	public final boolean isBottomRow(int posY)
	{
		if(rowOf(posY) == this.floors) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * A cell with a kind loses 1 health per call. When it breaks, explosive kinds shake the board
	 * and spawn blocks up to two columns away, others only one; blockHealth then holds the break
	 * animation's starting sprite as a negative value.
	 */
	public final void hitBlock(int col, int row)
	{
		int cell = col + row * 7;
		if(this.blockSprites[cell] != 0) {
			if(--this.blockHealth[cell] <= 0) {
				this.blockSprites[cell] = 0;
				if(this.explosiveTypes[this.blockTypes[cell]]) {
					this.shakeX = 2 * random(2) - 1;
					this.shakeY = -random(2);
					this.shakeTicks = 7;
					this.blockHealth[cell] = -504;
					this.spawnBlock(col - 1, row);
					this.spawnBlock(col + 1, row);
					this.spawnBlock(col - 2, row);
					this.spawnBlock(col + 2, row);
				} else {
					this.blockHealth[cell] = -471;
					this.spawnBlock(col - 1, row);
					this.spawnBlock(col + 1, row);
				}
				pendingSound = 1;
			}
			return;
		}
		// Burnt and indestructible cells ignore hits.
		if(this.blockFuses[cell] <= 0 || this.blockFuses[cell] >= 10000) {
			return;
		}
		int id = this.spriteIds[cell];
		// The fuse never drops below 50 here; at speedStep 2 from 250, the tile changes at 200
		// after 25 hits, at 150 after 50 and at 50 after 100. Only the matching tile ids advance,
		// so each stage steps once.
		this.blockFuses[cell] -= this.speedStep;
		if(this.blockFuses[cell] <= 50) {
			this.blockFuses[cell] = 50;
		}
		if(this.blockFuses[cell] <= 50) {
			if(id == 9) {
				this.spriteIds[cell] = 10;
			} else if(id == 13) {
				this.spriteIds[cell] = 14;
			}
		} else if(this.blockFuses[cell] <= 150) {
			if(id == 8) {
				this.spriteIds[cell] = 9;
			} else if(id == 12) {
				this.spriteIds[cell] = 13;
			}
		} else if(this.blockFuses[cell] <= 200) {
			if(id == 27) {
				this.spriteIds[cell] = 8;
			} else if(id == 26) {
				this.spriteIds[cell] = 12;
			}
		}
	}


	/**
	 * Compares the player's row with the argument, despite its name.
	 */
	public final boolean cursorOnRow(int posY)
	{
		if(rowOf(this.playerCursor.posY) == posY) {
			return true;
		} else {
			return false;
		}
	}


	public final void spawnBlock(int col, int row)
	{
		int cell = col + row * 7;
		// Edge columns, rows past the top, occupied cells and burnt or indestructible cells are
		// skipped, so hitBlock's col ± 2 near the edges does nothing.
		if(col > 0 && col < 6 && cell < this.blocks.length && this.blocks[cell] == null && this.blockFuses[cell] > 0 && this.blockFuses[cell] < 10000) {
			this.blocks[cell] = new Block(this, col, row, 1);
		}
	}


	/**
	 * Burns the cell. If it held a block and is not row 0, blocks spawn in the three cells below
	 * it. The 2000 ms timer is counted down by update, which then calls finishRise.
	 */
	private void destroyBlock(int col, int row)
	{
		int cell = col + row * 7;
		this.blockFuses[cell] = 0;
		if(row != 0 && this.blocks[cell] != null) {
			this.spawnBlock(col, row - 1);
			this.spawnBlock(col + 1, row - 1);
			this.spawnBlock(col - 1, row - 1);
		}
		this.regenTimers[cell] = 2000;
	}


	private void finishRise(int cell)
	{
		pendingSound = 6;
		if(this.spriteIds[cell] == 10) {
			this.spriteIds[cell] = 11;
		} else if(this.spriteIds[cell] == 14) {
			this.spriteIds[cell] = 15;
		}
		this.floorBurnt = true;
	}


	/**
	 * A fuse at exactly 50 is destroyed on this call, which still returns false. Digging is
	 * allowed only after the burn has finished (fuse at or below 0 and timer at -1); row 0 and
	 * rows past the grid never allow it.
	 */
	public final boolean canDig(int posX, int posY)
	{
		int row = rowOf(posY);
		if(row == 0 || row >= this.floors) {
			return false;
		}
		int col = columnOf(posX);
		int cell = col + row * 7;
		if(this.blockFuses[cell] == 50) {
			this.destroyBlock(col, row);
			return false;
		}
		if(this.blockFuses[cell] <= 0 && this.regenTimers[cell] < 0) {
			return true;
		} else {
			return false;
		}
	}


	public final void attachCursor(Actor source)
	{
		// Only an idle drop cursor (state 0) is launched; it starts 5 pixels above the source and
		// is linked to it.
		if(this.dropCursor.state == 0) {
			this.dropCursor.launch(3, source.posX, source.posY + 5, source);
		}
	}


	private void drawFrames(Canvas2 canvas, int originX, int areaY)
	{
		for(int row = 0; row < this.floors; row++) {
			int rowY = areaY - 23 - row * 41;
			for(int col = 0; col < 7; col++) {
				int cell = col + row * 7;
				int blockX = originX + col * 32 + 16;
				if(this.blockSprites != null && this.blockSprites[cell] != 0) {
					canvas.drawSprite(this.blockSprites[cell], blockX, rowY, 3);
				}
				int hp;
				// The break animation draws sprite -hp and steps once per paint: from -471 it runs
				// 12 frames to -482, from -504 it runs 10 frames to -513, then resets to 0.
				if(this.blockHealth != null && (hp = this.blockHealth[cell]) < 0) {
					canvas.drawSprite(-hp, blockX, rowY, 3);
					if(hp == -482 || hp == -513) {
						this.blockHealth[cell] = 0;
					} else {
						this.blockHealth[cell]--;
					}
				}
				if(this.blockFuses != null) {
					// After the regen timer ends, the burnt cell shows sprites 464 to 470 as the
					// fuse counts from 0 down to -7, where drawing stops.
					if(this.blockFuses[cell] <= 0 && this.blockFuses[cell] > -7 && this.regenTimers[cell] < 0) {
						canvas.drawSprite(464 - this.blockFuses[cell], blockX, rowY, 3);
						this.blockFuses[cell]--;
					} else if(this.blockFuses[cell] == 10000) {
						int x1 = blockX - 16 + 1, x2 = blockX + 16 - 1;
						canvas.color = 10316914;
						canvas.drawLine(x1, rowY, x2, rowY);
						canvas.color = 6311247;
						canvas.drawLine(x1, rowY + 1, x2, rowY + 1);
						canvas.color = 15331301;
						canvas.drawLine(x1, rowY + 2, x2, rowY + 2);
					}
				}
			}
		}
	}


	/**
	 * The building's wall behind the floors, from topY down to bottomY and the ground row below
	 * it.
	 */
	private void drawBackdrop(Canvas2 canvas, int x, int topY, int bottomY)
	{
		canvas.color = 7031850;
		canvas.fillMode = 1;
		// 20 pixels of margin on both sides of the 224-pixel panel; the extra 23 covers the ground
		// strip under the lowest floor line.
		canvas.fillRect(x, topY, 20 + this.panelWidth + 20, bottomY - topY + 23);
	}


	/**
	 * The floor sprite of every cell, standing on its row's floor line; cells are 32 wide from
	 * originX and rows 41 tall upward from areaY - 23.
	 */
	private void drawTiles(Canvas2 canvas, int originX, int width, int areaY, int rows, int[] sprites)
	{
		for(int row = 0; row < rows; row++) {
			int rowY = areaY - 23 - row * 41;
			for(int col = 0; col < width; col++) {
				canvas.drawSprite(sprites[col + row * width], originX + col * 32 + 16, rowY, 33);
			}
		}
	}


	/**
	 * The floor lines, one above each row and one under the lowest.
	 */
	private void drawGrid(Canvas2 canvas, int originX, int width, int areaY)
	{
		canvas.color = 3815994;
		for(int row = 0; row <= this.floors; row++) {
			int rowY = areaY - 23 - row * 41;
			// Each line spans the 7 columns, 7 * 32 - 1 = 223 pixels.
			canvas.drawLine(originX, rowY, originX + width * 32 - 1, rowY);
		}
	}


	private void drawTop(Canvas2 canvas, int originX, int areaY)
	{
		// Drawn over the right-hand column, 5 pixels below the floor line above the top row.
		canvas.drawSprite(70, originX + 224 - 16, areaY - 23 + 5 - this.floors * 41, 33);
	}


	private void drawTimer(Canvas2 canvas)
	{
		// For 65000 ms this gives 1 minute and 5 seconds; seconds under 10 are passed as a
		// zero-padded string, so 5 becomes "05".
		int minutes = this.elapsedMs / 60000;
		int seconds = this.elapsedMs / 1000 % 60;
		String template = format(Strings.get(143), "%2d", minutes);
		String text;
		if(seconds > 9) {
			text = format(template, "%02d", seconds);
		} else {
			text = format(template, "%02d", "0" + Integer.toString(seconds));
		}
		canvas.setFont(2);
		// Hidden while the selection menu is open or another screen is current.
		if(!SelectionMenu.menuOpen && Game.currentScreen == Game.instance.achievements) {
			canvas.drawString(text, Display.getWidth() / 2, Display.getHeight(), 33);
		}
	}


	public final void showMessage(int textId)
	{
		this.showText(Strings.get(textId));
	}


	private void showText(String text)
	{
		// A message shows for 15 updates and blocks the next one for 90, so any text requested
		// during the cooldown is dropped, not queued.
		if(this.messageCooldown == 0) {
			this.messages.showText(text);
			this.messageTimer = 15;
			this.messageCooldown = 6 * this.messageTimer;
		}
	}


	private void setStage(int newStage)
	{
		// Setting the current stage again does nothing, so its frame counter is not restarted.
		if(this.stage != newStage) {
			switch(newStage) {
			case 1:
				this.stageFrames = this.introFrames;
				this.stageLength = 3;
				break;
			case 2:
				this.stageFrames = this.frames2;
				this.stageLength = 7;
				break;
			case 3:
				this.stageFrames = this.frames3;
				this.stageLength = 9;
				this.pendingSound = 4;
				// Entering stage 3 plays a sound and sends a 300-point particle from the top
				// centre of the board toward the score.
				spawnParticle(300, 40 + this.panelWidth / 2, 234 - this.panelHeight);
				break;
			case 4:
				this.stageFrames = this.frames4;
				this.stageLength = 5;
				break;
			}
			this.stageFrame = 0;
			this.stage = newStage;
		}
	}


	private void drawStageIntro(Canvas2 canvas, int originX, int areaY)
	{
		int y = areaY - 23 - this.panelHeight;
		int x = originX + this.panelWidth / 2;
		int hw;
		if(this.stage != 3) {
			int barWidth;
			// The bar's half-width scales with remaining energy: a 40-pixel sprite at 1500 of 3000
			// energy gives 20. Both end sprites are clipped to the 2 * hw span above the board.
			hw = ( barWidth = Canvas2.getSpriteWidth(551) ) * this.energy / startEnergy;
			canvas.setClip(x - hw, 0, 2 * hw, y);
			canvas.drawSprite(551 + this.tickCount % 3, x - hw + barWidth, y, 40);
			canvas.drawSprite(554 + this.tickCount % 3, x + hw - barWidth, y, 36);
			canvas.setClip(0, 0, Display.getWidth(), Display.getHeight());
		}
		// Stage 3 never resets its frame counter, so after its last frame stageFrame stays past
		// the array end and nothing is drawn.
		if(this.stage != 3 || this.stageFrame < this.stageLength) {
			canvas.drawSprite(this.stageFrames[this.stageFrame], x, y, 3);
		}
		// From frame 4 of stage 2, an extra sprite 549 + (frame - 4) appears 8 pixels above.
		if(this.stage == 2 && this.stageFrame >= 4) {
			canvas.drawSprite(549 + this.stageFrame - 4, x, y - 8, 3);
		}
	}


	private void advanceStage()
	{
		if(this.hunter != null) {
			this.hunter.update();
		}
		// Stage 1 loops until energy falls below half, which sends every finished loop to stage 4,
		// or until a 1-in-10 roll picks a change. That change goes to stage 4 with chance 1 / (4 +
		// direction): 1/5 in mode 0, 1/4 in mode 1, 1/3 in others, and to stage 2 otherwise.
		if(++this.stageFrame >= this.stageLength) {
			switch(this.stage) {
			case 1:
				if(this.energy < startEnergy / 2) {
					this.setStage(4);
				} else if(random(10) == 0) {
					this.setStage(random(4 + direction) == 0 ? 4 : 2);
				} else {
					this.stageFrame = 0;
				}
				return;
			case 2:
				this.setStage(1);
				return;
			case 3:
				return;
			case 4:
				if(this.hunter == null) {
					// Stage 4 creates a hunter at the top centre only if none exists, then returns
					// to stage 1.
					this.hunter = new Chaser(this, 40 + this.panelWidth / 2, 23 + this.panelHeight, 56, 40 + this.panelWidth - 16, 23);
				}
				this.setStage(1);
				return;
			}
		}
	}


	public final void clearOverlay()
	{
		this.hunter = null;
	}


	public final boolean overlayContains(int posX, int posY)
	{
		if(this.hunter != null && this.hunter.onTouched(posX, posY)) {
			return true;
		} else {
			return false;
		}
	}


	private int energyBarWidth()
	{
		// Negative when energy has drained below 0, since damageBlock subtracts whole frame times.
		return Canvas2.getSpriteWidth(551) * this.energy / startEnergy;
	}


	public final boolean touchesEnergyBar(int posX, int posY)
	{
		if(rowOf(posY) != this.floors) {
			return false;
		}
		if(this.energyBarWidth() < 0) {
			return false;
		}
		int barWidth = this.energyBarWidth();
		// The distance from x = 152.
		int distance = abs(posX - 40 - 112);
		// During stages 2 and 4, a bar narrower than 20 pixels still counts as touched for x in
		// (128, 128 + SLIDER_WIDTH].
		if((this.stage == 2 || this.stage == 4) && barWidth > 0 && rowOf(posY) == this.floors && barWidth < 20 && posX <= 112 + SLIDER_WIDTH + 16 && posX > 112 + 16) {
			distance = -1;
		}
		if(barWidth > 0 && rowOf(posY) == this.floors && distance < barWidth) {
			return true;
		} else {
			return false;
		}
	}


	public final int getBlockStrength(int col, int row)
	{
		// Negative columns read column 0 of the row; the value returned is the fuse, not kind
		// health.
		if(col < 0) {
			col = 0;
		}
		return this.blockFuses[col + row * 7];
	}


	public final void setIndestructible(int col, int row)
	{
		// 10000 is the value hitBlock and spawnBlock skip and drawFrames draws as three coloured
		// lines.
		this.blockFuses[col + row * 7] = 10000;
	}


	public final boolean consumeMark(int row)
	{
		// Succeeds only once the marker has finished rising to 7, and clears it so the row can
		// take a new spawn.
		if(row < this.markers.length && this.markers[row] == 7) {
			this.markers[row] = 0;
			return true;
		} else {
			return false;
		}
	}


	public final void markBlock(int row)
	{
		this.markers[row] = 1;
	}


	public final void spawnParticle(int value, int x, int y)
	{
		int length = particles.length;
		// Five slots of four ints; a value of 0 marks a free slot, so a zero-value particle is
		// never stored, and when all slots are full the particle is dropped.
		for(int j = 0; j < length; j += 4) {
			if(particles[0 + j] == 0) {
				particles[0 + j] = value;
				// Stored in screen coordinates: the board y is flipped against the ground line at
				// 257, less the scroll and 20 more pixels.
				particles[1 + j] = x - this.scrollX;
				particles[2 + j] = 257 - y - this.scrollY - 20;
				particles[3 + j] = 10;
				return;
			}
		}

	}


	private void updateParticles(int font)
	{
		int xTarget = Display.getWidth() - 2;
		int yTarget = 2 + Canvas2.getTextOffset(font);
		int length = this.particles.length;
		// Only the first occupied slot is handled per call. It moves toward the score until its
		// steps run out; then its value is credited to both totals, each floored at 0, and the
		// slot is freed.
		for(int j = 0; j < length; j += 4) {

			if(this.particles[0 + j] != 0) {
				if(this.particles[3 + j] > 0) {
					// Each step covers 1 / steps of the remaining distance: 100 pixels with 10
					// steps left moves 10, and the last step, with 1 left, lands on the target.
					this.particles[1 + j] = this.particles[1 + j] + (xTarget - this.particles[1 + j]) / this.particles[3 + j];
					this.particles[2 + j] = this.particles[2 + j] - (this.particles[2 + j] - yTarget) / this.particles[3 + j];
					this.particles[3 + j]--;
					return;
				}
				Game.instance.highScores.score += this.particles[0 + j];
				if(Game.instance.highScores.score < 0) {
					Game.instance.highScores.score = 0;
				}
				score += this.particles[0 + j];
				if(score < 0) {
					score = 0;
				}
				this.particles[0 + j] = 0;
				return;
			}
		}

	}


	private void drawScore(Canvas2 canvas, int font)
	{
		canvas.setFont(font);
		int x = Display.getWidth() - 2;
		int y = 2 + Canvas2.getTextOffset(font);
		// Right-aligned near the top-right corner, the same point the particles fly to.
		canvas.drawString(Integer.toString(score), x, y, 40);
		int length = particles.length;
		for(int j = 0; j < length; j += 4) {
			if(particles[0 + j] != 0) {
				Integer.toString(particles[0 + j]);
			}
		}

	}


	public static void addStat(int id)
	{
		// Records the stat only while its count is 0 and saves right away, so repeated calls from
		// update cost nothing after the first.
		if(Game.instance.highScores.hitCounts != null && id < Game.instance.highScores.hitCounts.length && Game.instance.highScores.hitCounts[id] == 0) {
			Game.instance.highScores.hitCounts[id]++;
			Game.instance.highScores.save();
		}
	}

	static {
		// The full energy-bar width, the same value energyBarWidth scales from.
		SLIDER_WIDTH = Canvas2.getSpriteWidth(551);
	}
}
