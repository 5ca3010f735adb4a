/*
 * Appends the builds recorded in the activity log under one build ID to an Excel workbook at
 * logFile, adding a "builds" sheet with a styled header row when the workbook lacks one. doRun
 * loads any existing workbook through readExistingWorkbook and wraps it in a streaming workbook.
 * It then computes the next free row index and writes one row per build, including a parsed start
 * date and a hyperlinked log path. Finally it auto-sizes the columns and writes the whole workbook
 * back over the same file.
 */
package io.moderne.cli.modjava.commands;

import io.moderne.cli.ActivityLog;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteException;

import picocli.CommandLine;

@CommandLine.Command(name = "append-log-manifest")
@AllArgsConstructor
@NoArgsConstructor
public class AppendLogManifest extends ModJavaCommand {

    /**
     * Parses the digits before the first hyphen of a build ID, which must follow this pattern for
     * the date column to be filled.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * The same path is both read as the template workbook and rewritten as the output.
     */
    @CommandLine.Parameters(index = "0")
    Path logFile;

    @CommandLine.Parameters(index = "1")
    String buildId;

    @SneakyThrows
    @Override
    public void doRun(ProgressBar progressBar) {
        ActivityLog activityLog = new ActivityLog();
        List<ActivityLog.Build> builds = activityLog.builds(buildId);
        // A null list means there is nothing to record, so the file is neither created nor
        // rewritten.
        if (builds == null) {
            return;
        }

        @Nullable
        XSSFWorkbook workbook = readExistingWorkbook();
        // When workbook is null, the streaming workbook starts from a new empty workbook. Rows
        // already in the template stay in memory, while new rows beyond the window are flushed to
        // temporary files.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(workbook, 1000)) { // 1000 rows in memory at a time
            SXSSFSheet buildsSheet = wb.getSheet("builds");
            if (buildsSheet == null) {
                buildsSheet = wb.createSheet("builds");
                // Tracking is enabled only for a newly created sheet; a sizing failure on a
                // reopened sheet is swallowed by the catch further down.
                buildsSheet.trackAllColumnsForAutoSizing();
                SXSSFRow headerRow = buildsSheet.createRow(0);

                CellStyle headerCellStyle = wb.createCellStyle();
                // RGB fill colour for the header cells, applied only with the solid pattern set
                // next.
                headerCellStyle.setFillForegroundColor(
                        new XSSFColor(
                                new byte[]{(byte) 230, (byte) 234, (byte) 255},
                                new DefaultIndexedColorMap()));
                headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                Font font = wb.createFont();
                font.setBold(true);
                headerCellStyle.setFont(font);
                writeHeaderCell(headerRow, "Build ID", 0, headerCellStyle);
                writeHeaderCell(headerRow, "Build Start Time", 1, headerCellStyle);
                writeHeaderCell(headerRow, "Path", 2, headerCellStyle);
                writeHeaderCell(headerRow, "Branch", 3, headerCellStyle);
                writeHeaderCell(headerRow, "Outcome", 4, headerCellStyle);
                writeHeaderCell(headerRow, "Build Time (seconds)", 5, headerCellStyle);
                writeHeaderCell(headerRow, "Maven Version", 6, headerCellStyle);
                writeHeaderCell(headerRow, "Gradle Version", 7, headerCellStyle);
                writeHeaderCell(headerRow, "Total Sources", 8, headerCellStyle);
                writeHeaderCell(headerRow, "Build Log", 9, headerCellStyle);
            }

            // Number of existing rows, if any
            XSSFSheet xssfSheet = buildsSheet.getWorkbook().getXSSFWorkbook().getSheet(buildsSheet.getSheetName());
            // Adds the template sheet's last row index to the streaming sheet's. For example, a
            // template last index of 5 and a streaming last index of 0 give rowNum 6, so the first
            // build lands on row 7.
            int rowNum = xssfSheet.getLastRowNum() + buildsSheet.getLastRowNum() + 1;
            for (ActivityLog.Build build : builds) {
                // Each build goes one row past rowNum, and the post-increment keeps consecutive
                // builds on consecutive rows.
                Row row = buildsSheet.createRow(rowNum++ + 1);
                Cell buildIdCell = row.createCell(0);
                buildIdCell.setCellValue(build.getBuildId());

                try {
                    Cell dateCell = row.createCell(1);
                    CellStyle cellStyle = wb.createCellStyle();
                    // Built-in data format index for a date, so Excel displays the parsed value as
                    // a date rather than a serial number.
                    cellStyle.setDataFormat((short) 0xe);
                    dateCell.setCellStyle(cellStyle);
                    // A build ID without a hyphen makes indexOf return -1, and substring then
                    // throws, which this catch does not handle. A ParseException aborts the run
                    // before anything is written.
                    dateCell.setCellValue(DATE_FORMAT.parse(build.getBuildId().substring(0, build.getBuildId().indexOf("-"))));
                } catch (ParseException e) {
                    throw RemoteException.builder("Unable to parse build ID into date").cause(e).build();
                }

                Cell path = row.createCell(2);
                path.setCellValue(build.getRepositoryPath());
                Cell branchCell = row.createCell(3);
                branchCell.setCellValue(build.getRepositoryBranch());
                Cell outcomeCell = row.createCell(4);
                outcomeCell.setCellValue(build.getOutcome().toString());
                Cell buildTimeCell = row.createCell(5);
                // Only whole seconds of the duration are stored; any fraction is dropped.
                buildTimeCell.setCellValue(build.getBuildTime().getSeconds());
                Cell mavenVersion = row.createCell(6);
                mavenVersion.setCellValue(build.getMavenVersion());
                Cell gradleVersion = row.createCell(7);
                gradleVersion.setCellValue(build.getGradleVersion());
                Cell sources = row.createCell(8);
                sources.setCellValue(build.getTotalSourceFiles());
                
                CellStyle linkStyle = wb.createCellStyle();
                Font linkFont = wb.createFont();
                linkFont.setUnderline(Font.U_SINGLE);
                linkFont.setColor(IndexedColors.BLUE.getIndex());
                linkStyle.setFont(linkFont);
                CreationHelper creationHelper = wb.getCreationHelper();
                Hyperlink link = creationHelper.createHyperlink(HyperlinkType.URL);
                // The link target and the displayed cell text are built from the same
                // path/branch/build.log string.
                link.setAddress(build.getRepositoryPath() + "/" + build.getRepositoryBranch() + "/" +
                        "build.log");
                Cell logCell = row.createCell(9);
                logCell.setCellValue(build.getRepositoryPath() + "/" + build.getRepositoryBranch() + "/" +
                        "build.log");
                logCell.setCellStyle(linkStyle);
                logCell.setHyperlink(link);
            }

            try {
                // Sizes as many columns as the header row has cells, and only when the sheet has
                // rows beyond the header and row 0 is still held in memory.
                if ((buildsSheet.getLastRowNum() > 0) && (buildsSheet.getRow(0) != null)) {
                    int cells = buildsSheet.getRow(0).getPhysicalNumberOfCells();
                    for (int i = 0; i < cells; i++) {
                        buildsSheet.autoSizeColumn(i);
                    }
                }
            } catch (Throwable ignored) {
            }

            // Opening the output stream truncates logFile, so the full workbook, old rows
            // included, is rewritten.
            try (OutputStream out = Files.newOutputStream(logFile)) {
                wb.write(out);
                out.flush();
            }
            // Deletes the temporary files that back the flushed rows.
            wb.dispose();
        }
    }

    private static void writeHeaderCell(Row headerRow, String name, int i, CellStyle headerCellStyle) {
        Cell cell = headerRow.createCell(i);
        cell.setCellValue(name);
        cell.setCellStyle(headerCellStyle);
    }

    @Nullable
    private XSSFWorkbook readExistingWorkbook() {
        XSSFWorkbook workbook = null;
        try {
            InputStream inputStream = Files.newInputStream(logFile);
            workbook = new XSSFWorkbook(inputStream);
        } catch (IOException ignored) {
        }
        return workbook;
    }

}
