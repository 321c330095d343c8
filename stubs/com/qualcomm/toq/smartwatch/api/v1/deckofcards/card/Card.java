// Stand-in for the Toq SDK (not served): the Toq watch and its phone app cannot be had here.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.card;

import android.os.Parcel;

public abstract class Card {
    private final String id;
    String[] menuOptions;
    boolean showDivider;
    boolean receivingEvents;
    private String titleText;
    private String[] messageText;

    Card(String id, String titleText, String[] messageText) {
        this.id = id;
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

    public String getId() {
        return id;
    }

    public String[] getMenuOptions() {
        return menuOptions;
    }

    public void setMenuOptions(String[] menuOptions) {
        this.menuOptions = menuOptions;
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }

    public void setReceivingEvents(boolean receivingEvents) {
        this.receivingEvents = receivingEvents;
    }

    void write(Parcel out) {
        out.writeString(id);
        out.writeStringArray(menuOptions);
        out.writeString(titleText);
        out.writeStringArray(messageText);
    }
}
