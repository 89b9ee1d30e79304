package ralviNo;

/**
 * A card reader as the card engine uses it: the reader's identity, and the card's power, SELECT
 * and READ. usb_RDJavaCard and bt_RDJavaCard implement it.
 */
public interface RDJavaCard {

	enum DEVICE { UNKOWN_DEVICE, BT_DEVICE, USB_DEVICE }

	DEVICE getDeviceID();

	String getManufacturerName();

	String getReaderName();

	/** The reader's serial, which the licence check hashes. */
	String getSerialNum();

	int getLastStatus();

	/** SELECT by AID (hex); returns the final status word. */
	int selectFM(String aidHex);

	/** length bytes of file sfi from offset, or null on any failure. */
	byte[] read(int sfi, int offset, int length);

	/** Powers the card; true when it answered. */
	boolean cardConnect();

	void cardDisconnect();
}
