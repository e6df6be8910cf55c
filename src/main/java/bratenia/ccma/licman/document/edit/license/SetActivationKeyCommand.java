/*
 * Supplies the hooks that LicenseEditCommand needs for the activation key: get and set read and
 * write it on LicenseData, and with builds another command on the same module holding a different
 * value.
 */
package bratenia.ccma.licman.document.edit.license;

import bratenia.ccma.license3.LicenseData;
import bratenia.ccma.licman.LicmanModule;

/** Undoable edit of the licence's ActivationKey. */
public final class SetActivationKeyCommand extends LicenseEditCommand<String> {
    public SetActivationKeyCommand(LicmanModule module, String value) {
        super(module, value);
    }

    @Override
    protected String get(LicenseData data) { return data.getActivationKey(); }

    @Override
    protected void set(LicenseData data, String value) { data.setActivationKey(value); }

    @Override
    protected LicenseEditCommand<String> with(String value) { return new SetActivationKeyCommand(module, value); }
}
