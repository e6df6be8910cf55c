/*
 * Checks ChangeSource through a subclass that exposes fireChange. A listener registered with keys
 * hears only those keys, while one without keys hears every change. The end of a busy phase
 * reaches listeners as USER_INPUT. Input stays disabled while any requester still holds it off.
 */
package bratenia.ccma.graph.control;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ChangeSourceTest {
    private static final class Model extends ChangeSource {
        void change(Object what) { fireChange(what); }
    }

    @Test
    void listenersHearTheirKeysAndTheEndOfUserInput() {
        Model model = new Model();
        List<Object> keyed = new ArrayList<>();
        List<Object> all = new ArrayList<>();
        model.addListener(keyed::add, "zoom", ChangeSource.UpdateCause.USER_INPUT);
        model.addListener(all::add);
        model.change("zoom");
        model.change("color");
        model.setBusy(true);
        model.setBusy(true);
        // Two setBusy(true) calls need two setBusy(false) calls, so after the first false the
        // source is still busy.
        model.setBusy(false);
        assertTrue(model.isBusy());
        model.setBusy(false);
        assertFalse(model.isBusy());
        // The keyed listener misses "color". Both listeners hear USER_INPUT exactly once across
        // the busy calls.
        assertEquals(List.of("zoom", ChangeSource.UpdateCause.USER_INPUT), keyed);
        assertEquals(List.of("zoom", "color", ChangeSource.UpdateCause.USER_INPUT), all);
    }

    @Test
    void inputStaysOffWhileAnyRequesterHoldsItOff() {
        Model model = new Model();
        model.disableInput("a");
        model.disableInput("b");
        model.enableInput("a");
        assertFalse(model.isInputEnabled());
        model.enableInput("b");
        assertTrue(model.isInputEnabled());
    }
}
