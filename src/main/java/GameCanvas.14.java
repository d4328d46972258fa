import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Listener, Runnable
{
    public static Graphics    screenGraphics = null;
    static int                screenWidth    = 240;
    static int                screenHeight   = 320;
    public static int         phase;
    private static MIDlet     midlet;
    public static int         counter2;
    private static int[]      listOffsets;
    private static int[]      gameData;
    private static int[]      itemFlags;
    private static int        entryCount;
    private static int        scrollOffset;
    private static int        selectedIndex;
    private static int        visibleRows;
    private static int        menuMode;
    private static int[]      itemCounts;
    private static boolean    armed;
    private static int[]      buffer;
    private static int[]      heights;
    private static int[]      blinkFlags;
    private static int        blinkTimer;
    private static int        scrollX;
    private static String     statusText;
    private static Image[]    images;
    private static int[]      idleTiles;
    private static int[]      cursorTiles;
    static GameObject         player;
    private static short[]    glyphWidths;
    private static short[]    glyphOffsets;
    public static Sprite[]    fonts;
    private static Sprite2[]  sprites;
    static byte               colorShift;
    private static byte       dirY;
    static int                frameCounter;
    private static int        menuType;
    private boolean           introDone;
    private static boolean    needsRedraw;
    private static byte[]     packedText;
    private static int        screenState;
    static int                currentStage;
    private static int        commandId;
    private static int        commandArg;
    static int                activeLevel;
    static GameObject[]       activeObjects;
    private static byte       difficulty;
    private static boolean    cheatEnabled;
    private static boolean    hideHeader;
    private static boolean    dirty;
    private static boolean    dirty2;
    private static boolean    forceDraw;
    private static boolean    forceReset;
    private static boolean    animating;
    private static int        fadeDirection;
    private static long       lastTime;
    private static short[]    promptGlyphs;
    public static boolean     bonusRound;
    private static boolean    ended;
    private static String     messageText;
    
 // Main menu: 0 = set up, 1 = input, 2 = draw, 3 = remember the selection.
 // The low 28 bits of an item hold its string id, the high bits its flags.
 private void handleEvent(int eventType)
  {
    // Any blink in progress keeps the screen redrawing.
    if (this.blinkTimer >= 0) {
      needsRedraw = true;
    }
    // Once the confirm blink has run past 10 ticks, the selected item's action runs a single time.
    if (this.blinkTimer > 10)
    {
      // The action matches on the low 28 bits only, so flag bits added at setup never change which
      // branch runs.
      if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 66)
      {
        currentStage = 0;
        menuMode = 1;
        counter2 = 13;
        phase = 1;
        bonusRound = false;
      }
      else if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 92)
      {
        // The same 0..7 range is applied to the value the continue item starts from.
        if (dirY > 7) {
          dirY = 0;
        }
        currentStage = dirY;
        menuMode = 1;
        counter2 = 13;
        phase = 1;
        if (colorShift >= 0) {
          forceReset = true;
        }
      }
      else if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 76)
      {
        menuMode = 4;
        counter2 = 15;
        listOffsets[1] = 0;
      }
      else if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 176)
      {
        menuMode = 4;
        counter2 = 22;
        listOffsets[1] = 0;
      }
      else if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 69)
      {
        menuMode = 4;
        counter2 = 8;
        listOffsets[1] = 0;
      }
      else if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 70)
      {
        menuMode = 4;
        counter2 = 20;
        menuType = -1;
      }
      else if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 72)
      {
        menuMode = 4;
        counter2 = 14;
      }
      else if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 74)
      {
        menuMode = 2;
        showPrompt(43, 0, true);
      }
      else if (((itemFlags[selectedIndex] & 0xFFFFFFF) == 67) || ((itemFlags[selectedIndex] & 0xFFFFFFF) == 210) || ((itemFlags[selectedIndex] & 0xFFFFFFF) == 211))
      {
        stopAll();
        menuMode = 4;
        counter2 = 24;
      }
      else if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 209)
      {
        stopAll();
        menuMode = 4;
        counter2 = 25;
      }
      // Resetting the timer to -1 and dropping blinkFlags stops the action from firing again. The
      // next confirm then builds a fresh flag array.
      this.blinkTimer = -1;
      blinkFlags = null;
      updateFade(true);
      return;
    }
    int key;
    if (eventType == 0)
    {
      loadState2();
      this.armed = false;
      // Zeroing the slide offsets restarts the slide-in each time the menu is set up.
      for (int i = 0; i < this.buffer.length; i++) {
        this.buffer[i] = 0;
      }
      this.scrollX = 0;
      if ((!AudioPlayer.isPlaying((byte)0)) && ((screenState == 5) || (screenState == 24))) {
        playEffect(0, false);
      }
      // Each sprite is loaded only while its slot is still null. Archive "/7" is opened and closed
      // around every single load.
      if (sprites[59] == null)
      {
        openArchive("/7");
        sprites[59] = loadSprite(59, 1, true, false);
        closeArchive();
      }
      if (sprites[70] == null)
      {
        openArchive("/7");
        sprites[70] = loadSprite(70, 1, true, false);
        closeArchive();
      }
      if (sprites[60] == null)
      {
        openArchive("/7");
        sprites[60] = loadSprite(60, 1, true, false);
        closeArchive();
      }
      if (sprites[61] == null)
      {
        openArchive("/7");
        sprites[61] = loadSprite(61, 1, true, false);
        closeArchive();
      }
      // Stages run 0..7. A stored stage past that range restarts from stage 0 and sets colorShift
      // to -1.
      if (currentStage > 7)
      {
        this.colorShift = -1;
        currentStage = 0;
      }
      // The list must be built before the replace and remove calls below, which edit items by id.
      setListItems(0, heights, 5);
      // When any progress exists, the start item 66 becomes the continue item 92.
      if ((this.colorShift >= 0) || (currentStage > 0)) {
        replaceListItem(66, 92);
      }
      if ((difficulty <= 7) && (!this.introDone)) {
        removeListItem(176, false);
      }
      setHint(-1, 24, false);
      fadeDirection = 1;
      this.lastTime = 0L;
      this.needsRedraw = true;
      selectedIndex = 0;
      scrollOffset = 0;
      switch (imageDrawer.getOfferState())
      {
        case -1: 
          removeListItem(67, true);
          break;
        case 0: 
          // Offer states 0, 1 and 2 swap in ids 67, 211 and 210 with both flag bits 0x40000000 and
          // 0x20000000 set: 1610612803 = 0x60000000 + 67, 1610612947 = 0x60000000 + 211,
          // 1610612946 = 0x60000000 + 210. This is why the action code treats 67, 210 and 211
          // alike. State -1 removes the item; any other state leaves it as built.
          replaceListItem(67, 1610612803);
          break;
        case 1: 
          replaceListItem(67, 1610612947);
          break;
        case 2: 
          replaceListItem(67, 1610612946);
          break;
      }
      if (!imageDrawer.isExtraItemEnabled()) {
        removeListItem(209, true);
      } else {
        // 536871121 = 0x20000000 + 209, so the item keeps id 209 and gains only the 0x20000000
        // flag.
        replaceListItem(209, 536871121);
      }
    }
    if (eventType == 3) {
      // Event 3 saves the cursor so the selection can be restored later.
      this.listOffsets[0] = selectedIndex;
    }
    if (eventType == 1)
    {
      checkKeySequence();
      if (cheatEnabled)
      {
        this.introDone = true;
        difficulty = 8;
      }
      // Input is ignored while an item is blinking.
      if (this.blinkTimer != -1) {
        return;
      }
      if (dirty2)
      {
        dirty2 = false;
        this.lastTime = 0L;
        fadeDirection = 1;
        // Item 74 opens prompt 43. Answering it with argument 1 ends the application instead of
        // returning to the menu.
        if ((commandId == 43) && (commandArg == 1))
        {
          AppMain.titleText.destroyApp(true);
          return;
        }
      }
      else
      {
        moveListCursor();
        // Keys 18, 5 and 11 confirm. The first press while rows are still sliding only arms the
        // list, which then draws settled. A press on an armed list starts the blink on the
        // selected item.
        if (((key = findFirstReleasedKey()) == 18) || (key == 5) || (key == 11))
        {
          if (this.armed)
          {
            if (this.blinkFlags == null)
            {
              // Created lazily with one flag per list item. Only the selected item's flag is set.
              this.blinkFlags = new int[itemFlags.length];
              for (int i = 0; i < this.itemFlags.length; 
                i++) {
                this.blinkFlags[i] = 0;
              }
            }
            this.blinkFlags[selectedIndex] = 1;
            this.blinkTimer = 0;
          }
          else
          {
            this.armed = true;
          }
        }
      }
      updateFade(true);
    }
    if (eventType == 2)
    {
      if (this.animating)
      {
        this.needsRedraw = true;
        this.animating = false;
      }
      this.needsRedraw = true;
      if (true || forceDraw)
      {
        screenGraphics.setColor(0);
        
        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        sprites[59].setVariant(0);
        sprites[59].drawFrame(screenGraphics, 0, 0, 8, 0, 0, 0);
        sprites[60].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        if (this.armed) {
          sprites[61].drawFrame(screenGraphics, 3, 10, 70, 0, 0, 0);
        }
        if (!hideHeader)
        {
          notifySprite(2, 2);
          fonts[2].drawString(screenGraphics, getString2(65), (screenWidth >> 1) + 18, 3 + Listener.HEADER_Y + 10 + 9, 3, true);
          if (!this.armed)
          {
            // Items slide in one after another until the last one has arrived
            key = Listener.LIST_Y + (Listener.LIST_HEIGHT >> 1) + 20 - (((entryCount < visibleRows ? entryCount : visibleRows) - 1) * 17);
            for (int i = 0; i < (entryCount < visibleRows ? entryCount : visibleRows); i++)
            {
              int index;
              // The loop runs min(entryCount, visibleRows) times, so with an empty list it never
              // reaches the modulo by zero. The modulo wraps rows past the end back to the top.
              if ((index = (scrollOffset + i) % entryCount) >= 0)
              {
                // Without gameData, rows show string 0 followed by a 1-based row number.
                String itemText = gameData != null ? getString2(itemFlags[index] & 0xFFFFFFF) : getString2(0) + " " + (index + 1);
                fonts[2].measureText(itemText.toUpperCase(), null);
                int textWidth = Sprite.textWidth;
                // Items with the top flag bit always take the unselected button look, even at the
                // cursor.
                if ((itemFlags[index] & 0x80000000) == -2147483648)
                {
                  int xOffset = (sprites[60].getFrameWidth(2) >> 1) - 24;
                  int x;
                  // Rows slide in from 200 px left of their resting x in itemCounts[i]. buffer[i]
                  // grows by 40 per frame up to 200, so a row settles after 5 frames. Row i starts
                  // moving only once row i-1 has passed 100, three frames later. Example:
                  // buffer[i] = 80 puts the row at itemCounts[i] - 120.
                  if ((x = this.itemCounts[i] - 200 + this.buffer[i]) >= this.itemCounts[i]) {
                    x = this.itemCounts[i];
                  }
                  int x2 = x + xOffset;
                  if ((i != 0) && (this.buffer[(i - 1)] > 100)) {
                    this.buffer[i] += 40;
                  } else if (i == 0) {
                    this.buffer[i] += 40;
                  }
                  if (this.buffer[i] >= 200) {
                    this.buffer[i] = 200;
                  }
                  notifySprite(2, 1);
                  sprites[60].drawFrame(screenGraphics, 2, x + 14, key - 14, 0, 0, 0);
                  fonts[2].drawString(screenGraphics, itemText.toUpperCase(), x2 + 14, key, 3, true);
                  sprites[60].drawFrame(screenGraphics, 6, x + 1 + sprites[60].getFrameWidth(2), key + 9, 0, 0, 0);
                }
                else if (i + scrollOffset == selectedIndex)
                {
                  int xOffset = (sprites[60].getFrameWidth(1) >> 1) - 11;
                  int x;
                  if ((x = this.itemCounts[i] - 200 + this.buffer[i]) >= this.itemCounts[i]) {
                    x = this.itemCounts[i];
                  }
                  int x2 = x + xOffset;
                  if ((i != 0) && (this.buffer[(i - 1)] > 100)) {
                    this.buffer[i] += 40;
                  } else if (i == 0) {
                    this.buffer[i] += 40;
                  }
                  if (this.buffer[i] >= 200) {
                    this.buffer[i] = 200;
                  }
                  notifySprite(2, 0);
                  sprites[60].drawFrame(screenGraphics, 1, x, key - 17, 0, 0, 0);
                  // Text wider than the button scrolls inside a clip
                  if (textWidth > sprites[60].getFrameWidth(1) - 12)
                  {
                    screenGraphics.setClip(x - 11 + 5, 0, sprites[60].getFrameWidth(1) - 12, screenHeight);
                    fonts[2].drawString(screenGraphics, itemText.toUpperCase(), x2 + this.scrollX, key, 3, true);
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    // The marquee moves one pixel per frame. Once the text has fully left on the
                    // left side, it restarts at half its width.
                    if (--this.scrollX < -textWidth) {
                      this.scrollX = (textWidth >> 1);
                    }
                  }
                  else
                  {
                    fonts[2].drawString(screenGraphics, itemText.toUpperCase(), x2, key, 3, true);
                  }
                  if ((itemFlags[index] & 0x20000000) == 536870912) {
                    notifySprite(2, 3);
                  }
                }
                else
                {
                  int xOffset = (sprites[60].getFrameWidth(2) >> 1) - 24;
                  int x;
                  if ((x = this.itemCounts[i] - 200 + this.buffer[i]) >= this.itemCounts[i]) {
                    x = this.itemCounts[i];
                  }
                  int x2 = x + xOffset;
                  if ((i != 0) && (this.buffer[(i - 1)] > 100)) {
                    this.buffer[i] += 40;
                  } else if (i == 0) {
                    this.buffer[i] += 40;
                  }
                  if (this.buffer[i] >= 200) {
                    this.buffer[i] = 200;
                  }
                  notifySprite(2, 1);
                  sprites[60].drawFrame(screenGraphics, 2, x + 14, key - 14, 0, 0, 0);
                  if (textWidth > sprites[60].getFrameWidth(2) - 10)
                  {
                    screenGraphics.setClip(x + 14 - 24 + 5, 0, sprites[60].getFrameWidth(2) - 10, screenHeight);
                    fonts[2].drawString(screenGraphics, itemText.toUpperCase(), x2 + 14 + this.scrollX, key, 3, true);
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    if (--this.scrollX < -textWidth) {
                      this.scrollX = (textWidth >> 1);
                    }
                  }
                  else
                  {
                    fonts[2].drawString(screenGraphics, itemText.toUpperCase(), x2 + 14, key, 3, true);
                  }
                  if ((itemFlags[index] & 0x20000000) == 536870912) {
                    notifySprite(2, 3);
                  }
                }
                // The 0x40000000 flag adds a blinking icon. Its return value keeps a redraw
                // pending on the next frame.
                if ((itemFlags[index] & 0x40000000) == 1073741824) {
                  this.animating = imageDrawer.drawBlinkingIcon(screenGraphics, this.images[1], this.itemCounts[i] + 207, key - 4, 24);
                }
              }
              key += 35;
              // The list counts as armed once the last buffer slot reaches 200. buffer must
              // therefore be sized so its last slot belongs to the last row that slides in.
              if (this.buffer[(this.buffer.length - 1)] >= 200) {
                this.armed = true;
              }
            }
          }
          else
          {
            drawSettledList(Listener.LIST_Y + (Listener.LIST_HEIGHT >> 1));
          }
          int i = screenWidth;
          int x = screenHeight;
          Graphics g = screenGraphics;
          int bottomY = 0;
          int topY = 0;
          int xOffset = i;
          setClipRect(g, topY, bottomY, xOffset, x);
        }
        needsRedraw = false;
      }
    }
  }
  
  private static void drawButtonList(int y)
  {
    // y arrives as the list's center. Rows are 35 px apart, so moving up (n - 1) * 17 roughly
    // centers them. Example: 5 rows start 68 px above the center.
    y -= ((entryCount < visibleRows ? entryCount : visibleRows) - 1) * 17;
    
    screenGraphics.setColor(-1);
    
    drawArrow((screenWidth >> 1) - 70 + 20, y - 24, 0, 5);
    int i;
    String itemText;
    for (i = 0; i < (entryCount < visibleRows ? entryCount : visibleRows); i++)
    {
      int index;
      if ((index = (scrollOffset + i) % entryCount) >= 0)
      {
        itemText = gameData != null ? getString2(itemFlags[index] & 0xFFFFFFF) : getString2(0) + " " + (index + 1);
        fonts[2].measureText(itemText.toUpperCase(), null);
        if ((itemFlags[index] & 0x80000000) == -2147483648)
        {
          notifySprite(2, 4);
          // Two stacked bars, 75 and 62 wide, each take three frame indices. The selected row uses
          // frames 0-2 for the outer bar instead of 3-5.
          drawSegmentedBar(2, 75, itemText.toUpperCase(), (screenWidth >> 1) - 70, y - 13, 6, 3, 4, 5);
          drawSegmentedBar(2, 62, itemText.toUpperCase(), (screenWidth >> 1) - 70, y - 13, 6, 6, 7, 8);
          fonts[2].drawString(screenGraphics, itemText.toUpperCase(), (screenWidth >> 1) - 70, y, 6, true);
        }
        else if (i + scrollOffset == selectedIndex)
        {
          drawSegmentedBar(2, 75, itemText.toUpperCase(), (screenWidth >> 1) - 70, y - 13, 6, 0, 1, 2);
          drawSegmentedBar(2, 62, itemText.toUpperCase(), (screenWidth >> 1) - 70, y - 13, 6, 3, 4, 5);
          notifySprite(2, 3);
          fonts[2].drawString(screenGraphics, itemText.toUpperCase(), (screenWidth >> 1) - 70, y, 6, true);
          if ((itemFlags[index] & 0x20000000) == 536870912) {
            notifySprite(2, 3);
          }
        }
        else
        {
          notifySprite(2, 4);
          drawSegmentedBar(2, 75, itemText.toUpperCase(), (screenWidth >> 1) - 70, y - 13, 6, 3, 4, 5);
          drawSegmentedBar(2, 62, itemText.toUpperCase(), (screenWidth >> 1) - 70, y - 13, 6, 6, 7, 8);
          fonts[2].drawString(screenGraphics, itemText.toUpperCase(), (screenWidth >> 1) - 70, y, 6, true);
          if ((itemFlags[index] & 0x20000000) == 536870912) {
            notifySprite(2, 3);
          }
        }
        if ((itemFlags[index] & 0x40000000) == 1073741824) {
          animating = imageDrawer.drawBlinkingIcon(screenGraphics, images[1], Listener.LIST_X + 207, y - 4, 24);
        }
      }
      y += 35;
    }
    // This undoes the step after the last row, so the down arrow sits 24 px below that row, as the
    // up arrow sits 24 px above the first.
    y -= 35;
    
    screenGraphics.setColor(-1);
    
    drawArrow((screenWidth >> 1) - 70 + 20, y + 24, 1, 5);
  }
  
  // Draws three texts, each with the MIDlet version filled in, stacked around the middle
  private static void drawVersionTexts(int[] result, int x, int y)
  {
    // results[i] holds the wrapped line count of each text. total is their combined height plus
    // 40. Example: line height 12, spacing 2 and counts 2, 1, 3 give 14 * 6 + 40 = 124, so the
    // first text starts at 150 - 62 = 88.
    int[] results = new int[result.length];
    int i;
    int total = 0;
    for (i = 0; i < result.length; i++)
    {
      String text = getString2(result[i]);
      
      results[i] = fonts[1].wrapText(formatMessage(text, new String[] { midlet.getAppProperty("MIDlet-Version") }), screenWidth - 30, false)[0];
      total += (fonts[1].getLineHeight() + fonts[1].getLineSpacing()) * results[i];
    }
    total += 40;
    String text = getString2(result[0]);
    String message = formatMessage(text, new String[] { midlet.getAppProperty("MIDlet-Version") });
    
    // The message is wrapped again right before its draw call, because the loop above last wrapped
    // a different text.
    fonts[1].wrapText(message, screenWidth - 30, false);
    fonts[1].drawWrappedText(screenGraphics, message, promptGlyphs, Listener.TEXT_X, 150 - total / 2, 0, 999, 17, -1);
    
    text = getString2(result[1]);
    message = formatMessage(text, new String[] { midlet.getAppProperty("MIDlet-Version") });
    
    fonts[1].wrapText(message, screenWidth - 30, false);
    // The second text starts 20 px below the first. The third starts 30 px below the second.
    fonts[1].drawWrappedText(screenGraphics, message, promptGlyphs, Listener.TEXT_X, 150 - total / 2 + (fonts[1].getLineHeight() + fonts[1].getLineSpacing()) * results[0] + 20, 0, 999, 17, -1);
    
    text = getString2(result[2]);
    message = formatMessage(text, new String[] { midlet.getAppProperty("MIDlet-Version") });
    
    fonts[1].wrapText(message, screenWidth - 30, false);
    fonts[1].drawWrappedText(screenGraphics, message, promptGlyphs, Listener.TEXT_X, 150 - total / 2 + (fonts[1].getLineHeight() + fonts[1].getLineSpacing()) * (results[0] + results[1]) + 50, 0, 999, 17, -1);
  }
}
