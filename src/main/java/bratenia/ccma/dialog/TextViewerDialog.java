/*
 * Shows text read-only in a monospaced area, optionally with a Save button next to Close. showText
 * only displays the dialog. saveText waits for the result that onButtonPressed sets, which is true
 * only when the pressed button's text is the Save label. On true, it asks for a file with a
 * chooser and writes the contents while a delay window is shown. A failed write is logged, and a
 * warning dialog is shown instead of an exception being thrown.
 */
package bratenia.ccma.dialog;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.dialog.ButtonPosition;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.UserDirectories;
import bratenia.ccma.ui.field.ActionTextArea;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public final class TextViewerDialog extends ButtonDialog
{
    /**
     * Display a torrent of text in a dialog with no way to change it
     */
    public static void showText(final DialogStage owner, final String contents,
                                final String title, final boolean modal, final boolean resizable)
    {
        FxThreads.setEnabled(false);
        // Both values are rejected up front, before any dialog is built.
        if (contents == null || title == null)
            throw new NullPointerException("Can't take null arguments");
        final TextViewerDialog dialog = new TextViewerDialog(owner, title, contents,
                                                             modal, resizable, false);
        // The result of show is ignored here, since there is no Save button to report.
        dialog.show();
    }

    public static void saveText(final DialogStage owner, final String contents,
                                final String suggestedName, final String title,
                                final UserDirectories userDirectoryKey,
                                final boolean modal, final boolean resizable)
    {
        FxThreads.setEnabled(false);
        Preconditions.checkArgument(!StringUtils2.isBlank(contents) || !StringUtils2.isBlank(title));
        final TextViewerDialog dialog = new TextViewerDialog(owner, title, contents,
                                                             modal, resizable, true);
        // The result is the Boolean set in onButtonPressed; null or false means nothing is saved.
        final Boolean result = (Boolean)dialog.show().getResult();
        if (result == null || !result)
            return;

        final FileChooserHelper fch = new FileChooserHelper(userDirectoryKey, suggestedName);
        // A null path means the chooser was dismissed, so nothing is written.
        final Path fileSave = fch.chooseSaveFile(owner);
        if (fileSave == null)
            return;

        // Starting from EMPTY lets the finally block call close even when create itself throws.
        DelayedWindow delayedWindow = DelayedWindow.EMPTY;
        try
        {
            //Otherwise attempt to write the contents into the path.
            delayedWindow = DelayedWindow.create(CommonMessages.textViewerDialogSaveDelayMsg$, owner);
            FileUtils.writeString(fileSave, null, contents);
            delayedWindow.close();
        }
        catch (final Throwable throwable)
        {
            // Any Throwable from creating the window or writing the file ends here, so saveText
            // returns normally after the warning.
            Log.logWithCause("Warning: unable to write text contents: ", throwable);
            MessageDialog.showOk(owner, CommonMessages.textViewerDialogCantSaveDialogTxt$,
                                 CommonMessages.textViewerDialogCantSaveDialogSummary$,
                                 MessageDialog.WARNING_ICON, modal);
        }
        finally
        {
            delayedWindow.close();
        }
    }

    private TextViewerDialog(final DialogStage owner, final String title,
                             final String contents, final boolean modal,
                             final boolean resizable, final boolean saveable)
    {
        super(owner, title, null, modal, false);
        this.contents = contents;
        this.resizable = resizable;

        // Both buttons share the OK position, with Close added before the optional Save.
        addButton(CommonMessages.textViewerDialogCloseButtonText$, null, ButtonPosition.OK);
        if (saveable)
            addButton(CommonMessages.textViewerDialogSaveButtonText$, null, ButtonPosition.OK);
    }

    @Override
    protected void onButtonPressed(final ButtonBase button)
    {
        super.onButtonPressed(button);
        // The result is set after the base handling: true only when the button shows the Save
        // label, false for Close.
        setResult(CommonMessages.textViewerDialogSaveButtonText$ == button.getText());
    }

    @Override
    protected Region buildContent()
    {
        // The area is created here, so textArea stays null until the dialog content is built.
        textArea = new ActionTextArea();
        textArea.setEditable(false);
        final StackPane holder = new StackPane();

        textArea.setStyle("-fx-font-family: monospaced;");
        textArea.setPrefRowCount(30);
        textArea.setPrefColumnCount(82);
        holder.getChildren().add(textArea);
        // The message pane is hidden because this dialog reports no status.
        getMessagePane().setVisible(false);
        // Resizability is applied here, once the stage is available, from the flag kept by the
        // constructor.
        getStage().setResizable(resizable);
        textArea.setText(contents);
        // The text is set first and then scrolled to the top, so the viewer opens at the start of
        // the contents.
        textArea.setScrollTop(0);

        return holder;
    }

    private TextArea textArea;
    private final String contents;
    private final boolean resizable;
}
