/*
 * Exercises the Library Manager's jobs end to end: new, renamed and removed sets, adding compounds
 * to and removing them from sets and the library, multi-row selection, the quick filter, the
 * reference side bar, sets made from a profile, smart set editing, and exit. Each test gets a
 * fresh LibmanTool built on the FX thread and shut down after it, while the library started by
 * TestProfile.start lives across the class, so compounds and sets added by one test remain for the
 * next. Actions are fired through click, which waits until they are enabled, commands go through
 * tool.post, submit or execute, and undo fires the Edit menu's undo action. waitFor returns
 * quietly on timeout, which is why most waits are followed by an assertion of the same condition.
 */
package bratenia.ccma.libman;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.application.documents.requests.OpenDocumentRequest;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.compoundsets.SmartCompoundSet;
import bratenia.ccma.core.model.compoundsets.filter.Attribute;
import bratenia.ccma.core.model.compoundsets.filter.Condition2;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;
import bratenia.ccma.core.model.compoundsets.filter.RuleFactory;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.d.b.a.batch.CompoundSetActionFactory;
import bratenia.ccma.d.b.a.undo.RenameCompCommand;
import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.CompoundImporter;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetLibrary;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.ccma.libman.control.commands.undo.NewCsFromProfileCommand;
import bratenia.ccma.libman.control.commands.undo.RenameCompSetCommand;
import bratenia.ccma.libman.operations.library.undo.AddToCompoundSetCommand;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.profiler.ProfilerTestApp;
import bratenia.ccma.ui.field.StringField;
import bratenia.utils.events.FxThreads;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.scene.web.WebView;

import static org.junit.jupiter.api.Assertions.*;

/** The Library Manager's jobs through the module, its actions and commands, and its Edit menu's undo. */
class LibraryManagerJobsTest {
    /**
     * Replaced before each test and shut down after it.
     */
    private static LibmanTool tool;

    @BeforeAll
    static void openLibrary() throws Exception {
        TestProfile.start();
        // Keeps the JavaFX runtime running when the last window closes, since tools and their
        // windows are closed between tests.
        javafx.application.Platform.setImplicitExit(false);
    }

    @BeforeEach
    void open() {
        // Built but not launched; tests that need the window show it themselves.
        tool = onFx(LibmanTool::new);
    }

    @AfterEach
    void close() {
        FxThreads.runAndWait(tool::shutdown);
    }

    private static <T> T onFx(Supplier<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        FxThreads.runAndWait(() -> result.set(call.get()));
        return result.get();
    }

    /** Commands run on the module's queue: waits until the check holds. */
    private static void waitFor(Supplier<Boolean> check) throws InterruptedException {
        // Up to 600 polls of 50 ms, about 30 seconds; the caller asserts afterwards.
        for (int i = 0; i < 600 && !onFx(check); i++) {
            Thread.sleep(50);
        }
    }

    private static int setCount() {
        return onFx(() -> LibraryDatabase.getSetLibrary().count());
    }

    /** Clicks a menu action as a user can: once it is enabled. */
    private static void click(MenuAction action) throws InterruptedException {
        final java.util.concurrent.atomic.AtomicBoolean fired = new java.util.concurrent.atomic.AtomicBoolean();
        // The condition reads fired || (!disabled && fire): fire runs only on a poll that finds
        // the action enabled and returns true to end the wait, and fired keeps a later evaluation
        // from firing it again.
        waitFor(() -> fired.get() || !action.isDisabled() && fire(action, fired)); // enablement may flicker while the library is busy
        // The action's toString names it in the failure message if it never became enabled.
        assertTrue(fired.get(), action::toString);
    }

    private static CompoundSet made(String name) {
        // Matches a substring of the set name and returns the first match in getAllSets order, or
        // null; callers run it on the FX thread.
        return java.util.Arrays.stream(LibraryDatabase.getSetLibrary().getAllSets()).filter(set -> set.getName().contains(name)).findFirst().orElse(null);
    }

    private static boolean fire(MenuAction action, java.util.concurrent.atomic.AtomicBoolean fired) {
        // Returns true so it can sit inside the boolean condition in click.
        action.fire();
        fired.set(true);
        return true;
    }

    /** Undoes the last edit once the module has kept it (after the command ran on its queue). */
    private static void undo() throws InterruptedException {
        click(tool.getActions().undoAction);
    }

    private static CompoundSet addSet(String name) {
        // An empty list set added with a unique name; tests then refer to the returned set by its
        // UUID.
        return onFx(() -> LibraryDatabase.getSetLibrary().addSetWithUniqueName(
            new ListCompoundSet(UUID.randomUUID(), name, Set.of()), false, "test"));
    }

    @Test
    void theWindowTitleNamesTheActiveSetFromTheStart() {
        // The message supplier shows the actual title when the check fails.
        assertTrue(onFx(() -> tool.getDialog().getTitle().startsWith(tool.getSelection().getActiveCompoundSet().getName()
            + CommonMessages.documentStageTitleTextSeparator$)), () -> onFx(tool.getDialog()::getTitle));
    }

    @Test
    void newSetAddsAnActiveListSetAndUndoRemovesIt() throws Exception {
        final int before = setCount();
        click(tool.getActions().newCSAction);
        waitFor(() -> LibraryDatabase.getSetLibrary().count() == before + 1);
        assertEquals(before + 1, setCount());
        waitFor(() -> tool.getSelection().getActiveCompoundSet().getName().startsWith(RenameCompCommand.DEFAULT_NAME));
        final CompoundSet active = onFx(() -> tool.getSelection().getActiveCompoundSet());
        assertTrue(active.getName().startsWith(RenameCompCommand.DEFAULT_NAME));
        Thread.sleep(300); // the name edit starts 100 ms after the set is shown; end it as the user would
        // Editing index -1 ends the open name edit before undo runs.
        FxThreads.runAndWait(() -> tool.getCompoundSetPanel().edit(-1));
        undo();
        waitFor(() -> LibraryDatabase.getSetLibrary().count() == before);
        // Checked by UUID, since a name alone could match another set with the default prefix.
        assertFalse(onFx(() -> LibraryDatabase.getSetLibrary().containsSet(active.getUuid())));
    }

    @Test
    void renameAndRemoveSetAreUndone() throws Exception {
        final SetLibrary sets = LibraryDatabase.getSetLibrary();
        final CompoundSet set = addSet("Urine");
        // the set list's cell posts the rename when its name field commits
        tool.post(new RenameCompSetCommand(tool, new ListCompoundSet((ListCompoundSet) set, "Urine panel")));
        waitFor(() -> "Urine panel".equals(sets.getSet(set.getUuid()).getName()));
        assertEquals("Urine panel", onFx(() -> sets.getSet(set.getUuid()).getName()));
        undo();
        waitFor(() -> "Urine".equals(sets.getSet(set.getUuid()).getName()));
        assertEquals("Urine", onFx(() -> sets.getSet(set.getUuid()).getName()));

        // The stored set is fetched by UUID and made active, so the remove action acts on it.
        FxThreads.runAndWait(() -> tool.getSelection().setActiveCompoundSet(sets.getSet(set.getUuid())));
        waitFor(() -> tool.getSelection().getActiveCompoundSet().getUuid().equals(set.getUuid()));
        click(tool.getActions().removeCompSetAction);
        waitFor(() -> !sets.containsSet(set.getUuid()));
        assertFalse(onFx(() -> sets.containsSet(set.getUuid())));
        undo(); // the removal ran on the module's task thread, and so does its undo
        waitFor(() -> sets.containsSet(set.getUuid()));
        assertTrue(onFx(() -> sets.containsSet(set.getUuid())));
    }

    @Test
    void openWithFilesAddsThemThenAddToSetRemoveFromSetSelectAllAndRemoveSelected() throws Exception {
        final Path file = TestProfile.exportCompound("Lactate");
        final int before = onFx(() -> LibraryDatabase.getCompoundLibrary().getCompoundCount());
        // the module opens with the files given to it: its welcome, then the Add compounds wizard with those files
        FxThreads.runAndWait(() -> tool.launch(new OpenDocumentRequest(file)));
        // The welcome, then the wizard's Next and Finish, each pressed once its dialog appears.
        DialogsOffFxThreadTest.press(CommonMessages.welcomeDialogOKButton$, root -> null);
        DialogsOffFxThreadTest.press(CommonMessages.wizardNextButtonText$, root -> null);
        DialogsOffFxThreadTest.press(CommonMessages.wizardFinishButtonText$, root -> null);
        waitFor(() -> LibraryDatabase.getCompoundLibrary().getCompoundCount() == before + 1);
        assertEquals(before + 1, (int) onFx(() -> LibraryDatabase.getCompoundLibrary().getCompoundCount()));

        final SetLibrary sets = LibraryDatabase.getSetLibrary();
        final CompoundSet set = addSet("Lactate panel");
        // select the compound in the table, then Add to set, then Remove from set, as the menus do
        final Set<bratenia.ccma.app.data.compound.model.Compound> lactate = onFx(() -> java.util.Arrays.stream(
                LibraryDatabase.getCompoundLibrary().getCompounds()).filter(c -> "Lactate".equals(c.getName()))
            .map(c -> bratenia.ccma.app.data.compound.model.Compound.of(c.getKey())).collect(java.util.stream.Collectors.toSet()));
        // lactate wraps, via Compound.of, the key of each library compound named Lactate; exactly
        // one is expected.
        assertEquals(1, lactate.size());
        // the table of All Compounds shows it without another set being chosen; its row is clicked
        waitFor(() -> tool.getFileHandler().getItems().stream().anyMatch(row -> lactate.equals(Set.of(((BaseCompound) row).getCompound()))));
        tool.getSelection().setSelectedCompounds(lactate);
        waitFor(() -> tool.getSelection().getSelectedCompounds().size() == 1);
        // The command is built on the FX thread from the current selection, then submitted to the
        // module.
        tool.submit(onFx(() -> AddToCompoundSetCommand.create(tool, set, tool.getSelection().getSelectedCompounds())));
        waitFor(() -> ((ListCompoundSet) sets.getSet(set.getUuid())).getMembers().size() == 1);
        assertEquals(1, onFx(() -> ((ListCompoundSet) sets.getSet(set.getUuid())).getMembers().size()));
        // The action the factory builds for this set takes the compound out of it.
        tool.execute(onFx(() -> CompoundSetActionFactory.create(tool, sets.getSet(set.getUuid()))));
        DialogsOffFxThreadTest.press(MessageDialog.NO_BUTTON_NAME, root -> null); // keep the emptied set
        waitFor(() -> ((ListCompoundSet) sets.getSet(set.getUuid())).getMembers().isEmpty());
        assertTrue(onFx(() -> ((ListCompoundSet) sets.getSet(set.getUuid())).getMembers().isEmpty()));
        assertTrue(onFx(() -> sets.containsSet(set.getUuid())));
        // The compound count is unchanged from after the import.
        assertEquals(before + 1, (int) onFx(() -> LibraryDatabase.getCompoundLibrary().getCompoundCount()),
            "removing from a set keeps the compound in the library");

        // Select All in all compounds, then Remove selected: outside a list set they leave the library
        FxThreads.runAndWait(() -> tool.getSelection().setActiveCompoundSet(CompoundSet.ALL_SETS));
        click(tool.getActions().selectAllAction);
        // Select All is expected to select before + 1 compounds and the removal to leave 0 in the
        // library, so the checks depend on the library holding exactly those compounds here.
        waitFor(() -> tool.getSelection().getSelectedCompounds().size() == before + 1);
        assertEquals(before + 1, onFx(() -> tool.getSelection().getSelectedCompounds().size()));
        click(tool.getActions().removeSelectedAction);
        // Zero in the library shows the removal reached the library itself, not just the table.
        waitFor(() -> LibraryDatabase.getCompoundLibrary().getCompoundCount() == 0);
        assertEquals(0, (int) onFx(() -> LibraryDatabase.getCompoundLibrary().getCompoundCount()));
        waitFor(() -> tool.getFileHandler().getItems().isEmpty());
        assertTrue(onFx(() -> tool.getFileHandler().getItems().isEmpty()), "they leave the table at once");
    }

    /** The table's row indices of the compounds of those names. */
    private static int[] rowsNamed(Set<String> names) {
        // Reads the table's items, so callers run it on the FX thread. For rows Oxalate, Citrate,
        // Tartrate and names {Oxalate, Tartrate} it returns [0, 2].
        final java.util.List<?> rows = tool.getFileHandler().getItems();
        return java.util.stream.IntStream.range(0, rows.size()).filter(i -> names.contains(((BaseCompound) rows.get(i)).getName())).toArray();
    }

    @Test
    void severalRowsAreSelectedTogetherAndRemovedTogether() throws Exception {
        final Set<String> three = Set.of("Malonate", "Oxalate", "Tartrate");
        // Imported through CompoundImporter directly rather than the wizard; a non-null result is
        // all that is checked.
        assertNotNull(new CompoundImporter().importPaths(Set.of(TestProfile.exportCompound("Malonate"),
            TestProfile.exportCompound("Oxalate"), TestProfile.exportCompound("Tartrate")), null, null));
        FxThreads.runAndWait(() -> tool.getSelection().setActiveCompoundSet(CompoundSet.ALL_SETS));
        waitFor(() -> rowsNamed(three).length == 3);
        // a click on the first row, then Ctrl-clicks on the other two
        FxThreads.runAndWait(() -> {
            // The indices are read inside the same FX call as the clicks.
            final int[] rows = rowsNamed(three);
            // clearAndSelect leaves the first row as the only selection; the two select calls add
            // to it, which in JavaFX needs the table's selection mode to allow several rows.
            tool.getFileHandler().getSelectionModel().clearAndSelect(rows[0]);
            tool.getFileHandler().getSelectionModel().select(rows[1]);
            tool.getFileHandler().getSelectionModel().select(rows[2]);
        });
        waitFor(() -> tool.getSelection().getSelectedCompounds().size() == 3);
        assertEquals(three, onFx(() -> tool.getSelection().getSelectedCompounds().stream()
            .map(bratenia.ccma.app.data.compound.model.Compound::getName).collect(java.util.stream.Collectors.toSet())));
        click(tool.getActions().removeSelectedAction);
        // Each name must be gone from the library, not only from the table.
        waitFor(() -> three.stream().allMatch(name -> LibraryDatabase.getCompoundLibrary().findCompound(name) == null));
        assertTrue(onFx(() -> three.stream().allMatch(name -> LibraryDatabase.getCompoundLibrary().findCompound(name) == null)));
    }

    @Test
    void theQuickFilterFindsACompoundByAWordOfItsCommentNotByItsPulseSequence() throws Exception {
        final bratenia.ccma.compound.Compound noted = TestProfile.compound("Fumarate"); // pulse sequence "noesy"
        noted.setComment("kept in the blue folder");
        // Exported and imported, so the comment passes through the file format before the filter
        // sees it.
        final Path file = Files.createTempDirectory("comment").resolve("Fumarate.xcpd");
        assertTrue(new bratenia.ccma.core.io.xcpd.CompExporter().exportTo(noted, file));
        assertNotNull(new CompoundImporter().importPaths(Set.of(file), null, null));
        FxThreads.runAndWait(() -> tool.getSelection().setActiveCompoundSet(CompoundSet.ALL_SETS));
        waitFor(() -> rowsNamed(Set.of("Fumarate")).length == 1);
        // The quick filter is the first item of the table's action bar, cast to StringField.
        final StringField filter = onFx(() -> (StringField) tool.getTableActions().getItems().get(0));
        FxThreads.runAndWait(() -> filter.setText("folder"));
        // "folder" occurs in the comment, so the table is expected to narrow to one row.
        waitFor(() -> tool.getFileHandler().getItems().size() == 1);
        assertEquals(java.util.List.of("Fumarate"), onFx(() -> tool.getFileHandler().getItems().stream()
            .map(row -> ((BaseCompound) row).getName()).collect(java.util.stream.Collectors.toList())));
        FxThreads.runAndWait(() -> filter.setText("noesy"));
        // "noesy" is the pulse sequence, so an empty table shows the filter does not search that
        // field.
        waitFor(() -> tool.getFileHandler().getItems().isEmpty());
        assertTrue(onFx(() -> tool.getFileHandler().getItems().isEmpty()));
    }

    @Test
    void referenceSideBarShowsTheCardOfTheSelectedCompound() throws Exception {
        // the install's reference card of ccid 100123 (Citric acid), and a library compound made for it
        waitFor(() -> MetaCompoundRegistry.getById(100123L) != bratenia.ccma.metacompound.Compound.EMPTY);
        final bratenia.ccma.app.data.compound.model.Compound citrate =
            ProfilerTestApp.libraryCompound("Citrate", 100123L, Files.createTempDirectory("refpane"));
        // The window is shown so that the web view renders the card.
        FxThreads.runAndWait(() -> tool.getDialog().show());
        FxThreads.runAndWait(() -> tool.getSelection().setActiveCompoundSet(CompoundSet.ALL_SETS));
        waitFor(() -> rowsNamed(Set.of("Citrate")).length == 1);
        FxThreads.runAndWait(() -> tool.getFileHandler().getSelectionModel().clearAndSelect(rowsNamed(Set.of("Citrate"))[0]));
        // The card's page is the web view inside the search panel.
        final WebView page = onFx(() -> (WebView) tool.getSearchPanel().lookup(".web-view"));
        final AtomicReference<String> shown = new AtomicReference<>("");
        waitFor(() -> {
            // The script joins the name and details elements' text with '|', so the name is
            // checked as a prefix and the details by substring.
            shown.set(String.valueOf(page.getEngine().executeScript(
                "document.getElementById('name').textContent + '|' + document.getElementById('details').textContent")));
            return shown.get().startsWith("Citric acid|");
        });
        // Needs the name prefix and, in the details, both the formula and the number; the shown
        // text is the failure message.
        assertTrue(shown.get().startsWith("Citric acid|") && shown.get().contains("C6H8O7") && shown.get().contains("77-92-9"), shown.get());
    }

    @Test
    void newSetFromProfileListsTheProfiledCompoundsAndUndoRemovesIt() throws Exception {
        final Path dir = Files.createTempDirectory("profiles");
        final bratenia.ccma.app.data.compound.model.Compound citrate = ProfilerTestApp.libraryCompound("Citrate", 100123L, dir);
        final Path file = ProfilerTestApp.cnx("urine", dir);
        final CnxFile cnx = CnxFileIo.readCnx(file);
        final ChannelMap map = new ChannelMap();
        // Citrate gets a concentration of 1.0 in a new channel map that replaces the profile's,
        // with its details and spectrum kept, so Citrate is the compound the profile lists.
        map.setConcentration(citrate, Concentration.of(1.0));
        assertTrue(CnxFileIo.writeCnx(file, new CnxFile(cnx.getDetails(), cnx.getSpectrum(), map)));
        final int before = setCount();
        tool.execute(new NewCsFromProfileCommand(tool, new Path[] {file})); // as a .cnx dropped on the set list
        // The command asks for confirmation; OK lets it make the set.
        DialogsOffFxThreadTest.press(CommonMessages.buttonDialogOKButtonText$, root -> null);
        // The set is found by "urine", the profile file's name, within its name.
        waitFor(() -> made("urine") != null);
        assertEquals(before + 1, setCount());
        final CompoundSet made = onFx(() -> made("urine"));
        assertTrue(made != null, "no set made from the profile");
        // The new set's members must be exactly Citrate, compared by UUID.
        assertEquals(Set.of(citrate.getUuid()), onFx(() -> ((Set<?>) ((ListCompoundSet) made).getMembers()).stream()
            .map(c -> ((bratenia.ccma.app.data.compound.model.Compound) c).getUuid()).collect(java.util.stream.Collectors.toSet())));
        undo();
        waitFor(() -> LibraryDatabase.getSetLibrary().count() == before);
        assertFalse(onFx(() -> LibraryDatabase.getSetLibrary().containsSet(made.getUuid())));
    }

    @Test
    void editSmartSetRenamesItAndUndoRestoresIt() throws Exception {
        final SetLibrary sets = LibraryDatabase.getSetLibrary();
        // The smart set's rule matches names starting with "Ac"; it is added with a unique name
        // and made active so the edit action applies to it.
        final CompoundSet smart = onFx(() -> sets.addSetWithUniqueName(new SmartCompoundSet(UUID.randomUUID(), "Acids", 600, true,
            RuleFactory.create(Attribute.NAME, FilterOperator.STARTS_WITH, new Condition2("Ac", FilterValueType.STRING))), false, "test"));
        FxThreads.runAndWait(() -> tool.getSelection().setActiveCompoundSet(smart));
        // The wait below finds a text field in a showing window holding "Acids" and renames it;
        // rename returns true, so that poll ends the wait and the rename happens once.
        click(tool.getActions().editSmartCSAction);
        // the editor opens with the set's name; OK waits for a name no other set has
        waitFor(() -> javafx.stage.Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene() != null
            && w.getScene().getRoot().lookupAll(".text-field").stream().anyMatch(n -> n instanceof StringField
                && "Acids".equals(((StringField) n).getText()) && rename((StringField) n, "Organic acids"))));
        DialogsOffFxThreadTest.press(CommonMessages.buttonDialogOKButtonText$, root -> null);
        waitFor(() -> "Organic acids".equals(sets.getSet(smart.getUuid()).getName()));
        assertEquals("Organic acids", onFx(() -> sets.getSet(smart.getUuid()).getName()));
        // Undo restores the old name on the same set UUID.
        undo();
        waitFor(() -> "Acids".equals(sets.getSet(smart.getUuid()).getName()));
        assertEquals("Acids", onFx(() -> sets.getSet(smart.getUuid()).getName()));
    }

    @Test
    void exitClosesTheWindowAndTheModuleNoLongerFollowsTheLibrary() throws Exception {
        addSet("Plasma");
        FxThreads.runAndWait(() -> tool.getDialog().show());
        // Before exit, the shown window lists the library's sets.
        waitFor(() -> !tool.getCompoundSetPanel().getItems().isEmpty());
        assertFalse(onFx(() -> tool.getCompoundSetPanel().getItems().isEmpty()));
        click(tool.getActions().exitAction);
        waitFor(() -> !tool.getDialog().isShowing());
        assertFalse(onFx(() -> tool.getDialog().isShowing()));
        // its set list has let go of the library: a set added now is not listed
        addSet("Plasma after exit");
        // A fixed pause, since waiting for a set not to appear has no condition to poll.
        Thread.sleep(300);
        assertTrue(onFx(() -> tool.getCompoundSetPanel().getItems().isEmpty()));
        assertNotNull(onFx(() -> made("Plasma after exit")), "the library itself stays open for the other modules");
    }

    /**
     * setText then commit, so the field commits the new name; returns true for use inside
     * anyMatch.
     */
    private static boolean rename(StringField field, String name) {
        field.setText(name);
        field.commit();
        return true;
    }
}
