package bratenia.utils.export;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wrapper around outputstream that adds xor encryption.
 */
public final class XorOutputStream extends OutputStream {

    private static final byte maxPadding = (byte) (20 + Math.random() * 60);
    private OutputStream delegate;
    private byte keyOdd;
    private byte keyEven;
    private boolean phase;
    private boolean enabled;

    /**
     * Constructor.
     *
     * @param delegate OutputStream to decorate via xor.
     */
    public XorOutputStream(OutputStream delegate) {
        this(delegate, true);
    }

    /**
     * Constructor.
     *
     * @param delegate OutputStream to decorate via xor.
     * @param enabled Whether or not encryption is enabled.
     */
    public XorOutputStream(OutputStream delegate, boolean enabled) {
        checkNotNull(delegate);
        this.enabled = enabled;
        keyOdd = (byte) (Math.random() * 255 + 1);
        keyEven = (byte) (Math.random() * 255 + 1);
        byte padding = (byte) (Math.random() * maxPadding + 1);
        assert padding >= 1 && padding <= maxPadding;
        phase = false;

        this.delegate = delegate;
        if (this.enabled) {
            writeHeader(padding);
        }
    }

    /**
     * Closes off the output stream.
     */
    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public void write(int b) throws IOException {
        phase = !phase;
        if (enabled) {
            b = b ^ (phase ? keyOdd : keyEven);
        }
        delegate.write(b);

    }

    /**
     * Writes the keys and randomness needed by the reader to be able to strip of the xor
     * encryption.
     */
    private void writeHeader(byte keyIndex) {
        try {
            if (keyIndex > maxPadding || keyIndex <= 0) {
                throw new IllegalArgumentException();
            }

            delegate.write(maxPadding);
            delegate.write(keyIndex);

            for (int i = maxPadding; i > 0; --i) {
                if (i == keyIndex) {
                    delegate.write(keyOdd);
                    delegate.write(keyEven);
                } else {
                    delegate.write((byte) (Math.random() * 255));
                    delegate.write((byte) (Math.random() * 255));
                }
            }

            delegate.flush();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows any throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
