/*
 * Shows a titled box with facts about the store's current spin system model: an editable magnet
 * frequency, the spin system count, the transition count, and the split and coupling counts, with
 * a status line below it. Values are read from the controller's store and refreshed by
 * updateValues whenever the store, its spin system binding or its line cache reports a change. The
 * transition count instead flows through a cached binding that the line cache listener
 * invalidates. Confirming a new frequency turns it into an EditFrequencyCommand run by the
 * controller. Listeners are registered at construction and must be removed through dispose.
 */
package bratenia.ccma.j.spinsystem;

import bratenia.ccma.application.AppFormats;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.core.graphics.ImageLoader;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.events.PropertyListener;
import bratenia.ccma.model.SpinSystemAdapter;
import bratenia.ccma.model.SpinSystemListener;
import bratenia.ccma.model.SpinSystemModel;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.core.ui.controls.TitledBox;
import bratenia.ccma.core.ui.fields.numeric.NumericField;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.j.b.a.undo.EditFrequencyCommand;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings.ChangeType;
import bratenia.ccma.simulator.settings.TransitionListener;

import com.google.common.base.Preconditions;

import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

/**
 * Spin system info pane.
 */
final class InfoPane extends VBox
{
	/** J split icon. */
	private static final Image jSplitIcon = ImageLoader.loadImage( "/graphics/icons/simulator/24x24/jsplit.png");
	
	/** J coupling icon. */
	private static final Image jCouplingIcon = ImageLoader.loadImage( "/graphics/icons/simulator/24x24/jcoupling.png");
	
	/** Controller. */
	private final SimulatorTool controller;
	
	/** Frequency text field. */
	private final NumericField frequencyField = new NumericField( AppFormats.FREQUENCY_FORMAT);

	/** Spin system count label. */
	private final Label spinSystemCountLabel = new InfoLabel( "");

	/** Transition count label. */
	private final Label transitionCountLabel = new InfoLabel( "");

	/** J coupling count label. */
	private final Label couplingCountLabel = new InfoLabel( "");
	
	/** J split count label. */
	private final Label splitCountLabel = new InfoLabel( "");

	/**
	 * Holds the transition count, or -1 when the store has no spin system. It declares no
	 * dependencies, so it keeps its cached value until transitionListener calls invalidate.
	 */
	private final IntegerBinding transitionCountBinding;
	
	/** Info status. */
	private final StatusLabel infoMessage = new StatusLabel();
	
	/** Simulation change listener. */
	private PropertyListener simulationListener;
	
	/** Spin system listener. */
	private SpinSystemListener spinSystemListener;
	
	/** Text property change listener. */
	private ChangeListener<String> textListener;
	
	/** Focus change listener. */
	private ChangeListener<Boolean> focusListener;
	
	/** Line cache listener. */
	private TransitionListener transitionListener;
	
	/**
	 * Constructor.
	 * 
	 * @param controller the controller
	 */
	public InfoPane( SimulatorTool controller)
	{
		super();
		
		// The controller must exist before anything else, because buildLayout, the binding,
		// updateValues and the listeners all reach the store through controller.getStore().
		Preconditions.checkNotNull( controller);
		this.controller = controller;
		buildLayout();
	
		// There is no bind() call here, so this value only changes when it is invalidated by hand.
		// Returning -1 when there is no spin system lets the label binding tell "no model" apart
		// from a real count of 0.
		transitionCountBinding = new IntegerBinding()
		{
			protected int computeValue()
			{
				OverlayLinesSettings settings= controller.getStore();
				return settings.getSpinSystem() == null? -1 : settings.getLineCache().getTransitionCount();
			}
		};
		// The label text depends only on transitionCountBinding, so invalidating the count is
		// enough to refresh the label. For example, a count of 0 prints the formatted message with
		// 0, while -1 gives an empty label.
		transitionCountLabel.textProperty().bind( new StringBinding()
		{
			{
				super.bind( transitionCountBinding);
			}
			
			@Override
			protected String computeValue()
			{
				int count = transitionCountBinding.get();				
				return count < 0? "" : Messages.printf( Messages.infoPanelNumTransitionsContentText$, count);
			}
		});
		
		// Fills the fields once before any listener exists, so the pane shows the current state at
		// once; every later refresh comes from a listener.
		updateValues();
		addListeners();
	}
	
	/**
	 * Dispose.
	 */
	public void dispose()
	{
		removeListeners();
	}
	
	/**
	 * Build layout.
	 */
	private void buildLayout()
	{
		setPadding( new Insets( UiScale.scale( 1.0), 0, 0, 0));
		
		GridPane gridPane = new GridPane();
		gridPane.setHgap( UiScale.scale( 0.5));
		gridPane.setVgap( UiScale.scale( 0.5));
		
		GridPane.setMargin( frequencyField, new Insets( 0, 0, UiScale.scale( 0.25), 0));
		// Six columns set the preferred width. A minimum of 0 lets the field shrink in a narrow
		// pane, and a maximum of NEGATIVE_INFINITY (JavaFX's USE_PREF_SIZE) stops it from growing
		// past that preferred width.
		frequencyField.setPrefColumnCount( 6);
		frequencyField.setMinWidth( 0);
		frequencyField.setMaxWidth( Double.NEGATIVE_INFINITY);
		gridPane.add( new InfoLabel( Messages.infoPaneFreqLabelText$), 0, 0);
		gridPane.add( frequencyField, 1, 0);
		
		gridPane.add( new InfoLabel( Messages.infoPaneNumSpinSysLabelText$), 0, 1);
		gridPane.add( spinSystemCountLabel, 1, 1);

		gridPane.add( new InfoLabel( Messages.infoPanelNumTransitionsLabelText$), 0, 2);
		gridPane.add( transitionCountLabel, 1, 2);
		
		ImageView jImageView = new ImageView( jCouplingIcon);
		jImageView.setPreserveRatio( true);
		jImageView.setFitWidth( UiScale.scale( 1.2));
		
		ImageView splitImageView = new ImageView( jSplitIcon);
		splitImageView.setPreserveRatio( true);
		splitImageView.setFitWidth( UiScale.scale( 1.2));
		
		gridPane.add( new InfoLabel( Messages.infoPanelNumJModifiersLabelText$), 0, 3);
		// The layoutChildren override hides both icons once the box is no wider than twice one
		// icon's fit width, so a narrow pane keeps showing the counts. For example, with a fit
		// width of 12, any width up to 24 hides them. The icons stay managed, so they keep their
		// layout slots.
		HBox hbox = new HBox( UiScale.scale( 0.5), jImageView, splitCountLabel, splitImageView, couplingCountLabel)
		{
			@Override
			protected void layoutChildren()
			{
				super.layoutChildren();
				double iconWidths = jImageView.getFitWidth() * 2;
				jImageView.setVisible( getWidth() > iconWidths);
				splitImageView.setVisible( getWidth() > iconWidths);
			}
		};
		hbox.setMinWidth( 0);
		gridPane.add( hbox, 1, 3);
		
		gridPane.setMinWidth( 0);
		
		// Only the first row gets a constraint. Baseline alignment there lines up the frequency
		// label's text with the text inside the field.
		gridPane.getRowConstraints().add( new RowConstraints());
		gridPane.getRowConstraints().get( 0).setValignment( VPos.BASELINE);
		
		gridPane.getColumnConstraints().addAll( new ColumnConstraints(), new ColumnConstraints());
		// Both columns grow. The first one right-aligns its captions so each sits next to its
		// value.
		gridPane.getColumnConstraints().get( 0).setHalignment( HPos.RIGHT);
		gridPane.getColumnConstraints().get( 0).setHgrow( Priority.ALWAYS);
		gridPane.getColumnConstraints().get( 1).setHgrow( Priority.ALWAYS);
		
		TitledBox spinSysPane = new TitledBox( Messages.infoPaneTitleLabelText$, gridPane);
		spinSysPane.setMaxWidth( Double.MAX_VALUE);
		spinSysPane.setContentPadding( new Insets( UiScale.scale( 1.0)));
		spinSysPane.setMinWidth( 0);

		setAlignment( Pos.CENTER_RIGHT);
		
		VBox.setMargin( infoMessage, new Insets( UiScale.scale( 0.5), 0, UiScale.scale( 0.5), 0));
		
		// The two empty Panes at indexes 0 and 2 take up all the spare height, which centres the
		// titled box and pushes infoMessage to the bottom. The vgrow calls below rely on this
		// exact order.
		getChildren().addAll( new Pane(), spinSysPane, new Pane(), infoMessage);
		
		VBox.setVgrow( getChildren().get( 0), Priority.ALWAYS);
		VBox.setVgrow( getChildren().get( 2), Priority.ALWAYS);
		
		setMinWidth( 0);
	}
	
	/**
	 * Add listeners.
	 */
	private void addListeners()
	{
		OverlayLinesSettings settings = controller.getStore();
		
		// Registered only for the three change types listed below, and each of them ends in the
		// same full refresh.
		simulationListener = propertyName -> {
			// The SIM_MAGNET_FREQ event updates the values, so the frequency field shows the
			// current magnet frequency.
			if ( propertyName.equals( ChangeType.SIMULATION) || propertyName.equals( ChangeType.SIM_MAGNET_FREQ))
			{
				updateValues();
			}
			else if ( propertyName.equals( GraphProperty.SPECTRUM))
			{
				updateValues();
			}
		};
		settings.addListener( simulationListener, 
							  ChangeType.SIMULATION, 
							  GraphProperty.SPECTRUM, 
							  ChangeType.SIM_MAGNET_FREQ);
		
		// Both callbacks only invalidate the binding. The count is then recomputed lazily when the
		// label asks for it, without a full updateValues.
		transitionListener = new TransitionListener()
		{
			@Override
			public void transitionsChanged()
			{
				transitionCountBinding.invalidate();
			}
			
			@Override
			public void transitionsChanged( int spinSys)
			{
				transitionCountBinding.invalidate();
			}
		};
		settings.getLineCache().addListener( transitionListener);
		
		// Each structural change in the model, from adding a spin system to editing a split,
		// triggers the full refresh. Counts, null handling and editability are all derived
		// together there.
		spinSystemListener = new SpinSystemAdapter()
		{
			@Override
			public void spinSystemAdded( int spinSys)
			{
				updateValues();
			}
			
			@Override
			public void spinSystemRemoved( int spinSys)
			{
				updateValues();
			}

			@Override
			public void childSystemChanged( int spinSys, int childSys)
			{
				updateValues();
			}

			@Override
			public void spinAdded( int spinSys, int spin)
			{
				updateValues();
			}

			@Override
			public void spinRemoved( int spinSys, int spin)
			{
				updateValues();
			}

			@Override
			public void couplingAdded( int spinSys, int spin1, int spin2)
			{
				updateValues();
			}

			@Override
			public void couplingRemoved( int spinSys, int spin1, int spin2)
			{
				updateValues();
			}
			
			@Override
			public void couplingChanged( int spinSys, int spin1, int spin2)
			{
				updateValues();
			}

			@Override
			public void splitChanged( int spinSys, int spin1, int spin2)
			{
				updateValues();
			}
		};
		settings.getBinding().addListener( spinSystemListener);
		
		// Text edits and focus changes both re-evaluate the status. An invalid entry is reported
		// while the user types, and the locked warning appears only while the field has focus.
		textListener = ( observable, oldValue, newValue) -> updateMessage();
		frequencyField.textProperty().addListener( textListener);
		
		focusListener = ( observable, oldValue, newValue) -> updateMessage();
		frequencyField.focusedProperty().addListener( focusListener);
		
		// An empty field (null) or a value equal to the store's magnet frequency issues no
		// command. So confirming without a change runs nothing.
		frequencyField.setOnAction( event ->
		{
			Number freq = frequencyField.getValue();		// Number, not double, since it might be empty value
			if ( freq != null && !freq.equals( controller.getStore().getMagnetFreq())) 
			{
				EditFrequencyCommand command = new EditFrequencyCommand( controller, freq.doubleValue());
				controller.execute( command);
			}
		});
	}
	
	/**
	 * Remove listeners.
	 */
	private void removeListeners()
	{
		// Undoes each registration made in addListeners. Clearing the action handler also drops
		// the lambda that holds the controller.
		controller.getStore().removeListener( simulationListener);
		controller.getStore().getLineCache().removeListener( transitionListener);
		controller.getStore().getBinding().removeListener( spinSystemListener);
		frequencyField.textProperty().removeListener( textListener);
		frequencyField.focusedProperty().removeListener( focusListener);
		frequencyField.setOnAction( null);
	}
	
	/**
	 * Update values.
	 */
	private void updateValues()
	{
		OverlayLinesSettings settings = controller.getStore();
		SpinSystemModel simulation = settings.getSpinSystem();
		SpectralAxis spectralAxis = settings.getSpectralAxis();
		// True when either the model or the spectral axis is missing. In that case the field may
		// be empty and every count label is blanked.
		boolean nullAllowed = simulation == null || spectralAxis == null;
		
		if (  nullAllowed )
		{
			// Null is allowed before the null value is set. In the other branch the value is set
			// before null is forbidden again. Either way the field never holds null while null is
			// disallowed.
			frequencyField.nullAllowedProperty().set( nullAllowed);
			frequencyField.setValue( null);			
			spinSystemCountLabel.setText( "");
			splitCountLabel.setText( "");
			couplingCountLabel.setText( "");
		}		
		else
		{
			frequencyField.setValue( settings.getMagnetFreq());
			frequencyField.nullAllowedProperty().set(nullAllowed);
			spinSystemCountLabel.setText( Integer.toString( simulation.getSpinSystemCount()));
			splitCountLabel.setText( simulation.getSplitCount() + "");
			couplingCountLabel.setText( simulation.getCouplingCount() + "");
		}
		
		// The field is locked when there is no simulation or spectral axis, or when getState()
		// reports a nonzero count.
		boolean editingLocked = simulation == null || spectralAxis == null || settings.getState().getCount() != 0;
		
		// Editability must be set before updateMessage, because updateMessage chooses its branch
		// from isEditable().
		frequencyField.setEditable( !editingLocked);
		updateMessage();
	}
	
	/**
	 * Update message.
	 */
	private void updateMessage()
	{
		OverlayLinesSettings settings = controller.getStore();
		
		if( frequencyField.isEditable())
		{
			// With no spin system, an invalid entry still counts as valid, so no error shows for
			// an empty model.
			boolean validEntry = frequencyField.isValid() || settings.getSpinSystem() == null;
			
			if( validEntry)
			{
				infoMessage.clear();
			}
			
			else
			{
				String msg = frequencyField.getDisplayText( false);
				infoMessage.setStatus( msg, StatusLevel.ERR);
			}
		}
		
		else if( frequencyField.isFocused())
		{
			// A locked field shows an informational warning only while it is focused. A locked
			// field without focus shows nothing.
			infoMessage.setStatus( Messages.infoPaneFreqLockedWarningText$, StatusLevel.INFO);
		}
		
		else
			infoMessage.clear();
	}
	
	/**
	 * Information panel label.
	 */
	private class InfoLabel extends Label
	{
		private InfoLabel( String text)
		{
			super( text);
			// A minimum width of 0 lets the grid shrink below the text's width; JavaFX then
			// truncates the label text.
			setMinWidth( 0);
		}
	}
}
