// Stand-in for the Toq SDK (not served): the Toq watch and its phone app cannot be had here.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote;

import android.content.Context;

import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.NotificationTextCard;

public class RemoteToqNotification {
    private final NotificationTextCard card;

    public RemoteToqNotification(Context context, NotificationTextCard card) {
        this.card = card;
    }

    public NotificationTextCard getNotificationTextCard() {
        return card;
    }
}
