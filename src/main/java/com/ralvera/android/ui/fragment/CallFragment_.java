package com.ralvera.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.ralvera.android.ui.widget.CallActiveView;
import com.ralvera.android.ui.widget.CallHeaderView;
import com.ralvera.android.ui.widget.CallIncomingView;
import com.ralvera.android.ui.widget.CallStatusView;

import com.ralvera.android.R;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;

public final class CallFragment_
        extends CallFragment
        implements ViewFinder, InjectionTarget
{
    private View contentView_;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_call, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        ViewInjector.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        callHeaderView = ((CallHeaderView) hasViews.findViewById(R.id.call_header));
        callStatusView = ((CallStatusView) hasViews.findViewById(R.id.call_status));
        activeCallView = ((CallActiveView) hasViews.findViewById(R.id.call_active));
        incomingCallResponseView = ((CallIncomingView) hasViews.findViewById(R.id.call_incoming));
        initialize();
    }

    public static CallFragment_.FragmentBuilder_ builder() {
        return new CallFragment_.FragmentBuilder_();
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public CallFragment build() {
            CallFragment_ fragment_ = new CallFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }
}
