/**
 * Runs an Actor through an idle/move cycle using its own 18-slot stats array. Each update
 * dispatches on state[3], unless checkActive is true. In state 0, once flag 16 is set, stats[17]
 * counts down from state[17]; at zero, a random point inside getBounds goes into stats[15] and
 * stats[16] and the state becomes 1. In state 1, canTrigger always returns true, so the actor
 * returns to state 0 and the countdown reloads. State 4 calls act. onStateChanged picks the frame
 * from table by state[3] and state[15].
 */
public final class SkillCounter extends Actor 
{   
    public static final short[][] table;
    
    private void initSlots()
    {
        short[] rect = this.getBounds();
        this.stats[15] = GfxUtil.randomShortInRange(rect[0], rect[2]);
        this.stats[16] = GfxUtil.randomShortInRange(rect[1], rect[3]);
    }
    
    @Override
    public final void onInit() {
        this.stats = new short[18];
 	    this.stats[17] = this.state[17];
 	    
 	    this.stats[14] = Animation.instances[this.state[6]].
            getCellType(SkillCounter.table[1][0]);
    }
    
    @Override
    public final void onIdle() {
        if (!this.hasFlag(16)) {
 		    return; 
 	    }
        if (this.stats[17] == 0) {
            this.initSlots();
            this.setState((short)1);
        }
        if (this.stats[17] > 0) {
            --this.stats[17];
        }
    }
    
    @Override
    public final void onMove() {
        if (this.canTrigger(this.stats[15], this.stats[16]))  {
            this.setState((short)0);
            this.stats[17] = this.state[17];
        }
    }
    
    public final boolean canTrigger(short x, short y) {
        return true;
    }
    
    @Override
    public final boolean update() {
        if (this.checkActive()) {
            return false;
        }
        switch (this.state[3]) {
            case 0: {
                this.onIdle();
                break;
            }
            case 1: {
                this.onMove();
                break;
            }
            case 4: {
                this.act();
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public final void onStateChanged() {
        super.setFrame(SkillCounter.table[this.state[3]][this.state[15]]);
    }
    
    static {
        table = new short[][]{ { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, 
            { 0, 0, 1, 2 }, { 0, 0, 1, 2 }, { 3, 3, 4, 5 } };
    }
}
