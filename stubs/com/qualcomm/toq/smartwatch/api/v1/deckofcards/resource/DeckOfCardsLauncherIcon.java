// Stand-in for the Toq SDK (not served): the Toq watch and its phone app cannot be had here.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.resource;

import android.graphics.Bitmap;

public class DeckOfCardsLauncherIcon {
    public DeckOfCardsLauncherIcon(String name, Bitmap bitmap, int type) {
    }
}
