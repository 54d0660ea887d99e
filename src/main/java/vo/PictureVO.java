package vo;

import javax.sql.DataSource;

import org.apache.struts.upload.FormFile;

/**
 * A picture is stored as a document file marked as picture.
 */
public class PictureVO extends DocumentFileVO {

    public PictureVO(DataSource ds) {
        super(ds);
    }

    /**
     * Lets a form property named picture_file fill the inherited document file.
     */
    public void setPicture_file(FormFile file) {
        setDocument_file(file);
    }
}
