/*
 * Numeric codes for PubMed papers, 1, and reagent history, 2.
 */
package business;

public class Resource {
    public static final int PUBMED = 1;
    public static final int REAGENTHISTORY = 2;
}
