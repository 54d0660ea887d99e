/*
 * Carries out a logged-on user's work: registering papers from forms, from PubMed XML fetched by
 * PMID, from uploaded PMID lists or XML files and from Excel sheets, plus reagent queries and
 * server information. Paper data is gathered in a PubmedElementsVO and written by insertPaper,
 * which fills the pubmed row in PROPERTIES order and stores the picture and document as
 * attachments. Objects needed by a later request are kept in handlers under integer keys returned
 * to the caller. Apart from getServerInfo, the database methods use the connection the caller
 * opened with DBAccess.connect on the same thread.
 */
package business;

import business.db.DBAccess;

import java.io.*;
import java.net.*;
import java.sql.*;
import java.util.*;

import javax.sql.DataSource;
import javax.xml.parsers.*;

import lombok.Getter;

import org.apache.commons.beanutils.*;
import org.apache.poi.hssf.usermodel.*;
import org.apache.poi.ss.usermodel.*;
import org.apache.struts.upload.FormFile;
import org.w3c.dom.*;
import org.xml.sax.InputSource;

import vo.*;

/**
 * The business layer of a logged-on user, kept in the session under "delegate".
 */
public class BusinessDelegate {

    /**
     * The PMID is appended to this base; the pubmed.url system property replaces the base, as in
     * the tests.
     */
    private static final String EFETCH = "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=pubmed&retmode=xml&id=";
    /** A paper in the order of its columns; the Excel template's header names the first 13. */
    private static final String[] PROPERTIES = "pmid title author journal year volume issue firstPage lastPage date article comment user user_id logonID".split(" ");

    @Getter
    private UserVO user;
    /**
     * Keyed 1, 2, 3 in the order keep stores results; nothing here removes an entry.
     */
    private Hashtable handlers = new Hashtable();

    public BusinessDelegate(UserVO user) {
        this.user = user;
    }

    public Hashtable getServerInfo() throws Exception {
        Hashtable info = new Hashtable();
        Runtime rt = Runtime.getRuntime();
        info.put("OS", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        info.put("Java", System.getProperty("java.version"));
        // Whole megabytes, truncated: 3145727 bytes divided by 1048576 shows as 2.
        info.put("Memory (MB free / total / max)", rt.freeMemory() / 1048576 + " / " + rt.totalMemory() / 1048576 + " / " + rt.maxMemory() / 1048576);
        DBAccess.connect();
        try {
            DatabaseMetaData db = DBAccess.getConnection().getMetaData();
            info.put("Database", db.getDatabaseProductName() + " " + db.getDatabaseProductVersion());
        } finally {
            DBAccess.disconnect();
        }
        return info;
    }

    public ProxyVO getProxySetting(String home) {
        Properties setting = new Properties();
        // A missing or unreadable file is only logged. Absent keys become empty strings, and an
        // empty host later means a direct connection.
        try (InputStream in = new FileInputStream(home + "/WEB-INF/proxy.properties")) {
            setting.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ProxyVO(setting.getProperty("host", ""), setting.getProperty("port", ""));
    }

    private int keep(Object result) {
        handlers.put(handlers.size() + 1, result);
        return handlers.size();
    }

    public int getPubmedRegistrationListHandler(PubmedElementsVO ele) {
        return keep(ele);
    }

    /** 0 when the PMID is registered already. */
    public int registerPubmed(int handler, String home) throws Exception {
        // handler must be a key from getPubmedRegistrationListHandler, since the stored object is
        // cast to PubmedElementsVO.
        return insertPaper((PubmedElementsVO) handlers.get(handler));
    }

    private int insertPaper(PubmedElementsVO e) throws Exception {
        // A PMID of 0 skips the duplicate check, so papers without a PMID are always inserted; any
        // existing row with the PMID gives 0.
        if (e.getPmid() != 0 && DBAccess.query("SELECT journal_id FROM pubmed WHERE pmid = ?", e.getPmid()).size() > 0) {
            return 0;
        }
        // values[i] is bean property PROPERTIES[i], so that array must follow the pubmed column
        // order after the generated key; its 15 properties give DEFAULT followed by 15
        // placeholders.
        Object[] values = new Object[PROPERTIES.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = PropertyUtils.getProperty(e, PROPERTIES[i]);
        }
        // journal_id is written back to e before the attachments, which are stored under it.
        e.setJournal_id(DBAccess.insert("INSERT INTO pubmed VALUES(DEFAULT" + ", ?".repeat(values.length) + ")", values));
        storeFile(e.getPicture(), e.getJournal_id());
        storeFile(e.getDocument(), e.getJournal_id());
        return e.getJournal_id();
    }

    private void storeFile(DocumentFileVO f, int journal_id) throws Exception {
        // Null files and zero-byte uploads are skipped; the second value records whether f is a
        // PictureVO.
        if (f != null && f.getDocument_file() != null && f.getDocument_file().getFileSize() > 0) {
            DBAccess.insert("INSERT INTO attachment VALUES(DEFAULT, ?, ?, ?, ?, ?, ?, ?, ?)",
                journal_id, f instanceof PictureVO, f.getType(), f.getDocument_file().getFileName(), f.getDocument_file().getFileData(),
                f.getComment(), f.getUser_id(), f.getLogonID());
        }
    }

    public String getExcelTemplate(int type, String home) {
        return home + "/WEB-INF/template" + type + ".xls";
    }

    /** PMID 0 when it was not found or is registered already. */
    public PubmedElementsVO registPubmedByPMID(String home, PubmedElementsVO ele) {
        try {
            // fetch returns how many articles were stored, so 0 covers both a PMID with no article
            // and one already registered.
            if (fetch(ele, ele.getPmid()) == 0) {
                ele.setPmid(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ele.setPmid(0);
        }
        return ele;
    }

    public Vector registPubmedDocumentsAndAbstract(String home, PubmedElementsVO ele, Vector elements) {
        Vector failed = new Vector();
        for (Object o : elements) {
            // Read before the call because a failure resets the element's PMID to 0; e.g. elements
            // 111 and an unknown 222 return [222].
            int pmid = ((PubmedElementsVO) o).getPmid();
            if (registPubmedByPMID(home, (PubmedElementsVO) o).getPmid() == 0) {
                failed.add(pmid);
            }
        }
        return failed;
    }

    public UploadVO importPubmedRelatedFile(String home, PubmedElementsVO ele, UploadVO upload) {
        FormFile file = upload.getFile();
        int stored = 0;
        try {
            // A .xml name means PubMed XML; any other file is a whitespace-separated list of
            // PMIDs, each fetched in turn.
            if (file.getFileName().endsWith(".xml")) {
                stored = importXml(file.getInputStream(), ele);
            } else {
                // Decoded with the platform charset. A bad number or a failed fetch adds 'pmid:
                // exception' to the errors, and the loop moves on.
                for (String pmid : new String(file.getFileData()).trim().split("\\s+")) {
                    try {
                        stored += fetch(ele, Integer.parseInt(pmid));
                    } catch (Exception e) {
                        upload.getErrorMessage().add(pmid + ": " + e);
                    }
                }
            }
        } catch (Exception e) {
            // Catches failures outside the per-PMID loop, such as XML that does not parse; papers
            // stored before it remain.
            upload.getErrorMessage().add(e.toString());
        }
        upload.setRegisterResult(stored > 0);
        return upload;
    }

    private int fetch(PubmedElementsVO ele, int pmid) throws Exception {
        ProxyVO p = ele.getProxy();
        // An empty host means no proxy; otherwise the port must parse as an integer or
        // NumberFormatException is thrown.
        Proxy proxy = p.getHost().equals("") ? Proxy.NO_PROXY
            : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(p.getHost(), Integer.parseInt(p.getPort())));
        try (InputStream in = new URL(System.getProperty("pubmed.url", EFETCH) + pmid).openConnection(proxy).getInputStream()) {
            return importXml(in, ele);
        }
    }

    /** Stores each article with the user and files of ele; returns how many were stored. */
    private int importXml(InputStream in, PubmedElementsVO ele) throws Exception {
        DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // no DTD or other outside entity is read
        parser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        NodeList articles = parser.parse(in).getElementsByTagName("PubmedArticle");
        int stored = 0;
        for (int i = 0; i < articles.getLength(); i++) {
            Element a = (Element) articles.item(i);
            Element issue = (Element) a.getElementsByTagName("JournalIssue").item(0);
            // The added '-' makes sure pages[1] exists: '110-9' splits into 110, 9 and an empty
            // part, while '123' gives 123 and an empty part.
            String[] pages = (text(a, "MedlinePgn") + "-").split("-", -1);
            Vector<String> authors = new Vector<>();
            NodeList list = a.getElementsByTagName("Author");
            for (int j = 0; j < list.getLength(); j++) {
                authors.add(text((Element) list.item(j), "LastName") + " " + text((Element) list.item(j), "Initials"));
            }
            // The same ele is filled for every article, so the caller's user, comment and files go
            // with each one, and ele ends up holding the last article.
            ele.setPmid(Integer.parseInt(text(a, "PMID")));
            ele.setTitle(text(a, "ArticleTitle"));
            ele.setAuthor(String.join(", ", authors));
            ele.setJournal(text(a, "Title"));
            ele.setYear(text(issue, "Year"));
            ele.setVolume(text(issue, "Volume"));
            ele.setIssue(text(issue, "Issue"));
            ele.setDate(text(issue, "PubDate"));
            ele.setFirstPage(pages[0]);
            // PubMed shortens the last page: 123-9 is 123-129
            ele.setLastPage(pages[0].substring(0, Math.max(0, pages[0].length() - pages[1].length())) + pages[1]);
            ele.setArticle(text(a, "Abstract"));
            if (insertPaper(ele) != 0) {
                stored++;
            }
        }
        return stored;
    }

    private static String text(Element e, String tag) {
        NodeList list = e.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().replaceAll("\\s+", " ").trim();
    }

    public DataCount getDataCount(DataSource ds) throws Exception {
        // Uses the thread's open connection and the first limits row; the COUNT values are read
        // through Number, since their Java type need not be Integer.
        Object[] row = DBAccess.query("SELECT (SELECT COUNT(*) FROM pubmed), (SELECT COUNT(*) FROM users), max_upload, max_papers, max_users FROM limits").get(0);
        DataCount count = new DataCount();
        count.papers = ((Number) row[0]).intValue();
        count.users = ((Number) row[1]).intValue();
        count.maxUpload = (Integer) row[2];
        count.maxPapers = (Integer) row[3];
        count.maxUsers = (Integer) row[4];
        return count;
    }

    /** Stores the papers only when every check passes. */
    public UploadVO uploadPubmedFile(UploadVO upload) throws Exception {
        HSSFSheet sheet = new HSSFWorkbook(upload.getFile().getInputStream()).getSheet(upload.getSheetName());
        // Only the result metadata is used, for column sizes: PROPERTIES[i] is pubmed column i + 2
        // in JDBC's 1-based count, after journal_id.
        ResultSetMetaData columns = DBAccess.getConnection().prepareStatement("SELECT * FROM pubmed").getMetaData();
        DataFormatter formatter = new DataFormatter();
        Vector<String[]> rows = new Vector<>();
        for (Row row : sheet) {
            if (row.getRowNum() == 0) {
                continue;
            }
            // The sheet supplies the first 13 properties, pmid through user; user_id and logonID
            // come from the session user.
            String[] cells = new String[PROPERTIES.length - 2];
            for (int i = 0; i < cells.length; i++) {
                // DataFormatter returns the text Excel would show, so a number 1 reads '1'; a
                // missing cell reads ''.
                cells[i] = formatter.formatCellValue(row.getCell(i)).trim();
                // An overlong value is reported, e.g. 'row 2, title: longer than N', but the row
                // is still kept and counted.
                if (cells[i].length() > columns.getPrecision(i + 2)) {
                    upload.getErrorMessage().add("row " + (row.getRowNum() + 1) + ", " + PROPERTIES[i] + ": longer than " + columns.getPrecision(i + 2));
                }
            }
            String name = cells[cells.length - 1];
            if (!name.equals("") && !upload.getNonRegisteredUser().contains(name)
                && DBAccess.query("SELECT user_id FROM users WHERE name = ?", name).size() == 0) {
                upload.getNonRegisteredUser().add(name);
            }
            // Wholly empty rows are dropped, so they neither count toward the limits nor get
            // inserted.
            if (String.join("", cells).length() > 0) {
                rows.add(cells);
            }
        }
        DataCount count = upload.getDataCount();
        // E.g. 2 rows against max_upload 1 gives 1; Math.max keeps a count under its limit at 0.
        upload.setOverAllowedDataCount(Math.max(0, rows.size() - count.maxUpload));
        upload.setOverDataCount(Math.max(0, count.papers + rows.size() - count.maxPapers));
        upload.setOverUserCount(Math.max(0, count.users - count.maxUsers));
        // Any excess, length error or unknown user returns here, before the first insert.
        if (upload.getOverAllowedDataCount() + upload.getOverDataCount() + upload.getOverUserCount() > 0
            || upload.getErrorMessage().size() > 0 || upload.getNonRegisteredUser().size() > 0) {
            return upload;
        }
        for (String[] cells : rows) {
            PubmedElementsVO ele = new PubmedElementsVO(null);
            for (int i = 0; i < cells.length; i++) {
                BeanUtils.setProperty(ele, PROPERTIES[i], cells[i]);
            }
            ele.setUser_id(user.getUserID());
            ele.setLogonID(user.getLogonID());
            // Its result is not checked, so a row whose PMID is already registered is left out
            // without an error.
            insertPaper(ele);
        }
        upload.setRegisterResult(true);
        return upload;
    }

    public int getReagentHistoryHandler(int pageSize, String home, ReagentVO r) throws Exception {
        return keep(reagents("SELECT r.reagent_name, h.used_date FROM reagent_history h JOIN reagent r ON r.reagent_id = h.reagent_id"
            + " WHERE h.used_date BETWEEN ? AND ?", "h.user_name", r, r.getUsed_date(), r.getUsed_date_to()));
    }

    public Vector getReagentHistoryResult_next(int handler, int from) {
        Vector rows = (Vector) handlers.get(handler);
        // The rows from index from to the end, copied into a new Vector.
        return new Vector(rows.subList(from, rows.size()));
    }

    public Vector selectReagentAcceptedInTerm(ReagentVO r) throws Exception {
        return reagents("SELECT r.reagent_name, 0 FROM reagent r WHERE r.accept_date BETWEEN ? AND ?",
            "r.user_name", r, r.getAccept_date(), r.getAccept_date_to());
    }

    /** The bottles not used in the term, with their last used date (0: never). */
    public Vector selectLastUsedDate(ReagentVO r) throws Exception {
        // A bottle is listed when it had no use in the accept-date term and was accepted by the
        // term's end; the subquery gives its latest use at any time, or null.
        return reagents("SELECT r.reagent_name, (SELECT MAX(used_date) FROM reagent_history WHERE reagent_id = r.reagent_id) FROM reagent r"
            + " WHERE NOT EXISTS (SELECT * FROM reagent_history h WHERE h.reagent_id = r.reagent_id AND h.used_date BETWEEN ? AND ?)"
            + " AND r.accept_date <= ?", "r.user_name", r, r.getAccept_date(), r.getAccept_date_to(), r.getAccept_date_to());
    }

    /** Adds the user, status and type filters of r (empty: all); a row is a name and a date. */
    private Vector reagents(String sql, String userColumn, ReagentVO r, Object... term) throws Exception {
        Vector<Object> params = new Vector<>(Arrays.asList(term));
        // Term values come first, then each filter value twice, once for the '' test and once for
        // the match, in the order of the appended SQL.
        params.addAll(Arrays.asList(r.getUser(), r.getUser(), r.getStatus(), r.getStatus(), r.getType(), r.getType()));
        Vector list = new Vector();
        for (Object[] row : DBAccess.query(sql + " AND (? = '' OR " + userColumn + " = ?) AND (? = '' OR r.status = ?) AND (? = '' OR r.type = ?)",
                params.toArray())) {
            ReagentVO v = new ReagentVO(null);
            v.setReagent_name((String) row[0]);
            // A bottle with no recorded use gets 0.
            v.setUsed_date(row[1] == null ? 0 : (Integer) row[1]);
            list.add(v);
        }
        return list;
    }
}
