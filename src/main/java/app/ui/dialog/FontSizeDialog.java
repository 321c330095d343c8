/*
 * Offers seven fixed font sizes and a cancel button, and reports either the chosen size or a
 * cancel to a FontSizeListener. onCreateView wires each size button to a literal number, rising
 * from 14 on the smallest button to 33 on the largest. The listener decides what to do with that
 * number, including closing the dialog. With no listener set the size buttons do nothing, while
 * cancel dismisses the dialog itself.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class FontSizeDialog extends BaseDialogFragment
{

    private static final String logTag = FontSizeDialog.class.getName();

    /**
     * Each handler reads this field at click time, so a listener set through setListener after the
     * view is built still takes effect.
     */
    private FontSizeDialog.FontSizeListener listener;


    public static FontSizeDialog newInstance(FontSizeListener listener)
    {
        FontSizeDialog dialog = new FontSizeDialog();
        dialog.listener =listener;
        return dialog;
    }

    public void setListener(FontSizeListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.dialog_font, container, false);
        getDialog().setTitle(StringResources.font_size);

        // The one button variable is reused for each lookup. All eight ids must exist in
        // dialog_font, because a missing id leaves button null before setOnClickListener is
        // called.
        Button button = (Button) view.findViewById(ViewIds.btn_smallest);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The number is passed on as is; the values step 14, 16, 18, 20, 23, 28, 33
                    // across the seven buttons, and no unit conversion happens in this class.
                    listener.onFontSizeSelected(FontSizeDialog.this, 14);
                }
            }
        });

        button = (Button) view.findViewById(ViewIds.btn_very_small);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFontSizeSelected(FontSizeDialog.this, 16);
                }
            }
        });


        button = (Button) view.findViewById(ViewIds.btn_small);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFontSizeSelected(FontSizeDialog.this, 18);
                }
            }
        });



        button = (Button) view.findViewById(ViewIds.btn_normal);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFontSizeSelected(FontSizeDialog.this, 20);
                }
            }
        });

        button = (Button) view.findViewById(ViewIds.btn_large);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Above normal the steps grow larger: 20 to 23, then 28, then 33.
                    listener.onFontSizeSelected(FontSizeDialog.this, 23);
                }
            }
        });

        button = (Button) view.findViewById(ViewIds.btn_very_large);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFontSizeSelected(FontSizeDialog.this, 28);
                }
            }
        });


        button = (Button) view.findViewById(ViewIds.btn_largest);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFontSizeSelected(FontSizeDialog.this, 33);
                }
            }
        });


        button = (Button) view.findViewById(ViewIds.btn_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the cancel path falls back to dismissing. An exception from dismiss, for
                // example after the fragment's state has been saved, is printed instead of thrown.
                if (listener == null) {
                    Log.w(logTag, "no listener");
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                } else {
                    listener.onCancel(FontSizeDialog.this);
                }


            }
        });

        return view;
    }


    /**
     * onFontSizeSelected receives the raw number from the pressed button, and onCancel is the only
     * way a cancel reaches the host.
     */
    public interface FontSizeListener {

        void onCancel(DialogFragment dialog);

        void onFontSizeSelected(DialogFragment dialog, int size);

    }
}
