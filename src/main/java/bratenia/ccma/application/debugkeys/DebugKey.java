package bratenia.ccma.application.debugkeys;

/** A debugging action bound to a key of the {@link DebugKeyHandler}. */
interface DebugKey {
    String getTitle();

    String getDescription();

    void execute();
}
