/**
 * Turns a touch at screen point (x, y) into pending input flags through KeyState.addPending, or
 * changes selection fields on GameMenu and Game directly. handleTouch tries three checks in order:
 * the paused flag, then an open message, then Game.gameState. gameState 1 branches again on
 * Game.menuPage, and gameState 10 hands off to handleMenuTouch, which picks a screen handler from
 * GameMenu.screenIds[GameMenu.screen]. Hit tests use isInRect on {x, y, width, height} arrays,
 * taken from touchRects or AnimationData.getBounds, and isInRectCorners on the hero's body box.
 * Many handlers follow one pattern: the first tap on an item selects it, and a second tap on the
 * item already selected queues 16384. Most branches return after the first hit, so one touch
 * usually queues at most one flag.
 */
public abstract class TouchHandler
{
    // Fixed touch areas as {x, y, width, height}
    private static final short[][] touchRects = new short[][]{{0,302,30,18},{210,302,30,18},{70,276,100,16},{70,248,100,28},{70,292,100,28},{70,160,100,22},{70,182,100,22},{48,103,145,51},{48,170,145,51}};
    
    public static final void handleTouch(final int x, final int y) {
        // While paused, only touchRects[1] responds: x 210..240, y 302..320, both edges included.
        // Every other touch is swallowed, so the paused check must come before the message and
        // state checks.
        if (Game.paused) {
            if (isInRect(x, y, touchRects[1])) {
                KeyState.addPending(8192);
            }
            return;
        }
        else if (Game.messageType > 0 && Game.messageText != null) {
            if (Game.messageType == 1) {
                KeyState.addPending(16384);
                return;
            }
            // Only a strip along the bottom 30 px of messageRect counts, and its edges are
            // excluded. Example: messageRect[1]=100 and [3]=80 give y 151..179. Inside the strip,
            // x<40 queues 4096, x>200 queues 8192, and the middle does nothing.
            if (Game.messageType == 2 && y < Game.messageRect[1] + Game.messageRect[3] && y > Game.messageRect[1] + Game.messageRect[3] - 30) {
                if (x < 40) {
                    KeyState.addPending(4096);
                    return;
                }
                if (x > 200) {
                    KeyState.addPending(8192);
                    return;
                }
            }
            return;
        }
        else {
            switch (Game.gameState) {
                case 1: {
                    // Each menuPage case returns on its own. Pages with no case fall to the
                    // default, which ignores the touch.
                    switch (Game.menuPage) {
                        // On this page every touch, wherever it lands, queues 16384.
                        case -2: {
                            KeyState.addPending(16384);
                            return;
                        }
                        // The three rects stack vertically at x 70..170: [3] covers y 248..276,
                        // [2] covers 276..292 and [4] covers 292..320. They share the rows y=276
                        // and y=292. [2] is tested first, so it wins both shared rows.
                        case -1: {
                            if (isInRect(x, y, touchRects[2])) {
                                KeyState.addPending(16384);
                                return;
                            }
                            if (isInRect(x, y, touchRects[3])) {
                                KeyState.addPending(1);
                                return;
                            }
                            if (isInRect(x, y, touchRects[4])) {
                                KeyState.addPending(2);
                                return;
                            }
                            return;
                        }
                        case 0: {
                            // The two large rects act as choosers for slots 1 and 2. Tapping the
                            // rect of SaveSlots.currentSlot queues 16384. Tapping the other rect
                            // queues 1 or 2.
                            if (isInRect(x, y, touchRects[7])) {
                                if (SaveSlots.currentSlot == 1) {
                                    KeyState.addPending(16384);
                                    return;
                                }
                                KeyState.addPending(1);
                                return;
                            }
                            else {
                                if (isInRect(x, y, touchRects[8])) {
                                    if (SaveSlots.currentSlot == 2) {
                                        KeyState.addPending(16384);
                                        return;
                                    }
                                    KeyState.addPending(2);
                                    return;
                                }
                                else {
                                    // A small top-left corner, x<72 and y<14, queues 16. It is
                                    // checked only after both slot rects miss.
                                    if (y < 14 && x < 72) {
                                        KeyState.addPending(16);
                                        return;
                                    }
                                    return;
                                }
                            }
                        }
                        case 2: {
                            // Same pattern as page 0, but keyed on Game.menuSelection 0 and 1.
                            // Rect [5] covers y 160..182 and [6] covers 182..204. At y=182 both
                            // match, and [5] wins because it is tested first.
                            if (isInRect(x, y, touchRects[5])) {
                                if (Game.menuSelection == 0) {
                                    KeyState.addPending(16384);
                                    return;
                                }
                                KeyState.addPending(1);
                                return;
                            }
                            else {
                                if (isInRect(x, y, touchRects[6])) {
                                    if (Game.menuSelection == 1) {
                                        KeyState.addPending(16384);
                                        return;
                                    }
                                    KeyState.addPending(2);
                                    return;
                                }
                                else {
                                    if (isInRect(x, y, touchRects[0])) {
                                        KeyState.addPending(4096);
                                        return;
                                    }
                                    if (isInRect(x, y, touchRects[1])) {
                                        KeyState.addPending(8192);
                                        return;
                                    }
                                    return;
                                }
                            }
                        }
                        case 4: {
                            // Buttons on this page come from animation bounds, not from
                            // touchRects: frame 38 queues 4096 and frame 39 queues 8192.
                            if (isInRect(x, y, AnimationData.getBounds(25, 38))) {
                                KeyState.addPending(4096);
                                return;
                            }
                            if (isInRect(x, y, AnimationData.getBounds(25, 39))) {
                                KeyState.addPending(8192);
                                return;
                            }
                            return;
                        }
                        case 5: {
                            if (isInRect(x, y, touchRects[0])) {
                                KeyState.addPending(4096);
                                return;
                            }
                            if (isInRect(x, y, touchRects[1])) {
                                KeyState.addPending(8192);
                                return;
                            }
                            return;
                        }
                        case 6:
                        case 7: {
                            if (isInRect(x, y, touchRects[1])) {
                                KeyState.addPending(8192);
                                return;
                            }
                            // Two 45-px buttons sit in a band from 10 to 28 px below infoRect's
                            // bottom edge, with all comparisons strict. Example: infoRect
                            // {20,50,200,100} gives the band y 161..177. The right button (flag 8)
                            // spans x 176..219 and the left button (flag 4) spans x 21..64.
                            if (x < Game.infoRect[0] + Game.infoRect[2] && x > Game.infoRect[0] + Game.infoRect[2] - 45 && y > Game.infoRect[1] + Game.infoRect[3] + 10 && y < Game.infoRect[1] + Game.infoRect[3] + 28) {
                                KeyState.addPending(8);
                                return;
                            }
                            if (x < Game.infoRect[0] + 45 && x > Game.infoRect[0] && y > Game.infoRect[1] + Game.infoRect[3] + 10 && y < Game.infoRect[1] + Game.infoRect[3] + 28) {
                                KeyState.addPending(4);
                                return;
                            }
                            return;
                        }
                        case 8: {
                            if (isInRect(x, y, touchRects[0])) {
                                KeyState.addPending(4096);
                                return;
                            }
                            if (isInRect(x, y, touchRects[1])) {
                                KeyState.addPending(8192);
                                return;
                            }
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                case 3: {
                    // Six HUD slots, getBounds(17, 11..16), are checked first. Slot b queues the
                    // flag stored at TableHolder.quickSlotKeys[b], so that table needs at least
                    // six entries.
                    for (byte b = 0; b < 6; ++b) {
                        if (isInRect(x, y, AnimationData.getBounds(17, 11 + b))) {
                            KeyState.addPending(TableHolder.quickSlotKeys[b]);
                            return;
                        }
                    }
                    if (isInRect(x, y, AnimationData.getBounds(17, 21))) {
                        KeyState.addPending(16);
                        return;
                    }
                    // The HUD and corner buttons are all tested before the hero, so a touch on a
                    // button drawn over the hero never reaches the hero or direction handling.
                    if (isInRect(x, y, touchRects[0])) {
                        KeyState.addPending(4096);
                        return;
                    }
                    if (isInRect(x, y, touchRects[1])) {
                        KeyState.addPending(8192);
                        return;
                    }
                    // Adding the camera offset turns the screen touch into world coordinates.
                    // getBodyBox returns {left, top, right, bottom}, so the corner-style test is
                    // used here instead of isInRect.
                    if (isInRectCorners(Game.cameraX + x, Game.cameraY + y, Game.hero.getBodyBox())) {
                        KeyState.addPending(16384);
                        return;
                    }
                    // The vector runs from the hero's position (state[8], state[9]) to the touched
                    // world point. classifyAngle results 0, 1, 2 and 3 map to flags 4, 8, 1 and 2.
                    // Any other result queues nothing.
                    switch (Actor.classifyAngle(Game.cameraX + x - Game.hero.state[8], Game.cameraY + y - Game.hero.state[9])) {
                        case 0: {
                            KeyState.addPending(4);
                            break;
                        }
                        case 1: {
                            KeyState.addPending(8);
                            break;
                        }
                        case 2: {
                            KeyState.addPending(1);
                            break;
                        }
                        case 3: {
                            KeyState.addPending(2);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                // In this state any touch queues 16384.
                case 8: {
                    KeyState.addPending(16384);
                    return;
                }
                case 10: {
                    // While confirmExit is set, only the two corner rects are live. The screen
                    // handlers are skipped entirely until confirmExit clears.
                    if (GameMenu.confirmExit) {
                        if (isInRect(x, y, touchRects[0])) {
                            KeyState.addPending(4096);
                        }
                        else if (isInRect(x, y, touchRects[1])) {
                            KeyState.addPending(8192);
                        }
                    }
                    else {
                        handleMenuTouch(x, y);
                    }
                    return;
                }
                case 12: {
                    handleQuestionTouch(x, y);
                    return;
                }
                case 13: {
                    if (isInRect(x, y, touchRects[0])) {
                        KeyState.addPending(4096);
                        return;
                    }
                    if (isInRect(x, y, touchRects[1])) {
                        KeyState.addPending(8192);
                        return;
                    }
                    return;
                }
                case 14: {
                    GameConfig.handleTouch(x, y);
                    return;
                }
                // Game states without a case ignore touches.
                default: {}
            }
        }
    }
    
    /**
     * Both edges are inclusive, so a rect of width w covers w+1 pixels. Example: {0,302,30,18}
     * accepts x 0..30 and y 302..320. The array needs at least four entries.
     */
    public static final boolean isInRect(final int x, final int y, final short[] array) {
        return x >= array[0] && x <= array[0] + array[2] && y >= array[1] && y <= array[1] + array[3];
    }
    
    public static final void handleMenuTouch(final int x, final int y) {
        // Screen ids not listed here fall to the default and ignore touches.
        switch (GameMenu.screenIds[GameMenu.screen]) {
            case 0: {
                handleMainMenuTouch(x, y);
                break;
            }
            case 14: {
                handleCraftingTouch(x, y);
                break;
            }
            case 16: {
                handleExchangeTouch(x, y);
                break;
            }
            case 18: {
                handleShopTouch(x, y);
                break;
            }
            case 20: {
                handleSkillShopTouch(x, y);
                break;
            }
            case 23: {
                handlePetStorageTouch(x, y);
                break;
            }
            case 27: {
                handleHelpTouch(x, y);
                break;
            }
            default: {}
        }
    }
    
    // Bounds given as {left, top, right, bottom}
    public static final boolean isInRectCorners(final int x, final int y, final short[] array) {
        // Unlike isInRect, indexes 2 and 3 hold absolute right and bottom coordinates, not sizes.
        // Both edges are inclusive.
        return x >= array[0] && x <= array[2] && y >= array[1] && y <= array[3];
    }
    
    /**
     * Two fixed buttons come first: frame 3 queues 4096 and frame 4 queues 8192. After them come
     * seven rows, frames 5..11. A touch that hits nothing changes nothing.
     */
    public static final void handleExchangeTouch(final int x, final int y) {
        if (isInRect(x, y, AnimationData.getBounds(16, 3))) {
            KeyState.addPending(4096);
            return;
        }
        if (isInRect(x, y, AnimationData.getBounds(16, 4))) {
            KeyState.addPending(8192);
            return;
        }
        // Tapping a new row only moves GameMenu.rowIndex. Tapping the row already selected queues
        // 16384.
        for (byte b = 0; b < 7; ++b) {
            if (isInRect(x, y, AnimationData.getBounds(16, 5 + b))) {
                if (GameMenu.rowIndex != b) {
                    GameMenu.rowIndex = b;
                    return;
                }
                KeyState.addPending(16384);
                return;
            }
        }
    }
    
    /**
     * Frames 13 and 14 queue 4096 and 8192 in every state. GameMenu.state then decides which of
     * two groups accepts selection: four rows (frames 15..18) or twelve cells (frames 19..30).
     */
    public static final void handlePetStorageTouch(final int x, final int y) {
        if (isInRect(x, y, AnimationData.getBounds(23, 13))) {
            KeyState.addPending(4096);
            return;
        }
        if (isInRect(x, y, AnimationData.getBounds(23, 14))) {
            KeyState.addPending(8192);
            return;
        }
        switch (GameMenu.state) {
            case 0: {
                for (byte b = 0; b < 4; ++b) {
                    if (isInRect(x, y, AnimationData.getBounds(23, 15 + b))) {
                        if (GameMenu.rowIndex != b) {
                            GameMenu.rowIndex = b;
                            return;
                        }
                        KeyState.addPending(16384);
                        return;
                    }
                }
                // In state 0, a cell tap only switches to state 1 and leaves subIndex as it was. A
                // second tap is needed to pick the cell. The loop has no return, but every hit
                // sets the same value, so the result is the same.
                for (byte b2 = 0; b2 < 12; ++b2) {
                    if (isInRect(x, y, AnimationData.getBounds(23, 19 + b2))) {
                        GameMenu.state = 1;
                    }
                }
                break;
            }
            case 1: {
                for (byte b3 = 0; b3 < 12; ++b3) {
                    if (isInRect(x, y, AnimationData.getBounds(23, 19 + b3))) {
                        if (GameMenu.subIndex != b3) {
                            GameMenu.subIndex = b3;
                            return;
                        }
                        KeyState.addPending(16384);
                        return;
                    }
                }
                // In state 1, touching a row group switches back to state 0 without changing
                // rowIndex.
                for (byte b4 = 0; b4 < 4; ++b4) {
                    if (isInRect(x, y, AnimationData.getBounds(23, 15 + b4))) {
                        GameMenu.state = 0;
                        return;
                    }
                }
                break;
            }
            default: {}
        }
    }
    
    /**
     * Here frame 6 queues 8192 and frame 7 queues 4096, so the pairing of frames to flags differs
     * from the shop and crafting handlers.
     */
    public static final void handleSkillShopTouch(final int x, final int y) {
        if (isInRect(x, y, AnimationData.getBounds(20, 6))) {
            KeyState.addPending(8192);
            return;
        }
        if (isInRect(x, y, AnimationData.getBounds(20, 7))) {
            KeyState.addPending(4096);
            return;
        }
        // Twelve rows, frames 11..22, follow the select-then-confirm pattern on GameMenu.rowIndex.
        for (byte b = 0; b < 12; ++b) {
            if (isInRect(x, y, AnimationData.getBounds(20, 11 + b))) {
                if (GameMenu.rowIndex != b) {
                    GameMenu.rowIndex = b;
                    return;
                }
                KeyState.addPending(16384);
                return;
            }
        }
    }
    
    public static final void handleShopTouch(final int x, final int y) {
        if (isInRect(x, y, AnimationData.getBounds(18, 6))) {
            KeyState.addPending(4096);
            return;
        }
        if (isInRect(x, y, AnimationData.getBounds(18, 7))) {
            KeyState.addPending(8192);
            return;
        }
        // State 0 always returns from its case. State 1 on a miss, and state 2 always, break out
        // to the frame-19 tests after the switch. Any other state returns at once.
        switch (GameMenu.state) {
            case 0: {
                for (byte b = 0; b < 3; ++b) {
                    if (isInRect(x, y, AnimationData.getBounds(18, 11 + b))) {
                        // Tapping tab 2 while it is not selected sets rowIndex to 1 and queues 8,
                        // instead of selecting tab 2 directly. Example: rowIndex 0, tap tab 2 →
                        // rowIndex 1 and flag 8. If rowIndex is already 2, the tap falls through
                        // and queues 16384.
                        if (b == 2 && GameMenu.rowIndex != 2) {
                            GameMenu.rowIndex = 1;
                            KeyState.addPending(8);
                            return;
                        }
                        if (GameMenu.rowIndex != b) {
                            GameMenu.rowIndex = b;
                            return;
                        }
                        KeyState.addPending(16384);
                        return;
                    }
                }
                // In state 0 a cell tap only moves into state 1. subIndex is unchanged, so the
                // cell is not selected yet.
                for (byte b2 = 0; b2 < 12; ++b2) {
                    if (isInRect(x, y, AnimationData.getBounds(18, 14 + b2))) {
                        GameMenu.state = 1;
                        return;
                    }
                }
                return;
            }
            case 1: {
                // In state 1, any tab tap returns to state 0 and leaves rowIndex as it was.
                for (byte b3 = 0; b3 < 3; ++b3) {
                    if (isInRect(x, y, AnimationData.getBounds(18, 11 + b3))) {
                        GameMenu.state = 0;
                        return;
                    }
                }
                for (byte b4 = 0; b4 < 12; ++b4) {
                    if (isInRect(x, y, AnimationData.getBounds(18, 14 + b4))) {
                        if (GameMenu.subIndex != b4) {
                            GameMenu.subIndex = b4;
                            return;
                        }
                        KeyState.addPending(16384);
                        return;
                    }
                }
                break;
            }
            case 2: {
                break;
            }
            default: {
                return;
            }
        }
        // These are two separate if/else pairs. One touch can therefore queue both a 4096/8192
        // flag and a 4/8 flag if the areas overlap.
        if (isInRect(x, y, AnimationData.getBounds(19, 6))) {
            KeyState.addPending(4096);
        }
        else if (isInRect(x, y, AnimationData.getBounds(19, 7))) {
            KeyState.addPending(8192);
        }
        if (isInRect(x, y, AnimationData.getBounds(19, 8))) {
            KeyState.addPending(4);
        }
        else if (isInRect(x, y, AnimationData.getBounds(19, 9))) {
            KeyState.addPending(8);
        }
    }
    
    public static final void handleCraftingTouch(final int x, final int y) {
        if (isInRect(x, y, AnimationData.getBounds(14, 14))) {
            KeyState.addPending(4096);
            return;
        }
        if (isInRect(x, y, AnimationData.getBounds(14, 15))) {
            KeyState.addPending(8192);
            return;
        }
        // Frames 14 and 15 queue 4096 and 8192 in every state. Then three tabs (frames 16..18) and
        // twelve cells (frames 19..30) behave according to GameMenu.state.
        switch (GameMenu.state) {
            case 0: {
                for (byte b = 0; b < 3; ++b) {
                    if (isInRect(x, y, AnimationData.getBounds(14, 16 + b))) {
                        if (GameMenu.rowIndex != b) {
                            // A tab tap does not jump straight to that tab. rowIndex is set to b+1
                            // or b-1 and a 4 or 8 flag is queued. Example: rowIndex 2, tap tab 0 →
                            // rowIndex 1 and flag 4. Example: rowIndex 0, tap tab 1 → rowIndex
                            // stays 0 and flag 8.
                            if (GameMenu.rowIndex > b) {
                                GameMenu.rowIndex = (byte)(b + 1);
                                KeyState.addPending(4);
                                return;
                            }
                            if (GameMenu.rowIndex < b) {
                                GameMenu.rowIndex = (byte)(b - 1);
                                KeyState.addPending(8);
                            }
                            return;
                        }
                        KeyState.addPending(16384);
                        return;
                    }
                }
                // In state 0 a cell tap queues 16384 directly, with no selection step. The break
                // leaves only the loop.
                for (byte b2 = 0; b2 < 12; ++b2) {
                    if (isInRect(x, y, AnimationData.getBounds(14, 19 + b2))) {
                        KeyState.addPending(16384);
                        break;
                    }
                }
                break;
            }
            case 1: {
                // In state 1 any tab tap returns to state 0. The cells follow select-then-confirm
                // on subIndex.
                for (byte b3 = 0; b3 < 3; ++b3) {
                    if (isInRect(x, y, AnimationData.getBounds(14, 16 + b3))) {
                        GameMenu.state = 0;
                        return;
                    }
                }
                for (byte b4 = 0; b4 < 12; ++b4) {
                    if (isInRect(x, y, AnimationData.getBounds(14, 19 + b4))) {
                        if (GameMenu.subIndex != b4) {
                            GameMenu.subIndex = b4;
                            return;
                        }
                        KeyState.addPending(16384);
                        return;
                    }
                }
                break;
            }
            default: {}
        }
    }
    
    /**
     * Frame 3 of set 27 queues 8192 and frame 2 queues 4096. They are checked in that order before
     * any state-specific handling.
     */
    public static final void handleHelpTouch(final int x, final int y) {
        if (isInRect(x, y, AnimationData.getBounds(27, 3))) {
            KeyState.addPending(8192);
            return;
        }
        if (isInRect(x, y, AnimationData.getBounds(27, 2))) {
            KeyState.addPending(4096);
            return;
        }
        switch (GameMenu.state) {
            case 0: {
                // The tab count comes from GameMenu.tabCount, not a constant. The loop has no
                // return, so the tabs after a hit are still tested.
                for (byte b = 0; b < GameMenu.tabCount; ++b) {
                    if (isInRect(x, y, AnimationData.getBounds(27, 6 + b))) {
                        if (GameMenu.rowIndex != b) {
                            GameMenu.rowIndex = b;
                        }
                        else {
                            KeyState.addPending(16384);
                        }
                    }
                }
                break;
            }
            // State 1 tests areas from frame set 15, not 27. A touch on frame 12 or 13 queues 4 or
            // 8. A touch on one of eight cards (frames 22..29) opens state 2 on that card. Both
            // can happen in one touch.
            case 1: {
                if (isInRect(x, y, AnimationData.getBounds(15, 12))) {
                    KeyState.addPending(4);
                }
                else if (isInRect(x, y, AnimationData.getBounds(15, 13))) {
                    KeyState.addPending(8);
                }
                for (byte b2 = 0; b2 < 8; ++b2) {
                    if (isInRect(x, y, AnimationData.getBounds(15, 22 + b2))) {
                        GameMenu.state = 2;
                        GameMenu.cardIndex = b2;
                    }
                }
                break;
            }
            case 2: {
                // While taskDetailOpen is set, only the frame-27 buttons above respond in state 2.
                if (GameMenu.taskDetailOpen) {
                    return;
                }
                for (byte b3 = 0; b3 < 8; ++b3) {
                    if (isInRect(x, y, AnimationData.getBounds(15, 22 + b3))) {
                        if (GameMenu.cardIndex != b3) {
                            GameMenu.cardIndex = b3;
                            return;
                        }
                        KeyState.addPending(16384);
                        return;
                    }
                }
                // In state 2, frames 12 and 13 only return to state 1. Unlike state 1, they queue
                // no 4/8 flag.
                if (isInRect(x, y, AnimationData.getBounds(15, 12))) {
                    GameMenu.state = 1;
                    return;
                }
                if (isInRect(x, y, AnimationData.getBounds(15, 13))) {
                    GameMenu.state = 1;
                    return;
                }
                break;
            }
            default: {}
        }
    }
    
    /**
     * Frame 23 queues 8192 and frame 48 queues 4096. Next, the tab strip is searched. Only when no
     * tab is hit does the touch go to the content handler for the current tab.
     */
    public static final void handleMainMenuTouch(final int x, final int y) {
        if (isInRect(x, y, AnimationData.getBounds(1, 23))) {
            KeyState.addPending(8192);
            return;
        }
        if (isInRect(x, y, AnimationData.getBounds(1, 48))) {
            KeyState.addPending(4096);
            return;
        }
        // There is one tab per entry of menuTable[0]. lockedRows must be at least as long as that
        // row, and a locked tab ignores touches.
        for (byte b = 0; b < GameMenu.menuTable[0].length; ++b) {
            if (!GameMenu.lockedRows[b] && isInRect(x, y, AnimationData.getBounds(0, 1 + b))) {
                if (GameMenu.rowIndex != b) {
                    GameMenu.rowIndex = b;
                    // enterTab runs after rowIndex is updated, so it receives the new tab's id.
                    // state is reset to 0 after the call, which overrides any state that enterTab
                    // set.
                    GameMenu.enterTab((short)GameMenu.menuTable[0][GameMenu.rowIndex]);
                    GameMenu.state = 0;
                    return;
                }
                // Re-tapping the current tab confirms only while state is 0. In any deeper state
                // the tap is swallowed.
                if (GameMenu.state == 0) {
                    KeyState.addPending(16384);
                    return;
                }
                return;
            }
        }
        // The content handler is chosen from the id of the selected tab, not from rowIndex. Ids
        // without a case ignore the touch.
        switch (GameMenu.menuTable[0][GameMenu.rowIndex]) {
            case 1: {
                handleHeroInfoTouch(x, y);
                return;
            }
            case 2: {
                handleInventoryTouch(x, y);
                return;
            }
            case 6: {
                handleSkillsTouch(x, y);
                return;
            }
            case 8: {
                handlePetsTouch(x, y);
                return;
            }
            case 9: {
                handleBestiaryTouch(x, y);
                return;
            }
            case 11: {
                handleSettingsTouch(x, y);
                return;
            }
            default: {}
        }
    }
    
    public static final void handleHeroInfoTouch(final int x, final int y) {
        // Five entries, frames 8..12 of set 1. The loop does not return after a hit.
        for (byte b = 0; b < 5; ++b) {
            if (isInRect(x, y, AnimationData.getBounds(1, 8 + b))) {
                // state and subIndex are checked separately. So if state was not 1 and subIndex
                // already equals b, one tap both enters state 1 and queues 16384.
                if (GameMenu.state != 1) {
                    GameMenu.state = 1;
                }
                if (GameMenu.subIndex != b) {
                    GameMenu.subIndex = b;
                }
                else {
                    KeyState.addPending(16384);
                }
            }
        }
    }
    
    public static final void handleInventoryTouch(final int x, final int y) {
        // States 0, 1, 2 and 5 share three groups. Equipment slots (frames 15..21) belong to state
        // 5, item cells (26..37) to state 2, and category tabs (22..25) to state 1. A tap on a
        // group whose state is not current only switches state. A 16384 needs the same index and
        // the matching state.
        switch (GameMenu.state) {
            case 0:
            case 1:
            case 2:
            case 5: {
                for (byte b3 = 0; b3 < 7; ++b3) {
                    if (isInRect(x, y, AnimationData.getBounds(2, 15 + b3))) {
                        if (GameMenu.equipSlot != b3) {
                            GameMenu.equipSlot = b3;
                            // Entering state 5 with a new slot forces category 1. The item list is
                            // then rebuilt from pageSlots[1] for the hero, with paging set to 12
                            // per page. When already in state 5, only equipSlot changes.
                            if (GameMenu.state != 5) {
                                GameMenu.state = 5;
                                GameMenu.subIndex = 1;
                                GameMenu.itemList = ItemFactory.filterEntries(GameMenu.pageSlots[GameMenu.subIndex], Game.hero);
                                GameMenu.setupPaging(GameMenu.itemList.length, (byte)12);
                                return;
                            }
                            return;
                        }
                        else {
                            if (GameMenu.state != 5) {
                                GameMenu.state = 5;
                                return;
                            }
                            KeyState.addPending(16384);
                            return;
                        }
                    }
                }
                for (byte b4 = 0; b4 < 12; ++b4) {
                    if (isInRect(x, y, AnimationData.getBounds(2, 26 + b4))) {
                        if (GameMenu.cardIndex != b4) {
                            GameMenu.cardIndex = b4;
                            if (GameMenu.state != 2) {
                                GameMenu.state = 2;
                                return;
                            }
                            return;
                        }
                        else {
                            if (GameMenu.state != 2) {
                                GameMenu.state = 2;
                                return;
                            }
                            KeyState.addPending(16384);
                            return;
                        }
                    }
                }
                for (byte b5 = 0; b5 < 4; ++b5) {
                    if (isInRect(x, y, AnimationData.getBounds(2, 22 + b5))) {
                        if (GameMenu.subIndex != b5) {
                            GameMenu.subIndex = b5;
                            // A new category refilters the item list for the hero.
                            GameMenu.itemList = ItemFactory.filterEntries(GameMenu.pageSlots[GameMenu.subIndex], Game.hero);
                            if (GameMenu.state != 1) {
                                GameMenu.state = 1;
                                return;
                            }
                            return;
                        }
                        else {
                            if (GameMenu.state != 1) {
                                GameMenu.state = 1;
                                return;
                            }
                            KeyState.addPending(16384);
                            return;
                        }
                    }
                }
                return;
            }
            case 3: {
                // The popup is anchored at the centre of the selected item cell. Subtracting that
                // centre gives popup-local coordinates for the frame-3 tests. Example: centre
                // (120,200) and touch (130,210) are tested as (10,10).
                final short offsetX = AnimationData.getCenterX(2, 26 + GameMenu.cardIndex);
                final short offsetY = AnimationData.getCenterY(2, 26 + GameMenu.cardIndex);
                for (byte b8 = 0; b8 < 2; ++b8) {
                    if (isInRect(x - offsetX, y - offsetY, AnimationData.getBounds(3, 2 + b8))) {
                        if (GameMenu.slotIndex != b8) {
                            GameMenu.slotIndex = b8;
                            return;
                        }
                        KeyState.addPending(16384);
                        return;
                    }
                }
                return;
            }
            case 4: {
                // State 4 chooses a target among the same seven equipment slots. It uses
                // targetSlot and leaves equipSlot alone.
                for (byte b6 = 0; b6 < 7; ++b6) {
                    if (isInRect(x, y, AnimationData.getBounds(2, 15 + b6))) {
                        if (GameMenu.targetSlot != b6) {
                            GameMenu.targetSlot = b6;
                            return;
                        }
                        KeyState.addPending(16384);
                        return;
                    }
                }
                return;
            }
            case 6: {
                // Same local-coordinate approach as state 3, but anchored on the selected
                // equipment slot and tested against frame set 5.
                final short offsetX = AnimationData.getCenterX(2, 15 + GameMenu.equipSlot);
                final short offsetY = AnimationData.getCenterY(2, 15 + GameMenu.equipSlot);
                for (byte b7 = 0; b7 < 2; ++b7) {
                    if (isInRect(x - offsetX, y - offsetY, AnimationData.getBounds(5, 2 + b7))) {
                        if (GameMenu.unequipOption != b7) {
                            GameMenu.unequipOption = b7;
                            return;
                        }
                        KeyState.addPending(16384);
                        return;
                    }
                }
                return;
            }
            case 7:
            case 8: {
                // States 7 and 8 act only when subIndex is 0. Otherwise every touch is ignored.
                if (GameMenu.subIndex == 0) {
                    for (byte b = 0; b < 6; ++b) {
                        if (isInRect(x, y, AnimationData.getBounds(17, 11 + b))) {
                            if (GameMenu.quickSlotIndex != b) {
                                GameMenu.quickSlotIndex = b;
                                return;
                            }
                            KeyState.addPending(16384);
                            return;
                        }
                    }
                    // The second popup is nested. Its origin is the item cell centre plus the
                    // right edge and y of the chosen frame-3 option. The sum is narrowed to short
                    // before the frame-7 tests.
                    final short offsetX = (short)(AnimationData.getCenterX(2, 26 + GameMenu.cardIndex) + AnimationData.getRight(3, 2 + GameMenu.slotIndex));
                    final short offsetY = (short)(AnimationData.getCenterY(2, 26 + GameMenu.cardIndex) + AnimationData.getY(3, 2 + GameMenu.slotIndex));
                    for (byte b2 = 0; b2 < 2; ++b2) {
                        if (isInRect(x - offsetX, y - offsetY, AnimationData.getBounds(7, 2 + b2))) {
                            // Choosing a new row copies it to hero.quickRow, raises
                            // quickRowSwitching and forces state 7. That is how state 8 leaves.
                            if (GameMenu.quickRowIndex != b2) {
                                GameMenu.quickRowIndex = b2;
                                Game.hero.quickRow = GameMenu.quickRowIndex;
                                GameMenu.quickRowSwitching = true;
                                if (GameMenu.state != 7) {
                                    GameMenu.state = 7;
                                }
                                return;
                            }
                            KeyState.addPending(16384);
                            return;
                        }
                    }
                }
                return;
            }
            default: {}
        }
    }
    
    public static final void handleSkillsTouch(final int x, final int y) {
        // States 0..2 go straight to the tab and card handling below. States 3 and 4 try their own
        // targets first and fall through to that handling only on a miss. Other states ignore
        // touches.
        switch (GameMenu.state) {
            case 0:
            case 1:
            case 2: {
                break;
            }
            case 3:
            case 4: {
                for (byte b3 = 0; b3 < 6; ++b3) {
                    if (isInRect(x, y, AnimationData.getBounds(17, 11 + b3))) {
                        if (GameMenu.targetSlot != b3) {
                            GameMenu.targetSlot = b3;
                            return;
                        }
                        KeyState.addPending(16384);
                        return;
                    }
                }
                // The popup is anchored on the centre of the selected skill card (set 6, frame
                // 11+cardIndex). The touch is translated to that centre before testing frame-7
                // options.
                final short offsetX = AnimationData.getCenterX(6, 11 + GameMenu.cardIndex);
                final short offsetY = AnimationData.getCenterY(6, 11 + GameMenu.cardIndex);
                for (byte b4 = 0; b4 < 2; ++b4) {
                    if (isInRect(x - offsetX, y - offsetY, AnimationData.getBounds(7, 2 + b4))) {
                        if (GameMenu.slotIndex != b4) {
                            GameMenu.slotIndex = b4;
                            Game.hero.quickRow = GameMenu.slotIndex;
                            GameMenu.quickRowSwitching = true;
                            return;
                        }
                        KeyState.addPending(16384);
                        return;
                    }
                }
                break;
            }
            default: {
                return;
            }
        }
        // Two tabs, frames 9..10. Tapping the current tab enters state 2 at card 0. Tapping the
        // other tab enters state 1 and selects it. This runs even from states 3 and 4 after a
        // miss.
        for (byte b = 0; b < 2; ++b) {
            if (isInRect(x, y, AnimationData.getBounds(6, 9 + b))) {
                if (GameMenu.subIndex == b) {
                    GameMenu.state = 2;
                    GameMenu.cardIndex = 0;
                    return;
                }
                GameMenu.state = 1;
                GameMenu.subIndex = b;
                return;
            }
        }
        // Four cards, frames 11..14. Outside state 2, a tap only enters state 2 on that card.
        // Inside state 2 it selects the card, then confirms it.
        for (byte b2 = 0; b2 < 4; ++b2) {
            if (isInRect(x, y, AnimationData.getBounds(6, 11 + b2))) {
                if (GameMenu.state != 2) {
                    GameMenu.state = 2;
                    GameMenu.cardIndex = b2;
                    return;
                }
                if (GameMenu.cardIndex != b2) {
                    GameMenu.cardIndex = b2;
                    return;
                }
                KeyState.addPending(16384);
                return;
            }
        }
    }
    
    public static final void handlePetsTouch(final int x, final int y) {
        // Only states 0..3 accept touches. State 3 falls through to the list handling below when
        // no popup option is hit.
        switch (GameMenu.state) {
            case 0:
            case 1:
            case 2: {
                break;
            }
            case 3: {
                // The popup is anchored on the centre of the selected entry (set 8, frame
                // 13+subIndex). Its four options come from set 22, frames 2..5.
                final short offsetX = AnimationData.getCenterX(8, 13 + GameMenu.subIndex);
                final short offsetY = AnimationData.getCenterY(8, 13 + GameMenu.subIndex);
                for (byte b6 = 0; b6 < 4; ++b6) {
                    if (isInRect(x - offsetX, y - offsetY, AnimationData.getBounds(22, 2 + b6))) {
                        if (GameMenu.slotIndex != b6) {
                            GameMenu.slotIndex = b6;
                            return;
                        }
                        KeyState.addPending(16384);
                        return;
                    }
                }
                break;
            }
            default: {
                return;
            }
        }
        // Four entries, frames 13..16, drive state 1 and subIndex. Three more, frames 17..19,
        // drive state 2 and cardIndex. Each uses enter, then select, then confirm.
        for (byte b2 = 0; b2 < 4; ++b2) {
            if (isInRect(x, y, AnimationData.getBounds(8, 13 + b2))) {
                if (GameMenu.state != 1) {
                    GameMenu.state = 1;
                    GameMenu.subIndex = b2;
                    return;
                }
                if (GameMenu.subIndex != b2) {
                    GameMenu.subIndex = b2;
                    return;
                }
                KeyState.addPending(16384);
                return;
            }
        }
        for (byte b3 = 0; b3 < 3; ++b3) {
            if (isInRect(x, y, AnimationData.getBounds(8, 17 + b3))) {
                if (GameMenu.state != 2) {
                    GameMenu.state = 2;
                    GameMenu.cardIndex = b3;
                    return;
                }
                if (GameMenu.cardIndex != b3) {
                    GameMenu.cardIndex = b3;
                    return;
                }
                KeyState.addPending(16384);
                return;
            }
        }
    }
    
    public static final void handleBestiaryTouch(final int x, final int y) {
        switch (GameMenu.state) {
            case 0:
            case 1: {
                // Eight entries, frames 21..28. A tap from state 0 enters state 1 on that entry.
                // In state 1 it selects, then confirms.
                for (byte b = 0; b < 8; ++b) {
                    if (isInRect(x, y, AnimationData.getBounds(9, 21 + b))) {
                        if (GameMenu.state != 1) {
                            GameMenu.state = 1;
                            GameMenu.subIndex = b;
                            return;
                        }
                        if (GameMenu.subIndex != b) {
                            GameMenu.subIndex = b;
                            return;
                        }
                        KeyState.addPending(16384);
                        return;
                    }
                }
                break;
            }
            default: {}
        }
    }
    
    public static final void handleSettingsTouch(final int x, final int y) {
        // While confirmExit is set, only the two corner touchRects respond, as in game state 10.
        if (GameMenu.confirmExit) {
            if (isInRect(x, y, touchRects[0])) {
                KeyState.addPending(4096);
                return;
            }
            if (isInRect(x, y, touchRects[1])) {
                KeyState.addPending(8192);
                return;
            }
        }
        else {
            switch (GameMenu.state) {
                case 0:
                case 1: {
                    // Five rows, frames 4..8 of set 11. From state 0 a tap enters state 1 on that
                    // row. In state 1 the tap selects, then confirms.
                    for (byte b2 = 0; b2 < 5; ++b2) {
                        if (isInRect(x, y, AnimationData.getBounds(11, 4 + b2))) {
                            if (GameMenu.state != 1) {
                                GameMenu.state = 1;
                                GameMenu.subIndex = b2;
                                return;
                            }
                            if (GameMenu.subIndex != b2) {
                                GameMenu.subIndex = b2;
                                return;
                            }
                            KeyState.addPending(16384);
                            return;
                        }
                    }
                    break;
                }
                case 2: {
                    // In state 2, eight entries (frames 21..28 of set 12) select cardIndex, and a
                    // repeat tap queues 16384.
                    for (byte b = 0; b < 8; ++b) {
                        if (isInRect(x, y, AnimationData.getBounds(12, 21 + b))) {
                            if (GameMenu.state != 2) {
                                GameMenu.state = 2;
                                GameMenu.cardIndex = b;
                                return;
                            }
                            if (GameMenu.cardIndex != b) {
                                GameMenu.cardIndex = b;
                                return;
                            }
                            KeyState.addPending(16384);
                            return;
                        }
                    }
                    break;
                }
                default: {}
            }
        }
    }
    
    public static final void handleQuestionTouch(final int x, final int y) {
        // Only a band centred on x=120, as wide as panelRect[2], counts. Example: panelRect[2]=200
        // accepts x 20..220.
        if (x > 120 + (Game.panelRect[2] >> 1) || x < 120 - (Game.panelRect[2] >> 1)) {
            return;
        }
        for (int n = 0; n < Game.answerOptions.length; ++n) {
            // Answer rows are 15 px tall, and the first starts 24 px below panelRect[1]. Both
            // bounds are strict. Example: panelRect[1]=100 gives row 0 at y 125..138 and row 1 at
            // 140..153. y=139 hits no row.
            if (y > Game.panelRect[1] + 9 + 15 * (n + 1) && y < Game.panelRect[1] + 9 + 15 * (n + 2)) {
                // The first tap on an answer selects it, and a second tap on the same answer
                // queues 16384.
                if (Game.selectedAnswer == n) {
                    KeyState.addPending(16384);
                    return;
                }
                Game.selectedAnswer = n;
                return;
            }
        }
    }
}
