/*
 * Adds nothing to BaseAction beyond the type itself.
 */
package action;

public abstract class BaseAdminAction extends BaseAction {
}
