/*
 * Appends one row per build recorded under the given build ID to a "builds" sheet in the Excel
 * workbook at logFile. An existing workbook is loaded through openWorkbook and wrapped in a
 * streaming SXSSFWorkbook, so earlier rows are kept and new rows start after the position
 * nextRowNumber reports. The sheet and its header row are added only when the sheet is absent.
 * Columns are then auto-sized where possible, and the whole workbook is written back over logFile.
 * When ActivityLog returns null for the builds, the file is left untouched.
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
 * Picocli command whose two positional parameters are the workbook path and the build ID.
 */
@SuppressWarnings("NotNullFieldNotInitialized")
@NoArgsConstructor
@AllArgsConstructor
@CommandLine.Command(name = "append-build-log-manifest")
public class AppendBuildLogManifest extends ExcelFileBuilder {
    @CommandLine.Parameters(index = "0")
    Path logFile;

    /**
     * Each build returned for this ID must itself have an ID that begins with a timestamp and a
     * "-", because the start-time column is parsed from that prefix.
     */
    @CommandLine.Parameters(index = "1")
    String buildId;

    /**
     * SneakyThrows lets IOExceptions from reading and writing the workbook escape without a throws
     * clause.
     */
    @Override
    @SneakyThrows
    public void doRun(ProgressBar progressBar) {
        ActivityLog activityLog = new ActivityLog();
        List<ActivityLog.Build> builds = activityLog.builds(buildId);

        if (builds != null) {
            @Nullable XSSFWorkbook existingWorkbook = openWorkbook(logFile);

            // The streaming workbook keeps at most 1000 new rows in memory and flushes older ones
            // to temporary files. A null existingWorkbook, from a missing or unreadable file, is
            // passed straight in.
            try (SXSSFWorkbook buildLogManifest = new SXSSFWorkbook(existingWorkbook, 1000)) {
                Map<Class<?>, CellStyle> styles = createDataStyles(buildLogManifest);

                // Reusing the named sheet is what makes repeated runs append rather than start
                // over.
                SXSSFSheet sheet = buildLogManifest.getSheet("builds");
                if (sheet == null) {
                    sheet = buildLogManifest.createSheet("builds");
                    // Tracking must be switched on before any rows are flushed, so that
                    // autoSizeColumn can still measure them later.
                    sheet.trackAllColumnsForAutoSizing();
                    SXSSFRow row = sheet.createRow(0);

                    CellStyle headerStyle = createHeaderStyle(buildLogManifest);
                    writeHeaderCell(row, "Build ID", 0, headerStyle);
                    writeHeaderCell(row, "Build start time", 1, headerStyle);
                    writeHeaderCell(row, "Path", 2, headerStyle);
                    writeHeaderCell(row, "Branch", 3, headerStyle);
                    writeHeaderCell(row, "Outcome", 4, headerStyle);
                    writeHeaderCell(row, "Build time (sec)", 5, headerStyle);
                    writeHeaderCell(row, "Maven version", 6, headerStyle);
                    writeHeaderCell(row, "Gradle version", 7, headerStyle);
                    writeHeaderCell(row, "Bazel version", 8, headerStyle);
                    writeHeaderCell(row, "Dotnet version", 9, headerStyle);
                    writeHeaderCell(row, "Total sources", 10, headerStyle);
                    writeHeaderCell(row, "Dependency resolution time (ms)", 11, headerStyle);
                    writeHeaderCell(row, "Build log", 12, headerStyle);
                }

                // Each row index is the counter plus one, so if nextRowNumber returns 5, builds
                // land in rows 6, 7 and so on.
                int rowIndex = nextRowNumber(sheet);

                for (ActivityLog.Build build : builds) {
                    Row row = sheet.createRow(rowIndex++ + 1);
                    row.createCell(0).setCellValue(build.getBuildId());
                    try {
                        Cell cell = row.createCell(1);
                        cell.setCellStyle(styles.get(Date.class));
                        // The text before the first "-" is parsed with the yyyyMMddHHmmss pattern.
                        // An ID with no "-" makes substring throw StringIndexOutOfBoundsException,
                        // which this catch does not handle.
                        cell.setCellValue(dateFormat.parse(build.getBuildId().substring(0, build.getBuildId().indexOf("-"))));
                    } catch (ParseException e) {
                        // A prefix that fails to parse aborts the command before anything is
                        // written to logFile.
                        throw RemoteException.builder("Unable to parse build ID into date").cause(e).build();
                    }
                    row.createCell(2).setCellValue(build.getRepositoryPath());
                    row.createCell(3).setCellValue(build.getRepositoryBranch());
                    row.createCell(4).setCellValue(build.getOutcome().toString());
                    row.createCell(5).setCellValue(build.getBuildTime().getSeconds());
                    row.createCell(6).setCellValue(build.getMavenVersion());
                    row.createCell(7).setCellValue(build.getGradleVersion());
                    row.createCell(8).setCellValue(build.getBazelVersion());
                    row.createCell(9).setCellValue(build.getDotnetVersion());
                    row.createCell(10).setCellValue(build.getTotalSourceFiles());
                    Duration dependencyResolutionTime = build.getDependencyResolutionTime();
                    // A missing dependency resolution time is written as an empty text cell;
                    // otherwise the cell holds the time in milliseconds.
                    if (dependencyResolutionTime == null) {
                        row.createCell(11).setCellValue("");
                    } else {
                        row.createCell(11).setCellValue(dependencyResolutionTime.toMillis());
                    }

                    CreationHelper creationHelper = buildLogManifest.getCreationHelper();
                    Hyperlink link = creationHelper.createHyperlink(HyperlinkType.FILE);
                    // The link is a file path built from the repository path and branch and ending
                    // in build.log. The same text is shown in the cell with the link style.
                    link.setAddress(build.getRepositoryPath() + "/" + build.getRepositoryBranch() + "/build.log");
                    Cell cell = row.createCell(12);
                    cell.setCellValue(link.getAddress());
                    cell.setCellStyle(styles.get(URI.class));
                    cell.setHyperlink(link);
                }

                // Any failure during sizing, including on columns of a sheet loaded from the file
                // that were never tracked, is swallowed so the workbook is still saved.
                try {
                    // Sizing runs only when there is a row past the header. It covers as many
                    // columns as the header row has cells, which is 13 for a sheet created here.
                    if (sheet.getLastRowNum() > 0) {
                        if (sheet.getRow(0) != null) {
                            for (int i = 0; i < sheet.getRow(0).getPhysicalNumberOfCells(); i++) {
                                sheet.autoSizeColumn(i);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    // If auto-sizing columns fails, just carry on
                }

                // Files.newOutputStream truncates the file by default, so the full workbook, old
                // rows included, replaces the previous contents.
                try (OutputStream outputStream = Files.newOutputStream(logFile)) {
                    buildLogManifest.write(outputStream);
                    outputStream.flush();
                }

                // dispose deletes the temporary files that held flushed rows; the
                // try-with-resources block then closes the workbook.
                buildLogManifest.dispose();
            }
        }
    }
}
