// Stand-in for the crypto library: the visible PDF signature's text fields.
package it.actalis.ellips.capi.pdf;

public class CapiPDFApparence {

    private String name;
    private String title;
    private String organization;

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }
}
