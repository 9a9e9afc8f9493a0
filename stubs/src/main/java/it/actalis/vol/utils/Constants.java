// Stand-in for the crypto library: its shared constants.
package it.actalis.vol.utils;

public final class Constants {

    public static final String CAPI_LOGGER_NAME = "capi";

    private Constants() {
    }
}
