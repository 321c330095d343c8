package app.common.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.backup.ViewIds;
import app.resources.LayoutIds;

import java.util.ArrayList;
import java.util.List;

/**
 * The welcome pages: a pager of title and message pages that the listener adds in onShow. A page
 * may have a button, whose click goes to the listener; the X closes the dialog.
 */
public class WelcomeDialog extends DialogFragment {

    public interface Listener {
        void onClick(WelcomeDialog dialog, View v);
        void onDismiss();
        void onShow(WelcomeDialog dialog);
    }

    private Listener listener;
    private final List<int[]> pages = new ArrayList<>();
    private TextView pageIndex;

    public static WelcomeDialog newInstance(Listener listener) {
        WelcomeDialog dialog = new WelcomeDialog();
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** @param button string id of the page's button, or 0 for none */
    public void addPage(int title, int message, int button) {
        pages.add(new int[] {title, message, button});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.dialog_pager, container, false);
        pages.clear();
        if (listener != null) {
            listener.onShow(this);
        }
        pageIndex = view.findViewById(ViewIds.txt_page_index);
        ViewPager pager = view.findViewById(ViewIds.pgr);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View v, Object o) {
                return v == o;
            }

            @Override
            public Object instantiateItem(ViewGroup group, int position) {
                int[] page = pages.get(position);
                View v = LayoutInflater.from(group.getContext()).inflate(LayoutIds.dialog_pager_page, group, false);
                ((TextView) v.findViewById(ViewIds.txt_title)).setText(page[0]);
                ((TextView) v.findViewById(ViewIds.txt_hint)).setText(page[1]);
                Button button = v.findViewById(ViewIds.btn_okay);
                if (page[2] != 0) {
                    button.setText(page[2]);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(b -> {
                        if (listener != null) listener.onClick(WelcomeDialog.this, b);
                    });
                }
                group.addView(v);
                return v;
            }

            @Override
            public void destroyItem(ViewGroup group, int position, Object o) {
                group.removeView((View) o);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPageIndex(position);
            }
        });
        showPageIndex(0);
        view.findViewById(ViewIds.imb_x).setOnClickListener(v -> dismiss());
        return view;
    }

    private void showPageIndex(int position) {
        pageIndex.setText((position + 1) + " / " + pages.size());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
