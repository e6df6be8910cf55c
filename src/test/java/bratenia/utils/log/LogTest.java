/*
 * Checks that a TextBuffer registered with the static Log records messages and the stack traces of
 * logged throwables until it is frozen. It also checks that the buffer keeps only its newest
 * characters once it is full.
 */
package bratenia.utils.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LogTest
{
    @Test
    void recorderKeepsLoggedTextAndStackTracesUntilFrozen()
    {
        final TextBuffer buffer = new TextBuffer(100_000);
        Log.addRecorder(buffer);
        try
        {
            Log.log("first line");
            Log.logThrowable(new IllegalStateException("broken"));
            // After freeze, later log calls no longer reach the buffer, so "after freeze" must be
            // absent from the text.
            buffer.freeze();
            Log.log("after freeze");
        }
        finally
        {
            // Done in finally so that the buffer is removed from the static Log even if one of the
            // log calls throws.
            Log.removeRecorder(buffer);
        }
        final String text = buffer.getText();
        assertTrue(text.contains("first line"));
        assertTrue(text.contains("java.lang.IllegalStateException: broken"));
        assertTrue(text.contains("at bratenia.utils.log.LogTest"));
        assertFalse(text.contains("after freeze"));
    }

    @Test
    void bufferDropsTheOldestTextBeyondItsCapacity()
    {
        final TextBuffer buffer = new TextBuffer(5);
        buffer.append("abc");
        buffer.append("defg");
        // Seven characters go into a capacity of five, so the oldest two, "ab", are dropped.
        assertEquals("cdefg", buffer.getText());
    }
}
