/*
 * Loads bitmaps from a pack resource and draws them by name. The pack holds a count, that many UTF
 * names, one shared palette block, then a width, height and CRC for each image, and finally a
 * length-prefixed pixel block for each image in name order. initManager decodes every entry into a
 * static name-to-Image table, while loadImageFromPak decodes a single entry without touching the
 * table. getImage resolves a name against the table into a GameImage handle, and draw looks the
 * name up again on each call, so handles go blank after deinitManager.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameImage {
    /**
     * Shared by every handle; null between deinitManager and the next initManager, which is why
     * draw and getImage test it first.
     */
    private static Hashtable items = new Hashtable();
    private GameImage(String imgname, int imgwidth, int imgheight) {
        name = imgname;
        width = imgwidth;
        height = imgheight;
    }

    int width, height;
    String name;

    /**
     * Draws nothing if the table is gone or no longer holds this name, for example after a reload
     * from a different pack.
     */
    void draw(Graphics g, int x, int y) {
        if (items == null)
            return;
        Image img = (Image) items.get(name);
        if ((img != null) && (g != null))
            g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
    }

    static void initManager(String strFileName) {
        // Any previous table is dropped before the new one is built, so images from two packs
        // never mix.
        deinitManager();
        items = new Hashtable();
        DataInputStream dis = new DataInputStream(Z.getResourceAsStream(strFileName));
        try {
            short count = dis.readShort();
            String[] names = new String[count];
            for (int i = 0; i < count; i++)
            	names[i] = dis.readUTF();
            short paletteLength = dis.readShort();
            byte[] palette = new byte[paletteLength];
            dis.readFully(palette);
            short[] w = new short[count], h = new short[count];
            int[] crcs = new int[count];
            for (int i = 0; i < count; i++) {
                w[i] = dis.readShort();
                h[i] = dis.readShort();
                crcs[i] = dis.readInt();
            }
            // Each pixel block is turned into an Image at once and its buffers are released before
            // the next one is read, so only one rebuilt stream is in memory at a time.
            for (int i = 0; i < count; i++) {
                short len = dis.readShort();
                byte[] data = new byte[len];
                dis.readFully(data);               // pixels
                // rebuild a PNG stream around the stored palette and pixel data
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // The width and height go into the header chunk and the stored CRC closes it; the
                // palette and pixel bytes are appended as stored, so they must already be complete
                // chunks for createImage to accept them.
                dos.writeInt(0x89504e47);
                dos.writeInt(0x0d0a1a0a);
                dos.writeInt(13);
                dos.writeInt(0x49484452);
                dos.writeInt(w[i]);
                dos.writeInt(h[i]);
                dos.writeInt(0x08030000);
                dos.writeByte(0);
                dos.writeInt(crcs[i]);
                dos.write(palette);                // palette
                dos.write(data);
                // Zero-length end chunk with its CRC.
                dos.writeInt(0);
                dos.writeInt(0x49454E44);
                dos.writeInt(0xae426082);
                dos.close();
                data = null;
                byte[] result = baos.toByteArray();
                baos.close();
                Image gi = Image.createImage(result, 0, result.length);
                result = null;
                items.put(names[i], gi);
                System.gc();
            }
        }
        catch (Exception e) {
        } finally {
            try {
                dis.close();
            }
            catch (Exception e1) {
            }
        }
        Z.sleep(10);
    }

    /**
     * Tries the exact name first, then the name without its last three characters, so "menu_de"
     * falls back to "menu"; names of three characters or fewer get no fallback.
     */
    private static String getActualStr(String name) {
        Image img = (Image) items.get(name);
        if (img == null) {
	    	if (name.length() > 3) {
		    	name = name.substring(0, name.length() - 3);
	            img = (Image) items.get(name);
			}
        }
        return (img != null) ? name : null;
    }

    /**
     * The handle takes the resolved name and the Image's size at this moment; null when the table
     * is down or neither name is present.
     */
    static GameImage getImage(String name) {
        if (items == null)
            return null;
        String str = getActualStr(name);
        GameImage gm = null;
        if (str != null)
        gm = new GameImage(str, ((Image) items.get(str)).getWidth(), 
        	                   ((Image) items.get(str)).getHeight());
        return gm;
    }

	static Image loadImageFromPak(String fileName, String imageName) {
		DataInputStream dis = null;
		try {
			byte[] result = null;
			int index = -1;
			dis = new DataInputStream(Z.getResourceAsStream(fileName));
			short qty = dis.readShort();
			String[] names = new String[qty];
			// Every name is read, even after a match, because the stream must reach the palette;
			// with duplicate names the last match wins.
			for (int i = 0; i < qty; i++) {
				names[i] = dis.readUTF();
				if (names[i].equals(imageName))
					index = i;
			}
			if (index != -1)
			{
				short paletteLength = dis.readShort();
				byte[] palette = new byte[paletteLength];
				dis.readFully(palette);
				short[] w = new short[qty], h = new short[qty];
				int[] crcs = new int[qty];
				for (int i = 0; i < qty; i++) {
					w[i] = dis.readShort();
					h[i] = dis.readShort();
					crcs[i] = dis.readInt();
				}
				// skip not needed data				
				for (int i = 0; i < index; i++) {
					short len = dis.readShort();
					if (len > 1024) {
						byte[] tmpBytes = new byte[1024];
						while (len > 1024) {
							dis.readFully(tmpBytes);
							len -= 1024;
						} 	
					}									
					if (len > 0) {
						byte[] tmpBytes = new byte[len];
						dis.readFully(tmpBytes);
					}
				} 
				// read needed data
				short len = dis.readShort();
				byte[] data = new byte[len];
				dis.readFully(data);               // pixels
				// closing stream
				dis.close();
				// rebuild a PNG stream around the stored palette and pixel data
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(0x89504e47);
				dos.writeInt(0x0d0a1a0a);
				dos.writeInt(13);
				dos.writeInt(0x49484452);
				dos.writeInt(w[index]);
				dos.writeInt(h[index]);
				dos.writeInt(0x08030000);
				dos.writeByte(0);
				dos.writeInt(crcs[index]);
				dos.write(palette);                // palette
				dos.write(data);
				dos.writeInt(0);
				dos.writeInt(0x49454E44);
				dos.writeInt(0xae426082);
				dos.close();
				result = baos.toByteArray();
				baos.close();
				return Image.createImage(result, 0, result.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dis.close();
			}
			catch (Exception e1) {
			}
		}
		return null;
	}	
	
    /**
     * Tries "/name.img", then ".png", then ".jpg" and stops at the first that loads; each failure
     * prints a line, and null comes back when all three fail.
     */
    static Image loadImage(String fileName) {
        Image img = null;
        String fileExtensions [] = { ".img" , ".png" , ".jpg"};
        for (int i = 0; i < fileExtensions.length && img == null; i++)
        {   
            try
            {   
                img = Image.createImage("/" + fileName + fileExtensions[i]);
            }
            catch (Exception e)
            {
                System.out.println("file " + fileName + " not loaded...");
            }
        }
        return img;
    }

    /**
     * Handles from getImage stay valid objects but draw nothing until initManager runs again.
     */
    public static void deinitManager() {
        if (items != null)
			items.clear();
        items = null;
        System.gc();
    }
}
