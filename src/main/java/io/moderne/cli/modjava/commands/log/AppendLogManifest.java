/*
 * Shared Apache POI helpers for commands that append rows to an Excel manifest. They reopen an
 * existing workbook, build a bold header style and per-type cell styles, and compute the next free
 * row. The next-row count covers both the rows already in the backing workbook and the rows
 * written through its streaming sheet. Styles are keyed by value class, so a caller can pick one
 * by the class of each value it writes.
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
import org.dorlerio.internal.lang.Nullable;

abstract class AppendLogManifest extends ModJavaCommand {
    /**
     * Formats to a fixed 14-digit year-to-second string with no separators.
     */
    protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    @Nullable
    protected static XSSFWorkbook openWorkbook(Path manifest) {
        XSSFWorkbook workbook = null;
        try {
            // An IOException is swallowed, so callers must handle a null workbook rather than an
            // exception.
            workbook = new XSSFWorkbook(Files.newInputStream(manifest));
        } catch (IOException e) {
            // an unreadable or missing manifest yields null
        }
        return workbook;
    }

    protected static CellStyle createHeaderStyle(SXSSFWorkbook workbook) {
        // Bold and color the header with a light blue background
        CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFillForegroundColor(new XSSFColor(new byte[]{(byte) 230, (byte) 234, (byte) 255}, new DefaultIndexedColorMap()));
        // Without a solid pattern, the foreground fill color set above is not rendered.
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerStyle.setFont(headerFont);
        return headerStyle;
    }

    protected static Map<Class<?>, CellStyle> createCellStyles(SXSSFWorkbook workbook) {
        Map<Class<?>, CellStyle> styles = new HashMap<>();

        // Write timestamps in a human-readable format
        CellStyle dateCellStyle = workbook.createCellStyle();
        // Built-in format index 14 is Excel's short date format, so Date cells show only the date
        // part.
        dateCellStyle.setDataFormat((short)14);
        styles.put(Date.class, dateCellStyle);

        // Blue URLs
        CellStyle urlCellStyle = workbook.createCellStyle();
        Font urlFont = workbook.createFont();
        urlFont.setUnderline(Font.U_SINGLE);
        urlFont.setColor(IndexedColors.BLUE.getIndex());
        urlCellStyle.setFont(urlFont);
        styles.put(URI.class, urlCellStyle);

        return styles;
    }

    protected static void writeHeaderCell(Row headerRow, String value, int columnIndex, CellStyle headerStyle) {
        // Write a single column header
        Cell headerCell = headerRow.createCell(columnIndex);
        headerCell.setCellValue(value);
        headerCell.setCellStyle(headerStyle);
    }

    protected static int lastRowIndex(SXSSFSheet manifestSheet) {
        // Reads the same-named sheet from the underlying XSSF workbook, which holds rows that
        // existed before streaming began.
        XSSFSheet xssfSheet = manifestSheet.getWorkbook().getXSSFWorkbook().getSheet(manifestSheet.getSheetName());
        // Sums both last-row indices plus one; for example, a backing last row of 9 and a
        // streaming last row of 0 give 10.
        return xssfSheet.getLastRowNum() + manifestSheet.getLastRowNum() + 1;
    }

}
