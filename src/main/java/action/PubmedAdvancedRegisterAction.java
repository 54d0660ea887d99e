/*
 * Bulk-registers PubMed documents from uploaded files, taking each document's PMID from its file
 * name. Once the session is known not to be new, it builds one PubmedElementsVO per non-empty
 * upload, holding the user, the proxy settings and a DocumentFileVO. It then hands them, together
 * with a separately built PubmedElementsVO, to the session's BusinessDelegate between
 * DBAccess.connect and disconnect. The forward depends on the action label and on whether the
 * delegate reports any failed IDs.
 */
package action;

import business.BusinessDelegate;
import business.Resource;
import business.db.DBAccess;

import form.PubmedAdvancedRegisterForm;

import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

import vo.DocumentFileVO;
import vo.ProxyVO;
import vo.PubmedElementsVO;
import vo.UserVO;

public class PubmedAdvancedRegisterAction extends BaseAction {
   
    @Override
    public ActionForward executeAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
                                       HttpServletResponse response){
        HttpSession session = request.getSession();
        // A new session has no stored delegate yet, so the user goes to the timeout page before
        // the delegate is read.
        if(session.isNew()){
            return mapping.findForward("timeout");
        }
        ServletContext app = getServlet().getServletContext();

        // Get defined DataSource.
        DataSource ds = getDataSource(request);
        String home = app.getRealPath("");
        BusinessDelegate delegate = (BusinessDelegate) session.getAttribute("delegate");
        UserVO user = delegate.getUser();
        String action;

        PubmedAdvancedRegisterForm apfrm = (PubmedAdvancedRegisterForm) form;
        
        // set handler and code
        int handler = apfrm.getHandler();
        String code = apfrm.getCode();
        action = apfrm.getAction();

        PubmedElementsVO ele = new PubmedElementsVO(ds);
        
        // Get uploaded documents whose file names carry the PMID.
        FormFile[] document_files = apfrm.getDocument_file();
        
        // Create elements vector for advanced register.
        Vector elements = new Vector();
        for (int i = 0; i < document_files.length; i++) {
            // Empty file slots (size 0) are skipped, so three upload fields with one chosen file
            // yield one element.
            if (document_files[i].getFileSize() != 0) {
                PubmedElementsVO regEle = new PubmedElementsVO(ds);
                regEle.setUser_id(user.getUserID());
                regEle.setLogonID(user.getLogonID());
                regEle.setUser(apfrm.getUser());
                // For example, "pmid_987.pdf" becomes "pmid_987", then "987", then 987; a name
                // with no digits gives PMID 0.
                regEle.setPmid(Integer.parseInt(getPMID(document_files[i].getFileName())));
                
                // Get proxys setting data.
                ProxyVO proxy = delegate.getProxySetting(home);
                regEle.setProxy(proxy);
                
                DocumentFileVO document = new DocumentFileVO(ds);
                document.setUser_id(user.getUserID());
                document.setDocument_file(document_files[i]);
                document.setType(Resource.PUBMED);
                document.setLogonID(user.getLogonID());
                regEle.setDocument(document);
                elements.addElement(regEle);
            }
        }
        
        try {
            DBAccess.connect(); 
            // Only the 登録 (register) label runs the registration; any other label goes to failure,
            // and the connection is still closed in finally.
            if (action.equals("登録")) {
                // PMID読込み
                Vector failureIDList = delegate.registPubmedDocumentsAndAbstract(home, ele, elements);
                // An empty list means no ID failed; otherwise the list is exposed as the "failure"
                // attribute for the advancedFailure page.
                if (failureIDList.size() == 0) {
                    return mapping.findForward("register");
                } else {
                    request.setAttribute("failure", failureIDList);
                    return mapping.findForward("advancedFailure");
                }
            } else {
                return mapping.findForward("failure");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return mapping.findForward("failure");
        }finally{
            // Runs on every return and exception path, so each connect is paired with a
            // disconnect.
            DBAccess.disconnect(); 
        }
    }
 /**
  * Takes the part of the file name before the first dot and keeps only its digits.
  * @param fileName uploaded file name
  * @return the digits found, or "0" if there are none
  */   
   private String getPMID(String fileName) {
       String pmid = null;
       // Only the first dot counts: "123.v2.pdf" is cut to "123".
       if (fileName.indexOf(".") != -1) {
           pmid = fileName.substring(0, fileName.indexOf("."));
       } else {
           pmid = fileName;
       }
       
       //数字以外の文字を取り除く。
       StringBuffer str = new StringBuffer();
       for (int i = 0; i < pmid.length(); i++) {
           char c = pmid.charAt(i);
           if (Character.isDigit(c)) {str.append(c);}
       }
       if (str.toString().equals("")) {
            return "0";
        } else {
            return str.toString();
        }
   }
}
