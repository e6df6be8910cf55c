/*
 * Drives the baseline settings popup on the FX thread in two rounds that share one menu and one
 * algorithm property. In the first round it picks a breakpoint item, sets the slider, hides the
 * menu and reads the filtered settings. It then switches the property to another algorithm and
 * picks a different breakpoint item before reading the settings again. The expected maps show that
 * each reading contains only the keys of the algorithm current at that moment: Whittaker gets both
 * breakpoints and lambda, while CMX gets only its breakpoint windows.
 */
package bratenia.ccma.ui.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.messages.CommonMessages;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LambdaSettingsMenuTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
    }

    /**
     * Runs the work on the FX thread, where the stage and popup must be built, and blocks the test
     * thread until it finishes. An exception from the work completes the future exceptionally, so
     * get rethrows it wrapped in ExecutionException. A stuck FX thread makes get fail with
     * TimeoutException after ten seconds.
     */
    private static <T> T onFx(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Returns the first item whose text equals the label. orElseThrow fails the test with
     * NoSuchElementException when no item has that text.
     */
    private static MenuItem item(LambdaSettingsMenu menu, String text) {
        return menu.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    @Test
    void chosenBreakpointsAndLambdaBecomeTheSettingsOfTheChosenAlgorithm() throws Exception {
        SimpleObjectProperty<BaselineType> type = new SimpleObjectProperty<>(BaselineType.WHITTAKER_SPLINE);
        Map<?, ?> settings = onFx(() -> {
            Button anchor = new Button("Settings");
            Stage stage = new Stage();
            // The popup is shown anchored to a node, and that node must sit in a scene on a
            // showing window, hence the stage and button.
            stage.setScene(new Scene(new StackPane(anchor)));
            stage.show();
            LambdaSettingsMenu menu = new LambdaSettingsMenu(type);
            menu.show(anchor, Side.BOTTOM, 0, 0);
            ((RadioMenuItem) item(menu, CommonMessages.bcSettingsBreakpointFreqHighItemTxt$)).setSelected(true);
            // Sets every slider found inside a custom item to 10. The expected Whittaker map pairs
            // this value with a lambda of 1e10.
            for (MenuItem i : menu.getItems()) {
                Node content = i instanceof CustomMenuItem ? ((CustomMenuItem) i).getContent() : null;
                if (content != null && content.lookup(".slider") != null) ((Slider) content.lookup(".slider")).setValue(10);
            }
            menu.hide();
            Map<?, ?> chosen = menu.getFilteredSettings();
            // The same menu instance is shown again after the shared property changes, so its
            // items and settings follow the new algorithm.
            type.set(BaselineType.CMX_SPLINE);
            menu.show(anchor, Side.BOTTOM, 0, 0);
            ((RadioMenuItem) item(menu, CommonMessages.bcSettingsBreakpointFreqLowItemTxt$)).setSelected(true);
            menu.hide();
            stage.close();
            return Map.of("whittaker", chosen, "cmx", menu.getFilteredSettings());
        });
        assertEquals(Map.of("wh_spline.num.bp", BaselineCorrection.whittakerBpHigh, "wh_spline.lambda", 1e10), settings.get("whittaker"));
        // Only the CMX key is expected, so nothing chosen in the Whittaker round is carried into
        // the CMX settings.
        assertEquals(Map.of("spline.num.bp.windows", BaselineCorrection.cmxSplineBpLow), settings.get("cmx"));
    }
}
