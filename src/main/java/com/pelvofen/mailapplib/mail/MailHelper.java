package com.pelvofen.mailapplib.mail;

import android.content.Context;

import app.backup.MailActions;
import app.mail.exchange.AlertSettings;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Opens an account's mail store with JavaMail: serverType 1 IMAP, 2 POP3, 3 Exchange (EWS driver).
 * useTls selects the SSL protocols (imaps, pop3s). A host written "name:port" connects to that port.
 */
public class MailHelper {
    public static class MailHelperProperties {
        public boolean mUsePassword = true;
        public boolean mAcceptAllCertificates;
        public boolean mAcceptAllCertificates2;
        public boolean mDisableAuthPlain;
        public boolean mDisableAuthNtlm;
    }

    private final String host;
    private final String user;
    private final String password;
    private final String domain;
    private final String serviceUrl;
    private Store store;
    private AlertSettings ewsDriver;

    public MailHelper(String host, String user, String password, String domain, String serviceUrl) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.domain = domain;
        this.serviceUrl = serviceUrl;
    }

    public void open(Context context, int serverType, boolean useTls, MailHelperProperties props) throws MessagingException {
        boolean acceptAll = props.mAcceptAllCertificates || props.mAcceptAllCertificates2;
        if (serverType == 3) {
            ewsDriver = new AlertSettings(serviceUrl, user, password, domain, acceptAll, props.mDisableAuthPlain, props.mDisableAuthNtlm);
            return;
        }
        String protocol = (serverType == 2 ? "pop3" : "imap") + (useTls ? "s" : "");
        Properties p = new Properties();
        p.put("mail." + protocol + ".connectiontimeout", "30000");
        p.put("mail." + protocol + ".timeout", "60000");
        p.put("mail." + protocol + ".auth.plain.disable", Boolean.toString(props.mDisableAuthPlain));
        p.put("mail." + protocol + ".auth.ntlm.disable", Boolean.toString(props.mDisableAuthNtlm));
        if (acceptAll) {
            p.put("mail." + protocol + ".ssl.trust", "*");
            p.put("mail." + protocol + ".ssl.checkserveridentity", "false");
        }
        String secret = password;
        if (!props.mUsePassword) {
            // No password: sign in to Google with an OAuth token
            p.put("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
            secret = MailActions.getGoogleAuthToken(context, user);
        }
        String name = host;
        int port = -1;
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            name = host.substring(0, colon);
            port = Integer.parseInt(host.substring(colon + 1));
        }
        store = Session.getInstance(p).getStore(protocol);
        store.connect(name, port, user, secret);
    }

    public Store getStore() {
        return store;
    }

    public Folder getFolder(String name) throws MessagingException {
        return store.getFolder(name);
    }

    public Folder[] getFolderList() throws MessagingException {
        return store.getDefaultFolder().list("*");
    }

    public AlertSettings getEwsDriver() {
        return ewsDriver;
    }

    public void close(boolean expunge) throws MessagingException {
        if (store != null) {
            store.close();
        }
    }
}
