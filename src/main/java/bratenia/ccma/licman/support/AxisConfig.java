package bratenia.ccma.licman.support;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.activation.LocaleListener;
import bratenia.ccma.licman.LicmanModule;

/** Keeps the licence manager's editing in step with the program's licence: licences are edited only under a valid licence. */
public final class AxisConfig {
    private final LicmanModule module;
    private final LocaleListener listener = this::sync;

    public AxisConfig(LicmanModule module) {
        this.module = module;
        AppContext.getInstance().addLocaleListener(listener);
        sync();
    }

    private void sync() {
        if (AppContext.getInstance().isLicensed())
            module.getLicenseData().enableInput(this);
        else
            module.getLicenseData().disableInput(this);
    }

    public void dispose() {
        AppContext.getInstance().removeLocaleListener(listener);
    }
}
