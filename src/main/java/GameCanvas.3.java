import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas that runs staged resource loading, the hint bar, a scrolling menu list and menu fades.
 * All of its state is static.
 */
public final class GameCanvas extends Canvas implements Listener, Runnable {
	public static int counter;

	public static int counterD;

    public static Graphics screenGraphics = null;
    static int screenWidth = 240;
    static int screenHeight = 320;
	
	private static int loadStep;
    private static int loadStepLimit;
    private static boolean ended;
	private static long startTime;
	private static String statusText;
	private static int hintLeft;
	private static int hintRight;
	private static boolean fadeActive;
	
	private static int[] listOffsets;
	private static int[] gameData;
    private static int[] itemFlags;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int entryCount;
    private static int visibleRows;

	private static int menuMode;
	private static int[] itemCounts;

	private static boolean arrowPressed;
	
	private static int[] frameDelays;
	private static int[] buttonIds;
	private static boolean hideHeader;
	private static boolean redrawNeeded;
	
	private static String messageText;
	
	private static boolean blinkPhase;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	private static boolean paused;
	private static int[][] board;
	static int activeLevel;
	static short[] heightMap;
	private static short[] levelData2;
	private static short[] glyphOffsets;
	static GameObject[] sprites2;
	static int spriteCount;
	private static int brightness;
	static int tintRed;
	static int hudY;
	private static int viewRange;
	static int hudWidth;
	static int frameCounter;
	private static int cullDistance;
	private static Image[] frameImages;
	private static Image[] roadImagesB;
	private static int[] spriteIdsA;
	static final int[] angleScale;
	private static int[] modelIndexTable;
	static short[] damageTable;
	private static byte[] packedText;
	static boolean fadingIn;
	public static final int[] paletteTable;
	private static Image[] images;
	public static Sprite[] fonts;
	private static int fadeDirection;
	private static long lastTime;
	private static boolean dirty;
	private static Sprite2[] sprites;
	static Sprite2[] actors;
	private static Sprite2[] effects;
	private static int[] frameBuffer;
	private static boolean[] ready;
	private static boolean[] textureIsSprite;
	private static boolean[] actorSpriteNeeded;
	static int currentStage;
	static boolean blocked;
	static boolean demoMode;
	private static int[] frameWidths;
	private static int[] frameOffsets;
	private static int[] frameIndex;
	private static int[] pairIndices;
	private static int[] tintRedTable;
	private static int[] tintShadeTable;
	private static int[] tintGreenTable;
	private static int[] tintBlueTable;
	private static int[] tintAlphaTable;
	private static int[] regionX;
	private static int[] regionY;
	private static int fadeStep;
	private static long startTimeMark;

	// Runs resource loading steps of the current phase for up to 50 ms per call.
	private static void runTimedLoadSteps() {
        long checkpoint = System.currentTimeMillis();
        while (System.currentTimeMillis() - checkpoint < 50L) {
            try {
                // counter picks the phase and loadStep the step within it. Steps not listed do
                // nothing.
                if (GameCanvas.counter == 0) {
                    switch (GameCanvas.loadStep) {
                        case 6: {
                            // Every sprite here is read while archive "/7" is open, and the
                            // archive is closed after the last one.
                            openArchive("/7");
                            GameCanvas.sprites[51] = loadSprite(51, 1, true, false);
                            GameCanvas.sprites[51].buildImages();
                            GameCanvas.sprites[59] = loadSprite(59, 1, true, false);
                            GameCanvas.sprites[70] = loadSprite(70, 1, true, false);
                            GameCanvas.sprites[60] = loadSprite(60, 1, true, false);
                            GameCanvas.sprites[61] = loadSprite(61, 1, true, false);
                            closeArchive();
                            break;
                        }
						
                        case 7: {
                            loadStringTable("/0");
                            break;
                        }
						
                        case 8: {
                            SoundPlayer.init(25);
                            SoundPlayer.setVolume(100);
                            break;
                        }
                        case 9: {
                            // Only sounds not yet loaded are read, so running this step again does
                            // not reload them.
                            for (int i = 0; i < 25; ++i) {
                                if (!SoundPlayer.isLoaded(i)) {
                                    SoundPlayer.load("/6", i, false);
                                }
                            }
                            break;
                        }
						
                        case 10: {
							openArchive("/9");
							byte[] temp = loadSegment(0);
                            images[1] = Image.createImage(temp, 0, temp.length);
                            closeArchive();
                            ImageDrawer.draw(AppMain.titleText, AppMain.titleImage, screenWidth, screenHeight);
                            break;
                        }
                    }
                }
                else if (GameCanvas.counter == 18) {
                    // Steps 0..2 here repeat steps 7..9 of phase 0.
                    switch (GameCanvas.loadStep) {
                        case 0: {
                            loadStringTable("/0");
                            break;
                        }
                        case 1: {
                            SoundPlayer.init(25);
                            SoundPlayer.setVolume(100);
                            break;
                        }
                        case 2: {
                            for (int i = 0; i < 25; ++i) {
                                if (!SoundPlayer.isLoaded(i)) {
                                    SoundPlayer.load("/6", i, false);
                                }
                            }
                            break;
                        }
                    }
                }
                else if (GameCanvas.counter == 1) {
                    switch (GameCanvas.loadStep) {
                        case 0: {
                            // Sprite 51 from phase 0 step 6 is kept here, while the other four
                            // loaded with it are released.
                            vibrate(0);
                            GameCanvas.sprites[59] = null;
                            GameCanvas.sprites[70] = null;
                            GameCanvas.sprites[60] = null;
                            GameCanvas.sprites[61] = null;
                            break;
                        }
                        case 7: {
                            openArchive("/3");
                            break;
                        }
                        case 8: {
                            loadLevel(0 + currentStage, false);
                            break;
                        }
                        case 9: {
                            closeArchive();
                            break;
                        }
                        case 10: {
                            openArchive("/5");
                            GameCanvas.effects = new Sprite2[20];
                            // 76800 is 240 × 320, the default screen size in pixels. The buffer is
                            // dropped again at step 18.
                            GameCanvas.frameBuffer = new int[76800];
                            break;
                        }
                        case 11: {
                            // pairIndices holds two sprite ids per stage, at stage*2 and
                            // stage*2+1. A negative entry means none.
                            if (pairIndices[currentStage << 1] >= 0) {
                                GameCanvas.effects[pairIndices[currentStage << 1]] = loadSprite(pairIndices[currentStage << 1], 1, true, true);
                            }
                            if (pairIndices[(currentStage << 1) + 1] >= 0) {
                                GameCanvas.effects[pairIndices[(currentStage << 1) + 1]] = loadSprite(pairIndices[(currentStage << 1) + 1], 1, true, true);
                            }
                            if (GameCanvas.currentStage == 1) {
                                GameCanvas.effects[18] = loadSprite(18, 1, true, true);
                            }
                            if (GameCanvas.currentStage == 2) {
                                GameCanvas.effects[3] = loadSprite(3, 1, true, true);
                            }
                            break;
                        }
                        // Step 15 reads frame 0 of this sprite, and step 18 releases it.
                        case 12: {
                            GameCanvas.effects[GameCanvas.spriteIdsA[currentStage]] = loadSprite(GameCanvas.spriteIdsA[currentStage], 1, true, false);
                            break;
                        }
                        case 13: {
                            if (GameCanvas.angleScale[currentStage] != -1) {
                                GameCanvas.effects[GameCanvas.angleScale[currentStage]] = loadSprite(GameCanvas.angleScale[currentStage], 1, true, false);
                            }
                            break;
                        }
                        case 14: {
                            if (GameCanvas.modelIndexTable[currentStage] != -1) {
                                GameCanvas.effects[GameCanvas.modelIndexTable[currentStage]] = loadSprite(GameCanvas.modelIndexTable[currentStage], 1, true, false);
                                // Pixels for palette 0 are decoded once, then the raw frames and
                                // palette are dropped to free memory. Textures that are not
                                // flagged as sprites get the same treatment below.
                                GameCanvas.effects[GameCanvas.modelIndexTable[currentStage]].decodePixels(0);
                                GameCanvas.effects[GameCanvas.modelIndexTable[currentStage]].rawFrames = null;
                                GameCanvas.effects[GameCanvas.modelIndexTable[currentStage]].rawPalette = null;
                            }
                            break;
                        }
						
                        case 15: {
                            final int offset = GameCanvas.frameOffsets[currentStage];
							
                            // Minus binds tighter than shift: a width of 60 gives (56 >> 3) + 1 =
                            // 8 images.
                            frameImages = new Image[(GameCanvas.frameWidths[currentStage] - 4 >> 3) + 1];
                            // 296 << 3 = 2368 ints are copied from frame 0, so that frame must
                            // hold at least that many pixels, or arraycopy throws and the step is
                            // dropped.
                            final int[] pixels = new int[296 << 3];
                            GameCanvas.effects[GameCanvas.spriteIdsA[currentStage]].selectPalette(offset);
							
                            System.arraycopy(GameCanvas.effects[GameCanvas.spriteIdsA[currentStage]].getPixels(0), 0, pixels, 0, pixels.length);
							
                            buildGradientImages(pixels, frameImages, 4, GameCanvas.frameWidths[currentStage], getHighlightColor(false), GameCanvas.regionX[GameCanvas.frameIndex[currentStage]], GameCanvas.regionY[GameCanvas.frameIndex[currentStage]], 50);
                            break;
                        }
                        case 16: {
                            if (GameCanvas.angleScale[currentStage] != -1) {
                                final int offset = GameCanvas.frameOffsets[currentStage];
                                roadImagesB = new Image[(GameCanvas.frameWidths[currentStage] - 4 >> 3) + 1];
                                // 74 << 5 is also 2368 ints, the same count as in step 15.
                                final int[] pixels = new int[74 << 5];
                                GameCanvas.effects[GameCanvas.angleScale[currentStage]].selectPalette(offset);
                                System.arraycopy(GameCanvas.effects[GameCanvas.angleScale[currentStage]].getPixels(0), 0, pixels, 0, pixels.length);
                                buildGradientImages(pixels, roadImagesB, 4, GameCanvas.frameWidths[currentStage], getHighlightColor(true), GameCanvas.regionX[GameCanvas.frameIndex[currentStage]], GameCanvas.regionY[GameCanvas.frameIndex[currentStage]], 50);
                            }
                            break;
                        }
                        case 18: {
                            // Steps 15 and 16 have already copied what they need. So the source
                            // sprites and the frame buffer are dropped, and archive "/5", open
                            // since step 10, is closed.
                            closeArchive();
                            GameCanvas.frameBuffer = null;
                            GameCanvas.effects[GameCanvas.spriteIdsA[currentStage]] = null;
                            if (GameCanvas.angleScale[currentStage] != -1) {
                                GameCanvas.effects[GameCanvas.angleScale[currentStage]] = null;
                            }
                            break;
                        }
                        // Allocates actors and clears the texture flags before steps 20..274 read
                        // them. Only objects with a non-negative spriteIndex or of kind 11 are
                        // scanned, so kind 8, 12 and 14 objects without a spriteIndex add nothing.
                        case 19: {
                            GameCanvas.actors = new Sprite2[255];
                            for (int i = 0; i < 255; ++i) {
                                GameCanvas.ready[i] = false;
                                GameCanvas.textureIsSprite[i] = false;
                            }
                            for (int i = GameCanvas.spriteCount - 1; i >= 0; --i) {
                                if (GameCanvas.sprites2[i] != null && (GameCanvas.sprites2[i].spriteIndex >= 0 || GameCanvas.sprites2[i].kind == 11)) {
                                    final GameObject gameObject = GameCanvas.sprites2[i];
                                    final int spriteIndex = gameObject.spriteIndex;
									
                                    if (spriteIndex >= 0) {
                                        markUsedSlots(spriteIndex);
                                    }
                                    if (gameObject.kind == 11) {
                                        for (int j = 0; j < 6; ++j) {
                                            final short n = gameObject.slots[j];
                                            if (n >= 0) {
                                                markUsedSlots(n);
                                            }
                                        }
                                    }
                                    if (gameObject.kind == 14) {
                                        final short n2 = gameObject.slots[0];
                                        if (n2 >= 0) {
                                            markUsedSlots(n2);
                                        }
                                    }
                                    else if (gameObject.kind == 8) {
                                        final short n3 = gameObject.slots[4];
                                        if (n3 >= 0) {
                                            markUsedSlots(n3);
                                        }
                                        // A texture named by slot 6 of a kind 8 object is both
                                        // queued and flagged, so at its load step it keeps built
                                        // images instead of being decoded to pixels.
                                        if (gameObject.slots[6] >= 0 && !GameCanvas.textureIsSprite[gameObject.slots[6]]) {
                                            if (!GameCanvas.ready[gameObject.slots[6]]) {
                                                GameCanvas.ready[gameObject.slots[6]] = true;
                                            }
                                            DebugLog.print(new StringBuffer().append("NEW TEXTURE AS SPRITE: textureID ").append(gameObject.slots[6]).toString());
                                            GameCanvas.textureIsSprite[gameObject.slots[6]] = true;
                                        }
                                        // slots[2] is used as an index without a sign check, so a
                                        // kind 8 object must hold a valid actor sprite number
                                        // there.
                                        if (!GameCanvas.actorSpriteNeeded[gameObject.slots[2]]) {
                                            GameCanvas.actorSpriteNeeded[gameObject.slots[2]] = true;
                                        }
                                    }
                                    else if (gameObject.kind == 12) {
                                        final short n4 = gameObject.slots[5];
                                        if (n4 >= 0) {
                                            markUsedSlots(n4);
                                        }
                                        if (gameObject.slots[1] >= 0 && !GameCanvas.actorSpriteNeeded[gameObject.slots[1]]) {
                                            GameCanvas.actorSpriteNeeded[gameObject.slots[1]] = true;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 20: {
                            openArchive("/4");
                            break;
                        }
                        case 275: {
                            closeArchive();
                            break;
                        }
                        case 276: {
                            GameObject.spriteTable = GameCanvas.sprites;
                            buildOpcodeMask();
                            break;
                        }
                        case 277: {
                            openArchive("/7");
                            break;
                        }
                        case 278: {
                            // These actor sprites are marked as needed whatever the level holds.
                            // This has to happen before step 279, where the per-sprite loads
                            // begin.
                            GameCanvas.actorSpriteNeeded[15] = true;
                            GameCanvas.actorSpriteNeeded[68] = true;
                            GameCanvas.actorSpriteNeeded[62] = true;
                            GameCanvas.actorSpriteNeeded[17] = true;
                            GameCanvas.actorSpriteNeeded[1] = true;
                            GameCanvas.actorSpriteNeeded[64] = true;
                            GameCanvas.actorSpriteNeeded[3] = true;
                            GameCanvas.actorSpriteNeeded[2] = true;
                            GameCanvas.actorSpriteNeeded[28] = true;
                            GameCanvas.actorSpriteNeeded[72] = true;
                            GameCanvas.actorSpriteNeeded[73] = true;
                            GameCanvas.actorSpriteNeeded[74] = true;
                            GameCanvas.actorSpriteNeeded[29] = true;
                            GameCanvas.actorSpriteNeeded[34] = true;
                            GameCanvas.actorSpriteNeeded[7] = true;
                            GameCanvas.actorSpriteNeeded[69] = true;
                            GameCanvas.actorSpriteNeeded[16] = true;
                            GameCanvas.actorSpriteNeeded[67] = true;
                            GameCanvas.actorSpriteNeeded[75] = true;
                            break;
                        }
                        case 355: {
                            closeArchive();
                            break;
                        }
                        case 356: {
                            // Each value is the table entry for this stage's frameIndex, scaled by
                            // brightness/256. For example, an entry of 200 at brightness 128 gives
                            // 100.
                            GameCanvas.tintRed = GameCanvas.tintRedTable[GameCanvas.frameIndex[currentStage]] * GameCanvas.brightness >> 8;
                            GameCanvas.hudY = GameCanvas.tintGreenTable[GameCanvas.frameIndex[currentStage]] * GameCanvas.brightness >> 8;
                            GameCanvas.viewRange = GameCanvas.tintAlphaTable[GameCanvas.frameIndex[currentStage]] * GameCanvas.brightness >> 8;
                            GameCanvas.hudWidth = GameCanvas.tintBlueTable[GameCanvas.frameIndex[currentStage]] * GameCanvas.brightness >> 8;
                            GameCanvas.frameCounter = GameCanvas.tintAlphaTable[GameCanvas.frameIndex[currentStage]] * GameCanvas.brightness >> 8;
                            GameCanvas.cullDistance = GameCanvas.tintShadeTable[GameCanvas.frameIndex[currentStage]] * GameCanvas.brightness >> 8;
                            break;
                        }
                        case 357: {
                            GameObject.busy = false;
                            resetRenderState();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Steps 20..274 load one texture each, steps 279..354 one actor sprite each.
                    if (GameCanvas.loadStep >= 20 && GameCanvas.loadStep < 275) {
                        new StringBuffer().append("load texture step ").append(GameCanvas.loadStep - 20);
                        // The switch above runs first, so at step 20 archive "/4" is already open
                        // before texture 0 is read. ready and actors come from step 19.
                        if (GameCanvas.ready[GameCanvas.loadStep - 20]) {
                            final int index = GameCanvas.loadStep - 20;
                            if (GameCanvas.actors[index] == null) {
                                GameCanvas.actors[index] = loadSprite(index, 1, false, false);
                                if (GameCanvas.textureIsSprite[index]) {
                                    GameCanvas.actors[index].buildImages();
                                }
                                else {
                                    GameCanvas.actors[index].decodePixels(0);
                                    GameCanvas.actors[index].rawFrames = null;
                                    GameCanvas.actors[index].rawPalette = null;
                                }
                            }
                        }
                    }
                    if (GameCanvas.loadStep >= 279 && GameCanvas.loadStep < 355) {
                        new StringBuffer().append("load actor sprite step ").append(GameCanvas.loadStep - 279);
                        if (GameCanvas.actorSpriteNeeded[GameCanvas.loadStep - 279]) {
                            initModel(GameCanvas.loadStep - 279);
                        }
                    }
                }
                else if (GameCanvas.counter == 2) {
                    switch (GameCanvas.loadStep) {
                        case 0: {
                            clearLevelData();
                            break;
                        }
                        case 1: {
                            for (int i = 0; i < 76; ++i) {
                                // Sprites 59, 60 and 61 outlive this release. They were loaded at
                                // step 6 of phase 0.
                                if (i != 59 && i != 61 && i != 60) {
                                    GameCanvas.sprites[i] = null;
                                }
                            }
                            for (int i = 0; i < 255; ++i) {
                                GameCanvas.actors[i] = null;
                            }
                            for (int i = 0; i < 20; ++i) {
                                GameCanvas.effects[i] = null;
                            }
                            break;
                        }
                        case 2: {
                            releaseImages();
                            break;
                        }
                    }
                }
            }
            catch (Exception e) {
				Exception ex = e;
                // A failure in any step is only printed, and the step still counts as done, so
                // loading moves on to the next step instead of retrying.
                e.printStackTrace();
            }
            // Once loadStep reaches loadStepLimit, ended is set and loadStep stops advancing.
            if (!GameCanvas.ended && ++GameCanvas.loadStep >= GameCanvas.loadStepLimit) {
                GameCanvas.ended = true;
            }
            // Returning right after step 0 gives step 0 a call of its own, however much of the 50
            // ms budget is left.
            if (GameCanvas.loadStep == 1) {
                break;
            }
        }
    }
	
	/**
	 * Reads sprite id through loadSegment, sets up its palettes from paletteMask and can mark it
	 * persistent.
	 */
	private static Sprite2 loadSprite(final int id, final int paletteMask, final boolean buildFrames, final boolean persistent) {
        final Sprite2 sprite = new Sprite2();
        sprite.load(loadSegment(id), 0);
        sprite.id = id;
        // The loop runs once per bit position up to the highest set bit. nextPalette runs for
        // every position, so palette i lines up with bit i. Mask 5 (binary 101) creates palettes 0
        // and 2 and advances three times, and mask 0 runs no pass.
        for (int i = 0; paletteMask >> i != 0; ++i) {
            if ((paletteMask >> i & 0x1) != 0x0 && buildFrames) {
                sprite.createPalette(i, 0, -1, -1);
            }
            sprite.nextPalette();
        }
        // persistent has an effect only together with buildFrames.
        if (buildFrames && persistent) {
            sprite.setPersistent(true);
        }
        return sprite;
    }

	/**
	 * The right hint comes first in the arguments. A value of -1 hides a hint, -2 shows frame 2 of
	 * sprite 62, and any other value is a string id.
	 */
	private static void setHint(final int rightHint, final int leftHint, final boolean fade) {
		final int left = leftHint;
		final int right = rightHint;
		GameCanvas.hintLeft = left;
		GameCanvas.hintRight = right;
		GameCanvas.fadeActive = fade;
	}
	
	private static void drawHints() {
		// Without font 2 nothing is drawn, not even the icons, although they do not use the font.
		if (GameCanvas.fonts == null || GameCanvas.fonts[2] == null) {
			return;
		}
		GameCanvas.notifySprite(2, 0);
		if (GameCanvas.hintLeft != -1) {
			if (GameCanvas.hintLeft == -2) {
				// The left icon is also hidden in demo mode, while the right one is not.
				if (!GameCanvas.demoMode && !GameCanvas.fadingIn && !GameCanvas.blocked) {
					GameCanvas.sprites[62].drawFrame(GameCanvas.screenGraphics, 2, 10, GameCanvas.screenHeight - 10 - 2, 0, 0, 0);
				}
			}
			else {
				// 36 equals Graphics.BOTTOM | Graphics.LEFT, and 40 equals BOTTOM | RIGHT.
				GameCanvas.fonts[2].drawString(GameCanvas.screenGraphics, getString2(GameCanvas.hintLeft), 2, GameCanvas.screenHeight - 5, 36, true);
			}
		}
		if (GameCanvas.hintRight != -1) {
			if (GameCanvas.hintRight == -2) {
				if (!GameCanvas.blocked && !GameCanvas.fadingIn) {
					GameCanvas.sprites[62].drawFrame(GameCanvas.screenGraphics, 2, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 10 - 2, 0, 0, 0);
				}
			}
			else {
				GameCanvas.fonts[2].drawString(GameCanvas.screenGraphics, getString2(GameCanvas.hintRight), GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 5, 40, true);
			}
		}
	}
	
	private static void clearHints() {
		GameCanvas.hintRight = -1;
		GameCanvas.hintLeft = -1;
		GameCanvas.fadeActive = false;
	}
	
	/**
	 * itemFlags receives a copy of items and must be at least as long, while gameData keeps the
	 * array itself. A negative initial selects row 0; otherwise initial is mapped to a row through
	 * listOffsets.
	 */
	private static void setListItems(final int initial, final int[] items, final int mode) {
		GameCanvas.gameData = items;
		GameCanvas.entryCount = items.length;
		for (int i = 0; i < GameCanvas.entryCount; ++i) {
			GameCanvas.itemFlags[i] = items[i];
		}
		GameCanvas.selectedIndex = initial;
		GameCanvas.scrollOffset = 0;
		GameCanvas.visibleRows = 5;
		if (GameCanvas.selectedIndex < 0) {
			GameCanvas.selectedIndex = 0;
		}
		else {
			GameCanvas.selectedIndex = GameCanvas.listOffsets[GameCanvas.selectedIndex];
		}
		if (GameCanvas.selectedIndex > GameCanvas.entryCount) {
			GameCanvas.selectedIndex = 0;
		}
		// Scrolls so that the selection sits on the last visible row: selection 7 with 5 rows
		// gives offset 3.
		if (GameCanvas.selectedIndex > GameCanvas.visibleRows - 1) {
			GameCanvas.scrollOffset = GameCanvas.selectedIndex - (GameCanvas.visibleRows - 1);
		}
	}
	
	// Marks the item as disabled; with compact set, later entries are shifted down over it.
	private static void removeListItem(final int item, final boolean compact) {
		boolean shift = false;
		for (int i = 0; i < GameCanvas.entryCount; ++i) {
			if (GameCanvas.itemFlags[i] == item) {
				// The sign bit marks an entry as disabled, and moveListCursor skips such entries.
				GameCanvas.itemFlags[i] |= Integer.MIN_VALUE;
				if (compact) {
					shift = true;
				}
			}
			// From the match onward each entry takes its successor's value, so the disabled entry
			// itself is overwritten. The last pass reads one slot past entryCount, so itemFlags
			// needs room there.
			if (shift) {
				GameCanvas.itemFlags[i] = GameCanvas.itemFlags[i + 1];
			}
		}
		if (shift) {
			--GameCanvas.entryCount;
			if (GameCanvas.selectedIndex > GameCanvas.entryCount) {
				GameCanvas.selectedIndex = 0;
			}
			if (GameCanvas.selectedIndex > GameCanvas.visibleRows - 1) {
				GameCanvas.scrollOffset = GameCanvas.selectedIndex - (GameCanvas.visibleRows - 1);
			}
		}
	}
	
	private static void replaceListItem(final int oldItem, final int newItem) {
		for (int i = 0; i < GameCanvas.entryCount; ++i) {
			// The comparison is exact, so a disabled entry never matches. Only the first match is
			// replaced.
			if (GameCanvas.itemFlags[i] == oldItem) {
				GameCanvas.itemFlags[i] = newItem;
				break;
			}
		}
	}
	
	private static void moveListCursor() {
		final int key = findFirstReleasedKey();
		// Keys 1 and 8 move the cursor up, keys 2 and 14 move it down, and both directions wrap.
		if (key == 1 || key == 8) {
			arrowPressed = true;
			playSound(10);
			do {
				--GameCanvas.selectedIndex;
				if (GameCanvas.selectedIndex < GameCanvas.scrollOffset) {
					--GameCanvas.scrollOffset;
				}
				if (GameCanvas.selectedIndex < 0) {
					GameCanvas.selectedIndex = GameCanvas.entryCount - 1;
					// Wrapping to the last entry shows the last page: 8 entries with 5 rows give
					// offset 3. With fewer entries than rows the offset stays 0.
					GameCanvas.scrollOffset = ((0 > GameCanvas.entryCount - GameCanvas.visibleRows) ? 0 : (GameCanvas.entryCount - GameCanvas.visibleRows));
				}
			} while ((GameCanvas.itemFlags[GameCanvas.selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
			GameCanvas.dirty = true;
		}
		if (key == 2 || key == 14) {
			arrowPressed = true;
			playSound(10);
			do {
				++GameCanvas.selectedIndex;
				if (GameCanvas.selectedIndex > GameCanvas.scrollOffset + GameCanvas.visibleRows - 1) {
					++GameCanvas.scrollOffset;
				}
				if (GameCanvas.selectedIndex == GameCanvas.entryCount) {
					GameCanvas.selectedIndex = 0;
					GameCanvas.scrollOffset = 0;
				}
			} while ((GameCanvas.itemFlags[GameCanvas.selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
			GameCanvas.dirty = true;
		}
	}
	
	/**
	 * lastTime is a fade level kept in 0..300 and moved by fadeStep on each call. Returns true
	 * only on the call where a fade finishes.
	 */
	private static boolean updateFade(final boolean flag) {
		// A pending menu action starts a fade-out when no fade is running.
		if (menuMode != 0 && fadeDirection == 0) {
			fadeDirection = -1;
		}
		if (fadeDirection > 0) {
			lastTime += fadeStep;
			dirty = true;
			if (lastTime > 300L) {
				lastTime = 300L;
				fadeDirection = 0;
				return true;
			}
		}
		else if (fadeDirection < 0) {
			lastTime -= fadeStep;
			dirty = true;
			if (lastTime <= 0L) {
				lastTime = 0L;
				fadeDirection = 0;
				try {
					// The mask keeps the low 28 bits, so the disabled flag does not affect the
					// comparison with 0x55.
					if (!SoundPlayer.isPlaying(0) && (itemFlags[selectedIndex] & 0xFFFFFFF) != 0x55) {
						playSound(9);
					}
				}
				catch (Exception ex) {
					// A sound failure is only printed, so the menu action below still runs.
					ex.printStackTrace();
				}
				if (menuMode == 4) {
					setTarget(counterD);
				}
				else if (menuMode == 1) {
					setTarget(5);
				}
				else if (menuMode == 2) {
					// Modes 2 and 3 do not leave the menu. They fade back in with the header
					// hidden or shown.
					hideHeader = true;
					fadeDirection = 1;
				}
				else if (menuMode == 3) {
					hideHeader = false;
					fadeDirection = 1;
				}
				// Clearing menuMode makes the action fire only once per fade-out.
				menuMode = 0;
				return true;
			}
		}
		return false;
	}
}
