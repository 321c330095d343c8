// Stand-in for the Toq SDK (not served): the Toq watch and its phone app cannot be had here.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote;

public class RemoteDeckOfCardsException extends Exception {
    public RemoteDeckOfCardsException(String message) {
        super(message);
    }
}
