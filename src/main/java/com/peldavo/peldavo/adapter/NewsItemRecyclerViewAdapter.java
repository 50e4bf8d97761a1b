/*
 * Shows news items from GetNewsItems in a RecyclerView: one loading row until the fetch completes,
 * then one row per item plus at most one expanded WebView row directly beneath the selected item.
 * The field selected holds that item's list index, or -1 when nothing is open, and the item count,
 * the view types and every position-to-index mapping depend on it. Events from the fetch reach
 * eventOccured, which stops any swipe spinner and rebinds every row. Tapping a row toggles its
 * expansion through notifyItemRemoved and notifyItemInserted.
 */
package com.peldavo.peldavo.adapter;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.method.GetNewsItems;
import com.peldavo.peldavo.data.type.NewsItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

public class NewsItemRecyclerViewAdapter extends BaseRecyclerViewAdapter implements MethodEvent.MethodEventListener {

    private final Context context;

    private SimpleDateFormat mDateFormatter;
    private GetNewsItems method;
    private SwipeRefreshLayout mSwipeRefresh;

    /**
     * List index of the expanded item, or -1 for none; its expansion sits at position selected +
     * 1, so with selected = 2 positions 0 to 2 show items 0 to 2, position 3 is the expansion and
     * position 4 shows item 3.
     */
    int selected = -1;

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    static int ITEM_TYPE     = 1;
    static int EXPANDED_TYPE = 2;

    /**
     * Template cache, filled on the first successful wrapHTML call and reused afterwards.
     */
    String mHTMLWrapper = null;

    public NewsItemRecyclerViewAdapter(Context context) {
        this.context = context;
        mDateFormatter = new SimpleDateFormat("M/d/yy");
        method = new GetNewsItems();
        method.addMethodEventListener(this);
        // The fetch starts here, so until it completes getItemCount reports the single loading
        // row.
        method.run();
    }

    @Override
    public int getItemViewType(int position) {
        if (method.isComplete()) {
            if (selected != -1 && position == selected + 1) {
                return EXPANDED_TYPE;
            }
            return ITEM_TYPE;
        }
        // Until the fetch completes, the list is a single loading row.
        return CELL_PROGRESS_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int item_type) {
        if (item_type == CELL_PROGRESS_TYPE) {
            // loading
            return super.onCreateViewHolder(parent, item_type);
        } else if (item_type == EXPANDED_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_news_expansion, parent, false);
            return new ExpandedViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_news_item, parent, false);
            return new ItemViewHolder(view);
        }
    }

    /**
     * Loads the template once, joining its lines without line breaks because readLine strips them,
     * then puts the story in place of every marker.
     */
    private String wrapHTML(String html) {
        if (mHTMLWrapper == null) {
            try {
                StringBuilder buf = new StringBuilder();
                InputStream templateStream = context.getAssets().open("news/newsitem_template.html");
                BufferedReader in = new BufferedReader(new InputStreamReader(templateStream, "UTF-8"));
                String str;

                while ((str = in.readLine()) != null) {
                    buf.append(str);
                }
                in.close();
                mHTMLWrapper = buf.toString();
            } catch (IOException ex) {
                // The cache stays null on failure, so the next call tries to load the template
                // again.
                return html;
            }
        }
        return mHTMLWrapper.replace("<!--story-->", html);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, final int position) {
        if (!method.isComplete()) {
            return;
        }
        if (selected != -1 && position == selected + 1) {
            // expanded row
            NewsItem selectedItem = method.getList().get(position - 1);
            ExpandedViewHolder holder = (ExpandedViewHolder) baseHolder;
            holder.mItem = selectedItem;
            String normalizedHTML = wrapHTML(holder.mItem.getHtml());
            // Relative links in the story resolve against this base URL.
            holder.mWebView.loadDataWithBaseURL("http://www.bookshelf.example/", normalizedHTML, "text/html", "UTF-8", "");
        } else {
            // regular item row
            int index = position;
            // Rows after the expansion are shifted down one place; with selected = 2, position 4
            // maps to index 3, while position 2 keeps index 2.
            if (selected != -1 && position > selected) {
                index = position - 1;
            }
            NewsItem item = method.getList().get(index);

            ItemViewHolder holder = (ItemViewHolder) baseHolder;
            holder.mItem = item;
            holder.mTitleView.setText(holder.mItem.getTitle());
            holder.mCategoryView.setText(holder.mItem.getCategory());
            holder.mDateView.setText(mDateFormatter.format(holder.mItem.getTimestamp()));

            // Shading follows adapter position, so rows below an open expansion swap shade
            // relative to their item index.
            if ((position % 2) != 0) {
                baseHolder.itemView.setBackgroundColor(context.getResources().getColor(R.color.cell_alt_background));
            } else {
                baseHolder.itemView.setBackgroundColor(context.getResources().getColor(R.color.cell_background));
            }

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's place is its item's list index, which it has once any open
                    // expansion is removed first; tapping the row that is already open only
                    // closes it, and tapping another row opens a new one beneath it.
                    int removePosition = selected;
                    // Looks up the bound item instead of using the captured position, which shifts
                    // when the expansion opens or closes.
                    int clickedIndex = method.getList().indexOf(holder.mItem);

                    // remove previous
                    if (selected != -1) {
                        selected = -1;
                        notifyItemRemoved(removePosition + 1);
                        Log.d("LT", "remove " + (removePosition + 1));
                    }
                    // With item 2 open, tapping item 2 removes position 3 and stops; tapping item
                    // 5 removes position 3, then sets selected to 5 and inserts at 6.
                    if (removePosition != clickedIndex) {
                        selected = clickedIndex;
                        notifyItemInserted(clickedIndex + 1);
                        Log.d("LT", "added " + (clickedIndex + 1));
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if (method.isComplete()) {
            int count = method.getCount();
            // One extra row for the open expansion.
            return selected != -1 ? count + 1 : count;
        }
        return 1;
    }

    public void refresh(SwipeRefreshLayout swipeRefresh) {
        // Kept so eventOccured can stop this layout's spinner once the refreshed data arrives.
        mSwipeRefresh = swipeRefresh;
        method.refresh();
    }

    /**
     * From MethodEventListener
     */
    @Override
    public void eventOccured(MethodEvent event) {
        // Only refresh sets the layout, so the selection is cleared only after a refresh, when row
        // positions may no longer match the new list.
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(false);
            mSwipeRefresh = null;
            selected = -1;
        }
        notifyDataSetChanged();
    }

    /**
     * Holder for the expansion row; mItem is set on each bind.
     */
    public class ExpandedViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final WebView mWebView;
        public NewsItem mItem;

        public ExpandedViewHolder(View view) {
            super(view);
            mView = view;
            mWebView = (WebView) view.findViewById(R.id.webview);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mWebView.toString() + "'";
        }
    }


    /**
     * Holder for a regular row; mItem is set on each bind and read by the click listener to find
     * the row's list index.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;
        public final TextView mCategoryView;
        public final TextView mDateView;
        public NewsItem mItem;

        public ItemViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = (TextView) view.findViewById(R.id.title);
            mCategoryView = (TextView) view.findViewById(R.id.category);
            mDateView = (TextView) view.findViewById(R.id.date);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }
}
