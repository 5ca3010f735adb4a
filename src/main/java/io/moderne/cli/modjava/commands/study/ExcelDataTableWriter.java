/*
 * Adds the rows of one repository's stored data table to a named sheet of an .xlsx workbook and
 * then rewrites the whole file. The existing file, when readable, is loaded and wrapped in a
 * streaming workbook that keeps 1000 rows in memory. The sheet is found by the descriptor's
 * display name cut to 31 characters, or created with a styled header row. New rows go after those
 * already present, each led by the repository's origin, path and branch, until the row limit;
 * columns are then auto-sized and the workbook saved.
 */
package io.moderne.cli.modjava.commands.study;

import io.moderne.cli.Icons;
import io.moderne.cli.recipe.StoredDataTable;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jspecify.annotations.Nullable;
import org.dorlerio.config.ColumnDescriptor;
import org.dorlerio.config.DataTableDescriptor;
import org.dorlerio.polyglot.ProgressBar;

@AllArgsConstructor
public class ExcelDataTableWriter implements DataTableWriter {

    private final Path outputFile;
    private final ProgressBar progressBar;

    @SneakyThrows
    @Override
    public final void writeTable(RepositoryStoredDataTable repoDataTable) {
        XSSFWorkbook wb = openWorkbook();
        // A null workbook from openWorkbook makes the streaming workbook start from a new empty
        // one, which is how the first call creates the file.
        try (SXSSFWorkbook workbook = new SXSSFWorkbook(wb, 1000)) {
            StoredDataTable table = repoDataTable.getTable();
            DataTableDescriptor descriptor = table.getDescriptor();
            // Excel limits sheet names to 31 characters, so a longer display name keeps only its
            // first 31; createSheet cuts the same way, so later calls find the sheet again.
            String tableName = descriptor.getDisplayName().length() <= 31 ? descriptor.getDisplayName() : descriptor.getDisplayName().substring(0, 31);

            SXSSFSheet sheet = workbook.getSheet(tableName);
            if (sheet == null) {
                sheet = createSheet(workbook, descriptor);
            }
            // Rows already in the existing workbook plus rows still held in the streaming sheet
            XSSFSheet xssfSheet = sheet.getWorkbook().getXSSFWorkbook().getSheet(sheet.getSheetName());
            // writeRow puts the r-th new row at lastRowNum + r with r starting at 1, so the first
            // row written lands one past this sum.
            int lastRowNum = xssfSheet.getLastRowNum() + sheet.getLastRowNum() + 1;

            int r = 0;
            // Data rows
            for (Map<String, Object> row : table.getRowData()) {
                r++;
                // Stay within Excel's maximum number of rows per sheet
                if (lastRowNum + r <= 1_048_575) {
                    writeRow(row, lastRowNum, r, sheet, repoDataTable.getProperties());
                } else {
                    // The count includes the current row: with 10 rows and r reaching 8 here, 10 -
                    // 8 + 1 = 3 rows are reported as truncated.
                    progressBar.intermediateResult(Icons.WARNING + " Truncated " + (table.getRowData().size() - r + 1) + " rows that exceeded the maximum Excel row limit");
                    break;
                }
            }

            // Any failure while sizing, of any Throwable type, only reports a warning; the rows
            // written so far are still saved below.
            try {
                if (sheet.getLastRowNum() > 0) {
                    if (sheet.getRow(0) != null) {
                        // The header row's cell count sets how many columns are sized.
                        for (int i = 0; i < sheet.getRow(0).getPhysicalNumberOfCells(); i++) {
                            sheet.autoSizeColumn(i);
                        }
                        for (int i = 0; i <= sheet.getLastRowNum(); i++) {
                            sheet.getRow(i).setHeight((short) -1);
                        }
                    }
                }
            } catch (Throwable e) {
                progressBar.intermediateResult(Icons.WARNING + " Unable to auto-size '" + tableName + "' columns");
            }

            progressBar.intermediateResult(Icons.SUCCESS + " Added " + table.getRowData().size() + " rows");
            // r stays 0 only for a table with no rows, in which case the file is left as it was.
            if (r > 0) {
                // The stream replaces the file's content with the complete workbook, earlier
                // sheets included.
                try (OutputStream out = Files.newOutputStream(outputFile)) {
                    workbook.write(out);
                    out.flush();
                }
                // dispose removes the temporary files that hold rows the streaming workbook
                // flushed from memory.
                workbook.dispose();
            }
        }
    }

    /**
     * Loads the existing output file as a workbook, returning null when reading fails with an
     * IOException, such as when the file does not exist yet.
     */
    @Nullable
    private XSSFWorkbook openWorkbook() {
        try {
            return new XSSFWorkbook(Files.newInputStream(outputFile));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Fills the sheet row at index lastRowNum + r: cells 0 to 2 hold origin, path (with '!' and
     * the partition name appended when one is set) and branch, then the row's values follow from
     * cell 3 in the map's iteration order. Numbers are stored as doubles, booleans as booleans and
     * anything else as its toString text cut to 32,767 characters, Excel's limit for one cell; a
     * null value leaves the created cell empty.
     */
    private static void writeRow(Map<String, Object> row, int lastRowNum, int r, SXSSFSheet sheet, Properties scmProperties) {
        int c = 0;
        Row dataRow = sheet.createRow(lastRowNum + r);

        Cell cell = dataRow.createCell(c++);
        cell.setCellValue(scmProperties.getProperty("origin", ""));

        if (!scmProperties.getProperty("partitionName", "").isEmpty()) {
            cell = dataRow.createCell(c++);
            cell.setCellValue(scmProperties.getProperty("path", "") + "!" +  scmProperties.getProperty("partitionName", ""));
        } else {
            cell = dataRow.createCell(c++);
            cell.setCellValue(scmProperties.getProperty("path", ""));
        }
        cell = dataRow.createCell(c++);
        cell.setCellValue(scmProperties.getProperty("branch", ""));

        for (Object value : row.values()) {
            cell = dataRow.createCell(c++);
            if (value != null) {
                if (value instanceof Number) {
                    cell.setCellValue(((Number) value).doubleValue());
                } else if (value instanceof Boolean) {
                    cell.setCellValue((Boolean) value);
                } else {
                    String s = value.toString();
                    if (s.length() > 32767) {
                        s = s.substring(0, 32767);
                    }
                    cell.setCellValue(s);
                }
            }

        }
    }

    /**
     * Creates the sheet under the display name cut to 31 characters, turns on auto-size tracking
     * for all its columns, and fills row 0 with bold, solid-filled header cells: repositoryOrigin,
     * repositoryPath and repositoryBranch in columns 0 to 2, then each descriptor column name from
     * column 3, matching the cell order writeRow uses.
     */
    private static SXSSFSheet createSheet(SXSSFWorkbook workbook, DataTableDescriptor dataTableDescriptor) {
        String tableName = dataTableDescriptor.getDisplayName().length() <= 31 ? dataTableDescriptor.getDisplayName() : dataTableDescriptor.getDisplayName().substring(0, 31);

        SXSSFSheet sheet = workbook.createSheet(tableName);
        sheet.trackAllColumnsForAutoSizing();

        // Create the header row
        Row headerRow = sheet.createRow(0);

        // Create a cell style with a colored background for the header
        CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFillForegroundColor(new XSSFColor(new byte[]{(byte) 230, (byte) 234, (byte) 255}, new DefaultIndexedColorMap()));
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // Bold header font
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerStyle.setFont(headerFont);

        // Create the repository columns header and apply the header style
        Cell cell = headerRow.createCell(0);
        cell.setCellValue("repositoryOrigin");
        cell.setCellStyle(headerStyle);

        cell = headerRow.createCell(1);
        cell.setCellValue("repositoryPath");
        cell.setCellStyle(headerStyle);

        cell = headerRow.createCell(2);
        cell.setCellValue("repositoryBranch");
        cell.setCellStyle(headerStyle);

        // Add the column headers and apply the header style
        int colNum = 3;
        for (ColumnDescriptor column : dataTableDescriptor.getColumns()) {
            cell = headerRow.createCell(colNum++);
            cell.setCellValue(column.getName());
            cell.setCellStyle(headerStyle);
        }

        return sheet;
    }
}
