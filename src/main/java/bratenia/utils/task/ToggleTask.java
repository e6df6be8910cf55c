package bratenia.utils.task;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Turns a setting on when it is off, and off when it is on; on the FX thread, not recorded for undo. */
public abstract class ToggleTask extends AbstractTask
{
    private final BooleanSupplier getter;
    private final Consumer<Boolean> setter;

    protected ToggleTask(final BooleanSupplier getter, final Consumer<Boolean> setter)
    {
        super(true, false);
        this.getter = getter;
        this.setter = setter;
    }

    @Override
    public void run()
    {
        super.run();
        setter.accept(!getter.getAsBoolean());
    }
}
