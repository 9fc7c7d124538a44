/*
 * Tests for Analyzer. The scan test writes zipped JSON reports into test-output/reports under the
 * working directory, runs Analyzer.main with standard output captured, then checks the printed
 * summary, the corrupted-archive messages and the stats file written beside the reports. The
 * second test checks that deleteDirectory empties nested folders but leaves the root folder in
 * place.
 */
package main.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scan test runs in target/scan (surefire's workingDirectory), where it fills test-output/reports.
 */
public class AnalyzerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Closing the stream through try-with-resources finishes the archive before toByteArray, so
     * the returned bytes form a complete one-entry zip.
     */
    private static byte[] zip(String entryName, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            zos.putNextEntry(new ZipEntry(entryName));
            zos.write(text.getBytes());
        }
        return bytes.toByteArray();
    }

    /**
     * Result and suite are nested under report.activity.activity and concatenated without
     * escaping, so neither may contain a quote.
     */
    private static byte[] report(String result, String suite) throws IOException {
        return zip("report.json", "{\"report\":{\"activity\":{\"activity\":{\"result\":\"" + result
            + "\",\"testsuitename\":\"" + suite + "\"}}}}");
    }

    @Test
    public void scanCountsListsAndReportsCorruptedArchivesOnce() throws IOException {
        // Creating the folder and then emptying it means files from an earlier run cannot change
        // the counts below.
        File reports = new File("test-output/reports");
        reports.mkdirs();
        Analyzer.deleteDirectory(reports);
        // Five thousand hex numbers make a long, varied text, so the compressed entry is large
        // enough for halving the archive to cut into its data.
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 5000; i++) {
            big.append(Integer.toHexString(i * 7919));
        }
        byte[] whole = zip("report.json", big.toString());
        Files.write(reports.toPath().resolve("login.zip"), report("SUCCESS", "Login"));
        Files.write(reports.toPath().resolve("checkout.zip"), report("FAILED", "Checkout"));
        Files.write(reports.toPath().resolve("search.zip"), report("SKIPPED", "Search"));
        Files.write(reports.toPath().resolve("badjson.zip"), zip("report.json", "not json"));
        Files.write(reports.toPath().resolve("nosuite.zip"),
            zip("report.json", "{\"report\":{\"activity\":{\"activity\":{\"result\":\"SUCCESS\"}}}}"));
        Files.write(reports.toPath().resolve("noreport.zip"), zip("other.txt", "hello"));
        // cut off inside report.json's compressed data
        Files.write(reports.toPath().resolve("truncated.zip"), Arrays.copyOf(whole, whole.length / 2));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The finally block restores the real stdout even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            Analyzer.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // Login, Checkout and Search are counted as analyzed (3), and SKIPPED counts toward PASSED
        // with SUCCESS (2). The badjson, nosuite and truncated archives are reported as corrupted
        // rather than counted.
        String summary = "Number of test guides ANALYZED:3\nNumber of test guides PASSED:2\n"
            + "Number of test guides FAILED:1\n\nThis is the list of the FAILED test guides:\n"
            + "001) Checkout is FAILED. You can find the report in file checkout.zip\n";
        String corrupted = "truncated.zip is corrupted, you need to manually check it.\n";
        String printed = out.toString();
        assertTrue(printed, printed.contains(summary));
        assertTrue(printed.contains(corrupted) && printed.contains("badjson.zip is corrupted"));
        assertTrue(printed.contains("nosuite.zip is corrupted"));
        // Equal first and last positions prove the message appears exactly once.
        assertEquals(printed.indexOf(corrupted), printed.lastIndexOf(corrupted));
        assertFalse(new File("output").exists());

        // The stats file name is eight digits, a dash, six digits and a fixed suffix. The test
        // reads the first match.
        File[] stats = reports.listFiles((dir, name) -> name.matches("\\d{8}-\\d{6}-execution-stats\\.txt"));
        String text = new String(Files.readAllBytes(stats[0].toPath()));
        assertTrue(text, text.contains(summary + "\nThis is the list of the PASSED test guides:\n"));
        assertEquals(text.indexOf(corrupted), text.lastIndexOf(corrupted));
        // Text before "Results of" must already hold the corrupted messages, so they come before
        // the per-suite results.
        String head = text.substring(0, text.indexOf("Results of"));
        assertTrue(head.contains(corrupted) && head.contains("badjson.zip is corrupted"));
        String passed = text.substring(text.indexOf("PASSED test guides:"));
        assertTrue(passed.contains(") Login is SUCCESS") && passed.contains(") Search is SKIPPED"));
        assertFalse(passed.contains("noreport.zip") || passed.contains("Checkout"));
    }

    @Test
    public void deleteDirectoryEmptiesNestedFolders() throws IOException {
        File root = tmp.newFolder("root");
        new File(root, "a/b").mkdirs();
        new File(root, "a/b/x.txt").createNewFile();
        new File(root, "y.txt").createNewFile();
        Analyzer.deleteDirectory(root);
        assertTrue(root.isDirectory());
        assertArrayEquals(new String[0], root.list());
    }
}
