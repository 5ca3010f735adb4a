/*
 * Shared support for the manifest commands. It provides a parser for the timestamp prefix of IDs,
 * loading of an existing workbook, a header style and data styles keyed by value type, header cell
 * writing, and the next free row index. The row index combines the rows loaded from file with the
 * rows added through the streaming sheet.
 */
package io.moderne.cli.modjava.commands.log;

import io.moderne.cli.modjava.commands.ModJavaCommand;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jspecify.annotations.Nullable;

public abstract class ExcelFileBuilder extends ModJavaCommand {
    /**
     * Parses the 14-digit prefix of build and run IDs, from year down to second, in the JVM's
     * default time zone.
     */
    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Any IOException, such as a missing file, yields null; callers pass that straight to the
     * SXSSFWorkbook constructor.
     */
    protected static @Nullable XSSFWorkbook openWorkbook(Path logFile) {
        try {
            return new XSSFWorkbook(Files.newInputStream(logFile));
        } catch (IOException ignored) {
            // No readable workbook, so a new one is started
            return null;
        }
    }

    public static CellStyle createHeaderStyle(SXSSFWorkbook workbook) {
        CellStyle headerStyle = workbook.createCellStyle();
        // Header cells get a solid fill in an explicit RGB colour and a bold font.
        headerStyle.setFillForegroundColor(new XSSFColor(new byte[]{(byte) 230, (byte) 234, (byte) 255}, new DefaultIndexedColorMap()));
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font boldFont = workbook.createFont();
        boldFont.setBold(true);
        headerStyle.setFont(boldFont);
        return headerStyle;
    }

    /**
     * Date.class maps to the style for timestamp columns and URI.class to an underlined blue font
     * for link cells; a new pair of styles is created in the workbook on each call.
     */
    public static Map<Class<?>, CellStyle> createDataStyles(SXSSFWorkbook workbook) {
        Map<Class<?>, CellStyle> styles = new HashMap<>();

        CellStyle dateStyle = workbook.createCellStyle();
        dateStyle.setDataFormat((short) 14);
        styles.put(Date.class, dateStyle);

        CellStyle linkStyle = workbook.createCellStyle();
        Font linkFont = workbook.createFont();
        linkFont.setUnderline(Font.U_SINGLE);
        linkFont.setColor(IndexedColors.BLUE.getIndex());
        linkStyle.setFont(linkFont);
        styles.put(URI.class, linkStyle);

        return styles;
    }

    public static void writeHeaderCell(Row headerRow, String value, int column, CellStyle headerStyle) {
        Cell cell = headerRow.createCell(column);
        cell.setCellValue(value);
        cell.setCellStyle(headerStyle);
    }

    /**
     * Next row number to write, counting both the rows of the underlying XSSFSheet and the rows
     * held by the SXSSFSheet.
     */
    public static int nextRowNumber(SXSSFSheet sheet) {
        // Rows loaded from the file live in the underlying XSSF sheet of the same name, while the
        // streaming sheet knows only rows created through it, so both last-row numbers are added.
        // If they report 9 and 0, the result is 10.
        XSSFSheet xssfSheet = sheet.getWorkbook().getXSSFWorkbook().getSheet(sheet.getSheetName());
        return xssfSheet.getLastRowNum() + sheet.getLastRowNum() + 1;
    }
}
