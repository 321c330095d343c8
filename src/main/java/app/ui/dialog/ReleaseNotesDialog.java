/*
 * Shows the bundled release notes page in a WebView, inside a dialog titled with the app's version
 * name and an OK button that closes it. onCreateView inflates the root view and keeps it.
 * onActivityCreated finds the WebView in that view and loads the asset page. When the page
 * finishes, its callback reveals the OK button and the WebView and hides the progress bar.
 * onDestroyView destroys the WebView together with the view hierarchy.
 */
package app.ui.dialog;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class ReleaseNotesDialog extends BaseDialogFragment {

    /**
     * Kept so that onActivityCreated and the WebViewClient callback can reach views inflated in
     * onCreateView.
     */
    private View dialogView;
    private WebView webView;


    public static ReleaseNotesDialog newInstance()
    {
        return new ReleaseNotesDialog();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        super.onActivityCreated(bundle);

         webView = (WebView) dialogView.findViewById(ViewIds.wbv);
         webView.loadUrl("file:///android_asset/release_notes.html");
         // These visibility changes happen only when the client receives onPageFinished; until
         // then the progress bar is the visible part.
         webView.setWebViewClient(new WebViewClient() {
             @Override
             public void onPageFinished(WebView view, String url) {
                 dialogView.findViewById(ViewIds.btn_ok).setVisibility(View.VISIBLE);
                 dialogView.findViewById(ViewIds.wbv).setVisibility(View.VISIBLE);
                 dialogView.findViewById(ViewIds.prb).setVisibility(View.GONE);
             }

         });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogView = inflater.inflate(LayoutIds.dialog_upgrade, container, false);
        // A plain title is set first, so the dialog still has one if the package lookup below
        // fails.
        getDialog().setTitle(StringResources.release_notes);

        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    getActivity().getPackageName(), 0);
            String version = info.versionName;
            // Appends the versionName, after a space, to the same release notes string.
            getDialog().setTitle(getString(StringResources.release_notes) + " " + version);


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Button button = (Button) dialogView.findViewById(ViewIds.btn_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An exception from dismiss is printed instead of thrown, so a tap at an
                    // awkward lifecycle moment does not crash the app.
                    dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        return dialogView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Releases the WebView's resources when the dialog's view is torn down; any error is
            // printed, not thrown.
            webView.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
