/*
 * Checks the logonID and password request parameters against the users table. On a match it keeps
 * a BusinessDelegate for that user in the session under delegate, and it forwards to success or
 * failure.
 */
package action;

import business.BusinessDelegate;
import business.db.DBAccess;

import java.util.Vector;

import javax.servlet.http.*;

import org.apache.struts.action.*;

import vo.UserVO;

public class LogonAction extends BaseAction {

    protected ActionForward executeAction(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        String logonID = request.getParameter("logonID");
        try {
            DBAccess.connect();
            // The password is hashed inside the query with the logon ID prepended, so the plain
            // password is never compared with the column.
            Vector<Object[]> users = DBAccess.query("SELECT user_id, license FROM users WHERE logon_id = ? AND password = HASH('SHA-256', logon_id || ?, 10000)",
                logonID, request.getParameter("password"));
            if (users.size() == 0) {
                return mapping.findForward("failure");
            }
            UserVO user = new UserVO((Integer) users.get(0)[0], logonID, (Integer) users.get(0)[1]);
            request.getSession().setAttribute("delegate", new BusinessDelegate(user));
            return mapping.findForward("success");
        } catch (Exception e) {
            e.printStackTrace();
            return mapping.findForward("failure");
        } finally {
            // Runs on every return path; disconnect only logs if connect had failed.
            DBAccess.disconnect();
        }
    }
}
