package com.ralvera.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import com.ralvera.android.ui.util.view.EmptyFilterView;
import com.ralvera.android.ui.widget.EmptyMessagesView;

import com.ralvera.android.R;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;

public final class MessagesFragment_
        extends MessagesFragment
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
        fab = hasViews.findViewById(R.id.fab);
        emptyFilterView = ((EmptyFilterView) hasViews.findViewById(R.id.emptyFilterView));
        emptyView = ((EmptyMessagesView) hasViews.findViewById(R.id.emptyView));
        {
            View view = hasViews.findViewById(R.id.fab);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        MessagesFragment_.this.onFABClick();
                    }

                });
            }
        }
        {
            AdapterView<?> view = ((AdapterView<?>) hasViews.findViewById(R.id.list));
            if (view != null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        MessagesFragment_.this.listItemClicked(position);
                    }

                });
            }
        }
        {
            AdapterView<?> view = ((AdapterView<?>) hasViews.findViewById(R.id.list));
            if (view != null) {
                view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        MessagesFragment_.this.listItemLongClicked(position);
                        return true;
                    }

                });
            }
        }
        initialize();
    }

    public static MessagesFragment_.FragmentBuilder_ builder() {
        return new MessagesFragment_.FragmentBuilder_();
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public MessagesFragment build() {
            MessagesFragment_ fragment_ = new MessagesFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }
}
