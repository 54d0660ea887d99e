/*
 * Input and outcome of an upload: the file and sheet, how far each limit is exceeded, error
 * messages and unknown user names.
 */
package vo;

import business.DataCount;

import java.util.ArrayList;

import javax.sql.DataSource;

import lombok.*;

import org.apache.struts.upload.FormFile;

@Getter @Setter
public class UploadVO {
    private FormFile file;
    private int format, overAllowedDataCount, overDataCount, overUserCount;
    private String sheetName;
    private DataCount dataCount;
    private boolean registerResult;
    private ArrayList<String> errorMessage = new ArrayList<>(), nonRegisteredUser = new ArrayList<>();

    public UploadVO(DataSource ds) {
    }
}
