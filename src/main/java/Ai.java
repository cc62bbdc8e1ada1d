// Class type 9: a flyer launched by an attack frame whose tag is 3 or more. It waits stats[9]
// frames (Game.collectActiveActors counts them down and then lists it over all actors), flies
// in a straight line and hits the first opponent its box meets. Entry i of
// FlyerData.frameInfo[code] describes flyer i of attack code:
//   [0] class id (a class of type 9)   [1] animation id   [2] action of that animation
//   [3] start distance from the attacker   [4] angle in degrees, 0 = the attacker's facing,
//   clockwise   [5] pixels per tick   [6] frames before it appears   [7] ticks it flies
//   [8] attack type passed to Actor.attack (0 or 1)
// FlyerData.frameRects[code][i] is its hit box (left, top, right, bottom) around its position.
public final class Ai extends Actor
{
    // Angle in degrees of each facing (0 left, 1 right, 2 up, 3 down); y grows downward.
    private static final short[] facingAngles = {180, 0, 270, 90};
    public Actor source;
    public short[] info;
    public short[] rect;
    public short angle;
    public short age;

    public static final void triggerAction(short code, Actor source)
    {
        for (int i = 0; i < FlyerData.frameInfo[code].length; i++)
        {
            short[] info = FlyerData.frameInfo[code][i];
            // angle in 256ths of a turn, as GfxUtil.cosScaled and sinScaled take it
            short angle = (short)((((facingAngles[source.state[15]] + info[4]) % 360) << 8) / 360);
            short[] row = new short[16];
            row[0] = info[0];
            row[2] = 24;
            row[5] = -1;
            row[6] = info[1];
            row[7] = info[2];
            row[8] = (short)(source.state[8] + GfxUtil.cosScaled(info[3], angle));
            row[9] = (short)(source.state[9] + GfxUtil.sinScaled(info[3], angle));
            row[15] = source.state[15];
            Ai flyer = (Ai)Game.spawnActor(row);
            if (flyer != null)
            {
                flyer.source = source;
                flyer.info = info;
                flyer.rect = FlyerData.frameRects[code][i];
                flyer.angle = angle;
                flyer.stats[9] = info[6];
            }
        }
    }

    @Override
    public final void onInit()
    {
        this.stats = new short[10];
        // never driven by a trailer track (the field is 0 in a new actor)
        this.trailerTrack = -1;
    }

    // Flies from its start point (homeX, homeY); leaves at its first hit, at a wall or off the
    // map, or at the end of its flight.
    @Override
    public final void onIdle()
    {
        short distance = (short)(this.info[5] * ++this.age);
        this.setPosition((short)(this.homeX + GfxUtil.cosScaled(distance, this.angle)), (short)(this.homeY + GfxUtil.sinScaled(distance, this.angle)));
        System.arraycopy(this.rect, 0, this.scratch, 0, 4);
        GfxUtil.offsetRect(this.scratch, this.state[8], this.state[9]);
        // A monster's flyer hits the hero; the hero's (or a pet's) hits what the hero's blows hit.
        if (this.source instanceof BattleUnit)
        {
            if (this.hits(Game.hero))
                return;
        }
        else
        {
            for (int i = 0; i < Game.sortedCount; i++)
            {
                Actor target = Game.actors[Game.sortedIds[i]];
                if (target != null && !target.hasFlag(64) && !target.hasFlag(128) && target.hasFlag(8) && target.hasClassFlag(1) && this.hits(target))
                    return;
            }
        }
        if (this.age > this.info[7] || Grid.tileFlags(this.state[8], this.state[9]) != 0)
            this.vanish();
    }

    private boolean hits(Actor target)
    {
        if (!GfxUtil.rectsOverlap(this.scratch, target.getBodyBox()))
            return false;
        this.source.attack(target, (byte)this.info[8]);
        this.vanish();
        return true;
    }
}
