/*
 * Appends the rows of one repository's stored data table to a CSV file, putting the repository's
 * origin, path and branch from its properties before every row. When the file is still empty, a
 * header line is written first, made of three fixed repository names plus the descriptor's column
 * names; later calls add only data rows. Rows go out through a Jackson sequence writer whose
 * column schema is built from the first row's keys.
 */
package io.moderne.cli.modjava.commands.study;

import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import io.moderne.cli.Icons;
import io.moderne.cli.recipe.StoredDataTable;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.dorlerio.config.ColumnDescriptor;
import org.dorlerio.polyglot.ProgressBar;

@AllArgsConstructor
public class CsvDataTableWriter implements DataTableWriter {
    private final Path outputFile;
    private final ProgressBar progressBar;

    @SneakyThrows
    @Override
    public final void writeTable(RepositoryStoredDataTable repositoryDataTable) {
        List<Map<String, Object>> data = repositoryDataTable.getTable().getRowData();
        // An empty table returns before the file is opened, so it neither creates the file nor
        // writes a header.
        if (data.isEmpty()) {
            return;
        }

        try (FileWriter writer = new FileWriter(outputFile.toFile(), true)) {
            SequenceWriter seqW = null;
            // The writer appends, so a length of zero means a new or empty file, and that is the
            // only case that gets a header.
            long fileSize = outputFile.toFile().length();
            if (fileSize == 0L) {
                StoredDataTable table = repositoryDataTable.getTable();
                // Add the header row
                try {
                    List<String> headers = new ArrayList<>();
                    headers.add("repositoryOrigin");
                    headers.add("repositoryPath");
                    headers.add("repositoryBranch");
                    headers.addAll(table.getDescriptor().getColumns().stream().map(ColumnDescriptor::getName).collect(Collectors.toList()));
                    // The header is written here as one plain joined line; the Jackson schema
                    // below does not turn on header output, so no second header appears.
                    Files.write(outputFile, (String.join(",", headers) + "\n").getBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            for (Map<String, Object> row : data) {
                Map<String, Object> allColumns = new LinkedHashMap<>();
                Properties scmProperties = repositoryDataTable.getProperties();
                allColumns.put("origin", scmProperties.getProperty("origin", ""));
                // A non-empty partition name is joined to the path with '!', e.g. path org/repo
                // and partition sub give org/repo!sub.
                if (!scmProperties.getProperty("partitionName", "").isEmpty()) {
                    allColumns.put("path", scmProperties.getProperty("path", "") + "!" + scmProperties.getProperty("partitionName", ""));
                } else {
                    allColumns.put("path", scmProperties.getProperty("path", ""));
                }
                allColumns.put("branch", scmProperties.getProperty("branch", ""));
                allColumns.putAll(row);

                if (seqW == null) {
                    // Initialize the CSV schema and writer with the headers
                    CsvSchema.Builder schemaBuilder = CsvSchema.builder();
                    // Column order comes from the first row's keys: origin, path, branch, then the
                    // row's own keys in its map's iteration order.
                    for (String currentHeader : allColumns.keySet()) {
                        schemaBuilder.addColumn(currentHeader);
                    }
                    CsvSchema schema = schemaBuilder.build();
                    seqW = new CsvMapper().writerFor(Map.class).with(schema).writeValues(writer);
                }

                // Write the row data
                seqW.write(allColumns);
            }
        }

        progressBar.intermediateResult(Icons.SUCCESS + " Added " + data.size() + " rows");
    }
}
