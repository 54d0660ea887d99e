/*
 * Fields of the PubMed registration page: the paper data, the action and code values, a file type
 * with its upload, and picture and document files with their comments.
 */
package form;

import lombok.*;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

@Getter @Setter
public class PubmedRegistrationForm extends ActionForm {
    private int handler, pmid, fileType;
    private String code = "", action = "", year = "", volume = "", article = "", author = "", date = "", journal = "",
        firstPage = "", issue = "", lastPage = "", title = "", comment = "", user = "", pic_comment = "", doc_comment = "";
    private FormFile file, picture_file, document_file;
}
