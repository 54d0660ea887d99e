/*
 * Gives every Struts action the request's DataSource in DBAccess, then hands control to the
 * subclass's executeAction, which may open connections through DBAccess.
 */
package action;

import business.db.DBAccess;

import javax.servlet.http.*;

import org.apache.struts.action.*;

public abstract class BaseAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        // DBAccess keeps one static DataSource, and it is set again on each request.
        DBAccess.setDataSource(getDataSource(request));
        return executeAction(mapping, form, request, response);
    }

    protected abstract ActionForward executeAction(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response);
}
