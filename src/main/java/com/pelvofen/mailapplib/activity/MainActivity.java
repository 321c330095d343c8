package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.backup.ViewIds;
import app.base.BaseActivity;

import com.pelvofen.mailapplib.fragment.HistoryFragment;
import com.pelvofen.mailapplib.fragment.ProfileAlertsFragment;
import com.pelvofen.mailapplib.fragment.SettingsFragment;

/**
 * The launcher: pages History, Alerts and Settings; it opens on History when the preference
 * open_to_history is set, on Alerts otherwise.
 */
public class MainActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter makes the first page menu-visible before it is attached, when the page cannot
        // show its hint yet; once created, it is told again.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, @Nullable Bundle savedInstanceState) {
                if (f.isMenuVisible()) {
                    f.setMenuVisibility(true);
                }
            }
        }, false);
        ViewPager pager = new ViewPager(this);
        pager.setId(ViewIds.pgr);
        setContentView(pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return HistoryFragment.newInstance();
                }
                return position == 1 ? ProfileAlertsFragment.newInstance() : SettingsFragment.newInstance();
            }
        });
        if (savedInstanceState == null
                && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("open_to_history", false)) {
            pager.setCurrentItem(1);
        }
    }
}
