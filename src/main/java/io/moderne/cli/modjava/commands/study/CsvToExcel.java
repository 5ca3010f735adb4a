/*
 * Reads a whole CSV into memory, groups its rows by their first three columns, and writes each
 * group as a separate table through the Excel writer. Each group is first stored as a
 * StoredDataTable in a temporary directory. It is then wrapped with repository properties parsed
 * from those three columns. The directory is deleted afterwards, whether or not writing succeeds.
 */
package io.moderne.cli.modjava.commands.study;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;

import io.moderne.cli.modjava.commands.ModJavaCommand;
import io.moderne.cli.recipe.StoredDataTable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import org.dorlerio.config.ColumnDescriptor;
import org.dorlerio.config.DataTableDescriptor;
import org.dorlerio.polyglot.ProgressBar;

import picocli.CommandLine;

/**
 * Converts a CSV as {@link CsvDataTableWriter} writes it into an Excel workbook: one table per
 * repository, in the sheet named after the CSV file's base name.
 */
@SuppressWarnings("NotNullFieldNotInitialized")
@NoArgsConstructor
@AllArgsConstructor
@CommandLine.Command(name = "csv-to-excel")
public class CsvToExcel extends ModJavaCommand {
    /**
     * This is the input CSV.
     */
    @CommandLine.Parameters(index = "0")
    Path csv;

    /**
     * This is the workbook to write.
     */
    @CommandLine.Parameters(index = "1")
    Path excel;

    @Override
    @SneakyThrows
    public void doRun(ProgressBar progressBar) {
        List<String[]> lines;
        // WRAP_AS_ARRAY reads each row as a plain String[] without a schema, so the header is
        // simply the first row.
        try (MappingIterator<String[]> it = new CsvMapper().enable(CsvParser.Feature.WRAP_AS_ARRAY)
                .readerFor(String[].class).readValues(csv.toFile())) {
            lines = it.readAll();
        }
        // The header is repositoryOrigin, repositoryPath, repositoryBranch, then the table's columns.
        String[] header = lines.get(0);
        String fileName = csv.getFileName().toString();
        // Only the last extension is stripped, so "refactor.java.csv" gives "refactor.java"; a
        // name without a dot is used whole.
        String name = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        // The name serves as both the table's name and its display name. skip(3) drops the
        // repository columns, so the descriptor lists only the table's own columns.
        DataTableDescriptor descriptor = new DataTableDescriptor(name, name,
                Arrays.stream(header).skip(3).map(ColumnDescriptor::new).toList());

        // LinkedHashMap keeps groups in first-appearance order, so tables follow the CSV's order.
        // The three-element list key compares by content, so rows of one repository gather
        // together even when they are not adjacent.
        Map<List<String>, List<Map<String, Object>>> repositories = new LinkedHashMap<>();
        // subList skips the header, so a header-only file yields no groups and no tables.
        for (String[] line : lines.subList(1, lines.size())) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 3; i < header.length; i++) {
                // Values stay strings keyed by header name, and column order follows the header.
                row.put(header[i], line[i]);
            }
            repositories.computeIfAbsent(List.of(line[0], line[1], line[2]), k -> new ArrayList<>()).add(row);
        }

        Path tables = Files.createTempDirectory("csv-to-excel");
        try {
            DataTableWriter writer = new ExcelDataTableWriter(excel, progressBar);
            int n = 0;
            for (Map.Entry<List<String>, List<Map<String, Object>>> repository : repositories.entrySet()) {
                // The counter names the tables "0", "1" and so on, giving each repository a
                // distinct file in the temporary directory.
                StoredDataTable table = new StoredDataTable(tables, String.valueOf(n++));
                table.store(descriptor, repository.getValue());
                writer.writeTable(new RepositoryStoredDataTable(table, properties(repository.getKey())));
            }
        } finally {
            try (Stream<Path> files = Files.walk(tables)) {
                // Reverse order deletes children before their parents, since a directory must be
                // empty before it can be removed.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /**
     * A path "a/b!p1" is path "a/b" in partition "p1", as the CSV writer joins them.
     */
    private static Properties properties(List<String> repository) {
        Properties properties = new Properties();
        properties.setProperty("origin", repository.get(0));
        String path = repository.get(1);
        // indexOf finds the first '!', so "a!b!c" gives path "a" and partition "b!c".
        int bang = path.indexOf('!');
        properties.setProperty("path", bang < 0 ? path : path.substring(0, bang));
        properties.setProperty("partitionName", bang < 0 ? "" : path.substring(bang + 1));
        properties.setProperty("branch", repository.get(2));
        return properties;
    }
}
