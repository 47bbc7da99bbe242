/*
 * Drives the game's menu, help, score and online screens. Each draw method clears the view and
 * renders text ids from the game through drawWrappedText, which wraps, scrolls and anchors lines
 * and leaves font metrics in static fields that drawNameList reuses for row spacing. The integer
 * SCREEN selects behaviour throughout, and the code here calls updateScreenState after changing it
 * to reset the list reveal, the selection and the soft-key layout. Name and password entry runs
 * through resetInput, then updateInput each frame with phone-keypad symbol cycling, then
 * trimInputs; submitRequest sends the result to the score server, and handleResponse switches
 * SCREEN on whether game.message starts with "OK". Settings and the five-row local high-score
 * table are saved and loaded as byte records through BaseCanvas.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Menu and online screens: drawing, name/password entry and saved data.
 */
public final class GameScreen implements TableData, Tables
{
  /**
   * Screen size comes from BaseCanvas's static values, while clearScreen uses the game view's own
   * width and height instead.
   */
  public final int getScreenWidth()
  {
    return BaseCanvas.screenWidth();
  }

  public final int getScreenHeight()
  {
    return BaseCanvas.screenHeight();
  }

  public GameScreen(GameView game)
  {
    // Starts on screen 1 with sound on. A value of -1 in pendingAction, softKeyFlag, softKeyType,
    // pendingMessage or popupMessage means none is set, and count -1 means no list row has been
    // revealed yet.
    this.SCREEN = 1;
    this.soundOn = true;
    this.fontSheets = new Glyph[3][];
    this.score = 0;
    // Parallel five-row tables kept in descending score order by insertScore; the placeholder
    // score of 100 can only be displaced by a score above 100, because findScoreSlot rejects
    // anything lower.
    this.names = new String[] { "XXXX", "XXXX", "XXXX", "XXXX", "XXXX" };
    this.scores = new int[] { 100, 100, 100, 100, 100 };
    this.pendingAction = -1;
    this.softKeyFlag = -1;
    this.softKeyType = -1;
    this.registered = false;
    this.pendingMessage = -1;
    this.popupMessage = -1;
    this.rowOffset = 0;
    this.count = -1;
    this.selectedIndex = 0;
    this.splashFrame = 0;
    this.showIntro = false;
    this.menuMode = 2;
    this.pageIndex = 0;
    this.enteredName = "";
    // Each entry field is ten characters, with '-' marking an unused position; updateInput treats
    // the all-dash string as an empty field.
    this.usernameInput = "----------";
    this.passwordInput = "----------";
    this.activeInput = "----------";
    this.maskedInput = "----------";
    this.lastPassPos = 0;
    this.cursorPos = 0;
    // Recomputed by updateInput every frame: 4 on screen 54, otherwise 7.
    this.maxLength = 7;
    this.inputLength = 0;
    this.maskTimer = 0;
    this.showHint = false;
    this.hintTimer = 0;
    // The hint drawn by drawCursorHint stays up for this many frames.
    this.hintDuration = 20;
    this.maxField = 3;
    this.usernameDashes = -1;
    this.passwordDashes = -1;
    this.emptyLabel = " Empty ";
    this.usernameBlink = 0;
    this.passwordBlink = 0;
    // Keypad symbol table read by updateInput: key k's symbols start at k*4+1, shifted one further
    // for keys above 7 and two further for key 10, because keys 7 and 9 carry five symbols and key
    // 10 carries nine; index 0 is never selected.
    this.charTable = "_00001111ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9*@#$+%&()";
    this.keyRepeat = 0;
    this.lastKey = -1;
    this.charIndex = 0;
    this.username = "";
    this.password = "";
    this.savedUsername = "";
    this.savedPassword = "";
    this.matchIndex = 0;
    this.subMode = 0;
    this.scrollIndex = 0;
    this.textAlign = 20;
    this.textX = 10;
    this.lineSpacing = 18;
    this.lastLineIndex = -1;
    this.game = game;
  }

  /** Sets the soft key labels for the given layout. */
  private void sendCommand(int key)
  {
    // A pending action clears both labels first; a code not listed below then leaves them at -1,
    // or at their previous values when nothing was pending.
    if (this.pendingAction > -1)
      this.clearSoftKeys();

    // Each layout code sets a flag and a type, with -1 meaning no label; several codes share a
    // pair, e.g. 2, 5, 7 and 9 all give flag 0 with type 1.
    if (key == 13)
    {
      this.softKeyFlag = -1;
      this.softKeyType = -1;
    }
    else if (key == 0)
    {
      this.softKeyFlag = -1;
      this.softKeyType = 3;
    }
    else if (key == 1)
    {
      this.softKeyFlag = 0;
      this.softKeyType = -1;
    }
    else if (key == 2)
    {
      this.softKeyFlag = 0;
      this.softKeyType = 1;
    }
    else if (key == 3)
    {
      this.softKeyFlag = 0;
      this.softKeyType = 2;
    }
    else if (key == 4)
    {
      this.softKeyFlag = 0;
      this.softKeyType = -1;
    }
    else if (key == 7)
    {
      this.softKeyFlag = 0;
      this.softKeyType = 1;
    }
    else if (key == 5)
    {
      this.softKeyFlag = 0;
      this.softKeyType = 1;
    }
    else if (key == 6)
    {
      this.softKeyFlag = -1;
      this.softKeyType = 1;
    }
    else if (key == 8)
    {
      this.softKeyFlag = 0;
      this.softKeyType = 2;
    }
    else if (key == 9)
    {
      this.softKeyFlag = 0;
      this.softKeyType = 1;
    }
    else if (key == 10)
    {
      this.softKeyFlag = 0;
      this.softKeyType = 2;
    }
    else if (key == 11)
    {
      this.softKeyFlag = 0;
      this.softKeyType = -1;
    }
    else if (key == 12)
    {
      this.softKeyFlag = 0;
      this.softKeyType = 3;
    }
    else if (key == 14)
    {
      this.softKeyFlag = 0;
      this.softKeyType = 3;
    }
    else if (key == 15)
    {
      this.softKeyFlag = 0;
      this.softKeyType = -1;
    }
    else if (key == 16)
    {
      this.softKeyFlag = -1;
      this.softKeyType = 1;
    }
  }

  /**
   * Same result as layout code 13: both soft-key labels off.
   */
  private void clearSoftKeys()
  {
    this.softKeyFlag = -1;
    this.softKeyType = -1;
  }

  public final void persistGameState(byte mode, int slot)
  {
    // Mode 1 loads from the record in the given slot and mode 0 saves to it; any other mode does
    // nothing. Fields are read in exactly the order they are written, so a new field must go at
    // the same position in both branches.
    if (mode == 1)
    {
      BaseCanvas.record = BaseCanvas.openRecord(slot);
      // Reading restarts at offset 0 of the newly opened record.
      BaseCanvas.readPos = 0;

      if (BaseCanvas.record != null)
      {
        this.game.stage = BaseCanvas.readByte();
        this.registered = BaseCanvas.readBool();
        this.game.firstRun = BaseCanvas.readBool();
        this.game.hasSaved = BaseCanvas.readBool();
        this.game.musicOn = BaseCanvas.readBool();
        this.soundOn = BaseCanvas.readBool();
        this.game.optionFlag = BaseCanvas.readBool();
        this.score = BaseCanvas.readInt();
        this.game.hitCount = BaseCanvas.readInt();
        this.game.totalHits = BaseCanvas.readInt();
        this.game.totalBonus = BaseCanvas.readInt();
        this.game.totalTime = BaseCanvas.readInt();
        this.game.totalKills = BaseCanvas.readInt();
        this.game.deviceIdGenerated = BaseCanvas.readBool();
        this.game.userId = BaseCanvas.readString();
      }
      else
      {
        // No record yet: first-run defaults are set, while firstRun, hasSaved, soundOn,
        // optionFlag, totalTime and totalKills keep whatever values they already hold.
        this.game.musicOn = true;
        this.registered = false;
        this.game.stage = 1;
        this.score = 0;
        this.game.totalHits = 0;
        this.game.totalBonus = 0;
        this.game.hitCount = 0;
        this.game.deviceIdGenerated = false;
        this.game.userId = "";
      }
    }
    else if (mode == 0)
    {
      // A fresh 512-byte buffer bounds the saved size; the write helpers advance writePos from
      // zero.
      BaseCanvas.writeBuf = new byte[512];
      BaseCanvas.writePos = 0;
      BaseCanvas.writeByte(this.game.stage);
      BaseCanvas.writeBool(this.registered);
      BaseCanvas.writeBool(this.game.firstRun);
      BaseCanvas.writeBool(this.game.hasSaved);
      BaseCanvas.writeBool(this.game.musicOn);
      BaseCanvas.writeBool(this.soundOn);
      BaseCanvas.writeBool(this.game.optionFlag);
      BaseCanvas.writeInt(this.score);
      BaseCanvas.writeInt(this.game.hitCount);
      BaseCanvas.writeInt(this.game.totalHits);
      BaseCanvas.writeInt(this.game.totalBonus);
      BaseCanvas.writeInt(this.game.totalTime);
      BaseCanvas.writeInt(this.game.totalKills);
      BaseCanvas.writeBool(this.game.deviceIdGenerated);
      if (this.game.userId != null)
        BaseCanvas.writeString(this.game.userId);

      // Stores the buffer under the slot, then drops the reference once the record is written.
      BaseCanvas.saveRecord(slot, BaseCanvas.writeBuf);
      BaseCanvas.writeBuf = null;
    }
  }

  public final void persistHighScores(byte mode, int slot)
  {
    // Same load/save scheme for the high-score record: registered flag, five names, five scores,
    // then the username, in a 1024-byte buffer. Loading without a record leaves the current table
    // untouched.
    if (mode == 1)
    {
      BaseCanvas.record = BaseCanvas.openRecord(slot);
      BaseCanvas.readPos = 0;

      if (BaseCanvas.record != null)
      {
        this.registered = BaseCanvas.readBool();

        int i;

        // All names come before all scores, matching the write order below.
        for (i = 0; i < this.names.length; ++i)
          this.names[i] = BaseCanvas.readName();

        for (i = 0; i < this.scores.length; ++i)
          this.scores[i] = BaseCanvas.readInt();

        this.username = BaseCanvas.readString();
      }
    }
    else if (mode == 0)
    {
      BaseCanvas.writeBuf = new byte[1024];
      BaseCanvas.writePos = 0;
      BaseCanvas.writeBool(this.registered);

      int i;

      for (i = 0; i < this.names.length; ++i)
        BaseCanvas.writeName(this.names[i]);

      for (i = 0; i < this.scores.length; ++i)
        BaseCanvas.writeInt(this.scores[i]);

      BaseCanvas.writeString(this.username);
      BaseCanvas.saveRecord(slot, BaseCanvas.writeBuf);
      BaseCanvas.writeBuf = null;
    }
  }

  public final void repaintGame()
  {
    // Calls the game's saveState; updateInput calls this after each key that changes a field or
    // moves a cursor.
    this.game.saveState();
  }

  // --- Screen draw methods ---
  public final void drawMainMenu()
  {
    // Two centred text blocks straddle the vertical middle: text 17 from 20 px above it and text
    // 18 from 10 px below, each wrapped to the screen width minus 20 and limited to three lines.
    this.clearScreen();
    this.drawWrappedText(this.game.getText(17), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, (this.getScreenHeight() >> 1) - 20, 17, 0, 0);
    this.drawWrappedText(this.game.getText(18), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, (this.getScreenHeight() >> 1) + 10, 17, 0, 0);
  }

  public final void clearScreen()
  {
    // Fills the whole game view with black, colour 0.
    this.game.graphics.setColor(0);
    BaseCanvas.fillRect(this.game.graphics, 0, 0, this.game.getWidth(), this.game.getHeight());
  }

  public final void drawRegisterOption()
  {
    this.clearScreen();
    this.drawTitle(122);

    // An unregistered player gets entries 114 to 118, a registered one 113 to 118, so registering
    // adds one leading entry.
    if (!this.registered)
      this.drawNameList(114, 118, 17);
    else
      this.drawNameList(113, 118, 17);
  }

  public final void drawMenuCursor()
  {
    // The sprite frame is 7 plus the current weapon, painted at (5, 11).
    this.game.hudSheet.paint(this.game.graphics, 7 + this.game.weapon, 5, 11, 0);
  }

  public final void drawTopPopup()
  {
    // Nothing is drawn while popupMessage is -1.
    if (this.popupMessage == -1)
      return;

    this.drawMenuCursor();
    // Box placement follows the text width measured with the mode-0 glyph table. Under 95 px, or
    // for messages 49 and 108, the box drops to y 70; over 208 px it rises to y 40 and grows from
    // 40 to 65 px high. E.g. a 150 px message keeps y 45 and height 40.
    int textWidth = this.measureText(this.game.getText(this.popupMessage), 0);
    int boxY = 45;
    int boxHeight = 40;

    if (textWidth < 95 || this.popupMessage == 49 || this.popupMessage == 108)
      boxY = 70;

    if (textWidth > 208)
    {
      boxY = 40;
      boxHeight = 65;
    }

    // A white rectangle one pixel larger on every side than the black fill leaves a one-pixel
    // border.
    this.game.graphics.setColor(255);
    BaseCanvas.fillRect(this.game.graphics, 13, boxY - 11, 102, boxHeight + 2);
    this.game.graphics.setColor(0);
    BaseCanvas.fillRect(this.game.graphics, 14, boxY - 10, 100, boxHeight);
    this.drawWrappedText(this.game.getText(this.popupMessage), this.getScreenWidth() >> 1, this.getScreenWidth() - 40, 6, boxY, 17, 0, 0);
  }

  public final void drawBottomPopup()
  {
    // Works like drawTopPopup but is driven by pendingMessage and measured with the game's current
    // font. Coming from screen 14 it restores the saved screen first.
    if (this.pendingMessage == -1)
      return;

    if (this.game.lastScreen == 14)
      this.game.restoreScreen();

    this.drawMenuCursor();
    int boxHeight = 40;
    int textWidth = this.measureString(this.game.getText(this.pendingMessage));
    int boxY = 45;

    // Text wider than twice the screen width gets the taller box at y 33; on a 128-pixel screen
    // that threshold is 256 px.
    if (textWidth > this.getScreenWidth() * 2)
    {
      boxY = 33;
      boxHeight = 65;
    }

    this.game.graphics.setColor(255);
    BaseCanvas.fillRect(this.game.graphics, 13, boxY - 11, 102, boxHeight + 2);
    this.game.graphics.setColor(0);
    BaseCanvas.fillRect(this.game.graphics, 14, boxY - 10, 100, boxHeight);
    this.drawWrappedText(this.game.getText(this.pendingMessage), this.getScreenWidth() >> 1, this.getScreenWidth() - 40, 6, boxY, 17, 0, 0);
  }

  public final void drawHelpScreen()
  {
    this.clearScreen();
    this.drawNameList(7, 9, 17);
    this.drawTitle(63);
  }

  /** Centered screen title; screens 36 and 54 draw it higher up. */
  private void drawTitle(int textId)
  {
    if (this.SCREEN == 4 || this.SCREEN != 36 && this.SCREEN != 54)
      this.drawText(this.game.getText(textId), this.getScreenWidth() >> 1, 30, 65, 0);
    else
      this.drawText(this.game.getText(textId), this.getScreenWidth() >> 1, 10, 65, 0);
  }

  public final void drawInfoScreen()
  {
    this.clearScreen();
    this.drawNameList(54, 55, 17);
    this.drawTitle(61);
  }

  public final void drawConfirmScreen()
  {
    this.clearScreen();
    this.drawTitle(53);
    this.drawNameList(10, 13, 17);
  }

  public final void drawSubtitle()
  {
    this.clearScreen();
    this.drawWrappedText(this.game.getText(60), this.getScreenWidth() >> 1, this.getScreenWidth() - 150, 3, (this.getScreenHeight() >> 1) - 20, 17, 0, 0);
  }

  public final void drawLevelScreen()
  {
    int centerX = this.getScreenWidth() >> 1;
    this.clearScreen();
    // Level intro texts are consecutive ids from 26, so stage 1 shows text 26 and stage 3 shows
    // text 28.
    this.drawWrappedText(this.game.getText(26 + this.game.stage - 1), centerX, this.getScreenWidth() - 40, 7, 35, 17, 0, 0);
  }

  public final void drawHowToPlay()
  {
    this.clearScreen();
    this.drawTitle(7);
    this.drawWrappedText(this.game.getText(69), this.getScreenWidth() >> 1, this.getScreenWidth() - 10, 7, this.getScreenHeight() >> 2, 17, 0, 0);
  }

  public final void drawCreditsScreen()
  {
    this.clearScreen();
    this.drawTitle(9);
    this.drawWrappedText(this.game.getText(67), this.getScreenWidth() >> 1, this.getScreenWidth() - 10, 5, this.getScreenHeight() >> 2, 17, 0, 0);
  }

  public final void drawAboutScreen()
  {
    this.clearScreen();
    this.drawTitle(8);
    this.drawWrappedText(this.game.getText(68), this.getScreenWidth() >> 1, this.getScreenWidth() - 10, 7, this.getScreenHeight() >> 2, 17, 0, 0);
  }

  public final void drawExitPrompt()
  {
    this.clearScreen();
    this.drawTitle(5);
    this.drawWrappedText(this.game.getText(74), this.getScreenWidth() >> 1, this.getScreenWidth() - 10, 4, (this.getScreenHeight() >> 1) - 20, 17, 0, 0);
  }

  public final void drawGameOverText()
  {
    this.clearScreen();
    this.drawWrappedText(this.game.getText(15), this.getScreenWidth() >> 1, this.getScreenWidth() - 10, 4, (this.getScreenHeight() >> 1) - 20, 17, 0, 0);
  }

  /** Draws menu entries first..last, revealing one more entry every few frames. */
  private void drawNameList(int first, int last, int align)
  {
    // Rows start at y 45, or at y 40 on screen 14 and on screen 4 once registered.
    int listY = 45;
    if (SCREEN != 14)
    {
      if (SCREEN == 4)
      {
        if (this.registered)
          listY = 40;
        else
          listY = 45;
      }
    }
    else
    {
      listY = 40;
    }

    // Only these five screens draw the list; on any other screen the call paints nothing.
    if(SCREEN == 4 || SCREEN == 17 || SCREEN == 7 || SCREEN == 14 || SCREEN == 44) {
      {
        // Reveal animation: each call bumps blinkTick, and when it passes 2 it resets and count
        // grows by one, so entries appear about one every three calls until first+count reaches
        // last. With count at -1, set by updateScreenState, the loop below draws nothing.
        this.blinkTick++;

        if (this.blinkTick > 2 && first + this.count < last)
        {
          this.blinkTick = 0;
          this.count++;
        }

        int i = 0;

        for (i = first; i <= first + this.count; i++)
        {
          String label = "";
          if (this.registered)
          {
            // When registered, entry 1 is replaced by string 6.
            if (i == 1)
            {
              label = this.game.getString(6);
            }
            else
            {
              label = this.game.getString(i);
            }
          }
          else
          {
            label = this.game.getString(i);
          }

          // Entries 54 and 11 show the music state, and 55 and 14 the sound state, by appending
          // text 87 when on and 88 when off.
          if (i == 54 || i == 11)
          {
            if (!this.game.musicOn)
              label = (new StringBuffer(String.valueOf(label))).append(" ").append(this.game.getText(88)).toString();
            else
              label = (new StringBuffer(String.valueOf(label))).append(" ").append(this.game.getText(87)).toString();
          }

          if (i == 55 || i == 14)
            label = (new StringBuffer(String.valueOf(label))).append(" ").append(this.game.getText(87 + (!this.soundOn ? 1 : 0))).toString();

          // selectedIndex counts from first. The highlight box and the label share the row y,
          // listY + (row + rowOffset) * (fontHeight + 5), where fontHeight is the static value
          // left by the most recent text draw.
          if (i - first == this.selectedIndex)
          {
            this.game.graphics.setColor(255, 255, 255);
            BaseCanvas.drawRect(this.game.graphics, 20, listY + (i - first + this.rowOffset) * (fontHeight + 5), 78, 15);
          }

          this.drawWrappedText(label, 93, this.getScreenWidth() - 20, 2, listY + (i - first + this.rowOffset) * (fontHeight + 5), 21, 0, 0);
        }
      }
    }
  }

  public final void updateSplash()
  {
    // A 46-step load sequence run one frame at a time: frame 15 creates the random generator and
    // loads the background, frame 20 starts sound and builds the level effect and sine tables, and
    // frame 25 loads the splash image.
    if (this.splashFrame <= 45)
    {
      switch (this.splashFrame)
      {
      case 15:
        this.game.random = new Random();
        this.game.backImage = SpriteLoader.getImage(59392);
        break;

      case 20:
        this.game.sound = new SoundManager(this.game);
        this.game.sound.init();
        this.game.level.initEffects();
        this.game.level.loadSineTable();
        break;
      }

      if (this.splashFrame == 25)
      {
        this.game.graphics.setColor(0);
        this.splashImage = SpriteLoader.getImage(63488);
      }

      // Before frame 25 the image is drawn at the top-left over a solid fill. From frame 25 it is
      // centred with anchor 3 (horizontal and vertical centre) over a fill in the colour last set,
      // which is black from frame 25.
      if (this.splashFrame < 25)
      {
        this.game.graphics.setColor(4196352);
        BaseCanvas.fillRect(this.game.graphics, 0, 0, this.getScreenWidth(), this.getScreenHeight());
        this.game.graphics.drawImage(this.splashImage, 0, 0, 20);
      }
      else
      {
        BaseCanvas.fillRect(this.game.graphics, 0, 0, this.getScreenWidth(), this.getScreenHeight());
        this.game.graphics.drawImage(this.splashImage, this.getScreenWidth() >> 1, this.getScreenHeight() >> 1, 3);
      }

      ++this.splashFrame;
    }
    else
    {
      // After frame 45 the image is dropped, the counter is reset for any later splash, and the
      // game moves to screen 3 and plays sound 0. If showIntro is set, it is cleared and the game
      // goes on to screen 35 with all sounds stopped.
      this.splashImage = null;
      this.splashFrame = 0;
      this.SCREEN = 3;
      this.game.sound.playOnce(0);
      this.updateScreenState();

      if (this.showIntro)
      {
        this.showIntro = false;
        this.SCREEN = 35;
        this.game.sound.stopAll();
        this.updateScreenState();
      }
    }
  }

  public final void shutdownGame()
  {
    this.game.freeMemory();
    this.game.loadMenuImage();
  }

  public final void drawLoadingScreen()
  {
    this.game.graphics.setColor(0);
    BaseCanvas.fillRect(this.game.graphics, 0, 0, this.getScreenWidth(), this.getScreenHeight());
    // The background image is drawn from a quarter of the way down, with text 106 below the
    // middle.
    this.game.graphics.drawImage(this.game.backImage, 0, this.getScreenHeight() >> 2, 20);
    this.drawWrappedText(this.game.getText(106), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 2, (this.getScreenHeight() >> 1) + 30, 17, 0, 0);
  }

  public final void drawStartPrompt()
  {
    this.clearScreen();
    this.drawWrappedText(this.game.getText(16), this.getScreenWidth() >> 1, this.getScreenWidth() - 10, 4, (this.getScreenHeight() >> 1) - 20, 17, 0, 0);
  }

  public final void drawNoticeScreen()
  {
    this.game.graphics.setColor(0);
    BaseCanvas.fillRect(this.game.graphics, 0, 0, this.getScreenWidth(), this.getScreenHeight());
    this.drawWrappedText(this.game.getText(53), this.getScreenWidth() >> 1, this.getScreenWidth() >> 2, 3, (this.getScreenHeight() >> 2) + 25, 17, 0, 2);
  }

  public final void drawRetryScreen()
  {
    this.game.graphics.setColor(0);
    BaseCanvas.fillRect(this.game.graphics, 0, 0, this.getScreenWidth(), this.getScreenHeight());
    this.drawWrappedText(this.game.getText(182), this.getScreenWidth() >> 1, this.getScreenWidth() >> 2, 3, this.getScreenHeight() >> 1, 17, 0, 0);
  }

  public final boolean insertScore()
  {
    // Finds the row, shifts entries down from the bottom so the last row falls off, writes score
    // and enteredName, and saves record 3. E.g. scores 500, 400, 300, 200, 100 with score 350:
    // slot 2, rows 3 and 4 take 300 and 200, the old 100 drops and row 2 becomes 350. Returns
    // false and changes nothing when the score does not qualify.
    byte slot = this.findScoreSlot();

    if (slot != -1)
    {
      // shift lower entries down by one to make room
      for (int i = this.scores.length - 1; i > slot; --i)
      {
        this.scores[i] = this.scores[i - 1];
        this.names[i] = this.names[i - 1];
      }

      this.scores[slot] = this.score;
      this.names[slot] = this.enteredName;
      this.persistHighScores((byte)0, 3);
      return true;
    }
    else
    {
      return false;
    }
  }

  public final byte findScoreSlot()
  {
    // Scores of 100 or less never qualify.
    if (this.score <= 100)
    {
      return -1;
    }
    else
    {
      // Returns the first row whose stored score is less than or equal to the current one, so a
      // tie places the new entry above the old one; the row is also kept in matchIndex. E.g. score
      // 300 against 500, 400, 300 gives row 2.
      for (int i = 0; i < 5; ++i)
      {
        if (this.scores[i] <= this.score && this.score != 0)
        {
          this.matchIndex = (byte)i;
          return this.matchIndex;
        }
      }

      return -1;
    }
  }

  public final void drawScoreboard()
  {
    this.clearScreen();

    // menuMode 1 shows a page of the online leaderboard from game.leaderNames and leaderScores;
    // menuMode 2 shows the local five-row table.
    if (this.menuMode == 1)
      this.drawTitle(180);
    else
      this.drawTitle(4);

    if (this.menuMode == 2 && this.game.isTadkaLive)
      this.drawWrappedText(this.game.getText(167), this.getScreenWidth() >> 1, this.getScreenWidth() - 4, 5, 138, 17, 0, 0);
    else if (this.menuMode == 1)
      this.drawWrappedText(this.game.getText(168), this.getScreenWidth() >> 1, this.getScreenWidth() - 4, 5, 138, 17, 0, 0);

    if (this.menuMode == 1)
    {
      if (this.pageIndex > 0)
        this.arrowSprite.paint(this.game.graphics, 2, 3, 22, 0);

      // The down arrow shows while ranks remain past this page: with 12 entries, pages 0 and 1
      // show it (0 and 5 are below 7) but page 2 does not.
      if (this.pageIndex * 5 < this.game.leaderTotal - 5)
        this.arrowSprite.paint(this.game.graphics, 3, 123, 22, 0);
    }

    if (this.menuMode == 1)
    {
      if (this.game.leaderScroll >= 0)
      {
        this.game.drawText(this.game.graphics, this.game.getString(148), 10, 20, 20);
        this.game.drawText(this.game.graphics, this.game.getString(149), 30, 20, 20);
        this.game.drawText(this.game.graphics, this.game.getString(150), 75, 20, 20);
      }
    }
    else
    {
      this.game.drawText(this.game.graphics, this.game.getString(149), 10, 15, 20);
      this.game.drawText(this.game.graphics, this.game.getString(150), 80, 15, 20);
    }

    // Rows are 15 px apart from y 35, and names are cut to five characters so they fit before the
    // score column.
    for (int i = 0; i < 5; ++i)
      if (this.menuMode == 2)
      {
        if (this.names[i].length() > 5)
          this.game.drawText(this.game.graphics, this.names[i].substring(0, 5), 15, 35 + i * 15 + 20, 20);
        else
          this.game.drawText(this.game.graphics, this.names[i], 15, 35 + i * 15, 20);

        this.game.drawText(this.game.graphics, (new StringBuffer()).append(this.scores[i]).toString(), 90, 35 + i * 15, 20);
      }
      else if (i + this.pageIndex * 5 <= this.game.leaderTotal - 1 && this.game.leaderNames[i] != null && this.game.leaderScroll >= 0)
      {
        // The rank counts across pages: row 0 of page 2 is rank 11.
        this.game.drawText(this.game.graphics, (new StringBuffer()).append(i + 1 + this.pageIndex * 5).toString(), 10, 35 + i * 15, 20);

        if (this.game.leaderNames[i].length() > 5)
          this.game.drawText(this.game.graphics, this.game.leaderNames[i].substring(0, 5), 30, 35 + i * 15, 20);
        else
          this.game.drawText(this.game.graphics, this.game.leaderNames[i], 30, 35 + i * 15, 20);

        this.game.drawText(this.game.graphics, this.game.leaderScores[i], 85, 35 + i * 15, 20);
      }

    // The player's own entry line appears only once no leaderboard request is pending and
    // leaderInput holds something.
    if (this.menuMode == 1 && !this.game.leaderboardPending && !this.game.leaderInput.equals(""))
      this.game.drawText(this.game.graphics, (new StringBuffer(String.valueOf(this.game.getString(151)))).append(" ").append(this.game.leaderInput.trim()).toString(), 64, 365, 17);
  }

  public final void resetInput()
  {
    // Puts both fields back to ten dashes with new buffers and moves every cursor to the start.
    // keyRepeat ends at 21, above the idle limit of 20, so no auto-advance happens before the
    // first keypress, and lastKey -1 makes that press start at its key's first symbol.
    this.activeField = 0;
    this.usernamePos = 0;
    this.usernameInput = "----------";
    this.passwordInput = "----------";
    this.activeInput = "----------";
    this.maskedInput = "----------";
    this.usernameBuf = null;
    this.usernameBuf = new StringBuffer(this.usernameInput);
    this.passwordBuf = null;
    this.passwordBuf = new StringBuffer(this.passwordInput);
    this.maskedBuf = null;
    this.maskedBuf = new StringBuffer(this.maskedInput);
    this.keyRepeat = 20;
    this.lastKey = -1;
    this.charIndex = 0;
    this.usernamePos = 0;
    this.passwordPos = 0;
    this.keyRepeat = 21;
    this.cursorPos = 0;
    this.lastUserPos = 0;
    this.lastPassPos = 0;
    this.inputLength = 0;
    this.keyHeld = false;
    this.maskTimer = 0;
  }

  public final void updateInput()
  {
    int keyCode = this.game.getKeyCode();

    // One frame of keypad entry for the active field: activeField 0 is the username, 1 the
    // password, and higher values are the buttons of the current screen. Only one key branch runs
    // per frame, checked in the order up, down, clear, keypad, idle auto-advance, left, right.
    // After that, the typed length, the password mask and hasInput are recomputed.
    if (this.SCREEN == 54)
      this.maxLength = 4;
    else
      this.maxLength = 7;

    if (this.activeField == 0)
      this.activeInput = this.usernameInput;
    else if (this.activeField == 1)
      this.activeInput = this.passwordInput;

    StringBuffer buffer = new StringBuffer(this.activeInput);
    this.cursorPos = this.usernamePos;

    // For fields 0 and 1, buffer becomes the field's own StringBuffer, so the edits below change
    // usernameBuf or passwordBuf in place. On button fields it stays a throwaway copy of
    // activeInput.
    if (this.activeField == 0)
    {
      buffer = this.usernameBuf;
      this.cursorPos = this.usernamePos;

      // The blink counters run from 0 to 31, and drawInputFields hides the cursor character while
      // bit 2 is set.
      if (this.usernameBlink++ > 30)
        this.usernameBlink = 0;
    }
    else if (this.activeField == 1)
    {
      buffer = this.passwordBuf;
      this.cursorPos = this.passwordPos;

      if (this.passwordBlink++ > 30)
        this.passwordBlink = 0;
    }

    // Up moves the cursor one position back, stopping at 0.
    if (this.isUpPressed())
    {
      if (this.activeField == 0)
      {
        if (this.usernamePos > 0)
          --this.usernamePos;
      }
      else if (this.activeField == 1 && this.passwordPos > 0)
        --this.passwordPos;

      this.repaintGame();
    }
    else if (this.isDownPressed() && buffer.charAt(this.cursorPos) != '-' && this.SCREEN != 54 && this.SCREEN != 46
        || this.isDownPressed() && buffer.charAt(this.cursorPos) != '-' && (this.SCREEN == 54 || this.SCREEN == 46) && this.cursorPos < this.maxLength)
    {
      // Down steps forward only from a filled position, so the cursor never passes the first
      // blank; on screens 54 and 46 it also stops at maxLength. At the end of the buffer it wraps
      // to 0.
      if (this.activeField == 0)
      {
        // Stepping past maxLength appends one more dash, so the field grows while drawInputFields
        // scrolls the view. The lastUserPos check keeps a repeated step at the same position from
        // growing it twice.
        if (this.usernamePos >= this.maxLength && this.lastUserPos != this.usernamePos)
        {
          this.usernameInput = (new StringBuffer(String.valueOf(this.usernameInput))).append("-").toString();
          this.activeInput = this.usernameInput;
          this.usernameBuf = new StringBuffer(this.activeInput);
          (buffer = new StringBuffer(this.activeInput)).append('-');
        }

        this.lastUserPos = this.usernamePos;

        if (this.usernamePos < buffer.length() - 1)
          ++this.usernamePos;
        else
          this.usernamePos = 0;

        this.cursorPos = this.usernamePos;
      }
      else if (this.activeField == 1)
      {
        this.lastPassPos = this.passwordPos;

        if (this.passwordPos < buffer.length() - 1)
          ++this.passwordPos;
        else
          this.passwordPos = 0;

        this.cursorPos = this.passwordPos;

        if (this.passwordPos >= this.maxLength && this.lastPassPos != this.passwordPos)
        {
          this.passwordInput = (new StringBuffer(String.valueOf(this.passwordInput))).append("-").toString();
          this.activeInput = this.passwordInput;
          this.passwordBuf = new StringBuffer(this.activeInput);
          (buffer = new StringBuffer(this.activeInput)).append('-');
        }
      }

      this.repaintGame();
    }
    else if (this.isClearPressed())
    {
      // Clear on a blank steps back first so it removes the last typed character. The deleted
      // character is replaced by a dash at the end, keeping the buffer length fixed, and reaching
      // position 0 on a blank marks the field empty.
      if (buffer.charAt(this.cursorPos) == '-')
      {
        if (this.cursorPos > 0)
        {
          --this.cursorPos;

          if (this.activeField == 0)
            --this.usernamePos;
          else if (this.activeField == 1)
            --this.passwordPos;
        }

        if (this.cursorPos == 0)
          this.hasInput = false;
      }

      (buffer = buffer.deleteCharAt(this.cursorPos)).append("-");
      this.repaintGame();
    }
    else if (keyCode >= 65536 && keyCode <= 33554432 || keyCode == 1024 || keyCode == 1024)
    {
      // a keypad key: repeated presses cycle through its letters
      this.keyHeld = true;
      this.hasInput = true;
      int keyIndex;

      // Code 1024 is index 10; other codes map to the bit position above bit 16, e.g. 65536 gives
      // 0 and 131072 gives 1.
      if (keyCode == 1024)
        keyIndex = 10;
      else
        keyIndex = highestBitIndex(keyCode / 65536);

      int offset = 0;

      // A different key restarts at its first symbol. The same key again, while keyRepeat is at
      // most 20 or the cursor is on the last position, cycles to the next symbol. Keys 7 and 9
      // wrap after five symbols, key 10 after nine and the rest after four.
      if (keyIndex != this.lastKey)
      {
        this.charIndex = 0;
        this.keyRepeat = 0;
      }
      else if (this.keyRepeat <= 20 || this.cursorPos == buffer.length() - 1)
      {
        this.keyRepeat = 0;
        ++this.charIndex;

        if (keyIndex != 7 && keyIndex != 9)
        {
          if (keyIndex == 10)
          {
            if (this.charIndex > 8)
              this.charIndex = 0;
          }
          else if (this.charIndex > 3)
            this.charIndex = 0;
        }
        else if (this.charIndex > 4)
          this.charIndex = 0;
      }

      if (keyIndex > 7)
        offset = 1;

      if (keyIndex == 10)
        offset = 2;

      this.lastKey = (byte)keyIndex;
      // Worked examples: key 2 pressed twice gives 2*4+1+0+1 = 10, 'B'; key 8 on its first press
      // gives 8*4+0+1+1 = 34, 'T'; key 10 starts at 43, '*'. Key 1 is forced to position 5, '1'.
      int charPos = keyIndex * 4 + this.charIndex + offset + 1;

      if (keyIndex == 1)
        charPos = 5;

      // The symbol overwrites the cursor position; the cursor itself stays put until the idle
      // branch below moves it on.
      buffer.setCharAt(this.cursorPos, this.charTable.charAt(charPos));

      if (this.activeField == 0)
        this.usernameInput = buffer.toString();
      else if (this.activeField == 1)
        this.passwordInput = buffer.toString();

      this.repaintGame();
    }
    else if (this.keyRepeat < 20 && this.cursorPos == this.inputLength - 1)
    {
      // after a pause the cursor moves on to the next character
      ++this.keyRepeat;

      if (this.keyRepeat == 20 && buffer.charAt(this.cursorPos) != '-' && this.SCREEN != 54 && this.SCREEN != 46 || this.keyRepeat == 20 && buffer.charAt(this.cursorPos) != '-' && (this.SCREEN == 54 || this.SCREEN == 46) && this.cursorPos < this.maxLength)
      {
        this.keyHeld = false;
        this.keyRepeat = 0;

        if (this.activeField == 0)
        {
          if (this.usernamePos < buffer.length() - 1)
            ++this.usernamePos;

          this.cursorPos = this.usernamePos;

          if (this.usernamePos >= this.maxLength && this.lastUserPos != this.usernamePos)
          {
            this.usernameInput = (new StringBuffer(String.valueOf(this.usernameInput))).append("-").toString();
            this.activeInput = this.usernameInput;
            this.usernameBuf = new StringBuffer(this.activeInput);
            (buffer = new StringBuffer(this.activeInput)).append('-');
          }
        }

        this.lastPassPos = this.passwordPos;

        if (this.activeField == 1)
        {
          if (this.passwordPos < buffer.length() - 1)
            ++this.passwordPos;

          this.cursorPos = this.passwordPos;

          if (this.passwordPos >= this.maxLength && this.lastPassPos != this.passwordPos)
          {
            this.passwordInput = (new StringBuffer(String.valueOf(this.passwordInput))).append("-").toString();
            this.activeInput = this.passwordInput;
            this.passwordBuf = new StringBuffer(this.activeInput);
            (buffer = new StringBuffer(this.activeInput)).append('-');
          }
        }

        this.lastKey = 0;
        this.charIndex = 0;
      }
    }
    else if (this.isLeftPressed())
    {
      // Left and Right move between fields and buttons within 0 to maxField, and every move puts
      // both cursors back at position 0.
      if (this.activeField > 0)
        --this.activeField;
      else
        this.activeField = 0;

      this.cursorPos = 0;
      this.inputLength = 0;
      this.passwordPos = 0;
      this.usernamePos = 0;
      this.repaintGame();
    }
    else if (this.isRightPressed())
    {
      if (this.activeField < this.maxField)
        ++this.activeField;
      else
        this.activeField = this.maxField;

      this.cursorPos = 0;
      this.inputLength = 0;
      this.passwordPos = 0;
      this.usernamePos = 0;
      this.repaintGame();
    }

    // Inactive fields get blink value 11, whose bit 2 is clear, so their cursor character is drawn
    // steadily.
    if (this.activeField > 0)
      this.usernameBlink = 11;

    if (this.activeField > 1)
      this.passwordBlink = 11;

    int i;

    // inputLength becomes the index of the first dash, which is the number of characters typed; a
    // buffer with no dash leaves it unchanged.
    if (this.activeField == 0)
      for (i = 0; i < buffer.length(); ++i)
        if (buffer.charAt(i) == '-')
        {
          this.inputLength = i;
          break;
        }

    if (this.activeField == 1)
    {
      // maskedBuf is rebuilt every frame from the password buffer, so masking never alters the
      // real password.
      this.maskedBuf = null;
      this.maskedBuf = new StringBuffer(buffer.toString());

      for (i = 0; i < buffer.length(); ++i)
        if (buffer.charAt(i) == '-')
        {
          this.inputLength = i;
          break;
        }

      // hide the password, leaving only the character just typed visible for a moment
      for (i = 0; i <= this.inputLength; ++i)
      {
        // Once keyRepeat passes 10, every typed character shows as '*'. Before that, characters
        // left of inputLength are masked except the one under the cursor, which stays readable
        // while keyHeld is set, for at most 20 frames counted by maskTimer.
        if (this.maskedBuf.charAt(i) != '-' && this.keyRepeat > 10)
          this.maskedBuf.setCharAt(i, '*');

        if (i < this.inputLength)
        {
          if (i == this.cursorPos)
          {
            ++this.maskTimer;

            if (this.maskTimer > 20)
            {
              this.keyHeld = false;
              this.maskTimer = 0;
            }

            if (!this.keyHeld)
              this.maskedBuf.setCharAt(i, '*');
          }
          else if (this.maskedBuf.charAt(i) != '-')
            this.maskedBuf.setCharAt(i, '*');
        }
      }
    }

    // hasInput is false only when the buffer is all dashes and a text field or the first button is
    // active.
    if (buffer.toString().equals("----------") && this.activeField <= 2)
      this.hasInput = false;
    else
      this.hasInput = true;
  }

  private void drawCursorHint()
  {
    int hintY = this.getScreenHeight() - 62;

    // The hint appears when submit or next is pressed too early: on screen 46 while usernamePos is
    // below 4, and elsewhere while nothing is typed.
    if (this.SCREEN == 46)
    {
      if ((this.isSubmitPressed() || this.isNextPressed()) && this.usernamePos < 4)
        this.showHint = true;
    }
    else if ((this.isSubmitPressed() || this.isNextPressed()) && !this.hasInput)
      this.showHint = true;

    if (this.showHint)
    {
      // hintTimer counts frames; at hintDuration the hint is hidden and the counter reset. The
      // black box clears the area so the text sits over the form.
      ++this.hintTimer;

      if (this.hintTimer < this.hintDuration)
      {
        this.game.graphics.setColor(0);
        BaseCanvas.fillRect(this.game.graphics, 20, hintY - 10, this.getScreenWidth() - 40, 40);

        if (this.SCREEN == 46)
          this.drawWrappedText(this.game.getText(181), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 5, hintY, 17, 0, 0);
        else
          this.drawWrappedText(this.game.getText(166), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 5, hintY, 17, 0, 0);
      }
      else
      {
        this.hintTimer = 0;
        this.showHint = false;
      }
    }
  }

  public final void trimInputs()
  {
    // Strips trailing dashes from both buffers in place, counting them in usernameDashes and
    // passwordDashes. The results go to username and password, or on screen 54 the name goes to
    // enteredName and the password is left unchanged. E.g. "AB--------" becomes "AB" with 8
    // dashes. Index 0 is never removed, so an all-dash field ends as "-".
    this.usernameDashes = 0;
    this.passwordDashes = 0;

    int i;

    for (i = this.usernameBuf.length() - 1; i > 0; --i)
    {
      if (this.usernameBuf.charAt(i) == '-')
      {
        ++this.usernameDashes;
        this.usernameBuf.deleteCharAt(i);
      }

      if (this.usernameBuf.charAt(i - 1) != '-')
        break;
    }

    if (this.SCREEN != 54)
      this.username = this.usernameBuf.toString();
    else
      this.enteredName = this.usernameBuf.toString();

    for (i = this.passwordBuf.length() - 1; i > 0; --i)
    {
      if (this.passwordBuf.charAt(i) == '-')
      {
        ++this.passwordDashes;
        this.passwordBuf.deleteCharAt(i);
      }

      if (this.passwordBuf.charAt(i - 1) != '-')
        break;
    }

    if (this.SCREEN != 54)
      this.password = this.passwordBuf.toString();
  }

  private static int highestBitIndex(int value)
  {
    // Returns the index of the highest set bit by halving the search range, or -1 for 0. E.g. 12:
    // 12 ≥ 4 shifts to 3 with n = 2, then 3 ≥ 2 adds 1, giving 3. A negative value fails every
    // test and returns 0.
    int n = 0;
    if (value >= 65536)
    {
      value >>= 16;
      n += 16;
    }
    if (value >= 256)
    {
      value >>= 8;
      n += 8;
    }
    if (value >= 16)
    {
      value >>= 4;
      n += 4;
    }
    if (value >= 4)
    {
      value >>= 2;
      n += 2;
    }
    if (value >= 2)
    {
      n += 1;
    }
    return (value == 0) ? -1 : n;
  }

  private void drawInputFields()
  {
    // The active box is green and the others cyan.
    if (this.activeField == 0)
      this.game.graphics.setColor(0, 255, 0);
    else
      this.game.graphics.setColor(0, 255, 255);

    BaseCanvas.drawRect(this.game.graphics, 20, 20, 88, 15);

    // The username label appears on screens 45, 46 and 48; the password box and label only on 45
    // and 48.
    if (this.SCREEN == 45 || this.SCREEN == 46 || this.SCREEN == 48)
      this.drawWrappedText(this.game.getText(157), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, 15, 17, 0, 0);

    if (this.SCREEN == 45 || this.SCREEN == 48)
    {
      if (this.activeField == 1)
        this.game.graphics.setColor(0, 255, 0);
      else
        this.game.graphics.setColor(0, 255, 255);

      BaseCanvas.drawRect(this.game.graphics, 20, 55, 88, 15);
      this.drawWrappedText(this.game.getText(158), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, 45, 17, 0, 0);
    }

    // Only maxLength+1 characters are visible. Once the cursor passes maxLength, scroll goes
    // negative and the window slides: with maxLength 7 and the cursor at 9, scroll is -2 and
    // characters 2 to 9 are drawn at x 32 to 95, 9 px apart.
    int scroll = 0;

    if (this.usernamePos > this.maxLength)
      scroll = this.maxLength - this.usernamePos;

    int i;
    for (i = 0 - scroll; i <= this.maxLength - scroll; ++i)
      if (this.SCREEN == 54)
      {
        if (i != this.usernamePos)
          this.drawText((new StringBuffer()).append(this.usernameBuf.charAt(i)).toString(), 42 + (i + scroll) * 9, 30, 65, 0);

        // The cursor character is redrawn at its own spot, visible while bit 2 of the blink
        // counter is clear, which gives four frames on and four off.
        if ((this.usernameBlink & 4) == 0)
          this.drawText((new StringBuffer()).append(this.usernameBuf.charAt(this.usernamePos)).toString(), 42 + (this.usernamePos + scroll) * 9, 30, 65, 0);
      }
      else
      {
        if (i != this.usernamePos)
          this.drawText((new StringBuffer()).append(this.usernameBuf.charAt(i)).toString(), 32 + (i + scroll) * 9, 30, 65, 0);

        if ((this.usernameBlink & 4) == 0)
          this.drawText((new StringBuffer()).append(this.usernameBuf.charAt(this.usernamePos)).toString(), 32 + (this.usernamePos + scroll) * 9, 30, 65, 0);
      }

    if (this.SCREEN == 45 || this.SCREEN == 48)
    {
      scroll = 0;

      if (this.passwordPos > this.maxLength)
        scroll = this.maxLength - this.passwordPos;

      for (i = 0 - scroll; i <= this.maxLength - scroll; ++i)
      {
        // The password row draws maskedBuf, never the real password buffer.
        if (i != this.passwordPos)
          this.drawText((new StringBuffer()).append(this.maskedBuf.charAt(i)).toString(), 32 + (i + scroll) * 9, 65, 65, 0);

        if ((this.passwordBlink & 4) == 0)
          this.drawText((new StringBuffer()).append(this.maskedBuf.charAt(this.passwordPos)).toString(), 32 + (this.passwordPos + scroll) * 9, 65, 65, 0);
      }
    }

    // Footer text 159 sits lower on screen 54.
    this.drawWrappedText(this.game.getText(159), this.getScreenWidth() >> 1, this.getScreenWidth() - 5, 3, this.SCREEN == 54 ? 130 : 78, 17, 0, 0);
  }

  public final void submitRequest(int type)
  {
    // Type 0 checks a login with username and password, type 1 registers the username, and type 2
    // posts the score; each carries the app id and is opened through game.openUrl. Types 1 and 2
    // pass through urlEncode first, and if it throws an empty string is opened. Any other type
    // only records requestType.
    this.requestType = type;

    switch (type)
    {
    case 0:
      this.game.checkLoginUrl = (new StringBuffer("http://www.score-service.example/app/api2/checklogin.jsp?u=")).append(GameView.encode(this.username)).append("&p=").append(GameView.encode(this.password)).append("&appid=").append(this.game.appId).toString();
      this.game.openUrl(this.game.checkLoginUrl);
      return;

    case 1:
    {
      String encoded = "";
      this.game.registerUrl = (new StringBuffer("http://www.score-service.example/app/api2/register.jsp?u=")).append(GameView.encode(this.username)).append("&appid=").append(this.game.appId).toString();

      try
      {
        encoded = urlEncode(this.game.registerUrl);
      }
      catch (Exception ex)
      {
      }

      this.game.openUrl(encoded);
      return;
    }

    case 2:
    {
      String encoded = "";
      this.game.scoreUrl = (new StringBuffer("http://www.score-service.example/app/api2/hs.jsp?u=")).append(GameView.encode(this.username)).append("&s=").append(this.score).append("&appid=").append(this.game.appId).toString();

      try
      {
        encoded = urlEncode(this.game.scoreUrl);
      }
      catch (Exception ex)
      {
      }

      this.game.openUrl(encoded);
      break;
    }
    }
  }

  public final void handleResponse(int type)
  {
    // A reply counts as success when game.message starts with "OK". A login goes to screen 50 or
    // 47, a registration to 48 or 49, and a score submission to 51 or 52; any other type keeps
    // SCREEN but still runs the common steps below.
    switch (type)
    {
    case 0:
      if (this.game.message.startsWith("OK"))
        this.SCREEN = 50;
      else
        this.SCREEN = 47;

      break;

    case 1:
      if (this.game.message.startsWith("OK"))
      {
        // A successful registration reply carries the new credentials: they are parsed, the form
        // is cleared, and a copy is kept for drawRegisterScreen to show.
        this.parseResponse(1, this.game.message);
        this.SCREEN = 48;
        this.resetInput();
        this.savedUsername = this.username;
        this.savedPassword = this.password;
        this.hasSavedCredentials = true;
      }
      else
      {
        this.SCREEN = 49;
      }

      break;

    case 2:
      if (this.game.message.startsWith("OK"))
        this.SCREEN = 51;
      else
        this.SCREEN = 52;
    }

    // Common exit: the selection returns to 0, sounds stop, soft keys are set for the new screen
    // and the background image is released.
    this.selectedIndex = 0;
    this.game.sound.stopAll();
    this.updateScreenState();
    this.repaintGame();
    this.game.backImage = null;
  }

  /** Reads the '$'-separated fields of a server reply. */
  private void parseResponse(int type, String response)
  {
    // Records the positions of up to five '$' characters. Type 1 reads the username and password
    // between the first three, e.g. "OK$u12$p34$" gives "u12" and "p34"; type 2 takes leaderInput
    // from between the first two.
    int[] separators = new int[5];
    switch (type)
    {
    case 1:
      int separatorCount = 0;
      for (int i = 0; i < response.length(); i++)
      {
        if (response.charAt(i) == '$')
        {
          separators[separatorCount] = i;
          separatorCount++;
        }
      }

      this.username = response.substring(separators[0] + 1, separators[1]);
      this.password = response.substring(separators[1] + 1, separators[2]);

      break;

    case 2:
      int j = 0;
      for (int i = 0; i < response.length(); i++)
      {
        if (response.charAt(i) == '$')
        {
          separators[j] = i;
          j++;
        }
      }

      this.game.leaderInput = response.substring(separators[0] + 1, separators[1]);
    }
  }

  /** Encodes a URL whose query values GameView.encode has encoded: their '%' escapes and '-' pass as they are. */
  private static String urlEncode(String text) throws IOException
  {
    // writeUTF produces modified UTF-8, so each character becomes one to three bytes that are
    // escaped one at a time.
    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(bytesOut);
    StringBuffer result = new StringBuffer();
    dataOut.writeUTF(text);
    ByteArrayInputStream input;
    // skip the two-byte length written by writeUTF
    (input = new ByteArrayInputStream(bytesOut.toByteArray())).read();
    input.read();

    int value;

    // Letters, digits and . * / : ? & = % - pass unchanged, so the URL structure and existing
    // escapes survive; a space becomes %20 and any other ASCII byte is escaped. A lead byte below
    // 224 is escaped along with one following byte, and below 240 with two, e.g. 'é', bytes C3 A9,
    // becomes %c3%a9.
    while ((value = input.read()) >= 0)
      if ((value < 97 || value > 122) && (value < 65 || value > 90) && (value < 48 || value > 57) && value != 46 && value != 42 && value != 47 && value != 58 && value != 63 && value != 38 && value != 61 && value != 37 && value != 45)
      {
        if (value != 32)
        {
          if (value < 128)
            appendHexEscape(value, result);
          else if (value < 224)
          {
            appendHexEscape(value, result);
            appendHexEscape(input.read(), result);
          }
          else if (value < 240)
          {
            appendHexEscape(value, result);
            appendHexEscape(input.read(), result);
            appendHexEscape(input.read(), result);
          }

        }
        else
          result.append("%20");
      }
      else
        result.append((char)value);

    return result.toString();
  }

  private static void appendHexEscape(int value, StringBuffer buffer)
  {
    // Writes '%' and the value in lowercase hex, padded to two digits: 10 gives %0a and 200 gives
    // %c8.
    buffer.append('%');

    if (value < 16)
      buffer.append('0');

    buffer.append(Integer.toHexString(value));
  }

  public final void drawServerError()
  {
    this.clearScreen();
    this.drawWrappedText(this.game.getText(179), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, (this.getScreenHeight() >> 1) - 10, 17, 0, 0);
  }

  public final void drawOptionChoice()
  {
    this.clearScreen();
    this.drawWrappedText(this.game.getText(139), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 5, 10, 17, 0, 0);

    // When only one online option is available, the selection is forced onto it, 0 for the first
    // and 1 for the second; the selected box is drawn green.
    if (this.game.isFbLogin && !this.game.isTadkaLive)
      this.selectedIndex = 1;

    if (this.game.isTadkaLive && !this.game.isFbLogin)
      this.selectedIndex = 0;

    if (this.game.isTadkaLive)
    {
      if (this.selectedIndex == 0)
        this.game.graphics.setColor(0, 255, 0);
      else
        this.game.graphics.setColor(0, 255, 255);

      BaseCanvas.drawRect(this.game.graphics, 20, 52, 84, 26);
      this.drawWrappedText(this.game.getText(185), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, 65, 17, 0, 0);
    }

    if (this.game.isFbLogin)
    {
      if (this.selectedIndex == 1)
        this.game.graphics.setColor(0, 255, 0);
      else
        this.game.graphics.setColor(0, 255, 255);

      BaseCanvas.drawRect(this.game.graphics, 20, 85, 84, 26);
      this.drawWrappedText(this.game.getText(186), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, 97, 17, 0, 0);
    }
  }

  public final void drawLoginScreen()
  {
    this.clearScreen();
    this.drawWrappedText(this.game.getText(143), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, 115, 17, 0, 0);
    // Shows the current username and password under text 143, then the fields, a button
    // highlighted when activeField is 2, and the hint while a field or that button is active.
    this.drawWrappedText((new StringBuffer("username: ")).append(this.username).toString(), 20, this.getScreenWidth() - 20, 3, 125, 20, 0, 0);
    this.drawWrappedText((new StringBuffer("password: ")).append(this.password).toString(), 20, this.getScreenWidth() - 20, 3, 135, 20, 0, 0);
    this.drawInputFields();

    if (this.activeField == 2)
      this.game.graphics.setColor(0, 255, 0);
    else
      this.game.graphics.setColor(0, 255, 255);

    this.game.graphics.drawRoundRect(44, 85, 40, 20, 10, 10);
    this.drawWrappedText(this.game.getText(140), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, 95, 17, 0, 0);

    if (this.activeField <= 2)
      this.drawCursorHint();
  }

  public final void drawLoginError()
  {
    this.clearScreen();
    this.drawWrappedText(this.game.getText(144), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, (this.getScreenHeight() >> 1) + 10, 17, 0, 0);
  }

  public final void drawNetworkError()
  {
    this.clearScreen();
    this.drawWrappedText(this.game.getText(145), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, (this.getScreenHeight() >> 1) + 10, 17, 0, 0);
  }

  public final void drawTimeoutScreen()
  {
    this.clearScreen();
    this.drawWrappedText(this.game.getText(146), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, (this.getScreenHeight() >> 1) + 10, 17, 0, 0);
  }

  public final void drawSaveResult()
  {
    this.clearScreen();
    this.drawWrappedText(this.game.getText(147), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 10, (this.getScreenHeight() >> 1) - 40, 17, 0, 0);
  }

  public final void drawConnectError()
  {
    this.clearScreen();
    this.drawWrappedText(this.game.getText(152), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, (this.getScreenHeight() >> 1) + 10, 17, 0, 0);
  }

  public final void drawRegisterScreen()
  {
    this.clearScreen();
    this.drawWrappedText(this.game.getText(153), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, 5, 17, 0, 0);
    this.drawInputFields();

    // Two buttons follow the fields, at activeField 2 and 3.
    if (this.activeField == 2)
      this.game.graphics.setColor(0, 255, 0);
    else
      this.game.graphics.setColor(0, 255, 255);

    this.game.graphics.drawRoundRect(44, 95, 40, 20, 10, 10);
    this.drawWrappedText(this.game.getText(140), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, 105, 17, 0, 0);

    if (this.activeField == 3)
      this.game.graphics.setColor(0, 255, 0);
    else
      this.game.graphics.setColor(0, 255, 255);

    this.game.graphics.drawRoundRect(9, 120, 110, 20, 10, 10);
    this.drawWrappedText(this.game.getText(141), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, 130, 17, 0, 0);

    // After a successful registration, while a text field is active, the saved credentials are
    // shown over a black band near the bottom.
    if (this.hasSavedCredentials && this.activeField < 2)
    {
      this.game.graphics.setColor(0);
      BaseCanvas.fillRect(this.game.graphics, 0, this.getScreenHeight() - 80, this.getScreenWidth(), 45);
      this.drawWrappedText((new StringBuffer("username: ")).append(this.savedUsername).toString(), 20, this.getScreenWidth() - 20, 3, this.getScreenHeight() - 80, 20, 0, 0);
      this.drawWrappedText((new StringBuffer("password: ")).append(this.savedPassword).toString(), 20, this.getScreenWidth() - 20, 3, this.getScreenHeight() - 70, 20, 0, 0);
    }

    if (this.activeField <= 2)
      this.drawCursorHint();
  }

  public final void drawConfirmNameScreen()
  {
    this.clearScreen();
    this.drawWrappedText(this.game.getText(154), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, 60, 17, 0, 0);
    this.drawInputFields();

    if (this.activeField <= 2)
      this.drawCursorHint();
  }

  public final void drawWelcome()
  {
    this.clearScreen();
    this.drawWrappedText(this.game.getText(183), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 6, (this.getScreenHeight() >> 1) - 50, 17, 0, 0);
  }

  public final void drawGoodbye()
  {
    this.clearScreen();
    this.drawWrappedText(this.game.getText(184), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 6, (this.getScreenHeight() >> 1) - 20, 17, 0, 0);
  }

  public final void drawScoreBreakdown()
  {
    this.clearScreen();
    this.drawWrappedText(this.game.getText(156), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 3, 15, 17, 0, 0);
    this.drawTitle(178);
    this.drawInputFields();
    this.drawWrappedText(this.game.getText(169), (this.getScreenWidth() >> 4) - 5, this.getScreenWidth() - 20, 20, 36, 20, 0, 0);
    // Each scoring term is drawn right-aligned next to its label.
    this.drawWrappedText((new StringBuffer()).append(this.game.totalTime * this.game.timeBonus).toString(), (this.getScreenWidth() >> 1) + 36, this.getScreenWidth() + 10, 3, 36, 20, 0, 2);
    this.drawWrappedText(this.game.getText(170), (this.getScreenWidth() >> 4) - 5, this.getScreenWidth() - 20, 20, 48, 20, 0, 0);
    this.drawWrappedText((new StringBuffer()).append(this.game.totalKills * this.game.killBonus).toString(), (this.getScreenWidth() >> 1) + 36, this.getScreenWidth() + 10, 3, 48, 20, 0, 2);
    this.drawWrappedText(this.game.getText(171), (this.getScreenWidth() >> 4) - 5, this.getScreenWidth() - 20, 20, 60, 20, 0, 0);

    // With no hits, the row shows the penalty value as a gain instead of a deduction.
    if (this.game.totalHits == 0)
      this.drawWrappedText((new StringBuffer()).append(this.game.hitPenalty).toString(), (this.getScreenWidth() >> 1) + 36, this.getScreenWidth() + 10, 3, 60, 20, 0, 2);
    else
      this.drawWrappedText((new StringBuffer()).append(this.game.totalHits * -this.game.hitPenalty).toString(), (this.getScreenWidth() >> 1) + 36, this.getScreenWidth() + 10, 3, 60, 20, 0, 2);

    this.drawWrappedText(this.game.getText(172), (this.getScreenWidth() >> 4) - 5, this.getScreenWidth() - 20, 20, 72, 20, 0, 0);
    this.drawWrappedText((new StringBuffer()).append(this.game.totalBonus * this.game.hitPenalty).toString(), (this.getScreenWidth() >> 1) + 36, this.getScreenWidth() + 10, 3, 72, 20, 0, 2);
    // score is recomputed on every draw: time × timeBonus + kills × killBonus − hits × hitPenalty
    // + bonus × hitPenalty, plus hitPenalty again when no hits were taken. E.g. time 10 × 5, kills
    // 4 × 10, 2 hits and bonus 1 with penalty 20: 50 + 40 − 40 + 20 = 70.
    this.score = this.game.totalTime * this.game.timeBonus + this.game.totalKills * this.game.killBonus - this.game.totalHits * this.game.hitPenalty + this.game.totalBonus * this.game.hitPenalty;

    if (this.game.totalHits == 0)
      this.score += this.game.hitPenalty;

    this.drawWrappedText(this.game.getText(89), this.getScreenWidth() >> 4, this.getScreenWidth() - 20, 3, 84, 20, 0, 0);
    this.drawWrappedText((new StringBuffer()).append(this.score).toString(), (this.getScreenWidth() >> 1) + 30, this.getScreenWidth() + 10, 3, 84, 20, 0, 2);

    if (this.activeField <= 2)
      this.drawCursorHint();
  }

  public final void drawHelpPage()
  {
    this.clearScreen();
    this.drawWrappedText(this.game.getText(95), this.getScreenWidth() >> 1, this.getScreenWidth() - 20, 12, 30, 17, 0, 0);
  }

  public final void updateScreenState()
  {
    // Resetting count to -1 restarts drawNameList's reveal. Soft keys are then chosen per screen,
    // and some screens also prepare entry state: 45 allows fields 0 to 3 with request 0, 46 only
    // the name field with request 1, 48 fields 0 to 2, and 54 only the name field. Screens not
    // listed get only the resets.
    this.count = -1;

    switch (this.SCREEN)
    {
    case 1:
      this.sendCommand(3);
      break;

    case 2:
    case 3:
      this.clearSoftKeys();
      break;

    case 4:
      this.sendCommand(1);
      break;

    case 6:
    case 8:
    case 9:
      this.sendCommand(6);
      break;

    case 7:
      this.sendCommand(2);
      break;

    case 11:
      this.clearSoftKeys();
      break;

    case 12:
      this.game.lastScreen = this.SCREEN;
      this.sendCommand(0);
      break;

    case 13:
      this.sendCommand(4);
      break;

    case 14:
      this.subMode = 3;
      this.sendCommand(1);
      break;

    case 17:
      this.sendCommand(2);
      break;

    case 18:
    case 19:
    case 25:
      this.sendCommand(3);
      break;

    case 26:
      this.game.resetTutorial();
      this.sendCommand(3);
      break;

    case 28:
      this.scrollIndex = 0;
      this.sendCommand(4);
      break;

    case 29:
      this.game.lastScreen = this.SCREEN;
      this.sendCommand(0);
      break;

    case 35:
      this.sendCommand(16);
      break;

    case 36:
      this.requestType = 100;

      // Screen 36 uses layout 1 when the leaderboard is open and 16 otherwise.
      if (this.game.leaderboardOpen)
        this.sendCommand(1);
      else
        this.sendCommand(16);

      break;

    case 37:
      this.sendCommand(0);
      break;

    case 38:
      this.sendCommand(3);
      break;

    case 39:
      this.clearSoftKeys();
      break;

    case 41:
      this.sendCommand(4);
      // Screens 41 to 43 also set game.selectedItem to 160, 161 or 162.
      this.game.selectedItem = 160;
      break;

    case 42:
      this.sendCommand(9);
      this.game.selectedItem = 161;
      break;

    case 43:
      this.sendCommand(9);
      this.game.selectedItem = 162;
      break;

    case 44:
      if (this.game.isFbLogin)
        this.subMode = 1;
      else
        this.subMode = 0;

      this.sendCommand(3);
      break;

    case 45:
      this.maxField = 3;
      this.requestType = 0;
      this.sendCommand(3);
      break;

    case 46:
      this.maxField = 0;
      this.requestType = 1;
      this.sendCommand(9);
      break;

    case 47:
      this.sendCommand(3);
      break;

    case 48:
      this.maxField = 2;
      this.sendCommand(4);
      break;

    case 49:
      this.sendCommand(3);
      break;

    case 50:
      this.sendCommand(4);
      break;

    case 51:
      this.sendCommand(4);
      break;

    case 52:
      this.sendCommand(4);
      break;

    case 53:
      this.clearSoftKeys();
      break;

    case 54:
      this.maxField = 0;
      this.activeField = 0;
      this.sendCommand(4);
      break;

    case 55:
      this.sendCommand(4);
      break;

    case 57:
      this.sendCommand(3);
    }

    // The selection resets on every screen except 4.
    if (this.SCREEN != 4)
      this.selectedIndex = 0;
  }

  private void drawScrollArrow(int kind, int arrowX, int arrowY)
  {
    // Kind 2 paints frame 0 and kind 3 paints frame 1; any other kind paints nothing.
    if (kind == 2)
      this.arrowSprite.paint(this.game.graphics, 0, arrowX, arrowY, 0);
    else if (kind == 3)
      this.arrowSprite.paint(this.game.graphics, 1, arrowX, arrowY, 0);
  }

  /** Draws text wrapped to maxWidth, showing up to maxLines lines from scrollIndex. */
  public final void drawWrappedText(String text, int x, int maxWidth, int maxLines, int startY, int anchor, int spare, int fontStyle)
  {
    charWidth = 0;

    switch (fontStyle)
    {
    case 0:
      this.game.setFont(this.fontSheets[0]);
      break;

    case 2:
      this.game.setFont(this.fontSheets[2]);
      break;
    }

    // lineHeight and fontHeight are static and shared; drawNameList spaces its rows with the
    // fontHeight set here.
    lineHeight = this.game.getLineHeight();

    // Line spacing ends at 12 for style 2, and for style 0 at 8, or 12 on screens 28, 8, 9 and 6;
    // any other style keeps the spacing left by the previous call.
    if (fontStyle == 2)
      this.lineSpacing = 12;

    if (fontStyle == 0)
      this.lineSpacing = 12;

    if (fontStyle == 0)
      this.lineSpacing = 8;

    if ((this.SCREEN == 28 || this.SCREEN == 8 || this.SCREEN == 9 || this.SCREEN == 6) && fontStyle == 0)
      this.lineSpacing = 12;

    fontHeight = lineHeight;

    int lastLine = -1;
    int index = 0;
    char[] chars = text.toCharArray();
    int textLen = text.length();
    // lineBreaks[k] holds the index of the character that ends line k-1, starting at -1, so line k
    // is the text between lineBreaks[k]+1 and lineBreaks[k+1]. The array gets 150 spare slots
    // beyond an estimate of about seven pixels per character.
    int[] lineBreaks = new int[textLen * 7 / maxWidth + 150];
    int[] lineWidths = new int[lineBreaks.length - 1];
    lineBreaks[0] = -1;
    int wordWidth = 0;

    // split into lines no wider than maxWidth; '^' forces a line break
    for(index = 0; index < textLen; index++) {
      charWidth = this.game.charWidth(chars[index]);
      // A word's width excludes its separator; the separator's width is added only when the word
      // joins an existing line.
      if(chars[index] != ' ' && chars[index] != '^')
        wordWidth += charWidth;

      if(index == textLen - 1 || chars[index] == ' ' || chars[index] == '^') {
        if(lastLine == -1 || lineWidths[lastLine] + wordWidth + charWidth > maxWidth)
          lastLine++;
        else
          lineWidths[lastLine] += charWidth;

        lineWidths[lastLine] += wordWidth;
        lineBreaks[lastLine + 1] = index == textLen - 1?index + 1:index;
        wordWidth = 0;
        // '^' forces the next word onto a new line; as the break character it appears in neither
        // line.
        if(chars[index] == '^') {
          chars[index] = ' ';
          lastLine++;
        }
      }
    }

    this.lastLineIndex = lastLine;
    StringBuffer line = new StringBuffer(0);
    if(this.scrollIndex < 0)
      this.scrollIndex = 0;

    // With more lines than maxLines, scrollIndex is capped at lastLine - maxLines; otherwise it
    // resets to 0.
    if(lastLine >= maxLines) {
      if(this.scrollIndex >= lastLine - maxLines)
        this.scrollIndex = lastLine - maxLines;
    } else {
      this.scrollIndex = 0;
    }

    this.textAlign = 20;
    this.textX = x;

    // Rows from scrollIndex to scrollIndex + maxLines are considered, skipping indices past the
    // last line; each row sits at startY + (row - scrollIndex) × lineSpacing + 3.
    for(int idx = this.scrollIndex; idx <= this.scrollIndex + maxLines; idx++) {
      if(anchor == -1)
        this.textAlign = 20;

      // Anchor 17 becomes 65, 20 stays 20, 21 becomes 24 and -1 becomes 20.
      if(anchor == 17) {
        this.textAlign = 17;
        this.textAlign = 65;
      }

      if(anchor == 20)
        this.textAlign = 20;
      if(idx >= lastLine + 1 || idx <= -1)
        continue;

      line.setLength(0);
      line.insert(0, text.substring(lineBreaks[idx] + 1, lineBreaks[idx + 1]));

      if(line.length() > 0) {
        // A leading '~' is dropped and the row switches to font style 2, which stays in force for
        // later rows of this call. Its alignment of 17 is overridden below when the anchor is 17,
        // 20 or 21.
        if(line.charAt(0) == '~') {
          line = line.deleteCharAt(0);
          this.textAlign = 17;
          fontStyle = 2;
          this.game.setFont(this.fontSheets[2]);
        } else if(this.SCREEN == 9) {
          fontStyle = 0;
          this.game.setFont(this.fontSheets[0]);
          this.lineSpacing = 18;
        }

        if(anchor == 17) {
          this.textAlign = 17;
          this.textAlign = 65;
        }
        if(anchor == 20)
          this.textAlign = 20;

        if(anchor == 21)
          this.textAlign = 24;

        int pos;

        // On screen 8 a '#' is removed and the game version appended to the line.
        if(this.SCREEN == 8 && (pos = line.toString().indexOf(35)) > -1) {
          line = line.deleteCharAt(pos);
          line.append(this.game.version);
        }

        // On screen 6, '#' and '&' mark icons: each is removed and an icon painted beside the row,
        // at x 79 and x 72.
        if(this.SCREEN == 6) {
          if((pos = line.toString().indexOf(35)) > -1) {
            line = line.deleteCharAt(pos);
            this.game.iconSheet.paint(this.game.graphics, 5, 79, startY + (idx - this.scrollIndex) * this.lineSpacing + 3 - 5, 0);
          }

          if((pos = line.toString().indexOf(38)) > -1) {
            line = line.deleteCharAt(pos);
            this.game.iconSheet.paint(this.game.graphics, 1, 72, startY + (idx - this.scrollIndex) * this.lineSpacing + 3 - 5, 0);
          }
        }
      }

      // Style -1 bypasses the bitmap font and draws with the platform font in green.
      if(fontStyle != -1) {
          this.game.drawText(this.game.graphics, line.toString(), this.textX, startY + (idx - this.scrollIndex) * this.lineSpacing + 3, this.textAlign);
      } else {
          this.game.graphics.setColor(0x00FF00);
          this.game.graphics.drawString(line.toString(), this.textX, startY + (idx - this.scrollIndex) * this.lineSpacing + 3, this.textAlign);
      }
    }

    // Scroll arrows appear when the lines exceed maxLines: down while more text lies below and up
    // while scrolled. The clip is reset to 128 × 160 first.
    if(lastLine > maxLines) {
      this.game.graphics.setClip(0, 0, 128, 160);
      this.game.graphics.setColor(0xFFFFFF);

      if(this.scrollIndex < lastLine - maxLines)
        drawScrollArrow(3, 51, 140);

      if(this.scrollIndex > 0)
        drawScrollArrow(2, 64, 140);
    }
  }

  /** Maps an accented character to the glyph code used by the bitmap fonts. */
  private static int mapAccentedChar(char c)
  {
    // Characters without an entry return 0.
    int code = 0;

    switch (c)
    {
    case '\u00a1':
      code = 111;
      break;

    case '\u00bf':
      code = 112;
      break;

    case '\u00c0':
      code = 97;
      break;

    case '\u00c1':
      code = 99;
      break;

    case '\u00c2':
      code = 98;
      break;

    case '\u00c3':
      code = 119;
      break;

    case '\u00c4':
      code = 100;
      break;

    case '\u00c7':
      code = 117;
      break;

    case '\u00c8':
      code = 101;
      break;

    case '\u00c9':
      code = 102;
      break;

    case '\u00ca':
      code = 103;
      break;

    case '\u00cc':
      code = 107;
      break;

    case '\u00cd':
      code = 106;
      break;

    case '\u00cf':
      code = 121;
      break;

    case '\u00d1':
      code = 116;
      break;

    case '\u00d3':
      code = 104;
      break;

    case '\u00d4':
      code = 115;
      break;

    case '\u00d5':
      code = 120;
      break;

    case '\u00d6':
      code = 105;
      break;

    case '\u00d9':
      code = 110;
      break;

    case '\u00da':
      code = 108;
      break;

    case '\u00db':
      code = 114;
      break;

    case '\u00dc':
      code = 109;
      break;

    case '\u00df':
      code = 113;
      break;

    case '\u00e6':
      code = 118;
      break;

    default:
      break;
    }

    return code;
  }

  private int measureChar(char c, int fontMode)
  {
    int glyph = 0;

    // The width is the glyph table entry plus one. Space, '!' and '"' are glyphs 0 to 2, '#' to
    // '`' and '{' to '~' sit at c - 32, and accented characters at their mapped code minus 32; any
    // other character, lowercase letters included, measures as glyph 0. An unmapped character
    // above '~' gives index -32, which throws and is measured as 5.
    if (fontMode == 0 || fontMode == 1 || fontMode == 2)
    {
      if (c == ' ')
        glyph = 0;
      else if (c == '!')
        glyph = 1;
      else if (c == '"')
        glyph = 2;
      else if (c >= '#' && c < 97 || c >= '{' && c <= '~')
        glyph = c - 32;

      if (c > '~')
        glyph = mapAccentedChar(c) - 32;
    }

    // For language "pl", '&' is 5 px and '#' or '"' 6 px; for "cz", '$' is 7 px. These apply only
    // in modes 0 and 2.
    if ((fontMode == 0 || fontMode == 2) && this.game.language.equals("pl") && c == '&')
      return 5;
    else if ((fontMode == 0 || fontMode == 2) && this.game.language.equals("pl") && (c == '#' || c == '"'))
      return 6;
    else if ((fontMode == 0 || fontMode == 2) && this.game.language.equals("cz") && c == '$')
      return 7;
    else
      try
      {
        if (fontMode == 0)
          return Tables.tables[fontMode][glyph] + 1;
        else if (fontMode == 1)
          return Tables.tables[fontMode][glyph] + 1;
        else
          return Tables.tables[fontMode][glyph] + 1;
      }
      catch (Exception ex)
      {
        return 5;
      }
  }

  private int measureText(String text, int fontMode)
  {
    // Sums measureChar widths; drawTopPopup uses it with mode 0.
    int totalWidth = 0;
    char[] chars = text.toCharArray();

    for (int i = 0; i < chars.length; ++i)
      totalWidth += this.measureChar(chars[i], fontMode);

    return totalWidth;
  }

  private int measureString(String text)
  {
    // Measures with the game's currently set font, so the result depends on which font the last
    // draw selected.
    int totalWidth = 0;
    char[] chars = text.toCharArray();

    for (int i = 0; i < chars.length; ++i)
    {
      char c = chars[i];
      totalWidth += this.game.charWidth(c);
    }

    return totalWidth;
  }

  public final boolean isKey10Pressed()
  {
    // Each key predicate asks game.isKeyHeld about one key code. isEnterPressed accepts 13 or 14,
    // and isNextPressed accepts 8 or 21, the latter shared with isOkPressed.
    return this.game.isKeyHeld((byte)10);
  }

  public final boolean isClearPressed()
  {
    return this.game.isKeyHeld((byte)3);
  }

  public final boolean isSelectPressed()
  {
    return this.game.isKeyHeld((byte)18);
  }

  public final boolean isMenuPressed()
  {
    return this.game.isKeyHeld((byte)20);
  }

  public final boolean isOkPressed()
  {
    return this.game.isKeyHeld((byte)21);
  }

  public final boolean isBackPressed()
  {
    return this.game.isKeyHeld((byte)22);
  }

  public final boolean isStartPressed()
  {
    return this.game.isKeyHeld((byte)24);
  }

  public final boolean isConfirmPressed()
  {
    return this.game.isKeyHeld((byte)16);
  }

  public final boolean isLeftPressed()
  {
    return this.game.isKeyHeld((byte)1);
  }

  public final boolean isRightPressed()
  {
    return this.game.isKeyHeld((byte)6);
  }

  public final boolean isUpPressed()
  {
    return this.game.isKeyHeld((byte)2);
  }

  public final boolean isDownPressed()
  {
    return this.game.isKeyHeld((byte)5);
  }

  public final boolean isSubmitPressed()
  {
    return this.game.isKeyHeld((byte)27);
  }

  public final boolean isEnterPressed()
  {
    return this.game.isKeyHeld((byte)14) || this.game.isKeyHeld((byte)13);
  }

  public final boolean isHelpPressed()
  {
    return this.game.isKeyHeld((byte)29);
  }

  public final boolean isNextPressed()
  {
    return this.game.isKeyHeld((byte)8) || this.game.isKeyHeld((byte)21);
  }

  private void drawText(String text, int posX, int posY, int anchor, int fontMode)
  {
    // Sets the font for modes 0 and 2, with other modes keeping the current one, records its line
    // height in the static fontHeight, then draws through the game.
    switch (fontMode)
    {
    case 0:
      this.game.setFont(this.fontSheets[0]);
      break;

    case 2:
      this.game.setFont(this.fontSheets[2]);
      break;
    }

    fontHeight = this.game.getLineHeight();
    this.game.drawText(this.game.graphics, text, posX, posY, anchor);
  }

  public GameView game;
  /**
   * Current screen id; drawing, layout and input code all branch on it.
   */
  public int SCREEN;
  public Image splashImage;
  public boolean soundOn;
  public Glyph[][] fontSheets;
  public Glyph[] activeFont;
  public SpriteSet arrowSprite;
  public int score;
  public String[] names;
  public int[] scores;
  /**
   * -1 means no soft-key label.
   */
  public int pendingAction, softKeyFlag, softKeyType;
  public boolean registered;
  public int pendingMessage, popupMessage;
  public int popupTimer;
  public boolean popupShown;
  /**
   * rowOffset shifts list rows; blinkTick and count drive the reveal animation in drawNameList.
   */
  public int rowOffset, blinkTick, count;
  public byte selectedIndex;
  public int splashFrame;
  public byte savedIndex;
  public boolean showIntro;
  public byte menuMode;
  public int pageIndex;
  public String enteredName, usernameInput, passwordInput, activeInput, maskedInput;
  public int lastUserPos, lastPassPos;
  public boolean hasInput, keyHeld;
  public int cursorPos, maxLength, inputLength, maskTimer;
  public boolean showHint;
  /**
   * activeField runs from 0 to maxField: 0 is the username, 1 the password, and higher values are
   * buttons.
   */
  public int hintTimer, hintDuration, activeField, maxField, usernameDashes, passwordDashes;
  public String emptyLabel;
  public int usernameBlink, passwordBlink, usernamePos, passwordPos;
  public String charTable;
  public StringBuffer usernameBuf, passwordBuf, maskedBuf;
  /**
   * keyRepeat counts idle frames for auto-advance, lastKey is the keypad index last pressed, and
   * charIndex is the symbol within that key.
   */
  public byte keyRepeat, lastKey, charIndex;
  public String username, password, savedUsername, savedPassword;
  public boolean hasSavedCredentials;
  public byte matchIndex;
  public int requestType, subMode;
  /**
   * Static font metrics shared by every instance, written by drawWrappedText and drawText.
   */
  public static int charWidth;
  public static int lineHeight;
  public static int fontHeight;
  public int scrollIndex, textAlign, textX, lineSpacing, lastLineIndex;
}
