package bratenia.ccma.simulator.commands.general;

import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Closes a module: asks its context to quit, which saves or discards the document as the module
 * does on closing its window.
 */
public final class ExitCommand extends AbstractTask {
    private final ApplicationContext context;

    public ExitCommand(final ApplicationContext context) {
        super(true, false);
        Preconditions.checkArgument(context != null);
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        context.exit();
    }
}
