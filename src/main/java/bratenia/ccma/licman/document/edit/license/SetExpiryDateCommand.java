package bratenia.ccma.licman.document.edit.license;

import bratenia.ccma.license2.License;
import bratenia.ccma.license3.LicenseData;
import bratenia.ccma.licman.LicmanModule;

/** Undoable edit of the licence's expiry date ({@link License#NEVER_EXPIRES} for none). */
public final class SetExpiryDateCommand extends LicenseEditCommand<Long> {
    /** @param value the expiry time (a number of ms), or null for none */
    public SetExpiryDateCommand(LicmanModule module, Object value) {
        super(module, value == null ? License.NEVER_EXPIRES : License.normalizeExpiry(((Number) value).longValue()));
    }

    @Override
    protected Long get(LicenseData data) { return data.getExpiryDate(); }

    @Override
    protected void set(LicenseData data, Long value) { data.setExpiryDate(value); }

    @Override
    protected LicenseEditCommand<Long> with(Long value) { return new SetExpiryDateCommand(module, value); }
}
