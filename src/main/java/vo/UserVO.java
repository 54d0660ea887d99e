/*
 * The logged-on user: user ID, logon ID and license number.
 */
package vo;

import lombok.*;

@Getter @AllArgsConstructor
public class UserVO {
    private int userID;
    private String logonID;
    private int license;
}
