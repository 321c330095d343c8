package app.mail.exchange;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.provider.ProviderUris;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * EWS driver: talks SOAP over HTTP(S) to an Exchange server, with NTLM or basic authentication.
 * New inbox items are found through a pull subscription whose id and watermark are kept per
 * account in the ews table.
 */
public class AlertSettings {

    private static final String SOAP_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\""
            + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">"
            + "<soap:Header><t:RequestServerVersion Version=\"Exchange2010\"/></soap:Header><soap:Body>";
    private static final String SOAP_TAIL = "</soap:Body></soap:Envelope>";
    private static final String INBOX = "<t:DistinguishedFolderId Id=\"inbox\"/>";

    private static final Map<String, String> discoveryCache = new HashMap<>();
    private static String lastError;

    private final String serviceUrl;
    private final DefaultHttpClient client = new DefaultHttpClient();

    public AlertSettings(String serviceUrl, String userName, String password, String domain,
                         boolean acceptAllCerts, boolean disableAuthPlain, boolean disableAuthNtlm) {
        this.serviceUrl = serviceUrl;
        setUp(client, userName, password, domain, acceptAllCerts, disableAuthPlain, disableAuthNtlm);
    }

    private static void setUp(DefaultHttpClient client, String userName, String password, String domain,
                              boolean acceptAllCerts, boolean disableAuthPlain, boolean disableAuthNtlm) {
        client.getAuthSchemes().register(AuthPolicy.NTLM, new NtlmSchemeFactory());
        if (disableAuthNtlm) {
            client.getAuthSchemes().unregister(AuthPolicy.NTLM);
        }
        if (disableAuthPlain) {
            client.getAuthSchemes().unregister(AuthPolicy.BASIC);
        }
        client.getCredentialsProvider().setCredentials(AuthScope.ANY,
                new NTCredentials(userName, password, "", domain == null ? "" : domain));
        if (acceptAllCerts) {
            try {
                SSLSocketFactory factory = new TrustAllSocketFactory(null);
                factory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", factory, 443));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Posts a request and returns the response text, or null (lastError set) on failure. */
    private static String post(DefaultHttpClient client, String url, String body, String contentType) {
        try {
            HttpPost request = new HttpPost(url);
            request.setEntity(new StringEntity(body, "UTF-8"));
            request.setHeader("Content-Type", contentType);
            HttpResponse response = client.execute(request);
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() != 200) {
                lastError = response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase();
                return null;
            }
            return text;
        } catch (Exception e) {
            lastError = e.toString();
            return null;
        }
    }

    /** Sends a SOAP operation; returns the response, or null when it failed. */
    private String call(String operation) {
        String response = post(client, serviceUrl, SOAP_HEAD + operation + SOAP_TAIL, "text/xml; charset=utf-8");
        if (response != null && !response.contains("ResponseClass=\"Success\"")) {
            lastError = value(response, "m:MessageText");
            return null;
        }
        return response;
    }

    private static String value(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + "(?: [^>]*)?>(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String domainOf(String email) {
        return email == null ? "" : email.substring(email.lastIndexOf('@') + 1);
    }

    public boolean checkConnection() {
        return call("<m:FindItem Traversal=\"Shallow\"><m:ItemShape><t:BaseShape>IdOnly</t:BaseShape></m:ItemShape>"
                + "<m:IndexedPageItemView MaxEntriesReturned=\"1\" Offset=\"0\" BasePoint=\"Beginning\"/>"
                + "<m:ParentFolderIds>" + INBOX + "</m:ParentFolderIds></m:FindItem>") != null;
    }

    public boolean checkAccount() {
        return checkConnection();
    }

    public void sendMessage(String to, String subject, String text) {
        call("<m:CreateItem MessageDisposition=\"SendAndSaveCopy\"><m:SavedItemFolderId>"
                + "<t:DistinguishedFolderId Id=\"sentitems\"/></m:SavedItemFolderId><m:Items><t:Message>"
                + "<t:Subject>" + escape(subject) + "</t:Subject><t:Body BodyType=\"Text\">" + escape(text) + "</t:Body>"
                + "<t:ToRecipients><t:Mailbox><t:EmailAddress>" + escape(to) + "</t:EmailAddress></t:Mailbox></t:ToRecipients>"
                + "</t:Message></m:Items></m:CreateItem>");
    }

    public boolean deleteItem(String itemId) {
        return call("<m:DeleteItem DeleteType=\"MoveToDeletedItems\"><m:ItemIds><t:ItemId Id=\"" + escape(itemId)
                + "\"/></m:ItemIds></m:DeleteItem>") != null;
    }

    public boolean markItemRead(String itemId, String changeKey) {
        return call("<m:UpdateItem MessageDisposition=\"SaveOnly\" ConflictResolution=\"AlwaysOverwrite\"><m:ItemChanges>"
                + "<t:ItemChange><t:ItemId Id=\"" + escape(itemId) + "\" ChangeKey=\"" + escape(changeKey) + "\"/><t:Updates>"
                + "<t:SetItemField><t:FieldURI FieldURI=\"message:IsRead\"/><t:Message><t:IsRead>true</t:IsRead></t:Message>"
                + "</t:SetItemField></t:Updates></t:ItemChange></m:ItemChanges></m:UpdateItem>") != null;
    }

    /**
     * The inbox items that arrived since the account's last call. The first call subscribes and
     * returns nothing; a subscription the server no longer knows is replaced the same way.
     */
    public List<MimeMessage> getNewItems(Context context, int accountId) {
        List<MimeMessage> items = new ArrayList<>();
        String[] id = { Integer.toString(accountId) };
        String subscription = null;
        String watermark = null;
        try (Cursor c = context.getContentResolver().query(ProviderUris.ewsUri, null, "_id=?", id, null)) {
            if (c != null && c.moveToFirst()) {
                subscription = c.getString(c.getColumnIndex("subscription"));
                watermark = c.getString(c.getColumnIndex("watermark"));
            }
        }
        String events = subscription == null ? null : call("<m:GetEvents><m:SubscriptionId>" + subscription
                + "</m:SubscriptionId><m:Watermark>" + watermark + "</m:Watermark></m:GetEvents>");
        ContentValues cv = new ContentValues();
        if (events == null) {
            String response = call("<m:Subscribe><m:PullSubscriptionRequest><t:FolderIds>" + INBOX + "</t:FolderIds>"
                    + "<t:EventTypes><t:EventType>NewMailEvent</t:EventType></t:EventTypes><t:Timeout>1440</t:Timeout>"
                    + "</m:PullSubscriptionRequest></m:Subscribe>");
            if (response == null) {
                return items;
            }
            cv.put("subscription", value(response, "m:SubscriptionId"));
            cv.put("watermark", value(response, "m:Watermark"));
        } else {
            Matcher m = Pattern.compile("<t:NewMailEvent>.*?<t:ItemId Id=\"([^\"]*)\"", Pattern.DOTALL).matcher(events);
            while (m.find()) {
                String item = call("<m:GetItem><m:ItemShape><t:BaseShape>AllProperties</t:BaseShape>"
                        + "<t:BodyType>Text</t:BodyType></m:ItemShape><m:ItemIds><t:ItemId Id=\"" + m.group(1)
                        + "\"/></m:ItemIds></m:GetItem>");
                if (item != null) {
                    items.add(new XmlMessageParser(item).getMessage());
                }
            }
            Matcher w = Pattern.compile("<t:Watermark>(.*?)</t:Watermark>").matcher(events);
            while (w.find()) {
                watermark = w.group(1);
            }
            cv.put("watermark", watermark);
        }
        if (subscription == null) {
            cv.put("_id", accountId);
            context.getContentResolver().insert(ProviderUris.ewsUri, cv);
        } else {
            context.getContentResolver().update(ProviderUris.ewsUri, cv, "_id=?", id);
        }
        return items;
    }

    /** Asks the Autodiscover service of the address's domain for the EWS URL; null if none answers. */
    public static String autoDiscoverUrl(String email, String domain, String userName, String password, boolean acceptAllCerts) {
        String url = discoveryCache.get(email);
        if (url != null) {
            return url;
        }
        DefaultHttpClient client = new DefaultHttpClient();
        setUp(client, userName, password, domain, acceptAllCerts, false, false);
        String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/outlook/requestschema/2006\">"
                + "<Request><EMailAddress>" + escape(email) + "</EMailAddress><AcceptableResponseSchema>"
                + "http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a</AcceptableResponseSchema></Request></Autodiscover>";
        for (String host : new String[] { domainOf(email), "autodiscover." + domainOf(email) }) {
            String response = post(client, "https://" + host + "/autodiscover/autodiscover.xml", request, "text/xml; charset=utf-8");
            url = response == null ? null : value(response, "EwsUrl");
            if (url != null) {
                discoveryCache.put(email, url);
                return url;
            }
        }
        return null;
    }

    public static String defaultEwsUrl(String email) {
        return "https://" + domainOf(email) + "/EWS/Exchange.asmx";
    }

    public static String lastDiscoveryError() {
        return lastError;
    }

    public static void clearDiscoveryCache() {
        discoveryCache.clear();
        lastError = null;
    }
}
