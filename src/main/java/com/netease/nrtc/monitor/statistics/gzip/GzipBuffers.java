/*
 * Queues byte records in memory under gzip compression. write appends length-prefixed records to a
 * gzip stream over a growable byte array. prepareRead closes that stream and opens a decompressing
 * reader over the same bytes, and read returns the records in write order. The record count and
 * the largest record size link the two sides, and the buffer resets itself after the last record
 * is read. The calls must come in this order: write, then prepareRead, then read until it returns
 * null.
 */
package com.netease.nrtc.monitor.statistics.gzip;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipBuffers {

    private static class GzipBufferImpl implements GzipBuffer {
        private DataOutputStream output;
        private DataInputStream  input;
        private ExposedByteArrayStream byteStream = new ExposedByteArrayStream();

        private ByteBuffer readBuffer;
        private int maxSize = 0;
        /**
         * Counts records written but not yet read; read decrements it and resets everything when
         * it reaches zero.
         */
        private int count = 0;

        @Override
        public void write(byte[] array) {
            try {
                maxSize = Math.max(array.length, maxSize);
                if (output == null) {
                    output = new DataOutputStream(createGzipOutput(byteStream));
                }
                // each record is stored as its length followed by its bytes
                output.writeInt(array.length);
                output.write(array);
                count++;
                // Every sixth record is flushed; with the sync-flush stream from createGzipOutput,
                // this pushes pending deflated bytes into byteStream.
                if (count % 6 == 0) {
                    output.flush();
                }
            } catch (Exception e){
                e.printStackTrace();
                Log.w("GzipImpl", e);
            }
        }

        @Override
        public ByteBuffer read() {
            try {
                if (isEmpty()) {
                    return null;
                }

                int len = input.readInt();
                readBuffer.clear();

                // read may return fewer bytes than asked, so this loops until len bytes are in; a
                // negative result means the stream ended early and null is returned.
                for (int offset = 0; len - offset > 0;) {
                    int read = input.read(readBuffer.array(), readBuffer.arrayOffset() + offset, len - offset);
                    if (read < 0) {
                        return null;
                    } else {
                        offset += read;
                    }
                }

                // Example: for a 5-byte record, position becomes 5, and flip then sets limit 5 and
                // position 0, exposing exactly those bytes.
                readBuffer.position(len);
                readBuffer.flip();
                count--;
                // reset leaves readBuffer alone, so the last record stays readable, but reads
                // after the same prepareRead reuse one buffer and overwrite the previous record.
                if (count == 0) {
                    reset();
                }
                return readBuffer;
            } catch (Exception e){
                e.printStackTrace();
                Log.w("GzipImpl", e);
            }
            return null;
        }

        @Override
        public int prepareRead() {
            if (isEmpty()) {
                return 0;
            }
            // Closing writes the gzip trailer, so the byte array holds a complete stream before it
            // is read.
            closeOutput();

            int len = byteStream.size();

            // sized to hold the largest record written so far
            readBuffer = ByteBuffer.allocate(maxSize);
            try {
                // Only the first len bytes of the internal array belong to the stream; the rest is
                // spare capacity.
                GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(byteStream.getBuffer(), 0, len));
                input = new DataInputStream(gzipInputStream);
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("GzipImpl", e);
            }
            return len;
        }

        @Override
        public boolean isEmpty() {
            return count == 0;
        }

        private void closeInput() {
            try {
                if (input != null) {
                    input.close();
                    input = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("GzipImpl", e);
            }
        }

        private void closeOutput() {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                    output = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("GzipImpl", e);
            }
        }

        @Override
        public void reset() {
            // Closes both sides before reusing byteStream's array, and zeroes count and maxSize so
            // isEmpty reports true.
            closeInput();
            closeOutput();
            byteStream.reset();
            count = 0;
            maxSize = 0;
        }

        static GZIPOutputStream createGzipOutput(OutputStream output) throws IOException {
            GZIPOutputStream gzipOutput;
            // The syncFlush constructor exists from API 19 and lets flush emit all pending
            // compressed data; older devices get a plain stream with the same 256-byte buffer.
            if (Build.VERSION.SDK_INT >= 19) {
                gzipOutput = new GZIPOutputStream(output, 256, true);
            } else {
                gzipOutput = new GZIPOutputStream(output, 256);
            }
            return gzipOutput;
        }
    }

    public static GzipBuffer createBuffer() {
        return new GzipBufferImpl();
    }

    public interface GzipBuffer {

        void write(byte[] array);

        ByteBuffer read();

        int prepareRead();

        boolean isEmpty();

        void reset();
    }

    private static class ExposedByteArrayStream extends ByteArrayOutputStream {
        // returns the internal buffer without copying
        public byte[] getBuffer() {
            return buf;
        }
    }
}
