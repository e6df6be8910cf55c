package bratenia.ccma.launcher.tasks;

import bratenia.ccma.graph.control.ChangeSource;

/** The launcher's model: it has no document, only the busy and input state its window and menu follow. */
public final class LauncherTasks extends ChangeSource {
}
