package edu.welvivo.its.tp.cas.client;

import edu.welvivo.its.tp.cas.proxy.ProxyTicketReceptor;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * What a ticket validation returned that later calls need.
 * When it leaves the session, ProxyTicketReceptor forgets its PGT.
 */
public class CASReceipt implements HttpSessionBindingListener {

    /**
     * This is null when validation gave no proxy-granting ticket; ProxyRequest then returns an
     * error without retrying.
     */
    private String pgtIou;

    public CASReceipt(String pgtIou) {
        this.pgtIou = pgtIou;
    }

    public String getPgtIou() {
        return pgtIou;
    }

    public void valueUnbound(HttpSessionBindingEvent event) {
        if (pgtIou != null)
            ProxyTicketReceptor.removeProxyGrantingTicket(pgtIou);
    }
}
