/*
 * Appends one row per recipe run recorded under the given run ID to a "runs" sheet in the Excel
 * workbook at logFile, adding the sheet and its header row when the sheet is absent. The flow
 * mirrors the build manifest: load the existing workbook, wrap it in a streaming workbook, place
 * new rows after nextRowNumber, auto-size columns where possible, then overwrite the file. Run
 * data differs in that an optional organization name can override each run's own organization.
 * Missing numeric values are written as 0. If ActivityLog returns null for the runs, nothing is
 * changed.
 */
package io.moderne.cli.modjava.commands.log;

import io.moderne.cli.ActivityLog;

import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jspecify.annotations.Nullable;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteException;

import picocli.CommandLine;

/**
 * Picocli command with positional parameters for the workbook path, the run ID and an optional
 * organization name.
 */
@SuppressWarnings("NotNullFieldNotInitialized")
@NoArgsConstructor
@AllArgsConstructor
@CommandLine.Command(name = "append-run-log-manifest")
public class AppendRunLogManifest extends ExcelFileBuilder {
    @CommandLine.Parameters(index = "0")
    Path logFile;

    @CommandLine.Parameters(index = "1")
    String runId;

    /**
     * With arity 0..1 this argument may be omitted. When given, it replaces every run's
     * organization in column 3.
     */
    @CommandLine.Parameters(index = "2", arity = "0..1")
    @Nullable String organizationName;

    /**
     * Builds a fresh ActivityLog and hands it to appendRuns, which carries the SneakyThrows for
     * workbook I/O.
     */
    @Override
    public void doRun(ProgressBar progressBar) {
        ActivityLog activityLog = new ActivityLog();
        appendRuns(activityLog);
    }

    @SneakyThrows
    private void appendRuns(ActivityLog activityLog) {
        List<ActivityLog.Run> runs = activityLog.runs(runId);
        // A null list means nothing to record, so logFile is neither opened nor rewritten.
        if (runs != null) {
            @Nullable XSSFWorkbook existingWorkbook = openWorkbook(logFile);

            // The window keeps 1000 new rows in memory, with older rows flushed to temporary
            // files; a null existingWorkbook comes from a missing or unreadable file.
            try (SXSSFWorkbook runLogManifest = new SXSSFWorkbook(existingWorkbook, 1000)) {
                Map<Class<?>, CellStyle> styles = createDataStyles(runLogManifest);

                SXSSFSheet runsSheet = runLogManifest.getSheet("runs");
                if (runsSheet == null) {
                    runsSheet = runLogManifest.createSheet("runs");
                    // Tracking has to start before rows are flushed, or autoSizeColumn cannot
                    // measure them.
                    runsSheet.trackAllColumnsForAutoSizing();
                    SXSSFRow row = runsSheet.createRow(0);

                    CellStyle headerStyle = createHeaderStyle(runLogManifest);
                    writeHeaderCell(row, "Run ID", 0, headerStyle);
                    writeHeaderCell(row, "Path", 1, headerStyle);
                    writeHeaderCell(row, "Branch", 2, headerStyle);
                    writeHeaderCell(row, "Organization", 3, headerStyle);
                    writeHeaderCell(row, "LST build time", 4, headerStyle);
                    writeHeaderCell(row, "LST weight", 5, headerStyle);
                    writeHeaderCell(row, "Recipe", 6, headerStyle);
                    writeHeaderCell(row, "Recipe options", 7, headerStyle);
                    writeHeaderCell(row, "Run start time", 8, headerStyle);
                    writeHeaderCell(row, "Run time (sec)", 9, headerStyle);
                    writeHeaderCell(row, "Outcome", 10, headerStyle);
                    writeHeaderCell(row, "Files with results", 11, headerStyle);
                    writeHeaderCell(row, "Error count", 12, headerStyle);
                    writeHeaderCell(row, "Datatables produced", 13, headerStyle);
                    writeHeaderCell(row, "Dependency resolution time (ms)", 14, headerStyle);
                    writeHeaderCell(row, "Run log", 15, headerStyle);
                }

                // New rows go at the counter plus one, so a result of 5 places runs in rows 6, 7
                // and onward.
                int rowIndex = nextRowNumber(runsSheet);

                for (ActivityLog.Run run : runs) {
                    Row row = runsSheet.createRow(rowIndex++ + 1);
                    row.createCell(0).setCellValue(run.getRunId());
                    row.createCell(1).setCellValue(run.getRepositoryPath());
                    row.createCell(2).setCellValue(run.getRepositoryBranch());
                    // When organizationName is null, the run's own organization is used.
                    row.createCell(3)
                            .setCellValue(Optional.ofNullable(organizationName)
                                    .orElse(run.getOrganization()));
                    {
                        Cell cell = row.createCell(4);
                        cell.setCellStyle(styles.get(Date.class));
                        // The LST creation time shares the date style with the run start time.
                        cell.setCellValue(run.getLstCreationTime());
                    }
                    // A null weight is written as 0.
                    row.createCell(5).setCellValue(Optional.ofNullable(run.getWeight()).orElse(0));
                    row.createCell(6).setCellValue(run.getRecipe());
                    // Options are joined in the map's iteration order, so {a=1, b=x} gives "a=1,
                    // b=x", and an empty map gives an empty cell.
                    String recipeOptions = run.getRecipeOptions().entrySet().stream()
                            .map(e -> e.getKey() + "=" + e.getValue())
                            .collect(Collectors.joining(", "));
                    row.createCell(7).setCellValue(recipeOptions);
                    try {
                        Cell cell = row.createCell(8);
                        cell.setCellStyle(styles.get(Date.class));
                        // The run start time is parsed from the run ID text before its first "-"
                        // using yyyyMMddHHmmss. An ID without "-" throws
                        // StringIndexOutOfBoundsException from substring, which this catch does
                        // not handle.
                        cell.setCellValue(dateFormat.parse(run.getRunId().substring(0, run.getRunId().indexOf("-"))));
                    } catch (ParseException e) {
                        // An unparsable prefix stops the command before the file is rewritten.
                        throw RemoteException.builder("Unable to parse run ID into date").cause(e).build();
                    }
                    // A null run time becomes 0, and any fraction of a second is dropped.
                    row.createCell(9).setCellValue(Optional.ofNullable(run.getRunTime()).map(Duration::getSeconds)
                            .orElse(0L));
                    row.createCell(10).setCellValue(run.getOutcome().toString());
                    // Columns 11 to 14 write 0 for a missing value, whereas the build manifest
                    // leaves a missing dependency resolution time blank.
                    row.createCell(11).setCellValue(run.getFilesWithResults() == null ? 0 :
                            run.getFilesWithResults());
                    row.createCell(12).setCellValue(run.getErrors() == null ? 0 : run.getErrors());
                    row.createCell(13).setCellValue(run.getDataTables() == null ? 0 : run.getDataTables());
                    row.createCell(14).setCellValue(run.getDependencyResolutionTime() == null ? 0 :
                            run.getDependencyResolutionTime().toMillis());
                    {
                        CreationHelper creationHelper = runLogManifest.getCreationHelper();
                        Hyperlink link = creationHelper.createHyperlink(HyperlinkType.FILE);
                        // A file link built from the repository path and branch points at run.log,
                        // and its text is shown in the cell.
                        link.setAddress(run.getRepositoryPath() + "/" + run.getRepositoryBranch() + "/run.log");
                        Cell cell = row.createCell(15);
                        cell.setCellValue(link.getAddress());
                        cell.setCellStyle(styles.get(URI.class));
                        cell.setHyperlink(link);
                    }
                }

                // Sizing errors, including untracked columns on a sheet loaded from the file, are
                // ignored so the save still happens.
                try {
                    // Sizing covers as many columns as the header row has cells, 16 for a sheet
                    // created here, and only when a row follows the header.
                    if (runsSheet.getLastRowNum() > 0) {
                        if (runsSheet.getRow(0) != null) {
                            for (int i = 0; i < runsSheet.getRow(0).getPhysicalNumberOfCells(); i++) {
                                runsSheet.autoSizeColumn(i);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    // If auto-sizing columns fails, just carry on
                }

                // The default open options truncate logFile, so the full workbook replaces the
                // previous contents.
                try (OutputStream outputStream = Files.newOutputStream(logFile)) {
                    runLogManifest.write(outputStream);
                    outputStream.flush();
                }

                // Removes the temporary files backing flushed rows before the workbook is closed.
                runLogManifest.dispose();
            }
        }
    }
}
