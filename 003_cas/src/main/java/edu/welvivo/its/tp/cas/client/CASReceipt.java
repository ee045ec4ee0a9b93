package edu.welvivo.its.tp.cas.client;

/**
 * What a ticket validation returned that later calls need.
 */
public class CASReceipt {

    private String pgtIou;

    public CASReceipt(String pgtIou) {
        this.pgtIou = pgtIou;
    }

    public String getPgtIou() {
        return pgtIou;
    }
}
