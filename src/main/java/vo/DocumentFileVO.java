/*
 * An uploaded file with its type, comment and owner, which BusinessDelegate stores as an
 * attachment row.
 */
package vo;

import javax.sql.DataSource;

import lombok.*;

import org.apache.struts.upload.FormFile;

@Getter @Setter
public class DocumentFileVO {
    private int user_id, type;
    private String comment, logonID;
    private FormFile document_file;

    public DocumentFileVO(DataSource ds) {
    }
}
