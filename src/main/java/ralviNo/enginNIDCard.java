/*
 * Binds a card reader after a license check, then selects the card applet, reads its
 * four-character version and copies photo and text blocks into one shared buffer. Fields are cut
 * from that buffer, decoded as Cp874 and joined with '#'. Calls must run in order: BindReader must
 * return 0, then ConnectCardNID must return 0 so that mcardVersion is set, and only then can the
 * get methods read. DisconnectNID powers the card off. Card offsets differ between versions "0002"
 * and "0003", but both are copied into the same buffer layout, so one set of field tables serves
 * either version.
 */
package ralviNo;

import obroDex.ConfigApp;

import norviTo.DLX;
import norviTo.SSO;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Random;

public class enginNIDCard {
	
	ConfigApp   mConfigApp;
	String      mDLXfilePath;
	
	SSO         mSsoIn = new SSO();
	/**
	 * Serial of the bound reader, set in BindReader and cleared when a null reader is bound.
	 */
	String      mReaderSN = null;
	
	Context mContext = null;
	/**
	 * Stays null unless BindReader's validation returns 0.
	 */
	RDJavaCard mreader = null;
	
	String mCp874 = "Cp874";
	
	/**
	 * Returns null until a reader has been bound.
	 */
	public RDJavaCard.DEVICE getAttachDevice()
	{
		if(mreader == null)
			return null;
		
		return mreader.getDeviceID();
	}
	
	/**
	 * Decodes with the Cp874 code page and trims surrounding whitespace; if the charset is
	 * unavailable the result is an empty string.
	 */
	static String byteToAscii2(byte[] bytestr)
	{
		String  outString = "";
		
		try
		{
			outString = new String(bytestr, "Cp874");
		}
		catch (UnsupportedEncodingException e)
		{
		}
		return outString.trim();
	}
	
	/**
	 * Adds 1 to 7 milliseconds from rand7 to the date's time, so two calls with the same date can
	 * give different values.
	 */
	long getToday(Date dt)
	{
		long rand = rand7();
		return (dt.getTime() + rand);
	}
	
	/**
	 * nextInt(6) gives 0..5 and % 5 maps 5 to 0, so 0 is twice as likely as each of 1..4.
	 */
	int rand4() 
	{
        int n = 6;
        Random rand = new Random();
        return rand.nextInt(n) % 5;
	}
	
	/**
	 * Picks a matrix cell with two rand4 indexes and retries on zero cells, so the result is
	 * always 1 to 7; for example, indexes (4, 2) give 7.
	 */
	int rand7()
	{
		int mat[][] = {{4, 2, 3, 4, 5},
		               {5, 1, 1, 2, 3},
		               {4, 5, 6, 2, 1},
		               {2, 3, 4, 5, 6},
		               {0, 1, 7, 1, 0}};
		
		int r = 0;
		while (r == 0)
			r = mat[rand4() % 5][rand4() % 5];
		return r;
	}
	
	/**
	 * Buffer layout: photo at 0..5119 and info at 5120..5496, then blocks of 160 bytes at 5497, 14
	 * at 5657 and 256 at 5671, ending at 5927 inside the 6500-byte mcardBuffer.
	 */
	final int PHOTOSIZE = 1024 * 5;
	final int INFOSIZE  = 377;

	final int DATA_BLOCK_0 = 0;
	final int DATA_BLOCK_1 = PHOTOSIZE;
	final int DATA_BLOCK_2 = PHOTOSIZE + INFOSIZE;
	final int DATA_BLOCK_3 = PHOTOSIZE + INFOSIZE + 160;
	final int DATA_BLOCK_4 = PHOTOSIZE + INFOSIZE + 160 + 14;

	/**
	 * Set by ConnectCardNID from the first four bytes of file 0; loadPhoto and loadAllData fail
	 * for any value other than "0002" or "0003".
	 */
	private String mcardVersion = "0000";

	String mNIDCardAid = "A000000054480001";
	
	private byte[] mcardBuffer = new byte[6500];

	
	public int BindReader(Context context, RDJavaCard ireader)
	{
		mConfigApp  = ConfigApp.getConfigApp();
		mDLXfilePath = mConfigApp.getDLJPath();
		
		// A null reader unbinds without a license check and returns 0; ConnectCardNID and
		// IsConnectReader then return -1.
		if(ireader == null){
			mreader = ireader;
			mReaderSN = null;
			return 0;
		}
		
		int nRes = -1;
		DLX objDlxFile = new DLX();
		try
		{
			// A nonzero license result is returned unchanged, and a missing license file returns
			// -1. Any other device type, or an UnsupportedEncodingException, leaves nRes at -1.
			int nLicRes = objDlxFile.LoadLIC(mConfigApp.getDLJPath(), mConfigApp.getTailDLJ());
			if(nLicRes != 0)
				return nLicRes;
			mReaderSN = ireader.getSerialNum();
		
			if(ireader.getDeviceID() == RDJavaCard.DEVICE.BT_DEVICE)
				nRes = objDlxFile.IsValidCard(mReaderSN + ",MA");
			else if(ireader.getDeviceID() == RDJavaCard.DEVICE.USB_DEVICE)
				nRes = objDlxFile.IsValidCard(mReaderSN + ",MA");
		}
		catch (FileNotFoundException e1) { e1.printStackTrace(); return -1; }
		catch (UnsupportedEncodingException e1) { e1.printStackTrace(); }
		// Storing the reader only on success keeps a rejected reader out of every later call.
		if(nRes == 0){
			mreader = ireader;
			mContext = context;
		}
		
		return nRes;
	}
	
	/**
	 * Returns 0 on success, -1 when unbound, -2 when power-on fails, -3 when the select status is
	 * not 0x90xx, and -4 when the version read fails.
	 */
	public int ConnectCardNID()
	{
		if(mreader == null) return -1;

		if(!mreader.cardConnect())
			return -2;
		
		int sw = mreader.selectFM(mNIDCardAid);
		// selectFM returns 0xffff when no response arrives, which fails this test.
		if ((sw & 0xff00) != 0x9000)
			return -3;
		
		// The version read comes after the select and sets mcardVersion, which every later load
		// depends on.
		byte[]  bytStringNID = mreader.read(0, 0, 4);
		if (bytStringNID == null) return -4;
		mcardVersion = byteToAscii(bytStringNID);
		
		return 0;
	}
	/**
	 * Powers the card on and straight off again, so ConnectCardNID is still needed before reading.
	 */
	public int IsConnectReader()
	{
		if(mreader == null) return -1;

		if(mreader.cardConnect()==false)
			return -2;
		mreader.cardDisconnect();
		return 0;
	}
	
	/**
	 * Requires a bound reader, because mreader is used without a null check.
	 */
	public void DisconnectNID()
	{
		mreader.cardDisconnect();
	}
	
	/**
	 * Copies 5120 photo bytes to the start of mcardBuffer: from file 1 offset 381 for "0002", or
	 * from file 0 offset 379 for "0003".
	 */
	protected boolean loadPhoto()
	{
		if (mcardVersion.contentEquals("0002"))
		{
			byte[] szTmp = mreader.read(1, 381, 5120);
			if (szTmp == null)
				return false;
			System.arraycopy(szTmp, 0, mcardBuffer, DATA_BLOCK_0, szTmp.length);
			
		} 
		else if (mcardVersion.contentEquals("0003"))
		{
			byte[] szTmp = mreader.read(0, 379, 5120);
			if (szTmp == null)
				return false;
			System.arraycopy(szTmp, 0, mcardBuffer, DATA_BLOCK_0, szTmp.length);
		} 
		else
			return false;
		
		return true;
	}
	
	/**
	 * Version "0003" reads only file 0, at card offsets 5497, 5657 and 5671, which equal the
	 * DATA_BLOCK_2..4 buffer offsets. Any failed read returns false, possibly after earlier blocks
	 * were already copied.
	 */
	private boolean loadAllData()
	{
		if (mcardVersion.contentEquals("0002"))
		{
			byte[] szTmp = mreader.read(1, 0, 377);
			if (szTmp == null)
				return false;
			System.arraycopy(szTmp, 0, mcardBuffer, DATA_BLOCK_1, szTmp.length);
			
			szTmp = mreader.read(0, 0, 160);
			if (szTmp == null)
				return false;
			System.arraycopy(szTmp, 0, mcardBuffer, DATA_BLOCK_2, szTmp.length);

			// This single 270-byte read fills 5657..5926, covering DATA_BLOCK_3 and DATA_BLOCK_4,
			// just as the "0003" branch does with two reads.
			szTmp = mreader.read(0, 160, 270);
			if (szTmp == null)
				return false;
			System.arraycopy(szTmp, 0, mcardBuffer, DATA_BLOCK_3, szTmp.length);
		} 
		else if (mcardVersion.contentEquals("0003"))
		{
			byte[] szTmp = mreader.read(0, 0, 377);
			if (szTmp == null)
				return false;
			System.arraycopy(szTmp, 0, mcardBuffer, DATA_BLOCK_1, szTmp.length);

			szTmp = mreader.read(0, 5497, 160);
			if (szTmp == null)
				return false;
			System.arraycopy(szTmp, 0, mcardBuffer, DATA_BLOCK_2, szTmp.length);

			szTmp = mreader.read(0, 5657, 14);
			if (szTmp == null)
				return false;
			System.arraycopy(szTmp, 0, mcardBuffer, DATA_BLOCK_3, szTmp.length);

			szTmp = mreader.read(0, 5671, 256);
			if (szTmp == null)
				return false;
			System.arraycopy(szTmp, 0, mcardBuffer, DATA_BLOCK_4, szTmp.length);
		} 
		else
			return false;
		
		return true;
	}
	
	public String  getNIDVersion()
	{
		return mcardVersion;
	}
	
	/**
	 * Reads the 13-byte field at offset 4 directly from the card, from file 1 unless the version
	 * is "0003". It bypasses mcardBuffer, so only ConnectCardNID is needed first.
	 */
	public String getNID()
	{
		int index = !mcardVersion.contentEquals("0003") ? 1 : 0;
		byte[] byNID = mreader.read(index, 4, 13);
		
		if(byNID == null)
			return null;
		
		return byteToAscii(byNID);
	}

	
	/**
	 * Same as byteToAscii2, but takes the charset name from mCp874.
	 */
	String byteToAscii(byte[] bytestr)
	{
		String  strOutString = "";
		
		try
		{
			strOutString = new String(bytestr, mCp874);
		}
		catch (UnsupportedEncodingException e)
		{
		}
		return strOutString.trim();
	}

	
	/**
	 * Returns nine Cp874 fields separated by '#', or null when loadAllData fails; for example,
	 * pair (17, 100) copies buffer bytes 5137 to 5236.
	 */
	public String getAllData()
	{
		if(!loadAllData())
			return null;
		
		String strText = "";
		
		// pairs of (offset, length); (-1, -1) takes 150 bytes from the address block
		int [] addrArray = {
				4, 13, 17, 100, 117, 100,-1,	-1,
				225, 1, 217, 8, 246, 100, 359, 8,   367, 8
				
			};
		
		for(int index=0; index < addrArray.length; index += 2)
		{
			int    astart       = addrArray[index];
			int    alen         = addrArray[index + 1];
			int		dstArray = 0;
			byte[] desByte		= null;
			
			if((astart == -1) && (alen == -1)){
				desByte    = new byte[150];
	            System.arraycopy(mcardBuffer, DATA_BLOCK_2, desByte, 0, 150);
			}
			else{
			    desByte    = new byte[alen];
	            dstArray = DATA_BLOCK_1 + astart;
	            System.arraycopy(mcardBuffer, dstArray, desByte, 0, alen);
			}
            String strTMP = byteToAscii(desByte);
            // The separator goes before every field except the first, so empty fields keep their
            // position.
            if(index > 0)
            	strText  += "#";
            strText  += strTMP;
		}
		
		return strText;
	}

	/**
	 * Returns a copy of all PHOTOSIZE bytes, or null when loadPhoto fails.
	 */
	public byte[] getOwnerCardPhoto()
	{
		if (!loadPhoto())
			return null;
		
		byte[] buffer = new byte[PHOTOSIZE];
		System.arraycopy(mcardBuffer, DATA_BLOCK_0, buffer, 0, PHOTOSIZE);
		
		// search backwards for the JPEG end marker FF D9
		int nLoop = PHOTOSIZE - 2;
		// The scan checks pairs starting at indexes 5118 down to 1025.
		while (nLoop > 1024) {
			if (buffer[nLoop] == (byte) 0xff && buffer[nLoop + 1] == (byte) 0xd9)
			{
				break;
			}
			nLoop--;
		}
		return buffer;
	}
	
	/**
	 * Builds five '#'-separated fields from (offset, length, base) triples. For example, {226, 20,
	 * PHOTOSIZE} copies bytes 5346 to 5365, and the last triple takes all 14 bytes of
	 * DATA_BLOCK_3.
	 */
	public String getNIDExtraDataRD()
	{
		if (!loadAllData())
			return null;
		
		int[][] rgn = {
				{ 0, 4, PHOTOSIZE }, { 226, 20, PHOTOSIZE },
				{ 346, 13, PHOTOSIZE }, { 375, 2, PHOTOSIZE },
				{ 0, 14, DATA_BLOCK_3 }, };

		String strText = "";
		for (int index = 0; index < rgn.length; index++) {
			int start = rgn[index][0];
			int alen = rgn[index][1];
			int start_block = rgn[index][2];

			byte[] desByte = new byte[alen];
			System.arraycopy(mcardBuffer, start_block + start, desByte, 0, alen);
			String strTMP = byteToAscii(desByte);
			if (index > 0)
				strText += "#";
			strText += strTMP;
		}
		return strText;
	}

	/**
	 * Wraps a copy of the 256-byte block at DATA_BLOCK_4 in a stream, or returns null when
	 * loadAllData fails.
	 */
	public InputStream getRegSignPhoto()
	{
		if(!loadAllData())
			return null;
		
		byte[] buff = new byte[256];
		System.arraycopy(mcardBuffer, DATA_BLOCK_4, buff, 0, 256);

		// search backwards for the JPEG end marker FF D9
		int nLoop = 256 - 2;
		// The scan covers indexes 254 down to 129; on a match, nLoop ends just past the D9 byte.
		while (nLoop > 128) {
			if (buff[nLoop] == (byte) 0xff && buff[nLoop + 1] == (byte) 0xd9)
			{
				nLoop += 2;
				break;
			}
			nLoop--;
		}
			
		if(nLoop > 1024){
			// fill trailing spaces alternately with 'R' and 'D'
			while(true){
				// The nLoop < 256 checks keep every write inside buff, and the loop stops at the
				// first non-space byte.
				if(nLoop < 256 && buff[nLoop] == 0x20)
					buff[nLoop++] = 0x52;
				if(nLoop >= 256 || buff[nLoop] != 0x20)
					break;
				buff[nLoop++] = 0x44;
			}
		}

		return new ByteArrayInputStream(buff);
	}

}
