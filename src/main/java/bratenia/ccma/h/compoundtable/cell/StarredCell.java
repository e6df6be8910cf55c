/*
 * Shows a compound's starred flag as an icon toggle and turns clicks into star commands. Clicks on
 * the cell are forwarded to the mouse-transparent toggle. The toggle's action, set in
 * registerListeners, compares the new state with the channel map entry and runs a StarActions
 * command only when they differ. updateItem feeds the item into the toggle's selected state. The
 * visibility binding hides the toggle in empty cells, and unregisterListeners undoes both the
 * action and the binding on dispose.
 */
package bratenia.ccma.h.compoundtable.cell;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.common.ui.table.columns.cell.ValueCell;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.commands.table.compound.StarActions;

import javafx.geometry.Pos;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;

class StarredCell extends ValueCell
{
    private static final Image starredIcon = 
            IconLoader.load( "/graphics/icons/profiler/comptable/14x14/starred.png" );        //$NON-NLS-1$
      
    private static final Image notStarredIcon = 
            IconLoader.load( "/graphics/icons/profiler/comptable/14x14/not.starred.png" );    //$NON-NLS-1$
    
    private final ToggleButton starToggle;
    
    
    public StarredCell()
    {
        super(false);
        this.starToggle = new IconToggleButton( starredIcon, notStarredIcon );
        
        this.setAlignment(Pos.BASELINE_CENTER);
        this.setGraphic(starToggle);
        
        starToggle.setFocusTraversable(false);
        // The toggle ignores the mouse itself and cannot take focus, so the cell's filter below is
        // the only way clicks reach it.
        starToggle.setMouseTransparent(true);
        
        // Mouse events aimed at the cell itself are passed on to the toggle.
        addEventFilter(MouseEvent.ANY, event ->
        {
            // Only events targeted at the cell itself are consumed and copied to the toggle; a
            // disabled toggle receives none.
            if (event.getTarget() == StarredCell.this)
            {
                event.consume();
                if (!starToggle.isDisabled())
                {
                    starToggle.fireEvent(event.copyFor(event.getSource(), starToggle));
                }
            }
        });
        
        registerListeners();
    }
    
    @Override
    public void dispose()
    {
        unregisterListeners();
        super.dispose();
    }
    
    private void registerListeners()
    {
        starToggle.setOnAction(event ->
        {
            Compound cmpd = getCompound();
            ProfilerApplication app = (ProfilerApplication)getOwner();
            boolean starred = starToggle.isSelected();

            if( cmpd != null && app != null )
            {
                final ChannelMap cMap = app.getOverlayLines().getChannelMap();
                if( cMap != null )
                {
                    // Skips the command when the channel map entry already has the toggle's state.
                    if( cMap.getEntry( cmpd ).isStarred() != starred )
                    {
                        app.execute( StarActions.setStarred( app, cmpd, starred ) );
                    }
                }
            }
        });

        // The toggle is hidden whenever the cell is empty.
        starToggle.visibleProperty().bind(emptyProperty().not());
    }
    
    private void unregisterListeners()
    {
        // Clears the action handler and releases the visibility binding set in registerListeners.
        starToggle.setOnAction(null);
        starToggle.visibleProperty().unbind();
    }
    
    public void updateSelection( Boolean star, boolean empty )
    {
        super.updateItem( star, empty );
        // An empty cell or a null item shows the toggle unselected.
        starToggle.setSelected(!empty && ( star != null && star ));
    }

    @Override
    protected String toRenderString(Boolean star)
    {
        // Unboxes star, so a null item would throw here.
        return (star ? CommonMessages.cmpTableYesRenderString$ : CommonMessages.cmpTableNoRenderString$);
    }
    
    @Override
    public String getRenderText() {
        return null;
    }
    
    @Override
    public void updateItem( Object obj, boolean empty) {
        // Every item update goes through updateSelection so the toggle state follows the item.
        updateSelection( (Boolean)obj, empty );
    }    
}
