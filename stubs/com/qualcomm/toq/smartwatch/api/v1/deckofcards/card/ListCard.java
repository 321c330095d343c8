// Stand-in for the Toq SDK (not served): the Toq watch and its phone app cannot be had here.
// The cards of a deck, newest first.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.card;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class ListCard {
    private final List<Card> cards = new ArrayList<>();

    public int size() {
        return cards.size();
    }

    public Card childAtIndex(int index) {
        return cards.get(index);
    }

    public void add(int index, Card card) {
        cards.add(index, card);
    }

    public void remove(Card card) {
        cards.remove(card);
    }

    public void remove(int index) {
        cards.remove(index);
    }

    public void writeToParcel(Parcel out) {
        out.writeInt(cards.size());
        for (Card card : cards) {
            card.write(out);
        }
    }

    public static ListCard readFromParcel(Parcel in) {
        ListCard list = new ListCard();
        for (int i = in.readInt(); i > 0; i--) {
            list.cards.add(SimpleTextCard.read(in));
        }
        return list;
    }
}
