/*
 * Shows a dialog that asks for a pack name before a set of compounds is exported, and returns the
 * typed name when OK is pressed. The constructor copies the compounds into a private set and keeps
 * the starting name. buildContent creates the name field, attaches a text listener and computes
 * the first status. After that, every edit reruns updateStatus, which checks each compound against
 * the library from LibraryDatabase.markDone(), shows an error, warning or OK message, and disables
 * OK on errors. reset removes the listener before the base class resets.
 */
package bratenia.ccma.dialog;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.legacyuuid.CompoundLibrary;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.field.StringField;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public final class ExportCompDialog extends ButtonDialog
{
    /**
     * Standard constructor.
     *
     * @param  appContext  The currently running application's context.  Can't be {@code null}.
     * @param  packName    The initial pack name.  Can't be {@code null}.
     * @param  names       The set of compounds to be packaged.  Can't be {@code null}.
     */
    public ExportCompDialog(final ApplicationContext appContext,
                            final String packName,
                            final Set<Compound> names)
    {
        // Java requires the super call first, so getMainStage() runs before the not-null checks
        // below.
        super(appContext.getMainStage(), CommonMessages.exportCompDialogTitle$, null, false, true);

        Preconditions.checkNotNull(appContext);
        Preconditions.checkNotNull(packName);
        Preconditions.checkNotNull(names);

        // The compounds are copied into a hash set, so later changes to the caller's set do not
        // reach this dialog.
        compNames.addAll(names);
        this.packName = packName;
    }

    @Override
    protected void reset()
    {
        // removeListeners runs before super.reset(), which detaches textListener from the pack name
        // field.
        removeListeners();
        super.reset();
    }

    @Override
    protected Region buildContent()
    {
        // The field exists only once buildContent has run, so the listener methods and getValue
        // calls must come after it.
        packNameField = new StringField(packName);
        packNameField.setPrefColumnCount(25);

        final HBox content = new HBox(UiScale.scale(1.0),
                                            new Label(CommonMessages.exportCompDialogPackNameLabelText$),
                                            packNameField);

        content.setAlignment(Pos.BASELINE_LEFT);
        // addListeners attaches the text listener. The updateStatus call after it computes the
        // first status, so the OK button matches the initial pack name before any typing.
        addListeners();
        updateStatus();
        return content;
    }

    @Override
    protected void onButtonPressed(final ButtonBase button)
    {
        // Only OK stores a result; other buttons go straight to the base handling.
        if (button == getOkButton())
            setResult(packNameField.getValue());

        super.onButtonPressed(button);
    }

    @Override
    protected String getResultText()
    {
        // For the name "Core" this gives " [ Core ]".
        return(" [ " + packNameField.getValue() + " ]");
    }

    private void addListeners()
    {
        // Every text edit reruns updateStatus, which recomputes the status message and whether
        // OK is enabled.
        textListener = (observable, oldval, newval) -> { updateStatus(); };
        packNameField.textProperty().addListener(textListener);
    }

    private void removeListeners()
    {
        packNameField.textProperty().removeListener(textListener);
    }

    private void updateStatus()
    {
        // Each call starts from scratch, so the status always reflects the current field text and
        // library contents.
        int missingCompCount = 0;
        String statusText = null;
        StatusLevel level = null;

        //Check existence of comps.
        final CompoundLibrary clib = LibraryDatabase.markDone();

        // Counts compounds the library does not contain; the library is fetched again on every
        // call.
        for (final Compound comp : compNames)
        {
            if (!clib.containsCompound(comp))
                missingCompCount++;
        }

        // For example, 5 compounds with 2 missing leaves 3 found.
        final int foundCompCount = compNames.size() - missingCompCount;

        // Checks run in priority order: no found compounds is an error even if a name is typed,
        // and an empty set also lands here with 0 found.
        if (foundCompCount == 0)
        {
            statusText = CommonMessages.exportCompDialogNoCompsStatusMsg$;
            level = StatusLevel.ERR;
        }
        else if (StringUtils2.isBlank(packNameField.getValue()))
        {
            statusText = CommonMessages.exportCompDialogEmptyNameStatusMsg$;
            level = StatusLevel.ERR;
        }
        else if (missingCompCount > 0)
        {
            // A warning still leaves OK enabled; the plural form is chosen when more than one is
            // missing, then the missing and found counts are filled in, for example 2 and 3.
            statusText = CommonMessages.pluralize(CommonMessages.exportCompDialogMissingWarnStatusMsg$, missingCompCount > 1);
            statusText = CommonMessages.printf(statusText, missingCompCount, foundCompCount);
            level = StatusLevel.WARN;
        }
        else
        {
            statusText = CommonMessages.exportCompDialogOKStatusMsg$;
            // The plural form is used when more than one compound is found.
            statusText = CommonMessages.pluralize(statusText, foundCompCount > 1);
            statusText = CommonMessages.printf(statusText, foundCompCount);
            level = StatusLevel.OK;
        }

        if (statusText != null)
        {
            assert level != null;
            getMessagePane().setStatus(statusText, level);
        }
        else
            getMessagePane().clear();

        // Only ERR disables OK; WARN and OK both leave it enabled.
        getOkButton().setDisable(level == StatusLevel.ERR);
    }

    private StringField packNameField;
    private final Set<Compound> compNames = Sets.newHashSet();
    private final String packName;
    /**
     * Kept in a field so removeListeners can detach the same listener instance it added.
     */
    private ChangeListener<String> textListener;
}
