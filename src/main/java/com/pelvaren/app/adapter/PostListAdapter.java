/*
 * Shows a list of stored Article rows in a RecyclerView by inflating post_list_row and filling its
 * title and excerpt text views. The adapter keeps the list passed in by reference, so callers
 * change what is shown by changing that list and then notifying the adapter.
 */
package com.pelvaren.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvaren.app.R;
import com.pelvaren.app.greendao.Article;

import java.util.List;

/**
 * Rows of the post list: each article's title and excerpt.
 */
public class PostListAdapter extends RecyclerView.Adapter<PostListAdapter.ViewHolder> {

    private Context context;
    /**
     * Not copied, so getItemCount and binding always read the caller's current contents.
     */
    private List<Article> items;

    public PostListAdapter(Context context, List<Article> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the row's layout params apply.
        View view = LayoutInflater.from(context).inflate(R.layout.post_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Article article = items.get(position);
        holder.title.setText(article.getTitle());
        holder.excerpt.setText(article.getExcerpt());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView excerpt;

        public ViewHolder(View view) {
            super(view);
            // Looked up once per holder, so binding a recycled row does no further findViewById.
            title = (TextView) view.findViewById(R.id.title);
            excerpt = (TextView) view.findViewById(R.id.excerpt);
        }
    }
}
