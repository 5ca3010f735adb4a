/*
 * Runs generate-devcenter on a CSV and a JSON context and checks both outputs. The HTML page
 * carries the title, the cards and their measure rows. The workbook's repository sheet has
 * hyperlinked paths and a date format only on parseable timestamps. With an empty CSV, only the
 * page is written.
 */
package io.moderne.cli.modjava.commands.devcenter;

import io.moderne.cli.modjava.ModJavaRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class GenerateDevcenterTest {
    @TempDir
    Path dir;

    String generate(String csv) throws Exception {
        Files.writeString(dir.resolve("in.csv"), csv);
        // Written with single quotes and converted to double quotes, so the JSON reads cleanly
        // inside a Java string.
        Files.writeString(dir.resolve("context.json"), ("{'title':'Acme DevCenter','cards':[{'name':'Upgrades','measures':" +
                "[{'name':'Java 17','count':3},{'name':'Java 8','count':5}]},{'name':'Security','measures':[{'name':'Fixed','count':11}]}]}")
                .replace('\'', '"'));
        // An empty list means the command sent nothing to the progress-bar port, not even a
        // failure.
        assertEquals(List.of(), ModJavaRunner.run(dir.resolve("log"), "generate-devcenter", dir.resolve("in.csv").toString(),
                dir.resolve("context.json").toString(), "--excel-file", dir.resolve("out.xlsx").toString(),
                "--html-file", dir.resolve("out.html").toString()).messages());
        return Files.readString(dir.resolve("out.html"));
    }

    @Test
    void writesWorkbookAndPage() throws Exception {
        String html = generate("path,created,count\n/src/a,20240501103000,3\nhttps://example.com/b,soon,4\n");
        // Measure names and counts must sit in adjacent table cells, for example "Java 17" then 3.
        for (String text : List.of("Acme DevCenter", "Upgrades", "Java 17</td><td>3", "Java 8</td><td>5", "Security", "Fixed</td><td>11")) {
            assertTrue(html.contains(text), text);
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook(Files.newInputStream(dir.resolve("out.xlsx")))) {
            Sheet sheet = workbook.getSheet("repository");
            // Row numbers start at zero: a header row plus two data rows gives 2.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("created", sheet.getRow(0).getCell(1).getStringCellValue());
            Row first = sheet.getRow(1), second = sheet.getRow(2);
            // Both a file-system path and a URL become hyperlinks on the first column.
            assertEquals("/src/a", first.getCell(0).getHyperlink().getAddress());
            assertEquals("20240501103000", first.getCell(1).getStringCellValue());
            // The cell keeps its text value, but "20240501103000" gets data format 14, one of the
            // workbook's built-in date formats. "soon" keeps format 0, which is General.
            assertEquals(14, first.getCell(1).getCellStyle().getDataFormat());
            assertEquals("https://example.com/b", second.getCell(0).getHyperlink().getAddress());
            assertEquals(0, second.getCell(1).getCellStyle().getDataFormat());
            // Only the path column is linked; the count stays plain text.
            assertNull(second.getCell(2).getHyperlink());
            assertEquals("4", second.getCell(2).getStringCellValue());
        }
    }

    @Test
    void emptyCsvWritesOnlyThePage() throws Exception {
        assertTrue(generate("").contains("Acme DevCenter"));
        // With no rows, no workbook file is created at all.
        assertFalse(Files.exists(dir.resolve("out.xlsx")));
    }
}
