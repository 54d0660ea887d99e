/*
 * File type codes; the tests send 1 with Excel uploads.
 */
package business;

public class FileType {
    public static final int EXCEL = 1;
}
