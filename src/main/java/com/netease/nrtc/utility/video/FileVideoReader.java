/*
 * Opens a Y4M file, parses its single header line for the width, height and color space, and then
 * returns one frame for each getNextFrame call. Each frame is read as a FRAME line followed by the
 * Y, U and V planes. The offset where the header ends is kept: when fewer bytes than a delimiter
 * remain, the channel is moved back to the first frame, so playback loops. Each frame gets new
 * direct buffers stamped with the current wall-clock time, and close releases the file.
 */
package com.netease.nrtc.utility.video;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.capture.VideoReader;
import com.netease.nrtc.video.frame.JavaI420Buffer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Reads I420 frames from a Y4M file (the format VideoFrameHandler writes), starting again at the
 * first frame after the last one.
 */
public class FileVideoReader implements VideoReader {
    private static final String TAG = "FileVideoReader";
    private static final String Y4M_FRAME_DELIMITER = "FRAME";
    /**
     * The five letters of FRAME plus the newline, so each delimiter read is 6 bytes.
     */
    private static final int FRAME_DELIMITER_LENGTH = Y4M_FRAME_DELIMITER.length() + 1;

    private final int frameWidth;
    private final int frameHeight;
    private final long videoStart;
    private final RandomAccessFile mediaFile;
    private final FileChannel mediaFileChannel;

    public FileVideoReader(String file) throws IOException {
        mediaFile = new RandomAccessFile(file, "r");
        try {
        // The surrounding try closes the file on any header or parse error before rethrowing, so a
        // failed constructor does not leave it open.
        mediaFileChannel = mediaFile.getChannel();
        StringBuilder header = new StringBuilder();
        while (true) {
            int c = mediaFile.read();
            if (c == -1) {
                throw new IOException("Found end of file before end of header for file: " + file);
            }
            if (c == '\n') {
                break;
            }
            header.append((char) c);
        }
        // The channel shares its position with the RandomAccessFile, so after the byte-by-byte
        // header read it sits just past the newline, at the first FRAME.
        videoStart = mediaFileChannel.position();
        int w = 0;
        int h = 0;
        String colorSpace = "";
        // Tokens look like W640 or H480, and the first letter picks the field; other tokens such
        // as F30:1 or Ip are ignored. An empty token maps to a blank so that charAt cannot fail.
        for (String tok : header.toString().split("[ ]")) {
            char c = tok.isEmpty() ? ' ' : tok.charAt(0);
            if (c == 'W') {
                w = Integer.parseInt(tok.substring(1));
            } else if (c == 'H') {
                h = Integer.parseInt(tok.substring(1));
            } else if (c == 'C') {
                colorSpace = tok.substring(1);
            }
        }
        Trace.logInfo(TAG, "Color space: " + colorSpace);
        // A header with no C token is accepted as 420; C420, C420jpeg and C420mpeg2 all pass the
        // prefix test.
        if (!colorSpace.isEmpty() && !colorSpace.startsWith("420")) {
            throw new IllegalArgumentException("Does not support any other color space than I420 or I420mpeg2");
        }
        // The chroma planes are read as width/2 by height/2, so an odd size would not divide
        // evenly; W641, for example, is rejected.
        if ((w % 2) == 1 || (h % 2) == 1) {
            throw new IllegalArgumentException("Does not support odd width or height");
        }
        frameWidth = w;
        frameHeight = h;
        Trace.logInfo(TAG, "frame dim: (" + w + ", " + h + ")");
        } catch (IOException | RuntimeException e) {
            mediaFile.close();
            throw e;
        }
    }

    @Override
    public VideoFrame getNextFrame() {
        long captureTimeNs = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
        // For 640x480 the Y plane is 307200 bytes and each chroma plane is 320x240 = 76800 bytes.
        int chromaSize = (frameWidth / 2) * (frameHeight / 2);
        ByteBuffer dataY = ByteBuffer.allocateDirect(frameWidth * frameHeight);
        ByteBuffer dataU = ByteBuffer.allocateDirect(chromaSize);
        ByteBuffer dataV = ByteBuffer.allocateDirect(chromaSize);
        try {
            ByteBuffer frameDelim = ByteBuffer.allocate(FRAME_DELIMITER_LENGTH);
            // Fewer than 6 bytes left means the last frame has already been read.
            if (mediaFileChannel.read(frameDelim) < FRAME_DELIMITER_LENGTH) {
                // Back to the first frame.
                mediaFileChannel.position(videoStart);
                frameDelim.clear();
                if (mediaFileChannel.read(frameDelim) < FRAME_DELIMITER_LENGTH) {
                    throw new RuntimeException("Error looping video");
                }
            }
            String frameDelimStr = new String(frameDelim.array(), StandardCharsets.US_ASCII);
            if (!frameDelimStr.equals(Y4M_FRAME_DELIMITER + "\n")) {
                throw new RuntimeException("Frames should be delimited by FRAME plus newline, found delimter was: '"
                        + frameDelimStr + "'");
            }
            // Each read fills its buffer from the current position, so the planes must be read in
            // Y, U, V order to match the file layout.
            mediaFileChannel.read(dataY);
            mediaFileChannel.read(dataU);
            mediaFileChannel.read(dataV);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Moves each buffer's position back to 0 after the read, so the wrapper sees the whole
        // plane.
        dataY.rewind();
        dataU.rewind();
        dataV.rewind();
        // The strides equal the plane widths because the planes are read back to back with no row
        // padding.
        VideoFrame.Buffer buffer = JavaI420Buffer.wrap(frameWidth, frameHeight, dataY, frameWidth,
                dataU, frameWidth / 2, dataV, frameWidth / 2, null);
        // The frame has rotation 0 and a timestamp in wall-clock milliseconds taken when the call
        // began.
        return new VideoFrame(buffer, 0, TimeUnit.NANOSECONDS.toMillis(captureTimeNs));
    }

    @Override
    public void close() {
        try {
            // A failure to close is only logged.
            mediaFile.close();
        } catch (IOException e) {
            Trace.logError(TAG, "Problem closing file: " + e);
        }
    }
}
