/*
 * Converts a comma-separated file into a one-sheet streaming Excel workbook, then renders an HTML
 * page from a bundled template filled with values read from a JSON file. doRun reads every CSV
 * line into a queue, sends the first line to writeHeader and each later line to writeRow. A
 * running record index places each record one row below the header. writeRow picks link or date
 * styles from the style map built by the superclass and from the shared date pattern.
 */
package io.moderne.cli.modjava.commands.devcenter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import com.google.common.io.Resources;
import com.hubspot.jinjava.Jinjava;

import io.moderne.cli.CommandException;
import io.moderne.cli.modjava.commands.log.ExcelFileBuilder;

import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;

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
import org.dorlerio.polyglot.ProgressBar;

import picocli.CommandLine;

/**
 * This command takes a CSV file, whose first line holds the headers, and writes it as an Excel workbook.
 * It then renders an HTML page from a JSON context.
 */
@CommandLine.Command(name = "generate-devcenter")
@NoArgsConstructor
@AllArgsConstructor
public class GenerateDevcenter extends ExcelFileBuilder {

    /**
     * Shared by all runs; the two modules let Jackson bind constructor parameter names and
     * java.time values when reading the JSON context.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new ParameterNamesModule())
            .registerModule(new JavaTimeModule());

    @CommandLine.Parameters(index = "0")
    Path excelInputCsv;

    @CommandLine.Option(names = "--excel-file", required = true)
    Path excelFile;

    @CommandLine.Parameters(index = "1")
    Path htmlContextJson;

    @CommandLine.Option(names = "--html-file", required = true)
    Path htmlFile;

    @Override
    @SneakyThrows
    public void doRun(ProgressBar progressBar) {
        // Keeps at most 1000 rows in memory and flushes older rows to temporary storage, so early
        // rows cannot be read back from the sheet later.
        try (SXSSFWorkbook workbook = new SXSSFWorkbook(null, 1000)) {
            //First create Excel file.
            Map<Class<?>, CellStyle> cellStyleMap = createDataStyles(workbook);
            // The whole CSV is loaded into memory before any row is written.
            Queue<String> queueOfRecords = new ArrayDeque<>(Files.readAllLines(excelInputCsv));
            // An empty CSV produces no Excel file, but the HTML is still generated
            if (!queueOfRecords.isEmpty()) {
                // Splitting is on every comma, so a quoted field that contains a comma becomes
                // several columns.
                List<String> headers = Arrays.asList(queueOfRecords.poll().split(","));
                SXSSFSheet sheet = writeHeader(headers, workbook);

                // Zero-based record index; writeRow adds one, so the first record lands on sheet
                // row 1, just below the header on row 0.
                int rowNum = 0;
                while (!queueOfRecords.isEmpty()) {
                    List<String> record = Arrays.asList(queueOfRecords.poll().split(","));
                    writeRow(record, rowNum++, workbook, sheet, cellStyleMap);
                }

                // Auto size all columns
                try {
                    // A header-only file has last row 0 and skips sizing. The column count comes
                    // from the header row, and a flushed header row yields null, which also skips
                    // sizing.
                    if (sheet.getLastRowNum() > 0 && sheet.getRow(0) != null) {
                        for (int i = 0; i < sheet.getRow(0).getPhysicalNumberOfCells(); i++) {
                            sheet.autoSizeColumn(i);
                        }
                    }
                } catch (Throwable ignore) {
                    // If autoSizeColumn fails for any reason it degrade gracefully
                }

                // With no open options the file is created or truncated before the workbook is
                // written.
                try (OutputStream out = Files.newOutputStream(excelFile)) {
                    workbook.write(out);
                    out.flush();
                }
            }
        }

        //Second create HTML File.
        Map<String, Object> context = objectMapper.readValue(htmlContextJson.toFile(),
                new TypeReference<Map<String, Object>>() {
                });

        // The template is read from the classpath, and any load or render failure becomes a
        // CommandException without a stack trace. A failure while parsing the JSON above is not
        // wrapped this way.
        String htmlTemplate;
        try {
            htmlTemplate = Resources.toString(Resources.getResource("devcenter-template.html"), StandardCharsets.UTF_8);
            htmlTemplate = new Jinjava().render(htmlTemplate, context);
        } catch (Exception e) {
            throw CommandException.builder("Unable to generate DevCenter html").cause(e).showStack(false).build();
        }
        // CREATE with TRUNCATE_EXISTING overwrites any earlier HTML output.
        Files.write(htmlFile, htmlTemplate.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

    }

    /**
     * Creates the single sheet named "repository" and writes the header names into row 0 with the
     * header style.
     */
    private static SXSSFSheet writeHeader(List<String> headers, SXSSFWorkbook workbook) {
        SXSSFSheet sheet = workbook.createSheet("repository");
        // Column tracking must start before rows are flushed; otherwise the later autoSizeColumn
        // calls have no width data.
        sheet.trackAllColumnsForAutoSizing();
        SXSSFRow headerRow = sheet.createRow(0);
        CellStyle headerCellStyle = createHeaderStyle(workbook);

        for (int i = 0; i < headers.size(); i++) {
            writeHeaderCell(headerRow, headers.get(i), i, headerCellStyle);
        }

        return sheet;
    }

    /**
     * Writes one CSV record into sheet row iteration + 1, one cell per field, in field order.
     */
    private static void writeRow(List<String> record, int iteration, SXSSFWorkbook workbook, SXSSFSheet sheet, Map<Class<?>, CellStyle> cellStyleMap) {
        Row row = sheet.createRow(iteration + 1);
        int cellNumInRow = 0;

        for (String currentCell : record) {
            Cell cell = row.createCell(cellNumInRow++);

            try {
                String uri = currentCell;
                if (uri.startsWith("/")) {
                    uri = "file://" + uri;
                }
                if (uri.startsWith("http://") || uri.startsWith("https://") || uri.startsWith("file://")) {
                    // Only well-formed URLs become hyperlinks
                    new URL(uri);
                    CreationHelper createHelper = workbook.getCreationHelper();
                    // Every recognised link, web or file, is created with the FILE link type.
                    Hyperlink link = createHelper.createHyperlink(HyperlinkType.FILE);
                    link.setAddress(currentCell);

                    cell.setCellValue(link.getAddress());
                    cell.setCellStyle(cellStyleMap.get(URI.class));
                    cell.setHyperlink(link);
                }
            } catch (MalformedURLException ignored) {
            }
            // Runs after the link step, so a field that matches the date pattern gets the date
            // style in place of the link style.
            try {
                // Values that parse as a timestamp get the date style
                dateFormat.parse(currentCell);
                cell.setCellStyle(cellStyleMap.get(Date.class));
            } catch (ParseException ignored) {
            }
            // Always stores the raw text, so a link cell keeps the same string as its value.
            cell.setCellValue(currentCell);

        }
    }

    /**
     * Expects fourteen digits: year, month, day, hour, minute and second.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
}
