/*
 * Builds a context menu that edits baseline-correction settings held in an observable string-keyed
 * map, using keys "spline.num.bp.windows", "wh_spline.num.bp" and "wh_spline.lambda". Three radio
 * items each carry a breakpoint value for both spline algorithms, and a selection listener copies
 * the value that fits the current baseline type into the map. A slider works in log10 space, and
 * its listeners write the derived lambda back to the map. Each time the menu is shown,
 * prepareToShow rebuilds the items for the current baseline type and syncs the toggles and slider
 * from the map. Callers read the live map or a copy filtered to the active type.
 */
package bratenia.ccma.ui.settings;

import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.markup.UiScale;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.StackPane;
import javafx.util.StringConverter;

/**
 * Menu for baseline correction settings menu button.
 */
public class LambdaSettingsMenu extends ContextMenuBase
{
    /** Observable map of baseline correction settings */
    private final ObservableMap<String, Object> settings = FXCollections.observableHashMap();
    
    /** The baseline algorithm being used */
    private final ObjectProperty<BaselineType> splineType;

    /**
     * Standard ctor
     */
    public LambdaSettingsMenu(ObjectProperty<BaselineType> splineType)
    {
        super();
        // The listeners and prepareToShow all dereference splineType, so a null fails here rather
        // than on first use.
        Preconditions.checkNotNull(splineType);
        this.splineType = splineType;
        
        // Slider setup
        lambdaSlider.setPadding(new Insets(
            UiScale.scale(0.100), UiScale.scale(0.75),
            UiScale.scale(0.100), UiScale.scale(0.75)));
        lambdaSlider.setPrefSize(UiScale.scale(14.000), Double.NEGATIVE_INFINITY);
        sliderItem.setContent(new StackPane(lambdaSlider));
        
        // Menu items
        lambdaItem.getStyleClass().add("label-item");
        // The label and slider items stay open on click, so dragging the slider does not dismiss
        // the menu.
        lambdaItem.setHideOnClick(false);
        sliderItem.getStyleClass().add("custom-item");
        sliderItem.setHideOnClick(false);

        // More slider setup
        lambdaSlider.setShowTickMarks(true);
        lambdaSlider.setShowTickLabels(true);

        // Local variables for use in the context of an anonymous class
        final double min = lambdaSlider.getMin();
        final double max = lambdaSlider.getMax();
        // These values are captured before any user input, so value is the slider's initial
        // position, the log10 of the default lambda, and stays fixed for the formatter even after
        // the slider moves.
        final double value = lambdaSlider.getValue();
        // With a major unit of half the range, major ticks land on min, midpoint and max. For
        // example, with min 0 and max 6 the ticks are 0, 3 and 6, and the block increment is 3 / 6
        // = 0.5.
        lambdaSlider.setMajorTickUnit((max - min) / 2);
        lambdaSlider.setMinorTickCount(5);
        lambdaSlider.setBlockIncrement((max - min) / 2 / 6);

        lambdaSlider.setLabelFormatter(new StringConverter<Double>()
        {
            @Override
            public String toString(Double tick)
            {
                // Only ticks exactly equal to min, the initial value or max get text; every other
                // tick gets null.
                String tmp = null;
                if ( tick.equals( min )) {
                    tmp = CommonMessages.bcSettingsWhitLambdaSliderLowTxt$;
                } else if ( tick.equals( value )) {
                    tmp = CommonMessages.bcSettingsWhitLambdaSliderNormalTxt$;
                } else if ( tick.equals( max )) {
                    tmp = CommonMessages.bcSettingsWhitLambdaSliderHighTxt$;
                }
                return tmp;
            }

            @Override
            public Double fromString(String text)
            {
                return null;
            }
        });
        
        breakpointItem.getStyleClass().add("label-item");
        breakpointItem.setHideOnClick(false);
        
        windowToggles.getToggles().add(lowFreqItem);
        windowToggles.getToggles().add(normalFreqItem);
        windowToggles.getToggles().add(highFreqItem);
        
        // Each toggle stores a value for both algorithms under separate keys, so one toggle stands
        // for a frequency level, and the selection listener picks the key for the current type.
        lowFreqItem.getProperties().put("wh_spline.num.bp", BaselineCorrection.whittakerBpLow);
        normalFreqItem.getProperties().put("wh_spline.num.bp", BaselineCorrection.whittakerBpMid);
        highFreqItem.getProperties().put("wh_spline.num.bp", BaselineCorrection.whittakerBpHigh);
        
        lowFreqItem.getProperties().put("spline.num.bp.windows", BaselineCorrection.cmxSplineBpLow);
        normalFreqItem.getProperties().put("spline.num.bp.windows", BaselineCorrection.cmxSplineBpMid);
        highFreqItem.getProperties().put("spline.num.bp.windows", BaselineCorrection.cmxSplineBpHigh);

        windowToggles.selectedToggleProperty().addListener( (obs, oldV, newV) ->
        {
            // newV is null when the group's selection is cleared; the map is then left unchanged.
            // Types other than the two splines also write nothing.
            if (newV != null)
            {
                if (this.splineType.get() == BaselineType.WHITTAKER_SPLINE )
                {
                    settings.put("wh_spline.num.bp", ((Toggle)newV).getProperties().get("wh_spline.num.bp"));
                }
                else if (this.splineType.get() == BaselineType.CMX_SPLINE)
                {
                    settings.put("spline.num.bp.windows", ((Toggle)newV).getProperties().get("spline.num.bp.windows"));
                }
            }
        });
                
        // Store the lambda once the slider stops changing
        lambdaSlider.valueChangingProperty().addListener( (obs, oldV, newV) ->
        {
            // valueChanging turns false when a drag ends, so a dragged value is stored once
            // instead of on every intermediate position.
            if (this.splineType.get() == BaselineType.WHITTAKER_SPLINE && !newV)
            {
                settings.put("wh_spline.lambda", currentLambda());
            }
        });
        
        lambdaSlider.valueProperty().addListener((obs) ->
        {
            // Covers changes made outside a drag, such as keys, track clicks or the setValue in
            // prepareToShow; during a drag this listener skips, and the listener above stores the
            // final value.
            if (this.splineType.get() == BaselineType.WHITTAKER_SPLINE && !lambdaSlider.isValueChanging())
            {
                settings.put("wh_spline.lambda", currentLambda());
            }
        });
        
        // Seeds every key with the normal item's values and the default lambda. prepareToShow
        // unboxes "wh_spline.lambda" and would fail if it were absent.
        settings.put("spline.num.bp.windows", normalFreqItem.getProperties().get("spline.num.bp.windows"));
        settings.put("wh_spline.num.bp", normalFreqItem.getProperties().get("wh_spline.num.bp"));
        settings.put("wh_spline.lambda", currentLambda());

    }
    
    /**
     * Calculates current lambda value from slider position
     * @return calculated value
     */
    private double currentLambda()
    {
        // Turns the log10 slider position back into lambda; a position of 4 gives 10^4 = 10000.
        return Math.pow(10, Math.abs(lambdaSlider.getValue()));
    }
    
    @Override
    protected boolean prepareToShow(Node owner)
    {
        // Always recreate the menu to account for algorithm changes
        getItems().clear();

        // Fill menu according to baseline type
        switch (splineType.get())
        {
            // The menu can only be shown for the two spline types; the other types throw.
            case NONE:
            case LINEAR:
                throw new UnsupportedOperationException();
            case CMX_SPLINE:
                getItems().add(breakpointItem);
                getItems().add(lowFreqItem);
                getItems().add(normalFreqItem);
                getItems().add(highFreqItem);
                
                for (Toggle t : windowToggles.getToggles()) 
                {
                    // Selects the toggle whose stored value equals the map's value; selecting it
                    // fires the listener, which writes the same value back.
                    if (t.getProperties().get("spline.num.bp.windows").equals(settings.get("spline.num.bp.windows")))
                    {
                        windowToggles.selectToggle(t);
                    }
                }
                
                // If the map holds a value none of the toggles carry, the normal item is selected,
                // and its value then overwrites the map entry through the listener.
                if(windowToggles.getSelectedToggle() == null)
                {
                    windowToggles.selectToggle(normalFreqItem);
                }
                
                break;
            case WHITTAKER_SPLINE:
                getItems().add(breakpointItem);
                getItems().add(lowFreqItem);
                getItems().add(normalFreqItem);
                getItems().add(highFreqItem);
                
                for (Toggle t : windowToggles.getToggles()) 
                {
                    if (t.getProperties().get("wh_spline.num.bp").equals(settings.get("wh_spline.num.bp")))
                    {
                        windowToggles.selectToggle(t);
                    }
                }
                
                if(windowToggles.getSelectedToggle() == null)
                {
                    windowToggles.selectToggle(normalFreqItem);
                }

                // A new separator is created on each show because the items were cleared at the
                // start.
                getItems().add(new SeparatorMenuItem());
                
                getItems().add(lambdaItem);
                // The map stores lambda itself, while the slider is in log10; for example, 1000
                // becomes 3.
                double l = Math.log10(((Number) settings.get("wh_spline.lambda")).doubleValue());
                // The bounds are strict, so a lambda exactly at the slider's min or max is not
                // applied, and the slider keeps its previous position.
                if (l > lambdaSlider.getMin() && l < lambdaSlider.getMax())
                {
                    lambdaSlider.setValue(l);
                }
                
                getItems().add(sliderItem);
                break;
        }
        
        // Only the items are built here; whether the menu shows is left to the base class.
        return super.prepareToShow(owner);
    } 

    /* =================================================================================================================
                                             S E T T I N G S
       __________________________________________________________________________________________________________________
    */
    
    /** @return settings map used for baseline correction*/
    public ObservableMap getSettings()
    {
        // Returns the live map, so callers see later menu changes and can register listeners on
        // it.
        return settings;
    }
    
    /** @return map filtered by splineType */
    public Map getFilteredSettings()
    {
        // Keeps entries whose key starts with the active type's key. Collectors.toMap builds a new
        // map, so changes to the result do not reach the settings.
        Map<String, Object> filtered = settings.entrySet().stream()
            .filter(m -> m.getKey().startsWith(splineType.get().getKey()))
            .collect(Collectors.toMap(k -> k.getKey(), v -> v.getValue()));

        return filtered;
    }
    
    /* =================================================================================================================
                                         T O P   L E V E L   C O M P O N E N T S
       __________________________________________________________________________________________________________________
    */
    
    /** Label item for the lambda slider */
    private final CustomMenuItem lambdaItem = new CustomMenuItem(new Label(CommonMessages.bcSettingsWhitLambdaLabel$));

    /** Algorithm breakpoint windows */
    private final ToggleGroup windowToggles = new ToggleGroup();

    /**
     * Header label above the three breakpoint radio items; it is kept open on click in the
     * constructor.
     */
    private final CustomMenuItem breakpointItem = new CustomMenuItem(new Label(CommonMessages.bcSettingsBreakpointFreqLabel$));
    /**
     * All three radio items join windowToggles in the constructor, so at most one is selected at a
     * time.
     */
    private final RadioMenuItem lowFreqItem = new RadioMenuItem(CommonMessages.bcSettingsBreakpointFreqLowItemTxt$);
    private final RadioMenuItem normalFreqItem = new RadioMenuItem(CommonMessages.bcSettingsBreakpointFreqNormalItemTxt$);
    private final RadioMenuItem highFreqItem = new RadioMenuItem(CommonMessages.bcSettingsBreakpointFreqHighItemTxt$);

    /** Slider for whittaker lambda */
    private final Slider lambdaSlider = new Slider(
        Math.log10(BaselineCorrection.whittakerLambdaMin),
        Math.log10(BaselineCorrection.whittakerLambdaMax),
        Math.log10(BaselineCorrection.whittakerLambdaDefault)
    );
    
    /** custom menu item to include slider */
    private final CustomMenuItem sliderItem = new CustomMenuItem();


}
