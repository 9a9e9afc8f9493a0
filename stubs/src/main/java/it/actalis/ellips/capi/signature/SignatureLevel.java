// Stand-in for the crypto library: CAdES signature levels (T adds a time-stamp).
package it.actalis.ellips.capi.signature;

public enum SignatureLevel {
    BES, T
}
