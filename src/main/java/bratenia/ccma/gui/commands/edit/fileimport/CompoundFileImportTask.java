/*
 * Imports a compound from an XSS or CCA file into the overlay view. After the compound file is
 * chosen, onPathSelected asks for a spectral environment and keeps it in scale: either a spectrum
 * file loaded into a SpectralAxis or a default axis. loadCompound then reads the file against that
 * axis and regenerates its phase expressions. When a spectrum file was loaded, its path is kept in
 * sourcePath, and onImported adds it as an overlay once the import succeeds. loadCompound requires
 * scale, so it depends on onPathSelected having run first.
 */
package bratenia.ccma.gui.commands.edit.fileimport;

import bratenia.ccma.application.documents.imports.ImportInfo;
import bratenia.ccma.album.compound.CompoundAlbumReader;
import bratenia.ccma.album.compound.SnapshotSelectDialog;
import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.simulation.io.SimulationReader;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.overlay.AddOverlayTask;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.customizer.CustomizerWindow;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.dialog2.SpectralEnvDialog;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.List;

import javafx.stage.FileChooser;

public final class CompoundFileImportTask
extends FileImportTask
{
	// Instance data

	private Path sourcePath;
	/**
	 * Set by chooseScale; null until a spectral environment is chosen.
	 */
	private SpectralAxis scale;

	// Public methods

	public CompoundFileImportTask(MainWindow document, ImportInfo importInfo)
	{
		super(document, importInfo);
		Preconditions.checkArgument(importInfo.isCompoundImport());
		sourcePath = null;
		scale = null;
	}

	// Protected methods

	@Override
	protected final FileChooserHelper createFileChooser()
	{
		FileChooserHelper fileChooser = new FileChooserHelper(getDocument().getUserDirectories());
		fileChooser.setTitle(Messages.importCompoundFileFileChooserTitle$);

		// Set accepted extensions
		FileChooser.ExtensionFilter filter = FileChooserHelper.createFilter(Messages.importCompoundFileFileDialogChooserFilterText$, FileType.XSS.getExtension(), FileType.CCA.getExtension());
		fileChooser.getExtensionFilters().add(filter);
		fileChooser.setSelectedFilter(filter);

		return fileChooser;
	}

	@Override
	protected final void prepareImport(Path pathSelected)
	{
		Preconditions.checkNotNull(pathSelected);

		MainWindow document = getDocument();
		OverlayLinesCustomizer customizer = document.getCustomizer();
		// The customizer is made non-editable and set to clear on load before the import.
		customizer.setEditable(false);
		customizer.setClearOnLoad(true);
		customizer.setEditable(false);
	}

	@Override
	protected final void onPathSelected(Path path)
	{
		super.onPathSelected(path);
		if (! isCancelled())
		{
			// Asked only when the path selection was not cancelled; cancelling the environment
			// dialog cancels the whole task.
			scale = chooseScale();
		}
	}

	@Override
	protected final boolean onImported(Path importedPath)
	{
		boolean result = super.onImported(importedPath);
		// The overlay is added only when a spectrum file supplied the axis, not for the default
		// axis.
		if ((sourcePath != null) && result)
		{
			MainWindow document = getDocument();
			document.runTask(new AddOverlayTask(document, (sourcePath == null) ? null : sourcePath));
		}
		if (! isCancelled())
		{
			if (result)
			{
				getDocument().getCustomizer().setModified(true);
			}
		}
		return result;
	}

	@Override
	protected final String getSimulatingLabel()
	{
		return Messages.importCompoundFileSimulatingText$;
	}

	@Override
	protected final Compound loadCompound(Path pathToXss)
	{
		Preconditions.checkNotNull(pathToXss);
		Preconditions.checkNotNull(scale);

		Compound result = null;
		// The type is chosen by extension; an unknown type is logged and yields null.
		if (FileType.CCA.matches(pathToXss))
		{
			result = readCcaCompound(pathToXss, scale);
		}
		else
		{
			if (FileType.XSS.matches(pathToXss))
			{
				result = readXssCompound(pathToXss, scale);
			}
			else
			{
				Log.log("Unrecognized import file type: " + FileUtils.getFileNameOrSelf(pathToXss));
			}
		}

		// Phase expressions are regenerated against the chosen axis only for a compound that was
		// read while the task is still running.
		if ((result != null) && (! isCancelled()))
		{
			PhaseUtils.regeneratePhaseExpressions(scale, result);
		}

		return result;
	}

	// Private methods

	private SpectralAxis chooseScale()
	{
		SpectralAxis result = null;
		Path filePath = promptForPath();
		if (! isCancelled())
		{
			// When no spectrum file is chosen and the dialog was not cancelled, a default axis is
			// built from a fixed value.
			if (filePath == null)
			{
				//CHECKSTYLE:OFF Magic number
				result = SpectralAxis.createDefault(800.0);
				//CHECKSTYLE:ON
			}
			else
			{
				result = loadScale(filePath);
				if (result != null)
				{
					// sourcePath is recorded only when the spectrum loaded, so a failed load
					// leaves no overlay to add.
					sourcePath = filePath;
				}
			}
		}

		return result;
	}

	private Compound readCcaCompound(Path ccaFile, SpectralAxis scale)
	{
		Preconditions.checkNotNull(scale);
		Preconditions.checkNotNull(ccaFile);

		MainWindow document = getDocument();
		CustomizerWindow delayedWindowParent = document.getCustomizerWindow();
		// A null list means the album could not be read, and the import yields null.
		List<Integer> snapshotSummaries = CompoundAlbumReader.listSnapshotSummaries(ccaFile);
		if (snapshotSummaries == null)
		{
			return null;
		}

		// Exactly two summaries are treated as one snapshot and the first entry is taken; more
		// than two open a chooser; fewer pass -1 as the snapshot target.
		boolean singleSnapshot = snapshotSummaries.size() == 2;
		boolean multiSnapshot = snapshotSummaries.size() > 2;
		Integer chosenSnapshot = null;
		if (singleSnapshot)
		{
			chosenSnapshot = snapshotSummaries.get(0);
		}
		else
		{
			if (multiSnapshot)
			{
				// Progress is closed before the modal chooser opens, and a null choice cancels.
				showProgress((String) null).close();
				SnapshotSelectDialog snapshotChooser = new SnapshotSelectDialog(getDocument(), snapshotSummaries);
				snapshotChooser.showAndWait();
				chosenSnapshot = (Integer) snapshotChooser.getResult();
				if (chosenSnapshot == null)
				{
					setCancelled(true);
				}
			}
			else
			{
				chosenSnapshot = -1;
			}
		}

		Compound result = null;
		if (chosenSnapshot != null)
		{
			// DelayedWindow.EMPTY lets close run unconditionally; a visible window is opened only
			// when the user picked among several snapshots.
			DelayedWindow progress = DelayedWindow.EMPTY;
			if (multiSnapshot)
			{
				progress = DelayedWindow.create(getSimulatingLabel(), delayedWindowParent);
			}
			int target = chosenSnapshot.intValue();
			// The snapshot is extracted at the frequency of the chosen axis.
			result = CompoundAlbumReader.extractSnapshot(ccaFile, target, Double.valueOf(scale.getFrequency()));
			progress.close();
		}

		return result;
	}

	private final Compound readXssCompound(Path xssFile, SpectralAxis scale)
	{
		Preconditions.checkNotNull(xssFile);
		Preconditions.checkNotNull(scale);

		Compound result = null;
		final double frequency = scale.getFrequency();
		SimulationReader privReader = new SimulationReader();
		// The file is read once to check validity before it is read again as a compound against
		// the axis.
		Simulation simulation = (Simulation) privReader.readFile(xssFile);
		if ((simulation != null) && (! simulation.isValid()))
		{
			// Too many spins to simulate: the user is told the limit, not that the file is broken.
			showProgress((String) null).close();
			showTooManySpins(xssFile);
			setCancelled(true);
			return null;
		}
		result = privReader.readSimulation(xssFile, scale);
		if (result != null)
		{
			// The compound name is derived from the file name via replaceExtension, and its source
			// is set from the import info.
			String shortName = FileUtils.replaceExtension(FileUtils.getFileNameOrSelf(xssFile).toString(), null, FileType.XSS.getExtension());
			result.setName(shortName);
			result.setSource(getImportSource());
			assert result.getFrequency() == frequency;
		}

		return result;
	}

	// Prompt user for compound import scale
	private final Path promptForPath()
	{
		// Returns null both on cancel and when the dialog gives no file; callers tell these apart
		// through isCancelled.
		Path result = null;
		SpectralEnvDialog dropDialog = new SpectralEnvDialog(getDocument());
		dropDialog.showAndWait();
		boolean cancelled = dropDialog.wasCancelled();
		if (cancelled)
		{
			setCancelled(true);
		}
		if (! isCancelled())
		{
			result = (Path) dropDialog.getResult();
		}

		return result;
	}

	private final SpectralAxis loadScale(Path filePath)
	{
		Preconditions.checkNotNull(filePath);
		MainWindow document = getDocument();
		CustomizerWindow delayedWindowParent = document.getCustomizerWindow();
		DelayedWindow progress = DelayedWindow.create(Messages.toggleOverlayDelayDialogText$, delayedWindowParent);
		SpectralAxis result = null;
		// Any runtime failure while reading or initializing the spectrum is logged, cancels the
		// task and returns null. The progress window closes in every case, and the user is told
		// the file could not be opened.
		try
		{
			result = new SpectralAxis(CnxFileIo.readSpectrum(filePath));
			result.initialize(false, true);
		}
		catch (RuntimeException e)
		{
			Log.log("Unable to load spectrum file: " + FileUtils.getFileNameOrSelf(filePath) + " (" + e + ")");
			result = null;
			setCancelled(true);
		}
		finally
		{
			progress.close();
		}
		if (result == null)
		{
			showCannotOpen(filePath);
		}

		return result;
	}
}
