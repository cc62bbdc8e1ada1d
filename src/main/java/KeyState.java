/**
 * Turns queued key bitmasks into per-update press, hold and double-tap masks. addPending ORs bits
 * into pendingBits and queues the result in a six-slot ring that keeps one slot empty, so at most
 * five values wait and enqueue returns false when full. Each update takes one queued mask, or
 * pendingBits when the ring is empty, and counts as pressed only the bits not held on the previous
 * update. It sets doubleTapBits when the same press mask repeats before pressTimer reaches six,
 * for example at 3. keyToMask returns 0 for unlisted codes.
 */
public final class KeyState 
{
   	private static int pressedBits;
  	
    private static int lastPressBits;
  
    private static int pressTimer;
 
    private static int[] keyQueue  = new int[6];
   
    private static int queueHead;
    
    private static int queueTail;
    
    public static int pendingBits;
    
    private static int heldBits;
    
    public static int doubleTapBits;
       
    public static final void reset()
    {  
       pressedBits = heldBits = doubleTapBits = lastPressBits = pressTimer = pendingBits = 0;
       for (int index = 0; index < 6; index++)
       {
          keyQueue[index] = 0;
       }
       queueHead = queueTail = 0;
    }    
    
    public static final boolean enqueue(int value)
    {
       if ((queueHead + 1) % 6 == queueTail)
       {
          return false;
       }
       keyQueue[queueHead] = value;
       queueHead = (queueHead + 1) % 6;
       return true;
    }
    
    public static final void update()
    {      
       int bits = dequeue();            
       pressedBits = bits & ~ heldBits;    
       heldBits = bits;       
      
       pressTimer++;
       if (pressedBits != 0) 
       {
          // a second press of the same keys within 6 updates counts as a double tap
          if ((lastPressBits == 0) || (pressTimer >= 6) || (lastPressBits != pressedBits))
          {
             pressTimer = 0;
             doubleTapBits = 0;
             lastPressBits = pressedBits;
          }             
          else
          {
             doubleTapBits = pressedBits;
             lastPressBits = 0;
          } 
       }
       else if (doubleTapBits != 0)
       {
          doubleTapBits = 0;
       }
    }
    
    private static int dequeue()    
    {
       if (queueHead == queueTail)
       {
          return pendingBits;
       }
       int result = keyQueue[queueTail];
       queueTail = (queueTail + 1) % 6;
       return result;
    }
    
    public static final void addPending(int bits)
    {
       pendingBits |= bits;
       enqueue(pendingBits);
    }
	
	public static final boolean hasPressed()
    {
       return pressedBits != 0;
    }
    
    public static final boolean isDoubleTapped(int bits)
    {
       return ((doubleTapBits & bits) != 0);
    }
    
    public static final boolean isHeld(int bits)
    {
       return ((heldBits & bits) != 0);
    }
    
    public static final boolean matches(int bits)
    {
       return ((bits == 0) && (pressedBits == 0)) || ((pressedBits & bits) != 0);
    }
    
    public static final int keyToMask(int key) 
    {
    	int mask = 0;
    	switch (key) {
           case -1:
              mask = 32768;
              break;
           case 1:
           case 50:
              mask = 1;
              break;
           case 2:
           case 56:
              mask = 2;
              break;
           case 3:
           case 52:
              mask = 4;
              break;
           case 4:
           case 54:
              mask = 8;
              break;
           case 5:
           case 53:
              mask = 16384;
              break;
           case 6:
              mask = 4096;
              break;
           case 7:
              mask = 8192;
              break;
           case 35:
              mask = 2048;
              break;
           case 42:
              mask = 1024;
              break;
           case 48:
              mask = 16;
              break;
           case 49:
              mask = 32;
              break;
           case 51:
              mask = 64;
              break;
           case 55:
              mask = 256;
              break;
           case 57:
              mask = 512;
              break;
    	}
        return mask;
    }
}
