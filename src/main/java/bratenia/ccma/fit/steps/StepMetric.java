/*
 * Holds a named, timed log for one fitting step: the stopwatch is created at construction and
 * messages are kept in insertion order. stopTimer must be called before elapsedMillis or describe,
 * because both throw IllegalStateException on a running timer.
 */
package bratenia.ccma.fit.steps;

import bratenia.utils.StopWatch;
import bratenia.utils.StringUtils2;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

final class StepMetric {
    private final StopWatch timer;
    private final String name;
    private final List messages;

    public StepMetric(String stepName) {
        if (StringUtils2.isBlank(stepName)) {
            throw new IllegalArgumentException();
        }

        name = stepName;
        messages = Lists.newLinkedList();
        timer = new StopWatch();
    }

    void addMessage(String message) {
        // Blank messages are dropped silently instead of being rejected.
        if (! StringUtils2.isBlank(message)) {
            messages.add(message);
        }
    }

    void stopTimer() {
        timer.stop();
    }

    public long elapsedMillis() {
        if (! timer.isStopped()) {
            throw new IllegalStateException();
        }

        return timer.elapsedMillis();
    }

    public String toString() {
        return "[ StepMetric: " + name + "]";
    }


    /**
     * Produces, for example, 'Final Filtering Step'  (12 ms) with each message on its own line
     * after an arrow.
     */
    public String describe() {
        StringBuffer rb = new StringBuffer("'");
        rb.append(name);
        rb.append("'  (" + elapsedMillis() + " ms)");
        Iterator i = messages.iterator();

        while (i.hasNext()) {
            rb.append("\n     -> ");
            rb.append((String)i.next());
        }

        return rb.toString();
    }
}
