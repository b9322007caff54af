/*
 * Lists organization groups with a fixed header at adapter position 0, followed by one checkable
 * row per entry of the given flattened list, indented by tree level. Selection is kept as indices
 * into that list, so adapter position p maps to list index p - 1. The indices are seeded by
 * matching organization ids against the id list passed in, and they change as rows are tapped.
 * getSelectedGroups turns the indices back into entries when the screen saves.
 */
package com.tellelin.android.filters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.tellelin.android.R;
import com.tellelin.android.data.OrganizationGroupTreeTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link RecyclerView.Adapter} that displays a header followed by a checkable, indented list of
 * {@link OrganizationGroupTreeTO} items.
 */
public class GroupsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // pomocná konstanta
    private final String SEPARATOR = "\u00A0\u00A0\u00A0";
    /**
     * Flattened entries, in display order below the header.
     */
    private final List<OrganizationGroupTreeTO> mGroups;
    /**
     * Ids to pre-tick; they are read only while the constructor runs.
     */
    private List<Long> selectedItems;
    /**
     * Indices into mGroups of the ticked rows; this set is the only selection state once the
     * adapter is built.
     */
    private final Set<Integer> selectedListIndex;

    /**
     * The header is the only row at position 0; every other position is a content row.
     */
    private final static int HEADER_VIEW_TYPE = 1;
    private final static int CONTENT_VIEW_TYPE = 2;

    public GroupsRecyclerViewAdapter(List<OrganizationGroupTreeTO> items, @NonNull List<Long> selectedItems, GroupsFragment.OnGroupsFragmentInteractionListener listener) {
        mGroups = items;
        this.selectedItems = selectedItems;
        selectedListIndex = new HashSet<>();
        initSelectedItems();
    }

    /**
     * Matches ids against each entry. For example, entries with ids [4, 8, 15] and selected [8]
     * give indices {1}, so the row at adapter position 2 starts ticked.
     */
    private void initSelectedItems() {
        for (int index = 0; index < this.mGroups.size(); index++) {
            if (this.selectedItems.contains(this.mGroups.get(index).getOrganizationId())) {
                this.selectedListIndex.add(index);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header.
        return mGroups.size() + 1;
    }

    public List<OrganizationGroupTreeTO> getSelectedGroups() {
        // Returns null rather than an empty list when nothing is ticked. The order follows the
        // HashSet, not the display order.
        if (selectedListIndex.size() > 0) {
            List<OrganizationGroupTreeTO> selectedGroups = new ArrayList<>(selectedListIndex.size());
            for (Integer index : selectedListIndex) {
                selectedGroups.add(mGroups.get(index));
            }
            return selectedGroups;
        } else {
            return null;
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            // Shifts past the header so the row at position 1 shows mGroups[0].
            final int positionInList = position - 1;
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            StringBuilder sb = new StringBuilder();
            itemHolder.mItem = mGroups.get(positionInList);
            // Each tree level adds three non-breaking spaces before the name; for example, an
            // entry at level 2 is indented by six.
            for (int i = 0; i < itemHolder.mItem.getTreeLvl(); i++) {
                sb.append(SEPARATOR);
            }
            sb.append(mGroups.get(positionInList).getName());

            itemHolder.mTextContentView.setText(sb);
            // Views are recycled, so the check mark is reset from selectedListIndex on every bind
            // rather than left from a previous row.
            if (selectedListIndex.contains(positionInList)) {
                itemHolder.mTextContentView.setChecked(true);
            } else {
                itemHolder.mTextContentView.setChecked(false);
            }

            // The listener captures this row's list index and keeps the view and the index set in
            // step on each tap.
            itemHolder.mTextContentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckedTextView ctv = (CheckedTextView) v;
                    if (ctv.isChecked()) {
                        //item was selected, so we need to remove it from list
                        ctv.setChecked(false);
                        selectedListIndex.remove(positionInList);
                    } else {
                        //item was selected
                        ctv.setChecked(true);
                        selectedListIndex.add(positionInList);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the two types returned by getItemViewType reach this method, so the null branch is
        // not taken.
        if (viewType == HEADER_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_header_filter, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == CONTENT_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_filter_multiple, parent, false);
            return new ItemViewHolder(view);
        } else
            return null;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return HEADER_VIEW_TYPE;
        } else {
            return CONTENT_VIEW_TYPE;
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;

        public HeaderViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = (TextView) view.findViewById(R.id.filterGroupsHeaderTextView);
            // The header text is set once, when the holder is created, because it never changes.
            mContentView.setText(view.getResources().getString(R.string.filter_choose_groups));
        }

    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final CheckedTextView mTextContentView;
        /**
         * The entry last bound to this row; onBindViewHolder sets it.
         */
        public OrganizationGroupTreeTO mItem;

        public ItemViewHolder(View view) {
            super(view);
            mTextContentView = (CheckedTextView) view.findViewById(R.id.filterContentTextView);
        }

    }
}
