/*
 * Shows the language settings screen inside ActivityConfigFrame, hiding its title in portrait. Its
 * one button starts ActivityConfigFrame again with the "feedback" action. The lifecycle overrides
 * only call the superclass.
 */
package com.belrafen.notes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LanguageConfigFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_lang, container, false);
        // The host must be ActivityConfigFrame. In portrait the fragment title is hidden.
        if (((ActivityConfigFrame) requireActivity()).isPortrait)
            view.findViewById(R.id.frag_title).setVisibility(View.GONE);

        View langContactBtnTv = view.findViewById(R.id.lang_contact_button);
        langContactBtnTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the feedback screen
                Intent i = new Intent(getActivity(), ActivityConfigFrame.class);
                i.setAction("feedback");
                // REORDER_TO_FRONT brings an ActivityConfigFrame already in the task forward
                // instead of creating another instance, and NO_ANIMATION skips the transition.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
