/*
 * Keeps one shared link between the mail app and a Toq smartwatch through the deck-of-cards API.
 * showNotification stores each incoming message as a card in a locally saved list deck, pushes
 * that deck to the watch, and also sends a vibrating pop-up card; both carry a five-entry menu
 * built from preferences. Menu choices made on the watch come back through NotificationListener,
 * are posted to the main looper, then handed to a worker thread and dispatched to mail actions or
 * canned replies. A main-looper Handler re-runs initialize about a minute after creation and then
 * roughly every five minutes, which re-registers listeners and the receiver and reconnects.
 */
package com.pelvofen.mailapplib.toq;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import app.backup.MailActions;
import app.drawable.StringResources;
import app.logging.Logger;
import app.notification.ActionMapper;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.DeckOfCardsEventListener;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.Card;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.ListCard;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.NotificationTextCard;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.SimpleTextCard;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.DeckOfCardsManager;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.DeckOfCardsManagerListener;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.RemoteDeckOfCards;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.RemoteDeckOfCardsException;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.RemoteResourceStore;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.resource.DeckOfCardsLauncherIcon;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.util.ParcelableUtil;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.RemoteToqNotification;

/**
 * Class to send notification to Toq.
 */
public class ToqManager {
    /**
     * Log tag shared by this class and its inner listener classes.
     */
    static final String              TAG                 = "com.pelvofen.mailapplib.toq.a";
    /**
     * Lazily created by getInstance; it holds a Context, which the suppressed lint check flags for
     * static fields.
     */
    @SuppressLint("StaticFieldLeak")
    private static ToqManager        instance;
     /**
      * Reassigned on every initialize call. Every watch operation goes through it, so it must be
      * set before any other method runs; the constructor calls initialize first to guarantee that.
      */
     private         DeckOfCardsManager              api;
          final           Context          appContext;
    private final   SharedPreferences       prefs;
    /**
     * The receiver and both listeners are fixed objects so that initialize can remove the same
     * instances before adding them again.
     */
    private final   ToqStatusReceiver       statusReceiver      = new ToqStatusReceiver();
    private final   InstallListener         installListener     = new InstallListener();
    private final   NotificationListener    notificationListener= new NotificationListener();
    /**
     * Each message, whatever its what value, starts refreshTask on a new thread, and refreshTask
     * posts the next message, so the handler and the task form a self-rescheduling loop. It also
     * turns verbose on when show_accessory is true and current_accessory is 0; nothing in this
     * class turns it back off.
     */
    private final   Handler                 handler             = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            new Thread(refreshTask).start();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
            if (preferences.getBoolean("show_accessory", false)) {
                int currentPref = preferences.getInt("current_accessory", -1);
                if (currentPref == 0) {
                    verbose = true;
                }
            }

        }
    };
    /**
     * Gates the Logger calls only; the android Log calls in this class are written regardless of
     * it.
     */
    boolean                                 verbose             = false;
    /**
     * Static and set by showNotification; menu events whose id is the literal "notification" are
     * redirected to this id.
     */
    static String                           lastNotificationId  = "";


    /**
     * Runs off the main thread. After initialize succeeds it schedules the next refresh 1000 * 60
     * * 5 = 300000 ms later; if initialize throws, the exception is printed and no further message
     * is queued, so the refresh loop stops.
     */
    private final Runnable                  refreshTask         = new Runnable() {
                                                                @Override public void run() {
                                                                    try {
                                                                        initialize();
                                                                        handler.sendEmptyMessageDelayed(1, 1000 * 60 * 5);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            };

    /**
     * initialize runs before prefs is assigned, which works only because initialize never reads
     * prefs. The first refresh is queued 1000 * 60 = 60000 ms later.
     */
    private ToqManager(Context appContext) {
        this.appContext = appContext;
        initialize();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        handler.sendEmptyMessageDelayed(1, 1000 * 60);
    }

    /**
     * Works on the saved deck, not on the watch's copy: the card is removed locally, the whole
     * deck is pushed, then saved. A missing deck or an unknown id returns before anything is sent
     * to the watch.
     */
    final void deleteNotification(String notificationId) {
        if (verbose) Logger.info(TAG, "Toq: onDelete: notification ID: " + notificationId);
        RemoteDeckOfCards  deckOfCards;
        try {
            deckOfCards = getStoredDeck();
        } catch (Exception e) {
            e.printStackTrace();
            deckOfCards = null;
        }
        if (deckOfCards == null) {
            // No stored deck to delete from
            if (verbose) Logger.warn(TAG, "Toq: onDelete: no notifications found -- aborting: " + notificationId);
            return;
        }

        // Linear search that stops at the first card with a matching id, so only one card is
        // removed even if several share that id.
        ListCard list = deckOfCards.getListCard();
        Card item = null;
        for (int i = 0; i < list.size(); i++) {
            Card ii = list.childAtIndex(i);
            if (notificationId.equals(ii.getId())) {
                item = ii;
                break;
            }
        }
        if (item != null) {
            list.remove(item);
        } else {
            if (verbose) Logger.warn(TAG, "Toq: onDelete: cannot find notification to remove -- aborting: " + notificationId);
            return;
        }
        // The push and the local save share one try block: if updateDeckOfCards throws, saveDeck
        // is skipped, the card stays in the stored deck and no confirmation is sent.
        try {
            RemoteResourceStore nm2 = new RemoteResourceStore();
            api.updateDeckOfCards(deckOfCards, nm2);
            saveDeck(deckOfCards);

            // Confirmation cards are on unless the preference has been stored as false.
            if (prefs.getBoolean("confirmation_notification", true)) {
                sendNotification(appContext, appContext.getString(StringResources.removed), appContext.getString(StringResources.removed_toq));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces the deck with an empty one through clearDeck rather than removing cards one by one.
     */
    final void deleteAllNotifications() {
        clearDeck();
    }

    /**
     * The message actions below pass the id taken from the card straight to MailActions;
     * deleteMessage, markAsRead and archive report the boolean outcome by vibration, while
     * markHighPriority and openNotification give no feedback.
     */
    final void deleteMessage(String messageId) {
        boolean success = MailActions.deleteMessage(appContext, messageId);
        MailActions.vibrateSendResult(appContext, success);
    }

    final void markAsRead(String messageId) {
        boolean success = MailActions.moveMessageToFolder(appContext, messageId);
        MailActions.vibrateSendResult(appContext, success);
    }

    final void markHighPriority(String messageId) {
        MailActions.setHighPriority(appContext, messageId);
    }

    final void openNotification(String messageId) {
        MailActions.replyToAccount(appContext, messageId);
    }

    final void archive(String messageId) {
        boolean success = MailActions.archiveMessage(appContext, messageId);
        MailActions.vibrateSendResult(appContext, success);
    }

    /**
     * Feedback here is a confirmation card instead of vibration, chosen by the reply's success and
     * shown only while confirmation_notification is not false.
     */
    final void sendReply(String messageId, String reply) {
        boolean success = MailActions.replyToNotification(appContext, null, messageId, reply);
        if (prefs.getBoolean("confirmation_notification", true)) {
            if (success) {
                sendNotification(appContext, appContext.getString(StringResources.sent), appContext.getString(StringResources.send_success_toq));
            } else {
                sendNotification(appContext, appContext.getString(StringResources.failed), appContext.getString(StringResources.send_fail_toq));
            }
        }
    }

    /**
     * Safe to repeat: each listener is removed before it is added, so repeated refreshes never
     * register it twice. The disconnect followed by ensureApiStarted forces a fresh connection on
     * every refresh.
     */
    private void initialize() {
        // Get an instance of the API
        api = DeckOfCardsManager.getInstance(appContext);
        api.removeDeckOfCardsManagerListener(installListener);
        api.addDeckOfCardsManagerListener(installListener);
        api.removeDeckOfCardsEventListener(notificationListener);
        api.addDeckOfCardsEventListener(notificationListener);
        // Register to receive connection status
        registerStatusReceiver(appContext);
        api.disconnect();

        ensureApiStarted();
    }

    /**
     * Unregistering first keeps repeat calls from stacking registrations; on the first call the
     * receiver is not registered, Android throws IllegalArgumentException, and the catch absorbs
     * it.
     */
    private void registerStatusReceiver(Context context) {
        try {
            context.unregisterReceiver(statusReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        IntentFilter intentFilter = new IntentFilter();
        // The receiver is registered for all six status actions but acts only on connected and
        // disconnected.
        intentFilter.addAction("com.qualcomm.toq.smartwatch.bluetooth.enabled");
        intentFilter.addAction("com.qualcomm.toq.smartwatch.bluetooth.disabled");
        intentFilter.addAction("com.qualcomm.toq.smartwatch.paired");
        intentFilter.addAction("com.qualcomm.toq.smartwatch.unpaired");
        intentFilter.addAction("com.qualcomm.toq.smartwatch.connected");
        intentFilter.addAction("com.qualcomm.toq.smartwatch.disconnected");
        context.registerReceiver(statusReceiver, intentFilter);
    }

    /**
     * The constructor gets empty placeholder texts that the setters then overwrite. A send failure
     * is logged and not retried.
     */
    private void sendNotification(Context context, String title, String message) {
        NotificationTextCard cardNotification = new NotificationTextCard(System.currentTimeMillis(), "", new String[] { "" });
        cardNotification.setShowDivider(true);
        cardNotification.setTitleText(title);
        cardNotification.setMessageText(new String[] { message });
        RemoteToqNotification notification = new RemoteToqNotification(context, cardNotification);
        try {
            api.sendNotification(notification);
        } catch (RemoteDeckOfCardsException e) {
            Log.e(TAG, "Toq: sendNotification: " + e.getMessage());
        }
    }

    /**
     * Adds the message to the persisted deck and pushes it; the separate pop-up is sent by
     * sendCard.
     */
    private void addCard(Context context, String id, String from, String subject, String body) {

        ensureApiStarted();

        RemoteDeckOfCards deckOfCards;
        try {
            deckOfCards = getStoredDeck();
            // If no deck is stored, create it.
            if (deckOfCards == null) {
                ListCard cardArrayList = new ListCard();
                deckOfCards = new RemoteDeckOfCards(context, cardArrayList);
            }
        } catch (Exception e) {
            // Any failure while reading the stored deck aborts the method: nothing is added, saved
            // or pushed.
            if (verbose) Logger.error(TAG, "Toq: Exception: " + e.getMessage());
            return;
        }

        ListCard list = deckOfCards.getListCard();
        // keep at most 20 cards
        if (list.size() == 20) {
            // clear the last card on the deck
            list.remove(list.size() - 1);
        }
        // About the trim above: new cards go to index 0, so the last index holds the oldest card.
        // A deck of 20 drops index 19, falls to 19, and the insert below brings it back to 20. The
        // check is an equality, so a stored deck that already holds more than 20 is not trimmed.
        SimpleTextCard card = new SimpleTextCard(id, from, System.currentTimeMillis(), subject, new String[] { "" });

        card.setShowDivider(true);
        // Labels come from the current preferences, so only this new card gets them; cards already
        // in the deck keep the labels they were saved with.
        card.setMenuOptions(buildMenuOptions(context));
        card.setReceivingEvents(true);
        card.setHeaderText(from);
        card.setTitleText(subject);
        card.setMessageText(new String[] { body });

        card.setShowDivider(true);
        card.setReceivingEvents(true);
        card.setTimeMillis(System.currentTimeMillis());
        // Add card to the start of the list
        list.add(0, card);

        // Store the deck in the application prefs
        try {
            // Saved before the push, so the stored deck holds the card even when the applet is not
            // installed or the push fails.
            saveDeck(deckOfCards);
        } catch (Exception e) {
            if (verbose) Logger.error(TAG, "Toq: Cannot store cards: " + e.getMessage());
        }

                // Try to push to Toq
        RemoteResourceStore notifManager = new RemoteResourceStore();
        try {
            // When the applet is not installed the card stays only in the local deck and reaches
            // the watch with the next successful deck update.
            if (!api.isInstalled()) {
                if (verbose) Logger.warn(TAG, "Warning: Toq Applet deactivated: Go to Qualcomm Toq App -> 'More Applets' to reactivate");
            } else {
                if (verbose) Logger.info(TAG, "Toq: installed: updating");
                api.updateDeckOfCards(deckOfCards, notifManager);
            }
        } catch (Exception e) {
            if (verbose) Logger.info(TAG, "Toq: Cannot send notification: " + e.getMessage());
        }
    }

    /**
     * Sends a vibrating pop-up that is not added to the deck; its message has two lines, subject
     * then body, and it offers the same menu as the deck card.
     */
    private void sendCard(Context context, String from, String subject, String message) {
        NotificationTextCard cardNotification;
        cardNotification = new NotificationTextCard(System.currentTimeMillis(), from, new String[] { subject });
        cardNotification.setShowDivider(true);
        cardNotification.setMenuOptions(buildMenuOptions(context));
        cardNotification.setReceivingEvents(true);
        cardNotification.setVibeAlert(true);
        cardNotification.setTitleText(from);
        cardNotification.setMessageText(new String[] { subject, message });
        RemoteToqNotification notification = new RemoteToqNotification(context, cardNotification);
        try {
            api.sendNotification(notification);
        } catch (RemoteDeckOfCardsException e) {
            Log.e(TAG, "Toq: sendNotification: " + e.getMessage());
        }
    }

    /**
     * Uses its own preference file, separate from the default preferences, holding the marshalled
     * deck string and a fixed version number; getStoredDeck reads the string back. apply writes to
     * disk asynchronously.
     */
    private void saveDeck(RemoteDeckOfCards deckOfCards) {
        SharedPreferences prefs = appContext.getSharedPreferences("toq_prefs_file", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("deck_of_cards_key", ParcelableUtil.marshall(deckOfCards));
        editor.putInt("deck_of_cards_version_key", 140);
        editor.apply();
    }

    /**
     * Loads an icon from the assets folder
     *
     * @param imageName Name for the icon to get from the assets directory
     * @return Bitmap of the icon
     * @throws Exception if the icon cannot be read
     */
    private Bitmap loadIcon(String imageName) throws Exception {
        // BitmapFactory.decodeStream returns null rather than throwing for data it cannot decode,
        // so a null bitmap can be returned; only a failure to open the asset becomes the wrapped
        // exception.
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(appContext.getAssets().open(imageName));
        } catch (Exception e) {
            throw new Exception("An error occurred getting the icon: " + imageName, e);
        }
        return bitmap;
    }

    /**
     * Synchronized so concurrent first calls build only one instance. The context argument is used
     * only on the first call; later calls return the existing instance whatever context they pass.
     */
    public static synchronized ToqManager getInstance(Context appContext) {
        ToqManager instance2 = null;

        if (instance != null) {
            instance2 = instance;
        }
        if (instance2 == null) {
            instance2 = new ToqManager(appContext);
            instance = instance2;
        }

        return instance2;
    }

    /**
     * Builds five labels in slot order command1 to command5. Defaults apply when a slot is unset
     * (0, 9, 2, 3, 6 for slots one to five). A slot whose id is 2 shows its stored accessory
     * action name instead, defaulting to that slot's canned reply name; MenuActionRunnable later
     * matches the chosen label against these same strings.
     */
    private String[] buildMenuOptions(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int commandId1 = prefs.getInt("command1", 0);
        int commandId2 = prefs.getInt("command2", 9);
        int commandId3 = prefs.getInt("command3", 2);
        int commandId5 = prefs.getInt("command5", 6);
        int commandId4 = prefs.getInt("command4", 3);

        String[] menuOptions = new String[] {
                context.getString(ActionMapper.getCommandLabel(commandId1)),
                context.getString(ActionMapper.getCommandLabel(commandId2)),
                context.getString(ActionMapper.getCommandLabel(commandId3)),
                context.getString(ActionMapper.getCommandLabel(commandId4)),
                context.getString(ActionMapper.getCommandLabel(commandId5))
        };

        if (commandId1 == 2) {
            String action1Name = prefs.getString("accessory_action1_name", appContext.getString(StringResources.canned_reply_name1));
            menuOptions[0] = action1Name;
        }
        if (commandId2 == 2) {
            String action2Name = prefs.getString("accessory_action2_name", appContext.getString(StringResources.canned_reply_name2));
            menuOptions[1] = action2Name;
        }
        if (commandId3 == 2) {
            String action3Name = prefs.getString("accessory_action3_name", appContext.getString(StringResources.canned_reply_name3));
            menuOptions[2] = action3Name;
        }
        if (commandId4 == 2) {
            String action4Name = prefs.getString("accessory_action4_name", appContext.getString(StringResources.canned_reply_name4));
            menuOptions[3] = action4Name;
        }
        if (commandId5 == 2) {
            String action5Name = prefs.getString("accessory_action5_name", appContext.getString(StringResources.canned_reply_name5));
            menuOptions[4] = action5Name;
        }
        return menuOptions;
    }

    /**
     * Returns null when nothing has been saved. Unmarshalling errors are not caught here; each
     * caller wraps this call in its own catch.
     */
    private RemoteDeckOfCards getStoredDeck() {
        boolean isCardSupported = isSupported();

        if (!isCardSupported) {
            Log.w("DeckOfCards","ToqApiDemo.getStoredDeckOfCards - stored deck of cards not valid for this version of the demo, recreating...");
            return null;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("toq_prefs_file", 0);
        String savedDeckString = prefs.getString("deck_of_cards_key", null);

        if (savedDeckString == null) {
            return null;
        }

        return ParcelableUtil.unmarshall(savedDeckString, RemoteDeckOfCards.CREATOR);
    }

    /**
     * Same as archive.
     */
    final void archiveMessage(String messageId) {
        archive(messageId);
    }

    /**
     * Returns a constant true, so getStoredDeck always goes on to read the saved string.
     */
    private boolean isSupported() {
        boolean bit3 = true;
        return bit3;
    }

    /**
     * addCard runs first so the card is stored before anything else; lastNotificationId is set
     * before the pop-up is sent, so a menu choice on the pop-up resolves to this message.
     */
    public void showNotification(Context context, String id, String from, String subject, String message) {
        addCard(context, id, from, subject, message);
        lastNotificationId = id;
        sendCard(context, from, subject, message);
    }

    /**
     * Connects only when not already connected. A failed connect is ignored here; later API calls
     * then throw, and each caller catches that.
     */
    public void ensureApiStarted() {
        // Ensure API started
        if (!api.isConnected()) {
            try {
                api.connect();
            } catch (RemoteDeckOfCardsException e) {
                // ignore
            }
        }
    }

    /**
     * Replaces the deck on the watch with an empty one. The empty deck is saved only when the push
     * succeeds, so after a failed push the stored cards remain.
     */
    public void clearDeck() {
        if (verbose) Logger.info(TAG, "Toq: onDeleteAll");
        ensureApiStarted();
        ListCard list = new ListCard();
        RemoteDeckOfCards deck = new RemoteDeckOfCards(appContext, list);
        try {
            RemoteResourceStore nm2 = new RemoteResourceStore();
            api.updateDeckOfCards(deck, nm2);
            // Store the emptied deck in the application prefs
            saveDeck(deck);
            if (verbose) Logger.info(TAG, "Toq: onDeleteAll: Success");
        } catch (Exception e) {
            e.printStackTrace();
            if (verbose) Logger.warn(TAG, "Toq: onDeleteAll: Failure: " + e.getMessage());
        }
    }

    /**
     * Returns true both after a fresh install and when the applet is already installed, without
     * touching an existing install. A missing or unreadable icon asset lands in the generic catch
     * and yields false.
     */
    public boolean installApplet(Context context) {
        try {
            // Install the applet with its icons only when it is not installed yet
            if (!api.isInstalled()) {
                ListCard list = new ListCard();
                RemoteDeckOfCards deck = new RemoteDeckOfCards(context, list);
                DeckOfCardsLauncherIcon whiteIcon = new DeckOfCardsLauncherIcon("white", loadIcon("toq_white.png"), 1);
                DeckOfCardsLauncherIcon colorIcon = new DeckOfCardsLauncherIcon("color", loadIcon("toq_color.png"), 2);
                RemoteResourceStore resourceStore = new RemoteResourceStore();
                deck.setLauncherIcons(resourceStore, new DeckOfCardsLauncherIcon[] { whiteIcon, colorIcon });
                api.installDeckOfCards(deck, resourceStore);
            }
            return true;
        } catch (RemoteDeckOfCardsException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * An API exception is reported as not installed.
     */
    public boolean isInstalled() {
        try {
            return api.isInstalled();
        } catch (RemoteDeckOfCardsException e) {
            if (verbose) Logger.info(TAG, "Toq: isInstalled: Exception");
            return false;
        }
    }

    /**
     * Install and connection callbacks only log; the connect and disconnect callbacks do nothing.
     */
    private class InstallListener implements DeckOfCardsManagerListener {

        public void onInstallationSuccessful() {
            // Applet installed on Toq
            if (verbose) Logger.info(TAG, "Toq: Installation successful");
        }

        public void onDisconnected(){
        }

        public void onConnected(){
        }

        public void onInstallationDenied(){
            if (verbose) Logger.info(TAG, "Toq: Installation Denied");
        }

        public void onUninstalled(){
            if (verbose) Logger.info(TAG, "Toq: Uninstalled");
        }
    }

    /**
     * Of these callbacks only onMenuOptionSelected acts; the others just log.
     */
    class NotificationListener implements DeckOfCardsEventListener {

        private NotificationListener() {
        }

        public void onCardVisible(String notificationId) {
            if (verbose) Logger.info(TAG, "Toq: notification visible: " + notificationId);
        }

        public void onCardInvisible(String notificationId) {
            if (verbose) Logger.info(TAG, "Toq: notification invisible: " + notificationId);
        }

        /**
         * Logged unconditionally, unlike the other callbacks. The work is posted to the main
         * looper and MenuActionTask moves it on to a worker thread.
         */
        public void onMenuOptionSelected(String notificationId, String menuOption) {
            Log.i(TAG, "onMenuOptionSelected: " + menuOption);

            Handler mainHandler = new Handler(appContext.getMainLooper());
            Runnable myRunnable = new MenuActionTask(notificationId, menuOption);
            mainHandler.post(myRunnable);
        }

        public void onCardClosed(String notificationId) {
            //notification closed
            if (verbose) Logger.info(TAG, "Toq: notification closed: " + notificationId);
        }

        public void onCardOpen(String notificationId) {
            //notification opened
            if (verbose) Logger.info(TAG, "Toq: notification opened: " + notificationId);
        }

        /**
         * Captures the card id and the chosen label. run executes on the main thread, reconnects
         * if needed, then starts a thread for the mail work.
         */
        class MenuActionTask implements Runnable {

            final String notificationId;
            final String menuOption;

            MenuActionTask(String notificationId, String menuOption) {
                this.notificationId = notificationId;
                this.menuOption = menuOption;
            }

            public void run() {

                ensureApiStarted();

                MenuActionRunnable r = new MenuActionRunnable();
                new Thread(r).start();

            }

            /**
             * Starts and then restarts the mail service before acting, so the mail actions below
             * run with the service up.
             */
            class MenuActionRunnable implements Runnable {
                public void run() {
                    MailActions.startMailService(appContext);
                    MailActions.restartMailService(appContext);

                    String notificationId = MenuActionTask.this.notificationId;
                    // Menu events that carry the literal id "notification" are taken to mean the
                    // most recent message shown by showNotification.
                    if (notificationId.equals("notification")) {
                        // last Id
                        notificationId = ToqManager.lastNotificationId;
                    }
                    String menuOption = MenuActionTask.this.menuOption;
                    // Labels are compared as localized strings, so they must equal what
                    // buildMenuOptions produced through ActionMapper; the first matching branch
                    // wins.
                    if (menuOption.equals(appContext.getString(StringResources.open))) {
                        openNotification(notificationId);
                    } else if (menuOption.equals(appContext.getString(StringResources.delete)) ||
                            menuOption.equals(appContext.getString(StringResources.remove_notice))) {
                        deleteNotification(notificationId);
                    } else if (menuOption.equals(appContext.getString(StringResources.mark_as_read))) {
                        markAsRead(notificationId);
                    } else if (menuOption.equals(appContext.getString(StringResources.delete_message))) {
                        deleteMessage(notificationId);
                    } else if (menuOption.equals(appContext.getString(StringResources.delete_all)) ||
                            menuOption.equals(appContext.getString(StringResources.remove_all))) {
                        deleteAllNotifications();
                    } else if (menuOption.equals(appContext.getString(StringResources.mark_high_pri))) {
                        markHighPriority(notificationId);
                    } else if (menuOption.equals(appContext.getString(StringResources.archive))) {
                        archive(notificationId);
                    } else {
                        // Canned replies are matched slot by slot, first against the resource name
                        // and then against the stored custom name. Example: if the label equals
                        // both slot 1's stored name and slot 2's resource name, slot 1 wins
                        // because paction1Name is checked before action2Name.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                        String action1Name = appContext.getString(StringResources.canned_reply_name1);
                        String action2Name = appContext.getString(StringResources.canned_reply_name2);
                        String action3Name = appContext.getString(StringResources.canned_reply_name3);
                        String action4Name = appContext.getString(StringResources.canned_reply_name4);
                        String action5Name = appContext.getString(StringResources.canned_reply_name5);

                        // These default to an empty string, unlike buildMenuOptions, so an unset
                        // custom name matches only an empty label.
                        String paction1Name = prefs.getString("accessory_action1_name", "");
                        String paction2Name = prefs.getString("accessory_action2_name", "");
                        String paction3Name = prefs.getString("accessory_action3_name", "");
                        String paction4Name = prefs.getString("accessory_action4_name", "");
                        String paction5Name = prefs.getString("accessory_action5_name", "");

                        if (menuOption.equals(action1Name)) {
                            String action = prefs.getString("accessory_action1_data",
                                    appContext.getString(StringResources.canned_reply_default_1));
                            sendReply(notificationId, action);
                        } else if (menuOption.equals(paction1Name)) {
                            String action = prefs.getString("accessory_action1_data",
                                    appContext.getString(StringResources.canned_reply_default_1));
                            sendReply(notificationId, action);
                        } else if (menuOption.equals(action2Name)) {
                            String action = prefs.getString("accessory_action2_data",
                                    appContext.getString(StringResources.canned_reply_default_2));
                            sendReply(notificationId, action);
                        } else if (menuOption.equals(paction2Name)) {
                            String action = prefs.getString("accessory_action2_data",
                                    appContext.getString(StringResources.canned_reply_default_2));
                            sendReply(notificationId, action);
                        } else if (menuOption.equals(action3Name)) {
                            String action = prefs.getString("accessory_action3_data",
                                    appContext.getString(StringResources.canned_reply_default_3));
                            sendReply(notificationId, action);
                        } else if (menuOption.equals(paction3Name)) {
                            String action = prefs.getString("accessory_action3_data",
                                    appContext.getString(StringResources.canned_reply_default_3));
                            sendReply(notificationId, action);
                        } else if (menuOption.equals(action4Name)) {
                            String action = prefs.getString("accessory_action4_data",
                                    appContext.getString(StringResources.canned_reply_default_4));
                            sendReply(notificationId, action);
                        } else if (menuOption.equals(paction4Name)) {
                            String action = prefs.getString("accessory_action4_data",
                                    appContext.getString(StringResources.canned_reply_default_4));
                            sendReply(notificationId, action);
                        } else if (menuOption.equals(action5Name)) {
                            String action = prefs.getString("accessory_action5_data",
                                    appContext.getString(StringResources.canned_reply_default_5));
                            sendReply(notificationId, action);
                        } else if (menuOption.equals(paction5Name)) {
                            String action = prefs.getString("accessory_action5_data",
                                    appContext.getString(StringResources.canned_reply_default_5));
                            sendReply(notificationId, action);
                        } else {
                            // Labels matching no action are only logged; nothing is sent back to
                            // the watch.
                            if (verbose) Logger.error(TAG, "Command not supported: " + menuOption);
                        }
                    }
                    // Logged for every label, matched or not.
                    if (verbose) Logger.info(TAG, "Toq: option selected: " + menuOption);
                }
            }
        }
    }
}
