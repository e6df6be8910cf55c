/*
 * Exports rows of text cells as TSV, CSV or XLSX behind one interface: the static factory picks a
 * concrete writer, and callers fill rows with writeCell and end each with newRow, or use writeRow
 * for both. Subclasses emit their bytes through writeRaw into one shared buffered writer, so
 * output is only certain to reach the destination after flush or close.
 */
package bratenia.utils.export;

import com.google.common.base.Preconditions;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import lombok.SneakyThrows;

public abstract class TableWriter implements Closeable, Flushable {

	private final Writer writer;

	public enum Format2 {
		XLSX, TSV, CSV
	}
	
	/**
	 * TSV and CSV share one writer class and differ only in delimiter; the byte order mark flag is
	 * never passed to the XLSX writer.
	 */
	@SneakyThrows
	public static TableWriter create (OutputStream output, Format2 format, boolean writeByteOrderMark) {
		
		TableWriter writer = null;
	
		switch (format) {
	   case TSV:
	   	writer = CsvWriter.create(output, CsvWriter.Delimiter.TAB, writeByteOrderMark);
	      break;
	   case CSV:
	   	writer = CsvWriter.create(output, CsvWriter.Delimiter.COMMA, writeByteOrderMark);
	      break;
	   case XLSX:
	   	writer = new XlsxWriter(output);
	      break;
	   default:
	      break;
		}
		// A format without a case leaves writer null, so this throws instead of returning null.
		Preconditions.checkNotNull(writer);
		return writer;
	}
	
	protected TableWriter (Writer writer) {
		Preconditions.checkNotNull(writer);
		this.writer = new BufferedWriter(writer);
	}
	
	public abstract void newRow () throws IOException;

	public abstract void writeCell (String value) throws IOException;

	public abstract void writeMergedRow (String value) throws IOException;
	
	/**
	 * An empty array still ends the row, producing a blank row.
	 */
	public void writeRow (String... row) throws IOException {
		if (row == null) throw new IllegalArgumentException("null not allowed");
		for (String value : row) writeCell(value);
		newRow();
	}
	
	final protected void writeRaw (String raw) throws IOException { 
		writer.write(raw); 
	}
	
	final protected void writeRaw (int raw) throws IOException { 
		writer.write(raw); 
	}
	
	@Override
	@SneakyThrows
	public void flush () {
		writer.flush();
	}

	@Override
	public void close () throws IOException {
		writer.close();
	}
}
