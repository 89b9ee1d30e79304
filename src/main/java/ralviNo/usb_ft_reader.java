/*
 * Passes calls through to a Card object and turns failure results into FtBlueReadException. The
 * power flag is set only by a PowerOn that returns 0. It is cleared by open, close, a PowerOff
 * that returns 0, and a successful power-off inside getCardStatus. getXrc checks the flag as well,
 * while the flash, encryption and KSN calls pass straight through without it. Expected order:
 * open, PowerOn, transApdu as needed, PowerOff, close.
 */
package ralviNo;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cyraren.Card;

/**
 * Wraps the cyraren Card and tracks whether the card was powered on here. APDU, ATR, history and
 * protocol calls throw while it is off.
 */
public class usb_ft_reader
{
	private boolean isPowerOn = false;	
    private Card  mCard = null;
	
    public usb_ft_reader(UsbManager  usbManager,UsbDevice  device  ){
   	 mCard =   new Card(usbManager,device);
   
    } 

	public String getReaderName()
	{
		return  mCard.getReaderName();
	}
	
    public String getManufacturerName()
	{
		return  mCard.getManufacturerName();
	}
    
    /**
     * Prefers the FT serial cut to its first 16 characters, so a 20-character serial keeps 16. An
     * empty FT serial falls back to getSerialNo.
     */
    public String getSerialNum()
	{
		String  SerialNoFT= mCard.getSerialNoFT();
		if(SerialNoFT.length() > 0) {
			String  SerialNoFTHex =   SerialNoFT;
			if(SerialNoFTHex.length()<=0)
				return SerialNoFT;
			if( SerialNoFTHex.length() >16)
            SerialNoFTHex = SerialNoFTHex.substring(0, 16);
		    return SerialNoFTHex;
		}
		 return  mCard.getSerialNo();
	}
	
	/**
	 * Clears the flag before opening; any nonzero result throws, so a normal return is always 0.
	 */
	public int open() throws FtBlueReadException
	{
		isPowerOn = false;
		int ret = mCard.open();
		if (ret != 0) {
			throw new FtBlueReadException("open device error");
		}
		return ret;
	}
	
    public boolean isPowerOn()
    {
    	return isPowerOn;
    }

	/**
	 * Card status 2 throws before any power-on attempt, and the flag is set only after PowerOn
	 * returns 0.
	 */
	public int PowerOn() throws FtBlueReadException
	{
		if (mCard.getCardStatus() == 2){
			throw new FtBlueReadException("card is absent");
		}
		
		int ret = mCard.PowerOn();
		if (ret != 0) {
			throw new FtBlueReadException("Power On Failed =" + ret);
		}
		isPowerOn = true;
		return ret;
	}
	
	public int PowerOff() throws FtBlueReadException
	{
		
		// On a nonzero result the exception leaves the flag set.
		int ret = mCard.PowerOff();
		if (ret != 0) {
			throw new FtBlueReadException("Power On Failed");
		}
		isPowerOn = false;
		return ret;
	}
	
	public int getProtocol() throws FtBlueReadException
	{
		if (!isPowerOn)
			throw new FtBlueReadException("Power Off already");
		
		return mCard.getProtocol();
	}
	
	public int close()
	{
		// Cleared whatever Card.close returns.
		isPowerOn = false;
		return mCard.close();
	}
	
	public byte[] getAtr() throws FtBlueReadException
	{
		if (!isPowerOn)
			throw new FtBlueReadException("Power Off already");
		
		return mCard.getAtr();
	}
	
	public byte[] getHistory() throws FtBlueReadException
	{
		if (!isPowerOn)
			throw new FtBlueReadException("Power Off already");
		
		return mCard.getHistory();
	}
	
	public byte[] getXrc() throws FtBlueReadException
	{
		if (!isPowerOn)
			throw new FtBlueReadException("Power Off already");
		
		return mCard.getXrc();
	}
	
	/**
	 * While powered, this sends PowerOff to the card before reading the status, and clears
	 * isPowerOn once the card is off.
	 */
	public int getCardStatus()
	{
		if (isPowerOn) {
			// If PowerOff returns nonzero, the flag stays set and the next status call tries
			// again.
			int close = mCard.PowerOff(); 
			if (close == 0) isPowerOn = false;
			if (close >= 0) return mCard.getCardStatus();
			return mCard.getCardStatus();
		}
		else
			return mCard.getCardStatus();
	}
	
	public int checkCardStatus( int devH)
	{
		return mCard.checkCardStatus(devH);
	}
	
	public int writeIPEKFlash( byte  [] ipek)
	{
		return mCard.cmdWriteIPEKFlash(ipek);
	}
	
	public  int writeIKSNFlash(byte  [] iksn)
	{
		return mCard.cmdWriteIKSNFlash(iksn);
	}
	
	public int setEncrypt(boolean iFlag)
	{
		return mCard.cmdSetEncrypt(iFlag);
	}
	
	public  int getKSN(byte[] mkbuffer, int[] mklen)
	{
		return mCard.cmdGetKSN(mkbuffer, mklen);
	}
	
	public int transApdu(int Lc, byte[] dataIn, int[] Lr, byte[] dataOut) throws FtBlueReadException
	{
		if (!isPowerOn)
			throw new FtBlueReadException("Power Off already");
		
		// These two statuses become exceptions, which usb_RDJavaCard.exchangeAPDU turns into a
		// null response; every other status is returned unchanged.
		int status = mCard.transApdu(Lc, dataIn, Lr, dataOut);
		if (status == 61442){
			throw new FtBlueReadException("receive buffer not enough");
		} else if (status == 61441){
			throw new FtBlueReadException("trans apdu error");
		}
		
		return status;
	}

	}
