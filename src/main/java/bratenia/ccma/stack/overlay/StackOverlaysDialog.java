/*
 * Asks for the total stacking amount in SI units, starting from the stack model's current amount
 * converted from points. It returns the entered number as the dialog result, or null when any
 * button other than OK is pressed. buildContent creates the number field and registers the text
 * listener that drives updateStatus, and reset removes that listener, so buildContent must run
 * before reset. The OK button stays disabled while the text is invalid or unchanged from the
 * current amount.
 */
package bratenia.ccma.stack.overlay;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.overlay.OverlayContext;
import bratenia.ccma.overlay.OverlayState;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class StackOverlaysDialog extends ButtonDialog
{
    private final OverlayContext session;
    private NumberField countField = null;
    private ChangeListener<String> textListener;

    public StackOverlaysDialog(OverlayContext session)
    {
        super(session.getWindow(), CommonMessages.stackOverlaysDialogTitleText$, null, true, true);

        Preconditions.checkNotNull(session);
        // Requires at least one overlay to stack; otherwise this throws IllegalArgumentException.
        Preconditions.checkArgument(session.getState().getOverlays().getCount() > 0);

        this.session = session;
    }


    @Override
    public void reset()
    {
        removeListeners();
        super.reset();
    }


    private void addListeners()
    {
        // Each call makes a new lambda and keeps only it, so removeListeners detaches the one
        // added last.
        textListener = (observable, oldText, newText) -> updateStatus();
        countField.textProperty().addListener(textListener);
    }


    private void removeListeners()
    {
        countField.textProperty().removeListener(textListener);
    }


    @Override
    protected Region buildContent()
    {
        SpectralAxis spectralAxis = session.getState().getSpectralAxis();
        Rectangle2D plotArea = session.getDocument().getDataBounds();

        // The ceiling is 90% of the plot area's maximum y, converted from points to SI: a maximum
        // of 200 SI gives 180.
        double maxValue = spectralAxis.convertSizeUnit(YScale.PTS, YScale.SI, plotArea.getMaxY());

        final double maxPercent = 90.0; // Limit the amount to 90% of the plot area's maximum y
        final int rounding = 5;

        maxValue *= maxPercent / 100;

        // The field rejects values below zero or above the ceiling.
        countField = new NumberField(ExpressionValue.bounded(0.0, maxValue, rounding, rounding));
        countField.setPrefColumnCount(6);

        StackModel stack = session.getState().getOverlayCache();

        double countPpm = stack.getAmount();
        double countSi = spectralAxis.convertSizeUnit(YScale.PTS, YScale.SI, countPpm);
        // A stored amount above the ceiling is shown clipped to it, so with a ceiling of 180 an
        // amount of 250 SI displays as 180.
        countField.setValue(Math.min(maxValue, countSi));

        final HBox valueRow = new HBox(UiScale.em(0.5),
                new Label(CommonMessages.stackOverlaysDialogStackText$), countField, new Label(YScale.SI.getSymbol()));
        valueRow.setAlignment(Pos.BASELINE_LEFT);
        VBox.setMargin(valueRow, new Insets(UiScale.em(1.0), UiScale.em(1.0), 0, 0));

        final VBox content = new VBox(UiScale.em(2.5), valueRow,
                new GroupPane(Markup.toTextFlow(CommonMessages.stackOverlaysDialogDescText$)));
        content.setAlignment(Pos.CENTER);
        content.setFillWidth(false);

        addListeners();

        updateStatus();

        return content;
    }


    @Override
    protected void onButtonPressed(ButtonBase buttonBase)
    {
        if (buttonBase == getOkButton())
        {
            // The field value is in SI; StackSlider.askAmount converts it back to points before
            // setting the stack amount.
            setResult(countField.getValue().doubleValue());
        }
        else
        {
            setResult(null);
        }

        super.onButtonPressed(buttonBase);
    }


    private void updateStatus()
    {
        StatusLabel statusLabel = getMessagePane();

        if (countField.isValid())
        {
            statusLabel.clear();

            OverlayState overlayState = session.getState();
            double amount = overlayState.getOverlayCache().getAmount();
            double countPpm = overlayState.getSpectralAxis().convertSizeUnit(YScale.PTS, YScale.SI, amount);

            // Comparing against the current amount in SI keeps OK disabled until the value
            // actually changes, so the same total is not applied again.
            getOkButton().setDisable(countField.getValue() == null ||
                countField.getValue().doubleValue() == countPpm);
        }
        else
        {
            statusLabel.setStatus(countField.getDisplayText(false), StatusLabel.StatusLevel.ERR);
            getOkButton().setDisable(true);
        }
    }
}
