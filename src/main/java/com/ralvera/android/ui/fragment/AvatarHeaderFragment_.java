package com.ralvera.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.ralvera.android.ui.widget.ContactHeaderView;

import com.ralvera.android.R;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;

public final class AvatarHeaderFragment_
        extends AvatarHeaderFragment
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
            contentView_ = inflater.inflate(R.layout.fragment_avatar_header, container, false);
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
        headerView = ((ContactHeaderView) hasViews.findViewById(R.id.avatar_header));
        init();
    }

    public static AvatarHeaderFragment_.FragmentBuilder_ builder() {
        return new AvatarHeaderFragment_.FragmentBuilder_();
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public AvatarHeaderFragment build() {
            AvatarHeaderFragment_ fragment_ = new AvatarHeaderFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }
}
