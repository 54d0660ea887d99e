/*
 * Current paper and user counts with their limits, filled by BusinessDelegate.getDataCount.
 */
package business;

public class DataCount {
    int papers, users, maxUpload, maxPapers, maxUsers;
}
