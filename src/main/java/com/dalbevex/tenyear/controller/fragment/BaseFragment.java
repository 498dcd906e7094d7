/*
 * Common base class for the app's fragments; it adds nothing beyond Fragment.
 */
package com.dalbevex.tenyear.controller.fragment;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    public BaseFragment() {}

    @Override
    public void onResume() {
        super.onResume();
    }
}
