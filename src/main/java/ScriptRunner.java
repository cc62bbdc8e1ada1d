/*
 * Runs the scene scripts behind game state 7 and keeps the quest variables, the questions and the
 * quest table. A script is a list of commands; each command is one byte array: the opcode byte,
 * then its arguments, every one a big-endian short. Command 0 of every script is its TRIGGER row.
 *
 * Start and stop: Actor.checkActive calls checkTrigger for an actor with a script (state[5] > -1),
 * not yet triggered (flag bit 1) while no script runs (currentScript == null). When the trigger
 * holds, checkTrigger sets bit 1, speaker, currentScript, scriptStep = -1 and enters state 7;
 * updateActors then keeps resumeIndex. A class-102 zone does the same in ButtonSequence.activate.
 * Each frame of state 7 updateScripts runs commands from scriptStep + 1 until one leaves state 7
 * (dialog, question, trailer, camera pan, menu, purchase screen, key bar: each comes back to 7 and
 * the next command follows) or waits (WAIT: stays in 7, the same command runs again next frame).
 * END clears currentScript and returns to state 3, where updateActors resumes at resumeIndex;
 * it lets go of speaker unless that is a zone, which stays the speaker (and does not fire again)
 * until the hero has left it (ButtonSequence.activate). SCENE and TITLE clear currentScript before
 * they leave; loadScript clears it and speaker too, so no script outlives its scene.
 *
 * Files (big-endian, UTF = DataInputStream.readUTF):
 * /bin/var.bin      short n (>= 130); n x byte type. Values start at 0. Type 0 is kept across new
 *                   games and saved in ARMS_PUB too; type 2 is reset on every scene entry; any other
 *                   type is reset on a new game. Every variable is saved per slot in ARMS_SEN.
 * /bin/choice.bin   short q; q x (UTF question, byte k (>= 1), k x UTF option). Question ids are
 *                   bytes; the chosen option index lands in answers[id].
 * /bin/quest.bin    the ItemTemplate.loadAll layout (short count; per quest byte id (< 127), byte,
 *                   UTF name, UTF description, UTF, UTF, four ranges: byte flag, if 1: short min,
 *                   [byte, ranges 1 and 2 only], short max); then short r; r x (byte id, UTF reward
 *                   text). A quest's state is ItemTemplate.progress: 0 not started, 1..99 active
 *                   (99 done but not handed in), 100 finished.
 * /bin/script/<scene>.bin
 *                   short t; t x (UTF text, short 3s, s x (short position, short kind, short arg))
 *                   (sign kinds: 0 line break, 1 icon, 2 palette colour, 3 default colour);
 *                   short m; m x (short c, c x (byte len, len bytes command)).
 *                   Text i is textStrings[i] with its signs textSigns[i]; script i is
 *                   scriptBodies[i], bound by initActorScript to the actors whose state[5]
 *                   is i (zones too). The hero's row keeps state[5] = -1: a loaded or carried
 *                   hero is not bound again.
 *
 * Opcodes (arguments in order, all shorts; "actor" is an actor id, 0 = hero):
 *  0 TRIGGER kind a b   command 0 only, nothing when run. kind 0: at once; 1 talk: hero within a
 *                       px on both axes and Fire pressed; 2 touch: hero within a px; 3 died: the
 *                       actor has flag 64; 4 variable: questVarValues[a] == b. (Zones ignore it.)
 *  1 END keep           end; keep 0 clears the actor's bit 1 so it can fire again (its trigger must
 *                       no longer hold), 1 keeps it fired for the rest of this scene visit
 *  2 GOTO step          next command is step
 *  3 IF src i op v step if x op v, next command is step. x: src 0 questVarValues[i], 1 answers[i],
 *                       2 quest i's state. op: 0 ==, 1 !=, 2 <, 3 >=
 *  4 SET var op v       op 0: var = v, 1: var += v; then checks the quest-variable achievements
 *  5 QUEST id state     quest id's state = state
 *  6 DIALOG type actor text   dialog type 0-4 (0 needs an actor), state 8
 *  7 ASK question       state 12; the answer goes to answers[question]
 *  8 TRAILER actor      the first trailer listing actor (Game.findTrailer), state 6; the actor is
 *                       removed when it ends (not the hero)
 *  9 CAMERA x y speed   pan the view centre to world point x, y (speed > 0), state 9
 * 10 SCENE scene x y facing   end, then change scene through the fade, state 11
 * 11 TITLE             end, then back to the title, state 5
 * 12 SAVE              save the game to the current slot (SaveSlots.currentSlot)
 * 13 KEYS actor        key-sequence bar of ButtonSequence actor (state 3 until done, then 7)
 * 14 BUY               offer the full game, GameConfig.selectItem(0)
 * 15 WALK actor x y facing wait   walk to x, y, then face facing; wait 1 counts it for WAIT 0
 * 16 WAIT frames       hold this many frames; 0: hold until every waited walk has arrived
 * 17 MENU screen row   GameMenu.shopIndex = row, open screen (1 crafting, 3 shop, 4 pet storage,
 *                      5 pet-skill shop, 6 exchange), state 10
 * 18 GIVE kind id n    kind 0: n of equipment id, 1: n of item id, 2: n experience, 3: n money
 * 19 SPAWN row         new actor from scene row (Game.sceneActorData[row])
 * 20 REMOVE actor      the actor gets flag 128
 * 21 EFFECT index frames mode    Game.setScreenEffect (0 shake, 1 flash, 2 fade)
 * 22 MUSIC track
 * 23 NOTICE text type  notice textStrings[text] with icon type 0-4
 * 24 MESSAGE type id   Game.showMessage
 * 25 COUNTDOWN frames  quest variable 57 = frames; counts down in play while frames > 0
 * Every path of a script ends in END, SCENE or TITLE; a backward GOTO needs a WAIT in its loop.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class ScriptRunner {
    public static short[] questVarValues;

    public static byte[] varTypes;

    public static String[] questions;

    public static String[][] questionOptions;

    public static int[] answers;

    /**
     * Reward text per quest id, read after the quest table.
     */
    public static String[] rewards = new String[ItemTemplate.templates.length];

    public static String[] textStrings;

    public static short[][] textSigns;

    public static byte[][][] scriptBodies;

    /**
     * Not used by this format (jumps stay inside a script); released with the scene by Game.
     */
    public static byte[][][] subScriptTables;

    /**
     * The running script, null when none runs; speaker is the actor that started it.
     */
    public static byte[][] currentScript;

    public static Actor speaker;

    public static short scriptStep;

    private static short waitFrames;

    private static final byte[] varAchievements = {24, 25, 26, 34, 35, 36, 37, 39, 40};

    public static final void loadQuestVars() {
        try {
            DataInputStream stream = GfxUtil.openResourceStream("var.bin");
            varTypes = new byte[stream.readShort()];
            questVarValues = new short[varTypes.length];
            stream.readFully(varTypes);
            stream.close();
            // The quest table must be loaded before any save is read or written.
            stream = GfxUtil.openResourceStream("quest.bin");
            ItemTemplate.loadAll(stream);
            for (int i = stream.readShort(); i > 0; i--) {
                rewards[stream.readByte()] = stream.readUTF();
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void loadChoices() {
        try {
            DataInputStream stream = GfxUtil.openResourceStream("choice.bin");
            questions = new String[stream.readShort()];
            questionOptions = new String[questions.length][];
            answers = new int[questions.length];
            for (int i = 0; i < questions.length; i++) {
                questions[i] = stream.readUTF();
                questionOptions[i] = new String[stream.readByte()];
                for (int j = 0; j < questionOptions[i].length; j++) {
                    questionOptions[i][j] = stream.readUTF();
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void loadScript(byte scene) {
        currentScript = null;
        speaker = null;
        try {
            DataInputStream stream = GfxUtil.openResourceStream("script/" + scene + ".bin");
            textStrings = new String[stream.readShort()];
            textSigns = new short[textStrings.length][];
            for (int i = 0; i < textStrings.length; i++) {
                textStrings[i] = stream.readUTF();
                textSigns[i] = GfxUtil.readShortArray(stream);
            }
            scriptBodies = new byte[stream.readShort()][][];
            for (int i = 0; i < scriptBodies.length; i++) {
                scriptBodies[i] = new byte[stream.readShort()][];
                for (int j = 0; j < scriptBodies[i].length; j++) {
                    scriptBodies[i][j] = new byte[stream.readByte()];
                    stream.readFully(scriptBodies[i][j]);
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void initActorScript(Actor actor) {
        actor.dataRows = actor.state[5] > -1 ? scriptBodies[actor.state[5]] : null;
    }

    public static final byte[][] getScript(short actorId) {
        return Game.actors[actorId].dataRows;
    }

    private static final short arg(byte[] command, int index) {
        return Game.makeShort(command[1 + index * 2], command[2 + index * 2]);
    }

    public static final void checkTrigger(Actor actor) {
        byte[] trigger = actor.dataRows[0];
        boolean fire;
        switch (arg(trigger, 0)) {
            case 0:
                fire = true;
                break;
            case 3:
                fire = actor.hasFlag(64);
                break;
            case 4:
                fire = questVarValues[arg(trigger, 1)] == arg(trigger, 2);
                break;
            default:
                // Talk (1) and touch (2): the hero within a pixels on both axes; talk needs Fire.
                fire = Math.abs(Game.hero.state[8] - actor.state[8]) <= arg(trigger, 1)
                        && Math.abs(Game.hero.state[9] - actor.state[9]) <= arg(trigger, 1)
                        && (arg(trigger, 0) == 2 || KeyState.matches(16384));
                break;
        }
        if (fire) {
            actor.addFlag(Actor.TRIGGERED);
            speaker = actor;
            currentScript = actor.dataRows;
            scriptStep = -1;
            Game.changeState((byte) 7);
        }
    }

    public static final void updateScripts() {
        // Animations run and scripted walks move, but no other actor logic: updateActors is not
        // called, so the resume point of state 3 is kept.
        Game.collectActiveActors();
        for (int i = 0; i < Game.activeCount; i++) {
            if (Game.actors[Game.activeIds[i]] != null) {
                Game.actors[Game.activeIds[i]].updateAnimOffset();
            }
        }
        for (int i = 0; i < Game.actors.length; i++) {
            if (Game.actors[i] != null && Game.actors[i].hasFlag(256)) {
                Game.actors[i].update();
            }
        }
        while (Game.gameState == 7) {
            byte[] command = currentScript[++scriptStep];
            switch (command[0]) {
                case 1:
                    if (arg(command, 0) == 0) {
                        speaker.clearFlagBits(Actor.TRIGGERED);
                    }
                    if (Game.classTypes[speaker.state[0]] != 102) {
                        speaker = null;
                    }
                    currentScript = null;
                    Game.changeState((byte) 3);
                    break;
                case 2:
                    scriptStep = (short) (arg(command, 0) - 1);
                    break;
                case 3: {
                    int i = arg(command, 1);
                    int x = arg(command, 0) == 0 ? questVarValues[i]
                            : arg(command, 0) == 1 ? answers[i] : ItemTemplate.templates[i].progress;
                    int v = arg(command, 3);
                    int op = arg(command, 2);
                    if (op == 0 ? x == v : op == 1 ? x != v : op == 2 ? x < v : x >= v) {
                        scriptStep = (short) (arg(command, 4) - 1);
                    }
                    break;
                }
                case 4:
                    questVarValues[arg(command, 0)] = (short) (arg(command, 2)
                            + (arg(command, 1) == 0 ? 0 : questVarValues[arg(command, 0)]));
                    for (int i = 0; i < varAchievements.length; i++) {
                        Achievements.checkAchievement(varAchievements[i]);
                    }
                    break;
                case 5:
                    ItemTemplate.templates[arg(command, 0)].progress = arg(command, 1);
                    break;
                case 6:
                    Game.dialogType = arg(command, 0);
                    Game.dialogSpeakerId = arg(command, 1);
                    Game.dialogTextId = arg(command, 2);
                    Game.changeState((byte) 8);
                    break;
                case 7:
                    Game.questionId = (byte) arg(command, 0);
                    Game.changeState((byte) 12);
                    break;
                case 8:
                    Game.currentTrailer = Game.findTrailer(arg(command, 0));
                    Game.trailerActor = Game.getStoredActor(arg(command, 0));
                    Game.changeState((byte) 6);
                    break;
                case 9:
                    Game.moveTargetX = arg(command, 0);
                    Game.moveTargetY = arg(command, 1);
                    Game.moveSpeed = arg(command, 2);
                    Game.changeState((byte) 9);
                    break;
                case 10:
                    Game.transitionScene = (byte) arg(command, 0);
                    Game.transitionX = arg(command, 1);
                    Game.transitionY = arg(command, 2);
                    Game.transitionFacing = arg(command, 3);
                    currentScript = null;
                    Game.changeState((byte) 11);
                    break;
                case 11:
                    currentScript = null;
                    Game.changeState((byte) 5);
                    break;
                case 12:
                    SaveSlots.save("ARMS_ROL", SaveSlots.currentSlot);
                    SaveSlots.save("ARMS_SEN", SaveSlots.currentSlot);
                    SaveSlots.save("ARMS_PUB", 1);
                    break;
                case 13:
                    ((ButtonSequence) Game.getStoredActor(arg(command, 0))).initEntries();
                    break;
                case 14:
                    GameConfig.selectItem((byte) 0, false);
                    break;
                case 15:
                    Game.getStoredActor(arg(command, 0)).spawn(arg(command, 1), arg(command, 2), arg(command, 3),
                            arg(command, 4) != 0);
                    break;
                case 16:
                    // The same command runs again next frame until the wait is over.
                    if (arg(command, 0) == 0 ? Actor.unitCount > 0 : ++waitFrames < arg(command, 0)) {
                        scriptStep--;
                        return;
                    }
                    waitFrames = 0;
                    break;
                case 17:
                    GameMenu.shopIndex = (byte) arg(command, 1);
                    GameMenu.open((byte) arg(command, 0), (byte) 0);
                    break;
                case 18:
                    if (arg(command, 0) < 2) {
                        Game.hero.addItem(ItemFactory.createEntry(arg(command, 0), arg(command, 1), (byte) 0),
                                arg(command, 2));
                    } else if (arg(command, 0) == 2) {
                        Game.hero.gainExperience(arg(command, 2));
                    } else {
                        Game.hero.addActionPoints(arg(command, 2));
                    }
                    break;
                case 19:
                    Game.spawnActor(Game.sceneActorData[arg(command, 0)]);
                    break;
                case 20:
                    Game.getStoredActor(arg(command, 0)).setFlag(128);
                    break;
                case 21:
                    Game.setScreenEffect((byte) arg(command, 0), arg(command, 1), arg(command, 2));
                    break;
                case 22:
                    Game.setMusic((byte) arg(command, 0));
                    break;
                case 23:
                    Game.addNotice(textStrings[arg(command, 0)], (byte) arg(command, 1));
                    break;
                case 24:
                    Game.showMessage((byte) arg(command, 0), (byte) arg(command, 1));
                    break;
                case 25:
                    questVarValues[57] = arg(command, 0);
                    Game.countdownActive = arg(command, 0) > 0;
                    break;
                default:
                    break;
            }
        }
    }

    public static final void paint(Graphics graphics) {
        Game.paintWorld(graphics);
        GameMenu.drawHud(graphics);
        Game.paintNotices(graphics);
    }

    public static final int[] getActiveQuestIds() {
        return questIds(1, 99);
    }

    public static final int[] getFinishedQuestIds() {
        return questIds(100, 100);
    }

    private static final int[] questIds(int min, int max) {
        int count = 0;
        for (int i = 0; i < ItemTemplate.templates.length; i++) {
            if (ItemTemplate.templates[i] != null && ItemTemplate.templates[i].progress >= min
                    && ItemTemplate.templates[i].progress <= max) {
                count++;
            }
        }
        int[] ids = new int[count];
        for (int i = ItemTemplate.templates.length - 1; i >= 0; i--) {
            if (ItemTemplate.templates[i] != null && ItemTemplate.templates[i].progress >= min
                    && ItemTemplate.templates[i].progress <= max) {
                ids[--count] = i;
            }
        }
        return ids;
    }

    public static final String describeRewards(int questId) {
        return rewards[questId];
    }
}
