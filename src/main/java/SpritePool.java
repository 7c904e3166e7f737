/*
 * Loads the images this code draws and records draw requests so they can be painted later. Named
 * images load lazily from /images into a cache indexed by their position in imageNames. Map images
 * are unpacked from a packed resource into four banks, addressed by ids of 500 and above. Each add
 * method fills one slot of a 500-entry ring of parallel arrays and appends that slot number to
 * queueIds; many of them first cull against the 240x320 view. drawSlot later replays one slot onto
 * a Graphics, offset by MapRenderer's view origin. The same class also holds readers for .dat
 * resources that share one header layout, helpers that draw numbers from glyph strips, and integer
 * sine, cosine and square-root routines.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpritePool {
	/**
	 * Same value as the literal 500 that getBankImage and drawImageRegion use to split plain image
	 * ids from bank ids.
	 */
	public static final int MAX_SLOTS = 500;

	/**
	 * An image's id is its position in this array, and loadImageNamed turns the entry into
	 * /images/<name>.png. Appending a name keeps every existing id valid, but inserting or
	 * reordering entries shifts the ids of all later names. imageCache is sized from this array's
	 * length.
	 */
	public static final String[] imageNames = {"arrow", "b0", "b1", "b2", "battlefire", "battleicon", "battlemp", "battlemp2", "battleqi", "battleselect", "battlestr", "bbg1", "bCloud", "bg0", "bg1", "bg2", "bing", "bomb", "bomb1", "bt_arrow1", "bt_arrow2", "bt_num", "bt_num1", "bt_num2", "bt_num4", "bt_numxx", "bt_uinum", "char2", "char4", "chNum", "cloud", "combo1", "combonum", "combostr", "countstr", "cp", "critNum", "dead", "dis", "Dq01", "Dq02", "Dq04", "Dq05", "Dq06", "Ds01", "Ds02", "Ds03", "Ds04", "Ds05", "Ds06", "Ds07", "Ds08", "Ds09", "Ds10", "Ds11", "Ds12", "Ds13", "Ds14", "Ds15", "Ds16", "Ds17", "Ds18", "Ds19", "Ds20", "Ds21", "Ds22", "Ds23", "Ds24", "Ds25", "Ds26", "Ds27", "Ds28", "Ds29", "Ds30", "Ds31", "Ds32", "Ds33", "Ds34", "Ds35", "Ds36", "Ds37", "Ds38", "Ds39", "Ds40", "eft1", "eft10", "eft11", "eft12", "eft13", "eft14", "eft15", "eft16", "eft17", "eft18", "eft19", "eft2", "eft20", "eft21", "eft22", "eft23", "eft24", "eft25", "eft26", "eft27", "eft28", "eft29", "eft3", "eft30", "eft31", "eft32", "eft33", "eft34", "eft35", "eft36", "eft37", "eft38", "eft39", "eft4", "eft40", "eft41", "eft42", "eft43", "eft44", "eft45", "eft46", "eft47", "eft48", "eft49", "eft5", "eft50", "eft51", "eft52", "eft53", "eft54", "eft55", "eft56", "eft57", "eft58", "eft59", "eft6", "eft60", "eft61", "eft62", "eft63", "eft64", "eft65", "eft66", "eft67", "eft68", "eft69", "eft7", "eft70", "eft71", "eft72", "eft73", "eft74", "eft75", "eft8", "eft9", "equicon", "equipimg1", "ex1", "ex2", "ex3", "ex4", "ex5", "f0", "f1", "f10", "f11", "f12", "f13", "f14", "f15", "f16", "f17", "f18", "f19", "f2", "f20", "f21", "f22", "f23", "f24", "f25", "f26", "f27", "f29", "f3", "f30", "f31", "f32", "f33", "f34", "f35", "f36", "f37", "f38", "f39", "f4", "f40", "f41", "f42", "f43", "f44", "f45", "f46", "f47", "f48", "f49", "f5", "f50", "f51", "f52", "f53", "f54", "f55", "f56", "f57", "f58", "f59", "f6", "f60", "f61", "f7", "f8", "f9", "fire", "firepan", "flash", "fukong", "grass", "hammer", "head0", "head1", "head10", "head11", "head12", "head13", "head14", "head15", "head16", "head17", "head18", "head2", "head3", "head4", "head5", "head6", "head7", "head8", "head9", "hp", "hua", "iscon", "itembg", "itemicon", "itemicon2", "itemstr", "jisha", "kj_f", "lantern", "levbg", "levstr", "loading", "mainmenustr", "maparrow1", "maparrow2", "menuarrow", "menubg1", "menubg2", "menubg3", "menubg4", "menuborder1", "menuborder2", "menuborder3", "menuborder4", "menustr1", "menutitle1", "menutitle2", "menutitle3", "menutitle4", "menuword", "menuzhu", "minigameBG", "minigameoption", "miss", "money", "moneyicon", "moneynum", "moon", "more_word", "niao", "num0", "num1", "num2", "num3", "num4", "num5", "num6", "openimg", "posstr", "powerNum", "propicon", "propstr", "round", "s0", "s1", "s10", "s11", "s12", "s13", "s14", "s15", "s16", "s17", "s18", "s19", "s2", "s20", "s21", "s22", "s23", "s24", "s25", "s26", "s27", "s28", "s29", "s3", "s30", "s31", "s32", "s33", "s34", "s35", "s36", "s37", "s38", "s39", "s4", "s40", "s41", "s42", "s43", "s44", "s45", "s46", "s47", "s48", "s49", "s5", "s50", "s51", "s52", "s53", "s54", "s55", "s56", "s57", "s58", "s59", "s6", "s60", "s61", "s62", "s63", "s64", "s65", "s66", "s67", "s68", "s69", "s7", "s70", "s71", "s72", "s73", "s74", "s75", "s76", "s77", "s78", "s79", "s8", "s80", "s9", "scroll", "select", "snows", "sp", "st0", "st1", "st2", "st3", "st4", "st5", "statestr", "stick", "super", "talentIcon", "taskflag", "taskflag2", "taskstr", "taskstr2", "teamstr", "time", "title", "tmp", "ui_back", "ui_more", "up", "wCloud", "yesnobg", "zi", "teamstr2", "arrow2", "money2", "fametimestr", "qi", "teach", "f28", "f62", "mapstr", "cg"};

	/**
	 * Draws a non-negative value as glyphs cut from a sheet in which each digit d sits at column d
	 * of row `row`. Every glyph is queued with anchor 36, which is BOTTOM|LEFT in MIDP Graphics,
	 * so y is the baseline of the digits. With align 1 the number is right-aligned: its last digit
	 * ends at x. Any other align value starts the first digit at x.
	 */
	public static void drawNumberSpaced(int value, int imageId, int row, int x, int y, int digitW, int digitH, int spacing, int align, int depth) {
		// Left-to-right path. For value 305 digitCount gives 3, so exponent starts at 2. It draws
		// 3 at x, then 0 at x+digitW+spacing, then 5 at x+2*(digitW+spacing).
		if (align != 1) {
			int remain = value;
			int exponent = SpritePool.digitCount(remain) - 1;
			int offset = 0;
			while (exponent >= 0) {
				// Integer division by 10^exponent isolates the leading digit of what is left; the
				// modulo on the next step drops that digit.
				int digit = remain / SpritePool.powInt(10, exponent);
				// The source rectangle is column digit*digitW and row row*digitH of the sheet, one
				// glyph in size.
				SpritePool.addImageRegion(imageId, x + offset, y, digit * digitW, row * digitH, digitW, digitH, 36, (byte) 0, depth);
				remain %= SpritePool.powInt(10, exponent);
				exponent--;
				offset += digitW + spacing;
			}
			return;
		}
		// Right-aligned path. It draws the last digit at x and recurses on value/10 one step to
		// the left. For 305 it draws 5 at x, 0 at x-(digitW+spacing) and 3 at
		// x-2*(digitW+spacing). A value of 0 draws a single 0.
		int remain = value;
		int digit = remain % 10;
		SpritePool.addImageRegion(imageId, x, y, digit * digitW, row * digitH, digitW, digitH, 36, (byte) 0, depth);
		if (remain / 10 > 0) {
			// right-aligned: remaining digits are drawn to the left
			SpritePool.drawNumberSpaced(remain / 10, imageId, row, x - digitW - spacing, y, digitW, digitH, spacing, 1, depth);
		}
	}

	/**
	 * Draws value from a single-row glyph strip in which digit d starts at d*digitW. The dummy
	 * argument is not read. When leftAligned is true, digits run rightwards from x with anchor 36
	 * (BOTTOM|LEFT). Otherwise they run leftwards from x with anchor 40 (BOTTOM|RIGHT), so the
	 * number ends at x.
	 */
	public static void drawDigitsRun(int value, int imageId, int dummy, int x, int y, int digitW, int digitH, int spacing, boolean leftAligned, int depth) {
		int exponent = -1;
		int remain = value;
		// Ten entries are enough for any non-negative int, whose largest value has ten decimal
		// digits. Entry 0 holds the least significant digit.
		int[] digitTable = new int[10];
		// The do-while runs at least once, so a value of 0 still stores one 0 digit, and exponent
		// ends as the index of the most significant digit.
		do {
			exponent++;
			digitTable[exponent] = remain % 10;
			remain /= 10;
		} while (remain > 0);
		if (leftAligned) {
			// Walks from the most significant digit down. For 472 it draws 4, 7 and 2 from left to
			// right.
			for (int i = exponent; i >= 0; i--) {
				SpritePool.addImageRegion(imageId, x, y, digitTable[i] * digitW, 0, digitW, digitH, 36, (byte) 0, depth);
				x += spacing + digitW;
			}
			return;
		}
		// Walks from the least significant digit up, each glyph right-anchored one step further
		// left. For 472 it draws 2 at x, then 7, then 4, so the number still reads 472 from left
		// to right.
		for (int i = 0; i <= exponent; i++) {
			SpritePool.addImageRegion(imageId, x, y, digitTable[i] * digitW, 0, digitW, digitH, 40, (byte) 0, depth);
			x -= spacing + digitW;
		}
	}

	/**
	 * Draws "left separator right" centred on centerX, with all three parts taken from one strip
	 * image. The separator is centred on centerX. leftValue ends `spacing` pixels to its left, and
	 * rightValue starts `spacing` pixels to its right.
	 */
	public static void drawNumberCentered(int leftValue, int rightValue, int imageId, int centerX, int y, int spacing, int depth) {
		// the strip holds 11 glyphs: digits 0-9 and a separator
		int glyphWidth = SpritePool.getImage(imageId).getWidth() / 11;
		int glyphHeight = SpritePool.getImage(imageId).getHeight();
		// The separator is the eleventh glyph, so its source x is 10*glyphWidth. Anchor 36 puts
		// its left edge at centerX-glyphWidth/2; with 10-pixel glyphs and centerX 120, that is x
		// 115.
		SpritePool.addImageRegion(imageId, centerX - glyphWidth / 2, y, 10 * glyphWidth, 0, glyphWidth, glyphHeight, 36, (byte) 0, depth);
		// Right-anchored run (leftAligned false), so the left number's last digit ends just before
		// the separator's left edge minus spacing.
		SpritePool.drawDigitsRun(leftValue, imageId, 0, centerX - glyphWidth / 2 - spacing, y, glyphWidth, glyphHeight, spacing, false, depth);
		// Starts at the separator's right edge plus spacing and runs rightwards.
		SpritePool.drawDigitsRun(rightValue, imageId, 0, centerX - glyphWidth / 2 + glyphWidth + spacing, y, glyphWidth, glyphHeight, spacing, true, depth);
	}

	/**
	 * Reads four bytes as a big-endian 32-bit value, most significant byte first. The caller must
	 * make sure four bytes remain, because read() returns -1 at end of stream.
	 */
	public static final int readInt32(InputStream in) throws Exception {
		return in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();
	}

	/**
	 * Reads two bytes big-endian and narrows them to a short, so a first byte of 0x80 or above
	 * gives a negative result.
	 */
	public static final short readInt16(InputStream in) throws Exception {
		return (short) (in.read() << 8 | in.read());
	}

	/**
	 * Returns floor(sqrt(n*10000)), which is the square root of n in fixed point with two decimal
	 * places. For n 2, scaled is 20000 and the result is 141, meaning 1.41. Zero and negative
	 * input return 0. n must stay below roughly 9.2e14 so that n*10000 fits in a long.
	 */
	public static final long sqrtLong(long n) {
		if (n > 0L) {
			// Newton iteration on n * 10000 from above, result scaled by 100
			long scaled = n * 10000L;
			long s1 = scaled;
			long s2;
			do {
				s2 = s1;
				// Newton step x = (s/x + x)/2. Starting at or above the root, integer Newton only
				// decreases until it reaches the floor of the root.
				s1 = (scaled / s1 + s1) / 2L;
			} while (s1 < s2);
			return s2;
		}
		return 0L;
	}

	/**
	 * Sine of 0, 10, 20 … 90 degrees scaled by 1000; for example, index 3 is sin 30° = 500.
	 */
	public static final int[] SIN_COARSE = new int[]{0, 174, 342, 500, 643, 766, 866, 940, 985, 1000};

	/**
	 * Coarse sine scaled by 1000, read from SIN_COARSE in 10-degree steps. For 45 the index is
	 * 9-|90-45|/10 = 5, giving 766, the value for 50°. For 200 the second branch takes index
	 * 9-|270-200|/10 = 2 and negates it, giving -342. deg must be non-negative, because Java's %
	 * keeps the sign and a negative remainder would produce an index outside the table.
	 */
	public int sinDeg(int deg) {
		if (180 - (deg % 360) >= 0) {
			return SIN_COARSE[(9 - Math.abs(90 - (deg % 360)) / 10)];
		}
		return SIN_COARSE[9 - Math.abs(270 - deg % 360) / 10] * -1;
	}

	/**
	 * Coarse cosine scaled by 1000, chosen by quadrant. 30 takes index 9-3 = 6 and gives 866. 300
	 * falls in the fourth quadrant and takes 300%90/10 = 3, giving 500. 120 uses (120-90)/10 = 3
	 * negated, giving -500. 200 uses 9-200%90/10 = 7 negated, giving -940. As with sinDeg, deg
	 * must be non-negative.
	 */
	public int cosDeg(int deg) {
		if (90 - deg % 360 >= 0 || deg % 360 - 270 >= 0) {
			if (90 - deg % 360 >= 0) {
				return SIN_COARSE[(9 - deg % 360 / 10)];
			}
			return SIN_COARSE[(deg % 360 % 90 / 10)];
		}
		if (180 - deg % 360 >= 0) {
			return SIN_COARSE[(deg % 360 - 90) / 10] * -1;
		}
		return SIN_COARSE[(9 - deg % 360 % 90 / 10)] * -1;
	}

	/**
	 * Lazily filled cache with one entry per imageNames entry. A null entry means the image is not
	 * loaded, or was released, or failed to load.
	 */
	private static Image[] imageCache = new Image[imageNames.length];
	/**
	 * Four banks of map images, each an array filled by loadMapImages and addressed by id/500. A
	 * bank stays null until it is loaded and again after releaseBanksExcept drops it.
	 */
	private static Image[][] imageBanks = new Image[4][];

	/**
	 * Returns the cached image for an imageNames index, loading it on first use. If the load
	 * fails, null is cached and returned, so the next call tries the file again. An index outside
	 * imageNames throws ArrayIndexOutOfBoundsException.
	 */
	public static Image getImage(int nameIndex) {
		Image img = imageCache[nameIndex];
		if (img == null) {
			imageCache[nameIndex] = SpritePool.loadImageNamed(imageNames[nameIndex]);
			img = imageCache[nameIndex];
		}
		return img;
	}

	// ids of 500 and above address bank images: bank = id / 500, slot = id % 500
	public static Image getBankImage(int id, int variation) {
		// For example, id 1203 reads bank 2, slot 203. The variation argument plays no part in the
		// lookup.
		return imageBanks[id / 500][id % 500];
	}

	/**
	 * Loads the images listed in names from /mapPackage.dat into bank `bank`, so that names[i]
	 * ends up in slot i. The package starts with a 16-bit 'A' marker and a 16-bit entry count.
	 * Then come the names, each as a length byte followed by UTF-8 bytes. Then a start and end
	 * offset per entry, counted from the end of that table, followed by the data. Entries are read
	 * in ascending package order because the stream can only move forward.
	 */
	public static void loadMapImages(String[] names, int bank) {
		InputStream in = "".getClass().getResourceAsStream("/mapPackage.dat");
		String[] fileNames = null;
		byte[] fileBuf = null;
		int i;
		short totalFiles = 0;
		try {
			// The first two bytes must equal the character 'A'. Any other value prints a message
			// and returns with the bank left untouched.
			i = SpritePool.readInt16(in);
			if ((char) i == 'A') {
				totalFiles = SpritePool.readInt16(in);
				fileNames = new String[totalFiles];
				for (i = 0; i < fileNames.length; i++) {
					// The length prefix is one unsigned byte, so a name can be at most 255 UTF-8
					// bytes long.
					int nameLen = in.read();
					fileBuf = new byte[nameLen];
					in.read(fileBuf);
					fileNames[i] = new String(fileBuf, "UTF-8");
				}
			} else {
				System.out.println("map file format error");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Dropping the old array first makes the previous bank's images unreachable before the new
		// array is allocated.
		imageBanks[bank] = null;
		imageBanks[bank] = new Image[names.length];
		int[] idArray = new int[names.length];
		int[] fileIndex = new int[names.length];
		// Maps each requested name to its package index. fileIndex keeps that index in request
		// order; idArray gets a copy that is sorted below. When the package holds a name more than
		// once, the last match wins.
		for (i = 0; i < names.length; i++) {
			for (int j = 0; j < fileNames.length; j++) {
				if (names[i].equals(fileNames[j])) {
					fileIndex[i] = j;
					idArray[i] = j;
				}
			}
		}
		int streamPos;
		// sort file indices so the stream is read front to back
		for (i = 0; i < idArray.length; i++) {
			for (int j = i + 1; j < idArray.length; j++) {
				if (idArray[i] > idArray[j]) {
					// XOR swap of two distinct slots (j is always greater than i); it exchanges
					// the values without a temporary.
					idArray[i] ^= idArray[j];
					idArray[j] = idArray[i] ^ idArray[j];
					idArray[i] ^= idArray[j];
				}
			}
		}
		byte[] imgBuf = null;
		try {
			// Two ints per package entry: the start offset at 2k and the end offset at 2k+1.
			int[] offsets = new int[totalFiles << 1];
			for (i = 0; i < offsets.length; i++) {
				offsets[i] = SpritePool.readInt32(in);
			}
			for (streamPos = 0, i = 0; i < idArray.length; i++) {
				// For entry k the data lies between offsets[2k] and offsets[2k+1]. Entry 3 with
				// offsets 1200 and 1850 is a 650-byte PNG.
				int start = offsets[(idArray[i] << 1)];
				int length = offsets[(idArray[i] << 1) + 1] - start;
				// streamPos tracks how far into the data area the stream already is, so skip is
				// the gap since the previous entry ended. Ascending order keeps this gap
				// non-negative.
				int skip = start - streamPos;
				imgBuf = new byte[length];
				in.skip(skip);
				in.read(imgBuf, 0, length);
				// Stores the decoded image in the slot of the first requested name that maps to
				// this package entry.
				for (int j = 0; j < fileIndex.length; j++) {
					if (fileIndex[j] == idArray[i]) {
						imageBanks[bank][j] = Image.createImage(imgBuf, 0, imgBuf.length);
						break;
					}
				}
				// The stream now sits at the end of this entry, which is where the next skip is
				// measured from.
				streamPos = length + start;
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sine of each whole degree from 0 to 90 in 16.16 fixed point, so 65536 stands for 1.0 and
	 * index 30 holds 32767 (about 0.5).
	 */
	private static final int[] SIN_TABLE = {0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742, 15854, 16961, 18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752, 30767, 31772, 32767, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695, 45525, 46340, 47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 55577, 56175, 56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496, 65526, 65536};

	/**
	 * Full-circle sine in 16.16 fixed point built from the quarter-wave SIN_TABLE by symmetry. 150
	 * reads index 30 and gives 32767. 210 reads index 30 negated. For -30, adding 3600 gives 3570,
	 * and 3570 % 360 is 330, which reads -SIN_TABLE[30] = -32767.
	 */
	public static int sinScaled(int degree) {
		// Adding 3600 keeps the operand of % positive for any degree above -3600, so negative
		// angles wrap into 0..359.
		int deg = (degree + 3600) % 360;
		if (deg <= 90) {
			return SIN_TABLE[deg];
		} else if (deg <= 180) {
			return SIN_TABLE[180 - deg];
		} else if (deg <= 270) {
			return -SIN_TABLE[deg - 180];
		} else {
			return -SIN_TABLE[360 - deg];
		}
	}

	public static Image createImage(int width, int height) {
		return Image.createImage(width, height);
	}

	/**
	 * Loads /images/<name>.png from the application's resources. On failure it prints the name and
	 * stack trace and returns null.
	 */
	public static Image loadImageNamed(String name) {
		try {
			return Image.createImage("/images/" + name + ".png");
		} catch (Exception e) {
			System.out.println("imgName:" + name);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only clears the cache reference; the next getImage for this id loads the file again.
	 */
	public static void releaseImage(int nameIndex) {
		imageCache[nameIndex] = null;
	}

	/**
	 * Clears every cached image whose id is not in keepIds, checking each cache entry against the
	 * whole list. An empty keepIds clears the entire cache. Banks are not affected.
	 */
	public static void releaseImagesExcept(int[] keepIds) {
		for (int i = 0; i < imageCache.length; i++) {
			boolean canRelease = true;

			for (int k = 0; k < keepIds.length; k++) {
				if (keepIds[k] == i) {
					canRelease = false;
					break;
				}
			}

			if (canRelease) {
				releaseImage(i);
			}
		}
	}

	/**
	 * Drops every image bank whose number is not in keepBanks. A dropped bank must be reloaded
	 * with loadMapImages before any id addressing it is drawn.
	 */
	public static void releaseBanksExcept(int[] keepBanks) {
		for (int bank = 0; bank < imageBanks.length; bank++) {
			boolean canRelease = true;

			for (int k = 0; k < keepBanks.length; k++) {
				if (keepBanks[k] == bank) {
					canRelease = false;
					break;
				}
			}

			if (canRelease) {
				imageBanks[bank] = null;
			}
		}
	}

	// draw commands are kept in parallel arrays; kind selects the primitive drawn by drawSlot
	static int idx = 0;
	public static final int MAX_QUEUE = 500;
	/**
	 * Order in which slots were filled: each commit appends the slot number just used.
	 */
	public static int[] queueIds = new int[MAX_QUEUE];
	/**
	 * Count of entries in queueIds. commitIdx only increments it, so the consumer of queueIds must
	 * reset it to 0 before 500 commits pile up, or the store in commitIdx throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static short queueHead = 0;
	/**
	 * Source rectangle within the image for image slots. For kind 6 text, these four arrays hold
	 * the clip rectangle in world coordinates instead.
	 */
	static short[] srcX = new short[MAX_QUEUE];
	static short[] srcY = new short[MAX_QUEUE];
	static short[] srcW = new short[MAX_QUEUE];
	static short[] srcH = new short[MAX_QUEUE];
	static short[] posX = new short[MAX_QUEUE];
	static short[] posY = new short[MAX_QUEUE];
	/**
	 * Width and height for shape slots. For kind 3 lines they hold the end point in world
	 * coordinates.
	 */
	static short[] argW = new short[MAX_QUEUE];
	static short[] argH = new short[MAX_QUEUE];
	/**
	 * Start angle and span for arcs. For round rectangles (kind 0) they are passed as the corner
	 * arc width and height.
	 */
	static short[] arcStart = new short[MAX_QUEUE];
	static short[] arcSpan = new short[MAX_QUEUE];
	/**
	 * The depth value passed to each add method, stored per slot as a short.
	 */
	static short[] depth = new short[MAX_QUEUE];
	static short[] imageId = new short[MAX_QUEUE];
	static int[] anchor = new int[MAX_QUEUE];
	/**
	 * Flip code for image slots: 1 mirrors horizontally, 2 flips vertically and 3 does both, as
	 * translated in drawImageRegion.
	 */
	static byte[] flip = new byte[MAX_QUEUE];
	static boolean[] filled = new boolean[MAX_QUEUE];
	static int[] color = new int[MAX_QUEUE];
	/**
	 * Text for kinds 4 and 6. drawSlot clears the entry after drawing so the slot does not keep
	 * the string alive.
	 */
	static String[] text = new String[MAX_QUEUE];
	static byte[] kind = new byte[MAX_QUEUE];
	static int tempIndex;
	static int tempCount;
	static int tempValue;

	/**
	 * Queues an entire image, with its size taken from the cached image. The call is skipped when
	 * isVisible rejects the position for this anchor. This calls getImage, so it only works for
	 * ids below 500.
	 */
	public static void addImage(int id, int x, int y, int anchor, byte flip, int depth) {
		// getImage loads the image here if it is not cached yet, so the first add of an image also
		// pays for its load.
		if (!SpritePool.isVisible(x, y, getImage(id).getWidth(), getImage(id).getHeight(), anchor)) {
			return;
		}
		SpritePool.imageId[idx] = (short) id;
		SpritePool.posX[idx] = (short) x;
		SpritePool.posY[idx] = (short) y;
		SpritePool.srcX[idx] = 0;
		SpritePool.srcY[idx] = 0;
		SpritePool.srcW[idx] = (short) getImage(id).getWidth();
		SpritePool.srcH[idx] = (short) getImage(id).getHeight();
		SpritePool.anchor[idx] = anchor;
		SpritePool.flip[idx] = flip;
		SpritePool.depth[idx] = (short) depth;
		SpritePool.kind[idx] = 5;
		commitIdx();
	}

	public static final short ID_0 = 0;
	public static final short ID_1 = 1;
	public static final short ID_2 = 2;
	public static final short ID_3 = 3;
	public static final short ID_4 = 4;
	public static final short ID_5 = 5;
	public static final short ID_6 = 6;
	public static final short ID_7 = 7;
	public static final short ID_8 = 8;
	public static final short ID_9 = 9;
	public static final short ID_10 = 10;
	public static final short ID_11 = 11;
	public static final short ID_12 = 12;
	public static final short ID_13 = 13;
	public static final short ID_14 = 14;
	public static final short ID_15 = 15;
	public static final short ID_16 = 16;
	public static final short ID_17 = 17;
	public static final short ID_18 = 18;
	public static final short ID_19 = 19;
	public static final short ID_20 = 20;
	public static final short ID_21 = 21;
	public static final short ID_22 = 22;
	public static final short ID_23 = 23;
	public static final short ID_24 = 24;
	public static final short ID_25 = 25;
	public static final short ID_26 = 26;
	public static final short ID_27 = 27;
	public static final short ID_28 = 28;
	public static final short ID_29 = 29;
	public static final short ID_30 = 30;
	public static final short ID_31 = 31;
	public static final short ID_32 = 32;
	public static final short ID_33 = 33;
	public static final short ID_34 = 34;
	public static final short ID_35 = 35;
	public static final short ID_36 = 36;
	public static final short ID_37 = 37;
	public static final short ID_38 = 38;
	public static final short ID_39 = 39;
	public static final short ID_40 = 40;
	public static final short ID_41 = 41;
	public static final short ID_42 = 42;
	public static final short ID_43 = 43;
	public static final short ID_44 = 44;
	public static final short ID_45 = 45;
	public static final short ID_46 = 46;
	public static final short ID_47 = 47;
	public static final short ID_48 = 48;
	public static final short ID_49 = 49;
	public static final short ID_50 = 50;
	public static final short ID_51 = 51;
	public static final short ID_52 = 52;
	public static final short ID_53 = 53;
	public static final short ID_54 = 54;
	public static final short ID_55 = 55;
	public static final short ID_56 = 56;
	public static final short ID_57 = 57;
	public static final short ID_58 = 58;
	public static final short ID_59 = 59;
	public static final short ID_60 = 60;
	public static final short ID_61 = 61;
	public static final short ID_62 = 62;
	public static final short ID_63 = 63;
	public static final short ID_64 = 64;
	public static final short ID_65 = 65;
	public static final short ID_66 = 66;
	public static final short ID_67 = 67;
	public static final short ID_68 = 68;
	public static final short ID_69 = 69;
	public static final short ID_70 = 70;
	public static final short ID_71 = 71;
	public static final short ID_72 = 72;
	public static final short ID_73 = 73;
	public static final short ID_74 = 74;
	public static final short ID_75 = 75;
	public static final short ID_76 = 76;
	public static final short ID_77 = 77;
	public static final short ID_78 = 78;
	public static final short ID_79 = 79;
	public static final short ID_80 = 80;
	public static final short ID_81 = 81;
	public static final short ID_82 = 82;
	public static final short ID_83 = 83;
	public static final short ID_84 = 84;
	public static final short ID_85 = 85;
	public static final short ID_86 = 86;
	public static final short ID_87 = 87;
	public static final short ID_88 = 88;
	public static final short ID_89 = 89;
	public static final short ID_90 = 90;
	public static final short ID_91 = 91;
	public static final short ID_92 = 92;
	public static final short ID_93 = 93;
	public static final short ID_94 = 94;
	public static final short ID_95 = 95;
	public static final short ID_96 = 96;
	public static final short ID_97 = 97;
	public static final short ID_98 = 98;
	public static final short ID_99 = 99;
	public static final short ID_100 = 100;
	public static final short ID_101 = 101;
	public static final short ID_102 = 102;
	public static final short ID_103 = 103;
	public static final short ID_104 = 104;
	public static final short ID_105 = 105;
	public static final short ID_106 = 106;
	public static final short ID_107 = 107;
	public static final short ID_108 = 108;
	public static final short ID_109 = 109;
	public static final short ID_110 = 110;
	public static final short ID_111 = 111;
	public static final short ID_112 = 112;
	public static final short ID_113 = 113;
	public static final short ID_114 = 114;
	public static final short ID_115 = 115;
	public static final short ID_116 = 116;
	public static final short ID_117 = 117;
	public static final short ID_118 = 118;
	public static final short ID_119 = 119;
	public static final short ID_120 = 120;
	public static final short ID_121 = 121;
	public static final short ID_122 = 122;
	public static final short ID_123 = 123;
	public static final short ID_124 = 124;
	public static final short ID_125 = 125;
	public static final short ID_126 = 126;
	public static final short ID_127 = 127;
	public static final short ID_128 = 128;
	public static final short ID_129 = 129;
	public static final short ID_130 = 130;
	public static final short ID_131 = 131;
	public static final short ID_132 = 132;
	public static final short ID_133 = 133;
	public static final short ID_134 = 134;
	public static final short ID_135 = 135;
	public static final short ID_136 = 136;
	public static final short ID_137 = 137;
	public static final short ID_138 = 138;
	public static final short ID_139 = 139;
	public static final short ID_140 = 140;
	public static final short ID_141 = 141;
	public static final short ID_142 = 142;
	public static final short ID_143 = 143;
	public static final short ID_144 = 144;
	public static final short ID_145 = 145;
	public static final short ID_146 = 146;
	public static final short ID_147 = 147;
	public static final short ID_148 = 148;
	public static final short ID_149 = 149;
	public static final short ID_150 = 150;
	public static final short ID_151 = 151;
	public static final short ID_152 = 152;
	public static final short ID_153 = 153;
	public static final short ID_154 = 154;
	public static final short ID_155 = 155;
	public static final short ID_156 = 156;
	public static final short ID_157 = 157;
	public static final short ID_158 = 158;
	public static final short ID_159 = 159;
	public static final short ID_160 = 160;
	public static final short ID_161 = 161;
	public static final short ID_162 = 162;
	public static final short ID_163 = 163;
	public static final short ID_164 = 164;
	public static final short ID_165 = 165;
	public static final short ID_166 = 166;
	public static final short ID_167 = 167;
	public static final short ID_168 = 168;
	public static final short ID_169 = 169;
	public static final short ID_170 = 170;
	public static final short ID_171 = 171;
	public static final short ID_172 = 172;
	public static final short ID_173 = 173;
	public static final short ID_174 = 174;
	public static final short ID_175 = 175;
	public static final short ID_176 = 176;
	public static final short ID_177 = 177;
	public static final short ID_178 = 178;
	public static final short ID_179 = 179;
	public static final short ID_180 = 180;
	public static final short ID_181 = 181;
	public static final short ID_182 = 182;
	public static final short ID_183 = 183;
	public static final short ID_184 = 184;
	public static final short ID_185 = 185;
	public static final short ID_186 = 186;
	public static final short ID_187 = 187;
	public static final short ID_188 = 188;
	public static final short ID_189 = 189;
	public static final short ID_190 = 190;
	public static final short ID_191 = 191;
	public static final short ID_192 = 192;
	public static final short ID_193 = 193;
	public static final short ID_194 = 194;
	public static final short ID_195 = 195;
	public static final short ID_196 = 196;
	public static final short ID_197 = 197;
	public static final short ID_198 = 198;
	public static final short ID_199 = 199;
	public static final short ID_200 = 200;
	public static final short ID_201 = 201;
	public static final short ID_202 = 202;
	public static final short ID_203 = 203;
	public static final short ID_204 = 204;
	public static final short ID_205 = 205;
	public static final short ID_206 = 206;
	public static final short ID_207 = 207;
	public static final short ID_208 = 208;
	public static final short ID_209 = 209;
	public static final short ID_210 = 210;
	public static final short ID_211 = 211;
	public static final short ID_212 = 212;
	public static final short ID_213 = 213;
	public static final short ID_214 = 214;
	public static final short ID_215 = 215;
	public static final short ID_216 = 216;
	public static final short ID_217 = 217;
	public static final short ID_218 = 218;
	public static final short ID_219 = 219;
	public static final short ID_220 = 220;
	public static final short ID_221 = 221;
	public static final short ID_222 = 222;
	public static final short ID_223 = 223;
	public static final short ID_224 = 224;
	public static final short ID_225 = 225;
	public static final short ID_226 = 226;
	public static final short ID_227 = 227;
	public static final short ID_228 = 228;
	public static final short ID_229 = 229;
	public static final short ID_230 = 230;
	public static final short ID_231 = 231;
	public static final short ID_232 = 232;
	public static final short ID_233 = 233;
	public static final short ID_234 = 234;
	public static final short ID_235 = 235;
	public static final short ID_236 = 236;
	public static final short ID_237 = 237;
	public static final short ID_238 = 238;
	public static final short ID_239 = 239;
	public static final short ID_240 = 240;
	public static final short ID_241 = 241;
	public static final short ID_242 = 242;
	public static final short ID_243 = 243;
	public static final short ID_244 = 244;
	public static final short ID_245 = 245;
	public static final short ID_246 = 246;
	public static final short ID_247 = 247;
	public static final short ID_248 = 248;
	public static final short ID_249 = 249;
	public static final short ID_250 = 250;
	public static final short ID_251 = 251;
	public static final short ID_252 = 252;
	public static final short ID_253 = 253;
	public static final short ID_254 = 254;
	public static final short ID_255 = 255;
	public static final short ID_256 = 256;
	public static final short ID_257 = 257;
	public static final short ID_258 = 258;
	public static final short ID_259 = 259;
	public static final short ID_260 = 260;
	public static final short ID_261 = 261;
	public static final short ID_262 = 262;
	public static final short ID_263 = 263;
	public static final short ID_264 = 264;
	public static final short ID_265 = 265;
	public static final short ID_266 = 266;
	public static final short ID_267 = 267;
	public static final short ID_268 = 268;
	public static final short ID_269 = 269;
	public static final short ID_270 = 270;
	public static final short ID_271 = 271;
	public static final short ID_272 = 272;
	public static final short ID_273 = 273;
	public static final short ID_274 = 274;
	public static final short ID_275 = 275;
	public static final short ID_276 = 276;
	public static final short ID_277 = 277;
	public static final short ID_278 = 278;
	public static final short ID_279 = 279;
	public static final short ID_280 = 280;
	public static final short ID_281 = 281;
	public static final short ID_282 = 282;
	public static final short ID_283 = 283;
	public static final short ID_284 = 284;
	public static final short ID_285 = 285;
	public static final short ID_286 = 286;
	public static final short ID_287 = 287;
	public static final short ID_288 = 288;
	public static final short ID_289 = 289;
	public static final short ID_290 = 290;
	public static final short ID_291 = 291;
	public static final short ID_292 = 292;
	public static final short ID_293 = 293;
	public static final short ID_294 = 294;
	public static final short ID_295 = 295;
	public static final short ID_296 = 296;
	public static final short ID_297 = 297;
	public static final short ID_298 = 298;
	public static final short ID_299 = 299;
	public static final short ID_300 = 300;
	public static final short ID_301 = 301;
	public static final short ID_302 = 302;
	public static final short ID_303 = 303;
	public static final short ID_304 = 304;
	public static final short ID_305 = 305;
	public static final short ID_306 = 306;
	public static final short ID_307 = 307;
	public static final short ID_308 = 308;
	public static final short ID_309 = 309;
	public static final short ID_310 = 310;
	public static final short ID_311 = 311;
	public static final short ID_312 = 312;
	public static final short ID_313 = 313;
	public static final short ID_314 = 314;
	public static final short ID_315 = 315;
	public static final short ID_316 = 316;
	public static final short ID_317 = 317;
	public static final short ID_318 = 318;
	public static final short ID_319 = 319;
	public static final short ID_320 = 320;
	public static final short ID_321 = 321;
	public static final short ID_322 = 322;
	public static final short ID_323 = 323;
	public static final short ID_324 = 324;
	public static final short ID_325 = 325;
	public static final short ID_326 = 326;
	public static final short ID_327 = 327;
	public static final short ID_328 = 328;
	public static final short ID_329 = 329;
	public static final short ID_330 = 330;
	public static final short ID_331 = 331;
	public static final short ID_332 = 332;
	public static final short ID_333 = 333;
	public static final short ID_334 = 334;
	public static final short ID_335 = 335;
	public static final short ID_336 = 336;
	public static final short ID_337 = 337;
	public static final short ID_338 = 338;
	public static final short ID_339 = 339;
	public static final short ID_340 = 340;
	public static final short ID_341 = 341;
	public static final short ID_342 = 342;
	public static final short ID_343 = 343;
	public static final short ID_344 = 344;
	public static final short ID_345 = 345;
	public static final short ID_346 = 346;
	public static final short ID_347 = 347;
	public static final short ID_348 = 348;
	public static final short ID_349 = 349;
	public static final short ID_350 = 350;
	public static final short ID_351 = 351;
	public static final short ID_352 = 352;
	public static final short ID_353 = 353;
	public static final short ID_354 = 354;
	public static final short ID_355 = 355;
	public static final short ID_356 = 356;
	public static final short ID_357 = 357;
	public static final short ID_358 = 358;
	public static final short ID_359 = 359;
	public static final short ID_360 = 360;
	public static final short ID_361 = 361;
	public static final short ID_362 = 362;
	public static final short ID_363 = 363;
	public static final short ID_364 = 364;
	public static final short ID_365 = 365;
	public static final short ID_366 = 366;
	public static final short ID_367 = 367;
	public static final short ID_368 = 368;
	public static final short ID_369 = 369;
	public static final short ID_370 = 370;
	public static final short ID_371 = 371;
	public static final short ID_372 = 372;
	public static final short ID_373 = 373;
	public static final short ID_374 = 374;
	public static final short ID_375 = 375;
	public static final short ID_376 = 376;
	public static final short ID_377 = 377;
	public static final short ID_378 = 378;
	public static final short ID_379 = 379;
	public static final short ID_380 = 380;
	public static final short ID_381 = 381;
	public static final short ID_382 = 382;
	public static final short ID_383 = 383;
	public static final short ID_384 = 384;
	public static final short ID_385 = 385;
	public static final short ID_386 = 386;
	public static final short ID_387 = 387;
	public static final short ID_388 = 388;
	public static final short ID_389 = 389;
	public static final short ID_390 = 390;
	public static final short ID_391 = 391;
	public static final short ID_392 = 392;
	public static final short ID_393 = 393;
	public static final short ID_394 = 394;
	public static final short ID_395 = 395;
	public static final short ID_396 = 396;
	public static final short ID_397 = 397;
	public static final short ID_398 = 398;
	public static final short ID_399 = 399;
	public static final short ID_400 = 400;
	public static final short ID_401 = 401;
	public static final short ID_402 = 402;
	public static final short ID_403 = 403;
	public static final short ID_404 = 404;
	public static final short ID_405 = 405;
	public static final short ID_406 = 406;
	public static final short ID_407 = 407;
	public static final short ID_408 = 408;
	public static final short ID_409 = 409;
	public static final short ID_410 = 410;
	public static final short ID_411 = 411;
	public static final short ID_412 = 412;
	public static final short ID_413 = 413;
	public static final short ID_414 = 414;
	public static final short ID_415 = 415;
	public static final short ID_416 = 416;
	public static final short ID_417 = 417;
	public static final short ID_418 = 418;
	public static final short ID_419 = 419;
	public static final short ID_420 = 420;
	public static final short ID_421 = 421;
	public static final short ID_422 = 422;
	public static final short ID_423 = 423;
	public static final short ID_424 = 424;

	/**
	 * Queues one rectangle of an image, where sx, sy, sw and sh select the region. Culling uses
	 * the region size rather than the whole image. Every field is narrowed to short.
	 */
	public static void addImageRegion(int id, int x, int y, int sx, int sy, int sw, int sh, int anchor, byte flip, int depth) {
		if (!SpritePool.isVisible(x, y, sw, sh, anchor)) {
			return;
		}
		SpritePool.imageId[idx] = (short) id;
		SpritePool.posX[idx] = (short) x;
		SpritePool.posY[idx] = (short) y;
		SpritePool.srcX[idx] = (short) sx;
		SpritePool.srcY[idx] = (short) sy;
		SpritePool.srcW[idx] = (short) sw;
		SpritePool.srcH[idx] = (short) sh;
		SpritePool.anchor[idx] = anchor;
		SpritePool.flip[idx] = flip;
		SpritePool.depth[idx] = (short) depth;
		SpritePool.kind[idx] = 5;
		commitIdx();
	}

	public static final byte PHASE_0 = 0;
	public static final byte PHASE_1 = 1;
	public static final byte PHASE_2 = 2;
	public static final byte PHASE_3 = 3;
	public static final byte STATE_0 = 0;
	public static final byte STATE_1 = 1;
	public static final byte STATE_2 = 2;
	public static final byte STATE_3 = 3;
	public static final byte STATE_4 = 4;
	public static final byte STATE_5 = 5;
	public static final byte STATE_6 = 6;
	public static final byte STATE_7 = 7;
	public static final byte STATE_8 = 8;

	/**
	 * Stores a slot with the given kind, a byte-sized image id and only a source x. There is no
	 * visibility check. srcY, srcW and srcH keep whatever the slot held from an earlier use.
	 */
	public static void addImageIndexed(byte kind, byte imageId, int x, int y, int sx, int anchor, byte flip, int depth) {
		SpritePool.kind[idx] = kind;
		SpritePool.imageId[idx] = imageId;
		SpritePool.posX[idx] = (short) x;
		SpritePool.posY[idx] = (short) y;
		SpritePool.srcX[idx] = (short) sx;
		SpritePool.anchor[idx] = anchor;
		SpritePool.flip[idx] = flip;
		SpritePool.depth[idx] = (short) depth;
		commitIdx();
	}

	// each frame entry is 5 values: cell index, x, y, mirrored x, transform
	public static void addFramesBytes(short id, byte[][] frames, byte[][] cells, int x, int y, int frame, boolean mirrored, int depth) {
		byte[] parts = frames[frame];
		// When mirrored, the mirrored x column is used and bit 0 of the flip code is toggled,
		// which toggles horizontal mirroring. A vertical flip (2) thus becomes both flips (3), and
		// 0 becomes 1.
		for (int f = 0; f < parts.length; f += 5) addImageBytes(id, x + parts[f + (mirrored ? 3 : 1)], y + parts[f + 2], cells[parts[f]], 36, (byte) (mirrored ? parts[f + 4] ^ 1 : parts[f + 4]), depth);
	}

	/**
	 * Same as addFramesBytes, but frame parts are shorts, which allows offsets beyond the byte
	 * range. Cells are still byte quads.
	 */
	public static void addFramesShortBytes(short id, short[][] frames, byte[][] cells, int x, int y, int frame, boolean mirrored, int depth) {
		short[] parts = frames[frame];
		for (int f = 0; f < parts.length; f += 5) addImageBytes(id, x + parts[f + (mirrored ? 3 : 1)], y + parts[f + 2], cells[parts[f]], 36, (byte) (mirrored ? parts[f + 4] ^ 1 : parts[f + 4]), depth);
	}

	/**
	 * Same frame walk with short cells, passed to addImageShorts, so source coordinates and sizes
	 * can exceed 255.
	 */
	public static void addFramesShort(short id, short[][] frames, short[][] cells, int x, int y, int frame, boolean mirrored, int depth) {
		short[] parts = frames[frame];
		for (int f = 0; f < parts.length; f += 5) addImageShorts(id, x + parts[f + (mirrored ? 3 : 1)], y + parts[f + 2], cells[parts[f]], 36, (byte) (mirrored ? parts[f + 4] ^ 1 : parts[f + 4]), depth);
	}

	/**
	 * True when GameMain.randomUpTo(99) returns a value below p; with p at or below 0 this never
	 * happens.
	 */
	public static boolean rollPercent(int p) {
		if (GameMain.randomUpTo(99) < p) return true;
		else return false;
	}

	/**
	 * Same test against GameMain.randomUpTo(999), with k acting as a per-thousand threshold.
	 */
	public static boolean rollPermille(int k) {
		if (GameMain.randomUpTo(999) < k) return true;
		else return false;
	}

	/**
	 * Reads a byte as 0..255: -1 becomes 255 and 127 stays 127.
	 */
	public static int unsignedByte(byte v) {
		int r;
		r = v;
		if (v < 0)  r += 256;
		return r;
	}

	/**
	 * True when bit number `bit` of bits is 0; for example bits 4 (binary 100) with bit 2 gives
	 * false.
	 */
	public static boolean isBitClear(short bits, byte bit) {
		return ((bits >> bit) & 1) == 0;
	}

	/**
	 * Returns the raw bytes of one entry in /scene.dat, or null if the file's marker is wrong, the
	 * name is absent or reading fails.
	 */
	public static byte[] loadSceneData(String name) {
		return SpritePool.readMapEntry("/scene.dat", name);
	}

	public static byte[] loadMapData(String name) {
		return SpritePool.readMapEntry("/mapData.dat", name);
	}

	public static byte[] loadBombData(String name) {
		return SpritePool.readMapEntry("/bomb.dat", name);
	}

	public static byte[] loadDeckData(String name) {
		return SpritePool.readMapEntry("/deck.dat", name);
	}

	/**
	 * Fills cells, frames and actions, indexed by target number, from an image-data resource with
	 * the same name-table header as the map packages. The data blocks are read back to back in
	 * name-table order. Each entry's name decides which array receives the block and at which
	 * index. Every target array must be large enough for the indices named in the file.
	 */
	public static void loadImgDat(String name, byte[][][] cells, byte[][][] frames, byte[][][][] actions, int slotCount) {
		InputStream in = "".getClass().getResourceAsStream(name);
		DataInputStream dis = new DataInputStream(in);
		byte[] buff = null;
		try {
			// readShort is big-endian like readInt16, so the same 'A' marker check applies.
			if ((char) dis.readShort() != 'A') {
				System.out.println("imgDat file format error");
				return;
			}
			short fileCount = dis.readShort();
			String[] entryNames = new String[fileCount];
			for (int s = 0; s < fileCount; s++) {
				// readByte is signed, so a name length of 128 or more gives a negative size and
				// the array allocation throws.
				buff = new byte[dis.readByte()];
				dis.read(buff);
				entryNames[s] = new String(buff, "UTF-8");
			}
			// The start offset and length of each entry are read here, which moves the stream past
			// the offset table and onto the first data block.
			int[] offsets = new int[fileCount * 2];
			for (int s = 0; s < fileCount; s++) {
				offsets[s * 2] = dis.readInt();
				offsets[s * 2 + 1] = (short) (dis.readInt() - offsets[s * 2]);
			}
			int entryIndex;
			String suffix;
			// entry names carry the target index after the first char and the block type as last char
			for (int s = 0; s < fileCount; s++) {
				// The index is the text between the first character and the first underscore, and
				// the last character selects the block type. A name such as "x12_c" fills
				// cells[12]. A name without an underscore makes indexOf return -1, and substring
				// then throws.
				entryIndex = Integer.parseInt(entryNames[s].substring(1, entryNames[s].indexOf("_")));
				suffix = entryNames[s].substring(entryNames[s].length() - 1);
				if (suffix.equals("c")) {
					// Cell block: a short count followed by four bytes per cell. addImageBytes
					// reads these four bytes as source x, source y, width and height.
					short cellCount = dis.readShort();
					cells[entryIndex] = new byte[cellCount][4];
					for (int x = 0; x < cellCount; x++) {
						for (int i = 0; i < 4; i++) {
							cells[entryIndex][x][i] = dis.readByte();
						}
					}
					continue;
				} else if (suffix.equals("f")) {
					// Frame block: a frame count, then for each frame a part count, each part
					// being five bytes in the layout that addFramesBytes walks. Counts are signed
					// bytes, so at most 127 frames and 127 parts per frame.
					byte frameCount = dis.readByte();
					frames[entryIndex] = new byte[frameCount][];
					for (int x = 0; x < frameCount; x++) {
						int byteCount = dis.readByte() * 5;
						frames[entryIndex][x] = new byte[byteCount];
						for (int i = 0; i < byteCount; i++) {
							frames[entryIndex][x][i] = dis.readByte();
						}
					}
				} else if (suffix.equals("m")) {
					// Action block: a group count, then for each group a slot number, a row count
					// and that many 7-byte rows. The array has slotCount entries, so slots the
					// file does not list stay null, and each slot number must be below slotCount.
					byte groupCount = dis.readByte();
					actions[entryIndex] = new byte[slotCount][][];
					for (int x = 0; x < groupCount; x++) {
						byte slot = dis.readByte();
						int rowCount = dis.readByte();
						actions[entryIndex][slot] = new byte[rowCount][7];
						for (int i = 0; i < rowCount; i++) {
							for (int j = 0; j < 7; j++) {
								actions[entryIndex][slot][i][j] = dis.readByte();
							}
						}
					}
				}
			}
			dis.close();
			System.out.println("imgDat load sucess!");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a copy of one named entry from a package file laid out like mapPackage.dat. It
	 * returns null for a wrong marker, an absent name or any exception. Offsets are counted from
	 * the end of the offset table, which is exactly where the stream sits after the table has been
	 * read.
	 */
	public static byte[] readMapEntry(String path, String entryName) {
		InputStream in = "".getClass().getResourceAsStream(path);
		int offset = 0;
		int length = 0;
		byte[] buff = null;
		byte[] entryData = null;
		int entryIndex = -1;
		try {
			if ((char) SpritePool.readInt16(in) != 'A') {
				System.out.println("map file format error");
				in.close();
				return null;
			}
			short fileCount = SpritePool.readInt16(in);
			String[] fileNames = new String[fileCount];
			for (int i = 0; i < fileNames.length; i++) {
				buff = new byte[in.read()];
				in.read(buff);
				fileNames[i] = new String(buff, "UTF-8");
				// If a name occurs twice, the later entry is the one returned.
				if (fileNames[i].equals(entryName)) {
					entryIndex = i;
				}
			}
			if (entryIndex == -1) {
				in.close();
				return null;
			}
			int[] offsets = new int[fileCount * 2];
			for (int i = 0; i < fileCount; i++) {
				offsets[i * 2] = SpritePool.readInt32(in);
				offsets[i * 2 + 1] = SpritePool.readInt32(in) - offsets[i * 2];
			}
			offset = offsets[entryIndex * 2];
			length = offsets[entryIndex * 2 + 1];
			entryData = new byte[length];
			// skip is relative to the current position, which is the first byte after the offset
			// table, so the entry's own offset is the distance to skip.
			in.skip(offset);
			in.read(entryData, 0, length);
			in.close();
			return entryData;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// visible area is 240x320 relative to the map view origin
	public static final boolean isVisible(int x, int y, int w, int h, int anchor) {
		switch (anchor) {
			case 3:
				return true;
			case 17:
				return true;
			case 20:
				// Top-left anchor: the item counts as visible if any part of the w-by-h box lies
				// on screen. With w 30, a screen x of -29 passes and -30 is culled.
				if (x - MapRenderer.viewX > -w && x - MapRenderer.viewX < 240 && y - MapRenderer.viewY > -h && y - MapRenderer.viewY < 320) return true;
				break;
			case 24:
				return true;
			case 33:
				return true;
			case 36:
				// Bottom-left anchor: y is the bottom edge, so the item must have its bottom below
				// the top of the screen and above 320+h.
				if (x - MapRenderer.viewX > -w && x - MapRenderer.viewX < 240 && y - MapRenderer.viewY > 0 && y - MapRenderer.viewY < 320 + h) return true;
				break;
			case 40:
				return true;
		}
		return false;
	}

	/**
	 * Treats both y values as bottom edges and converts them to tops before a strict overlap test,
	 * so rectangles that only touch do not count. A 10x10 box at (0,10) and one at (10,10) share
	 * only an edge and return false.
	 */
	public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		ay -= ah;
		by -= bh;
		return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
	}

	/**
	 * Queues a string with no visibility check. kind 4 draws it plainly through drawText, and kind
	 * 6 would clip it with whatever srcX..srcH the slot last held.
	 */
	public static void addText(byte kind, String str, int x, int y, int anchor, int color, int depth) {
		SpritePool.text[idx] = str;
		SpritePool.kind[idx] = kind;
		SpritePool.posX[idx] = (short) x;
		SpritePool.posY[idx] = (short) y;
		SpritePool.anchor[idx] = anchor;
		SpritePool.color[idx] = color;
		SpritePool.depth[idx] = (short) depth;
		commitIdx();
	}

	public static final byte LEVEL_15 = 15;
	public static final byte LEVEL_14 = 14;
	public static final byte LEVEL_13 = 13;
	public static final byte LEVEL_12 = 12;
	public static final byte LEVEL_11 = 11;
	public static final byte LEVEL_10 = 10;
	public static final byte LEVEL_9 = 9;
	public static final byte LEVEL_8 = 8;
	public static final byte LEVEL_7 = 7;
	public static final byte LEVEL_6 = 6;
	public static final byte LEVEL_5 = 5;
	public static final byte LEVEL_4 = 4;
	public static final byte LEVEL_3 = 3;
	public static final byte LEVEL_2 = 2;
	public static final byte LEVEL_1 = 1;
	public static final byte LEVEL_0 = 0;

	/**
	 * Draws one queued image region. Ids of 500 or more come from a bank; lower ids come from the
	 * name cache. flip is translated into the MIDP Sprite transform constants: 1 becomes
	 * TRANS_MIRROR (2), 2 becomes TRANS_MIRROR_ROT180 (1), and 3 becomes TRANS_ROT180 (3). The
	 * image must be loaded.
	 */
	public static void drawImageRegion(Graphics g, int id, int x, int y, int rx, int ry, int rw, int rh, int anchor, int flip) {
		Image img = id >= 500 ? getBankImage(id, 0) : getImage(id);
		int transform = 0;
		// map the stored flag to a drawRegion transform
		switch (flip) {
			case 1:
				transform = 2;
				break;
			case 2:
				transform = 1;
				break;
			case 3:
				transform = 3;
		}
		// Empty or negative sizes and negative origins are skipped, since drawRegion rejects a
		// region that is empty or outside the image.
		if (rw <= 0 || rh <= 0 || rx < 0 || ry < 0) return;
		// The region is clamped to the image's size. With an image 64 wide, rx 50 and rw 20, rw
		// becomes 14.
		if (rx + rw > img.getWidth()) rw = img.getWidth() - rx;
		if (ry + rh > img.getHeight()) rh = img.getHeight() - ry;
		g.drawRegion(img, rx, ry, rw, rh, transform, x, y, anchor);
	}

	/**
	 * Queues a culled shape that needs start and span: arcs for kind 2, or corner arc sizes for
	 * kind 0 round rectangles.
	 */
	public static void addShapeFlagged(byte kind, int x, int y, int w, int h, int start, int span, boolean filled, int anchor, int color, int depth) {
		if (!SpritePool.isVisible(x, y, w, h, anchor)) return;
		SpritePool.kind[idx] = kind;
		SpritePool.posX[idx] = (short) x;
		SpritePool.posY[idx] = (short) y;
		SpritePool.argW[idx] = (short) w;
		SpritePool.argH[idx] = (short) h;
		SpritePool.arcStart[idx] = (short) start;
		SpritePool.arcSpan[idx] = (short) span;
		SpritePool.filled[idx] = filled;
		SpritePool.anchor[idx] = anchor;
		SpritePool.color[idx] = color;
		SpritePool.depth[idx] = (short) depth;
		commitIdx();
	}

	/**
	 * Queues a culled, filled, top-left anchored rectangle of kind 1. Widths or heights of 1 are
	 * drawn as lines.
	 */
	public static void addRectSlot(int x, int y, int w, int h, int color, int depth) {
		if (!SpritePool.isVisible(x, y, w, h, 20)) return;
		SpritePool.kind[idx] = 1;
		SpritePool.posX[idx] = (short) x;
		SpritePool.posY[idx] = (short) y;
		SpritePool.argW[idx] = (short) w;
		SpritePool.argH[idx] = (short) h;
		SpritePool.anchor[idx] = 20;
		// Shifting left by 8 and arithmetically right by 8 drops the top byte and copies bit 23
		// into it. 0xFF123456 becomes 0x00123456, while 0x00FF0000 becomes 0xFFFF0000. setColor
		// ignores the top byte either way.
		SpritePool.color[idx] = color << 8;
		SpritePool.color[idx] >>= 8;
		SpritePool.filled[idx] = true;
		SpritePool.depth[idx] = (short) depth;
		commitIdx();
	}

	/**
	 * Queues a kind 8 slot that sets the clip to this world rectangle, offset by the view origin.
	 * drawSlot does not restore the previous clip afterwards.
	 */
	public static void addClipSlot(int x, int y, int w, int h, int depth) {
		SpritePool.kind[idx] = 8;
		SpritePool.posX[idx] = (short) x;
		SpritePool.posY[idx] = (short) y;
		SpritePool.argW[idx] = (short) w;
		SpritePool.argH[idx] = (short) h;
		SpritePool.depth[idx] = (short) depth;
		commitIdx();
	}

	/**
	 * Like addShapeFlagged without angles. The item is culled, and arcStart and arcSpan keep the
	 * slot's old values.
	 */
	public static void addShapeChecked(byte kind, int x, int y, int w, int h, boolean filled, int anchor, int color, int depth) {
		if (!SpritePool.isVisible(x, y, w, h, anchor)) return;
		SpritePool.kind[idx] = kind;
		SpritePool.posX[idx] = (short) x;
		SpritePool.posY[idx] = (short) y;
		SpritePool.argW[idx] = (short) w;
		SpritePool.argH[idx] = (short) h;
		SpritePool.anchor[idx] = anchor;
		SpritePool.color[idx] = color;
		SpritePool.filled[idx] = filled;
		SpritePool.depth[idx] = (short) depth;
		commitIdx();
	}

	/**
	 * Unculled shape with neither filled nor the angle fields set. It suits kinds that read only
	 * position, size, anchor and colour, such as 3 (line) or 7 (RGB band).
	 */
	public static void addShapeSlot(byte kind, int x, int y, int w, int h, int anchor, int color, int depth) {
		SpritePool.kind[idx] = kind;
		SpritePool.posX[idx] = (short) x;
		SpritePool.posY[idx] = (short) y;
		SpritePool.argW[idx] = (short) w;
		SpritePool.argH[idx] = (short) h;
		SpritePool.anchor[idx] = anchor;
		SpritePool.color[idx] = color;
		SpritePool.depth[idx] = (short) depth;
		commitIdx();
	}

	// four offset copies in the outline color, then the text itself on top
	public static void addTextDirs(byte kind, String str, int x, int y, int anchor, int outlineColor, int textColor, int depth) {
		SpritePool.kind[idx] = kind;
		SpritePool.text[idx] = str;
		SpritePool.posX[idx] = (short) (x + 1);
		SpritePool.posY[idx] = (short) y;
		SpritePool.anchor[idx] = anchor;
		SpritePool.color[idx] = outlineColor;
		SpritePool.depth[idx] = (short) depth;
		commitIdx();
		SpritePool.kind[idx] = kind;
		SpritePool.text[idx] = str;
		SpritePool.posX[idx] = (short) (x - 1);
		SpritePool.posY[idx] = (short) y;
		SpritePool.anchor[idx] = anchor;
		SpritePool.color[idx] = outlineColor;
		SpritePool.depth[idx] = (short) depth;
		commitIdx();
		SpritePool.kind[idx] = kind;
		SpritePool.text[idx] = str;
		SpritePool.posX[idx] = (short) x;
		SpritePool.posY[idx] = (short) (y + 1);
		SpritePool.anchor[idx] = anchor;
		SpritePool.color[idx] = outlineColor;
		SpritePool.depth[idx] = (short) depth;
		commitIdx();
		SpritePool.kind[idx] = kind;
		SpritePool.text[idx] = str;
		SpritePool.posX[idx] = (short) x;
		SpritePool.posY[idx] = (short) (y - 1);
		SpritePool.anchor[idx] = anchor;
		SpritePool.color[idx] = outlineColor;
		SpritePool.depth[idx] = (short) depth;
		commitIdx();
		SpritePool.kind[idx] = kind;
		SpritePool.text[idx] = str;
		SpritePool.posX[idx] = (short) x;
		SpritePool.posY[idx] = (short) y;
		SpritePool.anchor[idx] = anchor;
		SpritePool.color[idx] = textColor;
		SpritePool.depth[idx] = (short) depth;
		commitIdx();
	}

	/**
	 * Sets the colour and draws the string with the given anchor; the Graphics keeps that colour
	 * afterwards.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Queues an image region whose source x, y, width and height come from a 4-byte cell, with
	 * each byte read as unsigned so values up to 255 work.
	 */
	public static void addImageBytes(int id, int x, int y, byte[] a, int anchor, byte flip, int depth) {
		if (!SpritePool.isVisible(x, y, a[2], a[3], anchor)) {
			return;
		}
		SpritePool.imageId[idx] = (short) id;
		SpritePool.posX[idx] = (short) x;
		SpritePool.posY[idx] = (short) y;
		SpritePool.srcX[idx] = (short) SpritePool.unsignedByte(a[0]);
		SpritePool.srcY[idx] = (short) SpritePool.unsignedByte(a[1]);
		SpritePool.srcW[idx] = (short) SpritePool.unsignedByte(a[2]);
		SpritePool.srcH[idx] = (short) SpritePool.unsignedByte(a[3]);
		SpritePool.anchor[idx] = anchor;
		SpritePool.flip[idx] = flip;
		SpritePool.depth[idx] = (short) depth;
		SpritePool.kind[idx] = 5;
		commitIdx();
	}

	/**
	 * Same as addImageBytes with a short cell, where the values are stored as given.
	 */
	public static void addImageShorts(int id, int x, int y, short[] a, int anchor, byte flip, int depth) {
		if (!SpritePool.isVisible(x, y, a[2], a[3], anchor)) {
			return;
		}
		SpritePool.imageId[idx] = (short) id;
		SpritePool.posX[idx] = (short) x;
		SpritePool.posY[idx] = (short) y;
		SpritePool.srcX[idx] = a[0];
		SpritePool.srcY[idx] = a[1];
		SpritePool.srcW[idx] = a[2];
		SpritePool.srcH[idx] = a[3];
		SpritePool.anchor[idx] = anchor;
		SpritePool.flip[idx] = flip;
		SpritePool.depth[idx] = (short) depth;
		SpritePool.kind[idx] = 5;
		commitIdx();
	}

	/**
	 * Same as addImageBytes with an int cell, where each value is narrowed to short.
	 */
	public static void addImageInts(int id, int x, int y, int[] a, int anchor, byte flip, int depth) {
		if (!SpritePool.isVisible(x, y, a[2], a[3], anchor)) {
			return;
		}
		SpritePool.imageId[idx] = (short) id;
		SpritePool.posX[idx] = (short) x;
		SpritePool.posY[idx] = (short) y;
		SpritePool.srcX[idx] = (short) a[0];
		SpritePool.srcY[idx] = (short) a[1];
		SpritePool.srcW[idx] = (short) a[2];
		SpritePool.srcH[idx] = (short) a[3];
		SpritePool.anchor[idx] = anchor;
		SpritePool.flip[idx] = flip;
		SpritePool.depth[idx] = (short) depth;
		SpritePool.kind[idx] = 5;
		commitIdx();
	}

	// the src fields hold the clip rectangle for clipped text
	public static void addTextBox(byte kind, String str, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor, int textColor, int depth) {
		SpritePool.kind[idx] = kind;
		SpritePool.text[idx] = str;
		SpritePool.posX[idx] = (short) x;
		SpritePool.posY[idx] = (short) y;
		SpritePool.srcX[idx] = (short) clipX;
		SpritePool.srcY[idx] = (short) clipY;
		SpritePool.srcW[idx] = (short) clipW;
		SpritePool.srcH[idx] = (short) clipH;
		SpritePool.anchor[idx] = anchor;
		SpritePool.color[idx] = textColor;
		SpritePool.depth[idx] = (short) depth;
		commitIdx();
	}

	/**
	 * Finishes the slot just written: records it in queueIds and advances the ring position. After
	 * slot 499 the position wraps to 0, so the 501st item since a wrap overwrites slot 0.
	 */
	private static void commitIdx() {
		queueIds[queueHead++] = idx;
		idx++;
		if (idx == MAX_QUEUE) idx = 0;
	}

	/**
	 * Replays slot j onto g. World positions are shifted by MapRenderer's view origin, and kind
	 * chooses the primitive. Slots whose kind has no case draw nothing.
	 */
	public static void drawSlot(Graphics g, int j) {
		int vx = SpritePool.posX[j] - MapRenderer.viewX;
		int vy = SpritePool.posY[j] - MapRenderer.viewY;
		switch (SpritePool.kind[j]) {
			case 0:
				// For any anchor other than exactly TOP|LEFT, y is treated as the bottom edge and
				// moved up by the height.
				vy = (SpritePool.anchor[j] == (Graphics.TOP | Graphics.LEFT)) ? vy : vy - SpritePool.argH[j];
				g.setColor(SpritePool.color[j]);
				if (SpritePool.filled[j]) {
					// arcStart and arcSpan serve as the corner arc width and height of the rounded
					// rectangle.
					g.fillRoundRect(vx, vy, SpritePool.argW[j], SpritePool.argH[j], SpritePool.arcStart[j], SpritePool.arcSpan[j]);
				} else {
					g.drawRoundRect(vx, vy, SpritePool.argW[j], SpritePool.argH[j], SpritePool.arcStart[j], SpritePool.arcSpan[j]);
				}
				break;
			case 1:
				vy = (SpritePool.anchor[j] == (Graphics.TOP | Graphics.LEFT)) ? vy : vy - SpritePool.argH[j];
				g.setColor(SpritePool.color[j]);
				if (SpritePool.filled[j]) {
					// One-pixel-wide or one-pixel-high filled rectangles are drawn as lines.
					// drawLine includes both end points, so such a line covers argH+1 or argW+1
					// pixels.
					if (SpritePool.argW[j] == 1) {
						g.drawLine(vx, vy, vx, vy + SpritePool.argH[j]);
					} else if (SpritePool.argH[j] == 1) {
						g.drawLine(vx, vy, vx + SpritePool.argW[j], vy);
					} else {
						g.fillRect(vx, vy, SpritePool.argW[j], SpritePool.argH[j]);
					}
				} else {
					g.drawRect(vx, vy, SpritePool.argW[j], SpritePool.argH[j]);
				}
				break;
			case 2:
				vy = (SpritePool.anchor[j] == (Graphics.TOP | Graphics.LEFT)) ? vy : vy - SpritePool.argH[j];
				g.setColor(SpritePool.color[j]);
				if (SpritePool.filled[j]) {
					g.fillArc(vx, vy, SpritePool.argW[j], SpritePool.argH[j], SpritePool.arcStart[j], SpritePool.arcSpan[j]);
				} else {
					g.drawArc(vx, vy, SpritePool.argW[j], SpritePool.argH[j], SpritePool.arcStart[j], SpritePool.arcSpan[j]);
				}
				break;
			case 3:
				// argW/argH hold the line's end point
				g.setColor(SpritePool.color[j]);
				g.drawLine(SpritePool.posX[j] - MapRenderer.viewX, SpritePool.posY[j] - MapRenderer.viewY, SpritePool.argW[j] - MapRenderer.viewX, SpritePool.argH[j] - MapRenderer.viewY);
				break;
			case 4:
				// Text anchored BOTTOM|HCENTER (33) is moved down by half the font height.
				vy += SpritePool.anchor[j] == (Graphics.BOTTOM | Graphics.HCENTER) ? GameCanvas.fontHeight / 2 : 0;
				SpritePool.drawText(g, SpritePool.text[j], vx, vy, SpritePool.anchor[j], SpritePool.color[j]);
				// Clearing the string releases it once drawn; a slot is only filled again through
				// the add methods.
				SpritePool.text[j] = null;
				break;
			case 5:
				SpritePool.drawImageRegion(g, SpritePool.imageId[j], vx, vy, SpritePool.srcX[j], SpritePool.srcY[j], SpritePool.srcW[j], SpritePool.srcH[j], SpritePool.anchor[j], SpritePool.flip[j]);
				break;
			case 6:
				int clipX, clipY, clipW, clipH;
				// The current clip is saved so it can be restored after the clipped string has
				// been drawn.
				clipX = g.getClipX();
				clipY = g.getClipY();
				clipW = g.getClipWidth();
				clipH = g.getClipHeight();
				g.setClip(SpritePool.srcX[j] - MapRenderer.viewX, SpritePool.srcY[j] - MapRenderer.viewY, SpritePool.srcW[j], SpritePool.srcH[j]);
				g.setColor(color[j]);
				g.drawString(SpritePool.text[j], vx, vy, SpritePool.anchor[j]);
				SpritePool.text[j] = null;
				g.setClip(clipX, clipY, clipW, clipH);
				break;
			case 7:
				// One row of argW pixels in the slot's colour, read as ARGB, so the top byte is
				// the alpha.
				int[] rgb = new int[SpritePool.argW[j]];
				for (int i = 0; i < rgb.length; i++) {
					rgb[i] = SpritePool.color[j];
				}
				// A scan length of 0 makes every one of the argH rows read the same row, and
				// processAlpha true blends by that alpha.
				g.drawRGB(rgb, 0, 0, vx, vy, SpritePool.argW[j], SpritePool.argH[j], true);
				break;
			case 8:
				// The clip set here stays in effect for every slot drawn after it until something
				// else changes the clip.
				g.setClip(vx, vy, SpritePool.argW[j], SpritePool.argH[j]);
		}
	}

	public static final int MODE_CELL_W = 20;
	public static final int SPRITE_SIZE = 36;
	public static final int CELL_H = 33;
	public static final int MODE_3A = 3;

	public static final int MODE_1 = 1;
	public static final int MODE_3B = 3;
	public static final int MODE_0 = 0;
	public static final int MODE_2 = 2;

	/**
	 * Number of decimal digits in n: 0 gives 1 and 305 gives 3. A negative n gives 1, because the
	 * first division already yields 0 or less.
	 */
	static int digitCount(int n) {
		int count;
		count = 1;
		for (int p = n; p / 10 > 0; p /= 10)
		{
			count++;
		}
		return count;
	}

	/**
	 * Integer power by repeated multiplication: powInt(10, 3) is 1000, and an exponent of 0 or
	 * less returns 1. Results beyond int range wrap silently.
	 */
	static int powInt(int base, int exponent) {
		int result;
		result = 1;
		for (int i = 0; i < exponent; i++) {
			result *= base;
		}
		return result;
	}
}
