/*
 * A MIDlet that runs one game thread for a Tetris game and holds the shared services that game
 * uses. The constructor starts the thread, which waits until startApp sets isActive. It then loads
 * res.dat into a property table and overrides timing and soft key codes from it. Next it steps the
 * splash sequence and sets up fonts, sound and the game. After that it runs a fixed-tick loop of
 * Tetris.process and canvas redraws, with frame skipping and an automatic pause on long stalls,
 * until destroyApp clears isActive. The same static state serves bitmap or system font text
 * drawing, word wrapping, key-to-flag mapping and lookups in the property table.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Z extends MIDlet implements Runnable {

    /**
     * Set by the constructor so static helpers can reach the MIDlet instance, for example to load
     * resources through its class.
     */
    static Z self;
    
	static Tetris currentGame;
    static ScreenCanvas libCanvas;

    private static Thread libThread;

    public Z() {
    	self = this;
 
    	libCanvas = new ScreenCanvas();
        libThread = new Thread(this);
        libThread.start();
    }	

    /**
     * The leading "/" makes the name relative to the root of the application's resources.
     */
    static DataInputStream getResourceAsStream(String name) {
        return new DataInputStream(self.getClass().getResourceAsStream(
                "/" + name));
    }

	/**
	 * Besides pausing, this records newTime after waking; the main loop compares newTime with
	 * oldTime to tell whether a sleep happened during a frame.
	 */
	static void sleep(long time) { 
		System.gc(); 
		Thread.yield();
		try { 
			Thread.sleep(time); 
		} catch (Exception e) {} 
		newTime = System.currentTimeMillis();
	}
	
	/**
	 * Splash state: 1 clears to white, 2 draws the first splash, 3 or 4 draws the second, 5 or 6
	 * moves to 8. run loops while the state is below 7.
	 */
	private static int preDrawStatus = 1;
	static long oldTime, newTime;
	static void draw() {
		switch (preDrawStatus) {
		  case 2:	
			{ preDrawStatus++;
			   Image splash = 
			    GameImage.loadImage("prov");
				// The background color comes from the _provColor property and defaults to black.
				int color = getProperty("_provColor", 0x000000); 
		    if (splash == null)
			    preDrawStatus++;
		    else { 
			    ScreenCanvas.g.setColor(color);
				ScreenCanvas.g.fillRect(0, 0, 
						ScreenCanvas.width, ScreenCanvas.height);
				ScreenCanvas.g.setClip(0, 0, 
						ScreenCanvas.width, ScreenCanvas.height);
				ScreenCanvas.g.drawImage(splash, 
				ScreenCanvas.width >> 1, ScreenCanvas.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
				splash = null;
		     }                  
		    } break;

		  case 3:
		  case 4:
		  	{ preDrawStatus = 5;
		  	   Image splash = 
				 GameImage.loadImage("herocraft");
		    if (splash == null) 
			    preDrawStatus = 6;
		    else {   
	          ScreenCanvas.g.setColor(0xFFFFFF);
			  ScreenCanvas.g.fillRect(0, 0, ScreenCanvas.width, ScreenCanvas.height);
			  ScreenCanvas.g.setClip(0, 0, ScreenCanvas.width, ScreenCanvas.height);		
			  ScreenCanvas.g.drawImage(splash, ScreenCanvas.width >> 1,
					  ScreenCanvas.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
			  splash = null;
		     }
		    } break;

		  case 5:
		  case 6:
		  	preDrawStatus = 8;
		  	break;

		  case 1:
			preDrawStatus++;
		    ScreenCanvas.g.setColor(0xFFFFFF);
		    ScreenCanvas.g.fillRect(0, 0, 0x7FFF, 0x7FFF);       
		    break; 
		}
	}

	/**
	 * Times are in milliseconds. run overwrites each one from the _TICK, _LIMIT, _SPLASH and
	 * _DEFSLP properties.
	 */
	static long TICK = 60, LIMIT = 2000,
		    SPLASH = 2000, DEFSLEEP = 1;
    static boolean isActive = false,
    		isPaused = true, isWaped = false, isSmsed = false;
    private static boolean isDestroyCall = false;
    public void run() {
    	while (!isActive) sleep(15);
    	
    	initStrings(null);
    	
    	// Properties are read only after initStrings(null) has filled the table; each read also
    	// removes the "_" entry.
    	isWaped  =
    		getProperty("_WAP", isWaped);
    	isSmsed  = 
    		getProperty("_SMS", isSmsed);
    	
    	TICK =
    		getProperty("_TICK", (int)TICK);
    	
    	LIMIT =
    		getProperty("_LIMIT", (int) LIMIT);
    	
    	SPLASH =
    		getProperty("_SPLASH", (int)SPLASH);

    	DEFSLEEP =
    		getProperty("_DEFSLP", (int)DEFSLEEP);
    	
		KEY_LEFTSOFT1 = getProperty("_LSK1", KEY_LEFTSOFT1);
		KEY_LEFTSOFT2 = getProperty("_LSK2", KEY_LEFTSOFT2);
		KEY_RIGHTSOFT1 = getProperty("_RSK1", KEY_RIGHTSOFT1);
		KEY_RIGHTSOFT2 = getProperty("_RSK2", KEY_RIGHTSOFT2);
		KEY_MIDDLESOFT = getProperty("_MSK", KEY_MIDDLESOFT);

    	// Steps the splash states. After a drawn splash the state is odd (3 or 5), so the second
    	// sleep lasts SPLASH; after a missing image (4 or 6) it lasts only TICK.
    	if (preDrawStatus == 1) libCanvas.redraw();
    	libCanvas.init(); 
    	while (preDrawStatus < 7) {
    		libCanvas.redraw();  
    		sleep(TICK);
    		sleep(preDrawStatus % 2 == 1 ? SPLASH : TICK);
    	}
       	// The assignment is intended. A nonzero _DFVAL turns on the system font with outline
       	// colors _DFF and _DFT; otherwise three bitmap font families are loaded.
       	if ((defaultFont = getProperty("_DFVAL", defaultFont))) {
       		FONT_COL_TON = getProperty("_DFT", FONT_COL_TON);
       		FONT_COL_FON = getProperty("_DFF", FONT_COL_FON);
      	} else initFontManager(new String[] {"font_", "font_hlp_", "font_menu_"});
       	
       	SoundManager.start(getProperty("_SP"));
    	currentGame = new Tetris();
    	currentGame.init();
    	
        boolean bSkipNextFrame = false;
        boolean bWasIntPaused = false;    
        while (isActive) {
         try {
          // Both stamps start at the frame start. Any Z.sleep during process moves newTime, so
          // delta and gamma then differ.
          newTime = oldTime = System.currentTimeMillis();
          if (isPaused) {
            sleep(TICK);
            continue;
          }
          // Set when the previous pass paused the game because of a stall, so the game resumes on
          // the next pass that is not paused.
          if (bWasIntPaused) {
            bWasIntPaused = false;
            Tetris.resume(false);
          }
          currentGame.process();
          if (bSkipNextFrame) {
            bSkipNextFrame = false;
          } else {
            libCanvas.redraw();
          }

          // With TICK 60, a 20 ms frame gives delta 40 and sleeps 40 ms. An 80 ms frame with no
          // sleep inside gives delta = gamma = -20, which toggles the skip so the next frame's
          // redraw is dropped.
          long nowTime = System.currentTimeMillis();
          long delta = TICK - (nowTime - oldTime);
          long gamma = TICK - (nowTime - newTime);
          
          if (delta >= DEFSLEEP) Thread.sleep(delta);
          else {
            // A stall longer than LIMIT with no sleep in the frame pauses the game. For example,
            // with LIMIT 2000, a 2100 ms frame gives delta -2040.
            if (delta < -LIMIT && gamma < -LIMIT && !isPaused) {
              bWasIntPaused = true;
              Tetris.pause(false);
            } else {
              if (delta < 0 && delta == gamma) {
                if (!bSkipNextFrame) {
                  bSkipNextFrame = true;
                } else bSkipNextFrame = false;
              }
              Thread.sleep(DEFSLEEP);
            }
          }
         } catch (Exception ex) { ex.printStackTrace(); } 	
        }
     
        if (currentGame != null) {
          Tetris.saveOptions();
          SoundManager.stop();
        }

        // When destroyApp started the shutdown, the platform is already destroying the MIDlet, so
        // notifyDestroyed is called only for shutdowns that began elsewhere.
        if (!isDestroyCall) 
          notifyDestroyed();
    }

    protected void startApp() {
    	// Releases run from its wait loop on the first start.
    	isActive = true;
        Display.getDisplay(this).setCurrent(libCanvas);
        libCanvas.showNotify();
    }

    protected void pauseApp() { 
    	libCanvas.hideNotify(); 
    }

    protected void destroyApp(boolean unconditional) {
    	// Clearing isActive ends the main loop in run, and isDestroyCall stops that thread from
    	// calling notifyDestroyed as well.
    	isDestroyCall = true; 
     	isActive = false;
     	if (currentGame != null) Tetris.saveOptions();
    	libThread = null;
     	SoundManager.stop();
    	SoundManager.destroy();
    	System.gc();
    }

    //////// FONTS & TEXT ///////////////////
    
    final static int CENTER = 1,
    	FILES_IN_FONT = 3;

    private static int FONT_COL_TON = 0x000000, FONT_COL_FON = 0x000000;
	
	/**
	 * Indexed as [font family][file 0..2]. Each file is a horizontal strip image of letters plus a
	 * .dat table of letter widths.
	 */
	private static Image[][] pImageFont;
	private static int[][][] fontLetterOffsetX;
    private static byte[][][] fontLetterWidth;
	private static String[][] sFont;
	private static int[][] tracing;
	
	private static boolean defaultFont = false;
	/**
	 * Widest letter of each family over all three files; it also serves as the width of a space.
	 */
	private static byte[] maxLetterWidth;
	static void initFontManager(String[] names) {
		if (!defaultFont) {
	 	  sFont = new String[names.length][FILES_IN_FONT];	 
		  pImageFont = new Image [names.length][FILES_IN_FONT];
		  fontLetterOffsetX = new int[names.length][FILES_IN_FONT][];
	      fontLetterWidth = new byte[names.length][FILES_IN_FONT][];
		  tracing = new int[names.length][FILES_IN_FONT];
		  maxLetterWidth = new byte[names.length];
		  for (int j = 0; j < names.length; j++) {
		   for (int i = 0; i < FILES_IN_FONT; i++) {
			try {
			  // Image names[j]+i is paired with the table names[j]+i+".dat". That table holds a
			  // count byte, a tracing byte, then per letter a UTF string and a width byte.
			  pImageFont[j][i] = 
				GameImage.loadImage(names[j] + i);
			  String line = "";		              
			  StringBuffer stringBuffer = new StringBuffer(); 	            
          DataInputStream r =
            getResourceAsStream(names[j] + i + ".dat");
        try { 
              int length = r.readByte();

		      tracing[j][i] = r.readByte();

              fontLetterOffsetX[j][i] = new int[length + 1];
		      fontLetterWidth[j][i] = new byte[length + 1];
  
              // Each letter's string must be one character so that its position in sFont equals k.
              // Offsets are running sums: widths 5 and 3 give offsets 0, 5 and 8.
              for(int k = 0; k < length; k++) {
                line = r.readUTF();
                stringBuffer.append(line);
                
		        fontLetterWidth[j][i][k] = r.readByte();
		        if (maxLetterWidth[j] < fontLetterWidth[j][i][k])
		        	maxLetterWidth[j] = fontLetterWidth[j][i][k];
                fontLetterOffsetX[j][i][k + 1] = 
    		      fontLetterOffsetX[j][i][k] + fontLetterWidth[j][i][k];
              }
              
              r.close();
            } catch (Exception e) {}
            sFont[j][i] = stringBuffer.toString();
			} catch (Exception e) {}
		   }
		}
       }
	}

    static void drawString(int numfont,
    		String s, int x, int y, int anchor) {
    	drawString(numfont, ScreenCanvas.g, s, x,
    			y, anchor);
    }
	
    static void drawString(int numfont, Graphics g, String s, int x, int y, int anchor) {
        if (s == null || g == null)
        	return;
        // Horizontal and vertical shifts are applied before drawing, so x and y become the
        // top-left corner of the text.
        if ((anchor & CENTER) == CENTER)
        	x -= stringWidth(numfont, s) >> 1;
        // Bit 0x40, the value of Graphics.BASELINE, centers vertically here.
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
        	x -= stringWidth(numfont, s);
        if ((anchor & 0x40) == 0x40)
        	y -= stringHeight(numfont) >> 1;
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
        	y -= stringHeight(numfont);
        
        if (defaultFont) {
    	  // Eight copies offset by one pixel in the background color form an outline, and the copy
    	  // drawn last in the text color sits on top.
    	  g.setColor(FONT_COL_FON);
    	  g.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
    	  g.drawString(s, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
    	  g.drawString(s, x, y - 1, Graphics.LEFT | Graphics.TOP);
    	  g.drawString(s, x + 1, y - 1, Graphics.LEFT | Graphics.TOP);
    	  g.drawString(s, x + 1, y, Graphics.LEFT | Graphics.TOP);
    	  g.drawString(s, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
      	  g.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
    	  g.drawString(s, x - 1, y + 1, Graphics.LEFT | Graphics.TOP);

    	  g.setColor(FONT_COL_TON);
    	  g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    	  return;
        } else if (pImageFont == null)
        	return;

        // The clip is saved so that each letter can be clipped to its cell and the caller's clip
        // restored afterwards.
        int clipX = g.getClipX(), clipY = g.getClipY(),
    		 clipWidth = g.getClipWidth(), clipHeight = 
    			 g.getClipHeight();
        int num = -1, inc_x = x;
        for(int i = 0; i < s.length(); i++) {
        	if (s.charAt(i) == ' ') {
        		// A space advances by the widest letter plus the tracing of file 0, whatever file
        		// the letters come from.
        		inc_x += maxLetterWidth[numfont] + tracing[numfont][0]; 
        		continue;
        	}
            // Files are searched in order and the first match wins. A character found in none of
            // them is skipped without moving the pen.
            for(int j = 0; j < sFont[numfont].length; j++) {
                num = sFont[numfont][j].indexOf(s.charAt(i));
                if (num != -1) {
			      g.clipRect(inc_x, y, 
					    fontLetterWidth[numfont][j][num],
					    pImageFont[numfont][j].getHeight());
			      // The whole strip is drawn shifted left by the letter's offset, so only that
			      // letter shows inside the clip at inc_x.
			      g.drawImage(pImageFont[numfont][j],
					    inc_x - fontLetterOffsetX[numfont][j][num], 
					    y, Graphics.LEFT | Graphics.TOP);
			      g.setClip(clipX, clipY, clipWidth, clipHeight);
		 	      inc_x += fontLetterWidth[numfont][j][num] + 
				    tracing[numfont][j];
    			  break;
                }
            }
          }
	}
		
	/**
	 * Uses the height of file 0's image as the line height of the whole family.
	 */
	static int stringHeight(int numfont) {
		if (defaultFont) return Font.getDefaultFont().getHeight();
	    else return pImageFont[numfont][0].getHeight();
	}
	
    /**
     * Matches drawString's advance rules exactly. With widths 5 and 3 and tracing 1, "ab" measures
     * 6 + 4 = 10.
     */
    static int stringWidth(int numfont,
    		String s) {
    	if (defaultFont) return Font.getDefaultFont().stringWidth(s);
    	
        int width = 0, num = 0;
        for(int i = 0; i < s.length(); i++) {
        	if (s.charAt(i) == ' ') {
        		width += maxLetterWidth[numfont] + tracing[numfont][0]; 
        		continue;
        	}
            for(int j = 0; j < sFont[numfont].length; j++) {
                num = sFont[numfont][j].indexOf(s.charAt(i));

                if (num != -1) {              
                  width += fontLetterWidth[numfont][j][num] + 
					  tracing[numfont][j];
                  break;
                }
            }
        }
        return width;
	}
	
    /**
     * Joins the strings with '\n' and wraps them into lines no wider than lineWidth. Null or empty
     * input returns null, a width not above that of "WWWW" returns an empty array, and any
     * exception also returns an empty array.
     */
    static String[] getLines(
    		String[] strArray, int lineWidth, int fontNum, boolean isCenter) {
    	if (strArray == null || strArray.length == 0) return null;
    	StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < strArray.length; i++)
            stringBuffer.append(strArray[i] + '\n');
        
        String inString = stringBuffer.toString();
        String[] Lines = new String[0];
        // The appended '\n' means each pass ends at a newline at the latest, so the scan below
        // never runs past the text.
        if (lineWidth <= stringWidth(fontNum, "WWWW")
        		|| inString == null) return Lines;
        
        try {
       	 Vector preText = new Vector();
       	 int start = 0, finish = 1, tmp, cLat;
       	 boolean doBreak;
        	
        	while (start < inString.length()) {
        		doBreak = false;
        		// Widens the candidate until it is too wide, then backs off by one, or until a
        		// newline ends the line early without the newline.
        		for (finish = start + 1; finish <= inString.
        				length(); finish++)
        			if (stringWidth(fontNum, inString.
 				    		substring(start, finish)) > lineWidth) {
 				      finish--; 
 				      break;
 			       } else if (inString.charAt(finish - 1) == '\n') {
 			          preText.addElement(inString.
 			        		  substring(start, finish - 1));
 				      doBreak = true;
 				      break;
 			       }
        		
        		// Searches back for a space or newline. Left-aligned text searches only down to
        		// half the span, so lines are not cut very short; centered text searches to the
        		// start.
        		for (tmp = finish; finish > start + 
        			(!isCenter? tmp - start >> 1: 0) && !doBreak; finish--)
        			switch(inString.charAt(finish)) {
 		              case '\n':
 		              case ' ':
 		            	preText.addElement(inString.
 		            			substring(start, finish));
 		                doBreak = true;
 		                // The loop's own decrement follows, so finish ends on the space itself and
 		                // the space is not kept.
 		                finish++;
     	        	    break;
        			}
 		      if (!doBreak) finish = tmp;
 		      // break after punctuation, but not inside an e-mail address
 		      for (; !doBreak && (inString.
 		    		  substring(start, tmp).lastIndexOf('@') > -1?
 		    			  finish > start: finish > start + 
 		    			  (!isCenter? tmp - start >> 1: 0)); finish--) {
 		        switch (inString.charAt(finish - 1)) {
 		          case '-':
 		          case '.':
 		            {
 		              String email = inString.substring(start, finish);
 		              int sab = email.lastIndexOf('@'),
 		                  z1 = email.lastIndexOf(' '),
 		                  z2 = email.lastIndexOf(','),
 		                  z3 = email.lastIndexOf('!'),
 		                  z4 = email.lastIndexOf('?'),
 		                  z5 = email.lastIndexOf(':'),
 		                  z6 = email.lastIndexOf(';'),
 		                  z7 = email.lastIndexOf('&');
 		              // An '@' after every separator means the dot or dash lies inside an
 		              // address-like word. The break only leaves the switch, so no line is emitted
 		              // there.
 		              if (sab > -1 && sab > z1 && sab > z2 && sab > z3 &&
 		                  sab > z4 && sab > z5 && sab > z6 && sab > z7)
 		                break;
 		            }
 		          case '!':
 		          case '&':
 		          case ',':
 		          case ':':
 		          case ';':
 		          case '?':
 		          case '@':
 		            preText.addElement(inString.
 		            		substring(start, finish));
 		            doBreak = true;
 		            finish++;
 		            break;
 		          default: break;
 		        }
 		      }
 		      
 		      // no break point found: cut the word and add a hyphen
 		      if (!doBreak && tmp > start) {
 		        // By default one character is dropped to make room for the hyphen. If a separator
 		        // follows the cut, a sixth of the span (a third when centered) moves to the next
 		        // line; a 30-character left-aligned span emits 25 characters plus '-'.
 		        cLat = 1;
 		        switch (inString.charAt(tmp)) {
 		          case '\n':
 		          case ' ':
 		          case '!':
 		          case '&':
 		          case ',':
 		          case '-':
 		          case '.':
 		          case ':':
 		          case ';':
 		          case '?':
 		            cLat = (tmp - start) / 
 		            	(isCenter? 3: 6); 
 		            if (cLat <= 0) cLat = 1;
 		            break;
 		          default:
 		            break;
 		        }
                preText.addElement(inString.
 		      		substring(start, finish = tmp - cLat) + '-');
 		      }
 		        
 		        // The next line starts after any leading spaces.
 		        for (start = finish; 
 		        	start < inString.length() 
 		        		&& inString.charAt(start) == ' '; start++);
        		
        	}
            Lines = new String[preText.size()];
            preText.copyInto(Lines);
        } catch (Exception e) {}

        return Lines;
	}

    static boolean isCheatingOn = false;
    
    ///// KEYBOARD CONTROL /////////////////////////////////////////////////////////////////////////
    static long lastKeyPress;
	private static int 
	  KEY_LEFTSOFT1 = -6, KEY_LEFTSOFT2 = 0, 
	  KEY_RIGHTSOFT1 = -7, KEY_RIGHTSOFT2 = 0;
	/**
	 * Sentinels that match no real key until changed; KEY_LEFTSOFT2 and KEY_RIGHTSOFT2 stay 0,
	 * which setKey never matches.
	 */
	static int KEY_LEFTSOFT = Integer.MIN_VALUE, 
	           KEY_RIGHTSOFT = Integer.MAX_VALUE;
	private static int KEY_MIDDLESOFT = 0;
	
    static boolean KeyLeft = false,
    	KeyRight = false,
    	KeyUp = false,
    	KeyFire = false,
    	KeyDown = false,
    	KeyChange = false,
    	
    	KeyUpRight = false,
    	KeyUpLeft = false,
    	KeyDownRight = false,
    	KeyDownLeft = false,
    	KeyPound = false,
    	KeyStar = false,
    
    	SoftLeft = false,
    	SoftRight = false;
    static boolean AnyKey = false;
	
    static void clearKeys() {
    	KeyStar = false;
    	KeyPound = false;
    	
    	SoftRight = false;
    	SoftLeft = false;
    	
    	KeyDownLeft = false;
    	KeyDownRight = false;
    	
    	KeyUpLeft = false;
    	KeyUpRight = false;
    	
    	KeyChange = false;
    	KeyDown = false;
    	KeyFire = false;
    	KeyUp = false;
    	KeyRight = false;
    	KeyLeft = false;
    	
    	AnyKey = false;
    }
    
	static int keyCode;
	public static final void setKey(int keyCode, boolean state) {
 	  // Soft keys return before AnyKey and keyCode are updated. Later branches are tested in
 	  // order, so a game action mapped to a key wins over its digit.
 	  if (keyCode == 0) return;
      
      if (keyCode == KEY_LEFTSOFT || keyCode == KEY_LEFTSOFT2
    	  || keyCode == KEY_LEFTSOFT1) { SoftLeft = state; return; }
      else if (keyCode == KEY_RIGHTSOFT || keyCode == KEY_RIGHTSOFT2
    	  || keyCode == KEY_RIGHTSOFT1) { SoftRight = state; return; }
 
      int gameAction = libCanvas.getGameAction(keyCode);
      if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2)
        KeyUp = state;
      else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
        KeyLeft = state;
      else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
        KeyRight = state;
      else if (keyCode == Canvas.KEY_NUM0) KeyChange = state;
      else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
        KeyDown = state;
      else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
        KeyFire = state;
      else if (keyCode == Canvas.KEY_NUM1) KeyUpLeft = state;
      else if (keyCode == Canvas.KEY_NUM3) KeyUpRight = state;
      else if (keyCode == Canvas.KEY_NUM7) KeyDownLeft = state;
      else if (keyCode == Canvas.KEY_NUM9) KeyDownRight = state;
      else if (keyCode == Canvas.KEY_POUND) KeyPound = state;
      else if (keyCode == Canvas.KEY_STAR) KeyStar = state;

      if (state) AnyKey = true;
      // Stored on release as well as on press, so it holds the last key that changed.
      Z.keyCode = keyCode;
    }

////// RESOURCES AND STRINGS   ////////////////////////////

	private static Hashtable items = new Hashtable();
	private final static char UTF_DELIMITER = ':';
    final static char OBJ_DELIMITER = ';',
		PROP_DELIMITER = '|', SUBPROP_DELIMITER = ',';
	/**
	 * res.dat holds UTF entries of the form key, ':', one more character, then the value. With a
	 * null name, every key not starting with "__" is cached. With a name, the file is scanned
	 * again and that "__" key's value is returned without caching.
	 */
	static String initStrings(String name) {
     DataInputStream Reader = 
      getResourceAsStream("res.dat");
     try {
      if (Reader != null) {
		String line;
  		// readUTF throws at end of file instead of returning null, so the loop ends through the
  		// catch.
  		while ((line = Reader.readUTF()) != null) {
  		  int index = line.indexOf(UTF_DELIMITER);
  		  if (index > -1) {
  			  String key = line.substring(0, index);
  			  
  		      if (name == null && !key.startsWith("__"))
        	    items.put(key, line.substring(index + 2, line.length()));
  		      else if (key.startsWith("__") && name != null
   	  			  && key.compareTo(name) == 0) return line.substring(
       		      index + 2, line.length());
  		  }
  		}
  	  }
      } catch (Exception e) {
      } finally {
         try { Reader.close(); } catch(Exception e1) {}
      }
      
    sleep(1);
	return null;
 }
    
	/**
	 * "__" keys are read from the file on each call. A missing "_" key falls back to the same key
	 * with one underscore less. Reading any "_" key removes it, so a second read gets the
	 * fallback. A missing key gives a marker: "title" returns "-=TITLE=-".
	 */
	static String getProperty(String key) {
       String Value = null;

       if (key != null) {
    	 if (key.startsWith("__"))
    	   Value = initStrings(key);
    	 else if (items.containsKey(key))
    	   Value = (String)items.get(key);
    	 else if (key.startsWith("_"))
        	Value = getProperty(key.substring(1));
    	 
         if (key.startsWith("_")) items.remove(key);
       }

       return Value != null? Value: "-=" + String.valueOf(key).toUpperCase() + "=-";
	}
	
	/**
	 * A value that does not parse leaves defValue. "_TICK" is looked up first, then "TICK".
	 */
	static int getProperty(String key, int defValue) {
	   if (key != null) {
     	 if (items.containsKey(key))
     	   try { defValue = Integer.parseInt(
     			   (String)items.get(key)); } 
     	         catch (Exception e) {}
     	 else if (key.startsWith("_"))
         	defValue = getProperty(key.substring(1),
         			 defValue);
    	 
         if (key.startsWith("_")) items.remove(key);
       }
	   
       return defValue;
	}
	
	/**
	 * Any nonzero integer is true: "0" gives false, "2" true, and "yes" keeps defValue.
	 */
	static boolean getProperty(String key, boolean defValue) {
	   if (key != null) {
     	 if (items.containsKey(key))
     	   try { defValue = Integer.parseInt(
     			   (String)items.get(key)) != 0; } 
     	         catch (Exception e) {}
     	 else if (key.startsWith("_"))
         	defValue = getProperty(key.substring(1),
         			 defValue);
    	 
         if (key.startsWith("_")) items.remove(key);
       }
	   
       return defValue;
	}
	
   /**
    * Entries that do not parse become defValue, so the result always has the input's length.
    */
   static int[] S2I(String[] Value, int defValue) {
    if (Value == null) return null;
    int[] Values = new int[Value.length];
    for (int i = 0; i <  Value.length; i++) try {
	  Values[i] = Integer.parseInt(Value[i]); 
	 } catch (Exception e) { Values[i] = defValue; }
    return Values;
   }
	
   /**
    * Counts delimiters to size the array, then peels fields off from the end: "1,2,3" gives
    * {"1","2","3"} and "" gives {""}. With isKey, the value is looked up first, so a missing key
    * splits the marker string.
    */
   static String[] SplitValue(String Value, boolean isKey, char Delimiter) {
	if (isKey) Value = getProperty(Value); 	
    int ValuesLen = 1, i;
    for (i = 0; i < Value.length(); i++)
      if (Value.charAt(i) == Delimiter) ValuesLen++;
    
    String[] Values = new String[ValuesLen];
	while (--ValuesLen > 0)	{
      Values[ValuesLen] = Value.substring(
    		  Value.lastIndexOf(Delimiter) + 1);
      Value = Value.substring(0, Value.lastIndexOf(
    		  Delimiter));
	 }
    Values[0] = Value;
    
	return  Values;
   }
	
	static String readLine(
			DataInputStream in) throws Exception {
		 StringBuffer buf = 
			 new StringBuffer();
		 byte ch;
		  // Each byte becomes one char, so only single-byte text reads correctly. End of stream
		  // throws instead of returning.
		  while ((ch = in.readByte()) 
		    != '\r') buf.append((char)ch);
		  // Consumes the byte after '\r', the '\n' of a CRLF pair. An empty line returns null.
		  ch = in.readByte();
		  return buf.length() > 
		  	0?  buf.toString(): null;
	 }
}
