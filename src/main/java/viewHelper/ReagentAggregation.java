/*
 * Tallies reagent rows per name and writes the tally as an Excel sheet in a temporary file under
 * WEB-INF. The three calculate methods feed query results into separate columns of one TreeMap, so
 * the order of their calls does not matter. output2Excel then writes one row per reagent after the
 * header, sorted by name.
 */
package viewHelper;

import java.io.*;
import java.util.*;

import org.apache.poi.hssf.usermodel.*;

import vo.ReagentVO;

public class ReagentAggregation {

    private static final String[] HEAD = {"Reagent", "New bottles", "Uses", "Unused bottles", "Last used"};

    private String home;
    /** Per reagent: the counts, then the last used date of its unused bottles. */
    private TreeMap<String, int[]> counts = new TreeMap<>();

    public ReagentAggregation(String home) {
        this.home = home;
    }

    public void calculateNewAddedReagent(Vector list) {
        count(list, 0);
    }

    public void calculate(Vector list) {
        count(list, 1);
    }

    public void calculateNotUsedBottle(Vector list) {
        count(list, 2);
    }

    /**
     * Each row adds one to its column; unused-bottle rows also keep the largest date in the last
     * slot, so 20251220 replaces 0.
     */
    private void count(Vector list, int column) {
        for (Object o : list) {
            ReagentVO r = (ReagentVO) o;
            int[] c = counts.computeIfAbsent(r.getReagent_name(), k -> new int[HEAD.length - 1]);
            c[column]++;
            if (column == 2) {
                c[3] = Math.max(c[3], r.getUsed_date());
            }
        }
    }

    public String output2Excel() throws IOException {
        HSSFWorkbook book = new HSSFWorkbook();
        HSSFSheet sheet = book.createSheet("Reagent");
        HSSFRow row = sheet.createRow(0);
        for (int i = 0; i < HEAD.length; i++) {
            row.createCell(i).setCellValue(HEAD[i]);
        }
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            // getLastRowNum is 0 after the header, so the first reagent lands in row 1 and each
            // next one below it.
            row = sheet.createRow(sheet.getLastRowNum() + 1);
            row.createCell(0).setCellValue(e.getKey());
            for (int i = 0; i < e.getValue().length; i++) {
                row.createCell(i + 1).setCellValue(e.getValue()[i]);
            }
        }
        // The file is deleted when the JVM exits.
        File file = File.createTempFile("Reagent", ".xls", new File(home, "WEB-INF"));
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            book.write(out);
        }
        return file.getPath();
    }
}
