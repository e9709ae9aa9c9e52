/*
 * Parses received video packets in three header layouts into a PacketInfo and copies the payload
 * into info.data. Each unpack method wraps the input in the Unpacker's single reader, so calls on
 * one Unpacker must not overlap; PacketBuffer pairs a byte array with its own reader. On success
 * each method returns the reader position after the payload. On a failed bound check or any
 * exception it logs and returns -1.
 */
package com.netease.nrtc.video.packet;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.io.PacketReader;
import com.netease.nrtc.video.PacketInfo;

public final class VideoPacket {

    public static final class PacketBuffer {
        public byte[] data;
        public PacketReader reader;

        public PacketBuffer() {
            this.data = new byte[1];
            this.reader = new PacketReader();
        }

    }

    public static final class Unpacker {
        private PacketReader reader;

        public Unpacker() {
            this.reader = new PacketReader();
        }

        /**
         * Version 2 header: an offset int, a timestamp long, two shorts for the size, three flag
         * bytes, a rotation byte and an extra int, 24 bytes in all; the payload starts at the
         * offset and runs to len. Example: len 100 with offset 24 gives dataLen 76.
         */
        public final int unpackVer2(byte[] data, int len, PacketInfo info) {
            try {
                this.reader.wrap(data);
                int position = this.reader.readInt();
                info.dataLen = len - position;
                info.timestamp = this.reader.readLong();
                info.width = this.reader.readShort();
                info.height = this.reader.readShort();
                info.frameType = this.reader.readByte();
                info.layerIndex = this.reader.readByte();
                info.frameFlags = this.reader.readByte();
                // Only the low two bits encode rotation, each step being 90 degrees; a byte of 7
                // masks to 3 and yields 270.
                byte bits = (byte) (this.reader.readByte() & 3);
                int rotation = 0;
                switch (bits) {
                    case 0:
                        rotation = 0;
                        break;
                    case 1:
                        rotation = 90;
                        break;
                    case 2:
                        rotation = 180;
                        break;
                    case 3:
                        rotation = 270;
                        break;
                }
                info.rotation = rotation;
                info.extraValue = this.reader.readInt();
                // The bound uses the header offset rather than the reader position, because the
                // payload is read from that offset.
                if (!payloadInBounds(data, len, position, info.dataLen)) {
                    Trace.error("VideoPacket_J", "unpackVer2 error, in->" + len + ", offset->" + position + ", payload->" + info.dataLen);
                    return -1;
                }
                // jump to the payload that follows the header
                this.reader.position = position;
                this.reader.readBytes(info.data, info.dataLen);
                return this.reader.position;
            } catch (Exception e) {
                Trace.error("VideoPacket_J", "unpackVer2 error, in->" + len + ", error->" + e.getMessage());
                return -1;
            }
        }

        /**
         * Version 0 header: an explicit payload length int, a timestamp long, then width and
         * height as ints cut to short, 20 bytes, with the payload directly after.
         */
        public final int unpackVer0(byte[] data, int len, PacketInfo info) {
            try {
                this.reader.wrap(data);
                info.dataLen = this.reader.readInt();
                info.timestamp = this.reader.readLong();
                info.width = (short) this.reader.readInt();
                info.height = (short) this.reader.readInt();
                if (!payloadInBounds(data, len, this.reader.position, info.dataLen)) {
                    Trace.error("VideoPacket_J", "unpackVer0 error, in->" + len + ", payload->" + info.dataLen);
                    return -1;
                }
                this.reader.readBytes(info.data, info.dataLen);
                return this.reader.position;
            } catch (Exception e) {
                Trace.error("VideoPacket_J", "unpackVer0 error, in->" + len + ", error->" + e.getMessage());
                return -1;
            }
        }

        /**
         * Version 1 uses the version 2 header but ignores the rotation byte, so info.rotation is
         * left unchanged; the payload is read from where the header ends.
         */
        public final int unpackVer1(byte[] data, int len, PacketInfo info) {
            try {
                this.reader.wrap(data);
                int position = this.reader.readInt();
                info.dataLen = len - position;
                info.timestamp = this.reader.readLong();
                info.width = this.reader.readShort();
                info.height = this.reader.readShort();
                info.frameType = this.reader.readByte();
                info.layerIndex = this.reader.readByte();
                info.frameFlags = this.reader.readByte();
                // this header field is skipped in version 1
                this.reader.readByte();
                info.extraValue = this.reader.readInt();
                if (!payloadInBounds(data, len, this.reader.position, info.dataLen)) {
                    Trace.error("VideoPacket_J", "unpackVer1 error, in->" + len + ", payload->" + info.dataLen);
                    return -1;
                }
                this.reader.readBytes(info.data, info.dataLen);
                return this.reader.position;
            } catch (Exception e) {
                Trace.error("VideoPacket_J", "unpackVer1 error, in->" + len + ", error->" + e.getMessage());
                return -1;
            }
        }

        /**
         * Rejects a null array, a len beyond the array, a start outside 0..len, or a count that
         * would run past len. Example: len 100, start 24, count 80 fails because 80 > 76.
         */
        private static boolean payloadInBounds(byte[] data, int len, int start, int count) {
            return data != null && len >= 0 && len <= data.length
                    && start >= 0 && start <= len && count >= 0 && count <= len - start;
        }
    }
}
