/*
 * Shows the favorites list with a toolbar edit action that toggles a mode for reordering by drag
 * and removing by tap. The controller loads the data and calls setupListView with a new adapter
 * each time; that call connects the list to the adapter for drops and to a new SectionController
 * for drag limits. The editing flag lives here and outlives adapters, so a rebuilt list goes back
 * into editing mode if it was on. Row taps are ignored while editing, and the order is saved on
 * pause.
 */
package com.quarozo.Karlstadsbuss.modules.favorites;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortListView;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBCoreActivity;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.modules.live.list.recent.RecentListAdapter;

public class FavoritesListFragment extends KBCoreSupportFragment implements AdapterView.OnItemClickListener,
        RecentListAdapter.ListChangedListener {

    private FavoritesController controller;
    /**
     * True while in editing mode; checked by row taps, back presses and each new adapter setup.
     */
    private boolean editing;
    private MenuItem editMenuItem;
    private DragSortListView listView;
    private View rootView;

    public FavoritesListFragment() {
    }

    @Override
    protected int logoResId() {
        return R.drawable.ic_menu;
    }

    @Override
    protected String toolbarTitle() {
        return getString(R.string.drawer_favorites);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view and list are inflated once and reused when the view is created again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_favorites_list, container, false);
            listView = (DragSortListView) rootView.findViewById(android.R.id.list);
        }

        // The controller and the traffic info fetch are set up once per fragment instance, while
        // the favorites are reloaded on every view creation.
        if (controller == null) {
            controller = new FavoritesController(this);
            ((KBCoreActivity) getActivity()).fetchTrafficInfo();
        }

        controller.create();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_favorites, menu);
        editMenuItem = menu.findItem(R.id.action_edit);
        // The edit action is shown only when an adapter with at least one row is already set; a
        // load that finishes later shows or hides it in setupListView.
        if (listView != null && listView.getAdapter() != null && listView.getAdapter().getCount() != 0) {
            editMenuItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Compared by identity with the item kept from the last menu inflation.
        if (item == editMenuItem) {
            if (!editing) {
                enterEditMode();
            } else {
                exitEditMode();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void enterEditMode() {
        editMenuItem.setIcon(R.drawable.ic_action_accept);
        editMenuItem.setTitle(R.string.favorites_done);
        editing = true;
        controller.startEditingMode();
        listView.setDragEnabled(true);
    }

    private void exitEditMode() {
        editMenuItem.setIcon(R.drawable.ic_action_edit);
        editMenuItem.setTitle(R.string.action_add_edit);
        editing = false;
        controller.stopEditingMode();
        listView.setDragEnabled(false);
    }

    @Override
    public void onListChanged() {
        controller.onListChanged();
    }

    public void setupListView(FavoritesSectionAdapter adapter) {
        // If we were previously in editing mode, editing mode is
        // re-entered once the list is set up

        if (editMenuItem != null) {
            // On an empty list exitEditMode also clears editing, so the re-entry further down does
            // not happen.
            if (adapter.getCount() > 0) {
                editMenuItem.setVisible(true);
            } else {
                exitEditMode();
                editMenuItem.setVisible(false);
            }
        }
        listView.setAdapter(adapter);
        listView.setEmptyView(rootView.findViewById(android.R.id.empty));
        listView.setDropListener(adapter);

        // A new SectionController per adapter, so it reads that adapter's header positions.
        SectionController controller = new SectionController(getActivity(), listView, adapter);
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);

        // The new adapter starts with editing off, so the mode is applied to it again here.
        if (editing) {
            enterEditMode();
        }

        listView.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        // While editing, rows respond only through their remove icon and dragging.
        if (editing) {
            return;
        }
        controller.onItemClicked(position);
    }

    @Override
    public void onPause() {
        // Saves the current order, including drag reorderings, on every pause; does nothing until
        // the first load has finished.
        controller.saveFavorites();
        super.onPause();
    }

    @Override
    public boolean handleOnBackPressed() {
        // Back while editing leaves editing mode and consumes the press; returning false lets the
        // press go on.
        if (editing) {
            exitEditMode();
            controller.stopEditingMode();
            return true;
        }
        return false;
    }
}
