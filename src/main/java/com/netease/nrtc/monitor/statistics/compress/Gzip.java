/*
 * Keeps variable-length byte records in a gzip-compressed in-memory stream and replays them in
 * write order. write appends a length prefix and the bytes to a GZIPOutputStream over an exposed
 * ByteArrayOutputStream; open closes the compressor, wraps the raw bytes in a GZIPInputStream and
 * sizes one reusable read buffer to the largest record; read then returns records until the
 * pending count reaches zero, which resets everything. The expected order is writes, one open,
 * then reads until isEmpty.
 */
package com.netease.nrtc.monitor.statistics.compress;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class Gzip {

    public interface StreamCodec {

        void write(byte[] array);

        ByteBuffer read();

        int open();

        void reset();

        boolean isEmpty();
    }

    public static final class GzipStream implements StreamCodec {

        private ExposedBuffer buffer = new ExposedBuffer();
        private DataOutputStream out;
        private DataInputStream input;
        private int maxSize = 0;
        private int pending = 0;
        private ByteBuffer readBuffer;

        @Override
        public final void write(byte[] bytes) {
            try {
                // Tracks the largest record so open can allocate one buffer that fits any of them.
                maxSize = Math.max(bytes.length, maxSize);
                if (out == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // From API 19 the stream is built in sync-flush mode, so flush pushes
                        // compressed bytes into the buffer; older versions use the two-argument
                        // constructor.
                        out = new DataOutputStream(new GZIPOutputStream(buffer, 256, true));
                    } else {
                        out = new DataOutputStream(new GZIPOutputStream(buffer, 256));
                    }
                }
                out.writeInt(bytes.length);
                out.write(bytes);
                pending++;
                // Flushes after every sixth record instead of after each one.
                if (pending % 6 == 0) {
                    out.flush();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                Log.w("GzipImpl", exception);
            }
        }

        @Override
        public final ByteBuffer read() {
            try {
                if (isEmpty()) {
                    return null;
                }
                // Reads the 4-byte length written by write, then loops because read may return
                // fewer bytes than asked; an early end returns null without lowering pending.
                int expect = input.readInt();
                readBuffer.clear();
                int read = 0;
                while (expect - read > 0) {
                    int size = input.read(readBuffer.array(), readBuffer.arrayOffset() + read, expect - read);
                    if (size < 0) {
                        return null;
                    }
                    read += size;
                }
                // Setting position to the record length and flipping leaves position 0 and limit
                // equal to the length.
                readBuffer.position(expect);
                readBuffer.flip();
                pending--;
                if (pending == 0) {
                    // The returned buffer is reused and overwritten by the next read, so callers
                    // must finish with it first; after the last record reset empties the queue.
                    reset();
                }
                return readBuffer;
            } catch (Exception exception) {
                exception.printStackTrace();
                Log.w("GzipImpl", exception);
            }
            return null;
        }

        @Override
        public final int open() {
            // Returns 0 without touching the streams when nothing is queued.
            if (isEmpty()) {
                return 0;
            }
            // Closing the compressor writes the gzip trailer, without which the input stream could
            // not decode the data to its end.
            closeOutput();
            int total = buffer.size();
            readBuffer = ByteBuffer.allocate(maxSize);
            try {
                // Reads the internal array directly, bounded by total, rather than through
                // toByteArray, which would copy it.
                input = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(buffer.getBuffer(), 0, total)));
            } catch (Exception exception) {
                exception.printStackTrace();
                Log.w("GzipImpl", exception);
            }
            return total;
        }

        @Override
        public final boolean isEmpty() {
            // Emptiness depends only on the record count, not on bytes left in the streams.
            return pending == 0;
        }

        private void closeOutput() {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                    out = null;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                Log.w("GzipImpl", exception);
            }
        }

        @Override
        public final void reset() {
            try {
                if (input != null) {
                    input.close();
                    input = null;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                Log.w("GzipImpl", exception);
            }
            closeOutput();
            buffer.reset();
            pending = 0;
            maxSize = 0;
        }
    }

    /**
     * Exposes the protected backing array; it can be longer than size(), so readers must bound it
     * by size().
     */
    private static final class ExposedBuffer extends ByteArrayOutputStream {

        public final byte[] getBuffer() {
            return this.buf;
        }
    }
}
