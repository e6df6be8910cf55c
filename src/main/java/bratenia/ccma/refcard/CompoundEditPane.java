/*
 * Builds a form for editing the one compound record owned by the editor module, and keeps the form
 * and the record in step in both directions. loadFields copies record values into the controls
 * with the updating flag set, so the text listeners it triggers only refresh the status and do not
 * mark the record dirty. User actions on the controls become PropertyEdit objects that are posted
 * through the module's postEdit. A state listener on the record reloads the fields after model
 * changes and checks on a background task whether the structure file exists. updateStatus
 * recomputes one status message, the save block and which optional controls are enabled; the
 * constructor's registrations are undone by dispose.
 */
package bratenia.ccma.refcard;

import static bratenia.ccma.refcard.Messages.*;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.CompoundLibrary;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetChangeTracker;
import bratenia.ccma.legacyuuid.SetManagerListener;
import bratenia.ccma.metacompound.Compound;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.ui.field.ActionTextArea;
import bratenia.ccma.ui.field.ValueField;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.field.StringField;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.core.ui.widgets.handlers.KeyEventHandler;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.core.units.Scale;
import bratenia.ccma.refcard.actions.edits.PropertyEdit;
import bratenia.ccma.refeditor.model.CompoundRecord;
import bratenia.ccma.refeditor.model.CompoundRecord.IdentifierKey;
import bratenia.ccma.refeditor.model.CompoundRecord.Property;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.BackgroundTask2;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Region holding a vertical stack of a required-fields group, an optional-fields group and a
 * status label, and owning every listener it registers until dispose is called.
 */
final class CompoundEditPane extends Region
{
	/**
	 * Owning editor module; it supplies the record through getModel and accepts edits through
	 * postEdit.
	 */
	final RefCardEditor plugin;

	/**
	 * Shows the single message chosen by updateStatus, or is cleared when the record is empty.
	 */
	private StatusLabel statusBar = new StatusLabel();
	// Fields
	private final NumberField ccidField = new NumberField(AppDefaults.CCID_FORMAT);
	private final StringField nameField = new StringField("", true);
	private final StringField formulaField = new StringField("", true);
	private final NumberField weightField = new NumberField(AppDefaults.WEIGHT_FORMAT);
	private final StringField iupacField = new StringField("", true);
	private final StringField casField = new StringField("", true);
	/**
	 * Multi-line identifier areas; they commit through the shared action handler, and a key filter
	 * changes what Enter and Tab do inside them.
	 */
	final ActionTextArea inchiArea = new ActionTextArea();
	final ActionTextArea smilesArea = new ActionTextArea();
	/**
	 * Only its first selected path is read: as the STRUCTURE identifier in collectValues and for
	 * the outside-location check in updateStatus.
	 */
	private final FileChooserField structureChooser;
	/**
	 * True while loadFields writes model values into the controls; the action handler and text
	 * listener check it so these writes are not treated as user edits, and loadFields uses it to
	 * refuse re-entry.
	 */
	private boolean updating = false;
	/**
	 * Set by the background existence check of the structure path and read by updateStatus; reset
	 * to false when the record has no structure.
	 */
	boolean structureMissing = false;
	// Listeners
	private StateListener stateListener;
	private ChangeListener focusListener, textListener;
	private KeyEventHandler keyFilter;
	private SetChangeTracker overrideListener;
	private PreferenceListener locationListener;

	// Constructor
	public CompoundEditPane(final RefCardEditor plugin)
	{
		// Fails fast, because every listener and edit built below dereferences plugin.
		Preconditions.checkNotNull(plugin);
		this.plugin = plugin;
		// Initialize structure chooser
		FileChooserHelper structureFsh =
			new FileChooserHelper(plugin.getUserDirectories());
		structureFsh
			.setTitle(mCompPaneStructureChooserTitle$);
		// Restricts selection to SVG, PNG, GIF and JPG images under one filter.
		FileChooser.ExtensionFilter filter =
			FileChooserHelper.createFilter(
				mCompPaneStructureChooserFilterDesc$,
				FileType.SVG.getExtension(),
				FileType.PNG.getExtension(),
				FileType.GIF.getExtension(),
				FileType.JPG.getExtension());
		structureFsh.getExtensionFilters().add(filter);
		structureChooser =
			new FileChooserField(
				mCompPaneStructureChooserTitle$,
				structureFsh,
				FileChooserField.SelectionMode2.FILE_OPEN,
				true);
		// loadFields runs last; the text listeners fire during it but see updating set, so the
		// initial fill does not mark the record dirty.
		buildLayout();
		addListeners();
		loadFields();
	}

	// Releases listeners
	public void dispose()
	{
		removeListeners();
	}

	// Creates and lays-out UiObjects
	private void buildLayout()
	{
	    // Set fields to be nullable
	    ccidField.nullAllowedProperty().set(true);
	    weightField.nullAllowedProperty().set(true);
	    iupacField.nullAllowedProperty().set(true);
	    casField.nullAllowedProperty().set(true);
		
		// Initialize required fields
		GridPane requiredPane =
			new GridPane();
		requiredPane.setHgap(UiScale.scale(1.0));
		requiredPane.setVgap(UiScale.scale(1.0));
		// CCID
		requiredPane.add(new Label(mCompPaneCcidLabelText$), 0, 0);
		ccidField.setPrefColumnCount(8);
		// NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the field keeps its preferred 8-column
		// width and does not stretch.
		ccidField.setMaxWidth(Double.NEGATIVE_INFINITY);
		requiredPane.add(ccidField, 1, 0);
		// Name
		requiredPane.add(new Label(mCompPaneNameLabelText$), 0, 1);
		nameField.setPrefColumnCount(25);
		requiredPane.add(nameField, 1, 1);
		// Formula
		requiredPane.add(new Label(mCompPaneFormulaLabelText$), 0, 2);
		formulaField.setPrefColumnCount(25);
		requiredPane.add(formulaField, 1, 2);
		// Weight
		requiredPane.add(new Label(mCompPaneWeightLabelText$), 0, 3);
		weightField.setMaxWidth(Double.NEGATIVE_INFINITY);
		requiredPane.add(weightField, 1, 3);

		// Initialize optional fields
		GridPane optionalPane =
			new GridPane();
		optionalPane.setHgap(UiScale.scale(1.0));
		optionalPane.setVgap(UiScale.scale(1.0));
		// Iupac
		optionalPane.add(new Label(mCompPaneIupacLabelText$), 0, 0);
		iupacField.setPrefColumnCount(25);
		iupacField.setMaxWidth(Double.NEGATIVE_INFINITY);
		optionalPane.add(iupacField, 1, 0);
		// Cas
		optionalPane.add(new Label(mCompPaneCasLabelText$), 0, 1);
		casField.setPrefColumnCount(25);
		casField.setMaxWidth(Double.NEGATIVE_INFINITY);
		optionalPane.add(casField, 1, 1);
		// Inchi
		Label inchiLabel =
			new Label(mCompPaneInchiLabelText$);
		GridPane.setValignment(inchiLabel, VPos.TOP);
		// One scaled unit of top margin, shared by the InChI label and area so the two stay
		// aligned at the top of their row.
		Insets gap = new Insets(UiScale.scale(1.0), 0, 0, 0);
		GridPane.setMargin(inchiLabel, gap);
		optionalPane.add(inchiLabel, 0, 2);
		inchiArea.setPrefColumnCount(25);
		inchiArea.setPrefRowCount(3);
		GridPane.setMargin(inchiArea, gap);
		optionalPane.add(inchiArea, 1, 2);
		// Smiles
		Label smilesLabel =
			new Label(mCompPaneSmilesLabelText$);
		GridPane.setValignment(smilesLabel, VPos.TOP);
		optionalPane.add(smilesLabel, 0, 3);
		smilesArea.setPrefColumnCount(25);
		// Marks the second column as the one that takes spare width, so the single-line fields
		// above widen with it.
		GridPane.setHgrow(smilesArea, Priority.ALWAYS);
		smilesArea.setPrefRowCount(3);
		optionalPane.add(smilesArea, 1, 3);
		// Structure file
		structureChooser.setMaxWidth(Double.MAX_VALUE);
		GridPane.setMargin(structureChooser, new Insets(UiScale.scale(0.5), 0, 0, 0));
		// The chooser spans both columns of row 4 instead of sitting under a label.
		optionalPane.add(structureChooser, 0, 4, 2, 1);

		GroupPane optionalFieldsPane =
			new GroupPane(mCompPaneOptInfoBorderTitle$, optionalPane);
		optionalFieldsPane.setMaxWidth(Double.MAX_VALUE);

		VBox box =
			new VBox(
				UiScale.scale(1.0),
				new Node[]
				{
					new GroupPane(
						mCompPaneReqInfoBorderTitle$, requiredPane),
					optionalFieldsPane,
					statusBar
				});
		box.setAlignment(Pos.CENTER_RIGHT);
		box.setPadding(
			new Insets(
				UiScale.scale(1.0),
				UiScale.scale(2.0),
				0, UiScale.scale(2.0)));
		getChildren().add(new StackPane(new Node[] { box }));
	}

	// Listener initialization
	private void addListeners()
	{
		final CompoundRecord record =
			plugin.getModel();
		// Controller listeners
		stateListener =
			new StateListener()
			{
				// Last structure path seen on an OPT_FIELDS change, so the file check starts only
				// when the path actually changes.
				private String lastStructure = null;

				@Override
				public void stateChanged(Object state)
				{
					// For USER_INPUT the focused field is committed first; if an InChI or SMILES
					// area has focus, the whole identifier map is also posted as an edit. This
					// branch refreshes the status but does not reload the fields.
					if (state.equals(ChangeSource.UpdateCause.USER_INPUT))
					{
						ValueField.commitFocusedField(
							getScene(), false);
						Node focusOwner = getScene().getFocusOwner();
						if (focusOwner == inchiArea || focusOwner == smilesArea)
						{
							plugin.postEdit(collectValues());
						}
						updateStatus();
					}
					else
					{
						// Any other registered key reloads every field from the record after the
						// structure check below.
						if (Property.OPT_FIELDS.equals(state))
						{
							final String structure =
								record.getOptFields().get(IdentifierKey.STRUCTURE);
							// Example: a path change from a.svg to b.svg starts one check; a
							// second OPT_FIELDS change still holding b.svg starts none; a null
							// path clears the flag without a check.
							if (structure != null && !ObjectUtils.equal(lastStructure, structure))
							{
								// Files.exists runs inside BackgroundTask2: call returns the
								// boolean, and onResult stores it in structureMissing and
								// refreshes the status.
								new BackgroundTask2()
								{
									protected Boolean checkStructureMissing()
									{
										return !Files.exists(Paths.get(structure));
									}

									protected void applyStructureMissing(Boolean bool)
									{
										CompoundEditPane.this.structureMissing = bool;
										updateStatus();
									}

									@Override
									protected void onResult(Object result)
									{
										applyStructureMissing((Boolean) result);
									}

									@Override
									protected Object call()
									{
										return checkStructureMissing();
									}
								}
								.start();
							}
							else if (null == structure)
							{
								structureMissing = false;
							}
							// Stored even when null, so a later return to any non-null path is
							// checked again.
							lastStructure = structure;
						}
						loadFields();
					}
				}
			};
		// Registered for the four required properties, the optional-field map, the document file,
		// which feeds the outside-location warning, and the USER_INPUT cause.
		record.addStateListener(
			stateListener,
			Property.CCID,
			Property.COMMON_NAME,
			Property.MOL_FORMULA,
			Property.MOL_WEIGHT,
			Property.OPT_FIELDS,
			DocumentState.StateKey.DOCUMENT_FILE,
			ChangeSource.UpdateCause.USER_INPUT);
		// Control listeners
		ActionHandler actionHandler =
			(ActionEvent event) ->
			{
				Object source = event.getSource();
				// Actions that arrive while loadFields is writing the controls are ignored.
				if (!updating)
				{
					UndoableEdit edit = null;
					if (source == ccidField)
					{
						edit =
							new PropertyEdit(
								plugin,
								Property.CCID,
								ccidField.getValue());
					}
					else if (source == nameField)
					{
						// Name and formula are stored trimmed, e.g. "  benzene " becomes
						// "benzene".
						edit =
							new PropertyEdit(
								plugin,
								Property.COMMON_NAME,
								nameField.getValue().trim());
					}
					else if (source == formulaField)
					{
						edit =
							new PropertyEdit(
								plugin,
								Property.MOL_FORMULA,
								formulaField.getValue().trim());
					}
					else if (source == weightField)
					{
						Number weight =
							weightField.getValue();
						// A cleared weight field gives null, stored as Scale.EMPTY; loadFields
						// maps an empty Scale back to a blank field.
						Scale value =
							(weight == null) ? Scale.EMPTY : new Scale(weight);
						edit =
							new PropertyEdit(
								plugin, Property.MOL_WEIGHT, value);
					}
					else if (
						source == casField ||
						source == iupacField ||
						source == inchiArea ||
						source == smilesArea)
					{
						// The four optional text controls share one edit that replaces the whole
						// identifier map, including the current structure path.
						edit = collectValues();
					}
					// The handler is attached only to the eight controls tested above, and each of
					// them sets edit in one branch.
					assert (edit != null);
					plugin.postEdit(edit);
					// Reloads so the controls show the values as stored, e.g. the trimmed name.
					loadFields();
				}
			};
		ccidField.setOnAction(actionHandler);
		nameField.setOnAction(actionHandler);
		formulaField.setOnAction(actionHandler);
		weightField.setOnAction(actionHandler);
		iupacField.setOnAction(actionHandler);
		casField.setOnAction(actionHandler);
		inchiArea.setOnAction(actionHandler);
		smilesArea.setOnAction(actionHandler);
		// Each text change outside loadFields marks the record dirty and re-validates, so the
		// status follows typing before anything is committed.
		textListener =
			(value, oldValue, newValue) ->
			{
				if (!updating)
				{
					record.setDirty(true);
				}
				updateStatus();
			};
		ccidField.textProperty().addListener(textListener);
		nameField.textProperty().addListener(textListener);
		formulaField.textProperty().addListener(textListener);
		weightField.textProperty().addListener(textListener);
		iupacField.textProperty().addListener(textListener);
		casField.textProperty().addListener(textListener);
		inchiArea.textProperty().addListener(textListener);
		smilesArea.textProperty().addListener(textListener);
		// Structure chooser
		structureChooser.setOnAction(
			(ActionEvent event) ->
			{
				plugin.postEdit(collectValues());
			});
		// Focus matters because updateStatus holds back the missing-required hint while the CCID
		// field has focus and holds a system or low-range id.
		focusListener =
			(value, oldValue, newValue) -> updateStatus();
		ccidField.focusedProperty().addListener(focusListener);
		nameField.focusedProperty().addListener(focusListener);
		formulaField.focusedProperty().addListener(focusListener);
		weightField.focusedProperty().addListener(focusListener);
		inchiArea.focusedProperty().addListener(focusListener);
		smilesArea.focusedProperty().addListener(focusListener);
		// Enter leaves the text areas, Tab and Shift+Tab move focus on
		keyFilter =
			(KeyEvent event) ->
			{
				if (event.getSource() instanceof TextArea)
				{
					// Enter moves focus to the scene root instead of inserting a newline, and
					// consuming the event keeps the area from handling the key.
					if (event.getCode() == KeyCode.ENTER)
					{
						Scene scene = getScene();
						if (scene != null)
						{
							Parent root = scene.getRoot();
							if (root != null)
							{
								root.requestFocus();
							}
						}
						event.consume();
					}
					else if (event.getCode() == KeyCode.TAB && !event.isShiftDown())
					{
						Node next = null;
						if (event.getTarget() == inchiArea)
						{
							next = smilesArea;
						}
						else
						{
							next = structureChooser;
						}
						next.requestFocus();
						event.consume();
					}
					else if (event.getCode() == KeyCode.TAB && event.isShiftDown())
					{
						Node next = null;
						if (event.getTarget() == inchiArea)
						{
							next = casField;
						}
						else
						{
							next = inchiArea;
						}
						next.requestFocus();
						event.consume();
					}
				}
			};
		inchiArea.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
		smilesArea.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
		// Adding, removing or busy changes with isSystem false refresh the status, because the
		// library-match messages depend on library contents.
		overrideListener =
			new SetManagerListener()
			{
				@Override
				public void compoundAdded(
					BaseCompound compound,
					String library,
					boolean isSystem)
				{
					if (!isSystem)
					{
						updateStatus();
					}
				}

				@Override
				public void busyChanged(boolean isSystem)
				{
					if (!isSystem)
					{
						updateStatus();
					}
				}

				@Override
				public void compoundRemoved(
					BaseCompound compound,
					String library,
					boolean isSystem)
				{
					if (!isSystem)
					{
						updateStatus();
					}
				}
			};
		LibraryDatabase
			.getCompoundLibrary().addListener(overrideListener);
		// A change of the override location preference refreshes the outside-location warnings.
		locationListener =
			(key) -> updateStatus();
		Preferences.addListener(
			locationListener,
			"platform.refcards.override.location");
	}

	// Listener removal
	private void removeListeners()
	{
		// Undoes the registrations made in addListeners, on the record, the controls, the library
		// and the preferences.
		plugin.getModel().removeStateListener(stateListener);
		ccidField.setOnAction(null);
		nameField.setOnAction(null);
		formulaField.setOnAction(null);
		weightField.setOnAction(null);
		iupacField.setOnAction(null);
		casField.setOnAction(null);
		inchiArea.setOnAction(null);
		smilesArea.setOnAction(null);
		ccidField.textProperty().removeListener(textListener);
		nameField.textProperty().removeListener(textListener);
		formulaField.textProperty().removeListener(textListener);
		weightField.textProperty().removeListener(textListener);
		iupacField.textProperty().removeListener(textListener);
		casField.textProperty().removeListener(textListener);
		inchiArea.textProperty().removeListener(textListener);
		smilesArea.textProperty().removeListener(textListener);
		structureChooser.setOnAction(null);
		ccidField.focusedProperty().removeListener(focusListener);
		nameField.focusedProperty().removeListener(focusListener);
		formulaField.focusedProperty().removeListener(focusListener);
		weightField.focusedProperty().removeListener(focusListener);
		iupacField.focusedProperty().removeListener(focusListener);
		casField.focusedProperty().removeListener(focusListener);
		inchiArea.focusedProperty().removeListener(focusListener);
		smilesArea.focusedProperty().removeListener(focusListener);
		inchiArea.removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
		smilesArea.removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
		LibraryDatabase
			.getCompoundLibrary()
			.removeListener(overrideListener);
		Preferences.removeListener(locationListener);
	}

	/**
	 * Copies the five optional identifiers into a new map and wraps it as one OPT_FIELDS edit; the
	 * text areas give their raw text, possibly empty, and an empty chooser gives a null structure.
	 */
	final UndoableEdit collectValues()
	{
		Map<IdentifierKey, String> identifierMap =
			new HashMap<>();
		identifierMap.put(IdentifierKey.IUPAC, iupacField.getValue());
		identifierMap.put(IdentifierKey.CAS, casField.getValue());
		identifierMap.put(IdentifierKey.INCHI, inchiArea.getText());
		identifierMap.put(IdentifierKey.SMILES, smilesArea.getText());
		Path selected =
			structureChooser.getFirstPath();
		identifierMap
			.put(IdentifierKey.STRUCTURE, (selected == null) ? null : selected.toString());
		return new PropertyEdit(plugin, Property.OPT_FIELDS, identifierMap);
	}

	/**
	 * Derives validity flags and warning conditions, then picks the first message that applies in
	 * this order: field errors, missing required input, missing structure file, document outside
	 * the override location, image outside it, system id, low-range id, library match, no match.
	 * It also blocks saving while a required value is missing or invalid.
	 */
	final void updateStatus()
	{
		CompoundRecord record = plugin.getModel();
		Number ccid = (Number) ccidField.getValue();
		boolean validCcid = ccidField.isValid() && ccid != null;
		boolean validName =
			nameField.isValid() && !StringUtils2.isBlank(nameField.getValue());
		boolean validFormula =
			formulaField.isValid() && !StringUtils2.isBlank(formulaField.getValue());
		boolean validWeight =
			weightField.isValid() && weightField.getValue() != null;
		// True when MetaCompoundRegistry knows the CCID, i.e. the lookup returns anything other
		// than Compound.NONE.
		boolean system =
            (ccid != null &&
             MetaCompoundRegistry.getByKey(ccid.longValue()) != Compound.NONE);
        // Example: CCID 4200 sets this flag; CCID 100000 does not.
        boolean bratenia =
            ccid != null &&
            ccid.longValue() < 100000L;
		// Linear scan of the whole library, collecting every compound whose CCID equals the
		// field's value.
		Set<BaseCompound> matches = new HashSet<>();
		CompoundLibrary library =
			LibraryDatabase.getCompoundLibrary();
		if (ccid != null)
		{
			for (BaseCompound match : library.getCompounds())
			{
				if (match.getCcid() == ccid.longValue())
				{
					matches.add(match);
				}
			}
		}
		// Needs at least one match and tests only the first in set iteration order.
		boolean matchCustom =
			!matches.isEmpty() && !matches.iterator().next().isValid();
		// The preference is read on every call, so a changed location counts from the next
		// refresh.
		Path overrideLocation =
			Paths.get(
				Preferences.getString("platform.refcards.override.location"));
		boolean imageOutside =
			(structureChooser.getFirstPath() != null) 
				&& (! structureChooser.getFirstPath().startsWith(overrideLocation));
		// Only absolute document paths are compared; a missing or relative file never raises this
		// warning.
		boolean fileOutside = false;
		DocumentFile recordFile = record.getFile();
		if (recordFile != null && recordFile.getPath().isAbsolute())
		{
			fileOutside = !recordFile.getPath().startsWith(overrideLocation);
		}
		// Compose status
		Node focused =
			(getScene() == null) ? null : getScene().getFocusOwner();
		StatusMessage message = null;
		// - Required fields
		if (!validCcid || !validName || !validWeight || !validFormula)
		{
			if (!ccidField.isValid())
			{
				message =
					new StatusMessage(
						ccidField.getDisplayText(false),
						StatusLevel.ERR);
			}
			else if (!weightField.isValid())
			{
				message =
					new StatusMessage(
						weightField.getDisplayText(false),
						StatusLevel.ERR);
			}
			else if (ccidField != focused || !(system || bratenia))
			{
				message =
					new StatusMessage(
						mCompPaneRequireMissingStatus$,
						StatusLevel.INFO);
			}
		}
		// - Optional fields
		if (message == null)
		{
			if (structureMissing)
			{
				message =
					new StatusMessage(
						mCompPaneStructureMissingStatus$,
						StatusLevel.WARN);
			}
			else if (fileOutside)
			{
				message =
					new StatusMessage(
						mCompPaneSavedOutsideStatus$,
						StatusLevel.WARN);
			}
			else if (imageOutside)
			{
				message =
					new StatusMessage(
						mCompPaneSavedImageOutsideStatus$,
						StatusLevel.WARN);
			}
			else if (system)
			{
				String overrideDescription =
					MetaCompoundRegistry
						.getByKey(ccid.longValue()).getDescription();
				message =
					new StatusMessage(
						Messages.printf(
							mCompPaneOverridesSystemStatus$,
							overrideDescription),
						StatusLevel.WARN);
			}
			else if (bratenia)
			{
				message =
					new StatusMessage(
						Messages.printf(
							mCompPaneBrateniaIDStatus$,
							100000L),
						StatusLevel.WARN);
			}
			else if (matchCustom)
			{
				Set<String> descriptions = new HashSet<>();
				for (BaseCompound match : matches)
				{
					descriptions.add(match.getPulseSequence());
				}
				boolean multiple =
					descriptions.size() > 1;
				// One distinct getPulseSequence value gives an OK message naming it; two or more
				// give a WARN with their count, e.g. two values print 2 through the plural text.
				message =
					new StatusMessage(Messages.printf(Messages.pluralize(mCompPaneMatchesCustomStatus$, multiple), (!multiple)
						? descriptions.iterator().next() : Integer.valueOf(descriptions.size())),
					(!multiple) ? StatusLevel.OK : StatusLevel.WARN);
			}
			else
			{
				message =
					new StatusMessage(
						mCompPaneMatchesNoneStatus$, StatusLevel.WARN);
			}
		}
		// An empty record shows no status, whatever message was computed.
		if (message != null && !record.isEmpty())
		{
			statusBar.setStatus(message);
		}
		else
		{
			statusBar.clear();
		}
		// Save is blocked under this class's simple name as the key while any required value
		// fails; the same key with false lifts the block.
		record.setSaveProhibitedBy(!(validCcid && validName && validFormula && validWeight), getClass().getSimpleName());
		// Lock interface
		boolean disable = record.isEditable();
		iupacField.setDisable(!disable);
		casField.setDisable(!disable);
		inchiArea.setDisable(!disable);
		smilesArea.setDisable(!disable);
		structureChooser.setDisable(!disable);
	}

	// Transfers data from model to fields
	final void loadFields()
	{
		// Writes every record value into the controls with updating set, then refreshes the status
		// once. A call made while a load is running returns at once.
		final CompoundRecord record =
			plugin.getModel();
		if (!updating)
		{
			updating = true;
			ccidField.setValue(record.getCcid());
			nameField.setValue(record.getCommonName());
			formulaField.setValue(record.getMolFormula());
			Scale weight =
				record.getWeightType();
			// An empty Scale shows as a blank field, otherwise its value as a Double.
			weightField.setValue(weight.isEmpty() ? null : Double.valueOf(weight.value()));
			Map<IdentifierKey, String>
				identifierMap = record.getOptFields();
			iupacField.setValue(identifierMap.get(IdentifierKey.IUPAC));
			casField.setValue(identifierMap.get(IdentifierKey.CAS));
			String inchi = identifierMap.get(IdentifierKey.INCHI);
			inchiArea.setText((inchi == null) ? "" : inchi);
			String smiles = identifierMap.get(IdentifierKey.SMILES);
			smilesArea.setText((smiles == null) ? "" : smiles);
			String structure = identifierMap.get(IdentifierKey.STRUCTURE);
			// Cleared first, so a record without a structure leaves the chooser empty.
			structureChooser.getSelectedPaths().clear();
			if (structure != null)
			{
				structureChooser.getSelectedPaths().add(Paths.get(structure));
			}
			// The text listeners already ran updateStatus on partly loaded fields; this call sees
			// all of them loaded.
			updateStatus();
			updating = false;
		}
	}
}
