package lorrilin.system.engine;

import android.util.Log;

public class Monitor {
	public static int FT = 0; 		// Frame time
	public static int DT = 0; 		// Draw time
	public static int LT = 0; 		// Life time
	public static int ST = 0; 		// Sleep time

	public static int D_TE = 0; 	// destroy terrain time
	public static int D_TR = 0; 	// draw terrain time
	public static int D_TX = 0; 	// terrain texture generation time
	public static int D_SH = 0; 	// draw sprites time
	public static int D_TA = 0; 	// draw text and effects

	public static int GFPS = 0; 	// Actual game fps

	public static void LOG()
	{
		if (DT == 0)
		{
			DT = 1;
		}
		if (MainProgram.gameLoop.getTicks() % 10 == 0) {
			// Logs only when the game-loop tick count is a multiple of ten, so one line covers
			// every tenth frame.
			String log = new String(
					" FT:" + FT +
							" DT:" + DT +
							" LT:" + LT +
							" ST:" + ST +
							" D_TE:" + D_TE +
							" D_TR:" + D_TR +
							" D_TX:" + D_TX +
							" D_SH:" + D_SH +
							" D_TA:" + D_TA +
							" GFPS:" + GFPS
			);
			Log.d("R", log);
		}

	}
}
