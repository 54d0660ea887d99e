/*
 * Form for registering several documents at once; it starts with three file slots.
 */
package form;

import lombok.*;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

@Getter @Setter
public class PubmedAdvancedRegisterForm extends ActionForm {
    private int handler;
    private String code = "", action = "", user = "";
    private FormFile[] document_file = new FormFile[3];
}
