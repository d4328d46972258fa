import javax.microedition.lcdui.Canvas;

/**
 * All state is static, so every instance shares one game.
 */
public final class GameCanvas extends Canvas implements Listener, Runnable {
   public static int currentScreen;
   private static boolean loading;
   private static boolean paused;
   public static int frameCounter3;
   public static int phase;
   public static int counter;
   private static boolean needsRedraw;
   private static boolean ended;
   private static String statusText;
   private static boolean fadeActive;
   private static int[] itemFlags;
   private static int[] itemCounts;
   private static boolean armed;
   private static int[] buffer;
   private static int[] heights;
   private static int[] frameDelays;
   private static int[] buttonIds;
   private static boolean hideHeader;
   private static boolean dirty2;
   private static String messageText;
   private static boolean redrawNeeded;
   public static int[] frameCounts;
   public static boolean soundOn;
   private static long lastToneTime;
   private static boolean blinkPhase;
   private static int countdown;
   private static int[][] board;
   private static boolean cameraLocked;
   private static boolean boardReady;
   private static GameObject[] objectList;
   static short[][][] levelData;
   static GameObject[] activeObjects;
   static int actorCount;
   private static GameObject[] bullets;
   private static GameObject[] effects2;
   private static int effectCount;
   private static short[] levelData2;
   private static byte[] mapFlags;
   private static int[] offsetX;
   private static int[] offsetY;
   private static int[] offsetZ;
   private static short[] glyphWidths;
   private static short[] glyphOffsets;
   private static short[] anchorTable;
   static GameObject player;
   static int spriteCount;
   static boolean actionHeld;
   static int cameraX;
   static int cameraY;
   static int cameraZ;
   private static int baseX;
   private static int baseY;
   private static int baseZ;
   private static int camX;
   private static int camY;
   private static int camZ;
   static int swayX;
   static int swayY;
   static int swayZ;
   private static int steerAngle;
   static int camRot;
   static int camHeight;
   static int lean;
   private static int velocityY;
   private static int velocityZ;
   static int lastX;
   static int lastY;
   static int lastZ;
   static int focalLength;
   static int scaleA;
   static int horizonShift;
   static int headingTarget;
   static int screenCenterX;
   private static int brightness;
   static int cameraMode;
   private static int followIndex;
   private static GameObject config;
   static int lives;
   private static int turnFrames;
   private static int resetCountdown;
   static int flashTimer;
   private static int flashLevel;
   static int debugLevel;
   static int hudY;
   static int hudWidth;
   static int frameCounter;
   private static int cullDistance;
   static short[] damageTable;
   private static short[] defaultValues;
   private static short[] bestTimes;
   static byte colorShift;
   private static byte difficulty;
   static int frameCounter2;
   static boolean fadingIn;
   static boolean inputLocked;
   private static int clipMargin;
   static int fadeLevel;
   private static int fadeDuration;
   static boolean fadeFromTop;
   static int highlightCount;
   static int keyState;
   static int startZ;
   static int progress;
   private static int overlayState;
   private static boolean menuOpen;
   static boolean inTransition;
   private static int menuCursor;
   private static int menuScroll;
   private static int menuTimer;
   private static int menuHeight;
   private static AudioPlayer levelMap;
   private static int qteSpeed;
   private static int qteThreshold;
   private static int qteStartPos;
   private static int qteStartWidth;
   private static int inputPattern;
   private static int maxDistance;
   public static final int[] bonusTable;
   public static boolean fastMode;
   public static int debugPage;
   private static boolean cameraDirty;
   private static boolean dustActive;
   private static int[][] dustParticles;
   private static int rainSpeed;
   private static int rainColor;
   private static int rainMaxSpeed;
   private static boolean rainActive;
   private static int[][] gridPoints;
   private static boolean finalStageReached;
   static int currentStage;
   static boolean blocked;
   private static boolean exitRequested;
   static boolean demoMode;
   static int endTimer;
   static int flagCountA;
   public static boolean bonusRound;
   private static boolean forceDraw;
   private static long startTime;
   private static int angleScale2 = 256;
   private static byte[] outputBuffer;

   // Advances one frame: end-of-stage screens, objects, overlays, camera and weather effects.
   private void updateFrame() {
      // countdown stops at 11.
      if (countdown <= 10) {
         ++countdown;
      }

      checkKeySequence();
      if (blocked) {
         int releasedKey;
         if ((releasedKey = findFirstReleasedKey()) == 19) {
            resetKeyStates();
            if (isSpecialStage(currentStage)) {
               // The tables are indexed at currentStage - 8 for these stages, and the larger value
               // is kept as the best.
               if (damageTable[currentStage - 8] > bestTimes[currentStage - 8]) {
                  bestTimes[currentStage - 8] = damageTable[currentStage - 8];
               }

               // Each entry takes two bytes at offset 2*i, so four entries make an 8-byte record.
               byte[] record = new byte[0 + (bestTimes.length << 1)];

               for (int i = 0; i < bestTimes.length; ++i) {
                  writeShort(record, 0 + (i << 1), bestTimes[i]);
               }

               writeRecord("IM2S", record);
               saveOptions();
            }

            restoreDefaults();
            playSound(11);
            phase = 2;
            counter = 7;
            setTarget(5);
            return;
         }

         // Retrying with key 18 is refused on special stages.
         if (releasedKey == 18 && !isSpecialStage(currentStage)) {
            resetKeyStates();
            clearLevelData();
            openArchive("/3");
            // colorShift >= 0 is passed as the flag. Advancing a stage sets colorShift to -1, so
            // later reloads pass false.
            loadLevel(0 + currentStage, colorShift >= 0);
            closeArchive();
            loadState();
            GameObject.focus.stateA = GameObject.focus.stateB;
            resetRenderState();
            GameObject.difficulty2 = -1;
            GameObject.bonus2 = 0;
            blocked = false;
            GameObject.paused2 = false;
            playEffect(levelTier(), false);
         }

         // While blocked, nothing else in the frame runs, though checkKeySequence above still
         // does.
         return;
      }

      if (exitRequested) {
         countdown = 0;
         clearLevelData();
         openArchive("/3");
         loadLevel(0 + currentStage, false);
         closeArchive();
         GameObject.focus.stateA = GameObject.focus.stateB;
         resetRenderState();
         GameObject.difficulty2 = -1;
         GameObject.bonus2 = 0;
         // startZ is zeroed before saveState, so the stored state starts from 0.
         startZ = 0;
         saveState();
         exitRequested = false;
         forceDraw = false;
         return;
      }

      if (demoMode) {
         int releasedKey;
         // endTimer counts every frame in demoMode and must pass 23 before keys 18, 11 or 5 are
         // accepted.
         if (++endTimer > 23 && ((releasedKey = findFirstReleasedKey()) == 18 || releasedKey == 11 || releasedKey == 5)) {
            playSound(9);
            resetKeyStates();
            clearHints();
            inputLocked = false;
            ++currentStage;
            // difficulty only rises; reaching 8 marks the final stage.
            if (difficulty < currentStage && (difficulty = (byte)currentStage) == 8) {
               finalStageReached = true;
            }

            colorShift = -1;
            saveState2();
            if (bonusRound) {
               advanceStage();
            } else {
               phase = 2;
               counter = 18;
               setTarget(5);
            }

            demoMode = false;
            resetKeyStates();
         }

         return;
      }

      if (fadingIn && GameObject.canJump && clipMargin >= 40 && (isKeyDown(19) || isKeyJustPressed(19))) {
         inputLocked = true;
         playSound(10);
         resetKeyStates();
      }

      // While fadeLevel is above 1, the rest of the frame is skipped. fadeLevel counts up to
      // fadeDuration. A top fade then resets the player and restarts at 1, so a second pass counts
      // up again and ends at 0.
      if (fadeLevel > 0) {
         if (fadeLevel >= fadeDuration) {
            if (fadeFromTop) {
               fadeLevel = 1;
               resetKeyStates();
               GameObject.focus.score = 0;
               GameObject.lightLevel = 0;
               GameObject.dimmed = false;
               GameObject.focus.hits = 0;
               if (GameObject.wide) {
                  setBounds(13312, -68864, 25600);
               } else {
                  setBounds(0, -65536, 39680);
               }

               GameObject.setFlag(0);
               horizonShift = headingTarget = camHeight;
               scaleA = 256;
               focalLength = 256;
               GameObject.focus.timer = 0;
               GameObject.focus.kind = 20;
               resetCamera();
               player.setLevel(0);
               GameObject.focus.setSpeed(0);
               GameObject.flags = 0;
               // Values of 1500 or more become 1497: 1600 becomes 1497, while 1499 stays.
               GameObject.capTimer = GameObject.capTimer < 1500 ? GameObject.capTimer : 1497;
               GameObject.focus.stepMain();
               // The position is set after stepMain, so the restart point from highlightCount,
               // keyState and startZ overrides any movement stepMain made.
               GameObject.focus.posX = highlightCount;
               GameObject.focus.posY = keyState;
               GameObject.focus.posZ = startZ;
               fadeFromTop = false;
            } else {
               fadeLevel = 0;
            }
         } else {
            ++fadeLevel;
         }

         if (fadeLevel > 1) {
            return;
         }
      }

      // Extra simulation steps run inside one call while the fade-in is locked on screen 13. The
      // loop stops only when blocked is set, the screen changes, or the countdown below clears
      // fadingIn or inputLocked.
      do {
         if (isKeyJustPressed(16)) {
            blinkPhase = !blinkPhase;
         }

         // Objects and effects step only outside fast mode and the debug pages. Effects are not
         // culled by distance.
         if (!fastMode && debugPage <= 0) {
            for (int i = 0; i < actorCount; ++i) {
               GameObject obj;
               // Positions step in units of 256, so the shift compares whole units: a gap of 5120
               // is 20. Objects at or behind cameraY always pass. Kind 7 with timer 29 is stepped
               // even when out of range.
               if ((obj = activeObjects[i]) != null && obj.active && (obj.posY - cameraY >> 8 < cullDistance || obj.kind == 7 && obj.timer == 29)) {
                  switch (obj.kind) {
                     case 7:
                        obj.stepPatrol();
                        break;
                     case 8:
                        obj.stepBounce();
                        break;
                     case 9:
                        obj.stepChase();
                        break;
                     case 10:
                        obj.stepJump();
                        break;
                     case 12:
                        obj.stepIdle();
                        break;
                     case 13:
                        obj.stepSpin();
                        break;
                     case 102:
                        obj.stepFall();
                        break;
                     case 104:
                        obj.stepRise();
                        break;
                     case 105:
                        obj.stepSway();
                        break;
                     case 106:
                     case 107:
                     case 110:
                     case 122:
                     case 123:
                     case 125:
                     case 126:
                     case 129:
                        obj.stepHold();
                        break;
                     case 108:
                        obj.stepOrbit();
                        break;
                     case 109:
                        obj.stepDrift();
                        break;
                     case 111:
                        obj.stepShoot();
                        break;
                     case 112:
                        obj.stepSeek();
                        break;
                     case 113:
                        obj.stepFlee();
                        break;
                     case 116:
                        obj.stepTurn();
                        break;
                     case 117:
                        obj.stepWave();
                        break;
                     case 118:
                        obj.stepBlink();
                        break;
                     case 119:
                        obj.stepPulse();
                        break;
                     case 121:
                        obj.stepSpawn();
                        break;
                     case 124:
                        obj.stepSlide();
                        break;
                     case 127:
                        obj.stepRetreat();
                        break;
                     case 128:
                        obj.stepSnap();
                        break;
                     case 150:
                     case 151:
                        obj.stepCharge();
                        break;
                     case 152:
                     case 154:
                     case 155:
                     case 160:
                        obj.stepAim();
                        break;
                     case 153:
                        obj.stepScatter();
                        break;
                     case 161:
                        obj.stepReset();
                        break;
                     default:
                        break;
                  }

                  obj.finishStep();
               } else if (obj != null && (obj.kind == 129 || obj.kind == 106 || obj.kind == 110 || obj.kind == 107 || obj.kind == 122 || obj.kind == 123 || obj.kind == 125 || obj.kind == 126 || obj.kind == 124)) {
                  if (GameObject.targetA == obj) {
                     GameObject.targetA = null;
                  }

                  if (GameObject.targetB == obj) {
                     GameObject.targetB = null;
                  }
               }
            }

            for (int i = 0; i < effectCount; ++i) {
               if (effects2[i] != null && effects2[i].active) {
                  switch (effects2[i].kind) {
                     case 60:
                        effects2[i].stepFlash();
                        break;
                     case 61:
                        effects2[i].stepPuff();
                        break;
                     case 62:
                        effects2[i].stepTrail();
                        break;
                     case 67:
                        effects2[i].stepSpark();
                        break;
                     case 68:
                        effects2[i].stepRing();
                        break;
                     case 69:
                        effects2[i].stepBurst();
                        break;
                     default:
                        break;
                  }
               }
            }

            GameObject.updateSprites();
            GameObject.clearSprites();
         }

         // During a fade-in these keys are wiped each frame, so no game logic sees them. Key 19,
         // checked above to lock input, is not in the list.
         if (fadingIn) {
            clearKeyState(5);
            clearKeyState(6);
            clearKeyState(7);
            clearKeyState(8);
            clearKeyState(9);
            clearKeyState(10);
            clearKeyState(11);
            clearKeyState(12);
            clearKeyState(13);
            clearKeyState(14);
            clearKeyState(15);
            clearKeyState(16);
            clearKeyState(3);
            clearKeyState(4);
            clearKeyState(1);
            clearKeyState(2);
            clearKeyState(17);
            clearKeyState(18);
         }

         updateHoldCount((byte)5);
         updateHoldCount((byte)11);
         if (menuOpen) {
            switch (overlayState) {
               case 1:
                  if (!isKeyJustPressed(8) && !isKeyJustPressed(1)) {
                     if (menuCursor >= menuHeight) {
                        menuCursor = menuHeight;
                        inTransition = false;
                        menuOpen = false;
                        overlayState = -1;
                     } else {
                        // menuScroll carries 8 fraction bits and the cursor is its whole part, so
                        // a qteSpeed of 512 moves two units per frame.
                        menuCursor = (menuScroll += qteSpeed) >> 8;
                     }
                  } else if (menuCursor >= qteStartPos && menuCursor <= qteStartWidth) {
                     inTransition = true;
                     menuOpen = false;
                     overlayState = -1;
                  } else {
                     inTransition = false;
                     menuOpen = false;
                     overlayState = -1;
                  }
                  break;
               case 5:
               case 7:
               case 8:
                  {
                     int primaryKey;
                     int altKey;
                     // Pattern 5 and any unlisted value use keys 11 and 5.
                     switch (inputPattern) {
                        case 0:
                           primaryKey = 6;
                           altKey = 6;
                           break;
                        case 1:
                           primaryKey = 7;
                           altKey = 7;
                           break;
                        case 2:
                           primaryKey = 8;
                           altKey = 1;
                           break;
                        case 3:
                           primaryKey = 9;
                           altKey = 9;
                           break;
                        case 4:
                           primaryKey = 10;
                           altKey = 3;
                           break;
                        case 6:
                           primaryKey = 12;
                           altKey = 4;
                           break;
                        case 7:
                           primaryKey = 13;
                           altKey = 13;
                           break;
                        case 8:
                           primaryKey = 14;
                           altKey = 2;
                           break;
                        case 9:
                           primaryKey = 15;
                           altKey = 15;
                           break;
                        default:
                           primaryKey = 11;
                           altKey = 5;
                           break;
                     }

                     // Each press of either key adds qteSpeed, and every frame without one drains
                     // qteThreshold. Reaching 0 fails; reaching menuHeight succeeds.
                     if (!isKeyJustPressed(primaryKey) && !isKeyJustPressed(altKey)) {
                        menuScroll -= qteThreshold;
                     } else {
                        menuScroll += qteSpeed;
                     }

                     menuCursor = menuScroll >> 8;
                     if (7 == overlayState) {
                        // Overlay 7 caps progress by distance: half of menuHeight plus a share for
                        // GameObject.distanceCovered over maxDistance, which must not be zero.
                        // Example: height 100 and distance 30 of 60 give 75.
                        int limit = menuHeight / 2 + GameObject.distanceCovered * (menuHeight / 2) / maxDistance;
                        if (limit > menuHeight) {
                           limit = menuHeight;
                        }

                        if (menuCursor > limit) {
                           menuCursor = limit;
                           menuScroll = limit << 8;
                        }
                     }

                     if (menuCursor <= 0) {
                        menuCursor = 0;
                        inTransition = false;
                        menuOpen = false;
                        overlayState = -1;
                     } else if (menuCursor >= menuHeight) {
                        menuCursor = menuHeight;
                        inTransition = true;
                        menuOpen = false;
                        overlayState = -1;
                     } else if (overlayState == 8 && menuTimer > 0 && --menuTimer == 0) {
                        menuCursor = 0;
                        inTransition = false;
                        menuOpen = false;
                        overlayState = -1;
                     }
                     break;
                  }
               default:
                  break;
            }
         }

         switch (GameObject.focus.kind) {
            case 20:
               GameObject.focus.stepMain();
               break;
            case 24:
               GameObject.focus.stepAlt();
               break;
            case 25:
               GameObject.focus.stepAlt2();
               break;
            default:
               break;
         }

         player.updateAll();
         sortSprites();
         if (cameraDirty) {
            cameraDirty = false;
         }

         int skipFollow;
         if (debugPage == 1) {
            if (isKeyDown(8)) {
               camZ += 256;
            }

            if (isKeyDown(14)) {
               camZ -= 256;
            }

            if (isKeyDown(7)) {
               camX -= 256;
            }

            if (isKeyDown(9)) {
               camX += 256;
            }

            if (isKeyDown(10)) {
               camY -= 256;
            }

            if (isKeyDown(12)) {
               camY += 256;
            }

            if (isKeyDown(13)) {
               --focalLength;
            }

            if (isKeyDown(15)) {
               ++focalLength;
            }

            if (isKeyDown(2)) {
               ++camHeight;
            }

            if (isKeyDown(1)) {
               --camHeight;
            }

            // focalLength and scaleA return to 256 every frame on this page. A turnFrames of 1
            // makes horizonShift reach camHeight in one step of the follow block below, which
            // still runs.
            turnFrames = 0;
            focalLength = 256;
            scaleA = 256;
            resetCamera();
            int height = camHeight;
            int heightOffset = 0;
            int heightTarget = height;
            int targetScale = 256;
            scaleA = 256;
            headingTarget = heightTarget;
            turnFrames = 0;
            if (0 < 1) {
               turnFrames = 1;
            }

            skipFollow = 0;
         } else if (debugPage == 2) {
            if (isKeyDown(3)) {
               camRot -= 256;
            }

            if (isKeyDown(4)) {
               camRot += 256;
            }

            int followX;
            int scrolledX = (followX = GameObject.focus.posX + baseX + camX) + clampScroll();
            // steerAngle moves toward camRot by 256 per frame.
            if (steerAngle < camRot) {
               steerAngle += 256;
            }

            if (steerAngle > camRot) {
               steerAngle -= 256;
            }

            // Steering shifts the view sideways. Example: steerAngle 256, camY 2560 and
            // focalLength 256 add 120 to X and move screenCenterX from 120 to 108.
            int steeredX = scrolledX + (steerAngle * 12 * camY / focalLength >> 8);
            screenCenterX = 120 - (steerAngle * 12 >> 8);
            cameraX = steeredX;
            // cameraX is set directly here, so the follow block is skipped.
            skipFollow = 1;
         } else {
            skipFollow = 0;
         }

         followCamera: {
            if (skipFollow == 0) {
               // resetCountdown only counts down while lives is zero.
               if (resetCountdown > 0 && lives == 0 && --resetCountdown == 0) {
                  resetCamera();
               }

               int targetX;
               int targetY;
               int targetZ;
               if (config != null) {
                  targetX = config.posX + baseX + camX;
                  targetY = config.posY + baseY + camY;
                  targetZ = config.posZ + baseZ + camZ;
                  // Only the focused object adds scroll, view offsets and steering.
                  if (config == GameObject.focus) {
                     int scrolledX;
                     int shiftedX = (scrolledX = targetX + clampScroll()) - GameObject.viewOffsetX;
                     targetZ += GameObject.viewOffsetZ;
                     if (steerAngle < camRot) {
                        steerAngle += 256;
                     }

                     if (steerAngle > camRot) {
                        steerAngle -= 256;
                     }

                     targetX = shiftedX + (steerAngle * 12 * camY / focalLength >> 8);
                     screenCenterX = 120 - (steerAngle * 12 >> 8);
                  }
               } else {
                  // With no config and a negative followIndex, the whole follow block is skipped,
                  // including shake, zoom easing and the lastX..lastZ update.
                  if (followIndex < 0) {
                     break followCamera;
                  }

                  targetX = offsetX[followIndex] + baseX + camX;
                  targetY = offsetY[followIndex] + baseY + camY;
                  targetZ = offsetZ[followIndex] + baseZ + camZ;
               }

               switch (cameraMode) {
                  case 0:
                     if (lives > 0 && config == null) {
                        // The remaining distance is divided by lives frames. Example: 300 with
                        // lives 3 moves 100 per frame and lands exactly on the last step. Integer
                        // division rounds toward zero before then.
                        cameraX += (targetX - cameraX) / lives;
                        cameraY += (targetY - cameraY) / lives;
                        cameraZ += (targetZ - cameraZ) / lives;
                        --lives;
                        break;
                     }

                     cameraX = targetX;
                     cameraY = targetY;
                     cameraZ = targetZ;
                     break;
                  case 1:
                     {
                        // Easing takes priority; the spring runs only once lives is zero.
                        if (lives > 0) {
                           cameraX += (targetX - cameraX) / lives;
                           cameraY += (targetY - cameraY) / lives;
                           cameraZ += (targetZ - cameraZ) / lives;
                           --lives;
                           break;
                        }

                        // Spring-like follow: the velocity is pulled towards the target's motion.
                        cameraX += lean;
                        cameraY += velocityY;
                        cameraZ += velocityZ;
                        // The error is the camera velocity minus how far the target moved since
                        // last frame. lastX..lastZ must be written at the end of every followed
                        // frame, or the next error is wrong.
                        int errX = lean - (targetX - lastX);
                        int errY = velocityY - (targetY - lastY);
                        int errZ = velocityZ - (targetZ - lastZ);
                        int accelX;
                        // The error is projected four frames ahead (err << 2). If the projection
                        // is still on the same side of the target, the camera speeds up by a
                        // quarter of the remaining distance (<< 6 >> 8 is 64/256). Otherwise it
                        // brakes by a quarter of the velocity error. Example: a target 400 ahead
                        // gives accelX 100.
                        if ((targetX - (cameraX + (errX << 2)) < 0 ? -1 : 1) == (targetX - cameraX < 0 ? -1 : 1)) {
                           accelX = targetX - cameraX << 6 >> 8;
                        } else {
                           accelX = -(errX << 6 >> 8);
                        }

                        int accelY;
                        if ((targetY - (cameraY + (errY << 2)) < 0 ? -1 : 1) == (targetY - cameraY < 0 ? -1 : 1)) {
                           accelY = targetY - cameraY << 6 >> 8;
                        } else {
                           accelY = -(errY << 6 >> 8);
                        }

                        int accelZ;
                        if ((targetZ - (cameraZ + (errZ << 2)) < 0 ? -1 : 1) == (targetZ - cameraZ < 0 ? -1 : 1)) {
                           accelZ = targetZ - cameraZ << 6 >> 8;
                        } else {
                           accelZ = -(errZ << 6 >> 8);
                        }

                        lean += accelX;
                        velocityY += accelY;
                        velocityZ += accelZ;
                        break;
                     }
                  // X keeps drifting by the last lean velocity while Y and Z snap to the target.
                  case 2:
                     cameraX += lean;
                     cameraY = targetY;
                     cameraZ = targetZ;
                     break;
                  default:
                     break;
               }

               // Flag 0x400000 zeroes the shake amplitude and cuts the remaining shake to at most
               // 10 frames.
               if (GameObject.focus != null && (GameObject.flags & 0x400000) != 0) {
                  flashLevel = 0;
                  if (flashTimer > 10) {
                     flashTimer = 10;
                  }
               }

               // Camera shake
               if (flashTimer >= 0) {
                  cameraX -= swayX;
                  cameraY = cameraY;
                  cameraZ -= swayZ;
                  if (flashTimer > 0) {
                     swayX = randomInRange(-flashLevel, flashLevel);
                     swayZ = randomInRange(-flashLevel, flashLevel);
                     cameraX += swayX;
                     cameraZ += swayZ;
                  } else {
                     swayX = 0;
                     swayY = 0;
                     swayZ = 0;
                  }

                  --flashTimer;
               }

               // focalLength and horizonShift ease toward scaleA and headingTarget over turnFrames
               // frames, using the same division scheme as the camera easing.
               if (turnFrames > 0) {
                  focalLength += (scaleA - focalLength) / turnFrames;
                  horizonShift += (headingTarget - horizonShift) / turnFrames;
                  --turnFrames;
               }

               // Brightness grows linearly with focal length: 256 at focal 256, 512 at focal 1792.
               brightness = 256 + (focalLength - 256 << 8) / 1536;
               lastX = targetX;
               lastY = targetY;
               lastZ = targetZ;
            }
         }

         updateReleaseCount((byte)1);
         updateReleaseCount((byte)8);
         updateReleaseCount((byte)3);
         updateReleaseCount((byte)10);
         updateReleaseCount((byte)4);
         updateReleaseCount((byte)12);
         // This is the exit for the loop above. Once flagCountA reaches zero during a fade-in with
         // GameObject.rankB negative, fadingIn and inputLocked clear. If rankB is not negative,
         // the lock stays.
         if (flagCountA > 0) {
            --flagCountA;
            if (fadingIn && flagCountA == 0 && GameObject.rankB < 0) {
               fadingIn = false;
               inputLocked = false;
            }
         }

         // Dust particles are re-randomised every frame, not moved.
         dustActive = GameObject.focus != null && (GameObject.focus.kind == 24 && GameObject.focus.distance >= 7680 || GameObject.focus.kind == 20 && GameObject.focus.timer == 80);
         if (dustActive) {
            for (int i = 0; i < dustParticles.length; ++i) {
               dustParticles[i][0] = randomInRange(0, angleScale2);
               dustParticles[i][1] = randomInRange(0, 80);
            }
         }

         // Rain runs only on stages 2 and 3. Focus timers 79 and 80 are excluded, so rain does not
         // overlap the dust started at timer 80.
         rainActive = (currentStage == 2 || currentStage == 3) && GameObject.focus != null && GameObject.focus.kind == 20 && GameObject.focus.mode != 12 && GameObject.focus.timer != 80 && GameObject.focus.timer != 79;
         if (rainActive) {
            for (int i = 0; i < gridPoints.length; ++i) {
               // A slot whose start is (0,0) counts as free, so a drop spawned there is replaced
               // the next frame.
               if (gridPoints[i][4] == 0 && gridPoints[i][5] == 0) {
                  gridPoints[i][0] = gridPoints[i][4] = randomInRange(0, 240);
                  gridPoints[i][1] = gridPoints[i][5] = randomInRange(0, 320);
                  gridPoints[i][2] = randomInRange(35, 40);
                  gridPoints[i][3] = rainColor;
                  // The sway amplitude is at most 40 and never carries a drop past 320. Example: a
                  // start y of 300 allows 20.
                  gridPoints[i][6] = randomInRange(0, 320 - gridPoints[i][5] > 40 ? 40 : 320 - gridPoints[i][5]);
                  // X travel is at least the width left to 240, so the drop leaves the area. The
                  // step count is travel over the 6 moved per frame, kept at least 1 because it is
                  // a divisor.
                  gridPoints[i][7] = randomInRange(240 - gridPoints[i][4], 240);
                  gridPoints[i][8] = gridPoints[i][7] / 6;
                  if (gridPoints[i][8] <= 0) {
                     gridPoints[i][8] = 1;
                  }

                  gridPoints[i][9] = 0;
               }

               if (gridPoints[i][4] != 0 || gridPoints[i][5] != 0) {
                  int x = gridPoints[i][0];
                  int y = gridPoints[i][1];
                  // Leaving the 240 by 320 area frees the slot.
                  if (x >= 0 && x <= 240 && y >= 0 && y <= 320) {
                     gridPoints[i][0] += 6;
                     gridPoints[i][9]++;
                     // The argument runs from 64 down toward 0 as the step count reaches its
                     // limit; step 3 of 6 gives 32. The result is used as a factor over 256, so
                     // 256 gives the full amplitude.
                     int wave = getBulletById(64 - 64 * gridPoints[i][9] / gridPoints[i][8]);
                     gridPoints[i][1] = gridPoints[i][5] + (wave * gridPoints[i][6] >> 8);
                     // Slot [3] starts at rainColor and ramps by rainSpeed up to rainMaxSpeed.
                     if (gridPoints[i][3] < rainMaxSpeed) {
                        gridPoints[i][3] += rainSpeed;
                     } else if (gridPoints[i][3] > rainMaxSpeed) {
                        gridPoints[i][3] = rainMaxSpeed;
                     }
                  } else {
                     gridPoints[i][0] = gridPoints[i][4] = gridPoints[i][1] = gridPoints[i][5] = 0;
                  }
               }
            }
         }
      } while (!blocked && fadingIn && inputLocked && currentScreen == 13);
   }
}
