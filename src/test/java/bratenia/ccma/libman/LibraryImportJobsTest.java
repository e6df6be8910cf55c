/*
 * Runs the Library Manager's import, export, reference-pack and selection jobs on one LibmanTool
 * whose window is shown once for the class, without launching the module. Jobs start as the menus
 * start them, through tool.execute with CompoundSetDragAction or RestartDbCommand, or through
 * ExportCompsCommand.create, and their wizards and message boxes are answered from the test thread
 * with DialogsOffFxThreadTest.press. addCompound puts a compound into the library by exporting it
 * to a temporary .xcpd file and importing that file back. waitFor polls a check on the FX thread
 * and asserts it at the end, so a timeout fails the test at the wait itself.
 */
package bratenia.ccma.libman;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.d.b.a.batch.CompoundSetDragAction;
import bratenia.ccma.d.b.a.batch.ExportCompsCommand;
import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.CompoundImporter;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.ccma.libman.control.commands.debug.RestartDbCommand;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.Messages;
import bratenia.utils.events.FxThreads;
import bratenia.utils.export.XorOutputStream;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.RadioButton;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The Library Manager's imports and exports: the Add Compounds wizard, export, reference packs, and its set and row selection. */
class LibraryImportJobsTest {
    /**
     * Shared by every test here, so sets, selections and compounds left by one test are seen by
     * the next.
     */
    private static LibmanTool tool;

    @BeforeAll
    static void open() throws Exception {
        TestProfile.start();
        javafx.application.Platform.setImplicitExit(false);
        tool = onFx(LibmanTool::new);
        // Shown without launch, so no welcome dialog has to be answered.
        FxThreads.runAndWait(() -> tool.getDialog().show());
    }

    private static <T> T onFx(Supplier<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        FxThreads.runAndWait(() -> result.set(call.get()));
        return result.get();
    }

    private static void waitFor(Supplier<Boolean> check) throws InterruptedException {
        // Up to 300 polls of 50 ms, about 15 seconds.
        for (int i = 0; i < 300 && !onFx(check); i++) {
            Thread.sleep(50);
        }
        assertTrue(onFx(check));
    }

    private static <T extends Node> T find(Class<T> type, String text) {
        // Searches the scene graphs of every showing window and returns the first node of the type
        // whose text matches, or the first node of the type when text is null; null when nothing
        // matches. A non-null text needs the type to be Labeled, since the node is cast to read
        // it.
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null)
            .flatMap(w -> w.getScene().getRoot().lookupAll("*").stream()).filter(type::isInstance).map(type::cast)
            .filter(n -> text == null || text.equals(((Labeled) n).getText())).findFirst().orElse(null);
    }

    private static Set<String> names(Set<?> compounds) {
        return compounds.stream().map(c -> ((Compound) c).getName()).collect(Collectors.toSet());
    }

    /** Adds a 600 MHz compound made by the maker of the reference packs, as the Add Compounds wizard does. */
    private static void addReferenceCompound(String name) throws Exception {
        // Differs from addCompound only by the fixed author.
        addCompound(name, "Bratenia");
    }

    private static void addCompound(String name, String author) throws Exception {
        final bratenia.ccma.compound.Compound compound = TestProfile.compound(name);
        compound.setAuthor(author);
        // A fresh temporary directory per call, so two compounds of the same name do not overwrite
        // one file.
        final Path file = Files.createTempDirectory("ref").resolve(name + ".xcpd");
        assertTrue(new CompExporter().exportTo(compound, file));
        // The first entry of the importer's result must be 1 for this single file.
        assertEquals(1, new CompoundImporter().importPaths(Set.of(file), null, null)[0]);
    }

    private static boolean shows(String text) {
        // True when a Labeled node in a showing window has exactly that text; a partial match does
        // not count.
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null)
            .flatMap(w -> w.getScene().getRoot().lookupAll("*").stream()).anyMatch(n -> n instanceof Labeled && text.equals(((Labeled) n).getText()));
    }

    @Test
    void referenceCompoundsOptionLeadsToTheirStep() throws Exception {
        // With a null path array the Add Compounds wizard opens on its first step with nothing
        // chosen.
        tool.execute(new CompoundSetDragAction(tool, null));
        // The step title is the summary, two spaces, and the step numbering in parentheses, here
        // step 1 of 2.
        waitFor(() -> shows(LibManResources.addCompsWiz1Summary$ + "  (" + Messages.printf(Messages.wizardStepTitleText$, 1, 2) + ")"));
        FxThreads.runAndWait(() -> find(RadioButton.class, LibManResources.addCompsWiz1BrateniaCompsRadioButton$).fire());
        DialogsOffFxThreadTest.press(CommonMessages.wizardNextButtonText$, root -> null);
        // Step 2's summary is formatted with an empty string; the test then cancels, so nothing is
        // added.
        waitFor(() -> shows(LibManResources.printf(LibManResources.addCompsWiz2aSummary$, "") + "  ("
            + Messages.printf(Messages.wizardStepTitleText$, 2, 2) + ")"));
        DialogsOffFxThreadTest.press(CommonMessages.wizardCancelButtonText$, root -> null);
    }

    @Test
    void legacyLibraryFileAddsItsCompounds() throws Exception {
        // Random UUIDs let the checks below pick out exactly these two compounds, whatever other
        // tests have added.
        final UUID alanine = UUID.randomUUID();
        final UUID glycine = UUID.randomUUID();
        final Path file = Files.createTempDirectory("cnxlib").resolve("old.cnxlib");
        // Builds a zipped legacy library written through XorOutputStream, with a version entry, a
        // spectrum log, statistics and a compound database naming Alanine and Glycine under the
        // two UUIDs; the try block closes the zip before the wizard reads it.
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(new XorOutputStream(out))) {
            for (String[] e : new String[][] {{"version.xml", "<cmxfile fileVersion=\"1.7\" fileCreator=\"test\" creationDate=\"1\" fidSourceID=\"1\"/>"},
                {"spectrum.log", "library"}, {"spectrum.stat", "spectralWidth=12000\nmagnetFrequency=600.13\nfreqDomainSize=16\nfid=" + "A".repeat(342) + "==" + "\n"},
                {"analysis-0/compoundDB.xml", "<library><analyte id=\"1\" uuid=\"" + alanine + "\" lastSaveDateMs=\"2\" name=\"Alanine\"/>"
                    + "<analyte id=\"2\" uuid=\"" + glycine + "\" lastSaveDateMs=\"3\" name=\"Glycine\"/></library>"}}) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // All sets is made active first, so the later table check looks at every compound.
        FxThreads.runAndWait(() -> tool.getSelection().setActiveCompoundSet(CompoundSet.ALL_SETS));
        // Given the file, the wizard opens with it chosen; Next then Finish run the import.
        tool.execute(new CompoundSetDragAction(tool, new Path[] {file}));
        DialogsOffFxThreadTest.press(CommonMessages.wizardNextButtonText$, root -> null);
        DialogsOffFxThreadTest.press(CommonMessages.wizardFinishButtonText$, root -> null);
        waitFor(() -> Arrays.stream(LibraryDatabase.getCompoundLibrary().getCompounds()).filter(c -> Set.of(alanine, glycine)
            .contains(c.getKey().getUuid())).count() == 2);
        // and the table of All Compounds shows them without another set being clicked
        waitFor(() -> tool.getFileHandler().getItems().stream().filter(c -> Set.of(alanine, glycine)
            .contains(((BaseCompound) c).getKey().getUuid())).count() == 2);
    }

    @Test
    void folderOfCompoundFilesAddsEachOfThem() throws Exception {
        final Path folder = Files.createTempDirectory("compounds");
        // Each name gets its own .xcpd file in the one folder later handed to the wizard.
        for (String name : new String[] {"Serinol", "Ectoine"}) {
            assertTrue(new CompExporter().exportTo(TestProfile.compound(name), folder.resolve(name + ".xcpd")));
        }
        // Add Compounds > Folder... with that folder, then Next and Finish
        tool.execute(new CompoundSetDragAction(tool, new Path[] {folder}));
        DialogsOffFxThreadTest.press(CommonMessages.wizardNextButtonText$, root -> null);
        DialogsOffFxThreadTest.press(CommonMessages.wizardFinishButtonText$, root -> null);
        waitFor(() -> LibraryDatabase.getCompoundLibrary().findCompound("Serinol") != null
            && LibraryDatabase.getCompoundLibrary().findCompound("Ectoine") != null);
    }

    @Test
    void exportAsPackTakesTheSelectedCompounds() throws Exception {
        addCompound("Lactate", "tester");
        // Reopens the database as at the next start; State.OK is asserted so a failed reopen stops
        // the test here.
        assertEquals(LibraryDatabase.State.OK, LibraryDatabase.getInstance().open()); // as at the next start
        // Read after the reopen, so the set below holds the compound as the reopened library
        // returns it.
        final Set<Compound> lactate = onFx(() -> Set.of(LibraryDatabase.getCompoundLibrary().findCompound("Lactate")));
        FxThreads.runAndWait(() -> tool.getSelection().setActiveCompoundSet(LibraryDatabase.getSetLibrary().addSetWithUniqueName(
            new ListCompoundSet(UUID.randomUUID(), "Lactate panel", lactate), false, "test")));
        // the row is clicked once the table shows it; again if a reload after the reopen replaced it
        waitFor(() -> {
            // Each poll selects the Lactate row only when it is not selected yet, so a row
            // replaced by a reload is picked up on a later poll.
            tool.getFileHandler().getItems().stream().filter(c -> "Lactate".equals(((BaseCompound) c).getName())).findFirst()
                .filter(row -> !tool.getFileHandler().getSelectionModel().getSelectedItems().contains(row))
                .ifPresent(tool.getFileHandler().getSelectionModel()::select);
            // The wait ends when the tool's selection is exactly the Lactate compound.
            return tool.getSelection().getSelectedCompounds().equals(lactate);
        });
        // as Export > Export as Pack... starts it: the selection, or the active set's members
        assertNotNull(onFx(() -> ExportCompsCommand.create(tool, true)));
    }

    @Test
    void updateReferenceCompoundsRecordsADeclineAndInstallsTheShippedPackOnYes() throws Exception {
        addReferenceCompound("Placeholder");
        // Reset to 0.0 so the value recorded by the decline, 11.0, can be told apart.
        Preferences.setDouble("platform.library.refcomps.updatecheck", 0.0);
        updateReferenceCompounds(MessageDialog.NO_BUTTON_NAME);
        waitFor(() -> Preferences.getDouble("platform.library.refcomps.updatecheck") == 11.0);
        assertEquals(11.0, Preferences.getDouble("platform.library.refcomps.updatecheck"));
        // After No, Synthanol is not in the library.
        assertNull(onFx(() -> LibraryDatabase.getCompoundLibrary().findCompound("Synthanol")), "declined: nothing installed");
        updateReferenceCompounds(MessageDialog.YES_BUTTON_NAME);
        // After Yes, the set with id 600 must hold exactly Fictamine and Synthanol, compared by
        // name.
        waitFor(() -> names(LibraryDatabase.getCompoundLibrary().findCompounds(LibraryDatabase.getSetLibrary().getSetById(600), false))
            .equals(Set.of("Fictamine", "Synthanol")));
    }

    /** Update Reference Compounds, once the installed reference compounds make it enabled, answered with the button. */
    private static void updateReferenceCompounds(String answer) throws Exception {
        // Both the selection's canUpdateCompounds and the action's enablement must hold before it
        // is fired.
        waitFor(() -> tool.getSelection().canUpdateCompounds() && !tool.getActions().updateRefCompsAction.isDisabled());
        FxThreads.runAndWait(() -> tool.getActions().updateRefCompsAction.fire());
        DialogsOffFxThreadTest.press(answer, root -> null);
    }

    @Test
    void restartDatabaseKeepsTheReferenceSets() throws Exception {
        addReferenceCompound("Citrate");
        // The restart asks for confirmation, answered with OK on the next line.
        tool.execute(new RestartDbCommand(tool));
        DialogsOffFxThreadTest.press(MessageDialog.OK_BUTTON_NAME, root -> null);
        // The set with id 600 must be present again after the restart.
        waitFor(() -> LibraryDatabase.getSetLibrary().getSetById(600) != null);
    }

    @Test
    void clickingBetweenSetsAndRowsKeepsWhatWasClicked() throws Exception {
        addCompound("Malate", "tester");
        addCompound("Fumarate", "tester");
        addCompound("Succinate", "tester");
        // Acids holds two of the three compounds, so the table showing it has two rows and
        // Succinate stays out.
        final CompoundSet acids = onFx(() -> LibraryDatabase.getSetLibrary().addSetWithUniqueName(new ListCompoundSet(UUID.randomUUID(), "Acids",
            Set.of(LibraryDatabase.getCompoundLibrary().findCompound("Malate"), LibraryDatabase.getCompoundLibrary().findCompound("Fumarate"))), false, "test"));
        waitFor(() -> tool.getCompoundSetPanel().getItems().contains(acids));
        // two quick clicks on the set list, then two quick clicks on the rows
        FxThreads.runAndWait(() -> {
            // Both set selections run in one FX call, the second straight after the first, as two
            // quick clicks.
            tool.getCompoundSetPanel().getSelectionModel().select(CompoundSet.ALL_SETS);
            tool.getCompoundSetPanel().getSelectionModel().select(acids);
        });
        waitFor(() -> tool.getFileHandler().getItems().size() == 2);
        // Two row clicks in one FX call; the second row is the one that must stay selected.
        final Object clicked = onFx(() -> {
            tool.getFileHandler().getSelectionModel().clearAndSelect(0);
            tool.getFileHandler().getSelectionModel().clearAndSelect(1);
            return tool.getFileHandler().getItems().get(1);
        });
        // A pause so that delayed reactions to the clicks have run before the checks.
        Thread.sleep(1000);
        // Three checks 200 ms apart, so a selection that changes later is caught; the sleep sits
        // in the update clause and also runs after the last check.
        for (int i = 0; i < 3; i++, Thread.sleep(200)) {
            assertEquals(acids, onFx(() -> tool.getCompoundSetPanel().getSelectionModel().getSelectedItem()));
            assertEquals(acids, onFx(() -> tool.getSelection().getActiveCompoundSet()));
            assertEquals(java.util.List.of(clicked), onFx(() -> java.util.List.copyOf(tool.getFileHandler().getSelectionModel().getSelectedItems())));
            // The tool's selected compounds must be just the clicked row's compound.
            assertEquals(Set.of(((BaseCompound) clicked).getCompound()), onFx(() -> tool.getSelection().getSelectedCompounds()));
        }
    }
}
