/*
 * Runs one purchase for GameConfig.currentIndex off the main thread. Success sets that index's
 * flag, calls loadRecord and shows status 2, while a failure or any throw shows status 3.
 */
import com.garsario.channel.LTSMS;

public final class PaymentThread extends Thread {

	public final void run()                 //付费线程  完成后离开付费中状态
	{
		int index = GameConfig.currentIndex;
		boolean paid = false;

		try
		{
			paid = LTSMS.showPurchase(GameConfig.midlet, Game.instance, index,
					GameConfig.fee[index], GameConfig.texts[index]);
			if (paid)
			{
				String text = GameConfig.getSuccessInfo()[index];
				GameConfig.flags[index] = true;
				GameConfig.loadRecord();
				GameConfig.setStatus(2, text, false);
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			paid = false;
		}

		if (!paid)
			GameConfig.setStatus(3, "很遗憾，付费失败", false);
	}
}
