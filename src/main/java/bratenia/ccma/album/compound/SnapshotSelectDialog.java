package bratenia.ccma.album.compound;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.customizer.MainWindow;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;

/**
 * A dialog to let the user pick a pH snap shot.
 */
public final class SnapshotSelectDialog extends ButtonDialog {
    
    //========
    // Fields
    //========
    
    private ComboBox comboBox;
    
    
    //==============
    // Constructors
    //==============
    
	/**
     * Create this dialog.
	 * @param argMainWindow the main window.
     * @param argList alternating snap shot ids and labels.
	 */
	public SnapshotSelectDialog(final MainWindow argMainWindow, final List argList) 
	{
		// The combo box is created on the FX thread after this call, so buildContent may see a
		// null combo box if it runs before the runnable does.
		super(argMainWindow.getWindow(), CommonMessages.selectSnapshotDialogTitle$, null, true, true);
		
        FxThreads.runOnFxThread(new Runnable()
        {   @Override public void run()
            {   comboBox = new ComboBox();
                // fillItems needs a non-empty list with an even size, alternating Integer IDs and
                // String labels; any other list throws on the FX thread.
                fillItems(argList);}});
	}
	
	
	//===========
	// Overrides
	//===========
	
	@Override
	protected Region buildContent() 
	{
        BorderPane pane = new BorderPane();
        
        Label promptLabel = new Label(CommonMessages.selectSnapshotDialogLabelText$);
        promptLabel.setAlignment(Pos.CENTER);
        BorderPane.setMargin(promptLabel, new Insets(UiScale.scale(0.5), UiScale.scale(1), UiScale.scale(1.5), UiScale.scale(1)));        
        pane.setTop(promptLabel);
        pane.setCenter(comboBox);
        
        getOkButton().setText(CommonMessages.selectSnapshotDialogOKButtonText$);
        
        getMessagePane().setVisible(false);
        
        return pane;
	}

    @Override
    protected void onButtonPressed(ButtonBase argButton)
    {
        if(argButton == getOkButton())
        {   setResult(Integer.valueOf(((SnapshotEntry)comboBox.getValue()).getSnapshotId()));
            close(false);}
        else
        {   setResult((Object) null);
            close(true);}
    }


    @Override protected void reset()
    {   comboBox.getItems().clear(); super.reset();}

	/**
	 * Fill the items combo box from the given list.
	 * @param argList alternating snap shot ids (Integer) and labels (String); must not be empty.
	 */
	private void fillItems(List argList) 
	{
        Preconditions.checkNotNull(argList);
        Preconditions.checkArgument(argList.size() > 0);
        Preconditions.checkArgument(argList.size() % 2 == 0);
        
		//add an entry to the comboBox for each id and label pair
		List items = comboBox.getItems();
        items.clear();
		// Pairs are read as (Integer, String); a wrong element type throws a ClassCastException.
		for(int i = 0; i < argList.size(); i += 2)
			items.add(new SnapshotEntry(((Integer)argList.get(i)).intValue(), (String)argList.get(i + 1)));
		
		//select the first entry
		comboBox.setValue((SnapshotEntry)items.get(0));
	}
	
    
    //=================
    // Inner Classes 
    //=================
    
   /**
	 * An entry in the combo box
	 */
	private class SnapshotEntry 
	{
		//========
		// Fields
		//========
		
		private final int snapshotId;
		
		private final String label;
        
        
        //================
        // Constructors
        //================
        
		SnapshotEntry(int argId, String argLabel)
		{	snapshotId = argId;
            // The label is what the combo box shows, through toString.
            label = argLabel;
		}
		
		
		//==========
		// Getters
		//==========
		
		final int getSnapshotId() { return snapshotId; }
		
		
		//===========
		// Overrides
		//===========
		
		@Override public String toString() { return label; }
	}
}
