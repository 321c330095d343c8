// Stand-in for the Toq SDK (not served): the Toq watch and its phone app cannot be had here.
// The watch's card events; RemoteDeckOfCards' manager hands them to the app.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards;

public interface DeckOfCardsEventListener {
    void onCardOpen(String cardId);

    void onCardClosed(String cardId);

    void onMenuOptionSelected(String cardId, String menuOption);

    void onCardInvisible(String cardId);

    void onCardVisible(String cardId);
}
