package cyraren;

import com.feitian.reader.protocol.IProto;

/**
 * Sends an APDU through CardCmd_BT and collects the reply. Commands longer than
 * MAX_CCID_MESSAGE_LEN - 10 = 261 bytes go out as chained blocks, and chained reply blocks are
 * joined in out.
 */
public class ProtocolExtended_BT implements IProto{

    CardCmd_BT mCmd;
    final static int CMD_BUF_SIZE=4096;
    final static int MAX_CCID_MESSAGE_LEN=271;

    public ProtocolExtended_BT(CardCmd_BT cmd)	{
        this.mCmd = cmd;
    }
    /**
     * 协议发送
     * @param data 输入参数，待发送的数据
     * @param len 输入参数，待发送的数据长度
     */
    @Override
    public int protoSend(byte[] data, int len) {return 0;}

    /**
     * 协议接收
     * @param data 输出参数，待接收的数据
     * @param len 输出参数，待接收的数据长度
     */
    @Override
    public int protoRecv(byte[] data, int[] len) {
        return 0;
    }


    /**
     * 协议ioctl命令
     * @param cmd 输入参数，ioctl命令
     * @param send 输入参数，待发送的数据
     */
    @Override
    public int protoIctl(String cmd,String send) {return 0;}

    @Override
    public int protoTransmit(byte[] in, int inLen, byte[] out, int[] outLen) {
        int status,send_len;
        boolean bFinished = false;
        byte[] pbSendBuffer  = new byte[CMD_BUF_SIZE];
        byte[] pbRecvBuffer = new byte[CMD_BUF_SIZE];
        int[] dwBytesReturned = new int[1];
        int IN_MAX_RAPDU_SIZE = 4096;

        // Input longer than 4096 bytes is cut to 4096, so it always fits pbSendBuffer of
        // CMD_BUF_SIZE.
        if (inLen <= IN_MAX_RAPDU_SIZE) {
            send_len = inLen;
        } else {
            send_len = IN_MAX_RAPDU_SIZE;
        }
        // only the first IN_MAX_RAPDU_SIZE bytes are sent
        inLen = send_len;

        int wLevelParameter = 0;

        // Level 1 marks the first of several blocks. For example, 600 bytes go out as 261 (level
        // 1), 261 (level 3) and 78 (level 2).
        if (inLen > MAX_CCID_MESSAGE_LEN - 10) {
            /* will do the block transmission */
            wLevelParameter |= 0x01;
            send_len = MAX_CCID_MESSAGE_LEN - 10;
        }

        int dataOffset = 0;
        while(!bFinished) {
            /* prepare data */
            System.arraycopy(in,dataOffset,pbSendBuffer,0,send_len);

            mCmd.BuildApdu(pbSendBuffer,send_len,wLevelParameter,0);
            status = mCmd.CmdSend();

            if(status != 0) {return status;}

            inLen -= send_len; // count left data to be sent
            dataOffset += send_len;
            // The reader answers each first or middle block before the next one is sent. After a
            // single or last block, the answer is read by the loop below.
            if ( (2 == wLevelParameter) || (0 == wLevelParameter) ) {
                /* no block transmission or last block sent */
                bFinished = true;
                break;
            }
            /* receive the reader's answer to the block before sending the next one */
            status = mCmd.CmdRecv(pbRecvBuffer,dwBytesReturned);
            if(status != 0){return status;}

            if (inLen > MAX_CCID_MESSAGE_LEN - 10)	{
                send_len = MAX_CCID_MESSAGE_LEN - 10;
                wLevelParameter = 0x03; /* Middle block */
            }
            else {
                send_len = inLen;
                wLevelParameter = 2; /* Last block */
            }
        }

        int resplen = 0;
        while(true) {
            status = mCmd.CmdRecv(pbRecvBuffer,dwBytesReturned);

            if (status != 0) {
                if(status != 612 && (pbRecvBuffer[8] &0xFF) == 0xFE)
                {
                    status = 61445;
                }

                return status;
            }
            // Each reply is a 10-byte header followed by data. Replies that are too short or too
            // long are rejected before anything is copied.
            if (dwBytesReturned[0] < 10 || dwBytesReturned[0] > pbRecvBuffer.length)
                return 61441;

            if (dwBytesReturned[0] > 10)	{
                int blockLen = dwBytesReturned[0]-10;
                // out must hold every block received so far. A null out is accepted only while
                // replies carry no data.
                if (out == null || blockLen > out.length - resplen)
                    return 61441;
                System.arraycopy(pbRecvBuffer, 10, out, resplen, blockLen);
                resplen += blockLen;
            }

            /* chain parameter 1, 3 or 0x10: more data follows */
            byte pcbRecv = pbRecvBuffer[9];
            // Byte 9 of the header is the chain parameter. Any value other than these ends the
            // reply.
            if ( (1 != pcbRecv) && (3 != pcbRecv) && (0x10 != pcbRecv) )	{
                /* get all data from the card */
                break;
            }
            /* ask the reader for the next block */
            mCmd.BuildApdu(null,0,0x10,0);
            status = mCmd.CmdSend();
            if (status != 0) {
                return status;
            }
        }
        // outLen is written only on success and is left untouched on every error return.
        outLen[0] = resplen;
        return 0;
    }
}
