/*
 * Shows the updates screen inside ActivityConfigFrame, with a fixed-height inner scroll area and a
 * feedback button. The inner NestedScrollView gets a fixed height derived from the activity's
 * screen height. onResume asks the activity's outer ScrollView, when there is one, not to
 * intercept touch events. Opening the screen also writes false through setBooleanPref whenever
 * showUpdatesGreenWarning is set.
 */
package com.belrafen.notes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.belrafen.notes.utils.AppPreferences;

public class UpdatesConfigFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();

        // findViewById returns null when the activity has no view with this id, hence the check
        // below.
        ScrollView masterScroll = requireActivity().findViewById(R.id.scroll);

        if (masterScroll != null)
            masterScroll.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_updates, container, false);
        final boolean isPortrait = ((ActivityConfigFrame) requireActivity()).isPortrait;
        final int scrHeight = ((ActivityConfigFrame) requireActivity()).screenHeight;

        if (isPortrait)
            view.findViewById(R.id.frag_title).setVisibility(View.GONE);

        NestedScrollView innerScroll = view.findViewById(R.id.inner_scroll);
        // The inner scroll height is the screen height minus reserved space: 20 units, plus 7 in
        // portrait, plus 1 below API 23. If dp10Px is 30, a landscape screen on API 23+ gets
        // scrHeight − 600 and portrait gets scrHeight − 810.
        int bottomSpace = AppPreferences.dp10Px * 20;
        if (isPortrait)
            bottomSpace = bottomSpace + AppPreferences.dp10Px * 7;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            bottomSpace = bottomSpace + AppPreferences.dp10Px;
        ViewGroup.LayoutParams lp = innerScroll.getLayoutParams();
        lp.height = scrHeight - bottomSpace;
        innerScroll.setLayoutParams(lp);

        // Opens the feedback screen
        view.findViewById(R.id.updates_contact_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(requireActivity(), ActivityConfigFrame.class);
                i.setAction("feedback");
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });

        // The write happens only while the flag is set, so later visits skip it.
        if (AppPreferences.showUpdatesGreenWarning)
            AppPreferences.setBooleanPref(requireActivity(), 46, false);

        return view;
    }
}
