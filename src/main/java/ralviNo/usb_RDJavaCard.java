/*
 * Implements RDJavaCard over a USB usb_ft_reader by building APDUs: a SELECT by AID, a class-80
 * read with the offset in P1-P2 and the file number and length as data, and GET RESPONSE to fetch
 * data the card announces with status 0x61xx. exchangeAPDU is the single path to the reader and
 * turns any FtBlueReadException into null. statusWord holds the last status seen. AttachDevice
 * must succeed first; cardConnect then powers the card, which usb_ft_reader requires before any
 * exchange.
 */
package ralviNo;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class usb_RDJavaCard implements RDJavaCard{
	
	
	protected usb_ft_reader			mreader;
	/**
	 * Overwritten by each select, read and GET RESPONSE.
	 */
	private int                    statusWord;
	UsbDevice  mDevice=null;
	
	@Override
	public DEVICE getDeviceID()
	{
		return DEVICE.USB_DEVICE;
	}
	
	public UsbDevice  GetAttachDevice(){
		return  mDevice;
	}
	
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
	 * Builds a new usb_ft_reader for the device and resets statusWord.
	 */
	private void initReader(UsbManager  usbManager,UsbDevice  device)
	{
		mDevice = device;
		mreader = new usb_ft_reader(usbManager,device);
		statusWord = 0;
	}
	
	/**
	 * usb_ft_reader.open throws on any nonzero result; the exception is caught and gives false.
	 */
	public boolean AttachDevice(UsbManager  usbManager,UsbDevice  device)
	{
		try {
			initReader(usbManager,device);
			if( mreader.open() >= 0)
	    	         return true;
		} catch (FtBlueReadException e) {	
			e.printStackTrace();	    	
		}
		return false;
		
	}

	public void DeattachDevice()
	{
		
			if(mreader!=null)
				mreader.close();
		
	}
	
	
	@Override
	public String getManufacturerName()
	{
		if(mreader==null)
			return "ไม่พบข้อมูล";
		return mreader.getManufacturerName();
	}

	/**
	 * Both a missing reader and the reader's own fixed no-data text map to one fixed message.
	 */
	@Override
	public String getReaderName()
	{
		    if(mreader==null)
		    	return "ไม่พบเครื่องอ่าน USB";
			
		    if( mreader.getReaderName().compareTo("ไม่พบข้อมูล")==0)
		    	return "ไม่พบเครื่องอ่าน USB";
		    
			return mreader.getReaderName();
	}

	@Override
	public String getSerialNum()
	{
		if(mreader==null)
			return "ไม่พบข้อมูล";
		
		return mreader.getSerialNum();
	}
	
	/**
	 * Two hex digits per byte, high nibble first; for example, "A000000054480001" becomes the 8
	 * bytes A0 00 00 00 54 48 00 01. An odd length throws at charAt(i + 1).
	 */
	private  byte[]  convertHexToBytes(String hex)
	{
		int len = hex.length();
		byte[] inByte = new byte[len / 2];
		for(int i = 0; i < len; i+=2)
			inByte[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));

		return inByte;
	}
	
	/**
	 * usb_ft_reader.getCardStatus powers the card off when it is on, so after this call exchanges
	 * fail until cardConnect runs again.
	 */
	@Override
	public int getLastStatus()
	{
		return  mreader.getCardStatus();
	}

	/**
	 * Returns 0xffff when the exchange fails. On 0x61xx the low byte is the count to fetch; the
	 * GET RESPONSE data is discarded and its status is returned instead.
	 */
	@Override
	public  int selectFM(String aidHex)
	{
		byte[] DataIn = convertHexToBytes(aidHex);
		CommandAPDU capdu = new CommandAPDU(0x00, 0xA4, 0x04, 0x00, DataIn);
		ResponseAPDU respApdu = exchangeAPDU(capdu);
		if(respApdu == null)
			return 0xffff;
		statusWord = respApdu.getSW();
		int sw1 = statusWord & 0xff00;
		if(sw1 != 0x6100)
			return statusWord;
		int Len =statusWord &0x00FF;
		
		getResponse(Len);
		 
		return statusWord;
	
	}

	/**
	 * The length goes out as one byte, so it must stay at most 255. The offset splits into P1 high
	 * and P2 low; for example, 5497 gives 0x15, 0x79. A failed exchange returns 0, which read
	 * treats as a stop.
	 */
	protected int readBinary(byte sfi, int offset, int length)
	{
	       byte[] bytPlus = new byte[2];
	       bytPlus[0] = sfi;
	       bytPlus[1] = (byte) length;
	       CommandAPDU capdu = new CommandAPDU(0x80, 0xB0, (byte) (offset >> 8), (byte)(offset & 0xFF), bytPlus);
	       
	       ResponseAPDU  respApdu = exchangeAPDU(capdu);
	       if(respApdu == null) return 0;
	       statusWord = respApdu.getSW();
	       return statusWord;
	}

	/**
	 * The receive buffer holds 1024 bytes, and Len_In[0] gives how many of them form the response.
	 */
	protected ResponseAPDU exchangeAPDU(CommandAPDU capdu)
	{
	      byte[] Data_Out = capdu.toBytes();
	      byte[] Data_In  = new byte[1024];
	      int[] Len_In=new int[2];

		try {
			
			mreader.transApdu(Data_Out.length, Data_Out,Len_In, Data_In);
			
		} catch (FtBlueReadException e) {
			
			e.printStackTrace();
			return null;
		} 
		return new ResponseAPDU(Data_In, Len_In[0]);
	 	
	}

	/**
	 * Le is buflen. Updates statusWord and returns only the data part, or null when the exchange
	 * fails.
	 */
	protected byte[] getResponse(int buflen)
	{
	       
	       CommandAPDU capdu = new CommandAPDU(0, 0xC0, 0, 0, buflen);
	           ResponseAPDU  respApdu = exchangeAPDU(capdu);
		
	           if(respApdu == null) return null;
	           statusWord = respApdu.getSW();
	           return respApdu.getData();
	}
	
	@Override
	public byte[] read(int sfi, int offset, int length)
	{
		try{
				if(length==5118) { Log.i("Read", "StartReadPhoto+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
			}  else if(length==377) { Log.i("Read", "StartReadText++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");  }
				// read in chunks of at most 248 bytes
				byte[] buffer = new byte[length];
				// For example, 5120 bytes is 20 chunks of 248 plus one of 160, 377 is 248 + 129,
				// and 496 is two full chunks.
				int times = length / 248;
				int rest = length % 248;
				int chunkLen =248;
				if (rest > 0)
					times += 1;
				int index = 0;
				// After the decrement, times counts the chunks still to come, so the last chunk
				// takes rest. When every chunk succeeds, times ends at -1.
				while (times-- > 0) {
					if (times == 0 && rest > 0)
						chunkLen = rest;
					int ret = readBinary((byte) sfi, offset, chunkLen);
		        
					// Each chunk must answer 0x61xx. The length in that status advances both index
					// and the card offset; any other status ends the loop early.
					if((ret &0xff00)== 0x6100){
						int Len =ret &0x00FF;
						byte[] tmpArray = getResponse(Len);
						System.arraycopy(tmpArray, 0, buffer, index, Len);
						index += Len;
						offset += Len;
					}else
						break;
				}
				// A break leaves times at 0 or more. A zero length skips the loop and returns an
				// empty array.
				if (times >= 0)
					return null;
				
				if(length==5118) { Log.i("Read", "EndReadPhoto+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
				}  else if(length==160) { Log.i("Read", "EndReadText++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");  }
				 else if(length==150) { Log.i("Read", "EndReadText++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");  }
			return buffer;
		}catch(Exception e){}
		return  null;
		
	}

	/**
	 * PowerOn throws when the card is absent or power-on fails; both cases give false.
	 */
	@Override
	public boolean cardConnect()
	{
		try {
	        	    
			if(mreader.PowerOn()>= 0)
	        		return true;
	        	}catch (FtBlueReadException  e) {
	        		e.printStackTrace();
	        	}
	        return false;
	}

	public boolean isCardPresented()
	{	
		
		mreader.isPowerOn();
		return false;
	}

	@Override
	public void cardDisconnect()
	{
		// A failed power-off is only printed, and the caller sees no error.
		try {
			mreader.PowerOff();
		} catch (FtBlueReadException e) {
			e.printStackTrace();
		}
	}
		

	
}
