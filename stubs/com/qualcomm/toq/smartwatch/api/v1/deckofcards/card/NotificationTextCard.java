// Stand-in for the Toq SDK (not served): the Toq watch and its phone app cannot be had here.
// A pop-up card the watch shows at once.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.card;

public class NotificationTextCard extends Card {
    private boolean vibeAlert;

    public NotificationTextCard(long timeMillis, String titleText, String[] messageText) {
        super("notification", titleText, messageText);
    }

    public void setVibeAlert(boolean vibeAlert) {
        this.vibeAlert = vibeAlert;
    }
}
