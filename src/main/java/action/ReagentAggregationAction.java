/*
 * Produces the reagent aggregation spreadsheet for download. The form's user, status, type and
 * from/to day fields go into a ReagentVO that serves as the query filter, together with picture
 * and document VOs of the reagent-history type. Within one DBAccess connection the delegate
 * returns history rows, reagents accepted in the term and last-used dates, and ReagentAggregation
 * combines them into an Excel file. setDocument streams that file back as Reagent.xls.
 */
package action;

import business.BusinessDelegate;
import business.Resource;
import business.db.DBAccess;

import form.ReagentAggregationForm;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import viewHelper.ReagentAggregation;

import vo.DocumentFileVO;
import vo.PictureVO;
import vo.ReagentVO;
import vo.UserVO;

/**
 * 試薬集計を行うためのAction
 */

public class ReagentAggregationAction extends BaseAdminAction {
  
  protected ActionForward executeAction(
    ActionMapping mapping,
    ActionForm form,
    HttpServletRequest request,
    HttpServletResponse response) {
    
    HttpSession session = request.getSession();

    // A session the client has not joined yet is treated as expired and sent to the timeout view
    // before the delegate attribute is read.
    if (session.isNew())
      return mapping.findForward("timeout");
    
    ServletContext context = this.getServlet().getServletContext();
    DataSource dataSource = this.getDataSource(request);
    BusinessDelegate delegate = (BusinessDelegate) session.getAttribute("delegate");
    // The real filesystem path of the web application root is passed to both the delegate and
    // ReagentAggregation.
    String home = context.getRealPath("");
    UserVO userVO = delegate.getUser();
    ReagentAggregationForm reagentForm = (ReagentAggregationForm) form;
    
    int page_format = reagentForm.getPageFormat();
    int page = reagentForm.getPage();
    int handler = reagentForm.getHandler();
    int total_page = reagentForm.getTotalPage();
    String action = reagentForm.getAction();
    int index_no = reagentForm.getCode();
    
    ReagentVO reagentVO = new ReagentVO(dataSource);
    reagentVO.setReagent_name("");
    reagentVO.setComment_history1("");
    reagentVO.setComment_history2("");
    reagentVO.setComment_history3("");
    reagentVO.setLabel("");
    reagentVO.setUser_id(userVO.getUserID());
    reagentVO.setUser(reagentForm.getUser());
    reagentVO.setLogonID(userVO.getLogonID());
    reagentVO.setStatus(reagentForm.getStatus());
    reagentVO.setType(reagentForm.getType());
    reagentVO.setSort("");
    reagentVO.setStorage("");
    reagentVO.setMaker("");
    reagentVO.setGrade("");
    reagentVO.setProduct_no("");
    
    // The start day becomes a digit string: the year, then a two-digit month and day, so month 3
    // and day 7 append 0307 and the parsed int reads as yyyymmdd.
    StringBuffer date = new StringBuffer();
    date.append(reagentForm.getYear());
    if (reagentForm.getMonth() < 10) {
      date.append("0" + reagentForm.getMonth());
    } else {
      date.append(String.valueOf(reagentForm.getMonth()));
    }
    
    if (reagentForm.getDate() < 10) {
      date.append("0" + reagentForm.getDate());
    } else {
      date.append(String.valueOf(reagentForm.getDate()));
    }
    
    // One start value bounds both the accept date and the used date.
    reagentVO.setAccept_date(Integer.parseInt(date.toString()));
    reagentVO.setUsed_date(Integer.parseInt(date.toString()));
    
    // The end of the range is built the same way from the _to fields.
    StringBuffer date_to = new StringBuffer();
    date_to.append(reagentForm.getYear_to());
    if (reagentForm.getMonth_to() < 10) {
      date_to.append("0" + reagentForm.getMonth_to());
    } else {
      date_to.append(String.valueOf(reagentForm.getMonth_to()));
    }
    
    if (reagentForm.getDate_to() < 10) {
      date_to.append("0" + reagentForm.getDate_to());
    } else {
      date_to.append(String.valueOf(reagentForm.getDate_to()));
    }
    
    reagentVO.setAccept_date_to(Integer.parseInt(date_to.toString()));
    reagentVO.setUsed_date_to(Integer.parseInt(date_to.toString()));
    
    // Picture and document filters are limited to the current user and the reagent-history type.
    PictureVO picvo = new PictureVO(dataSource);
    picvo.setUser_id(userVO.getUserID());
    picvo.setType(Resource.REAGENTHISTORY);
    picvo.setComment("");
    reagentVO.setPicture(picvo);
    
    DocumentFileVO document = new DocumentFileVO(dataSource);
    document.setUser_id(userVO.getUserID());
    document.setType(Resource.REAGENTHISTORY);
    document.setComment("");
    reagentVO.setDocument(document);
    
    try {
      // The connection opens before any delegate query, and the finally block disconnects on every
      // return path, failures included.
      DBAccess.connect();
      
      // Only the aggregate command label builds a spreadsheet. Any other action value forwards to
      // failure without querying.
      if (action.equals("集計")) {
        // A new handler is obtained for this filter, replacing the value taken from the form.
        handler = delegate.getReagentHistoryHandler(20, home, reagentVO);
        Vector list = delegate.getReagentHistoryResult_next(handler, 0);
        Vector list_added = delegate.selectReagentAcceptedInTerm(reagentVO);
        Vector list_notUsed = delegate.selectLastUsedDate(reagentVO);
        ReagentAggregation calculation = new ReagentAggregation(home);
        // The three result sets are fed to the calculator before output2Excel writes the file and
        // returns its path.
        calculation.calculateNewAddedReagent(list_added);
        calculation.calculate(list);
        calculation.calculateNotUsedBottle(list_notUsed);
        String excel = calculation.output2Excel();
        // When no path comes back, nothing is written, and the request still forwards to success.
        if (excel != null) {
          response.setContentType("application/octet-stream");
          response.setHeader("Content-Disposition","attachment; filename=Reagent.xls");
          ServletOutputStream sos = response.getOutputStream();
          this.setDocument(sos, excel);
        }
        return mapping.findForward("success");
      } else {
        return mapping.findForward("failure");
      }
    } catch (Exception e) {
      e.printStackTrace();
      return mapping.findForward("failure");
    } finally {
      DBAccess.disconnect();
    }
  }

  
  /**
   * Copies the file to the response one byte at a time through a buffered stream, then closes both
   * streams. An IOException is printed and not rethrown.
   */
  private void setDocument(ServletOutputStream sos, String filePath) {
    BufferedInputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(filePath));
      int data;
      while ((data = in.read()) != -1) {
        sos.write(data); 
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (in != null) in.close();
        if (sos != null) sos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
