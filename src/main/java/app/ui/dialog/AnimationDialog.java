/*
 * Offers seven animation choices and hands the chosen integer code to a Listener. onCreateView
 * takes an optional title from the arguments, then binds each button to a fixed code. A choice
 * does not close the dialog, so the Listener is expected to do that. Cancel is reported only to
 * the Listener, so with none set, no button click has any effect.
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

public class AnimationDialog extends BaseDialogFragment {
  public interface Listener {
    void onAnimationSelected(DialogFragment dlg, int anim);
    void onCancel(DialogFragment dlg);
  }
  /**
   * This is not saved in the arguments, so it is null after the framework recreates the fragment,
   * until setListener is called.
   */
  private Listener listener;

  public static AnimationDialog newInstance(Listener listener) {
    AnimationDialog frag = new AnimationDialog();

    frag.listener = listener;
    return frag;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // default dialog style and theme
    setStyle(0, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflt, ViewGroup grp, Bundle bundle) {
    View rootView = inflt.inflate(LayoutIds.dialog_animation, grp, false);

    Bundle args = getArguments();

    // Arguments are optional here; with none, or with a null or empty "title", the dialog keeps
    // its default title.
    if (args != null) {
      String title = args.getString("title");

      if (!TextUtils.isEmpty(title))
        getDialog().setTitle(title);
    }

    Button btn;

    // The codes are fade in 0, slide left 1, slide right 2, slide down 3, slide up 4, bounce 5 and
    // zoom 6; slide right is bound before slide left but sends 2.
    btn = (Button)rootView.findViewById(ViewIds.btn_fade_in);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onAnimationSelected(AnimationDialog.this, 0);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_slide_right);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onAnimationSelected(AnimationDialog.this, 2);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_slide_left);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onAnimationSelected(AnimationDialog.this, 1);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_slide_down);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onAnimationSelected(AnimationDialog.this, 3);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_slide_up);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onAnimationSelected(AnimationDialog.this, 4);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_bounce);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onAnimationSelected(AnimationDialog.this, 5);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_zoom);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onAnimationSelected(AnimationDialog.this, 6);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_cancel);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Cancel only notifies the listener, and this dialog does not dismiss itself here, so with
        // no listener the click does nothing.
        if (listener != null)
          listener.onCancel(AnimationDialog.this);
      }
    });

    return rootView;
  }
}
