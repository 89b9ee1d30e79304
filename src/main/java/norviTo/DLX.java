/*
 * Reads a licence file made of a fixed header, a list of 16-byte MD5 items and a fixed trailer
 * into the fields below, then answers queries against them. LoadLIC drives the load through
 * LoadFile, which calls ReadDlxFile for the header and then reads the items and trailer itself,
 * and LoadLIC finally settles Type from the trailer's module type. IsValidCard hashes a card key
 * together with Type and searches itmList for it, and getCreateDate turns the blockStart0 values
 * into a calendar date. The load and lookup methods return 0 for success and a negative code
 * otherwise, and itmList is set only by LoadFile, so a load must come before IsValidCard.
 */
package norviTo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.GregorianCalendar;

public class DLX {
	byte recordKind;
	byte recordFlag;
	byte ZipFlag; /* compression flag */
	int numBlock; /* blocks count */
	int HeaderLength; /* header length */
	int nRestOfLastBlock;
	int blocksize;
	int TotalItm; /* total MD5 item count */
	int HeaderCrc32; /* header CRC 32 */
	int DataCrc32; /* data CRC 32 */
	/**
	 * Filled with readFully, so exactly 16 bytes are consumed from the header.
	 */
	byte[] md5Digest = new byte[16];
	byte[] indexBytes = new byte[7];
	/**
	 * The 21 tables below are read in the order start, end, extra for groups 0 to 6, each 32
	 * little-endian ints, together 21 × 32 × 4 = 2688 bytes of the header.
	 */
	int blockStart0[] = new int[32];
	int blockEnd0[] = new int[32];
	int blockExtra0[] = new int[32];
	int blockStart1[] = new int[32];
	int blockEnd1[] = new int[32];
	int blockExtra1[] = new int[32];
	int blockStart2[] = new int[32];
	int blockEnd2[] = new int[32];
	int blockExtra2[] = new int[32];
	int blockStart3[] = new int[32];
	int blockEnd3[] = new int[32];
	int blockExtra3[] = new int[32];
	int blockStart4[] = new int[32];
	int blockEnd4[] = new int[32];
	int blockExtra4[] = new int[32];
	int blockStart5[] = new int[32];
	int blockEnd5[] = new int[32];
	int blockExtra5[] = new int[32];
	int blockStart6[] = new int[32];
	int blockEnd6[] = new int[32];
	int blockExtra6[] = new int[32];

	byte recordFlag1;
	byte recordFlag2;
	byte recordFlag3;
	int DataCrc32_2; /* data CRC 32 */
	int ExtraCrc32;
	int ExtraLength;
	int CreateTime;
	byte[] ModuleType = new byte[32]; /* module type name */
	byte[] Resv = new byte[128]; /* reserved */

	byte sigE; /* signature 'E' */
	byte sigX; /* signature 'X' */
	byte sigF; /* signature 'F' */
	byte sigZ; /* signature 'Z' */

	byte sigV; /* signature 'V' */
	byte dotChar; /* signature '.' */
	/**
	 * Appended to every card key before hashing in IsValidCard; it stays empty unless LoadLIC
	 * accepts a module type.
	 */
	String Type = "";
	String g_szModuleType = "";
	/**
	 * Holds TotalItm items of ITEM_SIZE bytes each, read straight after the header.
	 */
	byte[] itmList;
	
	final int ITEM_SIZE = 16;
	
	// Converts a Julian day number into a Gregorian year, month and day.
	private void GetGregorianDate(long dayNumber, RefObject<Integer> year, RefObject<Integer> month, RefObject<Integer> day)
	    {
	        long x4;
	        long b;
	        long x100b;
	        long e;

	        // Example: 2451545 gives x4 = 2921703, cent = 19, b = 145863, thousand = 99, x100b =
	        // 1532, ten = 10, e = 1, and ten of 10 moves the month to 1 and the year from 1999 to
	        // 2000, so 1 January 2000.
	        x4 = (dayNumber - 1721119) * 4 - 1;
	        long cent = x4 / 146097;
	        b = (x4 - 146097 * cent) / 4 * 4 + 3;
	        long thousand = b / 1461;
	        x100b = (b - 1461 * thousand + 4) / 4 * 5 - 3;
	        long ten = x100b / 153;
	        e = (x100b - 153 * ten + 5) / 5;
	        long yearValue = cent * 100 + thousand;
	        long monthValue;
	        // Months are counted from March here, so ten 0 to 9 means March to December and 10 or
	        // 11 means January or February of the following year.
	        if (ten < 10) {
	            monthValue = ten + 3;
	        } else {
	            monthValue = ten - 9;
	            yearValue++;
	        }
	        year.argValue = (int)yearValue;
	        month.argValue = (int)monthValue;
	        day.argValue = (int)e;
	    }

	public int getCreateDateTime() {
		return CreateTime;
		
	}
	public Date getCreateDate() {
        RefObject<Integer> year = new RefObject<Integer>(0);
        RefObject<Integer> month = new RefObject<Integer>(0);
        RefObject<Integer> day = new RefObject<Integer>(0);
		long n = 0;
        // The day number is the sum of all 32 entries of blockStart0, not one stored value.
        for (int i=0; i < blockStart0.length; i++) {
        	n += blockStart0[i];
        }
        if (n == 0) return null; // no licence data was loaded: day 0 is no date
        GetGregorianDate(n, year, month, day);
		// GregorianCalendar counts months from 0, hence month - 1.
		GregorianCalendar cal = new java.util.GregorianCalendar(year.argValue, month.argValue - 1, day.argValue);
	    return cal.getTime();
	}

	public int readInt2(DataInputStream in) throws IOException {
		// read 1 bytes at a time from the Data input stream
		int byte1 = in.read();
		int byte2 = in.read();
		int byte3 = in.read();
		int byte4 = in.read();  // little endian, MSB last

		// Bytes 0x01 0x02 0x00 0x00 give 0x0201 = 513; read() is used instead of readByte, so an
		// end of stream yields no EOFException here.
		return (byte4 << 24) + (byte3 << 16) + (byte2 << 8) + (byte1 << 0);
	}
	
	/**
	 * Fills each slot of data in order; an IOException is printed and turned into -1, leaving
	 * later slots unchanged, and ReadDlxFile does not check this result.
	 */
	int areadInt2(DataInputStream in, int data[]) {
		try {
			for(int i=0; i<data.length; i++) {
				// read 1 bytes at a time from the Data input stream
				data[i] = readInt2(in);  // little endian, MSB last
			}
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	// Looks up the MD5 of the card key plus module type among the 16-byte items.
	public int IsValidCard(String keyCard) {
		int istart = 0;
		// The 32-character MD5 hex of key plus Type becomes 16 bytes, the same size as one item.
		byte[] pKey = SSO.hexStringToByteArray(SSO.endCrptMD5(keyCard+Type)); 
		// With three items istart takes 0, 16 and 32, then stops at 48; a match anywhere returns 0
		// and no match returns -2.
		while (istart < this.itmList.length) {
			if (pKey[0] == this.itmList[istart] &&
				pKey[1] == this.itmList[istart+1] &&
				pKey[2] == this.itmList[istart+2] &&
				pKey[3] == this.itmList[istart+3] &&
				pKey[4] == this.itmList[istart+4] &&
				pKey[5] == this.itmList[istart+5] &&
				pKey[6] == this.itmList[istart+6] &&
				pKey[7] == this.itmList[istart+7] &&
				pKey[8] == this.itmList[istart+8] &&
				pKey[9] == this.itmList[istart+9] &&
				pKey[10] == this.itmList[istart+10] &&
				pKey[11] == this.itmList[istart+11] &&
				pKey[12] == this.itmList[istart+12] &&
				pKey[13] == this.itmList[istart+13] &&
				pKey[14] == this.itmList[istart+14] &&
				pKey[15] == this.itmList[istart+15]
				) {
				return 0;
			}
			istart += this.ITEM_SIZE;
		}
		return -2;
	}

	/**
	 * The read order must match the file layout exactly: 3 bytes, 7 ints, 16 + 7 bytes and the
	 * 2688 table bytes, 2742 bytes in all, and LoadFile keeps reading the items from where this
	 * stops.
	 */
	public int ReadDlxFile(DataInputStream in) {
		try {
			recordKind = in.readByte();
			recordFlag = in.readByte();
			ZipFlag = in.readByte();
			numBlock = readInt2(in);
			HeaderLength = readInt2(in);
			nRestOfLastBlock = readInt2(in);
			blocksize = readInt2(in);
			TotalItm = readInt2(in);
			HeaderCrc32 = readInt2(in);
			DataCrc32 = readInt2(in);
			in.readFully(md5Digest);
			in.readFully(indexBytes);
			
			areadInt2(in, blockStart0);
			areadInt2(in, blockEnd0);
			areadInt2(in, blockExtra0);
			areadInt2(in, blockStart1);
			areadInt2(in, blockEnd1);
			areadInt2(in, blockExtra1);
			areadInt2(in, blockStart2);
			areadInt2(in, blockEnd2);
			areadInt2(in, blockExtra2);
			areadInt2(in, blockStart3);
			areadInt2(in, blockEnd3);
			areadInt2(in, blockExtra3);
			areadInt2(in, blockStart4);
			areadInt2(in, blockEnd4);
			areadInt2(in, blockExtra4);
			areadInt2(in, blockStart5);
			areadInt2(in, blockEnd5);
			areadInt2(in, blockExtra5);
			areadInt2(in, blockStart6);
			areadInt2(in, blockEnd6);
			areadInt2(in, blockExtra6);
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	int strcmp(String s, byte[] md) {
		byte[] sbtye = s.getBytes();
		// Only the common prefix is compared, so "AB" against the bytes of "ABC" gives 0.
		int len = sbtye.length > md.length ? md.length : sbtye.length;
		for (int i=0; i<len; i++) {
			if (sbtye[i] != md[i])
				return -1;
		}
		return 0;
	}
	
	public int LoadLIC(String lic, String slic) throws FileNotFoundException, UnsupportedEncodingException {
		int iState = 0;
		// Reset before loading, so a failed load leaves this value and not an older module type.
		g_szModuleType = "/0";
		iState = LoadFile(lic);
		if (iState != 0)
			return iState;
		// With a requested module type and a valid signature, the file's module type must equal it
		// or the load fails with -1; with a bad signature the request is kept but Type is left
		// unchanged.
		if (slic.length() > 0) {
			g_szModuleType = slic;
			if (sigE == 69 &&
				sigX == 88 &&
				sigF == 70 &&
				sigZ == 90 &&
				sigV == 86 &&
				dotChar == 46 ) {
				// trim strips the trailing zero bytes, so "ABC" followed by 29 zero bytes compares
				// as "ABC".
				slic = new String(ModuleType, "US-ASCII").trim();
				if (slic.compareTo(g_szModuleType) != 0) {
					return -1;
				}
				Type = g_szModuleType;
			}
		} else if (sigE == 69 &&
				sigX == 88 &&
				sigF == 70 &&
				sigZ == 90 &&
				sigV == 86 &&
				dotChar == 46 ) {
			g_szModuleType = new String(ModuleType, "US-ASCII").trim();
			Type = g_szModuleType;
		}
		return iState;
	}
	
	public int LoadFile(String filename) throws FileNotFoundException {
		// Open the file
		DataInputStream in;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
			if (ReadDlxFile(in) != 0) {
				return -1;
			}
			// The item count comes from the header just read, so the array size follows TotalItm.
			itmList = new byte[TotalItm*ITEM_SIZE];
			in.readFully(itmList);

			// The trailer after the items is 4 signature bytes, 4 ints, 5 bytes, 32 bytes of
			// module type and 128 reserved bytes, 185 bytes in all.
			sigE = in.readByte();
			sigX = in.readByte();
			sigF = in.readByte();
			sigZ = in.readByte();
			ExtraLength = readInt2(in);
			DataCrc32_2 = readInt2(in);
			ExtraCrc32 = readInt2(in);
			CreateTime = readInt2(in);

			sigV = in.readByte();
			recordFlag1 = in.readByte();
			dotChar = in.readByte();
			recordFlag2 = in.readByte();
			recordFlag3 = in.readByte();

			in.readFully(ModuleType);
			in.readFully(Resv);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Mutable holder that lets GetGregorianDate hand back three values through its parameters.
	 */
	private final class RefObject<T> {
		public T argValue;

		public RefObject(T argValue) {
			this.argValue = argValue;
		}
	}
}
