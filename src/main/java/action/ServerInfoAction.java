/*
 * Shows server details to administrators. Once the session is established and the user's license
 * equals 1, the request port and a Hashtable from the delegate are put into request attributes for
 * the success view.
 */
package action;

import business.BusinessDelegate;

import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import vo.UserVO;

/**
 *	サーバに関する情報を表示するためのAction。
 */
 
 public class ServerInfoAction extends BaseAdminAction {

	public ActionForward executeAction (
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) {
			
		HttpSession session = request.getSession();
		
		// A session the client has not joined yet goes to timeout before the delegate attribute is
		// read.
		if (session.isNew())
			return (mapping.findForward("timeout"));

		ServletContext context = this.getServlet().getServletContext();
	    DataSource dataSource = this.getDataSource(request);
		String home = context.getRealPath("");		
		
		BusinessDelegate businessDelegate = (BusinessDelegate) session.getAttribute("delegate");
		UserVO userVO = businessDelegate.getUser();

		//アクセス権のチェック
		if(userVO.getLicense()!=1)//ライセンス1のユーザだけがアクセス可能にする。
			return mapping.findForward("accessDenied");

		try {

			// The port is stored as a string. Any exception from getServerInfo is printed and
			// forwards to failure.
			request.setAttribute("port", String.valueOf(request.getServerPort()));
			Hashtable serverInfo = businessDelegate.getServerInfo();
			request.setAttribute("serverInfo", serverInfo);
			return (mapping.findForward("success"));

		} catch (Exception e) {
			e.printStackTrace();
			return (mapping.findForward("failure"));
		}
		}
	 }
