/*
 * Shows a frameless card at the bottom of the screen, with a title and hint text taken from the
 * fragment arguments "title" and "hint" and a custom slide animation for the window. The close
 * button only dismisses. The off button asks the hosting BaseActivity to toggle hints and then
 * dismisses. It extends DialogFragment directly and has no listener.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.backup.LayoutIds;
import app.backup.StyleRes;
import app.backup.ViewIds;
import app.base.BaseActivity;

public class HintDialog extends DialogFragment {


    /**
     * Returns a bare instance; the caller must attach arguments before showing it, because
     * onCreateView reads them without a null check.
     */
    public static HintDialog newInstance() {
        return new HintDialog();
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Set here, where the Dialog is first created, so the animation style is already in
            // the window attributes when the dialog appears.
            layoutParams.windowAnimations = StyleRes.SlideUpDownDialogAnimation;
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int theme = android.R.style.Theme_Material_Dialog;
        // STYLE_NO_FRAME removes the standard dialog frame and title, so the inflated layout draws
        // the whole card.
        setStyle(DialogFragment.STYLE_NO_FRAME, theme);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(LayoutIds.dialog_hint, container, false);

        Bundle args = getArguments();

        String title = args.getString("title");
        String hint = args.getString("hint");


        TextView title_text = view.findViewById(ViewIds.txt_title);
        title_text.setText(title);

        TextView hint_text = view.findViewById(ViewIds.txt_hint);
        hint_text.setText(hint);

        Window window = getDialog().getWindow();
        if (window != null) {
            // Gravity is applied to the dialog's own window, anchoring the card to the bottom edge
            // instead of the centre.
            window.setGravity(Gravity.BOTTOM);
        }

        view.findViewById(ViewIds.imb_x).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(ViewIds.btn_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host to be a BaseActivity; if the fragment is detached,
                // activity is null, the tap does nothing and the dialog stays open.
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null) {
                    activity.toggleHints();
                    dismiss();
                }
            }
        });

        return view;
    }
}
