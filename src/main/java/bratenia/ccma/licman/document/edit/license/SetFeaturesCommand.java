/*
 * Supplies LicenseEditCommand's hooks for the feature set, which LicenseData reads and writes as a
 * raw EnumSet; with goes through the constructor, so its value is copied too.
 */
package bratenia.ccma.licman.document.edit.license;

import bratenia.ccma.license3.LicenseData;
import bratenia.ccma.licman.LicmanModule;

import java.util.EnumSet;

/** Undoable edit of the licence's features. */
public final class SetFeaturesCommand extends LicenseEditCommand<EnumSet> {
    public SetFeaturesCommand(LicmanModule module, EnumSet features) {
        // The clone keeps later changes to the caller's set out of this command's value; a null
        // set throws NullPointerException here.
        super(module, features.clone());
    }

    @Override
    protected EnumSet get(LicenseData data) { return data.getFeatures(); }

    @Override
    protected void set(LicenseData data, EnumSet value) { data.setFeatures(value); }

    @Override
    protected LicenseEditCommand<EnumSet> with(EnumSet value) { return new SetFeaturesCommand(module, value); }
}
