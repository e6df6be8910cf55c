package bratenia.ccma.ui.spectrum;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.analysis.io.cnx.CnxDetails;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.units.ConcUnit;
import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.sidebar.SidebarItem;
import bratenia.ccma.ui.field.ActionTextArea;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.widgets.EdgeToEdgeScrollPane;
import bratenia.utils.ObjectUtils;

import com.google.common.base.Preconditions;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Presents spectrum details associated with the document.
 */
public class SpectrumDetailsPane extends Region
{
    /** Item in sidebar for launching this pane */
    public static final SidebarItem SIDEBAR_ENTRY = new SidebarItem(CommonMessages.specPaneSideBarName$,
    	"specpane", IconLoader.load("/graphics/icons/common/24x24/spectrum.details.png"), 50);
    
    /** Valid range for spectral frequency-related values */
    public static final ExpressionValue FREQ_RANGE = ExpressionValue.forDecimals(
    	Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 2, 3);

    /** Valid range for integer values */
    private static final ExpressionValue INT_RANGE = ExpressionValue.forIntegers(0, Integer.MAX_VALUE);
    
    /** Format used for acquisition date field */
    private static final DateFormat ACQ_DATE_FORMAT = new SimpleDateFormat("MMM d yyyy");
    
    /** Calibration and temperature fields */
    private final SpectrumField phField = new SpectrumField(AppDefaults.PH_VALUE, null);
    /**
     * A null marker makes setValueText reject a null value and show the unknown text when the
     * value equals the marker, so getTemperature must never return null here.
     */
    private final SpectrumField tempField = new SpectrumField(AppDefaults.TEMPERATURE_RANGE, -5003.0,
    	CommonMessages.specDetailsPaneTempUnitText$);
    private final SpectrumField shapeIndField = new SpectrumField();
    private final SpectrumField shapeIndConcField = new SpectrumField(
    	AppDefaults.CONCENTRATION_RANGE,
    	ConcUnit.MMOL_PER_LITRE.getSymbol());

    /** Acquisition fields */
    private final SpectrumField spectralWidthField = new SpectrumField(
    	FREQ_RANGE, CommonMessages.specDetailsPaneSpectralWidthUnitText$);
    private final SpectrumField specFreqField = new SpectrumField(
    	AppDefaults.FREQUENCY_RANGE, CommonMessages.specDetailsPaneSpecFreqUnitText$);
    /**
     * Cast picks the Format constructor; with no formatter the value is shown through string
     * concatenation, so a null value prints as "null".
     */
    private final SpectrumField pulseSeqField = new SpectrumField((Format)null, "", null);
    /**
     * A transient count equal to -5001 is shown as unknown and disables the label; INT_RANGE
     * formats values from 0 to Integer.MAX_VALUE.
     */
    private final SpectrumField transientsField = new SpectrumField(
    	INT_RANGE, -5001, null);
    /**
     * The marker is a long, so the acquisition date value must be a boxed Long equal to -5005 for
     * the unknown text to appear; an Integer -5005 would not match it.
     */
    private final SpectrumField acqDateField = new SpectrumField(
    	ACQ_DATE_FORMAT, -5005l, null);
    private final SpectrumField timeDomainField = new SpectrumField(
    	CommonMessages.specDetailsPanePointsText$);
    private final SpectrumField freqDomainField = new SpectrumField(
    	CommonMessages.specDetailsPanePointsText$);
        
    /** Source data field */
    private final SpectrumField sourceField = new SpectrumField();
    
    /** Comment area */
    private final ActionTextArea commentArea;
    
    /** The document we're viewing */
    private final CnxDocumentBase document;
    
    /** Executes commands issued from this pane */
    private final GraphView presenter;
    
    /** Listeners */
    private StateListener spectrumListener;
    private Spectrum.Listener commentListener;
    private ChangeListener textListener;
    
    /** True while updateFields sets field values */
    private boolean updatingFields;
    
    /** Content holder - covers the content when no spectrum is present */
    private final StackPane contentHolder = new StackPane();
    
    /**
     * Construct spectrum details for the profiler.
     * @param app parent application
     */
    public SpectrumDetailsPane(ProfilerApplication app)
    {
    	// The application is both the graph view that runs commands and the source of the
    	// document.
    	this(app, app.getOverlayLines());
    }
    
    /**
     * Construct spectrum details for the processor.
     * @param ctrl associated processor
     */
    public SpectrumDetailsPane(ProcessorController ctrl)
    {
    	this(ctrl, ctrl.getProcessorSettings());
    }
    
    /** 
     * Standard constructor
     * @param provider the data provider
     * @param document the document to display
     */
    private SpectrumDetailsPane(GraphView provider, CnxDocumentBase document)
    {
        // Only the provider is checked; a null document fails later, when addListeners registers
        // with it.
        Preconditions.checkNotNull(provider);
        presenter = provider;
        this.document = document;
        
        // Set up UI
        commentArea = new ActionTextArea();
        // Listeners are attached before the first update so no change between construction and
        // display is missed; updateFields then fills values or shows the cover.
        addListeners();
        buildLayout();
        updateFields();
    }

    /**
     * Clean up, but timely
     */
    public void dispose()
    {
        // Clean up
        removeListeners();
    }

    /**
     * Lay out the UI
     */
    private void buildLayout()
    {
        // Calibration group
        GridPane calibGrid = new GridPane();
        // Both grids use the same gaps so their label columns line up visually across sections.
        calibGrid.setHgap(UiScale.scale(1.00));
        calibGrid.setVgap(UiScale.scale(0.75));
        addField(calibGrid, CommonMessages.specDetailsPanePHLabelText$, phField);
        addField(calibGrid, CommonMessages.specDetailsPaneShapeIndLabelText$, shapeIndField);
        addField(calibGrid, CommonMessages.specDetailsPaneShapeIndConcLabelText$, shapeIndConcField);
        
        // Acquisition data group
        GridPane acqGrid = new GridPane();
        acqGrid.setHgap(UiScale.scale(1.00));
        acqGrid.setVgap(UiScale.scale(0.75));
        addField(acqGrid, CommonMessages.specDetailsPaneSourceLabelText$, sourceField);
        addField(acqGrid, CommonMessages.specDetailsPaneAcqDateLabelText$, acqDateField);
        addField(acqGrid, CommonMessages.specDetailsPaneSpecFreqLabelText$, specFreqField);
        addField(acqGrid, CommonMessages.specDetailsPaneSpectralWidthLabelText$, spectralWidthField);
        addField(acqGrid, CommonMessages.specDetailsPaneTimeDomainLabelText$, timeDomainField);
        addField(acqGrid, CommonMessages.specDetailsPaneFreqDomainLabelText$, freqDomainField);
        addField(acqGrid, CommonMessages.specDetailsPanePulseSeqLabelText$, pulseSeqField);
        addField(acqGrid, CommonMessages.specDetailsPaneTransientsLabelText$, transientsField);
        addField(acqGrid, CommonMessages.specDetailsPaneTempLabelText$, tempField);
        
        // Comment area
        commentArea.setFocusTraversable(false);
        // A one-column preference lets the comment area shrink to the pane width instead of
        // forcing the scroll pane wider.
        commentArea.setPrefColumnCount(1);
        commentArea.setPrefRowCount(3);
        TitledPane commentPane = createTitledPane(CommonMessages.specDetailsPaneCommentLabelText$, commentArea);
        commentPane.setMaxHeight(Double.MAX_VALUE);
        
        // Grid sections
        TitledPane calibPane = createTitledPane(CommonMessages.specDetailsPaneCalibrationGroupText$, calibGrid);
        TitledPane acqPane = createTitledPane(CommonMessages.specDetailsPaneAcquisitionGroupText$, acqGrid);
        
        // Arrange in pane
        VBox.setVgrow(commentPane, Priority.ALWAYS);
        // Only the comment pane grows vertically, so extra height goes to the comment text rather
        // than the grids.
        VBox compVbox = new VBox(UiScale.scale(1.50), calibPane, acqPane, commentPane);
        compVbox.getStyleClass().add("spec-pane");
        compVbox.setPadding(new Insets(UiScale.scale(1.00)));
        EdgeToEdgeScrollPane scroller = new EdgeToEdgeScrollPane(compVbox);
        scroller.setFitToWidth(true);
        scroller.setEdgeToEdge(true);
        
        // Content holder is used to cover all content when no spectrum is displayed
        contentHolder.setStyle("-fx-background-color: -fx-background;");
        
        // Arrange and add to layout
        StackPane spack = new StackPane(scroller, contentHolder);
        // The cover sits above the scroller in the stack, so when visible it hides all fields.
        getChildren().addAll(spack);
    }
    
    /**
     * Add a spectrum display field to the grid
     * @param grid the grid to add to
     * @param label the label to show
     * @param field the field to add
     */
    private void addField(GridPane grid, String label, SpectrumField field)
    {
        // Add label
        int row = grid.getChildren().size() / 2;
        // addField derives the row from the child count, assuming every earlier row added exactly
        // a label and a field; adding any other node to these grids shifts later rows.
        GridPane.setHgrow(field, Priority.ALWAYS);
        Label name = new Label(CommonMessages.printf(CommonMessages.specDetailsPaneFieldLabelText$, label));
        name.getStyleClass().add("spec-pane-field-label");
        grid.add(name, 0, row);
        
        // Create tool properly and arrange within grid
        field.setFocusTraversable(false);
        // Negative infinity is Region.USE_PREF_SIZE, so the value label keeps its preferred width
        // rather than shrinking with ellipsis.
        field.setMinWidth(Double.NEGATIVE_INFINITY);
        grid.add(field, 1, row);
        assert (grid.getChildren().size() % 2 == 0);
    }
    
    /**
     * Creates a titled pane with standard paddings
     * @param title the title of the pane
     * @param content its content.
     * @return the titled pane
     */
    private TitledPane createTitledPane(String title, Region content)
    {
        TitledPane pane = new TitledPane(title, content);
        
        // Add some padding if we're not adding a text area, which has its own.
        if (!(content instanceof TextArea))
        {
            // Insets are top, right, bottom, left; the right inset is smaller than the left.
            content.setPadding(new Insets(
                UiScale.scale(1.25), UiScale.scale(0.75), 
                UiScale.scale(1.25), UiScale.scale(1.25)));
        }

        // Consume mouse pressed events so titled panes don't capture events
        // that oughtn't get through
        content.setOnMousePressed(e -> e.consume());
        
        // Prevent from forcing resize when narrowed
        pane.setMinWidth(0);
        
        // Prevent pane from taking focus
        pane.setFocusTraversable(false);
        
        return pane;
    }
    
    /**
     * Every managed child fills the area inside the insets, centred; this places the single stack
     * that holds the scroller and the cover.
     */
    @Override
    protected void layoutChildren()
    {
        List<Node> mgdChildren = getManagedChildren();
        Node child;
        
        double w = getWidth();
        double h = getHeight();
        double ctop = getInsets().getTop();
        double cright = getInsets().getRight();
        double cbot = getInsets().getBottom();
        double cleft = getInsets().getLeft();
        double centerWidth = w - cleft - cright;
        double centerHeight = h - ctop - cbot;
        // layoutInArea treats this as the baseline offset; with VPos.CENTER alignment it does not
        // affect placement.
        double epsilon = h / 2;
        
        // Layout Center
        for(int i=0, max = mgdChildren.size(); i<max; i++) {
            child = mgdChildren.get(i);
            
            layoutInArea(child, cleft, ctop, centerWidth, centerHeight, epsilon, 
                HPos.CENTER, VPos.CENTER);
        }
    }
    
    /**
     * Listen to appropriate core model details for changes, and update field values
     * whenever they change.
     */
    private void addListeners()
    {
        // Fires when the document's spectrum is replaced, so the fields refresh for the new
        // spectrum.
        spectrumListener = (observable) -> {
           updateFields(); 
        };
        document.addStateListener(spectrumListener, GraphProperty.SPECTRUM);
        
        // Listen to spectrum property changes and update fields
        commentListener = (s, p) -> {
            updateFields();
        };
        // These registrations are tied to the spectrum present now; if the spectrum is replaced,
        // property changes on the new one are not heard here.
        document.getSpectrum().addListener(commentListener,
            Spectrum.Property.COMMENT,
            Spectrum.Property.FREQ_DOMAIN_SIZE,
            Spectrum.Property.PULSE_SEQUENCE,
            Spectrum.Property.NUM_TRANSIENTS,
            Spectrum.Property.TEMPERATURE,
            Spectrum.Property.FIRST_DELAY,
            Spectrum.Property.SPECTRAL_WIDTH,
            Spectrum.Property.VERTICAL_SWEEP,
            Spectrum.Property.MAGNET_FREQ,
            Spectrum.Property.ACQUISITION_DATE,
            Spectrum.Property.CONVERSION_DATE,
            Spectrum.Property.CALIB_PEAK,
            Spectrum.Property.PH,
            Spectrum.Property.PH_UNCERTAINTY
        );
        
        // Listen to the text field to find changes
        textListener = (observable, oldText, newText) -> {
            // Comment changed, so set the document's dirty flag
            if (!updatingFields)
            {
                document.setDirty(true);
            }
        };
        // Every text change marks the document dirty, except the setText made by updateFields
        // itself.
        commentArea.textProperty().addListener(textListener);
        
        // Commit the comment on action
        commentArea.setOnAction((e) -> {
            // Committing goes through the presenter as a command, rather than writing the spectrum
            // directly.
            presenter.execute(new ChangeCommentCommand(presenter, commentArea.getText()));
        });
    }
    
    /** Remove all listeners */
    private void removeListeners()
    {
        // Must mirror addListeners so that a disposed pane stops reacting to the document.
        document.removeStateListener(spectrumListener);
        document.getSpectrum().removeListener(commentListener);
        commentArea.textProperty().removeListener(textListener);
        commentArea.setOnAction(null);
    }
    
    /** Update fields based on spectrum attributes */
    private void updateFields()
    {
        // A null axis means there is no spectrum; the cover is shown and the fields keep their
        // previous text.
        SpectralAxis spectrum = document.getSpectralAxis();
        contentHolder.setVisible(spectrum == null);

        if (spectrum != null)
        {
            // Calibration section
            phField.setValueText(spectrum.getPh().getValue());
            shapeIndField.setValueText(spectrum.getShapeIndicator().getCompound().getName());
            shapeIndConcField.setValueText(spectrum.getShapeIndicator().getConcentration().getValue());

            // Source data section
            final CnxDetails details = document.getDetails();
            sourceField.setValueText(details.getSource().getName());

            // Acquisition section
            acqDateField.setValueText(spectrum.getAcquisitionDate());
            specFreqField.setValueText(spectrum.getSpecFrequency());
            spectralWidthField.setValueText(spectrum.getSpectralWidth());
            // Sizes are appended to an empty string so fields with no formatter show plain
            // integers.
            timeDomainField.setValueText(spectrum.getTimeDomain().getSize() + "");
            freqDomainField.setValueText(spectrum.getFreqDomainSize() + "");
            pulseSeqField.setValueText(spectrum.getPulseSequence());
            transientsField.setValueText(spectrum.getNumTransients());
            tempField.setValueText(spectrum.getTemperature());

            // Comment area
            updatingFields = true;
            try
            {
                commentArea.setText(spectrum.getComment());
            }
            finally
            {
                updatingFields = false;
            }
        }
    }
    
    /**
     * Special field for spectrum information. Contains:
     * <ul>
     * <li>Formatter for conversion to string (optional)
     * <li>Unit of measurement text (optional)
     * <li>Value for "unknown" display (optional)
     * <li>Context menu that copies the text to clipboard
     * <li>CTRL + C support for copying
     * </ul>
     */
    private static class SpectrumField extends Label
    {
        /** value that is displayed as unknown, if any */
        private final Object nullMarker;
        
        /** formatter used to set value, if any */
        private final Format formatter;
        
        /** The unit of measurement (or usage), if any */
        private final String unitText;
        
        /** Copy action for the context menu */
        private final MenuAction copyMenu = MenuActionBuilder.create()
            .text(CommonMessages.textContextMenuCopyItemText$)
            .icon("/graphics/icons/common/24x24/copy.png")
            .onAction(e -> {
                // Copies exactly what the label shows, unit text and unknown text included.
                final ClipboardContent clip = new ClipboardContent();
                clip.putString(getText());
                Clipboard.getSystemClipboard().setContent(clip);
            }).build();

        /** General purpose, allow values of any type */
        private SpectrumField()
        {
            // Cast selects the Format constructor and avoids ambiguity with the ExpressionValue
            // one.
            this((Format)null, null, null);
        }
        
        /** General purpose, allow values of any type, with unit */
        private SpectrumField(String unitText)
        {
            this((Format)null, null, unitText);
        }

        /** For ranges
         * @param range the value range
         * @param nullMarker the value displayed as unknown
         * @param unit the unit text
         */
        private SpectrumField(ExpressionValue range, Object nullMarker, String unit)
        {
        	this(range.toFormat(), nullMarker, unit);
        }

        /** For known unit types */
        private SpectrumField(ExpressionValue range, String unitText)
        {
            this(range.toFormat(), null, unitText);
        }
        
        /** For known unit types */
        private SpectrumField(Format formatter, Object nullMarker, String unitText)
        {
            this.formatter = formatter;
            this.nullMarker = nullMarker;
            // A null unit becomes empty, so values still print with a trailing space, e.g. "7.40
            // ".
            this.unitText = unitText == null ? "" : unitText;
            getStyleClass().add("spec-pane-field");
            
            // Update display when focus state changes
            PseudoClass focusClass = PseudoClass.getPseudoClass("focused");
            // Labels do not normally style focus, so the focused pseudo-class is set by hand for
            // CSS.
            focusedProperty().addListener(
            	(ChangeListener<Boolean>)(ob, oFoc, nFoc) -> pseudoClassStateChanged(focusClass, nFoc));
            
            // Mouse press requests focus
            setOnMousePressed((e) -> {
                // Consuming the press keeps it from reaching the titled pane, and focus is what
                // enables copying.
                requestFocus();
                e.consume();
            });
            
            // Set context menus
            setContextMenu(new ContextMenuBase(copyMenu) {
                @Override
                protected boolean prepareToShow(Node anchor)
                {
                    // The copy menu only opens for the focused field, so copy always applies to
                    // the field the user clicked.
                    return SpectrumField.this.isFocused() && super.prepareToShow(anchor);
                }
            });
            
            // Mirror selected menu item via keyboard
            setOnKeyPressed((e)->{
                // Only plain shortcut+C copies; Alt or Shift combinations are left to other
                // handlers.
                if (e.isShortcutDown() && !e.isAltDown() && !e.isShiftDown() && e.getCode() == KeyCode.C)
                {
                    copyMenu.fire();
                }
            });
        }
                
        /** Sets this field's value
         * @param value to set
         */
        private void setValueText(Object value)
        {
            // Check invariant
            Preconditions.checkArgument(nullMarker == null || value != null);

            // Update based on state
            if (nullMarker != null && ObjectUtils.isEqual(value, nullMarker))
            {
                // The disabled state lets the style show that the value is unknown.
                setText(CommonMessages.specDetailsPaneUknownValueText$);
                setDisable(true);
            }
            else
            {
                String valText = (formatter != null) ? formatter.format(value) : value + "";
                setText(valText + " " + unitText);
                setDisable(false);
            }
        }
    }
}
