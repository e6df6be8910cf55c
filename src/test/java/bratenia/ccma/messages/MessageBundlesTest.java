/*
 * Reads every bundle value through reflection and checks that it is present and, where its field
 * name or content marks it as a pattern, that it parses. Hotkeys go through KeyCombination, date
 * formats through SimpleDateFormat, and values containing a brace through NLS.bind. Faults are
 * collected across all classes and reported together in one assertion, one per line, so a single
 * run shows every bad entry.
 */
package bratenia.ccma.messages;

import javafx.scene.input.KeyCharacterCombination;
import javafx.scene.input.KeyCombination;
import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Bundle values that the code uses as patterns (shortcuts, dates, message formats) must parse. */
class MessageBundlesTest {
    /**
     * Only the classes listed here are checked; a bundle missing from this array goes untested.
     */
    private static final Class<?>[] BUNDLES = {
        CommonMessages.class, CompFiles.class, bratenia.ccma.app.Messages.class,
        bratenia.ccma.application.Messages.class, bratenia.ccma.conversion.ConverterMessages.class,
        bratenia.ccma.customizer.Messages.class, bratenia.ccma.jcoupling.command.modifier.CommandMessages.class,
        bratenia.ccma.launcher.LauncherMessages.class, bratenia.ccma.libman.LibManResources.class,
        bratenia.ccma.licman.LicmanResources.class, bratenia.ccma.licman.Messages.class,
        bratenia.ccma.prefs.UiStrings.class, bratenia.ccma.processor.ProcessorMessages.class,
        bratenia.ccma.profiler.Messages.class, bratenia.ccma.refcard.Messages.class,
        bratenia.ccma.simulator.Messages.class, bratenia.ccma.ui.Messages.class };

    @Test
    void everyKeyHasAValueAndPatternValuesParse() throws Exception {
        List<String> faults = new ArrayList<>();
        // Ten arguments give every placeholder from {0} to {9} a value when a form is bound.
        Object[] args = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j" };
        for (Class<?> bundle : BUNDLES) {
            for (Field field : bundle.getDeclaredFields()) {
                // Only public static non-final String fields are treated as bundle values; other
                // fields are skipped.
                if (field.getType() != String.class || !Modifier.isStatic(field.getModifiers())
                        || !Modifier.isPublic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()))
                    continue;
                String name = bundle.getSimpleName() + "." + field.getName(), value = (String) field.get(null);
                String lower = field.getName().toLowerCase();
                try {
                    // A null value and one starting with "NLS missing message" both count as
                    // missing.
                    if (value == null || value.startsWith("NLS missing message"))
                        faults.add(name + ": no value");
                    else if (lower.contains("hotkey")) {
                        // One value can hold several shortcuts separated by " | " with spaces,
                        // e.g. "Shortcut+S | Ctrl+S" gives two keys. Empty pieces are skipped, and
                        // a character combination must name exactly one character.
                        for (String key : value.split(" \\| "))
                            if (!key.isEmpty() && KeyCombination.valueOf(key) instanceof KeyCharacterCombination kc
                                    && kc.getCharacter().length() != 1)
                                faults.add(name + " = \"" + value + "\": not a key");
                    } else if (lower.endsWith("dateformat$") || lower.endsWith("timestamp$"))
                        new SimpleDateFormat(value);
                    else if (value.indexOf('{') >= 0)
                        for (String form : value.split("\\|"))
                            NLS.bind(form, args);
                } catch (RuntimeException e) {
                    // Any runtime failure while parsing is recorded with the field name and its
                    // value, and the loop goes on.
                    faults.add(name + " = \"" + value + "\": " + e);
                }
            }
        }
        assertTrue(faults.isEmpty(), String.join("\n", faults));
    }
}
