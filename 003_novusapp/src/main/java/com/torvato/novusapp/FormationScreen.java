/*
 * Runs a fixed-grid shooter. A 6 by 5 formation of cells is switched on one cell per tick, then
 * marches sideways one cell per tick, stepping down and reversing at each edge. Meanwhile the
 * player's saucer moves along the bottom and fires upward, and the lowest cell of a random column
 * fires down. start resets the run and calls resetWave to lay out each wave; update advances
 * motion, collisions and timers; render draws the frame and also counts down the banner, effect
 * and ready timers. The loop counters row, column, shotIndex and effectIndex are fields shared by
 * all methods, so a helper using one must not be called inside a loop over the same counter.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

public final class FormationScreen
  extends BaseScreen
{

  // Per cell: [0] x, [1] y, [2] animation frame, [3] state, [4] x drift, [5] y velocity.
  // States: 0 empty, 1 moving left, 2 moving right, 5 falling after a hit.
  int[][][] cells = new int[6][5][8];
  /**
   * Added to a falling cell's or the dying saucer's velocity every tick; a cell launched at 20
   * rises 16, 12, 8 and 4 pixels, then falls.
   */
  static int gravity = 4;
  // Per shot: [0] y velocity (0 = free slot), [1] x, [2] y.
  int[][] enemyShots = new int[10][4];
  /**
   * Same layout as enemyShots; player shots use velocity -8, so they travel up.
   */
  int[][] playerShots = new int[10][4];
  int playerX;
  int playerY;
  int frame;
  /**
   * Grid origin; with colSpacing and rowSpacing, cells start at x 32, 54 ... 142 and y 24, 54 ...
   * 144.
   */
  static int baseX = 32;
  static int baseY = 24;
  /**
   * Scratch values written only while resetWave lays out cells.
   */
  static int cellX;
  static int cellY;
  static int rowSpacing = 30;
  static int colSpacing = 22;
  int level = 0;
  /**
   * Reload for fireTimer; resetWave lowers it by 2 while above 2, so wave 1 uses 28 and its
   * volleys come at least 30 ticks apart.
   */
  int fireInterval = 34;
  int score = 0;
  /**
   * Loop counters shared by every method; they carry no state between calls.
   */
  int column;
  int row;
  int shotIndex;
  boolean limitedRounds;
  boolean gameOver = false;
  /**
   * Update ticks since gameOver; render drops a black curtain 5 pixels per tick from it.
   */
  int gameOverTimer;
  /**
   * Render calls left for the blinking level banner.
   */
  int levelFlashTimer = 0;
  /**
   * Next cell that revealNextCell switches on.
   */
  int revealColumn = 0;
  int revealRow = 0;
  /**
   * The single cell the formation step moves this tick.
   */
  int moveColumn = 0;
  int moveRow = 0;
  int shift = 0;
  /**
   * Set by the scan in update; false means the wave is cleared.
   */
  boolean anyActive = false;
  int activeCount;
  int palette = 3;
  int playerPalette = 0;
  /**
   * Firing is allowed only while this is below zero.
   */
  int playerFireCooldown = -1;
  /**
   * Counts down to the next enemy volley; a negative value means fire on this tick.
   */
  int fireTimer = -1;
  int pickedColumn;
  int scanRow;
  /**
   * True while the hit saucer tumbles; update moves nothing else meanwhile.
   */
  boolean dying = false;
  int lives = 3;
  int deathDriftX;
  int deathVelY;
  int deathX;
  int deathY;
  int deathFrame = 0;
  /**
   * While revealing, cells appear; cycling blocks marching until every cell is shown.
   */
  boolean revealing = true;
  int revealDelay = 30;
  boolean cycling = true;
  /**
   * Limits a tick to one lost life when several enemy shots hit together.
   */
  boolean hitThisFrame = false;
  // Per effect: [0] x, [1] y, [2] frame (-1 = free slot).
  int[][] effects = new int[16][4];
  int effectIndex;
  /**
   * Ticks left for the ready indicator drawn by renderReady.
   */
  int readyTimer = -1;
  long lastTickTime = 0L;

  /**
   * Because resetWave increments level and lowers fireInterval, they are set to 0 and 30 first, so
   * the run starts at level 1 with interval 28.
   */
  public final void start(boolean limited)
  {
    this.limitedRounds = limited;
    this.level = 0;
    this.fireInterval = 30;
    this.score = 0;
    this.playerX = 64;
    this.playerY = 154;
    this.lives = 3;
    this.dying = false;
    this.revealing = true;
    this.revealDelay = 30;
    this.gameOver = false;
    this.cycling = true;
    NovusCanvas.particleSystem.clearAlive();
    resetWave();
    this.readyTimer = 192;
  }

  /**
   * Lays out the next wave: bumps level, tightens fireInterval, clears effects and shots, and puts
   * every cell at its grid position in state 0. The cells stay hidden until revealNextCell
   * switches them on, so callers must also set revealing, revealDelay and cycling.
   */
  public final void resetWave()
  {
    if (!GameScreen.skipParticleSetup)
    {
      NovusCanvas.gameScene.setupParticles();
    }
    level++;
    levelFlashTimer = 24;
    // With limited rounds the run ends once level passes 3, even while the new wave is being laid out.
    if ((limitedRounds) && (level > 3)) {
      gameOver = true;
      gameOverTimer = 0;
    }
    if (fireInterval > 2)
    {
      fireInterval -= 2;
    }
    clearEffects();
    this.row = 0;
    while (row < 5)
    {
      this.column = 0;
      while (column < 6)
      {
        // State 0 hides the cell and keeps it out of hits and firing.
        cells[column][row][3] = 0;
        cellX = baseX + column * colSpacing;
        cellY = baseY + row * rowSpacing;
        cells[column][row][0] = cellX;
        cells[column][row][1] = cellY;
        cells[column][row][2] = 0;
        column++;
      }
      row++;
    }
    resetShots();
    NovusCanvas.particleSystem.clearAlive();
  }

  /**
   * Waits revealDelay ticks with the cursor held at the top-left, then sets one cell a tick to
   * state 1 (moving left), column by column within a row. After the 30th cell it clears revealing
   * and cycling, which lets update start marching.
   */
  public final void revealNextCell()
  {
    if (revealDelay > 0)
    {
      revealDelay -= 1;
      revealColumn = 0;
      revealRow = 0;
      return;
    }
    try
    {
      cells[revealColumn][revealRow][3] = 1;
      revealColumn = (this.revealColumn + 1);
      if (revealColumn >= 6)
      {
        revealColumn = 0;
        revealRow += 1;
        if (revealRow >= 5)
        {
          cycling = false;
          revealing = false;
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Zero velocity marks a slot free, so this frees all ten slots of both lists.
   */
  public final void resetShots()
  {
    this.shotIndex = 0;
    while (shotIndex < 10)
    {
      enemyShots[shotIndex][0] = 0;
      enemyShots[shotIndex][1] = 0;
      enemyShots[shotIndex][2] = 0;
      playerShots[shotIndex][0] = 0;
      playerShots[shotIndex][1] = 0;
      playerShots[shotIndex][2] = 0;
      shotIndex += 1;
    }
  }

  /**
   * Runs one tick in order: menu and game-over input, reveal, death fall, formation step, falling
   * cells, shot movement, hits, enemy fire, particles, then player input. Several branches return
   * early, so later steps are skipped on those ticks.
   */
  public final void update()
  {
    // Pressing left or hiding the canvas opens the menu unless the game is over.
    if ((NovusCanvas.consumeLeftPress() || NovusCanvas.hidden) && !gameOver)
    {
      NovusCanvas.menuScreen.openMenu(false);
    }
    if (gameOver)
    {
      // After game over only confirm is read and the curtain timer advances.
      if (NovusCanvas.consumeConfirm())
      {
        NovusCanvas.menuScreen.openPauseMenu(this.limitedRounds);
      }
      gameOverTimer++;
      return;
    }
    // frame cycles 0 to 3, so frame >> 1 in render alternates sprite frames 0 and 1 every two
    // ticks.
    frame = (frame + 1 & 0x3);
    if (revealing) {
      revealNextCell();
    }
    // The saucer starts 16 above playerY with velocity -25 and falls back until y passes 160; the
    // shots then clear. The return freezes cells, shots and firing meanwhile.
    if (dying)
    {
      deathVelY += gravity;
      deathX += deathDriftX;
      deathY += deathVelY;
      deathFrame += 1;
      if (deathFrame > 17) {
        deathFrame = 0;
      }
      if (deathY > 160)
      {
        dying = false;
        resetShots();
      }
      return;
    }
    // Each tick one cell moves 4 pixels, so with n cells each cell moves once every n ticks.
    if (!cycling)
    {
      switch (cells[moveColumn][moveRow][3])
      {
        case 1: 
          cells[moveColumn][moveRow][0] -= 4;
          if (cells[moveColumn][moveRow][0] <= 16)
          {
            // Hit the left edge: turn the whole formation and step it down.
            cells[moveColumn][moveRow][0] += 4;
            // Re-lays every left-moving cell from the one that touched, keeping 22-pixel spacing.
            // For moveColumn 2, shift is 44: column 2 lands at 16 and column 0 at -28. Each such
            // cell turns right and drops 8.
            shift = moveColumn * colSpacing;
            row = 0;
            while (row < 5)
            {
              column = 0;
              while (column < 6)
              {
                if (cells[column][row][3] == 1)
                {
                  cells[column][row][3] = 2;
                  cells[column][row][0] = (16 - shift + column * colSpacing);
                  cells[column][row][1] += 8;
                  // A step down past y 136 ends the game.
                  if (cells[column][row][1] > 136)
                  {
                    gameOver = true;
                    gameOverTimer = 0;
                  }
                }
                column++;
              }
              row++;
            }
          }
          // Animation frames 0 to 2 advance only when this cell moves.
          cells[moveColumn][moveRow][2] += 1;
          if (cells[moveColumn][moveRow][2] > 2) {
            cells[moveColumn][moveRow][2] = 0;
          }
          break;
        case 2: 
          cells[moveColumn][moveRow][0] += 4;
          if (cells[moveColumn][moveRow][0] >= 112)
          {
            // Hit the right edge: turn the whole formation and step it down.
            cells[moveColumn][moveRow][0] -= 4;
            // For moveColumn 5, shift is 22: column 5 lands at 112 and column 0 at 112 + 22 - 132
            // = 2.
            shift = (6 - moveColumn) * colSpacing;
            row = 0;
            while (row < 5)
            {
              column = 0;
              while (column < 6)
              {
                if (cells[column][row][3] == 2)
                {
                  cells[column][row][3] = 1;
                  cells[column][row][0] = (112 + shift - (6 - column) * colSpacing);
                  cells[column][row][1] += 8;
                  if (cells[column][row][1] > 136)
                  {
                    gameOver = true;
                    gameOverTimer = 0;
                  }
                }
                column++;
              }
              row++;
            }
          }
          cells[moveColumn][moveRow][2] += 1;
          if (cells[moveColumn][moveRow][2] > 2) {
            cells[moveColumn][moveRow][2] = 0;
          }
          break;
        default: 
          break;
      }
      // Falling cells (state 5) count as occupied, so the wave lasts until the last one drops off
      // the screen. The mover can also land on one; its switch case does nothing, so that tick
      // moves no cell.
      anyActive = false;
      activeCount = 0;
      row = 0;
      while (row < 5)
      {
        column = 0;
        while (column < 6)
        {
          if (cells[column][row][3] != 0)
          {
            anyActive = true;
            activeCount++;
          }
          column++;
        }
        row++;
      }
      if (anyActive)
      {
        // Advance to the next occupied cell; only one cell moves per frame.
        moveColumn += 1;
        if (moveColumn >= 6)
        {
          moveColumn = 0;
          moveRow += 1;
          if (moveRow >= 5) {
            moveRow = 0;
          }
        }
        // This loop ends because anyActive proved at least one occupied cell exists.
        while (cells[moveColumn][moveRow][3] == 0)
        {
          moveColumn += 1;
          if (moveColumn >= 6)
          {
            moveColumn = 0;
            moveRow += 1;
            if (moveRow >= 5) {
              moveRow = 0;
            }
          }
        }
      }
      else
      {
        // Cleared formation: build the next wave and restart the reveal after 30 ticks.
        resetWave();
        revealing = true;
        revealDelay = 30;
        cycling = true;
      }
    }
    row = 0;
    while (row < 5)
    {
      column = 0;
      while (column < 6)
      {
        switch (cells[column][row][3])
        {
        // Hit cell tumbles with random sideways drift and is removed once y passes 184.
        case 5: 
          cells[column][row][5] -= gravity;
          cells[column][row][0] -= cells[column][row][4];
          cells[column][row][1] -= cells[column][row][5];
          cells[column][row][2] += 1;
          if (cells[column][row][2] >= 17) {
            cells[column][row][2] = 0;
          }
          if (cells[column][row][1] > 184) {
            cells[column][row][3] = 0;
          }
          break;
        default: 
          break;
        }
        column++;
      }
      row++;
    }
    // A player shot is freed once y is below 0, an enemy shot once y is past 160.
    shotIndex = 0;
    while (shotIndex < 10)
    {
      if (playerShots[shotIndex][0] != 0)
      {
        playerShots[shotIndex][2] += playerShots[shotIndex][0];
        if (playerShots[shotIndex][2] < 0)
        {
          playerShots[shotIndex][0] = 0;
        }
      }
      if (enemyShots[shotIndex][0] != 0)
      {
        enemyShots[shotIndex][2] += enemyShots[shotIndex][0];
        if (enemyShots[shotIndex][2] > 160)
        {
          enemyShots[shotIndex][0] = 0;
        }
      }
      shotIndex++;
    }
    hitThisFrame = false;
    shotIndex = 0;
    while (shotIndex < 10)
    {
      if (playerShots[shotIndex][0] != 0)
      {
        row = 0;
        while (row < 5)
        {
          column = 0;
          while (column < 6)
          {
            // Hit box: both axes within 15 pixels. Only marching cells (states 1 and 2) can be
            // hit.
            if (playerShots[shotIndex][0] != 0
                && (cells[column][row][3] == 1 || cells[column][row][3] == 2)
                && Math.abs(playerShots[shotIndex][1] - cells[column][row][0]) < 16
                && Math.abs(playerShots[shotIndex][2] - cells[column][row][1]) < 16)
            {
              cells[column][row][3] = 5;
              cells[column][row][4] = (NovusCanvas.randomInt(10) - 5);
              cells[column][row][5] = 20;
              // Lower rows pay more: row 0 scores 15, row 4 scores 75.
              score += (row + 1) * 15;
              addEffect(cells[column][row][0], cells[column][row][1]);
              // The shot is freed, so it can hit no other cell this tick.
              playerShots[shotIndex][0] = 0;
            }
            column++;
          }
          row++;
        }
      }
      if (enemyShots[shotIndex][0] != 0
          && Math.abs(enemyShots[shotIndex][1] - playerX) < 16
          && Math.abs(enemyShots[shotIndex][2] - playerY) < 16)
      {
        addEffect(enemyShots[shotIndex][1], enemyShots[shotIndex][2]);
        enemyShots[shotIndex][0] = 0;
        // Every hitting shot explodes, but only the first one this tick costs a life.
        if (!hitThisFrame)
        {
          dying = true;
          hitThisFrame = true;
          lives -= 1;
          deathDriftX = (NovusCanvas.randomInt(16) - 8);
          deathVelY = -25;
          deathX = playerX;
          deathY = (playerY - 16);
          deathFrame = 0;
          // Losing the last life sets gameOver at once, and update then returns before the death
          // fall runs.
          if (lives < 1)
          {
            gameOverTimer = 0;
            gameOver = true;
          }
        }
      }
      shotIndex++;
    }
    // If the picked column is empty, fireTimer stays negative and the next tick tries again. A
    // successful volley returns, which skips particles and player input on that tick.
    if (fireTimer < 0)
    {
      // Lowest occupied cell of a random column fires.
      pickedColumn = NovusCanvas.randomInt(6);
      scanRow = 4;
      while (scanRow >= 0)
      {
        if (cells[pickedColumn][scanRow][3] != 0)
        {
          // The shot starts 6 pixels below the firing cell.
          addEnemyShot(cells[pickedColumn][scanRow][0], cells[pickedColumn][scanRow][1] + 6);
          fireTimer = fireInterval;
          return;
        }
        scanRow--;
      }
    }
    else
    {
      fireTimer--;
    }
    NovusCanvas.particleSystem.updateParticles(512);
    if (!dying)
    {
      // The saucer moves 4 pixels per tick while a key is held, clamped to 0..128.
      if (NovusCanvas.key4Held)
      {
        playerX -= 4;
        if (playerX < 0) {
          playerX = 0;
        }
      }
      if (NovusCanvas.key6Held)
      {
        playerX += 4;
        if (playerX > 128) {
          playerX = 128;
        }
      }
      // Shots start at y 144; with cooldown 16 a held key fires every 17 ticks.
      if (NovusCanvas.key5Held && playerFireCooldown < 0)
      {
        addPlayerShot(playerX, 144);
        playerFireCooldown = 16;
      }
    }
    if (playerFireCooldown >= 0)
    {
      playerFireCooldown--;
    }
  }

  /**
   * Draws into a fixed 128 by 160 area, back to front: backdrop, effects, cells, particles, shots,
   * saucer, score and lives, level banner, game-over curtain and ready indicator. levelFlashTimer
   * and effect frames advance here, so they count render calls rather than update ticks.
   */
  public final void render(Graphics graphics)
  {
    GameScreen.orientation = 0;
    GameScreen.screenWidth = 128;
    GameScreen.screenHeight = 160;
    graphics.setClip(0, 0, 128, 160);
    NovusCanvas.assetLoader.updateCamera(64, 80);
    NovusCanvas.gameScene.drawSkyGradient(graphics, 0);
    renderEffects(graphics);

    row = 0;
    while (row < 5)
    {
      column = 0;
      while (column < 6)
      {
        // The sprite set follows the state; the last argument is 1 for left-moving state 1 and 0
        // for right-moving state 2.
        switch (cells[column][row][3])
        {
        case 1: 
          NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.moveFrames[palette], cells[column][row][0], cells[column][row][1], cells[column][row][2], 1);
          break;
        case 2: 
          NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.moveFrames[palette], cells[column][row][0], cells[column][row][1], cells[column][row][2], 0);
          break;
        case 3: 
          NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.jumpFrames[palette], cells[column][row][0], cells[column][row][1], cells[column][row][2], 1);
          break;
        case 4: 
          NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.jumpFrames[palette], cells[column][row][0], cells[column][row][1], cells[column][row][2], 0);
          break;
        case 5: 
          NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.bigHitFrames[palette], cells[column][row][0], cells[column][row][1], cells[column][row][2], 0);
          break;
        default: 
          break;
        }
        column++;
      }
      row++;
    }
    NovusCanvas.particleSystem.drawParticles(graphics, NovusCanvas.assetLoader, 512, 0);
    shotIndex = 0;
    while (shotIndex < 10)
    {
      if (enemyShots[shotIndex][0] != 0)
      {
        // The flame is offset by a random jitter each draw.
        NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.rocketFlameImageId, enemyShots[shotIndex][1], enemyShots[shotIndex][2] - 8 + (NovusCanvas.randomInt(4) - 2), 8, 0);
        NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.impactFragImageId, enemyShots[shotIndex][1], enemyShots[shotIndex][2], 8, 0);
        GameScreen.emitSmoke(enemyShots[shotIndex][1], enemyShots[shotIndex][2]);
      }
      if (playerShots[shotIndex][0] != 0)
      {
        NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.rocketFlameImageId, playerShots[shotIndex][1] - 1, playerShots[shotIndex][2] + 8 - (NovusCanvas.randomInt(4) - 2), 0, 0);
        NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.impactFragImageId, playerShots[shotIndex][1], playerShots[shotIndex][2], 0, 0);
        GameScreen.emitSmoke(playerShots[shotIndex][1], playerShots[shotIndex][2]);
      }
      shotIndex++;
    }
    if (!dying)
    {
      // The body is hidden while dying, but the saucer sprite is always drawn.
      NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.moveFrames[playerPalette], playerX - 5, playerY - 10, frame >> 1, 0);
    }
    NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.saucerImageId, playerX, playerY, frame >> 1, 0);
    if (dying)
    {
      NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.bigHitFrames[playerPalette], deathX, deathY, deathFrame, 0);
    }
    NovusCanvas.textRenderer.drawAligned(SpriteRenderer.graphics, 54, 2, 16, 20, NovusCanvas.indexTwo);
    NovusCanvas.assetLoader.drawIconRaised(score, 24, 40, NovusCanvas.indexTwo);
    NovusCanvas.textRenderer.drawAligned(SpriteRenderer.graphics, 55, 128, 16, 24, NovusCanvas.indexTwo);
    NovusCanvas.assetLoader.drawIconRaised(lives, 128 - (NovusCanvas.textRenderer.getLineWidth(55) >> 1), 40, NovusCanvas.indexTwo);
    if (levelFlashTimer > 0)
    {
      // Bit 1 of the timer shows the banner for two calls and hides it for two, over 24 calls.
      if ((levelFlashTimer & 0x2) > 0)
      {
        NovusCanvas.textRenderer.drawAligned(SpriteRenderer.graphics, 53, 64, 46, 17, NovusCanvas.indexTwo);
        NovusCanvas.assetLoader.drawIconRaised(level, 64, 70, NovusCanvas.indexTwo);
      }
      levelFlashTimer -= 1;
    }
    if (gameOver)
    {
      // After 32 ticks the curtain covers all 160 rows and the final score and soft keys appear.
      if (gameOverTimer < 32)
      {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, gameOverTimer * 5);
      }
      else
      {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        NovusCanvas.textRenderer.drawAligned(SpriteRenderer.graphics, 54, 64, 80, 17, NovusCanvas.indexTwo);
        NovusCanvas.assetLoader.drawIconRaised(score, 64, 104, NovusCanvas.indexTwo);
        NovusCanvas.menuScreen.drawSoftKeys(graphics, -1, 0);
      }
    }
    renderReady(graphics);
  }

  /**
   * Takes the first free slot with velocity 4 downward. If all ten are busy, the shot is dropped.
   * Overwrites shotIndex.
   */
  public final void addEnemyShot(int shotX, int shotY)
  {
    shotIndex = 0;
    while (shotIndex < 10)
    {
      if (enemyShots[shotIndex][0] == 0)
      {
        enemyShots[shotIndex][0] = 4;
        enemyShots[shotIndex][1] = shotX;
        enemyShots[shotIndex][2] = shotY;
        return;
      }
      shotIndex++;
    }
  }

  /**
   * Takes the first free slot with velocity -8 upward; it is dropped when all ten are busy.
   */
  public final void addPlayerShot(int shotX, int shotY)
  {
    shotIndex = 0;
    while (shotIndex < 10)
    {
      if (playerShots[shotIndex][0] == 0)
      {
        playerShots[shotIndex][0] = -8;
        playerShots[shotIndex][1] = shotX;
        playerShots[shotIndex][2] = shotY;
        return;
      }
      shotIndex++;
    }
  }

  /**
   * Frame -1 marks an effect slot free.
   */
  public final void clearEffects()
  {
    effectIndex = 0;
    while (effectIndex < effects.length)
    {
      effects[effectIndex][2] = -1;
      effectIndex++;
    }
  }

  /**
   * Takes the first free slot; when all 16 are in use the effect is dropped.
   */
  public final void addEffect(int effectX, int effectY)
  {
    effectIndex = 0;
    while (effectIndex < effects.length)
    {
      if (effects[effectIndex][2] < 0)
      {
        effects[effectIndex][0] = effectX;
        effects[effectIndex][1] = effectY;
        effects[effectIndex][2] = 0;
        return;
      }
      effectIndex++;
    }
  }

  /**
   * Each effect lives six render calls, showing frames 0, 1, 2, 2, 1, 0. It triggers
   * GameScreen.explode once, when its frame is 1.
   */
  public final void renderEffects(Graphics graphics)
  {
    try
    {
      effectIndex = 0;
      while (effectIndex < effects.length)
      {
        if (effects[effectIndex][2] >= 0)
        {
          if (effects[effectIndex][2] == 1)
          {
            GameScreen.explode(effects[effectIndex][0], effects[effectIndex][1], 32);
          }
          // Frames run 0..2 and then back down.
          if (effects[effectIndex][2] < 3)
          {
            NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.explosionImageId, effects[effectIndex][0], effects[effectIndex][1] + 32, effects[effectIndex][2], 0);
          }
          else
          {
            NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.explosionImageId, effects[effectIndex][0], effects[effectIndex][1] + 32, 5 - effects[effectIndex][2], 0);
          }
          effects[effectIndex][2]++;
          if (effects[effectIndex][2] > 5)
          {
            effects[effectIndex][2] = -1;
          }
        }
        effectIndex++;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Draws a blinking indicator of two red bars. A gap of more than a second sets readyTimer to
   * 128. Because lastTickTime starts at 0, the first call also takes that branch and replaces the
   * 192 set by start.
   */
  public final void renderReady(Graphics graphics)
  {
    if (gameOver) {
      return;
    }
    // A gap of more than a second between frames shows the indicator again.
    if (System.currentTimeMillis() - lastTickTime > 1000L) {
      readyTimer = 128;
    }
    lastTickTime = System.currentTimeMillis();
    if (readyTimer < 0) {
      return;
    }
    readyTimer--;
    // Steady while above 32, then shown only when bit 1 is set, until the timer goes negative.
    if (readyTimer > 32 || (readyTimer & 2) != 0)
    {
      NovusCanvas.battleUnit.drawCellIcon(graphics, 92, 124, 0, 0, 1);
      graphics.setColor(0);
      graphics.fillRect(94, 126, 16, 16);
      graphics.setColor(255, 0, 0);
      graphics.fillRect(97, 129, 3, 10);
      graphics.fillRect(104, 129, 3, 10);
    }
  }
}
