package bratenia.ccma.dialog2;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.field.StringField;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.core.ui.status.pane.MessageType;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class AuthorDialog extends ButtonDialog {
    private final MainWindow window;
    private StringField authorField;
    private ChangeListener authorListener;

    /**
     * Construct the AuthorDialog.
     */
    public AuthorDialog(MainWindow window) {
        super(window.getStage(), Messages.authorDialogTitleText$, null, true, true);
        Preconditions.checkNotNull(window);
        this.window = window;
    }

    @Override
    protected void reset() {
        // Detaching first keeps the old listener from firing on a field that reset replaces;
        // buildContent attaches a fresh one.
        removeListeners();
        super.reset();
    }

    private void addListeners() {
        authorListener = (observable, oldValue, newValue) -> updateStatus();
        authorField.textProperty().addListener(authorListener);
    }

    private void removeListeners() {
        authorField.textProperty().removeListener(authorListener);
    }

    @Override
    protected Region buildContent() {
        // Initialize the child controls
        authorField = new StringField();
        Compound cpd = window.getOverlayLinesCustomizer().getCompound();
        // Assumes a compound is loaded; a null compound here throws before any layout is built.
        authorField.setValue(cpd.getAuthor());
        authorField.emptyAllowedProperty().set(true);

        // Layout controls
        double dimension = UiScale.scale(0.5);

        Label label = new Label(Messages.authorDialogLabelText$);
        VBox.setMargin(label, new Insets(dimension));
        VBox.setMargin(authorField, new Insets(dimension, dimension, 0, dimension));

        // Validate the initial value and configure internal listeners
        updateStatus();
        addListeners();

        // Construct and return the layout
        return new VBox(label, authorField);
    }

    @Override
    protected void onButtonPressed(ButtonBase btn) {
        if (btn == getOkButton()) {
            String save = authorField.getValue();
            // The raw field value, possibly null, is stored as a preference, while the dialog
            // result maps null to an empty string.
            Preferences.put("customizer.compound.author", save);
            setResult(save == null ? "" : save);
        }
        super.onButtonPressed(btn);
    }

    private void updateStatus() {
        String newAuthor = authorField.getValue();
        // An unparsable entry sets an error message and disables the OK button.
        if (!authorField.isValid()) {  // We have something other than a valid entry
            getOkButton().setDisable(true);
            getMessagePane().setStatus(authorField.getDisplayText(false), MessageType.ERR);
        } else if (isValidAuthor(newAuthor)) {
            getOkButton().setDisable(false);
            getMessagePane().clear();
        } else {
            getOkButton().setDisable(true);
            getMessagePane().setStatus(Messages.authorDialogBadAuthorText$, MessageType.ERR);
        }
    }

    /**
     * Check if the given string qualifies as a valid author.
     *
     * @param author String containing author name.
     * @return {@code true} if author is valid. {@code false} otherwise.
     */
    public static boolean isValidAuthor(String author) {
        // Unrestricted installs accept any name, including reserved ones; otherwise a reserved
        // name disables OK.
        return AppContext.getInstance().isUnrestricted() || !AppResources.isReservedName(author);
    }
}
