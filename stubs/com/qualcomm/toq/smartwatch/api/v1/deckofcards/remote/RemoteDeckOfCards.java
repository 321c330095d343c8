// Stand-in for the Toq SDK (not served): the Toq watch and its phone app cannot be had here.
// The app's deck: its list of cards, kept as a Parcelable so the app can store it.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.ListCard;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.resource.DeckOfCardsLauncherIcon;

public class RemoteDeckOfCards implements Parcelable {
    private final ListCard listCard;

    public RemoteDeckOfCards(Context context, ListCard listCard) {
        this.listCard = listCard;
    }

    public ListCard getListCard() {
        return listCard;
    }

    public void setLauncherIcons(RemoteResourceStore store, DeckOfCardsLauncherIcon[] icons) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        listCard.writeToParcel(out);
    }

    public static final Creator<RemoteDeckOfCards> CREATOR = new Creator<RemoteDeckOfCards>() {
        @Override
        public RemoteDeckOfCards createFromParcel(Parcel in) {
            return new RemoteDeckOfCards(null, ListCard.readFromParcel(in));
        }

        @Override
        public RemoteDeckOfCards[] newArray(int size) {
            return new RemoteDeckOfCards[size];
        }
    };
}
