package com.pelvofen.mailapplib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.backup.AnimIds;
import app.backup.AppConstants;
import app.backup.ViewIds;
import app.notification.ActionMapper;
import app.notification.IntentActions;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.fragment.PopupEditorFragment;
import com.pelvofen.mailapplib.receiver.CommandReceiver;

/**
 * Shows the mail or alert bundle MailActions sends (sender, subject, body, notification_info_id),
 * styled by the active popup row (or the editor's "model"), placed, sized and animated by the popup_*
 * preferences, with the popup_command1..3
 * buttons and the overflow commands (the overflow button's menu); each command runs as the
 * notification's commands do (CommandReceiver), 10 closes. A popup broadcast replaces the content.
 */
public class PopupActivity extends AppCompatActivity {
    public static long lastShownTime;

    private Bundle extras;

    private final BroadcastReceiver popupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            show(intent.getExtras());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style's background, transparency and corners show only without the dialog's own frame and title.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_popup);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        findViewById(R.id.btn_overflow).setOnClickListener(v -> {
            PopupMenu overflow = new PopupMenu(this, v);
            onCreateOptionsMenu(overflow.getMenu());
            overflow.setOnMenuItemClickListener(this::onOptionsItemSelected);
            overflow.show();
        });
        IntentFilter filter = new IntentFilter(AppConstants.ACTION_SHOW_POPUP);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(popupReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(popupReceiver, filter);
        }
        show(getIntent().getExtras());
        // popup_animation_open as AnimationDialog stores it: fade in, slide left/right/down/up, bounce, zoom.
        overridePendingTransition(new int[] {android.R.anim.fade_in, AnimIds.right_left, AnimIds.left_right,
                AnimIds.slide_down, AnimIds.slide_up, AnimIds.bounce, AnimIds.zoom_out}[
                PreferenceManager.getDefaultSharedPreferences(this).getInt("popup_animation_open", 0)], 0);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(popupReceiver);
        super.onDestroy();
    }

    private void show(Bundle bundle) {
        extras = bundle == null ? new Bundle() : bundle;
        lastShownTime = System.currentTimeMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ((TextView) findViewById(ViewIds.txt_sender)).setText(extras.getString("sender"));
        ((TextView) findViewById(ViewIds.txt_subject)).setText(extras.getString("subject"));
        ((TextView) findViewById(ViewIds.txt_preview)).setText(
                prefs.getBoolean("popup_show_email_body", false) ? extras.getString("body") : null);
        int position = prefs.getInt("popup_position", 4);
        getWindow().setGravity(new int[] {Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM}[position / 3]
                | new int[] {Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT}[position % 3]);
        // popup_height as DimenDialog stores it: -1 fills the screen, -1000 is the normal height.
        getWindow().setLayout(getWindow().getAttributes().width, prefs.getInt("popup_height", -1000) == -1
                ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT);
        setButton(ViewIds.btn_one, prefs.getInt("popup_command1", 8));
        setButton(ViewIds.btn_two, prefs.getInt("popup_command2", 10));
        setButton(ViewIds.btn_three, prefs.getInt("popup_command3", 0));
        PopupEditorFragment.EditorModel model = extras.getParcelable("model");
        try (Cursor c = model != null ? modelRow(model) : getContentResolver().query(ProviderUris.popupUri, null, "_id=?",
                new String[] {Integer.toString(prefs.getInt("active_popup_id", 1))}, null)) {
            if (c != null && c.moveToFirst()) {
                style(ViewIds.txt_sender, c, "sender");
                style(ViewIds.txt_subject, c, "subject");
                style(ViewIds.txt_preview, c, "message");
                styleBackground(c);
                styleButton(ViewIds.btn_one, prefs.getInt("popup_command1", 8), c);
                styleButton(ViewIds.btn_two, prefs.getInt("popup_command2", 10), c);
                styleButton(ViewIds.btn_three, prefs.getInt("popup_command3", 0), c);
            }
        }
    }

    /** The popup editor's unsaved "model" (its preview) as one row of the popup table's columns. */
    private static Cursor modelRow(PopupEditorFragment.EditorModel m) {
        MatrixCursor row = new MatrixCursor(new String[] {"sender_text_color", "sender_text_size", "subject_text_color",
                "subject_text_size", "message_text_color", "message_text_size", "bg_color_start", "button_style",
                "button_text_color", "button_color", "button_row_style", "bg_file", "bg_file_type", "bg_transparency",
                "corners", "separator_color", "bg_color_end", "overflow_light"});
        // The model holds no gradient colours and no overflow_light: no gradient, and the light
        // overflow icon that all seeded styles but Material Light use.
        row.addRow(new Object[] {m.titleTextColor, m.titleTextSize, m.subjectTextColor, m.subjectTextSize,
                m.messageTextColor, m.messageTextSize, 0, m.buttonStyle, m.buttonTextColor, m.buttonColor, m.buttonRowStyle,
                m.backgroundFile, m.backgroundFileType, m.backgroundTransparency, m.roundedCorners ? 1 : 0, m.dividerColor, 0, 1});
        return row;
    }

    /** Text colour and size of the active popup row's sender, subject or message columns. */
    private void style(int id, Cursor c, String part) {
        TextView view = findViewById(id);
        view.setTextColor(c.getInt(c.getColumnIndex(part + "_text_color")));
        view.setTextSize(c.getInt(c.getColumnIndex(part + "_text_size")));
    }

    /**
     * The panel's background: bg_file_type 1 is the theme image BackgroundMapper gives for bg_file,
     * else bg_color_start to bg_color_end; bg_transparency is its alpha (255 opaque). corners (not 0)
     * rounds the panel, separator_color is the line above the buttons, overflow_light makes the
     * overflow button light (1) or dark.
     */
    private void styleBackground(Cursor c) {
        View panel = (View) findViewById(ViewIds.txt_sender).getParent();
        int image = c.getInt(c.getColumnIndex("bg_file_type")) == 1
                ? ProviderUris.BackgroundMapper.backgroundFor(c.getInt(c.getColumnIndex("bg_file"))) : -1;
        Drawable background = image != -1 ? getDrawable(image).mutate() : new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] {c.getInt(c.getColumnIndex("bg_color_start")),
                c.getInt(c.getColumnIndex("bg_color_end"))});
        background.setAlpha(c.getInt(c.getColumnIndex("bg_transparency")));
        panel.setBackground(background);
        final float radius = c.getInt(c.getColumnIndex("corners")) == 0 ? 0 : 10 * getResources().getDisplayMetrics().density;
        panel.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        panel.setClipToOutline(true);
        findViewById(ViewIds.divider).setBackgroundColor(c.getInt(c.getColumnIndex("separator_color")));
        ((ImageButton) findViewById(R.id.btn_overflow)).setColorFilter(
                c.getInt(c.getColumnIndex("overflow_light")) == 1 ? Color.WHITE : Color.BLACK);
    }

    /**
     * button_style as the editor labels it (PopupCommandStyleMapper): 0 text, 1 icons, 2 text and icons
     * without the left command; button_row_style (ViewStyleMapper) 0 flat buttons in button_color, 1 minimal.
     */
    private void styleButton(int id, int command, Cursor c) {
        Button button = findViewById(id);
        int style = c.getInt(c.getColumnIndex("button_style"));
        button.setVisibility(style == 2 && id == ViewIds.btn_one ? View.GONE : View.VISIBLE);
        button.setText(style == 1 ? "" : getString(ActionMapper.getShortCommand(command)));
        button.setCompoundDrawablesWithIntrinsicBounds(style == 0 ? 0 : ActionMapper.getMenuIcon(command), 0, 0, 0);
        button.setTextColor(c.getInt(c.getColumnIndex("button_text_color")));
        button.setBackgroundColor(c.getInt(c.getColumnIndex("button_row_style")) == 0
                ? c.getInt(c.getColumnIndex("button_color")) : Color.TRANSPARENT);
    }

    private void setButton(int id, final int command) {
        Button button = findViewById(id);
        button.setText(ActionMapper.getShortCommand(command));
        button.setOnClickListener(v -> runCommand(command));
    }

    private void runCommand(int command) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (command != 10) {
            final Intent intent = new Intent(IntentActions.getStatusCmdAction(this))
                    .putExtra("cmd_id", command)
                    .putExtra("notification_info_id", extras.getInt("notification_info_id", -1));
            final Context context = getApplicationContext();
            new Thread(() -> CommandReceiver.runCommand(context, intent)).start();
        }
        if (command == 10 || (command == 0 && prefs.getBoolean("popup_close_after_open", true))
                || ((command == 2 || command == 8) && prefs.getBoolean("popup_close_after_reply", true))) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int command = 0; command <= 11; command++) {
            if (ActionMapper.OverflowPrefs.isOverflowCommand(this, command)) {
                menu.add(0, command, 0, ActionMapper.getCommandLabel(command));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        runCommand(item.getItemId());
        return true;
    }
}
