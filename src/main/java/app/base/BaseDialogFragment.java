/*
 * Base dialog fragment that forces one dialog theme on every style request and, on each resume
 * while AppConstants.premium is set, loads an ad into the WebView with id ViewIds.wbv_ad when the
 * layout has one.
 */
package app.base;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import app.backup.AppConstants;
import app.backup.StyleRes;
import app.backup.ViewIds;

public class BaseDialogFragment extends DialogFragment {
    private Bundle savedState;

    @Override
    public void onResume() {
        super.onResume();

        // If getView() returns null, the NullPointerException lands in the outer catch instead of
        // escaping onResume.
        try {
            if (AppConstants.premium) {
                WebView wbv_ad = (WebView) getView().findViewById(ViewIds.wbv_ad);
                if (wbv_ad != null) {
                    try {
                        AdHelper.loadAd(wbv_ad);

                        // The view is shown only after loadAd returns without throwing; a failed
                        // load leaves its visibility unchanged.
                        wbv_ad.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e)   {
            e.printStackTrace();
        }
    }

    @Override
    public void setStyle(int style, int theme) {
        // The theme argument is ignored: each call uses StyleRes.MailAppFragmentDialog, and any
        // style other than STYLE_NO_TITLE (e.g. STYLE_NO_FRAME) becomes STYLE_NORMAL.
        if (style == DialogFragment.STYLE_NO_TITLE) {
            super.setStyle(DialogFragment.STYLE_NO_TITLE, StyleRes.MailAppFragmentDialog);
        }   else {
            super.setStyle(STYLE_NORMAL, StyleRes.MailAppFragmentDialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // hands the incoming bundle to super, then keeps it
        super.onCreate(savedInstanceState);
        // On a first creation savedInstanceState is null, so super receives null.
        savedState = savedInstanceState;
    }
}
