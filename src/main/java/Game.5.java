/**
 * Runs the per-frame player logic and a popup-message sequence, all through shared static state.
 * updateVehicle is the per-frame entry for the player object. It handles blinking, boost and the
 * stateFlags bits, then dispatches on rankIndex. For rankIndex 0, drawVehicle picks a movement
 * routine by mode (updateCamera, updateSteering or updateHover) and then fires weapons. The
 * movement routines move the sprite and the camera origin and clamp both to the map and to a 168
 * by 192 view. Nearly every per-frame step is multiplied by difficulty and every frame count
 * divided by it. updateMessage is a separate five-phase state machine that can open a queued
 * message when the current one closes.
 */
public final class Game
{
	static int bestScore;
	static int frame;
	static int bonusCounter;
	public static long cycleStartTime;
	public static long durationMs;
	static boolean paused;
	public static short maxBonus;
	public static short bonus;
	public static short glyphCount;
	public static int effectCount;
	static int cursor;
	/**
	 * Per-frame steps are multiplied by this through GameCore.fixedMultiply and frame counts
	 * divided by it through GameCore.fixedDivide, so raising it speeds movement and shortens
	 * timers together.
	 */
	public static int difficulty = GameCore.parseFixedDecimal( 1, 0 );
	
	public static final int 
	SIZE_MEDIUM		= GameCore.intToFixed( 4 ),
	
	BASE_SIZE	= GameCore.intToFixed( 25 ),
	
	LABEL_GAP			= GameCore.intToFixed( 10 );
	public static int applyBonus;
	public static int checkCollisions;
	public static int animRemaining;
	/**
	 * Bits shared by the update methods: 0x10000 skips the player update body, 0x8100 blocks
	 * control and firing, 0x400 and 0x800 mark vertical input this frame, 0x1000 marks downward
	 * hover flight, 0x200000 selects smaller shots and a fixed frame, 0x8000000 marks blinking,
	 * and 0x40000 forces animMode 0.
	 */
	public static int stateFlags;
	public static int transitionEvent;
	public static long bonusTimeMs;
	private static GameScreen gameCanvas;
	public static int frameCounter;
	public static int bannerLimit = GameCore.intToFixed( 360 );
	public static long frameNowTime;
	public static SceneObjects player;
	public static boolean boostActive;
	public static boolean hasRouteA;
	/**
	 * Popup phase: 0 idle, 1 initial delay, 2 growing, 3 and 4 holding, 5 shrinking.
	 */
	public static int msgState;
	/**
	 * Slot opened when the current popup closes; -1 means nothing is queued.
	 */
	public static int msgSlot;
	public static int columnIndex;
	public static String labelThird;
	public static int delayTimer;
	public static int msgNumberSlot;
	public static boolean isJumpPressed;
	public static boolean autoReplay;
	private static int msgTimer;
	private static int fuel;
	private static int offsetC;
	private static int damage;
	private static int msgLastId;
	private static final int SIZE_A		= GameCore.intToFixed( 2 );
	private static final int SIZE_B			= GameCore.intToFixed( 2 );
	private static final int SIZE_C				= GameCore.intToFixed( 4 );
	private static final int
	SIZE_D		= GameCore.intToFixed( 20 );
	public static final int 
	ITEM_COUNT_A = GameCore.intToFixed( 3 );
	public static final int 
	ITEM_COUNT_B= GameCore.intToFixed( 2 );
	public static final int 
	ITEM_COUNT_M = GameCore.intToFixed( 15  );
	public static final  int 
	ITEM_COUNT_N = GameCore.intToFixed( 3  );
	public static int itemLimit	= GameCore.intToFixed( 40 );
	/**
	 * Top-left of the camera view, passed to TileMap.moveSelected; the movement routines keep it
	 * between zero and the map size minus the 168 by 192 view.
	 */
	public static int originX;
	public static int originY;
	public static int effectFlags;
	public static int effectTimer;
	public static int barValue;
	public static int coinsCollected;
	public static byte mode;
	public static int scrollSpeed;
	public static int centerX;
	/**
	 * Hover-mode vertical velocity: positive moves the sprite toward smaller y, negative toward
	 * larger y, and its sign sets the facing.
	 */
	public static int cooldownA;
	/**
	 * Velocity to reach at the end of an automatic hover turn: the negated velocity at its start,
	 * so speed is kept and direction reversed.
	 */
	public static int comboMultiplier;
	/**
	 * Hover turn phase: 0 none, 1 and 2 turn from upward to downward, 3 and 4 the reverse.
	 */
	public static int comboCount;
	public static int hitCount;
	public static int flipState;
	/**
	 * Tilt index kept between 0 and 8, with 4 as neutral; the animation frame is accuracy / 2.
	 */
	public static int accuracy;
	public static int rankIndex;
	public static int delay;
	public static int hitTimer;
	public static int boostTimer;
	public static int boostLevel;
	public static int level;
	public static int specialShots;
	public static int extra;
	public static int hits;
	/**
	 * Dash frames left in updateSteering; while nonzero it blocks the speed keys, a new dash and
	 * autofire.
	 */
	public static int playerLevel;
	/**
	 * When false at the end of updateVehicle, bit 0x20 is set on the player; isRightPressed does
	 * the same for the first type-2 object.
	 */
	public static boolean busy;
	public static boolean isRightPressed;
	public static final int 
	accelStep		= GameCore.parseFixedDecimal( 5, 1 );
	public static final int			maxTilt		 = GameCore.intToFixed( 6 );
	/**
	 * Bit in effectFlags that keysPressed bit 0x10 toggles to switch autofire on or off.
	 */
	public static int flagBit		= 1;
	public static final int		bonusLimit		 = GameCore.intToFixed( 10 );
	public static final int		difficultyFlag				 = GameCore.intToFixed( 1 );
	public static final int		modeFlag				 = GameCore.intToFixed( 1 );
	public static final int		minTilt		 = GameCore.parseFixedDecimal( 30, 1 );
	public static final int		maxTiltLimit		 = GameCore.parseFixedDecimal( 30, 1 );
	public static final int		scoreLimit		= GameCore.intToFixed( 20 );
	public static final int		extraLifeA		= GameCore.parseFixedDecimal( 1, 1 );
	public static final int		extraLifeB		= GameCore.parseFixedDecimal( 3, 1 );
	public static final int		HALF_SIZE			= GameCore.parseFixedDecimal( 20, 1 );
	public static final int		extraLifeD			= GameCore.parseFixedDecimal( 21, 1 );
	public static final int centerStep    = GameCore.intToFixed( 6 );
	
	
	// Обработка состояний всплывающего сообщения
	public static final void updateMessage()
	{
		switch( msgState )
		{
		// Waits delayTimer frames; if the jump key is down when the wait ends, transitionEvent
		// becomes 3.
		case 1:
			if( delayTimer > 0 )
			{
				delayTimer--;
				return;
			}
			if( isJumpPressed )
			{
				transitionEvent = 3;
			}
			msgState = 2;
			return;
			
		case 2:
		{
			// The extent is clamped to its limit, so phase 5 always shrinks from the same size.
			msgTimer += GameCore.fixedMultiply( SIZE_B, difficulty );
			int maxOffset = GameCore.intToFixed( 20 );
			if( msgTimer >= maxOffset )
			{
				msgTimer = maxOffset;
				msgState = 3;
				// The hold is SIZE_D / difficulty truncated to whole frames, so a higher
				// difficulty shortens it.
				offsetC = GameCore.fixedToInt( GameCore.fixedDivide( SIZE_D, difficulty ) );
				return;
			}
			break;
		}
			
		case 3:
			// Once the hold is spent, fuel below 168 moves to phase 4 with a fresh hold; otherwise
			// damage drops every frame and the phase stays 3.
			if( offsetC > 0 )
			{
				offsetC--;
			}
			else if( fuel < 168 )
			{
				msgState = 4;
				offsetC = GameCore.fixedToInt( GameCore.fixedDivide( SIZE_D, difficulty ) );
			}
			else
			{
				damage -= GameCore.fixedMultiply( SIZE_A, difficulty );
			}
			if( msgLastId != -1 )
			{
				msgState = 5;
				return;
			}
			break;
			
		case 4:
			if( offsetC > 0 )
			{
				offsetC--;
			}
			else
			{
				msgState = 5;
			}
			if( msgLastId != -1 )
			{
				msgState = 5;
				return;
			}
			break;
			
		case 5:
			// At zero or below the popup closes and msgLastId resets to -1. A queued slot then
			// gets its label and number set, optionally starts auto replay, and is shown.
			msgTimer -= GameCore.fixedMultiply( SIZE_C, difficulty );
			if( msgTimer <= 0 )
			{
				msgState = 0;
				msgLastId = -1;
				if( isJumpPressed )
				{
					transitionEvent = 5;
				}
				if( msgSlot != -1 )
				{
					setMessageLabel( labelThird );
					setMessageNumber( msgNumberSlot );
					if( autoReplay )
					{
						startAutoReplay();
					}
					showMessage( msgSlot, columnIndex );
					msgSlot = -1;
				}
				return;
			}
			break;
			
		default:
			break;
		}
	}
	
	
	/**
	 * Both visibility switches start true on each call and are only cleared, so any step can hide
	 * the player or its companion for this frame. Their final values become bit 0x20 on each
	 * object.
	 */
	public static final void updateVehicle( SceneObjects S )
	{
		player = S;
		// resetState runs only on the frame where frameCounter equals S.heading + 1.
		if( frameCounter == S.heading + 1 )
		{
			resetState( S );
		}
		
		
		isRightPressed = true;
		busy = true;
		
		if( ( stateFlags & 0x10000 ) == 0 )
		{
			// Vertical input bits are cleared before the movement routines set them again, so they
			// reflect only the current frame.
			stateFlags &= ~0xC00;
		
			
			// Zeroing state makes drawVehicle run initPlayerState on this frame.
			if( ( S.flags & 0x100 ) != 0 )
			{
				S.state = 0;
			}

			if( delay > 0 )
			{
				delay--;
				// While delay runs, frameCounter % 10 is 6 to 9 on four frames out of ten, and
				// those frames hide both objects, giving a blink.
				if( frameCounter % 10 > 5 )
				{
					isRightPressed = false;
					busy = false;
				}
				S.animMode = 2;
				stateFlags |= 0x8000000;
			}
			else
			{
				S.animMode = 6;
				stateFlags &= 0xF7FFFFFF;
			}
			
			if( ( stateFlags & 0x8100 ) != 0 )
			{
				S.animMode = 0;
			}
			
			if( ( stateFlags & 0x01C0207A )!= 0 )
			{
				applyPendingFlags( S );
			}

			// While boostTimer lasts, boost rises by ITEM_COUNT_M times difficulty up to 100.
			// Afterwards it falls by ITEM_COUNT_N times difficulty, and bit 4 clears once it goes
			// negative.
			if( boostTimer > 0 )
			{
				boostLevel += GameCore.fixedToInt( GameCore.fixedMultiply( ITEM_COUNT_M, difficulty ) );
				if( boostLevel > 100 ) boostLevel = 100;

				boostTimer--;
			}
			else
			{
				boostLevel -= GameCore.fixedToInt( GameCore.fixedMultiply( ITEM_COUNT_N, difficulty ) );
				if( boostLevel < 0 )
				{
					stateFlags &= ~4;
				}
			}

			// rankIndex values other than 0, 1 and 2 run no routine.
			switch( rankIndex )
			{
			case 0: drawVehicle( S ); break;
			case 1: updateCountdown( S ); break;
			case 2: updateFlash(); break;
			}
		}
		
		
		
		// These checks run even when 0x10000 skips the body, so bit 0x40000 and paused always win.
		if( ( stateFlags & 0x40000 ) != 0 ) S.animMode = 0;
		
		if( paused ) 
		{
			isRightPressed = false;
			busy = false;
		}
		
		if( busy ) 
		{
			S.flags &= ~0x20;
		}
		else S.flags |= 0x20;
		
		// The companion is shown or hidden with isRightPressed; nothing happens when no type-2
		// object exists.
		SceneObjects o = SceneObjects.findFirst( ( short )2 );
		if( isRightPressed ) { if( o != null ) o.flags &= ~0x20; }
		else if( o != null ) o.flags |= 0x20;
	}
	
	
	
	
	/**
	 * Movement runs before TileMap.moveSelected so the map receives this frame's origin; other
	 * mode values skip movement but still fire.
	 */
	public static final void drawVehicle( SceneObjects S )
	{
		if( S.state == 0 ) initPlayerState( S );
		switch( mode )
		{
		case 0:
		case 2:
			updateCamera( S );
			break;
			
		case 1:
			updateSteering( S );
			break;
			
		case 3:
			updateHover( S );
			break;
		}
		
		
		TileMap.moveSelected( originX, originY );
		
		if( ( stateFlags & 0x8100 ) == 0 )
		{
			// Each key fires only while its count is above zero. In mode 1, bit 0x200 can also
			// start a dash in updateSteering on the same frame.
			if( ( GameScreen.keysPressed & 0x100 ) != 0 && specialShots > 0 )
			{
				spawnProjectile( 61, 160, S.x, S.y, S.angle, S.angle, GameCore.intToFixed(3), 24, 3 );
				specialShots--;
			}
			
			if( ( GameScreen.keysPressed & 0x200 ) != 0 && extra > 0 )
			{
				spawnProjectile( 94, 197, S.x, S.y, S.angle, S.angle, GameCore.intToFixed(3), 24, 3 );
				extra--;
			}
			
			
			if( ( GameScreen.keysPressed & 0x10 ) != 0 )
			{
				effectFlags ^= flagBit;
			}
			
			if( ( effectFlags & flagBit ) != 0 && effectTimer == 0 && playerLevel == 0 )
			{
				spawnExplosion( S );
			}
			
			// Fires at zero, reloads to barValue / difficulty after passing zero. With a reload of
			// 5: fire at 0, drop to -1, reload to 5, then count 5 to 0, so it fires every sixth
			// frame.
			effectTimer--;
			if( effectTimer < 0 )
			{
				effectTimer = GameCore.fixedToInt( GameCore.fixedDivide( barValue, difficulty ) );
			}
		}
	}
	
	
	/**
	 * Level 0 fires one full-size projectile, level 1 two smaller ones, level 2 one full-size plus
	 * two smaller; other levels spawn none. Mode 1 aims through SceneObjects.aimAngle, other modes
	 * use the sprite angle.
	 */
	public static final void spawnExplosion( SceneObjects sprite )
	{
		// Вычисление угла взрыва
		int shotAngle;
		if( mode == 1 ) 
		{
			shotAngle = SceneObjects.aimAngle( sprite, 176, 15, 48 );
		}
		else
		{
			shotAngle = sprite.angle;
		}
		
		// Размеры снарядов зависят от флага 0x200000
		
		int size1;
		int size2;
		if( ( stateFlags & 0x00200000 ) != 0 )
		{
			size1 = 8;
			size2 = 10;
		}
		else
		{
			size1 = 12;
			size2 = 24;
		}
		
		// Количество снарядов зависит от уровня
			
		maxBonus += ( level + 1 );
		// maxBonus grows by level + 1 per volley, matching the projectiles spawned for levels 0 to
		// 2.
		switch( level )
		{
		case 0: 
			spawnProjectile( 20, 124, sprite.x, sprite.y, shotAngle, sprite.angle, coinsCollected, size2, 3 );
			break;
			
			
			
		case 1:
			// Side shots turn 30 degrees each way, wrapped into the circle: a sprite angle of 10
			// gives 10 - 30 + 360 = 340 on the left and 40 on the right.
			int FL_14 = sprite.angle - 30;
			if( FL_14 < 0 ) FL_14 += 360;
			
			spawnProjectile( 20, 124, sprite.x, sprite.y, shotAngle, FL_14, coinsCollected, size1, 3 );

			int FR_14 = sprite.angle + 30;
			if( FR_14 > 360 ) FR_14 -= 360;
			
			spawnProjectile( 20, 124, sprite.x, sprite.y, shotAngle, FR_14, coinsCollected, size1, 3 );
			
			break;
			
			
			
		case 2:
			spawnProjectile( 20, 124, sprite.x, sprite.y, shotAngle, sprite.angle, coinsCollected, size2, 3 );
			
			FL_14 = sprite.angle - 30;
			if( FL_14 < 0 ) FL_14 += 360;
			
			// At level 2 the side shots' aim angle also shifts 7 degrees toward their side.
			int AL_14 = shotAngle - 7;
			if( AL_14 < 0 ) AL_14 += 360;
			
			spawnProjectile( 20, 124, sprite.x, sprite.y, AL_14, FL_14, coinsCollected, size1, 3 );
			
			FR_14 = sprite.angle + 30;
			if( FR_14 > 360 ) FR_14 -= 360;
			
			int AR_14 = shotAngle + 7;
			if( AR_14 > 360 ) AR_14 -= 360;
		
			
			spawnProjectile( 20, 124, sprite.x, sprite.y, AR_14, FR_14, coinsCollected, size1, 3 );

			break;
			
		default:return;
		}
	}
	
	
	
	/**
	 * Hides both objects every frame and counts hitTimer down; once it is zero, every call runs
	 * setScreen(11, 11, true).
	 */
	public static final void updateFlash()
	{
		isRightPressed = false;
		busy = false;
		
		
		if( hitTimer > 0 ) hitTimer--;
		else
		{
			setScreen( 11, 11, true );
		}
	}
	
	
	
	/**
	 * Left and right turn the heading speedCopy, and up and down change speed. The camera eases
	 * toward a point ahead along the heading. Here only the clamps change S.x and S.y.
	 */
	public static final void updateSteering( SceneObjects S )
	{
		// A dash needs the key, a spare hit and no running dash; it lasts itemLimit / difficulty
		// frames.
		if( ( GameScreen.keysPressed & 0x200 ) != 0 && hits > 0 && playerLevel == 0 )
		{
			hits--;
			playerLevel = GameCore.fixedToInt( GameCore.fixedDivide( itemLimit, difficulty ) );
		}
		
		
		
		
		final int ACCEL = GameCore.fixedMultiply( bonusLimit, difficulty );
		
		if( ( GameScreen.keysHeld & 4 ) != 0 )
		{
			S.speedCopy -= ACCEL;
		}
		if( ( GameScreen.keysHeld & 8 ) != 0 )
		{
			S.speedCopy += ACCEL;
		}
		
		if( ( GameScreen.keysHeld & 1 ) != 0 && playerLevel == 0 )
		{
			S.speed += difficultyFlag;
		}
		if( ( GameScreen.keysHeld & 2 ) != 0 && playerLevel == 0 )
		{
			S.speed -= modeFlag;
		}


		// During a dash speed climbs by accelStep to maxTilt and a trail object spawns each frame.
		// Otherwise speed above minTilt decays to minTilt, and reverse speed is capped at
		// -maxTiltLimit.
		if( playerLevel > 0 )
		{
			S.speed += accelStep;
			if( S.speed > maxTilt ) S.speed = maxTilt;
			
			playerLevel--;

			final SceneObjects newTrail = 
					SceneObjects.spawn( ( short )40, 
						GameCore.fixedToInt( S.x ), 
						GameCore.fixedToInt( S.y ), Effects.colors[4], ( short )3, ( short )-1 );

				
				newTrail.init( 0, ( short )207, ( short )1, ( short )0, ( short )0, ( short )0, ( short )0 );
		}
		else
		{
			if( S.speed > minTilt )
			{
				S.speed -= modeFlag;
				if( S.speed < minTilt ) S.speed = minTilt;
			}
			if( S.speed < -maxTiltLimit )
			{
				S.speed = -maxTiltLimit;
			}
		}

		// One wrap step is enough while a frame turns less than bannerLimit.
		if( S.speedCopy < 0 ) S.speedCopy += bannerLimit;
		if( S.speedCopy >= bannerLimit ) S.speedCopy -= bannerLimit;
		
		S.headingCopy = S.speedCopy;
		S.appliedSpeed = S.speed;
		
		// hitCount moves toward appliedSpeed by extraLifeA per frame, either way, and snaps to the
		// target when a step would pass it.
		if( hitCount < S.appliedSpeed ) 
		{
			hitCount += extraLifeA;
			if( hitCount > S.appliedSpeed )
			{
				hitCount = S.appliedSpeed;
			}

		}
		else
		{
			hitCount -= extraLifeA;
			if( hitCount < S.appliedSpeed )
			{
				hitCount = S.appliedSpeed;
			}
		}
		// The absolute speed keeps the camera leading along the heading even in reverse; the
		// negated cosine points heading 0 toward smaller y.
		int pull = GameCore.fixedMultiply( hitCount, difficulty );
		
		
		int dx = GameCore.fixedMultiply( GameCore.sinDegrees( GameCore.fixedToInt( S.speedCopy ) ), Math.abs( pull ) );
		int dy = GameCore.fixedMultiply( -GameCore.cosDegrees( GameCore.fixedToInt( S.speedCopy ) ), Math.abs( pull ) );

		int limit = GameCore.fixedDivide( scoreLimit, difficulty );
		dx = GameCore.fixedMultiply( dx, limit );
		dy = GameCore.fixedMultiply( dy, limit );
		
		// Look-ahead is capped at 64 and 76. The target is that point minus 84 and 96, half the
		// view, floored at zero.
		final int LIMIT_X = GameCore.intToFixed( 64 );
		if( dx > 0 )
		{
			if( dx > LIMIT_X ) dx = LIMIT_X;
		}
		else if( dx < -LIMIT_X )
		{
			dx = -LIMIT_X;
		}
		
		
		final int LIMIT_Y = GameCore.intToFixed( 76 );
		if( dy > 0 )
		{
			if( dy > LIMIT_Y ) dy = LIMIT_Y;
		}
		else if( dy < -LIMIT_Y )
		{
			dy = -LIMIT_Y;
		}
		
		int targetX = S.x + dx - GameCore.intToFixed( 84 );
		if( targetX < 0 ) targetX = 0;

		int targetY = S.y + dy - GameCore.intToFixed( 96 );
		if( targetY < 0 ) targetY = 0;
		
		// The origin closes the fraction alpha of the remaining gap each frame, slowing as it
		// nears the target.
		int alpha = GameCore.parseFixedDecimal( 35, 2 );
		originX += GameCore.fixedMultiply( targetX - originX, alpha );
		originY += GameCore.fixedMultiply( targetY - originY, alpha );
		
		
		int 
		margin = GameCore.intToFixed( 20 );
		
		if( originX < 0 ) originX = 0;
		if( S.x < margin ) S.x = margin;
			
		if( originY < 0 ) originY = 0;
		if( S.y < margin ) S.y = margin;
		
		// Map size is tile count times tile size. The sprite stays margin inside it, and the
		// origin at most map size minus the view. The variable is reused for height.
		int mapWidth = GameCore.intToFixed( TileMap.mapWidths[TileMap.currentMap] * TileMap.tileWidth );
		
		if( S.x > mapWidth - margin )S.x = mapWidth - margin;
		
		
		mapWidth -= GameCore.intToFixed( 168 );
		if( originX > mapWidth )originX = mapWidth;
		
		
		mapWidth = GameCore.intToFixed( TileMap.mapHeights[TileMap.currentMap] * TileMap.tileHeight );
		
		if( S.y > mapWidth - margin )S.y = mapWidth - margin;
		
		mapWidth -= GameCore.intToFixed( 192 );
		if( originY > mapWidth )originY = mapWidth;
		
		if( ( GameScreen.keysHeld & 2 ) != 0 || S.appliedSpeed <= 0 ) isRightPressed = false;
	}
	
	
	
	
	/**
	 * The sprite moves vertically by cooldownA each frame and turns automatically near the map
	 * ends. Up and down speed, slow or turn it, and left and right move it sideways. The camera
	 * scrolls sideways when the sprite is within 60 of a view edge.
	 */
	public static final void updateHover( SceneObjects S )
	{
		if( ( stateFlags & 0x8100 ) != 0 ) return;
		
		final int LIMIT_MAIN = GameCore.intToFixed( 60 );
		// Движение по Y
		S.y -= GameCore.fixedMultiply( cooldownA, difficulty );
		// The camera aims to keep the sprite 142 below the view top when moving up and 50 when
		// moving down, stepping at most centerStep times difficulty per frame.
		int targetA;
		if( cooldownA > 0 )
		{
			targetA = S.y - GameCore.intToFixed( 142 );
		}
		else
		{
			targetA = S.y - GameCore.intToFixed( 50 );
		}
		if( targetA < 0 ) targetA = 0;
		
		if( originY < targetA )
		{
			originY += GameCore.fixedMultiply( centerStep, difficulty );
			if( originY > targetA ) originY = targetA;
		}
		else
		{
			originY -= GameCore.fixedMultiply( centerStep, difficulty );
			if( originY < targetA ) originY = targetA;
		}
		
		// Движение по X
		if( S.x - originX < LIMIT_MAIN )
		{
			originX -= GameCore.fixedMultiply( ITEM_COUNT_A, difficulty );
			if( originX < 0 ) originX = 0;
		}

		int m = originX + GameCore.intToFixed( 168 );
		if( m - S.x < LIMIT_MAIN )
		{
			originX += GameCore.fixedMultiply( ITEM_COUNT_A, difficulty );
			
			
			m = GameCore.intToFixed( TileMap.mapWidths[TileMap.currentMap] * TileMap.tileWidth );
			
			m -= GameCore.intToFixed( 168 );

			if( originX > m ) originX = m;
		}
		
		int f = GameCore.intToFixed( 50 );
		// Within 50 of the map top while moving up, an automatic turn starts and records the speed
		// to reach.
		if( originY < f && cooldownA > 0 && comboCount == 0 )
		{
			comboCount = 1;
			comboMultiplier = -cooldownA;
		}
		
		// Анимация разворота вверх
		if( comboCount == 1 )
		{
			// Phase 1 slows by extraLifeB per frame. Under HALF_SIZE the velocity jumps to
			// -extraLifeD and the flip starts; phase 2 then accelerates until it reaches
			// comboMultiplier.
			cooldownA -= extraLifeB;
			if( cooldownA < HALF_SIZE )
			{
				cooldownA = -extraLifeD;
				flipState  = 1;
				comboCount = 2;
			}
		}
		// Наклон вверх
		if( comboCount == 2 )
		{
			cooldownA -= extraLifeB;
			if( cooldownA < comboMultiplier )
			{
				cooldownA = comboMultiplier;
				comboCount = 0;
			}
		}
		
		
		m = GameCore.intToFixed( TileMap.mapHeights[TileMap.currentMap] * TileMap.tileHeight );
		
		f = m - GameCore.intToFixed( 192 );
		f -= GameCore.intToFixed( 50 );
		// Mirrors the top turn, starting within 50 of the lowest camera position while moving
		// down.
		if( originY > f && cooldownA < 0 && comboCount == 0 )
		{
			comboCount = 3;
			comboMultiplier = -cooldownA;
		}
		
		// Анимация разворота вниз
		if( comboCount == 3 )
		{
			cooldownA += extraLifeB;
			if( cooldownA > -HALF_SIZE )
			{
				cooldownA = extraLifeD;
				flipState = 1;
				comboCount = 4;
			}
		}
		
		
		// Наклон вниз
		if( comboCount == 4 )
		{
			cooldownA += extraLifeB;
			if( cooldownA > comboMultiplier )
			{
				cooldownA = comboMultiplier;
				comboCount = 0;
			}
		}
		
		m = GameCore.intToFixed( TileMap.mapHeights[TileMap.currentMap] * TileMap.tileHeight );

		
		// Разворот с помощью стрелок
		if( ( GameScreen.keysHeld & 1 ) != 0 )
		{
			// Manual control works only more than 200 from the map end. Up speeds upward flight to
			// scrollSpeed (0x400), or slows downward flight and flips it past -HALF_SIZE (0x800);
			// down mirrors this.
			if( originY > GameCore.intToFixed( 200 ) )
			{
				if( cooldownA > 0 )
				{
					cooldownA += extraLifeB;
					if( cooldownA > scrollSpeed ) cooldownA = scrollSpeed;
				
					stateFlags |= 0x400;
				}
				else
				{
					cooldownA += extraLifeB;
					if( cooldownA > -HALF_SIZE )
					{
						cooldownA = extraLifeD;
						flipState = 1;
					}
					stateFlags |= 0x800;
				}
			}
		}
		
		if( ( GameScreen.keysHeld & 2 ) != 0 )
		{
			if( originY < m - GameCore.intToFixed( 192 ) - GameCore.intToFixed( 200 ) )
			{
				if( cooldownA > 0 )
				{
					cooldownA -= extraLifeB;
					if( cooldownA < HALF_SIZE ) 
					{
						cooldownA = -extraLifeD;
						flipState = 1;
					}
					stateFlags |= 0x800;
				}
				else
				{
					cooldownA -= extraLifeB;
					if( cooldownA < -scrollSpeed ) cooldownA = -scrollSpeed;
					
					stateFlags |= 0x400;
				}
			}
		}
		
		
		SceneObjects o = SceneObjects.findFirst( ( short )2 );
		
		// Upward velocity clears 0x80 on sprite and companion, clears 0x1000 and sets heading 0;
		// downward sets both and uses 180.
		if( cooldownA > 0 )
		{
			S.flags &= ~0x80;
			stateFlags &= ~0x1000;
			
			if( o != null ) 
			{
				o.flags &= ~0x80;
			}
			
			S.speedCopy = 0;
			S.headingCopy = 0;
		}
		else
		{
			S.flags |= 0x80;
			stateFlags |= 0x1000;
			
			if( o != null ) 
			{
				o.flags |= 0x80;
			}
			
			S.headingCopy = S.speedCopy = GameCore.intToFixed( 180 );
		}
		
		
		// Which way sideways keys move the tilt depends on the flight direction; with no sideways
		// key it settles back to 4.
		if( ( GameScreen.keysHeld & 4 ) != 0 )
		{
			S.x -= GameCore.fixedMultiply( ITEM_COUNT_A, difficulty );
			
			
			if( cooldownA > 0 )
			{
				accuracy--;
				if( accuracy < 0 ) accuracy = 0;
			}
			else
			{
				accuracy++;
				if( accuracy > 8 ) accuracy = 8;
			}
		}
		
		if( ( GameScreen.keysHeld & 8 ) != 0 )
		{
			S.x += GameCore.fixedMultiply( ITEM_COUNT_A, difficulty );
			
			if( cooldownA < 0 )
			{
				accuracy--;
				if( accuracy < 0 ) accuracy = 0;
			}
			else
			{
				accuracy++;
				if( accuracy > 8 ) accuracy = 8;
			}
		}
		
	
		if( ( GameScreen.keysHeld & 0xC ) == 0)
		{
			if( accuracy < 4 ) accuracy++;
			if( accuracy > 4 ) accuracy--;
			
			
		}
		
		
		// Without a flip the frame follows the tilt, e.g. accuracy 7 gives frame 3.
		if( flipState == 0 ) S.animFrame = ( byte )( accuracy / 2 );
		else
		{
			isRightPressed = false;
			// A flip plays animation 3, then 4, each ending when S.timer reaches zero, then
			// restores animation 1 with tilt 4. Bit 0x1000 keeps the old facing during 3 and the
			// new one during 4, and the companion stays hidden throughout.
			if( flipState == 1 )
			{
				S.setAnim( ( short )3, ( byte )1, ( byte )2, ( short )1, true );
				if( ( stateFlags & 4096 ) != 0 ) S.flags &= ~0x80;
				else S.flags |= 0x80;
				flipState = 2;
			}
			else if( flipState == 2 )
			{
				if( ( stateFlags & 4096 ) != 0 ) S.flags &= ~0x80;
				else S.flags |= 0x80;
				
				
				if( S.timer == 0 )
				{
					S.setAnim( ( short )4, ( byte )1, ( byte )2, ( short )1, true );
					if( ( stateFlags & 4096 ) != 0 ) S.flags |= 0x80;
					else S.flags &= ~0x80;
					flipState = 3;
				}
			}
			else
			{
				if( ( stateFlags & 4096 ) != 0 ) S.flags |= 0x80;
				else S.flags &= ~0x80;
				
				if( S.timer == 0 )
				{
					S.setAnim( ( short )1, ( byte )1, ( byte )0, ( short )-1, false );
					accuracy   = 4;
					S.animFrame = ( byte )( accuracy / 2 );
					flipState = 0;
				}
			}
		}
		
		final int 
		xBound = originX + GameCore.intToFixed( 168 ),
		yBound = originY + GameCore.intToFixed( 192 ),
		margin = GameCore.intToFixed( 14 );
		
		if( S.x > xBound - margin ) S.x = xBound - margin;
		if( S.x < originX + margin ) S.x = originX + margin;
		
		if( S.y > yBound - margin ) S.y = yBound - margin;
		if( S.y < originY + margin ) S.y = originY + margin;
	}
	
	
	
	
	/**
	 * Camera and sprite both move up by scrollSpeed times difficulty, so the sprite keeps its
	 * screen position unless keys move it.
	 */
	public static final void updateCamera( SceneObjects S )
	{
		final int
		LIMIT_RIGHT = GameCore.intToFixed( 20 ),
		BASE_SPEED  = GameCore.fixedMultiply( scrollSpeed, difficulty ),
		margin = GameCore.intToFixed( 14 );
		
		// Автоматическая прокрутка вперёд
		originY -= BASE_SPEED;
		S.y -= BASE_SPEED;
		
		// Возврат камеры к центру, пока не нажато влево
		if( ( GameScreen.keysHeld & 4 ) == 0 )
		{
			// With no key pushing that way, the camera drifts back to centerX by difficulty per
			// frame and carries the sprite with it.
			if( originX < centerX )
			{
				originX += GameCore.fixedMultiply( GameCore.intToFixed( 1 ), difficulty );
				if( originX > centerX ) originX = centerX;
				
				S.x += GameCore.fixedMultiply( GameCore.intToFixed( 1 ), difficulty );
			}
		}
		
		// Возврат камеры к центру, пока не нажато вправо
		if( ( GameScreen.keysHeld & 8 ) == 0 )
		{
			if( originX > centerX )
			{
				originX -= GameCore.fixedMultiply( GameCore.intToFixed( 1 ), difficulty );

				if( originX < centerX ) originX = centerX;
				
				S.x -= GameCore.fixedMultiply( GameCore.intToFixed( 1 ), difficulty );
			}
		}
		
		// Сдвиг камеры, когда спрайт у края экрана
		if( S.x - originX < LIMIT_RIGHT )
		{
			// Holding a direction within 20 of that view edge scrolls the camera two steps, kept
			// between zero and map width minus 168.
			if( ( GameScreen.keysHeld & 4 ) != 0 )
			{
				originX -= GameCore.fixedMultiply( GameCore.intToFixed( 2 ), difficulty );
				if( originX < 0 ) originX = 0;
			}
		}

		if( ( originX + GameCore.intToFixed( 168 ) ) - S.x < LIMIT_RIGHT )
		{
			if( ( GameScreen.keysHeld & 8 ) != 0 )
			{
				originX += GameCore.fixedMultiply( GameCore.intToFixed( 2 ), difficulty );

				final int m = GameCore.intToFixed( TileMap.mapWidths[TileMap.currentMap] * TileMap.tileWidth );
				
				int mmm = m - GameCore.intToFixed( 168 );
				mmm += 0;
				
				if( originX > mmm ) originX = mmm;
			}
		}
		
		// Движение влево
		if( ( GameScreen.keysHeld & 4 ) != 0 )
		{
			S.x -= GameCore.fixedMultiply( ITEM_COUNT_A, difficulty );
			accuracy--;
			if( accuracy < 0 ) accuracy = 0;
		}
		
		// Движение вправо
		if( ( GameScreen.keysHeld & 8 ) != 0 )
		{
			S.x += GameCore.fixedMultiply( ITEM_COUNT_A, difficulty );
			accuracy++;
			if( accuracy > 8 ) accuracy = 8;
		}
		
		// Движение по Y
		
		if( ( GameScreen.keysHeld & 1 ) != 0 )
		{
			// Only mode 0 allows vertical moves; mode 2 keeps the sprite on its scrolled row.
			if( mode == 0 ) 
			{
				S.y -= GameCore.fixedMultiply( ITEM_COUNT_B, difficulty );
				stateFlags |= 0x400;
			}
		}
		if( ( GameScreen.keysHeld & 2 ) != 0 ) 
		{
			if( mode == 0 )
			{
				S.y += GameCore.fixedMultiply( ITEM_COUNT_B, difficulty );
				stateFlags |= 0x800;
			}
		}
		
		
		if( ( GameScreen.keysHeld & 0xC ) == 0 )
		{
			if( accuracy < 4 ) accuracy++;
			if( accuracy > 4 ) accuracy--;
			
			
		}
		
		if( ( stateFlags & 0x200000 ) != 0 )
		{
			S.animFrame = 0;
		}
		else S.animFrame = ( byte )( accuracy / 2 );
		
		
		int 
		xBound = originX + GameCore.intToFixed( 168 ),
		yBound = originY + GameCore.intToFixed( 192 );
		
		if( S.x > xBound - margin ) S.x = xBound - margin;
		if( S.x < originX + margin ) S.x = originX + margin;
		
		if( S.y > yBound - margin ) S.y = yBound - margin;
		if( S.y < originY + margin ) S.y = originY + margin;
		
		// While a popup is active, a sprite more than 157 below the view top is pushed up by
		// ITEM_COUNT_B times difficulty each frame.
		if( msgState != 0 )
		{
			int alpha = originY + GameCore.intToFixed( 157 );
			if( S.y > alpha ) S.y -= GameCore.fixedMultiply( ITEM_COUNT_B, difficulty );
		}
	}
	

	
}
