package com.elrorio.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Inflates setLayoutResouceId(), then calls initData(arguments) and setView(view) once the view
 * exists. onLazyLoad() runs once per view, the first time the fragment is shown to the user: it is
 * resumed, not hidden, and its user-visible hint is set (a FragmentStatePagerAdapter built with
 * the one-argument constructor sets the hint only on the current page). unVisible() runs each
 * time it stops being shown.
 */
public abstract class BaseFragment extends Fragment {

    /** The host activity, set in onAttach. */
    protected Activity mActivity;
    /** The application context. */
    protected Context appContext;

    private boolean viewCreated;
    private boolean shown;
    private boolean loaded;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        appContext = context.getApplicationContext();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(setLayoutResouceId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData(getArguments());
        setView(view);
        viewCreated = true;
        updateShown(isResumed());
    }

    @Override
    public void onResume() {
        super.onResume();
        updateShown(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        updateShown(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateShown(isResumed());
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateShown(isResumed());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
        shown = false;
        loaded = false;
    }

    @SuppressWarnings("deprecation")
    private void updateShown(boolean resumed) {
        boolean nowShown = viewCreated && resumed && !isHidden() && getUserVisibleHint();
        if (nowShown == shown) {
            return;
        }
        shown = nowShown;
        if (nowShown) {
            if (!loaded) {
                loaded = true;
                onLazyLoad();
            }
        } else {
            unVisible();
        }
    }

    protected abstract int setLayoutResouceId();

    /** @param arguments getArguments(), may be null */
    protected abstract void initData(Bundle arguments);

    /** Called from onViewCreated, so requireView() works here. */
    public void setView(View view) {
    }

    protected abstract void onLazyLoad();

    public void unVisible() {
    }

    public void startActivity(Class<?> clz) {
        startActivity(clz, null);
    }

    /** @param bundle becomes the started activity's intent extras */
    public void startActivity(Class<?> clz, Bundle bundle) {
        Intent intent = new Intent(requireContext(), clz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }
}
