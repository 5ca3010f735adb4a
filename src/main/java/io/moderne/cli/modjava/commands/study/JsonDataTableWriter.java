/*
 * Appends the rows of one repository's stored data table to a JSON file that is left as a complete
 * array after each call. A new file starts with an opening bracket; otherwise the closing bracket
 * from the previous call is cut off and a comma added. Each row is then written as an object led
 * by the repository's origin, path and branch, limited to the names in jsonFields when that list
 * is non-empty, and the array is closed again.
 */
package io.moderne.cli.modjava.commands.study;

import com.fasterxml.jackson.core.util.MinimalPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SequenceWriter;

import io.moderne.cli.Icons;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.dorlerio.internal.StringUtils;
import org.dorlerio.polyglot.ProgressBar;

@AllArgsConstructor
public class JsonDataTableWriter implements DataTableWriter {
    private final Path outputFile;
    private final ProgressBar progressBar;
    private final List<String> jsonFields;

    @SneakyThrows
    @Override
    public final void writeTable(RepositoryStoredDataTable repositoryDataTable) {
        // Blank field names are removed from the caller's list itself; if the list is empty
        // afterwards, all fields are kept.
        jsonFields.removeIf(StringUtils::isBlank);
        List<Map<String, Object>> data = repositoryDataTable.getTable().getRowData();
        if (data.isEmpty()) {
            return;
        }

        long fileSize = outputFile.toFile().length();
        try (FileWriter fileWriter = new FileWriter(outputFile.toFile(), true)) {
            if (fileSize == 0L) {
                fileWriter.write("[\n  ");
            } else {
                try (FileOutputStream fos = new FileOutputStream(outputFile.toFile(), true); FileChannel channel = fos.getChannel()) {
                    // This relies on the file ending with the two characters this method writes
                    // last, so only files it produced can be extended.
                    channel.truncate(fileSize - 2); // Removes "\n]"
                }

                fileWriter.write(",\n  ");
            }

            ObjectMapper mapper = new ObjectMapper();
            // The pretty printer separates successive objects with a newline and two spaces, while
            // the loop writes the comma after each object but the last, so rows come out one
            // object per indented line.
            try (SequenceWriter seqWriter = mapper.writer(new MinimalPrettyPrinter("\n  ")).writeValues(fileWriter)) {
                for (int i = 0; i < data.size(); i++) {
                    Map<String, Object> row = data.get(i);
                    Map<String, Object> allColumns = new LinkedHashMap<>();
                    Properties scmProperties = repositoryDataTable.getProperties();
                    allColumns.put("origin", scmProperties.getProperty("origin", ""));
                    if (!scmProperties.getProperty("partitionName", "").isEmpty()) {
                        allColumns.put("path", scmProperties.getProperty("path", "") + "!" + scmProperties.getProperty("partitionName", ""));
                    } else {
                        allColumns.put("path", scmProperties.getProperty("path", ""));
                    }
                    allColumns.put("branch", scmProperties.getProperty("branch", ""));
                    allColumns.putAll(row);

                    if (!jsonFields.isEmpty()) {
                        // Removing keys through keySet drops those entries from the map, so the
                        // origin, path and branch columns are kept only if named in jsonFields.
                        allColumns.keySet().retainAll(jsonFields);
                    }
                    seqWriter.write(allColumns);

                    if (i < data.size() - 1) {
                        fileWriter.write(",");
                    }
                }
                fileWriter.write("\n]");
            }
        }

        progressBar.intermediateResult(Icons.SUCCESS + " Added " + data.size() + " rows");
    }
}
