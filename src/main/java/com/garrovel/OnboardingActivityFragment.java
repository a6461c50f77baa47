/*
 * Builds onboarding pages. newInstance stores the page index in the fragment arguments, and
 * onCreateView reads it back to choose one of three layouts.
 */
package com.garrovel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a single onboarding page chosen by its page index.
 */
public class OnboardingActivityFragment extends Fragment {

    /**
     * The fragment argument holding the index of the onboarding page to show.
     */
    public static final String EXTRA_PAGE_ID = "page_id";

    String TAG = "OnboardingFragment";

    /**
     * Keeping the index in arguments rather than a field means it survives fragment recreation,
     * because the system restores arguments.
     */
    public static OnboardingActivityFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_PAGE_ID, page);
        OnboardingActivityFragment onboardingFragment = new OnboardingActivityFragment();
        onboardingFragment.setArguments(args);
        return onboardingFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView;
        // Arguments must be set, as newInstance does; a missing index gives page 0.
        int pageId = getArguments().getInt(EXTRA_PAGE_ID, 0);

        switch (pageId) {
            case 0:
                rootView = inflater.inflate(R.layout.fragment_onboarding_page_1, container, false);
                break;
            case 1:
                rootView = inflater.inflate(R.layout.fragment_onboarding_page_2, container, false);
                break;
            case 2:
                rootView = inflater.inflate(R.layout.fragment_onboarding_page_3, container, false);
                break;
            // Any index other than 0, 1 or 2 falls back to the base Fragment, which returns no
            // view.
            default:
                rootView = super.onCreateView(inflater, container, savedInstanceState);
        }

        return rootView;
    }
}
