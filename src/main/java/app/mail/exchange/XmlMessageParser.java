/*
 * Builds a MimeMessage from an Exchange XML item string by finding fixed tag strings with indexOf
 * and cutting values with substring offsets equal to each tag's length, not by parsing XML. The
 * constructor fills in the content id, ChangeKey header, body, sender, subject, X-Priority and
 * TO/CC/BCC recipients in that order. A part is read only when its opening tag is found past
 * position 0. A MessagingException is printed and the remaining parts are still read, while a
 * missing closing tag makes substring throw out of the constructor. Callers read the result
 * through getMessage and the subject field.
 */
package app.mail.exchange;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.Message;
import javax.mail.MessagingException;

import java.util.Properties;

// parses an Exchange XML item into a MimeMessage
public class XmlMessageParser {

    /**
     * Created in a fresh session and filled only by the constructor; getMessage returns this same
     * instance.
     */
    private final MimeMessage message;

    /**
     * Empty string when no <t:Subject> tag is found past position 0; the same value is set as the
     * message subject.
     */
    public final String subject;

    public XmlMessageParser(String textMessage) {
        int start;
        int end;

        // creating a message
        message = createMessage();

        // getting content/item id
        start = textMessage.indexOf("<t:ItemId Id=\"");
        if (start > 0) {
            // 14 is the length of <t:ItemId Id=" so the cut starts at the id value, which runs to
            // the next quote; for <t:ItemId Id="AB" ...> the id is AB.
            String id = textMessage.substring(start + 14);
            id = id.substring(0, id.indexOf("\""));
            try {
                message.setContentID(id);
            } catch (MessagingException e) {
                e.printStackTrace();
            }

            // getting change key
            start = textMessage.indexOf("ChangeKey=\"");
            if (start > 0) {
                String changeKey = textMessage.substring(start + 11);
                changeKey = changeKey.substring(0, changeKey.indexOf("\""));
                try {
                    message.setHeader("ChangeKey", changeKey);
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
            }
        }

        // getting HTML body
        start = textMessage.indexOf("<t:Body BodyType=\"HTML\">");
        if (start > 0) {
            end = textMessage.indexOf("</t:Body>");
            // 24 is the length of the opening tag; end is the first </t:Body> anywhere in the
            // text.
            String htmlBody = textMessage.substring(start + 24, end);
            try {
                message.setContent(htmlBody, "text/html");
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }

        // getting text body
        start = textMessage.indexOf("<t:Body BodyType=\"Text\">");
        // When both an HTML and a Text body are present, this later setContent replaces the HTML
        // content.
        if (start > 0) {
            end = textMessage.indexOf("</t:Body");
            String textBody = textMessage.substring(start + 24, end);
            try {
                message.setContent(textBody, "text/plain");
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }

        // sender
        start = textMessage.indexOf("<t:From><t:Mailbox><t:Name>");
        if (start > 0) {
            end = textMessage.indexOf("</t:Name>", start);
            // 27 is the length of the combined From/Mailbox/Name tag; the email address is
            // searched after the name's closing tag.
            String senderName = textMessage.substring(start + 27, end);
            start = textMessage.indexOf("<t:EmailAddress>", end);
            end = textMessage.indexOf("</t:EmailAddress>", start);
            String senderEmail = textMessage.substring(start + 16, end);
            try {
                String strAddress = "\"" + senderName + "\" <" + senderEmail + ">";
                message.setFrom(new InternetAddress(strAddress));
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }

        // subject
        start = textMessage.indexOf("<t:Subject>");
        // indexOf treats a negative start as 0, so end is computed even when start is -1, and the
        // check below keeps it from being used.
        end = textMessage.indexOf("</t:Subject>", start);
        subject = start > 0 ? textMessage.substring(start + 11, end) : "";
        try {
            message.setSubject(subject);
        } catch (MessagingException e) {
            e.printStackTrace();
        }

        // getting message priority
        start = textMessage.indexOf("<t:InternetMessageHeader HeaderName=\"X-Priority\">");
        if (start > 0) {
            end = textMessage.indexOf("</t:InternetMessageHeader>", start);
            // 49 is the tag length; only the value 1 sets the header, so any other X-Priority
            // value leaves it unset.
            String priority = textMessage.substring(start + 49, end);
            if (priority.compareToIgnoreCase("1") == 0) {
                try {
                    message.setHeader("X-Priority", "1");
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
            }
        }

        // message priority from importance
        start = textMessage.indexOf("<t:Importance>");
        // Runs after the X-Priority check, so Importance high also yields X-Priority 1; this step
        // only ever sets 1 and never lowers a priority.
        if (start > 0) {
            end = textMessage.indexOf("</t:Importance>", start);
            String priority = textMessage.substring(start + 14, end);
            if (priority.compareToIgnoreCase("high") == 0) {
                try {
                    message.setHeader("X-Priority", "1");
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
            }
        }

        // recipients "to"
        String part;
        start = textMessage.indexOf("<t:ToRecipients>");
        if (start > 0) {
            end = textMessage.indexOf("</t:ToRecipients>", start);
            // 16 is the length of <t:ToRecipients>; part holds only this block, so the loop's
            // indexes are relative to part.
            part = textMessage.substring(start + 16, end);

            // go through each recipient
            start = part.indexOf("<t:Mailbox>");
            // Each pass reads one mailbox's Name and then its EmailAddress and resumes after the
            // email's closing tag; the loop ends when no further <t:Mailbox> follows.
            while (start >= 0) {
                // getting recipient name, quoted in the address
                start = part.indexOf("<t:Name>", start);
                end = part.indexOf("</t:Name>", start);
                String recipientName = part.substring(start + 8, end);

                start = part.indexOf("<t:EmailAddress>", end);
                end = part.indexOf("</t:EmailAddress>", start);
                String recipientEmail = part.substring(start + 16, end);
                String strRecipient = "\"" + recipientName + "\" <" + recipientEmail + ">";
                try {
                    InternetAddress recipientAddress = new InternetAddress(strRecipient);
                    message.addRecipient(Message.RecipientType.TO, recipientAddress);
                } catch (MessagingException e) {
                    e.printStackTrace();
                }

                start = part.indexOf("<t:Mailbox>", end);
            }
        }

        // recipients "cc"
        start = textMessage.indexOf("<t:CcRecipients>");
        if (start > 0) {
            end = textMessage.indexOf("</t:CcRecipients>", start);
            // 16 also matches the length of <t:CcRecipients>; the loop is the same as for TO but
            // adds CC addresses.
            part = textMessage.substring(start + 16, end);

            // go through each recipient
            start = part.indexOf("<t:Mailbox>");
            while (start >= 0) {
                // getting recipient name, quoted in the address
                start = part.indexOf("<t:Name>", start);
                end = part.indexOf("</t:Name>", start);
                String recipientName = part.substring(start + 8, end);

                start = part.indexOf("<t:EmailAddress>", end);
                end = part.indexOf("</t:EmailAddress>", start);
                String recipientEmail = part.substring(start + 16, end);
                String strRecipient = "\"" + recipientName + "\" <" + recipientEmail + ">";
                try {
                    InternetAddress recipientAddress = new InternetAddress(strRecipient);
                    message.addRecipient(Message.RecipientType.CC, recipientAddress);
                } catch (MessagingException e) {
                    e.printStackTrace();
                }

                start = part.indexOf("<t:Mailbox>", end);
            }
        }

        // recipients "bcc"
        start = textMessage.indexOf("<t:BccRecipients>");
        if (start > 0) {
            end = textMessage.indexOf("</t:BccRecipients>", start);
            // 17 because <t:BccRecipients> is one character longer than the TO and CC tags.
            part = textMessage.substring(start + 17, end);

            // go through each recipient
            start = part.indexOf("<t:Mailbox>");
            while (start >= 0) {
                // getting recipient name, quoted in the address
                start = part.indexOf("<t:Name>", start);
                end = part.indexOf("</t:Name>", start);
                String recipientName = part.substring(start + 8, end);

                start = part.indexOf("<t:EmailAddress>", end);
                end = part.indexOf("</t:EmailAddress>", start);
                String recipientEmail = part.substring(start + 16, end);
                String strRecipient = "\"" + recipientName + "\" <" + recipientEmail + ">";
                try {
                    InternetAddress recipientAddress = new InternetAddress(strRecipient);
                    message.addRecipient(Message.RecipientType.BCC, recipientAddress);
                } catch (MessagingException e) {
                    e.printStackTrace();
                }

                start = part.indexOf("<t:Mailbox>", end);
            }
        }
    }

    private static MimeMessage createMessage() {
        Properties props = new Properties();
        // Empty properties and no authenticator; the session serves only to construct the message.
        Session session = Session.getInstance(props, null);
        return new MimeMessage(session);
    }

    public MimeMessage getMessage() {
        return message;
    }
}
