package obbemex.util;

import obbemex.backend.Backend;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;

/**
 * The spreadsheet model: this backend's own copy of a workbook among the resources. Inputs are
 * written into cells, every formula is evaluated again, and the results are read back.
 */
public final class Workbook {
    private final HSSFWorkbook book;
    private final FormulaEvaluator evaluator;
    private Sheet sheet;

    /** Each backend opens its own copy, so the model holds that backend's inputs only. */
    public Workbook(final String file, final Backend backend) {
        try (InputStream in = ServerUtil.openResource("/" + file)) {
            book = new HSSFWorkbook(in);
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        }
        evaluator = book.getCreationHelper().createFormulaEvaluator();
        sheet = book.getSheetAt(0);
    }

    public void selectSheet(final String name) {
        sheet = book.getSheet(name);
    }

    /** Sets each cell to its value (number, text or boolean; "" or null clears it), then evaluates. */
    public void writeCells(final Object... cellsAndValues) {
        for (int i = 0; i < cellsAndValues.length; i += 2) {
            final Cell cell = cell((String) cellsAndValues[i]);
            final Object value = cellsAndValues[i + 1];
            if (value == null || value.equals("")) {
                cell.setBlank();
            } else if (value instanceof Number) {
                cell.setCellValue(((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                cell.setCellValue((Boolean) value);
            } else {
                cell.setCellValue(value.toString());
            }
        }
        evaluator.clearAllCachedResultValues();
        evaluator.evaluateAll();
    }

    /** The cell's text; a number without a needless ".0"; "" where blank. */
    public String readText(final String ref) {
        final Object value = value(ref);
        return value instanceof Double ? BigDecimal.valueOf((Double) value).stripTrailingZeros().toPlainString()
                : value.toString();
    }

    public String readLabel(final String ref) {
        return readText(ref);
    }

    /** The cell's number; 0 where it holds none. */
    public float readFloat(final String ref) {
        final Object value = value(ref);
        return value instanceof Double ? ((Double) value).floatValue() : 0;
    }

    /** The number with one decimal. */
    public float readDecimal(final String ref) {
        return Math.round(readFloat(ref) * 10) / 10f;
    }

    public int readInt(final String ref) {
        return Math.round(readFloat(ref));
    }

    public boolean readBool(final String ref) {
        return Boolean.parseBoolean(readText(ref));
    }

    /** A number, or the text; "" where blank. */
    public Object readValue(final String ref) {
        final Object value = value(ref);
        return value instanceof Double ? (Object) ((Double) value).floatValue() : value;
    }

    /** Double, String or Boolean; "" for a blank or an error. */
    private Object value(final String ref) {
        final Cell cell = cell(ref);
        final CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        if (type == CellType.NUMERIC) {
            return cell.getNumericCellValue();
        } else if (type == CellType.STRING) {
            return cell.getStringCellValue();
        } else if (type == CellType.BOOLEAN) {
            return cell.getBooleanCellValue();
        }
        return "";
    }

    private Cell cell(final String ref) {
        final CellReference at = new CellReference(ref);
        final Row row = sheet.getRow(at.getRow()) != null ? sheet.getRow(at.getRow()) : sheet.createRow(at.getRow());
        return row.getCell(at.getCol()) != null ? row.getCell(at.getCol()) : row.createCell(at.getCol());
    }
}
