/*
 * Exercises the reference card editor through its model, actions and edit fields, alongside a
 * Library Manager in the same program. One test profile directory is started once and shared by
 * the whole class. Helpers run calls on the FX thread and poll with waitFor, because actions and
 * model setters apply later. Fields are typed and committed as Enter does. Cards are written into
 * the profile with MetaCompoundBinding and parsed back with it, to check what a save actually
 * wrote. Actions that raise a dialog are posted with runLater, so the test thread stays free to
 * answer through DialogsOffFxThreadTest.press.
 */
package bratenia.ccma.refcard;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.documents.handles.RefCardHandle;
import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.metacompound.Compound;
import bratenia.ccma.metacompound.io.MetaCompoundBinding;
import bratenia.ccma.refcard.actions.RefCardActions;
import bratenia.ccma.refcard.actions.edits.load.LoadDocumentTask;
import bratenia.ccma.refeditor.model.CompoundRecord.IdentifierKey;
import bratenia.ccma.ui.field.ValueField;
import bratenia.utils.events.FxThreads;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.expr.Expression;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.scene.web.WebView;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

/** The reference card editor's jobs (edit fields, undo, save, new, open a card), with a Library Manager open in the same program. */
class RefCardEditorJobsTest {
    /**
     * The profile directory from TestProfile.start. Cards and images written here stay for the
     * later tests of the class.
     */
    private static Path profile;

    @BeforeAll
    static void start() throws Exception {
        profile = TestProfile.start();
        // Without this, closing that window could end the toolkit for the tests that follow.
        FxThreads.setImplicitExit(false); // the closed editor's window is the only one
    }

    /**
     * Runs the supplier on the FX thread and returns its result; the AtomicReference carries the
     * value back to the calling thread.
     */
    private static <T> T onFx(Supplier<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        FxThreads.runAndWait(() -> result.set(call.get()));
        return result.get();
    }

    /** Actions and the record's setters run later on the FX thread: waits until the check holds. */
    private static void waitFor(Supplier<Boolean> check) throws InterruptedException {
        // Gives up after 50 × 200 ms, 10 s, without failing; the assertion that follows reports
        // the outcome.
        for (int i = 0; i < 50 && !onFx(check); i++) {
            Thread.sleep(200);
        }
    }

    /** Types into a field and commits it as Enter does. */
    private static void type(ValueField field, String text) {
        // Both steps run in one FX call, so the commit sees the text just set.
        FxThreads.runAndWait(() -> {
            field.setText(text);
            field.commit();
        });
    }

    /** The ccid, name, formula, weight, iupac and cas fields: the edit pane's fields in layout order. */
    private static List<ValueField> fields(RefCardEditor editor) {
        // The tests index this list as 0 ccid, 1 name, 2 formula, 3 weight and 4 iupac; only
        // ValueField instances among the text fields are kept.
        return onFx(() -> editor.getWindow().getScene().getRoot().lookupAll(".text-field")
            .stream().filter(ValueField.class::isInstance).map(ValueField.class::cast).collect(Collectors.toList()));
    }

    @Test
    void editUndoSaveNewAndOpenACard() throws Exception {
        final LibmanTool libman = onFx(LibmanTool::new);
        final RefCardEditor editor = onFx(RefCardEditor::new);
        final RefCardActions actions = editor.getActions();
        final List<ValueField> fields = fields(editor);
        // Only the name is set at first, so save must stay disabled until the ccid, formula and
        // weight follow.
        type(fields.get(1), "Citrate");
        waitFor(() -> "Citrate".equals(editor.getModel().getCommonName()));
        assertEquals("Citrate", editor.getModel().getCommonName());
        // Field 4 is the iupac field, one of the optional fields.
        assertFalse(onFx(fields.get(4)::isDisabled), "a card that is not read-only takes its optional fields");
        waitFor(actions.saveAction::isDisabled);
        assertTrue(onFx(actions.saveAction::isDisabled), "save waits for the required fields");
        type(fields.get(0), "100123");
        type(fields.get(2), "C6H8O7");
        type(fields.get(3), "192.12");
        // Ccid, name, formula and weight are all filled in now, which must enable save.
        waitFor(() -> !actions.saveAction.isDisabled());
        assertFalse(onFx(actions.saveAction::isDisabled));

        // This second name edit is the one undone next, so the model and the field go back to
        // "Citrate", not to empty.
        type(fields.get(1), "Citric acid");
        waitFor(() -> "Citric acid".equals(editor.getModel().getCommonName()));
        FxThreads.runAndWait(actions.undoAction::fire);
        waitFor(() -> "Citrate".equals(editor.getModel().getCommonName()));
        assertEquals("Citrate", editor.getModel().getCommonName());
        assertEquals("Citrate", onFx(fields.get(1)::getValue));

        final Path card = profile.resolve("citrate.xmc");
        // Save writes to the file set here, inside the profile.
        FxThreads.runAndWait(() -> editor.getModel().setFile(new DocumentFile(card, false)));
        FxThreads.runAndWait(actions.saveAction::fire);
        waitFor(() -> !editor.getModel().isDirty());
        // Parsed straight from disk, so the checks cover what was written rather than the model in
        // memory.
        final Compound saved = new MetaCompoundBinding().parse(card);
        assertNotNull(saved);
        assertEquals("Citrate", saved.getCommonName());
        assertEquals(100123L, saved.getCcid());
        assertFalse(editor.getModel().isDirty());

        // New empties the card; opening the saved file (the editor's start with a card) fills it again
        FxThreads.runAndWait(actions.newAction::fire);
        waitFor(() -> editor.getModel().getCommonName().isEmpty());
        assertEquals("", editor.getModel().getCommonName());
        FxThreads.runAndWait(() -> editor.open(new RefCardHandle(card)));
        // Opening raises a dialog on the FX thread; it is answered from here by the button with
        // the welcome dialog's OK text.
        DialogsOffFxThreadTest.press(CommonMessages.welcomeDialogOKButton$, root -> null);
        waitFor(() -> "Citrate".equals(editor.getModel().getCommonName()));
        // The ccid comes back as 100123, as typed before the save.
        assertEquals(100123L, (long) editor.getModel().getCcid());
        assertEquals("C6H8O7", onFx(fields.get(2)::getValue));
        // Both tools are shut down in one FX call at the end of the test.
        FxThreads.runAndWait(() -> {
            editor.shutdown();
            libman.shutdown();
        });
    }

    @Test
    void fileDialogsStartInTheDocumentsFolderWhileNoCardFolderIsSet() {
        // The documents folder is expected as the starting directory because no card folder is
        // set.
        final RefCardEditor editor = onFx(RefCardEditor::new); // platform.refcards.override.location is empty by default
        assertEquals(ProfilePaths.documentsDirectory(), editor.getUserDirectories().getLastDirectory());
        FxThreads.runAndWait(editor::shutdown);
    }

    /**
     * Unlike RefCardEditor::new alone, this also initializes the editor and shows its window, for
     * tests that use the window's nodes or events.
     */
    private static RefCardEditor shownEditor() {
        return onFx(() -> {
            final RefCardEditor shown = new RefCardEditor();
            shown.initialize();
            shown.getWindow().show();
            return shown;
        });
    }

    @Test
    void newAndOpenOverAnEditedCardAskToSaveItFirstAndCancelKeepsIt() throws Exception {
        final RefCardEditor editor = shownEditor();
        type(fields(editor).get(1), "Alanine");
        waitFor(() -> editor.getModel().isDirty());
        // Posted with runLater so this thread returns and can press Cancel in the save question
        // that New asks.
        FxThreads.runLater(editor.getActions().newAction::fire);
        DialogsOffFxThreadTest.press(MessageDialog.CANCEL_BUTTON_NAME, root -> null);
        FxThreads.runLater(editor.getActions().openAction::fire);
        DialogsOffFxThreadTest.press(MessageDialog.CANCEL_BUTTON_NAME, root -> null);
        // Cancelling both questions must leave the typed name and the dirty flag as they were.
        assertEquals("Alanine", onFx(editor.getModel()::getCommonName));
        assertTrue(onFx(editor.getModel()::isDirty));
        FxThreads.runAndWait(editor::shutdown);
    }

    /** Writes a card, with a PNG structure image beside it when {@code image} is set. */
    private static Path card(String name, long ccid, String formula, String cas, boolean image) throws Exception {
        // The card is written to name.xmc in the profile; a 40 × 20 blank RGB PNG named after it
        // goes beside it when image is true.
        final Path xmc = profile.resolve(name + ".xmc");
        if (image) {
            ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", profile.resolve(name + ".png").toFile());
        }
        try (OutputStream out = Files.newOutputStream(xmc); XmlWriter writer = XmlWriter.create(out)) {
            // The structure field holds just the PNG's file name when there is an image and is
            // empty otherwise; the weight expression is 100.0.
            new MetaCompoundBinding().write(writer, new Compound(ccid, false, name, "", List.of(), image ? name + ".png" : "",
                formula, Expression.of(100.0), cas, List.of(), Map.of(), "", "", "", Map.of()));
        }
        return xmc;
    }

    @Test
    void referencePaneShowsTheOpenedCardWithItsStructureImageAndTypedChanges() throws Exception {
        final RefCardEditor editor = shownEditor();
        final WebView page = onFx(() -> (WebView) editor.getWindow().getScene().getRoot().lookup(".web-view"));
        // Joins the page's body text with an "[image]" marker when an img exists under #structure,
        // so one string check covers both.
        final Supplier<String> shown = () -> (String) page.getEngine().executeScript("document.body.textContent"
            + " + (document.querySelector('#structure img') ? '[image]' : '')");
        final Path alanine = card("Alanine", 100125L, "C3H7NO2", "56-41-7", true);
        final Path citrate = card("Citric acid", 100126L, "C6H8O7", "77-92-9", false);
        // Loaded through the editor's own task, the way a card is opened.
        FxThreads.runAndWait(() -> editor.execute(new LoadDocumentTask(editor, alanine)));
        waitFor(() -> shown.get().contains("C3H7NO2") && shown.get().contains("[image]"));
        assertTrue(onFx(shown).contains("Alanine") && onFx(shown).contains("56-41-7"), onFx(shown));
        assertTrue(onFx(shown).contains("[image]"), "the card's PNG structure shows");
        FxThreads.runAndWait(() -> editor.execute(new LoadDocumentTask(editor, citrate)));
        waitFor(() -> shown.get().contains("C6H8O7"));
        assertTrue(onFx(shown).contains("Citric acid") && onFx(shown).contains("77-92-9"), onFx(shown));
        // Field 2 is the formula; the typed change must reach the pane without a save.
        type(fields(editor).get(2), "C6H5O7");
        waitFor(() -> shown.get().contains("C6H5O7"));
        assertTrue(onFx(shown).contains("C6H5O7"), onFx(shown));
        FxThreads.runAndWait(editor::shutdown);
    }

    @Test
    void closingAnEditedCardAsksToSaveItWithItsStructureImageFirst() throws Exception {
        final RefCardEditor editor = shownEditor();
        final Path card = profile.resolve("malate.xmc");
        // An empty file is enough; the card only refers to it by path.
        final Path image = Files.createFile(profile.resolve("malate.png"));
        FxThreads.runAndWait(() -> {
            editor.getModel().setFile(new DocumentFile(card, false));
            // The structure is given as an absolute path, while the saved card is expected to hold
            // just "malate.png" beside malate.xmc.
            editor.getModel().setOptFields(Map.of(IdentifierKey.STRUCTURE, image.toString()));
        });
        final List<ValueField> fields = fields(editor);
        type(fields.get(0), "100124");
        type(fields.get(1), "Malate");
        type(fields.get(2), "C4H6O5");
        type(fields.get(3), "134.09");
        waitFor(() -> editor.getModel().isDirty());

        // A window close request is answered Cancel and leaves the window open. The close action
        // that follows is answered Yes, which saves the card and closes the window.
        FxThreads.runLater(() -> editor.getWindow().fireEvent(new WindowEvent(editor.getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST)));
        DialogsOffFxThreadTest.press(MessageDialog.CANCEL_BUTTON_NAME, root -> null);
        FxThreads.runLater(editor.getActions().closeAction::fire);
        DialogsOffFxThreadTest.press(MessageDialog.YES_BUTTON_NAME, root -> null);
        waitFor(() -> !editor.getWindow().isShowing());
        assertFalse(onFx(editor.getWindow()::isShowing));
        final Compound saved = new MetaCompoundBinding().parse(card);
        assertEquals("Malate", saved.getCommonName());
        assertEquals("malate.png", saved.getStructure(), "the structure image is kept beside the card");
    }
}
