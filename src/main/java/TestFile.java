/*
 * Immutable record of one parsed report: archive file name, suite name, result string and parse
 * order, with toString giving the sentence used in both failed and passed listings.
 */
package main.java;

public class TestFile {
    private String fileName;
    private String testName;
    private String finalResult;
    /**
     * Zero-based position among successfully parsed reports.
     */
    private int order;

    public TestFile(String fileName, String testName, String finalResult, int order) {
        this.fileName = fileName;
        this.testName = testName;
        this.finalResult = finalResult;
        this.order = order;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTestName() {
        return testName;
    }

    public String getFinalResult() {
        return finalResult;
    }

    public int getOrder() { return order; }

    @Override
    public String toString() {
        return testName + " is " + finalResult + ". You can find the report in file " + fileName;
    }
}
