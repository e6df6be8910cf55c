package bratenia.ccma.argpanes;

import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.core.model.compoundsets.filter.FilterRule;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.compoundsets.SmartCompoundSet;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetLibrary;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.field.StringField;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.widgets.EdgeToEdgeScrollPane;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.SortedSet;
import java.util.UUID;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * A dialog for defining a smart compound set: a name, an optional
 * frequency restriction, a 'match all' / 'match any' choice and a
 * variable list of rule rows, each made of an attribute selector, an
 * operator selector, a value editor and a removal button.
 */
public final class SmartCsDialog extends ButtonDialog
{
	static final double ROW_SPACING = UiScale.scale(0.25);
	private static final double DIALOG_WIDTH = UiScale.scale(62.0d);


	private StringField nameField;
	private CheckBox restrictFrequencyBox;
	private NumberField mhzField;
	private RadioButton matchAllButton;
	private RadioButton matchAnyButton;
	private Button addRuleButton;
	private VBox ruleRowsBox;
	private final SmartCompoundSet existingRuleSet;
	private final UUID ruleSetId;
	private ChangeListener textListener;	// refs cached for removeListeners()


	/**
	 * Constructor
	 *
	 * @param   context
	 *          from which the owning Stage is derived (may not be null)
	 * @param   csDef
	 *          existing smart compound set to edit, or null for a new one
	 */
	public SmartCsDialog(ApplicationContext context, SmartCompoundSet csDef)
	{
		// The context is used here before the null check below, so a null context fails on this
		// call.
		super(context.getStage(), LibManResources.smartCSDialogTitle$, null, false, true);
		Preconditions.checkNotNull(context);
		existingRuleSet = csDef;
		// A new set gets a fresh random id; an edited set keeps its own id so it replaces the
		// earlier definition.
		ruleSetId = (csDef == null) ? UUID.randomUUID() : csDef.getUuid();
	}


	/** Removes listeners and resets all rule rows */
	@Override
	protected void reset()
	{
		removeListeners();

		for (Node row : ruleRowsBox.getChildren())
		{
			((RuleRow) row).reset();
		}

		super.reset();
	}


	/**
	 * Constructs and initializes the "rules" area, wrapping it in a
	 * ScrollPane.
	 *
	 * @return	panel that defines name & rules of smart compound set
	 */
	@Override
	protected Region buildContent()
	{
		// instantiate fields
		nameField = new StringField(LibManResources.smartCSDialogDefaultCSName$, true);
		restrictFrequencyBox = new CheckBox(LibManResources.smartCSDialogRestrictFreqCheckbox$);
		mhzField = new NumberField(AppDefaults.MAGNET_FREQUENCY);
		matchAllButton = new RadioButton(LibManResources.smartCSDialogMatchAllChoice$);
		matchAnyButton = new RadioButton(LibManResources.smartCSDialogMatchAnyChoice$);
		addRuleButton = new Button(LibManResources.smartCSDialogAddRuleButtonText$);
		ruleRowsBox = new VBox(ROW_SPACING);

		// create panel to display command row and current SmartCS rule(s)
		VBox rows = new VBox(UiScale.scale(1.25d));

		// command row
		nameField.setPrefColumnCount(30);
		HBox commandRow = new HBox(UiScale.scale(0.5d),
				new Node[]{new Label(LibManResources.smartCSDialogNameLabel$), nameField});
		commandRow.setAlignment(Pos.BASELINE_LEFT);

		// 'restrict frequency' row
		mhzField.setPrefColumnCount(10);
		mhzField.disableProperty().bind(Bindings.not(restrictFrequencyBox.selectedProperty()));
		HBox frequencyRow = new HBox(UiScale.scale(0.5d),
				new Node[]{restrictFrequencyBox, mhzField, new Label(LibManResources.smartCSDialogMHzText$)});
		frequencyRow.setAlignment(Pos.BASELINE_LEFT);

		// dynamic area that displays a variable # of rules
		// the vertical scrollbar appears when enough rules have been added; the horizontal
		// scrollbar is disabled
		ScrollPane rules = new EdgeToEdgeScrollPane(ruleRowsBox);
		rules.getStyleClass().add("edge-to-edge");
		rules.setHbarPolicy(ScrollBarPolicy.NEVER);
		rules.setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
		rules.setMaxWidth(Double.MAX_VALUE);
		rules.setPrefWidth(DIALOG_WIDTH);
		rules.setFitToWidth(true);

		// Later code reads the scroll pane back from the user data to change its scrollbar policy
		// while rows are added.
		ruleRowsBox.setUserData(rules);	// stash scroll pane for reference in addRuleRow()
		ruleRowsBox.heightProperty().addListener((ChangeListener)
				(ObservableValue observable, Object oldValue, Object newHeight) -> {
			// Up to eight rows, the pane grows with its content and the window resizes to fit.
			// Past that the height stays fixed, and the view scrolls down only when the height
			// grows, so a new last row is shown.
			if (ruleRowsBox.getChildren().size() <= 8)	// keep scrollpane in line with rules
			{
				FxThreads.runOnFxThread(() -> {
					rules.setPrefHeight(ruleRowsBox.getHeight());
					getStage().sizeToScene();
				});
			}
			else if (((Number) newHeight).doubleValue() > ((Number) oldValue).doubleValue())	// keep last line in view
			{
				rules.setVvalue(rules.getVmax());
			}
		});

		ToggleGroup matchToggles = new ToggleGroup();
		matchAllButton.setToggleGroup(matchToggles);
		matchAnyButton.setToggleGroup(matchToggles);
		matchAllButton.setSelected(true);

		StackPane buttonPanel = new StackPane(addRuleButton);
		buttonPanel.setAlignment(Pos.BOTTOM_RIGHT);
		HBox.setHgrow(buttonPanel, Priority.ALWAYS);
		HBox matchRow = new HBox(UiScale.scale(0.75d),
				new Node[]{matchAllButton, matchAnyButton, buttonPanel});
		matchRow.setAlignment(Pos.BOTTOM_LEFT);
		VBox ruleBox = new VBox(UiScale.scale(0.5d), new Node[]{matchRow, rules});

		// construct dialog frame
		rows.getChildren().addAll(new Node[]{commandRow, frequencyRow, ruleBox});

		// if editing existing smart CS, populate all fields
		FxThreads.runOnFxThread(this::populateFields);

		return rows;
	}


	/** called at completion of dialog construction, see comments above */
	private void populateFields()
	{
		// Listeners go on first so the status refreshes while rows and values are being filled in.
		addListeners();

		// build base-level rule row
		addRuleRow((FilterRule) null);

		// prefill default frequency threshold using the largest available frequency
		SortedSet<Integer> freqs = LibraryDatabase.markDone().frequencies(false);
		// 800 is used only when the library lists no frequencies; otherwise the highest listed
		// frequency is taken.
		Integer mhzValue = 800;
		if (!freqs.isEmpty())
		{
			mhzValue = freqs.last();
		}
		if (existingRuleSet != null)
		{
			nameField.setValue(existingRuleSet.getName());

			// restrict frequency (prefill, enable/disable according to existing CS)
			double threshold = existingRuleSet.getThreshold();

			// Negative infinity stands for "no frequency restriction", the same value
			// buildRuleSet() writes.
			if (threshold == Double.NEGATIVE_INFINITY)
			{
				restrictFrequencyBox.setSelected(false);
				mhzField.setValue(mhzValue);
			}
			else
			{
				restrictFrequencyBox.setSelected(true);
				mhzField.setValue(threshold);
			}

			// 'must match all' and 'must match any'
			matchAllButton.setSelected(existingRuleSet.isRequireAll());
			matchAnyButton.setSelected(!existingRuleSet.isRequireAll());

			// add enough rules to encompass all the terms in the existing definition
			List<FilterRule> rules = existingRuleSet.getRules();

			for (int n = 0; n < rules.size(); n++)
			{
				addRuleRow(rules.get(n));
			}
		}

		else
		{
			// first line of content is active
			mhzField.setValue(mhzValue);
			addRuleRow((FilterRule) null);
		}

		assert !ruleRowsBox.getChildren().isEmpty();

		updateMatchButtons();
	}


	/** Stores the built smart compound set as the result when OK is pressed */
	@Override
	protected void onButtonPressed(ButtonBase eventSource)
	{
		if (eventSource == getOkButton())
		{
			setResult(buildRuleSet());
			assert mhzField.isValid();
		}

		super.onButtonPressed(eventSource);
	}


	/** @return	id that will be assigned to new SmartCompoundSet */
	UUID getRuleSetId()
	{
		return ruleSetId;
	}


	/**
	 * Generates a SmartCompoundSet definition based on the current contents
	 * of the UI & returns it.  Encapsulates error checking.
	 *
	 * @return    new or redefined Smart Compound set or null if currently invalid
	 */
	private SmartCompoundSet buildRuleSet()
	{
		SmartCompoundSet ruleSet = null;

		// retrieve rules
		List<FilterRule> rules = Lists.newArrayList();

		for (Node node : ruleRowsBox.getChildren())
		{
			RuleRow row = (RuleRow) node;
			FilterRule rule = row.buildRule();

			if (rule != null)
			{
				rules.add(rule);
			}
		}
		Number thresh;

		if (restrictFrequencyBox.isSelected())
		{
			thresh = mhzField.getValue();
		}
		else
		{
			thresh = Double.NEGATIVE_INFINITY;
		}

		// A blank restricted field gives a null threshold and so no set at all; rows that give no
		// rule are left out rather than making the set fail.
		boolean valid = thresh != null && ruleSetId != null;

		if (valid)
		{
			String name = nameField.getValue();
			boolean requireAll = matchAllButton.isSelected();
			ruleSet = new SmartCompoundSet(ruleSetId, name, thresh.doubleValue(),
					requireAll, rules.toArray(new FilterRule[rules.size()]));
		}

		return ruleSet;
	}


	/**
	 * Adds a rule row for the given rule.  If the only row present is
	 * disabled, a null rule enables it and a non-null rule replaces it.
	 *
	 * @param	rule
	 *			must be a valid filter rule or null (if the UI is to reset
	 *			to default, enabled state)
	 */
	private void addRuleRow(FilterRule rule)
	{
		List<Node> rows = ruleRowsBox.getChildren();

		// A lone disabled row acts as a placeholder and is reused or replaced, so the list never
		// grows next to an unused row.
		if (rows.size() == 1 && !((RuleRow) rows.get(0)).enabledProperty().get())
		{
			if (rule == null)
			{
				((RuleRow) rows.get(0)).enabledProperty().set(true);
				updateMatchButtons();
			}

			else
			{
				RuleRow removed = (RuleRow) rows.remove(0);
				removed.setRemoveHandler(null);		// disable any existing connections
				removed.setActionHandler(null);
				removed.reset();
				// The placeholder is gone now, so this recursive call takes the else branch and
				// adds a normal row.
				addRuleRow(rule);
			}
		}

		else
		{
			RuleRow row = new RuleRow(rule, this);
			row.setRemoveHandler((event) -> removeRuleRow(row));
			row.setActionHandler(event -> refreshStatus());

			// hide the vertical scrollbar while the row is added, then restore it
			ScrollPane sp = (ScrollPane) ruleRowsBox.getUserData();
			// The scrollbar is kept off while the row goes in and turned back on afterwards, so it
			// does not show up briefly during layout.
			sp.setVbarPolicy(ScrollBarPolicy.NEVER);
			rows.add(row);
			FxThreads.runOnFxThread(() -> ((ScrollPane) ruleRowsBox.getUserData()).setVbarPolicy(ScrollBarPolicy.AS_NEEDED));

			// Only the very first row added empty starts disabled; every row after it, and any row
			// built from a rule, is enabled.
			row.enabledProperty().set(rule != null || rows.size() != 1);

			if (rows.size() <= 8)  // keeps scrollpane in line with rules
			{
				getStage().sizeToScene();
			}

			updateMatchButtons();	// adjust 'must match any' radio buttons & status header
		}
	}


	/**
	 * Removes the specified edit control from the dynamic rules display &
	 * internal event listener.  The last remaining row is only disabled.
	 *
	 * @param	row
	 *			RuleRow defining rule to be deleted
	 */
	private void removeRuleRow(RuleRow row)
	{
		List<Node> rows = ruleRowsBox.getChildren();

		// The last row is only disabled, never removed, so the box always holds at least one row.
		if (rows.size() == 1)
		{
			((RuleRow) rows.get(0)).enabledProperty().set(false);
		}

		else
		{
			rows.remove(row);
			row.setRemoveHandler(null);
			row.reset();
		}

		updateMatchButtons();	// adjust 'must match any' radio buttons & status header
	}


	/** Attaches action listeners to the graphical widgets in the dialog */
	private void addListeners()
	{
		ActionHandler action = event -> updateMatchButtons();
		matchAllButton.setOnAction(action);
		matchAnyButton.setOnAction(action);
		restrictFrequencyBox.setOnAction(action);
		addRuleButton.setOnAction(event -> addRuleRow((FilterRule) null));
		textListener = (ObservableValue observer, Object oldValue, Object newValue) -> {
			refreshStatus();
		};
		nameField.textProperty().addListener(textListener);
		mhzField.textProperty().addListener(textListener);
	}


	/** Called by reset(); removes action and text-changed listeners */
	private void removeListeners()
	{
		matchAllButton.setOnAction(null);
		matchAnyButton.setOnAction(null);
		restrictFrequencyBox.setOnAction(null);
		addRuleButton.setOnAction(null);
		// The cached listener instance has to be used here, since removal works only with the same
		// object that was added.
		nameField.textProperty().removeListener(textListener);
		mhzField.textProperty().removeListener(textListener);
	}


	/**
	 * Called every time the smart cs definition is redefined, ie. when a
	 * rule is added or deleted or the content of a rule is changed.  The
	 * status header displays the number of spectra currently matched by
	 * the filter.
	 * <p>
	 * An uninitialized Smart CS definition or a definition that includes any
	 * invalid rules is displayed as invalid and the "OK" button is inhibited.
	 */
	private void refreshStatus()
	{
		boolean valid = true;

		getMessagePane().clear();

		// check the frequency restriction
		if (restrictFrequencyBox.isSelected() && !mhzField.getValidation().isValid())
		{
			getMessagePane().setStatus(mhzField.getDisplayText(false), StatusLevel.ERR);
			valid = false;
		}

		// check for invalid rule pane entries
		for (Node node : ruleRowsBox.getChildren())
		{
			String errMsg = ((RuleRow) node).getValueText();

			if (errMsg != null)
			{
				getMessagePane().setStatus(errMsg, StatusLevel.ERR);
				valid = false;
				break;
			}
		}

		// check for redundant (exactly duplicates existing CS) or invalid smart CS definition
		SmartCompoundSet ruleSet = buildRuleSet();

		if (valid && ruleSet != null)
		{
			String errMsg = ruleSet.getError();

			if (errMsg != null)
			{
				getMessagePane().setStatus(errMsg, StatusLevel.ERR);
				valid = false;
			}
			else
			{
				SetLibrary lib = LibraryDatabase.isDone();
				// An edited set that matches what the library already stores gives no change, so
				// OK stays disabled while the match count still shows.
				if (ruleSet.equals(lib.containsSet(ruleSetId) ? lib.getSet(ruleSetId) : null))
				{
					valid = false;	// cannot equal existing set
				}

				int size = LibraryDatabase.markDone().perform(ruleSet, false).size();
				getMessagePane().setStatus(LibManResources.printf(LibManResources.pluralize(
						LibManResources.smartCSDialogOKStatusText$, size != 1), size), StatusLevel.OK);
			}
		}

		else
		{
			valid = false;
		}

		getOkButton().setDisable(!valid);
	}


	/**
	 * Called from several methods, enables or inhibits the 'Must match all'
	 * and 'Must match any' radio buttons, refreshes the status.
	 */
	private void updateMatchButtons()
	{
		List<Node> allRuleRows = ruleRowsBox.getChildren();
		// Match-all/any only has a meaning once the first row is enabled.
		boolean enable = allRuleRows.size() >= 1 && ((RuleRow) (allRuleRows.get(0))).enabledProperty().get();

		matchAllButton.setDisable(!enable);
		matchAnyButton.setDisable(!enable);

		refreshStatus();
	}

}
