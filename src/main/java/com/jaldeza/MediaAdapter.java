/*
 * Shows recipe media as cards with rating, thumbnail, title and a favourite toggle, and opens the
 * detail screen when a card is tapped. Each updateStatus request captures the current generation
 * stamp. Its callback posts back to the main thread and does nothing there if setItems has
 * replaced the list since. On the list tagged "FavoriteActivity", a successful update removes the
 * row and offers an undo snackbar, which re-adds the favourite and reinserts the row through
 * addItem. After the detail screen returns its result, handleDetailResult must be called so that a
 * non-cancelled result denies the remembered item.
 */
package com.jaldeza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ebooklib.engine.vypechka_20.R;
import com.google.android.material.snackbar.Snackbar;
import com.jaldeza.content.ContentRepository;
import com.jaldeza.content.Media;
import com.jaldeza.content.ModerationCallback;
import com.jaldeza.content.ModerationStatus;
import com.jaldeza.server.models.RecipesRating;
import com.jaldeza.tools.FavoritesManager;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

    /**
     * Rows in display order. setItems replaces the whole list, and addItem and the status
     * callbacks edit it in place on the main thread.
     */
    private List<MediaItem> items = new ArrayList<>(0);
    ContentRepository mediaStore;
    /**
     * Highest position that has played the slide-in so far; it starts at -1 so that position 0
     * animates on its first bind.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Stamp that callbacks compare with the snapshot they captured; setItems takes a new
     * System.nanoTime value, so answers meant for a replaced list are dropped.
     */
    private long generation = System.nanoTime();
    /**
     * Bound to the main looper, so callback work that touches items or notifies the adapter runs
     * on the UI thread whatever thread the repository calls back on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while attached and null after detaching; it serves as the snackbar anchor and supplies
     * the tag and context the status callbacks read.
     */
    private RecyclerView recyclerView;
    /**
     * Rating data looked up by media id in bindCell; null until setRatings is called.
     */
    private RecipesRating ratings;
    /**
     * Time in ms of the last accepted row tap, shared by every row.
     */
    private long lastClickTime = 0;
    /**
     * Item whose detail screen was opened last, held until handleDetailResult consumes it.
     */
    private MediaItem pendingItem;

    public MediaAdapter(Activity activity) {
        mediaStore = ContentRepository.getInstance();
    }

    /**
     * Reinserts item at position for the snackbar's undo, then asks the repository to set it back
     * to UNMODERATED. Success needs no UI change. On failure the error dialog shows and the row is
     * taken out again, unless the list has been replaced meanwhile.
     */
    private void addItem(final Context context, final MediaItem item, final int position) {

        final long snapshot = generation;

        items.add(position, item);

        notifyItemInserted(position);

        mediaStore.updateStatus(item.media, ModerationStatus.UNMODERATED, new ModerationCallback() {

            @Override
            public void onStatusUpdated(Media media, ModerationStatus newStatus) {
                // Intentionally ignored.
            }

            @Override
            public void onUpdateFailed(Media media, final Exception e) {

                postToMain(new Runnable() {
                    @Override
                    public void run() {

                        // A different generation means setItems replaced the list, so this item
                        // and its index no longer belong to the rows on screen.
                        if (snapshot != generation) {
                            return;
                        }

                        showErrorDialog(context, e);

                        // The index is looked up again, since other rows may have moved the item.
                        final int index = items.indexOf(item);

                        if (index != -1) {
                            items.remove(index);
                            notifyItemRemoved(index);
                        }

                    }

                });

            }

        });

    }

    /**
     * Marks the item loading, sends status to the repository and rebinds the row so its spinner
     * shows. Success clears the flag and, on the favourites list, removes the row with an undo
     * snackbar. Failure clears the flag, rebinds, logs and shows the error dialog. An exception
     * thrown while the request is being issued is logged and shown the same way.
     */
    private void setModerationStatus(final Context context, final MediaItem item,
                                     ModerationStatus status) {

        final long snapshot = generation;

        try {

            // Loading is set before the request is issued, so that a callback which answers at
            // once clears it for good.
            item.loading = true;

            mediaStore.updateStatus(item.media, status, new ModerationCallback() {

                @Override
                public void onStatusUpdated(Media media, ModerationStatus newStatus) {

                    // Cleared on the callback's own thread before the post, so any rebind that
                    // runs afterwards already sees false.
                    item.loading = false;

                    postToMain(new Runnable() {
                        @Override
                        public void run() {

                            if (snapshot != generation) {
                                return;
                            }

                            // Removal and the undo snackbar apply only when the list is tagged as
                            // the favourites screen. Any other list only rebinds the row so the
                            // spinner hides.
                            if (recyclerView == null || !"FavoriteActivity".equals(recyclerView.getTag())) {
                                notifyItemChanged(items.indexOf(item));
                                return;
                            }

                            // The index is looked up again because items may have moved since the
                            // request began. An item already removed by an earlier answer is left.
                            final int indexOf = items.indexOf(item);

                            if (indexOf == -1) {
                                return;
                            }

                            items.remove(indexOf);

                            notifyItemRemoved(indexOf);

                            // Anchored on the list itself, which is why the null check on
                            // recyclerView above must come first.
                            final Snackbar snackbar = Snackbar.make(recyclerView,
                                    context.getString(R.string.moderated_snackbar_text), Snackbar.LENGTH_LONG);

                            snackbar.setAction(android.R.string.cancel, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // Undo restores the row only while the list is still the one
                                    // it was removed from; the snackbar is dismissed in both
                                    // cases.
                                    if (snapshot == generation) {

                                        // The favourite is restored first, then addItem puts the
                                        // row back at its old index and resets the status to
                                        // UNMODERATED.
                                        FavoritesManager.getInstance().addFavorite(item.media, context);

                                        addItem(context, item, indexOf);

                                    }

                                    snackbar.dismiss();

                                }

                            });

                            snackbar.show();

                        }

                    });

                }

                @Override
                public void onUpdateFailed(Media media, final Exception e) {

                    item.loading = false;

                    postToMain(new Runnable() {
                        @Override
                        public void run() {

                            if (snapshot != generation) {
                                return;
                            }

                            // Rebinding hides the spinner now that loading is false; the row stays
                            // where it is.
                            notifyItemChanged(items.indexOf(item));

                            Log.e("RecyclerViewAdapter", "Error while building update WS", e);

                            showErrorDialog(context, e);

                        }

                    });

                }

            });

            // Runs right after the request is issued, so the row rebinds with loading true and
            // shows its spinner.
            notifyItemChanged(items.indexOf(item));

        } catch (Exception e) {

            Log.e("RecyclerViewAdapter", "Error while building update WS", e);

            showErrorDialog(context, e);

        }

    }

    /**
     * An IOException, thrown directly or set as the cause, gives the connection text. Any other
     * exception gives its localized message. Either text is then placed into the dialog's
     * formatted message.
     */
    private void showErrorDialog(Context context, Exception e) {

        String message;

        if (e instanceof IOException || e.getCause() instanceof IOException) {
            message = context.getString(R.string.error_connection_message);
        } else {
            message = e.getLocalizedMessage();
        }

        new AlertDialog.Builder(context).setTitle(R.string.error_dialog_title)
                .setMessage(context.getString(R.string.error_dialog_message, message))
                .setPositiveButton(android.R.string.ok, null)
                .show();

    }

    // == Helpers ==

    private void animateIn(View viewToAnimate, int position) {
        // Here you apply the animation when the view is bound
        if (position > lastAnimatedPosition) {
            // Only positions past the furthest one animated so far slide in. For example, once
            // rows 0 to 5 are bound the mark is 5: rebinding row 3 while scrolling back plays
            // nothing, while row 6 animates and moves the mark to 6.
            Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.slide_in_bottom);
            viewToAnimate.startAnimation(animation);
            lastAnimatedPosition = position;
        }
    }

    private void postToMain(Runnable runnable) {
        // Handler.post always queues the runnable behind pending main-thread work and never runs
        // it inline, even when called from the main thread.
        mainHandler.post(runnable);
    }

    // == Adapter overrides ==


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCell(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        bindCell(holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // The reference is cleared only when detaching from the view it points to; detaching from
        // any other view leaves it in place.
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null;
        }
    }

    @Override
    public void onViewRecycled(MediaViewHolder holder) {
        // A recycled view may still be running its slide-in; clearing the animation keeps it from
        // carrying over to the next row bound into this holder.
        clearCellAnimation(holder);
    }

    // == Others ==

    public MediaViewHolder createCell(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the view itself; the parent still
        // supplies the layout params.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_cell, parent, false);

        return new MediaViewHolder(v);

    }

    /**
     * Fills one row. The rating and voter count come from ratings when it holds this recipe's id,
     * and are zero otherwise. The spinner follows the loading flag. The thumbnail loads through
     * Picasso. Then come the title, the heart state and the click handlers, and finally the
     * slide-in.
     */
    public void bindCell(MediaViewHolder holder, int position) {

        final MediaItem item = items.get(position);

        /* Ставим рейтинг рецепту. */

        if (ratings != null && ratings.contains(item.media.getId())) {

            RecipesRating.RecipeRating ratingItem = ratings.getRating(item.media.getId());

            holder.ratingCountView.setText(String.valueOf(ratingItem.voterCount));

            holder.ratingBar.setRating(ratingItem.averageRating);

        } else {

            holder.ratingBar.setRating(0);

            holder.ratingCountView.setText("0");

        }

        /* Лоадер видимый только при взаимодействии с вебсервисом. */

        holder.loader.setVisibility(item.loading ? View.VISIBLE : View.GONE);

        /* Иконка рецепта. */

        holder.thumbnail.setImageDrawable(null);

        // The drawable was cleared just before, so a recycled holder shows no earlier recipe's
        // image while Picasso loads this one.
        Picasso.with(holder.itemView.getContext()).load(item.media.getImagePath()).into(holder.thumbnail);

        /* Заголовок рецепта. */

        holder.titleView.setText(item.media.getTitle());

        /* Убрать рецепт из Избранного, добавить. */

        Context context = holder.itemView.getContext().getApplicationContext();

        // The heart state is read from FavoritesManager at every bind, so it reflects changes made
        // elsewhere once the row rebinds.
        holder.favoriteButton.setBackgroundResource(FavoritesManager.getInstance().isFavorite(item, context)
                ? R.drawable.stiker_full_heart : R.drawable.stiker_empty_heart);

        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Context context = holder.itemView.getContext().getApplicationContext();

                if (FavoritesManager.getInstance().isFavorite(item, context)) {

                    FavoritesManager.getInstance().removeFavorite(item, context);

                    holder.favoriteButton.setBackgroundResource(R.drawable.stiker_empty_heart);

                    // Only on the favourites activity does unfavouriting also send DENIED, which
                    // removes the row if the list carries the matching tag.
                    if (holder.itemView.getContext() instanceof FavoriteActivity) {
                        setModerationStatus(holder.itemView.getContext(), item, ModerationStatus.DENIED);
                    }

                } else {

                    FavoritesManager.getInstance().addFavorite(item.media, context);

                    holder.favoriteButton.setBackgroundResource(R.drawable.stiker_full_heart);

                }

            }

        });

        /* Просмотреть рецепт. */

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap on any row within 1000 ms of the last accepted tap is ignored. For
                // example, after a tap is accepted at t=0, a tap at 800 returns at once, while a
                // tap at 1200 opens the detail screen and moves the mark.
                if (System.currentTimeMillis() - lastClickTime < 1000) {
                    return;
                } else {
                    lastClickTime = System.currentTimeMillis();
                }

                // The row's context must be an Activity, both for this cast and for
                // startActivityForResult.
                final Activity activity = (Activity) holder.itemView.getContext();

                final Intent modernOpenIntent = new Intent(activity, DetailActivity.class);

                modernOpenIntent.putExtra("extra_media", item.media);

                // The thumbnail is shared with the detail screen under the transition name
                // "thumb".
                final ActivityOptionsCompat optionsCompat =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(activity, holder.thumbnail, "thumb");

                // Remembered before launch so handleDetailResult can act on it; opening a second
                // detail screen before the result arrives overwrites it.
                pendingItem = item;

                // Request code 2 comes back with the result to the hosting activity.
                activity.startActivityForResult(modernOpenIntent, 2, optionsCompat.toBundle());

            }

        });

        animateIn(holder.itemView, position);

    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clearCellAnimation(MediaViewHolder holder) {
        holder.itemView.clearAnimation();
    }

    /**
     * The new MediaItems all start with loading false, and the new generation makes every pending
     * callback for the old list return without effect.
     */
    public void setItems(List<Media> mediaList) {
        generation = System.nanoTime();
        this.items = MediaItem.fromMedia(mediaList);
        notifyDataSetChanged();
    }

    public void setRatings(RecipesRating ratings) {
        this.ratings = ratings;
        // Rebinds everything because any row's rating may have changed.
        notifyDataSetChanged();
    }

    /**
     * Pairs a Media with the per-row loading flag that the adapter sets around status requests.
     */
    public static class MediaItem {

        public Media media;

        public boolean loading = false;

        public MediaItem(Media media) {
            this.media = media;
        }

        /**
         * Wraps each Media in its original order; an empty list gives an empty list.
         */
        public static List<MediaItem> fromMedia(List<Media> mediaList) {
            List<MediaItem> outputList = new ArrayList<>(mediaList.size());
            for (Media media : mediaList) {
                outputList.add(new MediaItem(media));
            }
            return outputList;
        }

    }

    /**
     * Looks up each child view once per inflated cell, so that bindCell only has to set values.
     */
    public static class MediaViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;

        public TextView titleView;

        public ImageButton favoriteButton;

        public View container;

        public View loader;

        public AppCompatRatingBar ratingBar;

        public TextView ratingCountView;

        public MediaViewHolder(View view) {
            super(view);
            thumbnail = view
                    .findViewById(R.id.recycler_view_cell_image_view);
            titleView = view
                    .findViewById(R.id.recycler_view_cell_title_tv);
            favoriteButton = view.findViewById(R.id.heart_btn);
            container = view.findViewById(R.id.recycler_view_container);

            loader = view.findViewById(R.id.recycler_view_loader);

            ratingCountView = view.findViewById(R.id.ratingBar_count);

            ratingBar = view.findViewById(R.id.ratingBar_indicator);

        }

    }

    /**
     * Consumes pendingItem whatever the result, so each detail screen that was opened acts at most
     * once. Any result other than RESULT_CANCELED sends DENIED for that item, using the attached
     * list's context. When no list is attached, nothing is sent.
     */
    public void handleDetailResult(int resultCode) {

        MediaItem item = pendingItem;

        pendingItem = null;

        if (item != null && resultCode != Activity.RESULT_CANCELED && recyclerView != null) {

            setModerationStatus(recyclerView.getContext(), item, ModerationStatus.DENIED);

        }

    }

}
