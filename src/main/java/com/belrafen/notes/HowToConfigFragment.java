/*
 * Shows a static how-to screen inside ActivityConfigFrame. It inflates its layout and hides the
 * title in portrait; the onResume and onCreate overrides only call the superclass.
 */
package com.belrafen.notes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class HowToConfigFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_config_howto, container, false);

        // The host must be ActivityConfigFrame or this cast fails. In portrait the title is
        // hidden.
        final boolean isPortrait = ((ActivityConfigFrame) requireActivity()).isPortrait;

        if (isPortrait)
            view.findViewById(R.id.frag_title).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
