// Stand-in for the Toq SDK (not served): the Toq watch and its phone app cannot be had here.
// It plays the watch: it keeps the installed deck and the pop-up notifications it was sent, and
// selectMenuOption() is the wearer choosing a card's menu option, which reaches the app's
// DeckOfCardsEventListeners.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote;

import android.content.Context;

import com.qualcomm.toq.smartwatch.api.v1.deckofcards.DeckOfCardsEventListener;

import java.util.ArrayList;
import java.util.List;

public class DeckOfCardsManager {
    private static DeckOfCardsManager instance;
    private final List<DeckOfCardsManagerListener> managerListeners = new ArrayList<>();
    private final List<DeckOfCardsEventListener> eventListeners = new ArrayList<>();
    private final List<RemoteToqNotification> notifications = new ArrayList<>();
    private RemoteDeckOfCards deck;
    private boolean connected;

    public static synchronized DeckOfCardsManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeckOfCardsManager();
        }
        return instance;
    }

    public void addDeckOfCardsManagerListener(DeckOfCardsManagerListener listener) {
        managerListeners.add(listener);
    }

    public void removeDeckOfCardsManagerListener(DeckOfCardsManagerListener listener) {
        managerListeners.remove(listener);
    }

    public void addDeckOfCardsEventListener(DeckOfCardsEventListener listener) {
        eventListeners.add(listener);
    }

    public void removeDeckOfCardsEventListener(DeckOfCardsEventListener listener) {
        eventListeners.remove(listener);
    }

    public void connect() throws RemoteDeckOfCardsException {
        connected = true;
        for (DeckOfCardsManagerListener listener : new ArrayList<>(managerListeners)) {
            listener.onConnected();
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isInstalled() throws RemoteDeckOfCardsException {
        return deck != null;
    }

    public void installDeckOfCards(RemoteDeckOfCards deck, RemoteResourceStore store) throws RemoteDeckOfCardsException {
        this.deck = deck;
        for (DeckOfCardsManagerListener listener : new ArrayList<>(managerListeners)) {
            listener.onInstallationSuccessful();
        }
    }

    public void updateDeckOfCards(RemoteDeckOfCards deck, RemoteResourceStore store) throws RemoteDeckOfCardsException {
        if (this.deck == null) {
            throw new RemoteDeckOfCardsException("applet not installed");
        }
        this.deck = deck;
    }

    public void sendNotification(RemoteToqNotification notification) throws RemoteDeckOfCardsException {
        if (!connected) {
            throw new RemoteDeckOfCardsException("not connected");
        }
        notifications.add(notification);
    }

    public RemoteDeckOfCards getDeck() {
        return deck;
    }

    public List<RemoteToqNotification> getNotifications() {
        return notifications;
    }

    public void selectMenuOption(String cardId, String menuOption) {
        for (DeckOfCardsEventListener listener : new ArrayList<>(eventListeners)) {
            listener.onMenuOptionSelected(cardId, menuOption);
        }
    }
}
