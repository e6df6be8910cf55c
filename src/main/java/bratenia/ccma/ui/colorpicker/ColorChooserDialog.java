/*
 * Lets the user choose a color from a grid of swatches or by typing it into a hex field, and sets
 * it as the dialog result when OK is pressed. The selectedColor property is the shared state:
 * swatch presses and Enter in the hex field set it, and its invalidated hook calls showSelection,
 * which repaints the preview, writes the hex field and runs updateStatus. updateStatus keeps OK
 * disabled while the hex text is invalid or the selection equals the initial color. showSelection
 * uses previewPane and hexField, which only buildContent creates; reset detaches the listeners
 * buildContent attaches.
 */
package bratenia.ccma.ui.colorpicker;

import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;
import bratenia.ccma.core.fx.controls.input.validation.Validity;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.field.ValueConverter;
import bratenia.ccma.ui.field.ValueField;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.utils.ColorUtil;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.stage.Window;

/**
 * The dialog used to choose a custom color, either from a palette of swatches
 * or by entering it in the hex field.
 */
final class ColorChooserDialog
    extends ButtonDialog
{
    /**
     * Instantiates the dialog, if the initial color is null, black
     * will be used in its place.
     */
    public ColorChooserDialog(
        final Window window,
        final Color initialColor )
    {
        super(
            window,
            CommonMessages.colorPickerChooserDialogTitle$,
            null,
            window != null,
            true );
        // The raw initial color, possibly null, is kept for the comparison in updateStatus; only
        // the property falls back to black. With a null initial color, black already counts as a
        // change, so OK starts enabled.
        this.initialColor = initialColor;
        // Add the initial state of the dialog
        final Color c = initialColor == null ? Color.BLACK : initialColor;
        // Every change of the selection, from a swatch or from the hex field, re-renders through
        // this invalidated override.
        selectedColor = new ValidatedObjectProperty( c )
        {
            protected void invalidated()
            {
                super.invalidated();
                showSelection();
            };
        };
    }

    @Override
    protected void reset()
    {
        super.reset();
        // Detaches the hex field's text listener and Enter action that addListeners installed in
        // buildContent.
        removeListeners();
    }

    protected Region buildContent()
    {
        hexField = new ColorInputField();
        // Instantiate the region used to indicate the current selection
        previewPane = new Pane();
        final TilePane customColors = new TilePane( Orientation.VERTICAL );
        customColors.setStyle(
            "-fx-border-width: 1.0;" +
                "-fx-border-color: -fx-box-border;" );
        // The tile pane is vertical with ten preferred rows, so swatches fill columns top to
        // bottom: the first column is the gray ramp and each of the 20 hues fills one column, 21
        // columns and 210 swatches in all.
        int numRegions = 10;
        customColors.setPrefRows( 10 );
        // RGB intensity starts lighter and ends darker
        final int[] rgbIntensities = new int[ 8 ];
        for ( int i = 0;
            i < rgbIntensities.length;
            i++ )
        {
            rgbIntensities[ i ] = 0x000000FF + ( -i * 0x20 );
        }
        // Grays first, from white to black
        for ( int i = 0; i < numRegions; i++ )
        {
            // Each channel steps evenly from 1.0 down to 0.0: i = 0 gives 9/9 = white, i = 3 gives
            // 6/9 ≈ 0.667, i = 9 gives 0 = black.
            final Color c =
                Color.color(
                    ( (double) numRegions - 1.0d - (double) i ) /
                        ( (double) numRegions - 1.0d ),
                    ( (double) numRegions - 1.0d - (double) i ) /
                        ( (double) numRegions - 1.0d ),
                    ( (double) numRegions - 1.0d - (double) i ) /
                        ( (double) numRegions - 1.0d ) );
            customColors.getChildren().add( new SwatchRectangle( c ) );
        }
        // Colors from light to dark
        numRegions = 20;
        for ( int i = 0;
            i < numRegions;
            i++ )
        {
            // Step the hue by 18 degrees, starting at 198 degrees
            final double degrees = 198.0d + ( ( i ) * 18.0d );
            // Each hue column starts from white for that hue (saturation 0, brightness 1); hues
            // step 18 degrees from 198, so i = 19 gives 540.
            Color comparisonColor =
                Color.hsb( degrees, 0.0d, 1.0d );
            for ( int j = 0;
                j < 5;
                j++ )
            {
                // Start at white and get more vivid
                final Color c =
                    Color.hsb( degrees, comparisonColor.getSaturation() + 0.2d, comparisonColor.getBrightness() );
                // Converting through ColorUtil.toHex and back means each swatch shows the color
                // its hex form gives, and the next step reads saturation and brightness from that
                // color; the first five steps raise saturation by 0.2 each, from about 0.2 to
                // about 1.0.
                comparisonColor = Color.valueOf( ColorUtil.toHex( c ) );
                customColors.getChildren().add( new SwatchRectangle( comparisonColor ) );
            }
            for ( int j = 5;
                j < 10;
                j++ )
            {
                // Then get darker
                final Color c =
                    Color.hsb( degrees, comparisonColor.getSaturation(), comparisonColor.getBrightness() - 0.15384615384615385d );
                // The last five steps keep the reached saturation and lower brightness by the same
                // amount each time, from 1.0 to about 0.23 after five steps.
                comparisonColor = Color.valueOf( ColorUtil.toHex( c ) );
                customColors.getChildren().add( new SwatchRectangle( comparisonColor ) );
            }
        }
        previewPane.setPrefSize( ColorItemBase.PREVIEW_SIZE, ColorItemBase.PREVIEW_SIZE );
        // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so max and min follow the
        // preferred size and the preview stays PREVIEW_SIZE square.
        previewPane.setMaxSize( Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY );
        previewPane.setMinSize( Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY );
        previewPane.setStyle( "-fx-border-color: derive(-fx-box-border, -10%);" +
                              "-fx-border-radius: 4px;" );
        hexField.setPrefColumnCount( 10 );
        // Lay out the selection row
        final HBox outputRegion = new HBox(
            UiScale.scaled( 1.0 ),
            new Label( CommonMessages.colorPickerChooserDialogSelectedLabel$ ),
            previewPane,
            hexField );
        outputRegion.setAlignment( Pos.CENTER );
        // Listeners go on before the first showSelection, so writing the initial color into the
        // field and setting the OK state both run with validation in place.
        addListeners();
        showSelection();
        return new VBox( UiScale.scaled( 2.0 ), customColors, outputRegion );
    }

    @Override
    protected void onButtonPressed(
        final ButtonBase bb )
    {
        // Update the result based on what was pressed
        if ( bb == getOkButton() )
        {
            // The result is set only for OK; any other button is passed to the parent without
            // touching the result.
            setResult( (Color) selectedColor.getValue() );
        }
        // Invoke the parent
        super.onButtonPressed( bb );
    }

    private void addListeners()
    {
        // Every text edit re-validates, so the status message and OK state follow the typed text
        // even before Enter commits it.
        hexTextListener =
            (
                ChangeListener) ( observable, oldValue, newValue ) ->
            updateStatus();
        hexField.textProperty().addListener( hexTextListener );
        hexField.setOnAction(
            event ->
        {
            // The explicit showSelection after the set re-renders the preview and rewrites the
            // field from the selection even if the set itself causes no invalidation.
            selectedColor.set( (Color) hexField.getValue() );
            showSelection();
        } );
    }

    private void removeListeners()
    {
        // Removal needs the same listener instance that addListeners stored in hexTextListener.
        hexField.textProperty().removeListener( hexTextListener );
        hexField.setOnAction(
            null );
    }

    private void updateStatus()
    {
        final boolean valid = hexField.isValid();
        if ( valid )
        {
            getMessagePane().clear();
        }
        else
        {
            getMessagePane().setStatus(
                hexField.getDisplayText( false ),
                StatusLabel.StatusLevel.ERR );
        }
        // OK is enabled only for valid text and a selection differing from the initial color:
        // opened with red and leaving red selected, OK stays disabled.
        getOkButton().setDisable( !valid || ObjectUtils.equal( initialColor, selectedColor.get() ) );
    }

    /**
     * Shows the selected color in the preview pane and the hex field, and
     * updates the validation state.
     */
    private void showSelection()
    {
        // The preview shares ColorItemBase's corner radii and insets and is filled with the
        // current selection.
        previewPane.setBackground(
            new Background(
                new BackgroundFill(
                    (Paint) selectedColor.get(),
                    ColorItemBase.CORNER_RADII,
                    ColorItemBase.INSETS ) ) );
        hexField.setValue( (Color) selectedColor.get() );
        updateStatus();
    }

    private class ColorInputField
        extends ValueField
    {
        public ColorInputField()
        {
            // The field starts at black; showSelection replaces it with the dialog's selection
            // once content is built.
            super.initializeField( Color.BLACK );
        }

        /**
         * Creates the converter between the hex text and colors
         */
        @Override
        protected ValueConverter createConverter()
        {
            return new ValueConverter()
            {
                public ConversionResult parseText(
                    final String text )
                {
                    Preconditions.checkNotNull( text );
                    // Only spaces are stripped; the rest is passed to Color.web with opacity 1.0,
                    // so text such as "# ff 8800" parses as #ff8800.
                    final String stringMinusExtraCharacters =
                        text.replaceAll( " ", "" );
                    Validity validity = Validity.INVALID;
                    Color newColor = null;
                    // Blank or all-space text counts as invalid rather than as no color.
                    if ( StringUtils2.isBlank( stringMinusExtraCharacters ) )
                    {
                        newColor = null;
                        validity = Validity.INVALID;
                    }
                    else
                    {
                        // Parse the color and indicated valid
                        try
                        {
                            // Text Color.web cannot parse throws and is caught below, reported as
                            // INVALID with a null color.
                            newColor = javafx.scene.paint.Color.web( stringMinusExtraCharacters, 1.0 );
                            validity = Validity.VALID;
                        }
                        catch ( final Exception e )
                        {
                            newColor = null;
                            validity = Validity.INVALID;
                        }
                    }
                    return new ConversionResult( newColor, validity );
                }

                @Override
                public String formatValue(
                    final Object value )
                {
                    return formatColor( (javafx.scene.paint.Color) value );
                }

                public String formatColor(
                    final javafx.scene.paint.Color value )
                {
                    // A null color formats as empty text; any other gets a "#" before its
                    // ColorUtil.toHex form.
                    String retVal = "";
                    if ( value != null )
                    {
                        retVal = "#" + ColorUtil.toHex( value );
                    }
                    return retVal;
                }
            };
        }

        protected Color getSelectedColor()
        {
            return (Color) selectedColor.get();
        }

        @Override
        public String getDisplayText(
            final boolean shortText )
        {
            // No message while the text is valid
            return isValid() ? ""
                : CommonMessages.colorPickerChooserDialogInvalidStatusMsg$;
        }

        @Override
        protected Object getNullValue()
        {
            // The field's null value is the dialog's current selection rather than null.
            return getSelectedColor();
        }
    }

    private class SwatchRectangle
        extends Rectangle
    {
        private SwatchRectangle(
            final Color correspondingColor )
        {
            // Width and height are the floored scaled size plus 0.5, so a scaled size of 12.7
            // gives a 12.5 square.
            super( Math.floor( UiScale.scaled( 1.2 ) ) + 0.5d, Math.floor( UiScale.scaled( 1.2 ) ) + 0.5d );
            Preconditions.checkNotNull( correspondingColor );
            // Set Properties
            setFill( correspondingColor );
            // An inside stroke draws the outline within the swatch's bounds, so outlining doesn't
            // change its size in the tile pane.
            setStrokeType( StrokeType.INSIDE );
            // Set Handlers
            final DialogEventFilter mouseHandler =
                event ->
            {
                // Show the outline only while hovered
                setStrokeWidth( 0.5d );
                // The same handler serves all five mouse events; each resets to a thin dark
                // outline while hovered or none otherwise, so the white outline from a press lasts
                // only until the next mouse event, such as the release.
                setStroke( isHover() ? Color.rgb( 0, 0, 0, 0.8 ) : null );
                // Setting selectedColor on a primary-button press runs showSelection through the
                // property's invalidated hook.
                if ( ( (MouseEvent) event ).isPrimaryButtonDown() )
                {
                    // Update value in container UI
                    selectedColor.set( correspondingColor );
                    // Show border outline after coloring
                    setStrokeWidth( 1.0d );
                    setStroke( Color.rgb( 255, 255, 255 ) );
                }
            };
            setOnMousePressed( mouseHandler );
            setOnMouseReleased( mouseHandler );
            setOnMouseMoved( mouseHandler );
            setOnMouseEntered( mouseHandler );
            setOnMouseExited( mouseHandler );
        }
    }

    /**
     * Created in buildContent, so null until content is built; the same holds for hexField.
     */
    private Pane previewPane;
    private final Color initialColor;
    /**
     * Written by swatches and the hex field, read by showSelection, updateStatus and OK as the
     * dialog result.
     */
    private final ObjectProperty selectedColor;
    /**
     * Stored so removeListeners detaches the exact instance addListeners attached.
     */
    private ChangeListener hexTextListener;
    private ColorInputField hexField;
}
