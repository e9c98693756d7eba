package com.ralvera.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class ContactsFragment_ extends ContactsFragment
    implements ViewFinder, InjectionTarget {

    private View contentView_;
    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_contacts, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ContactsFragment_.FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        fab = hasViews.findViewById(R.id.fab);
        action = ((Button) hasViews.findViewById(R.id.action));
        emptyView = ((com.ralvera.android.ui.contacts.EmptyContactsView) hasViews.findViewById(R.id.empty_view));
        emptyFilterView = ((com.ralvera.android.ui.util.view.EmptyFilterView) hasViews.findViewById(R.id.empty_filter_view));
        {
            View view = hasViews.findViewById(R.id.fab);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ContactsFragment_.this.onFABClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.action);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ContactsFragment_.this.onActionClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.select_all);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ContactsFragment_.this.selectAllClicked();
                    }
                });
            }
        }
        firstInitViews();
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public ContactsFragment build() {
            ContactsFragment_ fragment_ = new ContactsFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }
}
