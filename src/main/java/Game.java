/*
 * Runs the whole game as one MIDP Canvas driven by its own thread. run() repaints at a fixed pace,
 * and paint() hands each frame to paintCurrentState, which calls the update and then the paint
 * method for the current gameState byte. changeState is the single switch point: it runs the leave
 * hook of the old state, then the enter hook of the new one, then records previousState. Nearly
 * all data is static and shared: the actors array, the id lists rebuilt each frame by
 * collectActiveActors, the camera, the dialog and notice buffers, and animation caches filled on
 * demand from resource files.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {
    /**
     * Assigned at the end of the constructor, just before the game thread starts.
     */
    public static Game instance;

    public static Image logo1;

    public static Image logo2;

    public static Image logo3;

    public static Image splashImage;

    /**
     * The four transition fields are read by paintFade once its eighth frame arrives, and passed
     * to startTransition.
     */
    public static byte transitionScene;

    public static short transitionX;

    public static short transitionY;

    public static short transitionFacing;

    /**
     * enterMode is read by enterGameState: startNewGame sets 0 to build a fresh hero, loadSavedGame
     * sets 1 to keep the loaded one, and startTransition sets 2 to move the existing hero to the
     * spawn point.
     */
    public static byte enterMode;

    /**
     * dialogType selects the layout in enterDialog, updateDialog and paintDialog: 0 is a bubble
     * over the speaker, 1 a fixed lower panel, 2 a scrolling panel, 3 a fading caption and 4 a
     * centred caption.
     */
    public static short dialogType;

    public static short dialogSpeakerId;

    public static short dialogTextId;

    public static Actor dialogSpeaker;

    /**
     * Holds x, y, width, height of the open panel; the bubble from computeBubbleRect adds two
     * entries for the tail point.
     */
    public static short[] panelRect;

    public static MIDlet midlet;

    public static Actor cameraTarget;

    public static short cameraTargetId;

    /**
     * currentTrailer is -1 when no trailer runs; updateActors treats a trailer as running only
     * while both it and trailerStep are non-negative.
     */
    public static int currentTrailer;

    public static int trailerStep;

    public static int trailerFrame;

    public static int trailerCount;

    public static short[] trailerLengths;

    public static byte[] trailerActorCounts;

    public static short[][] trailerActorIds;

    /**
     * One byte track per trailer and per actor, read from scenes.bin in records of 9 bytes each.
     */
    public static byte[][][] trailerData;

    public static Actor trailerActor;

    public static Hero hero;

    public static short lastFreeSlot;

    /**
     * Slots below sceneActorCount hold scene-defined actors at their own id; the 50 slots above
     * are filled by spawnActor, addActor and cloneActor. enterGameState puts the hero in slot 0.
     */
    public static Actor[] actors;

    /**
     * Number of valid entries in activeIds, sortedIds, overlayIds and underlayIds;
     * collectActiveActors resets all four each frame.
     */
    public static short activeCount;

    public static byte sortedCount;

    public static byte overlayCount;

    public static byte underlayCount;

    /**
     * The move fields drive state 9: per-step deltas from enterCameraMove, the centre point being
     * moved, and the remaining step count.
     */
    public static int moveSpeed;

    public static int moveDx;

    public static int moveDy;

    public static int moveTargetX;

    public static int moveTargetY;

    public static int cameraCenterX;

    public static int cameraCenterY;

    public static int moveSteps;

    /**
     * Top-left world position of the 240x320 view; centerCamera writes it and applyShake may shift
     * cameraY for one paint.
     */
    public static int cameraX;

    public static int cameraY;

    /**
     * Inline markers for the current dialog text, stored as triples of (text position, kind,
     * argument); dialogSignCount is the number of triples.
     */
    private static short[] dialogSigns;

    private static int dialogColor;

    private static int dialogEndColor;

    private static int textStart;

    private static int textEnd;

    /**
     * Runs from 0 to 100 through doLoadStep; updateLoading leaves the loading state when it
     * reaches 100.
     */
    private static short loadProgress;

    private static byte trailerActorCount;

    private static String questionText;

    public static String[] answerOptions;

    public static byte questionId;

    public static int selectedAnswer;

    /**
     * Bit mask read through hasSceneFlag; loaded per scene from scenes.bin.
     */
    private static int sceneFlags;

    private static short sceneActorCount;

    private static int spawnX;

    private static int spawnY;

    private static int spawnFacing;

    private static String dialogText;

    private static int dialogSignCount;

    public static byte sceneCount;

    /**
     * Byte offsets of each scene inside scenes.bin, with one extra entry, as read by loadConfig.
     */
    public static int[] sceneOffsets;

    public static short animationCount;

    public static short spriteCount;

    public static short moduleCount;

    /**
     * Animation ids each scene needs; doLoadStep loads them and releaseSceneResources keeps them.
     */
    public static short[][] sceneAnimations;

    public static short classCount;

    /**
     * The class tables are indexed by the class id found at index 0 of each actor's data row.
     */
    public static short[] classSpriteIds;

    public static short[] classTypes;

    public static byte[] classLayers;

    public static byte[] classKindFlags;

    public static byte[] classGroups;

    public static short sceneStringTable;

    public static String[] sceneStrings;

    public static short iconAnimId;

    public static short publicIconAnimId;

    public static short effectAnimId;

    public static short digitAnimId;

    /**
     * Five animation state rows, one per inline icon, so at most five icons animate in a dialog.
     */
    public static short[][] iconStates;

    public static boolean running;

    public static byte previousState;

    public static byte gameState;

    public static int stateFrames;

    public static byte previousScene;

    public static byte currentScene;

    /**
     * Minimum milliseconds per frame in run(); 60 ms gives about 16 frames per second.
     */
    public static byte frameDelay = 60;

    private static short[] publicIconState = new short[2];

    public static long lastFrameTime = 0L;

    public static boolean paused = false;

    public static byte menuSelection = 0;

    public static short[] infoRect = new short[4];

    /**
     * A null entry is skipped by moveMenuCursor; the index of each entry is the case handled by
     * selectMenuItem.
     */
    public static final String[] menuItems = {
            "\u65b0\u6e38\u620f",
            "\u7ee7\u7eed\u6e38\u620f",
            "\u8bbe\u7f6e",
            null,
            null,
            "\u66f4\u591a\u6e38\u620f",
            "\u5173\u4e8e",
            "\u5e2e\u52a9",
            "\u9000\u51fa"
    };

    public static byte menuIndex = 0;

    /**
     * -2 shows the intro, -1 the main list, and any other value is the page opened by
     * selectMenuItem.
     */
    public static byte menuPage = -1;

    private static final String[] musicOptions = {"\u97f3\u4e50\u5f00\u542f", "\u97f3\u4e50\u5173\u95ed"};

    /**
     * One two-short animation state per action of animation 10; moveMenuCursor zeroes a row to
     * restart that action.
     */
    private static short[][] titleAnimStates = (short[][]) null;

    public static boolean menuItemAnimating = false;

    public static boolean titleIntro = true;

    public static short fadeAlpha = 255;

    /**
     * Shared player for one-off effects such as the respawn flash in collectActiveActors; painted
     * last by paintWorld.
     */
    public static AnimationPlayer effects = AnimationPlayer.create((byte) 50);

    /**
     * Recomputed by computeBubbleRect as the number of icon signs; drawDialogText stops handling
     * signs once more icons than this have been drawn.
     */
    public static byte dialogIconCount = 18;

    private static byte dialogLines = 0;

    public static boolean dialogReady = false;

    public static short captionAlpha = 0;

    public static byte captionFadeStage = 0;

    public static byte captionStage = 0;

    public static byte captionTimer = 0;

    /**
     * One short row per scene actor, loaded by loadSceneData; row 0 must describe the hero.
     */
    public static short[][] sceneActorData = (short[][]) null;

    public static byte sceneConfigActorId = 0;

    public static byte heroAnimId = 0;

    public static byte helperActorId = 0;

    public static byte sceneEffectId = -1;

    public static byte musicTrack = 0;

    public static byte sceneLevel = 0;

    public static Image sceneMapImage = null;

    /**
     * Stored as left, top, right, bottom in world coordinates, not as x, y, width, height;
     * extendedViewRect covers twice the width and height around the same centre.
     */
    public static short[] viewRect = new short[4];

    public static short[] extendedViewRect = new short[4];

    // The map as left, top, right, bottom in world pixels (clouds wrap in it); set when it loads.
    public static short[] mapBounds = new short[4];

    public static boolean cameraDetached = false;

    public static ButtonSequence buttonSequence = null;

    /**
     * Index into activeIds where updateActors resumes after an actor switched the game into script
     * state 7; -1 means start from the beginning.
     */
    private static int resumeIndex = -1;

    /**
     * Saved actor bytes per scene, keyed by the scene number as a string; enterTitle clears it.
     */
    public static Hashtable sceneStates = new Hashtable();

    public static short[] heroBaseInfo = null;

    /**
     * Fixed capacities: markActive and insertSorted drop actors beyond these lengths instead of
     * growing the arrays.
     */
    public static short[] activeIds = new short[120];

    public static short[] sortedIds = new short[60];

    public static short[] overlayIds = new short[30];

    public static short[] underlayIds = new short[10];

    private static short[] trailerActors = new short[120];

    /**
     * Five effect rows of [remaining frames, mode]: row 0 is shake, row 1 flash, row 2 fade.
     */
    private static short[][] screenEffects = new short[5][2];

    private static short fadeDirection = 0;

    private static short fadeLevel = 0;

    private static short fadeStep = 0;

    public static boolean shakeFlip = false;

    public static short flashCounter = 0;

    /**
     * The notice arrays form a ring of four entries, starting at noticeHead and holding
     * noticeCount items.
     */
    public static short[] noticeTypes = new short[4];

    public static String[] noticeTexts = new String[4];

    public static short[] noticeTimers = new short[4];

    private static byte noticeDuration = 50;

    private static byte noticeCount = 0;

    private static byte noticeHead = 0;

    public static String messageText = null;

    public static byte messageType = -1;

    public static byte messageResult = -1;

    private static byte messageTimer = 0;

    public static short[] messageRect = new short[4];

    public static byte messageId = -1;

    public static String[] messages = null;

    /**
     * While active, updatePlaying counts quest variable 57 down each frame unless paused.
     */
    public static boolean countdownActive = false;

    public static boolean countdownPaused = false;

    public Game(MIDlet midlet) {
        // Both are set to -1 so the first changeState(0) runs no leave hook.
        gameState = -1;
        previousState = -1;
        // Data loaders run before changeState(0) because entering state 0 only loads logo images
        // and relies on everything else being ready; the thread starts last, after instance and
        // midlet are set.
        GameDataLoader.load();
        ScriptRunner.loadQuestVars();
        ScriptRunner.loadChoices();
        loadConfig();
        Grid.init();
        GameMenu.loadResources();
        initResources();
        ResourceLoader.loadAll();
        SaveSlots.refreshLabels();
        changeState((byte) 0);
        setFullScreenMode(true);
        BitmapFont.load();
        SoundManager.init();
        Game.midlet = midlet;
        GameConfig.init(midlet);
        instance = this;
        new Thread(this).start();
    }

    private static void enterTitle() {
        // Clearing sceneStates means per-scene progress saved by startTransition is dropped on
        // every return to the title.
        currentScene = -1;
        previousScene = -1;
        sceneStates.clear();
        KeyState.reset();
        // Passing false keeps the map and animation 0 loaded.
        releaseScene(false);
        // The cursor starts on entry 1 when a save exists, otherwise on entry 0.
        menuIndex = SaveSlots.hasSlotData ? (byte) 1 : (byte) 0;
        musicTrack = 0;
        setMusic(musicTrack);
        loadAnimation((short) 10);
        // One state row per action of animation 10, so it must be loaded on the line before.
        titleAnimStates = new short[Animation.instances[10].layerCount][2];
    }

    private static void leaveTitle() {
        splashImage = null;
        titleAnimStates = (short[][]) null;
        menuPage = -1;
    }

    private static void updateTitle() {
        // 20480 is the union of masks 4096 and 16384, so either of those keys counts as confirm in
        // these checks.
        switch (menuPage) {
            case -2:
                // The intro ignores keys until paintTitle clears titleIntro when action 1
                // finishes.
                if (titleIntro || !KeyState.hasPressed()) {
                    break;
                }
                menuPage = -1;
                break;
            case -1:
                if (KeyState.matches(20480)) {
                    selectMenuItem();
                    break;
                }
                moveMenuCursor();
                break;
            case 0:
                if (KeyState.matches(1)) {
                    SaveSlots.currentSlot = 1;
                    break;
                }
                if (KeyState.matches(2)) {
                    SaveSlots.currentSlot = 2;
                    break;
                }
                if (KeyState.matches(8192)) {
                    menuPage = -1;
                    break;
                }
                if (KeyState.matches(16)) {
                    // currentSlot is 1-based while slots is 0-based, hence the minus one.
                    if (SaveSlots.slots[SaveSlots.currentSlot - 1] != null) {
                        SaveSlots.clearSlot(SaveSlots.currentSlot);
                    }
                    break;
                }
                if (KeyState.matches(20480)) {
                    // Confirming an empty slot starts a new game in scene 0; an occupied slot is
                    // loaded instead.
                    if (SaveSlots.slots[SaveSlots.currentSlot - 1] == null) {
                        startNewGame((byte) 0);
                        break;
                    }
                    loadSavedGame(SaveSlots.currentSlot);
                }
                break;
            case 2:
                if (KeyState.matches(8192)) {
                    menuPage = -1;
                    break;
                }
                if (KeyState.matches(2)) {
                    menuSelection = 1;
                    break;
                }
                if (KeyState.matches(1)) {
                    menuSelection = 0;
                    break;
                }
                if (KeyState.matches(20480)) {
                    menuPage = -1;
                    // Only the state change is applied: 0 sets volume 30 when music is off, 1 sets
                    // volume 0 when it is on.
                    switch (menuSelection) {
                        case 0:
                            if (!SoundManager.musicEnabled) {
                                SoundManager.setMusicVolume((byte) 30);
                            }
                            break;
                        case 1:
                            if (SoundManager.musicEnabled) {
                                SoundManager.setMusicVolume((byte) 0);
                                menuPage = -1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 6:
                if (KeyState.matches(8192)) {
                    menuPage = -1;
                }
                break;
            case 7:
                if (KeyState.matches(8192)) {
                    menuPage = -1;
                }
                if (KeyState.matches(4)) {
                    GfxUtil.prevPage();
                }
                if (KeyState.matches(8)) {
                    GfxUtil.nextPage();
                }
                break;
            case 8:
                if (KeyState.matches(8192)) {
                    menuPage = -1;
                    break;
                }
                // Exit releases the title data and the map; the loop then ends and runs exitGame.
                if (KeyState.matches(20480)) {
                    leaveTitle();
                    releaseScene(true);
                    running = false;
                }
                break;
            default:
                break;
        }
    }

    private static void enterLoading() {
        pauseSound();
        loadProgress = 0;
        startLoadThread();
    }

    private static void startLoadThread() {
        // doLoadStep pre-increments menuSelection as its index into sceneAnimations, so -1 makes
        // the first animation loaded be entry 0.
        menuSelection = -1;
        new GameLoopThread().start();
    }

    private static void updateLoading() {
        // loadProgress is advanced by doLoadStep, reached through runLoadStep; this only polls it.
        if (loadProgress >= 100) {
            enterGameState();
        }
    }

    private static void enterPlaying() {
        KeyState.reset();
    }

    private static void leavePlaying() {
        KeyState.reset();
    }

    private static void updatePlaying() {
        // Order matters: lists are rebuilt first, trailer actors forced in, actors run logic and
        // animation (mode 3 sets both bits), then the camera follows the moved target.
        collectActiveActors();
        addTrailerActors();
        updateActors((byte) 3);
        followCamera();
        if (countdownActive) {
            updateCountdown();
        }
    }

    private static void enterTrailer() {
        trailerActorCount = 0;
        // Every actor's trailerTrack is cleared first so only this trailer's actors play tracks.
        for (short i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            if (actor != null) {
                actor.trailerTrack = -1;
            }
        }
        hero.trailerTrack = -1;
        trailerStep = 0;
        trailerFrame = 0;
        for (int i = 0; i < trailerActorCounts[currentTrailer]; i++) {
            short actorId = trailerActorIds[currentTrailer][i];
            Actor actor = getStoredActor((int) actorId);
            if (actor == null) {
                System.out.println("InitCurrentTrailer():actor=null, actorID=" + actorId);
            } else {
                trailerActors[trailerActorCount++] = actorId;
                // Flags 8 and 16 are set because updateActors needs flag 8 to update an actor and
                // insertSorted needs flag 16 to paint it.
                actor.setFlag(8);
                actor.setFlag(16);
                actor.trailerTrack = i;
                actor.trailerRecord = 0;
                actor.playTrailerTrack();
            }
        }
    }

    private static void leaveTrailer() {
        trailerActorCount = 0;
        currentTrailer = -1;
        trailerStep = -1;
        // Flag 128 makes collectActiveActors drop or respawn this actor on the next rebuild.
        trailerActor.setFlag(128);
        trailerActor.clearFlag(8);
        trailerActor.clearFlag(16);
        trailerActor = null;
        if (hero.trailerTrack >= 0) {
            hero.setAction((short) 0);
        }
    }

    private static void updateTrailer() {
        collectActiveActors();
        addTrailerActors();
        // Mode 2 only advances animations; actors taking part in the trailer play their tracks
        // inside updateActors.
        updateActors((byte) 2);
        // trailerFrame moves three units per step while trailerStep counts steps; the trailer ends
        // after trailerLengths steps and returns to previousState.
        trailerFrame += 3;
        trailerStep++;
        if (trailerStep >= trailerLengths[currentTrailer]) {
            changeState(previousState);
        } else {
            followCamera();
        }
        Grid.invalidate();
        Grid.invalidate();
    }

    private static void enterDeathMenu() {
        menuSelection = 0;
        panelRect = new short[4];
        // The panel is 110 wide and 56 high, plus 18 for the revive line, centred on the 240x320
        // screen. With revives left: height 74, x = 120 - 55 = 65, y = 160 - 37 = 123.
        panelRect[2] = 110;
        panelRect[3] = (short) (56 + (Hero.cycleCount > 0 ? 18 : 0));
        panelRect[0] = (short) (120 - (panelRect[2] >> 1));
        panelRect[1] = (short) (160 - (panelRect[3] >> 1));
    }

    private static void leaveDeathMenu() {
        menuSelection = 0;
        panelRect = null;
    }

    private static void updateDeathMenu() {
        if (KeyState.matches(1)) {
            menuSelection = 0;
        } else if (KeyState.matches(2)) {
            menuSelection = 1;
        }
        if (KeyState.matches(20480)) {
            switch (menuSelection) {
                case 0:
                    // Option 0 revives only while Hero.cycleCount is positive; otherwise it opens
                    // GameConfig screen 1.
                    if (Hero.cycleCount > 0) {
                        hero.rest();
                        changeState((byte) 3);
                        break;
                    }
                    GameConfig.selectItem((byte) 1, false);
                    break;
                case 1:
                    changeState((byte) 1);
                    break;
                default:
                    break;
            }
        }
    }

    private static void updateReturnToTitle() {
        changeState((byte) 1);
    }

    private static void enterDialog() {
        dialogSpeaker = getStoredActor((int) dialogSpeakerId);
        // Text and its sign triples share the same index, so dialogTextId must be valid in both
        // ScriptRunner tables.
        dialogText = ScriptRunner.textStrings[dialogTextId];
        dialogSigns = ScriptRunner.textSigns[dialogTextId];
        dialogSignCount = dialogSigns.length / 3;
        if (ScriptRunner.speaker instanceof SkillCounter) {
            ScriptRunner.speaker.setDirection(ScriptRunner.speaker.directionTo(hero));
        }
        // Unless the hero has flag 512, it is reset to action 0 so it stands still while talking.
        if (!hero.hasFlag(512)) {
            hero.setAction((short) 0);
        }
        // textStart and textEnd bound the visible page; drawDialogText shrinks textEnd when the
        // page fills.
        textStart = 0;
        textEnd = dialogText.length();
        dialogColor = 2820724;
        switch (dialogType) {
            case 0:
                panelRect = null;
                panelRect = computeBubbleRect(dialogSpeaker, dialogText);
                SoundManager.playSfx((byte) 10);
                break;
            case 1:
                panelRect = null;
                panelRect = new short[]{10, 136, 220, 48};
                SoundManager.playSfx((byte) 10);
                break;
            case 2:
                panelRect = null;
                initScrollDialog();
                break;
            case 3:
                panelRect = null;
                captionAlpha = 0;
                captionFadeStage = 0;
                panelRect = new short[]{10, 136, 220, 48};
                break;
            case 4:
                // Unlike the other cases panelRect is replaced without first being nulled;
                // computeCaptionRect also resets captionStage.
                panelRect = computeCaptionRect(dialogText);
                break;
            default:
                break;
        }
    }

    private static void initScrollDialog() {
        // Only the scroll layout is ready at once; the other layouts wait for paintDialog to
        // finish drawing their panel.
        dialogReady = true;
        panelRect = AnimationData.getBounds(24, 5);
        // One text line per 16 pixels of panel height, e.g. a 96 high panel holds 6 lines.
        dialogLines = (byte) (panelRect[3] / 16);
    }

    private static void leaveDialog() {
        if (dialogSpeaker != null) {
            dialogSpeaker = null;
        }
        dialogText = null;
        dialogSignCount = 0;
        dialogSigns = null;
        GfxUtil.animStep = 1;
        dialogReady = false;
    }

    private static void updateDialog() {
        // Mode 2 keeps animations running but freezes actor logic during dialogs.
        updateActors((byte) 2);
        if (dialogReady) {
            switch (dialogType) {
                case 2:
                    // 16392 is 16384 plus 8, so either key pages the scroll dialog.
                    if (KeyState.matches(16392)) {
                        // When the last page is already shown the dialog ends into script state 7;
                        // otherwise the next page starts at textEnd with the color the previous
                        // page ended on.
                        if (textEnd == dialogText.length()) {
                            changeState((byte) 7);
                        } else {
                            textStart = textEnd;
                            textEnd = dialogText.length();
                            dialogColor = dialogEndColor;
                        }
                        KeyState.reset();
                        break;
                    }
                    if (KeyState.matches(8192)) {
                        changeState((byte) 7);
                    }
                    break;
                case 3:
                    // A key press while the caption is still fading in jumps straight to full
                    // alpha and the fade-out stage.
                    if (KeyState.matches(16384) && captionFadeStage == 0) {
                        captionAlpha = 255;
                        captionFadeStage = 1;
                    }
                    break;
                case 4:
                    break;
                default:
                    if (KeyState.matches(16384)) {
                        if (textEnd == dialogText.length()) {
                            changeState((byte) 7);
                        } else {
                            textStart = textEnd;
                            textEnd = dialogText.length();
                            dialogColor = dialogEndColor;
                        }
                        KeyState.reset();
                    }
                    break;
            }
        }
    }

    private static void enterCameraMove() {
        // Adding half the 240x320 screen turns the camera's top-left into its centre.
        cameraCenterX = cameraX + 120;
        cameraCenterY = cameraY + 160;
        int angle = GfxUtil.atan2Angle(moveTargetX - cameraCenterX, moveTargetY - cameraCenterY);
        if (moveSpeed <= 0) {
            moveSpeed = 5;
        }
        moveDx = GfxUtil.cosScaled(moveSpeed, angle);
        moveDy = GfxUtil.sinScaled(moveSpeed, angle);
        // Step count is distance over speed, e.g. a distance of 100 at speed 5 gives 20 steps.
        moveSteps = GfxUtil.approxHypot(Math.abs(cameraCenterX - moveTargetX), Math.abs(cameraCenterY - moveTargetY))
                / moveSpeed;
    }

    private static void updateCameraMove() {
        // When steps run out the camera stays where it is and control returns to the script state.
        if (moveSteps == 0) {
            changeState((byte) 7);
        } else {
            moveSteps--;
            cameraCenterX += moveDx;
            cameraCenterY += moveDy;
            // The centre is re-clamped each step by centerCamera, so a target near the map edge
            // may not be reached visually.
            centerCamera(cameraCenterX, cameraCenterY);
            collectActiveActors();
            Grid.invalidate();
            updateActors((byte) 2);
        }
    }

    private static void loadConfig() {
        try {
            // config.bin is read in a fixed order: scene count, scene offsets, animation ids,
            // table sizes, per-scene animation lists, then per-class tables.
            DataInputStream stream = GfxUtil.openResourceStream("config.bin");
            sceneCount = stream.readByte();
            sceneOffsets = new int[sceneCount + 1];
            for (int i = 0; i < sceneOffsets.length; i++) {
                sceneOffsets[i] = stream.readInt();
            }
            iconAnimId = stream.readShort();
            // The animation with the damage digits (AnimationPlayer.addText).
            digitAnimId = stream.readShort();
            publicIconAnimId = stream.readShort();
            effectAnimId = stream.readShort();
            iconStates = new short[5][2];
            animationCount = stream.readShort();
            // The animation and module tables are only sized here; entries are filled lazily by
            // loadAnimation and loadModule.
            Animation.instances = new Animation[animationCount];
            spriteCount = stream.readShort();
            Grid.sprites = new SpriteModule[spriteCount];
            moduleCount = stream.readShort();
            Animation.modules = new SpriteModule[moduleCount];
            sceneAnimations = new short[sceneCount][];
            for (int i = 0; i < sceneCount; i++) {
                sceneAnimations[i] = new short[stream.readShort()];
                for (int j = 0; j < sceneAnimations[i].length; j++) {
                    sceneAnimations[i][j] = stream.readShort();
                }
            }
            classCount = (short) stream.readByte();
            classSpriteIds = new short[classCount];
            classTypes = new short[classCount];
            classLayers = new byte[classCount];
            classKindFlags = new byte[classCount];
            classGroups = new byte[classCount];
            for (int i = 0; i < classCount; i++) {
                classSpriteIds[i] = stream.readShort();
                classTypes[i] = stream.readShort();
                classLayers[i] = stream.readByte();
                classKindFlags[i] = stream.readByte();
                classGroups[i] = stream.readByte();
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadStrings(0);
        FlyerData.load();
    }

    // Advances the scene loading sequence by one step and returns the step just run.
    private static int doLoadStep() throws Exception {
        // Only certain progress values do work: 0 frees the old scene, 5 loads the map, 10 the
        // script, 15 onward one animation per call, 96 the pet animation, 99 the scene data. Other
        // values just advance the counter.
        if (loadProgress == 0) {
            releaseSceneResources((int) currentScene, (int) previousScene);
            GameMenu.bossImage = null;
            System.gc();
        } else if (loadProgress == 5) {
            Grid.load(currentScene);
            mapBounds[2] = (short) Grid.getWidth();
            mapBounds[3] = (short) Grid.getHeight();
            System.gc();
        } else if (loadProgress == 10) {
            ScriptRunner.loadScript(currentScene);
        } else if (loadProgress >= 15 && loadProgress <= 95) {
            if (++menuSelection < sceneAnimations[currentScene].length) {
                loadAnimation(sceneAnimations[currentScene][menuSelection]);
                // Progress is held at 95 while animations remain, so scenes with more than 81
                // animations still load them all. With 3 animations: calls at 15, 16, 17 load them
                // and the call at 18 jumps to 95, so the next value is 96.
                loadProgress = loadProgress == 95 ? (short) 94 : loadProgress;
            } else {
                loadProgress = 95;
            }
        } else if (loadProgress == 96) {
            if (hero != null) {
                if (hero.activePet != null) {
                    loadAnimation(hero.activePet.state[6]);
                }
                // Every third visit, a message is shown depending on ResourceLoader.classFlags;
                // closeMessage stops the game loop for messages 28 and 29.
                if (hero.visitCount % 3 == 0) {
                    if ((ResourceLoader.classFlags & 2) == 0) {
                        showMessage((byte) 1, (byte) 28);
                    } else if ((ResourceLoader.classFlags & 1) != 0) {
                        showMessage((byte) 1, (byte) 29);
                    }
                }
            }
        } else if (loadProgress == 99) {
            loadSceneData((int) currentScene);
        }
        // Post-increment returns the step just run and leaves loadProgress at 100 after step 99.
        return loadProgress++;
    }

    private static void produceActors() {
        // The array has 50 spare slots above the scene actors for spawned actors; findFreeSlot
        // never searches below sceneActorCount.
        lastFreeSlot = sceneActorCount;
        actors = new Actor[sceneActorCount + 50];
        short[] heroInfo = sceneActorData[0];
        // Row 0 must belong to class type 0; otherwise the hero info is reported and left
        // unchanged.
        if (classTypes[heroInfo[0]] != 0) {
            Log.print("HERO_ACTOR_ID != DEF_HERO_ACTOR_ID");
        } else {
            heroBaseInfo = null;
            heroBaseInfo = heroInfo;
            // A carried-over hero keeps its own state and only takes entries 0 and 6 from the new
            // scene.
            if (hero != null) {
                if (hero.state == null) {
                    hero.state = heroBaseInfo;
                } else {
                    hero.state[6] = heroInfo[6];
                    hero.state[0] = heroInfo[0];
                }
            }
        }
        sceneConfigActorId = -1;
        helperActorId = -1;
        heroAnimId = -1;
        for (short i = 0; i < sceneActorCount; i++) {
            short[] info = sceneActorData[i];
            // The class kind bits choose how a row is used: 8 marks the scene config row, 0x20
            // gives the hero animation, 0x40 the helper id; other rows become actors only when bit
            // 2 of entry 2 is set.
            if ((classKindFlags[info[0]] & 8) == 8) {
                sceneLevel = (byte) info[18];
                cameraTargetId = info[17];
                sceneConfigActorId = (byte) info[1];
                sceneMapImage = null;
                sceneMapImage = GfxUtil.loadImage("sm/" + info[16]);
                musicTrack = (byte) info[19];
                // The previous scene effect is stopped before the new one starts, so only one
                // scene effect runs at a time.
                AmbientEffects.clearFlag(sceneEffectId);
                sceneEffectId = (byte) info[15];
                AmbientEffects.setFlag(sceneEffectId);
            } else if ((classKindFlags[info[0]] & 0x20) == 32) {
                heroAnimId = (byte) info[6];
            } else if ((classKindFlags[info[0]] & 0x40) == 64) {
                helperActorId = (byte) info[1];
            } else if ((info[2] & 2) != 2) {
                new StringBuffer().append("produceActor():actorID=").append(i)
                        .append(" \u662f\u4e0d\u521b\u5efa\u7684\u5bf9\u8c61\uff01'\u521b\u5efa'\u6807\u8bb0\u4e3a\u7a7a")
                        .toString();
            } else {
                // Actors are placed at their own row index, so actor ids equal slots in actors.
                actors[i] = createActor(info[0], i);
                if (actors[i] != null) {
                    actors[i].bind(sceneActorData[i]);
                    new StringBuffer().append("produceActor():actorID=").append(i).toString();
                } else {
                    new StringBuffer().append("produceActor():\u5bf9\u8c61\u521b\u5efa\u5931\u8d25!actorID=").append(i)
                            .append(",classID=").append(info[0]).toString();
                }
            }
        }
    }

    // Adds trailer actors that are not yet in the active list.
    private static final void addTrailerActors() {
        // Each trailer actor is searched for in activeIds; missing ones are added to both lists so
        // trailer actors move and paint even when off-screen.
        int i = trailerActorCount;
        while (--i >= 0) {
            boolean active = false;
            int j = activeCount;
            while (--j >= 0) {
                if (trailerActors[i] == activeIds[j]) {
                    active = true;
                    break;
                }
            }
            if (!active) {
                markActive(actors[trailerActors[i]]);
                sortedCount = insertSorted(actors[trailerActors[i]], sortedIds, sortedCount);
            }
        }
    }

    // Inserts the actor id into the list kept sorted by y position.
    private static byte insertSorted(Actor actor, short[] ids, byte count) {
        // Actors without flag 16 or a full list are skipped and the count returned unchanged.
        byte newCount = count;
        if (actor.hasFlag(16) && count < ids.length) {
            // findSortedIndex needs at least one entry, so the empty list is handled separately.
            if (count > 0) {
                short pos = (short) findSortedIndex(actor.state[9], ids, count);
                if (pos != count) {
                    // Later entries shift up one place to open the gap at pos.
                    for (short k = count; k > pos; k--) {
                        ids[k] = ids[k - 1];
                    }
                }
                ids[pos] = actor.state[1];
                newCount = (byte) (count + 1);
            } else {
                newCount = (byte) (count + 1);
                ids[count] = actor.state[1];
            }
        }
        return newCount;
    }

    public static final int findSortedIndex(short y, short[] ids, byte count) {
        // The list is kept in descending y order: a larger y moves the search toward index 0. The
        // result is the insert position, with ties placed before equal entries. Example: ys [50,
        // 30, 10], y 20 gives mid 1, then mid 2, so the list becomes [50, 30, 20, 10].
        int low = 0;
        int high = count - 1;
        int mid = -1;
        while (low <= high) {
            mid = low + high >> 1;
            if (y > actors[ids[mid]].state[9]) {
                if (mid != 0 && y >= actors[ids[mid - 1]].state[9]) {
                    high = mid - 1;
                    continue;
                }
            } else if (y < actors[ids[mid]].state[9]) {
                if (mid != count - 1 && y <= actors[ids[mid + 1]].state[9]) {
                    low = mid + 1;
                    continue;
                }
                // y lies between mid and the next entry, or past the end, so it goes after mid.
                mid++;
            }
            break;
        }
        return mid;
    }

    public static final Actor getStoredActor(int actorId) {
        Actor actor;
        // A negative id returns null without reporting.
        if (actorId < 0) {
            actor = null;
        } else {
            actor = null;
            // Id 0 always maps to hero, not to actors[0].
            if (actorId == 0) {
                actor = hero;
            } else if (actorId < actors.length) {
                actor = actors[actorId];
            }
            if (actor == null) {
                Log.print("runScript()->getObject(): \u89d2\u8272\u6ca1\u6709\u521b\u5efa,\u8bf7\u68c0\u6d4b\u662f\u5426\u4e3a\u5168\u5c40\u6fc0\u6d3b\uff01actorID="
                        + actorId);
            }
        }
        return actor;
    }

    public static final Actor createActor(int classId, int actorId) {
        Actor actor;
        // Types 0 and 8 produce no actor: the hero is created in enterGameState, and callers must
        // handle null. Any unlisted type becomes a plain Actor.
        switch (classTypes[classId]) {
            case 0:
            case 8:
                actor = null;
                break;
            case 9:
                actor = new Ai();
                break;
            case 10:
                actor = new SkillCounter();
                break;
            case 20:
                actor = new BattleUnit();
                break;
            case 50:
            case 51:
                actor = new ItemUseScene();
                break;
            case 60:
                actor = new ItemUseScene();
                break;
            case 101:
            case 102:
            case 104:
                actor = new ButtonSequence();
                break;
            case 120:
                actor = new WarriorPlayer();
                break;
            default:
                actor = new Actor();
                break;
        }
        return actor;
    }

    public static final Actor findCollision(Actor actor, short x, short y) {
        // Only actors with property 2 collide. Because sortedIds is in descending y, y plus two
        // tiles gives a smaller index than y minus two tiles, so the scan covers actors within
        // about two tiles of y and returns the first whose box overlaps.
        if (actor.hasClassFlag(2)) {
            int from = findSortedIndex((short) (y + (Grid.tileSize << 1)), sortedIds, sortedCount);
            int to = findSortedIndex((short) (y - (Grid.tileSize << 1)), sortedIds, sortedCount);
            short[] box = actor.getBodyBoxAt(x, y);
            for (; from < to; from++) {
                Actor other = actors[sortedIds[from]];
                if (actor != other && other.hasClassFlag(2) && GfxUtil.rectsOverlap(box, other.getBodyBox())) {
                    return other;
                }
            }
            return null;
        }
        return null;
    }

    public static final Actor spawnActor(short[] info) {
        short slot = findFreeSlot();
        Actor actor;
        if (slot == -1) {
            actor = null;
        } else {
            // When the class yields no actor the slot stays null and free, and null is returned.
            actors[slot] = createActor(info[0], slot);
            if (actors[slot] != null) {
                // The row is copied so the scene template is not changed by the new actor.
                short[] copy = new short[info.length];
                System.arraycopy(info, 0, copy, 0, info.length);
                actors[slot].bind(copy);
                // state[1] is the actor's id and must equal its slot, since the id lists store
                // state[1].
                actors[slot].state[1] = slot;
            }
            actor = actors[slot];
        }
        return actor;
    }

    public static final short makeShort(byte high, byte low) {
        // The low byte is masked so a negative byte does not sign-extend. Example: high 0x12, low
        // (byte)0xF0 gives 0x12F0.
        return (short) (high << 8 | low & 0xff);
    }

    public static final void startNewGame(byte scene) {
        enterMode = 0;
        switchScene(scene);
    }

    public static final void startTransition(byte scene, int x, int y, int facing, boolean immediate) {
        spawnX = x;
        spawnY = y;
        spawnFacing = facing;
        // Actors with flag 32 are saved before leaving so restoreSceneState can bring them back
        // when this scene is entered again.
        saveSceneState((int) currentScene);
        enterMode = 2;
        switchScene(scene);
    }

    // Screen effects: 0 = shake, 1 = flash, 2 = fade.
    public static final void setScreenEffect(byte index, short frames, short mode) {
        // A zero mode or zero frames leaves that field unchanged, so either can be updated alone.
        if (mode != 0) {
            screenEffects[index][1] = mode;
        }
        if (frames != 0) {
            screenEffects[index][0] = frames;
            if (index == 2) {
                // The fade step is 255 / frames. A full fade starts fading out, anything else
                // fades in. Example: 10 frames gives step 25, and from 255 the level drops to 230.
                fadeStep = (short) (255 / frames);
                if (fadeLevel == 255) {
                    fadeLevel -= fadeStep;
                    fadeDirection = 1;
                } else {
                    fadeLevel += fadeStep;
                    fadeDirection = 0;
                }
            }
        }
    }

    private static final void storeSceneState(int scene, byte[] data) {
        sceneStates.put(String.valueOf(scene), data);
    }

    public static final void setCameraTarget(Actor target) {
        // Changing to a new non-null target redraws the grid because the view will jump.
        if (target != null && target != cameraTarget) {
            Grid.invalidate();
        }
        cameraTarget = target;
    }

    private static void readTrailers(DataInputStream stream) throws IOException {
        trailerCount = stream.readByte();
        trailerLengths = new short[trailerCount];
        trailerActorCounts = new byte[trailerCount];
        trailerActorIds = new short[trailerCount][];
        trailerData = new byte[trailerCount][][];
        for (int i = 0; i < trailerCount; i++) {
            trailerLengths[i] = stream.readShort();
            byte count = stream.readByte();
            trailerActorCounts[i] = count;
            trailerActorIds[i] = new short[count];
            trailerData[i] = new byte[count][];
            for (int j = 0; j < count; j++) {
                trailerActorIds[i][j] = stream.readShort();
                // Each count byte stands for 9-byte records, so a count of 4 reads 36 bytes.
                int size = stream.readByte() * 9;
                trailerData[i][j] = new byte[size];
                stream.readFully(trailerData[i][j]);
            }
        }
        // Loading trailers also clears any trailer in progress.
        currentTrailer = -1;
        trailerStep = -1;
        trailerActor = null;
    }

    public static final void addNotice(String text, byte type) {
        // The ring holds four notices. When it is full the count stays at 4 and index (head + 3) %
        // 4 is the newest slot, so a new notice replaces the most recent one.
        if (noticeCount < 4) {
            noticeCount++;
        }
        int index = (noticeHead + noticeCount - 1) % 4;
        noticeTypes[index] = (short) type;
        noticeTexts[index] = text;
        // Each notice is shown for noticeDuration frames, counted down by paintNotices.
        noticeTimers[index] = (short) noticeDuration;
    }

    public static final void paintPaused(Graphics graphics) {
        // The screen is cleared to black, then two strings are drawn: one centred and one anchored
        // at the bottom-right corner.
        fillScreen(graphics, 0);
        TextUtil.drawString(graphics, "\u6e38\u620f\u6682\u505c\u4e2d..", 120, 160, 17, 16777215);
        TextUtil.drawString(graphics, "\u8fd4\u56de", 240, 320, 40, 16777215);
    }

    public static final void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static final void drawPublicIcon(Graphics graphics, int iconId, short x, short y) {
        if (iconId < 0) {
            Log.print("drawPublicIcon() iconId < 0");
        } else {
            Animation.instances[publicIconAnimId].drawAnimated(graphics, iconId, publicIconState, x, y, false);
        }
    }

    public static final void drawDialogIcon(Graphics graphics, int iconId, short x, short y, byte slot) {
        // Only five icon state rows exist, so icons from the sixth on are not drawn.
        if (slot < 5) {
            Animation.instances[iconAnimId].drawAnimated(graphics, iconId, iconStates[slot], (short) (x + 8),
                    (short) (y + 8), false);
        }
    }

    // Draws the dialog text from textStart, handling inline signs (line break, icon, color).
    private static void drawDialogText(Graphics graphics, int maxLines, short[] rect) {
        // Text advances 6 pixels for characters below 0x7F and 12 otherwise; text lines are 18
        // pixels apart and icon wraps 16. When a page fills, textEnd becomes the current position
        // and the next page starts there.
        int x = rect[0];
        int y = rect[1] + 3;
        int lines = 0;
        byte icons = 0;
        graphics.setColor(dialogColor);
        // The loop runs to textEnd inclusive so signs placed right after the last character still
        // apply.
        for (int pos = textStart; pos <= textEnd; pos++) {
            boolean lineBreak = false;
            int offset = 0;
            for (int sign = 0; sign < dialogSignCount && icons <= dialogIconCount; sign++) {
                if (pos == dialogSigns[offset + 0]) {
                    // Sign kinds: 0 line break, 1 icon whose argument is 1-based, 2 palette color,
                    // 3 default color.
                    switch (dialogSigns[offset + 1]) {
                        case 0:
                            lineBreak = true;
                            break;
                        case 1: {
                            byte icon = (byte) (dialogSigns[offset + 2] - 1);
                            // An icon that would pass the right edge less 2 pixels wraps first.
                            if (x + 16 > rect[0] + rect[2] - 2) {
                                lines++;
                                x = rect[0] + 2;
                                y += 16;
                                if (lines >= maxLines) {
                                    textEnd = pos;
                                    break;
                                }
                            }
                            drawDialogIcon(graphics, icon, (short) x, (short) y, icons++);
                            x += 16;
                            break;
                        }
                        case 2: {
                            short colorIndex = dialogSigns[offset + 2];
                            graphics.setColor(GfxUtil.palette[colorIndex]);
                            break;
                        }
                        case 3:
                            graphics.setColor(2820724);
                            break;
                        default:
                            System.out.println("matchDialogSign():no match the dialog text sign = "
                                    + dialogSigns[offset + 1]);
                            break;
                    }
                }
                offset += 3;
            }
            // Characters are drawn only before textEnd; the last iteration only handles signs.
            if (pos < textEnd) {
                char c = dialogText.charAt(pos);
                if (lineBreak || x + TextUtil.charWidth(c) > rect[0] + rect[2]) {
                    lines++;
                    x = rect[0];
                    y += 18;
                    if (lines >= maxLines) {
                        textEnd = pos;
                        continue;
                    }
                }
                int color = graphics.getColor();
                if (dialogType == 3) {
                    // Captions put captionAlpha in the top byte to make an ARGB color for the
                    // fade.
                    color = captionAlpha << 24 | color & 0xffffff;
                }
                TextUtil.drawString(graphics, String.valueOf(c), x, y, 20, color);
                x += c < '\u007f' ? 6 : 12;
                // Reaching the last character sets textEnd to the full length, which updateDialog
                // reads as the last page.
                if (pos == dialogText.length() - 1) {
                    textEnd = dialogText.length();
                }
            }
        }
        // Saved so the next page starts in the color this page ended on.
        dialogEndColor = graphics.getColor();
    }

    private static void drawQuestion(Graphics graphics, short[] rect) {
        TextUtil.drawString(graphics, questionText, rect[0], rect[1] + 4, 20, 0);
        graphics.setColor(2820724);
        graphics.drawLine(rect[0] + 6, rect[1] + 12 + 4, rect[0] + rect[2] - 6, rect[1] + 12 + 4);
        // Options are centred on the panel 15 pixels apart below the title line; the selected one
        // uses a different color.
        for (int i = 0; i < answerOptions.length; i++) {
            if (selectedAnswer == i) {
                TextUtil.drawString(graphics, answerOptions[i], rect[0] + (rect[2] >> 1), rect[1] + 9 + 15 * (i + 1),
                        17, 16711680);
            } else {
                TextUtil.drawString(graphics, answerOptions[i], rect[0] + (rect[2] >> 1), rect[1] + 9 + 15 * (i + 1),
                        17, 2820724);
            }
        }
    }

    public static final void loadAnimation(short id) {
        // Each animation loads once from "ani/<id>a.bin", and then the modules it references are
        // loaded if missing. On failure the trace is printed and the entry may stay null.
        if (Animation.instances[id] == null) {
            try {
                DataInputStream stream = GfxUtil.openResourceStream("ani/" + id + "a.bin");
                Animation.instances[id] = Animation.read(stream);
                stream.close();
                short[] moduleIds = Animation.instances[id].keys;
                for (byte i = 0; i < moduleIds.length; i++) {
                    if (Animation.modules[moduleIds[i]] == null) {
                        loadModule(moduleIds[i]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.gc();
        }
    }

    private static void releaseScene(boolean releaseMap) {
        hero = null;
        cameraTarget = null;
        // The map is released only on a full release; otherwise bit 0 is set so animation 0
        // survives.
        if (releaseMap) {
            Grid.release();
        }
        long[] keep = new long[animationCount / 64 + 1];
        if (!releaseMap) {
            keep[0] |= 1L;
        }
        releaseUnusedAnimations(keep);
        if (actors != null) {
            // Slots are nulled before the array is dropped, and script, string and trailer tables
            // are cleared too, so the next scene must reload them.
            for (int i = actors.length - 1; i >= 0; i--) {
                actors[i] = null;
            }
            actors = null;
        }
        ScriptRunner.scriptBodies = (byte[][][]) null;
        ScriptRunner.subScriptTables = (byte[][][]) null;
        ScriptRunner.textStrings = null;
        sceneStrings = null;
        trailerLengths = null;
        trailerActorCounts = null;
        trailerActorIds = (short[][]) null;
        trailerData = (byte[][][]) null;
        trailerActor = null;
    }

    // Releases every animation whose bit is clear in keep, and every module no kept animation uses.
    private static final void releaseUnusedAnimations(long[] keep) {
        // keep and usedModules are bit sets: id n sits in word n / 64, bit n % 64, so id 70 is bit
        // 6 of word 1. Modules survive only if a kept, loaded animation marks them.
        long[] usedModules = new long[moduleCount / 64 + 1];
        for (int i = 0; i < animationCount; i++) {
            if ((keep[i / 64] & 1L << i % 64) != 0L) {
                if (Animation.instances[i] != null) {
                    Animation.instances[i].markModules(usedModules);
                }
            } else if (Animation.instances[i] != null) {
                Animation.instances[i].release();
                Animation.instances[i] = null;
            }
        }
        for (int i = 0; i < moduleCount; i++) {
            if (Animation.modules[i] != null && (usedModules[i / 64] & 1L << i % 64) == 0L) {
                Animation.modules[i].release();
                Animation.modules[i] = null;
            }
        }
    }

    public static final short[] computeBubbleRect(Actor speaker, String text) {
        // The anchor is the speaker's position on screen.
        short anchorX = (short) (speaker.state[8] - cameraX);
        short anchorY = (short) (speaker.state[9] - cameraY);
        int breaks = 0;
        // Entry 1 of each triple is the sign kind; kind 0 counts line breaks.
        for (int i = 1; i < dialogSigns.length; i += 3) {
            if (dialogSigns[i] == 0) {
                breaks++;
            }
        }
        dialogIconCount = 0;
        for (byte i = 0; i < dialogSignCount; i++) {
            if (dialogSigns[i * 3 + 1] == 1) {
                dialogIconCount++;
            }
        }
        short width;
        int height;
        // Short unbroken text gets a one-line bubble 12 pixels per character plus 16 per icon plus
        // 4; anything else uses a 124x36 bubble. Example: 5 characters, no icons gives width 64.
        if (breaks <= 0 && text.length() * 12 + dialogIconCount * 16 <= 120) {
            width = (short) (text.length() * 12 + dialogIconCount * 16 + 4);
            height = 18;
        } else {
            width = 124;
            height = 36;
        }
        // The bubble sits 50 pixels above the anchor and is clamped between 6 and the screen size
        // minus width (or height) minus 12. Example: anchor x 100, width 64 gives left 66.
        short left = (short) (anchorX - (width >> 1) - 2);
        short top = (short) (anchorY - height - 50);
        short x = (short) (left > 6 ? left > 240 - width - 12 ? 240 - width - 12 : (int) left : 6);
        short y = (short) (top > 6 ? top > 320 - height - 12 ? 320 - height - 12 : (int) top : 6);
        GfxUtil.animStep = 1;
        // Entries 4 and 5 give the tail point at the anchor x and 40 pixels above the anchor.
        return new short[] {x, y, width, (short) height, anchorX, (short) (anchorY - 50 + 10)};
    }

    public static final short[] computeCaptionRect(String text) {
        // Half the width assumes 12 pixels per character, so the rectangle is centred on x 120 at
        // y 80.
        short halfWidth = (short) (text.length() * 6);
        GfxUtil.animStep = 0;
        captionStage = 0;
        return new short[] {(short) (120 - halfWidth), 80, (short) (halfWidth << 1), 16};
    }

    private static void enterQuestion() {
        questionText = ScriptRunner.questions[questionId];
        answerOptions = ScriptRunner.questionOptions[questionId];
        textStart = 0;
        textEnd = questionText.length();
        selectedAnswer = 0;
        KeyState.reset();
        // Height is 15 per option plus one line for the question, plus 8; 3 options give 68. Width
        // is the question's width, centred on the screen.
        short height = (short) ((answerOptions.length + 1) * 15 + 8);
        short width = TextUtil.stringWidth(questionText);
        panelRect = new short[] {(short) (120 - (width >> 1)), (short) (160 - (height >> 1)), width, height};
        GfxUtil.animStep = 0;
        dialogReady = false;
    }

    private static void leaveQuestion() {
        questionText = null;
        answerOptions = null;
        panelRect = null;
        GfxUtil.animStep = 0;
        dialogReady = false;
    }

    private static void updateQuestion() {
        if (dialogReady) {
            // Up and down clamp the selection at the first and last option instead of wrapping.
            if (KeyState.matches(1)) {
                selectedAnswer--;
                if (selectedAnswer < 0) {
                    selectedAnswer = 0;
                }
            } else if (KeyState.matches(2)) {
                selectedAnswer++;
                if (selectedAnswer >= answerOptions.length) {
                    selectedAnswer = answerOptions.length - 1;
                }
            }
            if (KeyState.matches(8)) {
                if (textEnd == questionText.length()) {
                    textStart = 0;
                    textEnd = questionText.length();
                } else {
                    textStart = textEnd;
                    textEnd = questionText.length();
                }
            }
            // The answer is stored by questionId for the script, then control returns to script
            // state 7.
            if (KeyState.matches(16384)) {
                ScriptRunner.answers[questionId] = selectedAnswer;
                changeState((byte) 7);
                KeyState.reset();
            }
        }
    }

    private static void enterSettings() {
        // changeState reads this when leaving state 14, so settings never becomes previousState.
        GameConfig.pendingKind = previousState;
    }

    private void updateSettings() {
        GameConfig.handleInput();
    }

    public static final int findTrailer(int actorId) {
        // Returns the first trailer that lists the actor, or -1.
        for (int i = 0; i < trailerCount; i++) {
            for (int j = 0; j < trailerActorCounts[i]; j++) {
                if (trailerActorIds[i][j] == actorId) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static final void enterGameState() {
        // Saved actor data is restored before the hero is placed, onto actors already built by
        // produceActors.
        restoreSceneState((int) currentScene);
        switch (enterMode) {
            // A new game builds the hero from the scene's row 0 and clears scene and task
            // variables; a transition only moves the hero; a loaded save keeps everything.
            case 0:
                hero = null;
                hero = new Hero();
                hero.bind(heroBaseInfo);
                hero.initNew();
                resetSceneVars();
                break;
            case 2:
                hero.setPosition((short) spawnX, (short) spawnY);
                hero.setDirection((short) spawnFacing);
                break;
            default:
                break;
        }
        // changeState runs before the hero is stored in slot 0; enterPlaying only resets keys.
        changeState((byte) 3);
        actors[0] = hero;
        hero.setAction((short) 0);
        hero.enterScene();
        // Except when loading a save, flag 1024 is cleared if scene flag bit 1 is set and set
        // otherwise.
        if (enterMode != 1) {
            if (hasSceneFlag((byte) 1)) {
                hero.clearFlag(1024);
            } else {
                hero.setFlag(1024);
            }
        }
        for (int i = 0; i < ScriptRunner.questVarValues.length; i++) {
            // Variables of type 2 are reset every time a scene is entered.
            if (ScriptRunner.varTypes[i] == 2) {
                ScriptRunner.questVarValues[i] = 0;
            }
        }
        resetScreenEffects();
        KeyState.reset();
        // A loaded save with a detached camera keeps no target; otherwise the scene's camera actor
        // is used if it exists and lacks flag 128, with the hero as fallback.
        if (enterMode == 1 && cameraDetached) {
            setCameraTarget(null);
        } else {
            short targetId = cameraTargetId;
            if (targetId != -1 && actors[targetId] != null && !actors[targetId].hasFlag(128)) {
                setCameraTarget(actors[targetId]);
            } else {
                setCameraTarget(hero);
            }
            followCamera();
        }
        noticeCount = 0;
        resetScreenEffects();
        Actor.shownEnemyId = -1;
        collectActiveActors();
        if (hero.activePet != null) {
            hero.activePet.setPosition(hero.state[8], hero.state[9]);
            addActor(hero.activePet);
        }
        resumeSound();
        hero.onSceneReady();
        // Quest variable 129 mirrors option 0 of GameConfig as 1 or 0.
        ScriptRunner.questVarValues[129] = GameConfig.flags[0] ? (short) 1 : (short) 0;
    }

    public static final void loadSavedGame(byte slot) {
        // Both records are loaded into the slot before the hero is taken from it; mode 1 makes
        // enterGameState keep that hero as loaded.
        SaveSlots.load("ARMS_SEN", slot);
        SaveSlots.load("ARMS_ROL", slot);
        hero = SaveSlots.slots[slot - 1];
        // "Continue" comes here without picking a slot: a script's save goes to the loaded one.
        SaveSlots.currentSlot = slot;
        enterMode = 1;
        changeState((byte) 2);
    }

    public static final void showMessage(byte type, byte id) {
        messageId = id;
        messageText = messages[id];
        messageType = type;
        messageResult = -1;
        messageTimer = 0;
        // Height is 12 pixels per line: wrapped lines are width / 240, plus 2, or plus 3 for the
        // two-button type. Example: 500 px of text, type 1, gives 4 lines, 48 high, top at 136.
        int lines = TextUtil.stringWidth(messages[id]) / 240 + (type == 2 ? 3 : 2);
        messageRect[3] = (short) (lines * 12);
        messageRect[2] = 240;
        messageRect[1] = (short) (160 - messageRect[3] / 2);
        messageRect[0] = 0;
    }

    private static void releaseSceneResources(int scene, int previous) {
        // The keep set is the new scene's animations, animation 0 and the pet's animation;
        // everything else and unused modules are freed.
        long[] keep = new long[animationCount / 64 + 1];
        for (int i = sceneAnimations[scene].length - 1; i >= 0; i--) {
            short id = sceneAnimations[scene][i];
            keep[id / 64] |= 1L << id % 64;
        }
        keep[0] |= 1L;
        if (hero != null && hero.activePet != null) {
            short id = hero.activePet.state[6];
            keep[id / 64] |= 1L << id % 64;
        }
        releaseUnusedAnimations(keep);
        ScriptRunner.scriptBodies = (byte[][][]) null;
        ScriptRunner.subScriptTables = (byte[][][]) null;
        ScriptRunner.textStrings = null;
        // A pending resume point cannot outlive the scene it indexed.
        resumeIndex = -1;
    }

    public static final void paintWorld(Graphics graphics) {
        // Shake shifts cameraY before the grid and actors are drawn, so both move together for
        // this frame.
        applyShake();
        Grid.paint(graphics, cameraX, cameraY);
        paintActors(graphics);
        paintScreenEffects(graphics);
        AmbientEffects.paint(graphics);
        effects.draw(graphics);
    }

    public static final void drawPublicIconFrame(Graphics graphics, int iconId, short x, short y) {
        if (iconId < 0) {
            Log.print("drawPublicIcon() iconId < 0");
        } else {
            Animation.instances[publicIconAnimId].drawFrame(graphics, iconId, 0, x, y, false);
        }
    }

    public static final void loadModule(short id) {
        if (Animation.modules[id] == null) {
            try {
                // Read errors are ignored and the module stays null.
                DataInputStream stream = GfxUtil.openResourceStream("ani/" + id + "m.bin");
                Animation.modules[id] = SpriteModule.read(stream);
                stream.close();
            } catch (Exception e) {}
        }
    }

    public static final boolean addActor(Actor actor) {
        // Unlike spawnActor this stores the given instance and rewrites its id to the slot.
        short slot = findFreeSlot();
        boolean added;
        if (slot == -1) {
            added = false;
        } else {
            actors[slot] = actor;
            actor.state[1] = slot;
            added = true;
        }
        return added;
    }

    public static final Actor cloneActor(Actor source) {
        short slot = findFreeSlot();
        Actor copy;
        if (slot == -1) {
            copy = null;
        } else {
            actors[slot] = createActor(source.state[0], slot);
            if (actors[slot] != null) {
                // The clone gets its own copy of state, then reset(), then its new id, so the id
                // is set after reset runs.
                actors[slot].state = new short[source.state.length];
                System.arraycopy(source.state, 0, actors[slot].state, 0, source.state.length);
                actors[slot].reset();
                actors[slot].state[1] = (short) slot;
            }
            copy = actors[slot];
        }
        return copy;
    }

    public static final void resetSceneVars() {
        for (int i = 0; i < ScriptRunner.questVarValues.length; i++) {
            // Every variable with a non-zero type and every template's progress are cleared, for a new
            // game.
            if (ScriptRunner.varTypes[i] != 0) {
                ScriptRunner.questVarValues[i] = 0;
            }
        }
        for (int i = 0; i < ItemTemplate.templates.length; i++) {
            if (ItemTemplate.templates[i] != null) {
                ItemTemplate.templates[i].progress = 0;
            }
        }
    }

    public static final void changeState(byte next) {
        // The leave hook runs first, then the enter hook; enter hooks still see the old gameState
        // and previousState.
        stateFrames = 0;
        switch (gameState) {
            case 0:
                releaseLogoImages();
                break;
            case 1:
                leaveTitle();
                break;
            case 3:
                leavePlaying();
                break;
            case 4:
                leaveDeathMenu();
                break;
            case 6:
                leaveTrailer();
                break;
            case 8:
                leaveDialog();
                break;
            case 10:
                GameMenu.release();
                break;
            case 12:
                leaveQuestion();
                break;
            case 13:
                releaseMusicImage();
                break;
            default:
                break;
        }
        switch (next) {
            case 0:
                loadLogoImages();
                break;
            case 1:
                enterTitle();
                break;
            case 2:
                enterLoading();
                break;
            case 3:
                enterPlaying();
                break;
            case 4:
                enterDeathMenu();
                break;
            case 6:
                enterTrailer();
                break;
            case 8:
                enterDialog();
                break;
            case 9:
                enterCameraMove();
                break;
            case 10:
                GameMenu.resume();
                break;
            case 11:
                enterFade();
                break;
            case 12:
                enterQuestion();
                break;
            case 13:
                loadMusicImage();
                break;
            case 14:
                enterSettings();
                break;
            default:
                break;
        }
        // Leaving settings restores the state recorded in GameConfig.pendingKind, so the state
        // before settings stays the one to return to.
        previousState = gameState == 14 ? GameConfig.pendingKind : gameState;
        gameState = next;
    }

    public static final void saveSceneState(int scene) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Actors are written from the highest slot down; restoreSceneState reads in the same
            // order, so the same set of flag 32 actors must exist on restore.
            for (int i = actors.length - 1; i >= 0; i--) {
                Actor actor = actors[i];
                if (actor != null && actor.hasFlag(32)) {
                    actor.writeState(out);
                }
            }
            storeSceneState(scene, bytes.toByteArray());
            bytes.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void centerCamera(int x, int y) {
        // The centre is clamped so the view stays inside the map, then centred when the map is no
        // larger than the screen. Example: map 480 wide, target x 50, gives x 120 and cameraX 0.
        if (y < 160) {
            y = 160;
        } else if (y > Grid.getHeight() - 160) {
            y = Grid.getHeight() - 160;
        }
        if (x < 120) {
            x = 120;
        } else if (x > Grid.getWidth() - 120) {
            x = Grid.getWidth() - 120;
        }
        if (Grid.getWidth() <= 240) {
            x = Grid.getWidth() >> 1;
        }
        if (Grid.getHeight() <= 320) {
            y = Grid.getHeight() >> 1;
        }
        cameraX = x - 120;
        cameraY = y - 160;
        // viewRect is stored as edges, matching how collectActiveActors passes it to rectsOverlap.
        viewRect[0] = (short) (x - 120);
        viewRect[1] = (short) (y - 160);
        viewRect[2] = (short) (x + 120);
        viewRect[3] = (short) (y + 160);
        extendedViewRect[0] = (short) (x - 240);
        extendedViewRect[1] = (short) (y - 320);
        extendedViewRect[2] = (short) (x + 240);
        extendedViewRect[3] = (short) (y + 320);
    }

    public static final void paintFade(Graphics graphics) {
        // Frame 1 draws the world and arms the effect; even frames up to 6 draw the transition;
        // frame 8 clears to black and starts the scene switch, which enters the loading state.
        if (stateFrames == 1) {
            paintWorld(graphics);
            GfxUtil.setBackdrop((byte) 2, fadeAlpha);
        } else if (stateFrames >= 8) {
            fillScreen(graphics, 0);
            startTransition(transitionScene, transitionX, transitionY, transitionFacing, true);
        } else if (stateFrames % 2 == 0) {
            GfxUtil.drawTopBottomBars(graphics);
        }
    }

    public static final void exitGame() {
        Grid.shutdown();
        running = false;
        // Setting running false ends the run loop even if the MIDlet keeps running.
        midlet.notifyDestroyed();
    }

    public static final void setMusic(byte track) {
        SoundManager.playMusic((int) track);
        musicTrack = track;
    }

    public static final void clearScreenEffect(int index) {
        screenEffects[index][0] = 0;
        screenEffects[index][1] = 0;
    }

    private static void markActive(Actor actor) {
        // Actors beyond 120 are silently left inactive for this frame.
        if (activeCount < activeIds.length) {
            activeIds[activeCount++] = actor.state[1];
        }
    }

    public static final void paintScreenEffects(Graphics graphics) {
        paintFlash(graphics);
        paintFadeOverlay(graphics);
    }

    public static final void pauseSound() {
        SoundManager.pauseMusic();
    }

    private static void loadSceneData(int scene) {
        sceneActorData = (short[][]) null;
        try {
            DataInputStream stream = GfxUtil.openResourceStream("scenes.bin");
            // Each scene's block starts at its offset; the string table, a short, an int of scene flags,
            // a short and the actor count come first, then actor offsets.
            stream.skipBytes(sceneOffsets[scene]);
            sceneStringTable = stream.readShort();
            stream.readShort();
            sceneFlags = stream.readInt();
            stream.readShort();
            sceneActorCount = stream.readShort();
            int[] offsets = new int[sceneActorCount + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = stream.readInt();
            }
            sceneActorData = new short[sceneActorCount][];
            for (int i = 0; i < sceneActorData.length; i++) {
                // A row's length is half the byte distance between offsets; offsets 0 and 40 give
                // 20 shorts.
                sceneActorData[i] = new short[offsets[i + 1] - offsets[i] >> 1];
                for (int j = 0; j < sceneActorData[i].length; j++) {
                    sceneActorData[i][j] = stream.readShort();
                }
                if (sceneActorData[i].length < 16) {
                    new StringBuffer().append("baseInfo length less than XObject.OBJ_LENGTH,actorID = ").append(i)
                            .append(",classID= ").append(sceneActorData[i][0]).toString();
                }
            }
            readTrailers(stream);
            loadStrings(sceneStringTable);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Actors are produced even if reading failed, so a broken file yields whatever rows were
        // read.
        produceActors();
    }

    public static final void paintFadeOverlay(Graphics graphics) {
        // At full level the screen is filled solid: black for mode 1, white otherwise.
        if (fadeLevel == 255) {
            fillScreen(graphics, screenEffects[2][1] == 1 ? 0 : 16777215);
        } else if (screenEffects[2][0] > 0) {
            switch (screenEffects[2][1]) {
                case 1:
                    // Modes 1 and 2 draw black or white with fadeLevel as alpha in the top byte.
                    GfxUtil.drawShadowRegion(graphics, 0, 0, 240, 320, fadeLevel << 24);
                    break;
                case 2:
                    GfxUtil.drawShadowRegion(graphics, 0, 0, 240, 320, fadeLevel << 24 | 0xffffff);
                    break;
                default:
                    break;
            }
            // The level moves one step per paint, and the frame count is zeroed when it reaches 0
            // or 255.
            switch (fadeDirection) {
                case 0:
                    fadeLevel += fadeStep;
                    if (fadeLevel >= 255) {
                        fadeLevel = 255;
                        screenEffects[2][0] = 0;
                    }
                    break;
                case 1:
                    fadeLevel -= fadeStep;
                    if (fadeLevel <= 0) {
                        fadeLevel = 0;
                        screenEffects[2][0] = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static final boolean hasSceneFlag(byte mask) {
        return (sceneFlags & mask) != 0;
    }

    public static final void resumeSound() {
        SoundManager.resumeMusic();
    }

    // mode bit 1: run actor logic, bit 2: advance animations.
    public static final void updateActors(byte mode) {
        // Actors with a trailer track play it during a trailer instead of their update. If an
        // update switches into script state 7, the loop stops and stores the index so the next
        // call resumes from that actor.
        boolean inTrailer = trailerStep >= 0 && currentTrailer >= 0;
        for (int i = resumeIndex >= 0 ? resumeIndex : 0; i < activeCount; i++) {
            Actor actor = actors[activeIds[i]];
            if (actor != null) {
                if ((mode & 2) != 0) {
                    actor.updateAnimOffset();
                }
                if (inTrailer && actor.trailerTrack >= 0) {
                    actor.playTrailerTrack();
                } else if (actor.hasFlag(8) && (mode & 1) != 0) {
                    actor.update();
                    if (7 == gameState) {
                        resumeIndex = i;
                        return;
                    }
                }
            }
        }
        resumeIndex = -1;
    }

    private static void loadStrings(int table) {
        try {
            DataInputStream stream = GfxUtil.openResourceStream("string.bin");
            // string.bin starts with a table count and count+1 offsets. skipBytes moves from the end of
            // that header, so offsets count from there.
            int[] offsets = new int[stream.readShort() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = stream.readInt();
            }
            if (table >= 0) {
                stream.skipBytes(offsets[table]);
            }
            // Each call replaces sceneStrings with the chosen table.
            sceneStrings = new String[stream.readShort()];
            for (int i = 0; i < sceneStrings.length; i++) {
                sceneStrings[i] = stream.readUTF();
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void paintFlash(Graphics graphics) {
        // Modes 1 to 3 fill a solid color; 4 and 5 alternate with black each frame by flashCounter
        // parity.
        if (screenEffects[1][0] > 0) {
            switch (screenEffects[1][1]) {
                case 1:
                    fillScreen(graphics, 0);
                    break;
                case 2:
                    fillScreen(graphics, 16777215);
                    break;
                case 3:
                    fillScreen(graphics, 16711680);
                    break;
                case 4:
                    fillScreen(graphics, (flashCounter & 1) == 0 ? 16711680 : 0);
                    break;
                case 5:
                    fillScreen(graphics, (flashCounter & 1) == 0 ? 16777215 : 0);
                    break;
                default:
                    break;
            }
            if (screenEffects[1][0] > 0) {
                screenEffects[1][0]--;
                flashCounter++;
            } else {
                clearScreenEffect(1);
            }
        }
    }

    public static final void selectMenuItem() {
        switch (menuIndex) {
            case 0:
                // Starting a game may be blocked by ResourceLoader.isLowMemory(); otherwise the slot
                // page opens.
                if (ResourceLoader.valid && ResourceLoader.isLowMemory()) {
                    break;
                }
                menuPage = 0;
                break;
            case 1:
                if (KeyState.matches(20480)) {
                    if (SaveSlots.hasSlotData && SaveSlots.slots[SaveSlots.lastSlot - 1] != null) {
                        loadSavedGame(SaveSlots.lastSlot);
                        break;
                    }
                    showMessage((byte) 1, (byte) 0);
                }
                break;
            case 2:
                menuSelection = SoundManager.musicEnabled ? (byte) 0 : (byte) 1;
                menuPage = 2;
                break;
            case 5:
                // The loop stops before the platform request; failures are ignored.
                running = false;
                try {
                    midlet.platformRequest(GameConfig.moreUrl);
                } catch (Exception e) {
                }
                break;
            case 6:
                infoRect[2] = 180;
                infoRect[3] = 280;
                // The shift binds after the subtraction: (240 - 180) >> 1 = 30 and (320 - 280) >>
                // 1 = 20, centring the box.
                infoRect[0] = (short) (240 - infoRect[2] >> 1);
                infoRect[1] = (short) (320 - infoRect[3] >> 1);
                menuPage = 6;
                break;
            case 7:
                menuPage = 7;
                infoRect[2] = 180;
                infoRect[3] = 160;
                infoRect[0] = (short) (240 - infoRect[2] >> 1);
                infoRect[1] = (short) (320 - infoRect[3] >> 1);
                // Help text is split into pages for the box before page 7 paints it.
                GfxUtil.initPages(ResourceLoader.helpText, infoRect);
                break;
            case 8:
                menuPage = 8;
                break;
            default:
                break;
        }
    }

    private static void switchScene(byte scene) {
        // The scene numbers are updated first because doLoadStep reads both once the loading state
        // starts.
        previousScene = currentScene;
        currentScene = scene;
        changeState((byte) 2);
    }

    private static final void restoreSceneState(int scene) {
        // Nothing happens for a scene never saved; a read failure for one actor is printed and the
        // next actor goes on reading the same stream.
        byte[] data = (byte[]) sceneStates.get(String.valueOf(scene));
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = actors.length - 1; i >= 0; i--) {
                Actor actor = actors[i];
                if (actor != null && actor.hasFlag(32)) {
                    try {
                        actor.readState(in);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static final void paintNotices(Graphics graphics) {
        // Notices stack upward from y 265, 17 pixels apart, and each visible notice loses one
        // frame per paint.
        for (int i = 0; i < noticeCount; i++) {
            int index = (noticeHead + i) % 4;
            if (noticeTimers[index] > 0) {
                noticeTimers[index]--;
                switch (noticeTypes[index]) {
                    case 0:
                        AnimationData.drawAnimFixed(graphics, 17, 25, (short) 200, (short) (265 - i * 17));
                        TextUtil.drawStringOutlined(graphics, "+" + noticeTexts[index], 210, 265 - i * 17, 6, 0, 15790080);
                        break;
                    case 1:
                        AnimationData.drawAnimFixed(graphics, 17, 22, (short) 200, (short) (265 - i * 17));
                        TextUtil.drawStringOutlined(graphics, "+" + noticeTexts[index], 210, 265 - i * 17, 6, 0, 61440);
                        break;
                    case 2:
                        AnimationData.drawAnimFixed(graphics, 17, 23, (short) 200, (short) (265 - i * 17));
                        TextUtil.drawStringOutlined(graphics, "+" + noticeTexts[index], 210, 265 - i * 17, 6, 255, 6801291);
                        break;
                    case 3:
                        AnimationData.drawAnimFixed(graphics, 17, 24, (short) 200, (short) (265 - i * 17));
                        TextUtil.drawStringOutlined(graphics, "+" + noticeTexts[index], 210, 265 - i * 17, 6, 0, 16750621);
                        break;
                    case 4:
                        // Type 4 stores an icon id as text, so its text must parse as an integer.
                        drawPublicIconFrame(graphics, Integer.parseInt(noticeTexts[index]), (short) 200,
                                (short) (265 - i * 17));
                        TextUtil.drawStringOutlined(graphics, "x1", 210, 265 - i * 17, 6, 0, 16777215);
                        break;
                    case 5:
                        TextUtil.drawStringOutlined(graphics, noticeTexts[index], 240, 265 - i * 13, 24, 0, 16777215);
                        break;
                    default:
                        break;
                }
            }
        }
        // Only the oldest notice expires, and only once its timer reaches zero, so later notices
        // wait behind it.
        if (noticeTimers[noticeHead] == 0 && noticeTexts[noticeHead] != null) {
            noticeTexts[noticeHead] = null;
            noticeCount--;
            noticeHead = (byte) ((noticeHead + 1) % 4);
        }
    }

    public static final void moveMenuCursor() {
        // Masks 1 and 4 move back, 2 and 8 move forward, with wraparound. Null entries are
        // skipped: from index 2 forward, 3 and 4 are null, so the cursor lands on 5.
        if (!KeyState.matches(1) && !KeyState.matches(4)) {
            if (KeyState.matches(2) || KeyState.matches(8)) {
                menuIndex++;
                menuIndex %= menuItems.length;
                while (menuItems[menuIndex] == null) {
                    menuIndex++;
                    menuIndex %= menuItems.length;
                }
                menuItemAnimating = true;
                // The row for action 5 + 2 * index is zeroed so the highlight animation restarts.
                titleAnimStates[5 + menuIndex * 2][0] = 0;
                titleAnimStates[5 + menuIndex * 2][1] = 0;
            }
        } else {
            menuIndex--;
            menuIndex += menuItems.length;
            menuIndex %= menuItems.length;
            while (menuItems[menuIndex] == null) {
                menuIndex--;
                menuIndex %= menuItems.length;
            }
            menuItemAnimating = true;
            titleAnimStates[5 + menuIndex * 2][0] = 0;
            titleAnimStates[5 + menuIndex * 2][1] = 0;
        }
    }

    public static final void paintMessage(Graphics graphics) {
        switch (messageType) {
            // Type 0 closes itself after 31 paints; type 1 closes on any key; type 2 sets
            // messageResult 1 for mask 4096 or 0 for mask 8192.
            case 0: {
                GfxUtil.drawColorRect(graphics, messageRect, -1056968771, 2820724);
                GfxUtil.drawWrappedText(graphics, messageText, (short) 6, messageRect, 17, 2820724);
                if (messageTimer <= 30) {
                    messageTimer++;
                }
                if (messageTimer > 30) {
                    closeMessage();
                }
                break;
            }
            case 1: {
                if (messageTimer <= 3) {
                    GfxUtil.drawColorRect(graphics, messageRect, -251662403, 2820724);
                }
                GfxUtil.drawWrappedText(graphics, messageText, (short) 6, messageRect, 17, 2820724);
                if (KeyState.hasPressed()) {
                    closeMessage();
                }
                break;
            }
            case 2: {
                if (messageTimer <= 3) {
                    GfxUtil.drawColorRect(graphics, messageRect, -251662403, 2820724);
                }
                GfxUtil.drawWrappedText(graphics, messageText, (short) 6, messageRect, 17, 2820724);
                TextUtil.drawString(graphics, "\u53d6\u6d88", messageRect[0] + messageRect[2],
                        messageRect[1] + messageRect[3] - 2, 40, 2820724);
                TextUtil.drawString(graphics, "\u786e\u5b9a", messageRect[0], messageRect[1] + messageRect[3] - 2,
                        36, 2820724);
                if (KeyState.matches(4096)) {
                    messageResult = 1;
                    closeMessage();
                }
                if (KeyState.matches(8192)) {
                    messageResult = 0;
                    closeMessage();
                }
                // Keys are cleared every frame while a two-button message is up, so no input
                // reaches the game.
                KeyState.reset();
                break;
            }
            default:
                break;
        }
    }

    public static final void enterFade() {
        stateFrames = 0;
    }

    private void paintCurrentState(Graphics graphics) {
        // Each state updates first and paints only if the update did not change the state; the new
        // state's enter hook has already run, and it paints from the next frame.
        try {
            switch (gameState) {
                case 0:
                    updateLogo();
                    if (0 == gameState) {
                        paintLogo(graphics);
                    }
                    break;
                case 1:
                    updateTitle();
                    if (1 == gameState) {
                        if (!running) {
                            return;
                        }
                        paintTitle(graphics);
                    }
                    break;
                case 2:
                    updateLoading();
                    if (2 == gameState) {
                        paintLoading(graphics);
                    }
                    break;
                case 3:
                    updatePlaying();
                    if (3 == gameState) {
                        paintPlaying(graphics);
                        if (messageType == 0) {
                            paintMessage(graphics);
                        }
                    }
                    break;
                case 4:
                    updateDeathMenu();
                    if (4 == gameState) {
                        paintDeathMenu(graphics);
                    }
                    break;
                case 5:
                    updateReturnToTitle();
                    break;
                case 6:
                    updateTrailer();
                    if (6 == gameState) {
                        paintTrailer(graphics);
                    }
                    break;
                case 7:
                    ScriptRunner.updateScripts();
                    if (7 == gameState) {
                        ScriptRunner.paint(graphics);
                    }
                    break;
                case 8:
                    updateDialog();
                    if (8 == gameState) {
                        paintDialog(graphics);
                    }
                    break;
                case 9:
                    updateCameraMove();
                    if (9 == gameState) {
                        paintCameraMove(graphics);
                    }
                    break;
                case 10:
                    GameMenu.update();
                    if (10 == gameState) {
                        paintWorld(graphics);
                        GameMenu.paint(graphics);
                    }
                    break;
                case 11:
                    // The fade state has no update step; paintFade moves it forward by frame
                    // count.
                    if (11 == gameState) {
                        paintFade(graphics);
                    }
                    break;
                case 12:
                    updateQuestion();
                    if (12 == gameState) {
                        paintQuestion(graphics);
                    }
                    break;
                case 13:
                    updateMusicPrompt();
                    if (13 == gameState) {
                        paintMusicPrompt(graphics);
                    }
                    break;
                case 14:
                    updateSettings();
                    if (gameState == 14) {
                        paintSettings(graphics);
                    }
                    break;
                default:
                    Log.print("undefined game state: gameState=" + gameState);
                    break;
            }
            if (buttonSequence != null) {
                buttonSequence.draw(graphics);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void followCamera() {
        // Without a target the camera stays put, as in a detached camera.
        if (cameraTarget != null) {
            centerCamera(cameraTarget.state[8], cameraTarget.state[9]);
        }
    }

    private static void paintLogo(Graphics graphics) {
        fillScreen(graphics, 16777215);
        if (splashImage != null) {
            graphics.drawImage(splashImage, 120, 160, 3);
        }
    }

    public static final short findFreeSlot() {
        // Only slots from sceneActorCount up are searched; -1 after all 50 extra slots are used.
        for (short slot = sceneActorCount; slot < actors.length; slot++) {
            if (actors[slot] == null) {
                lastFreeSlot = slot;
                return lastFreeSlot;
            }
        }
        Log.print("CGame():createObject():\u6269\u5c55\u4eba\u6570\u5df2\u5df2\u7ecf\u8d85\u8fc7\uff1a50");
        return -1;
    }

    private static void paintMusicPrompt(Graphics graphics) {
        fillScreen(graphics, 0);
        if (splashImage != null) {
            // Four fixed regions of the prompt image are drawn at the centre and the two bottom
            // corners.
            graphics.drawRegion(splashImage, 0, 0, 43, 43, 0, 120, 160, 3);
            graphics.drawRegion(splashImage, 0, 43, 85, 15, 0, 120, 190, 3);
            graphics.drawRegion(splashImage, 43, 27, 15, 15, 0, 0, 320, 36);
            graphics.drawRegion(splashImage, 58, 27, 15, 15, 0, 240, 320, 40);
        }
    }

    public static final int getDifficulty() {
        if (hero == null) {
            return sceneLevel;
        }
        // With scene flag 2 the level adds hero stat 12, sceneLevel, three times variable 54 and
        // variable 53; both paths add GfxUtil.randomBelow bounded by stats[12] / 8 + 1.
        if (hasSceneFlag((byte) 2)) {
            short level = (short) (hero.stats[12] + sceneLevel);
            level = (short) (level + ScriptRunner.questVarValues[54] * 3);
            level = (short) (level + ScriptRunner.questVarValues[53]);
            return (short) (level + GfxUtil.randomBelow((hero.stats[12] >> 3) + 1));
        }
        return GfxUtil.randomBelow((hero.stats[12] >> 3) + 1) + sceneLevel;
    }

    private static void paintTitle(Graphics graphics) {
        switch (menuPage) {
            case -2:
                // During the intro action 1 plays once; when its state returns to zero titleIntro
                // ends and actions 2 and 4 show.
                Animation.instances[10].drawAnimated(graphics, 0, titleAnimStates[0], 120, 160, false);
                if (titleIntro) {
                    Animation.instances[10].drawAnimated(graphics, 1, titleAnimStates[1], 120, 160, false);
                    if (titleAnimStates[1][0] == 0 && titleAnimStates[1][1] == 0) {
                        titleIntro = false;
                    }
                    break;
                }
                Animation.instances[10].drawAnimated(graphics, 2, titleAnimStates[2], 120, 160, false);
                Animation.instances[10].drawAnimated(graphics, 4, titleAnimStates[4], 120, 160, false);
                break;
            case -1:
                Animation.instances[10].drawAnimated(graphics, 0, titleAnimStates[0], 120, 160, false);
                Animation.instances[10].drawAnimated(graphics, 2, titleAnimStates[2], 120, 160, false);
                GfxUtil.setBackdrop((byte) 3, 1);
                GfxUtil.tileImage(graphics, GfxUtil.backdropImage, 0, 200, 240, 120);
                // A newly selected item first plays action 5 + 2 * index until its state returns
                // to zero, then shows action 6 + 2 * index.
                if (menuItemAnimating) {
                    Animation.instances[10].drawAnimated(graphics, 5 + menuIndex * 2,
                            titleAnimStates[5 + menuIndex * 2], 120, 160, false);
                    if (titleAnimStates[5 + menuIndex * 2][0] == 0 && titleAnimStates[5 + menuIndex * 2][1] == 0) {
                        menuItemAnimating = false;
                    }
                    break;
                }
                Animation.instances[10].drawAnimated(graphics, 6 + menuIndex * 2,
                        titleAnimStates[6 + menuIndex * 2], 120, 160, false);
                break;
            case 0:
                Animation.instances[10].drawAnimated(graphics, 0, titleAnimStates[0], 120, 160, false);
                infoRect[0] = 48;
                infoRect[1] = 103;
                infoRect[2] = 145;
                infoRect[3] = 51;
                // The highlight box moves 67 pixels per slot, matching the second label's offset.
                GfxUtil.drawShadowRegion(graphics, infoRect[0], infoRect[1] + 67 * (SaveSlots.currentSlot - 1),
                        infoRect[2], infoRect[3], -1593835521);
                GfxUtil.drawWrappedText(graphics, SaveSlots.slotLabels[0], (short) 12, infoRect, 17,
                        SaveSlots.currentSlot == 1 ? 2820724 : 16777215);
                infoRect[1] += 67;
                GfxUtil.drawWrappedText(graphics, SaveSlots.slotLabels[1], (short) 12, infoRect, 17,
                        SaveSlots.currentSlot == 2 ? 2820724 : 16777215);
                Animation.instances[10].drawAnimated(graphics, 3, titleAnimStates[3], 120, 160, false);
                TextUtil.drawStringOnBackground(graphics, "0\u952e\u5220\u9664\u5b58\u6863", 1, 1, 20, 15790080, 4605786);
                break;
            case 2:
                fillScreen(graphics, 0);
                for (int i = 0; i < 2; i++) {
                    TextUtil.drawString(graphics, musicOptions[i], 120, 160 + 22 * i, 17,
                            i == menuSelection ? 16711680 : 16777215);
                }
                TextUtil.drawString(graphics, "\u786e\u5b9a", 0, 320, 36, 16777215);
                TextUtil.drawString(graphics, "\u8fd4\u56de", 240, 320, 40, 16777215);
                break;
            case 4:
                fillScreen(graphics, 0);
                Animation.instances[10].drawAnimated(graphics, 0, titleAnimStates[0], 120, 160, false);
                break;
            case 5:
                fillScreen(graphics, 0);
                TextUtil.drawString(graphics, "\u786e\u5b9a\u8bbf\u95eeQQ\u6e38\u620f\u4e2d\u5fc3\u5417?", 120, 160,
                        33, 16777215);
                TextUtil.drawString(graphics, "\u786e\u5b9a", 0, 320, 36, 16777215);
                TextUtil.drawString(graphics, "\u8fd4\u56de", 240, 320, 40, 16777215);
                break;
            case 6:
                fillScreen(graphics, 0);
                GfxUtil.drawWrappedText(graphics, ResourceLoader.aboutText, (short) 0, infoRect, 17, 16777215);
                TextUtil.drawString(graphics, "\u8fd4\u56de", 240, 320, 40, 16777215);
                break;
            case 7:
                fillScreen(graphics, 0);
                TextUtil.drawString(graphics, "\u6e38\u620f\u5e2e\u52a9", infoRect[0], infoRect[1] - 10, 36, 16777215);
                TextUtil.drawString(graphics, (GfxUtil.pageIndex + 1) + "/" + GfxUtil.pageStarts.length,
                        infoRect[0] + infoRect[2], infoRect[1] - 10, 40, 16777215);
                graphics.setColor(6710886);
                graphics.drawLine(infoRect[0], infoRect[1] - 5, infoRect[0] + infoRect[2], infoRect[1] - 5);
                graphics.drawLine(infoRect[0], infoRect[1] + infoRect[3] + 10, infoRect[0] + infoRect[2],
                        infoRect[1] + infoRect[3] + 10);
                if (GfxUtil.pageIndex < GfxUtil.pageStarts.length - 1) {
                    TextUtil.drawString(graphics, "\u4e0b\u4e00\u9875", infoRect[0] + infoRect[2],
                            infoRect[1] + infoRect[3] + 15, 24, 16777215);
                }
                if (GfxUtil.pageIndex > 0) {
                    TextUtil.drawString(graphics, "\u4e0a\u4e00\u9875", infoRect[0], infoRect[1] + infoRect[3] + 15,
                            20, 16777215);
                }
                GfxUtil.drawPagedText(graphics, ResourceLoader.helpText, infoRect, 13421772);
                TextUtil.drawString(graphics, "\u8fd4\u56de", 240, 320, 40, 16777215);
                break;
            case 8:
                fillScreen(graphics, 0);
                TextUtil.drawString(graphics, "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417\uff1f", 120, 160, 33,
                        16777215);
                TextUtil.drawString(graphics, "\u786e\u5b9a", 0, 320, 36, 16777215);
                TextUtil.drawString(graphics, "\u53d6\u6d88", 240, 320, 40, 16777215);
                break;
            default:
                break;
        }
    }

    // Rebuilds the active, sorted and overlay lists and handles removal and respawn of hidden actors.
    public static final void collectActiveActors() {
        // Slots are walked from the top down. Actors with flag 128 are removed when spawned, or
        // counted down to respawn when they are scene actors with property 1 and entry 18 set.
        // Others are listed by class type.
        activeCount = 0;
        sortedCount = 0;
        overlayCount = 0;
        underlayCount = 0;
        for (int i = actors.length - 1; i >= 0; i--) {
            Actor actor = actors[i];
            if (actor != null) {
                if (actor.hasFlag(128)) {
                    if (i >= sceneActorCount) {
                        // With scene flag 2, removing a type 20 actor raises variable 55 and
                        // removing a type 60 actor lowers it.
                        if (hasSceneFlag((byte) 2)) {
                            switch (classTypes[actor.state[0]]) {
                                case 20:
                                    ScriptRunner.questVarValues[55]++;
                                    break;
                                case 60:
                                    ScriptRunner.questVarValues[55]--;
                                    break;
                                default:
                                    break;
                            }
                        }
                        actors[i] = null;
                    } else if (actor.hasClassFlag(1) && actor.state[18] > 0) {
                        actor.waitTimer = (short) (actor.waitTimer - 1);
                        if (actor.waitTimer <= 0) {
                            if (classTypes[actor.state[0]] == 60) {
                                actor.setFrame((short) 0);
                                actor.setFlag(16);
                                actor.setFlag(8);
                                actor.clearFlag(128);
                                effects.addAnimation(effectAnimId, (short) 58, actor.homeX, actor.homeY, (short) 4);
                            } else {
                                actor.reset();
                                actor.clearFlag(128);
                                actor.setFlag(16);
                                actor.setFlag(8);
                                actor.setAction((short) 0);
                                actor.setPosition(actor.homeX, actor.homeY);
                                effects.addAnimation(effectAnimId, (short) 58, actor.homeX, actor.homeY, (short) 4);
                            }
                        }
                    }
                    // A target that is no longer shown is cleared so nothing keeps pointing at it.
                    if (Actor.shownEnemyId == i) {
                        Actor.shownEnemyId = -1;
                    }
                } else {
                    switch (classTypes[actor.state[0]]) {
                        case 0:
                            markActive(actor);
                            sortedCount = insertSorted(actor, sortedIds, sortedCount);
                            break;
                        case 9:
                            // Type 9 actors wait until stats[9] counts down, then go to the
                            // overlay list drawn over everything.
                            if (actor.stats[9]-- <= 0) {
                                markActive(actor);
                                overlayCount = insertSorted(actor, overlayIds, overlayCount);
                            }
                            break;
                        case 20:
                        case 120:
                            // Actors in view are updated and painted; those only near the view or
                            // with flag 4 are updated but not painted.
                            if (GfxUtil.rectsOverlap(actor.getBodyBox(), viewRect)) {
                                markActive(actor);
                                sortedCount = insertSorted(actor, sortedIds, sortedCount);
                                break;
                            }
                            if (actor.hasFlag(4) || GfxUtil.rectsOverlap(actor.getBodyBox(), extendedViewRect)) {
                                markActive(actor);
                            }
                            if (Actor.shownEnemyId == i) {
                                Actor.shownEnemyId = -1;
                            }
                            break;
                        case 50:
                            if (GfxUtil.rectsOverlap(actor.getBounds(), viewRect)) {
                                markActive(actor);
                                sortedCount = insertSorted(actor, sortedIds, sortedCount);
                                break;
                            }
                            if (actor.hasFlag(4)) {
                                markActive(actor);
                            }
                            break;
                        // Types 101 and 102 are updated when flagged or in view but never join a
                        // paint list.
                        case 101:
                        case 102:
                            if (actor.hasFlag(4)) {
                                markActive(actor);
                                break;
                            }
                            if (GfxUtil.rectsOverlap(actor.getBounds(), viewRect)) {
                                markActive(actor);
                            }
                            break;
                        default:
                            if (GfxUtil.rectsOverlap(actor.getBodyBox(), viewRect)) {
                                markActive(actor);
                                sortedCount = insertSorted(actor, sortedIds, sortedCount);
                                break;
                            }
                            if (actor.hasFlag(4)) {
                                markActive(actor);
                            }
                            break;
                    }
                }
            }
        }
    }

    private static void paintLoading(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.drawString(loadProgress + "%", 120, 160, 33);
        TextUtil.drawString(graphics, "\u8f7d\u5165\u4e2d", 198, 320, 40, 16777215);
        // The number of dots follows loadProgress % 4, so it cycles from 0 to 3 as loading
        // advances.
        for (int i = 0; i < loadProgress % 4; i++) {
            TextUtil.drawString(graphics, ".", 198 + i * 6, 320, 36, 16777215);
        }
        TextUtil.drawString(graphics, loadProgress + "%", 240, 320, 40, 16777215);
    }

    public static final void resetScreenEffects() {
        // Clears every effect row and the fade and flash counters, so no effect carries into a new
        // scene.
        for (int i = 0; i < screenEffects.length; i++) {
            clearScreenEffect(i);
        }
        fadeLevel = 0;
        fadeStep = 0;
        fadeDirection = 0;
        flashCounter = 0;
    }

    private static void paintPlaying(Graphics graphics) {
        paintWorld(graphics);
        GameMenu.drawHud(graphics);
        paintNotices(graphics);
    }

    public static final void applyShake() {
        if (screenEffects[0][0] > 0) {
            // The shake moves cameraY up or down by the mode value on alternate frames;
            // followCamera rewrites cameraY each update, so each offset lasts one paint.
            cameraY += shakeFlip ? -screenEffects[0][1] : (int) screenEffects[0][1];
            shakeFlip = !shakeFlip;
            if (screenEffects[0][0] > 0) {
                screenEffects[0][0]--;
            } else {
                clearScreenEffect(0);
            }
        }
    }

    private static void paintTrailer(Graphics graphics) {
        paintWorld(graphics);
    }

    public static final void closeMessage() {
        // Some message ids act on close: 3 and 20 open GameConfig screens when confirmed, 28 and
        // 29 stop the game loop, and 30 releases the pet selected on the pet screen. The message is
        // cleared first, so a message the action shows stays.
        byte id = messageId;
        messageText = null;
        messageType = -1;
        messageId = -1;
        switch (id) {
            case 3:
                if (messageResult == 1) {
                    GameConfig.selectItem((byte) 2, false);
                }
                break;
            case 20:
                if (messageResult == 1) {
                    GameConfig.selectItem((byte) 4, false);
                }
                break;
            case 28:
            case 29:
                running = false;
                break;
            case 30:
                if (messageResult == 1) {
                    hero.removePet(GameMenu.subIndex);
                }
                break;
            default:
                break;
        }
        KeyState.reset();
    }

    private static void paintDeathMenu(Graphics graphics) {
        Grid.paint(graphics, cameraX, cameraY);
        // Text is drawn only once drawExpandingFrame reports the panel fully shown; the revive line adds 16
        // pixels when revives remain.
        if (GfxUtil.drawExpandingFrame(graphics, panelRect, -1056968771)) {
            short y = (short) (panelRect[1] + 4);
            TextUtil.drawString(graphics, "\u4e3b\u89d2\u5df2\u6b7b\u4ea1!\u4f60\u9009\u62e9",
                    panelRect[0] + (panelRect[2] >> 1), y, 17, 0);
            graphics.setColor(2820724);
            if (Hero.cycleCount > 0) {
                y += 16;
                TextUtil.drawString(graphics,
                        "(\u5269\u4f59" + Hero.cycleCount + "\u6b21\u514d\u8d39\u590d\u6d3b)",
                        panelRect[0] + (panelRect[2] >> 1), y, 17, 2717196);
            }
            short lineY = (short) (y + 16);
            graphics.drawLine(panelRect[0] + 8, lineY, panelRect[0] + panelRect[2] - 8, lineY);
            short optionY = (short) (lineY + 6);
            TextUtil.drawString(graphics, "\u539f\u5730\u590d\u6d3b", panelRect[0] + (panelRect[2] >> 1), optionY, 17,
                    menuSelection == 0 ? 16711680 : 2820724);
            TextUtil.drawString(graphics, "\u56de\u4e3b\u83dc\u5355", panelRect[0] + (panelRect[2] >> 1),
                    (short) (optionY + 16), 17, menuSelection == 1 ? 16711680 : 2820724);
            dialogReady = true;
        }
    }

    public static final void updateCountdown() {
        if (!countdownPaused) {
            // Quest variable 57 is the counter, one tick per playing frame; the countdown ends at
            // zero or below.
            ScriptRunner.questVarValues[57] = (short) (ScriptRunner.questVarValues[57] - 1);
            if (ScriptRunner.questVarValues[57] <= 0) {
                countdownActive = false;
                countdownPaused = false;
            }
        }
    }

    private static void paintDialog(Graphics graphics) {
        paintWorld(graphics);
        switch (dialogType) {
            case 0:
                // dialogReady is set only after the panel finished drawing, so updateDialog
                // ignores keys during the opening animation.
                if (GfxUtil.drawPanelWithIcon(graphics, panelRect, -1056968771)) {
                    drawDialogText(graphics, 2, panelRect);
                    dialogReady = true;
                }
                break;
            case 1:
                if (GfxUtil.drawExpandingFrame(graphics, panelRect, -1056968771)) {
                    drawDialogText(graphics, 2, panelRect);
                    dialogReady = true;
                }
                break;
            case 2:
                AnimationData.drawAllAnims(graphics, (short) 24);
                drawDialogText(graphics, dialogLines, panelRect);
                if (textEnd < dialogText.length()) {
                    AnimationData.drawAnimPart(graphics, (short) 24, 4);
                }
                break;
            case 3:
                dialogReady = true;
                if (captionFadeStage == 0) {
                    // Alpha moves 8 per frame, so each fade takes about 32 frames before the
                    // script resumes.
                    captionAlpha += 8;
                    if (captionAlpha >= 255) {
                        captionAlpha = 255;
                        captionFadeStage = 1;
                    }
                } else if (captionFadeStage == 1) {
                    captionAlpha -= 8;
                    if (captionAlpha <= 0) {
                        captionAlpha = 0;
                        changeState((byte) 7);
                        break;
                    }
                }
                GfxUtil.drawShadowRegion(graphics, 0, panelRect[1], 240, 16, captionAlpha / 2 << 24);
                drawDialogText(graphics, 2, panelRect);
                break;
            case 4:
                GameMenu.drawHud(graphics);
                // Stage 0 holds the caption for 21 frames after it is fully shown, then stage 1
                // plays until animateTextPanel reports done and the script resumes.
                if (captionStage == 0) {
                    if (GfxUtil.animateTextPanel(graphics, dialogText, panelRect, -2013265920, captionStage)) {
                        dialogReady = true;
                        captionTimer++;
                    }
                    if (captionTimer > 20) {
                        captionTimer = 0;
                        captionStage = 1;
                    }
                    break;
                }
                if (GfxUtil.animateTextPanel(graphics, dialogText, panelRect, -2013265920, captionStage)) {
                    changeState((byte) 7);
                }
                break;
            default:
                break;
        }
    }

    public static final short getLoadProgress() {
        return loadProgress;
    }

    private static void paintCameraMove(Graphics graphics) {
        paintWorld(graphics);
    }

    public static final int runLoadStep() throws Exception {
        return doLoadStep();
    }

    private static final void paintActors(Graphics graphics) {
        // Each list is painted from its last entry down. sortedIds is in descending y, so lower
        // actors paint later and appear in front; underlay comes first and overlay last.
        for (int i = underlayCount - 1; i >= 0; i--) {
            Actor actor = actors[underlayIds[i]];
            actor.draw(graphics, actor.state[8] - cameraX, actor.state[9] - cameraY);
        }
        for (int i = sortedCount - 1; i >= 0; i--) {
            Actor actor = actors[sortedIds[i]];
            actor.draw(graphics, actor.state[8] - cameraX, actor.state[9] - cameraY);
        }
        for (int i = overlayCount - 1; i >= 0; i--) {
            Actor actor = actors[overlayIds[i]];
            actor.draw(graphics, actor.state[8] - cameraX, actor.state[9] - cameraY);
        }
    }

    private static void initResources() {
        GfxUtil.loadDigitImages();
        GfxUtil.loadUiImages();
    }

    private static void paintQuestion(Graphics graphics) {
        paintWorld(graphics);
        if (GfxUtil.drawExpandingFrame(graphics, panelRect, -1056968771)) {
            drawQuestion(graphics, panelRect);
            dialogReady = true;
        }
    }

    private static void loadLogoImages() {
        logo1 = GfxUtil.loadImage("logo_1");
        logo2 = GfxUtil.loadImage("logo_2");
        logo3 = GfxUtil.loadImage("logo_3");
    }

    private void paintSettings(Graphics graphics) {
        Grid.paint(graphics, cameraX, cameraY);
        GameMenu.drawHud(graphics);
        GameConfig.paint(graphics);
    }

    private static void releaseLogoImages() {
        logo1 = null;
        logo2 = null;
        logo3 = null;
        splashImage = null;
    }

    private static void updateLogo() {
        // Each logo shows 15 frames and missing logos are skipped; after 45 frames the music
        // prompt opens, and menuPage is set to -2 after changeState so the title starts with its
        // intro.
        if (stateFrames < 15 && logo1 != null) {
            splashImage = logo1;
        } else if (stateFrames < 30 && logo2 != null) {
            splashImage = logo2;
        } else if (stateFrames < 45 && logo3 != null) {
            splashImage = logo3;
        } else {
            changeState((byte) 13);
            menuPage = -2;
        }
    }

    private static void loadMusicImage() {
        splashImage = GfxUtil.loadImage("music");
    }

    private static void releaseMusicImage() {
        splashImage = null;
    }

    private static void updateMusicPrompt() {
        // Mask 4096 turns music on and starts track 0; mask 8192 turns it off with volume 0; both
        // then open the title.
        if (KeyState.matches(4096)) {
            SoundManager.musicEnabled = true;
            SoundManager.playMusic(0);
            changeState((byte) 1);
        } else if (KeyState.matches(8192)) {
            SoundManager.musicEnabled = false;
            SoundManager.musicVolume = 0;
            changeState((byte) 1);
        }
    }

    public final void updatePaused() {
        if (KeyState.matches(8192)) {
            resumeSound();
            paused = false;
            KeyState.reset();
        }
    }

    public final void hideNotify() {
        // In settings the game is not paused and sound keeps playing; keys are cleared either way.
        if (gameState != 14) {
            paused = true;
            pauseSound();
        }
        KeyState.reset();
    }

    public final void keyPressed(int keyCode) {
        // Key codes are made positive before mapping; an active button sequence takes presses
        // directly while not paused, otherwise the held bits are queued for KeyState.update.
        int mask = KeyState.keyToMask(Math.abs(keyCode));
        if (buttonSequence != null && !paused) {
            buttonSequence.handleKey(mask);
        } else {
            KeyState.pendingBits |= mask;
            KeyState.enqueue(KeyState.pendingBits);
        }
    }

    public final void keyReleased(int keyCode) {
        int code = Math.abs(keyCode);
        // Only the released key's bit is cleared, so other keys stay held.
        KeyState.pendingBits &= ~KeyState.keyToMask(code);
        KeyState.enqueue(KeyState.pendingBits);
    }

    public final void paint(Graphics graphics) {
        // Pause and modal messages replace the game frame and do not advance stateFrames, so the
        // game stands still; type 0 messages are drawn from the playing state instead.
        if (running) {
            if (paused) {
                paintPaused(graphics);
                updatePaused();
            } else if (messageType > 0) {
                paintMessage(graphics);
            } else {
                stateFrames++;
                paintCurrentState(graphics);
            }
        }
    }

    public final void pointerPressed(int x, int y) {
        TouchHandler.handleTouch(x, y);
    }

    public final void pointerReleased(int x, int y) {
        KeyState.reset();
    }

    /**
     * Each loop reports elapsed milliseconds to Achievements, polls keys, repaints and waits for
     * the paint, then yields until frameDelay ms have passed since the frame began. When running
     * turns false the loop ends and exitGame runs.
     */
    @Override
    public final void run() {
        running = true;
        lastFrameTime = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            Achievements.addProgress((byte) 0, (int) (now - lastFrameTime));
            KeyState.update();
            repaint();
            serviceRepaints();
            while (now + frameDelay > System.currentTimeMillis()) {
                Thread.yield();
            }
            lastFrameTime = now;
        }
        if (!running) {
            exitGame();
        }
    }
}
