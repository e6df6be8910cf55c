package bratenia.ccma.binning;

import static bratenia.ccma.dialog.MessageDialog.WARNING_ICON;
import static bratenia.ccma.dialog.MessageDialog.showOk;
import static bratenia.ccma.ui.window.DelayedWindow.CloseMode.CANCEL;
import static bratenia.ccma.filechooser.FileChooserHelper.csvFilter;
import static bratenia.ccma.filechooser.FileChooserHelper.tsvFilter;
import static bratenia.ccma.filechooser.FileChooserHelper.xlsxFilter;
import static bratenia.ccma.filechooser.FileType.CNX;
import static bratenia.ccma.filechooser.FileType.CSV;
import static bratenia.ccma.filechooser.FileType.TSV;
import static bratenia.ccma.filechooser.FileType.XLSX;
import static bratenia.ccma.profiler.compoundtable.columns.ColumnKey.COLOR;
import static bratenia.utils.StringUtils.isEmpty;
import static bratenia.utils.events.FxThreads.runLater;
import static bratenia.utils.export.TableWriter.create;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.transform;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.messages.FeatureDialogs;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.table.ConfigurableTableView;
import bratenia.ccma.client.ui.table.column.ColumnMeta;
import bratenia.ccma.table.cell.ValueTableCell;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.compoundtable.row.RowContext;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.export.TableWriter;
import bratenia.utils.export.TableWriter.Format2;
import bratenia.utils.export.XlsxWriter;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableColumnBase;
import javafx.scene.paint.Color;

/**
 * Exports the Compound Table for the current document, including the currently displayed columns
 *
 */
public final class CompoundTableExport extends AbstractTask {

	/** The application context. */
	private final ProfilerApplication context;

	/** The delay window of the running export, whose Cancel button stops the write. */
	private DelayedWindow delayed = DelayedWindow.EMPTY;

	/**
	 * Instantiate the export operation for the given context.
	 * @param context the context for the export job
	 */
	public CompoundTableExport(final ProfilerApplication context) {
		super(false, false);
		checkNotNull(context);
		this.context = context;
	}

	@Override
	public void run() {
		super.run();
		// Lock out state changes and other operations in the platform
		final OverlayLines state = context.getOverlayLines();
		final ProfilerWindow window = context.getWindow();
		delayed = DelayedWindow.EMPTY;
		// The class name doubles as the operation key, so beginOperation and endOperation must use
		// the same string for the lock to be released.
		final String name = this.getClass().getName();
		try {
			state.beginOperation(name);
			if (!AppContext.getInstance().isActivated()) {
				FeatureDialogs.showFeatureDialog(window);
				setCancelled(true);
			}
			// A cancelled task skips the dialog entirely, so an unactivated install never sees the
			// save chooser.
			final Path outputFile = isCancelled() ? null : chooseOutputPath();
			if (!isCancelled() && outputFile != null) {
				delayed = DelayedWindow.create(
						Messages.exportCompoundTableDelayDialogText$,
						window, CANCEL, false);
				assert !state.getCompoundSelection().isEmpty();
				// When the user cancels during the write, exportTable returns false but no failure
				// dialog is shown; the delay window is closed first so the warning is not hidden
				// behind it.
				if (!exportTable(outputFile) && !isCancelled()) {
					delayed.close();
					showOk(window, Messages.exportCompTableFailureDialogText$,
							Messages.exportCompTableFailureDialogTitle$,
							WARNING_ICON, true);
				}
			}
		} finally {
			// Runs on every path, including early cancellation, where delayed is still the EMPTY
			// placeholder and closing it does nothing.
			delayed.close();
			state.endOperation(name);
		}

	}

	/**
	 * Shows a save dialog for the export file, starting from the document's
	 * output file with an XLSX extension. Cancels the task when no file is
	 * chosen.
	 * @return the chosen output path, or null if none was chosen
	 */
	private Path chooseOutputPath() {
		final DocumentState.DocumentFile outFile = context.getOverlayLines().getOutputFile();
		Path outputPath;
		// A read-only output file keeps its own location; otherwise only its file name is reused,
		// placed in the document's directory.
		if(outFile.isReadOnly()) {
			outputPath = outFile.getPath();
		} else {
			final Path outputName = FileUtils.getFileNameOrSelf(outFile.getPath());
			outputPath = context.getDocument().getDirectory().resolve(outputName);
		}
		// Swaps a CNX extension for XLSX so the suggested name matches the default filter, e.g.
		// "run.cnx" becomes "run.xlsx".
		outputPath = FileUtils.replaceExtension(outputPath, XLSX.getExtension(), CNX.getExtension());

		final FileChooserHelper chooser = new FileChooserHelper(context.getFileContext());
		chooser.setFile(outputPath);
		chooser.getExtensionFilters().setAll(xlsxFilter, csvFilter, tsvFilter);
		chooser.setSelectedFilter(xlsxFilter);
		chooser.setTitle(Messages.exportCompoundTableFCDialogTitle$);
		final Path output = chooser.chooseSaveFile(context.getWindow());
		// Returning null alone is not enough, because run checks isCancelled before using the
		// path.
		if(output == null) setCancelled(true);
		return output;
	}

	/**
	 * Exports the rows and visible columns of the compound table from the
	 * given context to the given output path.
	 * @param outputFile the path to which the table will be written
	 * @return Whether the table was successfully written
	 */
	private boolean exportTable(final Path outputFile) {
		checkNotNull(outputFile);
		// copy the rows and visible columns to be output into lists
		final List<BaseCompound> rows = new BackgroundTask<List<BaseCompound>>() {

			// The table's items and columns are FX-owned lists, so they are copied on the FX
			// thread into immutable lists that the writer thread can read.
			public List<BaseCompound> fetch() {
				return ImmutableList.copyOf(context.getCompoundsPane().getItems());
			}

			@Override
			public Object compute() {
				return fetch();
			}

		}.runAndGet();
		final List<TableColumn<BaseCompound, ?>> columns = new BackgroundTask<List<TableColumn<BaseCompound, ?>>>() {

			public List<TableColumn<BaseCompound, ?>> fetch() {
				return ImmutableList.copyOf(Collections2.filter(
						context.getCompoundsPane().getColumns(),
						column -> ((TableColumnBase<?, ?>)column).isVisible()));
			}

			@Override
			public Object compute() {
				return fetch();
			}

		}.runAndGet();

		// An empty table is reported as a failure rather than writing a header-only file;
		// writeTable also rejects empty input.
		if(rows.size() == 0 || columns.size() == 0) {
			Log.log("ERROR: no table data available to export");
			return false;
		}

		// JavaFX GUI objects - like TableCell -  must be accessed only and always on the JavaFX Application Thread, so to safely access table cell text, we need to manufacture new table cells and rows
		// but since they're UI objects, they have to be made on the FX thread.
		final List<ColumnCell> columnData = new BackgroundTask<List<ColumnCell>>() {

			protected List<ColumnCell> fetch() {
				return ImmutableList.copyOf(transform(columns,
						column -> new ColumnCell((TableColumn<BaseCompound, Object>)column)));
			}

			@Override
			protected Object compute() {
				return fetch();
			}

		}.runAndGet();

		boolean success;
		try {
			// now export to file using the table data
			success = writeTable(outputFile, columnData, rows);
		} finally {
			// dispose of the table cells and rows made for the export
			runLater(() -> {
				for(final ColumnCell col : columnData) col.dispose();
			});
		}
		return success;
	}

	/**
	 * Writes the columns and rows based on the data passed in, as XLSX, TSV or
	 * CSV depending on the file's extension
	 * @param outputFile the Path to write at
	 * @param columns the TableColumns from which to read values
	 * @param rows the rows of the table to write
	 * @return Whether the table was written successfully
	 */
	private boolean writeTable(
			final Path outputFile,
			final List<ColumnCell> columns,
			final List<BaseCompound> rows) {
		checkNotNull(outputFile);
		checkArgument(!columns.isEmpty());
		checkArgument(!rows.isEmpty());

		boolean success = true;
		// Defaults to XLSX when the extension matches none of the three types.
		Format2 format = Format2.XLSX;
		if(XLSX.matches(outputFile)) {
			format = Format2.XLSX;
		} else if(TSV.matches(outputFile)) {
			format = Format2.TSV;
		} else if(CSV.matches(outputFile)) {
			format = Format2.CSV;
		}
		try(
				final OutputStream stream = Files.newOutputStream(outputFile);
				final TableWriter writer = create(stream, format, Preferences.getBoolean("platform.output.tabular.writebom"))) {
			// write the column header
			writer.writeRow(cellValues(null, columns));
			// find which column holds the color values
			final int colorColumn = new BackgroundTask<Integer>() {

				// finds the index of the color column
				protected Integer fetch() {
					// The color column is found by its header text matching the COLOR label; the
					// last match wins and -1 means none, so no cell gets a fill.
					int color = -1;
					for(int i = 0; i < columns.size(); ++i) {
						if(columns.get(i).cellText(null).equals(COLOR.getLabel(false)))
							color = i;
					}
					return color;
				}

				@Override
				protected Object compute() {
					return fetch();
				}

			}.runAndGet();
			int currentRow = 1;
			// Column widths are measured from at most the first 9 data rows, then fixed, so a
			// large table is not re-measured for every row.
			final int firstStyledRows = Math.min(9, rows.size());
			if(writer instanceof XlsxWriter) {
				((XlsxWriter)writer).trackAutoSize(-1);
			}
			for(final BaseCompound row : rows) {
				if(delayed.getCancelToken().isCancelled()) {
					setCancelled(true);
					success = false;
					break;
				}
				final String[] rowValues = cellValues(row, columns);
				for(int i = 0; i < rowValues.length; ++i) {
					// Only XLSX output colors this column; the text is a hex value without "#",
					// and an empty value gets no fill.
					if(i == colorColumn && writer instanceof XlsxWriter) {
						final String color = rowValues[i];
						((XlsxWriter)writer).writeStyledCell(rowValues[i],
								isEmpty(color) ? null : Color.web("#" + color));
						continue;
					}
					writer.writeCell(rowValues[i]);
				}
				// resize columns after the first 9 rows
				if(currentRow == firstStyledRows && writer instanceof XlsxWriter) {
					for(int i = 0; i < columns.size(); ++i) {
						((XlsxWriter)writer).setColumnWidth(i, -1);
					}
					((XlsxWriter)writer).untrackAutoSize(-1);
				}
				++currentRow;
				writer.newRow();
			}
		}
		catch(final IOException e) {
			Log.logWithCause("ERROR while exporting table:", e);
			success = false;
		}
		return success;
	}

	/**
	 * Gets the string values used for display for the given column and row
	 * @param compound the Table data row for which to get values
	 * @param columns the columns to run
	 * @return the String values for each column
	 */
	private String[] cellValues(final BaseCompound compound, final Iterable<ColumnCell> columns) {
		// Each row's text is produced on the FX thread in a single round trip, one value per
		// column in column order.
		return new BackgroundTask<String[]>() {

			public String[] fetch() {
				final List<String> values = new ArrayList<>();
				for(final ColumnCell cell : columns) {
					values.add(cell.cellText(compound));
				}
				return values.toArray(new String[] {});
			}

			@Override
			public Object compute() {
				return fetch();
			}

		}.runAndGet();
	}

	/**
	 * Contains state for running each column to get the printed representation.
	 * Contextual objects are created for an individual table cell on the
	 * JavaFX thread, then disposed on the JavaFX thread.
	 */
	private static class ColumnCell {

		/** The cell being used for text rendering. */
		private final ValueTableCell cell;
		/** The table row being used for text rendering. */
		private final RowContext row;

		/**
		 * Instantiate this Column Cell object to use the given column from the
		 * table
		 * @param column the column from the table for text rendering
		 */
		@SuppressWarnings("unchecked")
		public ColumnCell(final TableColumn<BaseCompound, ?> column) {
			checkNotNull(column);
			// Cells are UI nodes, so construction is asserted to happen on the FX thread.
			FxThreads.assertFxThread(true);
			final ConfigurableTableView<BaseCompound> table = (ConfigurableTableView<BaseCompound>)column.getTableView();
			this.cell = (ValueTableCell)((TableColumn<BaseCompound, Object>)column).getCellFactory().call((TableColumn<BaseCompound, Object>)column);
			this.row = new RowContext((ProfilerApplication)table.getContext());
			// The cell is built from the column's own cell factory so exported text matches what
			// the table shows, and is kept out of registration because it never joins the scene.
			this.cell.suppressRegistration();
			this.cell.updateTableView(table);
			this.cell.updateTableColumn((TableColumn<BaseCompound, Object>)column);
			this.cell.updateTableRow(row);
		}

		/**
		 * Disposes of the underlying objects used to do text rendering
		 */
		public void dispose() {
			// Detaches in the reverse order of attachment before releasing the row context.
			cell.updateTableRow(null);
			cell.updateTableColumn(null);
			cell.updateTableView(null);
			cell.onDetach();
			row.dispose();
		}

		/**
		 * Displays the text representation of the table cell for the given
		 * table row. Must be called on the JavaFX Application Thread.
		 * @param compound the row of the table for which to get text value
		 * @return the String text as it would be displayed in the table
		 */
		@SuppressWarnings("unchecked")
		public String cellText(final BaseCompound compound) {
			FxThreads.assertFxThread(true);
			final TableColumn<BaseCompound, Object> col = cell.getTableColumn();
			if(compound == null) {
				// For a header, falls back to the column metadata label when the column has no
				// visible title.
				return isEmpty(col.getText()) ? ((ColumnMeta<?, ?>)col.getUserData()).getLabel(true) : col.getText();
			}
			final CellDataFeatures<BaseCompound, ?> features = new CellDataFeatures<>(col.getTableView(), col, compound);
			final Object value = ((ObservableValue<Object>)col.getCellValueFactory().call((CellDataFeatures<BaseCompound, Object>)features)).getValue();
			// The row context is set before updateItem so rendering that depends on the row sees
			// the right compound.
			row.setRow(compound, compound == null);
			cell.updateItem(value, value == null);
			return cell.getCellText();
		}
	}


}
