/*
 * Runs a falling-block game in which each settled cell uncovers part of a picture, along with its
 * splash screen, menus, progress bar and saved options. Each call of process() advances the screen
 * state machine held in currState and hands STATE_PLAY to processGame(); draw() renders whatever
 * screen that state selects, using drawGame() during play. The game keeps its own state in
 * currGameState and shares static fields for the field grid fld, the falling piece, the score and
 * the level. Liquid pieces and five bonus tools run as multi-tick sub-machines that processGame()
 * steps once per call until they report completion. 16.16 fixed-point helpers and a sine table
 * drive the sub-cell animation, and one RecordStore record keeps difficulty, sound, name, level
 * and total score.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

 public class Tetris
 {
	Tetris()
	{
	}
	
	/**
	 * Shared generator for piece choice, bonus choice, the side a liquid drop tries first and the
	 * launch speeds of jin kernels.
	 */
	static Random rnd = new Random();
	/**
	 * Screen states stored in currState and lastState; process() and draw() each switch on them,
	 * and any value they do not list is simply ignored.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_MENU = 1;
	private static final int STATE_PLAY = 3;
	private static final int STATE_RESULT = 4;
	private static final int STATE_DRAW_SCORE = 5;
	private static final int STATE_ABORT_GAME = 6;
	private static final int STATE_LEVEL_MENU = 7;
	private static final int STATE_QUESTION_ABORT_GAME = 8;
	private static final int STATE_NEW_GAME = 9;
	private static final int STATE_PROGRESS_BACK = 10;
	private static final int STATE_SHOW_SPLASH = 12;
	private static final int STATE_DRAW_INFO = 13;
	private static final int STATE_ENTER_NAME = 14;
	private static final int STATE_INIT_BRIEFING = 15;
	private static final int STATE_BRIEFING = 16;
	private static final int STATE_QUEST_SMS = 17;
	private static final int STATE_SMS_UPLOAD_RESULT = 18;
	private static final int STATE_UPLOAD = 19;
	private static final int STATE_UPLOAD_BACK = 20;

	/**
	 * Item ids given to GameMenu.addMenuItem and compared against the value GameMenu.processMenu()
	 * returns in the STATE_MENU branch of process().
	 */
	private static final int MENU_STATE_PLAY = 0;
	private static final int MENU_STATE_SOUND = 1;
	private static final int MENU_STATE_SCORE = 2;
	private static final int MENU_STATE_HELP = 3;
	private static final int MENU_STATE_ABOUT = 4;
	static final int MENU_STATE_WAP = 5;
	private static final int MENU_STATE_EXIT = 6;
	static final int MENU_STATE_CONTINUE = 7;

	/**
	 * Becomes true once a difficulty is chosen, or when loadOptions reads a saved level other than
	 * 0. While it is true, Play asks before discarding the game and Continue goes back into play.
	 */
	static boolean fContinue = false;
	static int currState = STATE_NONE;
	/**
	 * The state that Back returns to from the info and score screens. STATE_QUEST_SMS and
	 * STATE_ABORT_GAME also tell STATE_SMS_UPLOAD_RESULT whether it must add the score.
	 */
	static int lastState = STATE_NONE;
	/**
	 * Set by callResizeGraph and consumed at the start of the next process() call, so graphics are
	 * rebuilt between game steps and not in the middle of one.
	 */
	static boolean resizeGraph = false;
	/**
	 * True while the screen height differs from a nonzero backBufferH property. During play it
	 * replaces drawing and stepping with a resize notice.
	 */
	static boolean messGraphResize = false;

	/**
	 * Slot indices into the name array given to SoundManager.init. When init loads the reduced
	 * set, the last five are pointed at sndDrop, so calls that use them play the click sound
	 * instead.
	 */
	private static int sndMusic = 0;
	private static int sndDrop = 1;
	private static int sndRolLastic = 2;
	private static int sndSpray = 3;
	private static int sndBucket = 4;
	private static int sndLiquid = 5;
	private static int sndWin = 6;
	private static int sndLevNext = 7;
	private static int sndOver = 8;

	/**
	 * Loads sounds, builds and shows the splash picture, builds the main menu and restores saved
	 * options, then starts the music and enters STATE_MENU. The splash stays up for Z.SPLASH
	 * milliseconds counted from when the splash drawing begins.
	 */
	void init()
	{
		// SOUND INIT
		String[] soundNames = null;
		// The default of 1 selects the full nine-sound set; any other value loads only the first
		// four names.
		if(Z.getProperty("_initSndAll",1)==1){
			soundNames = new String[9];
			soundNames[sndMusic] = "music";
			soundNames[sndDrop] = "click";
			soundNames[sndRolLastic] = "lastic";
			soundNames[sndSpray] = "spray";
			soundNames[sndBucket] = "bucket";
			soundNames[sndLiquid] = "liquid";
			soundNames[sndWin] = "win";
			soundNames[sndLevNext] = "levNext";
			soundNames[sndOver] = "over";
		}else{
			soundNames = new String[4];
			soundNames[sndMusic] = "music";
			soundNames[sndDrop] = "click";
			soundNames[sndRolLastic] = "lastic";
			soundNames[sndSpray] = "spray";
			// Aliasing keeps every later play call valid, because indices 4 to 8 would fall
			// outside the four-entry array.
			sndBucket = sndDrop;
			sndLiquid = sndDrop;
			sndWin = sndDrop;
			sndLevNext = sndDrop;
			sndOver = sndDrop;
		}
		SoundManager.init(soundNames);

		// BACKGROUND INIT
		int sch = Z.getProperty("backBufferH",0);
		// Without a backBufferH value the splash buffer matches the screen height. With one, the
		// buffer uses that height and messGraphResize records whether the real screen differs.
		if(sch==0){
			sch = ScreenCanvas.height;
		}else{
			messGraphResize = ScreenCanvas.height != Z.getProperty("backBufferH",0);
		}

		backGroundTile =  Image.createImage(ScreenCanvas.width, sch);

		Graphics g = backGroundTile.getGraphics();

		Image tmpImage = GameImage.loadImageFromPak("menu.pack","tile");
		// Covers the whole buffer with the tile image in a grid; the last column and row may be
		// clipped at the buffer edge.
		for(int j=0; j<backGroundTile.getHeight(); j+=tmpImage.getHeight()){
			for(int i=0; i<backGroundTile.getWidth(); i+=tmpImage.getWidth()){
				g.drawImage(tmpImage, i, j, 0);
			}			
		}

		tmpImage = GameImage.loadImageFromPak("menu.pack","girl_03");
		// girl_03 sits at the bottom-left corner of the screen, and girl_01 is stacked directly
		// above it, also at x 0.
		int tmpY = ScreenCanvas.height - tmpImage.getHeight();
		g.drawImage(tmpImage, 0, tmpY, 0);

		tmpImage = GameImage.loadImageFromPak("menu.pack","girl_01");
		int tmpX = tmpImage.getWidth();
		g.drawImage(tmpImage, 0, tmpY - tmpImage.getHeight(), 0);
		// From here tmpX holds girl_01's width, so the logo starts to its right, and tmpY holds
		// girl_01's height, within which the logo is centred vertically.
		tmpY = tmpImage.getHeight();

		tmpImage = GameImage.loadImageFromPak("menu.pack","logo");
		// Pulls the logo left so that it ends at least 10 pixels before the right edge. Example:
		// screen 176, logo 120, girl_01 80 wide gives 80 > 46, so the logo is drawn at x 46.
		if(tmpX > (ScreenCanvas.width - tmpImage.getWidth() - 10)) tmpX = ScreenCanvas.width - tmpImage.getWidth() - 10;
		tmpY = (tmpY - tmpImage.getHeight()) >> 1;
		// A logo taller than girl_01 would get a negative offset, so it is pinned 5 pixels from
		// the top.
		if(tmpY < 0) tmpY = 5;
		g.drawImage(tmpImage, tmpX, tmpY, Graphics.TOP|Graphics.LEFT);

		long lastTime = System.currentTimeMillis();

		// draw() only paints backGroundTile while currState is STATE_SHOW_SPLASH, so the state has
		// to be set before this redraw.
		currState = STATE_SHOW_SPLASH;
		Z.libCanvas.redraw();
		tmpImage = null;
		// Clearing the splash buffer frees it and also makes initBackGround build the game
		// background on the first game, because that method returns early when backGroundTile is
		// non-null.
		backGroundTile = null;

		Z.sleep(10);
		// MAIN MENU INIT
		int menuCount = 7+(Z.getProperty("WAP", 0));
		GameMenu.initGameMenu(menuCount);

		// Loads the saved options before the Sound item is added, so its initial switch value
		// reflects the saved sound setting.
		loadOptions();
		GameMenu.addMenuItem( Z.getProperty("_mnuCont"), MENU_STATE_CONTINUE, 0);
		GameMenu.addMenuItem( Z.getProperty("_mnuPlay"), MENU_STATE_PLAY, 0);
		GameMenu.addMenuItem( Z.getProperty("_mnuSound"), MENU_STATE_SOUND, (SoundManager.SoundIsOn()?1:0));
		GameMenu.addMenuItem( Z.getProperty("_mnuScore"), MENU_STATE_SCORE, 0);
		GameMenu.addMenuItem( Z.getProperty("_mnuHelp"), MENU_STATE_HELP, 0);
		GameMenu.addMenuItem( Z.getProperty("_mnuAbout"), MENU_STATE_ABOUT, 0);
		if(Z.getProperty("_WAP", 0)!=0) GameMenu.addMenuItem( Z.getProperty("_mnuWap"), MENU_STATE_WAP, 0);
		GameMenu.addMenuItem( Z.getProperty("_mnuExit"), MENU_STATE_EXIT, 0);

		// Sleeps only for the part of Z.SPLASH not already spent loading sounds, images and menu
		// entries.
		Z.sleep(Z.SPLASH - (System.currentTimeMillis() - lastTime));
		
		SoundManager.play(sndMusic,true);
		currState = STATE_MENU;
		
	}

	/**
	 * Restarts playback with the given sound only when sound is enabled. Stopping first keeps one
	 * sound playing at a time.
	 */
	static void playSound(int sndNum, boolean rep){
		if(SoundManager.SoundIsOn()){
			SoundManager.stop();
			SoundManager.play(sndNum,rep);
		}
	}

	static void cheat(int i)
	{

	}
	
	static void resume(boolean b)
	{
		Z.clearKeys();
	}
	
	/**
	 * Leaving during play drops back to the main menu and silences sound. The game fields are left
	 * untouched, so Continue can resume.
	 */
	static void pause(boolean b)
	{
		if(currState == STATE_PLAY){
			currState = STATE_MENU;
			SoundManager.stop();
		}
		Z.clearKeys();
	}

	/**
	 * iCurrProgress above 0 replaces normal frames in draw(). fDrawProgressBar is true only during
	 * the redraw issued by redrawProgress, so the bar appears only at the steps initGame reports.
	 */
	static boolean fDrawProgressBar = false;
	static int iCurrProgress = 0;
	/**
	 * Expected key codes for the unlock sequence, cheatPos being the index of the next key to
	 * match. A full match sets fGirlCanOpen, which enables the field-filling keys in processGame.
	 */
	private static int[] cheat = new int[]{7,2,8,5,6};
	private static boolean fGirlCanOpen = false;
	private static int cheatPos = 0;

	/**
	 * Records the percentage, raises fDrawProgressBar for a single synchronous redraw, then lowers
	 * it again so other frames skip the bar.
	 */
	static void redrawProgress(int proc){
		Z.sleep(5);
		iCurrProgress = proc;
		fDrawProgressBar = true;
		Z.libCanvas.redraw();
		fDrawProgressBar = false;
	}

	/**
	 * Makes the bar a whole multiple of 100 pixels so each percent is mul pixels wide. Example: a
	 * 176x208 screen gives mul 1, a 100x10 bar at x 38, y 99.
	 */
	static void drawProgress(Graphics g){
		int mul = ScreenCanvas.width / 100;
		int w = mul * 100;
		int h = ScreenCanvas.height / 20;
		int x = (ScreenCanvas.width - w) >> 1;
		int y = (ScreenCanvas.height - h) >> 1;

		g.setColor(0x2277);
		g.fillRoundRect(x-1,y-1,w+2,h+2,3,3);
		g.setColor(0x55aa);
		g.drawRoundRect(x-1,y-1,w+2,h+2,3,3);
		g.setColor(0xddbb22);
		// The filled part grows as iCurrProgress*mul and is inset by 1 pixel on each side of the
		// frame.
		g.fillRoundRect(x+1,y+1,iCurrProgress*mul-2,h-1,3,3);
	}


	void deinit()
	{
		SoundManager.destroy();
		
	}

	/**
	 * Renders one frame for currState. While a progress value is pending it draws only the
	 * progress screen, and nothing at all unless redrawProgress is currently asking for it.
	 */
	void draw()
	{
		if(iCurrProgress > 0){
			if(fDrawProgressBar) {
				GameMenu.drawAltMenu(ScreenCanvas.g);
				drawProgress(ScreenCanvas.g);
			}
			// Reaching 100 ends the progress phase, so the following frames draw the game again.
			if(iCurrProgress == 100) iCurrProgress = 0;
		}else{
			switch(currState)
			{
				case STATE_SHOW_SPLASH:
					// The splash buffer is non-null only between its creation in init and its
					// release there, so later splash-state frames draw nothing.
					if(backGroundTile != null){
						System.out.println("drawSplash...");
						ScreenCanvas.g.drawImage(backGroundTile, 0, 0, Graphics.LEFT | Graphics.TOP);
					}
					ScreenCanvas.g.setClip(0,0,ScreenCanvas.width,ScreenCanvas.height);
					break;
				case STATE_DRAW_SCORE:
				case STATE_UPLOAD_BACK:
				case STATE_QUEST_SMS:
				case STATE_SMS_UPLOAD_RESULT:
				case STATE_LEVEL_MENU:
				case STATE_QUESTION_ABORT_GAME:
				case STATE_PROGRESS_BACK:
				case STATE_DRAW_INFO:
				case STATE_ENTER_NAME:
				case STATE_BRIEFING:
					GameMenu.drawAltMenu(ScreenCanvas.g);
					break;
				case STATE_MENU:
					GameMenu.drawMenu(ScreenCanvas.g);
					break;

				case STATE_PLAY:
					// No game frame is drawn while the resize mismatch holds; process() puts up
					// the resize notice instead.
					if(!messGraphResize) {
						drawGame(ScreenCanvas.g);
					}
					break;
			}
		}
	}

	static void callResizeGraph(){
		resizeGraph = true;
	}

	/**
	 * Recomputes the resize mismatch, then rebuilds only the menu graphics that the current screen
	 * uses. The splash and play screens need no rebuild here.
	 */
	static void resizeGraphProc(){
		messGraphResize = ScreenCanvas.height != Z.getProperty("backBufferH",0);
		System.out.println("Z.getProperty(\"backBufferH\",0):"+Z.getProperty("backBufferH",0));
		System.out.println("ScreenCanvas.height:"+ScreenCanvas.height);
		switch(currState)
		{
			case STATE_SHOW_SPLASH:
				break;
			case STATE_DRAW_SCORE:
			case STATE_UPLOAD_BACK:
			case STATE_QUEST_SMS:
			case STATE_SMS_UPLOAD_RESULT:
			case STATE_LEVEL_MENU:
			case STATE_QUESTION_ABORT_GAME:
			case STATE_PROGRESS_BACK:
			case STATE_DRAW_INFO:
			case STATE_ENTER_NAME:
			case STATE_BRIEFING:
				GameMenu.reinitGraphAltMenu();
				break;
			case STATE_MENU:
				GameMenu.initGraph();
				break;
			case STATE_PLAY:
				break;
		}
		resizeGraph = false;
	}

	/**
	 * One step of the screen state machine, acting on the key and menu input GameMenu reports.
	 * Most branches only change currState; STATE_PLAY runs one game tick through processGame.
	 */
	void process()
	{
		if(resizeGraph) {
			resizeGraphProc();
		}
		switch(currState)
		{
			case STATE_SHOW_SPLASH:
				break;

			case STATE_DRAW_SCORE:
				int retAltMenu = GameMenu.processAltMenu(false);
				// processAltMenu results used here: -1 and -3 go back, -2 asks for the upload
				// screen.
				if( retAltMenu == -1 || retAltMenu == -3 ) // BACK
				{
					currState = lastState;
				}
				if(retAltMenu == -2 ) // UPLOAD
				{
					currState = STATE_UPLOAD;
				}
				break;

			case STATE_MENU:
				switch(GameMenu.processMenu())
				{
				case MENU_STATE_PLAY:
					{
						SoundManager.stop();
						// With a game in progress or a saved level, Play first asks for
						// confirmation, because starting a new game discards it.
						if(!fContinue){
							currState = STATE_NEW_GAME;
						}else{
							GameMenu.initAltMenu(Z.getProperty("__titleAbort"), Z.getProperty("strNo"), Z.getProperty("strYes"),Z.getProperty("__textAbort"), null,GameMenu.currAltItemNum);
							currState = STATE_QUESTION_ABORT_GAME;
						}
					}
					break;
				case MENU_STATE_CONTINUE:
					{
						SoundManager.stop();
						// Continue does nothing unless a game can be resumed.
						if(fContinue)
						{
							currState = STATE_PLAY;
						}
					}
					break;

				case MENU_STATE_SOUND:
					{
						// Stops sound before turning it off, switches the stored setting, updates
						// the menu switch and restarts the music when sound has just been turned
						// on.
						if(SoundManager.SoundIsOn()){
							SoundManager.stop();
						}
						SoundManager.setSound(!SoundManager.SoundIsOn());
						GameMenu.paramSW(SoundManager.SoundIsOn()?1:0);
						if(SoundManager.SoundIsOn()) playSound(sndMusic, true);
					}
					break;

				case MENU_STATE_SCORE:
					// Keeps STATE_MENU in lastState so Back on the score table returns to the
					// menu.
					lastState = currState;
					GameMenu.initScore(true);
					currState = STATE_DRAW_SCORE;
					break;

				case MENU_STATE_HELP:
					lastState = currState;
					GameMenu.initAltMenu(Z.getProperty("__titleHelp"), Z.getProperty("strMenu"), null, Z.getProperty("__textHelp"),null,GameMenu.currAltItemNum);
					currState = STATE_DRAW_INFO;
					break;

				case MENU_STATE_ABOUT:
					lastState = currState;
					GameMenu.initAbout();
					currState = STATE_DRAW_INFO;
					playSound(sndMusic, true);
					break;

				case MENU_STATE_WAP:
					// The application is deactivated when platformRequest reports that it must
					// close before the URL can be opened.
					Z.isActive = !ScreenCanvas.platformRequest(Z.getProperty("URL"));
					break;
					
				case MENU_STATE_EXIT:
					Z.isActive = false;
					break;
				}
				break;

			case STATE_PLAY:
				// On the first tick of a fresh game the progress phase is armed, unless a resize
				// mismatch would prevent the game from loading.
				if(currGameState == GAME_STATE_REINIT){
					if(messGraphResize){
						iCurrProgress = 0;
					}else{
						iCurrProgress = 1;
					}
				}
				// While the size mismatch holds, every play tick shows the resize notice again,
				// and its Back leads back here through lastState.
				if(messGraphResize){
					lastState = STATE_PLAY;
					GameMenu.initAltMenu(Z.getProperty("__titleResize"),Z.getProperty("__strOk"),null,Z.getProperty("__textResize"),null,GameMenu.currAltItemNum);
					currState = STATE_DRAW_INFO;
				}else{
					// Left soft key leaves play for the menu without resetting the game, and the
					// game tick below still runs once for this call.
					if(Z.SoftLeft){
						Z.SoftLeft = false;
						currState = STATE_MENU;
						if(SoundManager.SoundIsOn()) playSound(sndMusic, true);
						GameMenu.initGraph();
					}
					processGame();
				}
				break;

			// Entered after a failed level: sets up name entry for the final score computed in
			// processGame and plays the game-over sound.
			case STATE_RESULT:
				GameMenu.itemsSW( 0, 0, true);
				GameMenu.initEnterName(currScore);
				currState = STATE_ENTER_NAME;
				SoundManager.play(sndOver, false);
				break;

			case STATE_ENTER_NAME:
				if(GameMenu.processEnterName())
				{
					// With the SMS property set the player is asked about sending the score first.
					// Otherwise the score goes straight into the table, and lastState
					// STATE_ABORT_GAME makes Back start a new game.
					if(Z.getProperty("SMS", 0) == 1){
						lastState = currState;
						GameMenu.initAltMenu(Z.getProperty("__titleSMS"), Z.getProperty("strNo"), Z.getProperty("strYes"),Z.getProperty("SMS_STR"), null,GameMenu.currAltItemNum);
						currState = STATE_QUEST_SMS;
						fContinue = false;
					}else{
						lastState = STATE_ABORT_GAME;
						GameMenu.initScore(true);
						GameMenu.addScore (GameMenu.strLastName, currScore);
						currState = STATE_DRAW_SCORE;
						fContinue = false;
					}
				}
				Z.clearKeys();
				break;

			case STATE_QUEST_SMS:
				// -1 declines sending and shows the table with the new score added; -2 sends it
				// and shows the result screen, which adds the score because lastState is
				// STATE_QUEST_SMS.
				retAltMenu = GameMenu.processAltMenu(false);
				if( retAltMenu == -1)
				{
					lastState = STATE_ABORT_GAME;
					GameMenu.initScore(true);
					GameMenu.addScore (GameMenu.strLastName, currScore);
					currState = STATE_DRAW_SCORE;
				}
				if( retAltMenu == -2)
				{
					lastState = STATE_QUEST_SMS;
					GameMenu.initAltMenu(Z.getProperty("__titleSMS"),Z.getProperty("__strOk"),null,Z.getProperty(GameMenu.sendSMS(currScore) ? "__textSMSOk" : "__textSMSError"),null,GameMenu.currAltItemNum);
					currState = STATE_SMS_UPLOAD_RESULT;
				}
				Z.clearKeys();
				break;

			case STATE_SMS_UPLOAD_RESULT:
				retAltMenu = GameMenu.processAltMenu(false);
				if( retAltMenu == -1 || retAltMenu == -3 )
				{
					GameMenu.initScore(true);
					// The score is added only when arriving from the SMS question; the upload path
					// starts from the score table and keeps the state its Back returns to.
					if( lastState == STATE_QUEST_SMS)
					{
						GameMenu.addScore (GameMenu.strLastName, currScore);
						lastState = STATE_ABORT_GAME;
					}
					currState = STATE_DRAW_SCORE;
				}
				Z.clearKeys();
				break;

			case STATE_UPLOAD:
				// The no-button notice is drawn before UploadScores runs. lastState is left as the
				// score table set it, so the result screen adds no score and Back returns there.
				GameMenu.initAltMenu(Z.getProperty("__titleUpload"), null, null, Z.getProperty("__textUpload"),null,GameMenu.currAltItemNum);
				currState = STATE_UPLOAD_BACK;
				Z.libCanvas.redraw();

				currState = STATE_UPLOAD;
				GameMenu.initAltMenu(Z.getProperty("__titleUpload"),Z.getProperty("__strOk"),null,Z.getProperty(GameMenu.UploadScores() ? "__textUploadOk": "__textUploadEr"),null,GameMenu.currAltItemNum);
				currState = STATE_SMS_UPLOAD_RESULT;
				Z.clearKeys();
				break;

			// Prepares the difficulty menu and resets level and scores. GAME_STATE_REINIT makes
			// the first play tick call initGame.
			case STATE_NEW_GAME:
				GameMenu.initAltMenu(Z.getProperty("__mnuTitleLevel"),Z.getProperty("strMenu"),Z.getProperty("strPlay"),"",
																	new String[]{
																			Z.getProperty("__mnuItemEASY"),
																			Z.getProperty("__mnuItemNORM"),
																			Z.getProperty("__mnuItemHARD")
																	},GameMenu.currAltItemNum);
				currGameState = GAME_STATE_REINIT;
				allScore = 0;
				currScore = 0;
				currLevel = 0;
				GameMenu.itemsSW( 0, 0, true);
				currState = STATE_LEVEL_MENU;
				break;

			case STATE_LEVEL_MENU:
				// The true argument lets this menu return a list selection, read afterwards from
				// GameMenu.currAltItemNum.
				retAltMenu  = GameMenu.processAltMenu(true);
				if( retAltMenu == -1)
				{
					currState = STATE_MENU;
				}
				if( retAltMenu == -2 || retAltMenu == -3)
				{
					fContinue = true;
					// The selected list index, 0 to 2, becomes the difficulty. It scales piece
					// scores, limits the common shapes and sets how often special pieces appear.
					currDifficulty = GameMenu.currAltItemNum;
					currState = STATE_INIT_BRIEFING;
					SoundManager.play(sndDrop, false);
					System.out.println("currDifficulty:"+currDifficulty);
				}
				break;

			case STATE_INIT_BRIEFING:
				// The briefing shows a girl-step label and the area target. Example with iGirls 4
				// and currLevel 5: label 2-2 and target AREA_FOR_LEVELS[5], which is 65.
				int iGirls = 4 - ((Z.getProperty("bab3",0)==0) ? 0 : 1);
				int girlNum = currLevel / iGirls + 1;
				int thingsCount = currLevel % iGirls + 1;
				GameMenu.initAltMenu(   Z.getProperty("__titleBrief"),
										Z.getProperty("strMenu"),
										Z.getProperty("strPlay"),
										Z.getProperty("__textBrief0")+
										" "+girlNum+"-"+thingsCount+
										Z.getProperty("__textBrief1")+" "+
												AREA_FOR_LEVELS[currLevel%AREA_FOR_LEVELS.length]+Z.getProperty("__textBrief2"),
										null,GameMenu.currAltItemNum);
				currState = STATE_BRIEFING;
				SoundManager.play(sndLevNext, false);
				break;

			case STATE_BRIEFING:
				retAltMenu = GameMenu.processAltMenu(false);
				if( retAltMenu == -1 )  // BACK
				{
					currState = STATE_MENU;
				}
				if( retAltMenu == -2 || retAltMenu == -3)
				{
					currState = STATE_PLAY;
					// A nonzero progress value hides normal frames until initGame's progress
					// reaches 100.
					iCurrProgress = 1;
				}
				break;

			case STATE_PROGRESS_BACK:
				break;
			case STATE_QUESTION_ABORT_GAME:
				retAltMenu = GameMenu.processAltMenu(false);
				if( retAltMenu == -1 )  // BACK
				{
					currState = STATE_MENU;
				}
				if( retAltMenu == -2 ) //OK
				{
					currState = STATE_ABORT_GAME;
				}
				break;
			// Confirmed abort: clears the continue flag and goes through the difficulty menu as
			// for a new game.
			case STATE_ABORT_GAME:
				fContinue = false;
				currState = STATE_NEW_GAME;
				break;

			case STATE_DRAW_INFO:
				// key sequence entered after '#' unlocks the field-filling keys
				if(Z.isCheatingOn && Z.AnyKey)
				{
					// Maps the held direction and fire keys to the codes in the cheat array. If
					// several are held, the last matching test wins.
					int key = -1;
					if(Z.KeyDownLeft) key = 7;
					if(Z.KeyUp) key = 2;
					if(Z.KeyDown) key = 8;
					if(Z.KeyFire) key = 5;
					if(Z.KeyRight) key = 6;
					Z.clearKeys();
					// A wrong key leaves sequence mode and restarts matching from the first code;
					// a completed sequence leaves it too.
					if(cheat[cheatPos] != key){
						Z.isCheatingOn = false;
						cheatPos = 0;
					}else{
						cheatPos++;
						if(cheatPos == cheat.length){
							fGirlCanOpen = true;
							Z.isCheatingOn = false;
							cheatPos = 0;
						}
					}
				}
				// Ordinary handling runs only outside sequence mode. The pound key enters that
				// mode, and Back returns to lastState.
				if(!Z.isCheatingOn)
				{
					if(Z.KeyPound){
						Z.isCheatingOn = true;
						System.out.println("Mode Cheat On.");
						Z.clearKeys();
					}
					retAltMenu = GameMenu.processAltMenu(false);
					if( retAltMenu == -1 || retAltMenu == -3 ) // BACK
					{
						currState = lastState;
						Z.clearKeys();
					}
				}
				break;
			default :
		}
	}
	
	/**
	 * Thirteen 3x3 masks, each given row-major as nine characters in which '1' marks a cell.
	 * getNewShape uses only the first ten at the lowest difficulty.
	 */
	private static final String[] SHAPE_DATA_COMMON = new String[]
           {
		"000" +
	   	"111" +
	   	"000",

	      "010" +
	   	"110" +
	      "000",

	      "110" +
	      "011" +
	      "000",

	      "011" +
	      "110" +
	      "000",

	      "110" +
	      "110" +
	      "000",

	      "000" +
		   "111" +
		   "001",

		   "001" +
		   "111" +
		   "000",

		   "010" +
		   "111" +
		   "000",

		   "010" +
		   "111" +
		   "010",

		   "101" +
		   "111" +
		   "000",

		   "001" +
			"111" +
			"100",

		   "100" +
			"111" +
			"001",

		   "010" +
		   "010" +
		   "111"

    };
	
	/**
	 * Row-major masks for the liquid pieces, sized 5x5, 4x4 and 3x3; getNewShape reads them with
	 * those exact sizes.
	 */
	private static final String[] SHAPE_DATA_LIQUID = new String[]
          {
				"0010001110111110111000100",
		      "0110111111110110",
		      "010111010"
		};
	
	/**
	 * Percent of the field that must be filled to pass each level, indexed by currLevel modulo the
	 * array length, so the 65 to 85 cycle repeats.
	 */
	private static final int[] AREA_FOR_LEVELS = new int[]{65, 70, 75, 80, 85, 65, 70, 75, 80, 85, 65, 70, 75, 80, 85, 65, 70, 75, 80, 85};
	/**
	 * Sub-steps per row for each level: the falling piece moves down one row after this many
	 * ticks, so smaller values fall faster.
	 */
	private static final int[] SPEED_FOR_LEVELS = new int[]{16, 15, 14, 13, 12, 12, 11, 10, 9, 8, 8, 8, 7, 7, 6, 6, 6, 5, 5, 4};
	
	/**
	 * Game sub-states kept in currGameState; processGame steps them and drawGame renders them.
	 */
	private static final int GAME_STATE_NONE = 0;
	private static final int GAME_STATE_REINIT = 1;
	private static final int GAME_STATE_PLAY = 2;
	private static final int GAME_STATE_LIQUID = 3;
	private static final int GAME_STATE_RESULT = 4;
	private static final int GAME_STATE_BRIEFING = 5;
	private static final int GAME_STATE_BONUS_PROC = 6;
	private static final int GAME_STATE_DRAWGIRL = 7;
	
	private static final int SHAPE_TYPE_COMMON = 0;
	private static final int SHAPE_TYPE_LIQUID = 1;
	private static final int SHAPE_TYPE_BONUS = 2;

	/**
	 * Indices into bonusBox and bonusIcons, and the value of bonusType that chooses the bonus
	 * sub-machine.
	 */
	private static final int BONUS_TYPE_ROLLER = 0;
	private static final int BONUS_TYPE_LASTIC = 1;
	private static final int BONUS_TYPE_BUCKET = 2;
	private static final int BONUS_TYPE_SPRAY = 3;
	private static final int BONUS_TYPE_JIN = 4;
	
	static int currGameState = GAME_STATE_NONE;
	
	/**
	 * Used twice: first as the splash picture in init, then, once cleared, as the game background
	 * that initBackGround builds a single time.
	 */
	private static Image backGroundTile = null;
	/**
	 * Off-screen copy of the level's picture with its overlays. It is created once, so later
	 * levels redraw into the size set by the first image.
	 */
	private static Image imgGirl = null;
	
	/**
	 * Sixteen x,y offsets read from dress.dat, found at girlNum*4 plus the overlay index.
	 */
	private static int[][] girlsCoords = null;
	
	/**
	 * Pixel placement computed by initBackGround: picture origin, field origin, and the spawn
	 * column and row in cell units.
	 */
	private static int imgGirlXPos = 0;
	private static int imgGirlYPos = 0;
	private static int fldGameXPos = 0;
	private static int fldGameYPos = 0;
	private static int initShapeXPos = 0;
	private static int initShapeYPos = 0;
	
	private static GameImage box, freeBox; 
	private static GameImage[] liquidBox;
	private static GameImage[][] bonusBox;
	private static GameImage[] bonusIcons;
	private static GameImage zigzagBox;
	private static GameImage[] starsEffect;
	private static GameImage[] explEffect;
	
	/**
	 * Occupancy grid indexed fld[row][column], row 0 at the top; a true cell shows the picture
	 * beneath it.
	 */
	private static boolean[][] fld = null;
	private static boolean[][] currShape = null;
	private static boolean[][] nextShape = null;
	private static int currShapeX = 0;
	private static int currShapeY = 0;
	/**
	 * Sub-row progress of the falling piece, from 0 up to maxShapeHeight. Drawing turns it into a
	 * pixel offset, and several bonus steps reuse it as an animation counter.
	 */
	private static int currShapeYS = 0;
	private static int currShapeYSAdd = 1;
	/**
	 * Number of sub-steps per row for the current level, taken from SPEED_FOR_LEVELS.
	 */
	private static int maxShapeHeight = 16;
	private static int currShapeType = 0;
	private static int nextShapeType = 0;
	
	/**
	 * Animation frame counter shared by several effects. drawGame increments it each frame and
	 * each user wraps it to 0 when it passes its own frame count.
	 */
	private static int aniStep = 0;

	/**
	 * Filled share of the field in whole percent, recomputed by updateFieldRate after each change
	 * to fld.
	 */
	private static int currFieldRate = 0;
	private static int currLevel = 0;
	private static int currScore = 0;
	private static int maxScore = 0;
	private static int currDifficulty = 0;
	/**
	 * Total carried over from completed levels. currScore holds only the current level until a
	 * failed level folds everything into it.
	 */
	private static int allScore = 0;
	
	/**
	 * One row per liquid drop: column, row and direction code, with -1 meaning stopped.
	 */
	private static int[][] liquidProcessData = null;
	
	private static int bonusType = BONUS_TYPE_ROLLER;
	
	/**
	 * Builds a level in a fixed order. The picture must come before the background because
	 * initBackGround sizes the field from imgGirl. The progress bar is updated between the steps,
	 * and the game switches to GAME_STATE_PLAY only at the end.
	 */
	private static void initGame()
	{
		Z.sleep(10);
		// Draws a loading screen once through STATE_PROGRESS_BACK before switching back to
		// STATE_PLAY for the progress updates.
		GameMenu.initAltMenu( Z.getProperty("strLoading"), null, null, "", null,GameMenu.currAltItemNum);
		currState = STATE_PROGRESS_BACK;
		Z.libCanvas.redraw();

		currState = STATE_PLAY;
		redrawProgress(1);
		initGFXGirl(currLevel);
		redrawProgress(30);
		initBackGround();
		redrawProgress(60);
		initGFXGame();
		redrawProgress(90);
		// On later levels the same field array is reused and only cleared, because initBackGround
		// leaves it alone once the background exists.
		if(fld == null){
			fld = new boolean[fld.length][fld[0].length];
		}else{
			for(int j=0; j<fld.length; j++){
				for(int i=0; i<fld[0].length; i++){
					fld[j][i] = false;
				}
			}
		}
		currShape = null;
		nextShape = null;
		currFieldRate = 0;
		currScore = 0;
		// Score of a field filled completely with blocks. getNewShape allows the jin bonus only
		// after currScore reaches 70% of it; a 16x15 field at difficulty 1 gives 480.
		maxScore = fld.length * fld[0].length * (1 + currDifficulty);
		// On a slow device level 0 borrows the index-1 speed. From level 20 onward the last,
		// fastest entry is used. Example: level 0 gives 16 ticks per row, or 15 on a slow device,
		// and level 25 gives 4.
		int tmpSpeed = Z.getProperty("slowDevice",0)==1 ? currLevel%SPEED_FOR_LEVELS.length < 1 ? 1 : currLevel%SPEED_FOR_LEVELS.length : currLevel%SPEED_FOR_LEVELS.length;
		maxShapeHeight = SPEED_FOR_LEVELS[currLevel<SPEED_FOR_LEVELS.length ? tmpSpeed : SPEED_FOR_LEVELS.length-1] ;
		redrawProgress(100);
		Z.sleep(10);
		currGameState = GAME_STATE_PLAY;
	}
	
	/**
	 * Builds the game background once, sizing the field to the picture in whole cells and drawing
	 * tiles, decorations and the field frame around it. Later calls return at once, so fld and the
	 * positions stay as first computed.
	 */
	private static void initBackGround(){
		// INIT BACKGROUND
		if(backGroundTile != null) return;
		backGroundTile =  Image.createImage(ScreenCanvas.width, ScreenCanvas.height);	

		Image imgBox = GameImage.loadImageFromPak("gfx.pack","box");
		int boxW = imgBox.getWidth();
		int boxH = imgBox.getHeight();
		imgBox = null;
		
		GameImage.initManager("back.pack");
		GameImage bgTop = GameImage.getImage("tile_back_gr");
		GameImage bgLine = GameImage.getImage("tile_back_gr_l");
		GameImage bgBottom = GameImage.getImage("tile_back_bl");
		GameImage bgFrmV = GameImage.getImage("tile_frm_v");
		GameImage bgFrmH = GameImage.getImage("tile_frm_h");

		GameImage bgBottomImage = GameImage.getImage("herb");

		GameImage bgTopImage = GameImage.getImage("kat_up");
		// The field covers the picture clipped to the screen, rounded down to whole cells.
		// Example: a 165x154 picture with 10x10 cells on a 176x208 screen gives a 16x15 field.
		int fldWidth = imgGirl.getWidth();
		if(fldWidth >= ScreenCanvas.width){
			fldWidth = ScreenCanvas.width;
		}
		int fldHeight = imgGirl.getHeight();
		if(fldHeight >= ScreenCanvas.height){
			fldHeight = ScreenCanvas.height;
		}
		int fldW = fldWidth / boxW;
		int fldH = fldHeight / boxH;
		// Negative start offsets centre each tile row by sharing the width remainder between both
		// edges.
		int bgBottomWOffset = -((ScreenCanvas.width % bgBottom.width)>>1);
		int bgLineWOffset = -((ScreenCanvas.width % bgLine.width)>>1);
		int bgTopWOffset = -((ScreenCanvas.width % bgTop.width)>>1);
		imgGirlXPos = (ScreenCanvas.width - imgGirl.getWidth()) >> 1;
		imgGirlYPos = ScreenCanvas.height - imgGirl.getHeight();

		// Continuing the example: fldGameXPos 2, picture at x 5, field top 54, picture y 52, spawn
		// column 7 and spawn row -5, so pieces appear above the field in the header band.
		fldGameXPos = (fldWidth - fldW * boxW) >> 1;
		fldGameYPos = imgGirlYPos;
		imgGirlYPos = ScreenCanvas.height - imgGirl.getHeight() - ((fldHeight - fldH * boxH) >> 1);
		initShapeXPos = (fldW >> 1) - 1;
		initShapeYPos = -(fldGameYPos / boxH);

		fld = new boolean[fldH][fldW];

		Graphics g = backGroundTile.getGraphics();
		// Fills the band under the field top with the bottom tile, then draws one line tile row
		// just above it.
		for(int i = bgBottomWOffset; i < ScreenCanvas.width; i += bgBottom.width)
		{
			for(int j = ScreenCanvas.height - imgGirl.getHeight(); j < ScreenCanvas.height ; j += bgBottom.height)
			{
				bgBottom.draw(g, i, j);
			}
		
		}
		
		for(int i = bgLineWOffset; i < ScreenCanvas.width; i += bgLine.width)
			bgLine.draw(g, i, ScreenCanvas.height - imgGirl.getHeight() - bgLine.height);
	

		// Stacks top tiles upward from just above the line row until a tile would lie fully above
		// the screen.
		for(int i = bgTopWOffset; i < ScreenCanvas.width; i += bgTop.width)
		{
			for(int j = ScreenCanvas.height - imgGirl.getHeight() - bgLine.height - bgTop.height;
					j + bgTop.height > 0; j -= bgTop.height)
			{
				bgTop.draw(g, i, j);
			}			
		}
		
		if(bgBottomImage != null) {
			bgBottomImage.draw(g, (ScreenCanvas.width - bgBottomImage.width) >> 1,
					fldGameYPos + (((ScreenCanvas.height - fldGameYPos - bgBottomImage.height) >> 1)));
		}
		if(bgTopImage != null) {
			int tyi = (((fldGameYPos - bgTopImage.height) >> 1));
			// A decoration taller than the header gets twice its negative offset, so more of it is
			// pushed off the top.
			if(tyi < 0) tyi *= 2;
			bgTopImage.draw(g, (ScreenCanvas.width - bgTopImage.width) >> 1, tyi);
		}
		//draw vertical frame
		int i = fldGameXPos-bgFrmV.width;
		// The vertical frame pieces go immediately left and right of the field, and the horizontal
		// frame runs under the last field row to the screen's right edge.
		int ii = fldGameXPos+fld[0].length*boxW;
		for(int j = 0; j < ScreenCanvas.height; j += bgFrmV.height)
		{
			bgFrmV.draw(g, i, j);
			bgFrmV.draw(g, ii, j);
		}		

		//draw horizontal frame
		i = fldGameXPos-bgFrmH.width;
		int j = fldGameYPos+fld.length*boxH;
		for(; i < ScreenCanvas.width; i += bgFrmH.width)
		{
			bgFrmH.draw(g, i, j);
		}		
		
		GameImage.deinitManager();		
	}
	
	/**
	 * Redraws imgGirl for a level: the base picture for girl level % iGirls plus overlays read
	 * from dress.pack. Fewer overlays are drawn as the level rises.
	 */
	private static void initGFXGirl(int level)
	{
		GameImage.deinitManager();
		
		int iGirls = 4 - ((Z.getProperty("bab3",0)==0) ? 0 : 1);

		int girlNum = level % iGirls;

		// Example with iGirls 4: level 5 is girl 1 with 3 overlays, while level 16 draws none. The
		// dressed property keeps at least 2.
		int thingsCount = 4 - (level / iGirls % 5);

		if(Z.getProperty("dressed",0)==1 && thingsCount < 2) thingsCount = 2;

		if(girlsCoords == null) initGirlsCoords();
		Image imgGirl_tmp = GameImage.loadImage(""+girlNum);
		// The buffer is 4 pixels shorter than the base image, so the base image's bottom 4 rows
		// are cut off.
		if(imgGirl == null) imgGirl = Image.createImage(imgGirl_tmp.getWidth(), imgGirl_tmp.getHeight()-4);
		Graphics g = imgGirl.getGraphics();
		g.drawImage(imgGirl_tmp,0,0,0);
		imgGirl_tmp =  null;
		
		Z.sleep(5);
		Image img = null;
		int firstThing = girlNum * 4;
		int n = firstThing;
		for(int i=0; i < thingsCount; i++,n++){
			img = GameImage.loadImageFromPak("dress.pack",""+girlNum+i);
			if(img!=null)
			{
				g.drawImage(img, girlsCoords[n][0], girlsCoords[n][1], 0);
			}else{
				System.out.println("not loaded from \"dress.pack\" image "+girlNum+i);
			}
			img = null;
			System.gc();
		}
	}
	
	/**
	 * Reads up to sixteen "x;y" lines from dress.dat. A missing line or a failed parse leaves the
	 * remaining entries at 0,0.
	 */
	private static void initGirlsCoords()
	{

		girlsCoords = new int[16][2];
		try {
			DataInputStream Reader = Z.getResourceAsStream("dress.dat");
			if (Reader != null) {
				try {
					String line;
					for(int i=0; i<16; ++i){
						if((line = Z.readLine(Reader)) != null){
							String[] tmp = Z.SplitValue(line, false, ';');						
							girlsCoords[i][0] = Integer.parseInt(tmp[0]);
							girlsCoords[i][1] = Integer.parseInt(tmp[1]);
						}else{
							System.out.println("dress.dat not found line "+i+" ...");
						}
					}
				} catch (Exception e) {
					System.out.println("dress.dat not loaded...");
					e.printStackTrace();
				}
				
				Reader.close();
				Reader = null;
				System.gc();
			}
		} catch (Exception e) {
			System.out.println("dress.dat not opened...");
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the cell, effect and bonus images from gfx.pack; bonusBox and bonusIcons are indexed
	 * by the BONUS_TYPE constants.
	 */
	private static void initGFXGame()
	{
		GameImage.initManager("gfx.pack");
		box = GameImage.getImage("box");
		freeBox = GameImage.getImage("box_down");
		zigzagBox = GameImage.getImage("roller_tile");
		liquidBox = getImagesForAni("box_liq", false);
		bonusBox = new GameImage[5][];
		bonusIcons = new GameImage[5];
		bonusBox[BONUS_TYPE_ROLLER] = getImagesForAni("roller", true);
		bonusIcons[BONUS_TYPE_ROLLER] = GameImage.getImage("rolleri");
		bonusBox[BONUS_TYPE_LASTIC] = getImagesForAni("lastic", true);
		bonusIcons[BONUS_TYPE_LASTIC] = GameImage.getImage("lastici");
		bonusBox[BONUS_TYPE_BUCKET] = getImagesForAni("buck", true);
		bonusIcons[BONUS_TYPE_BUCKET] = GameImage.getImage("bucki");
		bonusBox[BONUS_TYPE_SPRAY] = getImagesForAni("spray", true);
		bonusIcons[BONUS_TYPE_SPRAY] = GameImage.getImage("sprayi");
		bonusBox[BONUS_TYPE_JIN] = getImagesForAni("jin", true);
		bonusIcons[BONUS_TYPE_JIN] = GameImage.getImage("jini");
		starsEffect = getImagesForAni("stars", false);
		explEffect = getImagesForAni("expl", false);
	}
	
	/**
	 * Collects the frames name0, name1 and so on until one is missing, at most ten.
	 */
	private static GameImage[] getImagesForAni(String name, boolean aniRev)
	{
		GameImage[] gia = new GameImage[10];
		int count = 0;
		for(int i=0; i<gia.length; i++){
			gia[i] = GameImage.getImage(name+i);
			if(gia[i]==null){
				i = gia.length;
			}else{
				count ++;
			}
		}
		// With reversal and more than two frames the sequence plays back and forth. Example: 4
		// frames give 0,1,2,3,2,1, six entries, so the loop joins without repeating the end
		// frames.
		GameImage[] giaRet = new GameImage[count>2 && aniRev ? (count<<1)-2 : count];
		for(int i=0; i<count; i++){
			giaRet[i] = gia[i];
		}
		// append the frames in reverse order for a back-and-forth animation
		for(int i=count, ii=0; i<giaRet.length; i++, ii++){
			giaRet[i] = gia[count-ii-2];
		}
		return giaRet;
	}

	/**
	 * Draws one play frame for currGameState, then the Menu soft label. Where the screen supports
	 * touch it also updates the point rectangles that stand for keys.
	 */
	private static void drawGame(Graphics g)
	{
		aniStep ++;
		// DRAW BACKGOUND
		if(backGroundTile != null && (currGameState != GAME_STATE_NONE && currGameState != GAME_STATE_REINIT))
		{
			// Before the first initGame the background is not built yet, so it is drawn only in
			// the other states.
			g.drawImage(backGroundTile, 0, 0, 0);
		}
		
		switch(currGameState)
		{
			case GAME_STATE_BRIEFING:
				break;
			case GAME_STATE_RESULT:
				drawFields(g);

				// Starts the four result lines two line heights above the middle of the picture so
				// the block is centred on it.
				int tmpY = imgGirlYPos + (imgGirl.getHeight()>>1) - 2*(Z.stringHeight(0)+2);
				int tmpX = ScreenCanvas.width>>1;

				// Area bonus is currScore times currFieldRate percent. Example: score 200 at 80%
				// gives bonus 160 and total allScore + 360; at 100% the bonus is 400 and the total
				// allScore + 800.
				int tmpBonusScore = (((currFieldRate*currScore)/100)<<(currFieldRate==100 ? 1 : 0));
				// At 100% the shift doubles this level's sum only, as processGame adds it to allScore.
				int tmpTotalScore = allScore + ((currScore + ((currFieldRate*currScore)/100))<<(currFieldRate==100 ? 1 : 0));
				Z.drawString(1,
						Z.getProperty("resultScore")+" "+currScore,
						tmpX,
						tmpY,
						Graphics.HCENTER);

				tmpY += Z.stringHeight(0) + 2;
				Z.drawString(1,
						Z.getProperty("resultArea")+" "+currFieldRate+"%",
						tmpX,
						tmpY,
						Graphics.HCENTER);

				tmpY += Z.stringHeight(0) + 2;
				Z.drawString(1,
						Z.getProperty("resultBonus")+" "+tmpBonusScore,
						tmpX,
						tmpY,
						Graphics.HCENTER);

				tmpY += Z.stringHeight(0) + 2;
				Z.drawString(1,
						Z.getProperty("resultTotal")+" "+tmpTotalScore,
						tmpX,
						tmpY,
						Graphics.HCENTER);

				tmpY += Z.stringHeight(0) + 2;
				// Bit 9 of the clock makes the Next label switch font every 512 ms.
				int tmpFont = ((System.currentTimeMillis() & 512) > 256) ? 0 : 1;
				Z.drawString(tmpFont,
						Z.getProperty("strNext"),
						ScreenCanvas.width-2,
						ScreenCanvas.height,
						Graphics.BOTTOM|Graphics.RIGHT);
				// Registers the Next label's area as the right soft key region.
				ScreenCanvas.setPointRect(ScreenCanvas.POINT_RSK, ScreenCanvas.width-2-Z.stringWidth(1, Z.getProperty("strNext")), ScreenCanvas.height-Z.stringHeight(1), Z.stringWidth(1, Z.getProperty("strNext")), Z.stringHeight(1));
				break;
			case GAME_STATE_PLAY:

				drawFields(g);
						
				drawNextShape(g);
				
				if(currShape != null)
				{
					// Pixel position of the piece, where the sub-row offset is
					// currShapeYS/maxShapeHeight of a cell height. Example: 10-pixel cells, YS 8
					// of 16 gives 5 pixels.
					int xTShape = currShapeX * box.width + fldGameXPos;
					int yTShape = currShapeY * box.height + 
						toInt(div(currShapeYS * box.height, maxShapeHeight)) + fldGameYPos;

					if(currShapeType != SHAPE_TYPE_BONUS)
					{
						for(int j = 0, jj = yTShape; j < currShape.length; j++, jj+=box.height)
						{
							for(int i = 0, ii = xTShape; i < currShape[0].length; i++, ii+=box.width)
							{
								if(currShape[j][i]) {
									if(currShapeType == SHAPE_TYPE_COMMON) {
										g.setClip(ii, jj, box.width, box.height);
										// A cell wholly above the field is drawn as a plain block.
										// A cell inside the field shows the picture under it with
										// the box_down overlay. A cell in row -1 may straddle the
										// field's top edge, so the picture is clipped to the part
										// below the edge.
										if (currShapeY + j < -1) {
											box.draw(g, ii, jj);
										} else if (currShapeY + j > -1) {
											g.drawImage(imgGirl, imgGirlXPos, imgGirlYPos, 0);
											freeBox.draw(g, ii, jj);
										}else {
											box.draw(g, ii, jj);
											g.setClip(ii, fldGameYPos, box.width, jj + box.height - fldGameYPos);
											g.drawImage(imgGirl, imgGirlXPos, imgGirlYPos, 0);
											freeBox.draw(g, ii, jj);
										}
									}
									if(currShapeType == SHAPE_TYPE_LIQUID) {
										// A liquid cell sways sideways by up to a quarter cell
										// width, following a sine of its pixel row. Example:
										// 10-pixel cells at y 50 give angle 200 degrees and an
										// offset of -1 pixel.
										int tmpx = toInt(sinA(((jj << 8)/box.height) % 360) * (box.width>>2));
										if(aniStep >= liquidBox.length) aniStep = 0;
										liquidBox[aniStep].draw(g, ii+tmpx, jj);
									}
								}
								
							}
						}
						g.setClip(0,0,ScreenCanvas.width,ScreenCanvas.height);
					}else{
						// Bonus pieces draw one animated sprite instead of cells; a bucket is
						// centred over two cells, the others over one.
						if(aniStep >= bonusBox[bonusType].length) aniStep = 0;
						if(bonusType == BONUS_TYPE_BUCKET)
						{
							xTShape += ((box.width << 1) - bonusBox[bonusType][aniStep].width >> 1);
						}
						else
						{
							xTShape += ((box.width) - bonusBox[bonusType][aniStep].width >> 1);
						}
						// The sprite's bottom lines up with the bottom of the second cell row of
						// the two-row bonus piece.
						yTShape += box.height + ((box.height) - bonusBox[bonusType][0].height);
						bonusBox[bonusType][aniStep].draw(g, xTShape, yTShape);
					}										

					// Touch regions to the left of, to the right of, above and below the piece act
					// as the direction keys.
					ScreenCanvas.setPointRect(ScreenCanvas.POINT_LK, 0, 0, xTShape,ScreenCanvas.height);
					ScreenCanvas.setPointRect(ScreenCanvas.POINT_RK, xTShape + currShape[0].length*box.width, 0, ScreenCanvas.width ,ScreenCanvas.height);
					ScreenCanvas.setPointRect(ScreenCanvas.POINT_UK, xTShape, 0, currShape[0].length*box.width, yTShape + currShape.length*box.height);
					ScreenCanvas.setPointRect(ScreenCanvas.POINT_DK, xTShape, yTShape + currShape.length*box.height, currShape[0].length*box.width, ScreenCanvas.height);
				}else{
					ScreenCanvas.clearPointRect(ScreenCanvas.POINT_LK);
					ScreenCanvas.clearPointRect(ScreenCanvas.POINT_RK);
					ScreenCanvas.clearPointRect(ScreenCanvas.POINT_UK);
					ScreenCanvas.clearPointRect(ScreenCanvas.POINT_DK);
				}
				// The area readout blinks once the level's target percentage is reached.
				tmpFont = (((System.currentTimeMillis() & 512) <= 256) && (currFieldRate >= AREA_FOR_LEVELS[currLevel%AREA_FOR_LEVELS.length]) ? 1 : 0);
				// Screens at most 132 pixels wide stack area and score at the top-left; wider ones
				// put score at the top-right.
				if(ScreenCanvas.width<=132){
					Z.drawString(tmpFont,
							Z.getProperty("strAREA")+currFieldRate+"%",
							0,
							0,
							0);
					Z.drawString(0,
							Z.getProperty("strSCORE")+currScore,
							0,
							Z.stringHeight(0),
							0);
				}else{
					Z.drawString(tmpFont,
							Z.getProperty("strAREA")+currFieldRate+"%",
							0,
							5,
							0);
					//SCORE BAR
					Z.drawString(0,
							Z.getProperty("strSCORE")+currScore,
							ScreenCanvas.width-1,
							5,
							Graphics.RIGHT);
				}
				// A bonus piece can be dismissed with the right soft key, which processGame
				// handles by dropping it.
				if(currShapeType == SHAPE_TYPE_BONUS)
				{
					tmpFont = ((System.currentTimeMillis() & 512) > 256) ? 0 : 1;
					Z.drawString(tmpFont,
							Z.getProperty("strBonCancel"),
							ScreenCanvas.width-2,
							ScreenCanvas.height,
							Graphics.BOTTOM|Graphics.RIGHT);
					ScreenCanvas.setPointRect(ScreenCanvas.POINT_RSK, ScreenCanvas.width-2-Z.stringWidth(1, Z.getProperty("strBonCancel")), ScreenCanvas.height-Z.stringHeight(1), Z.stringWidth(1, Z.getProperty("strBonCancel")), Z.stringHeight(1));
				}else{
					ScreenCanvas.clearPointRect(ScreenCanvas.POINT_RSK);
				}

				break;

			case GAME_STATE_LIQUID:

				drawFields(g);
				
				drawNextShape(g);
				
				// Each drop is drawn between its cell and the next one along its direction, moved
				// by the same sub-step fraction as falling pieces.
				for(int t=liquidProcessData.length-1; t >= 0; t--)
				{
					int x = liquidProcessData[t][0] * box.width + 
						toInt(div(currShapeYS * box.height, maxShapeHeight)) * xsDir(liquidProcessData[t][2]) + fldGameXPos;
						
					int y = liquidProcessData[t][1] * box.height + 
						toInt(div(currShapeYS * box.height, maxShapeHeight)) * ysDir(liquidProcessData[t][2]) + fldGameYPos;
					g.setClip(x, y, box.width, box.height);
					g.drawImage(imgGirl, imgGirlXPos, imgGirlYPos, 0);
					freeBox.draw(g, x, y);
				}
				g.setClip(0,0,ScreenCanvas.width,ScreenCanvas.height);
			break;
			
			case GAME_STATE_BONUS_PROC:
				
				drawFields(g);
				
				Z.drawString(0,
						Z.getProperty("strAREA")+" "+currFieldRate+"%",
						5,
						3,
						0);

				//SCORE BAR
				Z.drawString(0,
						Z.getProperty("strSCORE")+" "+currScore,
						ScreenCanvas.width-5,
						3,
						Graphics.RIGHT);
				
				drawNextShape(g);

				switch(bonusType)
				{
					case BONUS_TYPE_ROLLER:
						// The roller and eraser both draw the growing or shrinking line across the
						// two rows where the bonus rests.
						if(zigzagState != ZIGZAG_STATE_NONE)
						{
							for(int ii = fldGameXPos, i = 0; i < zigzagLine.length; ii+=box.width, i++)
							{
								if(zigzagLine[i]) zigzagBox.draw(g, ii, currShapeY*box.height +
									fldGameYPos);
							}
						}
						break;
					case BONUS_TYPE_LASTIC:
						if(zigzagState != ZIGZAG_STATE_NONE)
						{
							for(int ii = fldGameXPos, i = 0; i < zigzagLine.length; ii+=box.width, i++)
							{
								if(zigzagLine[i]) zigzagBox.draw(g, ii, currShapeY*box.height +
									fldGameYPos);
							}
						}
						break;
					case BONUS_TYPE_BUCKET:
						{
							int xTShape = currShapeX * box.width + fldGameXPos;
							int yTShape = currShapeY * box.height + fldGameYPos;

							// The picture is uncovered in a two-cell-wide strip below the bucket
							// that lengthens as currShapeYS rises, with stars moving at its lower
							// edge.
							g.setClip(xTShape,yTShape +(box.height << 1), box.width << 1, toInt(div(currShapeYS * box.height, maxShapeHeight)));
							g.drawImage(imgGirl, imgGirlXPos, imgGirlYPos, 0);
							g.setClip(0,0,ScreenCanvas.width,ScreenCanvas.height);

							if(aniStep >= starsEffect.length) aniStep = 0;
							bonusBox[bonusType][0].draw(g, xTShape+((box.width << 1) - bonusBox[bonusType][0].width >> 1), yTShape+((box.height << 1) - bonusBox[bonusType][0].height));
							starsEffect[aniStep].draw(g, xTShape+((box.width << 1) - starsEffect[aniStep].width >> 1), yTShape+((box.height << 1) - starsEffect[0].height) +
								toInt(div(currShapeYS * box.height, maxShapeHeight)));
						}
						break;
					case BONUS_TYPE_SPRAY:
						// Spray shows, in turn, the launch explosion, stars moving down the
						// column, and explosions on each ring cell being filled.
						if(sprayState == SPRAY_STATE_NONE)
						{
							int xTShape = currShapeX * box.width + fldGameXPos;
							int yTShape = currShapeY * box.height + fldGameYPos;
							explEffect[aniSpray].draw(g, xTShape +((box.width - explEffect[aniSpray].width) >> 1),
								box.height+yTShape +((box.height - explEffect[aniSpray].height)));
						}
						if(sprayState == SPRAY_STATE_DOWN)
						{
							int xTShape = currShapeX * box.width + fldGameXPos;
							int yTShape = currShapeY * box.height + fldGameYPos;
							if(aniStep >= starsEffect.length) aniStep = 0;
							starsEffect[aniStep].draw(g, xTShape +((box.width - starsEffect[aniStep].width) >> 1),
								yTShape + ((box.height << 1) - starsEffect[0].height ) +
								toInt(div(currShapeYS * box.height, maxShapeHeight)));
						}
						if(sprayState == SPRAY_STATE_FILL)
						{
							for(int i=0, jj =fldGameYPos; i < fld.length; i++, jj+=box.height)
							{
								for(int j = 0, ii =fldGameXPos; j < fld[0].length; j++, ii+=box.width)
								{
									if(currShape[i][j]) explEffect[aniStep].draw(g, ii +((box.width - explEffect[aniStep].width) >> 1), jj +((box.height - explEffect[aniStep].height) >> 1));
								}
							}
						}
						break;
					case BONUS_TYPE_JIN:
						drawJinKernel(g);
						break;
				}
				break;
			case GAME_STATE_DRAWGIRL:
				// Between levels the whole field area shows the picture until Next is pressed.
				g.setClip(fldGameXPos, fldGameYPos, fld[0].length * box.width, fld.length * box.height);
				g.drawImage(imgGirl, imgGirlXPos, imgGirlYPos, 0);
				g.setClip(0,0,ScreenCanvas.width,ScreenCanvas.height);

				tmpFont = ((System.currentTimeMillis() & 512) > 256) ? 0 : 1;
				Z.drawString(tmpFont,
						Z.getProperty("strNext"),
						ScreenCanvas.width-2,
						ScreenCanvas.height,
						Graphics.BOTTOM|Graphics.RIGHT);
				ScreenCanvas.setPointRect(ScreenCanvas.POINT_RSK, ScreenCanvas.width-2-Z.stringWidth(1, Z.getProperty("strNext")), ScreenCanvas.height-Z.stringHeight(1), Z.stringWidth(1, Z.getProperty("strNext")), Z.stringHeight(1));

				break;
		}

		// The Menu label and its touch region are drawn in every game state.
		Z.drawString(1,
				Z.getProperty("strMenu"),
				2,
				ScreenCanvas.height,
				Graphics.LEFT|Graphics.BOTTOM);
		ScreenCanvas.setPointRect(ScreenCanvas.POINT_LSK, 4, ScreenCanvas.height-Z.stringHeight(1), Z.stringWidth(1, Z.getProperty("strMenu")), Z.stringHeight(1));
	}
	
	/**
	 * Uncovers the picture over filled cells by clipping to each horizontal run of filled cells in
	 * a row, one drawImage per run instead of per cell.
	 */
	private static void drawFields(Graphics g)
	{
		// DRAW FIELDS
		boolean bFirst = false;
		int xFirst = 0;
		int xCount = 0;
		for(int j=0, jj=fldGameYPos; j<fld.length; j++, jj += box.height)
		{
			for(int i=0, ii=fldGameXPos; i<fld[0].length; i++, ii += box.width)
			{
				if(!bFirst)
				{
					if(fld[j][i])
					{
						bFirst = true;
						xFirst = ii;
						xCount = box.width;
						// A run that starts in the last column is drawn at once, since no later
						// cell in the row can close it.
						if(i == fld[0].length -1){
							bFirst = false;
							g.setClip(xFirst, jj, xCount, box.height);
							g.drawImage(imgGirl, imgGirlXPos, imgGirlYPos, 0);
						}
					}
				}
				else
				{
					if(fld[j][i]){
						xCount += box.width;
					}
					
					// A run ends at the first empty cell or at the row's last column, whichever
					// comes first.
					if(!fld[j][i] || i == fld[0].length -1)
					{
						bFirst = false;
						g.setClip(xFirst, jj, xCount, box.height);
						if(imgGirl != null) g.drawImage(imgGirl, imgGirlXPos, imgGirlYPos, 0);
					}
				}
			}
		}
		g.setClip(0,0,ScreenCanvas.width,ScreenCanvas.height);
	}
	
	/**
	 * Shows the coming piece in the header's right corner inside a square whose side is the header
	 * height fldGameYPos: a bonus icon, or half-size cells coloured by piece type.
	 */
	private static void drawNextShape(Graphics g)
	{
		//DRAW NEXT SHAPE
		if(nextShape != null)
		{
			if(nextShapeType == SHAPE_TYPE_BONUS)
			{
				int iconPosX = ScreenCanvas.width - fldGameYPos + ((fldGameYPos - bonusIcons[bonusType].width) >> 1);
				int iconPosY = (fldGameYPos - bonusIcons[bonusType].height) >> 1;
				bonusIcons[bonusType].draw(g, iconPosX, iconPosY);
			}
			else
			{
				int size = box.width>>1;
				
				int iconPosX = ScreenCanvas.width - fldGameYPos + ((fldGameYPos - nextShape[0].length * size) >> 1);
				int iconPosY = (fldGameYPos - nextShape.length * size) >> 1;
								
				for(int j=0, jj=iconPosY; j<nextShape.length; j++, jj += size)
				{
					for(int i=0, ii=iconPosX; i<nextShape[0].length; i++, ii += size)
					{				
						if(nextShapeType == SHAPE_TYPE_COMMON)g.setColor(0xFF00FF);
						if(nextShapeType == SHAPE_TYPE_LIQUID)g.setColor(0xFFBB44);
						if(nextShape[j][i])
						{
							g.fillRect(ii, jj, size, size);
							g.setColor(0x555555);
							g.drawRect(ii, jj, size, size);								
						}
					}
				}
			}
		}
	}
	
	/**
	 * Count how many ticks a side key has been held, to give auto-repeat.
	 */
	private static int keyLeftDelay = 0;
	private static int keyRightDelay = 0;
	private static boolean toLeft = false;
	private static boolean toRight = false;

	/**
	 * Advances the game by one tick according to currGameState. Side keys get auto-repeat first;
	 * each state then either steps the falling piece, advances a liquid or bonus animation, or
	 * waits for the player between results and levels.
	 */
	private static void processGame()
	{
		if(Z.KeyLeft)
		{
			keyLeftDelay++;
			// A held key moves on tick 1, pauses on ticks 2 to 4, then moves on every tick from 5
			// on.
			toLeft = ((keyLeftDelay < 2 || keyLeftDelay > 4));
				
		}
		else
		{
			keyLeftDelay = 0;
			toLeft = false;
		}
		
		if(Z.KeyRight)
		{
			keyRightDelay ++;
			toRight = ((keyRightDelay < 2 || keyRightDelay > 4));
		}
		else
		{
			keyRightDelay = 0;
			toRight = false;
		}

		switch(currGameState)
		{
			case GAME_STATE_REINIT:
			case GAME_STATE_NONE:
				initGame();
				break;
				
			case GAME_STATE_LIQUID:
				// Drops advance one cell every four quarter-steps; with a row length of 5 the
				// quarter is 1, so a move takes 5 ticks.
				currShapeYS += maxShapeHeight >> 2;
				
				if(currShapeYS >= maxShapeHeight)
				{
					currShapeYS = 0;
					// Directions were chosen by the previous liquidCanMove call. A stopped drop
					// has direction -1, and xsDir and ysDir return 0 for it, so it stays put.
					for(int t=0; t < liquidProcessData.length; t++)
					{
						liquidProcessData[t][0] += xsDir( liquidProcessData[t][2]);
						liquidProcessData[t][1] += ysDir( liquidProcessData[t][2]);
					}
				
					// When no drop can move, drops inside the field become filled cells. A drop
					// still above row 0 ends the game after the rate is updated.
					if(!liquidCanMove())
					{
						boolean bGameOver = false;
						for(int t=0; t < liquidProcessData.length; t++)
						{
							if(liquidProcessData[t][1] >=0){
								fld[liquidProcessData[t][1]][liquidProcessData[t][0]] = true;
							}
							else
							{
								bGameOver = true;
							}
						}
						currShape = null;
						updateFieldRate();
						if(bGameOver)
						{
							currGameState = GAME_STATE_RESULT;
							ScreenCanvas.clearPointRect();
							return;
						}
						else
						{
							currGameState = GAME_STATE_PLAY;
						}						
					}
					else
					{
						playSound(sndLiquid, false);
					}
					
				}
				break;
			case GAME_STATE_BRIEFING:
				if(Z.KeyFire){
					currState = STATE_RESULT;
					currGameState = GAME_STATE_REINIT;
				}
				break;
			case GAME_STATE_PLAY:
			
				int fldFill = 0;
				
				// A full top row means no further piece can enter, so the level ends.
				for(int i=0; i < fld[0].length; i++)
				{
					if(fld[0][i]) fldFill++;
				}
				
				if(fldFill == fld[0].length)
				{
					currGameState = GAME_STATE_RESULT;
					ScreenCanvas.clearPointRect();
					return;
				}
				
				// Promotes the preview piece and generates a new preview. currShapeType is updated
				// before getNewShape runs, so no special piece is chosen right after another.
				if(currShape == null)
				{
					if(nextShape != null)
					{
						currShape = nextShape;
						currShapeType = nextShapeType;
					}
					else
					{
						currShape = getNewShape();
						currShapeType = nextShapeType;
					}				
					
					nextShape = getNewShape();
					currShapeX = initShapeXPos;
					// The piece starts fully above the spawn row, one row up for each row of its
					// height.
					currShapeY = initShapeYPos - currShape.length;
					currShapeYS = 0;
				}
			
				if(Z.KeyUp)
				{
					Z.KeyUp = false;
					// Rotates counter-clockwise and keeps the result only if it fits where the
					// piece stands.
					boolean[][] currShapeRotate = rotateShape(currShape, false);
					if(isCorrect(currShapeRotate, currShapeX, currShapeY))
					{
						currShape = currShapeRotate;
					}
				}
				
				// A piece between rows (currShapeYS not 0) covers two rows, so the side move must
				// fit at both; a piece exactly on a row needs only one check.
				if( (toLeft &&
						(isCorrect(currShape, currShapeX - 1, currShapeY + 1) && currShapeYS != 0 && isCorrect(currShape, currShapeX - 1, currShapeY)  ||
						  isCorrect(currShape, currShapeX - 1, currShapeY) && currShapeYS == 0))  )
				{
					currShapeX --; 
				}
				
				if( (toRight &&
					(isCorrect(currShape, currShapeX + 1, currShapeY + 1) && currShapeYS != 0 && isCorrect(currShape, currShapeX + 1, currShapeY)  ||
					  isCorrect(currShape, currShapeX + 1, currShapeY)&& currShapeYS == 0) ))
				{
					currShapeX ++;
				}
				
				// Hard drop finds the lowest fitting row. Backing up one row with currShapeYS at a
				// full row draws the piece on the resting row, and the fall step below then moves
				// it there, so it lands on the next tick.
				if(Z.KeyDown)
				{
					Z.KeyDown = false;
					currShapeYS = maxShapeHeight;
					while(isCorrect(currShape, currShapeX, currShapeY + 1))
					{
						currShapeY++;
					}
					currShapeY--;
				}
				
				// Dropping a bonus leaves currShape null, so the next tick promotes the preview.
				if(Z.SoftRight && (currShapeType == SHAPE_TYPE_BONUS))
				{
					currShape = null;
					return;
				}

				// Once unlocked, pound fills the field at once. Star does the same and also moves
				// the level up by 4 before the result, so the next picture is further on.
				if(fGirlCanOpen){
					if(Z.KeyPound){
						currShape = null;
						for(int j=0; j < fld.length; j++)
						{
							for(int i=0; i < fld[0].length; i++)
							{
								fld[j][i] = true;
							}
						}
						updateFieldRate();
						return;
					}else if(Z.KeyStar){
						currShape = null;
						for(int j=0; j < fld.length; j++)
						{
							for(int i=0; i < fld[0].length; i++)
							{
								fld[j][i] = true;
							}
						}
						updateFieldRate();
						currLevel += 4;
						return;
					}
				}

				// The piece cannot go lower. A bonus starts its effect, a liquid piece scores and
				// becomes drops, and a common piece scores and is written into fld.
				if(!isCorrect(currShape, currShapeX, currShapeY + 1))
				{
					if(currShapeType == SHAPE_TYPE_BONUS)
					{
						currShapeYS = 0;
						currGameState = GAME_STATE_BONUS_PROC;
						if(bonusType == BONUS_TYPE_BUCKET)	playSound(sndBucket, false);
						return;
					}
					
					currScore += getShapeScore(currShape); 
					
					if(currShapeType == SHAPE_TYPE_LIQUID)
					{
						currGameState = GAME_STATE_LIQUID;
						playSound(sndDrop, false);
						initLiquidProcess(currShape, currShapeX, currShapeY);
						return;
					}
					
					// A cell above the field ends the game; cells inside are still written and the
					// rate is updated.
					if(!copyToFld(currShape, currShapeX, currShapeY))
					{
						currGameState = GAME_STATE_RESULT;
						ScreenCanvas.clearPointRect();
						Z.sleep(5);
					}
					currShape = null;

					updateFieldRate();
					playSound(sndDrop, false);
				}

				if(currShape != null)
				{
					// Moves down by one sub-step and carries into the next row once a whole row
					// has been covered.
					currShapeYS += currShapeYSAdd;
					if(currShapeYS >= maxShapeHeight)
					{
						currShapeY ++;
						currShapeYS -= maxShapeHeight;
					}
				}
				break;

			case GAME_STATE_RESULT:
				if(Z.KeyFire||Z.SoftRight){
					Z.clearKeys();
					// A rate equal to the target fails, so level 0 with target 65 needs 66%. On
					// failure the level resets and the grand total moves into currScore for name
					// entry.
					if(currFieldRate <= AREA_FOR_LEVELS[currLevel%AREA_FOR_LEVELS.length]){
						currState = STATE_RESULT;
						currGameState = GAME_STATE_REINIT;
						currLevel = 0;
						currScore = (allScore + currScore + ((currFieldRate*currScore)/100))<<(currFieldRate==100 ? 1 : 0);
						break;
					}else{
						// On success the level's total joins allScore. Every fifth level change
						// plays the win sound, starting with the step to level 5.
						allScore += (currScore + ((currFieldRate*currScore)/100))<<(currFieldRate==100 ? 1 : 0);
						currGameState = GAME_STATE_DRAWGIRL;
						currLevel++;
						if(currLevel%5==0) {
							SoundManager.play(sndWin, false);
						}
					}
				}
				break;

			case GAME_STATE_DRAWGIRL:
				// Next after the picture screen starts the next briefing, and REINIT makes the
				// following play tick build the level.
				if(Z.KeyFire||Z.SoftRight){
					Z.clearKeys();
					currGameState = GAME_STATE_REINIT;
					currState = STATE_INIT_BRIEFING;
				}
				break;
			
			case GAME_STATE_BONUS_PROC:
				switch(bonusType)
				{
					case BONUS_TYPE_ROLLER:
						
						// The roller fills its two rows across the field.
						if(mainProcessZigzag(currShapeX, currShapeY, true))
						{
							currGameState = GAME_STATE_PLAY;
							currShape = null;
							updateFieldRate();
						}
						break;
					case BONUS_TYPE_LASTIC:
						
						// The eraser clears its two rows. Every row above it is taken out of fld
						// and turned into liquid drops in the same places, so that content settles
						// downward.
						if(mainProcessZigzag(currShapeX, currShapeY, false)) 
						{							
							currShape = null;
							currGameState = GAME_STATE_LIQUID;							
							updateFieldRate();
							if(currShapeY > 0){
								currShape = new boolean[currShapeY][fld[0].length];
								for(int j=0; j<currShapeY; j++){
									for(int i=0; i<fld[0].length; i++){
										currShape[j][i] = fld[j][i];
										fld[j][i] = false;
									}
									initLiquidProcess(currShape, 0, 0);
									currGameState = GAME_STATE_LIQUID;
								}
							}else{
								currGameState = GAME_STATE_PLAY;
							}
						}
						break;
					case BONUS_TYPE_BUCKET:						
						// First tick: takes the free cells of the two columns below the bucket. A
						// bucket already too low to have rows below ends at once.
						if(currShapeYS == 0)
						{
							//at first time
							if(currShapeY + 2 < fld.length)
							{
								currShape = new boolean[fld.length - (currShapeY + 1)][2];
								
								for(int j = 0, jj = currShapeY + 2; 
									jj < fld.length; j++,jj++)
								{
									for(int i = 0, ii = currShapeX; i < 2; i++, ii++)
									{
										currShape[j][i] = !fld[jj][ii]; 
									}
								}
								currShapeYS += maxShapeHeight >> 2;
							}
							else
							{
								currGameState = GAME_STATE_PLAY;
								currShape = null;
								break;
							}
						}
						else
						{
							currShapeYS += maxShapeHeight >> 2;
							// Animates downward; once the animation reaches the bottom, every free
							// cell recorded in those columns is filled.
							if(currShapeY + 2 + (currShapeYS / maxShapeHeight )>= fld.length)
							{
								for(int j = 0, jj = currShapeY + 2; 
									jj < fld.length; j++,jj++)
								{
									for(int i = 0, ii = currShapeX; i < 2; i++, ii++)
									{
										if(currShape[j][i]) fld[jj][ii] = true; 
									}
								}	
								currGameState = GAME_STATE_PLAY;
								currShape = null;
								updateFieldRate();
							}							
						}						
						break;
				case BONUS_TYPE_SPRAY:
					if(processBonusSpray())
					{
						currGameState = GAME_STATE_PLAY;
						currShape = null;
						updateFieldRate();
					}
					break;
					case BONUS_TYPE_JIN:
						// The jin sub-machine updates the rate itself before reporting completion.
						if(processJin())
						{
							currGameState = GAME_STATE_PLAY;
							currShape = null;
						}
						break;
				}							
			
		}
	}
	// ZIGZAG
	
	private static boolean[] zigzagLine;
	
	/**
	 * Phases of the line effect: idle, growing outward from the landing column, then shrinking
	 * outward from it.
	 */
	private static final int ZIGZAG_STATE_NONE = 0;
	private static final int ZIGZAG_STATE_FILL = 1;
	private static final int ZIGZAG_STATE_CLEAR = 2;
	
	private static int zigzagState = ZIGZAG_STATE_NONE;
	
	/**
	 * Runs one phase step per tick. It returns true only on the tick when the shrink finishes, and
	 * then resets to idle so the next roller or eraser starts fresh.
	 */
	private static boolean mainProcessZigzag(int x, int y, boolean fillFld)
	{
		boolean bRet = false;
		switch(zigzagState)
		{
			case ZIGZAG_STATE_NONE:
				zigzagState = ZIGZAG_STATE_FILL;
				zigzagLine = new boolean[fld[0].length];
				playSound(sndRolLastic, false);
				break;
			
			case ZIGZAG_STATE_FILL:
				if(processZigzag(x, y, fillFld, false))
					{
						zigzagState = ZIGZAG_STATE_CLEAR;
					}
				break;
			
			case ZIGZAG_STATE_CLEAR:
				bRet  = processZigzag(x, y, fillFld, true);
				
				if(bRet)
				{
					zigzagState = ZIGZAG_STATE_NONE;
					zigzagLine = null;
					Z.sleep(10);
				}
				break;
		}
		return bRet;
	}
	
	/**
	 * Extends or retracts the line by one column on each side of the nearest edge of the run that
	 * starts at x. Only when clearing (endState true) does it write fillFld into rows y and y+1 of
	 * each column it reaches. It returns true when nothing changed.
	 */
	private static boolean processZigzag(int x, int y, boolean fillFld, boolean endState)
	{
		boolean bRet = true;
		if(zigzagLine[x] == endState)
		{
			zigzagLine[x] = !endState;
			if(endState){
				if(y >= 0) fld[y][x] = fillFld;
				if(y + 1 >= 0) fld[y + 1][x] = fillFld;
			}
			bRet = false;
		}
		else
		{
			boolean bExit = false;
			for(int i = x - 1; i >= 0 && !bExit; i--)
			{
				if(i >= 0 && zigzagLine[i] == endState && zigzagLine[i + 1] != endState)
				{
					fillZigzagLine(x, y, fillFld, endState, i);
					bRet = false;
					bExit = true;
				}
			}
			bExit = false;
			for(int i = x; i < zigzagLine.length && !bExit; i++)
			{
				if(i < zigzagLine.length && zigzagLine[i] == endState && zigzagLine[i - 1] != endState)
				{
					fillZigzagLine(x, y, fillFld, endState, i);
					bRet = false;
					bExit = true;
				}
			}			
		}	
		return bRet;
	}

	/**
	 * Flips one line column and, during the clear phase, writes both bonus rows of that column,
	 * skipping rows above the field.
	 */
	private static void fillZigzagLine(int x, int y, boolean fillFld, boolean endState, int i) {
		zigzagLine[i] = !endState;
		if(endState){
			if(y >= 0) fld[y][i] = fillFld;
			if(y + 1 >= 0) fld[y + 1][i] = fillFld;
		}
	}
	
	// SHAPES
	
	private static int getShapeScore(boolean[][] b)
	{
		// Each occupied cell earns one point plus the difficulty, so a four-cell piece gives 4, 8
		// or 12.
		int iRet = 0;
		
		for(int j=0; j < b.length; j++)
		{
			for(int i=0; i < b[0].length; i++)
			{
				iRet += b[j][i] ? (1 + currDifficulty) : 0; 
			}
		}
		
		return iRet;
	}
	
	
	
	/**
	 * Picks the next piece and stores its type in nextShapeType. Common and liquid shapes come
	 * back cropped where cropShape allows it; bonus shapes come back unchanged. Clearing SoftRight
	 * stops a stale soft-key press from cancelling the new bonus.
	 */
	private static boolean[][] getNewShape()
	{
		Z.SoftRight = false;
		int tRnd = Math.abs(rnd.nextInt() % 100);
		boolean[][] tmp = null;
		
		// Roll 0 to 99. Difficulty 0: 70 to 89 gives liquid, 90 and up bonus. Difficulty 1: 80 to
		// 89 gives liquid, 90 and up bonus. Difficulty 2: 90 to 94 gives liquid, 95 and up bonus.
		// This only applies while a common piece is in play.
		if(tRnd >= (currDifficulty == 0 ? 70 : currDifficulty == 1 ? 80 : 90) && currShapeType == SHAPE_TYPE_COMMON)
		{
			if(tRnd < (currDifficulty < 2 ? 90 : 95) )
			{
				tRnd = Math.abs(rnd.nextInt() % 100);
				// The two low bits choose the liquid size: 0 gives the 5x5 shape, 1 the 4x4, and 2
				// or 3 the 3x3.
				if( (tRnd & 3) == 0)
				{
					tmp = new boolean[5][5];
					int tPos = 0;
					for(int j=0; j<5; j++)
					{
						for(int i=0; i<5; i++)
						{
							tmp[j][i] = SHAPE_DATA_LIQUID[0].charAt(tPos) == '1';
							tPos++;
						}
					}
				}
				else if( (tRnd & 3) == 1)	
				{
					tmp = new boolean[4][4];
					int tPos = 0;
					for(int j=0; j<4; j++)
					{
						for(int i=0; i<4; i++)
						{
							tmp[j][i] = SHAPE_DATA_LIQUID[1].charAt(tPos) == '1';
							tPos++;
						}
					}
				}
				else
				{
					tmp = new boolean[3][3];
					int tPos = 0;
					for(int j=0; j<3; j++)
					{
						for(int i=0; i<3; i++)
						{
							tmp[j][i] = SHAPE_DATA_LIQUID[2].charAt(tPos) == '1';
							tPos++;
						}
					}
				}
				nextShapeType = SHAPE_TYPE_LIQUID;
			}
			else
			{
				// The jin bonus can be chosen only once currScore reaches 70% of maxScore; below
				// that the choice is among the first four types.
				bonusType = Math.abs(rnd.nextInt()) % (currScore < (((70*maxScore)/100)) ? 4 : 5);
				if(bonusType == BONUS_TYPE_BUCKET)
				{
					// A bucket is a 2x2 block; the other bonuses are one column two rows tall.
					tmp = new boolean[2][2];
					tmp[0][0] = true;
					tmp[0][1] = true;
					tmp[1][0] = true;
					tmp[1][1] = true;
				}
				else
				{
					tmp = new boolean[2][1];
					tmp[0][0] = true;
					tmp[1][0] = true;	
				}
				nextShapeType = SHAPE_TYPE_BONUS;
			}
		}
		else
		{
			tmp = new boolean[3][3];
			int tParam = Math.abs(rnd.nextInt() % ( currDifficulty == 0 ? 10 : SHAPE_DATA_COMMON.length) );
			
			int tPos = 0;
		
			for(int j=0; j<3; j++)
			{
				for(int i=0; i<3; i++)
				{
					tmp[j][i] = SHAPE_DATA_COMMON[tParam].charAt(tPos) == '1';
					tPos++;
				}
			}
			nextShapeType = SHAPE_TYPE_COMMON;
		}
		return nextShapeType == SHAPE_TYPE_BONUS ? tmp : cropShape(tmp);
	}
	
	/**
	 * Produces a new array with the dimensions swapped. Counter-clockwise maps cell (row j, col i)
	 * to (width-1-i, j); example: a 2x3 piece becomes 3x2.
	 */
	private static boolean[][] rotateShape(boolean[][] b, boolean CW)
	{
		boolean[][] tmp = new boolean[b[0].length][b.length];
		if(!CW)
		{
			for(int j=0; j<b.length; j++)
			{
				for(int i=0; i<b[0].length; i++)
				{
					tmp[b[0].length - 1 - i][j] = b[j][i];
				}
			}
		}
		else
		{
			for(int j=0; j<b.length; j++)
			{
				for(int i=0; i<b[0].length; i++)
				{
					tmp[i][b.length - 1 - j] = b[j][i];
				}
			}
		}
		return tmp;
	}
	
	/**
	 * Trims empty border rows and columns, but only when the trimmed box's width and height differ
	 * by less than two. Otherwise the original array is returned unchanged.
	 */
	private static boolean[][] cropShape(boolean[][] b)
	{
		// Starting at 1 keeps the centre cell inside the box, so a mask filled only in its middle
		// row stays 3x3: width 3, height 1, difference 2, no crop. A mask with cells (0,1), (1,0)
		// and (1,1) crops to 2x2.
		int minX = 1, maxX = 1;
		int minY = 1, maxY = 1;

		for(int j=0; j<b.length; j++)
		{
			for(int i=0; i<b[0].length; i++)
			{
				if(b[j][i])
				{
					if(minX > i) minX = i;
					if(minY > j) minY = j;
					if(maxX < i) maxX = i;
					if(maxY < j) maxY = j;
				}
			}
		}
		
		int dX = maxX - minX;
		int dY = maxY - minY;
		
		int dXY = Math.abs(dY - dX);
		boolean[][] tmp = null;
		if(dXY < 2)
		{
			tmp = new boolean[dY + 1][dX + 1];
			for(int j=0, jj=minY; j<tmp.length; j++, jj++)
			{
				for(int i=0, ii=minX; i<tmp[0].length; i++, ii++)
				{
					tmp[j][i] = b[jj][ii];
				}
			}
		}
	
		return tmp == null ? b : tmp;
	}
	
	// SHAPES to FIELD
	
	private static boolean copyToFld(boolean[][] b, int x, int y)
	{
		// Writes the piece's filled cells into fld and returns false if any of them lies above row
		// 0. Empty mask cells never overwrite the field.
		boolean bRet = true;
		for(int j=0; j < b.length; j++)
		{
			for(int i=0; i < b[0].length; i++)
			{
				if(b[j][i])
				{
					if(j + y < 0) {
						bRet = false;
					}else{
						fld[j + y][i + x] = b[j][i];
					}
				}
			}
		}
		return bRet;
	}
	
	/**
	 * The piece fits unless one of its filled cells meets a field cell that getFromField reports
	 * as blocked.
	 */
	private static boolean isCorrect(boolean[][]b, int x, int y)
	{
		for(int j=0; j < b.length; j++)
		{
			for(int i=0; i < b[0].length; i++)
			{
				if(getFromField(i + x, j + y) && getFromMask(b, i, j))
				{
					return false;	
				}	
			}
		}
		
		return true;
	}
	
	/**
	 * Out-of-range mask coordinates count as empty.
	 */
	private static boolean getFromMask(boolean[][]b, int x, int y)
	{
		if(x < 0 || x >= b[0].length || y < 0 || y >= b.length)
		{
			return false;
		}
		return b[y][x];
	}
	/**
	 * Side walls and the area below the last row count as filled, and the area above the top
	 * counts as free, so pieces can hang above the field but never leave it at the sides or
	 * bottom.
	 */
	private static boolean getFromField(int x, int y)
	{
		if(x < 0 || x >= fld[0].length || y >= fld.length)
		{
			return true;
		}
		if(y < 0)	return false;
		return fld[y][x];
	}
	
	/**
	 * The same wall rules as getFromField, applied to the grid passed in.
	 */
	private static boolean getFromField(boolean[][] b, int x, int y)
	{
		if(x < 0 || x >= b[0].length || y >= b.length)
		{
			return true;
		}
		if(y < 0)	return false;
		return b[y][x];
	}


	
	/**
	 * Reads a cell with every out-of-range position treated as empty; the spray flood fill uses it
	 * for neighbour tests.
	 */
	private static boolean getFromShape(boolean[][] b, int x, int y)
	{
		if(x < 0 || x >= b[0].length || y >= b.length || y < 0)
		{
			return false;
		}
		return b[y][x];
	}
	
	
	/**
	 * Whole-percent share of filled cells, rounded down. Example: 100 of 240 gives 41.
	 */
	private static void updateFieldRate()
	{
		int allBlocks = fld.length * fld[0].length;
		int busyBlocks = 0; 
		
		for(int j=0; j < fld.length; j++)
		{
			for(int i=0; i < fld[0].length; i++)
			{
				if(fld[j][i]) busyBlocks ++;
			}
		}
		
		currFieldRate = (busyBlocks * 100) / allBlocks;
	}


	/**
	 * Turns each filled mask cell into a drop at field position x+i, y+j heading straight down,
	 * code 4. It then calls liquidCanMove so every drop has a direction before the first move.
	 */
	private static void initLiquidProcess(boolean[][] b, int x, int y)
	{
		int liqDataLength = 0;
		for(int j=0; j<b.length; j++)
		{
			for(int i=0; i<b[0].length; i++)
			{
				if(b[j][i]) liqDataLength ++;
			}
		}
		liquidProcessData = new int[liqDataLength][3];
		int currLiq = 0;
		for(int j=0; j<b.length; j++)
		{
			for(int i=0; i<b[0].length; i++)
			{
				if(b[j][i]) 
				{
					liquidProcessData[currLiq][0] = x + i;
					liquidProcessData[currLiq][1] = y + j;
					liquidProcessData[currLiq][2] = 4;
					currLiq++;
				}
			}
		}
		
		liquidCanMove();
	}
	
	/**
	 * Plans the next move of every drop on a copy of the field that holds both the fixed cells and
	 * the drops. Each drop frees its own cell and claims its target, so two drops never pick the
	 * same cell. It returns true if at least one drop can move.
	 */
	private static boolean liquidCanMove()
	{
		boolean bRet = false;
		
		boolean[][] tmpFld = new boolean[fld.length][fld[0].length];
		
		for(int j=0; j < fld.length; j++)
		{
			for(int i=0; i < fld[0].length; i++)
			{
				tmpFld[j][i] = fld[j][i];
			}
		}
		
		for(int t=liquidProcessData.length-1; t >= 0 ; t--)
		{
			if (liquidProcessData[t][1] >= 0) tmpFld[liquidProcessData[t][1]][liquidProcessData[t][0]] = true;
		}
		
		
		// Direction codes drift one step toward straight down on each call, so a drop sent
		// sideways turns back down. Example: 2 becomes 3, then 4.
		for(int t=liquidProcessData.length-1; t >= 0 ; t--)
		{
			// a stopped drop starts again downwards, others turn one step towards down
			if (liquidProcessData[t][2] < 0) liquidProcessData[t][2] = 4;
			else
			{
				if(liquidProcessData[t][2] < 4)
				{
					liquidProcessData[t][2] ++;
				}
				else
				{
					if(liquidProcessData[t][2] > 4)
					{
						liquidProcessData[t][2] --;
					}
				}
			}
			
			boolean bExit = false;
			
			if (liquidProcessData[t][1] >= 0) {
				tmpFld[liquidProcessData[t][1]][liquidProcessData[t][0]] = false;
			}
			
			int x = liquidProcessData[t][0];
			int y = liquidProcessData[t][1];
			
			int d = liquidProcessData[t][2] < 0 ? 4 : liquidProcessData[t][2];
			
			int xs = xsDir(d);
			int ys = ysDir(d);
			
			if(!bExit)
			{
				// The current direction is tried first; a free target is reserved in the copy.
				if(!getFromField(tmpFld, x + xs, y + ys))
				{
					if (y + ys >= 0) tmpFld[y + ys][x + xs] = true;
					bExit = true;
					bRet = true;
				}
			}
			
			bExit |= (liquidProcessData[t][2] == -1);
			
			// A random bit picks which diagonal side is tried second; the other side is tried
			// third.
			boolean tr = (rnd.nextInt() & 16) != 0;
			
			if(!bExit)
			{
				xs = xsDir(tr ? addDir(d) : decDir(d));
				ys = ysDir(tr ? addDir(d) : decDir(d));
				
				if(!getFromField(tmpFld, x + xs, y + ys))
				{
					liquidProcessData[t][2] = tr ? addDir(d) : decDir(d);
					if (y + ys >= 0) tmpFld[y + ys][x + xs] = true;
					bExit = true;
					bRet = true;
				}
			}
			
			if(!bExit)
			{
				xs = xsDir(!tr ? addDir(d) : decDir(d));
				ys = ysDir(!tr ? addDir(d) : decDir(d));
				
				if(!getFromField(tmpFld, x + xs, y + ys))
				{
					liquidProcessData[t][2] = !tr ? addDir(d) : decDir(d);
					if (y + ys >= 0) tmpFld[y + ys][x + xs] = true;
					bExit = true;
					bRet = true;
				}
			}			
			
			if(!bExit)
			{
				// no free neighbour: mark the drop as stopped with direction -1
				liquidProcessData[t][2] = -1;
				if (liquidProcessData[t][1] >= 0) tmpFld[liquidProcessData[t][1]][liquidProcessData[t][0]] = true;
			}
		}
		return bRet;
	}
	
	/**
	 * Turns one step clockwise, toward left, keeping codes in 5 and 6: 4 becomes 5, 5 becomes 6,
	 * and 6 becomes 5.
	 */
	private static int addDir(int dir)
	{
		return dir+1 > 6 ? 5 : dir+1;
	}
	
	/**
	 * Turns one step the other way, keeping codes in 2 and 3: 4 becomes 3, 3 becomes 2, and 2
	 * becomes 3.
	 */
	private static int decDir(int dir)
	{
		return dir-1 < 2 ? 3 : dir-1;
	}
	
	/**
	 * Column step for a direction code, with 0 straight up and codes increasing clockwise: 1 to 3
	 * go right, 5 to 7 go left, and 0, 4 and any other value stay.
	 */
	private static int xsDir(int dir)
	{
		int xRet = 0;
		
		switch(dir)
		{
			case 1:
			case 2:
			case 3:
				xRet = 1;
				break;
			case 5:
			case 6:
			case 7:
				xRet = -1;
				break;
		}		
		return xRet;
	}
	
	/**
	 * Row step for a direction code: 0, 1 and 7 go up, 3 to 5 go down, and 2, 6 and any other
	 * value stay on the row.
	 */
	private static int ysDir(int dir)
	{
		int yRet = 0;
		
		switch(dir)
		{
			case 0:
			case 1:
			case 7:
				yRet = -1;
				break;
			case 3:
			case 4:
			case 5:
				yRet = 1;
				break;
		}		
		return yRet;
	}
	
	// BONUS
	
	private static final int SPRAY_STATE_NONE = 0;
	/**
	 * Spray phases: launch explosion, falling search for a closed hole, then fill one ring of
	 * cells per explosion cycle.
	 */
	private static final int SPRAY_STATE_DOWN = 1;
	private static final int SPRAY_STATE_FILL = 2;
	
	private static int sprayState = SPRAY_STATE_NONE;
	private static int aniSpray = 0;
	
	/**
	 * Runs one spray step per tick and returns true when the spray is finished, after resetting to
	 * the launch phase. It uses currShapeYS as the fall counter and currShape as the current ring
	 * of cells.
	 */
	private static boolean processBonusSpray()
	{
		switch(sprayState)
		{
			case SPRAY_STATE_NONE:
				aniSpray++;
				if(aniSpray >= explEffect.length)
				{
					
					// A spray resting on the bottom has no column below it, so it finishes after
					// the launch explosion.
					if(currShapeY + 2 >= fld.length)
					{
						aniSpray = 0;
						return true;
					}
					else
					{
						// Setting -1 makes drawGame's next increment start the stars at frame 0.
						aniStep = -1;
						currShapeYS = 0;
						sprayState = SPRAY_STATE_DOWN;
						aniSpray = 0;
					}				
				}
				playSound(sndSpray, false);
				break;
			case SPRAY_STATE_DOWN:
				// The search point moves down one row every four quarter-steps. tmpY is the row
				// under the two-row spray piece plus the rows already covered.
				currShapeYS += maxShapeHeight >> 2;
				if(currShapeYS > 0)
				{
					int tmpY = (currShapeY + 2 + (currShapeYS / maxShapeHeight ) );
															
					if(tmpY >= fld.length)
					{
						currShapeYS = 0;
						sprayState = SPRAY_STATE_NONE;
						return true;
					}
					else
					{
						// Fills only an empty cell whose connected empty area is closed; it stops
						// without filling on reaching the bottom.
						if(!fld[tmpY][currShapeX] && checkFldForBonusSpray(tmpY))
						{
							currShapeYS = 0;
							currShape = new boolean[fld.length][fld[0].length];
							currShape[tmpY][currShapeX] = true;
							sprayState = SPRAY_STATE_FILL;
							aniStep = -1;
						}
					}	
				}
				break;
			case SPRAY_STATE_FILL:
				// Halfway through the explosion the current ring is merged into fld. At its end
				// the next ring, the empty cells next to the current one, becomes currShape, and
				// an empty ring ends the spray.
				if((aniStep + 1) >= (explEffect.length >> 1) )
				{
					for(int j=0; j < currShape.length; j++)
					{
						for(int i=0; i < currShape[0].length; i++)
						{
							fld[j][i] = fld[j][i] | currShape[j][i];
						}
					}
				}
				if((aniStep + 1) >= explEffect.length )
				{
					aniStep = -1;
					boolean[][] tmpShape  = new boolean[fld.length][fld[0].length];
					boolean newShapeIsFree = true;
					for(int j=0; j < currShape.length; j++)
					{
						for(int i=0; i < currShape[0].length; i++)
						{
							if(!fld[j][i] && (getFromShape(currShape, i - 1, j) ||
								getFromShape(currShape, i + 1, j) ||
								getFromShape(currShape, i, j - 1) ||
								getFromShape(currShape, i, j + 1))  )
							{
								newShapeIsFree = false;
								tmpShape[j][i] = true;
							}
						}
					}
					
					if(newShapeIsFree)
					{
						currShapeYS = 0;
						sprayState = SPRAY_STATE_NONE;
						return true;
					}
					else
					{
						currShape = tmpShape;
					}				
				}
				break;
		}		
		
		return false;
	}
	
	/**
	 * Flood-fills the empty cells connected to (tmpY, currShapeX), repeating passes until nothing
	 * new is added. It returns false if the area reaches the spray's own cell or any cell of row
	 * 0, so only a closed pocket qualifies.
	 */
	private static boolean checkFldForBonusSpray(int tmpY)
	{
		boolean[][] tmpShape  = new boolean[fld.length][fld[0].length];
		tmpShape[tmpY][currShapeX] = true;
		
		boolean checkExit = false;
		
		while(!checkExit)
		{
			checkExit = true;
			
			for(int j=0; j < tmpShape.length; j++)
			{
				for(int i=0; i < tmpShape[0].length; i++)
				{
					if(!fld[j][i] && !getFromShape(tmpShape, i, j) && 
							(getFromShape(tmpShape, i - 1, j) ||
							getFromShape(tmpShape, i + 1, j) ||
							getFromShape(tmpShape, i, j - 1) ||
							getFromShape(tmpShape, i, j + 1))  )
					{
						tmpShape[j][i] = true;
						if(i == currShapeX && j == currShapeY) return false; 
						checkExit = false;
					}
				}
			}			
		}
		
		for(int i=0; i < tmpShape[0].length; i++)
		{
			if(tmpShape[0][i]) return false;			
		}
		return true;
	}
	
	// BONUS JIN
	
	private static final int JIN_STATE_NONE = 0;
	/**
	 * Jin phases: set up the launch, then move kernels until every column has been filled.
	 */
	private static final int JIN_STATE_MOVE = 1;
	
	private static int jinState = JIN_STATE_NONE;
	private static int jinStep = 0;
	
	/**
	 * Pixel centre of the launch explosion, in the cell just under the bonus's top row.
	 */
	private static int jinX = 0, jinY = 0;
	
	/**
	 * Per flying kernel, all in 16.16 cell units: x, y, x velocity and y velocity, then a flag at
	 * index 4. Once the flag is 1 the kernel has burst and index 2 holds its explosion frame.
	 */
	private static int[][] jinArrayKernel;
	/**
	 * One entry per field column. Index 0 and 1 give the position, 2 and 3 the velocity toward the
	 * column top, 4 the phase (0 flying, 1 exploding, 2 filling) and 5 the phase counter or frame.
	 * A null entry is a column not started or already finished.
	 */
	private static int[][] jinFldKernel;
	private static boolean[] jinFldKernelInit;
	private static int jinFldKernelActiveNum;
	
	/**
	 * Downward acceleration added to a flying kernel's y velocity each tick, recomputed at each
	 * launch.
	 */
	private static int speedKernelFly = div(1,2);
	
	/**
	 * Sets up and then steps the jin effect. It returns true on the tick when all column fills are
	 * done, after updating the rate and resetting for the next use.
	 */
	private static boolean processJin()
	{
		switch(jinState)
		{
			case JIN_STATE_NONE:
				jinX = fldGameXPos + currShapeX * box.width + (box.width>>1);
				jinY = fldGameYPos + (currShapeY+1) * box.height + (box.height>>1);
				jinStep = 0;
				
				int sum = 0;
				// Sum of 1 through 25, which is 325.
				for(int i=0; i<25; i++)
				{
					sum += i+1;
				}
				
				int h = currShapeY + 3;
				int speed = intToFP(1);
				// Acceleration is (25 - h/2)/325 cells per tick squared, rounded down in 16.16.
				// Example: bonus row 3 gives h 6 and (25-3)/325, about 0.068, stored as 4436.
				speedKernelFly = div(mul(intToFP(25), speed)-intToFP(h>>1),intToFP(sum));
				
				// One flying kernel per four columns. Their x speeds are spread evenly and
				// symmetric about 0. Example: 16 by 15 cells gives 4 kernels with speeds -13107,
				// -4369, 4369 and 13107, about -0.2 to 0.2 cells per tick.
				jinArrayKernel = new int[fld[0].length>>2][5];
				int sxAdd = div(fld[0].length, fld.length << 2) / jinArrayKernel.length;
				int sxMax = sxAdd * (jinArrayKernel.length - 1);
				int j=0, xs = -sxMax;
				while(j < jinArrayKernel.length)
				{
					aniStep = 0;
					jinArrayKernel[j][0] = intToFP(currShapeX) + (intToFP(1) >> 1);
					jinArrayKernel[j][1] = intToFP(currShapeY + 1) + (intToFP(1) >> 1);
					jinArrayKernel[j][2] = xs;
					// Each launches upward at 1 cell per tick plus a random extra of under an
					// eighth.
					jinArrayKernel[j][3] = -speed - Math.abs(rnd.nextInt() % 8191);
					jinArrayKernel[j][4] = 0; 
					j++;
					xs += sxAdd << 1;
				}			
				
				jinFldKernel = new int[fld[0].length][];
				jinFldKernelInit = new boolean[fld[0].length];
				jinFldKernelActiveNum = 0;
				jinState = JIN_STATE_MOVE;
				playSound(sndSpray, false);
				break;
				
			case JIN_STATE_MOVE:
				jinStep ++;
				if(processJinKernel())
				{
					updateFieldRate();
					jinState = JIN_STATE_NONE;
					return true;
				}
				break;
		}
		return false;
	}
	
	/**
	 * Draws the launch explosion until its frames run out, flying kernels (frame 0 in flight,
	 * their own frame after bursting), and the column kernels in each phase.
	 */
	private static void drawJinKernel(Graphics g)
	{
		if(aniStep < explEffect.length)
		{
			explEffect[aniStep].draw(g, 
					jinX - (explEffect[aniStep].width >> 1),
					jinY - (explEffect[aniStep].height >> 1));
		}
		if(jinArrayKernel != null)
		for(int j=0; j < jinArrayKernel.length; j++)
		{
			if(jinArrayKernel[j]!=null){
				explEffect[jinArrayKernel[j][4] == 0 ? 0 : jinArrayKernel[j][2]].draw(g,
						fldGameXPos + toInt(jinArrayKernel[j][0] * box.width), 
						fldGameYPos + toInt(jinArrayKernel[j][1] * box.height));
			}
		} 		
		
		if(jinFldKernel != null)
		{
			for(int j=0; j < jinFldKernel.length; j++)
			{
				if(jinFldKernel[j] != null)
				{
					switch(jinFldKernel[j][4])
					{
						case 0:
						case 1:
							int explXS = jinFldKernel[j][4] == 0 ? 0 : jinFldKernel[j][5];
							explEffect[explXS].draw(g, 
									fldGameXPos + toInt(jinFldKernel[j][0]*box.width) - (explEffect[explXS].width),
									fldGameYPos + toInt(jinFldKernel[j][1]*box.height) - (explEffect[explXS].height));
							break;
						case 2:
							if(jinStep >= starsEffect.length) jinStep = 0;
							starsEffect[jinStep].draw(g,
									fldGameXPos + jinFldKernel[j][0]*box.width,
									fldGameYPos +
										jinFldKernel[j][1]*box.height +
										( (jinFldKernel[j][5] == 0) ? 0 : box.height >> 1) -
										(starsEffect[jinStep].height));
							break;
					}					
				}							
			}
		}
	}
	
	/**
	 * Steps all flying kernels, then all column kernels, by one tick. Completion needs every
	 * column entry null and every column started, so it cannot finish before all flying kernels
	 * have burst.
	 */
	private static boolean processJinKernel()
	{		
		int kernelsKilled = 0; 
		
		int fldKernelsKilled = 0;
		
		if(jinArrayKernel != null){
			for(int j=0; j < jinArrayKernel.length; j++)
			{
				if(jinArrayKernel != null)
				{
					if(jinArrayKernel[j]!=null){
						if(jinArrayKernel[j][4] == 0)
						{
							jinArrayKernel[j][0] += jinArrayKernel[j][2];
							// A kernel about to leave the field at the side undoes the move and
							// reverses its x speed, bouncing off the wall.
							if(jinArrayKernel[j][0] < 0 || toInt(jinArrayKernel[j][0]) >= fld[0].length)
							{
								jinArrayKernel[j][0] -= jinArrayKernel[j][2];
								jinArrayKernel[j][2] = -jinArrayKernel[j][2];
							}
							
							jinArrayKernel[j][1] += jinArrayKernel[j][3];
							jinArrayKernel[j][3] += speedKernelFly;
							
							// A kernel that is falling and lower than three rows above the field
							// top bursts: its x speed slot becomes the explosion frame counter,
							// and it releases column kernels.
							if(jinArrayKernel[j][3] > 0 && toInt( jinArrayKernel[j][1]) > -3)
							{
								jinArrayKernel[j][4] = 1;
								jinArrayKernel[j][2] = 0;
								playSound(sndSpray, false);
								int tmpCount = 0;
								for(int i=0; i < jinArrayKernel.length; i++) {
									if (jinArrayKernel[i] != null && jinArrayKernel[i][4] == 0) {
										tmpCount++;
									}
								}
								// While other kernels still fly, each burst starts
								// columns/(columns>>2) new columns, 4 for 16 columns; the last
								// burst starts every column not yet started.
								if(tmpCount>0) {
									tmpCount = fld[0].length/(fld[0].length >> 2);
								}else{
									tmpCount = fld[0].length - jinFldKernelActiveNum;
								}
								// add the column kernels to the field
								for(int i=0, tmpPos = 0; i < tmpCount; i++) {
									// Picks random columns until it finds one that has not been
									// started yet.
									do{
										tmpPos = Math.abs(rnd.nextInt() % fld[0].length);
									}while(jinFldKernelInit[tmpPos]);
									jinFldKernel[tmpPos] = new int[6];
									jinFldKernel[tmpPos][0] = jinArrayKernel[j][0];
									jinFldKernel[tmpPos][1] = jinArrayKernel[j][1];
									jinFldKernel[tmpPos][2] = intToFP(tmpPos) + (intToFP(1) >> 1);
									jinFldKernel[tmpPos][3] = -(toInt(1) >> 1);
									// The velocity is one tenth of the distance to the column's
									// top cell, so the kernel arrives in the 10 ticks phase 0
									// lasts.
									int xs = ((jinFldKernel[tmpPos][2] - jinFldKernel[tmpPos][0]) / 10);
									int ys = ((jinFldKernel[tmpPos][3] - jinFldKernel[tmpPos][1]) / 10);
									jinFldKernel[tmpPos][2] = xs;
									jinFldKernel[tmpPos][3] = ys;
									jinFldKernel[tmpPos][4] = 0;
									jinFldKernel[tmpPos][5] = 0;
									jinFldKernelInit[tmpPos] = true;
									jinFldKernelActiveNum ++;
								}
							}
						}
						else
						{
							jinArrayKernel[j][2] ++; 
							if(jinArrayKernel[j][2] >= explEffect.length) 
							{
								jinArrayKernel[j] = null;
							}						
						}
					}else{
						kernelsKilled ++;
					}
				}
			}
			if(kernelsKilled == jinArrayKernel.length)
			{
				jinArrayKernel = null;
			}
		}
		
		for(int j=0; j < jinFldKernel.length; j++)
		{
			if(jinFldKernel[j] != null)
			{
				switch(jinFldKernel[j][4])
				{
					// Phase 0 moves for 10 ticks, then snaps to the column top. Phase 1 plays the
					// explosion frames. Phase 2 fills one cell down the column every two ticks and
					// ends the entry after the bottom row.
					case 0:
						jinFldKernel[j][5] ++;
						if(jinFldKernel[j][5] >= 10 )	
						{
							jinFldKernel[j][4] = 1;
							jinFldKernel[j][0] = intToFP(j) + (intToFP(1) >> 1);
							jinFldKernel[j][1] = 0;
							jinFldKernel[j][5] = 0;
						} 
						else
						{
							jinFldKernel[j][0] += jinFldKernel[j][2];
							jinFldKernel[j][1] += jinFldKernel[j][3];
						}
						break;
					case 1:
						jinFldKernel[j][5] ++;
						if(jinFldKernel[j][5] >= explEffect.length) 
						{
							jinFldKernel[j][4] = 2;
							jinFldKernel[j][0] = j;
							jinFldKernel[j][1] = 0;
							jinFldKernel[j][5] = 0;
						}
						break;
					case 2:
						jinFldKernel[j][5] ++;
						if(jinFldKernel[j][5] >= 2)
						{
							fld[jinFldKernel[j][1]][j] = true;
							jinFldKernel[j][5] = 0;
							jinFldKernel[j][1] ++;
							if(jinFldKernel[j][1] >= fld.length)
							{
								jinFldKernel[j] = null;
								fldKernelsKilled ++; 
							}
						}
						break;
				}
			}
			else
			{
				fldKernelsKilled ++;
			}
		}
		
		// Every column counted as finished, and as many started as there are columns.
		if(fldKernelsKilled == fld[0].length && jinFldKernelActiveNum == fld[0].length)
		{
			return true;
		}
		return false;
	}
	
	
	// FIXED16 MATH
	static final private int[] trigValue = {
	     0,    1143,    2287,    3429,    4571,    5711,    6850,    7986,   
	  9120,   10252,   11380,   12504,   13625,   14742,   15854,   16961,
	  18064,   19160,   20251,   21336,   22414,   23485,   24550,   25606,   
	 26655,   27696,   28729,   29752,   30767,   31772,   32767,   33753,
	 34728,   35693,   36647,   37589,   38521,   39440,   40347,   41243,   
	 42125,   42995,   43852,   44695,   45525,   46340,   47142,   47929,
	 48702,   49460,   50203,   50931,   51643,   52339,   53019,   53683,   
	 54331,   54963,   55577,   56175,   56755,   57319,   57864,   58392,
	 58903,   59395,   59870,   60326,   60763,   61183,   61583,   61965,   
	 62328,   62672,   62997,   63302,   63589,   63856,   64103,   64331,
	 64540,   64729,   64898,   65047,   65176,   65286,   65376,   65446,   
	 65496,   65526,   65536};
	/**
	 * 16.16 multiply. Example: mul(3<<16, 1<<15) is 98304, which is 1.5 in 16.16.
	 */
	static public int mul(int x, int y) {
		long z = ((long)x) * y;
		return (int)(z >> 16);
	}

	/**
	 * 16.16 divide, also used to turn two plain integers into a 16.16 ratio. Example: div(80, 16)
	 * gives 5<<16, and div(16, 60) gives 17476, about 0.267.
	 */
	static public int div(int x, int y) {
		long z = (((long)x) << 32);
		return (int)((z / y) >> 16);
	}

	/**
	 * Integer part of a 16.16 value by arithmetic shift, so negative values round down: -44828
	 * becomes -1.
	 */
	static public int toInt( int x){ return (x >> 16);}
	static public int intToFP(int x){ return (x << 16);}

	/**
	 * Reads record 1 of the "config" store in the order saveOptions writes it: difficulty byte,
	 * sound flag, player name, level and total score. It returns true only when that record was
	 * read. Errors are printed and leave the current values, and the store is closed in every
	 * case.
	 */
	static public boolean loadOptions() {
		boolean fRet = false;
		RecordStore myStore = null;
		try
		{
			myStore = RecordStore.openRecordStore("config", true);
			if(myStore.getNumRecords() != 0)
			{
				// first record: read data and create a DataInputStream
				// to read the data
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(myStore.getRecord(1)));
				currDifficulty = dis.read();
				System.out.println("currDifficulty:"+currDifficulty);
				boolean sndDefault = dis.readBoolean();
				System.out.println("loadOptions: sound=="+sndDefault);
				SoundManager.setSound(sndDefault);
				GameMenu.strLastName = dis.readUTF();
				currLevel = dis.readInt();
				// A saved level other than 0 means a game can be continued.
				fContinue = currLevel != 0;
				allScore = dis.readInt();
				dis.close();
				fRet = true;
			}
		}catch (Exception rse){
			rse.printStackTrace();
		}
		finally
		{
			if(myStore != null){
				try
				{
					myStore.closeRecordStore();
				}
				catch (Exception e) {}
				myStore = null;
				Z.sleep(10);
			}
		}
		return fRet;
	}

	/**
	 * Writes the same five values in the order loadOptions reads them. Changing that order or
	 * adding a field needs matching changes in both methods.
	 */
	static public void saveOptions() {

		RecordStore myStore = null;
		try
		{
			myStore = RecordStore.openRecordStore("config", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.write(currDifficulty);
			dos.writeBoolean(SoundManager.SoundIsOn());
			dos.writeUTF(GameMenu.strLastName);
			dos.writeInt(currLevel);
			dos.writeInt(allScore);

			byte[] data = baos.toByteArray();
			// The store keeps a single record: record 1 is replaced if any record exists,
			// otherwise the first record is added.
			if (myStore.getNumRecords() != 0)
			{
				myStore.setRecord(1, data, 0, data.length);
			}
			else
			{
				myStore.addRecord(data, 0, data.length);
			}
			dos.close();
		}catch (Exception rse){
			rse.printStackTrace();
		}
		finally
		{
			if(myStore != null){
				try
				{
					myStore.closeRecordStore();
				}
				catch (Exception e) {}
				myStore = null;
				Z.sleep(10);
			}
		}
	}

	/**
	 * Sine of a whole-degree angle in 16.16. The table covers 0 to 90 degrees, ending at 65536
	 * (1.0), and the other quadrants mirror it. Angles outside 0 to 359 return 0.
	 */
	public static int sinA(int a){
		if(a>=0 & a<90){
			return trigValue[a];
		}else if(a>=90 & a<180){
			return trigValue[180-a];
		}else if(a>=180 & a<270){
			return -trigValue[a-180];
		}else if(a>=270 & a<360){
			return -trigValue[360-a];
		}
		return 0;
	}

	/**
	 * Cosine by the same quadrant mirroring of the table, returning 0 outside 0 to 359. Example:
	 * cosA(0) reads entry 90, which is 65536.
	 */
	public static int cosA(int a){
		if(a>=0 & a<90){
			return trigValue[90-a];
		}else if(a>=90 & a<180){
			return -trigValue[a-90];
		}else if(a>=180 & a<270){
			return -trigValue[270-a];
		}else if(a>=270 & a<360){
			return trigValue[a-270];
		}
		return 0;
	}


}
