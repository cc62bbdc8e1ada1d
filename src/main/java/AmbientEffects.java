/*
 * Draws two optional ambient layers, drifting clouds and fireflies, each switched on by one entry
 * of enabledFlags (0 for clouds, 1 for fireflies). paint is the per-frame entry point. Each layer
 * loads its image and initial state lazily on its first paint, then moves its sprites once per
 * call. Clouds use map coordinates offset by the camera, while fireflies use screen coordinates in
 * 8-bit fixed point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AmbientEffects {
	public static byte[] enabledFlags = new byte[2];

	public static Image cloudImage = null;
	public static int[][] cloudPos = new int[2][2];
	public static int[] cloudSpeed = new int[2];
	public static boolean cloudsLoaded = false;
	private static int tmpX = 0;
	private static int tmpY = 0;
	public static Image fireflyImage = null;
	public static int fireflyFrame = 0;
	// firefly positions and velocities are 8-bit fixed point
	public static int[][] fireflyPos = new int[10][2];
	public static int[][] fireflyVel = new int[10][2];
	public static int[][] fireflyPhase = new int[10][2];
	public static boolean fireflyLoaded = false;

	public static final void initClouds() {
		cloudImage = GfxUtil.loadImage("cloud");
		for (int i = 0; i < 2; i++)
			cloudSpeed[i] = GfxUtil.randomShortInRange(1, 3);
		for (int i = 0; i < 2; i++)
			cloudPos[i][1] = GfxUtil.randomShortInRange(Game.mapBounds[1], Game.mapBounds[3]);
	}

	public static final void setFlag(byte index) {
		if (index >= 0)
			enabledFlags[index] = 1;
	}

	public static final void resetFirefly(int index) {
		if (GfxUtil.randomShortInRange(1, 2) % 2 == 0) {
			// On an even draw, the firefly spawns on the bottom edge at a random x. 320 << 8 << 8
			// >> 8 equals 320 << 8, which is y = 320 in fixed point.
			fireflyPos[index][0] = GfxUtil.randomShortInRange(0, 240) << 8;
			fireflyPos[index][1] = 320 << 8 << 8 >> 8;
			// Both velocities are negated values drawn from the range 2 << 8 to 8 << 8, so
			// fireflies drift up and to the left.
			fireflyVel[index][0] = -GfxUtil.randomShortInRange(2 << 8, 8 << 8);
			fireflyVel[index][1] = -GfxUtil.randomShortInRange(2 << 8, 8 << 8);
		} else {
			// Otherwise the firefly spawns on the right edge, at x = 240 and a random y.
			fireflyPos[index][0] = 240 << 8 << 8 >> 8;
			fireflyPos[index][1] = GfxUtil.randomShortInRange(0, 320) << 8;
			fireflyVel[index][0] = -GfxUtil.randomShortInRange(2 << 8, 8 << 8);
			fireflyVel[index][1] = -GfxUtil.randomShortInRange(2 << 8, 8 << 8);
		}
	}

	public static final void paint(Graphics g) {
		if (enabledFlags[1] > 0)
			paintFireflies(g);
		if (enabledFlags[0] > 0)
			paintClouds(g);
	}

	public static final void initFireflies() {
		if (fireflyImage == null)
			fireflyImage = GfxUtil.loadImage("firefly");
		for (int i = 0; i < 10; i++) {
			int[] pos = fireflyPos[i];
			pos[1] = 0;
			pos[0] = 0;
			int[] vel = fireflyVel[i];
			vel[1] = 0;
			vel[0] = 0;
			int[] phase = fireflyPhase[i];
			phase[1] = 0;
			phase[0] = 0;
		}
		for (int i = 0; i < 10; i++)
			resetFirefly(i);
	}

	public static final void clearFlag(byte index) {
		if (index >= 0)
			enabledFlags[index] = 0;
	}

	public static final void paintClouds(Graphics g) {
		if (!cloudsLoaded) {
			cloudsLoaded = true;
			initClouds();
			// If the image fails to load, the layer switches itself off and clears cloudsLoaded,
			// so a later setFlag(0) retries the load.
			if (cloudImage == null) {
				clearFlag((byte) 0);
				cloudsLoaded = false;
				return;
			}
		}
		for (int i = 0; i < 2; i++) {
			tmpX = cloudPos[i][0] - Game.cameraX;
			tmpY = cloudPos[i][1] - Game.cameraY;
			// Drawing is skipped when the cloud centre lies outside this window; the movement
			// below still runs.
			if ((tmpX >= -24) && (tmpX <= 264) && (tmpY >= -36) && (tmpY <= 356))
				g.drawImage(cloudImage, tmpX, tmpY, 3);
			cloudPos[i][0] += cloudSpeed[i];
			// A cloud that passes 50 pixels beyond mapBounds[2] respawns at x = 0 with a new row
			// and speed.
			if (cloudPos[i][0] <= Game.mapBounds[2] + 50)
				continue;
			cloudPos[i][1] = GfxUtil.randomShortInRange(Game.mapBounds[1], Game.mapBounds[3]);
			cloudPos[i][0] = 0;
			cloudSpeed[i] = GfxUtil.randomShortInRange(1, 3);
		}
	}

	public static final void paintFireflies(Graphics g) {
		if (!fireflyLoaded) {
			fireflyLoaded = true;
			initFireflies();
		}
		for (int i = 0; i < 10; i++) {
			// fireflyFrame % 2 picks one of two 12x13 frames placed side by side in the image, at
			// x 0 or 12; the >> 8 converts fixed point to pixels.
			g.drawRegion(fireflyImage, fireflyFrame % 2 * 12, 0, 12, 13, 0, fireflyPos[i][0] >> 8, fireflyPos[i][1] >> 8, 0);
			fireflyPos[i][0] += fireflyVel[i][0];
			fireflyPos[i][1] += fireflyVel[i][1];
			// A firefly respawns once either coordinate drops below zero, that is, once it leaves
			// through the top or left edge.
			if ((fireflyPos[i][0] >= 0) && (fireflyPos[i][1] >= 0))
				continue;
			resetFirefly(i);
		}
		fireflyFrame += 1;
	}
}
