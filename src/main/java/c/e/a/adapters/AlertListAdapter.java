/*
 * Binds rows of an alert cursor to inflated row layouts. Each row gets an icon chosen from the
 * enabled, sound type and override-silent columns, plus name and tone text. A row is marked
 * checked when its _id is in the shared selection table. toggleSelection edits that table and
 * triggers a rebind, so checked states follow the selection. Each bound row also gets an
 * AlertEntry tag holding this adapter's profile id and the cursor position.
 */
package c.e.a.adapters;

import app.drawable.DrawableIds;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.backup.LayoutIds;
import app.backup.ViewIds;

import app.provider.ProviderUris;

import com.pelvofen.mailapplib.customviews.AlertRow;

import java.util.Hashtable;

public class AlertListAdapter extends CursorAdapter
{
	final private LayoutInflater inflater;
	/**
	 * Used as a set of selected _id values; the stored value is always 1.
	 */
	public final Hashtable<Integer, Integer> selectedIds = new Hashtable<Integer, Integer>();
	final private int profileId;

	public AlertListAdapter(final Context context, int profileId)
	{
		// Starts with no cursor and no flags, so the list stays empty until a cursor is supplied.
		super(context, null, 0);

		inflater = LayoutInflater.from(context);
		this.profileId = profileId;
	}

	public void toggleSelection(final int id)
	{
		if (!selectedIds.containsKey(id)) {
			selectedIds.put(id, 1);
		} else {
			selectedIds.remove(id);
		}
		notifyDataSetChanged();
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cur)
	{
		final int soundType = cur.getInt(cur.getColumnIndex("soundType"));
		final ImageView alert_icon = (ImageView)view.findViewById(ViewIds.img_icon);
		// A disabled row always shows the disabled icon. Among enabled rows, a silent sound type
		// wins over the override flag: with enabled=1, a silent type and overrideSilent=1, the
		// silent icon still shows.
		if(cur.getInt(cur.getColumnIndex("enabled")) == 0){
			alert_icon.setImageResource(DrawableIds.ic_list_alert_disabled);
		}else{
			if(!ProviderUris.ListIconMapper.isSilentType(soundType)){
				if(cur.getInt(cur.getColumnIndex("overrideSilent")) == 0)
					alert_icon.setImageResource(DrawableIds.ic_list_alert);
				else
					alert_icon.setImageResource(DrawableIds.ic_list_override);
			}else{
				alert_icon.setImageResource(DrawableIds.ic_list_silent);
			}
		}

		final String profileName = cur.getString(cur.getColumnIndex("name"));
		((TextView)view.findViewById(ViewIds.txt_profile)).setText(profileName);

		final String toneName = cur.getString(cur.getColumnIndex("displayName"));
		((TextView)view.findViewById(ViewIds.txt_sound)).setText(toneName);

		final int id = cur.getInt(cur.getColumnIndex("_id"));
		final boolean checked = selectedIds.containsKey(id);
		((AlertRow)view).setChecked(checked);
		view.refreshDrawableState();

		AlertEntry entry = new AlertEntry();
		entry.profileId = profileId;
		entry.position = cur.getPosition();
		entry.flags = 0;
		view.setTag(entry);
	}

	@Override
	public View newView(final Context context, final Cursor cur, final ViewGroup parent)
	{
		return inflater.inflate(LayoutIds.row_alert_layout, parent, false);
	}

}
