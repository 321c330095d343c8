package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import app.backup.ViewIds;
import app.drawable.StringResources;

import com.icegreen.greenmail.util.GreenMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J15: Open from the popup, for an account with no mail app set, offers the mail clients and opens the chosen one. */
@RunWith(RobolectricTestRunner.class)
public class ClientActivityTest {

    @Test
    public void openOffersTheMailClients() throws Exception {
        GreenMail server = PopupActivityTest.server();
        ActivityController<ClientActivity> controller = null;
        try {
            PopupActivity popup = PopupActivityTest.popup(PopupActivityTest.deliverMail(server));
            popup.findViewById(ViewIds.btn_three).performClick(); // popup_command3: Open
            Intent chooser = PopupActivityTest.nextStarted();
            assertEquals(ClientActivity.class.getName(), chooser.getComponent().getClassName());

            controller = Robolectric.buildActivity(ClientActivity.class, chooser).setup();
            ClientActivity clients = controller.get();
            ListView list = (ListView) ((ViewGroup) clients.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(clients.getString(StringResources.prompt_me), list.getAdapter().getItem(0));
            assertEquals(clients.getString(StringResources.email_viewer), list.getAdapter().getItem(1));
            list.performItemClick(null, 1, 1);
            assertEquals(EmailViewerActivity.class.getName(),
                    shadowOf(clients).getNextStartedActivity().getComponent().getClassName());
        } finally {
            if (controller != null) {
                controller.pause(); // an active chooser holds back later popups
            }
            server.stop();
        }
    }
}
