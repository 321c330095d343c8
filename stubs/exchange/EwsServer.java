/*
 * Stand-in for an Exchange server (EWS): an HTTP server on a loopback port that keeps an in-memory
 * mailbox for one user (basic authentication) and answers the SOAP operations the app's EWS driver
 * sends: FindItem, GetItem, CreateItem (send), DeleteItem, UpdateItem (mark read), Subscribe and
 * GetEvents (pull subscriptions on the inbox).
 */
package exchange;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EwsServer {

    /** One mailbox item. */
    public static class Item {
        public String id, changeKey, folder, subject, body, fromName, fromAddress;
        public List<String> to = new ArrayList<>();
        public boolean read;
    }

    private final String user, password, address;
    private final HttpServer server;
    private final Map<String, Item> items = new LinkedHashMap<>();
    /** Ids of the items that arrived in the inbox, in order; a watermark is a position in it. */
    private final List<String> arrivals = new ArrayList<>();
    private final Map<String, Integer> subscriptions = new LinkedHashMap<>();
    private int counter;

    public EwsServer(String user, String password, String address) throws IOException {
        this.user = user;
        this.password = password;
        this.address = address;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/EWS/Exchange.asmx", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/EWS/Exchange.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    /** Puts a new message into the inbox and returns its item id. */
    public synchronized String deliver(String fromName, String fromAddress, String subject, String body) {
        Item item = newItem("inbox", subject, body, fromName, fromAddress);
        item.to.add(address);
        arrivals.add(item.id);
        return item.id;
    }

    public synchronized List<Item> items(String folder) {
        List<Item> list = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.folder.equals(folder)) {
                list.add(item);
            }
        }
        return list;
    }

    private Item newItem(String folder, String subject, String body, String fromName, String fromAddress) {
        Item item = new Item();
        item.id = "AAMk" + (++counter);
        item.changeKey = "CQAA" + counter;
        item.folder = folder;
        item.subject = subject;
        item.body = body;
        item.fromName = fromName;
        item.fromAddress = fromAddress;
        items.put(item.id, item);
        return item;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!expected.equals(auth)) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"EWS\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        String body;
        synchronized (this) {
            body = answer(request);
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
                + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"><s:Body>" + body
                + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String request) {
        Matcher op = Pattern.compile("<m:(\\w+)[ >]").matcher(request.substring(request.indexOf("Body>")));
        String name = op.find() ? op.group(1) : "";
        String result;
        switch (name) {
            case "FindItem": {
                String folder = attribute(request, "t:DistinguishedFolderId", "Id");
                String max = attribute(request, "m:IndexedPageItemView", "MaxEntriesReturned");
                StringBuilder sb = new StringBuilder();
                List<Item> list = items(folder);
                int n = max == null ? list.size() : Math.min(list.size(), Integer.parseInt(max));
                for (int i = 0; i < n; i++) {
                    sb.append("<t:Message>").append(itemId(list.get(i))).append("</t:Message>");
                }
                result = success(name, "<m:RootFolder TotalItemsInView=\"" + list.size() + "\" IncludesLastItemInRange=\""
                        + (n == list.size()) + "\"><t:Items>" + sb + "</t:Items></m:RootFolder>");
                break;
            }
            case "GetItem": {
                Item item = items.get(attribute(request, "t:ItemId", "Id"));
                result = item == null ? notFound(name) : success(name, "<m:Items><t:Message>" + itemId(item)
                        + "<t:Subject>" + escape(item.subject) + "</t:Subject><t:Body BodyType=\"Text\">" + escape(item.body)
                        + "</t:Body><t:ToRecipients>" + mailboxes(item.to) + "</t:ToRecipients><t:IsRead>" + item.read
                        + "</t:IsRead><t:From><t:Mailbox><t:Name>" + escape(item.fromName) + "</t:Name><t:EmailAddress>"
                        + escape(item.fromAddress) + "</t:EmailAddress></t:Mailbox></t:From></t:Message></m:Items>");
                break;
            }
            case "CreateItem": {
                Item item = newItem("sentitems", value(request, "t:Subject"), value(request, "t:Body"), user, address);
                Matcher to = Pattern.compile("<t:EmailAddress>(.*?)</t:EmailAddress>")
                        .matcher(value(request, "t:ToRecipients"));
                while (to.find()) {
                    item.to.add(unescape(to.group(1)));
                }
                result = success(name, "<m:Items/>");
                break;
            }
            case "DeleteItem": {
                Item item = items.get(attribute(request, "t:ItemId", "Id"));
                if (item != null) {
                    if ("HardDelete".equals(attribute(request, "m:DeleteItem", "DeleteType"))) {
                        items.remove(item.id);
                    } else {
                        item.folder = "deleteditems";
                    }
                }
                result = item == null ? notFound(name) : success(name, "");
                break;
            }
            case "UpdateItem": {
                Item item = items.get(attribute(request, "t:ItemId", "Id"));
                if (item == null) {
                    result = notFound(name);
                } else if (!item.changeKey.equals(attribute(request, "t:ItemId", "ChangeKey"))
                        && !"AlwaysOverwrite".equals(attribute(request, "m:UpdateItem", "ConflictResolution"))) {
                    result = error(name, "ErrorIrresolvableConflict", "The change key is out of date.");
                } else {
                    String read = value(request, "t:IsRead");
                    if (read != null) {
                        item.read = Boolean.parseBoolean(read);
                    }
                    item.changeKey = "CQAA" + (++counter);
                    result = success(name, "<m:Items><t:Message>" + itemId(item) + "</t:Message></m:Items>");
                }
                break;
            }
            case "Subscribe": {
                String id = "SUB" + (++counter);
                subscriptions.put(id, arrivals.size());
                result = success(name, "<m:SubscriptionId>" + id + "</m:SubscriptionId><m:Watermark>" + arrivals.size()
                        + "</m:Watermark>");
                break;
            }
            case "GetEvents": {
                String id = value(request, "m:SubscriptionId");
                if (!subscriptions.containsKey(id)) {
                    result = error(name, "ErrorSubscriptionNotFound", "The specified subscription was not found.");
                    break;
                }
                int from = Integer.parseInt(value(request, "m:Watermark"));
                StringBuilder sb = new StringBuilder();
                for (int i = from; i < arrivals.size(); i++) {
                    Item item = items.get(arrivals.get(i));
                    sb.append("<t:NewMailEvent><t:Watermark>").append(i + 1).append("</t:Watermark>")
                            .append(item == null ? "<t:ItemId Id=\"" + arrivals.get(i) + "\"/>" : itemId(item))
                            .append("</t:NewMailEvent>");
                }
                if (sb.length() == 0) {
                    sb.append("<t:StatusEvent><t:Watermark>").append(from).append("</t:Watermark></t:StatusEvent>");
                }
                subscriptions.put(id, arrivals.size());
                result = success(name, "<m:Notification><t:SubscriptionId>" + id + "</t:SubscriptionId><t:PreviousWatermark>"
                        + from + "</t:PreviousWatermark><t:MoreEvents>false</t:MoreEvents>" + sb + "</m:Notification>");
                break;
            }
            default:
                result = error(name, "ErrorInvalidRequest", "The request is not supported.");
        }
        return result;
    }

    private static String itemId(Item item) {
        return "<t:ItemId Id=\"" + item.id + "\" ChangeKey=\"" + item.changeKey + "\"/>";
    }

    private static String mailboxes(List<String> addresses) {
        StringBuilder sb = new StringBuilder();
        for (String a : addresses) {
            sb.append("<t:Mailbox><t:Name>").append(escape(a)).append("</t:Name><t:EmailAddress>").append(escape(a))
                    .append("</t:EmailAddress></t:Mailbox>");
        }
        return sb.toString();
    }

    private static String success(String op, String content) {
        return "<m:" + op + "Response><m:ResponseMessages><m:" + op + "ResponseMessage ResponseClass=\"Success\">"
                + "<m:ResponseCode>NoError</m:ResponseCode>" + content + "</m:" + op + "ResponseMessage></m:ResponseMessages></m:"
                + op + "Response>";
    }

    private static String error(String op, String code, String text) {
        return "<m:" + op + "Response><m:ResponseMessages><m:" + op + "ResponseMessage ResponseClass=\"Error\">"
                + "<m:MessageText>" + text + "</m:MessageText><m:ResponseCode>" + code + "</m:ResponseCode></m:" + op
                + "ResponseMessage></m:ResponseMessages></m:" + op + "Response>";
    }

    private static String notFound(String op) {
        return error(op, "ErrorItemNotFound", "The specified object was not found in the store.");
    }

    private static String value(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + "(?: [^>]*)?>(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String attribute(String xml, String tag, String name) {
        Matcher m = Pattern.compile("<" + tag + "\\b[^>]*?\\b" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }
}
