/**
 * Represents one map character: its pixel position, the cell it is moving into, a current and a
 * pending action, and the animation frame it reads from GameData.spriteBanks. Scripts and key
 * input request changes through setAction, setFacing and the start methods. update applies those
 * requests only when the sprite sits exactly on its cell, then advances the animation timer and,
 * while walking, claims the next cell with tryMove and slides toward it. tick ends scripted walks
 * before calling update, draw queues the body, shadow and overhead effects to SpritePool, and
 * finished scripted work reports back once through fireCallback.
 */
public class Sprite
{
	GameMain manager;
	int speed;
	int baseSpeed;
	int pixelsPerTick;
	int animDir;
	int nextAnimDir;
	/**
	 * Builds by 5 on every eighth tick of walking on maps 0 and 82; once it passes
	 * BattleScene.encounterThreshold, a battle starts at the next cell, and the meter restarts at
	 * 5.
	 */
	byte encounterMeter = 10;
	public static final byte TYPE_NONE = 0;
	public static final byte KEY_RIGHT = -4;
	/**
	 * posX/posY are pixel coordinates; lastX/lastY are zeroed at the start of each update and hold
	 * the position again once it ends.
	 */
	int posX, posY, dirIndex, facing, lastX, lastY, drawCount;
	short WIDTH = 16, HEIGHT = 16;
	int stepX = 0, stepY = 0;
	/**
	 * nextAction is the requested action; update copies it into currentAction only at a cell
	 * boundary, so a request made mid-step waits for the step to finish.
	 */
	byte currentAction, nextAction, frameIndex;
	int animStep;
	int[][] attribs;
	byte moveMode;
	boolean hasQuestMarker = false;
	byte defaultDelay;
	short spriteId;
	boolean isPass;
	int npcIndex;
	String name;
	int imageSet;
	int attribIndex;
	boolean visible = true, hidden;
	byte offsetX, offsetY;
	byte timer = 0;
	byte flip;
	short[][] waypoints;
	boolean paused;
	public static final byte ACTION_STAND = -1;
	public static final byte ACTION_WALK = -2;
	public static final byte ACTION_GOTO = -3;
	public static final byte ANIM_IDLE = 0, ANIM_UP = 1, ANIM_RIGHT = 2, ANIM_DOWN = 3, ANIM_LEFT = 4, ANIM_ATTACK = 5, ANIM_HURT = 6, ANIM_DIE = 7, ANIM_JUMP = 8, ANIM_FALL = 9, ANIM_CAST = 10, ANIM_GUARD = 11, ANIM_TALK = 12, ANIM_WAIT = 13, ANIM_SPECIAL = 14;
	public static final byte DIR_FRAME_0 = 0, DIR_FRAME_1 = 1, DIR_FRAME_2 = 2, DIR_FRAME_3 = 3, DIR_FRAME_4 = 4, DIR_FRAME_5 = 5, DIR_FRAME_6 = 6;
	public static final byte DIR_UP = 0, DIR_RIGHT = 1, DIR_DOWN = 2, DIR_LEFT = 3;
	public static final String[] DIRECTION_NAMES = {"up", "right", "down", "left"};
	int overheadRow = -1;
	int overheadFrame, overheadTimer;
	static final int UNIT = 1;
	boolean walking;
	int targetX, targetY;
	/**
	 * Pixel position of the cell the sprite occupies or is heading to, with gridY kept one less
	 * than the matching posY; atGrid compares against gridY + 1 for that reason.
	 */
	int gridX, gridY;
	boolean atGrid;
	boolean encounterDue = false;
	public int facingAfterWalk;
	public boolean passAfterWalk = false;
	int markerFrame = 0, markerTimer = 0;
	/**
	 * Ticks needed to cross one tile, by speed level: level 0 gives 8, level 3 or 4 gives 1, so a
	 * higher level is faster.
	 */
	static byte[] SPEED_TABLE = new byte[]{8, 4, 2, 1, 1};
	byte turnCounter;
	static byte TURN_DELAY = 3;
	byte waypointIndex;
	boolean stopAtCell;
	int moveSteps;
	/**
	 * moving is set by startMove and walking by startMoveTo; notifyOnAnimEnd makes the end of an
	 * animation loop fire the callback.
	 */
	boolean moving, notifyOnAnimEnd;
	int delayTicks;
	boolean moved;
	boolean forceMove = false;
	Callback callback;
	String callbackTag;

	/**
	 * Accepts a direction name from DIRECTION_NAMES and returns its index, 0 up to 3 for up,
	 * right, down and left; any other text falls back to Callback.parseInt.
	 */
	public static int parseDirection( String s )
	{
		int i = 0;
		while (i < DIRECTION_NAMES.length)
		{
			if (s.equals(DIRECTION_NAMES[i]))
			{
				return i;
			}
			i++;
		}
		return Callback.parseInt(s);
	}

	public Sprite( GameMain manager, int index )
	{
		// The index is narrowed to a byte, so values outside -128..127 wrap before they are
		// compared with GameMain.activeIndex.
		this.npcIndex = (byte)index;
		this.manager = manager;
	}

	/**
	 * Reads one "key value" definition line. A "name" line must come before any "visible" line,
	 * because the visible branch calls name.equals.
	 */
	public void applyProperty( String line )
	{
		String[] splitString = Callback.splitOnce(line, " ");
		if (splitString[0].equals("name"))
		{
			this.name = splitString[1];
		}
		else if (splitString[0].equals("move"))
		{
			// A true move flag gives moveMode 0, random wandering; false gives -1, which makes
			// updateMoveMode do nothing.
			this.moveMode = (byte)(Callback.parseBoolean(splitString[1]) ? 0 : -1);
		}
		else if (splitString[0].equals("scriptVar"))
		{
			this.hasQuestMarker = splitString[1].equals("null") ? false : Callback.parseBoolean(splitString[1]);
		}
		else
		{
			if (splitString[0].equals("attrib"))
			{
				// Entries are separated by "^", and each holds six comma-separated integers; an
				// entry with fewer than six values throws.
				String[] attributes = Callback.split(splitString[1], "^");
				int length = attributes.length;
				this.attribs = new int[length][6];
				for (int i = 0; i < length; i++)
				{
					String[] values = Callback.split(attributes[i], ",");
					this.attribs[i][0] = Callback.parseInt(values[0]);
					this.attribs[i][1] = Callback.parseInt(values[1]);
					this.attribs[i][2] = Callback.parseInt(values[2]);
					this.attribs[i][3] = Callback.parseInt(values[3]);
					this.attribs[i][4] = Callback.parseInt(values[4]);
					this.attribs[i][5] = Callback.parseInt(values[5]);
					// Shifts column 2 down by column 4 and adds 16; for example, y 100 with column
					// 4 equal to 24 becomes 92.
					this.attribs[i][2] = this.attribs[i][2] - this.attribs[i][4] + 16;
				}
				// Image set, position and facing all come from the entry chosen by attribIndex,
				// which is 0 unless it was set before this line.
				this.imageSet = (byte)this.attribs[this.attribIndex][0];
				this.spriteId = GameMain.findImageIndex("s" + this.imageSet);
				if (this.spriteId == 325)
				{
					this.spriteId = 320;
				}
				if (this.spriteId == 331)
				{
					this.spriteId = 193;
				}
				if (this.spriteId == -1)
				{
					System.out.println("not find the Sprite`s imageIndex!!");
				}
				this.posX = this.attribs[this.attribIndex][1];
				this.posY = this.attribs[this.attribIndex][2];
				this.dirIndex = this.facing = this.attribs[this.attribIndex][5];
				return;
			}
			if (splitString[0].equals("visible"))
			{
				this.visible = Callback.parseBoolean(splitString[1]);
				if (this.name.equals("ss"))
				{
					// For the sprite named "ss", the parsed flag is ignored: it is shown only when
					// randomUpTo(100) returns less than 20.
					if (GameMain.randomUpTo(100) < 20)
					{
						this.visible = true;
					}
					else
					{
						this.visible = false;
					}
				}
			}
			else if (splitString[0].equals("isPass"))
			{
				this.isPass = Callback.parseBoolean(splitString[1]);
			}
			else if (splitString[0].equals("speed"))
			{
				// The value indexes SPEED_TABLE directly, so it must be 0 to 4 or the lookup
				// throws.
				this.baseSpeed = this.speed = SPEED_TABLE[Callback.parseInt(splitString[1])];
			}
		}
	}

	public void reset()
	{
		this.currentAction = ACTION_STAND;
		this.nextAction = this.currentAction;
		this.animStep = 0;
		this.defaultDelay = 4;
		this.timer = 0;
		this.waypointIndex = 0;
		this.waypoints = null;
		this.paused = false;
		// Brings the displayed direction in line with dirIndex, so the first update does not show
		// a stale facing.
		this.animDir = this.nextAnimDir = this.dirIndex;
		this.resetGridPos();
	}

	/**
	 * Starts row `row` of effect bank 41 from its first frame; drawEffect plays it once and then
	 * fires the callback.
	 */
	public void startPath( int row )
	{
		this.overheadRow = row;
		this.overheadFrame = 0;
		this.overheadTimer = 0;
	}

	public void drawEffect( int baseX, int baseY, int depth )
	{
		if (this.overheadRow == -1)
		{
			return;
		}
		// Each effect frame record supplies the cell in column 0, the delay in column 2, and x and
		// y offsets in columns 3 and 5, all negated here.
		int offX = EffectManager.getMotionValue(GameData.effectBanks[41][this.overheadRow][this.overheadFrame], 3) * -1;
		int offY = EffectManager.getMotionValue(GameData.effectBanks[41][this.overheadRow][this.overheadFrame], 5) * -1;
		byte frame = (byte)EffectManager.getMotionValue(GameData.effectBanks[41][this.overheadRow][this.overheadFrame], 0);
		SpritePool.addFramesBytes((short)119, GameData.effectFrames[41], GameData.effectCells[41], baseX + this.WIDTH / 2 + offX, baseY + offY, frame, false, depth);
		// The timer starts at 0, so the first call already drops it below zero and advances; after
		// that, each frame holds for its stored delay plus one call.
		if (--this.overheadTimer < 0)
		{
			this.overheadTimer = EffectManager.getMotionValue(GameData.effectBanks[41][this.overheadRow][this.overheadFrame], 2);
			++this.overheadFrame;
		}
		// When the row ends, the effect switches itself off and notifies the script waiting on it.
		if (this.overheadFrame >= GameData.effectBanks[41][this.overheadRow].length)
		{
			this.overheadFrame = 0;
			this.overheadRow = -1;
			this.fireCallback();
		}
	}

	public void resetGridPos()
	{
		// Aligns the target cell with the current pixel position, which makes atGrid true on the
		// next update.
		this.gridX = this.posX;
		this.gridY = this.posY - 1;
	}

	/**
	 * Returns one column of the animStep-th frame record of an action: 0 cell, 1 flip, 2 delay, 3
	 * and 4 x offset (plain and mirrored), 5 y offset. It returns 0 when the set or action has no
	 * bank.
	 */
	private byte getFrame( byte action, byte index )
	{
		if (GameData.spriteBanks[this.imageSet] == null)
		{
			return 0;
		}
		if (GameData.spriteBanks[this.imageSet][action] == null)
		{
			return 0;
		}
		return GameData.spriteBanks[this.imageSet][action][this.animStep][index];
	}

	private void setAnimation( byte action, boolean mirrored )
	{
		this.frameIndex = this.getFrame(action, (byte)0);
		// A mirrored animation inverts the stored flip bit and takes its x offset from column 4
		// instead of column 3.
		this.flip = (byte)(mirrored ? this.getFrame(action, (byte)1) ^ 1 : this.getFrame(action, (byte)1));
		this.offsetX = (byte)(this.getFrame(action, mirrored ? (byte)4 : 3) * -1);
		this.offsetY = (byte)(this.getFrame(action, (byte)5) * -1);
		// The delay is loaded only after the previous one has run out, so each frame of the
		// sequence lasts its own number of ticks.
		if (this.timer <= 0)
		{
			this.timer = this.getFrame(action, (byte)2);
		}
	}

	private void updateExtra()
	{
	}

	public void update()
	{
		if (!this.visible)
		{
			return;
		}
		if (this.paused)
		{
			return;
		}
		this.drawCount = 0;
		this.lastX = 0;
		this.lastY = 0;
		// Pending action and facing only take effect once the sprite sits exactly on its grid cell
		this.atGrid = this.posX == this.gridX && this.posY == this.gridY + 1;
		// Pending action, facing and speed change only at a cell boundary, so a sprite never turns
		// or changes pace halfway between cells.
		if (this.atGrid)
		{
			if (this.currentAction == ACTION_WALK && this.stopAtCell && !this.walking && !this.moving)
			{
				this.setAction(ACTION_STAND);
				this.stopAtCell = false;
				this.animStep = 0;
			}
			if (this.currentAction != this.nextAction)
			{
				this.currentAction = this.nextAction;
				this.timer = 0;
				this.animStep = 0;
			}
			this.dirIndex = this.facing;
			this.animDir = this.nextAnimDir;
			this.speed = this.baseSpeed;
		}
		// For a tile width of 16 and speed 4, this gives 4 pixels per tick, so one cell takes 4
		// ticks.
		this.pixelsPerTick = MapRenderer.tileWidth / this.speed;
		this.updateExtra();
		switch (this.currentAction)
		{
			case ACTION_GOTO:
				// Up, right and down use banks 11, 12 and 10; left reuses bank 12 mirrored.
				switch (this.animDir)
				{
					case 0:
						this.setAnimation((byte)11, false);
						break;

					case 1:
						this.setAnimation((byte)12, false);
						break;

					case 2:
						this.setAnimation((byte)10, false);
						break;

					case 3:
						this.setAnimation((byte)12, true);
						break;
				}
				if (this.animStep == 0)
				{
					// Splits the jump into thirds. Integer division may leave a remainder, for
					// example 10 for a 31-pixel gap, which the final snap to the target covers.
					this.stepX = (this.targetX - this.posX) / 3;
					this.stepY = (this.targetY - this.posY) / 3;
				}
				if (this.animStep == 1)
				{
					EffectManager.addEffect(this.posX + this.WIDTH / 2, this.posY, 7, 0, 999);
				}
				--this.timer;
				if (this.timer <= 0)
				{
					// Steps 0 and 1 are the wind-up; each later step moves one third of the way.
					if (this.animStep > 1)
					{
						this.posX += this.stepX;
						this.posY += this.stepY;
					}
					++this.animStep;
				}
				// The jump length comes from bank 10, whichever direction bank is drawn; at its
				// end the sprite lands exactly on the target and stands.
				if (this.animStep == ((GameData.spriteBanks[this.imageSet][10] == null) ? 0 : GameData.spriteBanks[this.imageSet][10].length))
				{
					this.posX = this.targetX;
					this.posY = this.targetY;
					this.resetGridPos();
					this.animStep = 0;
					this.timer = 0;
					this.setAction(ACTION_STAND);
				}
				break;

			case ACTION_WALK:
				switch (this.animDir)
				{
					case 0:
						this.setAnimation((byte)4, false);
						break;

					case 1:
						this.setAnimation((byte)5, false);
						break;

					case 2:
						this.setAnimation((byte)3, false);
						break;

					case 3:
						this.setAnimation((byte)5, true);
						break;
				}
				// Converts dirIndex into a unit step: up gives (0,-1), right (1,0), down (0,1) and
				// left (-1,0).
				this.stepX = ((this.dirIndex == 1) ? 1 : ((this.dirIndex == 3) ? -1 : 0));
				this.stepY = ((this.dirIndex == 2) ? 1 : ((this.dirIndex == 0) ? -1 : 0));
				if (this.atGrid)
				{
					// A pending encounter interrupts the walk at the cell boundary. The party's
					// average level picks battle kind 1 below 30 and 2 otherwise, and a new
					// threshold of 100 to 120 is drawn.
					if (this.encounterDue)
					{
						short partyLevel = GameMain.averageLevel();
						this.manager.enterBattle((partyLevel < 30) ? 1 : 2);
						this.encounterMeter = 5;
						BattleScene.encounterThreshold = (byte)GameMain.randomBetween(100, 120);
						this.encounterDue = false;
						this.lastX = this.posX;
						this.lastY = this.posY;
						return;
					}
					// Claims the next cell one whole tile away; moved stays as set here until the
					// next cell boundary, so the pixel slide below continues or stays blocked for
					// the whole cell.
					this.tryMove(this.stepX * MapRenderer.tileWidth, this.stepY * MapRenderer.tileWidth);
					// Counts down even when the move is blocked, so a blocked scripted move still
					// uses up its steps.
					if (this.moveSteps > 0)
					{
						this.moveSteps--;
					}
					if (this.moved)
					{
						// On map 0, while the player is in control, each cell moved adds hours: 6
						// when index 0 is active, and 2 when this sprite is the active one; a
						// sprite with index 0 that is active gets both, 8 in all.
						if (GameMain.activeIndex == 0)
						{
							if (GameState.inControl)
							{
								if (GameMain.mapRenderer.mapId == 0)
								{
									GameMain.calendarHour += 6;
								}
							}
						}
						if (GameMain.activeIndex == this.npcIndex)
						{
							if (GameState.inControl)
							{
								if (GameMain.mapRenderer.mapId == 0)
								{
									GameMain.calendarHour += 2;
								}
							}
						}
					}
				}
				// While the controlled sprite walks, the encounter meter builds every 8 ticks until it passes the threshold
				encounterCheck:
				if (this.moved)
				{
					this.posX += this.stepX * this.pixelsPerTick;
					this.posY += this.stepY * this.pixelsPerTick;
					if (!GameMain.pauseFlag && GameMIDlet.tickCount % 8 == 0)
					{
						if (GameMain.activeIndex == this.npcIndex)
						{
							if (GameState.inControl)
							{
								// Only maps 0 and 82 build the meter; on every other map the
								// labelled break skips it.
								if (GameMain.mapRenderer.mapId != 0)
								{
									if (GameMain.mapRenderer.mapId != 82)
									{
										break encounterCheck;
									}
								}
								this.encounterMeter += 5;
								if (this.encounterMeter > BattleScene.encounterThreshold)
								{
									this.encounterDue = true;
								}
							}
						}
					}
				}
				--this.timer;
				if (this.timer <= 0)
				{
					++this.animStep;
				}
				if (GameData.spriteBanks[this.imageSet] == null)
				{
					this.animStep = 0;
					this.timer = 0;
					return;
				}
				// The walk loop length is read from bank 5 for every direction; each completed
				// loop can report once to a waiting script.
				if (this.animStep == ((GameData.spriteBanks[this.imageSet][5] == null) ? 0 : GameData.spriteBanks[this.imageSet][5].length))
				{
					this.animStep = 0;
					this.timer = 0;
					if (this.notifyOnAnimEnd)
					{
						this.fireCallback();
						this.notifyOnAnimEnd = false;
					}
				}
				break;

			case ACTION_STAND:
				// Up, right and down use idle banks 1, 2 and 0; left mirrors bank 2.
				switch (this.animDir)
				{
					case 0:
						this.setAnimation((byte)1, false);
						break;

					case 1:
						this.setAnimation((byte)2, false);
						break;

					case 2:
						this.setAnimation((byte)0, false);
						break;

					case 3:
						this.setAnimation((byte)2, true);
						break;
				}
				this.stopAtCell = false;
				--this.timer;
				if (this.timer <= 0)
				{
					++this.animStep;
				}
				// The idle loop length comes from bank 2, and a missing set or bank gives 0.
				if (this.animStep == ((GameData.spriteBanks[this.imageSet] == null || GameData.spriteBanks[this.imageSet][2] == null) ? 0 : GameData.spriteBanks[this.imageSet][2].length))
				{
					this.animStep = 0;
					this.timer = 0;
				}
				// startDelay counts down here: the callback fires on the tick the count reaches
				// zero, and the sprite keeps standing.
				if (this.delayTicks > 0)
				{
					--this.delayTicks;
					if (this.delayTicks == 0)
					{
						this.fireCallback();
					}
				}
				break;

			// Action 8 loops its own bank, mirrored when facing right, and stays in action 8 after
			// each loop.
			case 8:
				this.setAnimation(this.currentAction, this.animDir == 1);
				--this.timer;
				if (this.imageSet == 0)
				{
				}
				if (this.timer <= 0)
				{
					++this.animStep;
				}
				if (this.animStep >= ((GameData.spriteBanks[this.imageSet] == null) ? 0 : GameData.spriteBanks[this.imageSet][this.currentAction].length))
				{
					this.animStep = 0;
					this.timer = 0;
					if (this.notifyOnAnimEnd)
					{
						this.fireCallback();
						this.notifyOnAnimEnd = false;
					}
				}
				break;

			// Action 13 plays once, then hides the sprite and releases its image before notifying
			// the script.
			case 13:
				this.setAnimation(this.currentAction, this.animDir == 1);
				--this.timer;
				if (this.timer <= 0)
				{
					++this.animStep;
				}
				if (this.animStep >= ((GameData.spriteBanks[this.imageSet] == null) ? 0 : GameData.spriteBanks[this.imageSet][this.currentAction].length))
				{
					this.animStep = 0;
					this.timer = 0;
					this.hide();
					if (this.notifyOnAnimEnd)
					{
						this.fireCallback();
						this.notifyOnAnimEnd = false;
					}
				}
				break;

			// Action 14 plays once and then hands over to action 8.
			case 14:
				this.setAnimation(this.currentAction, this.animDir == 1);
				--this.timer;
				if (this.timer <= 0)
				{
					++this.animStep;
				}
				if (this.animStep >= ((GameData.spriteBanks[this.imageSet] == null) ? 0 : GameData.spriteBanks[this.imageSet][this.currentAction].length))
				{
					this.animStep = 0;
					this.timer = 0;
					this.setAction(8);
				}
				break;

			default:
				// Any other action plays its bank once, notifies the script, and returns to
				// standing.
				this.setAnimation(this.currentAction, this.animDir == 1);
				--this.timer;
				if (this.timer <= 0)
				{
					++this.animStep;
				}
				if (this.animStep >= ((GameData.spriteBanks[this.imageSet] == null) ? 0 : GameData.spriteBanks[this.imageSet][this.currentAction].length))
				{
					this.animStep = 0;
					this.timer = 0;
					if (this.notifyOnAnimEnd)
					{
						this.fireCallback();
						this.notifyOnAnimEnd = false;
					}
					this.setAction(ACTION_STAND);
				}
				break;
		}
		this.lastX += this.posX;
		this.lastY += this.posY;
		this.updateMoveMode();
	}

	/**
	 * Tests only the map and other NPCs; tryMove also checks map objects and honours forceMove.
	 */
	public boolean canMoveTo( int offX, int offY )
	{
		return GameMain.mapRenderer.canMoveTo(this.gridX + offX, this.gridY + offY) && this.manager.findNpcAt(this.gridX + offX, this.gridY + offY) == -1;
	}

	public void tick()
	{
		if (this.moving)
		{
			// A scripted move ends only when the step count is used up and the sprite is back on a
			// cell, and it keeps the direction it was last animated in.
			if (this.moveSteps == 0 && this.posX == this.gridX && this.posY == this.gridY + 1)
			{
				this.setAction(ACTION_STAND);
				this.moving = false;
				this.facing = this.animDir;
				this.fireCallback();
			}
		}
		else if (this.walking)
		{
			// Steers toward the target along x first and then y. Once both match, the walk ends,
			// and the queued facing and pass flag are applied before the script is notified.
			if (this.posX < this.targetX)
			{
				this.setFacing(DIR_RIGHT);
			}
			else if (this.posX > this.targetX)
			{
				this.setFacing(DIR_LEFT);
			}
			else if (this.posY < this.targetY)
			{
				this.setFacing(DIR_DOWN);
			}
			else if (this.posY > this.targetY)
			{
				this.setFacing(DIR_UP);
			}
			else
			{
				this.setAction(ACTION_STAND);
				this.walking = false;
				this.setFacing(this.facingAfterWalk);
				this.facingAfterWalk = 0;
				this.isPass = this.passAfterWalk;
				this.forceMove = false;
				this.fireCallback();
			}
		}
		// Runs after the script checks, so a stand requested here already takes effect in this
		// update if the sprite is on a cell.
		this.update();
	}

	public void draw()
	{
		if (!this.visible || this.spriteId == -1)
		{
			return;
		}
		// These image sets are drawn without the ground ring under the sprite.
		if (this.imageSet != 3 && this.imageSet != 5 && this.imageSet != 15 && this.imageSet != 41 && this.imageSet != 46 && this.imageSet != 47 && this.imageSet != 62 && this.imageSet != 65 && this.imageSet != 66 && this.imageSet != 67 && this.imageSet != 71 && this.imageSet != 72 && this.imageSet != 73 && this.imageSet != 78)
		{
			// Every queued item uses posY + 30 as its depth, so sprites lower on the screen draw
			// in front.
			GameMain.drawCircleRing(this.posX + 0 + 8, this.posY - 4 - 4 + 4, 16, 8, 0, this.posY + 30);
		}
		// A set with no cell table is drawn as one whole image, centred in the 16-pixel width when
		// it has no frame bank either; a set with cells but no frame table draws a single cell;
		// otherwise the full frame is drawn.
		if (GameData.spriteCells[this.imageSet] == null)
		{
			if (GameData.spriteBanks[this.imageSet] == null)
			{
				SpritePool.addImage(this.spriteId, this.posX + (16 - SpritePool.getImage(this.spriteId).getWidth()) / 2 + 0, this.posY - 4 + 4, 36, (byte)0, this.posY + 30);
			}
			else
			{
				SpritePool.addImage(this.spriteId, this.posX + 0 + this.offsetX + 8, this.posY + -4 + this.offsetY - 4 + 4, 36, (byte)0, this.posY + 30);
			}
		}
		else if (GameData.spriteFrames[this.imageSet] == null)
		{
			SpritePool.addImageBytes(this.spriteId, this.posX + 0 + this.offsetX + 8, this.posY + -4 + this.offsetY - 4 + 4, GameData.spriteCells[this.imageSet][this.frameIndex], 36, (this.flip == 0) ? ((byte)0) : ((byte)1), this.posY + 30);
		}
		else
		{
			SpritePool.addFramesBytes(this.spriteId, GameData.spriteFrames[this.imageSet], GameData.spriteCells[this.imageSet], this.posX + 0 + this.offsetX + 8, this.posY + -4 + this.offsetY - 4 + 4, this.frameIndex, this.flip != 0, this.posY + 30);
		}
		this.drawEffect(this.posX, this.posY - 48, this.posY + 30);
		if (GameState.inControl)
		{
			if (this.hasQuestMarker)
			{
				// When GameCanvas.screenState is 10, the quest marker is not drawn.
				if (GameCanvas.screenState == 10)
				{
					return;
				}
				this.drawQuestMarker(this.posX, this.posY - 48);
			}
		}
	}

	/**
	 * Loops row 3 of effect bank 41 forever at depth 999, with the same timing as drawEffect.
	 */
	public void drawQuestMarker( int baseX, int baseY )
	{
		int offX = EffectManager.getMotionValue(GameData.effectBanks[41][3][this.markerFrame], 3) * -1;
		int offY = EffectManager.getMotionValue(GameData.effectBanks[41][3][this.markerFrame], 5) * -1;
		byte frame = (byte)EffectManager.getMotionValue(GameData.effectBanks[41][3][this.markerFrame], 0);
		SpritePool.addFramesBytes((short)119, GameData.effectFrames[41], GameData.effectCells[41], baseX + this.WIDTH / 2 + offX, baseY + offY, frame, false, 999);
		if (--this.markerTimer < 0)
		{
			this.markerTimer = EffectManager.getMotionValue(GameData.effectBanks[41][3][this.markerFrame], 2);
			++this.markerFrame;
		}
		if (this.markerFrame >= GameData.effectBanks[41][3].length)
		{
			this.markerFrame = 0;
		}
	}

	/**
	 * Levels at or past the table length are ignored; the new speed takes effect only at the next
	 * cell boundary, when update copies baseSpeed.
	 */
	public void setSpeedLevel( int level )
	{
		if (level >= SPEED_TABLE.length)
		{
			return;
		}
		this.baseSpeed = SPEED_TABLE[level];
	}

	void chooseRandomWalk()
	{
		byte[] dirs = {0, 2, 3, 1};
		// Stand is listed three times and walk twice, so a pick from this table leans toward
		// standing.
		byte[] actions = {-1, -2, -1, -1, -2};
		this.setFacing(dirs[GameMain.randomUpTo(dirs.length - 1)]);
		this.setAction(actions[GameMain.randomUpTo(actions.length - 1)]);
	}

	/**
	 * Runs after every update. Mode 0 wanders at random and mode 1 patrols waypoints, while a
	 * cutscene or GameCanvas.screenState 10 stops autonomous walking.
	 */
	void updateMoveMode()
	{
		if (this.moveMode == -1)
		{
			return;
		}
		if (!GameState.inControl)
		{
			if (this.currentAction == ACTION_WALK && !this.walking)
			{
				if (!this.moving)
				{
					this.setAction(ACTION_STAND);
				}
			}
			return;
		}
		if (GameCanvas.screenState == 10)
		{
			this.setAction(ACTION_STAND);
			return;
		}
		switch (this.moveMode)
		{
			case 0:
				switch (this.currentAction)
				{
					case ACTION_WALK:
						// The stop check runs only at the very start of a walk loop, so a wander
						// lasts whole loops, counted down by turnCounter.
						if (this.animStep == 0 && this.timer == 0)
						{
							if (this.turnCounter > 0)
							{
								this.turnCounter--;
								this.setAction(ACTION_WALK);
							}
							else
							{
								this.setAction(ACTION_STAND);
								this.turnCounter = TURN_DELAY;
							}
						}
						return;

					case ACTION_STAND:
						if (this.turnCounter > 0)
						{
							--this.turnCounter;
							return;
						}
						this.chooseRandomWalk();
						// A new walk gets one extra loop, and a new stand waits TURN_DELAY updates
						// before the next choice.
						this.turnCounter = (this.nextAction == ACTION_WALK) ? 1 : TURN_DELAY;
						return;
				}
				break;

			case 1:
				// Heads for the current waypoint, moving along x before y, and moves on to the
				// next one once it is reached, wrapping to the first.
				this.targetX = this.waypoints[this.waypointIndex][0];
				this.targetY = this.waypoints[this.waypointIndex][1];
				if (this.posX < this.targetX)
				{
					this.setFacing(DIR_RIGHT);
				}
				else if (this.posX > this.targetX)
				{
					this.setFacing(DIR_LEFT);
				}
				else if (this.posY < this.targetY)
				{
					this.setFacing(DIR_DOWN);
				}
				else if (this.posY > this.targetY)
				{
					this.setFacing(DIR_UP);
				}
				else
				{
					this.setAction(ACTION_STAND);
					this.waypointIndex = (byte)((this.waypointIndex + 1) % this.waypoints.length);
				}
				// Makes sure the sprite is walking; the facing chosen above decides the direction
				// of the next cell.
				if (this.currentAction != ACTION_WALK)
				{
					this.setAction(ACTION_WALK);
				}
				break;
		}
	}

	public void onKey( int key )
	{
		// Key presses are ignored while a scripted walk, move or animation is running.
		if (this.walking || this.notifyOnAnimEnd || this.moving)
		{
			return;
		}
		if (!GameState.inControl)
		{
			return;
		}
		switch (key)
		{
			// Each direction accepts two key codes, for example -1 and 50 for up.
			case -1:
			case 50:
				this.setAction(ACTION_WALK);
				this.setFacing(DIR_UP);
				this.cancelStop();
				break;

			case -2:
			case 56:
				this.setAction(ACTION_WALK);
				this.setFacing(DIR_DOWN);
				this.cancelStop();
				break;

			case -3:
			case 52:
				this.setAction(ACTION_WALK);
				this.setFacing(DIR_LEFT);
				this.cancelStop();
				break;

			case -4:
			case 54:
				this.setAction(ACTION_WALK);
				this.setFacing(DIR_RIGHT);
				this.cancelStop();
				break;
		}
	}

	/**
	 * Stopping happens in update once a walk reaches a cell with stopAtCell set and no scripted
	 * movement running, so stopAtCell stays false while keys keep being pressed.
	 */
	public void cancelStop()
	{
		this.stopAtCell = false;
		if (this.currentAction == ACTION_STAND)
		{
			this.animStep = 0;
		}
	}

	public void requestStop()
	{
		if (!GameState.inControl)
		{
			return;
		}
		this.stopAtCell = true;
	}

	/**
	 * Only queues the action; update switches to it at the next cell boundary. Both counters are
	 * cleared so the new sequence starts at its first frame.
	 */
	public void setAction( int action )
	{
		this.nextAction = (byte)action;
		this.timer = 0;
		this.animStep = 0;
	}

	public void setFacing( int direction )
	{
		this.facing = direction;
		this.nextAnimDir = this.facing;
	}

	/**
	 * Mode 0 walks cell by cell toward the target, and any other mode uses the jump action; in
	 * both cases tick ends the move once the position matches.
	 */
	public void startMoveTo( int x, int y, int mode )
	{
		this.targetX = x;
		this.targetY = y;
		if (mode == 0)
		{
			this.setAction(ACTION_WALK);
		}
		else
		{
			this.setAction(ACTION_GOTO);
		}
		this.walking = true;
	}

	public void startMove( boolean turnAround, int steps )
	{
		if (turnAround)
		{
			// Reverses only facing; nextAnimDir is unchanged, so the sprite steps the opposite way
			// while keeping its old walk animation. For example, facing up (0) becomes 2.
			this.facing = (this.dirIndex + 2) % 4;
		}
		this.moveSteps = steps;
		this.setAction(ACTION_WALK);
		this.moving = true;
	}

	/**
	 * The action's completion, handled by update, triggers the callback.
	 */
	public void startAction( int actionType )
	{
		this.notifyOnAnimEnd = true;
		this.setAction(actionType);
	}

	public void startDelay( int delay )
	{
		this.notifyOnAnimEnd = true;
		this.delayTicks = delay;
		this.setAction(ACTION_STAND);
	}

	/**
	 * Places the sprite and sets every direction field at once, so the next update does not move
	 * it back toward an old cell or facing.
	 */
	public void resetAt( int x, int y, int direction )
	{
		this.visible = true;
		this.posX = x;
		this.posY = y;
		this.dirIndex = direction;
		this.nextAnimDir = direction;
		this.facing = direction;
		this.animDir = direction;
		this.resetGridPos();
	}

	public void hide()
	{
		this.visible = false;
		SpritePool.releaseImage(this.spriteId);
	}

	/**
	 * Claims a neighbouring cell if it is free. Puzzle mode asks GameCanvas.game, while the map
	 * mode needs walkable terrain and no NPC or object there, unless forceMove skips every check.
	 */
	public void tryMove( int offX, int offY )
	{
		if (GameCanvas.puzzleMode)
		{
			int nx = this.gridX + offX;
			int ny = this.gridY + offY;
			if (GameCanvas.game.isInBounds(nx, ny) && GameCanvas.game.isWalkable(nx, ny))
			{
				this.gridX += offX;
				this.gridY += offY;
				this.moved = true;
			}
			else
			{
				this.moved = false;
			}
		}
		else
		{
			MapRenderer map = GameMain.mapRenderer;
			int nextGridX = this.gridX + offX;
			int nextGridY = this.gridY + offY;
			if (this.forceMove)
			{
				this.gridX += offX;
				this.gridY += offY;
				this.moved = true;
			}
			else if (map.canMoveTo(nextGridX, nextGridY) && this.manager.findNpcAt(nextGridX, nextGridY) == -1 && map.findObjectAt(nextGridX, nextGridY) == -1)
			{
				this.gridX += offX;
				this.gridY += offY;
				this.moved = true;
			}
			else
			{
				this.moved = false;
			}
		}
	}

	public void setCallback( Callback callback, String tag )
	{
		this.callback = callback;
		this.callbackTag = tag;
	}

	/**
	 * Sets the stored callback and tag back to null after onComplete returns, so any callback
	 * registered inside onComplete is discarded.
	 */
	public void fireCallback()
	{
		if (this.callback != null)
		{
			this.callback.onComplete(this.callbackTag);
			this.callback = null;
			this.callbackTag = null;
		}
	}

	public int getGridX()
	{
		return this.gridX;
	}

	/**
	 * Returns the value in posY terms, undoing the one-pixel offset stored in gridY.
	 */
	public int getGridY()
	{
		return this.gridY + 1;
	}

	void setWaypoints( String[] params )
	{
		this.moveMode = 1;
		// params[0] is skipped, and the rest is read as x,y pairs; with five entries, two
		// waypoints are built, and a trailing odd value is ignored.
		this.waypoints = new short[(params.length - 1) / 2][2];
		for (int i = 0; i < this.waypoints.length; ++i)
		{
			this.waypoints[i][0] = (short)Callback.parseInt(params[1 + i * 2]);
			this.waypoints[i][1] = (short)Callback.parseInt(params[2 + i * 2]);
		}
	}

	/**
	 * Looks up the image by set number; the id remapping done in applyProperty is not repeated
	 * here.
	 */
	void setImage( int set )
	{
		this.imageSet = (byte)set;
		this.spriteId = GameMain.findImageIndex("s" + set);
	}

}
