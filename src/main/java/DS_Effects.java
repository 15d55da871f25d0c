/*
 * Runs a side-scrolling MIDP game on a Canvas whose own thread calls updateScene, repaints and
 * sleeps once per frame, while the key callbacks only record the latest action in inputAction and
 * keyHeld. updateScene dispatches on the scene field to the menus, level intro, play, game over
 * and congratulations screens, and each of them draws into one off-screen image that paint copies
 * to the display. During play, playScene runs the level script for the current stage, which places
 * sprites into numbered slots by stageTick, then moves the hero, scrolls the background layers,
 * tests collisions, and steps and draws every active slot. Slot position, size, animation and
 * motion live in parallel arrays indexed by slot, with frames read from frameTable and per-frame
 * movement from the deltaX and deltaY curves chosen through motionTable. The constructor must run
 * first, because it loads every image and builds the tables the other methods index into.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as both the drawing surface and the frame loop: startLoop starts a thread on run, and
 * every scene draws through backGraphics rather than through the Graphics passed to paint.
 */
public class DS_Effects extends Canvas implements Runnable {
    Display display;
    int screenWidth;
    int screenHeight;
    Font textFont;
    Font mediumFont;
    Font titleFont;
    /**
     * Off-screen frame that every scene draws into through backGraphics; paint only copies it, so
     * a frame reaches the display only after run has finished updateScene and asked for a repaint.
     */
    Image backBuffer;
    Graphics backGraphics;

    static Random random = new Random();
    /**
     * Loop flag checked by run on each pass; stopLoop and stopRunning set it and startLoop clears
     * it.
     */
    boolean stopped;
    Thread gameThread;
    int centerX;
    int centerY;
    Image bgSky;
    Image bgMid;
    Image bgNear;
    Image bgGround;
    /**
     * Top Y of the hero's upper and lower sprites, set from groundY in the constructor so the
     * lower sprite sits 5 pixels above the ground strip and the upper one 28 pixels above that.
     */
    int heroTopY;
    int heroBottomY;
    int bgWidth;
    int stackHeight;
    Image cornerImage;
    /**
     * Current level, 1 to 10 during play; playScene picks the matching script from it and
     * resetStage derives speedBand from it.
     */
    int stage;
    /**
     * Milliseconds run sleeps after each frame; the speed menu sets 30, 20 or 10, so a smaller
     * value gives a faster game.
     */
    int frameDelay;
    /**
     * Shared by both menus to blink the selected row; it cycles through 0 to 9.
     */
    int blinkCounter;
    int scene;
    /**
     * Frame count for the game over and congratulations screens, which go back to the main menu
     * when it reaches 300; resetStage and startGame set it to 0.
     */
    int sceneTimer;
    int introTimer;
    /**
     * Selected main menu row, 1 to 3 in the order Play, Options, Info; the menu keeps it in that
     * range.
     */
    int mainSel;
    /**
     * Selected speed row, 1 to 3 from slow to fast; its start value 2 matches the initial
     * frameDelay of 20.
     */
    int optionSel;
    final int SCENE_MAIN_MENU = 0;
    final int SCENE_LEVEL_INTRO = 1;
    final int SCENE_PLAY = 2;
    final int SCENE_SPARE = 3;
    final int SCENE_GAME_OVER = 4;
    final int SCENE_OPTIONS = 5;
    final int SCENE_INFO = 6;
    final int SCENE_CONGRATS = 7;
    /**
     * Pixels the world moves left this frame: 4 while RIGHT is handled during play, otherwise 0,
     * because playScene resets it at the start of every frame.
     */
    int scrollStep;
    /**
     * Frames spent so far in the current jump phase; playScene resets it when a phase ends.
     */
    int stateTimer;
    /**
     * Hero movement states; only playScene reads or changes playerState, and a jump, crouch or
     * shot can only start from IDLE.
     */
    int PLAYER_WALK = 0;
    int PLAYER_JUMP_UP = 1;
    int PLAYER_JUMP_DOWN = 2;
    int PLAYER_IDLE = 3;
    int playerState = PLAYER_IDLE;
    int speedBand;
    String speedTitle = "Velocit\u00e0";
    String speedSlow = "Lenta";
    String speedMedium = "Media";
    String speedFast = "Veloce";
    String levelLabel = "Livello ";
    String gameOverText = "Fine Partita";
    String congratsTitle = "Congratulazioni";
    String congratsText = "Tu hai completato il gioco";
    String gameTitle = "Monster Land";
    String playItem = "Gioca";
    String optionsItem = "Opzioni";
    String infoItem = "Info";
    String keysTitle = "Tasti";
    String keyJumpText = "'2' - SALTA";
    String keyFireText = "'5' - FUOCO";
    String keyRightText = "'6' - DESTRA";
    String keyDownText = "'8' - GIU'";
    String scoreLabel = "Punti: ";
    /**
     * Horizontal scroll offsets of the four background layers; playScene advances them at
     * different rates for parallax, and the draw methods set an offset back to 0 once it passes
     * scrollWrap.
     */
    int skyOffset;
    int midOffset;
    int nearOffset;
    int groundOffset;
    /**
     * Screen Y of each layer, fixed in the constructor so the layers stack inside the clip
     * rectangle.
     */
    int skyY;
    int midY;
    int nearY;
    int groundY;
    /**
     * Offset at which the layers wrap, set to the sky image width; each layer is also drawn a
     * second time this far to the right so the strip shows no gap while it scrolls.
     */
    int scrollWrap;
    /**
     * Play area rectangle: the background stack centred on screen and clamped to the screen edges;
     * drawLevelIntro clips backGraphics to it when play starts.
     */
    int clipLeft;
    int clipRight;
    int clipTop;
    int clipBottom;
    /**
     * Score and its zero-padded text; addScore keeps the two in step, and the text is what play
     * draws.
     */
    int score = 0;
    String scoreText = "00000";
    int spare6 = 6;
    int spare3 = 3;
    /**
     * Number of scripted slots, from slot 0, that playScene moves, culls and draws in its loops;
     * the shot and hero slots lie above this count and are handled separately.
     */
    int slotCount = 9;
    /**
     * Last game action recorded by the key callbacks (the Canvas constants UP, RIGHT, DOWN or
     * FIRE), or 0, which matches none of them; handlers set it back to 0 to consume an input such
     * as a menu step or a shot.
     */
    int inputAction = 0;
    /**
     * True from a press of a handled key until a release of one; most handlers act on inputAction
     * only while this is true.
     */
    boolean keyHeld = false;

    // Frame image index per animation step; -1 marks the last frame of a sequence
    int[] frameTable = {
            0, 0, 1, 1, 2, 2, 1, 1, 0, 0,
            3, 3, 4, 4, 3, 3, -1, -1, -1, -1,
            5, 5, 6, 6, 7, 7, 8, 8, 9, 9,
            10, 10, 13, 13, 9, 9, -1, -1, -1, -1,
            3, -1, -1, -1, -1, 11, -1, -1, -1, -1,
            12, 12, 12, 12, -1, 14, 14, 14, 14, -1,
            23, -1, -1, -1, -1, 24, -1, -1, -1, -1,
            33, -1, -1, -1, -1, 34, -1, -1, -1, -1,
            15, -1, -1, -1, -1, 16, -1, -1, -1, -1,
            17, 18, 19, 18, -1, 20, -1, -1, -1, -1,
            21, -1, -1, -1, -1, 25, 25, 25, 26, 26,
            26, 27, 27, 27, -1, 31, 31, 31, 31, 31,
            29, 29, 30, 30, 29, 29, 30, 30, 29, 29,
            30, 30, 29, 29, -1, 32, 32, 32, 32, 32,
            28, 28, 28, 28, 28, 28, 28, 28, 28, 28,
            28, 28, 28, 28, -1, 35, 35, 36, 36, 37,
            37, 38, 38, -1, -1, 25, 25, 25, 26, 26,
            26, 27, 27, 27, -1, 39, -1, -1, -1, -1,
            40, -1, -1, -1, -1, 41, 41, 41, 42, 42,
            42, 43, 43, 43, -1, 50, -1, -1, -1, -1,
            47, 47, 47, 48, 48, 48, 49, 49, 49, -1
    };

    /**
     * Start indexes into frameTable; a sequence runs from its start to the entry before the next
     * -1. For example animStart155 covers entries 155 to 162, with -1 at 163, so it lasts 8
     * frames.
     */
    final int animStart0 = 0;
    final int animStart20 = 20;
    final int animStart40 = 40;
    final int animStart45 = 45;
    final int animStart50 = 50;
    final int animStart55 = 55;
    final int animStart60 = 60;
    final int animStart65 = 65;
    final int animStart70 = 70;
    final int animStart75 = 75;
    final int animStart80 = 80;
    final int animStart85 = 85;
    final int animStart90 = 90;
    final int animStart95 = 95;
    final int animStart100 = 100;
    final int animStart105 = 105;
    final int animStart115 = 115;
    final int animStart135 = 135;
    final int animStart155 = 155;
    final int animStart165 = 165;
    final int animStart175 = 175;
    final int animStart180 = 180;
    final int animStart185 = 185;
    final int animStart195 = 195;
    final int animStart200 = 200;
    /**
     * Slot roles: slots 0 to 8 hold scripted sprites, 10 the shot, 11 the hero's lower sprite and
     * 12 its upper one; checkCollisions tests slots from 3 upward against the hero.
     */
    final int slotFirst = 0;
    final int slotEnemyStart = 3;
    final int slotShot = 10;
    final int slotHeroBody = 12;
    final int slotHeroLegs = 11;
    /**
     * Current sequence start in frameTable for each of the 13 slots; spawnSprite and the hero
     * logic overwrite entries, and the initial values 155, 20 and 0 for the shot and hero slots
     * let resetStage size those slots before anything has been spawned.
     */
    int[] slotFrameStart = {80, 80, 80, 90, 90, 90, 90, 90, 90, 90, 155, 20, 0};
    /**
     * Level progress: it grows by 1 on each frame the hero scrolls, the level scripts spawn on
     * multiples of 50 from 0 to 450, and 500 ends the level.
     */
    int stageTick;
    /**
     * Sprite images /s0 to /s50 loaded by initSlots; every non-negative frameTable entry indexes
     * this array, so entries must stay below its length of 51.
     */
    Image[] frameImages;
    /**
     * Per-slot parallel arrays, all of length 13: position, size of the first frame of the current
     * sequence, state (0 free, 1 active, 2 for the hero slots while the death sequence plays) and
     * progress into the current frameTable sequence.
     */
    int[] slotX;
    int[] slotY;
    int[] slotW;
    int[] slotH;
    int[] slotState;
    int[] frameProgress;
    /**
     * Per-slot copy of one motionTable row plus running progress: stepX and stepY read the curve
     * at start plus progress, add step to progress, and go back to start once the end is reached.
     */
    int[] motionXStart;
    int[] motionXEnd;
    int[] motionXStep;
    int[] motionXProgress;
    int[] motionYStart;
    int[] motionYEnd;
    int[] motionYStep;
    int[] motionYProgress;
    /**
     * Values for speedBand, which resetStage chooses from the stage number.
     */
    final int BAND_SLOW = 0;
    final int BAND_MEDIUM = 1;
    final int BAND_FAST = 2;

    /**
     * Per-frame movement curves filled by initMotionTables; a motionTable row picks the range of
     * indexes a slot walks through.
     */
    int[] deltaX;
    int[] deltaY;
    /**
     * Start indexes of rows in motionTable, six entries per row; motionOffset24, for example, is
     * the fifth row, 3, 3, 3, 3, 0, 0.
     */
    final int motionOffset0 = 0;
    final int motionOffset6 = 6;
    final int motionOffset12 = 12;
    final int motionOffset18 = 18;
    final int motionOffset24 = 24;
    final int motionOffset30 = 30;
    final int motionOffset36 = 36;
    final int motionOffset42 = 42;
    final int motionOffset48 = 48;

    // Rows of: x curve start, x curve end, y curve start, y curve end, x step, y step
    int[] motionTable = {
            10, 30, 10, 30, 0, 1,
            0, 0, 0, 0, 0, 0,
            1, 1, 1, 1, 0, 0,
            2, 2, 2, 2, 0, 0,
            3, 3, 3, 3, 0, 0,
            4, 4, 4, 4, 0, 0,
            5, 5, 5, 5, 0, 0,
            30, 70, 30, 70, 0, 1,
            70, 190, 70, 190, 0, 1
    };

    /**
     * Spawn Y values used by the level scripts, derived in the constructor from layer positions
     * and sprite heights so that each kind of sprite lands on its own line.
     */
    int yRowA;
    int yRowBottom;
    int yRowGround;
    int yRowC;
    int yRowHero;
    int yRowD;
    int yRowE;
    int yRowF;
    int yRowG;
    int yRowH;
    int yRowI;

    /**
     * Builds the back buffer at canvas size, loads images and derives every layout value; the
     * order matters, since layer sizes feed the clip rectangle and initSlots must load frameImages
     * before the yRow values read sprite heights.
     */
    public DS_Effects(Display display) {
        this.display = display;
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.backGraphics = this.backBuffer.getGraphics();
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        // A failed load is swallowed and leaves its field null; the size reads further down need
        // bgSky, bgNear, bgGround and bgMid, so if one of them is missing the constructor throws
        // there.
        try { this.bgSky = Image.createImage("/b"); } catch (Exception e) {}
        try { this.bgNear = Image.createImage("/p1"); } catch (Exception e) {}
        try { this.bgGround = Image.createImage("/p2"); } catch (Exception e) {}
        try { this.cornerImage = Image.createImage("/a"); } catch (Exception e) {}
        try { this.bgMid = Image.createImage("/t1"); } catch (Exception e) {}
        this.stopped = false;
        this.textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // The stack height leaves out bgMid because midY below places the middle layer over the
        // lower part of the sky rather than under it.
        this.bgWidth = this.bgSky.getWidth();
        this.stackHeight = this.bgSky.getHeight() + this.bgNear.getHeight() + this.bgGround.getHeight();
        // Centres the play area and clamps it to the screen; for example a 176-wide screen with a
        // 200-wide background gives clipLeft 88 - 100 = -12, clamped to 0, and clipRight 0 + 200 =
        // 200, clamped to 176.
        this.clipLeft = this.centerX - (this.bgWidth >> 1);
        if (this.clipLeft < 0) this.clipLeft = 0;
        this.clipRight = this.clipLeft + this.bgWidth;
        if (this.clipRight > this.screenWidth) this.clipRight = this.screenWidth;
        this.clipTop = this.centerY - (this.stackHeight >> 1);
        if (this.clipTop < 0) this.clipTop = 0;
        this.clipBottom = this.clipTop + this.stackHeight;
        if (this.clipBottom > this.screenHeight) this.clipBottom = this.screenHeight;
        // Clears the back buffer to black so the first frame shown before any scene draws is not
        // blank memory.
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        initMotionTables();
        // Allocates 13 slots and loads 51 frame images; this must come before the yRow lines,
        // which read the heights of frameImages 15, 16, 17, 40 and 50.
        initSlots(13, 51);
        this.scrollWrap = this.bgSky.getWidth();
        this.skyY = this.clipTop;
        // Bottom-aligns the middle layer with the bottom of the sky, places the near layer
        // directly under the sky and the ground directly under the near layer.
        this.midY = this.skyY + this.bgSky.getHeight() - this.bgMid.getHeight();
        this.nearY = this.skyY + this.bgSky.getHeight();
        this.groundY = this.nearY + this.bgNear.getHeight();
        // With groundY 150, heroBottomY is 150 - 33 = 117 and heroTopY is 150 - 61 = 89, so the
        // two hero sprites stack 28 pixels apart.
        this.heroTopY = this.groundY - 28 - 28 - 5;
        this.heroBottomY = this.groundY - 28 - 5;
        this.yRowGround = this.groundY;
        // When the clip is not clamped, yRowBottom equals clipBottom, so sprites spawned there
        // start just below the visible area and only show while a rising motion row lifts them.
        this.yRowBottom = this.groundY + this.bgGround.getHeight();
        // Places the bottom of frames 16 and 17 on groundY, and sinks the bottoms of frames 15, 50
        // and 40 by 8 or 12 pixels into the near layer.
        this.yRowD = this.groundY - frameImages[16].getHeight();
        this.yRowC = this.groundY - frameImages[17].getHeight();
        this.yRowA = this.nearY - frameImages[15].getHeight() + 8;
        this.yRowHero = this.heroTopY;
        this.yRowI = this.yRowD - 8;
        this.yRowF = this.nearY - frameImages[50].getHeight() + 12;
        this.yRowE = this.nearY - frameImages[40].getHeight() + 12;
        this.yRowG = this.yRowHero;
        // Eight pixels further down than yRowBottom, so sprites spawned here start lower than the
        // bottom-row sprites.
        this.yRowH = this.yRowBottom + 8;
        this.stopped = false;
        // Starts at medium speed on the main menu with the first row selected.
        this.frameDelay = 20;
        this.blinkCounter = 0;
        this.sceneTimer = 0;
        this.scene = 0;
        this.introTimer = 0;
        this.mainSel = 1;
        this.optionSel = 2;
    }

    /**
     * Runs one frame of the current scene; run calls it once per loop, before the repaint.
     */
    void updateScene() {
        if (this.scene == SCENE_MAIN_MENU) {
            drawMainMenu();
        } else if (this.scene == SCENE_OPTIONS) {
            drawSpeedMenu();
        } else if (this.scene == SCENE_INFO) {
            drawInfoScreen();
        } else if (this.scene == SCENE_LEVEL_INTRO) {
            drawLevelIntro();
        } else if (this.scene == SCENE_PLAY) {
            // State 2 on the upper hero slot means checkCollisions has started the death sequence:
            // the scenery and scripted sprites are frozen, and only the two hero slots animate.
            if (this.slotState[slotHeroBody] == 2) {
                drawHeroBackground();
                for (int slot = 0; slot < this.slotCount; slot++) {
                    if (this.slotState[slot] == 1) {
                        int frameIndex = this.slotFrameStart[slot] + this.frameProgress[slot];
                        // Draws the scripted sprite at its current frame without advancing
                        // frameProgress, unlike animateSprite, so the sprites hold still during
                        // the death sequence.
                        this.backGraphics.drawImage(this.frameImages[this.frameTable[frameIndex]], this.slotX[slot], this.slotY[slot], 20);
                    }
                }
                // Pins both hero sprites to standing height, so a hero hit mid-jump or while
                // crouching dies on the ground line.
                this.slotY[slotHeroBody] = this.heroTopY;
                this.slotY[slotHeroLegs] = this.heroBottomY;
                animateSprite(slotHeroLegs, this.slotX[slotHeroLegs], this.slotY[slotHeroLegs]);
                // Game over comes when the upper sequence at animStart115, entries 115 to 133,
                // draws its last entry, which is the 19th frame of the death; the lower sequence,
                // 135 to 153, has the same length.
                if (animateSprite(slotHeroBody, this.slotX[slotHeroBody], this.slotY[slotHeroBody])) {
                    this.scene = SCENE_GAME_OVER;
                }
                drawGroundStrip();
                this.backGraphics.setColor(0);
                // A black copy one pixel lower, then the orange text on top, gives a drop shadow;
                // anchor 17 is TOP|HCENTER, so the text centres on centerX.
                this.backGraphics.drawString(this.scoreLabel + this.scoreText, this.centerX, this.clipTop + 2, 17);
                this.backGraphics.setColor(0xFF8040);
                this.backGraphics.drawString(this.scoreLabel + this.scoreText, this.centerX, this.clipTop + 1, 17);
                return;
            }
            playScene();
        } else if (this.scene == SCENE_GAME_OVER) {
            drawGameOver();
        } else if (this.scene == SCENE_CONGRATS) {
            drawCongrats();
        }
    }

    /**
     * Draws the key help box centred on screen and goes back to the main menu on FIRE; it resets
     * the clip first because play leaves backGraphics clipped to the play area.
     */
    void drawInfoScreen() {
        this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The box width is the width of the RIGHT key line plus two characters of padding, and the
        // height fits four rows of font height plus 2.
        int menuWidth = this.textFont.stringWidth("xx" + this.keyRightText);
        int menuHeight = (this.textFont.getHeight() + 2) * 4;
        int menuX = this.centerX - (menuWidth >> 1);
        int menuY = this.centerY - (menuHeight >> 1);
        this.backGraphics.setColor(0x80);
        this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.backGraphics.setFont(this.textFont);
        this.backGraphics.setColor(0xFFCF00);
        this.backGraphics.drawString(this.keysTitle, this.centerX, menuY - this.textFont.getHeight() - 8, 17);
        this.backGraphics.setColor(0);
        this.backGraphics.drawRect(menuX, menuY, menuWidth, menuHeight);
        this.backGraphics.setColor(0x60);
        this.backGraphics.fillRect(menuX + 1, menuY + 1, menuWidth - 1, menuHeight - 1);
        this.backGraphics.setColor(0xFFFFFF);
        this.backGraphics.drawString(this.keyJumpText, this.centerX, menuY + 2, 17);
        this.backGraphics.drawString(this.keyFireText, this.centerX, menuY + this.textFont.getHeight() + 2, 17);
        this.backGraphics.drawString(this.keyRightText, this.centerX, menuY + (this.textFont.getHeight() + 2) * 2, 17);
        this.backGraphics.drawString(this.keyDownText, this.centerX, menuY + (this.textFont.getHeight() + 2) * 3, 17);
        this.backGraphics.setColor(0xFFFF00);
        this.backGraphics.drawString("\u00a9 www.gamestudio.example", this.centerX, menuY + (this.textFont.getHeight() + 2) * 4 + 2, 17);
        // Clearing inputAction consumes this FIRE, so the main menu does not act on the same press
        // on its next frame.
        if (this.keyHeld && this.inputAction == FIRE) {
            this.inputAction = 0;
            this.scene = 0;
        }
    }

    /**
     * Level 4 spawn table; like every scriptLevel method, it runs each play frame before movement,
     * acts only when stageTick equals one of the listed multiples of 50, and once stageTick
     * reaches 500 moves on to the next stage through the intro screen.
     */
    void scriptLevel4() {
        if (this.stageTick < 500) {
            switch (this.stageTick) {
                case 0:
                    spawnSprite(0, animStart80, 40, this.yRowA, motionOffset6);
                    // Most spawns use x 176; motionOffset18 adds 2 pixels of leftward movement per
                    // frame on top of the scroll.
                    spawnSprite(3, animStart105, 176, this.yRowHero, motionOffset18);
                    return;
                case 50:
                    spawnSprite(2, animStart80, 176, this.yRowA, motionOffset6);
                    spawnSprite(5, animStart90, 176, this.yRowC, motionOffset18);
                    // motionOffset0 keeps x fixed relative to the ground and hops y: up 4 pixels a
                    // frame for 10 frames, then down 4 for 10, over and over.
                    spawnSprite(6, animStart95, 216, this.yRowBottom, motionOffset0);
                    // motionOffset42 hops more slowly: 2 pixels up per frame for 20 frames, then 2
                    // down for 20.
                    spawnSprite(7, animStart95, 276, this.yRowGround, motionOffset42);
                    return;
                case 100:
                    spawnSprite(0, animStart80, 176, this.yRowA, motionOffset6);
                    return;
                case 150:
                    spawnSprite(1, animStart80, 196, this.yRowA, motionOffset6);
                    spawnSprite(4, animStart105, 176, this.yRowHero, motionOffset24);
                    spawnSprite(2, animStart80, 246, this.yRowA, motionOffset6);
                    return;
                case 200:
                    spawnSprite(0, animStart80, 206, this.yRowA, motionOffset6);
                    spawnSprite(5, animStart95, 176, this.yRowGround, motionOffset42);
                    return;
                case 250:
                    spawnSprite(1, animStart80, 176, this.yRowA, motionOffset6);
                    spawnSprite(6, animStart85, 176, this.yRowD, motionOffset24);
                    return;
                case 300:
                    spawnSprite(2, animStart80, 176, this.yRowA, motionOffset6);
                    spawnSprite(7, animStart85, 176, this.heroTopY, motionOffset24);
                    return;
                case 350:
                    spawnSprite(0, animStart80, 176, this.yRowA, motionOffset6);
                    spawnSprite(4, animStart105, 196, this.yRowHero, motionOffset18);
                    return;
                case 400:
                    spawnSprite(2, animStart80, 176, this.yRowA, motionOffset6);
                    spawnSprite(5, animStart85, 176, this.yRowD, motionOffset24);
                    return;
                case 450:
                    spawnSprite(1, animStart80, 176, this.yRowA, motionOffset6);
                    spawnSprite(6, animStart85, 176, this.yRowD, motionOffset24);
                    return;
                default:
                    return;
            }
        }
        // Reached on the first frame with stageTick at 500 or more; playScene still finishes
        // drawing this frame, and the intro screen then calls resetStage, which frees every
        // scripted slot.
        this.stage++;
        this.scene = SCENE_LEVEL_INTRO;
    }

    /**
     * Reuses the slot whatever its state, so a spawn replaces whatever the slot held. The size
     * comes from the first frame of the new sequence and is what overlaps and the off-screen test
     * use. The six motionTable entries from motionOffset are copied into the slot and both
     * progress counters restart from 0.
     */
    void spawnSprite(int slot, int frameStart, int x, int y, int motionOffset) {
        this.slotFrameStart[slot] = frameStart;
        this.slotW[slot] = this.frameImages[this.frameTable[this.slotFrameStart[slot]]].getWidth();
        this.slotH[slot] = this.frameImages[this.frameTable[this.slotFrameStart[slot]]].getHeight();
        this.slotX[slot] = x;
        this.slotY[slot] = y;
        this.frameProgress[slot] = 0;
        this.motionXProgress[slot] = 0;
        this.motionYProgress[slot] = 0;
        this.motionXStart[slot] = motionTable[motionOffset];
        this.motionXEnd[slot] = motionTable[motionOffset + 1];
        this.motionYStart[slot] = motionTable[motionOffset + 2];
        this.motionYEnd[slot] = motionTable[motionOffset + 3];
        this.motionXStep[slot] = motionTable[motionOffset + 4];
        this.motionYStep[slot] = motionTable[motionOffset + 5];
        this.slotState[slot] = 1;
    }

    /**
     * Called from the main menu on Play; resetStage leaves the scene at the level intro, which
     * shows the stage number before play starts.
     */
    void startGame() {
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.stage = 1;
        this.stageTick = 0;
        this.sceneTimer = 0;
        this.score = 0;
        this.scoreText = "00000";
        resetStage();
    }

    /**
     * Level 5 puts the animStart180 sprites on yRowE in slots 0 to 2, as levels 2 and 8 do, and
     * uses slots 3 to 8 for the sprites that can hit the hero.
     */
    void scriptLevel5() {
        if (this.stageTick < 500) {
            switch (this.stageTick) {
                case 0:
                    spawnSprite(0, animStart180, 70, this.yRowE, motionOffset6);
                    spawnSprite(1, animStart180, 226, this.yRowE, motionOffset6);
                    // Sprites spawned on yRowBottom with a hop row rise out from the bottom edge
                    // of the play area and sink back.
                    spawnSprite(5, animStart100, 100, this.yRowBottom, motionOffset0);
                    spawnSprite(6, animStart100, 180, this.yRowBottom, motionOffset42);
                    return;
                case 50:
                    spawnSprite(2, animStart180, 196, this.yRowE, motionOffset6);
                    spawnSprite(7, animStart100, 176, this.yRowBottom, motionOffset0);
                    spawnSprite(8, animStart100, 256, this.yRowBottom, motionOffset0);
                    return;
                case 100:
                    spawnSprite(0, animStart180, 176, this.yRowE, motionOffset6);
                    spawnSprite(5, animStart185, 176, this.heroTopY, motionOffset24);
                    return;
                case 150:
                    spawnSprite(1, animStart180, 206, this.yRowE, motionOffset6);
                    spawnSprite(4, animStart165, 176, this.yRowG, motionOffset18);
                    return;
                case 200:
                    spawnSprite(0, animStart180, 206, this.yRowE, motionOffset6);
                    spawnSprite(3, animStart165, 176, this.yRowG, motionOffset24);
                    return;
                case 250:
                    spawnSprite(1, animStart180, 206, this.yRowE, motionOffset6);
                    spawnSprite(6, animStart100, 176, this.yRowBottom, motionOffset42);
                    return;
                case 300:
                    spawnSprite(2, animStart180, 176, this.yRowE, motionOffset6);
                    spawnSprite(7, animStart185, 176, this.heroTopY, motionOffset30);
                    return;
                case 350:
                    spawnSprite(0, animStart180, 176, this.yRowE, motionOffset6);
                    spawnSprite(5, animStart100, 216, this.yRowGround, motionOffset42);
                    return;
                case 400:
                    spawnSprite(2, animStart180, 176, this.yRowE, motionOffset6);
                    spawnSprite(6, animStart175, 176, this.yRowD, motionOffset24);
                    spawnSprite(7, animStart100, 216, this.yRowBottom, motionOffset0);
                    return;
                case 450:
                    spawnSprite(1, animStart180, 176, this.yRowE, motionOffset6);
                    spawnSprite(4, animStart165, 176, this.yRowG, motionOffset24);
                    return;
                default:
                    return;
            }
        }
        this.stage++;
        this.scene = SCENE_LEVEL_INTRO;
    }

    /**
     * Draws the slot's current frame at the given position and advances it; it returns true on the
     * call that draws the last frame of the sequence and then restarts at the first entry.
     * Example: at animStart50, entries 50 to 53 are frame 12 and 54 is -1, so the fourth call
     * returns true and the fifth draws entry 50 again.
     */
    boolean animateSprite(int slot, int x, int y) {
        int frameIndex = this.slotFrameStart[slot] + this.frameProgress[slot];
        this.backGraphics.drawImage(this.frameImages[this.frameTable[frameIndex]], x, y, 20);
        this.frameProgress[slot]++;
        // The entry after the current one is always read, so each sequence must end with -1 before
        // the table does.
        if (this.frameTable[frameIndex + 1] == -1) {
            this.frameProgress[slot] = 0;
            return true;
        }
        return false;
    }

    /**
     * Prepares a level: clears the buffer, zeroes scrolling, timers and progress, places the hero
     * at the left of the play area in the idle state, parks the shot, frees scripted slots 0 to 8
     * and picks speedBand. It ends by setting the intro scene; drawLevelIntro calls it and then
     * switches to play, so that order must be kept.
     */
    void resetStage() {
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.stageTick = 0;
        this.sceneTimer = 0;
        this.playerState = PLAYER_IDLE;
        this.skyOffset = 0;
        this.midOffset = 0;
        this.nearOffset = 0;
        this.groundOffset = 0;
        this.stateTimer = 0;
        // The hero's x stays at clipLeft + 16 throughout play; the world scrolls past it instead.
        this.slotX[slotHeroBody] = this.clipLeft + 16;
        this.slotY[slotHeroBody] = this.heroTopY;
        this.slotW[slotHeroBody] = this.frameImages[this.frameTable[this.slotFrameStart[slotHeroBody]]].getWidth();
        this.slotH[slotHeroBody] = this.frameImages[this.frameTable[this.slotFrameStart[slotHeroBody]]].getHeight();
        this.slotState[slotHeroBody] = 1;
        this.frameProgress[slotHeroBody] = 0;
        this.slotFrameStart[slotHeroBody] = animStart0;
        this.slotX[slotHeroLegs] = this.clipLeft + 16;
        this.slotY[slotHeroLegs] = this.heroBottomY;
        this.slotW[slotHeroLegs] = this.frameImages[this.frameTable[this.slotFrameStart[slotHeroLegs]]].getWidth();
        this.slotH[slotHeroLegs] = this.frameImages[this.frameTable[this.slotFrameStart[slotHeroLegs]]].getHeight();
        this.slotState[slotHeroLegs] = 1;
        this.frameProgress[slotHeroLegs] = 0;
        this.slotFrameStart[slotHeroLegs] = animStart20;
        // The shot sits at a fixed place 54 pixels right of the play area's left edge, level with
        // the hero; it never moves, since playScene steps only slots below slotCount.
        this.slotX[slotShot] = this.clipLeft + 20 + 34;
        this.slotY[slotShot] = this.heroTopY + 10;
        this.slotW[slotShot] = this.frameImages[this.frameTable[this.slotFrameStart[slotShot]]].getWidth();
        this.slotH[slotShot] = this.frameImages[this.frameTable[this.slotFrameStart[slotShot]]].getHeight();
        this.slotState[slotShot] = 0;
        this.frameProgress[slotShot] = 0;
        this.slotFrameStart[slotShot] = animStart155;
        // Frees only the scripted slots 0 to 8; the shot and hero slots were set above.
        for (int i = 0; i < this.slotCount; i++) {
            this.slotState[i] = 0;
            this.frameProgress[i] = 0;
        }
        // Stages 1, 4, 7 and 10 are slow, 2, 5 and 8 medium, 3, 6 and 9 fast; any other stage
        // value keeps the previous band.
        if (this.stage == 1 || this.stage == 4 || this.stage == 7 || this.stage == 10) {
            this.speedBand = BAND_SLOW;
        } else if (this.stage == 2 || this.stage == 5 || this.stage == 8) {
            this.speedBand = BAND_MEDIUM;
        } else if (this.stage == 3 || this.stage == 6 || this.stage == 9) {
            this.speedBand = BAND_FAST;
        }
        this.scene = SCENE_LEVEL_INTRO;
    }

    /**
     * Level 6 uses animStart195 sprites on yRowF for slots 0 to 2, as levels 3 and 9 do.
     */
    void scriptLevel6() {
        if (this.stageTick < 500) {
            switch (this.stageTick) {
                case 0:
                    spawnSprite(0, animStart195, 50, this.yRowF, motionOffset6);
                    spawnSprite(5, animStart90, 176, this.yRowC, motionOffset24);
                    return;
                case 50:
                    spawnSprite(1, animStart195, 206, this.yRowF, motionOffset6);
                    spawnSprite(6, animStart95, 176, this.yRowGround, motionOffset42);
                    return;
                case 100:
                    spawnSprite(2, animStart195, 176, this.yRowF, motionOffset6);
                    return;
                case 150:
                    spawnSprite(0, animStart195, 176, this.yRowF, motionOffset6);
                    // Slot 5 gets two spawns in this case; the second call overwrites the first,
                    // so only the animStart90 sprite on yRowC remains.
                    spawnSprite(5, animStart200, 90, this.yRowH, motionOffset42);
                    spawnSprite(5, animStart90, 176, this.yRowC, motionOffset24);
                    return;
                case 200:
                    spawnSprite(1, animStart195, 196, this.yRowF, motionOffset6);
                    spawnSprite(6, animStart200, 176, this.yRowH, motionOffset42);
                    spawnSprite(4, animStart200, 246, this.yRowH, motionOffset0);
                    return;
                case 250:
                    spawnSprite(2, animStart195, 176, this.yRowF, motionOffset6);
                    spawnSprite(7, animStart185, 186, this.yRowI, motionOffset24);
                    spawnSprite(8, animStart185, 216, this.yRowI, motionOffset24);
                    return;
                case 300:
                    spawnSprite(0, animStart195, 186, this.yRowF, motionOffset6);
                    spawnSprite(5, animStart85, 176, this.heroTopY, motionOffset24);
                    return;
                case 350:
                    spawnSprite(1, animStart195, 176, this.yRowF, motionOffset6);
                    spawnSprite(4, animStart85, 176, this.heroTopY, motionOffset24);
                    spawnSprite(6, animStart85, 246, this.heroTopY, motionOffset24);
                    return;
                case 400:
                    spawnSprite(2, animStart195, 196, this.yRowF, motionOffset6);
                    spawnSprite(3, animStart105, 176, this.yRowHero, motionOffset24);
                    spawnSprite(4, animStart200, 226, this.yRowH, motionOffset0);
                    return;
                case 450:
                    spawnSprite(0, animStart195, 176, this.yRowF, motionOffset6);
                    spawnSprite(7, animStart185, 176, this.yRowI, motionOffset30);
                    return;
                default:
                    return;
            }
        }
        this.stage++;
        this.scene = SCENE_LEVEL_INTRO;
    }

    /**
     * Axis-aligned box test with each box shrunk by 4 pixels on every side; it is false unless
     * both slots are in state 1, so a dying hero in state 2 is never hit again. Inset edges that
     * touch count as overlap. Example: A at x 0 width 20 spans 4 to 16, B at x 16 width 20 spans
     * 20 to 32, and since 20 > 16 the result is false.
     */
    boolean overlaps(int slotA, int slotB) {
        if (this.slotState[slotA] == 1 && this.slotState[slotB] == 1) {
            int rightA = (this.slotX[slotA] + this.slotW[slotA]) - 4;
            int rightB = (this.slotX[slotB] + this.slotW[slotB]) - 4;
            int bottomA = (this.slotY[slotA] + this.slotH[slotA]) - 4;
            int bottomB = (this.slotY[slotB] + this.slotH[slotB]) - 4;
            if (rightB < this.slotX[slotA] + 4) {
                return false;
            }
            if (this.slotX[slotB] + 4 > rightA) {
                return false;
            }
            if (bottomB < this.slotY[slotA] + 4) {
                return false;
            }
            if (this.slotY[slotB] + 4 <= bottomA) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Draws the title, corner image and three-row menu, blinking the selected row, then acts on
     * input: UP and DOWN move the selection within 1 to 3 and consume the action, and FIRE opens
     * play, options or info.
     */
    void drawMainMenu() {
        // Resets the clip, which play leaves set to the play area.
        this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        int menuWidth = this.textFont.stringWidth("xx" + this.optionsItem);
        int menuHeight = (this.textFont.getHeight() + 2) * 3;
        int menuX = this.centerX - (menuWidth >> 1);
        int menuY = this.centerY - (menuHeight >> 1);
        this.backGraphics.setColor(0x80);
        this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.backGraphics.drawImage(this.cornerImage, this.screenWidth - this.cornerImage.getWidth(), this.screenHeight - this.cornerImage.getHeight(), 20);
        // Title drawn with a black outline and yellow fill, centred above the menu box.
        drawOutlinedText(this.gameTitle, this.titleFont, 0, 0xFFFF00, this.centerX, menuY - this.titleFont.getHeight() - 8, 17);
        this.backGraphics.setFont(this.textFont);
        this.backGraphics.setColor(0);
        this.backGraphics.drawRect(menuX, menuY, menuWidth, menuHeight);
        this.backGraphics.setColor(0x60);
        this.backGraphics.fillRect(menuX + 1, menuY + 1, menuWidth - 1, menuHeight - 1);
        this.backGraphics.setColor(0xFFFFFF);
        if (this.mainSel == 1) {
            // blinkCounter is read before it is incremented, so the selected label shows only when
            // it held 6 to 9, four frames in ten; with mainSel in 1 to 3, exactly one row
            // increments it each frame.
            if (this.blinkCounter++ > 5) {
                this.backGraphics.drawString(this.playItem, this.centerX, menuY + 2, 17);
            }
        } else {
            this.backGraphics.drawString(this.playItem, this.centerX, menuY + 2, 17);
        }
        if (this.mainSel == 2) {
            if (this.blinkCounter++ > 5) {
                this.backGraphics.drawString(this.optionsItem, this.centerX, menuY + this.textFont.getHeight() + 2, 17);
            }
        } else {
            this.backGraphics.drawString(this.optionsItem, this.centerX, menuY + this.textFont.getHeight() + 2, 17);
        }
        if (this.mainSel == 3) {
            if (this.blinkCounter++ > 5) {
                this.backGraphics.drawString(this.infoItem, this.centerX, menuY + (this.textFont.getHeight() + 2) * 2, 17);
            }
        } else {
            this.backGraphics.drawString(this.infoItem, this.centerX, menuY + (this.textFont.getHeight() + 2) * 2, 17);
        }
        // Wraps the counter back to 0 after 9.
        this.blinkCounter %= 10;
        if (this.keyHeld) {
            if (this.inputAction == UP && this.mainSel > 1) {
                this.inputAction = 0;
                this.mainSel--;
            } else if (this.inputAction == DOWN && this.mainSel < 3) {
                this.inputAction = 0;
                this.mainSel++;
            } else if (this.inputAction == FIRE && this.mainSel == 1) {
                // startGame leaves inputAction as it is and moves to the level intro, which does
                // not read input.
                startGame();
            } else if (this.inputAction == FIRE && this.mainSel == 2) {
                this.inputAction = 0;
                this.scene = SCENE_OPTIONS;
            } else if (this.inputAction == FIRE && this.mainSel == 3) {
                this.inputAction = 0;
                this.scene = SCENE_INFO;
            }
        }
    }

    /**
     * Level 7 repeats the animStart80 row on yRowA from levels 1 and 4, with a denser set of
     * sprites that can hit the hero.
     */
    void scriptLevel7() {
        if (this.stageTick < 500) {
            switch (this.stageTick) {
                case 0:
                    spawnSprite(0, animStart80, 40, this.yRowA, motionOffset6);
                    spawnSprite(5, animStart95, 100, this.yRowGround, motionOffset42);
                    spawnSprite(6, animStart90, 176, this.yRowC, motionOffset24);
                    return;
                case 50:
                    spawnSprite(1, animStart80, 176, this.yRowA, motionOffset6);
                    spawnSprite(5, animStart90, 176, this.yRowC, motionOffset24);
                    spawnSprite(6, animStart95, 216, this.yRowBottom, motionOffset0);
                    spawnSprite(7, animStart95, 276, this.yRowGround, motionOffset42);
                    return;
                case 100:
                    spawnSprite(0, animStart80, 176, this.yRowA, motionOffset6);
                    spawnSprite(4, animStart105, 176, this.yRowHero, motionOffset24);
                    return;
                case 150:
                    spawnSprite(1, animStart80, 196, this.yRowA, motionOffset6);
                    // Slot 4 was spawned at tick 100 and is replaced here, even if that sprite is
                    // still on screen.
                    spawnSprite(4, animStart105, 176, this.yRowHero, motionOffset30);
                    spawnSprite(2, animStart80, 246, this.yRowA, motionOffset6);
                    return;
                case 200:
                    spawnSprite(0, animStart80, 196, this.yRowA, motionOffset6);
                    spawnSprite(5, animStart95, 176, this.yRowGround, motionOffset42);
                    spawnSprite(6, animStart90, 176, this.yRowC, motionOffset24);
                    return;
                case 250:
                    spawnSprite(1, animStart80, 176, this.yRowA, motionOffset6);
                    spawnSprite(7, animStart85, 176, this.yRowD, motionOffset30);
                    return;
                case 300:
                    spawnSprite(2, animStart80, 176, this.yRowA, motionOffset6);
                    spawnSprite(5, animStart85, 176, this.yRowD, motionOffset30);
                    return;
                case 350:
                    spawnSprite(0, animStart80, 176, this.yRowA, motionOffset6);
                    spawnSprite(4, animStart105, 206, this.yRowHero, motionOffset24);
                    return;
                case 400:
                    spawnSprite(2, animStart80, 176, this.yRowA, motionOffset6);
                    spawnSprite(6, animStart85, 176, this.yRowD, motionOffset24);
                    spawnSprite(3, animStart105, 266, this.yRowHero, motionOffset24);
                    return;
                case 450:
                    spawnSprite(1, animStart80, 176, this.yRowA, motionOffset6);
                    spawnSprite(7, animStart85, 176, this.yRowD, motionOffset30);
                    return;
                default:
                    return;
            }
        }
        this.stage++;
        this.scene = SCENE_LEVEL_INTRO;
    }

    /**
     * Adds points and rebuilds scoreText with leading zeros up to five digits; for example a score
     * of 42 gives "000" + 42 = "00042", and from 10000 up the number is shown as is.
     */
    void addScore(int points) {
        this.score += points;
        if (this.score < 10) {
            this.scoreText = "0000" + this.score;
        } else if (this.score >= 10 && this.score < 100) {
            this.scoreText = "000" + this.score;
        } else if (this.score >= 100 && this.score < 1000) {
            this.scoreText = "00" + this.score;
        } else if (this.score >= 1000 && this.score < 10000) {
            this.scoreText = "0" + this.score;
        } else {
            this.scoreText = String.valueOf(this.score);
        }
    }

    /**
     * Loads frame images /s0 to /s(frames - 1), leaving null for any that fail, and allocates
     * every per-slot array at the given size; a null frame fails when a sequence that uses it is
     * sized or drawn.
     */
    void initSlots(int slots, int frames) {
        this.frameImages = new Image[frames];
        for (int k = 0; k < frames; k++) {
            try { this.frameImages[k] = Image.createImage("/s" + k); } catch (Exception e) {}
        }
        this.slotX = new int[slots];
        this.slotY = new int[slots];
        this.slotW = new int[slots];
        this.slotH = new int[slots];
        this.slotState = new int[slots];
        this.frameProgress = new int[slots];
        this.motionXStart = new int[slots];
        this.motionYStart = new int[slots];
        this.motionXEnd = new int[slots];
        this.motionYEnd = new int[slots];
        this.motionXStep = new int[slots];
        this.motionYStep = new int[slots];
        this.motionXProgress = new int[slots];
        this.motionYProgress = new int[slots];
        for (int l = 0; l < slots; l++) {
            this.slotState[l] = 0;
        }
    }

    /**
     * Same layout and blink logic as the main menu, listing three speeds; FIRE stores the matching
     * frameDelay of 30, 20 or 10 ms and returns to the main menu. optionSel is kept, so reopening
     * the menu shows the last choice.
     */
    void drawSpeedMenu() {
        this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The box width is one label's width plus two characters of padding.
        int menuWidth = this.textFont.stringWidth("xx" + this.speedMedium);
        int menuHeight = (this.textFont.getHeight() + 2) * 3;
        int menuX = this.centerX - (menuWidth >> 1);
        int menuY = this.centerY - (menuHeight >> 1);
        this.backGraphics.setColor(0x80);
        this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.backGraphics.setFont(this.textFont);
        this.backGraphics.setColor(0xFFCF00);
        this.backGraphics.drawString(this.speedTitle, this.centerX, menuY - this.textFont.getHeight() - 8, 17);
        this.backGraphics.setColor(0);
        this.backGraphics.drawRect(menuX, menuY, menuWidth, menuHeight);
        this.backGraphics.setColor(0x60);
        this.backGraphics.fillRect(menuX + 1, menuY + 1, menuWidth - 1, menuHeight - 1);
        this.backGraphics.setColor(0xFFFFFF);
        if (this.optionSel == 1) {
            if (this.blinkCounter++ > 5) {
                this.backGraphics.drawString(this.speedSlow, this.centerX, menuY + 2, 17);
            }
        } else {
            this.backGraphics.drawString(this.speedSlow, this.centerX, menuY + 2, 17);
        }
        if (this.optionSel == 2) {
            if (this.blinkCounter++ > 5) {
                this.backGraphics.drawString(this.speedMedium, this.centerX, menuY + this.textFont.getHeight() + 2, 17);
            }
        } else {
            this.backGraphics.drawString(this.speedMedium, this.centerX, menuY + this.textFont.getHeight() + 2, 17);
        }
        if (this.optionSel == 3) {
            if (this.blinkCounter++ > 5) {
                this.backGraphics.drawString(this.speedFast, this.centerX, menuY + (this.textFont.getHeight() + 2) * 2, 17);
            }
        } else {
            this.backGraphics.drawString(this.speedFast, this.centerX, menuY + (this.textFont.getHeight() + 2) * 2, 17);
        }
        this.blinkCounter %= 10;
        if (this.keyHeld) {
            if (this.inputAction == UP && this.optionSel > 1) {
                this.inputAction = 0;
                this.optionSel--;
            } else if (this.inputAction == DOWN && this.optionSel < 3) {
                this.inputAction = 0;
                this.optionSel++;
            } else if (this.inputAction == FIRE && this.optionSel == 1) {
                this.frameDelay = 30;
                this.inputAction = 0;
                this.scene = SCENE_MAIN_MENU;
            } else if (this.inputAction == FIRE && this.optionSel == 2) {
                this.frameDelay = 20;
                this.inputAction = 0;
                this.scene = SCENE_MAIN_MENU;
            } else if (this.inputAction == FIRE && this.optionSel == 3) {
                this.frameDelay = 10;
                this.inputAction = 0;
                this.scene = SCENE_MAIN_MENU;
            }
        }
    }

    /**
     * Level 8 spawns three sprites at tick 0 and fills slots 3 to 8 more often than levels 2 and
     * 5, which use the same animStart180 row.
     */
    void scriptLevel8() {
        if (this.stageTick < 500) {
            switch (this.stageTick) {
                case 0:
                    spawnSprite(0, animStart180, 76, this.yRowE, motionOffset6);
                    spawnSprite(5, animStart185, 176, this.heroTopY, motionOffset30);
                    spawnSprite(6, animStart100, 216, this.yRowBottom, motionOffset42);
                    return;
                case 50:
                    spawnSprite(1, animStart180, 226, this.yRowE, motionOffset6);
                    spawnSprite(3, animStart165, 196, this.yRowG, motionOffset24);
                    return;
                case 100:
                    spawnSprite(2, animStart180, 176, this.yRowE, motionOffset6);
                    spawnSprite(7, animStart175, 176, this.yRowD, motionOffset30);
                    return;
                case 150:
                    spawnSprite(0, animStart180, 206, this.yRowE, motionOffset6);
                    spawnSprite(4, animStart165, 176, this.yRowG, motionOffset24);
                    return;
                case 200:
                    spawnSprite(1, animStart180, 176, this.yRowE, motionOffset6);
                    spawnSprite(3, animStart165, 176, this.yRowG, motionOffset24);
                    spawnSprite(4, animStart165, 246, this.yRowG, motionOffset24);
                    return;
                case 250:
                    spawnSprite(2, animStart180, 206, this.yRowE, motionOffset6);
                    spawnSprite(6, animStart100, 176, this.yRowBottom, motionOffset42);
                    spawnSprite(3, animStart165, 216, this.yRowG, motionOffset24);
                    return;
                case 300:
                    spawnSprite(0, animStart180, 176, this.yRowE, motionOffset6);
                    spawnSprite(7, animStart185, 176, this.heroTopY, motionOffset30);
                    spawnSprite(8, animStart100, 206, this.yRowBottom, motionOffset42);
                    return;
                case 350:
                    spawnSprite(1, animStart180, 176, this.yRowE, motionOffset6);
                    spawnSprite(5, animStart100, 186, this.yRowBottom, motionOffset42);
                    spawnSprite(6, animStart100, 256, this.yRowBottom, motionOffset0);
                    return;
                case 400:
                    spawnSprite(2, animStart180, 176, this.yRowE, motionOffset6);
                    spawnSprite(8, animStart100, 196, this.yRowBottom, motionOffset0);
                    spawnSprite(7, animStart175, 176, this.heroTopY, motionOffset24);
                    return;
                case 450:
                    spawnSprite(0, animStart180, 176, this.yRowE, motionOffset6);
                    spawnSprite(3, animStart165, 176, this.yRowG, motionOffset30);
                    spawnSprite(4, animStart165, 246, this.yRowG, motionOffset30);
                    return;
                default:
                    return;
            }
        }
        this.stage++;
        this.scene = SCENE_LEVEL_INTRO;
    }

    /**
     * Runs after the hero update and background draw but before scripted slots move, so it tests
     * the hero's new position against the enemies' positions from the previous frame.
     */
    void checkCollisions() {
        // Only slots 3 and 4 can be shot; each hit frees the slot and adds 200 points. The shot
        // stays active, so one shot can hit both.
        if (overlaps(slotShot, 3)) {
            this.slotState[3] = 0;
            addScore(200);
        }
        if (overlaps(slotShot, 4)) {
            this.slotState[4] = 0;
            addScore(200);
        }
        // Slots 3 to 9 are tested against both hero slots, so slots 0 to 2 never harm the hero.
        // After the first hit both hero slots are in state 2 with the death sequences, and
        // overlaps returns false for the rest of the loop.
        for (int i = 3; i < 10; i++) {
            if (overlaps(slotHeroBody, i) || overlaps(slotHeroLegs, i)) {
                this.slotState[slotHeroBody] = 2;
                this.frameProgress[slotHeroBody] = 0;
                this.slotFrameStart[slotHeroBody] = animStart115;
                this.slotState[slotHeroLegs] = 2;
                this.frameProgress[slotHeroLegs] = 0;
                this.slotFrameStart[slotHeroLegs] = animStart135;
            }
        }
    }

    /**
     * Moves the slot by the curve value at start plus progress, minus scrollStep so that scripted
     * sprites drift left with the scenery, then advances progress; it returns true and restarts
     * when that curve index was the last before motionXEnd. With motionOffset12 (start 1, end 1,
     * step 0), each call moves by -1 - scrollStep and restarts at once.
     */
    boolean stepX(int i) {
        int curve = this.motionXStart[i] + this.motionXProgress[i];
        this.slotX[i] += this.deltaX[curve] - this.scrollStep;
        this.motionXProgress[i] += this.motionXStep[i];
        // With a step of 0 and an end well past the start, as in motionOffset0, the index stays
        // fixed and the slot moves only with the scroll.
        if (curve + 1 >= this.motionXEnd[i]) {
            this.motionXProgress[i] = 0;
            return true;
        }
        return false;
    }

    /**
     * Makes run leave its loop after the frame in progress; startLoop can start it again.
     */
    void stopLoop() {
        this.stopped = true;
    }

    /**
     * Level 9 uses the fastest horizontal row, motionOffset36, and spawns three sprites in most
     * cases.
     */
    void scriptLevel9() {
        if (this.stageTick < 500) {
            switch (this.stageTick) {
                case 0:
                    spawnSprite(0, animStart195, 10, this.yRowF, motionOffset6);
                    spawnSprite(5, animStart90, 176, this.yRowC, motionOffset24);
                    spawnSprite(6, animStart90, 216, this.yRowC, motionOffset24);
                    return;
                case 50:
                    spawnSprite(1, animStart195, 176, this.yRowF, motionOffset6);
                    spawnSprite(3, animStart105, 176, this.yRowHero, motionOffset24);
                    spawnSprite(4, animStart105, 246, this.yRowHero, motionOffset24);
                    return;
                case 100:
                    spawnSprite(2, animStart195, 176, this.yRowF, motionOffset6);
                    spawnSprite(5, animStart185, 176, this.yRowI, motionOffset18);
                    spawnSprite(6, animStart185, 206, this.yRowI, motionOffset18);
                    return;
                case 150:
                    spawnSprite(0, animStart195, 176, this.yRowF, motionOffset6);
                    spawnSprite(5, animStart200, 186, this.yRowH, motionOffset42);
                    spawnSprite(6, animStart185, 206, this.yRowI, motionOffset24);
                    return;
                case 200:
                    spawnSprite(1, animStart195, 196, this.yRowF, motionOffset6);
                    spawnSprite(3, animStart105, 176, this.yRowHero, motionOffset30);
                    spawnSprite(4, animStart105, 246, this.yRowHero, motionOffset30);
                    return;
                case 250:
                    spawnSprite(2, animStart195, 176, this.yRowF, motionOffset6);
                    spawnSprite(7, animStart185, 286, this.yRowI, motionOffset24);
                    spawnSprite(5, animStart85, 176, this.heroTopY, motionOffset24);
                    return;
                case 300:
                    spawnSprite(0, animStart195, 186, this.yRowF, motionOffset6);
                    spawnSprite(6, animStart95, 176, this.yRowGround, motionOffset0);
                    spawnSprite(7, animStart95, 236, this.yRowGround, motionOffset42);
                    return;
                case 350:
                    spawnSprite(1, animStart195, 176, this.yRowF, motionOffset6);
                    spawnSprite(4, animStart85, 176, this.heroTopY, motionOffset24);
                    spawnSprite(3, animStart105, 286, this.yRowHero, motionOffset24);
                    return;
                case 400:
                    spawnSprite(2, animStart195, 196, this.yRowF, motionOffset6);
                    // motionOffset36 moves this sprite 8 pixels left per frame on top of the
                    // scroll.
                    spawnSprite(5, animStart85, 176, this.heroTopY, motionOffset36);
                    spawnSprite(8, animStart95, 176, this.yRowGround, motionOffset0);
                    return;
                case 450:
                    spawnSprite(0, animStart195, 176, this.yRowF, motionOffset6);
                    spawnSprite(6, animStart200, 176, this.yRowH, motionOffset42);
                    spawnSprite(7, animStart200, 236, this.yRowH, motionOffset0);
                    return;
                default:
                    return;
            }
        }
        this.stage++;
        this.scene = SCENE_LEVEL_INTRO;
    }

    /**
     * Fills the 200-entry curves: 1 to 5 move left by 1, 2, 4, 6 and 8 pixels; 10 to 29 hop up 4
     * per entry for ten entries and back down; 30 to 69 hop 2 per entry for twenty each way; 70 to
     * 189 pause for 40 entries, then go 1 up for 40 and 1 down for 40. Each hop ends at its start
     * height, and the unassigned entries 6 to 9 and 190 to 199 stay 0.
     */
    void initMotionTables() {
        this.deltaX = new int[200];
        this.deltaY = new int[200];
        this.deltaX[0] = 0;
        this.deltaY[0] = 0;
        this.deltaX[1] = -1;
        this.deltaY[1] = 0;
        this.deltaX[2] = -2;
        this.deltaY[2] = 0;
        this.deltaX[3] = -4;
        this.deltaY[3] = 0;
        this.deltaX[4] = -6;
        this.deltaY[4] = 0;
        this.deltaX[5] = -8;
        this.deltaY[5] = 0;
        for (int i = 10; i < 20; i++) {
            this.deltaX[i] = 0;
            this.deltaY[i] = -4;
        }
        for (int j = 20; j < 30; j++) {
            this.deltaX[j] = 0;
            this.deltaY[j] = 4;
        }
        for (int k = 30; k < 50; k++) {
            this.deltaX[k] = 0;
            this.deltaY[k] = -2;
        }
        for (int l = 50; l < 70; l++) {
            this.deltaX[l] = 0;
            this.deltaY[l] = 2;
        }
        for (int i1 = 70; i1 < 110; i1++) {
            this.deltaX[i1] = 0;
            this.deltaY[i1] = 0;
        }
        for (int j1 = 110; j1 < 150; j1++) {
            this.deltaX[j1] = 0;
            this.deltaY[j1] = -1;
        }
        for (int k1 = 150; k1 < 190; k1++) {
            this.deltaX[k1] = 0;
            this.deltaY[k1] = 1;
        }
    }

    /**
     * Same scheme as stepX on the Y curve, without the scroll term. With motionOffset42 (30 to 70,
     * step 1) the index runs from 30 to 69, moving -2 for 20 frames and +2 for 20, and progress
     * resets at index 69, so the hop repeats every 40 frames.
     */
    boolean stepY(int i) {
        int curve = this.motionYStart[i] + this.motionYProgress[i];
        this.slotY[i] += this.deltaY[curve];
        this.motionYProgress[i] += this.motionYStep[i];
        if (curve + 1 >= this.motionYEnd[i]) {
            this.motionYProgress[i] = 0;
            return true;
        }
        return false;
    }

    /**
     * First level; as in every level, the hero must scroll for 500 frames to reach the end, since
     * stageTick grows only while scrolling.
     */
    void scriptLevel1() {
        if (this.stageTick < 500) {
            switch (this.stageTick) {
                case 0:
                    spawnSprite(0, animStart80, 100, this.yRowA, motionOffset6);
                    spawnSprite(1, animStart80, 236, this.yRowA, motionOffset6);
                    spawnSprite(3, animStart105, 236, this.yRowHero, motionOffset18);
                    return;
                case 50:
                    spawnSprite(2, animStart80, 176, this.yRowA, motionOffset6);
                    // motionOffset48 waits 40 frames, rises 1 pixel per frame for 40 frames, then
                    // sinks back over 40.
                    spawnSprite(7, animStart95, 276, this.yRowGround, motionOffset48);
                    return;
                case 100:
                    spawnSprite(0, animStart80, 176, this.yRowA, motionOffset6);
                    return;
                case 150:
                    spawnSprite(1, animStart80, 176, this.yRowA, motionOffset6);
                    spawnSprite(5, animStart90, 176, this.yRowC, motionOffset18);
                    spawnSprite(2, animStart80, 236, this.yRowA, motionOffset6);
                    return;
                case 200:
                    spawnSprite(0, animStart80, 206, this.yRowA, motionOffset6);
                    spawnSprite(5, animStart95, 176, this.yRowGround, motionOffset48);
                    return;
                case 250:
                    spawnSprite(1, animStart80, 176, this.yRowA, motionOffset6);
                    spawnSprite(6, animStart85, 176, this.yRowD, motionOffset24);
                    return;
                case 300:
                    spawnSprite(2, animStart80, 196, this.yRowA, motionOffset6);
                    spawnSprite(7, animStart85, 176, this.heroTopY, motionOffset24);
                    return;
                case 350:
                    spawnSprite(0, animStart80, 186, this.yRowA, motionOffset6);
                    spawnSprite(4, animStart105, 176, this.yRowHero, motionOffset18);
                    return;
                case 400:
                    spawnSprite(2, animStart80, 176, this.yRowA, motionOffset6);
                    spawnSprite(5, animStart85, 176, this.heroTopY, motionOffset24);
                    return;
                case 450:
                    spawnSprite(1, animStart80, 176, this.yRowA, motionOffset6);
                    spawnSprite(6, animStart90, 176, this.yRowC, motionOffset18);
                    return;
                default:
                    return;
            }
        }
        this.stage++;
        this.scene = SCENE_LEVEL_INTRO;
    }

    /**
     * Draws the sky, middle and near layers back to front, each twice side by side and shifted
     * left by its offset; an offset past scrollWrap returns to 0. For example a skyOffset of 30
     * draws copies at x -30 and scrollWrap - 30. The ground is drawn separately, after the
     * sprites.
     */
    void drawHeroBackground() {
        if (this.skyOffset > this.scrollWrap) {
            this.skyOffset = 0;
        }
        this.backGraphics.drawImage(this.bgSky, -this.skyOffset, this.skyY, 20);
        this.backGraphics.drawImage(this.bgSky, (-this.skyOffset) + this.scrollWrap, this.skyY, 20);
        if (this.midOffset > this.scrollWrap) {
            this.midOffset = 0;
        }
        this.backGraphics.drawImage(this.bgMid, -this.midOffset, this.midY, 20);
        this.backGraphics.drawImage(this.bgMid, (-this.midOffset) + this.scrollWrap, this.midY, 20);
        if (this.nearOffset > this.scrollWrap) {
            this.nearOffset = 0;
        }
        this.backGraphics.drawImage(this.bgNear, -this.nearOffset, this.nearY, 20);
        this.backGraphics.drawImage(this.bgNear, (-this.nearOffset) + this.scrollWrap, this.nearY, 20);
    }

    /**
     * Same effect as stopLoop: run exits after the frame in progress.
     */
    void stopRunning() {
        this.stopped = true;
    }

    /**
     * Shown after level 10; it ignores keys and returns to the main menu after 301 frames, because
     * sceneTimer is compared before it is incremented and counts 0 to 300.
     */
    void drawCongrats() {
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.backGraphics.setFont(this.titleFont);
        this.backGraphics.setColor(0xFF0000);
        this.backGraphics.drawString(this.congratsTitle, this.centerX, this.centerY - (this.titleFont.getHeight() >> 1), 17);
        this.backGraphics.setFont(this.textFont);
        this.backGraphics.setColor(0xFFFFFF);
        this.backGraphics.drawString(this.congratsText, this.centerX, this.centerY + (this.titleFont.getHeight() >> 1), 17);
        if (this.sceneTimer++ == 300) {
            this.inputAction = 0;
            this.scene = SCENE_MAIN_MENU;
        }
    }

    /**
     * Final level: it uses no slots 0 to 2, and at tick 500 it shows the congratulations screen
     * instead of moving to another stage.
     */
    void scriptLevel10() {
        if (this.stageTick < 500) {
            switch (this.stageTick) {
                case 0:
                    spawnSprite(3, animStart165, 176, this.yRowG, motionOffset24);
                    spawnSprite(4, animStart165, 256, this.yRowG, motionOffset24);
                    spawnSprite(5, animStart100, 80, this.yRowBottom, motionOffset42);
                    return;
                case 50:
                    spawnSprite(3, animStart105, 176, this.yRowHero, motionOffset24);
                    spawnSprite(4, animStart105, 256, this.yRowHero, motionOffset24);
                    spawnSprite(5, animStart95, 216, this.yRowBottom, motionOffset42);
                    return;
                case 100:
                    spawnSprite(5, animStart100, 176, this.yRowBottom, motionOffset42);
                    spawnSprite(7, animStart175, 176, this.yRowD, motionOffset36);
                    return;
                case 150:
                    spawnSprite(3, animStart165, 176, this.yRowG, motionOffset36);
                    spawnSprite(4, animStart165, 256, this.yRowG, motionOffset36);
                    return;
                case 200:
                    spawnSprite(3, animStart105, 176, this.yRowHero, motionOffset30);
                    spawnSprite(4, animStart175, 246, this.yRowBottom, motionOffset30);
                    return;
                case 250:
                    spawnSprite(6, animStart100, 176, this.yRowBottom, motionOffset42);
                    spawnSprite(3, animStart165, 216, this.yRowG, motionOffset36);
                    return;
                case 300:
                    spawnSprite(7, animStart185, 176, this.heroTopY, motionOffset36);
                    spawnSprite(8, animStart100, 206, this.yRowBottom, motionOffset42);
                    return;
                case 350:
                    spawnSprite(5, animStart100, 186, this.yRowBottom, motionOffset42);
                    spawnSprite(6, animStart100, 256, this.yRowBottom, motionOffset0);
                    return;
                case 400:
                    spawnSprite(8, animStart100, 196, this.yRowBottom, motionOffset0);
                    spawnSprite(7, animStart175, 176, this.yRowD, motionOffset36);
                    return;
                case 450:
                    spawnSprite(3, animStart165, 176, this.yRowG, motionOffset36);
                    spawnSprite(4, animStart165, 246, this.yRowG, motionOffset36);
                    return;
                default:
                    return;
            }
        }
        // Clears any pending action before leaving play.
        this.inputAction = 0;
        this.scene = SCENE_CONGRATS;
    }

    /**
     * Ground layer drawn after the sprites so it covers their lower parts; it wraps with two
     * copies like the other layers, and its offset moves at the full scroll rate.
     */
    void drawGroundStrip() {
        if (this.groundOffset > this.scrollWrap) {
            this.groundOffset = 0;
        }
        this.backGraphics.drawImage(this.bgGround, -this.groundOffset, this.groundY, 20);
        this.backGraphics.drawImage(this.bgGround, -this.groundOffset + this.scrollWrap, this.groundY, 20);
    }

    /**
     * Draws the text eight times in outlineColor, at every one-pixel offset around (x, y), then
     * once in fillColor on top, which gives a one-pixel outline; the font and fill colour stay set
     * on backGraphics afterwards.
     */
    void drawOutlinedText(String text, Font font, int outlineColor, int fillColor, int x, int y, int anchor) {
        this.backGraphics.setFont(font);
        this.backGraphics.setColor(outlineColor);
        this.backGraphics.drawString(text, x - 1, y - 1, anchor);
        this.backGraphics.drawString(text, x - 1, y, anchor);
        this.backGraphics.drawString(text, x - 1, y + 1, anchor);
        this.backGraphics.drawString(text, x, y - 1, anchor);
        this.backGraphics.drawString(text, x, y + 1, anchor);
        this.backGraphics.drawString(text, x + 1, y - 1, anchor);
        this.backGraphics.drawString(text, x + 1, y, anchor);
        this.backGraphics.drawString(text, x + 1, y + 1, anchor);
        this.backGraphics.setColor(fillColor);
        this.backGraphics.drawString(text, x, y, anchor);
    }

    /**
     * One play frame, in an order the rest relies on: the level script spawns, the hero state
     * updates, layer offsets advance, the background draws, collisions are tested, scripted slots
     * move and are culled, sprites draw, the ground covers them, and then progress and score
     * advance and the score is drawn.
     */
    void playScene() {
        switch (this.stage) {
            case 1: scriptLevel1(); break;
            case 2: scriptLevel2(); break;
            case 3: scriptLevel3(); break;
            case 4: scriptLevel4(); break;
            case 5: scriptLevel5(); break;
            case 6: scriptLevel6(); break;
            case 7: scriptLevel7(); break;
            case 8: scriptLevel8(); break;
            case 9: scriptLevel9(); break;
            case 10: scriptLevel10(); break;
            default: break;
        }
        // Reset each frame, so the world scrolls only on frames where the RIGHT handling below
        // sets it.
        this.scrollStep = 0;
        // While a shot is live, all hero input and movement is skipped, so the hero neither moves
        // nor scrolls until the 8-frame shot sequence ends.
        if (this.slotState[slotShot] == 0) {
            if (this.playerState == PLAYER_JUMP_UP) {
                // stateTimer is compared before it is incremented: values 0 to 9 lift both hero
                // slots 4 pixels each, 40 in all, and the eleventh frame switches to falling.
                if (this.stateTimer++ < 10) {
                    this.slotY[slotHeroBody] -= 4;
                    this.slotY[slotHeroLegs] -= 4;
                } else {
                    this.playerState = PLAYER_JUMP_DOWN;
                    this.stateTimer = 0;
                    this.playerState = PLAYER_JUMP_DOWN;
                }
            } else if (this.playerState == PLAYER_JUMP_DOWN) {
                // Falls 4 pixels for ten frames back to the start height, then returns to idle
                // with the walking sequences; the idle branch replaces those with the idle frames
                // on the next frame.
                if (this.stateTimer++ < 10) {
                    this.slotY[slotHeroBody] += 4;
                    this.slotY[slotHeroLegs] += 4;
                } else {
                    this.stateTimer = 0;
                    this.playerState = PLAYER_IDLE;
                    this.slotFrameStart[slotHeroBody] = animStart0;
                    this.slotFrameStart[slotHeroLegs] = animStart20;
                }
            } else if (this.playerState == PLAYER_IDLE) {
                // Runs on every idle frame, restoring standing height and the idle frames, so a
                // crouch offset lasts only for the frame that applied it.
                this.slotY[slotHeroBody] = this.heroTopY;
                this.slotY[slotHeroLegs] = this.heroBottomY;
                this.frameProgress[slotHeroBody] = 0;
                this.frameProgress[slotHeroLegs] = 0;
                this.slotFrameStart[slotHeroBody] = animStart60;
                this.slotFrameStart[slotHeroLegs] = animStart65;
            }
            if (this.keyHeld) {
                // RIGHT scrolls in any state, so the hero can move forward while jumping; it
                // switches to the walking sequences only from idle.
                if (this.inputAction == RIGHT) {
                    this.scrollStep = 4;
                    if (this.playerState == PLAYER_IDLE) {
                        this.playerState = PLAYER_WALK;
                        this.frameProgress[slotHeroBody] = 0;
                        this.frameProgress[slotHeroLegs] = 0;
                        this.slotFrameStart[slotHeroBody] = animStart0;
                        this.slotFrameStart[slotHeroLegs] = animStart20;
                    }
                } else if (this.inputAction == UP && this.playerState == PLAYER_IDLE) {
                    this.frameProgress[slotHeroBody] = 0;
                    this.frameProgress[slotHeroLegs] = 0;
                    this.playerState = PLAYER_JUMP_UP;
                    this.slotFrameStart[slotHeroBody] = animStart40;
                    this.slotFrameStart[slotHeroLegs] = animStart45;
                } else if (this.inputAction == DOWN && this.playerState == PLAYER_IDLE) {
                    // Crouch lowers both hero slots 25 pixels for this frame; since the idle
                    // branch restores heroTopY on the next frame, the crouch holds only while DOWN
                    // stays held and is applied again.
                    this.slotY[slotHeroBody] += 25;
                    this.slotY[slotHeroLegs] += 25;
                    this.frameProgress[slotHeroBody] = 0;
                    this.slotFrameStart[slotHeroBody] = animStart70;
                    this.frameProgress[slotHeroLegs] = 0;
                    this.slotFrameStart[slotHeroLegs] = animStart75;
                } else if (this.inputAction == FIRE && this.playerState == PLAYER_IDLE) {
                    this.frameProgress[slotHeroBody] = 0;
                    this.slotFrameStart[slotHeroBody] = animStart50;
                    this.frameProgress[slotHeroLegs] = 0;
                    this.slotFrameStart[slotHeroLegs] = animStart55;
                    this.slotState[slotShot] = 1;
                    this.frameProgress[slotShot] = 0;
                    this.slotFrameStart[slotShot] = animStart155;
                    this.inputAction = 0;
                } else if (this.playerState == PLAYER_WALK) {
                    this.playerState = PLAYER_IDLE;
                }
            } else if (this.playerState == PLAYER_WALK) {
                this.playerState = PLAYER_IDLE;
            }
        }
        // Parallax: with scrollStep 4 the sky moves 1, the middle layer 2 and the near layer 4
        // pixels per frame.
        this.skyOffset += this.scrollStep >> 2;
        this.midOffset += this.scrollStep >> 1;
        this.nearOffset += this.scrollStep;
        drawHeroBackground();
        checkCollisions();
        for (int i = 0; i < this.slotCount; i++) {
            // A slot is freed once its right edge passes left of x 0; otherwise an active slot
            // moves by its curves.
            if (this.slotX[i] < -this.slotW[i]) {
                this.slotState[i] = 0;
            } else if (this.slotState[i] == 1) {
                stepX(i);
                stepY(i);
            }
        }
        for (int j = 0; j < this.slotCount; j++) {
            if (this.slotState[j] == 1) {
                animateSprite(j, this.slotX[j], this.slotY[j]);
            }
        }
        // The lower hero sprite is drawn first so the upper one lies over it.
        if (this.slotState[slotHeroBody] == 1) {
            animateSprite(slotHeroLegs, this.slotX[slotHeroLegs], this.slotY[slotHeroLegs]);
            animateSprite(slotHeroBody, this.slotX[slotHeroBody], this.slotY[slotHeroBody]);
        }
        // The shot slot is freed on the frame its sequence draws its last entry.
        if (this.slotState[slotShot] == 1 && animateSprite(slotShot, this.slotX[slotShot], this.slotY[slotShot])) {
            this.slotState[slotShot] = 0;
        }
        this.groundOffset += this.scrollStep;
        drawGroundStrip();
        // stageTick grows by 4 >> 2 = 1 on scrolling frames and not at all while the hero stands
        // still; the script is called every frame, so a matching case runs again on each frame the
        // hero stays at that tick.
        this.stageTick += this.scrollStep >> 2;
        if (this.scrollStep != 0) {
            // One point for each frame scrolled.
            addScore(1);
        }
        String s = this.scoreLabel + this.scoreText;
        this.backGraphics.setColor(0);
        this.backGraphics.drawString(s, this.centerX, this.clipTop + 2, 17);
        this.backGraphics.setColor(0xFF8040);
        this.backGraphics.drawString(s, this.centerX, this.clipTop + 1, 17);
    }

    /**
     * Level 2 mixes bottom-row hoppers with sprites at hero height; its slots 0 to 2 use the
     * animStart180 row on yRowE.
     */
    void scriptLevel2() {
        if (this.stageTick < 500) {
            switch (this.stageTick) {
                case 0:
                    spawnSprite(0, animStart180, 70, this.yRowE, motionOffset6);
                    spawnSprite(1, animStart180, 226, this.yRowE, motionOffset6);
                    spawnSprite(3, animStart165, 196, this.yRowG, motionOffset18);
                    return;
                case 50:
                    spawnSprite(2, animStart180, 176, this.yRowE, motionOffset6);
                    spawnSprite(5, animStart185, 176, this.heroTopY, motionOffset18);
                    spawnSprite(6, animStart100, 216, this.yRowBottom, motionOffset0);
                    return;
                case 100:
                    spawnSprite(0, animStart180, 176, this.yRowE, motionOffset6);
                    spawnSprite(7, animStart175, 176, this.yRowD, motionOffset24);
                    return;
                case 150:
                    spawnSprite(1, animStart180, 206, this.yRowE, motionOffset6);
                    spawnSprite(4, animStart165, 176, this.yRowG, motionOffset18);
                    return;
                case 200:
                    spawnSprite(0, animStart180, 206, this.yRowE, motionOffset6);
                    spawnSprite(5, animStart185, 176, this.yRowI, motionOffset24);
                    return;
                case 250:
                    spawnSprite(1, animStart180, 206, this.yRowE, motionOffset6);
                    spawnSprite(6, animStart100, 176, this.yRowBottom, motionOffset42);
                    return;
                case 300:
                    spawnSprite(2, animStart180, 176, this.yRowE, motionOffset6);
                    spawnSprite(7, animStart185, 176, this.heroTopY, motionOffset24);
                    return;
                case 350:
                    spawnSprite(0, animStart180, 176, this.yRowE, motionOffset6);
                    spawnSprite(5, animStart100, 216, this.yRowBottom, motionOffset42);
                    return;
                case 400:
                    spawnSprite(2, animStart180, 176, this.yRowE, motionOffset6);
                    spawnSprite(6, animStart175, 176, this.yRowD, motionOffset24);
                    return;
                case 450:
                    spawnSprite(1, animStart180, 176, this.yRowE, motionOffset6);
                    spawnSprite(4, animStart165, 176, this.yRowG, motionOffset18);
                    return;
                default:
                    return;
            }
        }
        this.stage++;
        this.scene = SCENE_LEVEL_INTRO;
    }

    /**
     * Shows this canvas and starts the frame thread; a new Thread is made only when there is none
     * or the old one has ended, and start runs only when that thread is not alive. Any exception
     * is swallowed.
     */
    void startLoop() {
        try {
            this.display.setCurrent(this);
            this.stopped = false;
            if (this.gameThread == null || !this.gameThread.isAlive()) {
                this.gameThread = new Thread(this);
            }
            if (!this.gameThread.isAlive()) {
                this.gameThread.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the stage number for 61 frames, since introTimer is compared before it is incremented,
     * then resets the stage, clips drawing to the play area and enters play; resetStage sets the
     * scene to the intro, so the assignment to play must come after it.
     */
    void drawLevelIntro() {
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.backGraphics.setFont(this.titleFont);
        String s = this.levelLabel + this.stage;
        this.backGraphics.setColor(0xCFFF);
        this.backGraphics.drawString(s, this.centerX, this.centerY - (this.titleFont.getHeight() >> 1), 17);
        if (this.introTimer++ == 60) {
            resetStage();
            this.introTimer = 0;
            this.backGraphics.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft, this.clipBottom - this.clipTop);
            this.backGraphics.setFont(this.textFont);
            this.scene = SCENE_PLAY;
        }
    }

    /**
     * Leaves on a held FIRE or after 301 frames; with FIRE held, the || short-circuits and
     * sceneTimer does not advance.
     */
    void drawGameOver() {
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.backGraphics.setFont(this.titleFont);
        this.backGraphics.setColor(0xFFFFFF);
        this.backGraphics.drawString(this.gameOverText, this.centerX, this.centerY - (this.titleFont.getHeight() >> 1), 17);
        if (this.keyHeld && this.inputAction == FIRE || this.sceneTimer++ == 300) {
            this.inputAction = 0;
            this.scene = SCENE_MAIN_MENU;
        }
    }

    /**
     * Level 3 starts with a bottom-row hopper and uses the animStart195 row on yRowF for slots 0
     * to 2.
     */
    void scriptLevel3() {
        if (this.stageTick < 500) {
            switch (this.stageTick) {
                case 0:
                    spawnSprite(0, animStart195, 50, this.yRowF, motionOffset6);
                    spawnSprite(5, animStart200, 90, this.yRowH, motionOffset42);
                    return;
                case 50:
                    spawnSprite(1, animStart195, 176, this.yRowF, motionOffset6);
                    spawnSprite(6, animStart95, 276, this.yRowGround, motionOffset48);
                    return;
                case 100:
                    spawnSprite(2, animStart195, 176, this.yRowF, motionOffset6);
                    return;
                case 150:
                    spawnSprite(0, animStart195, 176, this.yRowF, motionOffset6);
                    spawnSprite(5, animStart90, 176, this.yRowC, motionOffset24);
                    return;
                case 200:
                    spawnSprite(1, animStart195, 196, this.yRowF, motionOffset6);
                    spawnSprite(6, animStart200, 176, this.yRowH, motionOffset0);
                    return;
                case 250:
                    spawnSprite(2, animStart195, 176, this.yRowF, motionOffset6);
                    spawnSprite(7, animStart185, 176, this.yRowI, motionOffset24);
                    return;
                case 300:
                    spawnSprite(0, animStart195, 186, this.yRowF, motionOffset6);
                    spawnSprite(5, animStart85, 176, this.heroTopY, motionOffset24);
                    return;
                case 350:
                    spawnSprite(1, animStart195, 176, this.yRowF, motionOffset6);
                    spawnSprite(4, animStart105, 176, this.yRowHero, motionOffset18);
                    return;
                case 400:
                    spawnSprite(2, animStart195, 196, this.yRowF, motionOffset6);
                    spawnSprite(3, animStart105, 176, this.yRowHero, motionOffset24);
                    return;
                case 450:
                    spawnSprite(1, animStart195, 176, this.yRowF, motionOffset6);
                    spawnSprite(6, animStart185, 176, this.yRowI, motionOffset24);
                    return;
                default:
                    return;
            }
        }
        this.stage++;
        this.scene = SCENE_LEVEL_INTRO;
    }

    /**
     * Records the pressed key through getGameAction and also maps the number keys 2, 6, 8 and 5 to
     * UP, RIGHT, DOWN and FIRE, so either kind of key works; other keys, LEFT among them, leave
     * inputAction and keyHeld unchanged.
     */
    public void keyPressed(int i) {
        switch (getGameAction(i)) {
            case UP:
                this.inputAction = UP;
                this.keyHeld = true;
                break;
            case RIGHT:
                this.inputAction = RIGHT;
                this.keyHeld = true;
                break;
            case DOWN:
                this.inputAction = DOWN;
                this.keyHeld = true;
                break;
            case FIRE:
                this.inputAction = FIRE;
                this.keyHeld = true;
                break;
        }
        if (i == KEY_NUM6) {
            this.inputAction = RIGHT;
            this.keyHeld = true;
        } else if (i == KEY_NUM2) {
            this.inputAction = UP;
            this.keyHeld = true;
        } else if (i == KEY_NUM8) {
            this.inputAction = DOWN;
            this.keyHeld = true;
        } else if (i == KEY_NUM5) {
            this.inputAction = FIRE;
            this.keyHeld = true;
        }
    }

    /**
     * Clears keyHeld for any handled key but keeps inputAction, so handlers that test keyHeld stop
     * acting while the last action is still remembered.
     */
    public void keyReleased(int i) {
        switch (getGameAction(i)) {
            case UP:
                this.keyHeld = false;
                break;
            case RIGHT:
                this.keyHeld = false;
                break;
            case DOWN:
                this.keyHeld = false;
                break;
            case FIRE:
                this.keyHeld = false;
                break;
        }
        if (i == KEY_NUM6) {
            this.keyHeld = false;
        } else if (i == KEY_NUM2) {
            this.keyHeld = false;
        } else if (i == KEY_NUM8) {
            this.keyHeld = false;
        } else if (i == KEY_NUM5) {
            this.keyHeld = false;
        }
    }

    /**
     * Called by the platform while a key stays down; setting the action again lets menu selection
     * keep stepping after UP or DOWN consumed it, and keeps the hero scrolling while RIGHT is
     * held.
     */
    public void keyRepeated(int i) {
        switch (getGameAction(i)) {
            case UP:
                this.inputAction = UP;
                this.keyHeld = true;
                break;
            case RIGHT:
                this.inputAction = RIGHT;
                this.keyHeld = true;
                break;
            case DOWN:
                this.inputAction = DOWN;
                this.keyHeld = true;
                break;
            case FIRE:
                this.inputAction = FIRE;
                this.keyHeld = false;
                break;
        }
        if (i == KEY_NUM6) {
            this.inputAction = RIGHT;
            this.keyHeld = true;
        } else if (i == KEY_NUM2) {
            this.inputAction = UP;
            this.keyHeld = true;
        } else if (i == KEY_NUM8) {
            this.inputAction = DOWN;
            this.keyHeld = true;
        } else if (i == KEY_NUM5) {
            this.inputAction = FIRE;
            this.keyHeld = true;
        }
    }

    /**
     * Only copies the back buffer; all drawing happens in updateScene. Anchor 20 is TOP|LEFT.
     */
    protected void paint(Graphics g) {
        if (this.backBuffer != null) {
            g.drawImage(this.backBuffer, 0, 0, 20);
        }
    }

    /**
     * Frame loop: updates into the back buffer, then calls repaint and serviceRepaints, which
     * waits for paint to finish so the next update does not draw over a frame being shown, then
     * sleeps frameDelay ms. Interrupted sleeps are ignored.
     */
    public void run() {
        while (!this.stopped) {
            Runtime runtime = Runtime.getRuntime();
            // Asks for garbage collection when fewer than 5000 bytes are free.
            if (runtime.freeMemory() < 5000L) {
                runtime.gc();
            }
            updateScene();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(this.frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }
}
