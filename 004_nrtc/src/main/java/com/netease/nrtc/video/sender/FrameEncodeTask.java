/*
 * Turns one encoded frame into a packet and hands it to the transport. The payload is copied into
 * the sender's reusable frame buffer and described in the sender's shared PacketInfo; if canSend()
 * allows, the frame index and priority are set, a header chosen by packetVersion is written ahead
 * of the payload, and the result is sent. The buffers, PacketInfo and VideoPacket belong to the
 * sender and are overwritten on every run.
 */
package com.netease.nrtc.video.sender;

import com.netease.nrtc.video.PacketInfo;
import com.netease.nrtc.video.packet.VideoPacket;

import java.nio.ByteBuffer;

final class FrameEncodeTask implements Runnable {
    private final VideoSender sender;
    private final int length;
    private final ByteBuffer buffer;
    private final int width;
    private final int height;
    private final byte frameType;
    private final byte layer;
    private final long timestamp;
    private final int rotation;

    FrameEncodeTask(VideoSender videoSender, int length, ByteBuffer byteBuffer, int width, int height, byte frameType, byte layer, long timestamp, int rotation) {
        this.sender = videoSender;
        this.length = length;
        this.buffer = byteBuffer;
        this.width = width;
        this.height = height;
        this.frameType = frameType;
        this.layer = layer;
        this.timestamp = timestamp;
        this.rotation = rotation;
    }

    @Override // java.lang.Runnable
    public final void run() {
        VideoSender videoSender = this.sender;
        // SenderStartTask stores the running thread in throttle.thread, and this check comes
        // before any shared sender state is touched.
        videoSender.throttle.checkThread();
        // The buffer only grows: a 1000-byte frame after a 4000-byte one reuses the larger array,
        // and only the first length bytes count.
        if (videoSender.frameBuffer == null || videoSender.frameBuffer.length < this.length) {
            videoSender.frameBuffer = new byte[this.length];
        }
        // Reading restarts at position 0 and stops after length bytes, whatever position and limit
        // earlier reads left.
        this.buffer.rewind();
        this.buffer.limit(this.length);
        this.buffer.get(videoSender.frameBuffer, 0, this.length);
        PacketInfo info = videoSender.packetInfo;
        info.width = this.width;
        info.height = this.height;
        info.dataLen = this.length;
        info.data = videoSender.frameBuffer;
        info.frameType = this.frameType;
        info.layer = this.layer;
        info.timestamp = this.timestamp;
        info.rotation = this.rotation;
        // A refused frame still leaves its data in PacketInfo, but the index, packet and sent
        // counter stay unchanged.
        if (!videoSender.canSend()) {
            return;
        }
        videoSender.throttle.checkThread();
        // Only type-1 frames advance the index; others reuse it. At 126, a type-1 frame makes it
        // 127, which is then reset to 0.
        if (info.frameType == 1) {
            // frame index wraps within 0..126
            videoSender.frameIndex++;
            if (videoSender.frameIndex == 127) {
                videoSender.frameIndex = 0;
            }
        }
        info.frameIndex = videoSender.frameIndex;
        info.flags = videoSender.packetFlags;
        info.highPriority = false;
        // Type-1 frames are always high priority; other frames only with packetVersion above 0,
        // bit 0 of packetFlags set and layer 0 or 1. Version 1, flags 3, layer 1 gives high
        // priority; version 0 never does for other types.
        if (info.frameType == 1 || videoSender.packetVersion > 0 && (videoSender.packetFlags & 1) != 0 && (info.layer == 0 || info.layer == 1)) {
            info.highPriority = true;
        }
        // dataLen + 24 covers both the 20-byte and 24-byte header layouts below.
        if (videoSender.packetBuffer == null || videoSender.packetBuffer.length < info.dataLen + 24) {
            videoSender.packetBuffer = new byte[info.dataLen + 24];
        }
        VideoPacket packet = videoSender.videoPacket;
        byte[] out = videoSender.packetBuffer;
        int packetLength;
        switch (videoSender.packetVersion) {
            case 0: {
                // Version 0 puts payload length, timestamp, width and height in the 20 bytes ahead
                // of the payload.
                int capacity = 20 + info.dataLen;
                if (packet.buffer.length < capacity) {
                    packet.buffer = new byte[capacity];
                }
                packet.writer.wrap(packet.buffer);
                packet.writer.put(info.dataLen).put(info.timestamp);
                packet.writer.put(info.width).put(info.height);
                packet.writer.putBytes(info.data, info.dataLen);
                packetLength = packet.writer.copyTo(out);
                break;
            }
            case 1: {
                int capacity = info.dataLen + 24;
                if (packet.buffer.length < capacity) {
                    packet.buffer = new byte[capacity];
                }
                packet.writer.wrap(packet.buffer);
                // Version 1 writes the constant 24, timestamp, width and height as shorts, frame
                // index, type, layer, a zero byte, then flags.
                packet.writer.put(24).put(info.timestamp);
                packet.writer.put((short) info.width).put((short) info.height);
                packet.writer.put(info.frameIndex).put(info.frameType);
                packet.writer.put(info.layer).put((byte) 0);
                packet.writer.put(info.flags);
                packet.writer.putBytes(info.data, info.dataLen);
                packetLength = packet.writer.copyTo(out);
                break;
            }
            case 2: {
                int capacity = info.dataLen + 24;
                if (packet.buffer.length < capacity) {
                    packet.buffer = new byte[capacity];
                }
                packet.writer.wrap(packet.buffer);
                packet.writer.put(24).put(info.timestamp);
                packet.writer.put((short) info.width).put((short) info.height);
                packet.writer.put(info.frameIndex).put(info.frameType);
                // Same as version 1, except the byte after the layer carries the rotation.
                packet.writer.put(info.layer);
                // rotation in degrees is sent as a quarter-turn index
                int rotationIndex;
                switch (info.rotation) {
                    case 0:
                    case 360:
                        rotationIndex = 0;
                        break;
                    case 90:
                        rotationIndex = 1;
                        break;
                    case 180:
                        rotationIndex = 2;
                        break;
                    case 270:
                        rotationIndex = 3;
                        break;
                    // Unlisted values such as 45 or -90 are sent as 0; 270 is sent as 3.
                    default:
                        rotationIndex = 0;
                        break;
                }
                packet.writer.put((byte) rotationIndex);
                packet.writer.put(info.flags);
                packet.writer.putBytes(info.data, info.dataLen);
                packetLength = packet.writer.copyTo(out);
                break;
            }
            default:
                // Any other version writes nothing and leaves the length at -1.
                packetLength = -1;
                break;
        }
        // Without a transport the packet is built and dropped; sentFrames counts only packets
        // passed to sendPacket, with priority 2 for high-priority ones and 0 otherwise.
        if (videoSender.transport != null) {
            videoSender.transport.sendPacket(videoSender.packetBuffer, packetLength, info.highPriority ? 2 : 0);
            videoSender.sentFrames += 1L;
        }
    }
}
