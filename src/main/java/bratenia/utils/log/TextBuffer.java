/*
 * Records bytes written as a stream: they collect in pending and are decoded as UTF-8 into text
 * when a newline byte arrives or an array is written, and append trims text to the last capacity
 * characters. Once freeze has run, every write and append is ignored, so the text stays fixed.
 */
package bratenia.utils.log;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A log recorder that keeps the last capacity characters written to it, as text. freeze() stops
 * the recording and keeps what was recorded.
 */
public final class TextBuffer extends OutputStream
{
    private final int capacity;
    private final StringBuilder text = new StringBuilder();
    private final java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();
    private volatile boolean frozen;

    public TextBuffer(final int capacity)
    {
        this.capacity = capacity;
    }

    @Override
    public synchronized void write(final int b)
    {
        if (!frozen)
        {
            pending.write(b);
            // Single bytes wait for a newline, so the bytes of one multi-byte UTF-8 character are
            // decoded together.
            if (b == '\n')
            {
                flushPending();
            }
        }
    }

    @Override
    public synchronized void write(final byte[] bytes, final int off, final int len)
    {
        if (!frozen)
        {
            pending.write(bytes, off, len);
            flushPending();
        }
    }

    private void flushPending()
    {
        append(new String(pending.toByteArray(), StandardCharsets.UTF_8));
        pending.reset();
    }

    /** Adds text, dropping the oldest characters beyond the capacity. */
    public synchronized void append(final String s)
    {
        if (frozen || s == null)
        {
            return;
        }
        text.append(s);
        if (text.length() > capacity)
        {
            // Keeps the newest characters: with capacity 5, "abcdefg" becomes "cdefg".
            text.delete(0, text.length() - capacity);
        }
    }

    /** Stops recording. */
    public synchronized void freeze()
    {
        if (pending.size() > 0)
        {
            // The flush must come before frozen is set, because append ignores text once frozen.
            flushPending();
        }
        frozen = true;
    }

    public synchronized String getText()
    {
        // Also shows bytes still waiting for a newline.
        return text.toString() + new String(pending.toByteArray(), StandardCharsets.UTF_8);
    }
}
