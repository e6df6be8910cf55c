/*
 * Builds the processor's welcome dialog on WelcomeDialog: the main text is filled with a support
 * address and a literal "%s", and the dialog gets a shared sample-file action, the activation
 * context's licensed flag and a fixed key string. That action, SampleStepFactory, turns the
 * dialog's parameter map into an OpenFileCommand for the processor.
 */
package bratenia.ccma.welcome;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.services.args.Arguments;
import bratenia.ccma.document.state.DocumentPaneBase;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.ui.alert.WelcomeDialog;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.ui.actions.file.OpenFileCommand;
import bratenia.utils.StringUtils2;

import java.util.Map;

public final class ProcessorWelcomeStep extends WelcomeDialog
{
    /* ------------------------------ Class Variables ------------------------------ */

    public static final OpenFileAction factory = new SampleStepFactory();

    /* -------------------------------------- Ctor ------------------------------------- */

    public ProcessorWelcomeStep(final ProcessorController context)
    {
        super(context, StringUtils2.format(ProcessorMessages.welcomeDialogMainText$, "https://www.vendor.example/support/suite/8.5/processor", "%s"), factory, AppContext
                .getInstance().isLicensed(), "processor.welcome.dialog");
    }

    /* ---------------------------------- Factory Class -------------------------------- */

    private static final class SampleStepFactory extends OpenFileAction
    {
        public SampleStepFactory()
        {
            // Passes the sample label text, "processor.cnx" and an empty string to OpenFileAction.
            super(ProcessorMessages.welcomeDialogSampleText$, "processor.cnx", "");
        }

        @Override
        protected DocumentPaneBase createTask(final ApplicationContext context, final Map p)
        {
            // The context is cast to ProcessorController, so a context of any other type throws
            // ClassCastException here; the raw parameter map is wrapped in Arguments.
            return new OpenFileCommand((ProcessorController) context, new Arguments(p));
        }
    }
}
