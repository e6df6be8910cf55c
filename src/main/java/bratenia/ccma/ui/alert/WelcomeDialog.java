package bratenia.ccma.ui.alert;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.overlay.AddOverlayTask;
import bratenia.ccma.overlay.OverlayContext;
import bratenia.ccma.document.state.AutosaveModule;
import bratenia.ccma.document.state.DocumentPaneBase;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.dialog.ButtonPosition;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.widgets.WrappingTextFlow;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * A welcome dialog that can offer to open a document.
 */
public class WelcomeDialog extends ButtonDialog {

    /**
     * Describes what {@code WelcomeDialog} should do when opening a new
     * document.
     */
    public abstract static class OpenFileAction {

        private final String label;
        private final Path linkPath;
        private final Path openPath;
        
        /**
         * Label and open path must be non-blank; a blank link path becomes null, meaning no
         * overlay is linked.
         */
        public OpenFileAction(String label, String openPath, String linkPath) {
            Preconditions.checkNotNull(label);
            Preconditions.checkArgument(!StringUtils2.isBlank(label));
            Preconditions.checkNotNull(openPath);
            Preconditions.checkArgument(!StringUtils2.isBlank(openPath));
            this.label = label;
            this.openPath = resolvePath(openPath);
            this.linkPath = resolvePath(linkPath);
        }

        private static Path resolvePath(String path) {
            Path tempPath = null;
            if (!StringUtils2.isBlank(path)) {
                // Relative paths are resolved against the welcome directory of the profile.
                tempPath = ProfilePaths.welcomeDirectory().resolve(path);
            }
            return tempPath;
        }

        public final boolean hasOpenPath() {
            return openPath != null;
        }

        public final String getLabel() {
            return label;
        }

        public final void perform(ApplicationContext context) {
            assert openPath != null;
            // await the result of the task
            final DocumentPaneBase[] results = { null };
            // create and run the task that opens the document
            context.enqueue(new AbstractTask(true, false) {
                @SuppressWarnings("unchecked")
                @Override public void run() {
                    Map p = ImmutableMap.of("opened.file", openPath);
                    results[0] = createTask(context, p);
                    if (results[0] != null) {
                        context.execute(results[0]);
                    }
                }
            });
            // add the linked overlay
            context.execute(new AbstractTask(false, false) {
                @Override public void run() {
                    if (linkPath != null && results[0] != null && !results[0].isCancelled()
                            && context instanceof OverlayContext) {
                        OverlayContext ovrContext = (OverlayContext)context;
                        AddOverlayTask ovr = new AddOverlayTask(ovrContext, linkPath);
                        context.enqueue(ovr);
                    }
                }
            });
            // the file of the new document, in the user's home directory
            final Path filename = Paths.get(System.getProperty("user.home"))
                    .resolve(FileUtils.getFileNameOrSelf(openPath));
            final DocumentState.DocumentFile documentFile = new DocumentState.DocumentFile(filename, false);
            context.execute(new AbstractTask(true, false) {
                @Override public void run() {
                    if (results[0] != null && !results[0].isCancelled()
                            && context instanceof AutosaveModule) {
                        AutosaveModule m = (AutosaveModule)context;
                        m.getDocumentState().setFile(documentFile);
                    }
                }
            });
        }

        // Create the task that opens the referenced document.
        protected abstract DocumentPaneBase createTask(ApplicationContext context, Map parameters);
    }
    
    private final AutosaveModule document;
    private final CheckBox dontShowAgain = new CheckBox(
            CommonMessages.welcomeDialogDontShowCheckbox$);
    private final TextFlow messageFlow = new WrappingTextFlow();
    private final String messageTemplate;
    private final OpenFileAction openAction;
    private final boolean licensed;
    private final String preferenceKey;
    private String detailText = null;

    public WelcomeDialog(
            AutosaveModule document, // the document the dialog belongs to
            String messageTemplate, // the markup template of the message; it is formatted
                // with the text for the open action
            OpenFileAction openAction, // what action to take, may be null
            boolean licensed, // if true, the evaluation text is never added
            String preferenceKey // the boolean preference key used to
                // store if the dialog should be shown again.
            ) {
        super(document.getDocumentViewHost(),
                CommonMessages.printf(CommonMessages.welcomeDialogTitle$,
                document.getProduct().getName()),
                IconLoader.load(document),
                true, true);
        // The preference key has to exist already, because it is read as a boolean when the dialog
        // is built and when it is shown.
        Preconditions.checkArgument(Preferences.hasKey(preferenceKey));
        Preconditions.checkArgument(!StringUtils2.isBlank(messageTemplate));
        this.document = document;
        this.preferenceKey = preferenceKey;
        this.messageTemplate = messageTemplate.trim();
        this.openAction = openAction;
        this.licensed = licensed;
    }

    @Override protected void reset() {
        super.reset();
    }

    @Override protected Region buildContent() {
        registerButton(dontShowAgain, ButtonPosition.CUSTOM_LEFT);
        // The checkbox shows the inverse of the stored "show again" preference.
        dontShowAgain.setSelected(!Preferences.getBoolean(preferenceKey));
        // Hidden in evaluation mode, where showIfDue always shows the dialog anyway.
        dontShowAgain.setVisible(!AppContext.getInstance().isEvaluation());
        // the message is shown in messageFlow instead of the message pane
        getMessagePane().setVisible(false);
        StackPane.setMargin(messageFlow, new Insets(UiScale.scale(1.0),
                UiScale.scale(1.0),
                UiScale.scale(1.5),
                UiScale.scale(1.0)));
        StackPane messageStack = new StackPane(messageFlow);
        messageStack.setMaxWidth(UiScale.scale(40.0));
        messageStack.setMinWidth(UiScale.scale(25.0));
        return messageStack;
    }

    protected boolean isOpenable(AutosaveModule document) {
        // Offered only when there is an open path and the document has no file yet.
        return openAction != null && openAction.hasOpenPath()
                && document.getDocumentState().getFile() == null;
    }
    

    @Override protected String getDescription() {
        return detailText == null ? super.getDescription()
                : super.getDescription() + "\n\n" + detailText + "\n";
    }

    @Override protected String getResultText() {
        return null;
    }
    
    // fills in the message and sets up the buttons
    private void fillInMessage() {
        String openLabel = "";
        if (isOpenable(document)) {
            openLabel = openAction.getLabel();
        }
        // In evaluation mode the evaluation text follows the message as its own paragraph, with
        // the product name and the store link filled in.
        String evalText = "";
        if (AppContext.getInstance().isEvaluation() && !licensed) {
            evalText = "\n\n" + StringUtils2.format(
                    CommonMessages.welcomeDialogEvaluationText$,
                    document.getProduct().getName(),
                    "https://www.store.example/buy");
        }
        if (isOpenable(document)) {
            getOkButton().setText(CommonMessages.welcomeDialogYesButton$);
            getCancelButton().setText(CommonMessages.welcomeDialogNoButton$);
            getCancelButton().setVisible(true);
            messageFlow.getChildren().setAll(
                    Markup.toTextNodes(
                            StringUtils2.format(messageTemplate, openLabel) + evalText));
        } else {
            // With no open action there is a single button: the cancel button is made the default
            // and also handles escape, labeled OK.
            getOkButton().setVisible(false);
            ((Button) getCancelButton()).setCancelButton(false);
            ((Button) getCancelButton()).setDefaultButton(true);
            ((Button) getCancelButton()).setCancelButton(true);
            getCancelButton().setText(CommonMessages.welcomeDialogOKButton$);
            messageFlow.getChildren().setAll(
                    Markup.toTextNodes(
                            StringUtils2.format(messageTemplate, openLabel) + evalText));
        }
        StringBuilder text = new StringBuilder();
        for (Node node : messageFlow.getChildren()) {
            if (node instanceof Text) {
                text.append(((Text) node).getText());
            }
        }
        detailText = text.toString();
    }

    @Override public final ButtonDialog show() {
        FxThreads.check(false);
        // Message and buttons are filled in on the FX thread before the dialog is shown.
        FxThreads.runOnFx(this::fillInMessage);
        return super.show();
    }

    /**
     * Show the dialog if it is in evaluation mode or the preference allows it,
     * store the state of the "Don't show this again" checkbox, and, unless the
     * dialog was cancelled, perform the open action if there is one.
     */
    /** Shows the dialog if it is due (see {@link #showIfDue()}). */
    @Override public final ButtonDialog showDialog() {
        showIfDue();
        return this;
    }

    /** Shows the dialog if it is due; same as {@link #showIfDue()}. */
    public final void start() {
        showIfDue();
    }

    public final void showIfDue() {
        FxThreads.check(false);
        // In evaluation mode the dialog is shown whatever the preference says.
        if (AppContext.getInstance().isEvaluation() || Preferences.getBoolean(preferenceKey)) {
            show();
            // show blocks until the dialog is closed, so the checkbox state read here is the one
            // the user left.
            Preferences.setBoolean(preferenceKey, !dontShowAgain.isSelected());
            if (!isCancelled() && openAction != null) {
                openAction.perform(document);
            }
        } // else don't show dialog
    }
}
