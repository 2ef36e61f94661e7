/*
 * Runs round logic for a fixed-point game through static methods that share all their state in
 * static fields. The state-machine methods take a `doing` argument: 0 initializes their fields and
 * must come before any 1 (per-frame tick) or 2 (notification) call. The remaining round time is
 * always durationMs minus wall-clock time elapsed since cycleStartTime, with bonusTimeMs and
 * pausedDurationMs excluded from the elapsed part. Round outcomes are reported by OR-ing bits into
 * stateFlags. The draw methods advance their own animation counters each time they paint, so each
 * call is both one frame of drawing and one step of the effect.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Game {
    public static Random random;
    public static char cursorChar;

    public static int gameState;
    public static int bonusCounter;
    public static short stageId;
    public static int scrollSpeed;
    public static int extra;
    public static int boostLevel;
    public static int eventCount;
    public static int bonusState;
    private static int spawnInterval;
    private static int lastHitTick;
    private static int alertLevel;
    private static boolean pickupSpawned;

    /**
     * Emits particles of kind 42 around the component's integer position. Colors 0 and 1 give 4
     * particles with spread 30, color 2 gives 3 with spread 20, and any other value gives 1 with
     * spread 10. Each offset is a random value mod spread minus spread/2, so spread 30 yields
     * -15..14. Each particle receives i<<1 (0, 2, 4, 6) as its third parameter, so every particle
     * in a burst gets a different value.
     */
    public static final void spawnBurst(SceneObjects component, int color) {
        int x = GameCore.fixedToInt(component.posX);
        int y = GameCore.fixedToInt(component.posY);
        int count;
        int spread;
        switch(color) {
        case 0:
        case 1:
            count = 4;
            spread = 30;
            break;
        case 2:
            count = 3;
            spread = 20;
            break;
        default:
            count = 1;
            spread = 10;
            break;
        }

        for(int i = 0; i < count; i++) {
            SceneObjects particle;
            (particle = SceneObjects.spawn((short)42, x + (Math.abs(random.nextInt()) % spread - (spread >> 1)), y + (Math.abs(random.nextInt()) % spread - (spread >> 1)), Effects.effectIds[5], (short)3, component.tag)).setParams(0, (short)136, (short)(i << 1), (short)0, (short)0, (short)0, (short)0);
        }

    }

    /**
     * Target-selection state machine with scoreA as the phase. Phase 0 picks a random wait. Phase
     * 1 counts it down, then picks a random still-flagged entry of levelIds. Phase 2 has no case,
     * so it holds until doing == 2 removes the current target. Phase 3 waits RETRY_WAIT and then
     * raises stateFlags bit 256.
     */
    public static final void updateTargets(int doing, int id) {
        if(doing == 0) {
            // Builds a fresh table parallel to levelIds, so every id becomes a candidate again.
            flagTable = new boolean[levelIds.length];

            for(int i = 0; i < levelIds.length; i++) {
                flagTable[i] = true;
            }

            scoreA = 0;
            currentTargetId = -1;
        }

        if(doing == 1) {
            int index;
            switch(scoreA) {
            case 0:
                int tmax = GameCore.fixedToInt(GameCore.fixedDivide(MAX_WAIT, difficulty));
                int tmin = GameCore.fixedToInt(GameCore.fixedDivide(MIN_WAIT, difficulty));
                // Waits are frame counts divided by difficulty. At difficulty 1.0 the wait is
                // 100..299 frames; at 2.0, tmin is 50 and tmax is 150, giving 50..149.
                phaseTimer = Math.abs(random.nextInt() % (tmax - tmin)) + tmin;
                scoreA = 1;
                boostActive = false;
                hasBonus = false;
                break;
            case 1:
                --phaseTimer;
                if(phaseTimer == 0) {
                    int candidates = 0;

                    for(index = 0; index < flagTable.length; ++index) {
                        if(flagTable[index]) {
                            ++candidates;
                        }
                    }

                    if(candidates > 0) {
                        // pick is a 1-based rank among the flagged entries. The walk below stops
                        // one slot past that entry, which is why index is decremented. Example:
                        // flags F,T,T,F,T with pick 2 leaves index 3; after the decrement it is 2,
                        // which selects levelIds[2] = 6.
                        int pick = Math.abs(random.nextInt() % candidates) + 1;
                        index = 0;

                        while(pick > 0) {
                            if(flagTable[index]) {
                                --pick;
                            }

                            ++index;
                        }

                        --index;
                        currentTargetId = levelIds[index];
                        SceneObjects target;
                        Effects.play((target = SceneObjects.findById((short)currentTargetId)).soundIds[0], 0, (byte)10);
                        int tdx = Math.abs(player.posX - target.posX);
                        int tdy = Math.abs(player.posY - target.posY);
                        int _angle;
                        // Distance is tdx divided by the sine of the atan2Degrees angle. When the
                        // angle is 175 or more, fixed-point tdy is used on its own instead.
                        int _r = GameCore.sinDegrees(_angle = GameCore.atan2Degrees(tdx, tdy));
                        int _dist;
                        if(_angle < 175) {
                            _dist = GameCore.fixedToInt(GameCore.fixedDivide(tdx, _r));
                        } else {
                            _dist = GameCore.fixedToInt(tdy);
                        }

                        // The second play value is three quarters of the distance, rounded down
                        // first to a multiple of 4: a distance of 100 gives 75.
                        Effects.play(target.soundIds[0], 1, (short)((_dist >> 2) * 3));
                        targetX = target.posX;
                        targetY = target.posY;
                        boostActive = true;
                        hasBonus = true;
                        scoreA = 2;
                    } else {
                        // Every id has been removed, so the machine moves to the retry countdown
                        // instead of choosing a target.
                        scoreA = 3;
                        phaseTimer = GameCore.fixedToInt(GameCore.fixedDivide(RETRY_WAIT, difficulty));
                    }
                }
                break;
            case 3:
                if(phaseTimer == 0) {
                    stateFlags |= 256;
                } else {
                    --phaseTimer;
                }
            }
        }

        boolean found;
        int slot;
        if(doing == 2) {
            found = false;

            // Stops at the first matching slot. An id that is not in levelIds changes nothing.
            // Clearing the current target restarts selection at phase 0.
            for(slot = 0; !found && slot < levelIds.length; ++slot) {
                if(levelIds[slot] == id) {
                    flagTable[slot] = false;
                    if(id == currentTargetId) {
                        scoreA = 0;
                    }

                    found = true;
                }
            }
        }

    }

    /**
     * Candidate ids for updateTargets. flagTable[i] is true while levelIds[i] can still be chosen.
     */
    public static int[] levelIds = new int[]{4, 5, 6, 7, 8};
    public static boolean[] flagTable;
    public static int currentTargetId;
    public static int scoreA;
    public static int phaseTimer;
    public static final int MIN_WAIT = GameCore.intToFixed(100);
    public static final int MAX_WAIT =GameCore.intToFixed(300);
    public static final int RETRY_WAIT =GameCore.intToFixed(100);

    private static int remainingRounds;
    private static int lastStage;
    /**
     * Round state machine driven by lastStage. At init there are 3 rounds of 120000 ms. Stage 0
     * waits until fewer than 20 s remain. Stage 1 either succeeds when the player reaches tile
     * point 2 or 3 (stages 2-5, then 6-7 for the next round or 12-13 after the last round), or
     * fails when time runs out (stages 8-11). Fades are sequenced through endPhase and the
     * fadeDone and isSoundOn flags that drawPulse updates.
     */
    public static final void updateStages(int doing) {
    	// Remaining milliseconds of the current cycle. It is negative once the cycle is over.
    	int t = (int)(durationMs - (System.currentTimeMillis() - cycleStartTime - bonusTimeMs - pausedDurationMs));
    	if(doing == 0) {
    		remainingRounds = 3;
    		lastStage = 0;
    		durationMs = 120000L;
			for (int i = 2; i <= 9; i++) {
				TileMap.animDelays[0][i] = 0;
				TileMap.animFrameIndex[0][i] = 0;
			}
    	}

    	if(doing == 1) {
    		switch(lastStage) {
    		case 0:
    			if(t < 20000) {
    				markPending();
    				queueMessage(89, 1);
    				lastStage = 1;
    				for (int i = 2; i <= 9; i++) {
    					TileMap.animDelays[0][i] = 1;
    				}
    			}
    			break;
    		case 1:
    			int dif, dx;
    			//判断玩家是否靠近坐标点 2 或 3
    			TileMap.loadTileCoords(2);
    			// Squared distance, which avoids a square root. The threshold 300 therefore means
    			// within about 17.3 units of the tile point.
    			int distance1 = (dx = TileMap.tileX - GameCore.fixedToInt(player.posX))*dx + (dif = TileMap.tileY - GameCore.fixedToInt(player.posY))*dif;

    			TileMap.loadTileCoords(3);
    			int distance2 = (dx = TileMap.tileX - GameCore.fixedToInt(player.posX))*dx + (dif = TileMap.tileY - GameCore.fixedToInt(player.posY))*dif;

    			if(distance1 < 300 || distance2 < 300) {
    				queueMessage(90, 0);
    				// longState holds the deadline that the next timed stage compares against.
    				longState = System.currentTimeMillis() + 2000L;
    				paused = true;
    				// 327680 is 0x50000, the same bits cleared in stage 5.
    				stateFlags |= 327680;
    				lastStage = 2;
    				setTarget((byte)2, (short)0, 0, 0);
					for (int i = 2; i <= 9; i++) {
						TileMap.animDelays[0][i] = 0;
						TileMap.animFrameIndex[0][i] = 0;
					}
    			} else if(t <= 0){
    				queueMessage(90, 0);
    				longState = System.currentTimeMillis() + 2000L;
    				lastStage = 8;
    				for (int i = 2; i <= 9; i++) {
    					TileMap.animDelays[0][i] = 0;
    					TileMap.animFrameIndex[0][i] = 0;
    				}
    			}
    			break;
    		case 2:
    			// endPhase restarts the pulse. Stage 3 then waits for fadeDone, which drawPulse
    			// sets once brightness reaches 100.
    			if(System.currentTimeMillis() > longState) {
    				endPhase();
    				lastStage = 3;
    			}
    			break;
    		case 3:
    			if(fadeDone) {
    				TileMap.setFlag((byte)4, (byte)1);
    				TileMap.initialized = false;
    				lastStage = 4;
    				longState = System.currentTimeMillis() + 4000L;
    				active = false;
    				SceneObjects.deactivate((short)27);
    				SceneObjects.deactivate((short)9);
    				SceneObjects.deactivate((short)13);
    				SceneObjects.deactivate((short)40);
					for (int i = 40; i <= 52; i++)
						TileMap.disableTile(i);

    			}
    			break;
    		case 4:
    			if(System.currentTimeMillis() > longState) {
    				endPhase();
    				lastStage = 5;
    			}
    			break;
    		case 5:
    			if(fadeDone) {
    				TileMap.clearFlag((byte)4, (byte)1);
    				TileMap.initialized = true;
    				paused = false;
    				// A round is used up only on this success path; the timeout path never reaches
    				// this line.
    				--remainingRounds;
    				setTarget((byte)1, (short)1, 0, 0);
    				stateFlags &= ~0x50000;
    				if(remainingRounds > 0) {
    					for (int i = 40; i <= 52; i++) {
							TileMap.enableTile(i);
						}
    					lastStage = 6;
    				} else {
    					lastStage = 12;
    				}
    			}
    			break;
    		case 6:
    			// drawPulse clears isSoundOn when its fade-out ends, so the next round starts only
    			// after the pulse has fully disappeared.
    			if(!isSoundOn) {
    				queueMessage(91, 1);
    				lastStage = 7;
    				longState = System.currentTimeMillis() + 3000L;
    				durationMs = 120000L;
    				// Restarts the round clock. bonusTimeMs is left unchanged, so it still counts
    				// toward t.
    				cycleStartTime = System.currentTimeMillis();
    				pausedDurationMs = 0L;
    				active = true;
    				// Keeps bannerLast different from energy when both were already 600.
    				if(player.energy == 600 && bannerLast == 600)
    					bannerLast = 599;
    				player.energy = 600;
    			}
    			break;
    		case 7:
    			if(System.currentTimeMillis() > longState) {
    				queueMessage(92, 1);
    				lastStage = 0;
    			}
    			break;
    		case 8:
    			if(System.currentTimeMillis() > longState) {
    				endPhase();
    				lastStage = 9;
    			}
    			break;
    		case 9:
    			if(fadeDone) {
    				TileMap.setFlag((byte)4, (byte)1);
    				TileMap.initialized = false;
    				lastStage = 10;
    				longState = System.currentTimeMillis() + 3000L;
    				active = false;
    				stateFlags |= 131072;
    			}
    			break;
    		case 10:
    			if(System.currentTimeMillis() > longState) {
    				queueMessage(93, 0);
    				longState = System.currentTimeMillis() + 4000L;
    				lastStage = 11;
    			}
    			break;
    		case 11:
    			if(System.currentTimeMillis() > longState) {
    				// lastStage is not advanced here, so setScreen is called on every tick once
    				// the deadline has passed.
    				setScreen(12, -1, true);
    			}
    			break;
    		case 12:
    			if(!isSoundOn) {
    				queueMessage(94, 0);
    				lastStage = 13;
    				longState = System.currentTimeMillis() + 5000L;
    			}
    			break;
    		case 13:
    			if(System.currentTimeMillis() > longState) {
    				setScreen(9, 9, false);
    			}
    			break;
    		}


    	}

    }

    public static long bonusTimeMs;
    public static int applyBonus;
    public static int difficulty = GameCore.parseFixedDecimal(1, 0);
    public static final int SIZE_SMALL = GameCore.intToFixed(6);
    public static final int SIZE_MEDIUM = GameCore.intToFixed(4);
    public static final int BUTTON_WIDTH = GameCore.intToFixed(10);
    public static int stateFlags;
    public static long cycleStartTime;
    public static long durationMs;
    public static boolean paused;
    public static boolean active;
    public static boolean hasBonus;
    public static int targetX;
    public static int targetY;
    public static int countdown;
    public static int frame;
    public static int frameCounter;
    public static int bannerLast;
    public static long pausedDurationMs;
    private static long longState;
    public static SceneObjects player;
    /**
     * Spawns a falling object of kind 69 every spawnInterval frames while more than 8 s remain,
     * and shortens the interval as time runs down. Init must run first so that spawnInterval is
     * non-zero before it is used as a modulus.
     */
    public static final void updateSpawnTimer(int doing) {
    	int t = (int)(durationMs - (System.currentTimeMillis() - cycleStartTime - bonusTimeMs - pausedDurationMs));
    	int x = 0;
    	int y = 0;
    	int base = GameCore.fixedDivide(GameCore.intToFixed(80), difficulty);
    	int spread = GameCore.fixedDivide(GameCore.intToFixed(50), difficulty);

    	if(doing == 0) {
    		spawnInterval = GameCore.fixedToInt(base);
    		alertLevel = 0;
    		lastHitTick = frameCounter;
    		pickupSpawned = false;
    		// The damage bar starts full at 800. applyHit lowers barAGoal.
    		barAValue = barALast = barAGoal = barAMax = 800;
    	}

    	if(frameCounter % spawnInterval == 0 && t > 8000) {
    		x = GameCore.fixedToInt(TileMap.spriteX[TileMap.selectedIndex]);
    		y = GameCore.fixedToInt(TileMap.spriteY[TileMap.selectedIndex]);
    		// Launch angle is 130..229 degrees at speed 1.2. The velocity passed to setParams is
    		// the sin and cos components, not the angle itself.
    		int angle = Math.abs(random.nextInt()) % 100 + 130;
    		int speed = GameCore.parseFixedDecimal(12, 1);
    		int dx = GameCore.fixedMultiply(GameCore.sinDegrees(angle), speed);
    		int dy = -(GameCore.fixedMultiply(GameCore.cosDegrees(angle), speed));
    		SceneObjects.spawn((short)69, x + Math.abs(random.nextInt() % 168), y - 20, Effects.effectIds[4], (short)3, (short)-1).setParams(0, (short)173, (short)(Math.abs(random.nextInt()) % 5), (short)dx, (short)dy, (short)0, (short)0);
    		// interval = (base - spread) * t/120000 + spread. At difficulty 1.0: t=120000 gives
    		// 80, t=60000 gives 65, and t near 8000 gives about 52.
    		spawnInterval = GameCore.fixedToInt(GameCore.fixedMultiply(base - spread, GameCore.fixedDivide(GameCore.intToFixed(t), GameCore.intToFixed(120000))) + spread);
    	}

    	// Time running out raises bit 256 only if bit 32768 (bar emptied) is not already set.
    	if(t <= 0 && (stateFlags & 32768) == 0) {
    		stateFlags |= 256;
    	}

    }

    public static int barAValue;
    public static int barAGoal;
    public static int barALast;
    public static int barAMax;

    /**
     * doing 0 checks whether a falling object has passed 192 units below the selected sprite and,
     * if so, damages the bar. doing 1 handles the object's destruction with particles, a drop and
     * possible splitting. The sprite value chooses the damage amount and the burst size.
     */
    public static final void applyHit(SceneObjects component, int doing, int sprite) {
    	int limit;
    	if(doing == 0) {
    		limit = (limit = GameCore.fixedToInt(TileMap.spriteY[TileMap.selectedIndex])) + 192;
    		// Hits less than 21 frames after the previous one are ignored.
    		if(GameCore.fixedToInt(component.posY) > limit && frameCounter - lastHitTick > 20) {
    			GameScreen.shakeFrames = 30;
    			lastHitTick = frameCounter;
    			switch(sprite) {
    			case 0:
    				barAGoal -= 150;
    				break;
    			case 1:
    				barAGoal -= 100;
    				break;
    			case 2:
    				barAGoal -= 75;
    				break;
    			case 3:
    			case 4:
    				barAGoal -= 50;
    			}

    			if(barAGoal < 0) {
    				barAGoal = 0;
    			}

    			if(bonusCounter == 1) {
    				queueMessage(46, 1);
    				bonusCounter = 0;
    			}

    			// Each of the half and quarter warnings fires at most once per init, tracked by
    			// alertLevel. Example: barAGoal 450 hit by type 0 drops to 300, which is below 400
    			// but not below 200, so message 105 is queued and alertLevel becomes 1. A hit that
    			// jumps straight below the quarter line skips message 105.
    			if(alertLevel == 0 && barAGoal < barAMax >> 1) {
    				if(barAGoal >= barAMax >> 2) {
    					queueMessage(105, 2);
    				}

    				alertLevel = 1;
    			}

    			if(alertLevel == 1 && barAGoal < barAMax >> 2) {
    				if(barAGoal >= 1) {
    					queueMessage(106, 2);
    				}

    				alertLevel = 2;
    			}

    			if(barAGoal == 0) {
    				stateFlags |= 32768;
    			}
    		}

    		// Set on every doing 0 call, whether or not a hit was counted.
    		component.flags |= 2;
    	} else if(doing == 1) {
    		spawnBurst(component, sprite);
    		// limit is reused to hold remaining milliseconds. The first destruction with less than
    		// 90 s left spawns a single pickup; every other destruction calls rollDrop instead.
    		if((limit = (int)(durationMs - (System.currentTimeMillis() - cycleStartTime - bonusTimeMs - pausedDurationMs))) < 90000 && !pickupSpawned) {
    			spawnPickup(component.posX, component.posY, (short)105, (short)3, 32);
    			pickupSpawned = true;
    		} else {
    			rollDrop(component.posX, component.posY);
    		}

    		// Sprite types 0 and 1 split into 1..3 new falling objects. Unlike updateSpawnTimer,
    		// the raw angle and speed are passed as parameters instead of velocity components.
    		if(sprite == 0 || sprite == 1) {
    			int count = Math.abs(random.nextInt()) % 3 + 1;

    			for(int j = 0; j < count; j++) {
    				int angle = Math.abs(random.nextInt()) % 100 + 130;
    				int speed = GameCore.parseFixedDecimal(12, 1);
    				SceneObjects.spawn((short)69, GameCore.fixedToInt(component.posX), GameCore.fixedToInt(component.posY), Effects.effectIds[4], (short)3, component.tag).setParams(0, (short)173, (short)(Math.abs(random.nextInt()) % 2 + 3), (short)angle, (short)speed, (short)0, (short)0);
    			}
    		}
    	}

    }

    /**
     * Scans ids 9..16 and calls setTarget for each existing sprite with flag 4 set, in ascending
     * id order. If none has the flag, it falls back to id 1.
     */
    public static final void refreshSlots(int doing) {
    	boolean flagFind = false;

    	for(int i = 9; i <= 16; i++) {
    		SceneObjects sprite;
    		if((sprite = SceneObjects.findById((short)i)) != null && (sprite.flags & 4) != 0) {
    			setTarget((byte)1, (short)i, 0, 0);
    			flagFind = true;
    		}
    	}

    	if(!flagFind) {
    		setTarget((byte)1, (short)1, 0, 0);
    	}

    }

    public static final void adjustBonus(int doing) {
    	switch(doing) {
    	case 0:
    		return;
    	case 1:
    		extra = 1;
    		return;
    	case 2:
    		// Multiplies before dividing to keep precision. 200 becomes 190, while 19 becomes 18
    		// because of truncation.
    		scrollSpeed *= 95;
    		scrollSpeed /= 100;
    		return;
    	}
    }

    /**
     * Follows sprite 29 only while it exists and has non-zero charges; otherwise both flags are
     * cleared.
     */
    public static final void updateTrackedTarget() {
    	SceneObjects sprite;
    	if((sprite = SceneObjects.findById((short)29)) != null && sprite.charges != 0) {
    		targetX = sprite.posX;
    		targetY = sprite.posY;
    		boostActive = true;
    		hasBonus = true;
    	} else {
    		boostActive = false;
    		hasBonus = false;
    	}

    }

    public static boolean boostActive;

    /**
     * Same animation reset that updateStages performs on tiles 2..9.
     */
    public static final void clearBoardFlags() {
		for (int i = 2; i <= 9; i++)
			TileMap.animDelays[0][i] = TileMap.animFrameIndex[0][i] = 0;
    }

	public static boolean fadeDone;
	public static boolean isSoundOn;
	public static int brightnessLevel;

	/**
	 * Starts a pulse from zero brightness in its growing half, and sets isSoundOn so drawPulse
	 * begins drawing.
	 */
	public static final void endPhase() {
		brightnessLevel = 0;
		fadeDone = false;
		isSoundOn = true;
	}

	/**
	 * Each call moves brightnessLevel by 10*difficulty: up to 100, which sets fadeDone, then down
	 * to 0 or below, which clears isSoundOn and skips drawing. Sizes are computed before the
	 * update, so each frame shows the previous level. Five nested ellipses centered on (84, 96)
	 * are drawn from the outside in, with gray 204 on the outermost ring up to 255 at the center.
	 * At brightness 100 the full ellipse is 252 by 288.
	 */
	public static final void drawPulse(Graphics g) {
		if(isSoundOn) {
			int startX = 84;
			int startY = 96;

			int realHeight;
			int curHeight;
			int startW;
			int startH;
			int factor = GameCore.fixedToInt(GameCore.fixedMultiply(GameCore.intToFixed(10), difficulty));
			int k = 0;
			realHeight = brightnessLevel*126/100;
			curHeight = brightnessLevel*144/100;
			startW =brightnessLevel*252/100;
			startH = brightnessLevel*288/100;

			if (fadeDone) {
				brightnessLevel -= factor;
				if (brightnessLevel <= 0) {
					isSoundOn = false;
					return;
				}
			} else {
				brightnessLevel += factor;
				if (brightnessLevel >= 100) {
					brightnessLevel = 100;
					fadeDone = true;
				}
			}

			GameScreen.setBufferClip(g);
			for (int i = 5; i >= 1; i--) {
				int color2 = 192 + (63 * (6 - i) / 5);
				g.setColor(color2, color2, color2);
				g.fillArc(startX - realHeight * i / 5,
						startY - curHeight * i / 5,
						startW * i / 5,
						startH * i / 5, k, 360);

			}
		}
	}

    public static boolean glowDown = false;
    public static int contrastLevel = 128;
    public static byte mode;

    /**
     * Draws two 1-pixel-apart ellipse outlines scaled by boostLevel percent. In mode 1 the offsets
     * come from the colorTable pair for itype, which supports itype 0..15; other modes use fixed
     * sizes. The color pulses between (128,128,255) and white in steps of 10, rising while
     * glowDown is true.
     */
    public static final void drawRing(Graphics g,int posX,int posY,byte itype){
    	byte startW = 0;
    	byte startH = 0;
		int k = 0;
		switch(mode){
		case 1:
			startW = colorTable[itype<<1];
			startH = colorTable[(itype<<1)+1];
			k=40;
			break;
		default:
			startW = 13;
			startH = 18;
			k=26;
			break;
		}

		int realHeight= startW* boostLevel /100;
		int	curHeight=startH*boostLevel/100;
		int	startW2=k*boostLevel/100;
		int	startH2=40*boostLevel/100;
		GameScreen.setBufferClip(g);
		g.setColor(contrastLevel, contrastLevel, 255);
		g.drawArc(posX-realHeight,posY-curHeight,startW2,startH2,0,360);
		g.drawArc(posX-(realHeight-1),posY-(curHeight-1),startW2-2,startH2-2,0,360);

		if (glowDown) {
			contrastLevel += 10;
			if (contrastLevel > 255) {
				contrastLevel = 255;
				glowDown = false;
			}
		} else {
			contrastLevel -= 10;
			if (contrastLevel < 128) {
				contrastLevel = 128;
				glowDown = true;
			}
		}
    }

    public static int flashLevel = 0;
    public static boolean flashDone = false;

	/**
	 * Flag 512 marks the flash as running; drawFlash clears it when the fade-out ends.
	 */
	public static final void resetEffect(SceneObjects sprite) {
		flashLevel = 0;
		flashDone = false;
		sprite.flags |= 512;
	}

	/**
	 * Same rise-then-fall scheme as drawPulse, centered on posX, posY. At flashLevel 100 the
	 * largest ellipse is 100 by 40.
	 */
	public static final void drawFlash(Graphics g, SceneObjects sprite,
			int posX, int posY) {
		int k = 0;

		int startW2 = 30 * flashLevel / 60;
		int startH2 = 20 * flashLevel / 100;

		int startW3 = 60 * flashLevel / 60;
		int startH3 = 40 * flashLevel / 100;

		int factor = GameCore.fixedToInt(GameCore.fixedMultiply(
				GameCore.intToFixed(10), difficulty));
		if (flashDone) {
			flashLevel -= factor;
			if (flashLevel <= 0) {
				sprite.flags &= ~ 512;
				return;
			}
		} else {
			flashLevel += factor;
			if (flashLevel >= 100) {
				flashLevel = 100;
				flashDone = true;
			}
		}

		GameScreen.setBufferClip(g);
		for (int i = 5; i >= 1; i--) {
			int color2 = 192 + (63 * (6 - i) / 5);
			g.setColor(color2, color2, color2);
			g.fillArc(posX - startW2 * i / 5,
					posY - startH2 * i / 5,
					startW3 * i / 5, startH3 * i / 5, k, 360);

		}

	}

	/**
	 * Phase 0 grows a 3-pixel-thick cross, red in the middle and black on the sides, by 2 per
	 * call. Once the half-length passes 10 it switches to phase 1. Phase 1 grows an outlined red
	 * square by 1 per call up to a half-size of 7, with 10-unit arms outside each side.
	 */
	public static final void drawMarker(Graphics g, SceneObjects sprite, int posX, int posY) {
		int color_red = 0x00FF0000;
		int color_black = 0x00000000;

		GameScreen.setBufferClip(g);
		switch (sprite.phase) {
		case 0:
			for (int i = -1; i <= 1; i++) {
				if (i == 0) {
					g.setColor(color_red);
				} else {
					g.setColor(color_black);
				}
				g.drawLine(posX + i, posY - sprite.phaseValue, posX + i, posY
						+ sprite.phaseValue);
				g.drawLine(posX - sprite.phaseValue, posY + i, posX
						+ sprite.phaseValue, posY + i);
			}
			sprite.phaseValue += 2;
			if (sprite.phaseValue > 10) {
				sprite.phase = 1;
				sprite.phaseValue = 0;
			}
			break;
		case 1:
			g.setColor(color_red);
			g.drawRect(posX - sprite.phaseValue, posY - sprite.phaseValue,
					sprite.phaseValue << 1, sprite.phaseValue << 1);

			g.setColor(color_black);
			g.drawRect(posX - sprite.phaseValue - 1, posY - sprite.phaseValue
					- 1, (sprite.phaseValue << 1) + 2,
					(sprite.phaseValue << 1) + 2);

			for (int i = -1; i <= 1; i++) {
				if (i == 0) {
					g.setColor(color_red);
				} else {
					g.setColor(color_black);
				}
				g.drawLine(posX + i, posY - 10 - sprite.phaseValue,
						posX + i, posY - sprite.phaseValue - 1);
				g.drawLine(posX + i, posY + sprite.phaseValue + 1, posX + i,
						posY + 10 + sprite.phaseValue);
				g.drawLine(posX - 10 - sprite.phaseValue, posY + i,
						posX - sprite.phaseValue - 1, posY + i);
				g.drawLine(posX + sprite.phaseValue + 1, posY + i, posX
						+ 10 + sprite.phaseValue, posY + i);
			}

			sprite.phaseValue++;
			if (sprite.phaseValue > 7) {
				sprite.phaseValue = 7;
			}
			break;
		}
	}

    private static byte[] colorTable = {20, 25, 19, 24, 18, 22, 16, 21, 15, 20, 16, 19, 18, 
        17, 19, 16, 20, 15, 21, 16, 23, 18, 24, 19, 25, 
        20, 24, 21, 22, 23, 21, 24
    };
    
    /**
     * Eases the sprite toward its target by distance/delta per call, so delta must be non-zero.
     * For example, delta 4 with distX 8000 moves 2000. doing 0 stores the home position in phase
     * and phaseValue. When both distances drop below 0x1400, a new target is chosen at a random
     * angle around home, scaled by appstate.
     */
    public static final void moveSprite(SceneObjects sprite, int doing, int delta, int appstate)
    {
        if(doing == 0)
        {
            sprite.phase = sprite.posX;
            sprite.targetX = sprite.phase;
            sprite.phaseValue = sprite.posY;
            sprite.targetY = sprite.phaseValue;
        }
        int distX = sprite.targetX - sprite.posX;
        sprite.posX += distX / delta;
        int distY = sprite.targetY - sprite.posY;
        sprite.posY += distY / delta;
        if(distX < 0x1400 && distY < 0x1400)
        {
            int angle = Math.abs(random.nextInt()) % 360;
            sprite.targetX = sprite.phase + GameCore.sinDegrees(angle) * appstate;
            sprite.targetY = sprite.phaseValue - GameCore.cosDegrees(angle) * appstate;
        }
    }
}
