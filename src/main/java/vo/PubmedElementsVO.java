/*
 * One paper: its PubMed fields, owning user, generated journal_id, optional picture and document,
 * and the proxy used to fetch it.
 */
package vo;

import javax.sql.DataSource;

import lombok.*;

@Getter @Setter
public class PubmedElementsVO {
    private int pmid, journal_id, user_id, fileType;
    private String year, volume, article, author, date, journal, firstPage, issue, lastPage, title, comment, user, logonID;
    private PictureVO picture;
    private DocumentFileVO document;
    private ProxyVO proxy;

    public PubmedElementsVO(DataSource ds) {
    }
}
