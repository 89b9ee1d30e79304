/*
 * Plain holder for a parsed card answer-to-reset that other code fills and reads through public
 * fields; the constructor only allocates a 7-by-4 grid of interface-byte slots, each a present
 * flag plus a value, and a 15-byte historical-byte buffer.
 */
package cyraren;

public class atr {
    private static final int ATR_MAX_HISTORICAL = 15;
    private static final int ATR_MAX_PROTOCOLS = 7;
    private static final int ATR_MAX_IB = 4;

    public byte[] atr;
    public int length;
    public _ib[][] ib;
    public int pn;
    public byte[] hb;
    public int hbn;
    public byte TS;
    public byte T0;
    public byte[] TCK;
    public int proto;
    public int ifsc;

    class _ib {
        public boolean present;
        public byte value;
    }

    public atr(){
        ib = new _ib[ATR_MAX_PROTOCOLS][];
        for(int i = 0; i < ATR_MAX_PROTOCOLS; i++){
            ib[i] = new _ib[ATR_MAX_IB];
            for (int j = 0; j < ATR_MAX_IB; j++) {
                ib[i][j] = new _ib();
            }
        }
        hb = new byte[ATR_MAX_HISTORICAL];
    }
}
