/*
 * Reagent report inputs: a term split into year, month and day, filters, and paging state.
 */
package form;

import lombok.*;

import org.apache.struts.action.ActionForm;

@Getter @Setter
public class ReagentAggregationForm extends ActionForm {
    private int pageFormat, page, handler, totalPage, code, year, month, date, year_to, month_to, date_to;
    private String action = "", user = "", status = "", type = "";
}
