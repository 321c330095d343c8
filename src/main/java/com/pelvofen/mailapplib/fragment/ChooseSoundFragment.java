/*
 * Lets the user pick the sound for one alert from a single merged list of silent, text-to-speech,
 * user-recorded or imported, bundled asset and device notification sounds, then previews the
 * choice through a bound player service and writes it to the alert's provider row. onCreate fills
 * a SoundModel from the arguments or the saved state, and onActivityCreated adds the silent and
 * text-to-speech rows before LoadSoundsTask builds the custom, asset and device sections off the
 * main thread and then chains LoadRingtonesTask to fill the device section. A row click is routed
 * by the row's SoundOption: it records, imports (permission, picker, then CopySoundTask), opens
 * the text-to-speech editor, or selects the sound and saves it. A long press on a custom sound
 * opens an action mode that deletes the marked files. The model, currentSound and the adapters are
 * shared by all of these paths, and finishWithResult hands the synced model back to the calling
 * activity.
 */
package com.pelvofen.mailapplib.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import app.backup.AppConstants;
import app.backup.BuildFlags;
import app.backup.LayoutIds;
import app.backup.MailActions;
import app.backup.MenuIds;
import app.backup.PermissionFlags;
import app.backup.PluralIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.logging.Logger;
import app.provider.ProviderUris;

import app.navigation.Toaster;
import app.widget.list.merge.OptionRowAdapter;
import common.text.DisplayNames;

import com.pelvofen.mailapplib.activity.ChooseSoundActivity;
import com.pelvofen.mailapplib.activity.RecordSoundActivity;
import com.pelvofen.mailapplib.activity.TtsActivity;
import com.pelvofen.mailapplib.customviews.SoundRow;
import com.pelvofen.mailapplib.service.IPlayer;
import com.pelvofen.mailapplib.service.MailAppService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class ChooseSoundFragment extends ListFragment {

    /**
     * Log tag, taken from ChooseSoundActivity's class name rather than this fragment's.
     */
    private static final String TAG=ChooseSoundActivity.class.getName();

    /**
     * One row of any section. type chooses the click action, configurable marks the text-to-speech
     * settings row, soundType is the playback category that also picks the icon, path is what gets
     * played, and selected draws the check mark. It is Parcelable so that currentSound can be kept
     * in the saved instance state.
     */
    private static class SoundOption implements Parcelable {
        SoundOption() {}

        /**
         * Reads the fields in exactly the order writeToParcel writes them, with booleans stored as
         * 1 or 0. If either order changes without the other, every later field is misread.
         */
        SoundOption(Parcel in) {
            type=in.readInt();
            configurable=in.readInt() == 1;
            name=in.readString();
            soundType=in.readInt();
            path=in.readString();
            selected=in.readInt() == 1;
        }

        /**
         * Needed by Bundle.getParcelable in restoreState to rebuild the option.
         */
        public static final Creator<SoundOption> CREATOR=new Creator<SoundOption>() {
            @Override
            public SoundOption createFromParcel(Parcel in) {
                return new SoundOption(in);
            }

            @Override
            public SoundOption[] newArray(int size) {
                return new SoundOption[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest,int flags) {
            // The write order must match the Parcel constructor field for field.
            dest.writeInt(type);
            dest.writeInt(configurable ? 1 : 0);
            dest.writeString(name);
            dest.writeInt(soundType);
            dest.writeString(path);
            dest.writeInt(selected ? 1 : 0);
        }

        /**
         * Each setter returns this so that an option can be built in one chained expression, as
         * addSilentOption and the loaders do.
         */
        SoundOption setConfigurable() {
            configurable=true;
            return this;
        }

        SoundOption setName(String name) {
            this.name=name;
            return this;
        }

        SoundOption setPath(String path) {
            this.path=path;
            return this;
        }

        SoundOption setSelected(boolean selected) {
            this.selected=selected;
            return this;
        }

        SoundOption setSoundType(int type) {
            this.soundType=type;
            return this;
        }

        SoundOption setType(int type) {
            this.type=type;
            return this;
        }

        /**
         * Click action, read by onSoundRowClicked: 1 opens the recorder, 2 opens the import
         * picker, and any other value (0 in practice) either selects the sound or, when
         * configurable is set, opens the text-to-speech editor.
         */
        private int type;
        private boolean configurable;
        private String name;
        /**
         * 2 silent, 8 bundled asset, 16 custom file, 32 text to speech, 64 device ringtone, and -1
         * for the record and import action rows. selectSound chooses its playback call from this
         * value, and the long-press listener allows deletion only for 16.
         */
        private int soundType;
        private String path;
        /**
         * Drives the check mark in getView. selectSound clears the previous currentSound's flag
         * before it sets the new one.
         */
        private boolean selected;
    }

    /**
     * Backing list of customAdapter, so customAdapter.add appends to it. It starts with the record
     * and import action rows. findSoundById searches it, and deleteSelectedSounds removes from it
     * directly.
     */
    private final ArrayList<SoundOption> customSounds =new ArrayList<>();
    /**
     * The option whose fields syncModelFromSelection copies into the model. It is set by the
     * loaders when a name equals model.name, by the silent and text-to-speech builders, by
     * selectSound and by restoreState, and it may stay null when nothing matches.
     */
    private SoundOption currentSound;
    /**
     * The asset option whose name equals DEFAULT_ALERT_NAME. It becomes currentSound when the
     * selected custom file is deleted.
     */
    private SoundOption defaultSound;

    /**
     * Renders SoundOption rows into row_sound_layout. Each section gets its own instance, and all
     * of them are added to the merge adapter.
     */
    class SoundAdapter extends ArrayAdapter<SoundOption> {

        SoundAdapter(Context context,ArrayList<SoundOption> sounds) {
            super(context,0,sounds);
        }

        /**
         * Used as a set of deletion marks: the key is option.name.hashCode() and the value is
         * always 1. Options with equal names share one mark.
         */
        final Hashtable<Integer,Integer> checkedIds=new Hashtable<>();

        // toggles the checked state of a row, keyed by the hash of its name
        void toggleChecked(int index) {
            // The caller passes the name hash. A second long press on the same row removes the
            // mark, and notifyDataSetChanged makes getView reapply the checked state.
            if(!checkedIds.containsKey(index)) {
                checkedIds.put(index,1);
            } else {
                checkedIds.remove(index);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            View view=convertView;
            // Reuses a recycled row when one is offered and inflates only when it is not.
            if(view == null) {
                LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view=inflater.inflate(LayoutIds.row_sound_layout,parent,false);
            }

            // Get the data item for this position
            SoundOption option=getItem(position);

            // With no item the row is returned unbound.
            if(option == null) {
                return view;
            }

            ImageView imgIcon=view.findViewById(ViewIds.img_icon);
            // The icon comes from the playback category, so the configure row shares the
            // text-to-speech icon because it also uses soundType 32.
            int imgResId=ProviderUris.ListIconMapper.iconFor(option.soundType);
            imgIcon.setImageResource(imgResId);

            TextView txtTitle=view.findViewById(ViewIds.txt);
            txtTitle.setText(option.name);

            ImageView imgCheck=view.findViewById(ViewIds.img_check);
            // INVISIBLE rather than GONE keeps the check mark's space, so the row layout does not
            // shift when the selection moves.
            if (option.selected) {
                imgCheck.setVisibility(View.VISIBLE);
            } else {
                imgCheck.setVisibility(View.INVISIBLE);
            }

            // Click and long-press handlers read the option back from this tag, which is how they
            // find the row's data inside the merged list without mapping positions.
            view.setTag(option);

            // Uses the same name-hash key that toggleChecked stores. The cast below needs
            // row_sound_layout's root to be a SoundRow, and refreshDrawableState makes the checked
            // look show at once.
            boolean isChecked=checkedIds.containsKey(option.name.hashCode());

            ((SoundRow)view).setChecked(isChecked);
            view.refreshDrawableState();

            // Return the view for display
            return view;
        }
    }

    /**
     * The alert settings being edited: provider row id, alertType (0 email, 1 text, 2 battery, 3
     * data), the chosen sound's type, name and path, the text-to-speech script parts, and
     * vibration. It is parcelled into the saved state, so writeToParcel and the Parcel constructor
     * must keep the same field order.
     */
    public static class SoundModel implements Parcelable {
        public static final Creator<SoundModel> CREATOR=new Creator<SoundModel>() {
            @Override
            public SoundModel createFromParcel(Parcel in) {
                return new SoundModel(in);
            }

            @Override
            public SoundModel[] newArray(int size) {
                return new SoundModel[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest,int flags) {
            dest.writeString(id);
            dest.writeInt(alertType);
            dest.writeInt(type);
            dest.writeString(name);
            dest.writeString(path);
            dest.writeInt(offerOverrideSilent ? 1 : 0);
            dest.writeString(ttsBefore);
            dest.writeInt(ttsReadSender);
            dest.writeString(ttsPreSender);
            dest.writeInt(ttsReadSubject);
            dest.writeString(ttsPreSubject);
            dest.writeInt(ttsReadBody);
            dest.writeString(ttsPreBody);
            dest.writeInt(ttsBodyN);
            dest.writeString(ttsAfter);
            dest.writeString(vibrateId);
            dest.writeInt(vibrateOnSound ? 1 : 0);
        }

        /**
         * Mirrors writeToParcel's order exactly, with booleans read back as value == 1.
         */
        SoundModel(Parcel in) {
            id=in.readString();
            alertType=in.readInt();
            type=in.readInt();
            name=in.readString();
            path=in.readString();
            offerOverrideSilent=in.readInt() == 1;
            ttsBefore=in.readString();
            ttsReadSender=in.readInt();
            ttsPreSender=in.readString();
            ttsReadSubject=in.readInt();
            ttsPreSubject=in.readString();
            ttsReadBody=in.readInt();
            ttsPreBody=in.readString();
            ttsBodyN=in.readInt();
            ttsAfter=in.readString();
            vibrateId=in.readString();
            vibrateOnSound=in.readInt() == 1;
        }

        /**
         * Used for the initial field value; onCreate then fills it from the fragment arguments.
         */
        SoundModel() {}

        private String id;
        private int alertType;
        private int type;
        private String name;
        private String path;
        private boolean offerOverrideSilent=false;
        private String ttsBefore;
        private int ttsReadSender;
        private String ttsPreSender;
        private int ttsReadSubject;
        private String ttsPreSubject;
        private int ttsReadBody;
        private String ttsPreBody;
        private int ttsBodyN;
        private String ttsAfter;
        private String vibrateId;
        private boolean vibrateOnSound;
    }

    /**
     * restoreState replaces this whole object, so code must not keep references to an earlier
     * instance across a restore.
     */
    private SoundModel model=new SoundModel();

    private final ArrayList<SoundOption> deviceSounds=new ArrayList<>();

    /**
     * Set when the service connects and cleared when it disconnects. Calls made before a
     * connection arrives throw inside the try blocks of selectSound and playExampleSound and are
     * only logged.
     */
    private IPlayer soundService;

    private SoundAdapter customAdapter;
    private SoundAdapter deviceAdapter;
    /**
     * A single list adapter that joins spacer and header views with the per-section SoundAdapters
     * in the order they are added. The call order sets the screen order: spacer, silent, then text
     * to speech, custom, asset sections and device sounds.
     */
    private OptionRowAdapter mergeAdapter;

    /**
     * Header of the device section, made visible when LoadRingtonesTask finishes.
     */
    private View deviceSoundsView;

    /**
     * Held so that onDestroy can cancel a load still running.
     */
    private LoadSoundsTask loadSoundsTask;

    /**
     * Bound in onResume and unbound in onPause. asInterface turns the raw binder into the IPlayer
     * calls used for previews.
     */
    private final ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,IBinder service) {
            soundService=IPlayer.IPlayerStub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            soundService=null;
        }
    };

    /**
     * Writes the three sound columns to the row model.id under the uri for the current alert type,
     * with id carrying the sound type as a string. It returns without writing when no uri is
     * mapped for the alert type and only logs when no row changes. saveModel calls it after its
     * own update succeeds and only when SOUND_PROVIDER_ENABLED is set.
     */
    private void updateSoundProvider(String id,String name,String uriString) {
        // update the provider
        ContentResolver cr=getActivity().getContentResolver();
        ContentValues cv=new ContentValues();
        cv.put("soundType",id);
        cv.put("displayName",name);
        cv.put("soundFile",uriString);
        Uri uri=ProviderUris.SourceTypeMapper.uriForType(model.alertType);
        if(uri==null) {
            return;
        }
        int n=cr.update(uri,cv,"_id=?",new String[] {model.id});
        if(n <=0) {
            Log.i(TAG,"update error: "+cv);
        }
    }

    /**
     * Copies only type, name and path from currentSound, leaving the text-to-speech and vibration
     * fields as they are. With no current sound the model keeps its previous values. selectSound,
     * saveModel and finishWithResult all call it.
     */
    private void syncModelFromSelection() {
        if(model==null) {
            return;
        }

        SoundOption option=currentSound;
        if(option!=null) {
            // type contains one of the constants for overall sound type
            model.type=option.soundType;
            // display name of the selected sound
            model.name=option.name;
            // path or uri of the sound
            model.path=option.path;
        } else {
            Log.e(TAG,"Current sound should not be null");
        }
    }

    /**
     * Runs on the main thread before LoadSoundsTask starts, so the silent and text-to-speech rows
     * always sit at the top of the merged list.
     */
    private void populateOptions() {
        mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
        addSilentOption();
        if(BuildFlags.TTS_ENABLED) {
            addTtsOptions();
        }
    }

    /**
     * Example: when model.type is 2, the silent option is built selected and becomes currentSound.
     * Its path repeats the label because nothing is played for it.
     */
    private void addSilentOption() {
        ArrayList<SoundOption> options=new ArrayList<>();
        // sound type 2 is silent
        boolean selected=model.type==2;
        SoundOption silentOption=new SoundOption();
        silentOption.setType(0)
          .setName(getString(StringResources.silent))
          .setPath(getString(StringResources.silent))
          .setSelected(selected)
          .setSoundType(2);
        if(selected) {
            currentSound=silentOption;
        }
        options.add(silentOption);
        // Wrapped in its own one-row adapter so that it forms a separate block in the merged list.
        mergeAdapter.addAdapter(new SoundAdapter(getActivity(),options));
    }

    private void addTtsOptions() {
        ArrayList<SoundOption> options=new ArrayList<>();
        mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
        // sound type 32 is text to speech
        boolean selected=model.type==32;
        // When model.type is 32, this option is built selected and becomes currentSound.
        SoundOption ttsOption=new SoundOption();
        ttsOption.setType(0)
          .setName(getString(StringResources.text_to_speech))
          .setPath(getString(StringResources.text_to_speech))
          .setSelected(selected)
          .setSoundType(32);
        if(selected) {
            currentSound=ttsOption;
        }
        options.add(ttsOption);

        // only email and text alerts can configure what is spoken
        if(model.alertType==0||model.alertType==1) {
            // Shares soundType 32 with the speech row, but the configurable flag sends its clicks
            // to launchTtsEditor instead of selectSound, so it is never marked selected.
            SoundOption configureOption=new SoundOption();
            configureOption.setConfigurable()
              .setName(getString(StringResources.configure_text_to_speech))
              .setPath(getString(StringResources.configure_text_to_speech))
              .setSelected(false)
              .setSoundType(32);
            options.add(configureOption);
        }
        mergeAdapter.addAdapter(new SoundAdapter(getActivity(),options));
    }

    /**
     * Contextual action bar for deleting marked custom sounds. LongPressListener starts it, and
     * finishing it clears all marks.
     */
    private final ActionMode.Callback actionModeCallback=new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode,Menu menu) {
            MenuInflater inflater=mode.getMenuInflater();
            // Inflates context_history; only menu_delete is acted on below.
            inflater.inflate(MenuIds.context_history,menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode,Menu menu) {
            // Redraws the list whenever the bar is prepared. Returning false tells the framework
            // the menu itself did not change.
            mergeAdapter.notifyDataSetChanged();
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode,MenuItem item) {
            final int itemId=item.getItemId();
            if(itemId==ViewIds.menu_delete) {
                Log.i(TAG,"delete");

                deleteSelectedSounds();

                return true;
            } else {
                // Any other item ends the mode, which clears the marks through
                // onDestroyActionMode.
                mode.finish();
                return false;
            }
        }

        // Maps each marked name hash back to a custom option, deletes its file, and removes the
        // row only when the delete succeeds. If the removed option was currentSound, defaultSound
        // takes over and is flagged selected. The model picks up that change the next time
        // syncModelFromSelection runs.
        private void deleteSelectedSounds() {
            Set<Integer> keys=customAdapter.checkedIds.keySet();
            if(keys.isEmpty()) {
                Log.i(TAG,"nothing selected to delete");
                return;
            }

            for(Integer nameHash : keys) {
                SoundOption option=findSoundById(nameHash);
                if(option==null) {
                    continue;
                }

                // remove the file
                File file=new File(option.path);
                // File.delete returns false when the file is missing or cannot be removed; such an
                // option stays listed.
                boolean deleted=file.delete();
                if(deleted) {
                    if(option==currentSound) {
                        currentSound=defaultSound;
                        currentSound.selected=true;
                    }
                    customSounds.remove(option);
                    customAdapter.notifyDataSetChanged();
                } else {
                    Log.i(TAG,"delete failed");
                }
            }
            // Shown once after the loop, whatever number of files were actually removed.
            Toaster.show(getActivity(),getString(StringResources.deleted),Toast.LENGTH_SHORT);
            // Finishing the mode triggers onDestroyActionMode, which clears checkedIds and resets
            // actionMode.
            actionMode.finish();
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The field is cleared only when it still refers to this mode, so a newer mode is not
            // dropped.
            if(actionMode==mode) {
                actionMode=null;
            }

            // Clears all marks and redraws every section so the checked states disappear.
            customAdapter.checkedIds.clear();
            mergeAdapter.notifyDataSetChanged();

            Log.i(TAG,"destroyed");
        }
    };

    /**
     * Non-null while the contextual bar is shown. LongPressListener starts a mode only when this
     * is null, so repeated long presses reuse the open bar.
     */
    private ActionMode actionMode;

    /**
     * Linear search of customSounds by name hash. It returns the first option with that hash, or
     * null when none matches, for example after that row was already removed.
     */
    private SoundOption findSoundById(int id) {
        for(SoundOption option : customSounds) {
            if(option.name.hashCode()==id) {
                return option;
            }
        }
        return null;
    }

    /**
     * Reads the _data column from the first row the query returns, and returns null when the
     * cursor is null or empty. try-with-resources closes the cursor on every path.
     * getColumnIndexOrThrow throws IllegalArgumentException when the provider has no such column,
     * which the import result handler catches.
     */
    private static String queryDataColumn(Context context,Uri uri,String selection,
      String[] selectionArgs) {

        String columnName="_data";
        String[] projection={columnName};

        try (Cursor cursor=context.getContentResolver().query(uri,projection,selection,selectionArgs,null)) {
            if(cursor!=null&&cursor.moveToFirst()) {
                int columnIndex=cursor.getColumnIndexOrThrow(columnName);
                return cursor.getString(columnIndex);
            }
        }
        return null;
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        // Authority of the system external storage documents provider.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        // Authority of the system downloads documents provider.
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        // Authority of the system media documents provider.
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    // resolves a document, content or file uri to a file system path
    static String getFilePathFromUri(Context context,Uri uri) {
        // DocumentsContract is only available from KitKat, so document handling is skipped on
        // older releases.
        final boolean isKitKat=Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT;
        // DocumentProvider

        if(isKitKat&&DocumentsContract.isDocumentUri(context,uri)) {
            // ExternalStorageProvider
            if(isExternalStorageDocument(uri)) {
                final String docId=DocumentsContract.getDocumentId(uri);
                final String[] split=docId.split(":");
                final String type=split[0];

                if("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory()+"/"+split[1];
                }
            }
            // DownloadsProvider
            else if(isDownloadsDocument(uri)) {
                final String id=DocumentsContract.getDocumentId(uri);
                // Long.valueOf throws NumberFormatException, an IllegalArgumentException, for a
                // non-numeric id. The caller's catch turns that into the file explorer dialog.
                final Uri contentUri=ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),Long.valueOf(id));
                return queryDataColumn(context,contentUri,null,null);
            }
            // MediaProvider
            else if(isMediaDocument(uri)) {
                final String docId=DocumentsContract.getDocumentId(uri);
                final String[] split=docId.split(":");
                final String type=split[0];

                Uri contentUri=null;
                if("image".equals(type)) {
                    contentUri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if("video".equals(type)) {
                    contentUri=MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if("audio".equals(type)) {
                    contentUri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // Document types other than image, video and audio have no table to query, so they
                // give no path.
                if(contentUri==null) {
                    return null;
                }

                final String selection="_id=?";
                final String[] selectionArgs=new String[] {
                  split[1]
                };

                return queryDataColumn(context,contentUri,selection,selectionArgs);
            }
        }
        // MediaStore (and general)
        else if("content".equalsIgnoreCase(uri.getScheme())) {
            // A plain content uri is queried as is for its _data column.
            return queryDataColumn(context,uri,null,null);
        }
        // File
        else if("file".equalsIgnoreCase(uri.getScheme())) {
            // A file uri already carries the path.
            return uri.getPath();
        }
        return null;
    }

    /**
     * Imports at once when write access is granted. Otherwise it asks for it with request code
     * 129, whose result onRequestPermissionsResult routes to onStoragePermissionResult.
     */
    private void checkStoragePermissionAndImport() {
        if(ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED) {
            importSoundFile();
        } else {
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},129);
        }
    }

    /**
     * Opens TtsActivity with the alert id, the alert type and the current script parts. Its result
     * comes back to onActivityResult with code 49154, which copies the parts into the model and
     * saves.
     */
    private void launchTtsEditor() {
        Bundle bundle=new Bundle();
        Intent intent=new Intent();
        intent.setComponent(new ComponentName(getActivity().getApplicationContext(),TtsActivity.class));

        // alert type and id
        bundle.putString("id",model.id);
        bundle.putInt("alert_type",model.alertType);

        bundle.putString("tts_before",model.ttsBefore);
        bundle.putInt("tts_read_sender",model.ttsReadSender);
        bundle.putString("tts_pre_sender",model.ttsPreSender);
        bundle.putInt("tts_read_subject",model.ttsReadSubject);
        bundle.putString("tts_pre_subjecct",model.ttsPreSubject);
        bundle.putInt("tts_read_body",model.ttsReadBody);
        bundle.putString("tts_pre_body",model.ttsPreBody);
        bundle.putInt("tts_body_n",model.ttsBodyN);
        bundle.putString("tts_after",model.ttsAfter);

        intent.putExtras(bundle);

        startActivityForResult(intent,49154);
    }

    /**
     * An empty grantResults array, as when the request is interrupted, counts as a denial and
     * shows the disabled toast.
     */
    private void onStoragePermissionResult(int[] grantResults) {
        if(grantResults.length > 0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {
            importSoundFile();
        } else {
            Toaster.show(getActivity(),getString(StringResources.disabled),Toast.LENGTH_SHORT);
        }
    }

    /**
     * Starts a preview suited to the sound's category, then marks the option current and persists
     * it. The catch sits before the state change, so a failed preview or a missing service
     * connection does not stop the selection. Silent (type 2) only logs.
     */
    private void selectSound(SoundOption option) {
        try {
            // 8 = asset, 16 = custom, 64 = ringtone, 32 = text to speech
            if(option.soundType==8) {
                soundService.prepare(option.path,option.soundType,true,3);
            } else if(option.soundType==16) {
                soundService.prepare(option.path,option.soundType,true,3);
            } else if(option.soundType==64) {
                soundService.prepare(option.path,option.soundType,true,3);
            } else if(option.soundType==32) {
                playExampleSound();
            } else {
                Log.i(TAG,"silent option chosen");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Clears the previous check so the old row stops showing it.
        if(currentSound!=null) {
            currentSound.selected=false;
        }
        option.selected=true;
        currentSound=option;

        // Notifies the merged adapter so that every section redraws, including the section that
        // held the old selection.
        mergeAdapter.notifyDataSetChanged();

        // update
        syncModelFromSelection();
        // saveModel syncs again and writes to the provider, but skips the write while model.id is
        // empty.
        saveModel();
    }

    /**
     * Recording needs the user sound directory; an empty path means no external storage, so the
     * user gets a toast instead. The recorder's result arrives with code 49153 and is added as a
     * custom row.
     */
    private void recordSound() {
        Intent i=new Intent();
        i.setComponent(new ComponentName(getActivity().getApplicationContext(),RecordSoundActivity.class));
        String path=MailActions.LogDirs.getUserSoundDir(getActivity().getApplicationContext());
        if(!TextUtils.isEmpty(path)) {
            try {
                startActivityForResult(i,49153);
            } catch(Exception e) {
                Toast.makeText(getActivity(),getString(StringResources.generic_problem),Toast.LENGTH_SHORT).show();
                Log.e(TAG,e.toString());
            }
        } else {
            Toaster.show(getActivity(),getString(StringResources.no_external_storage),Toast.LENGTH_SHORT);
            Logger.info(TAG,"No external storage -- cannot record");
        }
    }

    /**
     * Accepts any MIME type through a chooser; the picked uri arrives with code 49155. When no
     * activity can handle the intent, nothing happens.
     */
    private void importSoundFile() {
        try {
            Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            Intent chooserIntent=Intent.createChooser(intent,"Import: "+AppConstants.APP_NAME+".ent");
            startActivityForResult(chooserIntent,49155);
        } catch(ActivityNotFoundException ignored) {
        }
    }

    /**
     * Replaces the model and currentSound with their parcelled copies. The loaders later point
     * currentSound at the list option whose name equals model.name, when there is one.
     */
    private void restoreState(Bundle bundle) {
        model=bundle.getParcelable("model");
        currentSound=bundle.getParcelable("curr_sound");
    }

    /**
     * Result extras for the calling activity: the chosen sound, the script parts and vibration.
     * The row id and alert type are not included.
     */
    private Bundle buildResultBundle() {
        Bundle bundle=new Bundle();
        bundle.putInt("type",model.type);
        bundle.putString("name",model.name);
        bundle.putString("path",model.path);

        bundle.putString("tts_before",model.ttsBefore);
        bundle.putInt("tts_read_sender",model.ttsReadSender);
        bundle.putString("tts_pre_sender",model.ttsPreSender);
        bundle.putInt("tts_read_subject",model.ttsReadSubject);
        bundle.putString("tts_pre_subject",model.ttsPreSubject);
        bundle.putInt("tts_read_body",model.ttsReadBody);
        bundle.putString("tts_pre_body",model.ttsPreBody);
        bundle.putInt("tts_body_n",model.ttsBodyN);
        bundle.putString("tts_after",model.ttsAfter);

        bundle.putString("vibrate_id",model.vibrateId);
        int onSound=model.vibrateOnSound ? 1 : 0;
        bundle.putInt("vibrate_on_sound",onSound);

        return bundle;
    }

    /**
     * Column values for the alert row. Text-to-speech columns are written only for email (0) and
     * text (1) alerts, so other alert rows keep theirs as they are.
     */
    private ContentValues toContentValues() {
        ContentValues cv=new ContentValues();
        cv.put("soundType",model.type);
        cv.put("displayName",model.name);
        cv.put("soundFile",model.path);

        // only email and text alerts store text to speech settings
        if(model.alertType==0||model.alertType==1) {
            cv.put("ttsBefore",model.ttsBefore);
            cv.put("ttsReadSender",model.ttsReadSender);
            cv.put("ttsPreSender",model.ttsPreSender);
            cv.put("ttsReadSubject",model.ttsReadSubject);
            cv.put("ttsPreSubjecct",model.ttsPreSubject);
            cv.put("ttsReadBody",model.ttsReadBody);
            cv.put("ttsPreBody",model.ttsPreBody);
            cv.put("ttsBodyN",model.ttsBodyN);
            cv.put("ttsAfter",model.ttsAfter);
        }
        cv.put("vibrateId",model.vibrateId);
        cv.put("vibrateOnSound",model.vibrateOnSound ? 1 : 0);
        return cv;
    }

    /**
     * An empty model.id means there is no provider row to update yet, so nothing is written.
     */
    private void saveModel() {
        if(TextUtils.isEmpty(model.id)) {
            Log.i(TAG,"not saving yet");
            return;
        }

        // sync model to object
        syncModelFromSelection();

        // convert model to mapped values
        ContentValues cv=toContentValues();

        // update the row
        int n=0;
        Uri uri=ProviderUris.SourceTypeMapper.uriForType(model.alertType);
        if(uri!=null) {
            n=getActivity().getContentResolver().update(uri,cv,"_id=?",
              new String[] {
                model.id
              });
        }

        // Anything other than exactly one updated row, including zero when no uri is mapped, is
        // logged as an error, and the sound provider is then left alone.
        if(n!=1) {
            Log.i(TAG,"update error: "+cv);
        } else {
            // also update the sound provider
            if(AppConstants.SOUND_PROVIDER_ENABLED) {
                String id=cv.getAsString("soundType");
                String name=cv.getAsString("displayName");
                String uriString=cv.getAsString("soundFile");

                updateSoundProvider(id,name,uriString);
            }
        }
    }

    /**
     * Example: the record row (type 1) opens the recorder, the import row (type 2) goes through
     * the permission check, the configure row (type 0, configurable) opens the editor, and an
     * asset or ringtone row is selected.
     */
    private void onSoundRowClicked(View view) {
        SoundOption option=(SoundOption)view.getTag();

        // type 1 records a sound, type 2 imports one
        if(option.type==1) {
            recordSound();
        } else if(option.type==2) {
            checkStoragePermissionAndImport();
        } else if(option.configurable) {
            launchTtsEditor();
        } else {
            selectSound(option);
        }
    }

    /**
     * Speaks a sample message for the alert type. Email and text alerts use the subject variant
     * when ttsReadSubject is 1. Alert types outside 0 to 3 play nothing, and failures, including a
     * missing service connection, are only printed.
     */
    private void playExampleSound() {
        try {
            // 0 = email, 1 = text, 2 = battery, 3 = data
            if(model.alertType==0) {
                String text;
                if(model.ttsReadSubject==1) {
                    text=getString(StringResources.message_from_john_smith_subject);
                } else {
                    text=getString(StringResources.message_from_john_smith);
                }
                soundService.startPlayback(text,0,0,0);
            } else if(model.alertType==1) {
                String text;
                if(model.ttsReadSubject==1) {
                    text=getString(StringResources.message_from_john_smith_text);
                } else {
                    text=getString(StringResources.message_from_john_smith);
                }
                soundService.startPlayback(text,0,0,0);
            } else if(model.alertType==2) {
                String text=getString(StringResources.battery_example);
                soundService.startPlayback(text,0,0,0);
            } else if(model.alertType==3) {
                String text=getString(StringResources.data_example);
                soundService.startPlayback(text,0,0,0);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless PHONE_STATE_ENABLED. When the permission is missing it shows a rationale
     * dialog if the system suggests one, otherwise it requests directly. Either way the result
     * code 128 is only logged.
     */
    private void requestPhoneStatePermission() {
        if(PermissionFlags.PHONE_STATE_ENABLED) {
            if(ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG,"phone state granted");
            } else if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.READ_PHONE_STATE)) {
                MailActions.showPermissionDialog(getActivity(),Manifest.permission.READ_PHONE_STATE,
                  getString(StringResources.permission_read_phone_state),128);
            } else {
                requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE},128);
            }
        }
    }

    /**
     * Stores parcelled copies; restoreState reads them back under the same keys.
     */
    private void saveState(Bundle bundle) {
        bundle.putParcelable("model",model);
        bundle.putParcelable("curr_sound",currentSound);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
        // Routes by request code: 129 is storage for import and 128 is phone state. Any other code
        // is only logged.
        switch(requestCode) {
        case 129:
            onStoragePermissionResult(grantResults);
            break;
        case 128:
            Log.d(TAG,"RC_PERMISSION_READ_PHONE_STATE: no action required");
            break;
        default:
            Logger.info(TAG,"Unknown request code: "+requestCode);
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Binds again on every resume to pair with the unbind in onPause. BIND_AUTO_CREATE
            // creates the service if needed, and a false return means no connection callback will
            // arrive.
            if(!getActivity().bindService(new Intent(getActivity(),MailAppService.class),serviceConnection,Context.BIND_AUTO_CREATE)) {
                Log.e(TAG,"Cannot bind to service");
            }
        } catch(Exception e) {
            Log.e(TAG,"Cannot bind to service");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public void onListItemClick(ListView l,View v,int position,long id) {
        // The clicked row's SoundOption comes from its view tag, so the list position is not used.
        super.onListItemClick(l,v,position,id);
        onSoundRowClicked(v);

        Log.i(TAG,"clicked");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreate has filled the model, because the static rows and the loader read
        // model.type, model.name and model.alertType.
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity actionBarActivity=(AppCompatActivity)getActivity();
        actionBarActivity.getSupportActionBar().setTitle(StringResources.select_sound);

        ListView listView=getListView();
        // A transparent selector leaves the check mark as the only sign of selection.
        listView.setSelector(android.R.color.transparent);

        listView.setOnItemLongClickListener(new LongPressListener());

        // Static rows go in first. The list adapter is only attached once LoadSoundsTask posts
        // setListAdapter.
        populateOptions();

        loadSoundsTask=new LoadSoundsTask();
        loadSoundsTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // 49153 is the recorder's result, which adds the returned name and path as a custom row.
        if(requestCode==49153) {
            if(data==null) {
                Log.e(TAG,"null data");
                //noinspection UnnecessaryReturnStatement
                return;
            } else {
                Bundle bundle=data.getExtras();
                if(bundle==null) {
                    Log.e(TAG,"null args");
                    //noinspection UnnecessaryReturnStatement
                    return;
                } else {
                    // customAdapter is null when the custom section was never built, so the
                    // recording is not listed then.
                    if(customAdapter!=null) {
                        String name=bundle.getString("display_name");
                        String path=bundle.getString("path");

                        // type stays 0, so a click on the new row selects it and a long press can
                        // mark it for deletion.
                        SoundOption option=new SoundOption();
                        option.name=name;
                        option.path=path;
                        option.soundType=16;

                        customAdapter.add(option);

                        customAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else if(requestCode==49154) {
            // 49154 is the text-to-speech editor's result. The script parts are copied into the
            // model and saved at once.
            if(data==null) {
                //noinspection UnnecessaryReturnStatement
                return;
            } else {
                Bundle bundle=data.getExtras();

                model.ttsBefore=bundle.getString("tts_before");
                model.ttsReadSender=bundle.getInt("tts_read_sender");
                model.ttsPreSender=bundle.getString("tts_pre_sender");
                model.ttsReadSubject=bundle.getInt("tts_read_subject");
                model.ttsPreSubject=bundle.getString("tts_pre_subjecct");
                model.ttsReadBody=bundle.getInt("tts_read_body");
                model.ttsPreBody=bundle.getString("tts_pre_body");
                model.ttsBodyN=bundle.getInt("tts_body_n");
                model.ttsAfter=bundle.getString("tts_after");

                saveModel();
            }
        } else if(requestCode==49155) {
            // 49155 is the import picker's result. The uri is resolved to a file path and copied
            // into the user sound directory.
            if(data==null) {
                //noinspection UnnecessaryReturnStatement
                return;
            } else {
                Uri uri=data.getData();

                if(uri!=null) {
                    String path;
                    try {
                        // IllegalArgumentException covers unparseable download ids and providers
                        // without a _data column, both of which lead to the explanatory dialog
                        // instead of a copy.
                        path=getFilePathFromUri(getActivity(),uri);
                    } catch(IllegalArgumentException e) {
                        // some file explorers hand out uris that cannot be resolved
                        String msg="The File explorer is not sharing file location correctly.\n\n"+
                          "Please try the Google 'Files' app instead.\n\n"+
                          "Else the files can be added manually to: Android/data/com.hermes.enotify/files/UserSounds";
                        MailActions.showInfoDialog(getActivity(),"Incorrect File Explorer",msg);
                        e.printStackTrace();
                        return;
                    }
                    if(!TextUtils.isEmpty(path)) {
                        // cancel a copy that is still running
                        if(copySoundTask!=null&&!copySoundTask.isCancelled()) {
                            copySoundTask.cancel(true);
                        }
                        // Kept so that a later import can cancel this copy if it is still running.
                        copySoundTask=new CopySoundTask(path).execute();
                    } else {
                        Toaster.showImportError(getActivity());
                    }
                } else {
                    Toaster.showImportError(getActivity());
                }
            }
        } else if(requestCode==49156) {
            // 49156 updates only the vibration fields in the model. They reach the caller through
            // buildResultBundle, and the provider on the next saveModel.
            if(data==null) {
                //noinspection UnnecessaryReturnStatement
                return;
            } else {
                model.vibrateId=data.getStringExtra("vibrate_id");
                int onSound=data.getIntExtra("vibrate_on_sound",0);
                model.vibrateOnSound=onSound==1;
            }
        }
    }

    /**
     * The latest import copy task, checked before a new import starts.
     */
    private AsyncTask<Void,Void,Void> copySoundTask;

    /**
     * On a fresh start the model comes from the arguments with defaults: a missing or empty name
     * or path gets DEFAULT_ALERT_NAME or DEFAULT_ALERT_PATH, and a missing type gets
     * DEFAULT_ALERT_TYPE. Missing int keys read as 0, so alert_type defaults to email and
     * vibrate_on_sound to off. After recreation the saved copies are used instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState==null) {
            Bundle bundle=getArguments();
            if(bundle!=null) {
                model.id=bundle.getString("id");
                model.alertType=bundle.getInt("alert_type");
                model.name=bundle.getString("name");
                if(TextUtils.isEmpty(this.model.name)) {
                    this.model.name=AppConstants.DEFAULT_ALERT_NAME;
                }
                model.type=bundle.getInt("type",AppConstants.DEFAULT_ALERT_TYPE);
                model.path=bundle.getString("path");
                if(TextUtils.isEmpty(this.model.path)) {
                    this.model.path=AppConstants.DEFAULT_ALERT_PATH;
                }
                model.offerOverrideSilent=bundle.getBoolean("offer_override_silent",false);
                try {
                    model.ttsBefore=bundle.getString("tts_before");
                    model.ttsReadSender=bundle.getInt("tts_read_sender");
                    model.ttsPreSender=bundle.getString("tts_pre_sender");
                    model.ttsReadSubject=bundle.getInt("tts_read_subject");
                    model.ttsPreSubject=bundle.getString("tts_pre_subject");
                    model.ttsReadBody=bundle.getInt("tts_read_body");
                    model.ttsPreBody=bundle.getString("tts_pre_body");
                    model.ttsBodyN=bundle.getInt("tts_body_n");
                    model.ttsAfter=bundle.getString("tts_after");
                } catch(Exception e) {
                    e.printStackTrace();
                }
                model.vibrateId=bundle.getString("vibrate_id");
                model.vibrateOnSound=bundle.getInt("vibrate_on_sound")==1;
            }
        } else {
            restoreState(savedInstanceState);
        }

        // Created here because onActivityCreated and the loader add views and adapters to it.
        mergeAdapter=new OptionRowAdapter();

        // Tells the fragment that it has a menu item
        setHasOptionsMenu(true);

        // The phone-state request is made once per creation, not per click.
        requestPhoneStatePermission();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.list,container,false);
    }

    @Override
    public void onDestroy() {
        // cancel(true) also interrupts the background thread. Exceptions from cancelling are only
        // printed.
        if(loadSoundsTask!=null&&!loadSoundsTask.isCancelled()) {
            try {
                loadSoundsTask.cancel(true);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId=item.getItemId();

        // The Up button returns the current selection through finishWithResult.
        if(itemId==android.R.id.home) {

            // user has pressed back...
            finishWithResult();

            // ...and show the previous state
            getActivity().finish();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Without a current sound no result is set, so the caller gets the default cancelled result.
     * Otherwise the model is synced first so the bundle matches the check mark.
     */
    public void finishWithResult() {
        if(currentSound!=null) {
            // the model must be in sync with the selected option
            syncModelFromSelection();

            // object is synced -- store the object in the bundle
            Bundle bundle=buildResultBundle();
            Intent data=new Intent();
            data.putExtras(bundle);

            getActivity().setResult(Activity.RESULT_OK,data);
        }
        getActivity().finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // A playing preview is stopped and the service unbound, but only when a connection was
            // made, since soundService is null otherwise.
            if(soundService!=null) {
                if(soundService.isPlaying()) {
                    soundService.stop();
                }
                getActivity().unbindService(serviceConnection);
            }
        } catch(Exception e) {
            Log.e(TAG,e.toString());
        }
    }

    /**
     * Returns true even for rows it ignores, so a long press never also fires a click.
     */
    private class LongPressListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent,View view,int position,long id) {
            SoundOption option=(SoundOption)view.getTag();
            // only custom sounds (type 16) can be deleted
            if(option.soundType==16) {
                // Marks by name hash, the same key getView and deleteSelectedSounds use.
                customAdapter.toggleChecked(option.name.hashCode());

                if(actionMode==null) {
                    actionMode=getActivity().startActionMode(actionModeCallback);
                }

                // Example: with three marked sounds the title is the plural string for quantity 3.
                int size=customAdapter.checkedIds.keySet().size();
                CharSequence title=getResources().getQuantityString(PluralIds.secs,size,size);
                actionMode.setTitle(title);
            } else {
                Log.i(TAG,"Only custom sound can be long pressed");
            }
            return true;
        }
    }

    /**
     * Builds the custom, asset and device sections in that order, each only when its build flag is
     * on. View changes that must happen on the main thread are posted through handler.
     * setListAdapter is posted last, after every asset fill post.
     */
    private class LoadSoundsTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... arguments) {
            if(BuildFlags.CUSTOM_SOUNDS_ENABLED) {
                addCustomSection();
            }
            if(BuildFlags.ASSET_SOUNDS_ENABLED) {
                loadAssetSounds();
            }
            if(BuildFlags.DEVICE_SOUNDS_ENABLED) {
                addDeviceSection();
            }

            // Update the UI right after the sounds are loaded
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setListAdapter(mergeAdapter);
                }
            });
            return null;
        }

        /**
         * Created when the task object is constructed, which happens in onActivityCreated on the
         * main thread, so its posts run on the main thread.
         */
        private final Handler handler=new Handler();

        /**
         * Swaps the folders at index 0 and index 5, so the sixth folder lists first. With fewer
         * than six folders the index is out of range, the exception is printed and the order stays
         * unchanged.
         */
        private void swapAlertOrder(String[] array) {
            try {
                String elem5=array[5];
                array[5]=array[0];
                array[0]=elem5;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        private void loadAssetSounds() {
            AssetManager am=getActivity().getAssets();
            try {
                String[] alertFolders=am.list("Alerts");
                // Robolectric's asset listing gives the files below Alerts ("Alarms/Alarm.wav"), a
                // device the folders: each name is cut to its folder and repeats dropped, so the
                // sections list on that host too and a device's list stays as it was.
                LinkedHashSet<String> folders=new LinkedHashSet<>();
                for(String name : alertFolders) {
                    folders.add(name.split("/")[0]);
                }
                alertFolders=folders.toArray(new String[0]);
                // Swapped after the folder names are de-duplicated, so index 5 refers to a folder
                // and not to a file.
                swapAlertOrder(alertFolders);

                List<SoundAdapter> alertAdapters;
                final ArrayList<View> alertViews=new ArrayList<>();
                // All asset sections are added now as hidden headers with empty adapters, which
                // fixes their place in the list before any files are read.
                alertAdapters=createAlertSections(alertFolders,alertViews);

                int c=0;
                // Each folder is read off the main thread, then a post reveals the matching header
                // and adds its rows. index ties each post to the header and adapter at the same
                // position.
                for(String folder : alertFolders) {
                    final ArrayList<SoundOption> sounds=loadAssetFolder(folder);

                    // A fresh final copy for each iteration, because c keeps changing after the
                    // post is queued.
                    final int index=c++;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Make visible before adding to list view
                            // so that all children are visible together
                            alertViews.get(index).setVisibility(View.VISIBLE);

                            SoundAdapter adapter=alertAdapters.get(index);

                            for(int i=0;i < sounds.size();i++) {
                                SoundOption option=sounds.get(i);
                                adapter.add(option);
                            }
                        }
                    });
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * The device section gets its header and an empty adapter over deviceSounds now;
         * LoadRingtonesTask fills it and shows the header.
         */
        private void addDeviceSection() {
            // Device sounds -- add section and adapter, to be populated later
            mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
            deviceSoundsView=MailActions.RowViews.inflateHeaderRow(getActivity(),StringResources.device_sounds);
            mergeAdapter.addView(deviceSoundsView);
            deviceAdapter=new SoundAdapter(getActivity(),deviceSounds);
            mergeAdapter.addAdapter(deviceAdapter);
            mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
        }

        /**
         * The record and import action rows always come first in the custom section, followed by
         * the files found in the user sound directory.
         */
        private void addCustomSection() {
            SoundOption recordOption=new SoundOption();
            recordOption.setType(1)
              .setName(getString(StringResources.record_my_own))
              .setPath(getString(StringResources.record_my_own))
              .setSelected(false)
              .setSoundType(-1);
            customSounds.add(recordOption);

            SoundOption importOption=new SoundOption();
            importOption.setType(2)
              .setName(getString(StringResources.add_my_own))
              .setPath(getString(StringResources.record_my_own))
              .setSelected(false)
              .setSoundType(-1);
            customSounds.add(importOption);

            // Custom sounds (always on device)
            addUserSounds(customSounds);

            // Section header
            mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
            // Header text for the custom section.
            mergeAdapter.addView(MailActions.RowViews.inflateHeaderRow(getActivity(),StringResources.user_custom_sounds));

            // Section sounds
            customAdapter=new SoundAdapter(getActivity(),customSounds);
            mergeAdapter.addAdapter(customAdapter);

            // Delete button
            View footerView=MailActions.RowViews.inflateFooterRow(getActivity(),StringResources.user_custom_sounds_delete);
            mergeAdapter.addView(footerView);
            mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
        }

        /**
         * Example: file "Chime.mp3" in folder "Bells" becomes a type 8 option with path
         * "Alerts/Bells/Chime.mp3" and the name DisplayNames builds from "Chime". On IOException
         * the options collected so far are returned.
         */
        private ArrayList<SoundOption> loadAssetFolder(String folder) {
            AssetManager am=getActivity().getAssets();
            ArrayList<SoundOption> sounds=new ArrayList<>();
            try {
                String path="Alerts/"+folder;
                String[] mp3Files=am.list(path);
                for(String filename : mp3Files) {
                    Log.d(TAG,"folder name: "+filename);
                    String name=FilenameUtils.removeExtension(filename);
                    name=DisplayNames.fromFileName(name);

                    SoundOption option=new SoundOption();
                    option.setType(0)
                      .setName(name)
                      .setPath(path+"/"+filename)
                      .setSelected(false)
                      .setSoundType(8);

                    // Matching is by display name, not path. When names repeat across sections,
                    // the last loader to match sets currentSound.
                    if(option.name.equals(model.name)) {
                        option.selected=true;
                        currentSound=option;
                    }
                    // Remembered as the fallback used when the selected custom sound is deleted.
                    if(option.name.equals(AppConstants.DEFAULT_ALERT_NAME)) {
                        defaultSound=option;
                    }
                    sounds.add(option);
                }
            } catch(IOException e) {
                Log.e(TAG,e.toString());
            }
            return sounds;
        }

        /**
         * Adds a spacer, a hidden header and an empty adapter for each folder, and returns the
         * adapters in folder order so loadAssetSounds can fill them by index.
         */
        private List<SoundAdapter> createAlertSections(String[] alertFolders,ArrayList<View> alertViews) {
            List<SoundAdapter> alertAdapters=new ArrayList<>(alertFolders.length);
            for(String folder : alertFolders) {
                // add section
                View headerView=MailActions.RowViews.inflateHeaderRowWithText(getActivity(),folder);
                alertViews.add(headerView);
                mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
                mergeAdapter.addView(headerView);
                // Kept invisible until the folder's rows arrive, so the header and its children
                // appear together.
                headerView.setVisibility(View.INVISIBLE);

                // add adapter
                SoundAdapter sectionAdapter=new SoundAdapter(getActivity(),new ArrayList<SoundOption>());
                mergeAdapter.addAdapter(sectionAdapter);
                alertAdapters.add(sectionAdapter);
            }
            return alertAdapters;
        }

        /**
         * listFiles returns null when the directory is missing or unreadable, and then no custom
         * files are listed. Each file becomes a type 16 option, which makes it deletable.
         */
        private void addUserSounds(ArrayList<SoundOption> sounds) {
            String path=MailActions.LogDirs.getUserSoundDir(getActivity().getApplicationContext());
            if(TextUtils.isEmpty(path)) {
                Logger.info(TAG,"No external storage -- Removing user sound options");
            } else {
                File dir=new File(path);
                File[] mp3Files=dir.listFiles();
                if(mp3Files==null) {
                    return;
                }

                for(File f : mp3Files) {
                    SoundOption option=new SoundOption();
                    option.setType(0)
                      .setName(DisplayNames.fromFileName(f.getName()))
                      .setPath(f.getAbsolutePath())
                      .setSelected(false)
                      .setSoundType(16);

                    if(option.name.equals(model.name)) {
                        option.selected=true;
                        currentSound=option;
                    }

                    sounds.add(option);
                }
            }
        }

        @Override
        protected void onPostExecute(Void avoid) {
            // Runs on the main thread after every section exists, so deviceAdapter and
            // deviceSoundsView are ready when the ringtone load begins.
            super.onPostExecute(avoid);

            // run ring tones task
            new LoadRingtonesTask().execute();
        }
    }

    /**
     * Reads notification sounds through RingtoneManager in the background and fills the device
     * section on the main thread.
     */
    private class LoadRingtonesTask extends AsyncTask<Void,Void,Void> {
        private final ArrayList<SoundOption> ringtones=new ArrayList<>();

        @Override
        protected Void doInBackground(Void... arg0) {
            RingtoneManager manager=new RingtoneManager(getActivity());
            manager.setType(RingtoneManager.TYPE_NOTIFICATION);
            Cursor cursor;
            try {
                // A failing cursor query is treated the same as a device with no sounds.
                cursor=manager.getCursor();
            } catch(Exception e) {
                e.printStackTrace();
                cursor=null;
            }

            // With no cursor or no rows it returns early; onPostExecute still shows the header and
            // leaves the section empty.
            if(cursor==null||cursor.getCount()==0) {
                Logger.info(TAG,"device has no alert and ringtone sounds");
                //noinspection UnnecessaryReturnStatement
                return null;
            } else {
                while(cursor.moveToNext()) {
                    SoundOption option=new SoundOption();

                    option.name=cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                    // The position is saved and restored around getRingtoneUri so that the loop's
                    // moveToNext continues from the correct row.
                    int sep=cursor.getPosition();
                    option.path=manager.getRingtoneUri(sep).toString();
                    cursor.moveToPosition(sep);
                    option.selected=false;
                    option.configurable=false;
                    option.soundType=64;

                    // Collected in a private list; the adapter is touched only in onPostExecute on
                    // the main thread.
                    ringtones.add(option);

                    if(option.name.equals(model.name)) {
                        option.selected=true;
                        currentSound=option;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            deviceSoundsView.setVisibility(View.VISIBLE);
            // Cleared before adding so the section holds exactly the rows from this load.
            deviceAdapter.clear();

            for(SoundOption s : ringtones) {
                deviceAdapter.add(s);
            }
        }
    }

    /**
     * Copies the picked file into the user sound directory under its own file name, and a file
     * already there with that name is overwritten. onPreExecute shows a progress dialog that
     * cannot be dismissed by the user, and onPostExecute dismisses it and adds the new custom row.
     */
    class CopySoundTask extends AsyncTask<Void,Void,Void> {
        private final String soundPath;

        CopySoundTask(String path) {
            soundPath=path;
        }

        private ProgressDialog pd;

        /**
         * Copies in 1024-byte chunks until read reports no more data with -1.
         */
        void copyFile(File sourceLocation,File targetLocation) throws IOException {
            InputStream in=new FileInputStream(sourceLocation);
            OutputStream out=new FileOutputStream(targetLocation);

            // Copy the bits from input stream to output stream
            byte[] buf=new byte[1024];
            int len;
            while((len=in.read(buf)) > 0) {
                out.write(buf,0,len);
            }
            in.close();
            out.close();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                File sourceLocation=new File(soundPath);

                String dirPath=MailActions.LogDirs.getUserSoundDir(getActivity());
                String filename=sourceLocation.getName();
                // The target keeps the source file name, so the row added in onPostExecute can
                // rebuild the same path.
                File targetLocation=new File(dirPath+"/"+filename);

                try {
                    copyFile(sourceLocation,targetLocation);
                } catch(Exception e) {
                    e.printStackTrace();
                    Toaster.show(getActivity(),getString(StringResources.copy_failed),Toast.LENGTH_SHORT);
                }
            } catch(Exception e) {
                Logger.error(TAG,"problem reading user sounds: "+e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if(pd!=null) {
                    try {
                        pd.dismiss();
                        pd=null;
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                // The row is named the same way as asset rows, without extension and through
                // DisplayNames, and gets type 16 so it can be long-pressed for deletion.
                if(customAdapter!=null) {
                    String name=new File(soundPath).getName();
                    String copyPath=MailActions.LogDirs.getUserSoundDir(getActivity())+"/"+name;
                    name=FilenameUtils.removeExtension(name);
                    name=DisplayNames.fromFileName(name);

                    SoundOption option=new SoundOption();
                    option.name=name;
                    option.path=copyPath;
                    option.soundType=16;
                    customAdapter.add(option);
                    customAdapter.notifyDataSetChanged();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            loadSoundsTask=null;
        }

        @Override
        protected void onPreExecute() {
            if(pd!=null) {
                try {
                    pd.dismiss();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            super.onPreExecute();
            // A dialog the user cannot cancel holds the screen until onPostExecute dismisses it.
            pd=new ProgressDialog(getActivity());
            pd.setTitle(StringResources.copying_file);
            pd.setMessage(getActivity().getString(StringResources.copying_file));
            pd.setCancelable(false);
            pd.show();
        }
    }
}
