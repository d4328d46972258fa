import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Listener, Runnable {

  public static int gameState;

  public static int gameSubState;

  private static int[] menuItems;

  // Low 28 bits of an entry hold its string id; the high bits are display flags.
  private static int[] menuEntries;

  private static int selectedMenuId;

  private static int menuScrollIndex;

  private static int menuDisplayCount;

  private static int menuVisibleRows;

  private static int[] menuItemOffsets;

  private static int[] menuValues;

  private static int textScrollOffset;

  private static int[] menuParams;

  private static int messageState;

  private static int messageId;

  private static String messageText;

  private static int messageLine;

  private static boolean messageFlag;

  private static int messageHeight;

  private static int messageOffset;

  static int frameCounter;

  static GameHandler activeHandler;

  private static byte[] resourceBuffer;

  private static int[] menuBlinking;

  private static int blinkCounter;

  private static Image[] images;

  public static Sprite[] fonts;

  private static String wrappedMessage;

  private static boolean messageActive;

  private static FrameSprite[] sprites;

  private static boolean markerDrawn;

  public static Graphics screenGraphics = null;

  static int screenWidth = 240;

  static int screenHeight = 320;

  private static void drawItemsCentered(int offset) {
    final int renderRange = menuDisplayCount < menuVisibleRows ? menuDisplayCount
        : menuVisibleRows;
    // This centres the block of rows on offset + 20. Rows are 35 apart, and 17 is about half of
    // that. Example: 3 rows at offset 160 start at 146, so rows sit at 146, 181 and 216.
    int lineY = offset + 20 - (renderRange - 1) * 17;

    final int centerX = screenWidth >> 1;

    screenGraphics.setColor(-1);
    drawArrow(centerX, lineY - 30, 0, 5);

    for (int i = 0; i < renderRange; i++) {
      // The modulo wraps the list, so rows past the end show the first entries again.
      // menuDisplayCount must be nonzero here. Java's % keeps the sign, so menuIndex is negative
      // only when menuScrollIndex is negative, and those rows are skipped.
      int menuIndex = (menuScrollIndex + i) % menuDisplayCount;
      if (menuIndex >= 0) {
        String menuString;
        if (menuItems != null) {
          // The low 28 bits are the string id, so masking strips the display flags. The flags
          // tested below are 0x80000000, 0x40000000 and 0x20000000.
          menuString = getString2(menuEntries[menuIndex] & 0xFFFFFFF);
        } else {
          menuString = getString2(0) + " " + (menuIndex + 1);
        }

        final Sprite fontWriter = fonts[2];
        fontWriter.measureText(menuString.toUpperCase(), null);
        // Sprite.textWidth is a shared static filled by measureText. It must be read before any
        // other measure call overwrites it.
        int textWidth = Sprite.textWidth;

        if ((menuEntries[menuIndex] & 0x80000000) == 0x80000000) {
          int lineStartOff = (sprites[60].getFrameWidth(2) >> 1) - 24;
          notifySprite(2, 1);
          sprites[60].drawFrame(screenGraphics, 2, menuItemOffsets[i] + 14, lineY - 14, 0, 0, 0);
          fontWriter.drawString(screenGraphics, menuString.toUpperCase(),
              menuItemOffsets[i] + 14 + lineStartOff, lineY, 3, true);
          sprites[60].drawFrame(screenGraphics, 6,
              menuItemOffsets[i] + 1 + sprites[60].getFrameWidth(2), lineY + 9, 0, 0, 0);
        } else if (i + menuScrollIndex == selectedMenuId) {

          int lineStartOff = (sprites[60].getFrameWidth(1) >> 1) - 11;

          if (menuBlinking != null && menuBlinking[selectedMenuId] != 0) {
            // A blinking selected entry is drawn on only one frame in three. blinkCounter advances
            // once per draw of that row.
            if (blinkCounter % 3 == 0) {
              notifySprite(2, 0);
              sprites[60].drawFrame(screenGraphics, 1, menuItemOffsets[i], lineY - 17, 0, 0, 0);

              if (textWidth > sprites[60].getFrameWidth(1) - 12) {
                // The clip is narrowed to the highlight frame less 12 px, so scrolling text stays
                // inside the frame.
                screenGraphics.setClip(menuItemOffsets[i] - 11 + 5, 0,
                    sprites[60].getFrameWidth(1) - 12, screenHeight);
                fontWriter.drawString(screenGraphics, menuString.toUpperCase(),
                    menuItemOffsets[i] + lineStartOff + textScrollOffset, lineY, 3, true);
                // Reset to the full screen, or every later draw in this frame stays clipped.
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                // This is a marquee that moves 1 px left per drawn frame. Once the text is fully
                // past, it restarts at half its width. Example: a width of 100 runs from 50 down
                // to -101, then jumps back to 50. The offset is shared by every row that scrolls.
                if (--textScrollOffset < -textWidth) {
                  textScrollOffset = textWidth >> 1;
                }
              } else {
                fontWriter.drawString(screenGraphics, menuString.toUpperCase(),
                    menuItemOffsets[i] + lineStartOff, lineY, 3, true);
              }
            }
            blinkCounter++;
          } else {
            notifySprite(2, 0);
            sprites[60].drawFrame(screenGraphics, 1, menuItemOffsets[i], lineY - 17, 0, 0, 0);

            if (textWidth > sprites[60].getFrameWidth(1) - 12) {
              screenGraphics.setClip(menuItemOffsets[i] - 11 + 5, 0,
                  sprites[60].getFrameWidth(1) - 12, screenHeight);
              fontWriter.drawString(screenGraphics, menuString.toUpperCase(),
                  menuItemOffsets[i] + lineStartOff + textScrollOffset, lineY, 3, true);
              screenGraphics.setClip(0, 0, screenWidth, screenHeight);
              if (--textScrollOffset < -textWidth) {
                textScrollOffset = textWidth >> 1;
              }
            } else {
              fontWriter.drawString(screenGraphics, menuString.toUpperCase(),
                  menuItemOffsets[i] + lineStartOff, lineY, 3, true);
            }
          }
          if ((menuEntries[menuIndex] & 0x20000000) == 0x20000000) {
            notifySprite(2, 3);
          }

        } else {
          int lineStartOff = (sprites[60].getFrameWidth(2) >> 1) - 24;
          notifySprite(2, 1);
          sprites[60].drawFrame(screenGraphics, 2, menuItemOffsets[i] + 14, lineY - 14, 0, 0, 0);
          if (textWidth > sprites[60].getFrameWidth(2) - 10) {
            screenGraphics.setClip(menuItemOffsets[i] + 14 - 24 + 5, 0,
                sprites[60].getFrameWidth(2) - 10, screenHeight);
            fontWriter.drawString(screenGraphics, menuString.toUpperCase(),
                menuItemOffsets[i] + 14 + lineStartOff + textScrollOffset, lineY, 3, true);
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            if (--textScrollOffset < -textWidth) {
              textScrollOffset = textWidth >> 1;
            }
          } else {
            fontWriter.drawString(screenGraphics, menuString.toUpperCase(),
                menuItemOffsets[i] + 14 + lineStartOff, lineY, 3, true);
          }

          if ((menuEntries[menuIndex] & 0x20000000) == 0x20000000) {
            notifySprite(2, 3);
          }
        }

        if ((menuEntries[menuIndex] & 0x40000000) == 0x40000000) {
          markerDrawn = ImageDrawer.drawMarker(screenGraphics, images[1],
              menuItemOffsets[i] + 207, lineY - 4, 24);
        }
      }

      lineY += 35;
    }

    // Undo the last step so the down arrow is placed 30 px below the final row.
    lineY -= 35;
    screenGraphics.setColor(-1);
    drawArrow(screenWidth >> 1, lineY + 30, 1, 5);
  }

  private static void drawItemsCompact(int offset) {
    int renderRange = menuDisplayCount < menuVisibleRows ? menuDisplayCount
        : menuVisibleRows;

    int menuY = offset + 20 - (renderRange - 1) * 17;

    // With a single entry, no scroll arrows are drawn.
    if (menuDisplayCount != 1) {
      screenGraphics.setColor(-1);
      drawArrow(screenWidth >> 1, menuY - 30, 0, 5);
    }

    for (int i = 0; i < renderRange; i++) {
      final int menuIndexToDraw = (menuScrollIndex + i) % menuDisplayCount;
      if (menuIndexToDraw >= 0) {
        String menuString = menuItems != null
            ? getString2(menuEntries[menuIndexToDraw] & 0xFFFFFFF)
            : getString2(0) + " " + (menuIndexToDraw + 1);

        final Sprite fontWriter = fonts[2];
        fontWriter.measureText(menuString.toUpperCase(), null);

        int lineYPos = menuY;

        if ((menuEntries[menuIndexToDraw] & 0x80000000) == 0x80000000) {
          notifySprite(2, 2);
          sprites[60].drawFrame(screenGraphics, 2, 59, lineYPos - 14, 0, 0, 0);

          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), screenWidth >> 1,
              lineYPos, 3, true);

        } else if ((i + menuScrollIndex) == selectedMenuId) {
          notifySprite(2, 0);
          sprites[60].drawFrame(screenGraphics, 1, 44, lineYPos - 17, 0, 0, 0);

          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), screenWidth >> 1,
              lineYPos, 3, true);

          if ((menuEntries[menuIndexToDraw] & 0x20000000) == 0x20000000) {
            notifySprite(2, 3);
          }
        } else {
          notifySprite(2, 1);
          sprites[60].drawFrame(screenGraphics, 2, 59, lineYPos - 14, 0, 0, 0);

          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), screenWidth >> 1,
              lineYPos, 3, true);

          if ((menuEntries[menuIndexToDraw] & 0x20000000) == 0x20000000) {
            notifySprite(2, 3);
          }
        }

        if ((menuEntries[menuIndexToDraw] & 0x40000000) == 0x40000000) {
          markerDrawn = ImageDrawer.drawMarker(screenGraphics, images[1],
              menuItemOffsets[i] + 207, lineYPos - 4, 24);
        }
      }

      menuY += 35;
    }
    menuY -= 35;

    if (menuDisplayCount != 1) {
      screenGraphics.setColor(-1);
      drawArrow(screenWidth >> 1, menuY + 30, 1, 5);
    }
  }

  private static void drawItemsOffset(int offset) {
    int renderRange = menuDisplayCount < menuVisibleRows ? menuDisplayCount
        : menuVisibleRows;

    // This layout sits 31 px higher than the centred one, and its arrows are 32 px left of centre.
    int menuY = offset - 11 - (renderRange - 1) * 17;

    final int arrowX = (screenWidth >> 1) - 32;

    screenGraphics.setColor(-1);
    drawArrow(arrowX, menuY - 20, 0, 5);

    for (int i = 0; i < renderRange; i++) {
      final int menuIndexToDraw = (menuScrollIndex + i) % menuDisplayCount;
      if (menuIndexToDraw >= 0) {
        String menuString = menuItems != null
            ? getString2(menuEntries[menuIndexToDraw] & 0xFFFFFFF)
            : getString2(0) + " " + (menuIndexToDraw + 1);

        final Sprite fontWriter = fonts[2];
        fontWriter.measureText(menuString.toUpperCase(), null);

        if ((menuEntries[menuIndexToDraw] & 0x80000000) == 0x80000000) {
          notifySprite(2, 4);
          drawSegmentedBar(2, 75, menuString.toUpperCase(), 46, menuY - 13, 6, 3, 4, 5);
          drawSegmentedBar(2, 62, menuString.toUpperCase(), 46, menuY - 13, 6, 6, 7, 8);
          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), 46, menuY, 6, true);
        } else if ((i + menuScrollIndex) == selectedMenuId) {
          drawSegmentedBar(2, 75, menuString.toUpperCase(), 60, menuY - 13, 6, 0, 1, 2);
          // DRAWING SECOND BAR
          drawSegmentedBar(2, 62, menuString.toUpperCase(), 60, menuY - 13, 6, 3, 4, 5);
          // DRAWING THE TEXT
          notifySprite(2, 3);
          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), 60, menuY, 6, true);
          if ((menuEntries[menuIndexToDraw] & 0x20000000) == 0x20000000) {
            notifySprite(2, 3);
          }
        } else {
          notifySprite(2, 4);
          drawSegmentedBar(2, 75, menuString.toUpperCase(), 46, menuY - 13, 6, 3, 4, 5);
          // DRAWING SECOND BAR
          drawSegmentedBar(2, 62, menuString.toUpperCase(), 46, menuY - 13, 6, 6, 7, 8);
          // DRAWING THE TEXT
          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), 46, menuY, 6, true);
          if ((menuEntries[menuIndexToDraw] & 0x20000000) == 0x20000000) {
            notifySprite(2, 3);
          }
        }

        if ((menuEntries[menuIndexToDraw] & 0x40000000) == 0x40000000) {
          markerDrawn = ImageDrawer.drawMarker(screenGraphics, images[1],
              menuItemOffsets[i] + 207, menuY - 4, 24);
        }
      }

      menuY += 35;
    }
    menuY -= 35;

    screenGraphics.setColor(-1);
    drawArrow(arrowX, menuY + 20, 1, 5);
  }

  private static void drawSegmentedBar(int fontIndex, int spriteIndex, String text, int x, int y,
                                       int padding, int leftFrame, int fillFrame, int rightFrame) {
    fonts[2].measureText(text, null);
    int textWidth2 = Sprite.textWidth;

    int leftBarWidth = sprites[spriteIndex].getFrameWidth(leftFrame),
        rightBarWidth = sprites[spriteIndex].getFrameWidth(rightFrame),
        fillerWidth = sprites[spriteIndex].getFrameWidth(fillFrame);

    // This is how many fill frames span the text plus padding on both sides, minus the end caps.
    // Integer division truncates, and the +2 covers the remainder and the 4 px overlap. Example:
    // text 80, padding 6, caps 10 and 10, fill 8 gives (80 + 12 - 20) / 8 + 2 = 11. fillerWidth
    // must be nonzero.
    int filler = (textWidth2 + (padding << 1) - (leftBarWidth + rightBarWidth))
        / fillerWidth + 2;

    int barX = x - padding;

    sprites[spriteIndex].drawFrame(screenGraphics, leftFrame, barX, y, 0, 0, 0);
    // Fills start 4 px inside the left cap, so the joins overlap.
    for (int i = 0; i < filler; i++) {
      // draw fillers
      sprites[spriteIndex].drawFrame(screenGraphics, fillFrame,
          barX + leftBarWidth - 4 + i * fillerWidth, y, 0, 0, 0);
    }

    // The right cap follows the last fill, with the same 4 px overlap.
    sprites[spriteIndex].drawFrame(screenGraphics, rightFrame,
        barX + leftBarWidth + filler * fillerWidth - 4, y, 0, 0, 0);
  }

  private static void drawItemsSpaced(int offset) {
    int renderRange = menuDisplayCount < menuVisibleRows ? menuDisplayCount
        : menuVisibleRows;

    // The row pitch here is 40, and 20 is half of that, which keeps the block centred on offset +
    // 20.
    int menuY = offset + 20 - (renderRange - 1) * 20;

    screenGraphics.setColor(-1);
    drawArrow(screenWidth >> 1, menuY - 30, 0, 5);

    for (int i = 0; i < renderRange; i++) {
      final int menuIndexToDraw = (menuScrollIndex + i) % menuDisplayCount;
      if (menuIndexToDraw >= 0) {
        String menuString = menuItems != null
            ? getString2(menuEntries[menuIndexToDraw] & 0xFFFFFFF)
            : getString2(0) + " " + (menuIndexToDraw + 1);

        final Sprite fontWriter = fonts[2];
        fontWriter.measureText(menuString.toUpperCase(), null);

        int lineYPos = menuY;

        if ((menuEntries[menuIndexToDraw] & 0x80000000) == 0x80000000) {
          notifySprite(2, 2);
          sprites[60].drawFrame(screenGraphics, 2, 59, lineYPos - 14, 0, 0, 0);

          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), screenWidth >> 1,
              lineYPos, 3, true);
        } else if ((i + menuScrollIndex) == selectedMenuId) {
          notifySprite(2, 0);
          sprites[60].drawFrame(screenGraphics, 1, 44, lineYPos - 17, 0, 0, 0);

          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), screenWidth >> 1,
              lineYPos, 3, true);

          if ((menuEntries[menuIndexToDraw] & 0x20000000) == 0x20000000) {
            notifySprite(2, 3);
          }
        } else {
          notifySprite(2, 1);
          sprites[60].drawFrame(screenGraphics, 2, 59, lineYPos - 14, 0, 0, 0);

          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), screenWidth >> 1,
              lineYPos, 3, true);

          if ((menuEntries[menuIndexToDraw] & 0x20000000) == 0x20000000) {
            notifySprite(2, 3);
          }
        }

        if ((menuEntries[menuIndexToDraw] & 0x40000000) == 0x40000000) {
          markerDrawn = ImageDrawer.drawMarker(screenGraphics, images[1],
              menuItemOffsets[i] + 207, lineYPos - 4, 24);
        }
      }

      menuY += 40;
    }
    menuY -= 40;

    screenGraphics.setColor(-1);
    drawArrow(screenWidth >> 1, menuY + 30, 1, 5);
  }

  private static void startMessage(int messageIndex, int position, boolean isOptional) {
    messageState = 1;

    messageFlag = isOptional;

    messageId = messageIndex;
    messageText = getString2(messageIndex);
    messageLine = 0;
    messageOffset = 0;

    // Wrapping leaves a 20 px margin inside the text area.
    wrappedMessage = fonts[2].wrapText(messageText, Listener.TEXT_AREA_WIDTH - 20);

    fonts[2].measureText(wrappedMessage, null);
    // textHeight is the shared static set by the measureText call just above. It must be read
    // straight after that call.
    messageHeight = Sprite.textHeight;

    messageActive = true;
  }

  /**
   * This clips a region to fixed 240x320 bounds, not to screenWidth and screenHeight. The anchor
   * argument is not used, and the draw always uses 20, which is TOP | LEFT.
   */
  private static void drawClippedRegion(Graphics g, Image src, int x_src,
      int y_src, int width, int height, int transform, int x_dest, int y_dest,
      int anchor) {
    // Clipping region
    if (x_dest < 0) {
      // With transform 2 (mirror) the source is flipped horizontally. Cutting pixels off the left
      // of the screen then removes them from the source's right end, so x_src stays put.
      if (transform != 2) {
        x_src = 0 - x_dest;
      }

      width += x_dest;
      x_dest = 0;
    }
    if (y_dest < 0) {
      y_src = 0 - y_dest;
      height = y_dest + 2;
      y_dest = 0;
    }
    // For transforms 4 and 7 the region's width lies along the screen's y axis. Width is therefore
    // checked against the height limit, and height against the width limit.
    if (transform != 7 && transform != 4) {
      if (y_dest + height > 320) {
        height = 320 - y_dest;
      }
      if (x_dest + width > 240) {
        if (transform == 2) {
          // When mirrored, overflow on the right of the screen comes from the source's left end,
          // so x_src moves right by the overflow.
          x_src += width - 240 + x_dest;
        }
        width = 240 - x_dest;
      }
    } else {
      if (y_dest + width > 320) {
        width = 320 - y_dest;
      }
      if (x_dest + height > 240) {
        if (transform == 2) {
          x_src += height - 240 + x_dest;
        }
        height = 240 - x_dest;
      }
    }
    // A region pushed fully off screen ends with a non-positive size and is skipped.
    if (width > 0 && height > 0) {
      try {
        // Any exception from drawRegion, such as a region outside the source image, is dropped,
        // and nothing is drawn.
        g.drawRegion(src, x_src, y_src, width, height, transform, x_dest,
            y_dest, 20);
      } catch (Exception eee) {
      }
    }
  }
}
