package bratenia.utils;

/** Equality of values that may be null; arrays compare by content. */
public final class Equality
{
    private Equality()
    {
    }

    public static boolean areEqual(final Object a, final Object b)
    {
        return java.util.Objects.deepEquals(a, b);
    }
}
