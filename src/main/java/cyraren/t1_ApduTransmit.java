package cyraren;

public class t1_ApduTransmit {
    /**
     * Byte positions in a block prologue: NAD at 0, PCB at 1, LEN at 2, with the information field
     * starting at OFFSET 3.
     */
    static final int LEN = 2;
    static final int NAD = 0;
    static final int OFFSET = 3;
    static final int PCB = 1;
    static int ifsd = 32;
    static final int isfs = 512;
    static final int MAX_SEND_BUFFER = 1024;
    static final int MAX_RECEIVE_BUFFER = 4096;
    static final int RETURN_SUCCESS = 0;
    static final int MAX_RETRY = 3;
    static int record_send_time = 0;
    /**
     * Card that transT1 stores for Apdu_TransRecv to send through; it stays set after the call
     * returns.
     */
    static Card innCard ;

    /**
     * 设置新的ifs值
     * @param i IFS值
     */
    public static void setIFSC(int i){ifsd = i;}

    /**
     * Sends the first sendBufferLen bytes of sendBuf and copies the reply into receiveBuffer,
     * setting receiveBufferLen. A transport error is passed on, and a reported length below zero
     * or larger than either buffer gives -1 with receiveBuffer untouched; transT1 turns both into
     * ST_ERROR.
     */
    private static int sendReceive(Packed p){
        byte recvBuf[] = new byte[MAX_SEND_BUFFER];
        int[] recvSize = new int[2]; // Card.Apdu_Receive also writes index 1
        int ret = Apdu_TransRecv(p.sendBuf , p.sendBufferLen , recvBuf , recvSize );
        if (ret != RETURN_SUCCESS){
            return ret;
        }
        if (recvSize[0] < 0 || recvSize[0] > recvBuf.length || recvSize[0] > p.receiveBuffer.length){
            return -1;
        }
        System.arraycopy(recvBuf, 0, p.receiveBuffer, 0, recvSize[0]);
        p.receiveBufferLen = recvSize[0];
        return 0;
    }

    static private boolean is_receiveR(Packed p){
        return (p.receiveBuffer[0x01] & 0xc0) == 0x80;
    }
    static private boolean is_receiveI(Packed p){
        return (p.receiveBuffer[0x01] & 0x80) == 0;
    }
    static private boolean is_receiveS(Packed p){
        return (p.receiveBuffer[0x01] & 0xC0) == 0xC0;
    }
    static private boolean is_right_I_SerialNumber(Packed p){
        // True when the card's sequence bit (PCB bit 6) equals 1 minus the parity of
        // record_receive_time; counter 0 expects bit 1.
        return 1 - (p.record_receive_time % 2) == ((p.receiveBuffer[1] >> 6) & 1);
    }
    static private boolean is_right_R_SerialNumber(Packed p){
        return (record_send_time % 2) == ((p.receiveBuffer[1] >> 4) & 1);
    }
    static private void addSendTime(){
        record_send_time++;
        if (record_send_time == 256)
            record_send_time = 0;
    }
    static private void addReceiveTime(Packed p){
        p.record_receive_time++;
        if (p.record_receive_time == 256)
            p.record_receive_time = 0;
    }
    public static int I_Build(Packed p){
        if (sendAll(p)){
            return -1;
        }
        p.sendBuf[0] = 0;
        p.sendBuf[1] = 0;
        // Sequence bit 0x40 is the parity of blocks built before this one, since transT1 calls
        // addSendTime afterwards; the first block carries 0.
        p.sendBuf[1] |= (record_send_time % 2) << 6;
        int infLen; // up to 254: the length byte is unsigned
        if (shouldBeSeparation(p)){
            p.sendBuf[1] |= 0x20;
            infLen = ifsd;
        } else
            infLen = p.datalen - p.dataAlreadySend;
        p.sendBuf[2] = (byte) infLen;
        int crc_size = 3;
        System.arraycopy(p.data, p.dataAlreadySend , p.sendBuf ,   OFFSET ,  infLen);
        if (p.crc_type == 0){
            // The check bytes follow the information field. The stored length counts the 3-byte
            // prologue, the data and the check bytes: 3 + infLen + 1 with crc_type 0.
            Javacrc.csum_lrc_compute(p.sendBuf, infLen + OFFSET, p.sendBuf , infLen + OFFSET);
            crc_size = 4;
        } else if (p.crc_type == 1){
            Javacrc.csum_lrc_compute(p.sendBuf, infLen + OFFSET, p.sendBuf , infLen + OFFSET);
            crc_size = 5;
        }
        p.sendBufferLen = crc_size + infLen;
        // Advancing dataAlreadySend moves the next call on to the following chunk and makes
        // sendAll true after the last one.
        p.dataAlreadySend += infLen;
        return 0;
    }
    /**
     * Chaining is needed only when strictly more than ifsd bytes remain; exactly ifsd bytes fit
     * one unchained block.
     */
    static private boolean shouldBeSeparation(Packed p){
        return ifsd < p.datalen - p.dataAlreadySend;
    }
    static private boolean sendAll(Packed p){ return p.datalen == p.dataAlreadySend;}
    static private boolean ReceiveAll(Packed p){ return ((p.receiveBuffer[1] >> 5) & 1) == 0;}
    /**
     * Builds an R block with an empty information field. Bit 4 carries the parity of
     * record_receive_time, and with crc_type 0 one LRC byte at offset 3 makes a 4-byte block.
     */
    public static int R_Build(Packed p){
        p.sendBuf[0] = 0;
        p.sendBuf[1] = (byte)0x80;
        int crc_size = OFFSET;
        if(p.record_receive_time == 256){
            p.record_receive_time = 0;
        }
        p.sendBuf[1] |= (p.record_receive_time % 2) << 4;
        p.sendBuf[2] = 0;
        if (p.crc_type == 0){
            Javacrc.csum_lrc_compute(p.sendBuf, p.sendBuf[2] + OFFSET, p.sendBuf,  OFFSET);
            crc_size = 4;
        } else if (p.crc_type == 1){
            Javacrc.csum_lrc_compute(p.sendBuf, p.sendBuf[2] + OFFSET, p.sendBuf, OFFSET);
            crc_size = 5;
        } else {
            crc_size = 3;
        }
        p.sendBufferLen = crc_size;
        return RETURN_SUCCESS;
    }
    /**
     * With ifs true, builds an IFS request (PCB 0xC1) whose single data byte is ifsd. Otherwise
     * answers the S request in receiveBuffer by echoing its PCB with 0x20 set, the response form,
     * together with its information field. Returns -1 if the received length would overrun either
     * buffer.
     */
    public static int S_Build(Packed p, boolean ifs){
        p.sendBuf[0] = 0;
        if (ifs){
            p.sendBuf[1] = (byte)0xC1;
            p.sendBuf[2] =  0x01;
            p.sendBuf[3] = (byte)ifsd;
        } else {
            int infLen = p.receiveBuffer[2] & 0xFF;
            if (infLen > p.receiveBuffer.length - OFFSET || infLen + OFFSET + 2 > p.sendBuf.length){
                return -1;
            }
            p.sendBuf[1] = (byte) (p.receiveBuffer[1] | 0x20);
            p.sendBuf[2] = p.receiveBuffer[2];
            System.arraycopy(p.receiveBuffer, 3, p.sendBuf, 3, infLen);
        }
        int crc_size = OFFSET;
        // crc_size first becomes the check-byte position, 3 plus LEN: 4 for the IFS request, so
        // the LRC lands at index 4 and the block is 5 bytes long.
        crc_size += p.sendBuf[2];
        if (p.crc_type == 0){
            Javacrc.csum_lrc_compute(p.sendBuf,p.sendBuf[2] + OFFSET, p.sendBuf, crc_size);
            crc_size += 1;
        } else if (p.crc_type == 1){
            Javacrc.csum_lrc_compute(p.sendBuf,p.sendBuf[2] + OFFSET, p.sendBuf, crc_size);
            crc_size += 2;
        }
        p.sendBufferLen = crc_size;
        return RETURN_SUCCESS;
    }
    static private boolean S_Request(Packed p){
        // Upper nibble 0xC0 marks an S request from the card; 0xE0 marks an S response.
        return (p.receiveBuffer[1] & 0xF0) == 0xC0;
    }
    static private boolean S_Response(Packed p){
        return (p.receiveBuffer[1] & 0xF0) == 0xE0;
    }
    /**
     * Per-call state for one transT1 exchange: the command and how much of it is sent, the block
     * last built, the block last received, and the reply reassembled so far, which is capped by
     * dataStore's 4096 bytes.
     */
    static class Packed{
        byte []sendBuf = new byte[  ifsd + OFFSET + LEN];
        int sendBufferLen;
        int receiveBufferLen;
        byte []data;
        int datalen;
        int dataAlreadySend;
        int crc_type;
        byte []receiveBuffer = new byte[isfs];
        byte []dataStore = new byte[MAX_RECEIVE_BUFFER];
        int alreadyStorePos;
        int record_receive_time;
    }
    private enum PackType{Rpack, Ipack, Spack ,UNKNOW}
    private enum STAT {ST_SEND_RECEIVE, ST_ANALYSIS, ST_SEND_I, ST_SEND_R, ST_SEND_S, ST_R_SEND_I, ST_R_SEND_R, ST_R_SEND_S, ST_ERROR, ST_END, ST_BREAK}
    private static PackType typeOf(Packed p){
        if (is_receiveR(p)){
            return PackType.Rpack;
        } else if (is_receiveI(p)){
            return PackType.Ipack;
        } else if (is_receiveS(p)){
            return PackType.Spack;
        } else {
            return PackType.UNKNOW;
        }
    }
    /**
     * State machine that starts in ST_SEND_S. lastSent records which block was sent
     * last, so ST_ANALYSIS can check that the reply fits it. Returns 0, or 61441 when the exchange
     * still fails after MAX_RETRY retries. outBuf must hold alreadyStorePos bytes.
     */
    public static int transT1(Card card, byte[] inBuf, int iLen, byte[] outBuf, int[] oLen, int iflag, boolean DoPPS){
        int ret;
        innCard = card;
        Packed p = new Packed();
        p.data = new byte[iLen];
        // iLen larger than inBuf makes System.arraycopy throw before any block is sent.
        System.arraycopy(inBuf, 0, p.data, 0, iLen);
        
        p.datalen = iLen;
        p.dataAlreadySend = 0;
        p.alreadyStorePos = 0;
        p.receiveBufferLen = 0;
        // crc_type 0 gives every block built in this exchange one LRC check byte.
        p.crc_type = 0;
        STAT state = STAT.ST_SEND_S;
        STAT lastSent = STAT.ST_SEND_S;
        boolean not_end = true;
        int retries = 0;
        while (not_end){
            switch (state){
                case ST_SEND_I:
                    I_Build(p);
                    // Incrementing after I_Build means the block just built used the old parity
                    // and the next one uses the other.
                    addSendTime();
                    state = STAT.ST_SEND_RECEIVE;
                    lastSent = STAT.ST_SEND_I;
                    break;
                case ST_SEND_R:
                    R_Build(p);
                    state = STAT.ST_SEND_RECEIVE;
                    // Only the I-type lastSent values accept an R reply, so an R block answering
                    // this R block leads to ST_ERROR.
                    lastSent = STAT.ST_R_SEND_R;
                    break;
                case ST_R_SEND_I:
                    // send the block still held in the send buffer again
                    state = STAT.ST_SEND_RECEIVE;
                    lastSent = STAT.ST_R_SEND_I;
                    break;
                case ST_R_SEND_R:
                case ST_R_SEND_S:
                    state = STAT.ST_END;
                    break;
                case ST_SEND_S:
                    if (DoPPS){
                        S_Build(p, DoPPS);
                        state = STAT.ST_SEND_RECEIVE;
                        lastSent = STAT.ST_SEND_S;
                        DoPPS = false;
                        break;
                    }
                    if (S_Request(p)){
                        S_Build(p, DoPPS);
                        state = STAT.ST_SEND_RECEIVE;
                        lastSent = STAT.ST_SEND_S;
                        break;
                    }
                    state = STAT.ST_SEND_I;
                    lastSent = STAT.ST_SEND_S;
                    break;
                // The receive counter is set after R_Build has run, so the new value only affects
                // later R blocks.
                case ST_ERROR:
                    // retries counts every pass through ST_ERROR in the call and is never reset,
                    // so the fourth error of the whole exchange ends it, with oLen set to 0.
                    if (++retries > MAX_RETRY){
                        oLen[0] = 0;
                        return 61441; // the exchange error that usb_ft_reader reports
                    }
                    R_Build(p);
                    int serialNumber = (p.receiveBuffer[1] >> 6) & 1;
                    // The counter takes the opposite of the last received sequence bit; a bit of 1
                    // gives 0, so a later R block asks for the block after it.
                    p.record_receive_time = serialNumber ^ 1;
                    state = STAT.ST_SEND_RECEIVE;
                    lastSent = STAT.ST_SEND_R;
                    break;
                case ST_SEND_RECEIVE:
                    ret = sendReceive(p);
                    if (ret != RETURN_SUCCESS){
                        state = STAT.ST_ERROR;
                        break;
                    }
                    state = STAT.ST_ANALYSIS;
                    break;
                case ST_ANALYSIS:
                    PackType judge = typeOf(p);
                    switch (judge){
                        case Rpack:
                            if(lastSent == STAT.ST_SEND_I || lastSent == STAT.ST_R_SEND_I){
                                if (sendAll(p)){
                                    state = STAT.ST_END;
                                } else {
                                    state = STAT.ST_SEND_I;
                                }
                            } else {
                                state = STAT.ST_ERROR;
                            }
                            break;
                        case Ipack:
                            if(lastSent == STAT.ST_SEND_I || lastSent == STAT.ST_R_SEND_I ||
                                    lastSent == STAT.ST_SEND_S || lastSent == STAT.ST_SEND_R || lastSent == STAT.ST_R_SEND_R){
                                // I blocks from the card add their information field to
                                // dataStore. A length that overruns either buffer leads to
                                // ST_ERROR.
                                int blockLen = p.receiveBuffer[2] & 0xFF;
                                if (blockLen > p.receiveBuffer.length - OFFSET ||
                                        blockLen > p.dataStore.length - p.alreadyStorePos){
                                    state = STAT.ST_ERROR;
                                    break;
                                }
                                System.arraycopy(p.receiveBuffer, 3, p.dataStore, p.alreadyStorePos, blockLen);
                                p.alreadyStorePos += blockLen;
                                if (ReceiveAll(p)){
                                    state = STAT.ST_END;
                                } else {
                                    state = STAT.ST_SEND_R;
                                }
                            } else {
                                state = STAT.ST_ERROR;
                            }
                            break;
                        case Spack:
                            state = STAT.ST_SEND_S;
                            break;
                    }
                    break;
                case ST_END:
                    state = STAT.ST_BREAK;
                    break;
                case ST_BREAK:
                    not_end = false;
                    break;
            }
        }
        // outBuf shorter than alreadyStorePos makes System.arraycopy throw here after the exchange
        // has finished.
        System.arraycopy(p.dataStore,0,outBuf,0,p.alreadyStorePos);
        oLen[0] = p.alreadyStorePos;
        return 0;
    }
    protected static int Apdu_TransRecv(byte[] inBuf, int iLen, byte[] outBuf, int[] oLen) {
        // Sends through the card stored by transT1 in TRANSAPDU mode; index 0 of oLen receives the
        // reply length.
        return innCard._trans(inBuf, iLen, outBuf,oLen,Card.TRANSAPDU);
    }

}
