/*
 * Runs the Struts actions against a fresh in-memory H2 database for each test, with a mocked
 * servlet, request, session and response. Attributes go into one map, response bytes into
 * download, and PubMed fetches read local stub files through pubmed.url. Each test starts logged
 * on as admin. run returns the forward name because the mocked mapping builds each forward from
 * the name asked for.
 */
package action;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import form.*;
import java.io.*;
import java.nio.file.*;
import java.sql.*;
import java.util.*;
import javax.servlet.*;
import javax.servlet.http.*;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.poi.hssf.usermodel.*;
import org.apache.struts.*;
import org.apache.struts.action.*;
import org.apache.struts.config.impl.*;
import org.apache.struts.upload.*;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.*;
import vo.UploadVO;

public class ActionsTest {
    /**
     * Bumped in setUp so each test opens its own database, mem:0, mem:1 and so on;
     * DB_CLOSE_DELAY=-1 keeps each one alive between connections.
     */
    static int db;
    JdbcDataSource ds = new JdbcDataSource();
    ActionServlet servlet = mock(ActionServlet.class, RETURNS_DEEP_STUBS);
    HttpServletRequest request = mock(HttpServletRequest.class);
    HttpSession session = mock(HttpSession.class);
    HttpServletResponse response = mock(HttpServletResponse.class);
    ServletOutputStream out = mock(ServletOutputStream.class);
    HashMap<String, Object> attributes = new HashMap<>();
    ByteArrayOutputStream download = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        ds.setURL("jdbc:h2:mem:" + db++ + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
        // BaseAction's getDataSource looks the DataSource up under this key plus the module
        // prefix, which is empty here.
        when(servlet.getServletContext().getAttribute(Globals.DATA_SOURCE_KEY)).thenReturn(ds);
        when(servlet.getServletContext().getRealPath("")).thenReturn("src/main/webapp");
        when(request.getAttribute(Globals.MODULE_KEY)).thenReturn(new ModuleConfigImpl(""));
        when(request.getSession()).thenReturn(session);
        // Session and request attributes share one map, read back through session.getAttribute or
        // directly by the tests.
        doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(session).setAttribute(any(), any());
        doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(request).setAttribute(any(), any());
        when(session.getAttribute(any())).thenAnswer(i -> attributes.get(i.getArgument(0)));
        when(response.getOutputStream()).thenReturn(out);
        // Collects every byte passed to write(int) into download.
        doAnswer(i -> { download.write((int) i.getArgument(0)); return null; }).when(out).write(anyInt());
        // With the trailing slash, each fetch reads the file stubs/pubmed/<pmid>, e.g.
        // stubs/pubmed/10000001.
        System.setProperty("pubmed.url", "file:stubs/pubmed/");
        logon("admin", "admin");
    }

    /** Runs the action on the form with the properties (name, value, ...). */
    String run(BaseAction action, ActionForm form, Object... properties) throws Exception {
        // BeanUtils converts each value to the property's type, e.g. 111 for int pmid.
        for (int i = 0; i < properties.length; i += 2) BeanUtils.setProperty(form, (String) properties[i], properties[i + 1]);
        action.setServlet(servlet);
        // findForward(name) answers with a forward whose path is name, so getPath returns the
        // chosen forward name.
        ActionMapping mapping = mock(ActionMapping.class, i -> new ActionForward((String) i.getArgument(0)));
        return action.execute(mapping, form, request, response).getPath();
    }

    String logon(String logonID, String password) throws Exception {
        // Drops the previous delegate, so a failed logon leaves the session without one.
        attributes.clear();
        when(request.getParameter("logonID")).thenReturn(logonID);
        when(request.getParameter("password")).thenReturn(password);
        return run(new LogonAction(), null);
    }

    String pubmed(Object... properties) throws Exception {
        return run(new PubmedRegistrationAction(), new PubmedRegistrationForm(), properties);
    }

    String importFile(int fileType, String name, byte[] data) throws Exception {
        return pubmed("action", "インポート", "fileType", fileType, "file", file(name, data));
    }

    Object sql(String sql) throws Exception {
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            // Gives the first column of the first row, or null after an update or when there are
            // no rows; each call opens its own connection.
            return s.execute(sql) && s.getResultSet().next() ? s.getResultSet().getObject(1) : null;
        }
    }

    FormFile file(String name, byte[] data) throws Exception {
        FormFile f = mock(FormFile.class);
        when(f.getFileName()).thenReturn(name);
        when(f.getFileSize()).thenReturn(data.length);
        when(f.getFileData()).thenReturn(data);
        when(f.getInputStream()).thenReturn(new ByteArrayInputStream(data));
        return f;
    }

    String excel(String... rows) throws Exception {
        // Starts from the real template so row 0 keeps its header; each comma-separated string
        // becomes a text row below it.
        HSSFWorkbook book = new HSSFWorkbook(new FileInputStream("src/main/webapp/WEB-INF/template1.xls"));
        for (int r = 0; r < rows.length; r++) {
            HSSFRow row = book.getSheet("Sheet1").createRow(r + 1);
            String[] cells = rows[r].split(",");
            // Empty fields between commas stay, so '1,One,,,,,,,,,,,Nobody' puts Nobody in the
            // 13th cell, which uploadPubmedFile reads as the user.
            for (int c = 0; c < cells.length; c++) row.createCell(c).setCellValue(cells[c]);
        }
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        book.write(xls);
        return importFile(1, "papers.xls", xls.toByteArray());
    }

    @Test
    public void logonKeepsTheUserOnlyForTheRightPassword() throws Exception {
        assertEquals("failure", logon("admin", "wrong"));
        assertEquals("success", logon("admin", "admin"));
        assertNotEquals("admin", sql("SELECT password FROM users"));
        when(session.isNew()).thenReturn(true);
        assertEquals("timeout", run(new ServerInfoAction(), null));
    }

    @Test
    public void serverInfoIsForLicenseOneOnly() throws Exception {
        assertEquals("success", run(new ServerInfoAction(), null));
        // Hashtable.toString lists key=value pairs, so the entry reads Database=H2 followed by its
        // version.
        assertTrue(attributes.get("serverInfo").toString().contains("Database=H2"));
        sql("UPDATE users SET license = 2");
        logon("admin", "admin");
        assertEquals("accessDenied", run(new ServerInfoAction(), null));
    }

    @Test
    public void registersByHandThenRefusesTheSamePMID() throws Exception {
        PubmedRegistrationForm form = new PubmedRegistrationForm();
        for (String forward : new String[] {"register_complete", "samePMID"}) {
            assertEquals("register_confirm", run(new PubmedRegistrationAction(), form, "action", "登録", "code", "confirm", "pmid", 111,
                "picture_file", file("p.png", new byte[] {1}), "document_file", file("d.pdf", new byte[] {2})));
            assertEquals(forward, run(new PubmedRegistrationAction(), form, "code", "execute"));
        }
        // One paper joined to its two attachments gives COUNT 2; MIN(name) picks d.pdf over p.png.
        assertEquals("2|111|未登録|d.pdf", sql("SELECT CONCAT_WS('|', COUNT(*), MAX(pmid), MAX(journal), MIN(name)) FROM pubmed JOIN attachment USING(journal_id)"));
    }

    @Test
    public void downloadsTheTemplate() throws Exception {
        assertEquals("success", pubmed("action", "ダウンロード"));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/template1.xls")), download.toByteArray());
    }

    @Test
    public void registersByPMID() throws Exception {
        assertEquals("register_complete", pubmed("action", "autoRegist", "pmid", 10000001, "user", "Admin"));
        assertEquals("Ito K, Mori A|110|119|Admin", sql("SELECT CONCAT_WS('|', author, first_page, last_page, user_name) FROM pubmed"));
        assertEquals("autoFailure", pubmed("action", "autoRegist", "pmid", 99));
    }

    @Test
    public void importsPMIDListAndPubmedXml() throws Exception {
        assertEquals("register", importFile(2, "a.txt", "10000001\n10000002".getBytes()));
        assertEquals("register", importFile(2, "a.xml", Files.readAllBytes(Paths.get("stubs/pubmed/10000003"))));
        assertEquals(3L, sql("SELECT COUNT(*) FROM pubmed"));
        assertEquals("file_confused", importFile(2, "b.xml", "<x".getBytes()));
    }

    @Test
    public void registersDocumentsNamedByPMID() throws Exception {
        // Three uploads, the last one empty; the failure attribute then holds a single 0, and
        // 10000002.pdf is attached to the paper with the stub's abstract.
        assertEquals("advancedFailure", run(new PubmedAdvancedRegisterAction(), new PubmedAdvancedRegisterForm(), "action", "登録",
            "document_file", new FormFile[] {file("10000002.pdf", new byte[] {1}), file("notes.pdf", new byte[] {2}), file("", new byte[0])}));
        assertEquals(Arrays.asList(0), attributes.get("failure"));
        assertEquals("Abstract 2.", sql("SELECT article FROM pubmed JOIN attachment USING(journal_id) WHERE name = '10000002.pdf'"));
    }

    @Test
    public void importsExcelOnlyWhenTheChecksPass() throws Exception {
        assertEquals("user_nonRegist", excel("1,One,,,,,,,,,,,Nobody"));
        assertEquals(Arrays.asList("Nobody"), attributes.get("userList"));
        assertEquals("uploadWordLength", excel("1," + "x".repeat(501)));
        sql("UPDATE limits SET max_papers = 1");
        assertEquals("overLimited", excel("1,One", "2,Two"));
        assertEquals(1, ((UploadVO) attributes.get("dataOverLimited")).getOverDataCount());
        assertEquals(0L, sql("SELECT COUNT(*) FROM pubmed"));
        sql("UPDATE limits SET max_papers = 2");
        // PMID 0 in row Two skips the duplicate check; both rows are stored under the new limit of
        // 2.
        assertEquals("register", excel("1,One,,,,,,,,,,,Admin", "0,Two"));
        assertEquals("2|One|Admin", sql("SELECT CONCAT_WS('|', COUNT(*), MIN(title), MAX(user_name)) FROM pubmed"));
    }

    /** Runs 集計 from 2026-01-01 to 2026-03-31; returns the report's first reagent. */
    String report(String user) throws Exception {
        download.reset();
        run(new ReagentAggregationAction(), new ReagentAggregationForm(), "action", "集計", "user", user,
            "year", 2026, "month", 1, "date", 1, "year_to", 2026, "month_to", 3, "date_to", 31);
        String cells = "";
        // Numeric cells print as doubles, e.g. 2.025122E7 for the date 20251220.
        for (Object cell : new HSSFWorkbook(new ByteArrayInputStream(download.toByteArray())).getSheetAt(0).getRow(1)) cells += cell + " ";
        return cells;
    }

    @Test
    public void reportsReagentsOfTheTermForAllOrOneUser() throws Exception {
        sql("INSERT INTO reagent(reagent_name, user_name, accept_date) VALUES('A', 'u1', 20251201), ('A', 'u1', 20260115), ('A', 'u2', 20260201), ('A', 'u2', 20260401)");
        sql("INSERT INTO reagent_history(reagent_id, user_name, used_date) VALUES(1, 'u1', 20251220), (2, 'u1', 20260120), (2, 'u2', 20260301)");
        // Bottle 3 gets 21 uses with no user, so they count only when no user filter applies.
        sql("INSERT INTO reagent_history(reagent_id, used_date) SELECT 3, 20260210 FROM SYSTEM_RANGE(1, 21)");
        // All users: bottles 2 and 3 are new (2.0), and the uses in the term are 20260120,
        // 20260301 and the 21 on 20260210 (23.0). Bottle 1 is the unused one, last used 20251220,
        // and bottle 4 comes after the term.
        assertEquals("A 2.0 23.0 1.0 2.025122E7 ", report(""));
        // For u1: bottle 2 is new, its 20260120 use is the only one in the term, and bottle 1 is
        // again unused.
        assertEquals("A 1.0 1.0 1.0 2.025122E7 ", report("u1"));
    }
}
