/*
 * Writes two repository data tables into one CSV with CsvDataTableWriter, converts it with the
 * csv-to-excel command, and reads the workbook back with Apache POI. The first test checks the
 * sheet's header, the repository columns and the table's own columns row by row. The second checks
 * that a CSV holding only a header gives a successful run and writes no workbook.
 */
package io.moderne.cli.modjava.commands.study;

import io.moderne.cli.modjava.ModJavaRunner;
import io.moderne.cli.recipe.StoredDataTable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dorlerio.config.ColumnDescriptor;
import org.dorlerio.config.DataTableDescriptor;
import org.dorlerio.polyglot.RemoteProgressBarSender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CsvToExcelTest {
    @TempDir
    Path dir;

    @Test
    void convertsOneTablePerRepository() throws Exception {
        Path csv = dir.resolve("study.csv");
        DataTableDescriptor descriptor = new DataTableDescriptor("t", "t", List.of(new ColumnDescriptor("file"), new ColumnDescriptor("count")));
        try (RemoteProgressBarSender bar = new RemoteProgressBarSender(9)) {
            CsvDataTableWriter writer = new CsvDataTableWriter(csv, bar);
            // The first table has an empty partition name and the second has "p1", which selects
            // different repository properties in table below.
            writer.writeTable(table("1", descriptor, List.of(Map.of("file", "A.java", "count", 1), Map.of("file", "B.java", "count", 2)), ""));
            writer.writeTable(table("2", descriptor, List.of(Map.of("file", "C.java", "count", 3)), "p1"));
        }
        Path excel = dir.resolve("study.xlsx");

        ModJavaRunner.Outcome outcome = ModJavaRunner.run(dir.resolve("log"), "csv-to-excel", csv.toString(), excel.toString());

        assertEquals(0, outcome.exitCode(), outcome.all());
        // One "Added" line per repository table, with that table's row count.
        assertTrue(outcome.all().contains("Added 2 rows") && outcome.all().contains("Added 1 rows"), outcome.all());
        try (XSSFWorkbook workbook = new XSSFWorkbook(Files.newInputStream(excel))) {
            // The sheet is looked up by the CSV's base name.
            Sheet sheet = workbook.getSheet("study");
            List<String> rows = new ArrayList<>();
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                // DataFormatter gives each cell as it would be displayed, so a numeric count reads
                // as "1" and the rows can be compared as plain strings.
                row.forEach(c -> cells.add(new DataFormatter().formatCellValue(c)));
                rows.add(String.join(",", cells));
            }
            // The three repository columns come before the table's own columns. A non-empty
            // partition name is joined to the path after "!".
            assertEquals(List.of("repositoryOrigin,repositoryPath,repositoryBranch,file,count",
                    "github.com,org/a,main,A.java,1",
                    "github.com,org/a,main,B.java,2",
                    "github.com,org/b!p1,dev,C.java,3"), rows);
        }
    }

    @Test
    void headerOnlyCsvWritesNoWorkbook() throws Exception {
        Path csv = Files.writeString(dir.resolve("empty.csv"), "repositoryOrigin,repositoryPath,repositoryBranch,file\n");
        Path excel = dir.resolve("empty.xlsx");

        ModJavaRunner.Outcome outcome = ModJavaRunner.run(dir.resolve("log"), "csv-to-excel", csv.toString(), excel.toString());

        assertEquals(0, outcome.exitCode(), outcome.all());
        assertFalse(outcome.all().contains("failure"), outcome.all());
        // With no data rows the command still succeeds, but no file is created at all.
        assertFalse(Files.exists(excel));
    }

    /**
     * Stores the rows under the given table name in the test directory and wraps them with
     * repository properties. An empty partition selects org/a on main; any other selects org/b on
     * dev.
     */
    private RepositoryStoredDataTable table(String name, DataTableDescriptor descriptor, List<?> rows, String partition) {
        StoredDataTable table = new StoredDataTable(dir, name);
        table.store(descriptor, rows);
        Properties properties = new Properties();
        properties.setProperty("origin", "github.com");
        properties.setProperty("path", partition.isEmpty() ? "org/a" : "org/b");
        properties.setProperty("partitionName", partition);
        properties.setProperty("branch", partition.isEmpty() ? "main" : "dev");
        return new RepositoryStoredDataTable(table, properties);
    }
}
