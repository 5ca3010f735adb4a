/*
 * Tests the append-build-log-manifest and append-run-log-manifest commands. They read activity.log
 * under the user home, which is redirected to the temporary directory. The log holds six records,
 * and only those with id X are taken: builds a and b, and runs r and s. Each command runs twice on
 * the same workbook, so the second run's rows must land below the first. Duration, count, date,
 * option and link cells are then checked on the first row of the second run.
 */
package io.moderne.cli.modjava.commands.log;

import io.moderne.cli.modjava.ModJavaRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class AppendLogManifestTest {
    /**
     * X has two builds and two runs, Y has one of each, and Y's records are interleaved with X's
     * to show that filtering is by id.
     */
    static final String X = "20240501103000-x", Y = "20240502000000-y";
    static final LocalDateTime T = LocalDateTime.of(2024, 5, 1, 10, 30);

    @TempDir
    Path dir;

    @BeforeEach
    void home() {
        System.setProperty("user.home", dir.toString());
    }

    /**
     * type fills both the type value and the id key's prefix: "build" gives buildId and "run"
     * gives runId.
     */
    static String record(String type, String id, String path) {
        return ("{'type':'%s','%sId':'%s','repositoryPath':'%s','repositoryBranch':'main','outcome':'Success'," +
                "'buildTime':'PT42S','totalSourceFiles':7,'dependencyResolutionTime':'PT1.5S','organization':'Acme'," +
                "'lstCreationTime':'2024-05-01T10:30:00','recipe':'r.Find','recipeOptions':{'p':'x'},'runTime':'PT12S','errors':2}\n")
                .formatted(type, type, id, path).replace('\'', '"');
    }

    Sheet twice(String sheet, String... args) throws Exception {
        Files.createDirectories(dir.resolve(".moderne/cli"));
        Files.writeString(dir.resolve(".moderne/cli/activity.log"), record("build", X, "a") + record("run", X, "r") +
                record("build", Y, "c") + record("build", X, "b") + record("run", X, "s") + record("run", Y, "t"));
        // Both runs must finish without messages; the second adds its rows under the first run's
        // rows.
        for (int i = 0; i < 2; i++) {
            assertEquals(List.of(), ModJavaRunner.run(dir.resolve("log"), args).messages());
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook(Files.newInputStream(dir.resolve("m.xlsx")))) {
            return workbook.getSheet(sheet);
        }
    }

    static List<String> column(Sheet sheet, int column) {
        // Reads every row, header included, as text, so the column must hold strings in all rows.
        return IntStream.rangeClosed(0, sheet.getLastRowNum()).mapToObj(i -> sheet.getRow(i).getCell(column).getStringCellValue()).toList();
    }

    static void assertDate(LocalDateTime expected, Cell cell) {
        // Checks that the cell's style is a date format as well as its value.
        assertTrue(DateUtil.isCellDateFormatted(cell));
        assertEquals(expected, cell.getLocalDateTimeCellValue());
    }

    @Test
    void buildsAppendBelowExistingRows() throws Exception {
        Sheet sheet = twice("builds", "append-build-log-manifest", dir.resolve("m.xlsx").toString(), X);
        // Header, then a and b from the first run and a and b again from the second.
        assertEquals(List.of("Path", "a", "b", "a", "b"), column(sheet, 2));
        // Row 3 is the first record written by the second run, which is build a.
        Row row = sheet.getRow(3);
        assertEquals(X, row.getCell(0).getStringCellValue());
        assertDate(T, row.getCell(1));
        // PT42S becomes 42 seconds.
        assertEquals(42, row.getCell(5).getNumericCellValue());
        assertEquals(7, row.getCell(10).getNumericCellValue());
        // PT1.5S becomes 1500, a count of milliseconds.
        assertEquals(1500, row.getCell(11).getNumericCellValue());
        // The link is built from repository path, branch and build.log.
        assertEquals("a/main/build.log", row.getCell(12).getHyperlink().getAddress());
    }

    @Test
    void runsAppendBelowExistingRowsWithGivenOrganization() throws Exception {
        Sheet sheet = twice("runs", "append-run-log-manifest", dir.resolve("m.xlsx").toString(), X, "Globex");
        assertEquals(List.of("Path", "r", "s", "r", "s"), column(sheet, 1));
        // The organization passed as an argument replaces the one in every record.
        assertEquals(List.of("Organization", "Globex", "Globex", "Globex", "Globex"), column(sheet, 3));
        Row row = sheet.getRow(3);
        assertDate(T, row.getCell(4));
        // recipeOptions {"p":"x"} is written as "p=x".
        assertEquals("p=x", row.getCell(7).getStringCellValue());
        assertDate(T, row.getCell(8));
        assertEquals(12, row.getCell(9).getNumericCellValue());
        assertEquals(2, row.getCell(12).getNumericCellValue());
        // Run rows link to run.log instead of build.log.
        assertEquals("r/main/run.log", row.getCell(15).getHyperlink().getAddress());
    }

    @Test
    void missingActivityLogWritesNoFile() throws Exception {
        for (String command : List.of("append-build-log-manifest", "append-run-log-manifest")) {
            String all = ModJavaRunner.run(dir.resolve("log"), command, dir.resolve("m.xlsx").toString(), X).all();
            assertFalse(all.contains("failure"), all);
        }
        // Neither command fails without an activity log, and neither creates the workbook.
        assertFalse(Files.exists(dir.resolve("m.xlsx")));
    }
}
