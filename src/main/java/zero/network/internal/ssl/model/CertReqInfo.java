/*
 * Plain value holder for a label, size, subject DN, valid-days count, KeyStoreInfo and file name,
 * where size starts at 2048 and validDays at 365.
 */
package zero.network.internal.ssl.model;

public class CertReqInfo {

    public CertReqInfo() {}

    /**
     * Each argument replaces its default only when non-null or, for the ints, above zero, so s = 0
     * keeps size 2048 and days = -5 keeps validDays 365.
     */
    public CertReqInfo(String l, int s, String dn, int days, KeyStoreInfo info, String path) {
        if (l != null)
            label = l;
        if (s > 0)
            size = s;
        if (dn != null)
            subjectDN = dn;
        if (days > 0)
            validDays = days;
        if (info != null)
            ksInfo = info;
        if (path != null)
            filename = path;
    }

    /**
     * The setters, unlike the constructor, store any value, including null, zero or negative
     * numbers.
     */
    public void setLabel(String l) { label = l; }

    public void setSize(int s) { size = s; }

    public void setSubjectDN(String dn) { subjectDN = dn; }

    public void setValidDays(int days) { validDays = days; }

    public void setKsInfo(KeyStoreInfo info) { ksInfo = info; }

    public String getLabel() { return label; }

    public int getSize() { return size; }

    public String getSubjectDN() { return subjectDN; }

    public int getValidDays() { return validDays; }

    public KeyStoreInfo getKsInfo() { return ksInfo; }

    public String getFilename() { return filename; }

    public void setFilename(String file) { filename = file; }

    String label = null;
    int size = 2048;
    String subjectDN = null;
    int validDays = 365;
    KeyStoreInfo ksInfo = null;
    String filename = null;

}
