// Stand-in for the Toq SDK (not served): the Toq watch and its phone app cannot be had here.
// A pop-up card the watch shows at once.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.card;

public class NotificationTextCard extends Card {
    private String titleText;
    private String[] messageText;
    private boolean vibeAlert;

    public NotificationTextCard(long timeMillis, String titleText, String[] messageText) {
        super("notification");
        this.titleText = titleText;
        this.messageText = messageText;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public String[] getMessageText() {
        return messageText;
    }

    public void setMessageText(String[] messageText) {
        this.messageText = messageText;
    }

    public void setVibeAlert(boolean vibeAlert) {
        this.vibeAlert = vibeAlert;
    }
}
