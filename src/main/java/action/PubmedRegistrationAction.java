/*
 * Dispatches the PubMed registration screen's actions: spreadsheet or text/XML import, two-step
 * manual registration, registration by PMID, navigation, and download of the Excel template.
 * Before branching it copies the form fields into a PubmedElementsVO with picture, document and
 * proxy settings attached, and it prepares an UploadVO when a file was sent, so every branch sees
 * the same data. The branches run between DBAccess.connect and disconnect, and any exception leads
 * to the failure forward. Manual registration takes two requests in order: confirm stores a
 * handler id in the form, and execute passes that id back to the delegate.
 */
package action;

import business.BusinessDelegate;
import business.DataCount;
import business.FileType;
import business.Resource;
import business.db.DBAccess;

import form.PubmedRegistrationForm;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

import vo.DocumentFileVO;
import vo.PictureVO;
import vo.ProxyVO;
import vo.PubmedElementsVO;
import vo.UploadVO;
import vo.UserVO;

public class PubmedRegistrationAction extends BaseAction {

    public ActionForward executeAction(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        HttpSession session = request.getSession();
        // A new session has no stored delegate yet, so it is sent to timeout before the delegate
        // is read.
        if (session.isNew()) {
            return mapping.findForward("timeout");
        }

        ServletContext app = getServlet().getServletContext();

        // Get defined DataSource.
        DataSource ds = getDataSource(request);
        String home = app.getRealPath("");
        BusinessDelegate delegate = (BusinessDelegate) session.getAttribute("delegate");
        UserVO user = delegate.getUser();
        String id = session.getId();
        PubmedRegistrationForm prform = (PubmedRegistrationForm) form;

        String action;

        // set handler and code
        int handler = prform.getHandler();
        String code = prform.getCode();
        action = prform.getAction();

        PubmedElementsVO ele = new PubmedElementsVO(ds);
        FormFile file = prform.getFile();
        prform.getDocument_file();
        ele.setYear(prform.getYear());
        ele.setVolume(prform.getVolume());
        ele.setArticle(prform.getArticle());
        ele.setAuthor(prform.getAuthor());
        ele.setDate(prform.getDate());

        // An empty journal is stored as the placeholder 未登録 ("unregistered"). getJournal must not
        // return null here, because this line runs outside the try block.
        if (prform.getJournal().equals("")) {
            ele.setJournal("未登録");
        } else {
            ele.setJournal(prform.getJournal());
        }

        ele.setFirstPage(prform.getFirstPage());
        ele.setIssue(prform.getIssue());
        ele.setLastPage(prform.getLastPage());
        ele.setPmid(prform.getPmid());
        ele.setTitle(prform.getTitle());
        ele.setComment(prform.getComment());
        ele.setUser_id(user.getUserID());
        ele.setLogonID(user.getLogonID());
        
        ele.setUser(prform.getUser());
        ele.setFileType(prform.getFileType());

        PictureVO picture = new PictureVO(ds);
        picture.setComment(prform.getPic_comment());
        picture.setPicture_file(prform.getPicture_file());
        picture.setUser_id(user.getUserID());
        picture.setType(Resource.PUBMED);
        picture.setLogonID(user.getLogonID());
        ele.setPicture(picture);

        DocumentFileVO document = new DocumentFileVO(ds);
        document.setUser_id(user.getUserID());
        document.setComment(prform.getDoc_comment());
        document.setDocument_file(prform.getDocument_file());
        document.setType(Resource.PUBMED);
        document.setLogonID(user.getLogonID());
        ele.setDocument(document);
        // Excel関係の項目のため
        UploadVO uploadVO = new UploadVO(ds);
        // Uploadオブジェクトをセットする。
        if (file != null) {
            // Without a file, uploadVO keeps its default format, which the import branch below
            // still reads.
            uploadVO.setFile(file);
            uploadVO.setFormat(prform.getFileType());
            // 最初のシートは必ずPMIDが記載されていると仮定
            uploadVO.setSheetName("Sheet1");
        }
        // Get proxys setting data.
        ProxyVO proxyVO = delegate.getProxySetting(home);
        ele.setProxy(proxyVO);

        int journal_id;
        UploadVO registResultVO;
        UploadVO elevo;

        try {
            DBAccess.connect();
            // Every path inside the import branch returns, so an import never reaches the 登録
            // checks below.
            if (action.equals("インポート")) {
                // インポート場合
                if (uploadVO.getFormat() == FileType.EXCEL) { // Excel
                    if (!prform.getFile().getFileName().endsWith(".xls")) {
                        return mapping.findForward("file_confused");
                    } else {
                        // The current data counts go into the upload so the delegate can report
                        // the limits that would be exceeded.
                        DataCount dataCount = delegate.getDataCount(ds);
                        uploadVO.setDataCount(dataCount);
                        registResultVO = delegate.uploadPubmedFile(uploadVO);
                        if (registResultVO.isRegisterResult()) {
                            return mapping.findForward("register");
                        } else {
                            // Failures are checked in a fixed order: first any exceeded limit (a
                            // count above 0) goes to overLimited, then error messages go to
                            // uploadWordLength, then unregistered user names go to user_nonRegist,
                            // and anything else goes to failure.
                            if (registResultVO.getOverAllowedDataCount() > 0
                                || registResultVO.getOverDataCount() > 0 || registResultVO.getOverUserCount() > 0) {
                                request.setAttribute("dataOverLimited", registResultVO);
                                return mapping.findForward("overLimited");
                            }
                            if (registResultVO.getErrorMessage() == null
                                || registResultVO.getErrorMessage().size() == 0) {
                                if (registResultVO.getNonRegisteredUser().size() != 0) {
                                    // 未登録ユーザ名を画面に表示する。
                                    ArrayList errMsg = registResultVO.getNonRegisteredUser();
                                    request.setAttribute("userList", errMsg);
                                    // The count is stored as a String, e.g. three unknown users
                                    // give "3".
                                    request.setAttribute("count", String.valueOf(errMsg.size()));
                                    return mapping.findForward("user_nonRegist");
                                } else {
                                    return mapping.findForward("failure");
                                }
                            } else {
                                // メッセージを画面に表示する。
                                ArrayList<String> errMsg = registResultVO.getErrorMessage();
                                request.setAttribute("errorList", errMsg);
                                return mapping.findForward("uploadWordLength");
                            }
                        }
                    }
                } else {// Text
                    if (prform.getFile().getFileName().endsWith(".txt")
                        || prform.getFile().getFileName().endsWith(".xml")) {
                        elevo = delegate.importPubmedRelatedFile(home, ele, uploadVO);
                        // Import outcome: a success flag leads to register, error messages lead to
                        // file_confused, and neither leads to the success forward.
                        if (elevo.isRegisterResult()) {
                            return mapping.findForward("register");
                        } else if (elevo.getErrorMessage().size() > 0) {
                            return mapping.findForward("file_confused");
                        } else {
                            return mapping.findForward("success");
                        }
                    } else {
                        return mapping.findForward("file_confused");
                    }
                }
            }
            if (action.equals("登録")) {
                // A code other than confirm or execute leaves this chain and reaches the final
                // success forward.
                if (code.equals("confirm")) {
                    // Confirm step: the delegate returns a handler id for the prepared element,
                    // and the form keeps it so the execute request can send it back.
                    handler = delegate.getPubmedRegistrationListHandler(ele);
                    prform.setHandler(handler);
                    request.setAttribute("result", ele);
                    return mapping.findForward("register_confirm");
                } else if (code.equals("execute")) {
                    // Execute step: the handler was read from the form at the start of this
                    // request. A returned journal id of 0 means the PMID already exists, which
                    // leads to samePMID.
                    journal_id = delegate.registerPubmed(handler, home);
                    prform.setHandler(handler);

                    if (journal_id != 0) {
                        request.setAttribute("journal_id", String.valueOf(journal_id));
                        return mapping.findForward("register_complete");
                    } else {
                        // 既存PMIDの場合
                        return mapping.findForward("samePMID");
                    }
                }
            } else if (action.equals("autoRegist")) {
                // PMID入力による自動登録
                PubmedElementsVO regElement = delegate.registPubmedByPMID(home, ele);
                // A returned PMID of 0 marks a failed lookup or registration; otherwise the new
                // journal id is passed to the completion page.
                if (regElement.getPmid() != 0) {
                    request.setAttribute("journal_id", String.valueOf(regElement.getJournal_id()));
                    return mapping.findForward("register_complete");
                } else {
                    return mapping.findForward("autoFailure");
                }
            } else if (action.equals("advanced")) {
                return mapping.findForward("advanced");
            } else if (action.equals("customize")) {
                // 権限チェック
                if (user.getLicense() != 1) {
                    return mapping.findForward("accessDenied");
                } else {
                    return mapping.findForward("display");
                }
            } else if (action.equals("ダウンロード")) {
                // PubMedのテンプレートのダウンロード
                String pictureFilePath = delegate.getExcelTemplate(Resource.PUBMED, home);

                if (pictureFilePath != null) {

                    response.setContentType("application/octet-stream");
                    // The attachment header makes the browser save the stream under a fixed file
                    // name instead of displaying it.
                    response.setHeader("Content-Disposition", "attachment; filename=" + "templateForPubMedDataUpload.xls");

                    ServletOutputStream sos = response.getOutputStream();
                    setDocument(sos, pictureFilePath);
                }
            } else {
                return mapping.findForward("failure");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return mapping.findForward("failure");
        } finally{
            DBAccess.disconnect(); 
        }
        // Reached after the download branch and after 登録 with an unrecognised code.
        return mapping.findForward("success");
    }

    /**
     * Copies the file at target to the response one byte at a time through a buffered stream, then
     * closes both streams. An IOException is only printed, so the caller cannot tell whether the
     * download was complete.
     */
    private void setDocument(ServletOutputStream sos, String target) {
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(target));

            int data;
            while ((data = in.read()) != -1) {
                // ファイルサイズ分書き出し
                sos.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                // Closing the servlet stream ends the response body, so nothing more can be
                // written to this response.
                if (sos != null) {
                    sos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
