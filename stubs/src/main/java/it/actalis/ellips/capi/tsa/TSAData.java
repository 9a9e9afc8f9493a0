// Stand-in for the crypto library: the time-stamp servers and their accounts.
package it.actalis.ellips.capi.tsa;

public class TSAData {

    private final String serverAddress;
    private final String alternativeServerAddress;
    private final String policy;
    private final String account;
    private final String password;
    private final String alternativeAccount;
    private final String alternativePassword;

    public TSAData(String serverAddress, String alternativeServerAddress, String policy, String account,
                   String password, String alternativeAccount, String alternativePassword) {
        this.serverAddress = serverAddress;
        this.alternativeServerAddress = alternativeServerAddress;
        this.policy = policy;
        this.account = account;
        this.password = password;
        this.alternativeAccount = alternativeAccount;
        this.alternativePassword = alternativePassword;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getAlternativeServerAddress() {
        return alternativeServerAddress;
    }

    public String getPolicy() {
        return policy;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public String getAlternativeAccount() {
        return alternativeAccount;
    }

    public String getAlternativePassword() {
        return alternativePassword;
    }
}
