package bratenia.utils.range;

/** A span of times in milliseconds since the epoch. */
public interface DateRange extends Bounds
{
    @Override
    Long getStart();

    @Override
    Long getEnd();
}
