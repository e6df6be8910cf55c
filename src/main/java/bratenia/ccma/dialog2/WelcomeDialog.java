/*
 * Adapts the shared welcome dialog to the customizer's main window. The constructor builds the
 * main text from a message template and passes the static sample action, the license flag and a
 * preference key to the parent. isOpenable extends the parent's check: a window whose compound has
 * the same name as a freshly built Compound and no clusters also counts as openable. The sample
 * action opens two paired sample files through a FileImportTask.
 */
package bratenia.ccma.dialog2;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.files.options.FileOptions;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.document.state.AutosaveModule;
import bratenia.ccma.document.state.DocumentPaneBase;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.gui.commands.edit.fileimport.FileImportTask;
import bratenia.utils.StringUtils2;

import java.util.Map;

/**
 * The welcome dialog of the customizer, which offers to open a sample compound and overlay.
 */
public final class WelcomeDialog extends bratenia.ccma.ui.alert.WelcomeDialog {
    public static final OpenFileAction sampleFactory;

    static {
        sampleFactory = new SampleFactory();
    }

    /**
     * Construct the dialog.
     */
    public WelcomeDialog(MainWindow window) {
        // Passing "%s" as the second format argument leaves a %s placeholder in the resulting
        // text.
        super(window, StringUtils2.format(Messages.welcomeDialogMainText$,
                new Object[]{"https://support.example/suite/8.5/builder", "%s"}), sampleFactory,
                AppContext.getInstance().isLicensed(), "customizer.welcome.dialog");
    }

    @Override
    protected boolean isOpenable(AutosaveModule doc) {
        // The cast requires every document passed here to be a MainWindow, or a ClassCastException
        // follows.
        Compound focus = ((MainWindow) doc).getOverlayLinesCustomizer().getCompound();
        // A new Compound supplies the default name that an untouched compound still carries.
        Compound blankCpd = new Compound();
        // An untouched new compound counts as openable too
        final boolean isBlank = focus != null && focus.getName().equals(blankCpd.getName())
                && focus.getClusterCount() == 0;
        return super.isOpenable(doc) || isBlank;
    }

    //-----------------------------------------------------------------------------------------------------------
    //                                    Inner Classes
    //-----------------------------------------------------------------------------------------------------------

    private static final class SampleFactory extends OpenFileAction {
        public SampleFactory() {
            super(Messages.welcomeDialogSampleText$, "compound.xcpd", "overlay.cnx");
        }

        @Override
        protected DocumentPaneBase createTask(ApplicationContext app, Map fileOpts) {
            // The raw option map is wrapped in FileOptions because FileImportTask is constructed
            // with that type.
            FileOptions modFileOpts = new FileOptions(fileOpts);
            return new FileImportTask((MainWindow) app, modFileOpts);
        }
    }
}
