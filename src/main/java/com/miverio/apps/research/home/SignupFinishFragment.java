/*
 * Shows a closing screen once registration succeeds. onCreateView inflates the layout and keeps
 * the inflater and hosting activity. It then calls setupViews, which puts the constructor's title
 * in the header, hides the progress bar and makes the close button pop the navigator.
 */
package com.miverio.apps.research.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;

public class SignupFinishFragment extends BaseFragment {

    private LayoutInflater inflater;
    private BaseActivity activity;

    public SignupFinishFragment() {
        super();
        // setupViews reads title, so it has to be set before onCreateView runs.
        title = "مدارک لازم";
    }

    public void setupViews() {
        ((TextView) rootView.findViewById(R.id.title)).setText(title);
        // The layout includes a progress bar that this screen never shows, so it is hidden at
        // once.
        rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
        rootView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) rootView.getContext()).navigator.pop();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_nlai_signup_finish, container, false);
        this.inflater = inflater;
        activity = (BaseActivity) rootView.getContext();
        setupViews();
        return rootView;
    }

}
