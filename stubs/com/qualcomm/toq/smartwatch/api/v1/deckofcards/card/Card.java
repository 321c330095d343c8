// Stand-in for the Toq SDK (not served): the Toq watch and its phone app cannot be had here.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.card;

import android.os.Parcel;

public abstract class Card {
    private final String id;
    String[] menuOptions;
    boolean showDivider;
    boolean receivingEvents;

    Card(String id) {
        this.id = id;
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
    }
}
