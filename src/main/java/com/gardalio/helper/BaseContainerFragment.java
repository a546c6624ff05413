/*
 * Hosts one stack of child fragments inside a frame it builds itself with the id tab_container.
 * replaceFragment swaps what the frame shows, and popFragment undoes the last swap that was
 * recorded on the back stack. Both work through the child fragment manager, so each tab keeps its
 * own history apart from the activity's.
 */
package com.gardalio.helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gardalio.webtic2.R;

/**
 * A tab: holds a stack of child fragments.
 */
public class BaseContainerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The frame is built in code, so its id is set by hand; the replace in replaceFragment
        // finds its container by this id.
        FrameLayout frame = new FrameLayout(getActivity());
        frame.setId(R.id.tab_container);
        return frame;
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Only replacements recorded here can be undone by popFragment; with false the new screen
        // cannot be popped back to the old one.
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.replace(R.id.tab_container, fragment).commit();
    }

    // Returns false when the stack holds nothing to pop.
    public boolean popFragment() {
        if (getChildFragmentManager().getBackStackEntryCount() == 0)
            return false;
        // popBackStack is asynchronous, so the old screen comes back after the main looper runs,
        // not before this method returns.
        getChildFragmentManager().popBackStack();
        return true;
    }
}
