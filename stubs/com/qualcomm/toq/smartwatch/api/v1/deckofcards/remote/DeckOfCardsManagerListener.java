// Stand-in for the Toq SDK (not served): the Toq watch and its phone app cannot be had here.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote;

public interface DeckOfCardsManagerListener {
    void onConnected();

    void onDisconnected();

    void onInstallationSuccessful();

    void onInstallationDenied();

    void onUninstalled();
}
