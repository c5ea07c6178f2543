import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sound effects, one Player a sound; all members are static.
 */
class SoundManager
{
	private static String sndType = "mid";
	private static Player[] players = null;
	private static boolean isSound = true;

	/**
	 * type is the sound files' extension: "mid" (audio/midi) or "wav" (audio/x-wav).
	 */
	static void start(String type)
	{
		sndType = type;
	}

	/**
	 * A sound that fails to load leaves its slot empty, and the game goes on without it.
	 */
	static void init(String[] names)
	{
		players = new Player[names.length];
		for(int i=0; i<names.length; i++){
			try {
				players[i] = Manager.createPlayer(Z.getResourceAsStream(names[i] + "." + sndType),
						sndType.equals("wav") ? "audio/x-wav" : "audio/midi");
				players[i].realize();
				players[i].prefetch();
			} catch (Exception e) {
				System.out.println("sound " + names[i] + " not loaded...");
				players[i] = null;
			}
		}
	}

	/**
	 * Nothing plays while sound is off; loop repeats the sound until stop().
	 */
	static void play(int i, boolean loop)
	{
		if(!isSound || players[i] == null) return;
		try {
			players[i].stop();
			players[i].setMediaTime(0);
			players[i].setLoopCount(loop ? -1 : 1);
			players[i].start();
		} catch (Exception e) {}
	}

	static void stop()
	{
		for(int i=0; players != null && i<players.length; i++){
			try {
				if(players[i] != null) players[i].stop();
			} catch (Exception e) {}
		}
	}

	static void setSound(boolean on)
	{
		isSound = on;
	}

	static boolean SoundIsOn()
	{
		return isSound;
	}

	static void destroy()
	{
		stop();
		for(int i=0; players != null && i<players.length; i++){
			if(players[i] != null) players[i].close();
		}
	}
}
