/*
 * Supplies LicenseEditCommand's hooks for the edition string: get and set read and write it on
 * LicenseData, and with builds another SetEditionCommand on the same module holding a different
 * value.
 */
package bratenia.ccma.licman.document.edit.license;

import bratenia.ccma.license3.LicenseData;
import bratenia.ccma.licman.LicmanModule;

/** Undoable edit of the licence's EditionString. */
public final class SetEditionCommand extends LicenseEditCommand<String> {
    public SetEditionCommand(LicmanModule module, String value) {
        super(module, value);
    }

    @Override
    protected String get(LicenseData data) { return data.getEditionString(); }

    @Override
    protected void set(LicenseData data, String value) { data.setEditionString(value); }

    @Override
    protected LicenseEditCommand<String> with(String value) { return new SetEditionCommand(module, value); }
}
