/*
 * Supplies LicenseEditCommand's hooks for the licensee: get and set read and write it on
 * LicenseData, and with builds another SetLicenseeCommand on the same module holding a different
 * name.
 */
package bratenia.ccma.licman.document.edit.license;

import bratenia.ccma.license3.LicenseData;
import bratenia.ccma.licman.LicmanModule;

/** Undoable edit of the licence's Licensee. */
public final class SetLicenseeCommand extends LicenseEditCommand<String> {
    public SetLicenseeCommand(LicmanModule module, String value) {
        super(module, value);
    }

    @Override
    protected String get(LicenseData data) { return data.getLicensee(); }

    @Override
    protected void set(LicenseData data, String value) { data.setLicensee(value); }

    @Override
    protected LicenseEditCommand<String> with(String value) { return new SetLicenseeCommand(module, value); }
}
