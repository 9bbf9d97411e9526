/*
 * An intro screen with two actions: back, which defers to the activity's back handling, and
 * download, which opens the link from the learn_more_link string resource in whatever app handles
 * ACTION_VIEW. Buttons are found in onCreateView and wired once the activity exists.
 */
package com.cyteria.home.companion.presentation.welcome;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseFragment;

public class IntroLearnMoreFragment extends BaseFragment implements View.OnClickListener {

    private View backButton;
    private View downloadButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_intro_learn_more, container, false);
        backButton = view.findViewById(R.id.backBtn);
        downloadButton = view.findViewById(R.id.downloadBtn);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both buttons were assigned in onCreateView, which always runs before this callback.
        backButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                getActivity().onBackPressed();
                break;
            case R.id.downloadBtn:
                // The target comes from a string resource, so the link can change without touching
                // code; startActivity throws if no app can view the URI.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.learn_more_link))));
                break;
        }
    }
}
