/*
 * Shows a static rules page whose OK button opens the signup page and whose Close button pops this
 * page off the navigator. onCreateView inflates the layout and keeps the host activity from the
 * view's context. It then calls setupViews, which needs both rootView and host to be set first.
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
import com.miverio.apps.share.base.FragmentNavigator;

public class MembershipRuleFragment extends BaseFragment {
    private LayoutInflater inflater;
    private BaseActivity host;

    public MembershipRuleFragment() {
        title = "شرایط عضویت";
    }

    /**
     * Must run after rootView and host are assigned, because both click listeners read host and
     * every lookup goes through rootView.
     */
    public void setupViews() {
        ((TextView) rootView.findViewById(R.id.title)).setText(title);
        // The spinner is hidden at once because this page loads nothing.
        rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);

        rootView.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signup is pushed on the host's navigator, with the navigator's current
                // back-stack count passed as the second argument.
                host.navigator.navigate(new FragmentNavigator.FragmentTarget(SignupFragment.class, null), host.navigator.backStackCount());
            }
        });

        rootView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.navigator.pop();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_nlai_rule, container, false);
        this.inflater = inflater;
        // Assumes the inflater's context is a BaseActivity; any other context makes this cast
        // throw.
        host = (BaseActivity) rootView.getContext();

        setupViews();
        return rootView;
    }
}
