/*
 * Profiler version of the shared welcome dialog: it passes the main text, a sample-opening action,
 * the license state and a preference key to the base class, and SampleFactory builds the
 * SampleDocument for the sample action.
 */
package bratenia.ccma.dialogs2;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.settings.SampleSettings;
import bratenia.ccma.cache.documents.SampleDocument;
import bratenia.ccma.document.state.DocumentPaneBase;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.utils.StringUtils2;

import java.util.Map;

public final class WelcomeDialog extends bratenia.ccma.ui.alert.WelcomeDialog
{
    /**
     * One shared static instance serves every dialog.
     */
    public static final OpenFileAction SAMPLE_FACTORY = new SampleFactory();
    
    public WelcomeDialog (ProfilerApplication application)
    {
        // The second format argument is the literal "%s", so the formatted text still holds a
        // placeholder for a later format step.
        super (application, StringUtils2.format (Messages.welcomeDialogMainText$, new Object[] { "https://support.vendor.example/suite/8.5/profiler", "%s" }), SAMPLE_FACTORY,
               AppContext.getInstance().isLicensed(), "profiler.welcome.dialog");
    }
    
    private static final class SampleFactory extends OpenFileAction
    {
        public SampleFactory()
        {
            super (Messages.welcomeDialogSampleText$, "profiler.cnx", "");
        }
        
        @Override
        protected DocumentPaneBase createTask (ApplicationContext appContext, Map settings)
        {
            // appContext must be a ProfilerApplication; the raw settings map is wrapped in
            // SampleSettings for the document.
            return new SampleDocument ((ProfilerApplication) appContext, new SampleSettings (settings));
        }
    }
}
