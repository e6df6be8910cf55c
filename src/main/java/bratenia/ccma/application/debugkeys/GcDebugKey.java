/*
 * Debug action that asks for garbage collection three times, half a second apart, on its own named
 * thread, and then logs a memory summary.
 */
package bratenia.ccma.application.debugkeys;

import bratenia.utils.ObjectUtils;
import bratenia.utils.events.NamedThread;
import bratenia.utils.events.Sleeper;
import bratenia.utils.log.Log;

class GcDebugKey implements DebugKey {
    public String getTitle() {
        return "Request Garbage Collection";
    }

    public String getDescription() {
        return "Tells the JVM to perform garbage collection.  " +
                "This is only a suggestion, so the JVM may not respond immediately, and you may need to perform " +
                "this action several times before garbage collection actually occurs.";
    }

    public void execute() {
        // Runs off the thread that delivered the key event, so the 1.5 seconds of sleeps do not
        // stall it. Repeating the request makes it more likely that a collection has happened
        // before the summary is taken.
        new NamedThread("GC-suggester") {
            public void run() {
                super.run();

                Log.log("Suggesting Garbage Collection...");
                ObjectUtils.suggestGc(0L);
                Sleeper.sleep(500L);
                ObjectUtils.suggestGc(0L);
                Sleeper.sleep(500L);
                ObjectUtils.suggestGc(0L);
                Sleeper.sleep(500L);

                Log.log(ObjectUtils.describeMemory());
            }
        }.start();
    }
}
