/*
 * Scans every file in test-output/reports as a ZIP archive, extracts its report.json into a
 * scratch output folder, and reads the suite name and result from the nested
 * report.activity.activity object. Unreadable archives and reports are printed and collected as
 * error lines; readable ones become TestFile records and update the analyzed, passed and failed
 * counters. After the loop the scratch folder is removed, a summary with the failed list is
 * printed, and a timestamped stats file listing errors, counters, failed and passed suites is
 * written back into the reports folder.
 */
package main.java;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Analyzer {
    public static void main(String[] args) throws IOException {
        /* create list of test files */
        List<TestFile> testFiles = new ArrayList<>();
        /* list of corrupted files */
        List<String> errToPrint = new ArrayList<>();
        // Scratch folder shared by all archives; each report.json lands at the same path inside it
        // and is overwritten by the next archive that has one.
        Path outDir = Paths.get("output");
        /* create a temporary directory to extract report file */
        Files.createDirectories(outDir);
        /* stats to print */
        int numExec = 0;
        int numFail = 0;
        int numPass = 0;
        /* path of the reports folder */
        String reportsPath = "test-output/reports";
        File reportsFolder = new File(reportsPath);
        File[] listOfReports = reportsFolder.listFiles();
        // listFiles returns null when the path is missing or not a directory, so the just-created
        // output folder is removed before failing.
        if (listOfReports == null) {
            Files.delete(outDir);
            throw new IOException(reportsPath + " is not a folder");
        }
        /* iterate on list of reports */
        for (int i = 0; i < listOfReports.length; i++) {
            String zipFileName = reportsPath + "/" + listOfReports[i].getName();
            // Stays false for an archive without an entry named exactly report.json, which is then
            // skipped with no error line.
            boolean reportFound = false;
            /* open zip file */
            try (FileInputStream fis = new FileInputStream(zipFileName); ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
                ZipEntry entry;
                /* iterate on entries */
                while ((entry = zis.getNextEntry()) != null) {
                    /* extract report.json from zip */
                    if(entry.getName().equals("report.json")) {
                        reportFound = true;
                        Path filePath = outDir.resolve(entry.getName());
                        int size;
                        byte[] buffer = new byte[2048];
                        try (FileOutputStream fos = new FileOutputStream(filePath.toFile());
                        BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length)) {
                            // Reading from the ZipInputStream returns only the bytes of the
                            // current entry and -1 at its end, so the copy stops at the entry
                            // boundary.
                            while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                                bos.write(buffer, 0, size);
                            }
                            bos.flush();
                        }
                    }
                }
                zis.closeEntry();
                fis.close();
            } catch (IOException e) {
                /* corrupted ZIP file: its report, even if extracted, is not read */
                reportFound = false;
                String error = listOfReports[i].getName() + " is corrupted, you need to manually check it.";
                System.out.println(error);
                errToPrint.add(error);
            }
            /* if file is found, read it */
            if(reportFound) {
                JSONParser jsonParser = new JSONParser();
                try (FileReader reader = new FileReader(outDir.resolve("report.json").toFile())) {
                    // A missing key yields null and a wrong type a failed cast; both land in the
                    // catch below, as listed there.
                    JSONObject root = (JSONObject) jsonParser.parse(reader);
                    JSONObject activity = (JSONObject) root.get("report");
                    activity = (JSONObject) activity.get("activity");
                    activity = (JSONObject) activity.get("activity");
                    String result = activity.get("result").toString();
                    String testName = activity.get("testsuitename").toString();
                    // Only the exact string FAILED counts as a failure; any other result string is
                    // counted as passed.
                    if(result.equals("FAILED")) {
                        numFail++;
                    } else {
                        numPass++;
                    }
                    // Order is the count of reports parsed so far, so the first successful report
                    // gets 0, the second 1, and failed parses take no number.
                    TestFile t = new TestFile(listOfReports[i].getName(), testName, result, numExec);
                    testFiles.add(t);
                    numExec++;
                } catch (IOException | ParseException | ClassCastException | NullPointerException e) {
                    /* File found but corrupted, not a json, or without the result and suite name */
                    String error = listOfReports[i].getName() + " is corrupted, you need to manually check it.";
                    System.out.println(error);
                    errToPrint.add(error);
                }
            }
        }
        /* delete the temporary extracted json file */
        File outputFolder = outDir.toFile();
        // deleteDirectory only empties the folder, so the folder itself needs this separate
        // delete.
        deleteDirectory(outputFolder);
        outputFolder.delete();

        /* date of the scan and its format */
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy 'at' HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());

        /* Print results on terminal */
        System.out.println("Results of the reports scan executed in date " + formatter.format(date) + ":");
        System.out.print("\n");
        System.out.println("Number of test guides ANALYZED:" + numExec);
        System.out.println("Number of test guides PASSED:" + numPass);
        System.out.println("Number of test guides FAILED:" + numFail);
        System.out.print("\n");
        System.out.println("This is the list of the FAILED test guides:");
        int pointIndex = 0;
        for(TestFile t : testFiles) {
            if(t.getFinalResult().equals("FAILED")) {
                pointIndex++;
                // Zero-pads the running index to three digits, so the 7th failed suite prints as
                // 007.
                String piText = String.format("%03d", pointIndex);
                System.out.println(piText + ") " + t.toString());
            }
        }
        // Reset so the file's failed list numbers again from 001.
        pointIndex = 0;

        /* write results in a file */
        SimpleDateFormat fileNameFormatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
        // The stats file is written inside the reports folder itself, so later scans find it among
        // the archives.
        try (
            final FileWriter stream = new FileWriter(reportsPath + "/" + fileNameFormatter.format(date) + "-execution-stats.txt");
            final BufferedWriter file = new BufferedWriter(stream);
        ) {
            // Error lines go first, ahead of the summary header.
            for (String s : errToPrint) {
                file.write(s + "\n");
            }

            file.write("Results of the reports scan executed in date " + formatter.format(date) + ":");
            file.write("\n\n");

            file.write("Number of test guides ANALYZED:" + numExec + "\n");
            file.write("Number of test guides PASSED:" + numPass + "\n");
            file.write("Number of test guides FAILED:" + numFail + "\n");
            file.write("\n");
            file.write("This is the list of the FAILED test guides:\n");
            for(TestFile t : testFiles) {
                if(t.getFinalResult().equals("FAILED")) {
                    pointIndex++;
                    String piText = String.format("%03d", pointIndex);
                    file.write(piText + ") " + t + "\n");
                }
            }
            file.write("\n");
            // Reset so the passed list numbers from 001, independent of the failed list.
            pointIndex = 0;
            file.write("This is the list of the PASSED test guides:\n");
            for(TestFile t : testFiles) {
                // Mirrors the FAILED test above, so every parsed suite appears in exactly one of
                // the two lists.
                if(!t.getFinalResult().equals("FAILED")) {
                    pointIndex++;
                    String piText = String.format("%03d", pointIndex);
                    file.write(piText + ") " + t + "\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * routine to delete the whole content of a directory
     * @param file is the directory object to empty
     */
    public static void deleteDirectory(File file) {
        // Recurses into subfolders first so each is empty by the time its own delete runs, since a
        // non-empty directory is not removed.
        for (File subfile : file.listFiles()) {
            if (subfile.isDirectory()) {
                deleteDirectory(subfile);
            }
            subfile.delete();
        }
    }
}
