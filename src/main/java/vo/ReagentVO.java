/*
 * A reagent bottle row that also carries report filters; dates are ints such as 20260115, and an
 * empty user, status or type selects all.
 */
package vo;

import javax.sql.DataSource;

import lombok.*;

@Getter @Setter
public class ReagentVO {
    private int user_id, accept_date, accept_date_to, used_date, used_date_to;
    private String reagent_name, comment_history1, comment_history2, comment_history3, label, user, logonID, status, type,
        sort, storage, maker, grade, product_no;
    private PictureVO picture;
    private DocumentFileVO document;

    public ReagentVO(DataSource ds) {
    }
}
