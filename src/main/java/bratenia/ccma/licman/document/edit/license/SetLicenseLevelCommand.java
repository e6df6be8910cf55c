/*
 * Supplies LicenseEditCommand's hooks for the licence level, a LicenseLevel that LicenseData
 * stores through its getLicenseKey and setLicenseKey accessors; with builds another command on the
 * same module holding a different level.
 */
package bratenia.ccma.licman.document.edit.license;

import bratenia.ccma.license3.LicenseData;
import bratenia.ccma.license2.LicenseLevel;
import bratenia.ccma.licman.LicmanModule;

/** Undoable edit of the licence's LicenseKey. */
public final class SetLicenseLevelCommand extends LicenseEditCommand<LicenseLevel> {
    public SetLicenseLevelCommand(LicmanModule module, LicenseLevel value) {
        super(module, value);
    }

    @Override
    protected LicenseLevel get(LicenseData data) { return data.getLicenseKey(); }

    @Override
    protected void set(LicenseData data, LicenseLevel value) { data.setLicenseKey(value); }

    @Override
    protected LicenseEditCommand<LicenseLevel> with(LicenseLevel value) { return new SetLicenseLevelCommand(module, value); }
}
