/*
 * Edits the text-to-speech settings of one stored item: the speed, pauses and pitch values, the
 * texts spoken before and after, and whether sender, subject and body are read, each with its
 * lead-in text. Start values come from the fragment arguments, or from the saved instance state
 * after recreation. Each checkbox row tap, text edit and picker choice calls saveSettings, which
 * writes the whole form to a content provider row keyed by mId. The playback service is bound in
 * onResume and unbound in onPause, and the preview menu item speaks the assembled text through it.
 * The home item puts the form into the activity result and finishes the activity; the body
 * controls exist only when mAlertType is 0, so code that reads them checks for null.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.navigation.Toaster;
import app.backup.LayoutIds;
import app.backup.MenuIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.ui.dialog.PauseDialog;
import app.ui.dialog.PitchDialog;
import app.ui.dialog.SpeedDialog;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.service.IPlayer;
import com.pelvofen.mailapplib.service.MailAppService;

import java.util.Objects;

import junit.framework.Assert;

public class TtsFragment extends Fragment {

  private static final String TAG = TtsFragment.class.getName();

  /**
   * Row id of the settings record; while it is empty, saveSettings writes nothing.
   */
  private String mId;
  /**
   * Selects the provider URI in saveSettings and the form layout: 0 shows the body controls, 1
   * relabels the subject row, and any value other than 0 hides the body rows.
   */
  private int mAlertType;

  /**
   * Remote player proxy, non-null only between onServiceConnected and onServiceDisconnected, and
   * checked before each use.
   */
  private IPlayer mService;

  /**
   * Picker values that go to the provider row and the instance state; returnResult does not
   * include them.
   */
  private final TtsSettings mSettings = new TtsSettings();

  private View mRowSpeed;
  private View mRowPauses;
  private View mRowPitch;

  /**
   * One watcher shared by all edit fields, so a change in any field saves the full form.
   */
  private final TextChangeWatcher mTextChangeWatcher = new TextChangeWatcher();
  private EditText mEdtBefore;
  private CompoundButton mChkReadSender;
  private EditText mEdtFrom;
  private CompoundButton mChkReadSubject;
  private EditText mEdtSubject;
  /**
   * mChkReadBody, mEdtBody and mChkBodySummary stay null unless mAlertType was 0 when the view was
   * created.
   */
  private CompoundButton mChkReadBody;
  private EditText mEdtBody;
  private CompoundButton mChkBodySummary;
  private EditText mEdtAfter;

  /**
   * Most recently shown or re-attached picker dialog.
   */
  private androidx.fragment.app.DialogFragment mActiveDialog;

  private final ServiceConnection mServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // Called after the bind in onResume succeeds; until then previews are skipped.
      mService = IPlayer.IPlayerStub.asInterface(iBinder);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      mService = null;
    }
  };

  private final SpeedListener mSpeedListener = new SpeedListener();
  private final PausesListener mPauseListener = new PausesListener();
  private final PitchListener mPitchListener = new PitchListener();

  //-----------------------------------------------------------------------
  private void saveSettings() {
    // Before an id is known there is no row to update, so changes are only logged.
    if (TextUtils.isEmpty(mId)) {
      Log.i(TAG, "not saving yet");
    } else {
      ContentValues cv = buildContentValues();
      // A null URI for the alert type skips the write without any log.
      Uri uri = ProviderUris.SourceTypeMapper.uriForType(mAlertType);
      ContentResolver resolver = getActivity().getContentResolver();
      if (uri != null) {
        // Updates the row whose _id equals mId with every form value; any count other than 1, such
        // as 0 when the row is missing, is only logged.
        int count = resolver.update(uri, cv, "_id=?", new String[] { mId });
        if (count != 1) {
          Log.i(TAG, "update error: " + cv);
        }
      }
    }
  }

  private void saveAndClose() {
    // Puts the form into the activity result, which also finishes the activity.
    returnResult();
    getActivity().finish();
  }

  private void speakPreview() {
    try {
      // Builds the spoken text in order: the before text, then for each checked part its lead-in
      // text, a newline, a sample string and a newline, then the after text. With only sender
      // checked, before "A" and lead-in "From" give "AFrom\n", the sample sender, "\n", then the
      // after text.
      String s = mEdtBefore.getText().toString();
      if (mChkReadSender.isChecked()) {
        s += mEdtFrom.getText() + "\n" +
            getString(StringResources.john_smith) + "\n";
      }
      if (mChkReadSubject.isChecked()) {
        s += mEdtSubject.getText() + "\n" +
            getString(StringResources.hello) + "\n";
      }
      // The body views exist only when mAlertType is 0.
      if (mChkReadBody != null && mEdtBody != null) {
        if (mChkReadBody.isChecked()) {
          s += mEdtBody.getText() + "\n" +
              getString(StringResources.hi_john_full) + "\n";
        }
      }
      s += mEdtAfter.getText().toString();
      // mService is set only after the binding in C0 connects, so a preview chosen before then or
      // after disconnect is not played.
      if (mService != null) {
        mService.startPlayback(s, mSettings.speed, mSettings.pauses, mSettings.pitch);
      }
    }
    catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  private void restoreFromBundle(Bundle savedInstanceState) {
    // Keys match those written by saveToBundle; a missing int key reads as 0.
    mId = savedInstanceState.getString("mId");
    mAlertType = savedInstanceState.getInt("mAlertType");
    mSettings.speed = savedInstanceState.getInt("mSpeed");
    mSettings.pauses = savedInstanceState.getInt("mPauses");
    mSettings.pitch = savedInstanceState.getInt("mPitch");

    // Re-attach listeners to picker dialogs that survived a configuration change
    androidx.fragment.app.FragmentManager manager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    // Tags match those used by the show*Picker methods; each dialog found gets this instance's
    // listener, and mActiveDialog ends on the last one found.
    Fragment f = manager.findFragmentByTag("tag_speed");
    if (f != null) {
      mActiveDialog = (androidx.fragment.app.DialogFragment) f;
      ((SpeedDialog)mActiveDialog).setListener(mSpeedListener);
    }
    f = manager.findFragmentByTag("tag_pauses");
    if (f != null) {
      mActiveDialog = (androidx.fragment.app.DialogFragment) f;
      ((PauseDialog)mActiveDialog).setListener(mPauseListener);
    }
    f = manager.findFragmentByTag("tag_pitch");
    if (f != null) {
      mActiveDialog = (androidx.fragment.app.DialogFragment) f;
      ((PitchDialog)mActiveDialog).setListener(mPitchListener);
    }

  }

  private ContentValues buildContentValues() {
    ContentValues cv = new ContentValues();
    Intent intent = new Intent();
    Bundle bundle = new Bundle();

    // Column names differ from the bundle keys in returnResult; checkbox flags are stored as 1 or
    // 0.
    cv.put("ttsSpeed", mSettings.speed);
    cv.put("ttsPauses", mSettings.pauses);
    cv.put("ttsPitch", mSettings.pitch);
    cv.put("ttsBefore", mEdtBefore.getText().toString());

    cv.put("ttsReadSender", mChkReadSender.isChecked() ? 1 : 0);
    cv.put("ttsPreSender", mEdtFrom.getText().toString());
    cv.put("ttsReadSubject", mChkReadSubject.isChecked() ? 1 : 0);
    cv.put("ttsPreSubjecct", mEdtSubject.getText().toString());
    // Body columns are put only when the body views exist, so the update leaves them out
    // otherwise.
    if (mChkReadBody != null) {
      cv.put("ttsReadBody", mChkReadBody.isChecked() ? 1 : 0);
    }
    if (mEdtBody != null) {
      cv.put("ttsPreBody", mEdtBody.getText().toString());
    }
    if (mChkBodySummary != null) {
      // The summary flag is stored as 256 when checked and -1 when off; onCreateView treats any
      // value other than -1 as checked.
      cv.put("ttsBodyN", mChkBodySummary.isChecked() ? 256 : -1);
    }
    cv.put("ttsAfter", mEdtAfter.getText().toString());

    intent.putExtras(bundle);

    return cv;
  }


  private void openPauses() {
    showPausesPicker();
  }

  private void openPitch() {
    showPitchPicker();
  }

  private void openSpeed() {
    showSpeedPicker();
  }

  private void saveToBundle(Bundle out) {
    // Only the id, type and picker values go into the state; onCreateView fills the text and
    // checkbox views from the fragment arguments again.
    out.putString("mId", mId);
    out.putInt("mAlertType", mAlertType);

    out.putInt("mSpeed", mSettings.speed);
    out.putInt("mPauses", mSettings.pauses);
    out.putInt("mPitch", mSettings.pitch);
  }

  private void setupRow(View row, int viewId, String name, String hint, String preview) {
    // The fixed id lets the shared click handler below tell which picker to open.
    row.setId(viewId);
    TextView txt = row.findViewById(ViewIds.txt);
    txt.setText(name);
    txt = row.findViewById(ViewIds.txt_hint);
    txt.setText(hint);
    txt.setVisibility(View.VISIBLE);
    txt = row.findViewById(ViewIds.txt_preview);
    txt.setText(preview);
    txt.setVisibility(View.VISIBLE);
    row.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.speed) {
          openSpeed();
        } else if (id == ViewIds.pauses) {
          openPauses();
        } else if (id == ViewIds.pitch) {
          openPitch();
        } else {
          // Only the three ids passed in onCreateView are expected; any other id fails the
          // assertion.
          Assert.fail();
        }
      }
    });
  }

  private void showPausesPicker() {
    androidx.fragment.app.FragmentTransaction ft = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
    // Each call creates a new dialog with the shared listener; the tag lets restoreFromBundle find
    // it after recreation, and a failure from show is only logged.
    mActiveDialog = PauseDialog.newInstance(mPauseListener);
    try {
      mActiveDialog.show(ft, "tag_pauses");
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }
  }

  private void showPitchPicker() {
    androidx.fragment.app.FragmentTransaction ft = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
    // Same pattern as showPausesPicker, under the tag "tag_pitch".
    mActiveDialog = PitchDialog.newInstance(mPitchListener);
    try {
      mActiveDialog.show(ft, "tag_pitch");
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }
  }

  private void showSpeedPicker() {
    androidx.fragment.app.FragmentTransaction ft = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
    // Same pattern as showPausesPicker, under the tag "tag_speed".
    mActiveDialog = SpeedDialog.newInstance(mSpeedListener);
    try {
      mActiveDialog.show(ft, "tag_speed");
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }
  }

  // Start: bind to the playback service
  @Override
  public void onResume() {
    super.onResume();
    try {
      // BIND_AUTO_CREATE starts the service if needed; mService is set later, in
      // onServiceConnected, and a false result or an exception is only logged.
      boolean result = getActivity().bindService(new Intent(getActivity(), MailAppService.class),
          mServiceConnection, Context.BIND_AUTO_CREATE);
      if (!result) {
        Log.e(TAG, "Cannot bind to service");
      }
    } catch (Exception e) {
      Log.e(TAG, "Cannot bind to service");
    }

  }

  // Save instance state
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    saveToBundle(outState);
  }

  public void returnResult() {
    Intent intent = new Intent();
    Bundle bundle = new Bundle();

    // The result carries the form texts and flags under snake_case keys, with tts_body_n as 256 or
    // -1 like the provider column.
    bundle.putString("tts_before", mEdtBefore.getText().toString());

    bundle.putInt("tts_read_sender", (mChkReadSender.isChecked() ? 1 : 0));
    bundle.putString("tts_pre_sender", mEdtFrom.getText().toString());
    bundle.putInt("tts_read_subject", (mChkReadSubject.isChecked() ? 1 : 0));
    bundle.putString("tts_pre_subjecct", mEdtSubject.getText().toString());
    // Body keys are present only when mAlertType was 0.
    if (mChkReadBody != null) {
      bundle.putInt("tts_read_body", mChkReadBody.isChecked() ? 1 : 0);
    }
    if (mEdtBody != null) {
      bundle.putString("tts_pre_body", mEdtBody.getText().toString());
    }
    if (mChkBodySummary != null) {
      bundle.putInt("tts_body_n", (mChkBodySummary.isChecked() ? 256 : -1));
    }

    bundle.putString("tts_after", mEdtAfter.getText().toString());

    intent.putExtras(bundle);

    // The result must be set before finish for the calling activity to receive it.
    getActivity().setResult(Activity.RESULT_OK, intent);
    getActivity().finish();

  }

  // Overrides from Fragment --------------------------------------------------------------------
  // Create
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Toaster.show(getActivity(), "onCreate", Toast.LENGTH_SHORT);

    // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
    setHasOptionsMenu(true);

    // A fresh start reads the arguments; recreation uses the saved state instead, so picker values
    // changed earlier are kept.
    if (savedInstanceState == null) {
      Bundle b = getArguments();
      if (b != null) {
        mId = b.getString("id");
        // Missing keys default to 0, which selects the layout with body controls.
        mAlertType = b.getInt("alert_type", 0);

        mSettings.speed = b.getInt("tts_speed", 0);
        mSettings.pauses = b.getInt("tts_pauses", 0);
        mSettings.pitch = b.getInt("tts_pitch", 0);
      }
    } else {
      restoreFromBundle(savedInstanceState);
    }

  }

  // Create options menu
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(MenuIds.fragment_tts, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  // Create view
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Toaster.show(getActivity(), "onCreateView", Toast.LENGTH_SHORT);
    Log.i(TAG, "onCreateView()");
    // Text and checkbox values always come from the arguments, on first creation and after
    // recreation alike, so the fragment needs arguments to build its view.
    Bundle args = getArguments();

    View view = inflater.inflate(LayoutIds.fragment_tts, null);

    mRowSpeed = view.findViewById(ViewIds.lyt_speed);
    // Each label function returns a string resource id; the previews use mSettings, so after
    // recreation they show the restored picker values.
    setupRow(mRowSpeed, ViewIds.speed, getString(StringResources.tts_speed), getString(StringResources.hint_tts_speed),
        getString(ProviderUris.AlertWriter.TtsRateMapper.rateLabel(mSettings.speed)));

    mRowPauses = view.findViewById(ViewIds.lyt_pauses);
    setupRow(mRowPauses, ViewIds.pauses, getString(StringResources.tts_pauses), getString(StringResources.hint_tts_pauses),
        getString(ProviderUris.AlertWriter.PauseMapper.lengthLabel(mSettings.pauses)));

    mRowPitch = view.findViewById(ViewIds.lyt_pitch);
    setupRow(mRowPitch, ViewIds.pitch, getString(StringResources.tts_pitch), getString(StringResources.hint_tts_pitch),
        getString(ProviderUris.AlertWriter.PriorityMapper.priorityLabel(mSettings.pitch)));

    String before = args.getString("tts_before");
    mEdtBefore = view.findViewById(ViewIds.edt_before);
    mEdtBefore.setText(before);
    // The watcher is added after setText, so filling in the start value does not trigger a save.
    mEdtBefore.addTextChangedListener(mTextChangeWatcher);

    int readSender = args.getInt("tts_read_sender");
    View readSenderRow = view.findViewById(ViewIds.lyt_read_sender);
    mChkReadSender = view.findViewById(ViewIds.chk_read_sender);
    // A flag is checked only when its stored value is exactly 1.
    mChkReadSender.setChecked((readSender == 1));
    // A tap anywhere on the row toggles the checkbox and saves.
    readSenderRow.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        boolean checked = !mChkReadSender.isChecked();
        mChkReadSender.setChecked(checked);
        saveSettings();
      }
    });

    String from = args.getString("tts_pre_sender");
    mEdtFrom = view.findViewById(ViewIds.edt_from);
    mEdtFrom.setText(from);
    mEdtFrom.addTextChangedListener(mTextChangeWatcher);

    TextView txt = view.findViewById(ViewIds.txt_read_subject);
    // For mAlertType 1 the subject row gets a different label.
    if (mAlertType == 1) {
      txt.setText(getString(StringResources.read_text));
    }

    int readSubject = args.getInt("tts_read_subject");
    View rltReadSubject = view.findViewById(ViewIds.lyt_read_subject);
    mChkReadSubject = view.findViewById(ViewIds.chk_read_subject);
    mChkReadSubject.setChecked((readSubject == 1));
    rltReadSubject.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        boolean checked = !mChkReadSubject.isChecked();
        mChkReadSubject.setChecked(checked);
        saveSettings();
      }
    });

    String subject = args.getString("tts_pre_subjecct");
    mEdtSubject = view.findViewById(ViewIds.edt_subject);
    mEdtSubject.setText(subject);
    mEdtSubject.addTextChangedListener(mTextChangeWatcher);

    View rltReadBody = view.findViewById(ViewIds.lyt_read_body);
    if (mAlertType == 0) {
      int readBody = args.getInt("tts_read_body");
      mChkReadBody = view.findViewById(ViewIds.chk_read_body);
      mChkReadBody.setChecked((readBody == 1));
      rltReadBody.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          boolean checked = !mChkReadBody.isChecked();
          mChkReadBody.setChecked(checked);
          saveSettings();
        }
      });

      View rltBodySummary = view.findViewById(ViewIds.lyt_body_summary);
      mChkBodySummary = view.findViewById(ViewIds.chk_body_summary);

      String body = args.getString("tts_pre_body");
      mEdtBody = view.findViewById(ViewIds.edt_body);
      mEdtBody.setText(body);
      mEdtBody.addTextChangedListener(mTextChangeWatcher);

      int checked = args.getInt("tts_body_n");
      // Any stored value other than -1 turns the summary on; a missing key reads as 0 and so also
      // counts as on.
      mChkBodySummary.setChecked((checked != -1));
      rltBodySummary.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          boolean checked = !mChkBodySummary.isChecked();
          mChkBodySummary.setChecked(checked);
          if (checked) {
            Toaster.show(getActivity(), getString(StringResources.body_summary_on), Toast.LENGTH_LONG);
          } else {
            Toaster.show(getActivity(), getString(StringResources.body_summary_off), Toast.LENGTH_LONG);
          }
          saveSettings();
        }
      });

    } else {
      // Every mAlertType other than 0 hides the body, read-body and summary rows, and their fields
      // stay null.
      rltReadBody.setVisibility(View.GONE);

      View rltBody = view.findViewById(ViewIds.lyt_body);
      rltBody.setVisibility(View.GONE);

      View rltBodySummary = view.findViewById(ViewIds.lyt_body_summary);
      rltBodySummary.setVisibility(View.GONE);

    }

    String after = args.getString("tts_after");
    mEdtAfter = view.findViewById(ViewIds.edt_after);
    mEdtAfter.setText(after);
    mEdtAfter.addTextChangedListener(mTextChangeWatcher);

    return view;
  }


  // Options item selected
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Home sets the result and closes, the preview item speaks the current form, and other items
    // return the superclass result.
    if (id == android.R.id.home) saveAndClose();
    else if (id == ViewIds.menu_preview) speakPreview();
    else return super.onOptionsItemSelected(item);
    return true;
  }

  // Stop: halt playback and unbind from the service
  @Override
  public void onPause() {
    super.onPause();
    try {
      if (mService != null) {
        // Stops a playing preview before unbinding; both happen only while mService is set, and
        // any failure is logged.
        if (mService.isPlaying()) mService.stop();
        getActivity().unbindService(mServiceConnection);
      }
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }
  }

  /**
   * Holder of the three picker values, whose fields the outer class reads and writes directly.
   */
  class TtsSettings {

    private int speed;
    private int pauses;
    private int pitch;

  }

  private class TextChangeWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Saves on every edit, so each keystroke issues one provider update once mId is set.
      saveSettings();
    }

  }

  private class SpeedListener implements SpeedDialog.SpeedListener {

    public void onCancel(androidx.fragment.app.DialogFragment dialog) {
      dialog.dismiss();
    }

    public void onSpeedSelected(androidx.fragment.app.DialogFragment dialog, int value) {
      // Stores the choice and saves it, then refreshes the row's preview before closing the
      // dialog.
      mSettings.speed = value;
      saveSettings();
      TextView txt = mRowSpeed.findViewById(ViewIds.txt_preview);
      // The label function returns a string resource id, which setText resolves.
      txt.setText(ProviderUris.AlertWriter.TtsRateMapper.rateLabel(mSettings.speed));
      dialog.dismiss();
    }
  }

  private class PausesListener implements PauseDialog.PauseListener {

    /**
     * Cancelling only closes the dialog; the stored pauses value is unchanged.
     */
    public void onCancel(androidx.fragment.app.DialogFragment dialog) {
      dialog.dismiss();
    }

    public void onPauseSelected(androidx.fragment.app.DialogFragment dialog, int value) {
      // Same sequence as SpeedListener: store, save, refresh the pauses preview, dismiss.
      mSettings.pauses = value;
      saveSettings();
      TextView txt = mRowPauses.findViewById(ViewIds.txt_preview);
      txt.setText(ProviderUris.AlertWriter.PauseMapper.lengthLabel(mSettings.pauses));
      dialog.dismiss();
    }
  }

  private class PitchListener implements PitchDialog.Listener {

    public void onCancel(androidx.fragment.app.DialogFragment dialog) {
      // Cancelling leaves the pitch value unchanged.
      dialog.dismiss();
    }

    public void onOptionSelected(androidx.fragment.app.DialogFragment dialog, int value) {
      // Same sequence as SpeedListener, for the pitch row.
      mSettings.pitch = value;
      saveSettings();
      TextView txt = mRowPitch.findViewById(ViewIds.txt_preview);
      txt.setText(ProviderUris.AlertWriter.PriorityMapper.priorityLabel(mSettings.pitch));
      dialog.dismiss();
    }
  }

}
