/*
 * Shows the deletion region of RegionDeleteModel's target as an editable ppm range, while the
 * effect keeps the region in points. applyRange converts points to ppm and fills the field. On
 * commit, currentRegion converts back and pushes a new RegionDeletion as an undo step. Each text
 * change revalidates the field and enables apply only for a valid region that canApply accepts.
 */
package bratenia.ccma.regiondel.ui;

import bratenia.ccma.ui.field.RangeField;
import bratenia.ccma.effect.RegionDeletion;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.modulet.ConstantPane;
import bratenia.ccma.processor.ProcessorLimits;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.utils.range.Range;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

final class RegionDeleteEditor extends ConstantPane<RegionDeleteModel>
{
    private RangeField input = new RangeField(ProcessorLimits.BASELINE_VALUE, 0.0001);
    /**
     * True while applyRange writes the field, so the commit handler pushes no undo step for that
     * write.
     */
    private boolean updating = false;
    /**
     * Kept so detachListeners can remove the same listener instance.
     */
    private ChangeListener listener;

    public RegionDeleteEditor(RegionDeleteModel model)
    {
        super(model);
        buildLayout();
        // applyRange runs before attachListeners, so filling the field during construction
        // triggers no listener.
        applyRange();
        attachListeners();
    }

    @Override
    public void dispose()
    {
        detachListeners();
        super.dispose();
    }

    void applyRange()
    {
        // The flag is cleared before validateInput, which then checks the new value.
        updating = true;
        RegionDeletion effect = getModel().getTarget();
        Range range = effect.getRegion();
        SpectralAxis axis = getModel().getHost().getProcessorSettings().getSpectralAxis();
        // The effect stores points; each end is converted to ppm on its own.
        Range ppm = new Range(axis.convertAxisUnit(Unit.PTS, Unit.PPM, range.getStart()),
                axis.convertAxisUnit(Unit.PTS, Unit.PPM, range.getEnd()));
        input.setRange(ppm);
        updating = false;
        validateInput();
    }

    private void buildLayout()
    {
        input.styleClasses().add("rd-rects");

        HBox content = new HBox(spacing, input, new Label(Unit.PPM.getSymbol()));
        content.setAlignment(Pos.BASELINE_LEFT);

        VBox topLayout = new VBox(UiScale.scale(1), new Label(ProcessorMessages.rdTabLabelText$), content);
        topLayout.setAlignment(Pos.BASELINE_LEFT);
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE value, so the layout keeps its preferred
        // size instead of stretching.
        topLayout.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        setContent(topLayout);
    }

    private void attachListeners()
    {
        listener = (value, oldValue, newValue) -> {
            validateInput();
        };

        input.inputTextProperty().addListener(listener);
        input.setOnCommit((event) -> {
            // Writes made by applyRange are skipped; true makes the push a new undo step.
            if (!updating)
            {
                getModel().pushUndo(currentRegion(), true);
            }
        });
    }

    private RegionDeletion currentRegion()
    {
        SpectralAxis axis = getModel().getHost().getProcessorSettings().getSpectralAxis();

        Range viewRegion = input.getRange();
        // Stays null when the field returns no range.
        RegionDeletion region = null;

        if (viewRegion != null)
        {
            Range pts = new Range(axis.convertAxisUnit(Unit.PPM, Unit.PTS, viewRegion.getStart()),
                    axis.convertAxisUnit(Unit.PPM, Unit.PTS, viewRegion.getEnd()));
            region = new RegionDeletion(pts);
        }

        return region;
    }

    private void detachListeners()
    {
        input.inputTextProperty().removeListener(listener);
        input.setOnCommit((EventHandler) null);
    }

    private void validateInput()
    {
        boolean valid = input.isValid();
        if (valid)
        {
            clearStatus();
        }
        else
        {
            getStatusLabel().setStatus(input.getErrorText(false), StatusLabel.StatusLevel.ERR);
        }

        // Apply is disabled when the text is invalid or canApply rejects the converted region,
        // which may be null.
        getApplyButton().setDisable(!valid || !canApply(currentRegion()));
    }
}
