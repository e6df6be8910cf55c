package bratenia.utils;

/** Measures elapsed wall time; it runs from construction or start() until stop(). */
public final class StopWatch
{
    private long startNanos = System.nanoTime();
    private long stopNanos = -1L;

    /** Starts timing again from now. */
    public void start()
    {
        startNanos = System.nanoTime();
        stopNanos = -1L;
    }

    /** Stops the clock; elapsed times stay at this moment. */
    public void stop()
    {
        if (stopNanos < 0)
        {
            stopNanos = System.nanoTime();
        }
    }

    public boolean isStopped()
    {
        return stopNanos >= 0;
    }

    public long elapsedMillis()
    {
        return ((isStopped() ? stopNanos : System.nanoTime()) - startNanos) / 1_000_000L;
    }

    public double elapsedSeconds()
    {
        return elapsedMillis() / 1000.0;
    }

    public double getElapsedSeconds() { return elapsedSeconds(); }

    @Override
    public String toString()
    {
        return elapsedMillis() + " ms";
    }
}
