/*
 * Sets up an action mode that starts but keeps its menu as it was and handles no item clicks. It
 * has no state of its own.
 */
package com.pelvofen.mailapplib.fragment;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

class PopupActionModeCallback implements ActionMode.Callback {

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework that the menu was not updated during prepare.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
    }
}
