/*
 * Shows search results in a list and passes the tapped FindResultItem to the listener. updateQuery
 * clears the list for an empty query. Otherwise it runs the search and replaces the whole list
 * with each answer, and one search can bring two answers. Each row shows the title with the
 * matched keyword underlined, the source name, a text snippet and a rounded icon. Local and remote
 * results are laid out differently.
 */
package com.jaldeza.c;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ebooklib.engine.vypechka_20.R;
import com.jaldeza.server.models.FindResultItem;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ResultViewHolder> {

    private Context context;

    private OnItemClickListener listener;

    private List<FindResultItem> results;

    public SearchResultsAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Writes the query to standard output only; nothing is searched or changed.
     */
    public void logSubmittedQuery(String query) {
        System.out.println("onQueryTextSubmit: " + query);
    }

    public void updateQuery(String query) {
        // An empty query empties the list at once and starts no search.
        if (query.length() < 1) {
            results = null;
            notifyDataSetChanged();
            return;
        }
        // The device's default language code is sent along with the query.
        SearchManager.getInstance().search(query, Locale.getDefault().getLanguage(), context,
                new SearchManager.SearchCallback() {
            @Override
            public void onResults(List<FindResultItem> list) {
                // Each answer replaces the list wholesale, so a remote answer that follows the
                // local one replaces it on screen.
                SearchResultsAdapter.this.results = list;
                notifyDataSetChanged();
            }

            @Override
            public void onError(String keyword, Throwable error) {

            }
        });

    }

    @Override
    public int getItemCount() {
        // Zero rows before the first answer and after the list is cleared.
        return results == null ? 0 : results.size();
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createResultView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ResultViewHolder holder, int position) {
        bindResult(holder, position);
    }

    public interface OnItemClickListener {
        void onItemClick(FindResultItem item);
    }

    /**
     * An inner class, so the click handler reads the adapter's current results and listener.
     */
    public class ResultViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public TextView bodyView;

        public TextView sourceView;

        public ImageView imageView;

        public ImageView localIcon;

        public ResultViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_recipe_preview);
            bodyView = itemView.findViewById(R.id.tv_recipe_body_preview);
            sourceView = itemView.findViewById(R.id.tv_zbirka_name);
            imageView = itemView.findViewById(R.id.iv_recipe_img);
            localIcon = itemView.findViewById(R.id.iv_recipe_is_local);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is NO_POSITION (-1) while the list is being replaced or
                    // cleared, and the tap is then ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && results != null)
                        listener.onItemClick(results.get(position));
                }
            });
        }

    }

    // == Others ==

    public ResultViewHolder createResultView(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recipe_search_preview_item, parent, false);

        return new ResultViewHolder(v);

    }

    public void bindResult(ResultViewHolder holder, final int position) {

        // results is non-null here, since getItemCount returns 0 while it is null.
        FindResultItem item = results.get(position);

        CharSequence text;

        // The keyword is matched case-insensitively against the title. For example, title "Apple
        // Pie" with keyword "pie" gives keywordStart=6 and the result "Apple <u>Pie</u>".
        int keywordStart = item.getTitle().toLowerCase().indexOf(item.getKeyWord());

        // indexOf looks for the keyword exactly as given, so a keyword with capitals cannot match
        // the lowercased title, and the title then shows plain. Only the first occurrence is
        // underlined.
        if (keywordStart == -1) {
            text = TextUtils.htmlEncode(item.getTitle());
        } else {
            // Each of the three pieces is escaped on its own, so the inserted u tags are the only
            // markup.
            text = TextUtils.htmlEncode(item.getTitle().substring(0, keywordStart)) + "<u>"
                    + TextUtils.htmlEncode(item.getTitle().substring(keywordStart, keywordStart + item.getKeyWord().length())) + "</u>"
                    + TextUtils.htmlEncode(item.getTitle().substring(keywordStart + item.getKeyWord().length()));
        }

        // The title goes through Html.fromHtml, so markup characters already in the title are
        // escaped first and show as they are.
        holder.titleView.setText(Html.fromHtml("<p>" + text + "</p>"));

        holder.sourceView.setText(item.getName());

        holder.bodyView.setText(item.getText());

        // 70 dp converted to pixels. For example, density 2.0 gives 140 px with corner radius 5.
        int imageSize = (int) (70 * holder.itemView.getContext().getResources().getDisplayMetrics().density);

        // Integer division; for example, a 70-pixel image at density 1.0 gives a radius of 2.
        int cornerRadius = imageSize / 25;

        // The system property "recipes.media.url" points sibling apps' icons at another server.
        Picasso.with(holder.itemView.getContext())
                .load(item.isLocal() ? item.getIconFilename() : System.getProperty("recipes.media.url", "https://media-host.example:443") + item.getIconFilename())
                .resize(imageSize, imageSize)
                .transform(new RoundedCornersTransformation(cornerRadius, 0)).centerCrop()
                .into(holder.imageView);

        // Local results hide the remote badge and the source name and allow two body lines; remote
        // results show both and allow one line.
        if (item.isLocal()) {
            holder.localIcon.setVisibility(View.GONE);
            holder.sourceView.setVisibility(View.GONE);
            holder.bodyView.setMaxLines(2);
        } else {
            holder.localIcon.setVisibility(View.VISIBLE);
            holder.sourceView.setVisibility(View.VISIBLE);
            holder.bodyView.setMaxLines(1);
        }

    }

}
