/*
 * Shows one numeric field, labelled and followed by the Hz unit symbol, for the line-broadening
 * width of the effect that its BroadeningTab edits. The constructor builds the layout, loads the
 * tab's current effect into the field and then attaches listeners. Each text change runs
 * updateState, which shows the field's display text as an error status when the input is invalid
 * and disables the accept button. It also disables the button when the LineBroadening built from
 * the field fails isValid. Pressing Enter pushes an undo entry holding that new effect, and detach
 * removes both listeners before the superclass detaches.
 */
package bratenia.ccma.g.f.broadening;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.LineBroadening;
import bratenia.ccma.modulet.ConstantPane;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * Broadening modulet constant preview UI.
 *
 */
final class BroadeningConstantPane extends ConstantPane
{
    /** Fields ***************************************************************************************************************************/

    /** number field for user to enter constant */
    private final NumberField constantField = new NumberField(AppDefaults.DEFAULT_FORMAT);

    /** listeners created by this instance so that we can remove them on detach */
    private ChangeListener changeListener;

    /** Constructors *********************************************************************************************************************/

    public BroadeningConstantPane(final BroadeningTab context)
    {
        // Layout comes first because loadConstant calls updateState, which writes into the field
        // and the status and accept controls. Listeners are bound last, and loadConstant runs
        // updateState itself for the first value.
        super(context);
        buildLayout();
        loadConstant();
        bindListeners();
    }

    @Override
    public void detach()
    {
        unbindListeners();
        super.detach();
    }

    /** UI ****************************************************************************************************************************/

    private void buildLayout()
    {
        // Allowing null makes an empty field valid input; readConstant then reads it as a width of
        // 0.0.
        this.constantField.nullAllowedProperty().set(true);
        this.constantField.setValue(null);
        this.constantField.setPrefColumnCount(8);

        final HBox box = new HBox(spacing,
            new Label(ProcessorMessages.lbTabBroadeningConstantLabel$),
            this.constantField,
            new Label(Unit.HZ.getSymbol()));
        // Child 2 is the unit label; a negative left margin of half the spacing pulls it toward
        // the number field.
        HBox.setMargin(box.getChildren().get(2), new Insets(0.0, 0.0, 0.0, -spacing / 2.0));
        box.setAlignment(Pos.BASELINE_LEFT);
        // Negative infinity is JavaFX's USE_PREF_SIZE, so the box never grows beyond its preferred
        // size.
        box.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        setContent(box);
    }

    /** Event handlers ****************************************************************************************************************/

    private void bindListeners()
    {
        // The listener is kept in a field so that unbindListeners removes this same instance.
        this.changeListener = (value, oldValue, newValue) -> updateState();
        this.constantField.textProperty().addListener(this.changeListener);
        this.constantField.setOnAction(event -> getTab().pushUndo(readConstant(), true));
    }

    private LineBroadening readConstant()
    {
        Number number = this.constantField.getValue();
        // An empty field gives width 0.0, so a blank entry yields LineBroadening(0.0,
        // spectralWidth) rather than failing.
        if (number == null) number = 0.0;
        // The spectral width is read from the host's current axis on every call, not cached at
        // construction.
        final SpectralAxis axis = getTab().getHost().getProcessorSettings().getSpectralAxis();
        return new LineBroadening(number.doubleValue(), axis.getSpectralWidth());
    }

    private void unbindListeners()
    {
        this.constantField.textProperty().removeListener(this.changeListener);
        this.constantField.setOnAction(null);
    }

    /** Methods **********************************************************************************************************************/

    void loadConstant()
    {
        // The tab's target must be a LineBroadening; its width becomes the field value.
        final LineBroadening effect = (LineBroadening) getTab().getTarget();
        this.constantField.setValue(effect.getWidth());
        updateState();
    }

    private void updateState()
    {
        boolean valid = this.constantField.isInputValid();
        if (valid)
        {
            clearStatus();
        }
        else
        {
            final String text = this.constantField.getDisplayText(false);
            getStatusLabel().setStatus(text, StatusLevel.ERR);
        }

        // The button is enabled only when the text parses and the effect built from it passes the
        // superclass isValid check.
        getAcceptButton().setDisable(!valid || !isValid(readConstant()));
    }
}
