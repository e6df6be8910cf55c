package bratenia.utils.export;

import bratenia.utils.StringUtils2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;

import lombok.SneakyThrows;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * Table writer that produces an XLSX workbook with a single sheet. The workbook is written to the output stream on flush.
 */
public final class XlsxWriter extends TableWriter
{
	/**
	 * Streaming workbook: at most 20 rows stay in memory and older rows are written out, so
	 * earlier rows cannot be read back or changed once 20 newer rows exist.
	 */
	private final SXSSFWorkbook workbook;
	private final OutputStream output;
	private boolean written = false;
	
	private final Map styleCache = new HashMap();
	private CellStyle defaultStyle = null;
	
	public XlsxWriter (OutputStream output) throws UnsupportedEncodingException {
		// The base class needs a Writer, but the workbook itself writes straight to the raw stream
		// on flush.
		super(new OutputStreamWriter(output, StandardCharsets.UTF_8.name()));
		this.output = output;
		workbook = new SXSSFWorkbook(20);
		final Sheet sheet = workbook.createSheet();
		// Row 0 is created up front so the write methods can always find a current row through
		// getLastRowNum.
		sheet.createRow(0);
	}
	
	public void writeStyledCell (String value, Color color) {
		final Sheet sheet = workbook.getSheetAt(0);
		Row r = sheet.getRow(sheet.getLastRowNum());
		// getLastCellNum returns one past the last cell, or -1 for an empty row, so each call
		// appends to the right of the current row.
		Cell c = r.createCell((r.getLastCellNum() == -1) ? 0 : r.getLastCellNum());
		// Null or empty values still take up a cell position, but they get no value and no style.
		if (!StringUtils2.isEmpty(value)) {
			try {
				// Text that parses as a double is stored as a numeric cell so spreadsheets can
				// calculate with it.
				c.setCellValue(Double.parseDouble(value));
			}
			catch (Exception e) {
				// Literal text shaped like _xHHHH_ would be read back as an escaped character, so
				// its underscore is escaped as _x005F_. For example "_x0041_" is stored as
				// "_x005F_x0041_".
				c.setCellValue(value.replaceAll("_x([0-9A-F]{4}_)", "_x005F_x$1"));
			}
			

			CellStyle style;
			
			if (color == null) {
				if (defaultStyle == null) {
					defaultStyle = workbook.createCellStyle();
					final Font font = workbook.createFont();
					defaultStyle.setFont(font);
				}
				style = defaultStyle;
			}
			else {
				// One style per distinct colour is cached, because a workbook holds a limited
				// number of cell styles.
				style = (CellStyle) styleCache.get(color);
				if (style == null) {
					style = workbook.createCellStyle();
					final Font font = workbook.createFont();
					// JavaFX channels range from 0.0 to 1.0 and are scaled to 0-255, so 1.0 gives
					// 255. Casting to byte wraps values above 127 into the signed range while
					// keeping the same bit pattern.
					final byte[] rgb = new byte[] {(byte)(color.getRed() * 255), (byte)(color.getGreen() * 255), (byte)(color.getBlue() * 255)};
					((XSSFFont)font).setColor(new XSSFColor(rgb, null));
					style.setFont(font);
					styleCache.put(color, style);
				}
			}
			c.setCellStyle(style);
		}
	}
	
	/**
	 * This should be a positive integer indicating the default column width, or the argument should be <code>-1</code> to indicate
	 * automatic width adjustment. <br\><br\>If the argument is <code>-1</code>, then <code>index</code> must be non-negative.
	 * @param index the cell index to adjust, or <code>-1</code> to indicate the defualt column.
	 * @param width the new width for the column, or <code>-1</code> to indicate auto-adjust width.
	 */
	public void setColumnWidth (int index, int width) {
		// The default width has no automatic mode, so this combination is rejected.
		if (index == -1 && width == -1) throw new IllegalArgumentException("Cannot set default col width to automatic!");
		Sheet s = workbook.getSheetAt(0);
		if (index == -1) {
			s.setDefaultColumnWidth(width);
		}
		else if (width > 0) {
			// Sheet column widths are measured in 1/256 of a character width, so 12 characters
			// becomes 3072.
			s.setColumnWidth(index, width * 256);
		}
		else if (width < 0) {
			// In a streaming sheet, auto-sizing only works for columns tracked through
			// trackAutoSize before their rows are flushed.
			s.autoSizeColumn(index);
		}
		else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * A negative index tracks every column.
	 */
	public void trackAutoSize (int columnIndex) {
		if (columnIndex < 0) {
			workbook.getSheetAt(0).trackAllColumnsForAutoSizing();
		}
		else {
			workbook.getSheetAt(0).trackColumnForAutoSizing(columnIndex);
		}
	}
	
	/**
	 * A negative index untracks every column.
	 */
	public void untrackAutoSize (int columnIndex) {
		if (columnIndex < 0) {
			workbook.getSheetAt(0).untrackAllColumnsForAutoSizing();
		}
		else {
			workbook.getSheetAt(0).untrackColumnForAutoSizing(columnIndex);
		}
	}
		
	@Override
	public void newRow () {
		final Sheet sheet = workbook.getSheetAt(0);
		sheet.createRow(sheet.getLastRowNum() + 1);
	}
	
	@Override
	public void writeCell (final String value) {
		writeStyledCell(value, null);
	}
	
	@Override
	public void writeMergedRow (String value) { 
		Sheet s = workbook.getSheetAt(0);
		Row r = s.getRow(s.getLastRowNum());
		// Starts a fresh row unless the current row is still empty, so the merged text is always
		// in column 0.
		if (r.getLastCellNum() != -1) { newRow(); r = s.getRow(s.getLastRowNum()); }
		writeCell(value);
		// The merge always covers columns 0 to 7, whatever the table width is.
		s.addMergedRegion(new CellRangeAddress(r.getRowNum(), r.getRowNum(), 0, 7));
		newRow();
	}
	
	@Override
	@SneakyThrows
	public void flush () {
		// The whole workbook is written on the first call only; later calls just flush the
		// base writer.
		if (!written) { workbook.write(output); written = true; }
		super.flush();
	}
	
	@Override
	public void close () throws IOException {
		flush();
		workbook.dispose();
		super.close();
	}
}
