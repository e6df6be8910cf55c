package bratenia.ccma.a.g.a.a.jeol;

import bratenia.utils.log.Log;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Reads the header, the parameter section header and the parameter records of a JEOL Delta file.
 * A parameter record (64 bytes) holds: class (4), unit scaler (2), five units (10), the value
 * (16: text, int or double), the value type (4) and the name (28).
 */
final class JeolFileReader {
    private static final int PARAM_SIZE = 64;

    /** @return the header, or null if the file is not a JEOL Delta file */
    JeolHeader readHeader(FileChannel channel) throws IOException {
        if (channel.size() < JeolHeader.SIZE) {
            return null;
        }
        final JeolHeader header = new JeolHeader(read(channel, 0, JeolHeader.SIZE).array());
        return header.isValid() ? header : null;
    }

    /** @return the parameter section header, or null if the header names none */
    JeolParamBlock readParamBlock(FileChannel channel, JeolHeader header) throws IOException {
        if (header.getParamLength() < JeolParamBlock.HEADER_SIZE) {
            return null;
        }
        final ByteBuffer b = read(channel, header.getParamStart(), JeolParamBlock.HEADER_SIZE).order(header.getByteOrder());
        final int size = b.getInt();
        final int low = b.getInt();
        final int high = b.getInt();
        return new JeolParamBlock(header.getParamStart(), size > 0 ? size : PARAM_SIZE, low, high);
    }

    /** @return the parameter at the given position; unreadable ones come back with empty name */
    JeolParameter readParameter(FileChannel channel, JeolHeader header, JeolParamBlock block, long index) {
        try {
            final ByteBuffer b = read(channel, block.getOffset(index), PARAM_SIZE).order(header.getByteOrder());
            final JeolDimension[] units = new JeolDimension[5];
            for (int i = 0; i < 5; i++) {
                units[i] = new JeolDimension(b.get(6 + 2 * i), b.get(7 + 2 * i));
            }
            final int type = b.getInt(32);
            final Object value;
            if (type == 1) {
                value = b.getInt(16);
            } else if (type == 2) {
                value = b.getDouble(16);
            } else {
                value = text(b, 16, 16);
            }
            return new JeolParameter(text(b, 36, 28), type, value, units);
        } catch (IOException e) {
            Log.logThrowable(e);
            return new JeolParameter("", -1, null, new JeolDimension[] {new JeolDimension((byte) 0, (byte) 0)});
        }
    }

    private static String text(ByteBuffer b, int offset, int length) {
        int end = offset;
        while (end < offset + length && b.get(end) != 0) {
            end++;
        }
        return new String(b.array(), offset, end - offset, StandardCharsets.ISO_8859_1);
    }

    private static ByteBuffer read(FileChannel channel, long position, int size) throws IOException {
        final ByteBuffer b = ByteBuffer.allocate(size);
        while (b.hasRemaining()) {
            if (channel.read(b, position + b.position()) < 0) {
                throw new EOFException("JEOL file ends early");
            }
        }
        b.flip();
        return b;
    }
}
