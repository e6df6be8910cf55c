/*
 * For each conversion format, gets the presenter of that format's options view on the JavaFX
 * thread, saves changed settings, and loads them again through a new presenter to check that the
 * values persist. Two more tests reach private fields of ConversionOptionsView by reflection. They
 * enter a negative line broadening or an unparsable pH, and check that the view then gives no
 * settings or reports that it is not ready. Setup starts the toolkit and points the profile at a
 * temporary directory. It then initializes profile paths and preferences before any view is built.
 */
package bratenia.ccma.conversion.view;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.ui.field.NumberField;
import bratenia.utils.events.FxThreads;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The per-format import settings of the conversion wizard: what each format's options view stores, the next one loads. */
class ImportSettingsTest {

    @BeforeAll
    static void start() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        // The property is set before initProfile so the profile is created in a new temporary
        // directory; Preferences.initialize comes after the profile exists.
        System.setProperty("platform.profile.location", Files.createTempDirectory("profile").toString());
        ProfilePaths.initProfile();
        Preferences.initialize();
    }

    /**
     * The view is built inside runAndWait, which blocks until the lambda has run on the FX thread;
     * the AtomicReference carries the presenter back. Each call builds a new view, so saving and
     * loading go through different presenters.
     */
    private static AbstractImportConverter presenter(ConversionFormat format) {
        final AtomicReference<AbstractImportConverter> presenter = new AtomicReference<>();
        FxThreads.runAndWait(() -> presenter.set(ConversionOptionsView.forFormat(format).getPresenter()));
        return presenter.get();
    }

    @Test
    void storedSettingsLoadForEveryFormat() {
        for (ConversionFormat format : ConversionFormat.values()) {
            // UNKNOWN is skipped; every other format is checked.
            if (format == ConversionFormat.UNKNOWN) {
                continue;
            }
            final ConversionSettings shown = presenter(format).loadSettings();
            // Keeps the nucleus, zero-fill target, phase correction, baseline, and extras as
            // loaded. Sets concentration 2.5, pH 6.5, uncertainty 0.2, shim width 2.0 and
            // broadening 0.8, and inverts water deletion.
            final ConversionSettings changed = new ConversionSettings(shown.getNucleus(), Concentration.of(2.5), new PH(6.5), 0.2,
                    shown.getZeroFillTarget(), shown.isPhaseCorrection(), shown.getBaselineCorrection(), 2.0, 0.8,
                    !shown.isDeleteWater(), shown.getExtras());
            // Saving through one presenter and loading through another shows that the values reach
            // shared storage, not only the view that saved them.
            presenter(format).saveSettings(changed);

            final ConversionSettings loaded = presenter(format).loadSettings();
            // The format name is the failure message, so a failing check names the format.
            assertEquals(2.5, loaded.getShape().getValue(), 1e-9, format.name());
            assertEquals(6.5, loaded.getPh().getValue(), 1e-9, format.name());
            assertEquals(0.2, loaded.getPhUncertainty(), 1e-9, format.name());
            assertEquals(2.0, loaded.getShimWidth(), 1e-9, format.name());
            assertEquals(0.8, loaded.getLineBroadening(), 1e-9, format.name());
            assertEquals(changed.isDeleteWater(), loaded.isDeleteWater(), format.name());
        }
    }

    @Test
    void aNegativeLineBroadeningGivesNoSettings() throws Exception {
        // The check box and field are private, so they are reached by reflection with
        // setAccessible; the strings must match the field names in ConversionOptionsView.
        final Field box = ConversionOptionsView.class.getDeclaredField("lineBroadeningCheckBox");
        final Field field = ConversionOptionsView.class.getDeclaredField("lineBroadeningField");
        box.setAccessible(true);
        field.setAccessible(true);
        final AtomicReference<Object> settings = new AtomicReference<>();
        FxThreads.runAndWait(() -> {
            try {
                final ConversionOptionsView view = ConversionOptionsView.forFormat(ConversionFormat.AGILENT_FID);
                ((CheckBox) box.get(view)).setSelected(true);
                ((NumberField) field.get(view)).setText("-1"); // the settings take no negative broadening
                // With broadening enabled and −1 entered, getSettings returns null.
                settings.set(view.getSettings());
                // The view is disposed within the same FX-thread task that built it.
                view.dispose();
            } catch (IllegalAccessException e) {
                // IllegalAccessException is checked and cannot leave the Runnable, so it is
                // rethrown as an unchecked exception.
                throw new IllegalStateException(e);
            }
        });
        assertNull(settings.get());
    }

    @Test
    void anInvalidPhIsNotReady() throws Exception {
        final Field field = ConversionOptionsView.class.getDeclaredField("phField");
        field.setAccessible(true);
        final AtomicReference<Boolean> ready = new AtomicReference<>();
        FxThreads.runAndWait(() -> {
            try {
                final ConversionOptionsView view = ConversionOptionsView.forFormat(ConversionFormat.AGILENT_FID);
                ((NumberField) field.get(view)).setText("x");
                // An unparsable pH entry 'x' makes isReady return false.
                ready.set(view.isReady());
                view.dispose();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        assertFalse(ready.get());
    }
}
