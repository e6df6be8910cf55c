/*
 * Pane choosing where file dialogs start. Two radio buttons set useStandard, and a read-only field
 * with a Browse button shows and changes the standard folder. The field and the button are enabled
 * only while useStandard is true. Both values are exposed as properties for the caller to load and
 * store, and dispose undoes the bindings and the listener.
 */
package bratenia.ccma.customizer2;

import bratenia.ccma.application.preferences.defaults.PreferenceDefaults;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.prefs.UiStrings;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/**
 * Where a module's file dialogs start: in the folder used last, or always in a standard folder the
 * user picks here.
 */
public class DocumentDirPane extends VBox {
    private final BooleanProperty useStandard = new SimpleBooleanProperty(false);
    /**
     * Starts at the default standard folder.
     */
    private final ObjectProperty<Path> directory = new SimpleObjectProperty<>(Paths.get(PreferenceDefaults.DEFAULT_STANDARD_DOCDIR));
    private final RadioButton lastUsedRadio = new RadioButton(UiStrings.documentDirLastUsedRadioText$);
    private final RadioButton standardRadio = new RadioButton(UiStrings.documentDirStandardRadioText$);
    private final TextField directoryField = new TextField();
    private final Button browseButton = new Button(UiStrings.documentDirBrowseButtonText$);
    /**
     * Held in a field so dispose can remove the same listener instance.
     */
    private final ChangeListener<Path> directoryListener = (o, oldDir, newDir) -> showDirectory();

    public DocumentDirPane() {
        super(UiScale.scale(0.5));
        ToggleGroup group = new ToggleGroup();
        lastUsedRadio.setToggleGroup(group);
        standardRadio.setToggleGroup(group);
        lastUsedRadio.setSelected(true);
        standardRadio.selectedProperty().bindBidirectional(useStandard);
        // These two listeners keep exactly one radio selected even when useStandard is set to
        // false from outside, which would otherwise turn standardRadio off with nothing else in
        // the group selected.
        lastUsedRadio.selectedProperty().addListener((o, was, is) -> standardRadio.setSelected(!is));
        standardRadio.selectedProperty().addListener((o, was, is) -> lastUsedRadio.setSelected(!is));

        directoryField.setEditable(false);
        directoryField.disableProperty().bind(useStandard.not());
        browseButton.disableProperty().bind(useStandard.not());
        browseButton.setOnAction(e -> chooseDirectory());
        directory.addListener(directoryListener);
        // The listener fires only on changes, so the initial folder is shown here.
        showDirectory();

        HBox standardRow = new HBox(UiScale.scale(0.5), standardRadio, directoryField, browseButton);
        HBox.setHgrow(directoryField, Priority.ALWAYS);
        getChildren().addAll(lastUsedRadio, standardRow);
    }

    /** True when the dialogs start in the standard folder. */
    public BooleanProperty useStandardProperty() { return useStandard; }

    /** The standard folder. */
    public ObjectProperty<Path> directoryProperty() { return directory; }

    private void showDirectory() {
        // A null folder shows as an empty field.
        directoryField.setText(directory.get() == null ? "" : directory.get().toString());
    }

    private void chooseDirectory() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(UiStrings.documentDirChooserTitle$);
        Path current = directory.get();
        // The chooser starts in the current folder only if that exists as a directory.
        if (current != null && current.toFile().isDirectory())
            chooser.setInitialDirectory(current.toFile());
        // Without a scene the dialog has no owner window.
        File chosen = chooser.showDialog(getScene() == null ? null : getScene().getWindow());
        // Cancelling the chooser leaves the folder as it was.
        if (chosen != null)
            directory.set(chosen.toPath());
    }

    public void dispose() {
        standardRadio.selectedProperty().unbindBidirectional(useStandard);
        directoryField.disableProperty().unbind();
        browseButton.disableProperty().unbind();
        directory.removeListener(directoryListener);
    }
}
