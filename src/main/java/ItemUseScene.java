/*
 * An actor whose class type, from state[0], picks its behaviour. Type 51 gives the hero an item or
 * buff on contact. Type 60 runs updateTimer, which can vanish and spawn the helper actor. onInit
 * must run first, because both types read stats.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemUseScene extends Actor
{   
	/**
	 * stats[0] picks the reward: below 100 is a type 1 item with that id; 100 to 199 is a type 0
	 * item with id stats[0] - 100 and stats[1] as its byte; 200 to 299 is buff stats[0] - 200. For
	 * example, 150 gives type 0 item 50. Any contact ends in vanish.
	 */
	private void applyItemUse()
	{
		if( GfxUtil.rectsOverlap( getBodyBox(), Game.hero.getBodyBox() ) )
		{
			if( stats[0] < 100 )
			{
				Card item = ItemFactory.createEntry( (short)1, stats[0], (byte) 0 );
				Game.hero.addItem( item, (short) 1);
				Game.addNotice( String.valueOf( item.getIconId() ), (byte) 4 );
			}
			else if( stats[0] < 200 )
			{
				Card item = ItemFactory.createEntry( (short)0, (short)(stats[0] - 100), (byte) stats[1] );
				Game.hero.addItem( item, (short) 1);
				Game.addNotice( String.valueOf( item.getIconId() ), (byte) 4 );
			}
			else if( stats[0] < 300 )
			{
				//效果
				Game.hero.addBuff( (byte)(stats[0] - 200), (byte) 1, (short) 0 );
			}
			vanish();
		}
		
	}
	private void updateTimer()
	{
		switch (state[7]) 
		{
			case 1:
				if (idleTicks > 0 && isStationary())
				{
					setFrame( (short) 2);
					idleTicks = 0;
				}
				break;

			case 2:
				if (idleTicks > 0 && isStationary()) {
					vanish();
					waitTimer = (short) (state[18] << 3);
					if( (Game.helperActorId >= 0) && state[15] >= 0 )
					{
						// The chance is state[16] percent. The spawned actor gets state[15] as its
						// stats[0], and state[17] as stats[1] only when state[17] is positive.
						if( GfxUtil.randomPercent() < state[16] ) //概率符合
						{
							Actor target = Game.spawnActor( Game.sceneActorData[Game.helperActorId] );
							target.state[8] = state[8];
							target.state[9] = state[9];
							target.stats[0] = state[15];
							if( state[17] > 0 )
							{
								 target.stats[1] = state[17];
							}
							
						}
					}
				}
				break;
		}
	}
	
	public final void onInit()
	{   
		switch( Game.classTypes[state[0]] )
		{
			case 51:
				stats = new short[2];
			break;
			case 60:
				stats = new short[2];
			break;
			
		}
	}
	public final void updateDying()
	{
		if (idleTicks > 0 && isStationary())
		{
			vanish();
		}
	}
    public final void vanish()
	{
		// With state[5] above -1, the first call only sets flag 64. A second call, or any call
		// with state[5] at -1 or less, clears flags 16, 64 and 8 and sets 128.
		if (state[5] > -1 & !hasFlag( 64 ) )
		{
			clearFlag( 16 );
			setFlag( 64 );
		}
		else
		{
			clearFlag( 16 );
			clearFlag( 64 );
			setFlag( 128 );
			clearFlag( 8 );
		}
	}
	public final void setDirection(short dir)
	{
	}
	public final void draw(Graphics g, int screenX, int screenY)
	{
		final short animId = state[6];
		Animation.instances[animId].drawFrame( g, state[7], offset[0], screenX, screenY, hasFlag( 1 ) );
	}
    public final boolean update()
    {
    	if( !checkActive() )
		{
	    	switch( Game.classTypes[state[0]] )
	    	{
	    		case 51:
					applyItemUse();
	    		break;
	 
	    		case 60:
	    			idleTicks++;
	    			updateTimer();
	    		break;
	    	}
        }
    	return true;
    }
}
