/*
 * Serializes an EncodedFrame into a byte array and parses it back, using one of three layouts
 * chosen by ver (0, 1 or 2). VideoPacker and VideoUnpacker each keep one ByteStream that every
 * call rebinds to the caller's array, so calls on one instance must not overlap. Layouts 1 and 2
 * begin with a 24-byte header whose first int is the header length. Layout 0 has a 20-byte header
 * whose first int is the payload length. Unknown versions and failures return -1, and success
 * returns the stream position after the payload.
 */
package com.netease.nrtc.video.coding;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.stream.ByteStream;
import com.netease.nrtc.video.EncodedFrame;

public class VideoPacketCodec {
	public static class VideoPacker {
		private ByteStream writer = new ByteStream();

		/**
		 * Any ver other than 0, 1 or 2 yields -1 without touching pack.
		 */
		public int pack(EncodedFrame frame, byte[] pack, int ver) {
			int ret;
			switch (ver) {
			case 0:
				ret = packVer0(frame, pack);
				break;
			case 1:
				ret = packVer1(frame, pack);
				break;
			case 2:
				ret = packVer2(frame, pack);
				break;
			default:
				ret = -1;
				break;
			}
			
			return ret;
		}
		
		private int packVer1(EncodedFrame inFrame, byte[] outPacket) {
			// Header is 4 (length) + 8 (timestamp) + 2+2 (size) + 4 flag bytes + 4
			// (operativeBufLen) = 24 bytes, so a 1000-byte frame needs 1024 bytes of output.
			int minLen = inFrame.dataLen + 24;
			if(outPacket.length < minLen) {
				return -1;
			}
			
			writer.setWriteBuffer(outPacket);
			
			writer.putInt(24)
				  .putLong(inFrame.timestamp);
			
			// Width and height are narrowed to 16 bits on the wire.
			writer.putShort((short) inFrame.width)
				  .putShort((short) inFrame.height);
			
			writer.putByte(inFrame.overlap)
				  .putByte(inFrame.playAvatar);
			
			writer.putByte(inFrame.rotationFlag)
				  .putByte((byte) 0);		/* unused, always 0 */
			
			writer.putInt(inFrame.operativeBufLen);
			
			writer.putBytes(inFrame.data, inFrame.dataLen);
			
			return writer.position();
		}
		
		private int packVer2(EncodedFrame inFrame, byte[] outPacket) {
			int minLen = inFrame.dataLen + 24;
			if(outPacket.length < minLen) {
				return -1;
			}
			
			writer.setWriteBuffer(outPacket);
			
			writer.putInt(24)
				  .putLong(inFrame.timestamp);
			
			writer.putShort((short) inFrame.width)
				  .putShort((short) inFrame.height);
			
			writer.putByte(inFrame.overlap)
				  .putByte(inFrame.playAvatar);
			
			writer.putByte(inFrame.rotationFlag);
			// Layout 2 differs from layout 1 only here: the fourth flag byte carries the encoded
			// rotation instead of 0.
			byte rotation = RotationCodec.encodeRotation(inFrame.rotation);
			writer.putByte(rotation);

			writer.putInt(inFrame.operativeBufLen);
			
			writer.putBytes(inFrame.data, inFrame.dataLen);
			
			return writer.position();
		}
		
		private int packVer0(EncodedFrame inFrame, byte[] outPacket) {
			// Header is int payload length + long timestamp + int width + int height = 20 bytes,
			// with no flag or rotation fields.
			final int minLen = 20 + inFrame.dataLen;
			if(outPacket.length < minLen) {
				return -1;
			}
			
			writer.setWriteBuffer(outPacket);
			writer.putInt(inFrame.dataLen)
				  .putLong(inFrame.timestamp);
			writer.putInt(inFrame.width)
				  .putInt(inFrame.height);
			
			writer.putBytes(inFrame.data, inFrame.dataLen);
			
			return writer.position();
		}
	}
	
	public static class VideoUnpacker {
		private ByteStream reader = new ByteStream();

		public int unpack(byte[] packet, int len, EncodedFrame outFrame, int ver) {
			int ret;
			switch(ver) {
			case 0:
				ret = unpackVer0(packet, len, outFrame);
				break;
			case 1:
				ret = unpackVer1(packet, len, outFrame);
				break;
			case 2:
				ret = unpackVer2(packet, len, outFrame);
				break;
			default:
				ret = -1;
				break;
			}
			
			return ret;
		}
		
		private int unpackVer2(byte[] packet, int len, EncodedFrame outFrame) {
			int ret = -1;
			
			try {
				reader.setReadBuffer(packet);
				// The payload size is whatever follows the header read from the packet: len 1024
				// with a 24-byte header gives dataLen 1000.
				int headerLen = reader.getInt();
				
				outFrame.dataLen = len - headerLen;
				
				outFrame.timestamp = reader.getLong();
				outFrame.width = reader.getShort();
				outFrame.height = reader.getShort();
				
				outFrame.overlap = reader.getByte();
				outFrame.playAvatar = reader.getByte();
				
				outFrame.rotationFlag = reader.getByte();
				// Only the low two bits of the rotation byte reach RotationCodec.
				outFrame.rotation = RotationCodec.decodeRotation((byte) (reader.getByte() & 0x3));
				outFrame.operativeBufLen = reader.getInt();
				
				// skip to the end of the header
				reader.setPosition(headerLen);
				reader.getBytes(outFrame.data, outFrame.dataLen);
				ret = reader.position();
			} catch(Exception e) {
				Trace.logError("VideoPacket", "unpackVer2 error, in->" + len + ", error->" + e.getMessage());
				ret = -1;
			}
			return ret;
		}

		private int unpackVer1(byte[] packet, int len, EncodedFrame outFrame) {
			int ret = -1;
			
			try {
				reader.setReadBuffer(packet);
				int headerLen = reader.getInt();
				
				outFrame.dataLen = len - headerLen;
				
				outFrame.timestamp = reader.getLong();
				outFrame.width = reader.getShort();
				outFrame.height = reader.getShort();
				
				outFrame.overlap = reader.getByte();
				outFrame.playAvatar = reader.getByte();
				
				outFrame.rotationFlag = reader.getByte();
				reader.getByte();						/* unused byte */
				outFrame.operativeBufLen = reader.getInt();
				
				// There is no seek here: the payload is read straight after the 24 fixed header
				// bytes.
				reader.getBytes(outFrame.data, outFrame.dataLen);
				ret = reader.position();
			} catch(Exception e) {
				Trace.logError("VideoPacket", "unpackVer1 error, in->" + len + ", error->" + e.getMessage());
				ret = -1;
			}
			return ret;
		}

		private int unpackVer0(byte[] packet, int len, EncodedFrame outFrame) {
			int ret = -1;
			
			try {
				reader.setReadBuffer(packet);
				// Layout 0 takes the payload size from its own header, and len is used only in the
				// error log.
				outFrame.dataLen = reader.getInt();
				outFrame.timestamp = reader.getLong();
				outFrame.width = (short) reader.getInt();
				outFrame.height = (short) reader.getInt();
				
				reader.getBytes(outFrame.data, outFrame.dataLen);
				ret = reader.position();
			} catch(Exception e) {
				Trace.logError("VideoPacket", "unpackVer0 error, in->" + len + ", error->" + e.getMessage());
				ret = -1;
			}
			return ret;
		}

	}
}
