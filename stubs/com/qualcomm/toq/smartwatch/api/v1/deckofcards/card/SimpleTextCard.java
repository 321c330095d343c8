// Stand-in for the Toq SDK (not served): the Toq watch and its phone app cannot be had here.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.card;

import android.os.Parcel;

public class SimpleTextCard extends Card {
    private String headerText;
    private long timeMillis;
    private String titleText;
    private String[] messageText;

    public SimpleTextCard(String id, String headerText, long timeMillis, String titleText, String[] messageText) {
        super(id);
        this.headerText = headerText;
        this.timeMillis = timeMillis;
        this.titleText = titleText;
        this.messageText = messageText;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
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

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    @Override
    void write(Parcel out) {
        super.write(out);
        out.writeString(headerText);
        out.writeLong(timeMillis);
        out.writeString(titleText);
        out.writeStringArray(messageText);
    }

    static SimpleTextCard read(Parcel in) {
        String id = in.readString();
        String[] menu = in.createStringArray();
        SimpleTextCard card = new SimpleTextCard(id, in.readString(), in.readLong(), in.readString(), in.createStringArray());
        card.setMenuOptions(menu);
        return card;
    }
}
