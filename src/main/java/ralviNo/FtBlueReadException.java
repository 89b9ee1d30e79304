package ralviNo;

/** A reader or card failure, with its message. */
public class FtBlueReadException extends Exception {

	public FtBlueReadException(String msg) {
		super(msg);
	}
}
