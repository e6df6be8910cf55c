package bratenia.ccma.application.research;

import bratenia.utils.log.Log;

/**
 * Research mode (preference {@code platform.research.mode}, licences with debugging): runs the
 * experiments named on the command line, each a {@link Runnable} class on the class path.
 */
public final class ResearchCode {
    private ResearchCode() {}

    public static void run(String[] args) throws ReflectiveOperationException {
        for (String name : args) {
            Class<?> type = Class.forName(name.trim());
            if (!Runnable.class.isAssignableFrom(type))
                throw new IllegalArgumentException(name + " is not a Runnable");
            long start = System.currentTimeMillis();
            Log.log("Running " + name);
            ((Runnable) type.getDeclaredConstructor().newInstance()).run();
            Log.log("Finished " + name + " in " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
