import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

 /**
  * The main menu, the message and choice screens (the alt menu), the score table and the name
  * entry; all state is static, as in Tetris.
  */
 class GameMenu
 {
	private static final int COL_PANEL = 0x1E3250;
	private static final int COL_SELECT = 0xC05020;

	// MAIN MENU

	private static Image menuBack = null;
	private static int menuTop = 0;
	private static int menuX = 0;
	private static String[] menuItems;
	private static int[] menuStates;
	private static int[] menuParams;
	private static int menuCount = 0;
	private static int currMenuItem = 0;
	private static int firstMenuItem = 0;

	static void initGameMenu(int count)
	{
		menuItems = new String[count];
		menuStates = new int[count];
		menuParams = new int[count];
		menuCount = 0;
		initGraph();
	}

	static void addMenuItem(String text, int state, int param)
	{
		menuItems[menuCount] = text;
		menuStates[menuCount] = state;
		menuParams[menuCount] = param;
		menuCount++;
	}

	static void paramSW(int param)
	{
		menuParams[currMenuItem] = param;
	}

	/**
	 * Sets the chosen item and the first item shown, of the main menu or of the alt menu's list;
	 * a hidden item is passed over by processMenu.
	 */
	static void itemsSW(int item, int first, boolean mainMenu)
	{
		if(mainMenu){
			currMenuItem = item;
			firstMenuItem = first;
		}else{
			currAltItemNum = item;
			altFirstLine = first;
		}
	}

	/**
	 * Continue is shown, and can be chosen, only while a game can be continued.
	 */
	private static boolean isShown(int i)
	{
		return menuStates[i] != Tetris.MENU_STATE_CONTINUE || Tetris.fContinue;
	}

	/**
	 * Where the text holds parts split by '|', the param picks the part shown: "off|on" with 1
	 * gives "on".
	 */
	private static String itemText(int i)
	{
		String[] parts = Z.SplitValue(menuItems[i], false, Z.PROP_DELIMITER);
		return parts[Math.min(menuParams[i], parts.length - 1)];
	}

	/**
	 * Up and Down move over the shown items, wrapping at the ends; Fire or the left soft key
	 * return the chosen item's state, otherwise -1.
	 */
	static int processMenu()
	{
		int ret = -1;
		while(!isShown(currMenuItem)) currMenuItem = (currMenuItem + 1) % menuCount;
		if(Z.KeyUp || Z.KeyDown){
			do{
				currMenuItem = (currMenuItem + (Z.KeyUp ? menuCount - 1 : 1)) % menuCount;
			}while(!isShown(currMenuItem));
		}
		if(Z.KeyFire || Z.SoftLeft) ret = menuStates[currMenuItem];
		clearMenuKeys();
		return ret;
	}

	private static void clearMenuKeys()
	{
		Z.KeyUp = false;
		Z.KeyDown = false;
		Z.KeyFire = false;
		Z.SoftLeft = false;
		Z.SoftRight = false;
	}

	static void drawMenu(Graphics g)
	{
		g.drawImage(menuBack, 0, 0, Graphics.LEFT | Graphics.TOP);
		ScreenCanvas.clearPointRect();
		int h = Z.stringHeight(0) + 4;
		// Keeps the chosen item within the rows between the logo and the soft key's label.
		int rows = (ScreenCanvas.height - menuTop) / h - 1;
		if(currMenuItem < firstMenuItem) firstMenuItem = currMenuItem;
		if(currMenuItem >= firstMenuItem + rows) firstMenuItem = currMenuItem - rows + 1;
		for(int i = firstMenuItem, y = menuTop; i < menuCount && y + (h << 1) <= ScreenCanvas.height; i++)
		{
			if(!isShown(i)) continue;
			if(i == currMenuItem) drawSelection(g, y, h);
			Z.drawString(0, itemText(i), menuX, y + 2, Graphics.HCENTER);
			y += h;
		}
		drawSoftKeys(Z.getProperty("strSelect"), null);
	}

	/**
	 * Builds the menu background at the current screen size from menu.pack, laid out as the
	 * splash of Tetris.init; GameImage's shared table is left alone.
	 */
	static void initGraph()
	{
		menuBack = Image.createImage(ScreenCanvas.width, ScreenCanvas.height);
		Graphics g = menuBack.getGraphics();
		Image img = GameImage.loadImageFromPak("menu.pack","tile");
		for(int j=0; j<ScreenCanvas.height; j+=img.getHeight()){
			for(int i=0; i<ScreenCanvas.width; i+=img.getWidth()){
				g.drawImage(img, i, j, 0);
			}
		}
		img = GameImage.loadImageFromPak("menu.pack","girl_03");
		int tmpY = ScreenCanvas.height - img.getHeight();
		g.drawImage(img, 0, tmpY, 0);
		img = GameImage.loadImageFromPak("menu.pack","girl_01");
		g.drawImage(img, 0, tmpY, Graphics.LEFT | Graphics.BOTTOM);
		int tmpX = img.getWidth();
		tmpY = img.getHeight();
		img = GameImage.loadImageFromPak("menu.pack","logo");
		tmpX = Math.min(tmpX, ScreenCanvas.width - img.getWidth() - 10);
		tmpY = Math.max((tmpY - img.getHeight()) >> 1, 5);
		g.drawImage(img, tmpX, tmpY, 0);
		menuX = tmpX + (img.getWidth() >> 1);
		menuTop = tmpY + img.getHeight() + 4;
	}

	private static void drawSelection(Graphics g, int y, int h)
	{
		g.setColor(COL_SELECT);
		g.fillRect(altX, y, ScreenCanvas.width - (altX << 1), h);
		ScreenCanvas.setPointRect(ScreenCanvas.POINT_UK, 0, 0, ScreenCanvas.width, y);
		ScreenCanvas.setPointRect(ScreenCanvas.POINT_FK, 0, y, ScreenCanvas.width, h);
		ScreenCanvas.setPointRect(ScreenCanvas.POINT_DK, 0, y + h, ScreenCanvas.width, ScreenCanvas.height - y - h);
	}

	private static void drawSoftKeys(String leftSoft, String rightSoft)
	{
		int h = Z.stringHeight(1);
		if(leftSoft != null){
			Z.drawString(1, leftSoft, 2, ScreenCanvas.height, Graphics.LEFT | Graphics.BOTTOM);
			ScreenCanvas.setPointRect(ScreenCanvas.POINT_LSK, 0, ScreenCanvas.height - h, Z.stringWidth(1, leftSoft) + 4, h);
		}
		if(rightSoft != null){
			Z.drawString(1, rightSoft, ScreenCanvas.width - 2, ScreenCanvas.height, Graphics.RIGHT | Graphics.BOTTOM);
			int w = Z.stringWidth(1, rightSoft) + 4;
			ScreenCanvas.setPointRect(ScreenCanvas.POINT_RSK, ScreenCanvas.width - w, ScreenCanvas.height - h, w, h);
		}
	}

	// ALT MENU

	static int currAltItemNum = 0;
	private static String altTitle, altLeftSoft, altRightSoft, altText;
	private static String[] altItems, altLines;
	private static int altFirstLine = 0;
	private static int altVisible = 0;
	private static int altX = 4, altW = 0, altH = 0;

	static void initAltMenu(String title, String leftSoft, String rightSoft, String text, String[] items, int currItem)
	{
		altTitle = title;
		altLeftSoft = leftSoft;
		altRightSoft = rightSoft;
		altText = text;
		altItems = items;
		currAltItemNum = currItem;
		enterName = null;
		reinitGraphAltMenu();
	}

	/**
	 * Wraps the text to the current screen width again and shows it from its first line.
	 */
	static void reinitGraphAltMenu()
	{
		int lh = Z.stringHeight(0) + 2;
		altW = ScreenCanvas.width - (altX << 1);
		altH = ScreenCanvas.height - (altX << 1) - Z.stringHeight(1);
		altLines = Z.getLines(new String[]{altText}, altW - 8, 0, false);
		altVisible = (altH - lh - 4) / lh - (altItems == null ? 0 : altItems.length);
		altFirstLine = 0;
	}

	/**
	 * With items, Up and Down move currAltItemNum; otherwise they scroll a long text. Returns -1
	 * and -2 for the soft keys that have a label, -3 for Fire, otherwise 0.
	 */
	static int processAltMenu(boolean withItems)
	{
		int ret = 0;
		if(withItems){
			if(Z.KeyUp && currAltItemNum > 0) currAltItemNum--;
			if(Z.KeyDown && currAltItemNum < altItems.length - 1) currAltItemNum++;
		}else{
			if(Z.KeyUp && altFirstLine > 0) altFirstLine--;
			if(Z.KeyDown && altFirstLine + altVisible < altLines.length) altFirstLine++;
		}
		if(Z.SoftLeft && altLeftSoft != null) ret = -1;
		else if(Z.SoftRight && altRightSoft != null) ret = -2;
		else if(Z.KeyFire) ret = -3;
		clearMenuKeys();
		return ret;
	}

	static void drawAltMenu(Graphics g)
	{
		int lh = Z.stringHeight(0) + 2;
		g.drawImage(menuBack, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.setColor(COL_PANEL);
		g.fillRoundRect(altX, altX, altW, altH, 8, 8);
		ScreenCanvas.clearPointRect();
		Z.drawString(0, altTitle, ScreenCanvas.width >> 1, altX + 2, Graphics.HCENTER);
		int tmpY = altX + lh + 4;
		for(int i = altFirstLine; i < altLines.length && i < altFirstLine + altVisible; i++, tmpY += lh)
		{
			Z.drawString(0, altLines[i], altX + 4, tmpY, 0);
		}
		for(int i = 0; altItems != null && i < altItems.length; i++, tmpY += lh)
		{
			if(i == currAltItemNum) drawSelection(g, tmpY, lh);
			Z.drawString(0, altItems[i], ScreenCanvas.width >> 1, tmpY, Graphics.HCENTER);
		}
		if(enterName != null)
		{
			String name = new String(enterName);
			int x = (ScreenCanvas.width - Z.stringWidth(0, name)) >> 1;
			g.setColor(COL_SELECT);
			g.fillRect(x + Z.stringWidth(0, name.substring(0, enterPos)), tmpY,
					Z.stringWidth(0, name.substring(enterPos, enterPos + 1)), lh);
			Z.drawString(0, name, x, tmpY, 0);
			ScreenCanvas.drawEnterName(g, altX, tmpY, altW, altH);
		}
		drawSoftKeys(altLeftSoft, altRightSoft);
	}

	static void initAbout()
	{
		initAltMenu(Z.getProperty("__titleAbout"), Z.getProperty("strMenu"), null, Z.getProperty("__textAbout"), null, currAltItemNum);
	}

	// SCORE TABLE

	private static final int MAX_SCORES = 10;
	private static String[] scoreNames = new String[MAX_SCORES];
	private static int[] scores = new int[MAX_SCORES];
	private static int scoreCount = 0;

	/**
	 * Reads the table from the record store "score" and shows it; with upload the right soft key
	 * uploads it.
	 */
	static void initScore(boolean upload)
	{
		scoreCount = 0;
		RecordStore myStore = null;
		try
		{
			myStore = RecordStore.openRecordStore("score", true);
			if(myStore.getNumRecords() != 0)
			{
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(myStore.getRecord(1)));
				int count = dis.readByte();
				for(; scoreCount < count; scoreCount++){
					scoreNames[scoreCount] = dis.readUTF();
					scores[scoreCount] = dis.readInt();
				}
				dis.close();
			}
		}catch (Exception rse){
			rse.printStackTrace();
		}
		finally
		{
			closeStore(myStore);
		}
		StringBuffer text = new StringBuffer();
		for(int i=0; i<scoreCount; i++){
			if(i > 0) text.append('\n');
			text.append((i + 1) + ". " + scoreNames[i] + " " + scores[i]);
		}
		initAltMenu(Z.getProperty("__titleScore"), Z.getProperty("strMenu"), upload ? Z.getProperty("strUpload") : null, text.toString(), null, currAltItemNum);
	}

	/**
	 * Puts the row into the table by score, below the rows with the same score, keeps the best
	 * ten, saves the table and shows it.
	 */
	static void addScore(String name, int score)
	{
		if(scoreCount < MAX_SCORES || score > scores[MAX_SCORES - 1])
		{
			insertScore(name, score);
		}
		initScore(true);
	}

	private static void insertScore(String name, int score)
	{
		int i = scoreCount < MAX_SCORES ? scoreCount++ : MAX_SCORES - 1;
		for(; i > 0 && scores[i - 1] < score; i--){
			scoreNames[i] = scoreNames[i - 1];
			scores[i] = scores[i - 1];
		}
		scoreNames[i] = name;
		scores[i] = score;

		RecordStore myStore = null;
		try
		{
			myStore = RecordStore.openRecordStore("score", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(scoreCount);
			for(i=0; i<scoreCount; i++){
				dos.writeUTF(scoreNames[i]);
				dos.writeInt(scores[i]);
			}
			byte[] data = baos.toByteArray();
			if(myStore.getNumRecords() != 0) myStore.setRecord(1, data, 0, data.length);
			else myStore.addRecord(data, 0, data.length);
			dos.close();
		}catch (Exception rse){
			rse.printStackTrace();
		}
		finally
		{
			closeStore(myStore);
		}
	}

	private static void closeStore(RecordStore myStore)
	{
		try
		{
			if(myStore != null) myStore.closeRecordStore();
		}
		catch (Exception e) {}
	}

	/**
	 * Sends the table's rows, one "name;score" line a row, by POST to the address URL_SCORE; true
	 * where the server answers 200.
	 */
	static boolean UploadScores()
	{
		HttpConnection c = null;
		try
		{
			c = (HttpConnection) Connector.open(Z.getProperty("URL_SCORE"));
			c.setRequestMethod(HttpConnection.POST);
			OutputStream os = c.openOutputStream();
			for(int i=0; i<scoreCount; i++){
				os.write((scoreNames[i] + Z.OBJ_DELIMITER + scores[i] + "\n").getBytes("UTF-8"));
			}
			os.close();
			return c.getResponseCode() == HttpConnection.HTTP_OK;
		}catch (Exception e){
			System.out.println("upload failed: " + e);
			return false;
		}
		finally
		{
			try { c.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Sends "name;score" by SMS to the number SMS_NUM; true when sent.
	 */
	static boolean sendSMS(int score)
	{
		try
		{
			MessageConnection c = (MessageConnection) Connector.open("sms://" + Z.getProperty("SMS_NUM"));
			TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
			m.setPayloadText(strLastName + Z.OBJ_DELIMITER + score);
			c.send(m);
			c.close();
			return true;
		}catch (Exception e){
			System.out.println("SMS failed: " + e);
			return false;
		}
	}

	// NAME ENTRY

	static String strLastName = Z.getProperty("strName");
	private static final String NAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";
	private static final int NAME_LENGTH = 10;
	private static char[] enterName = null;
	private static int enterPos = 0;

	static void initEnterName(int score)
	{
		initAltMenu(Z.getProperty("__titleName"), Z.getProperty("__strOk"), null, Z.getProperty("__textName") + " " + score, null, currAltItemNum);
		enterName = (strLastName + "          ").substring(0, NAME_LENGTH).toCharArray();
		enterPos = 0;
	}

	/**
	 * Up and Down change the character under the cursor, Left and Right move the cursor; Fire or
	 * the left soft key confirm. A name of spaces alone keeps the last name.
	 */
	static boolean processEnterName()
	{
		int c = NAME_CHARS.indexOf(enterName[enterPos]);
		int n = NAME_CHARS.length();
		if(Z.KeyUp) enterName[enterPos] = NAME_CHARS.charAt((c + 1) % n);
		if(Z.KeyDown) enterName[enterPos] = NAME_CHARS.charAt((c + n - 1) % n);
		if(Z.KeyLeft && enterPos > 0) enterPos--;
		if(Z.KeyRight && enterPos < NAME_LENGTH - 1) enterPos++;
		if(Z.KeyFire || Z.SoftLeft)
		{
			String name = new String(enterName).trim();
			if(name.length() > 0) strLastName = name;
			enterName = null;
			return true;
		}
		return false;
	}
}
