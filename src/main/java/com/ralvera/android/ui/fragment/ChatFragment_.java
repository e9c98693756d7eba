package com.ralvera.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class ChatFragment_ extends ChatFragment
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
            contentView_ = inflater.inflate(R.layout.fragment_legacy_chat, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.menu_contact_info) {
            showContactInfoClick();
            return true;
        }
        if (itemId_ == R.id.menu_wipe) {
            wipeChat();
            return true;
        }
        return false;
    }

    public static ChatFragment_.FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        listView = ((com.ralvera.android.ui.widget.WipeableListView) hasViews.findViewById(R.id.listView));
        pullToRefreshLayout = ((uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout) hasViews.findViewById(R.id.pullToRefreshLayout));
        chatEmptyView = ((com.ralvera.android.ui.widget.chat.ChatEmptyView) hasViews.findViewById(R.id.chatEmptyView));
        chatWipedView = ((com.ralvera.android.ui.widget.chat.ChatWipedView) hasViews.findViewById(R.id.chatWipedView));
        chatControlView = ((com.ralvera.android.ui.widget.chat.ChatControlView) hasViews.findViewById(R.id.chatControlView));
        {
            View view = hasViews.findViewById(R.id.root);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChatFragment_.this.onClick();
                    }
                });
            }
        }
        initialize();
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public ChatFragment build() {
            ChatFragment_ fragment_ = new ChatFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }
}
