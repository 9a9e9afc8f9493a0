// Stand-in for the trust-list database: one blacklisted card ATR.
package zalmeno.tsl;

public class AtrDbItem {

    private final boolean validSignature;

    public AtrDbItem(boolean validSignature) {
        this.validSignature = validSignature;
    }

    public boolean isValidSignature() {
        return validSignature;
    }
}
