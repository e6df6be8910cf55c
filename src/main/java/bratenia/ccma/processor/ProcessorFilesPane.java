/*
 * Side bar pane that lists files matching the CNX extension. A chosen file becomes an
 * OpenFileCommand carrying the path and the current preserve-zoom and preserve-overlays choices,
 * and a directory becomes an OpenPathCommand. The constructor registers a listener on the
 * processor settings that disables the pane whenever a modulet is installed, and dispose removes
 * it. Both choices live in boolean properties passed to addOption, so they are read fresh each
 * time an item is created.
 */
package bratenia.ccma.processor;

import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.services.args.Arguments;
import bratenia.ccma.application.services.files.OpenPathCommand;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.document.state.DocumentPaneBase;
import bratenia.ccma.files.pane.FilesPaneController;
import bratenia.ccma.files.pane.SideBarPane;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.processor.ui.actions.file.OpenFileCommand;
import bratenia.utils.files.FileFilter;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.PathMatcher;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

final class ProcessorFilesPane extends SideBarPane {
	/**
	 * Built once and shared by every instance, since the filter depends only on the extension.
	 */
	private final static PathMatcher cnxMatcher = new FileFilter(FileType.CNX.getExtension());

	private final BooleanProperty preserveZoom = new SimpleBooleanProperty();
	private final BooleanProperty preserveOverlays = new SimpleBooleanProperty();
	private StateListener disableListener = null;

	// construct
	ProcessorFilesPane(ProcessorController controller) {
		super(controller, "processor.filespane.lastdir");

		buildLayout();

		// navigation options
		addOption(preserveZoomOptionName, "processor.filespane.preserve.zoom", preserveZoom);
		addOption(pluralPreserveOverlaysName, "processor.filespane.preserve.overlays", preserveOverlays);
	}

	@Override
	public void detach() {
		// disableListener is unregistered in dispose, which super.detach() runs.
		bindListeners();

		super.detach();
	}

	/**
	 * Removal only works if getProcessorSettings returns the same object that buildLayout added
	 * the listener to.
	 */
	@Override
	public void dispose() {
		// The controller disposes the pane when its window closes; the listener goes with it.
		currentItem().getProcessorSettings().removeListener(disableListener);
		super.dispose();
	}

	protected ProcessorController currentItem() {
		return (ProcessorController)super.getController();
	}

	@Override
	protected PathMatcher createPathMatcher() {
		return cnxMatcher;
	}

	@Override
	protected DocumentPaneBase createItem(Path path) {
		// Guava's ImmutableMap.of rejects null values, so a null path throws here instead of
		// reaching the command.
		Arguments args = new Arguments(ImmutableMap.of(
			"opened.file", path,
			"preserve.zoom", preserveZoom.get(),
			"preserve.overlays", preserveOverlays.get()));

		return new OpenFileCommand(currentItem(), args);
	}

	@Override
	protected Command createNode(Path dir) {
		return new OpenPathCommand(new Arguments(dir));
	}

	private void buildLayout() {
		// disable the pane while a modulet is installed
		OverlayLinesProcessor settings = currentItem().getProcessorSettings();

		// The state argument is ignored; the listener re-reads isModuletInstalled so that the
		// pane's disable flag matches the settings at every notification.
		disableListener = state -> setDisable(settings.isModuletInstalled()); 
		settings.addListener(disableListener, 
			OverlayLinesProcessor.DirtyFlag.MODULET_INSTALLED);
	}

	private void bindListeners() {
	}

	@Override
	protected FilesPaneController getController() {
		return currentItem();
	}
}
