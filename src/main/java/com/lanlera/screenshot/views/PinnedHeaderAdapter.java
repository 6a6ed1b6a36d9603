package com.lanlera.screenshot.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

/**
 * Wraps a grid adapter and puts one header row, spanning the whole grid, in front of each section.
 */
public class PinnedHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = Integer.MIN_VALUE;

    private final Context context;
    private final int sectionLayoutId;
    private final int sectionTextId;
    private final RecyclerView.Adapter base;
    private SectionItem[] sections = new SectionItem[0];

    public static class SectionItem {
        private final int offset;
        private final String text;
        private int position;

        public SectionItem(int offset, String text) {
            this.offset = offset;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /** The adapter position of this section's header: its offset plus the headers before it. */
        public int getPosition() {
            return position;
        }
    }

    public PinnedHeaderAdapter(Context context, int sectionLayoutId, int sectionTextId,
                               RecyclerView recyclerView, RecyclerView.Adapter base) {
        this.context = context;
        this.sectionLayoutId = sectionLayoutId;
        this.sectionTextId = sectionTextId;
        this.base = base;
        base.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return isHeader(position) ? grid.getSpanCount() : 1;
                }
            });
        }
    }

    public void setSections(SectionItem[] items) {
        sections = items.clone();
        Arrays.sort(sections, (a, b) -> Integer.compare(a.offset, b.offset));
        for (int i = 0; i < sections.length; i++) {
            sections[i].position = sections[i].offset + i;
        }
    }

    public SectionItem getSectionAt(int position) {
        SectionItem found = null;
        for (SectionItem section : sections) {
            if (section.position > position) {
                break;
            }
            found = section;
        }
        return found;
    }

    private boolean isHeader(int position) {
        SectionItem section = getSectionAt(position);
        return section != null && section.position == position;
    }

    private int toBasePosition(int position) {
        int headers = 0;
        for (SectionItem section : sections) {
            if (section.position <= position) {
                headers++;
            }
        }
        return position - headers;
    }

    @Override
    public int getItemCount() {
        return base.getItemCount() + sections.length;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : base.getItemViewType(toBasePosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(context).inflate(sectionLayoutId, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }
        return base.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeader(position)) {
            ((TextView) holder.itemView.findViewById(sectionTextId)).setText(getSectionAt(position).getText());
        } else {
            base.onBindViewHolder(holder, toBasePosition(position));
        }
    }
}
