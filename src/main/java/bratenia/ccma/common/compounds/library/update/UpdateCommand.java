package bratenia.ccma.common.compounds.library.update;

import bratenia.ccma.refcomps.update.UpdateRefCompsTask;

/** The startup check of the reference compounds: offers their update when the library is behind. */
public final class UpdateCommand extends UpdateRefCompsTask {
    public UpdateCommand() {
        super(null, false);
    }
}
