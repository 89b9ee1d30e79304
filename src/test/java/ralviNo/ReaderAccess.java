package ralviNo;

/** Test helper: sets an engine's reader from behind the licence gate, as no licence lists it. */
public class ReaderAccess {
	public static void setReader(enginNIDCard engine, RDJavaCard reader) {
		engine.mreader = reader;
	}
}
