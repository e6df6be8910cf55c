package bratenia.ccma.customizer;

import bratenia.ccma.application.command.args.CommandArguments;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.gui.commands.edit.fileimport.FileImportTask;
import bratenia.utils.events.FxThreads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static bratenia.ccma.customizer.CompoundBuilderJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** What the Compound Builder's details keep through File › Save and a reopen of the file. */
class BuilderDetailsJobsTest {
    @BeforeAll
    static void open() throws Exception {
        openInEvaluationMode(); // and the Builder's window it opens, builder
    }

    /** Saves the modified compound to its file on disk as File › Save does, then opens the file again. */
    private static void saveAndReopen(final Path file) throws Exception {
        FxThreads.runAndWait(() -> {
            compound().setName("saved"); // the details a file needs
            compound().setSpecFrequency(600.0);
            builder.getCustomizer().setFile(new DocumentFile(file, true));
            builder.getCustomizer().setDirty(true);
            builder.getActions().saveFileAction.fire();
        });
        await(() -> Files.exists(file) && !builder.getCustomizer().isDirty());
        final Compound before = compound();
        FxThreads.runAndWait(() -> builder.execute(new FileImportTask(builder, new CommandArguments(file))));
        await(() -> compound() != before && compound() != null);
    }

    /** Opens the compound details and gives the text inputs of its Other tab. */
    private static List<TextInputControl> otherTabInputs() throws Exception {
        FxThreads.runAndWait(() -> builder.getActions().compoundDetailsAction.fire());
        final TabPane tabs = (TabPane) dialogNodes(".tab-pane").get(0);
        return onFx(() -> tabs.getTabs().stream().filter(t -> Messages.compDetailsOtherTabTitleText$.equals(t.getText()))
            .findFirst().get().getContent().lookupAll(".text-input").stream().map(n -> (TextInputControl) n).collect(Collectors.toList()));
    }

    @Test
    void whatTheOtherTabOffersIsKeptBySaveAndReopen(@TempDir Path dir) throws Exception {
        final List<TextInputControl> typed = otherTabInputs();
        assertFalse(typed.isEmpty());
        FxThreads.runAndWait(() -> typed.forEach(input -> input.setText("118")));
        press("OK");
        saveAndReopen(dir.resolve("other.xcpd"));
        for (TextInputControl input : otherTabInputs()) {
            assertEquals("118", onFx(input::getText));
        }
        press(MessageDialog.CANCEL_BUTTON_NAME);
    }

    @Test
    void aSaveRecordsItsTimeAsLastSaved(@TempDir Path dir) throws Exception {
        FxThreads.runAndWait(() -> compound().setTimestamp(0L)); // as an imported .cca has it
        final long before = System.currentTimeMillis();
        saveAndReopen(dir.resolve("stamped.xcpd"));
        assertTrue(onFx(() -> compound().getLastSaved()) >= before);
    }
}
