/*
 * Stand-in for the reader maker's SDK interface, which no registry serves: the four methods that
 * cyraren.ProtocolExtended_BT implements. It compiles into the app.
 */
package com.feitian.reader.protocol;

public interface IProto {
	int protoSend(byte[] data, int len);

	int protoRecv(byte[] data, int[] len);

	int protoIctl(String cmd, String send);

	int protoTransmit(byte[] in, int inLen, byte[] out, int[] outLen);
}
