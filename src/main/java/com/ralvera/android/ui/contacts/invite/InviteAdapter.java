/*
 * List adapter for the invite screen. Each row pairs one address with the address-book entry it
 * came from, so an entry with two emails yields two rows. Rows are built lazily by the function
 * handed to the base adapter, which flattens every entry's addresses and drops the pairs matched
 * by PAIR_ADDRESS_MATCHER. Selection, section headers and row views are each delegated to helpers
 * built over this adapter.
 */
package com.ralvera.android.ui.contacts.invite;

import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.ralvera.AddressBook;
import com.ralvera.AddressBookInviteItem;
import com.ralvera.AddressBookItem;
import com.ralvera.Adapters;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import com.ralvera.BinaryFunction;
import com.ralvera.ContactFilter;
import com.ralvera.ContactResolver;
import com.ralvera.ContactSectionHelper;
import com.ralvera.FilterableObservableAdapter;
import com.ralvera.FunctionCombinators;
import com.ralvera.ItemViewBinder;
import com.ralvera.AdapterSelection;
import com.ralvera.Selection;
import com.ralvera.CollectionUtils2;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public final class InviteAdapter extends FilterableObservableAdapter implements Selection<Long>, StickyListHeadersAdapter {
    /**
     * Flips the pair builder so that, given an entry and its addresses, it produces one (address,
     * entry) pair per address.
     */
    private static final BinaryFunction<AddressBookItem, Iterable<String>, Iterable<ImmutablePair<String, AddressBookItem>>> PAIR_EXTRACTOR = FunctionCombinators.mapEach(FunctionCombinators.flip(FunctionCombinators.<String, AddressBookItem>pairBuilder()));
    /**
     * Owns the selected ids. Every Selection method on this class forwards to it.
     */
    public final AdapterSelection selection = AdapterSelection.of(this);


    private final ContactSectionHelper sectionHelper;
    private final ContactFilter contactFilter;
    private final ItemViewBinder<? extends View, Pair<String, AddressBookItem>> rowRenderer;


    /**
     * The extractor decides which addresses become rows: email sets or phone sets.
     */
    private InviteAdapter(AddressBook addressBook, final Function<AddressBookItem, Set<String>> extractor) {

        super(addressBook,  new Function<ContactResolver, List<Pair<String, AddressBookItem>>>() {

            @Nullable
            @Override
            public List<Pair<String, AddressBookItem>> apply(ContactResolver input) {
                // The base adapter must resolve contacts through an AddressBook. Any other
                // resolver throws IllegalArgumentException.
                Preconditions.checkArgument(input instanceof AddressBook);
                AddressBook addressBook = (AddressBook) input;

                Function<AddressBookItem, Iterable<ImmutablePair<String, AddressBookItem>>> transform =
                        FunctionCombinators.applyThenCombine(extractor, PAIR_EXTRACTOR);
                Iterable<ImmutablePair<String, AddressBookItem>> pairs = CollectionUtils2.flatMap(addressBook.items, transform);

                // The filtered result is copied into an immutable list, so each rebuild gives a
                // snapshot of the address book at that moment.
                return ImmutableList.copyOf(FluentIterable.from(pairs).filter(Predicates.not(AddressBookItem.PAIR_ADDRESS_MATCHER)));
            }

        });


        // Headers are computed from the entry rather than the address, so every row of one contact
        // falls in that contact's section.
        Function<Pair<String, AddressBookItem>, AddressBookItem> sectioner = new Function<Pair<String, AddressBookItem>, AddressBookItem>() {
            @Override
            public AddressBookItem apply(Pair<String, AddressBookItem> pair) {
                return pair.getRight();
            }
        };
        this.sectionHelper = ContactSectionHelper.create(new Adapters.MappingAdapter<Pair<String, AddressBookItem>, AddressBookItem>(this, sectioner));

        this.contactFilter = new ContactFilter();
        this.rowRenderer = new AddressBookInviteItem(this);
    }


	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		return this.sectionHelper.getHeaderView(position, convertView, parent);
	}

	@Override
    public void selectAll() {
        this.selection.selectAll();
    }

	@Override
    public void setSelectedIds(Collection<? extends Long> selectedIds) {
        this.selection.setSelectedIds(selectedIds);
    }

	@Override
    public boolean toggleAt(int position) {
        return this.selection.toggleAt(position);
    }

	public boolean toggle(Long id) {
		return this.selection.toggle(id);
	}

	@Override
	public boolean matchesFilter(Object item, CharSequence filter) {
		// For a commons Pair, getValue returns the right element, so the filter matches against
		// the address-book entry. A non-Pair item throws ClassCastException.
		return ContactFilter.matches(((Pair<String, AddressBookItem>)item).getValue(), filter);
	}

	@Override
	public int getSelectedCount() {
		return this.selection.getSelectedCount();
	}

	@Override
	public long getHeaderId(int position) {
		return this.sectionHelper.getHeaderId(position);
	}

	public boolean isSelected(Long id) {
		return this.selection.isSelected(id);
	}

	/**
	 * Despite its name, this only reports whether the id is selected. It throws ClassCastException
	 * for an object that is not a Long.
	 */
	public boolean selectObject(Object object) {
		return isSelected((Long) object);
	}

	@Override
	public boolean isSelectedPosition(int position) {
		return this.selection.isSelectedPosition(position);
	}

	public boolean isObjectSelected(Object object) {
		return isSelected((Long) object);
	}

	@Override
	public Set<Long> getSelectedIds() {
		// Callers get a read-only view, so later selection changes show through it.
		return Collections.unmodifiableSet(this.selection.selectedIds);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		return this.rowRenderer.getView(position, view, parent);
	}


    public static enum Type { EMAIL, PHONE }

    /**
     * Any type other than EMAIL builds rows from phone numbers.
     */
    public static InviteAdapter create(AddressBook addressBook, Type type) {
        return new InviteAdapter(addressBook, type == Type.EMAIL ? AddressBookItem.EMAIL_SET_FUNCTION : AddressBookItem.PHONE_SET_FUNCTION);
    }

}
