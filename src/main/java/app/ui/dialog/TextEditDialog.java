/*
 * Shows a single text field and returns the trimmed input through an InputListener. Every setting
 * comes from the arguments bundle: title, instructions, initial text, footer, hint, an input type
 * (1 for a password with a show toggle, 2 for numbers) and an optional labelled checkbox. The show
 * toggle and the labelled checkbox both use the same chk view. When the listener also implements
 * InputConfirmListener, OK reports the text together with the checkbox state; otherwise it reports
 * only the text. Cancel goes to the listener, or closes the dialog when none is set.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class TextEditDialog extends BaseDialogFragment {

    private static final String TAG = TextEditDialog.class.getName();

    /**
     * Kept so that the text watcher and the checkbox listener can look up views after onCreateView
     * has returned.
     */
    private View view;
    private CheckBox checkBox;
    /**
     * Label resource for the optional checkbox; -1, the default when the argument is absent, keeps
     * the box hidden and stops the watcher from unchecking it.
     */
    private int checkStringId = -1;

    private InputListener listener;

    public interface InputListener {

        void onInputEntered(androidx.fragment.app.DialogFragment dialog, String input);

        void onCancel(androidx.fragment.app.DialogFragment dialog);
    }

    public interface InputConfirmListener extends InputListener {

        void onInputConfirmed(androidx.fragment.app.DialogFragment dialog, String password, boolean checked);
    }

    public static TextEditDialog newInstance(InputListener listener) {
        TextEditDialog dialog = new TextEditDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Asks for the soft keyboard to show when the dialog opens; the window can be null, so it
        // is checked first.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(LayoutIds.dialog_text, container, false);

        // Defaults for when there are no arguments; bundle.getString returns null for missing
        // keys, and TextUtils.isEmpty treats null as empty.
        String title = "";
        String instructions = "";
        String text = "";
        String footer = "";
        String hint = "";
        int type = 0;
        boolean checked = false;

        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString("title");
            instructions = bundle.getString("instructions");
            text = bundle.getString("text");
            footer = bundle.getString("footer", "");
            hint = bundle.getString("hint");
            type = bundle.getInt("type", 0);
            checked = bundle.getBoolean("checked", false);
            checkStringId = bundle.getInt("check_string_id", -1);
        }

        // A missing or empty title falls back to the enter_text string.
        if (TextUtils.isEmpty(title)) {
            title = getString(StringResources.enter_text);
        }

        if (!TextUtils.isEmpty(footer)) {
            TextView footerView = view.findViewById(ViewIds.txt_footer);
            footerView.setVisibility(View.VISIBLE);
            footerView.setText(footer);
        }

        // Groups as (text non-empty and equal to "-1") or checked. For example, text "-1" empties
        // the field and marks the box checked, and checked true also clears any given text, so the
        // field and the box never start both set.
        if (!TextUtils.isEmpty(text) && text.equals("-1") || checked) {
            text = "";
            checked = true;
        }

        getDialog().setTitle(title);

        if (!TextUtils.isEmpty(instructions)) {
            TextView t = view.findViewById(ViewIds.txt_instructions);
            t.setVisibility(View.VISIBLE);
            t.setText(instructions);
        }

        final EditText editText = view.findViewById(ViewIds.edt);
        editText.setText(text);
        editText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence input, int start, int before, int count) {
                // count > 0 means characters were inserted, so typing unchecks the optional box
                // while deleting leaves it alone. With the listener that empties the field when the box
                // is checked, the box and the text stay mutually exclusive.
                if (count > 0 && checkStringId >= 0) {
                    CompoundButton c = view.findViewById(ViewIds.chk);
                    c.setChecked(false);
                }
            }

            public void beforeTextChanged(CharSequence input, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
            }
        });

        // Password mode masks the text and shows the chk view as a show toggle that switches
        // between masked and plain display.
        if (type == 1) {
            editText.setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            checkBox = view.findViewById(ViewIds.chk);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(StringResources.show);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        checkBox.setChecked(false);
                    } else {
                        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        checkBox.setChecked(true);
                    }
                }
            });
        } else if (type == 2) {
            // Type 2 gives a numeric keyboard; other values keep the layout's own input type.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
        }

        // This is the same chk view as the show toggle. setOnCheckedChangeListener keeps only one
        // listener, so when checkStringId >= 0 the listener set below replaces the show-password
        // one, and the label is replaced as well.
        final CompoundButton stringCheckBox = view.findViewById(ViewIds.chk);
        if (checkStringId >= 0) {
            stringCheckBox.setText(checkStringId);
            stringCheckBox.setVisibility(View.VISIBLE);
            if (checked) {
                stringCheckBox.setChecked(true);
            }
            stringCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking the box empties the field; unchecking it leaves the text as it is.
                    if (isChecked) {
                        EditText e = view.findViewById(ViewIds.edt);
                        e.setText("");
                    }
                }
            });
        }

        Button ok = view.findViewById(ViewIds.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, the tap is logged and the dialog stays open.
                if (listener == null) {
                    Log.e(TAG,"no listener");
                    return;
                }
                // InputConfirmListener takes precedence, so onInputEntered is never called for it.
                // Input is trimmed, so "  1234 " becomes "1234". isChecked reads the chk view
                // whether it is the labelled box or, in password mode without a label, the show
                // toggle.
                if (listener instanceof InputConfirmListener) {
                    ((InputConfirmListener) listener).onInputConfirmed(TextEditDialog.this,
                            editText.getText().toString().trim(),stringCheckBox.isChecked());
                } else {
                    listener.onInputEntered(TextEditDialog.this, editText.getText().toString().trim());
                }
            }
        });

        Button cancel = view.findViewById(ViewIds.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a listener nothing else would close the dialog, so it dismisses itself
                // and prints any exception from dismiss.
                if (listener == null) {
                    Log.w(TAG,"no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }  else {
                    // With a listener, the listener decides whether to dismiss, and the dialog
                    // stays open until it does.
                    listener.onCancel(TextEditDialog.this);
                }
            }
        });

        return view;
    }
}
