/*
 * Debug action that, on a separate named thread, logs a heap memory summary and half a second
 * later has ObjectLeakWatcher report uncollected watched objects.
 */
package bratenia.ccma.application.debugkeys;

import bratenia.utils.ObjectLeakWatcher;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.NamedThread;
import bratenia.utils.events.Sleeper;
import bratenia.utils.log.Log;

class MemoryDebugKey implements DebugKey {
    public String getTitle() {
        return "Show Memory Status";
    }

    public String getDescription() {
        return "Provides a description of the jvm's current heap memory usage," +
                "free memory, and maximum possible memory usage.  If there are any uncollected, " +
                "gc-watched objects in the heap, they are also listed.";
    }

    public void execute() {
        // show this in another thread since we may wait around for a bit
        new NamedThread("Memory-shower") {
            public void run() {
                super.run();

                Log.log(ObjectUtils.describeMemory());

                // Holds the thread for half a second between the summary and the report.
                Sleeper.sleep(500L);

                // Runs on the same thread after the summary, so the report always follows it in
                // the log.
                ObjectLeakWatcher.reportUncollected();
            }
        }.start();
    }
}
