// Stand-in for the Toq SDK (not served): the Toq watch and its phone app cannot be had here.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.card;

import android.os.Parcel;

public class SimpleTextCard extends Card {
    private String headerText;
    private long timeMillis;

    public SimpleTextCard(String id, String headerText, long timeMillis, String titleText, String[] messageText) {
        super(id, titleText, messageText);
        this.headerText = headerText;
        this.timeMillis = timeMillis;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    @Override
    void write(Parcel out) {
        super.write(out);
        out.writeString(headerText);
        out.writeLong(timeMillis);
    }

    static SimpleTextCard read(Parcel in) {
        String id = in.readString();
        String[] menu = in.createStringArray();
        String title = in.readString();
        String[] message = in.createStringArray();
        SimpleTextCard card = new SimpleTextCard(id, in.readString(), in.readLong(), title, message);
        card.setMenuOptions(menu);
        return card;
    }
}
