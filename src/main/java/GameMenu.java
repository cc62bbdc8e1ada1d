/*
 * Runs the hero's in-game menu screens: a six-tab main menu, crafting, a material exchange, a
 * shop, a shop that teaches skills to the active pet, pet storage, and a menu whose first row
 * opens the quest list. open or setScreen picks an entry of screenIds; after that, update turns
 * key presses into changes of the shared cursor fields and the state byte, and paint draws the
 * HUD, the current screen and the gliding cursor. All screens share the same static indices, the
 * paging pair kept by setupPaging and moveCursor, and scratch fields such as detailStats and
 * tmpIndex. So entering a screen or tab has to go through its init method or enterTab, which
 * resets them. The state byte means something different on each screen and tab, and
 * updateCursorTarget maps it, together with the indices, to a point in the AnimationData layout.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
    /**
     * Hero whose stats, items and pets every screen reads and changes. open and resume set it from
     * Game.hero and release clears it, so no draw or update method may run between release and the
     * next open or resume.
     */
    private static Hero player;
    /**
     * Index into both screenIds and menuTable. screenIds[screen] picks the layout group and the
     * handlers in paint, update and setScreen, while menuTable[screen][rowIndex] gives the tab id
     * that the cursor helpers switch on.
     */
    public static short screen;
    // quest rows: 0 name, 1 description, 2 reward
    public static String[][] taskTable;
    /**
     * Sub-state of the current screen or tab; setScreen sets it to 0. Update handlers assign it
     * directly and moveCursor with flag 2 decrements it. Its meaning differs per tab: the
     * inventory, for example, uses values 1 to 8 for its list, popup, equip and quick-slot steps.
     */
    public static byte state = 2;
    /**
     * Cursor on the screen's own row list: main menu tabs, shop lists, crafting lists, party slots
     * in pet storage, menu rows on screen 27, and the grid cell in the exchange and skill shop
     * screens.
     */
    public static byte rowIndex = 0;
    /**
     * Second-level cursor: the sub-row inside a main menu tab, or the grid cell in the shop,
     * crafting and pet storage screens.
     */
    public static byte subIndex = 0;
    /**
     * Cursor in a tab's list or grid, counted within the current page, so the selected entry is
     * cardIndex + pageOffset * entries per page.
     */
    public static byte cardIndex = 0;
    /**
     * Option picked in a popup opened over a card: inventory actions, pet actions, or the quick
     * row in the skills tab.
     */
    public static byte slotIndex = 0;
    /**
     * Equipment slot being tried while equipping in the inventory (state 4); the skills tab reuses
     * it as the quick slot chosen in its state 4.
     */
    public static byte targetSlot = 0;
    /**
     * Worn-equipment slot browsed in inventory states 5 and 6.
     */
    public static byte equipSlot = 0;
    /**
     * Choice in the unequip popup: 0 takes the item off, any other value only returns to state 5.
     */
    public static byte unequipOption = 0;
    /**
     * Quick row picked for an inventory item; every change is also written to player.quickRow so
     * the HUD shows that row.
     */
    public static byte quickRowIndex = 0;
    /**
     * Slot within the quick row, matching HUD parts 11 + index of group 17.
     */
    public static byte quickSlotIndex = 0;
    /**
     * Zero-based page shown by the paged lists; setupPaging resets it to 0, and only moveCursor
     * with flag 8 changes it.
     */
    private static byte pageOffset = 0;
    /**
     * Number of pages of the current list, rounded up by setupPaging; 0 for an empty list.
     */
    private static byte pageCount = 0;
    /**
     * Scratch bounds from AnimationData.getBounds, laid out as x, y, width, height and reused by
     * each draw step.
     */
    private static short[] clipRect = null;
    /**
     * Shared scratch array whose meaning depends on the open screen: stat and bounds pairs for
     * hero info, per-stat equipment deltas from swapEquip in the inventory, or the craftable ids
     * of the chosen crafting list. Each init, leave and release method replaces or clears it,
     * which keeps a stale meaning from leaking into the next screen.
     */
    private static short[] detailStats = null;
    /**
     * Row from ResourceLoader.findTableRow for the selected crafting entry; null while the cursor
     * is past the end of the list.
     */
    private static short[] recipe = null;
    /**
     * Scratch coordinates reused by several draw methods; drawHud also uses the pair as the
     * minimap's scroll offset.
     */
    private static short drawX = 0;
    private static short drawY = 0;
    /**
     * Scratch pixel width of the hero info bars.
     */
    private static int barWidth = 0;
    /**
     * Scratch text. drawSkills picks it per state and draws it, and drawHeroInfo and leaveSkills
     * clear it.
     */
    private static String textBuffer = null;
    /**
     * Scratch byte shared by update and draw code. Updates park a candidate cursor from moveCursor
     * in it, and draw loops overwrite it with list indices, so it carries nothing from one frame
     * to the next.
     */
    private static byte tmpIndex = 0;
    /**
     * Layout group of each screen index. paint, update, setScreen and updateScreenCursor all
     * switch on these values, so a new screen needs a case in each of them.
     */
    public static final short[] screenIds = {0, 14, 27, 18, 23, 20, 16};
    /**
     * Tab ids per screen, indexed by rowIndex. Row 0 lists the six main menu tabs. The other rows
     * repeat their screen's group, once for each row that screen's rowIndex can reach, so the
     * cursor helpers that switch on menuTable[screen][rowIndex] find the right layout. Row 2's
     * only entry, 15, is the quest list.
     */
    public static final byte[][] menuTable = {
            {1, 2, 6, 8, 9, 11},
            {14, 14, 14},
            {15},
            {18, 18, 18},
            {23, 23, 23, 23},
            {20},
            {16}
    };
    /**
     * Animation timer handed to drawAnimated for the hero portrait; cleared when the hero info tab
     * is entered or left, so the animation restarts.
     */
    private static short[] portraitTimer = new short[2];
    // rows of the main menu that the cursor skips
    public static boolean[] lockedRows = new boolean[menuTable[0].length];
    /**
     * Entries of the open inventory sub-tab from ItemFactory.filterEntries; every action that
     * changes items refilters it and calls setupPaging again.
     */
    public static Card[] itemList = null;
    /**
     * Filter passed to ItemFactory.filterEntries for each inventory sub-tab, indexed by subIndex.
     */
    public static final byte[] pageSlots = {8, 1, 12, 9};
    /**
     * Tooltip title colour indexed by the item's quality field; quality 0 uses the caller's text
     * colour instead.
     */
    private static final int[] qualityColors = {1776154, 2654471, 1640140, 7996148, 8417282, 9128962, 13841668, 14886943};
    /**
     * First skill index shown in the skills tab: 4 for sub-row 0, 0 for the other. drawSkills sets
     * it and updateSkills reads it, so skills input depends on a paint having run since subIndex
     * last changed.
     */
    private static byte tabOffset = 0;
    /**
     * While true, paint lays a confirm prompt over the main menu and updateSettings reacts only to
     * the confirm and cancel keys.
     */
    public static boolean confirmExit = false;
    /**
     * Row labels of screen 27; row 0 opens the quest list and the other rows call
     * GameConfig.selectItem.
     */
    public static final String[] tabNames = {"任务查看", "购买金币", "双倍经验", "购买素材", "乐堂礼包", "购买神器"};
    public static final byte tabCount = (byte) tabNames.length;
    /**
     * True while the quest detail frame is open; updateTaskList then ignores every key except
     * 8192.
     */
    public static boolean taskDetailOpen = false;
    /**
     * Shop variant; it has to be set before the shop or skill shop screen opens, because their
     * init methods index the shop lists with it.
     */
    public static byte shopIndex = 0;
    /**
     * The shop's three lists: 0 from createShopEquipment, 1 from createShopGoods, 2 the hero's own
     * entries for selling. List 2 is built only when row 2 is entered and rebuilt after each sale.
     */
    private static Card[][] slotItems = null;
    /**
     * Quantity in the shop's buy or sell dialog, starting at 1 each time the dialog opens.
     */
    private static short buyCount = 1;
    /**
     * Position the cursor is heading for, recomputed every frame by updateCursorTarget.
     */
    private static short[] targetPos = new short[2];
    /**
     * Position the cursor is drawn at; drawCursor halves the gap to targetPos on each paint.
     */
    private static short[] drawPos = new short[2];
    /**
     * Position where the cursor last came to rest, set on arrival and by setScreen.
     */
    private static short[] lastTarget = new short[2];
    /**
     * Scroll offsets of texts too large for their box. Each overflowing text drawn in a frame
     * claims the next slot through scrollIndex, so four slots give at most four such texts per
     * frame their own position.
     */
    private static short[] scrollOffsets = new short[4];
    /**
     * Next free slot of scrollOffsets; paint resets it to 0 so each text gets the same slot every
     * frame.
     */
    private static byte scrollIndex = 0;
    /**
     * Set when the quick row changes. drawHud then plays part 20 of group 17 instead of the quick
     * slots until drawAnimIsBlank reports that the part has finished.
     */
    public static boolean quickRowSwitching = false;
    /**
     * Boss health frame, loaded the first time a boss's health is shown.
     */
    public static Image bossImage = null;
    /**
     * Strip of bar graphics that drawBar cuts from; loadResources must run before any bar is
     * drawn.
     */
    public static Image barImage = null;
    /**
     * True while the player picks a quick slot on the HUD. paint then draws the HUD after the main
     * menu, so the slots show on top.
     */
    public static boolean pickingQuickSlot = false;

    /**
     * Starts the quest list on sub-row 0 with a fresh table, eight names per page.
     */
    private static void initTaskList() {
        rowIndex = 0;
        buildTaskTable();
        setupPaging(taskTable.length, (byte) 8);
    }

    /**
     * Input for the quest list, used through updateHelp while screen 27 is past its row list.
     * State 1 picks which list is shown (subIndex 0 or 1); state 2 moves through the names and
     * opens or closes the detail frame.
     */
    private static final void updateTaskList() {
        switch (state) {
            case 1:
                // Key 8192 returns to the row list of screen 27 (state 0) without rebuilding
                // anything.
                if (KeyState.matches(8192)) {
                    state = 0;
                    break;
                }
                // Keys 20480 or 2 enter the names list; any other key moves between the two
                // sub-rows and rebuilds and repages the table when the choice changes.
                if (!KeyState.matches(20480) && !KeyState.matches(2)) {
                    // Mode 0 and flag 4: keys 4 and 8 step by one and the cursor is clamped to
                    // 0..1, with no wrap and no state change.
                    tmpIndex = moveCursor((byte) 2, (byte) 2, subIndex, (byte) 0, (byte) 4);
                    if (tmpIndex != subIndex) {
                        subIndex = tmpIndex;
                        buildTaskTable();
                        setupPaging(taskTable.length, (byte) 8);
                    }
                    break;
                }
                state = 2;
                cardIndex = 0;
                break;
            case 2:
                // While the detail frame is open, only key 8192 is handled, and it only closes the
                // frame.
                if (taskDetailOpen) {
                    if (KeyState.matches(8192)) {
                        taskDetailOpen = false;
                    }
                    break;
                }
                if (KeyState.matches(8192)) {
                    state = 1;
                    cardIndex = 0;
                    break;
                }
                // Opens the detail frame only when the cursor is on an existing quest; on a partly
                // filled last page the empty cells are ignored.
                if (KeyState.matches(20480) && cardIndex + pageOffset * 8 < taskTable.length) {
                    taskDetailOpen = true;
                    // Sets GfxUtil.animStep to 1 before drawExpandingFrame first draws the frame
                    // for this quest.
                    GfxUtil.animStep = 1;
                    break;
                }
                // Eight names per page in one column (mode 1, keys 1 and 2). Flags 4 and 8 turn
                // pages at either end and clamp on the first and last page.
                cardIndex = moveCursor((byte) 8, (byte) 8, cardIndex, (byte) 1, (byte) 12);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the shop on its first list. Lists 0 and 1 are built here from shopIndex; list 2 stays
     * null until row 2 is entered.
     */
    private static final void initShop() {
        rowIndex = 0;
        subIndex = 0;
        slotItems = new Card[3][];
        slotItems[0] = ItemFactory.createShopEquipment((int) shopIndex);
        slotItems[1] = ItemFactory.createShopGoods((int) shopIndex);
        setupPaging(slotItems[rowIndex].length, (byte) 12);
    }

    /**
     * Drops all three shop lists; called before leaving the shop screen so that nothing keeps
     * them.
     */
    private static final void releaseShop() {
        slotItems[0] = null;
        slotItems[1] = null;
        slotItems[2] = null;
        slotItems = null;
    }

    /**
     * Shop input. State 0 picks one of three lists, state 1 moves over its 12-cell grid, and state
     * 2 runs the quantity dialog that buys from lists 0 and 1 or sells from list 2.
     */
    private static final void updateShop() {
        switch (state) {
            case 0:
                if (KeyState.matches(8192)) {
                    releaseShop();
                    Game.changeState(Game.previousState);
                    break;
                }
                // Three rows, keys 4 and 8, clamped by flag 4; leaving the screen is handled by
                // key 8192 above, not by moveCursor.
                tmpIndex = moveCursor((byte) 3, (byte) 3, rowIndex, (byte) 0, (byte) 4);
                if (rowIndex != tmpIndex) {
                    rowIndex = tmpIndex;
                    // The sell list is rebuilt every time row 2 is entered, so it matches the
                    // hero's current items.
                    if (rowIndex == 2) {
                        slotItems[2] = null;
                        slotItems[2] = ItemFactory.filterEntries((byte) 0, player);
                    }
                    setupPaging(slotItems[rowIndex].length, (byte) 12);
                    break;
                }
                if (!KeyState.matches(20480) && !KeyState.matches(2)) {
                    break;
                }
                state = 1;
                subIndex = 0;
                break;
            case 1:
                // The dialog opens only on a filled cell: the list must exist, the index must be
                // inside it, and the entry must not be null.
                if (KeyState.matches(20480) && slotItems[rowIndex] != null
                        && subIndex + pageOffset * 12 < slotItems[rowIndex].length
                        && slotItems[rowIndex][subIndex + pageOffset * 12] != null) {
                    state = 2;
                    buyCount = 1;
                    break;
                }
                // Twelve cells in rows of six (mode 2: keys 4 and 8 step by one, keys 1 and 2 by
                // six). Flags 2, 4 and 8 return to state 0 from the top of the first page and turn
                // pages otherwise.
                subIndex = moveCursor((byte) 12, (byte) 6, subIndex, (byte) 2, (byte) 14);
                break;
            case 2:
                if (KeyState.matches(8192)) {
                    state = 1;
                    break;
                }
                switch (rowIndex) {
                    case 0:
                    case 1:
                        if (KeyState.matches(20480)) {
                            // A buy works on a copy from ItemFactory.copyEntry, so the shop's own
                            // entry is never handed to the hero.
                            final Card item = ItemFactory.copyEntry(slotItems[rowIndex][subIndex + pageOffset * 12]);
                            // The total is price times quantity, e.g. price 40 and buyCount 3
                            // needs 120 action points. With fewer, message (2, 3) is shown,
                            // nothing is bought and the grid is shown again.
                            if (player.actionPoints < item.getPrice() * buyCount) {
                                Game.showMessage((byte) 2, (byte) 3);
                                state = 1;
                            } else {
                                player.addItem(item, buyCount);
                                player.actionPoints -= item.getPrice() * buyCount;
                                state = 1;
                            }
                        }
                        // Keys 8 and 4 change the quantity within 1..100. These checks run in the
                        // same frame as a buy, after it.
                        if (KeyState.matches(8) && buyCount < 100) {
                            buyCount++;
                            break;
                        }
                        if (KeyState.matches(4) && buyCount > 1) {
                            buyCount--;
                        }
                        break;
                    case 2:
                        if (KeyState.matches(20480)) {
                            final Card item = slotItems[rowIndex][subIndex + pageOffset * 12];
                            // Entries with a nonzero field -268435456 and detail type 1 cannot be
                            // sold; the dialog stays open.
                            if (item.getField(-268435456) != 0 && item.getDetailType() == 1) {
                                break;
                            }
                            player.removeItemStack(item, buyCount);
                            // A sale refunds half the total, rounded down by the shift: price 35
                            // times 3 is 105, giving 52.
                            player.addActionPoints(item.getPrice() * buyCount >> 1);
                            // The sell list is rebuilt after the sale, because the stack may have
                            // shrunk or gone.
                            slotItems[2] = null;
                            slotItems[2] = ItemFactory.filterEntries((byte) 0, player);
                            state = 1;
                            break;
                        }
                        if (KeyState.matches(8)) {
                            // The sell quantity is capped by the entry's level field, used here as
                            // the number the hero holds.
                            if (buyCount < slotItems[rowIndex][subIndex + pageOffset * 12].level) {
                                buyCount++;
                            }
                            break;
                        }
                        if (KeyState.matches(4) && buyCount > 1) {
                            buyCount--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pet storage starts on the first party slot.
     */
    private static final void initPetStorage() {
        rowIndex = 0;
        subIndex = 0;
    }

    /**
     * Pet storage input. Key 8192 leaves from any state. State 0 works on the four party slots and
     * state 1 on the grid of stored pets.
     */
    private static final void updatePetStorage() {
        if (KeyState.matches(8192)) {
            Game.changeState(Game.previousState);
        } else {
            switch (state) {
                case 0:
                    // Key 2 moves from the party slots into the storage grid.
                    if (KeyState.matches(2)) {
                        subIndex = 0;
                        state = 1;
                        break;
                    }
                    // Key 20480 on an occupied slot moves that pet into storage, unless it is the
                    // active pet; then message (1, 16) is shown and the party is unchanged.
                    if (KeyState.matches(20480) && player.pets[rowIndex] != null) {
                        if (player.pets[rowIndex] != player.activePet) {
                            player.storedPets.addElement(player.pets[rowIndex]);
                            player.removePet(rowIndex);
                            break;
                        }
                        Game.showMessage((byte) 1, (byte) 16);
                        break;
                    }
                    tmpIndex = moveCursor((byte) 4, (byte) 4, rowIndex, (byte) 0, (byte) 4);
                    if (tmpIndex != rowIndex) {
                        rowIndex = tmpIndex;
                    }
                    break;
                case 1:
                    // Key 20480 on a stored pet moves it back into the party only if player.addPet
                    // accepts it; otherwise it stays in storage.
                    if (KeyState.matches(20480) && subIndex < player.storedPets.size()) {
                        final Pet pet = (Pet) player.storedPets.elementAt(subIndex);
                        if (pet != null && player.addPet(pet)) {
                            player.storedPets.removeElement(pet);
                        }
                        break;
                    }
                    // Twelve cells in rows of six; flag 2 returns to state 0 when the cursor
                    // leaves the top, and flag 4 clamps it.
                    subIndex = moveCursor((byte) 12, (byte) 6, subIndex, (byte) 2, (byte) 6);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Pages the exchange list of GameDataLoader.shopGoods[22] seven per page and puts the cursor
     * on its first row.
     */
    private static final void initExchange() {
        setupPaging(GameDataLoader.shopGoods[22].length, (byte) 7);
        rowIndex = 0;
    }

    private static final void resetExchange() {
        rowIndex = 0;
    }

    /**
     * Exchange input. Key 8192 leaves, key 20480 trades item 30 for the selected goods, and other
     * keys move through the paged list.
     */
    private static final void updateExchange() {
        if (KeyState.matches(8192)) {
            resetExchange();
            Game.changeState(Game.previousState);
        } else if (KeyState.matches(20480)) {
            // The list index is row + page * 7, e.g. row 3 on page 2 is entry 17.
            tmpIndex = (byte) (rowIndex + pageOffset * 7);
            if (tmpIndex < GameDataLoader.shopGoods[22].length) {
                final short itemId = GameDataLoader.shopGoods[22][tmpIndex];
                short needCount = 2;
                // Cost and yield depend on the goods id. Below 20: 1 of item 30 gives 20. From 20
                // to 28: 2 give 20. From 29 up: 2 give 5. drawExchange writes the same thresholds
                // into its labels, so both places must change together.
                needCount = (short) (itemId < 20 ? 1 : (itemId < 29 ? 2 : needCount));
                short itemCount = 5;
                itemCount = (short) (itemId < 20 ? 20 : (itemId < 29 ? 20 : itemCount));
                // The trade needs at least needCount of item 30. It adds the goods first and then
                // takes item 30 away; otherwise message (2, 20) is shown and nothing changes.
                if (Game.hero.getItemQuantity((byte) 30) >= needCount) {
                    player.addItem(ItemFactory.createEntry((short) 1, itemId, (byte) 0), itemCount);
                    player.consumeItem((byte) 1, (short) 30, needCount);
                    Game.showMessage((byte) 1, (byte) 21);
                } else {
                    Game.showMessage((byte) 2, (byte) 20);
                }
            }
        } else {
            // Seven rows in one column with keys 1 and 2; flags 4 and 8 turn pages at the ends.
            rowIndex = moveCursor((byte) 7, (byte) 7, rowIndex, (byte) 1, (byte) 12);
        }
    }

    /**
     * Pages the skill list of shop variant shopIndex twelve per page.
     */
    private static final void initSkillShop() {
        setupPaging(GameDataLoader.shopPetSkills[shopIndex].length, (byte) 12);
        rowIndex = 0;
    }

    private static final void resetSkillShop() {
        rowIndex = 0;
    }

    /**
     * Skill shop input: key 8192 leaves, key 20480 tries to teach the selected skill to the active
     * pet, and other keys move through the grid.
     */
    private static final void updateSkillShop() {
        if (KeyState.matches(8192)) {
            resetSkillShop();
            Game.changeState(Game.previousState);
        } else if (KeyState.matches(20480)) {
            // The list index is page * 12 + cell, e.g. cell 5 on page 1 is entry 17.
            tmpIndex = (byte) (pageOffset * 12 + rowIndex);
            if (tmpIndex < GameDataLoader.shopPetSkills[shopIndex].length) {
                // Checks run in order: there is an active pet, the hero has enough action points,
                // learnSkill succeeds. Only when all pass does the pet refresh its skills, the
                // price get deducted and message (1, 15) appear, so a refused skill costs nothing.
                if (player.activePet == null) {
                    Game.showMessage((byte) 1, (byte) 13);
                } else if (player.actionPoints < ItemFactory.getSkillPrice(GameDataLoader.shopPetSkills[shopIndex][tmpIndex])) {
                    Game.showMessage((byte) 2, (byte) 3);
                } else if (!player.activePet.learnSkill((byte) GameDataLoader.shopPetSkills[shopIndex][tmpIndex])) {
                    Game.showMessage((byte) 1, (byte) 14);
                } else {
                    player.activePet.applySkills();
                    player.addActionPoints(-ItemFactory.getSkillPrice(GameDataLoader.shopPetSkills[shopIndex][tmpIndex]));
                    Game.showMessage((byte) 1, (byte) 15);
                }
            }
        } else {
            // Twelve cells in rows of six with flags 2 and 4. Leaving the top takes state below 0,
            // which no case of this method handles.
            rowIndex = moveCursor((byte) 12, (byte) 6, rowIndex, (byte) 2, (byte) 12);
        }
    }

    /**
     * Cursor target in state 0: the centre of the current row's part in the screen's own group.
     * Screen 27 uses the part's right edge and centre height instead.
     */
    private static void updateScreenCursor() {
        switch (screenIds[screen]) {
            case 0:
                targetPos[0] = AnimationData.getCenterX(0, 1 + rowIndex);
                targetPos[1] = AnimationData.getCenterY(0, 1 + rowIndex);
                break;
            case 14:
                targetPos[0] = AnimationData.getCenterX(14, 16 + rowIndex);
                targetPos[1] = AnimationData.getCenterY(14, 16 + rowIndex);
                break;
            case 16:
                targetPos[0] = AnimationData.getCenterX(16, 26 + rowIndex);
                targetPos[1] = AnimationData.getCenterY(16, 26 + rowIndex);
                break;
            case 18:
                targetPos[0] = AnimationData.getCenterX(18, 11 + rowIndex);
                targetPos[1] = AnimationData.getCenterY(18, 11 + rowIndex);
                break;
            case 20:
                targetPos[0] = AnimationData.getCenterX(20, 11 + rowIndex);
                targetPos[1] = AnimationData.getCenterY(20, 11 + rowIndex);
                break;
            case 23:
                targetPos[0] = AnimationData.getCenterX(23, 15 + rowIndex);
                targetPos[1] = AnimationData.getCenterY(23, 15 + rowIndex);
                break;
            case 27:
                targetPos[0] = AnimationData.getRight(27, 6 + rowIndex);
                targetPos[1] = AnimationData.getCenterY(27, 6 + rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Cursor target in state 1: the sub-row or grid cell subIndex, in the layout of the tab or
     * screen given by menuTable[screen][rowIndex].
     */
    private static void updateTabCursor() {
        switch (menuTable[screen][rowIndex]) {
            case 1:
                targetPos[0] = AnimationData.getCenterX(1, 43 + subIndex);
                targetPos[1] = AnimationData.getCenterY(1, 43 + subIndex);
                break;
            case 2:
                targetPos[0] = AnimationData.getCenterX(2, 22 + subIndex);
                targetPos[1] = AnimationData.getCenterY(2, 22 + subIndex);
                break;
            case 6:
                targetPos[0] = AnimationData.getCenterX(6, 9 + subIndex);
                targetPos[1] = AnimationData.getCenterY(6, 9 + subIndex);
                break;
            case 8:
                targetPos[0] = AnimationData.getCenterX(8, 13 + subIndex);
                targetPos[1] = AnimationData.getCenterY(8, 13 + subIndex);
                break;
            case 9:
                targetPos[0] = AnimationData.getCenterX(9, 21 + subIndex);
                targetPos[1] = AnimationData.getCenterY(9, 21 + subIndex);
                break;
            case 11:
                targetPos[0] = AnimationData.getCenterX(11, 4 + subIndex);
                targetPos[1] = AnimationData.getCenterY(11, 4 + subIndex);
                break;
            case 14:
                targetPos[0] = AnimationData.getCenterX(14, 19 + subIndex);
                targetPos[1] = AnimationData.getCenterY(14, 19 + subIndex);
                break;
            case 15:
                targetPos[0] = AnimationData.getCenterX(15, 12 + subIndex);
                targetPos[1] = AnimationData.getCenterY(15, 12 + subIndex);
                break;
            case 18:
                targetPos[0] = AnimationData.getCenterX(18, 14 + subIndex);
                targetPos[1] = AnimationData.getCenterY(18, 14 + subIndex);
                break;
            case 23:
                targetPos[0] = AnimationData.getCenterX(23, 19 + subIndex);
                targetPos[1] = AnimationData.getCenterY(23, 19 + subIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Cursor target in state 2: the card under cardIndex within the page. The bestiary points at a
     * fixed part. An open quest detail frame moves the cursor to that frame's top right.
     */
    private static void updateItemCursor() {
        switch (menuTable[screen][rowIndex]) {
            case 2:
                targetPos[0] = AnimationData.getCenterX(2, 26 + cardIndex);
                targetPos[1] = AnimationData.getCenterY(2, 26 + cardIndex);
                break;
            case 6:
                targetPos[0] = AnimationData.getCenterX(6, 11 + cardIndex);
                targetPos[1] = AnimationData.getCenterY(6, 11 + cardIndex);
                break;
            case 8:
                targetPos[0] = AnimationData.getCenterX(8, 17 + cardIndex);
                targetPos[1] = AnimationData.getCenterY(8, 17 + cardIndex);
                break;
            case 9:
                targetPos[0] = AnimationData.getRight(9, 21);
                targetPos[1] = AnimationData.getCenterY(9, 21);
                break;
            case 11:
                targetPos[0] = AnimationData.getCenterX(12, 13 + cardIndex);
                targetPos[1] = AnimationData.getCenterY(12, 13 + cardIndex);
                break;
            case 15:
                if (taskDetailOpen) {
                    targetPos[0] = AnimationData.getRight(15, 31);
                    targetPos[1] = AnimationData.getY(15, 31);
                    break;
                }
                targetPos[0] = AnimationData.getCenterX(15, 22 + cardIndex);
                targetPos[1] = AnimationData.getCenterY(15, 22 + cardIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Cursor target in state 3: popup option positions are stored relative to the popup origin, so
     * each is added to the centre of the card or slot the popup opens over. With subIndex 0 the
     * inventory popup is group 3, otherwise group 4, matching drawInventory.
     */
    private static void updateActionCursor() {
        switch (menuTable[screen][rowIndex]) {
            case 2: {
                final int menuId = (subIndex == 0) ? 3 : 4;
                targetPos[0] = (short) (AnimationData.getCenterX(menuId, 2 + slotIndex) + AnimationData.getCenterX(2, 26 + cardIndex));
                targetPos[1] = (short) (AnimationData.getCenterY(menuId, 2 + slotIndex) + AnimationData.getCenterY(2, 26 + cardIndex));
                break;
            }
            case 6:
                targetPos[0] = (short) (AnimationData.getCenterX(7, 2 + slotIndex) + AnimationData.getCenterX(6, 11 + cardIndex));
                targetPos[1] = (short) (AnimationData.getCenterY(7, 2 + slotIndex) + AnimationData.getCenterY(6, 11 + cardIndex));
                break;
            case 8:
                targetPos[0] = (short) (AnimationData.getCenterX(22, 2 + slotIndex) + AnimationData.getCenterX(8, 13 + subIndex));
                targetPos[1] = (short) (AnimationData.getCenterY(22, 2 + slotIndex) + AnimationData.getCenterY(8, 13 + subIndex));
                break;
            case 11:
                targetPos[0] = AnimationData.getRight(13, 9);
                targetPos[1] = AnimationData.getBottom(13, 9);
                break;
            default:
                break;
        }
    }

    /**
     * Cursor target in state 4: an equipment slot for the inventory, or a HUD quick slot (group
     * 17) for the skills tab.
     */
    private static void updateEquipSlotCursor() {
        switch (menuTable[screen][rowIndex]) {
            case 2:
                targetPos[0] = AnimationData.getCenterX(2, 15 + targetSlot);
                targetPos[1] = AnimationData.getCenterY(2, 15 + targetSlot);
                break;
            case 6:
                targetPos[0] = AnimationData.getCenterX(17, 11 + targetSlot);
                targetPos[1] = AnimationData.getCenterY(17, 11 + targetSlot);
                break;
            default:
                break;
        }
    }

    private static void updateEquippedCursor() {
        switch (menuTable[screen][rowIndex]) {
            case 2:
                targetPos[0] = AnimationData.getCenterX(2, 15 + equipSlot);
                targetPos[1] = AnimationData.getCenterY(2, 15 + equipSlot);
                break;
            default:
                break;
        }
    }

    private static void updateUnequipCursor() {
        switch (menuTable[screen][rowIndex]) {
            case 2:
                targetPos[0] = (short) (AnimationData.getCenterX(5, 2 + unequipOption) + AnimationData.getCenterX(2, 15 + equipSlot));
                targetPos[1] = (short) (AnimationData.getCenterY(5, 2 + unequipOption) + AnimationData.getCenterY(2, 15 + equipSlot));
                break;
            default:
                break;
        }
    }

    /**
     * Cursor target in inventory state 7. The quick-row popup opens at the right edge and top of
     * the chosen action option, so three offsets add up: the card centre, the option's corner in
     * group 3, and the row part in group 7.
     */
    private static void updateQuickRowCursor() {
        switch (menuTable[screen][rowIndex]) {
            case 2:
                targetPos[0] = (short) (AnimationData.getCenterX(7, 2 + quickRowIndex) + AnimationData.getCenterX(2, 26 + cardIndex) + AnimationData.getRight(3, 2 + slotIndex));
                targetPos[1] = (short) (AnimationData.getCenterY(7, 2 + quickRowIndex) + AnimationData.getCenterY(2, 26 + cardIndex) + AnimationData.getY(3, 2 + slotIndex));
                break;
            default:
                break;
        }
    }

    /**
     * Cursor target in inventory state 8: the HUD quick slot quickSlotIndex.
     */
    private static void updateQuickKeyCursor() {
        switch (menuTable[screen][rowIndex]) {
            case 2:
                targetPos[0] = AnimationData.getCenterX(17, 11 + quickSlotIndex);
                targetPos[1] = AnimationData.getCenterY(17, 11 + quickSlotIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Runs every frame before input is handled, so the target always reflects the indices left by
     * the previous frame.
     */
    private static void updateCursorTarget() {
        switch (state) {
            case 0:
                updateScreenCursor();
                break;
            case 1:
                updateTabCursor();
                break;
            case 2:
                updateItemCursor();
                break;
            case 3:
                updateActionCursor();
                break;
            case 4:
                updateEquipSlotCursor();
                break;
            case 5:
                updateEquippedCursor();
                break;
            case 6:
                updateUnequipCursor();
                break;
            case 7:
                updateQuickRowCursor();
                break;
            case 8:
                updateQuickKeyCursor();
                break;
            default:
                break;
        }
    }

    /**
     * Moves a cursor by the pressed keys. Flags: 1 wraps within the columns, 2 steps the menu state back
     * when leaving the top or on the back key, 8 turns pages, 4 clamps the cursor into the page.
     */
    private static final byte moveCursor(byte pageSize, byte columns, byte cursor, byte mode, byte flags) {
        // How far a move went; stays 1 for single steps and becomes columns for whole-row moves,
        // so flag 4 can undo a move that left the page.
        byte step = 1;
        // Mode 0 steps with keys 4 and 8, mode 1 with keys 1 and 2, mode 2 steps by one with 4 and
        // 8 and by a row with 1 and 2, and mode 3 is mode 2 with the key pairs swapped. Each
        // branch reacts to the first matching key only.
        switch (mode) {
            case 0:
                if (KeyState.matches(4)) {
                    cursor--;
                    break;
                }
                if (KeyState.matches(8)) {
                    cursor++;
                }
                break;
            case 1:
                if (KeyState.matches(1)) {
                    cursor--;
                    break;
                }
                if (KeyState.matches(2)) {
                    cursor++;
                }
                break;
            case 2:
                if (KeyState.matches(4)) {
                    cursor--;
                    break;
                }
                if (KeyState.matches(8)) {
                    cursor++;
                    break;
                }
                if (KeyState.matches(1)) {
                    step = columns;
                    cursor -= columns;
                    break;
                }
                if (KeyState.matches(2)) {
                    step = columns;
                    cursor += columns;
                }
                break;
            case 3:
                if (KeyState.matches(1)) {
                    cursor--;
                    break;
                }
                if (KeyState.matches(2)) {
                    cursor++;
                    break;
                }
                if (KeyState.matches(4)) {
                    step = columns;
                    cursor -= columns;
                    break;
                }
                if (KeyState.matches(8)) {
                    step = columns;
                    cursor += columns;
                }
                break;
            default:
                break;
        }
        // Flag 1 wraps and then skips all other flags. It assumes the cursor moved at most one
        // column count past an end: with 6 columns, -1 becomes 5 and 6 becomes 0.
        if ((flags & 1) != 0) {
            cursor = (byte) ((byte) (cursor + columns) % columns);
        } else {
            if ((flags & 2) != 0) {
                // With flag 2, going above the top lowers the state, unless flag 8 is also set and
                // an earlier page exists to turn to. Key 8192 also lowers it. The cursor itself is
                // not reset here, so callers normally add flag 4 to bring it back to 0.
                if (cursor < 0 && ((flags & 8) == 0 || pageOffset <= 0)) {
                    state--;
                } else if (KeyState.matches(8192)) {
                    state--;
                }
            }
            if ((flags & 8) != 0) {
                // Turning back keeps the column: page size 12, six columns, cursor 0 moved up to
                // -6 becomes 6 on the previous page. Turning forward keeps the column too: cursor
                // 13 becomes 1 on the next page.
                if (cursor < 0 && pageOffset > 0) {
                    pageOffset--;
                    cursor = (byte) (pageSize + cursor);
                } else if (cursor >= pageSize && pageOffset < pageCount - 1) {
                    pageOffset++;
                    cursor %= columns;
                }
            }
            // Clamping takes a negative cursor to 0. A cursor past the page is moved back by the
            // step it came with, e.g. 8 + 6 = 14 on the last page of 12 becomes 8 again, and 12
            // after a single step becomes 11.
            if ((flags & 4) != 0) {
                final byte clamped = cursor < 0 ? (byte) 0 : cursor;
                cursor = clamped >= pageSize ? (byte) (clamped - step) : clamped;
            }
        }
        return cursor;
    }

    /**
     * Loads the UI layout and the bar strip. Must run before paint, because drawHud and drawBar
     * use both.
     */
    public static final void loadResources() {
        AnimationData.loadAnimations("/bin/uiform.bin");
        barImage = GfxUtil.loadImage("bar");
    }

    /**
     * Opens the main menu on the given row. enterTab runs that tab's init, and lockedRows is
     * refreshed from the quest variables.
     */
    private static final void initMainMenu(final byte row) {
        rowIndex = row;
        enterTab((short) menuTable[0][rowIndex]);
        for (byte idx = 0; idx < lockedRows.length; idx++) {
            // Row i is locked when ScriptRunner.questVarValues[39 + i] equals 1, so rows 0 to 5
            // read variables 39 to 44.
            lockedRows[idx] = ScriptRunner.questVarValues[idx + 39] == 1;
        }
    }

    /**
     * Switches Game into state 10, takes Game.hero as the player, and sets up the requested
     * screen. It also clears the quick-slot picking flag, so paint puts the HUD underneath again.
     */
    public static final void open(final byte screenIndex, final byte row) {
        Game.changeState((byte) 10);
        player = Game.hero;
        setScreen(screenIndex, row);
        tmpIndex = 0;
        pickingQuickSlot = false;
    }

    /**
     * Counts pages rounding up and returns to the first page: 25 entries at 12 per page give 2
     * full pages plus 1, so 3. 24 entries give exactly 2, and 0 entries give 0 pages.
     */
    public static final void setupPaging(final int listLength, final byte perPage) {
        pageCount = (byte) (listLength / perPage);
        if (listLength % perPage != 0) {
            pageCount++;
        }
        pageOffset = 0;
    }

    /**
     * Draw order: HUD, screen, cursor, then any confirm overlay. While a quick slot is being
     * picked, the HUD is drawn after the main menu instead, so its slots are not hidden.
     */
    public static final void paint(final Graphics g) {
        scrollIndex = 0;
        if (!pickingQuickSlot) {
            drawHud(g);
        }
        switch (screenIds[screen]) {
            case 0:
                drawMainMenu(g);
                if (pickingQuickSlot) {
                    drawHud(g);
                }
                drawCursor(g);
                // The exit prompt darkens the whole screen and places its texts at the centre and
                // the two bottom corners of the 240 by 320 area.
                if (confirmExit) {
                    Game.fillScreen(g, 0);
                    TextUtil.drawString(g, "确定返回主菜单吗？", 120, 160, 0x11, 0xFFFFFF);
                    TextUtil.drawString(g, "确定", 0, 320, 0x24, 0xFFFFFF);
                    TextUtil.drawString(g, "返回", 240, 320, 0x28, 0xFFFFFF);
                }
                break;
            case 14:
                drawCrafting(g);
                drawCursor(g);
                break;
            case 16:
                drawExchange(g);
                drawCursor(g);
                break;
            case 18:
                drawShop(g);
                // The shop hides the cursor while its quantity dialog (state 2) is shown.
                if (2 != state) {
                    drawCursor(g);
                }
                break;
            case 20:
                drawSkillShop(g);
                drawCursor(g);
                break;
            case 23:
                drawPetStorage(g);
                drawCursor(g);
                break;
            case 27:
                drawHelp(g);
                drawCursor(g);
                break;
            default:
                break;
        }
    }

    // draws a bar of the given style, tiled from 45 pixel wide pieces of the bar image
    private static final void drawBar(final Graphics g, final byte style, final int left, final short top, final int width) {
        // Whole 45-pixel tiles are drawn while more than 45 pixels remain, then the rest as one
        // piece. For a width of 100: tiles at 0 and 45, then 10 pixels at 90. Styles 0 and 1 cut
        // 7-pixel rows at y 0 and 6, styles 2 and 3 cut 5-pixel rows at y 12 and 16.
        short idx = 0;
        switch (style) {
            case 0:
                for (; idx < width - 45; idx += 45) {
                    g.drawRegion(barImage, 0, 0, 45, 7, 0, left + idx, top, 0);
                }
                g.drawRegion(barImage, 0, 0, width - idx, 7, 0, left + idx, top, 0);
                break;
            case 1:
                for (; idx < width - 45; idx += 45) {
                    g.drawRegion(barImage, 0, 6, 45, 7, 0, left + idx, top, 0);
                }
                g.drawRegion(barImage, 0, 6, width - idx, 7, 0, left + idx, top, 0);
                break;
            case 2:
                for (; idx < width - 45; idx += 45) {
                    g.drawRegion(barImage, 0, 12, 45, 5, 0, left + idx, top, 0);
                }
                g.drawRegion(barImage, 0, 12, width - idx, 5, 0, left + idx, top, 0);
                break;
            case 3:
                for (; idx < width - 45; idx += 45) {
                    g.drawRegion(barImage, 0, 16, 45, 5, 0, left + idx, top, 0);
                }
                g.drawRegion(barImage, 0, 16, width - idx, 5, 0, left + idx, top, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws text into a layout part in the way the layout stores for it: text mode 0 scrolls
     * sideways, mode 1 is markup that scrolls upward, and anything else is drawn aligned without
     * scrolling.
     */
    public static final void drawText(final Graphics g, final String content, final int group, final int part, final int anchor, final int colorValue) {
        final short[] rect = AnimationData.getBounds(group, part);
        switch (AnimationData.getTextMode(group, part)) {
            case 0:
                drawScrollingText(g, content, rect, anchor, colorValue);
                break;
            case 1:
                drawScrollingMarkup(g, content, rect, anchor, colorValue);
                break;
            default:
                GfxUtil.drawAlignedText(g, content, rect, anchor, colorValue);
                break;
        }
    }

    /**
     * Markup taller than its box scrolls up by one pixel per frame; after rising its full height
     * it restarts from the box's bottom edge. Only scrolling text claims a slot; text that fits
     * sets its offset to 0.
     */
    public static final void drawScrollingMarkup(final Graphics g, final String markup, final short[] rect, final int anchor, final int colorValue) {
        final int textHeight = GfxUtil.drawMarkupText(g, markup, scrollOffsets[scrollIndex], rect, colorValue);
        if (rect[3] < textHeight) {
            if (scrollOffsets[scrollIndex] > -textHeight) {
                scrollOffsets[scrollIndex]--;
            } else {
                scrollOffsets[scrollIndex] = rect[3];
            }
            scrollIndex++;
        } else {
            scrollOffsets[scrollIndex] = 0;
        }
    }

    public static final void drawTooltip(final Graphics g, final String[] labels, final short quality, final short anchorX, final short anchorY, final int textColor, final int fillColor, final int borderColor) {
        // The box is 100 pixels wide at most, and each 100 pixels of the last label's width adds a
        // line for wrapping. A last label 172 pixels wide gives textWidth 180, so with 3 labels
        // the height is 12 * (3 + 1) + 8 = 56 and the width is 100.
        final short textWidth = (short) (TextUtil.stringWidth(labels[labels.length - 1]) + 8);
        final short h = (short) (12 * (labels.length + textWidth / 100) + 8);
        final short w = textWidth > 100 ? (short) 100 : textWidth;
        short x = (short) (anchorX - (w >> 1));
        // The box is centred on the anchor but kept between x 50 and 200; it sits 6 pixels above
        // the anchor, where the note image is drawn.
        if (x < 50) {
            x = 50;
        } else if (x + w > 200) {
            x = (short) (200 - w);
        }
        final short y = (short) (anchorY - h - 6);
        g.setColor(fillColor);
        g.fillRoundRect(x, y, w, h, 9, 9);
        g.setColor(borderColor);
        g.drawRoundRect(x, y, w, h, 9, 9);
        g.drawImage(GfxUtil.noteImage, anchorX, anchorY, 33);
        TextUtil.drawString(g, labels[0], x + 4, y + 4, 20, quality == 0 ? textColor : qualityColors[quality]);
        // Middle labels take one 12-pixel line each. The last label is wrapped inside the box,
        // starting below them.
        for (byte i = 1; i < labels.length - 1; i++) {
            TextUtil.drawString(g, labels[i], x + 4, y + 4 + i * 12, 20, textColor);
        }
        final String last = labels[labels.length - 1];
        final short top = (short) (12 * (labels.length - 1) + 4);
        GfxUtil.drawWrappedText(g, last, top, new short[]{(short) (x + 3), y, w, h}, 0, 7571649);
    }

    private static final void drawPageIndicator(final Graphics g, final short[] rect) {
        // Shown only for two or more pages: the box height is split into one segment per page and
        // the current segment is filled, e.g. height 60 with 3 pages fills 20 pixels starting 20 *
        // pageOffset down.
        if (pageCount >= 2) {
            final short step = (short) (byte) (rect[3] / pageCount);
            g.setColor(0xFF0000);
            g.fillRect(rect[0], rect[1] + pageOffset * step, rect[2], step);
        }
    }

    /**
     * Resets the tab's inner cursors and runs its init. Tabs without an init (8 and 11) keep
     * whatever paging was set before.
     */
    public static final void enterTab(final short tabId) {
        subIndex = 0;
        cardIndex = 0;
        switch (tabId) {
            case 1:
                initHeroInfo();
                break;
            case 2:
                initInventory();
                break;
            case 6:
                initSkills();
                break;
            case 9:
                initBestiary();
                break;
            case 15:
                initTaskList();
                break;
            default:
                break;
        }
    }

    // moves between the seven equipment slots
    private static final byte moveEquipSlot(byte slot) {
        // From slot 6, key 2 does not move the slot; it sets state to 1 directly, which takes the
        // inventory back to its sub-row list.
        switch (slot) {
            case 0:
                if (KeyState.matches(1)) {
                    slot = 3;
                    break;
                }
                if (KeyState.matches(2)) {
                    slot = 6;
                    break;
                }
                if (KeyState.matches(8)) {
                    slot = 4;
                    break;
                }
                if (KeyState.matches(4)) {
                    slot = 2;
                }
                break;
            case 1:
                if (KeyState.matches(1)) {
                    slot = 2;
                    break;
                }
                if (KeyState.matches(2) || KeyState.matches(8)) {
                    slot = 6;
                }
                break;
            case 2:
                if (KeyState.matches(1) || KeyState.matches(8)) {
                    slot = 3;
                    break;
                }
                if (KeyState.matches(2)) {
                    slot = 1;
                }
                break;
            case 3:
                if (KeyState.matches(8)) {
                    slot = 4;
                    break;
                }
                if (KeyState.matches(4)) {
                    slot = 2;
                    break;
                }
                if (KeyState.matches(2)) {
                    slot = 0;
                }
                break;
            case 4:
                if (KeyState.matches(4) || KeyState.matches(1)) {
                    slot = 3;
                    break;
                }
                if (KeyState.matches(2)) {
                    slot = 5;
                }
                break;
            case 5:
                if (KeyState.matches(4) || KeyState.matches(2)) {
                    slot = 6;
                    break;
                }
                if (KeyState.matches(1)) {
                    slot = 4;
                }
                break;
            case 6:
                if (KeyState.matches(8)) {
                    slot = 5;
                    break;
                }
                if (KeyState.matches(4)) {
                    slot = 1;
                    break;
                }
                if (KeyState.matches(1)) {
                    slot = 0;
                    break;
                }
                if (KeyState.matches(2)) {
                    state = 1;
                }
                break;
            default:
                break;
        }
        return slot;
    }

    /**
     * Drops the hero reference; open or resume has to set it again before any draw or update.
     */
    public static final void release() {
        player = null;
    }

    /**
     * Resets state, computes the cursor target, and places the cursor there at once by setting
     * drawPos and lastTarget to it. The target is computed before the screen's init runs, so it
     * uses the rowIndex current at that moment; the next frame's updateCursorTarget corrects it.
     */
    public static final void setScreen(final byte screenIndex, final byte row) {
        screen = (short) screenIndex;
        state = 0;
        updateScreenCursor();
        drawPos[0] = lastTarget[0] = targetPos[0];
        drawPos[1] = lastTarget[1] = targetPos[1];
        switch (screenIds[screen]) {
            case 0:
                initMainMenu(row);
                break;
            case 14:
                initCrafting();
                break;
            case 16:
                initExchange();
                break;
            case 18:
                initShop();
                break;
            case 20:
                initSkillShop();
                break;
            case 23:
                initPetStorage();
                break;
            case 27:
                initHelp();
                break;
            default:
                break;
        }
    }

    /**
     * Nothing is drawn while hero state[3] equals 8. Otherwise the HUD draws frame parts, the
     * quick slots (or the row-switch animation), four stat bars, buff icons, the minimap with
     * actor marks, counters, element icons and the shown enemy's panel.
     */
    public static final void drawHud(final Graphics g) {
        if (Game.hero.state[3] != 8) {
            AnimationData.drawAnim(g, 17, 2);
            if (quickRowSwitching) {
                if (AnimationData.drawAnimIsBlank(g, 17, 20, (short) 0, (short) 0)) {
                    quickRowSwitching = false;
                }
            } else {
                AnimationData.drawAnim(g, 17, 1);
                // Quick slots are drawn from 5 down to 0 into parts 16 down to 11.
                for (byte i = 5; i >= 0; i--) {
                    Game.hero.drawQuickSlot(g, i, AnimationData.getBounds(17, 11 + i));
                }
                if (Game.gameState == 3) {
                    AnimationData.drawAnim(g, 17, 21);
                }
            }
            clipRect = AnimationData.getBounds(17, 4);
            // The health bar grows from the right edge of its box: width 60 and health 30 of 120
            // give 15 pixels, starting 45 pixels in. Mana and experience grow from the left. The
            // bar for stats 23 and 24 grows from the right.
            final int hpWidth = clipRect[2] * Game.hero.stats[0] / Game.hero.stats[1];
            drawBar(g, (byte) 0, clipRect[0] + clipRect[2] - hpWidth, clipRect[1], hpWidth);
            clipRect = AnimationData.getBounds(17, 5);
            final int mpWidth = clipRect[2] * Game.hero.stats[2] / Game.hero.stats[3];
            drawBar(g, (byte) 1, clipRect[0], clipRect[1], mpWidth);
            clipRect = AnimationData.getBounds(17, 6);
            final int spWidth = clipRect[2] * Game.hero.stats[23] / Game.hero.stats[24];
            drawBar(g, (byte) 3, clipRect[0] + clipRect[2] - spWidth, clipRect[1], spWidth);
            clipRect = AnimationData.getBounds(17, 7);
            final int expWidth = clipRect[2] * Game.hero.stats[15] / Game.hero.stats[11];
            drawBar(g, (byte) 2, clipRect[0], clipRect[1], expWidth);
            // Buff icons run leftwards 17 pixels apart from the right edge of part 10, and drop 17
            // pixels to a new row once the next icon would start left of the part. Buffs with a
            // negative icon id are skipped.
            drawX = (short) (AnimationData.getRight(17, 10) - 8);
            drawY = AnimationData.getCenterY(17, 10);
            for (byte i = (byte) (Game.hero.buffs.length - 1); i >= 0; i--) {
                final Buff buff = Game.hero.buffs[i];
                if (buff != null && buff.getIconId() >= 0) {
                    if (drawX < AnimationData.getX(17, 10)) {
                        drawX = (short) (AnimationData.getRight(17, 10) - 8);
                        drawY += 17;
                    }
                    buff.paintAt(g, drawX, drawY);
                    drawX -= 17;
                }
            }
            // minimap window centred on the player
            clipRect = AnimationData.getBounds(17, 17);
            // World positions are shifted right by 4 to get minimap pixels. The window is centred
            // on the hero and clamped to the map. A 100-pixel map with a 40-pixel window and the
            // hero at map x 50 starts at 30; at map x 97 it starts at 60, the last valid start. A
            // map narrower than the window always starts at 0.
            if ((Grid.getWidth() >> 4) - clipRect[2] >= 0) {
                drawX = (short) ((Game.hero.state[8] >> 4) - (clipRect[2] + 1 >> 1));
                if (drawX >= 0) {
                    if (drawX > (Grid.getWidth() >> 4) - clipRect[2]) {
                        drawX = (short) ((Grid.getWidth() >> 4) - clipRect[2]);
                    }
                } else {
                    drawX = 0;
                }
            } else {
                drawX = 0;
            }
            if ((Grid.getHeight() >> 4) - clipRect[3] >= 0) {
                drawY = (short) ((Game.hero.state[9] >> 4) - (clipRect[3] + 1 >> 1));
                if (drawY >= 0) {
                    if (drawY > (Grid.getHeight() >> 4) - clipRect[3]) {
                        drawY = (short) ((Grid.getHeight() >> 4) - clipRect[3]);
                    }
                } else {
                    drawY = 0;
                }
            } else {
                drawY = 0;
            }
            // Without a scene map image, the box is shaded instead; the actor marks are still
            // drawn.
            if (Game.sceneMapImage != null) {
                g.drawRegion(Game.sceneMapImage, drawX, drawY, clipRect[2], clipRect[3], 0, clipRect[0], clipRect[1], 0);
            } else {
                GfxUtil.drawShadowRegion(g, clipRect[0], clipRect[1], clipRect[2], clipRect[3], 0xA0000000);
            }
            // Subtracting the box's screen origin lets each mark be placed at its map pixel minus
            // this value.
            drawX -= clipRect[0];
            drawY -= clipRect[1];
            for (byte i = (byte) (Game.activeCount - 1); i >= 0; i--) {
                final short actorId = Game.activeIds[i];
                // Actor id 0 gets mark part 11; other active actors get mark part 12 only when
                // they have class flag 1, and are skipped otherwise.
                if (actorId == 0) {
                    AnimationData.drawAnimAt(g, 21, 11, (short) ((Game.actors[actorId].state[8] >> 4) - drawX), (short) ((Game.actors[actorId].state[9] >> 4) - drawY));
                } else if (Game.actors[actorId].hasClassFlag(1)) {
                    AnimationData.drawAnimAt(g, 21, 12, (short) ((Game.actors[actorId].state[8] >> 4) - drawX), (short) ((Game.actors[actorId].state[9] >> 4) - drawY));
                }
            }
            AnimationData.drawAnim(g, 17, 30);
            AnimationData.drawAnim(g, 17, 3);
            AnimationData.drawAnim(g, 17, 22);
            AnimationData.drawAnim(g, 17, 23);
            AnimationData.drawAnim(g, 17, 24);
            AnimationData.drawAnim(g, 17, 25);
            GfxUtil.drawAlignedNumber(g, String.valueOf(Game.hero.stats[12]), AnimationData.getBounds(17, 8), 20, (byte) 3);
            final byte elementIdx = elementIconIndex(Game.hero.elementMask);
            if (elementIdx >= 0) {
                AnimationData.drawAnimBox(g, 21, 7 + elementIdx, AnimationData.getBounds(17, 19));
            }
            GfxUtil.drawAlignedNumber(g, String.valueOf(Game.hero.materials[0]), AnimationData.getBounds(17, 26), 6, (byte) 3);
            GfxUtil.drawAlignedNumber(g, String.valueOf(Game.hero.materials[1]), AnimationData.getBounds(17, 27), 6, (byte) 3);
            GfxUtil.drawAlignedNumber(g, String.valueOf(Game.hero.materials[2]), AnimationData.getBounds(17, 28), 6, (byte) 3);
            GfxUtil.drawAlignedNumber(g, String.valueOf(Game.hero.actionPoints), AnimationData.getBounds(17, 29), 6, (byte) 3);
            // Enemy panel for Actor.shownEnemyId when it is above 0. An enemy whose state[42] is 3
            // gets the wide frame; any other enemy gets a shaded box with name, level, element and
            // a shield or health bar.
            if (Actor.shownEnemyId > 0) {
                final Actor enemy = Game.actors[Actor.shownEnemyId];
                if (enemy.state[42] == 3) {
                    if (bossImage == null) {
                        bossImage = GfxUtil.loadImage("bossHp");
                    }
                    drawX = AnimationData.getCenterX(17, 35);
                    drawY = AnimationData.getY(17, 35);
                    // The frame is drawn twice from one image: once with its right edge on the
                    // centre line (anchor 24, right and top), then mirrored by Sprite transform 2
                    // from the centre line rightwards, making a symmetric frame.
                    g.drawImage(bossImage, drawX, drawY, 24);
                    g.drawRegion(bossImage, 0, 0, 75, 24, 2, drawX, drawY, 0);
                    clipRect = AnimationData.getBounds(17, 36);
                    final int width = clipRect[2] * enemy.stats[0] / enemy.stats[1];
                    drawBar(g, (byte) 0, clipRect[0], clipRect[1], width);
                } else {
                    clipRect = AnimationData.getBounds(17, 18);
                    GfxUtil.drawShadowRegion(g, clipRect[0], clipRect[1], clipRect[2], clipRect[3], 0xA0000000);
                    clipRect = AnimationData.getBounds(17, 33);
                    // A shielded enemy shows its shield against stats[1] in bar style 1 with a
                    // differently coloured name. The extra pixel keeps a nearly empty shield
                    // visible.
                    if (enemy.shielded) {
                        drawText(g, GameDataLoader.monsterTexts[enemy.stats[13]][0], 17, 34, 3, 16773135);
                        final int width = clipRect[2] * enemy.shield / enemy.stats[1] + 1;
                        drawBar(g, (byte) 1, clipRect[0], clipRect[1], width);
                    } else {
                        drawText(g, GameDataLoader.monsterTexts[enemy.stats[13]][0], 17, 34, 3, 0xFFFFFF);
                        final int width = enemy.stats[0] * clipRect[2] / enemy.stats[1];
                        drawBar(g, (byte) 0, clipRect[0], clipRect[1], width);
                    }
                    // Resets the clip to the full 240 by 320 area after the texts and bar in the
                    // panel.
                    g.setClip(0, 0, 240, 320);
                    GfxUtil.drawAlignedNumber(g, String.valueOf(enemy.stats[12]), AnimationData.getBounds(17, 32), 3, (byte) 3);
                    final byte enemyElementIdx = elementIconIndex(enemy.elementMask);
                    if (enemyElementIdx >= 0) {
                        AnimationData.drawAnimBox(g, 21, 7 + enemyElementIdx, AnimationData.getBounds(17, 31));
                    }
                }
            }
        }
    }

    /**
     * Text wider than its box scrolls left by one pixel per frame; once it has moved its full
     * width off, it restarts from the box's width. Drawing starts at the offset plus half the box
     * width. Only scrolling text claims a slot in scrollOffsets.
     */
    public static final void drawScrollingText(final Graphics g, final String desc, final short[] rect, final int anchor, final int colorValue) {
        final short w = TextUtil.stringWidth(desc);
        if (rect[2] < w) {
            GfxUtil.drawTextInRect(g, desc, (short) (scrollOffsets[scrollIndex] + (rect[2] >> 1)), rect, anchor, colorValue);
            if (scrollOffsets[scrollIndex] > -w) {
                scrollOffsets[scrollIndex]--;
            } else {
                scrollOffsets[scrollIndex] = rect[2];
            }
            scrollIndex++;
        } else {
            GfxUtil.drawTextInRect(g, desc, (short) 0, rect, anchor, colorValue);
        }
    }

    /**
     * Resets the inner cursors and releases what the tab's init created; tabs without a leave
     * method keep their data.
     */
    public static final void leaveTab(final short tabId) {
        subIndex = 0;
        cardIndex = 0;
        switch (tabId) {
            case 1:
                leaveHeroInfo();
                break;
            case 2:
                leaveInventory();
                break;
            case 6:
                leaveSkills();
                break;
            default:
                break;
        }
    }

    /**
     * Icon index for an element mask: 0 has no icon (-1), the single bits 1, 2 and 4 map to 0, 1
     * and 2, and any other value, including combined bits such as 3, maps to 3. The icon drawn is
     * part 7 + index of group 21.
     */
    private static final byte elementIconIndex(final byte element) {
        byte k;
        switch (element) {
            case 0:
                k = (byte) -1;
                break;
            case 1:
                k = 0;
                break;
            case 2:
                k = 1;
                break;
            case 4:
                k = 2;
                break;
            default:
                k = 3;
                break;
        }
        return k;
    }

    /**
     * Comes back to the menu without resetting the screen: only the player reference, the scratch
     * index and the quick-slot flag are refreshed.
     */
    public static final void resume() {
        pickingQuickSlot = false;
        player = Game.hero;
        tmpIndex = 0;
    }

    /**
     * Draws the open tab first and the main menu frame over it, then the highlight on the selected
     * row and a lock mark on each locked row.
     */
    private static final void drawMainMenu(final Graphics g) {
        switch (menuTable[0][rowIndex]) {
            case 1:
                drawHeroInfo(g);
                break;
            case 2:
                drawInventory(g);
                break;
            case 6:
                drawSkills(g);
                break;
            case 8:
                drawPets(g);
                break;
            case 9:
                drawBestiary(g);
                break;
            case 11:
                drawSettings(g);
                break;
            default:
                break;
        }
        AnimationData.drawAllAnims(g, (short) 0);
        AnimationData.drawAnimPart(g, (short) 0, 1 + rowIndex);
        for (byte i = (byte) (lockedRows.length - 1); i >= 0; i--) {
            if (lockedRows[i]) {
                AnimationData.drawAnimBox(g, 21, 4, AnimationData.getBounds(0, 1 + i));
            }
        }
    }

    /**
     * Cursor targets update every frame. Screen handlers run, and scroll offsets restart, only
     * while KeyState.matches(0) is false, so scrolling text begins again from the start after each
     * such frame.
     */
    public static final void update() {
        updateCursorTarget();
        if (!KeyState.matches(0)) {
            resetScrollOffsets();
            switch (screenIds[screen]) {
                case 0:
                    updateMainMenu();
                    break;
                case 14:
                    updateCrafting();
                    break;
                case 16:
                    updateExchange();
                    break;
                case 18:
                    updateShop();
                    break;
                case 20:
                    updateSkillShop();
                    break;
                case 23:
                    updatePetStorage();
                    break;
                case 27:
                    updateHelp();
                    break;
                default:
                    break;
            }
        }
    }

    private static final void drawHeroInfo(final Graphics g) {
        AnimationData.drawAllAnims(g, (short) 1);
        clipRect = AnimationData.getBounds(1, 2);
        // The portrait plays the hero's action TableHolder.heroActions[0][3] at the bottom centre
        // of part 2, 10 pixels above the edge, with portraitTimer as its clock.
        player.getAnimation().drawAnimated(g, TableHolder.heroActions[0][3], portraitTimer, clipRect[0] + (clipRect[2] >> 1), clipRect[1] + clipRect[3] - 10, true);
        // Stats 17 to 21 go into parts 29 to 33, one per attribute row that updateHeroInfo spends
        // points on.
        for (byte j = 0; j < 5; j++) {
            GfxUtil.drawAlignedNumber(g, String.valueOf(player.stats[17 + j]), AnimationData.getBounds(1, 29 + j), 6, (byte) 2);
        }
        GfxUtil.drawAlignedNumber(g, String.valueOf(player.actionPoints), AnimationData.getBounds(1, 28), 3, (byte) 2);
        GfxUtil.drawAlignedNumber(g, String.valueOf(player.stats[12]), AnimationData.getBounds(1, 24), 3, (byte) 2);
        clipRect = AnimationData.getBounds(1, 49);
        g.setColor(16023691);
        // Each bar spans the box width minus 3 in proportion to current over maximum: box width 63
        // and 45 of 90 health give 30 pixels. An outline and a fill one pixel lower share that
        // width.
        barWidth = player.stats[0] * (clipRect[2] - 3) / player.stats[1];
        g.drawRect(clipRect[0] + 1, clipRect[1] + 1, barWidth, clipRect[3] - 3);
        g.setColor(13959956);
        g.fillRect(clipRect[0] + 2, clipRect[1] + 2, barWidth, clipRect[3] - 3);
        clipRect = AnimationData.getBounds(1, 50);
        g.setColor(10088682);
        barWidth = player.stats[2] * (clipRect[2] - 3) / player.stats[3];
        g.drawRect(clipRect[0] + 1, clipRect[1] + 1, barWidth, clipRect[3] - 3);
        g.setColor(52921);
        g.fillRect(clipRect[0] + 2, clipRect[1] + 2, barWidth, clipRect[3] - 3);
        clipRect = AnimationData.getBounds(1, 51);
        g.setColor(9755776);
        barWidth = player.stats[15] * (clipRect[2] - 3) / player.stats[11];
        g.drawRect(clipRect[0] + 1, clipRect[1] + 1, barWidth, clipRect[3] - 3);
        g.setColor(1751306);
        g.fillRect(clipRect[0] + 2, clipRect[1] + 2, barWidth, clipRect[3] - 3);
        textBuffer = null;
        // detailStats holds pairs of stat index and bounds part; the first 12 entries pair up as current/maximum
        switch (state) {
            case 0:
                // With the table from initHeroInfo, idx 0 shows stats[0]/stats[1] in part 25, idx
                // 4 shows stats[2]/stats[3] in part 26, and idx 8 shows stats[15]/stats[11] in
                // part 27. From idx 12 on, single values follow: stats[22] in part 34, stats[4] in
                // part 35, up to stats[14] in part 42.
                for (byte idx = 0; idx < detailStats.length; idx += 2) {
                    if (idx < 12) {
                        textBuffer = new StringBuffer().append(player.stats[detailStats[idx + 2]]).append("/").append(player.stats[detailStats[idx]]).toString();
                        GfxUtil.drawAlignedNumber(g, textBuffer, AnimationData.getBounds(1, detailStats[idx + 1]), 17, (byte) 2);
                        idx += 2;
                    } else {
                        textBuffer = String.valueOf(player.stats[detailStats[idx]]);
                        GfxUtil.drawAlignedNumber(g, textBuffer, AnimationData.getBounds(1, detailStats[idx + 1]), 6, (byte) 2);
                    }
                }
                break;
            case 1: {
                // In state 1 each value whose stat index appears at an even position of
                // getStageStats for the selected attribute is drawn in style 1 instead of 2. For
                // current/maximum pairs, the maximum's index is the one compared.
                final short[] affected = player.getStageStats((byte) (17 + subIndex));
                for (byte idx = 0; idx < detailStats.length; idx += 2) {
                    int mark = 2;
                    for (byte i = 0; i < affected.length; i += 2) {
                        if (detailStats[idx] == affected[i]) {
                            mark = 1;
                            break;
                        }
                    }
                    if (idx < 12) {
                        textBuffer = new StringBuffer().append(player.stats[detailStats[idx + 2]]).append("/").append(player.stats[detailStats[idx]]).toString();
                        GfxUtil.drawAlignedNumber(g, textBuffer, AnimationData.getBounds(1, detailStats[idx + 1]), 17, (byte) mark);
                        idx += 2;
                    } else {
                        textBuffer = String.valueOf(player.stats[detailStats[idx]]);
                        GfxUtil.drawAlignedNumber(g, textBuffer, AnimationData.getBounds(1, detailStats[idx + 1]), 6, (byte) mark);
                    }
                }
                // The highlight on the selected attribute row is drawn only while stats[22] is
                // positive.
                if (player.stats[22] > 0) {
                    AnimationData.drawAnimPart(g, (short) 1, 43 + subIndex);
                }
                break;
            }
            default:
                break;
        }
        textBuffer = null;
        clipRect = null;
    }

    /**
     * Fills taskTable from the quest ids of the chosen sub-row: ScriptRunner.getActiveQuestIds for
     * subIndex 0, getFinishedQuestIds otherwise. A quest whose template progress equals 99 gets a
     * suffix on its name, and column 2 comes from ScriptRunner.describeRewards.
     */
    public static final void buildTaskTable() {
        final int[] ids = (subIndex == 0) ? ScriptRunner.getActiveQuestIds() : ScriptRunner.getFinishedQuestIds();
        taskTable = null;
        taskTable = new String[ids.length][3];
        for (int i = 0; i < ids.length; i++) {
            taskTable[i][0] = ItemTemplate.templates[ids[i]].name;
            if (ItemTemplate.templates[ids[i]].progress == 99) {
                taskTable[i][0] += "(未提交)";
            }
            taskTable[i][1] = ItemTemplate.templates[ids[i]].description;
            taskTable[i][2] = ScriptRunner.describeRewards(ids[i]);
        }
    }

    private static final void drawInventory(final Graphics g) {
        AnimationData.drawAllAnims(g, (short) 2);
        // Stats 4 to 10 go into parts 38 to 44. While an equip is previewed (state 4), or taking
        // off is offered (state 6 with option 0), a nonzero delta from swapEquip is added, with 1
        // as the floor, and part 5 or 6 of group 21 marks a positive or other delta.
        for (byte j = 0; j < 7; j++) {
            tmpIndex = (byte) (4 + j);
            if (state != 4 && (state != 6 || unequipOption != 0) || detailStats[tmpIndex] == 0) {
                GfxUtil.drawAlignedNumber(g, String.valueOf(player.stats[tmpIndex]), AnimationData.getBounds(2, 38 + j), 6, (byte) 2);
            } else {
                GfxUtil.drawAlignedNumber(g, String.valueOf(Math.max(player.stats[tmpIndex] + detailStats[tmpIndex], 1)), AnimationData.getBounds(2, 38 + j), 6,
                        detailStats[tmpIndex] > 0 ? (byte) 1 : (byte) 0);
                AnimationData.drawAnimBox(g, 21, detailStats[tmpIndex] > 0 ? 5 : 6, AnimationData.getBounds(2, 45 + j));
            }
        }
        if (state >= 1) {
            AnimationData.drawAnimPart(g, (short) 2, 22 + subIndex);
        }
        // Icons of the current page; the level field is printed under each card except in sub-tab
        // 1.
        for (byte idx = 0; idx < 12; idx++) {
            tmpIndex = (byte) (idx + pageOffset * 12);
            if (tmpIndex >= itemList.length) {
                break;
            }
            drawX = AnimationData.getCenterX(2, 26 + idx);
            drawY = AnimationData.getCenterY(2, 26 + idx);
            Game.drawPublicIconFrame(g, itemList[tmpIndex].getIconId(), drawX, drawY);
            if (subIndex != 1 && tmpIndex < itemList.length) {
                GfxUtil.drawAlignedNumber(g, String.valueOf(itemList[tmpIndex].level), AnimationData.getBounds(2, 26 + idx), 40, (byte) 3);
            }
        }
        if (state == 4) {
            AnimationData.drawAnimPart(g, (short) 2, 15 + targetSlot);
        }
        if (state == 5) {
            AnimationData.drawAnimPart(g, (short) 2, 15 + equipSlot);
        }
        // Equipped items fill slots 0 to 6 at parts 15 to 21; empty slots draw nothing.
        for (byte idx = 0; idx < 7; idx++) {
            drawX = AnimationData.getCenterX(2, 15 + idx);
            drawY = AnimationData.getCenterY(2, 15 + idx);
            final Card item = player.getEquipped(idx);
            if (item != null) {
                Game.drawPublicIconFrame(g, item.getIconId(), drawX, drawY);
            }
        }
        if (state == 6) {
            drawX = AnimationData.getCenterX(2, 15 + equipSlot);
            drawY = AnimationData.getCenterY(2, 15 + equipSlot);
            AnimationData.drawAllUiAnims(g, (short) 5, drawX, drawY);
            AnimationData.drawAnimPartAt(g, (short) 5, 2 + unequipOption, drawX, drawY);
        }
        // The action popup opens over the selected card for state 3 and above; from state 7, the
        // quick-row popup opens at the right edge and top of the chosen option.
        if (state == 3 || state >= 7) {
            drawX = AnimationData.getCenterX(2, 26 + cardIndex);
            drawY = AnimationData.getCenterY(2, 26 + cardIndex);
            final int menuId = (subIndex == 0) ? 3 : 4;
            AnimationData.drawAllUiAnims(g, (short) menuId, drawX, drawY);
            AnimationData.drawAnimPartAt(g, (short) menuId, 2 + slotIndex, drawX, drawY);
            if (state >= 7) {
                drawX += AnimationData.getRight(menuId, 2 + slotIndex);
                drawY += AnimationData.getY(menuId, 2 + slotIndex);
                AnimationData.drawAllUiAnims(g, (short) 7, drawX, drawY);
                AnimationData.drawAnimPartAt(g, (short) 7, 2 + quickRowIndex, drawX, drawY);
            }
        }
        if (state == 2) {
            if (state != 5 && state != 6) {
                AnimationData.drawAnimPart(g, (short) 2, 26 + cardIndex);
            }
            drawPageIndicator(g, AnimationData.getBounds(2, 52));
            // The tooltip is drawn only over an existing entry; its title colour comes from the
            // entry's field (15 << 16) used as the quality index.
            if (cardIndex + pageOffset * 12 < itemList.length && itemList[cardIndex + pageOffset * 12] != null) {
                drawTooltip(g, itemList[cardIndex + pageOffset * 12].getTooltipLines(),
                        itemList[cardIndex + pageOffset * 12].getField(15 << 16),
                        AnimationData.getCenterX(2, 26 + cardIndex),
                        AnimationData.getY(2, 26 + cardIndex), 0, 16184543, 2886668);
            }
        }
    }

    public static final void resetScrollOffsets() {
        for (byte i = 0; i < scrollOffsets.length; i++) {
            scrollOffsets[i] = 0;
        }
    }

    private static final void drawSkills(final Graphics g) {
        // Sub-row 0 shows skills 4 to 7 and the other sub-row skills 0 to 3. Each progress bar
        // fills data[3] against getField(3) of the box width minus 2.
        tabOffset = (subIndex == 0) ? (byte) 4 : (byte) 0;
        AnimationData.drawAllAnims(g, (short) 6);
        for (byte idx = 0; idx < 4; idx++) {
            if (player.skills[tabOffset + idx] != null) {
                drawText(g, player.skills[tabOffset + idx].getName(), 6, 15 + idx, 17, 2820724);
                Game.drawPublicIconFrame(g, player.skills[tabOffset + idx].getIconId(), AnimationData.getCenterX(6, 11 + idx), AnimationData.getCenterY(6, 11 + idx));
                clipRect = AnimationData.getBounds(6, 24 + idx);
                g.setColor(9486576);
                g.fillRect(clipRect[0] + 1, clipRect[1] + 1, player.skills[tabOffset + idx].data[3] * (clipRect[2] - 2) / player.skills[tabOffset + idx].getField((byte) 3), clipRect[3] - 3);
            }
        }
        switch (state) {
            case 0:
                textBuffer = "按确定键可进入界面，查看技能详细信息";
                break;
            case 1:
                textBuffer = (subIndex == 0)
                        ? "职业技能界面:按确定键可进入界面，查看技能详细信息职业技能界面"
                        : "原生技能界面:按确定键可进入界面，查看技能详细信息";
                break;
            case 2:
                // A null skill gives an empty description.
                textBuffer = player.skills[tabOffset + cardIndex] == null ? "" : player.skills[tabOffset + cardIndex].getDescription();
                break;
            default:
                break;
        }
        drawText(g, textBuffer, 6, 23, 17, 2820724);
        if (state >= 1) {
            AnimationData.drawAnimPart(g, (short) 6, 9 + subIndex);
        }
        if (state >= 2) {
            AnimationData.drawAnimPart(g, (short) 6, 11 + cardIndex);
        }
        // From state 3 on, the quick-row popup (group 7) opens over the chosen skill and
        // highlights row slotIndex.
        if (state >= 3) {
            final short px = AnimationData.getCenterX(6, 11 + cardIndex);
            final short py = AnimationData.getCenterY(6, 11 + cardIndex);
            AnimationData.drawAllUiAnims(g, (short) 7, px, py);
            AnimationData.drawAnimPartAt(g, (short) 7, 2 + slotIndex, px, py);
        }
    }

    private static void resetPortraitTimer() {
        portraitTimer[0] = 0;
        portraitTimer[1] = 0;
    }

    /**
     * Draws the four party pets and the details of the one under subIndex: level and two counters,
     * a bar of stats[16] over stats[11], up to three skills with level bars, and its portrait.
     */
    private static final void drawPets(final Graphics g) {
        AnimationData.drawAllAnims(g, (short) 8);
        for (byte idx = 0; idx < 4; idx++) {
            if (player.pets[idx] != null) {
                Game.drawPublicIconFrame(g, player.pets[idx].stats[15], AnimationData.getCenterX(8, 13 + idx), AnimationData.getCenterY(8, 13 + idx));
            }
        }
        if (player.pets[subIndex] != null) {
            GfxUtil.drawAlignedNumber(g, String.valueOf(player.pets[subIndex].stats[12]), AnimationData.getBounds(8, 20), 3, (byte) 2);
            GfxUtil.drawAlignedNumber(g, String.valueOf(player.pets[subIndex].stats[19]), AnimationData.getBounds(8, 21), 3, (byte) 2);
            GfxUtil.drawAlignedNumber(g, String.valueOf(player.pets[subIndex].stats[18]), AnimationData.getBounds(8, 30), 3, (byte) 2);
            clipRect = AnimationData.getBounds(8, 34);
            g.setColor(1751306);
            g.fillRect(clipRect[0] + 1, clipRect[1] + 1, (clipRect[2] - 2) * player.pets[subIndex].stats[16] / player.pets[subIndex].stats[11], clipRect[3] - 2);
            for (byte idx = 0; idx < 3; idx++) {
                if (player.pets[subIndex].skills[idx] != null) {
                    drawText(g, player.pets[subIndex].skills[idx].getName(), 8, 23 + idx, 17, 2820724);
                    Game.drawPublicIconFrame(g, player.pets[subIndex].skills[idx].getIconId(), AnimationData.getCenterX(8, 17 + idx), AnimationData.getCenterY(8, 17 + idx));
                    clipRect = AnimationData.getBounds(8, 35 + idx);
                    g.setColor(9486576);
                    g.fillRect(clipRect[0] + 1, clipRect[1] + 1, (clipRect[2] - 2) * player.pets[subIndex].skills[idx].data[3] / player.pets[subIndex].skills[idx].getField((byte) 3),
                            clipRect[3] - 3);
                }
            }
            // Portraits are public icons numbered 159 + the pet's stats[13], the same offset the
            // bestiary uses for monster ids.
            Game.drawPublicIcon(g, player.pets[subIndex].stats[13] + 159, AnimationData.getCenterX(8, 2), AnimationData.getCenterY(8, 2));
        }
        if (state == 2) {
            AnimationData.drawAnimPart(g, (short) 8, 17 + cardIndex);
            if (player.pets[subIndex] != null && player.pets[subIndex].skills[cardIndex] != null) {
                drawText(g, player.pets[subIndex].skills[cardIndex].getDescription(), 8, 29, 17, 2820724);
            }
        }
        if (state >= 1) {
            AnimationData.drawAnimPart(g, (short) 8, 13 + subIndex);
            if (player.pets[subIndex] != null && state == 1) {
                drawText(g, GameDataLoader.monsterTexts[player.pets[subIndex].stats[13]][0], 8, 29, 17, 2820724);
            }
        }
        if (state == 3) {
            final short px = AnimationData.getCenterX(8, 13 + subIndex);
            final short py = AnimationData.getCenterY(8, 13 + subIndex);
            AnimationData.drawUiAnimAt(g, (short) 22, (short) 1, px, py);
            AnimationData.drawUiAnimAt(g, (short) 22, (short) 3, px, py);
            AnimationData.drawUiAnimAt(g, (short) 22, (short) 4, px, py);
            AnimationData.drawUiAnimAt(g, (short) 22, (short) 5, px, py);
            // The action popup for the active pet adds part 6, and its first option highlights
            // part 6 instead of part 2, so option 0 offers to dismiss rather than to activate it.
            if (subIndex == player.activePetIndex) {
                AnimationData.drawUiAnimAt(g, (short) 22, (short) 6, px, py);
                if (slotIndex == 0) {
                    AnimationData.drawAnimPartAt(g, (short) 22, 6 + slotIndex, px, py);
                } else {
                    AnimationData.drawAnimPartAt(g, (short) 22, 2 + slotIndex, px, py);
                }
            } else {
                AnimationData.drawUiAnimAt(g, (short) 22, (short) 2, px, py);
                AnimationData.drawAnimPartAt(g, (short) 22, 2 + slotIndex, px, py);
            }
        }
    }

    /**
     * Main menu input. In state 0 the rows wrap, key 8192 leaves the menu, and keys 20480 or 8
     * enter the tab. In any other state the open tab handles the keys.
     */
    private static final void updateMainMenu() {
        if (state == 0) {
            if (KeyState.matches(8192)) {
                Game.changeState(Game.previousState);
            } else if (!KeyState.matches(20480) && !KeyState.matches(8)) {
                tmpIndex = moveCursor((byte) 6, (byte) 6, rowIndex, (byte) 1, (byte) 1);
                if (rowIndex != tmpIndex) {
                    // Locked rows are skipped by repeating the same move, which works because the
                    // key pressed this frame still matches; with every row locked the loop would
                    // not end.
                    while (lockedRows[tmpIndex]) {
                        tmpIndex = moveCursor((byte) 6, (byte) 6, tmpIndex, (byte) 1, (byte) 1);
                    }
                    // The old tab is left before the new one is entered, because both share
                    // detailStats, itemList and the cursors.
                    leaveTab((short) menuTable[0][rowIndex]);
                    rowIndex = tmpIndex;
                    enterTab((short) menuTable[0][rowIndex]);
                }
            } else {
                state = 1;
            }
        } else {
            switch (menuTable[0][rowIndex]) {
                case 1:
                    updateHeroInfo();
                    break;
                case 2:
                    updateInventory();
                    break;
                case 6:
                    updateSkills();
                    break;
                case 8:
                    updatePets();
                    break;
                case 9:
                    updateBestiary();
                    break;
                case 11:
                    updateSettings();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The bestiary lists ResourceLoader entries eight per page in states 0 and 1 and shows one
     * entry's details in state 2.
     */
    private static final void drawBestiary(final Graphics g) {
        switch (state) {
            case 0:
            case 1:
                AnimationData.drawAllAnims(g, (short) 9);
                AnimationData.drawAnimPart(g, (short) 9, 13 + subIndex);
                for (byte idx = 0; idx < 8; idx++) {
                    tmpIndex = (byte) (idx + pageOffset * 8);
                    if (tmpIndex >= ResourceLoader.tableCount) {
                        break;
                    }
                    drawText(g, GameDataLoader.monsterTexts[ResourceLoader.ids[tmpIndex]][0], 9, 21 + idx, 3, 2820724);
                }
                break;
            case 2: {
                AnimationData.drawAllAnims(g, (short) 10);
                // The page entry gives a monster id, which indexes monsterTexts, monsterParams,
                // the hero's killCounts and portrait icon 159 + id.
                final byte id = ResourceLoader.ids[subIndex + pageOffset * 8];
                drawText(g, GameDataLoader.monsterTexts[id][0], 10, 12, 3, 2820724);
                String skillMessage;
                // The monster's params are joined as titles separated by "/"; an empty list shows
                // a fixed word instead.
                if (GameDataLoader.monsterParams[id].length == 0) {
                    skillMessage = new StringBuffer().append("").append("无").toString();
                } else {
                    skillMessage = GameDataLoader.titles[GameDataLoader.monsterParams[id][0]];
                    for (byte idx = 1; idx < GameDataLoader.monsterParams[id].length; idx++) {
                        skillMessage = new StringBuffer().append(skillMessage).append("/").append(GameDataLoader.titles[GameDataLoader.monsterParams[id][idx]]).toString();
                    }
                }
                GfxUtil.drawAlignedNumber(g, String.valueOf(Game.hero.killCounts[id]), AnimationData.getBounds(10, 14), 3, (byte) 2);
                drawText(g, skillMessage, 10, 13, 3, 2820724);
                drawText(g, ResourceLoader.names[subIndex + pageOffset * 8], 10, 15, 3, 2820724);
                drawText(g, ResourceLoader.descriptions[subIndex + pageOffset * 8], 10, 16, 17, 2820724);
                Game.drawPublicIcon(g, 159 + id, AnimationData.getCenterX(10, 3), AnimationData.getCenterY(10, 3));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads the stat and bounds table that drawHeroInfo walks: three current/maximum pairs, then
     * single stats with their parts.
     */
    private static final void initHeroInfo() {
        detailStats = null;
        detailStats = new short[]{1, 25, 0, 25, 3, 26, 2, 26, 11, 27, 15, 27, 22, 34, 4, 35,
                5, 36, 6, 37, 7, 38, 8, 39, 9, 40, 10, 41,
                14, 42};
        resetPortraitTimer();
    }

    /**
     * Settings draws its parts, the auto-potion switch, and two volume bars filled by volume out
     * of 100. State 2 lists achievements and state 3 shows one.
     */
    private static final void drawSettings(final Graphics g) {
        for (byte idx = 1; idx < 9; idx++) {
            AnimationData.drawUiAnimAt(g, (short) 11, (short) idx, (short) 0, (short) 0);
        }
        AnimationData.drawUiAnim(g, (short) 11, (short) 9);
        if (!Game.hero.autoPotion) {
            AnimationData.drawAnimPart(g, (short) 11, 10);
        } else {
            AnimationData.drawUiAnimAt(g, (short) 11, (short) 10, (short) 0, (short) 0);
        }
        clipRect = AnimationData.getBounds(11, 12);
        g.setColor(3735560);
        g.drawRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        g.fillRect(clipRect[0], clipRect[1], clipRect[2] * SoundManager.musicVolume / 100, clipRect[3]);
        clipRect = AnimationData.getBounds(11, 11);
        g.drawRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        g.fillRect(clipRect[0], clipRect[1], clipRect[2] * SoundManager.sfxVolume / 100, clipRect[3]);
        switch (state) {
            case 1:
                AnimationData.drawAnimPart(g, (short) 11, 4 + subIndex);
                break;
            case 2:
                AnimationData.drawAllAnims(g, (short) 12);
                AnimationData.drawAnimPart(g, (short) 12, 13 + cardIndex);
                // Achievement titles are stored in triples: entry 9 uses titles 27, 28 and 29 for
                // name, description and the third line.
                for (byte idx = 0; idx < 8 && idx + pageOffset * 8 < Achievements.count; idx++) {
                    drawText(g,
                            new StringBuffer().append(Achievements.titles[(idx + pageOffset * 8) * 3])
                                    .append(Achievements.unlocked[idx + pageOffset * 8] ? "(达成)" : "").toString(), 12, 21 + idx, 3, 2820724);
                }
                break;
            case 3:
                AnimationData.drawAllAnims(g, (short) 13);
                drawText(g, Achievements.titles[(cardIndex + pageOffset * 8) * 3], 13, 9, 3, 2820724);
                drawText(g, Achievements.titles[(cardIndex + pageOffset * 8) * 3 + 1], 13, 10, 17, 2820724);
                drawText(g, Achievements.titles[(cardIndex + pageOffset * 8) * 3 + 2], 13, 11, 17, 2820724);
                break;
            default:
                break;
        }
    }

    /**
     * Releases the hero info table and restarts the portrait animation for the next visit.
     */
    private static final void leaveHeroInfo() {
        detailStats = null;
        resetPortraitTimer();
    }

    /**
     * Crafting shows the ids of the chosen list as a paged grid and, in state 1, the selected
     * recipe.
     */
    private static final void drawCrafting(final Graphics g) {
        AnimationData.drawAllAnims(g, (short) 14);
        AnimationData.drawAnimPart(g, (short) 14, 16 + rowIndex);
        for (byte idx = 0; idx < 12; idx++) {
            tmpIndex = (byte) (idx + pageOffset * 12);
            if (tmpIndex >= detailStats.length) {
                break;
            }
            drawX = AnimationData.getCenterX(14, 19 + idx);
            drawY = AnimationData.getCenterY(14, 19 + idx);
            Game.drawPublicIconFrame(g, ItemFactory.getIconId((short) 0, detailStats[tmpIndex]), drawX, drawY);
        }
        switch (state) {
            case 1:
                AnimationData.drawAnimPart(g, (short) 14, 19 + subIndex);
                if (subIndex + pageOffset * 12 < detailStats.length) {
                    // recipe[0] is the crafted item id, whose description heads the panel; entries
                    // 1 to 3 go into parts 32 to 34 and entry 4 into part 37.
                    drawText(g, ItemFactory.buildDescription((short) 0, (short) (byte) recipe[0]), 14, 31, 17, 2820724);
                    // entries after the first four values come in pairs of material id and count
                    for (byte idx = 1; recipe != null && idx < recipe.length; idx++) {
                        if (idx < 4) {
                            GfxUtil.drawAlignedNumber(g, String.valueOf(recipe[idx]), AnimationData.getBounds(14, 32 + idx - 1), 3, (byte) 2);
                        } else if (idx == 4) {
                            GfxUtil.drawAlignedNumber(g, String.valueOf(recipe[idx]), AnimationData.getBounds(14, 37), 3, (byte) 2);
                        } else {
                            // Pair index (idx - 5) / 2 picks the material cell: idx 5 fills cell 0
                            // and idx 7 cell 1, each with an icon, a count and a name.
                            drawX = AnimationData.getCenterX(14, 10 + (idx - 5) / 2);
                            drawY = AnimationData.getCenterY(14, 10 + (idx - 5) / 2);
                            Game.drawPublicIconFrame(g, ItemFactory.getIconId((short) 1, recipe[idx]), drawX, drawY);
                            GfxUtil.drawAlignedNumber(g, String.valueOf(recipe[idx + 1]), AnimationData.getBounds(14, 35 + (idx - 5) / 2), 3, (byte) 2);
                            drawText(g, ItemFactory.getName((short) 1, recipe[idx]), 14, 39 + (idx - 5) / 2, 3, 2820724);
                            idx++;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Five attribute rows in two columns with flags 2 and 4, so leaving the top returns to state
     * 0. Key 20480 spends a point on attribute 17 + subIndex, and message (1, 25) appears if
     * spendPoint refuses.
     */
    private static final void updateHeroInfo() {
        subIndex = moveCursor((byte) 5, (byte) 2, subIndex, (byte) 2, (byte) 6);
        if (KeyState.matches(20480) && !player.spendPoint((byte) (17 + subIndex))) {
            Game.showMessage((byte) 1, (byte) 25);
        }
    }

    /**
     * State 0 lists tabNames, with the selected row drawn in 0xFF0000; any other state draws the
     * quest list, the only tab reachable from here.
     */
    private static final void drawHelp(final Graphics g) {
        switch (state) {
            case 0:
                AnimationData.drawAllAnims(g, (short) 27);
                drawText(g, "帮助菜单", 27, 5, 3, 2820724);
                for (byte i = 0; i < tabNames.length; i++) {
                    drawText(g, tabNames[i], 27, 6 + i, 3, (i == rowIndex) ? 0xFF0000 : 2820724);
                }
                break;
            default:
                switch (menuTable[2][rowIndex]) {
                    case 15:
                        drawTaskList(g);
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Opens the inventory on its first sub-tab. detailStats starts as twelve zeros, so no delta
     * marks show before an equip is previewed.
     */
    private static final void initInventory() {
        itemList = ItemFactory.filterEntries(pageSlots[subIndex], player);
        setupPaging(itemList.length, (byte) 12);
        detailStats = new short[12];
        tmpIndex = 0;
    }

    /**
     * Quest names, eight per page; in state 2 the detail frame grows and, once drawExpandingFrame
     * reports it complete, shows description and rewards as scrolling markup.
     */
    private static final void drawTaskList(final Graphics g) {
        AnimationData.drawAllAnims(g, (short) 15);
        AnimationData.drawAnimPart(g, (short) 15, 12 + subIndex);
        for (byte i = 0; i < 8 && i + pageOffset * 8 < taskTable.length; i++) {
            GfxUtil.drawAlignedText(g, taskTable[i + pageOffset * 8][0], AnimationData.getBounds(15, 22 + i), 20, 2820724);
        }
        switch (state) {
            case 2:
                AnimationData.drawAnimPart(g, (short) 15, 14 + cardIndex);
                clipRect = AnimationData.getBounds(15, 31);
                if (taskDetailOpen && GfxUtil.drawExpandingFrame(g, clipRect, -251662403)) {
                    textBuffer = new StringBuffer().append("[C=3]任务说明:[/C][/N]").append(taskTable[pageOffset * 8 + cardIndex][1])
                            .append("[/N][C=3]任务奖励:[/C][/N]").append(taskTable[pageOffset * 8 + cardIndex][2]).toString();
                    drawScrollingMarkup(g, textBuffer, clipRect, 0, 2820724);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Releases the inventory list and the equipment deltas.
     */
    private static final void leaveInventory() {
        itemList = null;
        detailStats = null;
    }

    /**
     * The shop draws the hero's action points, the grid of the chosen list, and for the selected
     * entry its price (halved on the sell list) and description. State 2 adds the buy or sell
     * dialog.
     */
    private static final void drawShop(final Graphics g) {
        AnimationData.drawAllAnims(g, (short) 18);
        AnimationData.drawAnimPart(g, (short) 18, 11 + rowIndex);
        GfxUtil.drawAlignedNumber(g, String.valueOf(player.actionPoints), AnimationData.getBounds(18, 9), 3, (byte) 2);
        if (slotItems[rowIndex] != null) {
            if (state == 1) {
                AnimationData.drawAnimPart(g, (short) 18, 14 + subIndex);
                if (subIndex + pageOffset * 12 < slotItems[rowIndex].length) {
                    final short price = slotItems[rowIndex][subIndex + pageOffset * 12].getPrice();
                    GfxUtil.drawAlignedNumber(g, String.valueOf(rowIndex == 2 ? price >> 1 : (int) price), AnimationData.getBounds(18, 8), 3, (byte) 2);
                    drawText(g, slotItems[rowIndex][subIndex + pageOffset * 12].getDescription(), 18, 27, 17, 2820724);
                }
            }
            for (byte idx = 0; idx < 12; idx++) {
                tmpIndex = (byte) (idx + pageOffset * 12);
                if (tmpIndex >= slotItems[rowIndex].length) {
                    break;
                }
                drawX = AnimationData.getCenterX(18, 14 + idx);
                drawY = AnimationData.getCenterY(18, 14 + idx);
                Game.drawPublicIconFrame(g, slotItems[rowIndex][tmpIndex].getIconId(), drawX, drawY);
                // On the sell list, entries whose field -268435456 equals 1 show their level field
                // as a count.
                if (rowIndex == 2 && slotItems[rowIndex][tmpIndex].getField(-268435456) == 1) {
                    GfxUtil.drawAlignedNumber(g, String.valueOf(slotItems[rowIndex][tmpIndex].level), AnimationData.getBounds(18, 14 + idx), 3, (byte) 3);
                }
            }
            if (state == 2) {
                AnimationData.drawAllAnims(g, (short) 19);
                GfxUtil.drawAlignedText(g, rowIndex < 2 ? "买入" : "卖出", AnimationData.getBounds(19, 2), 33, 2820724);
                GfxUtil.drawAlignedText(g, slotItems[rowIndex][subIndex + pageOffset * 12].describe(), AnimationData.getBounds(19, 3), 33, 2820724);
                GfxUtil.drawAlignedText(g, String.valueOf(buyCount), AnimationData.getBounds(19, 4), 33, 2820724);
                // The dialog total is price times quantity, halved when selling, matching what
                // updateShop charges or refunds.
                GfxUtil.drawAlignedText(g,
                        rowIndex < 2 ? String.valueOf(slotItems[rowIndex][subIndex + pageOffset * 12].getPrice() * buyCount)
                                : String.valueOf(slotItems[rowIndex][subIndex + pageOffset * 12].getPrice() * buyCount >> 1),
                        AnimationData.getBounds(19, 5), 33, 2820724);
            }
        }
    }

    /**
     * Inventory input, one state per step. 1: pick a sub-tab. 2: move over items. 3: the action
     * popup. 4: choose a slot to equip into. 5: browse worn slots. 6: the unequip popup. 7: choose
     * a quick row. 8: choose a quick slot.
     */
    private static final void updateInventory() {
        switch (state) {
            case 1:
                tmpIndex = moveCursor((byte) 4, (byte) 4, subIndex, (byte) 0, (byte) 6);
                if (subIndex != tmpIndex) {
                    subIndex = tmpIndex;
                    itemList = ItemFactory.filterEntries(pageSlots[subIndex], player);
                    setupPaging(itemList.length, (byte) 12);
                    break;
                }
                // Keys 20480 or 2 enter the item grid. Key 1 goes to the worn slots, switching to
                // sub-tab 1 and its list, since only equipment can be worn.
                if (!KeyState.matches(20480) && !KeyState.matches(2)) {
                    if (KeyState.matches(1)) {
                        state = 5;
                        equipSlot = 0;
                        subIndex = 1;
                        itemList = ItemFactory.filterEntries(pageSlots[subIndex], player);
                        setupPaging(itemList.length, (byte) 12);
                    }
                    break;
                }
                state = 2;
                cardIndex = 0;
                break;
            case 2:
                // The action popup opens only on an existing item, and only for sub-tabs 0 and 1.
                if (KeyState.matches(20480)
                        && cardIndex + pageOffset * 12 < itemList.length
                        && itemList[cardIndex + pageOffset * 12] != null
                        && subIndex < 2) {
                    state = 3;
                    slotIndex = 0;
                    break;
                }
                cardIndex = moveCursor((byte) 12, (byte) 6, cardIndex, (byte) 2, (byte) 14);
                break;
            case 3:
                slotIndex = moveCursor((byte) 2, (byte) 2, slotIndex, (byte) 1, (byte) 4);
                if (KeyState.matches(20480)) {
                    switch (slotIndex) {
                        case 0:
                            // On sub-tab 0, option 0 uses the item; on sub-tab 1 it starts
                            // equipping, with slot 0 previewed by swapEquip.
                            if (subIndex == 0) {
                                player.useItem(itemList[cardIndex + pageOffset * 12]);
                                itemList = ItemFactory.filterEntries(pageSlots[subIndex], player);
                                setupPaging(itemList.length, (byte) 12);
                                state = 2;
                                break;
                            }
                            if (subIndex == 1) {
                                state = 4;
                                targetSlot = 0;
                                detailStats = player.swapEquip(itemList[cardIndex + pageOffset * 12], targetSlot);
                            }
                            break;
                        case 1:
                            // On sub-tab 0, option 1 starts binding the item to a quick row that
                            // begins at the player's current row; on sub-tab 1 it drops the whole
                            // stack, counted by its level field.
                            if (subIndex == 0) {
                                quickRowIndex = player.quickRow;
                                state = 7;
                                break;
                            }
                            if (subIndex == 1) {
                                player.removeItemStack(itemList[cardIndex + pageOffset * 12], itemList[cardIndex + pageOffset * 12].level);
                                itemList = ItemFactory.filterEntries(pageSlots[subIndex], player);
                                setupPaging(itemList.length, (byte) 12);
                                state = 2;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (KeyState.matches(8192)) {
                    state = 2;
                }
                break;
            case 4:
                tmpIndex = moveEquipSlot(targetSlot);
                // Each move to another slot recomputes the stat preview for that slot.
                if (targetSlot != tmpIndex) {
                    targetSlot = tmpIndex;
                    detailStats = player.swapEquip(itemList[cardIndex + pageOffset * 12], targetSlot);
                    break;
                }
                if (KeyState.matches(20480)) {
                    // Equipping rebuilds the list and returns to its first cell, since the
                    // equipped item may have left the list.
                    player.equipItem(itemList[cardIndex + pageOffset * 12], targetSlot);
                    itemList = ItemFactory.filterEntries(pageSlots[subIndex], player);
                    setupPaging(itemList.length, (byte) 12);
                    state = 2;
                    cardIndex = 0;
                    break;
                }
                if (KeyState.matches(8192)) {
                    state = 3;
                }
                break;
            case 5:
                equipSlot = moveEquipSlot(equipSlot);
                // Key 20480 opens the unequip popup only on an occupied slot and previews the
                // stats with it removed.
                if (KeyState.matches(20480) && player.getEquipped(equipSlot) != null) {
                    state = 6;
                    unequipOption = 0;
                    detailStats = player.swapEquip(null, equipSlot);
                    break;
                }
                if (KeyState.matches(8192)) {
                    state = 1;
                }
                break;
            case 6:
                if (KeyState.matches(20480)) {
                    if (unequipOption == 0) {
                        player.unequip(equipSlot);
                        itemList = ItemFactory.filterEntries(pageSlots[subIndex], player);
                        setupPaging(itemList.length, (byte) 12);
                    }
                    state = 5;
                    break;
                }
                // Cancelling the popup also returns the slot cursor to slot 0.
                if (KeyState.matches(8192)) {
                    state = 5;
                    equipSlot = 0;
                    break;
                }
                tmpIndex = moveCursor((byte) 2, (byte) 2, unequipOption, (byte) 1, (byte) 4);
                if (tmpIndex != unequipOption) {
                    unequipOption = tmpIndex;
                    // The preview is recomputed whenever the option changes.
                    detailStats = player.swapEquip(null, equipSlot);
                }
                break;
            case 7:
                if (KeyState.matches(8192)) {
                    state = 3;
                    break;
                }
                if (KeyState.matches(20480)) {
                    state = 8;
                    pickingQuickSlot = true;
                    break;
                }
                // Changing the row writes player.quickRow at once and starts the HUD row
                // animation.
                tmpIndex = moveCursor((byte) 2, (byte) 2, quickRowIndex, (byte) 1, (byte) 4);
                if (tmpIndex != quickRowIndex) {
                    quickRowIndex = tmpIndex;
                    player.quickRow = quickRowIndex;
                    quickRowSwitching = true;
                }
                break;
            case 8:
                if (KeyState.matches(8192)) {
                    state = 7;
                    pickingQuickSlot = false;
                    break;
                }
                if (KeyState.matches(20480)) {
                    // Binds the selected item's bits to the chosen row and slot, then returns to
                    // the action popup.
                    player.setQuickSlot(quickRowIndex, quickSlotIndex, itemList[cardIndex + pageOffset * 12].bits);
                    state = 3;
                    pickingQuickSlot = false;
                    break;
                }
                // Six slots in rows of two, clamped by flag 4.
                quickSlotIndex = moveCursor((byte) 6, (byte) 2, quickSlotIndex, (byte) 2, (byte) 4);
                break;
            default:
                break;
        }
    }

    /**
     * Draws party pets, stored pets, and the details of the pet under the cursor; the stored pet
     * is only looked up when subIndex is inside the storage list.
     */
    private static final void drawPetStorage(final Graphics g) {
        AnimationData.drawAllAnims(g, (short) 23);
        for (byte idx = 0; idx < 4; idx++) {
            if (player.pets[idx] != null) {
                Game.drawPublicIconFrame(g, player.pets[idx].stats[15], AnimationData.getCenterX(23, 15 + idx), AnimationData.getCenterY(23, 15 + idx));
            }
        }
        // Stored pets fill cells 19 onward in list order.
        for (byte i = (byte) (player.storedPets.size() - 1); i >= 0; i--) {
            final Actor stored = (Pet) player.storedPets.elementAt(i);
            if (stored != null) {
                Game.drawPublicIconFrame(g, stored.stats[15], AnimationData.getCenterX(23, 19 + i), AnimationData.getCenterY(23, 19 + i));
            }
        }
        Actor pet = null;
        switch (state) {
            case 0:
                pet = player.pets[rowIndex];
                break;
            case 1:
                if (subIndex < player.storedPets.size()) {
                    pet = (Pet) player.storedPets.elementAt(subIndex);
                }
                break;
            default:
                break;
        }
        if (pet != null) {
            GfxUtil.drawAlignedNumber(g, String.valueOf(pet.stats[12]), AnimationData.getBounds(23, 31), 3, (byte) 2);
            GfxUtil.drawAlignedNumber(g, String.valueOf(pet.stats[19]), AnimationData.getBounds(23, 32), 3, (byte) 2);
            clipRect = AnimationData.getBounds(23, 35);
            g.setColor(1751306);
            // The bar fills stats[16] against stats[11] of the box width minus 2.
            g.fillRect(clipRect[0] + 1, clipRect[1] + 1, (clipRect[2] - 2) * pet.stats[16] / pet.stats[11], clipRect[3] - 2);
        }
    }

    /**
     * Resets the skills tab's popup row and quick slot.
     */
    private static final void initSkills() {
        slotIndex = 0;
        targetSlot = 0;
    }

    /**
     * The exchange draws the page indicator, then, per entry, the goods with their yield and the
     * cost in item 30, and finally how many of item 30 the hero holds.
     */
    private static final void drawExchange(final Graphics g) {
        AnimationData.drawUiAnim(g, (short) 16, (short) 1);
        AnimationData.drawUiAnim(g, (short) 16, (short) 2);
        AnimationData.drawUiAnim(g, (short) 16, (short) 3);
        AnimationData.drawUiAnim(g, (short) 16, (short) 4);
        drawPageIndicator(g, AnimationData.getBounds(16, 41));
        for (byte idx = 0; idx < 7; idx++) {
            tmpIndex = (byte) (idx + pageOffset * 7);
            if (tmpIndex >= GameDataLoader.shopGoods[22].length) {
                break;
            }
            drawX = AnimationData.getCenterX(16, 12 + idx);
            drawY = AnimationData.getCenterY(16, 12 + idx);
            final short itemId = GameDataLoader.shopGoods[22][tmpIndex];
            Game.drawPublicIconFrame(g, ItemFactory.getIconId((short) 1, itemId), drawX, drawY);
            drawText(g,
                    new StringBuffer().append(ItemFactory.getName((short) 1, itemId)).append("x").append(itemId < 20 ? 20 : itemId < 29 ? 20 : 5)
                            .toString(), 16, 19 + idx, 3, 0);
            AnimationData.drawUiAnim(g, (short) 16, (short) (34 + idx));
            drawX = (short) (AnimationData.getX(16, 26 + idx) + 8);
            drawY = AnimationData.getCenterY(16, 26 + idx);
            Game.drawPublicIconFrame(g, ItemFactory.getIconId((short) 1, (short) 30), drawX, drawY);
            drawText(g, new StringBuffer().append("x").append(itemId < 20 ? 1 : itemId < 29 ? 2 : 2).toString(), 16, 26 + idx,
                    10, 0);
        }
        drawX = (short) (AnimationData.getX(16, 33) - 10);
        drawY = AnimationData.getCenterY(16, 33);
        Game.drawPublicIconFrame(g, ItemFactory.getIconId((short) 1, (short) 30), drawX, drawY);
        drawText(g,
                new StringBuffer().append(ItemFactory.getName((short) 1, (short) 30)).append("剩余:").append(Game.hero.getItemQuantity((byte) 30))
                        .append("个").toString(), 16, 33, 6, 0);
    }

    /**
     * Clears the text drawSkills left set.
     */
    private static final void leaveSkills() {
        textBuffer = null;
    }

    /**
     * The skill shop grid shows each skill's type icon, plus price, name and description of the
     * selected one.
     */
    private static final void drawSkillShop(final Graphics g) {
        AnimationData.drawAllAnims(g, (short) 20);
        AnimationData.drawAnimPart(g, (short) 20, 11 + rowIndex);
        for (byte idx = 0; idx < 12; idx++) {
            tmpIndex = (byte) (idx + pageOffset * 12);
            if (tmpIndex >= GameDataLoader.shopPetSkills[shopIndex].length) {
                break;
            }
            Game.drawPublicIconFrame(g, ItemFactory.getSkillType(GameDataLoader.shopPetSkills[shopIndex][tmpIndex]),
                    AnimationData.getCenterX(20, 11 + idx), AnimationData.getCenterY(20, 11 + idx));
            if (rowIndex == idx) {
                GfxUtil.drawAlignedNumber(g, String.valueOf(ItemFactory.getSkillPrice(GameDataLoader.shopPetSkills[shopIndex][tmpIndex])),
                        AnimationData.getBounds(20, 8), 3, (byte) 2);
                drawText(g,
                        new StringBuffer().append("[C=3]").append(ItemFactory.getSkillName(GameDataLoader.shopPetSkills[shopIndex][tmpIndex])).append("[/C][/N]")
                                .append(ItemFactory.getSkillDescription(GameDataLoader.shopPetSkills[shopIndex][tmpIndex])).toString(), 20, 24, 17, 2820724);
            }
        }
    }

    /**
     * Skills input. 1: pick a sub-row. 2: pick a skill. 3: pick a quick row. 4: pick a quick slot.
     * Skills whose getType returns 2 cannot be bound.
     */
    private static final void updateSkills() {
        switch (state) {
            case 1:
                subIndex = moveCursor((byte) 2, (byte) 2, subIndex, (byte) 0, (byte) 6);
                if (!KeyState.matches(20480) && !KeyState.matches(2)) {
                    break;
                }
                state = 2;
                cardIndex = 0;
                break;
            case 2:
                cardIndex = moveCursor((byte) 4, (byte) 4, cardIndex, (byte) 1, (byte) 6);
                if (KeyState.matches(20480) && player.skills[tabOffset + cardIndex] != null && player.skills[tabOffset + cardIndex].getType() != 2) {
                    state = 3;
                    // The row choice starts at the player's current quick row and changes it live,
                    // as in the inventory.
                    slotIndex = player.quickRow;
                }
                break;
            case 3:
                if (KeyState.matches(8192)) {
                    state = 2;
                    break;
                }
                if (KeyState.matches(20480)) {
                    state = 4;
                    pickingQuickSlot = true;
                    break;
                }
                tmpIndex = moveCursor((byte) 2, (byte) 2, slotIndex, (byte) 1, (byte) 4);
                if (tmpIndex != slotIndex) {
                    slotIndex = tmpIndex;
                    player.quickRow = slotIndex;
                    quickRowSwitching = true;
                }
                break;
            case 4:
                if (!KeyState.matches(8192) && !KeyState.matches(1)) {
                    if (KeyState.matches(20480)) {
                        // Binds skill index tabOffset + cardIndex to the chosen slot of the chosen
                        // row.
                        player.setQuickSlot(slotIndex, targetSlot, tabOffset + cardIndex);
                        state = 2;
                        pickingQuickSlot = false;
                        break;
                    }
                    targetSlot = moveCursor((byte) 6, (byte) 6, targetSlot, (byte) 0, (byte) 4);
                    break;
                }
                state = 3;
                pickingQuickSlot = false;
                break;
            default:
                break;
        }
    }

    // moves the cursor halfway towards its target each frame
    private static void drawCursor(final Graphics g) {
        // Halving the gap from 0 towards 40 gives 20, 30, 35, 37, 38, 39 and then a snap to 40,
        // because gaps below 2 are closed at once. A trail part is drawn at the old spot while
        // moving.
        if (drawPos[0] != targetPos[0] || drawPos[1] != targetPos[1]) {
            final short dx = (short) (targetPos[0] - drawPos[0]);
            final short dy = (short) (targetPos[1] - drawPos[1]);
            AnimationData.drawAnimFixed(g, 21, 3, drawPos[0], drawPos[1]);
            if (Math.abs(dx) < 2 && Math.abs(dy) < 2) {
                lastTarget[0] = (drawPos[0] = targetPos[0]);
                lastTarget[1] = (drawPos[1] = targetPos[1]);
            } else {
                drawPos[0] += dx >> 1;
                drawPos[1] += dy >> 1;
            }
        }
        AnimationData.drawAnimFixed(g, 21, 2, drawPos[0], drawPos[1]);
    }

    /**
     * Pets input. 1: pick a party slot. 2: level up that pet's skills. 3: the pet action popup.
     */
    private static final void updatePets() {
        switch (state) {
            case 1:
                tmpIndex = moveCursor((byte) 4, (byte) 4, subIndex, (byte) 0, (byte) 6);
                if (tmpIndex != subIndex) {
                    subIndex = tmpIndex;
                    break;
                }
                // Key 20480 on an occupied slot opens the action popup; key 2 moves down to the
                // pet's skills.
                if (KeyState.matches(20480) && player.pets[subIndex] != null) {
                    state = 3;
                    slotIndex = 0;
                    break;
                }
                if (KeyState.matches(2)) {
                    state = 2;
                    cardIndex = 0;
                }
                break;
            case 2:
                if (KeyState.matches(20480)
                        && player.pets[subIndex] != null
                        && player.pets[subIndex].skills[cardIndex] != null
                        && player.pets[subIndex].stats[18] > 0) {
                    // Each level costs one of the pet's stats[18] points and is refused from level
                    // 12 up, which calls Achievements.checkAchievement(31) instead. An active
                    // pet's skill is bound to the hero again so the new level applies.
                    if (player.pets[subIndex].skills[cardIndex].data[2] < 12) {
                        player.pets[subIndex].skills[cardIndex].addLevel((byte) 1);
                        player.pets[subIndex].stats[18]--;
                        if (player.pets[subIndex] == player.activePet) {
                            player.pets[subIndex].skills[cardIndex].bindTo((Actor) player);
                        }
                        break;
                    }
                    Achievements.checkAchievement((byte) 31);
                    break;
                }
                cardIndex = moveCursor((byte) 3, (byte) 3, cardIndex, (byte) 1, (byte) 6);
                break;
            case 3:
                if (KeyState.matches(20480)) {
                    switch (slotIndex) {
                        case 0:
                            // Option 0 dismisses the active pet, or activates the selected one.
                            if (subIndex == player.activePetIndex) {
                                player.setActivePetIndex((byte) -1);
                                state = 1;
                                break;
                            }
                            player.setActivePetIndex(subIndex);
                            state = 1;
                            break;
                        case 1: {
                            // Feeding takes one of goods 60 from the inventory and adds loyalty
                            // from GfxUtil.randomShortInRange(5, 20); the stack is removed when
                            // its count reaches 0, and with no stack message (1, 2) is shown.
                            final Card food = (Card) player.inventory.get(String.valueOf(ItemFactory.goodsBits((short) 60)));
                            if (food != null && food.level > 0) {
                                food.level--;
                                player.pets[subIndex].addLoyalty(GfxUtil.randomShortInRange(5, 20));
                                if (food.level <= 0) {
                                    player.inventory.remove(String.valueOf(ItemFactory.goodsBits((short) 60)));
                                }
                                break;
                            }
                            Game.showMessage((byte) 1, (byte) 2);
                            break;
                        }
                        case 2:
                            state = 2;
                            break;
                        case 3:
                            Game.showMessage((byte) 2, (byte) 30);
                            state = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (KeyState.matches(8192)) {
                    state = 1;
                    break;
                }
                slotIndex = moveCursor((byte) 4, (byte) 4, slotIndex, (byte) 1, (byte) 4);
                break;
            default:
                break;
        }
    }

    /**
     * Pages the bestiary eight per page.
     */
    private static final void initBestiary() {
        setupPaging(ResourceLoader.tableCount, (byte) 8);
    }

    private static final void updateBestiary() {
        switch (state) {
            case 1:
                // Keys 8192 or 4 go back to the tab row; key 20480 opens an existing entry.
                if (!KeyState.matches(8192) && !KeyState.matches(4)) {
                    if (KeyState.matches(20480) && subIndex + pageOffset * 8 < ResourceLoader.tableCount) {
                        state = 2;
                        break;
                    }
                    subIndex = moveCursor((byte) 8, (byte) 8, subIndex, (byte) 1, (byte) 12);
                    break;
                }
                state = 0;
                break;
            case 2:
                if (KeyState.matches(8192)) {
                    state = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Settings input. While the exit prompt is open, only confirm and cancel are handled, and
     * confirming switches Game to state 1.
     */
    private static final void updateSettings() {
        if (confirmExit) {
            if (KeyState.matches(20480)) {
                Game.changeState((byte) 1);
                confirmExit = false;
            } else if (KeyState.matches(8192)) {
                confirmExit = false;
            }
        } else {
            switch (state) {
                case 1:
                    switch (subIndex) {
                        case 0:
                            if (KeyState.matches(20480)) {
                                setupPaging(Achievements.count, (byte) 8);
                                state = 2;
                                cardIndex = 0;
                            }
                            break;
                        case 1:
                            if (KeyState.matches(4)) {
                                // Volume moves in steps of 20 and is stored as a byte; this code
                                // does not bound it.
                                SoundManager.musicVolume = (byte) (SoundManager.musicVolume - 20);
                                SoundManager.setMusicVolume(SoundManager.musicVolume);
                                break;
                            }
                            if (KeyState.matches(8)) {
                                SoundManager.musicVolume = (byte) (SoundManager.musicVolume + 20);
                                SoundManager.setMusicVolume(SoundManager.musicVolume);
                            }
                            break;
                        case 2:
                            if (KeyState.matches(4)) {
                                SoundManager.sfxVolume = (byte) (SoundManager.sfxVolume - 20);
                                SoundManager.setSfxVolume(SoundManager.sfxVolume);
                                break;
                            }
                            if (KeyState.matches(8)) {
                                SoundManager.sfxVolume = (byte) (SoundManager.sfxVolume + 20);
                                SoundManager.setSfxVolume(SoundManager.sfxVolume);
                            }
                            break;
                        case 3:
                            if (KeyState.matches(20480)) {
                                Game.hero.autoPotion = !Game.hero.autoPotion;
                                Game.showMessage((byte) 1, Game.hero.autoPotion ? (byte) 11 : (byte) 12);
                            }
                            break;
                        case 4:
                            if (KeyState.matches(20480)) {
                                confirmExit = true;
                            }
                            break;
                        default:
                            break;
                    }
                    // Moves after the key was handled, so a key that acts on a row acts on the row
                    // selected before the move.
                    subIndex = moveCursor((byte) 5, (byte) 5, subIndex, (byte) 1, (byte) 6);
                    break;
                case 2:
                    if (KeyState.matches(8192)) {
                        state = 1;
                        break;
                    }
                    if (KeyState.matches(20480) && cardIndex + pageOffset * 8 < Achievements.count) {
                        state = 3;
                        break;
                    }
                    cardIndex = moveCursor((byte) 8, (byte) 8, cardIndex, (byte) 1, (byte) 12);
                    break;
                case 3:
                    if (KeyState.matches(8192)) {
                        state = 2;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts crafting on list 0, which is GameDataLoader.mapData[2]; lists 1 and 2 use mapData[3]
     * and mapData[4].
     */
    private static final void initCrafting() {
        rowIndex = 0;
        detailStats = null;
        detailStats = GameDataLoader.mapData[rowIndex + 2];
        setupPaging(detailStats.length, (byte) 12);
    }

    private static final void releaseCrafting() {
        detailStats = null;
        recipe = null;
    }

    private static final void updateCrafting() {
        switch (state) {
            case 0:
                if (KeyState.matches(8192)) {
                    releaseCrafting();
                    Game.changeState(Game.previousState);
                }
                if (!KeyState.matches(20480) && !KeyState.matches(2)) {
                    tmpIndex = moveCursor((byte) 3, (byte) 3, rowIndex, (byte) 0, (byte) 4);
                    if (tmpIndex != rowIndex) {
                        rowIndex = tmpIndex;
                        detailStats = GameDataLoader.mapData[rowIndex + 2];
                        setupPaging(detailStats.length, (byte) 12);
                    }
                    break;
                }
                // Entering the grid loads the recipe of the first id on the page, where the cursor
                // starts.
                recipe = ResourceLoader.findTableRow(detailStats[pageOffset * 12]);
                state = 1;
                subIndex = 0;
                break;
            case 1:
                // Key 20480 crafts the loaded recipe only while the cursor is on an existing
                // entry.
                if (KeyState.matches(20480) && pageOffset * 12 + subIndex < detailStats.length) {
                    player.craftItem(recipe);
                    break;
                }
                tmpIndex = moveCursor((byte) 12, (byte) 6, subIndex, (byte) 2, (byte) 14);
                if (tmpIndex != subIndex) {
                    subIndex = tmpIndex;
                    // The recipe is looked up again whenever the cursor moves, and cleared when it
                    // lands past the end of the list.
                    tmpIndex = (byte) (subIndex + pageOffset * 12);
                    if (tmpIndex < detailStats.length) {
                        recipe = ResourceLoader.findTableRow(detailStats[tmpIndex]);
                        break;
                    }
                    recipe = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Screen 27 opens on its first row.
     */
    private static final void initHelp() {
        rowIndex = 0;
    }

    /**
     * Key 8192 switches Game to state 3. Row 0 opens the quest list; rows 1 to 5 call
     * GameConfig.selectItem with 2 to 6, and row 2 passes true.
     */
    private static final void updateHelp() {
        switch (state) {
            case 0:
                if (KeyState.matches(8192)) {
                    Game.changeState((byte) 3);
                    break;
                }
                if (KeyState.matches(20480)) {
                    switch (rowIndex) {
                        case 0:
                            state = 1;
                            enterTab((short) menuTable[2][rowIndex]);
                            break;
                        case 1:
                            GameConfig.selectItem((byte) 2, false);
                            break;
                        case 2:
                            GameConfig.selectItem((byte) 3, true);
                            break;
                        case 3:
                            GameConfig.selectItem((byte) 4, false);
                            break;
                        case 4:
                            GameConfig.selectItem((byte) 5, false);
                            break;
                        case 5:
                            GameConfig.selectItem((byte) 6, false);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                rowIndex = moveCursor(tabCount, tabCount, rowIndex, (byte) 1, (byte) 1);
                break;
            default:
                switch (menuTable[2][rowIndex]) {
                    case 15:
                        updateTaskList();
                        break;
                    default:
                        break;
                }
                break;
        }
    }
}
