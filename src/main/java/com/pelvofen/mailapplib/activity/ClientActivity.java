package com.pelvofen.mailapplib.activity;

import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.backup.MailActions;
import app.drawable.StringResources;

import java.util.ArrayList;
import java.util.List;

/** Mail-client chooser: the chosen client is opened for account_id / notification_info_id. */
public class ClientActivity extends AppCompatActivity {
    public static boolean isActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int accountId = getIntent().getIntExtra("account_id", -1);
        final int infoId = getIntent().getIntExtra("notification_info_id", -1);
        final List<ResolveInfo> clients = MailActions.getEmailClients(this);
        List<CharSequence> labels = new ArrayList<>();
        for (ResolveInfo info : clients) {
            // As AppListDialog labels them: the rows "None" and "Email Viewer" have no application info.
            String label = MailActions.getAppLabel(this, info.activityInfo.packageName);
            labels.add(label != null ? label : info.activityInfo.packageName.equals("None")
                    ? getString(StringResources.prompt_me) : info.activityInfo.packageName);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            MailActions.openEmailClient(this, accountId, clients.get(position).activityInfo.packageName, infoId);
            finish();
        });
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }
}
