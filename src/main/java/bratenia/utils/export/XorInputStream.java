package bratenia.utils.export;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper around inputstream that removes xor encryption. Does nothing on unencrypted
 * streams.
 */
public final class XorInputStream extends InputStream {

    private final InputStream delegate;
    private int oddKey;
    private int evenKey;
    private boolean phase;
    private boolean active = true;

    /**
     * Constructor.
     *
     * @param delegate Input stream to read from.
     * @throws IOException on read error.
     */
    public XorInputStream(InputStream delegate) throws IOException {
        if (delegate == null) {
            throw new NullPointerException();
        }
        this.delegate = delegate;
        readHeader();
    }

    @Override
    public int available() throws IOException {
        return delegate.available();
    }

    @Override
    public synchronized void mark(int readLimit) {
        delegate.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return delegate.markSupported();
    }

    @Override
    public synchronized void reset() throws IOException {
        delegate.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        return delegate.skip(n);
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public int read() throws IOException {
        if (active) {
            int b = delegate.read();
            if (b >= 0) {
                phase = !phase;
                if (!phase) {
                    b = b ^ evenKey;
                } else {
                    b = b ^ oddKey;
                }
            }
            return b;
        } else {
            return delegate.read();
        }
    }

    @Override
    public int read(final byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public final int read(final byte[] b, final int off, final int len) throws IOException {
        if (active) {
            final int read = delegate.read(b, off, len);
            if (read > 0) {
                for (int i = off, last = off + read; i < last; ++i) {
                    phase = !phase;
                    if (!phase) {
                        b[i] ^= evenKey;
                    } else {
                        b[i] ^= oddKey;
                    }
                }
            }
            return read;
        } else {
            return delegate.read(b, off, len);
        }
    }

    /**
     * Attempts to read header data if available; otherwise disables xor.
     *
     * @throws IOException
     */
    private final void readHeader() throws IOException {

        if (isPlainStream()) {
            this.active = false;
        } else {
            int cntr = delegate.read();
            int keyIndex = delegate.read();

            if (cntr == -1 || keyIndex == -1) {
                throw new IOException("Bad underlying stream (1)");
            }

            for (; cntr > 0; --cntr) {
                int k1 = delegate.read();
                int k2 = delegate.read();
                if (k1 == -1 || k2 == -1) {
                    throw new IOException("Bad underlying stream (2)");
                }

                if (cntr == keyIndex) {
                    this.oddKey = k1;
                    this.evenKey = k2;
                }
            }
        }
    }

    /**
     * Reports true if and only if the input stream is a plain text xml file or a zip
     * archive, judged by the first bytes of the stream.
     *
     * @return True if and only if the stream is a plain text one.
     */
    private boolean isPlainStream() throws IOException {

        boolean encrypted = true;

        if (delegate.markSupported()) {
            byte[] signatureBytes = new byte[256];
            delegate.mark(signatureBytes.length * 2);
            int count = delegate.read(signatureBytes);
            delegate.reset();

            if (count > 0) {
                String signature = new String(signatureBytes).toLowerCase();

                boolean foundPlainXmlHeaderBits = signature.contains("<")
                        && signature.contains(">")
                        && signature.contains("xml")
                        && signature.contains("?")
                        && signature.contains("version");

                if (foundPlainXmlHeaderBits) {
                    encrypted = false;
                }

                // PK is the first two bytes of a zip file header
                if (signature.startsWith("pk")) {
                    encrypted = false;
                }
            }
        }

        return !encrypted;

    }
}
