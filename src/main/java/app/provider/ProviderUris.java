/*
 * Holds the content URIs of the app's provider tables and static helpers that read and write those
 * tables through the ContentResolver, plus lookup tables that turn stored integer codes into
 * string resources, drawables and numbers. The static initializer fills the URI fields once, and
 * every query or write helper reads them, so initUris must have run before any provider call;
 * three helpers call it again when they find a URI still null. ensureDefaults is the start-up
 * path: it asks ProfileManager and AlertWriter whether rows exist and inserts a default profile
 * and default alerts where none are found. AlertWriter.insertAlertDetailed chains into
 * TriggerWriter, passing the row id it parses from the inserted alert's URI. The mapper classes
 * are plain switches whose codes must stay in step with the values the writers store.
 */
package app.provider;

import app.drawable.DrawableIds;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import app.backup.AppConstants;
import app.backup.BuildFlags;
import app.drawable.StringResources;
import app.logging.Logger;
import javax.mail.Address;
import javax.mail.internet.InternetAddress;

import java.util.Hashtable;
import java.util.Vector;

public class ProviderUris
{
    static final String BASE_TAG = AppConstants.BASE_TAG;
    /**
     * Log tag for helpers in the outer class and several nested ones; AlertWriter and
     * ProfileManager log under their own TAG constants instead.
     */
    private static final String PROVIDER_TAG = "c.e.a.u0.a";

    public static Uri accountUri;
    public static Uri alertUri;
    public static Uri autoRespondUri;
    public static Uri batteryAlertUri;
    public static Uri cannedUri;
    public static Uri contactUri;
    public static Uri dataUri;
    public static Uri emailUri;
    public static Uri ewsUri;
    public static Uri folderUri;
    public static Uri historyUri;
    public static Uri messageUri;
    /**
     * msgUri and messageUri point at two different tables, /msg and /message; MessageStateCleaner
     * deletes through msgUri only.
     */
    public static Uri msgUri;
    public static Uri notificationUri;
    public static Uri popupUri;
    public static Uri profileUri;
    public static Uri scheduleUri;
    public static Uri triggerUri;
    public static Uri vibrateUri;
    public static Uri whitelistUri;

    /**
     * The first read of any static field of this class, including a read from a nested class such
     * as AlertWriter, runs this block, so the URI fields are set before any helper in this file
     * can use them.
     */
    static
    {
        initUris();
    }

    public static void initUris()
    {
        accountUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/account");
        alertUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/alert");
        autoRespondUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/autoRespond");
        batteryAlertUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/batteryAlert");
        cannedUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/canned");
        contactUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/contact");
        dataUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/data");
        emailUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/email");
        ewsUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/ews");
        folderUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/folder");
        historyUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/history");
        messageUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/message");
        notificationUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/notification");
        popupUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/popup");
        msgUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/msg");
        profileUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/profile");
        scheduleUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/schedule");
        triggerUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/trigger");
        vibrateUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/vibrate");
        whitelistUri = Uri.parse("content://" + AppConstants.AUTHORITY + "/whitelist");
    }

    /**
     * Because the method is static synchronized, two threads in one process cannot run the
     * check-then-insert steps at the same time, so one caller cannot see "no profile" while
     * another is still inserting one. The order matters: the profile step comes first because both
     * alert inserts store profileId in their profile_id column, and a failed profile or email step
     * returns before the later steps run.
     */
    public synchronized static void ensureDefaults(Context ctx)
    {
        // The URIs are set when this class loads, so profileUri is never null here.
        if(ProviderUris.profileUri == null)
        {
            // Whatever the diagnostic log call throws is printed and swallowed, so setup below
            // still runs.
            try
            {
                Log.w(PROVIDER_TAG,
                    "Ran operation on provider because it hasn't been constructed: "
                    + ctx.getApplicationContext().checkCallingOrSelfPermission("foo"));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // Stays -1 unless a profile is created in this call; when profiles already exist, -1 is
        // the value passed to both insertDefaultAlert calls and stored as profile_id.
        int profileId = -1;
        if(!ProfileManager.hasProfiles(ctx))
        {
            // createDefaultProfile returns the new row id parsed from the insert URI, or -1 when
            // the insert fails; -1 ends setup with no alerts written.
            profileId = ProfileManager.createDefaultProfile(ctx);
            if(profileId == -1)
            {
                Logger.error(PROVIDER_TAG, "Cannot setup default profile");
                return;
            }

            Logger.info(PROVIDER_TAG, "Profile setup");
        }

        // The email default is the alert row with type 1 and messageType 0; a failed insert here
        // returns at once, so the SMS check below is skipped for this call.
        if(!AlertWriter.hasEmailAlert(ctx))
        {
            if(!AlertWriter.insertDefaultAlert(ctx, profileId, 0))
            {
                Logger.error(PROVIDER_TAG, "Cannot setup default email alert");
                return;
            }

            Logger.info(PROVIDER_TAG, "Email default alert created");
        }

        // The SMS default is type 1 with messageType 1. As the last step, its failure is only
        // logged and nothing else depends on it.
        if(!AlertWriter.hasDefaultSmsAlert(ctx))
        {
            if(AlertWriter.insertDefaultAlert(ctx, profileId, 1))
                Logger.info(PROVIDER_TAG, "SMS default alert created");
            else
                Logger.error(PROVIDER_TAG, "Cannot setup default SMS alert");
        }
    }

    /**
     * Read helpers for the account table, plus the nested preset, type, interval and label tables
     * used when building account rows.
     */
    public static class AccountQueries
    {
        /**
         * Returns the values of the account row whose _id matches, keyed by column name, or null
         * when the cursor is null or holds no rows. If several rows matched, only the first would
         * be copied.
         */
        public static ContentValues readAccountRow(Context ctx, int accountId)
        {
            ContentResolver cr = ctx.getContentResolver();

            ContentValues cv = new ContentValues();
            // The cursor is declared outside the try so the finally block can close it on every
            // exit, including the early return null.
            Cursor cursor = null;
            try
            {
                Uri uri = accountUri;
                String[] projection = null;
                String selection = "_id=?";
                // The id is bound as a selection argument, so the provider receives "_id=?" plus
                // the decimal string, e.g. 12 becomes "12".
                String[] selectionArgs = new String[]{Integer.toString(accountId)};

                cursor =
                    cr.query(uri, projection, selection, selectionArgs, null);

                if (cursor == null || cursor.getCount() <= 0)
                    return null;

                // A new cursor sits before its first row; moveToFirst is needed so
                // cursorRowToContentValues copies an actual row into cv.
                cursor.moveToFirst();
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
            // cv holds copied values, so returning it after the finally block has closed the
            // cursor is fine.
            return cv;
        }

        /**
         * Key for cached count of visible accounts.
         */
        private static final String mInCountKey = "account_count_cache";
        /**
         * Returns the number of account rows with hidden=0, caching it in default
         * SharedPreferences under mInCountKey. Once a count is stored, later calls return that
         * number without querying the provider, so code that adds, removes, hides or shows
         * accounts must update or remove this key for callers here to see the change.
         */
        public static int accountCount(Context ctx)
        {
            SharedPreferences mPrefs =
                PreferenceManager.getDefaultSharedPreferences(ctx);
            // -1 marks "not cached yet"; a stored count comes from Cursor.getCount and is never
            // negative, so it cannot be mistaken for the marker.
            int ret = mPrefs.getInt(mInCountKey, -1);

            if (ret != -1)
                return ret;

            ContentResolver cr = ctx.getContentResolver();
            // A null resolver gives 0 without writing the cache, so the next call tries the query
            // again.
            if (cr == null)
                return 0;

            // Rebuilds the URIs if accountUri is still null, so the query below does not receive a
            // null URI.
            if (accountUri == null)
                ProviderUris.initUris();

            Cursor cursor = null;

            try
            {
                Uri uri = accountUri;
                // Only _id is requested because the method needs the row count, not the row
                // contents.
                String[] projection = new String[]{"_id"};
                String selection = "hidden=0";
                String[] selectionArgs = null;
                String sortOrder = null;

                cursor =
                    cr.query(uri, projection, selection, selectionArgs,
                        sortOrder);

                // A null cursor also yields 0 without caching, unlike a real empty result, which
                // stores 0.
                if (cursor == null)
                    return 0;

                int count = cursor.getCount();
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the next call in this process already reads the new count.
                mPrefs.edit().putInt(mInCountKey, count).apply();
                return count;
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }

        /**
         * Per-account-type server defaults used when creating accounts: PRESETS is indexed by
         * account type value and each entry maps a protocol code to its ServerPreset.
         */
        public static class ServerPresets
        {
            /**
             * Vector index equals account type: the ten tables are added in the order 0 through 9,
             * so PRESETS.get(5) returns the table for type 5. Each Hashtable is keyed by
             * ServerPreset.protocol, and all getters below index into it with
             * get(accountType).get(protocol).
             */
            private static final Vector<Hashtable<Integer, ServerPreset>> PRESETS = new Vector<Hashtable<Integer, ServerPreset>>();

            /**
             * Ten tables are added here, one per account type from 0 to 9; AccountTypeLabels maps
             * the same numbers to their labels, so inserting a group in the middle would shift
             * every later type onto the wrong preset.
             */
            static // Warning: The order of this list must match the
                   // account type values
            {
                // Exchange
                Hashtable<Integer, ServerPreset> exchangePresets =
                    new Hashtable<Integer, ServerPreset>();
                // The type 0 table holds two presets: protocol 3 with no host, no SMTP values, SSL
                // off and a 1800000 ms poll, which intervalLabel shows as every 30 minutes, and
                // protocol 1 below.
                ServerPreset exchangePp = new ServerPreset();
                exchangePp.protocol = 3;
                exchangePp.imapHost = "";
                exchangePp.hostLabelRes = -1;
                exchangePp.tlsMode = 0;
                exchangePp.pollInterval = 1800000;
                exchangePp.useSsl = false;
                exchangePresets.put(exchangePp.protocol, exchangePp);
                // The same table gets a second key, 1. Keys must be distinct within a table, since
                // put with an existing protocol replaces the earlier preset.
                ServerPreset exchangeCp = new ServerPreset();
                exchangeCp.protocol = 1;
                exchangeCp.imapHost = "";
                exchangeCp.hostLabelRes = StringResources.imap_host;
                exchangeCp.tlsMode = 1;
                exchangeCp.hasLabel = true;
                exchangeCp.pollInterval = 60000;
                exchangeCp.useSsl = true;
                exchangePresets.put(exchangeCp.protocol, exchangeCp);
                PRESETS.add(exchangePresets);

                // GMail
                Hashtable<Integer, ServerPreset> gmailPresets =
                    new Hashtable<Integer, ServerPreset>();
                ServerPreset gmailPp = new ServerPreset();
                gmailPp.protocol = 1;
                gmailPp.imapHost = "imap.gmail.com";
                gmailPp.smtpHost = "smtp.gmail.com";
                gmailPp.smtpPort = "587";
                gmailPp.hostLabelRes = -1;
                gmailPp.tlsMode = 1;
                // -1 is the poll value that SyncIntervalMapper maps to the push label rather than
                // a timed interval.
                gmailPp.pollInterval = -1;
                gmailPp.useSsl = true;
                gmailPresets.put(gmailPp.protocol, gmailPp);
                PRESETS.add(gmailPresets);

                // AOL Mail
                Hashtable<Integer, ServerPreset> aolPresets =
                    new Hashtable<Integer, ServerPreset>();
                ServerPreset aolPp = new ServerPreset();
                aolPp.protocol = 1;
                aolPp.imapHost = "imap.aol.com";
                aolPp.smtpHost = "smtp.aol.com";
                aolPp.smtpPort = "587";
                aolPp.hostLabelRes = -1;
                aolPp.tlsMode = 1;
                aolPp.pollInterval = 60000;
                aolPp.useSsl = true;
                aolPresets.put(aolPp.protocol, aolPp);
                PRESETS.add(aolPresets);

                // AIM
                Hashtable<Integer, ServerPreset> aimPresets =
                    new Hashtable<Integer, ServerPreset>();
                ServerPreset aimPp = new ServerPreset();
                aimPp.protocol = 1;
                aimPp.imapHost = "imap.aim.com";
                aimPp.smtpHost = "smtp.aim.com";
                aimPp.smtpPort = "587";
                aimPp.hostLabelRes = -1;
                aimPp.tlsMode = 0;
                aimPp.pollInterval = 60000;
                aimPp.useSsl = true;
                aimPresets.put(aimPp.protocol, aimPp);
                PRESETS.add(aimPresets);

                // Yahoo
                Hashtable<Integer, ServerPreset> yahooPresets =
                    new Hashtable<Integer, ServerPreset>();
                ServerPreset yahooPp = new ServerPreset();
                yahooPp.protocol = 1;
                yahooPp.imapHost = "imap.mail.yahoo.com";
                yahooPp.smtpHost = "smtp.mail.yahoo.com";
                yahooPp.smtpPort = "587";
                yahooPp.hostLabelRes = -1;
                yahooPp.tlsMode = 1;
                yahooPp.pollInterval = 60000;
                yahooPp.useSsl = true;
                // The only preset that replaces the default folder name "INBOX" set in
                // ServerPreset.
                yahooPp.folder = "Inbox";
                yahooPresets.put(yahooPp.protocol, yahooPp);
                PRESETS.add(yahooPresets);

                // Hotmail
                Hashtable<Integer, ServerPreset> hotmailPresets =
                    new Hashtable<Integer, ServerPreset>();
                ServerPreset hotmailPp = new ServerPreset();
                // Type 5 has two presets: protocol 2 here, with a 900000 ms (15 minute) poll and
                // SSL off, and protocol 1 below with a one-minute poll.
                hotmailPp.protocol = 2;
                hotmailPp.imapHost = "pop3.live.com";
                hotmailPp.smtpHost = "smtp.live.com";
                hotmailPp.smtpPort = "587";
                hotmailPp.hostLabelRes = -1;
                hotmailPp.tlsMode = 1;
                hotmailPp.pollInterval = 900000;
                hotmailPp.useSsl = false;
                hotmailPresets.put(hotmailPp.protocol, hotmailPp);
                ServerPreset hotmailCp = new ServerPreset();
                hotmailCp.protocol = 1;
                hotmailCp.imapHost = "imap-mail.outlook.com";
                hotmailCp.smtpHost = "smtp-mail.outlook.com";
                hotmailCp.smtpPort = "587";
                hotmailCp.hostLabelRes = -1;
                hotmailCp.tlsMode = 1;
                hotmailCp.pollInterval = 60000;
                hotmailCp.useSsl = true;
                hotmailPresets.put(hotmailCp.protocol, hotmailCp);
                PRESETS.add(hotmailPresets);

                // iCloud
                Hashtable<Integer, ServerPreset> icloudPresets =
                    new Hashtable<Integer, ServerPreset>();
                ServerPreset icloudPp = new ServerPreset();
                icloudPp.protocol = 1;
                icloudPp.imapHost = "imap.mail.me.com";
                icloudPp.smtpHost = "smtp.mail.me.com";
                icloudPp.smtpPort = "587";
                icloudPp.hostLabelRes = -1;
                icloudPp.tlsMode = 1;
                icloudPp.pollInterval = 60000;
                icloudPp.useSsl = true;
                icloudPresets.put(icloudPp.protocol, icloudPp);
                PRESETS.add(icloudPresets);

                // Other
                Hashtable<Integer, ServerPreset> otherPresets =
                    new Hashtable<Integer, ServerPreset>();
                // Type 7 carries no fixed hosts: each preset has an empty imapHost, a host label
                // resource and hasLabel true, the same pattern as type 0 protocol 1.
                ServerPreset otherCp = new ServerPreset();
                otherCp.protocol = 1;
                otherCp.imapHost = "";
                otherCp.hostLabelRes = StringResources.imap_host;
                otherCp.tlsMode = 1;
                otherCp.hasLabel = true;
                otherCp.pollInterval = 60000;
                otherCp.useSsl = true;
                otherPresets.put(otherCp.protocol, otherCp);
                // Protocol 2 for type 7 uses the pop3_host label, a 15 minute poll and SSL off,
                // matching the protocol 2 preset in type 5 except for the host.
                ServerPreset otherPp = new ServerPreset();
                otherPp.protocol = 2;
                otherPp.imapHost = "";
                otherPp.hostLabelRes = StringResources.pop3_host;
                otherPp.tlsMode = 1;
                otherPp.hasLabel = true;
                otherPp.pollInterval = 900000;
                otherPp.useSsl = false;
                otherPresets.put(otherPp.protocol, otherPp);
                PRESETS.add(otherPresets);

                // 365 Personal
                Hashtable<Integer, ServerPreset> office365Presets =
                    new Hashtable<Integer, ServerPreset>();
                ServerPreset office365Cp = new ServerPreset();
                office365Cp.protocol = 1;
                office365Cp.imapHost = "outlook.office365.com";
                office365Cp.smtpHost = "smtp.office365.com";
                office365Cp.smtpPort = "587";
                office365Cp.hostLabelRes = -1;
                office365Cp.tlsMode = 1;
                office365Cp.pollInterval = 60000;
                office365Cp.useSsl = true;
                office365Presets.put(office365Cp.protocol, office365Cp);
                PRESETS.add(office365Presets);

                // Outlook.com
                Hashtable<Integer, ServerPreset> outlookPresets =
                    new Hashtable<Integer, ServerPreset>();
                ServerPreset outlookCp = new ServerPreset();
                outlookCp.protocol = 1;
                outlookCp.imapHost = "imap-mail.outlook.com";
                outlookCp.smtpHost = "smtp-mail.outlook.com";
                outlookCp.smtpPort = "587";
                outlookCp.hostLabelRes = -1;
                outlookCp.tlsMode = 1;
                outlookCp.pollInterval = 60000;
                outlookCp.useSsl = true;
                outlookPresets.put(outlookCp.protocol, outlookCp);
                PRESETS.add(outlookPresets);
            }

            /**
             * Returns "INBOX" unless a preset sets its own folder. A type outside 0–9 makes
             * Vector.get throw ArrayIndexOutOfBoundsException; a protocol the table lacks makes
             * Hashtable.get return null, and reading .folder then throws NullPointerException. The
             * same holds for every two-argument getter that reads PRESETS.
             */
            public static String getFolder(int accountType, int protocol)
            {
                return PRESETS.get(accountType).get(protocol).folder;
            }

            /**
             * Takes the preset under whichever key the table's key iterator yields first. Most
             * tables have one entry, so the answer is fixed; types 0, 5 and 7 have two, and
             * Hashtable does not promise insertion order. For types 0 and 7 both presets have a
             * null smtpHost, so the result is null either way.
             */
            public static String getSmtpHost(int accountType)
            {
                Integer firstProtocol =
                    PRESETS.get(accountType).keySet().iterator().next();
                return PRESETS.get(accountType).get(firstProtocol).smtpHost;
            }

            /**
             * Returns null for presets that set no SMTP host, such as both entries of types 0 and
             * 7.
             */
            public static String getSmtpHost(int accountType, int protocol)
            {
                return PRESETS.get(accountType).get(protocol).smtpHost;
            }

            /**
             * Chooses the preset the same way as the one-argument getSmtpHost; for type 5 both
             * entries hold "587", so the result does not depend on which one comes first.
             */
            public static String getSmtpPort(int accountType)
            {
                Integer firstProtocol =
                    PRESETS.get(accountType).keySet().iterator().next();
                return PRESETS.get(accountType).get(firstProtocol).smtpPort;
            }

            public static String getSmtpPort(int accountType, int protocol)
            {
                return PRESETS.get(accountType).get(protocol).smtpPort;
            }

            /**
             * Returns "" for presets without a fixed host, the ones that also carry a host label
             * resource.
             */
            public static String getImapHost(int accountType, int protocol)
            {
                return PRESETS.get(accountType).get(protocol).imapHost;
            }

            /**
             * Every preset sets tlsMode to 0 or 1; types 3 and 0 protocol 3 use 0, all others 1.
             */
            public static int getTlsMode(int accountType, int protocol)
            {
                return PRESETS.get(accountType).get(protocol).tlsMode;
            }

            /**
             * false for the protocol 2 presets of types 5 and 7 and for type 0 protocol 3; every
             * other preset sets true, which is also the field default.
             */
            public static boolean usesSsl(int accountType, int protocol)
            {
                return PRESETS.get(accountType).get(protocol).useSsl;
            }

            // Same value for every preset.
            public static int getAuthType(int accountType, int protocol)
            {
                // Ignores both arguments and never touches PRESETS, so even an out-of-range type
                // returns 0 without throwing.
                return 0;
            }

            public static String getHelpHint(int accountType, int protocol)
            {
                // helpHint is a final field set to null, so this returns null for any valid type
                // and protocol.
                return PRESETS.get(accountType).get(protocol).helpHint;
            }

            public static String getExtraHint(int accountType, int protocol)
            {
                // Like getHelpHint, always null for a valid pair, because extraHint is final and
                // null.
                return PRESETS.get(accountType).get(protocol).extraHint;
            }

            // Same value for every preset.
            public static int getLoginSlot(int accountType, int protocol)
            {
                // Never reads PRESETS, so invalid arguments do not throw here.
                return -1;
            }

            // Same value for every preset.
            public static int getPasswordSlot(int accountType, int protocol)
            {
                return -1;
            }

            // Same value for every preset.
            public static String getImapPort(int accountType, int protocol)
            {
                return "";
            }

            // Same value for every preset.
            public static int getSmtpTlsMode(int accountType, int protocol)
            {
                return 1;
            }

            // Same value for every preset.
            public static int getHostSlot(int accountType, int protocol)
            {
                return -1;
            }

            // Same value for every preset.
            public static int getPortSlot(int accountType, int protocol)
            {
                return -1;
            }

            /**
             * Get protocol of the first preset entry for a given account type.
             */
            public static int getProtocol(int accountType)
            {
                // For one-entry tables this is the table's only protocol, e.g. type 1 gives 1; for
                // types 0, 5 and 7 the answer depends on Hashtable iteration order.
                Integer firstProtocol =
                    PRESETS.get(accountType).keySet().iterator().next();
                return PRESETS.get(accountType).get(firstProtocol).protocol;
            }

            /**
             * Get polling interval in ms for given type and protocol.
             */
            public static int getPollInterval(int accountype, int protocol)
            {
                // The values stored are -1, 60000, 900000 and 1800000, each of which intervalLabel
                // turns into a label other than its fallback.
                return PRESETS.get(accountype).get(protocol).pollInterval;
            }

            /**
             * Get user label hint for host given type and protocol. Returns -1
             * if predefined.
             */
            public static int getHostLabel(int accountType, int protocol)
            {
                // Returns -1 when the preset keeps its default, otherwise a string resource id:
                // imap_host for type 0 protocol 1 and type 7 protocol 1, pop3_host for type 7
                // protocol 2.
                return PRESETS.get(accountType).get(protocol).hostLabelRes;
            }

            /**
             * Get web login option. Same value for every preset.
             */
            public static int getWebLogin(int accountType, int protocol)
            {
                return 0;
            }

            /**
             * Get status of labels for host.
             */
            public static boolean hasLabel(int accountType, int protocol)
            {
                // true only for the three presets that set hasLabel, the same three that set
                // hostLabelRes.
                return PRESETS.get(accountType).get(protocol).hasLabel;
            }

            /**
             * Get max connections for type and protocol. Same value for every
             * preset.
             */
            public static int getMaxConnections(int accountType, int protocol)
            {
                // Never reads PRESETS, so invalid arguments do not throw here.
                return 0;
            }
        }

        /**
         * One entry of the account type list: label is a string resource, type is the value used
         * as the PRESETS index, iconRes is a drawable.
         */
        public static class AccountTypeInfo
        {
            public int label;
            public int type;
            public int iconRes;
        }

        public static class AccountTypes
        {
            /**
             * List order is display order, not type order: types 8 and 9 are added before 6 and 7,
             * so ACCOUNT_TYPES.get(6) has type 8. Callers must read .type rather than use the list
             * position as the type.
             */
            private static final Vector<AccountTypeInfo> ACCOUNT_TYPES = new Vector<AccountTypeInfo>();

            static
            {
                // The vector is new at this point, so after the adds it holds exactly ten entries.
                ACCOUNT_TYPES.clear();

                AccountTypeInfo atiExchange = new AccountTypeInfo();
                atiExchange.label = StringResources.exchange;
                atiExchange.type = 0;
                atiExchange.iconRes = DrawableIds.ic_list_exchange2;
                ACCOUNT_TYPES.add(atiExchange);

                AccountTypeInfo atiGmail = new AccountTypeInfo();
                atiGmail.label = StringResources.gmail;
                atiGmail.type = 1;
                atiGmail.iconRes = DrawableIds.ic_list_gmail2;
                ACCOUNT_TYPES.add(atiGmail);

                AccountTypeInfo atiAol1 = new AccountTypeInfo();
                atiAol1.label = StringResources.aol;
                atiAol1.type = 2;
                atiAol1.iconRes = DrawableIds.ic_list_aol2;
                ACCOUNT_TYPES.add(atiAol1);

                AccountTypeInfo atiAim1 = new AccountTypeInfo();
                atiAim1.label = StringResources.aim;
                atiAim1.type = 3;
                atiAim1.iconRes = DrawableIds.ic_list_aim2;
                ACCOUNT_TYPES.add(atiAim1);

                AccountTypeInfo atiYahoo1 = new AccountTypeInfo();
                atiYahoo1.label = StringResources.yahoo;
                atiYahoo1.type = 4;
                atiYahoo1.iconRes = DrawableIds.ic_list_yahoo2;
                ACCOUNT_TYPES.add(atiYahoo1);

                AccountTypeInfo atiHotmail1 = new AccountTypeInfo();
                atiHotmail1.label = StringResources.hotmail;
                atiHotmail1.type = 5;
                atiHotmail1.iconRes = DrawableIds.ic_list_hotmail2;
                ACCOUNT_TYPES.add(atiHotmail1);

                // Types 8 and 9 reuse the type 0 icon; only the label tells them apart in the
                // list.
                AccountTypeInfo atiOffice365 = new AccountTypeInfo();
                atiOffice365.label = StringResources.office_365_personal;
                atiOffice365.type = 8;
                atiOffice365.iconRes = DrawableIds.ic_list_exchange2;
                ACCOUNT_TYPES.add(atiOffice365);

                AccountTypeInfo atiOfficeCom = new AccountTypeInfo();
                atiOfficeCom.label = StringResources.outlook_dot_com;
                atiOfficeCom.type = 9;
                atiOfficeCom.iconRes = DrawableIds.ic_list_exchange2;
                ACCOUNT_TYPES.add(atiOfficeCom);

                AccountTypeInfo atiIcloud = new AccountTypeInfo();
                atiIcloud.label = StringResources.icloud;
                atiIcloud.type = 6;
                atiIcloud.iconRes = DrawableIds.ic_list_icloud2;
                ACCOUNT_TYPES.add(atiIcloud);

                AccountTypeInfo atiOther = new AccountTypeInfo();
                atiOther.label = StringResources.other;
                atiOther.type = 7;
                atiOther.iconRes = DrawableIds.ic_list_other2;
                ACCOUNT_TYPES.add(atiOther);
            }

            /**
             * Returns the shared static Vector itself, so a caller that adds or removes entries
             * changes the list for every later caller.
             */
            public static Vector<AccountTypeInfo> getAccountTypes()
            {
                return ACCOUNT_TYPES;
            }
        }

        // Preset values for one protocol of an account type
        public static class ServerPreset
        {
            /**
             * Equal to the Hashtable key the preset is stored under; getProtocol reads it back
             * from the first entry.
             */
            int protocol;
            String smtpHost;
            String smtpPort;
            int tlsMode;
            String imapHost;
            int pollInterval;
            /**
             * Default folder name; only the type 4 preset overrides it.
             */
            String folder = "INBOX";
            /**
             * Final and null, so getHelpHint and getExtraHint cannot return anything else.
             */
            final String helpHint = null;
            final String extraHint = null;
            /**
             * Defaults to true; presets that use plain connections set it to false explicitly.
             */
            boolean useSsl = true;
            /**
             * Private, yet the ServerPresets getters read it because Java allows access to private
             * members anywhere inside the same top-level class.
             */
            private int hostLabelRes = -1;
            private boolean hasLabel = false;
        }

        /**
         * Converts between poll intervals in milliseconds and their localized labels; -1 stands
         * for push.
         */
        public static class SyncIntervalMapper
        {
            /**
             * Compares the label against each localized string in turn, so it only matches text
             * produced by the same locale's resources. A label that matches none, such as text
             * from another locale, gives 600000 (10 minutes), and a null label throws
             * NullPointerException on equals.
             */
            public static int intervalFromLabel(Context ctx, String label)
            {
                if (label.equals(ctx.getString(StringResources.push_email)))
                    return -1;
                if (label.equals(ctx.getString(StringResources.every_minute)))
                    return 60000;
                if (label.equals(ctx.getString(StringResources.every_5_minutes)))
                    return 300000;
                if (label.equals(ctx.getString(StringResources.every_10_minutes)))
                    return 600000;
                if (label.equals(ctx.getString(StringResources.every_15_minutes)))
                    return 900000;
                if (label.equals(ctx.getString(StringResources.every_30_minutes)))
                    return 1800000;
                if (label.equals(ctx.getString(StringResources.every_hour)))
                    return 3600000;
                if (label.equals(ctx.getString(StringResources.every_15_seconds)))
                    return 15000;
                if (label.equals(ctx.getString(StringResources.every_30_seconds)))
                    return 30000;
                return 600000; // default
            }

            /**
             * Inverse of intervalFromLabel for the nine known values. Any other interval shows the
             * 10 minute label, so 45000 round-trips to 600000 when passed back through
             * intervalFromLabel.
             */
            public static String intervalLabel(Context ctx, int interval)
            {
                switch (interval)
                {
                    case -1:
                        return ctx.getString(StringResources.push_email);
                    case 60000:
                        return ctx.getString(StringResources.every_minute);
                    case 300000:
                        return ctx.getString(StringResources.every_5_minutes);
                    case 600000:
                        return ctx.getString(StringResources.every_10_minutes);
                    case 900000:
                        return ctx.getString(StringResources.every_15_minutes);
                    case 1800000:
                        return ctx.getString(StringResources.every_30_minutes);
                    case 3600000:
                        return ctx.getString(StringResources.every_hour);
                    case 15000:
                        return ctx.getString(StringResources.every_15_seconds);
                    case 30000:
                        return ctx.getString(StringResources.every_30_seconds);
                }
                return ctx.getString(StringResources.every_10_minutes);
            }
        }

        public static class AccountTypeLabels
        {
            /**
             * Maps the stored account type to its label resource; any value outside 0–9 falls back
             * to the type 1 label. Type 8 maps to office_365 here, while AccountTypes uses
             * office_365_personal for the same type.
             */
            public static int accountTypeLabel(int type)
            {
                switch (type)
                {
                    case 0:
                        return StringResources.exchange;
                    case 1:
                        return StringResources.gmail;
                    case 2:
                        return StringResources.aol;
                    case 3:
                        return StringResources.aim;
                    case 4:
                        return StringResources.yahoo;
                    case 5:
                        return StringResources.hotmail;
                    case 6:
                        return StringResources.icloud;
                    case 7:
                        return StringResources.other;
                    case 8:
                        return StringResources.office_365;
                    case 9:
                        return StringResources.outlook_dot_com;
                }
                return StringResources.gmail;
            }
        }
    }

    /**
     * Picks a list icon from an alert's sound type code.
     */
    public static class AlertIconMapper
    {
        /**
         * Each case matches one exact value, so a combined code does not match any case: 8 and 32
         * together make 40, which falls through to the default alert icon and ignores override.
         * Sound type 64, set by putDefaultSound when the app sound is off, also reaches the
         * default, and override only matters for 8 and 32.
         */
        public static int iconForAlert(int soundType, boolean override)
        {
            switch (soundType)
            {
                case 2:
                case 4:
                    return DrawableIds.ic_list_silent;
                case 8:
                case 32:
                {
                    if (override)
                        return DrawableIds.ic_list_override;
                    else
                        return DrawableIds.ic_list_alert;
                }
                case 128:
                    return DrawableIds.ic_list_mail;
                case 256:
                    return DrawableIds.ic_list_sms;
            }
            return DrawableIds.ic_list_alert;
        }
    }

    /**
     * Reads and updates single rows of the notification table by _id.
     */
    public static class AlertRecords
    {

        /**
         * Load a single notification into cv
         */
        public static ContentValues readAlert(Context ctx, int alertId)
        {
            // Reads notificationUri, not alertUri, despite the method name. Returns null for a
            // null cursor or no matching row; otherwise the first row's values keyed by column
            // name.
            ContentResolver cr = ctx.getContentResolver();
            Cursor cursor = null;

            try
            {
                Uri uri = ProviderUris.notificationUri;
                String[] projection = null;
                String selection = "_id=?";
                String selectionArgs[] = new String[]{Integer.toString(alertId)};

                cursor =
                    cr.query(uri, projection, selection, selectionArgs, null);
                if (cursor == null)
                    return null;

                if (cursor.getCount() <= 0)
                    return null;

                cursor.moveToFirst();
                // cv is only created once a row is known to exist, so callers see null rather than
                // an empty object when nothing matched.
                ContentValues cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                return cv;
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }

        /**
         * Mark the notification as cancelled.
         */
        public static boolean markCancelled(Context ctx, int alertId)
        {
            // Sets cancelled to 1 on the row with the given id.
            ContentResolver resolver = ctx.getContentResolver();

            ContentValues cv = new ContentValues();
            cv.put("cancelled", 1);

            Uri uri = ProviderUris.notificationUri;
            String where = "_id=?";
            String whereArgs[] = new String[]{Integer.toString(alertId)};

            // true only when exactly one row changed; zero rows, meaning no such id, gives false.
            return (resolver.update(uri, cv, where, whereArgs) == 1);
        }

        /**
         * Set spam status of a notification
         */
        public static boolean setSpamStatus(Context ctx, String alertId,
            int status)
        {
            // Takes the id as a String and binds it unchanged, so the caller must pass the decimal
            // row id, e.g. "42".
            ContentResolver resolver = ctx.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("spam_status", status);

            Uri uri = ProviderUris.notificationUri;
            String where = "_id=?";
            String[] whereArgs = new String[]{alertId};

            return (resolver.update(uri, cv, where, whereArgs) == 1);
        }

        /**
         * Set full spam details of a notification
         */
        public static boolean setSpamDetails(Context ctx, String alertId,
            int status, double confidence, int reason)
        {
            // Writes status, confidence and reason in one update, so the three columns change
            // together or not at all.
            ContentResolver resolver = ctx.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("spam_status", status);
            cv.put("spam_confidence", confidence);
            cv.put("spam_reason", reason);

            Uri uri = ProviderUris.notificationUri;
            String where = "_id=?";
            String[] whereArgs = new String[]{alertId};

            return (resolver.update(uri, cv, where, whereArgs) == 1);
        }
    }

    /**
     * Builds alert rows and their trigger rows, and holds the code-to-label mappers for alert
     * settings.
     */
    public static class AlertWriter
    {
        private static final String TAG = "c.e.a.u0.a$d";

        /**
         * Delegates with soundType -1, which selects the default sound, no vibrate id and spam
         * false, so the row gets default sound columns and no vibrateId or isSpam column.
         */
        public static Uri insertAlert(Context ctx, int profileId, int triggerType,
            String triggerValue, int priority, int contentType)
        {
            return insertAlertDetailed(ctx, profileId, triggerType,
                triggerValue, priority, contentType, -1, null, null, null, false);
        }

        /**
         * wrapper with more control over values
         */
        public static Uri insertAlertDetailed(Context ctx, int profileId, int triggerType,
                                              String triggerValue, int priority, int contentType,
                                              int soundType, String soundName, String soundUri,
                                              String vibrateId, boolean spam)
        {
            // Builds one alert row with fixed repeat settings, either the default sound or the
            // given one, TTS columns from preferences, and then a trigger row linked to the new
            // alert id. Returns the resolver's insert URI, which is null when the insert failed;
            // in that case no trigger is written.
            ContentResolver resolver = ctx.getContentResolver();
            Uri alertUri = ProviderUris.alertUri;

            ContentValues cv = new ContentValues();
            cv.put("profile_id", profileId);
            cv.put("name", triggerValue);
            cv.put("fireOrder", priority);
            // Fixed values: no silent override, repeat off, one repeat, and a 60000 ms repeat
            // interval, which RepeatIntervalLabels shows as one minute.
            cv.put("overrideSilent", 0);
            cv.put("repeat", 0);
            cv.put("repeatCount", 1);
            cv.put("repeatInterval", 60000);
            // isSpam is only written when true; otherwise the column is left to the provider's
            // default.
            if (spam)
                cv.put("isSpam", 1);

            // -1 is the marker for "use the default sound"; any other value stores the caller's
            // sound type, name and URI exactly as given, including nulls.
            if (soundType == -1)
            {
                putDefaultSound(ctx, cv);
            }
            else
            {
                cv.put("soundType", soundType);
                cv.put("displayName", soundName);
                cv.put("soundFile", soundUri);
            }

            if (vibrateId != null)
                cv.put("vibrateId", vibrateId);

            cv.put("triggerType", triggerType);
            // type 0 marks a user alert; default alerts use type 1, which is what hasEmailAlert
            // and hasDefaultSmsAlert look for, so changing this value would let user alerts count
            // as defaults.
            cv.put("type", 0);
            cv.put("messageType", contentType);
            // TTS columns are copied from current preferences at insert time; later preference
            // changes do not reach existing rows through this code.
            ProviderUris.AlertWriter.putTtsSettings(ctx,cv,contentType);

            Uri uri = resolver.insert(alertUri, cv);

            // trigger type 5 gets no trigger row
            if (uri != null && triggerType != 5)
            {
                String alertId = uri.getPathSegments().get(1);
                ProviderUris.TriggerWriter.insertTrigger(ctx, alertId, triggerType,
                    triggerValue);
            }

            return uri;
        }

        /**
         * Inserts a type 1 alert for the given message type, 0 for the email default and 1 for the
         * SMS default, and returns false only when the insert returns null.
         */
        public static boolean insertDefaultAlert(Context ctx, int profileId,
                                                 int msgType)
        {
            ContentResolver resolver = ctx.getContentResolver();

            ContentValues cv = new ContentValues();
            cv.put("name", ctx.getString(StringResources.default_alert));
            cv.put("fireOrder", 0);
            cv.put("overrideSilent", 0);
            // overrideVolume is set only on default alerts; insertAlertDetailed leaves it out.
            cv.put("overrideVolume", 4);
            cv.put("profile_id", profileId);
            cv.put("repeat", 0);
            cv.put("repeatCount", 1);
            cv.put("repeatInterval", 60000);

            putDefaultSound(ctx, cv);

            cv.put("type", 1);
            cv.put("messageType", msgType);
            ProviderUris.AlertWriter.putTtsSettings(ctx,cv,msgType);

            // ttsOn is only added when the build flag is on; putTtsSettings above never writes it.
            if (AppConstants.TTS_ENABLED)
                cv.put("ttsOn", 1);

            Uri uri = resolver.insert(ProviderUris.alertUri, cv);

            if (uri == null)
            {
                Log.e(TAG, "insert failed: default alert");
                return false;
            }
            return true;

        }

        /**
         * Returns true if default email alert is setup.
         */
        private static boolean hasEmailAlert(Context ctx)
        {
            // The type filter is written into the selection while messageType is bound to "0"; a
            // null cursor counts as "no alert", which leads ensureDefaults to insert one.
            ContentResolver resolver = ctx.getContentResolver();

            Uri uri = ProviderUris.alertUri;
            String[] projection = new String[]{"_id"};
            String selection = "type=1 AND messageType=?";
            String[] selectionArgs =
                    new String[]{"0"};
            String sortOrder = null;

            Cursor cursor = null;

            try
            {
                cursor =
                    resolver.query(uri, projection, selection, selectionArgs, sortOrder);

                if (cursor == null)
                    return false;

                // Any row counts, so duplicates still return true and no second default is
                // inserted.
                return (cursor.getCount() > 0);
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }

        /**
         * Returns true if default SMS alert is setup.
         */
        static boolean hasDefaultSmsAlert(Context ctx)
        {
            // Both values are bound as arguments; type 1 with messageType 1 is the row
            // insertDefaultAlert writes for msgType 1.
            ContentResolver resolver = ctx.getContentResolver();

            Uri uri = ProviderUris.alertUri;
            String[] projection = new String[]{"_id"};
            String selection = "type=? AND messageType=?";
            String[] selectionArgs =
                new String[]
                { "1", "1" };

            Cursor cursor = null;
            try
            {
                cursor =
                    resolver.query(uri, projection, selection, selectionArgs,
                        null);

                if (cursor == null)
                    return false;

                if (cursor.getCount() > 0)
                {
                    Log.i(TAG, "has default");
                    return true;
                }

            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
            // Reached for a zero-row cursor after finally has closed it.
            return false;
        }

        /**
         * Copies the TTS preference values into cv under the alert table's column names, using the
         * defaults shown when a key was never saved. Booleans are stored as 1 or 0.
         */
        private static void putTtsSettings(Context c, ContentValues cv, int msgType){
            SharedPreferences prefs =
                    android.preference.PreferenceManager
                            .getDefaultSharedPreferences(c);

                cv.put("ttsBefore",
                        prefs.getString("tts_before", ""));

                cv.put("ttsReadSender", prefs.getBoolean(
                        "tts_read_sender", true)?1:0);
                cv.put("ttsPreSender",
                        prefs.getString("tts_pre_sender",
                                "Message From"));
                // The column name ttsPreSubjecct is used as it stands, so readers must use the
                // same spelling. Only the default differs by type: "Subject" when msgType is 0,
                // "Text" for any other value, while a saved tts_pre_subject wins in both cases.
                if (msgType == 0)
                    cv.put("ttsPreSubjecct", prefs.getString(
                        "tts_pre_subject", "Subject"));
                else
                    cv.put("ttsPreSubjecct", prefs.getString(
                        "tts_pre_subject", "Text"));

                cv.put("ttsReadSubject", prefs.getBoolean(
                        "tts_read_subject", true)?1:0);
                cv.put("ttsReadBody", prefs.getBoolean(
                        "tts_read_body", false)?1:0);
                cv.put("ttsPreBody",
                        prefs.getString("tts_pre_body",
                                "Message Body"));
                // -1 is the default when tts_body_n was never saved.
                cv.put("ttsBodyN", prefs.getInt(
                        "tts_body_n", -1));
                cv.put("ttsAfter",
                        prefs.getString("tts_after", ""));

        }

        /**
         * Fills displayName, soundType and soundFile. With the app-sound flag set it uses sound
         * type 8 and the app's bundled sound URI; otherwise type 64 with the system default
         * notification sound.
         */
        private static void putDefaultSound(Context ctx, ContentValues cv)
        {
            if (BuildFlags.USE_APP_SOUND)
            {
                cv.put("displayName", ctx.getString(StringResources.default_sound_name));
                cv.put("soundType", 8);
                cv.put("soundFile", AppConstants.DEFAULT_SOUND_URI);
            }
            else
            {
                cv.put("displayName", "Default");
                cv.put("soundType", 64);
                // getDefaultUri returns the settings URI for the default notification sound, not a
                // specific file, and it is stored as a string.
                cv.put("soundFile", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
            }
        }

        /**
         * Maps a repeat count to its label; every value other than 1–4, including 0 and -1, shows
         * until_app_opens, because the default label shares the -1 case.
         */
        public static class RepeatCountLabels
        {
            public static String repeatCountLabel(Context ctx, int count)
            {
                switch (count)
                {
                    case 1:
                        return ctx.getString(StringResources.one);
                    case 2:
                        return ctx.getString(StringResources.two);
                    case 3:
                        return ctx.getString(StringResources.three);
                    case 4:
                        return ctx.getString(StringResources.four);
                    default:
                    case -1:
                        return ctx.getString(StringResources.until_app_opens);
                }
            }
        }

        public static class RepeatIntervalLabels
        {
            /**
             * Only four intervals have labels; anything else, e.g. 30000, shows continuous. The
             * 60000 used by both insert methods shows one_minute.
             */
            public static String repeatIntervalLabel(Context ctx, int interval)
            {
                switch (interval){
                    case 60000:
                        return ctx.getString(StringResources.one_minute);
                    case 120000:
                        return ctx.getString(StringResources.two_minutes);
                    case 300000:
                        return ctx.getString(StringResources.five_minutes);
                    case 600000:
                        return ctx.getString(StringResources.ten_minutes);
                }
                return ctx.getString(StringResources.continuous);
            }
        }

        public static class PriorityMapper
        {
            /**
             * Codes -2 to 2 map to labels from very low to very high; any other value shows the
             * normal label.
             */
            public static int priorityLabel(int priority)
            {
                switch (priority)
                {
                    case 2:
                        return StringResources.very_high;
                    case 1:
                        return StringResources.high;
                    case 0:
                        return StringResources.normal;
                    case -1:
                        return StringResources.low;
                    case -2:
                        return StringResources.very_low;
                }
                return StringResources.normal;
            }

            /**
             * Same codes, mapped to a multiplier from 0.5 up to 2.0. A value outside -2..2 gives
             * 0.16, so priority 5 shows the normal label but scales by 0.16.
             */
            public static float volumeScale(int priority)
            {
                switch (priority)
                {
                    case 2:
                        return 2.0f;
                    case 1:
                        return 1.5f;
                    case 0:
                        return 1.0f;
                    case -1:
                        return 0.75f;
                    case -2:
                        return 0.5f;
                }
                return 0.16f;
            }
        }

        public static class PauseMapper
        {
            /**
             * Codes -2 to 2 map to labels from very short to very long; any other value shows
             * normal.
             */
            public static int lengthLabel(int pause)
            {
                switch (pause)
                {
                    case 2:
                        return StringResources.very_long;
                    case 1:
                        return StringResources.long_str;
                    case 0:
                        return StringResources.normal;
                    case -1:
                        return StringResources.short_string;
                    case -2:
                        return StringResources.very_short;
                }
                return StringResources.normal;
            }
            /**
             * Expands each newline by the pause code: "a\nb" becomes "a" plus 8, 4 or 2 newlines
             * plus "b" for codes 2, 1 and 0, stays unchanged for -1, and becomes "a b" for -2.
             * Unknown codes double the newlines, the same as code 0.
             */
            public static String applyNewlines(int pause, String msg){
                switch (pause)
                {
                    case 2:
                        return msg.replace("\n", "\n\n\n\n\n\n\n\n");
                    case 1:
                        return msg.replace("\n","\n\n\n\n");
                    case 0:
                        return msg.replace("\n","\n\n");
                    case -1:
                        return msg;
                    case -2:
                        return msg.replace("\n", " ");
                }
                return msg.replace("\n", "\n\n");
            }
        }

        public static class TtsRateMapper
        {
            /**
             * Same -2..2 code scheme as PauseMapper, mapped to speed labels; other values show
             * normal.
             */
            public static int rateLabel(int val)
            {
                switch (val)
                {
                    case 2:
                        return StringResources.very_fast;
                    case 1:
                        return StringResources.fast;
                    case 0:
                        return StringResources.normal;
                    case -1:
                        return StringResources.slow;
                    case -2:
                        return StringResources.very_slow;
                }
                return StringResources.normal;
            }

            /**
             * Multiplier for the rate code; codes outside -2..2 give 0.82, not the 1.0 that code 0
             * gives.
             */
            public static float rateScale(int val)
            {
                switch (val)
                {
                    case 2:
                        return 2f;
                    case 1:
                        return 1.5f;
                    case 0:
                        return 1.0f;
                    case -1:
                        return 0.75f;
                    case -2:
                        return 0.5f;
                }
                return 0.82f;
            }
        }

    }

    /**
     * Maps theme background codes to drawables and holds the popup, text size and view style
     * mappers.
     */
    public static class BackgroundMapper
    {
        /**
         * The default label sits on the same branch as case 1, so any unknown code, including 5
         * which has no case of its own, returns the navy background.
         */
        public static int backgroundFor(int themeBackground)
        {
            switch (themeBackground)
            {
                default:
                case 1:
                    return DrawableIds.bg_abstract_navy;
                // -1 is returned as-is rather than a drawable id, so callers must check for it
                // before using the value as a resource.
                case -1:
                    return -1;
                case 0:
                    return DrawableIds.dark_bg;
                case 2:
                    return DrawableIds.bg_bright_fractal;
                case 3:
                    return DrawableIds.bg_broken_glass_dark;
                case 4:
                    return DrawableIds.bg_broken_glass_light;
                case 6:
                    return DrawableIds.bg_green_fireflys;
                case 7:
                    return DrawableIds.bg_grey_flowers;
                case 8:
                    return DrawableIds.bg_mountain_sky;
                case 9:
                    return DrawableIds.bg_pink_ballet;
                case 10:
                    return DrawableIds.bg_red_raindrops;
                case 11:
                    return DrawableIds.bg_blue_galaxy;
                case 12:
                    return DrawableIds.bg_striking_colors;
                case 13:
                    return DrawableIds.bg_yellow_sunflower;
                case 51:
                    return DrawableIds.bg_material_light;
                case 50:
                    return DrawableIds.bg_material_dark;
                case 14:
                    return DrawableIds.bg_surreal_wisp;
                case 15:
                    return DrawableIds.bg_silver_cubes;
            }
        }

        public static class PopupCommandStyleMapper
        {
            /**
             * Maps the style code to a label; any code other than 0–2 shows the generic
             * popup_command_style label.
             */
            public static int commandStyleLabel(int style)
            {
                switch (style)
                {
                    case 0:
                        return StringResources.popup_command_style_text;
                    case 1:
                        return StringResources.icons;
                    case 2:
                        return StringResources.popup_command_style_text_icons;
                    default:
                        return StringResources.popup_command_style;
                }
            }
        }

        public static class TextSizeMapper
        {
            /**
             * Only the seven sizes 14, 16, 18, 20, 23, 28 and 33 have labels; any other value
             * shows smallest, the same as 14.
             */
            public static int textSizeResource(int fontSize)
            {
                switch (fontSize)
                {
                    case 14:
                        return StringResources.smallest;
                    case 16:
                        return StringResources.very_small;
                    case 18:
                        return StringResources.small;
                    case 20:
                        return StringResources.normal;
                    case 23:
                        return StringResources.large;
                    case 28:
                        return StringResources.very_large;
                    case 33:
                        return StringResources.largest;
                    default:
                        return StringResources.smallest;
                }
            }

            /**
             * Maps the three smallest sizes one step down, so 14, 16 and 18 become 13, 15 and 17;
             * 20, 23, 28, 33 and any unknown value come back unchanged.
             */
            public static int textSizeCode(int val)
            {
                switch (val)
                {
                    case 14:
                        return 13;
                    case 16:
                        return 15;
                    case 18:
                        return 17;
                    case 20:
                        return 20;
                    case 23:
                        return 23;
                    case 28:
                        return 28;
                    case 33:
                        return 33;
                    default:
                        return val;
                }
            }
        }

        public static class ViewStyleMapper
        {
            /**
             * Code 0 gives flat; every other code, including negatives, gives minimal.
             */
            public static int viewStyleFor(int viewStyleCode)
            {
                switch (viewStyleCode){
                    case 0:
                        return StringResources.flat;
                    case 1:
                    default:
                        return StringResources.minimal;
                }
            }
        }
    }

    public static class ContactLookup
    {
        /**
         * Returns the mobile_phone_number of the first contact whose alias equals the argument
         * exactly, or null when the cursor is null or nothing matches. The alias is bound as an
         * argument, so quotes inside it need no escaping.
         */
        public static String phoneNumberForAlias(Context ctx, String alias)
        {
            //Check user contacts
            String columns[] = new String[]{"mobile_phone_number"};
            Cursor cursor = null;
            try
            {
                cursor =
                    ctx.getContentResolver().query(ProviderUris.contactUri, columns,
                            "alias=?", new String[]{alias}, null);

                if (cursor == null)
                    return null;

                if (cursor.getCount() <= 0)
                    return null;

                cursor.moveToFirst();
                // The column is present because it is the only one requested, so getColumnIndex
                // does not return -1 here.
                return cursor.getString(cursor.getColumnIndex("mobile_phone_number"));
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * Stores message recipients in the email table, one row per address.
     */
    public static class EmailAddressWriter
    {
        /**
         * Insert to and cc addresses into database
         */
        public static void insertAddresses(Context ctx, int notificationId,
            Address[] to, Address[] cc)
        {
            // to addresses are stored with addressType 2 and cc addresses with 4; a null array is
            // skipped, while an empty array simply adds no rows.
            if (to != null)
            {
                for (Address a : to)
                {
                    // Each element is cast to InternetAddress, so any other Address subclass
                    // throws ClassCastException and stops the loop, leaving earlier rows already
                    // inserted.
                    InternetAddress cAddr = (InternetAddress) a;
                    insertAddress(ctx, notificationId,
                        2, cAddr.getPersonal(),
                        cAddr.getAddress());
                }
            }

            if (cc != null)
            {
                for (Address a : cc)
                {
                    InternetAddress cAddr = (InternetAddress) a;
                    insertAddress(ctx, notificationId,
                        4, cAddr.getPersonal(),
                        cAddr.getAddress());
                }
            }
        }

        /**
         * Insert address into database
         */
        static void insertAddress(Context ctx, int notificationId, int addressType,
            String name, String address)
        {
            // Writes one row; name may be null when the address has no personal part.
            ContentResolver resolver = ctx.getContentResolver();
            Uri uri = ProviderUris.emailUri;

            ContentValues cv = new ContentValues();
            cv.put("notificationId", notificationId);
            cv.put("addressType", addressType);
            cv.put("name", name);
            cv.put("address", address);

            Uri result = resolver.insert(uri, cv);

            // A failed insert is only logged; the caller gets no result and carries on with the
            // next address.
            if (result == null)
                Logger.error(PROVIDER_TAG, "Error: Cannot insert email address into DB");
        }
    }

    public static class EwsStateCleaner
    {
        /**
         * Deletes the row in the ews table whose _id equals the account id and logs whether
         * anything was removed; a missing row is not an error.
         */
        public static void clearEwsState(Context ctx, String accountId)
        {
            ContentResolver resolver = ctx.getContentResolver();

            if (resolver.delete(ProviderUris.ewsUri, "_id=?", new String[]{accountId}) <= 0)
                Logger.debug(PROVIDER_TAG, "clear state: no EWS account state");
            else
                Logger.debug(PROVIDER_TAG, "clear state: EWS account state cleared");
        }
    }

    /**
     * Helpers for reading one vibrate row and for turning a comma-separated id string into longs.
     */
    public static class RowReader
    {
        /**
         * Returns cv of the row pointed to by vibrateUri
         */
        public static ContentValues readRowValues(Context ctx, String vibrateId)
        {
            // Unlike readAccountRow, this returns an empty ContentValues, not null, when the
            // cursor is null or no row matches, so callers must check for missing keys instead.
            ContentValues cv = new ContentValues();
            //read pattern
            Cursor cursor = ctx.getContentResolver().query(ProviderUris.vibrateUri, null, "_id=?",
                new String[]{vibrateId}, null);
            // The query runs before the try, so if it throws there is no cursor to close; once it
            // returns, finally closes it on every path.
            try
            {
                if (cursor != null)
                {
                    if (cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        DatabaseUtils.cursorRowToContentValues(cursor, cv);
                    }
                }
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
            return cv;
        }

        /**
         * Splits on commas and parses each part: "3,7,11" gives {3, 7, 11}. String.split drops
         * trailing empty parts, so "3,7," gives {3, 7}, but "" gives one empty part and throws
         * NumberFormatException, as does "3, 7" because parseLong does not trim the space. A null
         * input throws NullPointerException.
         */
        public static long[] parseIds(String ids)
        {
            String[] idList = ids.split(",");
            long[] ret = new long[idList.length];
            int i = 0;
            for (String v : idList)
            {
                ret[i++] = Long.parseLong(v);
            }
            return ret;
        }
    }

    public static class EmailAddressMatcher
    {
        public static boolean isKnownAddress(Context ctx, String email)
        {
            if (email == null)
                return false;

            email = email.toLowerCase();

            Cursor cursor = null;
            ContentResolver resolver = ctx.getContentResolver();

            try
            {
                Uri uri = ProviderUris.whitelistUri;
                String[] projection = null;
                String selection = null;
                String[] selectionArgs = null;
                String sortOrder = null;

                cursor =
                    resolver.query(uri, projection, selection, selectionArgs,
                        sortOrder);

                // Reads the whole whitelist and stops at the first match; a null cursor skips the
                // loop and returns false.
                while (cursor != null && cursor.moveToNext())
                {
                    //find matching lowercase address
                    final String emailAddress =
                        cursor.getString(cursor
                            .getColumnIndex("email_address"));
                    // Rows with a null address are skipped rather than lowercased, which would
                    // throw.
                    if (emailAddress != null)
                    {
                        if (email.contains(emailAddress.toLowerCase()))
                            return true;
                    }
                }
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
            return false;
        }
    }

    public static class ListIconMapper
    {
        /**
         * Same as the two-argument form with override false, so sound types 8–64 show the plain
         * alert icon.
         */
        public static int iconFor(int msgType)
        {
            return iconFor(msgType, false);
        }

        /**
         * Codes 1, 2 and 4 give the silent icon and 8, 16, 32 and 64 the override or alert icon;
         * any other code gives the alert icon and ignores override. This differs from
         * AlertIconMapper, which treats 1, 16 and 64 as plain alerts and has icons for 128 and
         * 256.
         */
        public static int iconFor(int msgType, boolean override)
        {
            switch (msgType)
            {
                case 1:
                case 2:
                case 4:
                    return DrawableIds.ic_list_silent;
                case 8:
                case 16:
                case 32:
                case 64:
                    if (override)
                    {
                        return DrawableIds.ic_list_override;
                    }
                    else
                    {
                        return DrawableIds.ic_list_alert;
                    }
            }
            return DrawableIds.ic_list_alert;
        }

        /**
         * Uses the same three codes as the silent branch of iconFor; the two switches must list
         * the same codes to stay in agreement.
         */
        public static boolean isSilentType(int triggerType)
        {
            switch (triggerType)
            {
                case 1:
                case 2:
                case 4:
                    return true;
            }
            return false;
        }
    }

    public static class SourceTypeMapper
    {
        /**
         * Type 0 gives the email icon and 1 the SMS icon; other types get the transparent
         * drawable, so nothing visible is drawn.
         */
        public static int iconForType(int type)
        {
            switch (type)
            {
                case 0:
                    return DrawableIds.ic_type_email;
                case 1:
                    return DrawableIds.ic_type_sms;
            }
            return DrawableIds.transparent;
        }

        /**
         * Types 0 and 1 share the alert table, 2 and 3 map to their own tables, and any other type
         * returns null, which callers must check before querying.
         */
        public static Uri uriForType(int type)
        {
            switch (type)
            {
                case 0:
                case 1:
                    return ProviderUris.alertUri;
                case 2:
                    return ProviderUris.batteryAlertUri;
                case 3:
                    return ProviderUris.dataUri;
            }
            return null;
        }
    }

    public static class MessageStateCleaner
    {
        /**
         * Deletes every row in the msg table whose account_id equals serverId and logs whether any
         * were removed.
         */
        public static void clearMessageState(Context ctx, String serverId)
        {
            ContentResolver resolver = ctx.getContentResolver();
            final Uri uri = msgUri;
            // A null URI is logged and the method returns without touching the resolver.
            if (uri == null)
            {
                Log.w(PROVIDER_TAG, "Message table URI is null");
                return;
            }

            //Clear message state for the account
            String msgWhere = "account_id=?";
            String msgWhereArgs[] = new String[]{serverId};

            if (resolver.delete(uri, msgWhere, msgWhereArgs) <= 0)
                Logger.debug(PROVIDER_TAG, "clear state: no account state");
            else
                Logger.debug(PROVIDER_TAG, "clear state: account state cleared");
        }
    }

    public static class TriggerWriter
    {

        /**
         * Adds one trigger row linked to alertId, the string id that insertAlertDetailed parses
         * from the alert's insert URI. fireOrder is always 0 here, and a failed insert is only
         * logged, so the alert row stays in place without a trigger.
         */
        public static void insertTrigger(Context ctx, String alertId, int type,
            String triggerValue)
        {
            ContentResolver cr = ctx.getContentResolver();
            Uri triggerUri = ProviderUris.triggerUri;

            ContentValues cv = new ContentValues();
            cv.put("alert_id", alertId);
            cv.put("triggerType", type);
            cv.put("triggerValue", triggerValue);
            cv.put("fireOrder", 0);

            if (cr.insert(triggerUri, cv) == null)
            {
                Log.e(PROVIDER_TAG, "insert failed: " + cv);
                return;
            }
        }

        public static class TriggerDescriber
        {
            /**
             * Formats the trigger value into the localized pattern for its type, so the string
             * resources must contain a format specifier for the value. Types 6, 9 and 11 return
             * fixed text and ignore value; every other code, including 5, which gets no trigger
             * row, returns "".
             */
            public static String describeTrigger(Context ctx, int triggerType,
                    String value)
            {
                switch (triggerType) {
                    case 1:
                        return String.format(ctx
                                .getString(StringResources.account_format), value);
                    case 2:
                        return String
                                .format(ctx
                                        .getString(StringResources.sender_format), value);
                    case 3:
                        return String
                                .format(ctx
                                        .getString(StringResources.subject_format), value);
                    case 4:
                        return String.format(
                                ctx.getString(StringResources.recipient_format),
                                value);
                    case 0:
                        return String
                                .format(ctx
                                        .getString(StringResources.domain_format), value);
                    case 7:
                        return String.format(
                                ctx.getString(StringResources.phone_number_format),
                                value);
                    case 8:
                        return String
                                .format(ctx
                                        .getString(StringResources.sms_text_format), value);
                    case 6:
                        return ctx.getString(StringResources.priority_format);
                    case 10:
                        return String.format(
                                ctx.getString(StringResources.email_body_format),
                                value);
                    case 9:
                        return ctx.getString(StringResources.sender_contact);
                    case 11:
                        return ctx
                                .getString(StringResources.sender_favorite_contact);
                    default:
                        return "";
                }
            }
        }
    }

    public static class StateMapper
    {
        /**
         * Codes 0, 2 and 3 have their own labels; 1 and any other value show state_enabled.
         */
        public static int stateLabel(int state){
            switch (state)
            {
                case 0:
                    return StringResources.state_disabled;
                case 3:
                    return StringResources.state_non_final;
                case 2:
                    return StringResources.state_do_nothing;
            }
            return StringResources.state_enabled;
        }
    }

    public static class ProfileManager {

        /**
         * Creates and reads rows in the profile table and records the active profile id in
         * preferences.
         */
        private static final String TAG = "c.e.a.u0.a$m";
        /**
         * Create a very basic default profile when none are present.
         * Populates with default values
         * @param ctx Context
         */
        static int createDefaultProfile(Context ctx){
            // Rebuilds the URIs if needed so the insert below does not receive a null URI.
            if(ProviderUris.profileUri == null){
                initUris();
            }

            ContentResolver resolver =ctx.getContentResolver();

            ContentValues cv = new ContentValues();
            // The new profile has active 0 and count 1 and is named with the localized
            // default-profile string.
            cv.put("active", 0);
            cv.put("count",1);
            cv.put("name", ctx.getString(StringResources.default_profile));

            final Uri uri = resolver.insert(ProviderUris.profileUri, cv);

            if(uri==null){
                Log.e(TAG, "Insert failed: default profile");
                return -1;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            int profileId =  Integer.parseInt(uri.getPathSegments().get(1));
            prefs.edit().putInt("active_profile_id",profileId).apply();
            return profileId;
        }

        /**
         * Returns the profile's name, or "" when the cursor is null or no row matches; a null name
         * column comes back as null.
         */
        public static String profileName(Context ctx, String profileId){
            Uri uri = ProviderUris.profileUri;
            String[] columns = null;
            String where = "_id=?";
            String[] whereArgs = new String[] { profileId };
            String sortOrder = null;

            Cursor cursor = null;
            try {
                cursor = ctx.getContentResolver().query(uri, columns, where, whereArgs,
                        sortOrder);

                if (cursor == null)
                    return "";
                if (cursor.getCount() == 0) {
                    return "";
                }
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex("name"));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        /**
         * Check if any profiles are present
         * @param ctx Context
         * @return true if exists
         */
        static boolean hasProfiles(Context ctx){
            if(ProviderUris.profileUri == null){
                initUris();
            }

            Cursor cursor = null;
            try{
                // Requests all rows and columns only to test the count; any row at all, whatever
                // its contents, returns true.
                cursor =   ctx.getContentResolver().query(ProviderUris.profileUri, null, null, null, null);

                if(cursor!=null){
                    if(cursor.getCount() > 0){
                        return true;
                    }
                }
            }finally{
                if(cursor!=null){
                    cursor.close();
                }
            }

            return false;
        }
    }
    /**
     * Fixed table of the supported wearable devices and what each can display, plus lookups of
     * their icons and names.
     */
    public static class WearableDevices {

        public static class WearableDevice {
            public int deviceId;
            public int iconRes;
            public int notesRes;
            public int instructionsRes;
            /**
             * Final and created per instance, so each device has its own capabilities object that
             * the static block fills in place.
             */
            public final DeviceCapabilities capabilities = new DeviceCapabilities();

            /**
             * Booleans default to false, maxLines to 3 and stripHtml to false; the static block
             * sets only the values that differ for each device.
             */
            public static class DeviceCapabilities {
                public boolean supportsTiles;
                public boolean supportsVibrate;
                public boolean supportsLed;
                public boolean supportsText;
                public boolean supportsImages;
                public int maxLines =3;
                public boolean stripHtml = false;
            }
        }

        /**
         * Array index equals deviceId: the static block fills slots 0 through 7 with devices whose
         * deviceId matches the slot, so DEVICES[id] is the lookup. A slot left unfilled would stay
         * null.
         */
        public static final WearableDevice[] DEVICES= new WearableDevice[8];
        static {
            WearableDevice toq = new WearableDevice();
            toq.deviceId = 0;
            toq.iconRes = DrawableIds.ic_list_toq;
            toq.capabilities.supportsTiles = true;
            toq.capabilities.supportsLed = false;
            toq.capabilities.supportsText = true;
            toq.capabilities.supportsImages = true;
            // Only devices 0 and 7 set maxLines; device 0 raises it to 5 and device 7 keeps 3,
            // while the others leave the default of 3.
            toq.capabilities.maxLines= 5;
            toq.notesRes = StringResources.toq_notes_body;
            toq.instructionsRes = StringResources.toq_command_instructions;
            toq.capabilities.supportsVibrate = true;
            WearableDevices.DEVICES[0] =  toq;

            WearableDevice liveware = new WearableDevice();
            liveware.deviceId = 1;
            liveware.iconRes = DrawableIds.ic_list_liveware;
            liveware.capabilities.supportsTiles = true;
            liveware.capabilities.supportsLed = false;
            liveware.capabilities.supportsText = true;
            liveware.capabilities.supportsImages = true;
            // Devices 0, 1 and 7 set notes and instruction resources; the rest keep 0 in both
            // fields. Device 7 reuses the notes resource of device 0.
            liveware.notesRes = StringResources.sony_notes_body;
            liveware.instructionsRes = StringResources.sony_command_instructions;
            WearableDevices.DEVICES[1] =  liveware;

            WearableDevice pebble = new WearableDevice();
            pebble.deviceId = 2;
            pebble.iconRes = DrawableIds.ic_list_pebble;
            // Device 2 enables no capability, and device 3 shares its icon but enables tiles and
            // LED.
            pebble.capabilities.supportsTiles = false;
            pebble.capabilities.supportsLed = false;
            pebble.capabilities.supportsText = false;
            pebble.capabilities.supportsImages = false;
            WearableDevices.DEVICES[2] = pebble;

            WearableDevice pebble_app = new WearableDevice();
            pebble_app.deviceId = 3;
            pebble_app.iconRes = DrawableIds.ic_list_pebble;
            pebble_app.capabilities.supportsTiles = true;
            pebble_app.capabilities.supportsLed = true;
            pebble_app.capabilities.supportsText = false;
            pebble_app.capabilities.supportsImages = false;
            WearableDevices.DEVICES[3] = pebble_app;

           WearableDevice liveview = new WearableDevice();
            liveview.deviceId = 4;
            liveview.iconRes = DrawableIds.ic_list_liveview;
            liveview.capabilities.supportsTiles = false;
            liveview.capabilities.supportsLed = false;
            liveview.capabilities.supportsText = false;
            liveview.capabilities.supportsImages = false;
            WearableDevices.DEVICES[4] = liveview;

            WearableDevice metawatch = new WearableDevice();
            metawatch.deviceId = 5;
            metawatch.iconRes = DrawableIds.ic_list_metawatch;
            metawatch.capabilities.supportsTiles = false;
            metawatch.capabilities.supportsLed = true;
            metawatch.capabilities.supportsText = false;
            metawatch.capabilities.supportsImages = false;
            WearableDevices.DEVICES[5] = metawatch;

            WearableDevice motoactv = new WearableDevice();
            motoactv.deviceId = 6;
            motoactv.iconRes = DrawableIds.ic_list_motoactv;
            motoactv.capabilities.supportsTiles = false;
            motoactv.capabilities.supportsLed = false;
            motoactv.capabilities.supportsText = false;
            motoactv.capabilities.supportsImages = false;
            WearableDevices.DEVICES[6] = motoactv;

            WearableDevice wear = new WearableDevice();
            wear.deviceId = 7;
            wear.iconRes = DrawableIds.ic_list_wear;
            wear.capabilities.supportsTiles = true;
            wear.capabilities.supportsLed = false;
            wear.capabilities.supportsText = false;
            wear.capabilities.supportsImages = true;
            wear.capabilities.maxLines= 3;
            // Only device 7 sets stripHtml, so it is the only entry that turns HTML stripping on.
            wear.capabilities.stripHtml = true;
            wear.notesRes = StringResources.toq_notes_body;
            wear.instructionsRes = StringResources.wear_command_instructions;
            WearableDevices.DEVICES[7] = wear;
        }

        public static class DeviceResources {

            /** Icon resource for given device type */
            public static int getDeviceIcon(int deviceType)
            {
                switch (deviceType)
                {
                    case 0:
                        return DrawableIds.ic_list_toq;
                    case 1:
                        return DrawableIds.ic_list_liveware;
                    case 2:
                    case 3:
                        return DrawableIds.ic_list_pebble;
                    case 4:
                        return DrawableIds.ic_list_liveview;
                    case 5:
                        return DrawableIds.ic_list_metawatch;
                    case 6:
                        return DrawableIds.ic_list_motoactv;
                    case 7:
                        return DrawableIds.ic_list_wear;
                }
                return -1;
            }

            /** String resource for given device type */
            public static int getDeviceName(int deviceType)
            {
                switch (deviceType)
                {
                    case 0:
                        return StringResources.toq;
                    case 1:
                        return StringResources.liveware;
                    case 2:
                        return StringResources.pebble;
                    case 3:
                        return StringResources.pebble_app;
                    case 4:
                        return StringResources.liveview;
                    case 5:
                        return StringResources.metawatch;
                    case 6:
                        return StringResources.motoactv;
                    case 7:
                        return StringResources.android_wear;
                }
                return -1;
            }
        }
    }
}
