/*
 * Offers two height choices plus cancel and passes the chosen value to a Listener, with the dialog
 * itself so the listener decides when to close it. The normal button sends -1000 and the fill
 * screen button sends -1. The title comes from an optional "title" string in the arguments. The
 * listener is held only in a field and can be replaced with setListener.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.backup.LayoutIds;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class DimenDialog extends BaseDialogFragment {
    public interface Listener {
        void onHeightSelected(DialogFragment dialog, int dimen);

        void onCancel(DialogFragment dialog);
    }

    private Listener listener;

    public static DimenDialog newInstance(Listener listener) {
        DimenDialog dlg = new DimenDialog();
        dlg.listener = listener;
        return dlg;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 lets DialogFragment pick its default theme.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.dialog_dimen, container, false);

        // Arguments are optional here; with no Bundle, or with a null or empty title, no title is
        // set.
        Bundle args = getArguments();
        if (args != null) {
            String title = args.getString("title");
            if (!TextUtils.isEmpty(title)) {
                getDialog().setTitle(title);
            }
        }

        Button btn = view.findViewById(ViewIds.btn_normal);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The two values are fixed: -1000 for this button and -1 for fill screen,
                    // whatever the current height.
                    listener.onHeightSelected(DimenDialog.this, -1000);
                }
            }
        });

        btn = view.findViewById(ViewIds.btn_fill_screen);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onHeightSelected(DimenDialog.this, -1);
                }
            }
        });

        btn = view.findViewById(ViewIds.btn_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other dialogs, cancel without a listener neither logs nor calls dismiss(),
                // so nothing happens.
                if (listener != null) {
                    listener.onCancel(DimenDialog.this);
                }
            }
        });

        return view;
    }
}
