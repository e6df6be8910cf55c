package bratenia.ccma.ui.colorpicker;

import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.BackgroundTask2;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Window;

/**
 * The ColorPicker can be used in menu options and applications that
 * offer predefined colors
 */
public final class ColorPicker
{
    /**
     * Creates a color picker with an initial color.
     * @param initialColor -- an initial color for the control, cannot be null
     */
    ColorPicker(
        final Color initialColor )
    {
        // A null initial color is refused here even though clearAllowed may later permit null.
        Preconditions.checkNotNull( initialColor );
        pickerItem = new PickerItem( this );
        customColorItem = new ActionItem(
            CommonMessages.colorPickerCustomColorMenuItemName$ );
        customColorItem.setGraphic( new StackPane() );
        clearColorItem = new ActionItem(
            CommonMessages.colorPickerClearColorMenuItemName$ );
        // Show the current color on the custom color item when it is not one
        // of the standard colors
        colorValue.addListener(
            (InvalidationListener) observable ->
        {
            final Color c = (Color) colorValue.get();
            final boolean render = ( c == null );
            final ColorItem ci =
                new ColorItem( render ? Color.WHITE : c );
            ci.setSelection( ColorItem.Selection.SELECTED );
            ( (StackPane) customColorItem.getGraphic() ).getChildren()
                .setAll( ci );
            // The swatch is hidden for null and for palette colors, leaving only truly custom
            // colors shown.
            ci.setVisible( !render && !getStandardColors().contains( c ) );
        } );
        colorValue.set( initialColor );
        // Assign the callbacks for button selection
        customColorItem.setOnAction(
            event ->
        {
            final Color initial = (Color) colorValue.get();
            final Window owner = findOwnerWindow();
            final ColorChooserDialog ccd =
                new ColorChooserDialog( owner, initial );
            final Color chosen = (Color) ccd.showDialog().getResult();
            // The dialog runs on the UI thread; the result is applied back through a
            // background task's onResult.
            new BackgroundTask2()
            {
                protected Color computeColor()
                {
                    return chosen;
                }

                protected void applyColor(
                    final Color newColor )
                {
                    if ( newColor != null )
                    {
                        // Checked before the set so the action handler fires only on a real
                        // change.
                        final boolean changed =
                            !ObjectUtils.equal(
                                colorValue.get(),
                                newColor );
                        // Specifically set the property
                        colorValue.set( newColor );
                        // Generate an event if needed
                        if ( changed &&
                             ( onActionProperty().get() != null ) )
                        {
                            ( (EventHandler) onActionProperty().get() ).handle(
                                new ActionEvent() );
                        }
                    }
                }

                @Override
                protected void onResult(
                    final Object result )
                {
                    applyColor( (Color) result );
                }

                @Override
                protected Object compute()
                {
                    return computeColor();
                }
            }.start();
        } );
        clearColorItem.setOnAction(
            event ->
        {
            // Throws if clear is triggered while clearing is not allowed.
            Preconditions.checkState( clearAllowed.get() );
            // Fires the action handler even when the color was already null.
            colorValue.set( null );
            if ( onActionProperty().get() != null )
            {
                ( (EventHandler) onActionProperty().get() ).handle( new ActionEvent() );
            }
        } );
        // Update visibility/enabled state of buttons based on property changes
        clearAllowed.addListener(
            (ChangeListener) ( observable, oldValue, newValue ) ->
                clearColorItem.visibleProperty().set( (boolean) newValue ) );
        clearColorItem.visibleProperty().set( clearAllowed.get() );
        // Clearing is disabled while there is no color to clear.
        clearColorItem.disableProperty().bind(
            Bindings.isNull( colorValue ) );
    }

    /**
     * Returns the property that represents what should happen if an action has
     * been performed on the color picker.
     * @return the property that represents what should happen if an action has
     * been performed on the color picker
     */
    public ObjectProperty onActionProperty()
    {
        return onAction;
    }

    /**
     * Sets an event handler to manage action events.
     * @param o -- an event handler
     */
    public void setOnAction(
        final EventHandler o )
    {
        onAction.set( o );
    }

    public ObjectProperty colorProperty()
    {
        return colorValue;
    }

    /**
     * Get the current color of this control.
     * @return the current color this control is representing, may be null.
     */
    public Color getColor()
    {
        return (Color) colorValue.get();
    }

    /**
     * Sets the current color for this control. This should not be null.
     * @param color -- the new color, should not be null
     */
    public void setColor(
        final Color color )
    {
        colorValue.set( color );
    }

    /**
     * Returns the property that indicates if the clear color item should be
     * made available to the user
     * @return the clear allowed property
     */
    public BooleanProperty clearAllowedProperty()
    {
        return clearAllowed;
    }

    /**
     * Returns the property that represents the selected custom color.
     * @return choice of custom color property
     */
    public ObjectProperty customColorProperty()
    {
        return customColorProperty;
    }

    /**
     * Gets the set of custom colors.
     * @return the set of custom colors
     */
    public ObservableSet getCustomColors()
    {
        return customColors;
    }

    /** The colors in use elsewhere (e.g. by the other lines of a group), marked in the palette. */
    public ObservableSet getUsedColors()
    {
        return usedColors;
    }

    public Color getValue()
    {
        return getColor();
    }

    public void setValue(
        final Color color )
    {
        setColor( color );
    }

    /**
     * Gets the available list of colors for this control.
     * @return the available color palette.
     */
    public List getStandardColors()
    {
        // use the application's color palette
        return AppResources.getColorPalette();
    }

    /**
     * Gets the menu item that clears the color for this control.
     * @return the menu item for clearing color.
     */
    public MenuItem getClearColorItem()
    {
        return clearColorItem;
    }

    /**
     * Creates the menu items: the color palette, a separator, the "Custom
     * Color" menu item and the menu item that clears the color.
     * @return a list of menu items used to display options for selecting colors.
     */
    List createMenuItems()
    {
        final List menuItems = new ArrayList();
        // Add the color palette
        final PickerItem pItem = pickerItem;
        menuItems.add( pItem );
        menuItems.add( new SeparatorMenuItem() );
        // Add the custom item button with the selected color
        menuItems.add( customColorItem );
        // Provide a method of clearing the selected color
        menuItems.add( clearColorItem );
        return menuItems;
    }

    /**
     * Finds the owner window that should be used to display the color selection
     * dialog.
     * @return the non-null window.
     */
    private Window findOwnerWindow()
    {
        MenuItem pItem = customColorItem;
        while ( pItem.getParentMenu() != null )
        {
            pItem = pItem.getParentMenu();
        }
        // Get the owner window
        final ContextMenu cMenu = pItem.getParentPopup();
        Window owner = null;
        if ( cMenu != null )
        {
            owner = cMenu.getOwnerWindow();
        }
        if ( owner == null )
        {
            owner = DialogStage.getDefaultOwner();
        }
        return owner;
    }

    private final PickerItem pickerItem;
    private final MenuItem customColorItem;
    private final MenuItem clearColorItem;
    private final ValidatedObjectProperty colorValue =
        new ValidatedObjectProperty()
    {
        @Override
        protected void invalidated()
        {
            // Runs on every change, so setting null while clearAllowed is false throws; turn
            // clearAllowed on before clearing.
            Preconditions.checkState( clearAllowed.get() || ( get() != null ),
                "Cannot set a null color unless null is allowed!" );
        }
    };
    private final ObjectProperty onAction =
        new SimpleObjectProperty();
    private BooleanProperty clearAllowed =
        new SimpleBooleanProperty( false );
    private ValidatedObjectProperty customColorProperty =
        new ValidatedObjectProperty();
    private ObservableSet customColors =
        FXCollections.observableSet( new Color[ 0 ] );
    private final ObservableSet usedColors =
        FXCollections.observableSet( new Color[ 0 ] );

    /** Names other code uses for {@link #setOnAction(EventHandler)}. */
    public void setActionHandler(
        final EventHandler handler )
    {
        setOnAction( handler );
    }

    public void setOnColorChange(
        final EventHandler handler )
    {
        setOnAction( handler );
    }
}
