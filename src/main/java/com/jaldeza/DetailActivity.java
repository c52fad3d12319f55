/*
 * Shows one recipe passed in the launching intent: a blurred header image, a title, then a
 * vertical run of blocks that are either bundled images or text, with favorite, share and rating
 * controls and a bottom banner ad. onCreate reads the recipe, lists the bundled images, starts the
 * header load and builds the blocks, then reveals the button bar once the entry transition is
 * done. Favorite changes go through FavoritesManager, and a removal reports result 115 to the
 * caller. Ratings are sent to RecipesServer and, on success, saved through RatingManager.
 * onDestroy releases views and nulls the recipe so that late callbacks stop.
 */
package com.jaldeza;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.Transition;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.ebooklib.engine.vypechka_20.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jaldeza.a.RatingManager;
import com.jaldeza.c.SearchManager;
import com.jaldeza.content.Media;
import com.jaldeza.server.RecipesServer;
import com.jaldeza.tools.Analytics;
import com.jaldeza.tools.DisplayUtils;
import com.jaldeza.tools.FavoritesManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

public class DetailActivity extends BaseActivity implements View.OnClickListener {

    ImageView mediaThumbnail;
    LinearLayout contentLayout;
    ImageButton likeButton;
    ImageButton shareButton;
    LinearLayout buttonContainer;
    RatingBar ratingBar;
    TextView rateText;

    /**
     * Set in onCreate from the intent and cleared in onDestroy; the rating success callback checks
     * it for null for that reason.
     */
    private Media recipe;
    /**
     * File names found under assets/images, filled in onCreate before the blocks are built;
     * hasAsset matches block names against it.
     */
    private List<String> assetImages;
    /**
     * Cache for the body font; loadTypeface creates it on first use so the title and every text
     * block share one instance.
     */
    private Typeface typeface = null;


    @Override
    protected void initViews() {
        mediaThumbnail = findViewById(R.id.detail_media_thumbnail);
        contentLayout = findViewById(R.id.content_rl);
        likeButton = findViewById(R.id.like_btn);
        shareButton = findViewById(R.id.share_btn);

        buttonContainer = findViewById(R.id.ll_detailactivity_btn_conteiner);
        ratingBar = findViewById(R.id.rating_bar);
        rateText = findViewById(R.id.tv_rate);

        likeButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        ratingBar.setEnabled(true);
    }

    /**
     * Adds the title and then one RelativeLayout per non-blank content entry, in list order. Each
     * wrapper is attached to contentLayout at once, so an image that finishes loading later still
     * lands in its own slot and the blocks keep the order of the content list.
     */
    private void addContentBlocks(Media recipe) {
        addTitle(recipe);
        for (int i = 0; i < recipe.getContent().size(); i++) {
            // Trimmed so that entries made only of whitespace are skipped and image names can
            // match the asset listing.
            final String asset = recipe.getContent().get(i).trim();
            if (!"".equals(asset)) {
                final ImageView imageView = new ImageView(getApplicationContext());
                final RelativeLayout layout = new RelativeLayout(getApplicationContext());
                contentLayout.addView(layout, new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // A block "xyz" matches the bundled file "xyz.png".
                String fileName = asset + ".png";

                // A block naming a bundled image is shown as that image, otherwise as text
                if (hasAsset(fileName)) {
                    // Width is fixed at 260dp; a target height of 0 lets Picasso keep the image's
                    // aspect ratio.
                    Picasso.with(getApplicationContext())
                            .load("file:///android_asset/images/" + fileName)
                            .resize(DisplayUtils.dpToPx(260L, getApplicationContext()), 0)
                            .into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // The view height is computed here: the screen width less both
                                    // side margins, divided by the drawable's width/height ratio,
                                    // then capped at 250dp. For example, a 1080px screen, 45px
                                    // margins and a 2:1 image give (1080 - 90) / 2 = 495px, which
                                    // stands unless it is above the cap.
                                    final int maxHeight = DisplayUtils.dpToPx(250L, getApplicationContext());

                                    int margin = DisplayUtils.dpToPx(15, getApplicationContext());

                                    float height = imageView.getDrawable().getIntrinsicHeight();
                                    float width = imageView.getDrawable().getIntrinsicWidth();
                                    float aspectRatio = width / height;
                                    int newHeight = (int) ((Resources.getSystem().getDisplayMetrics().widthPixels - margin * 2) / aspectRatio);

                                    layout.setPadding(0, margin, 0, margin);
                                    newHeight = newHeight > maxHeight ? maxHeight : newHeight;
                                    // The ImageView joins its wrapper only on success, so a failed
                                    // load leaves no empty image view behind.
                                    layout.addView(imageView,
                                            new RelativeLayout.LayoutParams(
                                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                                    newHeight));
                                }

                                @Override
                                public void onError() {
                                    // Falls back to the block's trimmed text, without passing it
                                    // through cleanText, when the listed asset fails to load.
                                    addTextBlock(asset, layout);
                                }
                            });
                } else {
                    addTextBlock(cleanText(asset), layout);
                }
            }
        }
    }

    /**
     * Each text block uses the body size from resources, the shared font and 10px of extra line
     * spacing on top of the normal spacing.
     */
    private void addTextBlock(String text, RelativeLayout layout) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.recipe_body_text_size));
        textView.setTypeface(loadTypeface());
        textView.setLineSpacing(10f, 1f);
        layout.addView(textView);
    }

    /**
     * Only the show case animates: scale and alpha go to 1 over 300ms with an overshoot, drawn on
     * a hardware layer. Hiding sets GONE at once with no animation.
     */
    private void animateVisibility(boolean show, final View view) {
        if (show) {
            androidx.core.view.ViewCompat.animate(view)
                    .scaleX(show ? 1.0f : 0.0f)
                    .scaleY(show ? 1.0f : 0.0f)
                    .alpha(show ? 1.0f : 0.0f)
                    .setDuration(300)
                    .setInterpolator(new AnticipateOvershootInterpolator())
                    .withLayer()
                    .start();
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Collapses runs of blank lines into single newlines and drops one leading newline.
     */
    private String cleanText(String text) {
        // replaceAll works on non-overlapping pairs, so one pass turns "\n\n\n" into "\n\n". The
        // loop repeats until no pair is left, ending with "\n".
        while (text.contains("\n\n")) {
            text = text.replaceAll("\n\n", "\n");
        }
        if (text.startsWith("\n")) {
            text = text.substring(1);
        }
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 2);
        }
        return text;
    }

    /**
     * The title goes first in contentLayout, using the title dimension and the shared font in
     * bold.
     */
    private void addTitle(Media recipe) {
        TextView textView = new TextView(this);
        textView.setText(recipe.getTitle());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.recipe_title_text_size));
        textView.setTypeface(loadTypeface(), Typeface.BOLD);
        contentLayout.addView(textView);
    }

    /**
     * Exact, case-sensitive match on the file name, including its .png extension.
     */
    private boolean hasAsset(String fileName) {
        return assetImages.contains(fileName);
    }

    /**
     * Sets the heart to full or empty from the stored favorite state. It is called once in
     * onCreate; after that toggleFavorite keeps the icon in step.
     */
    private void showFavoriteState() {
        if (FavoritesManager.getInstance().isFavorite(recipe, getApplicationContext())) {
            likeButton.setBackgroundResource(R.drawable.stiker_full_heart_vert);
        } else {
            likeButton.setBackgroundResource(R.drawable.stiker_empty_heart_vert);
        }
    }

    private Typeface loadTypeface() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/new_channel.ttf");
        }
        return typeface;
    }

    private void showButtons() {
        animateVisibility(true, buttonContainer);
    }

    private void hideButtons() {
        animateVisibility(false, buttonContainer);
    }

    /**
     * The icon is switched before the store call. Removing a favorite also sets result 115, which
     * FavoriteActivity checks to refresh its list; adding sets no result.
     */
    private void toggleFavorite() {
        if (FavoritesManager.getInstance().isFavorite(recipe, getApplicationContext())) {
            likeButton.setBackgroundResource(R.drawable.stiker_empty_heart_vert);
            FavoritesManager.getInstance().removeFavorite(recipe, getApplicationContext());
            setResult(115);
        } else {
            likeButton.setBackgroundResource(R.drawable.stiker_full_heart_vert);
            FavoritesManager.getInstance().addFavorite(recipe, getApplicationContext());
        }
    }

    /**
     * Sends a plain-text share with a localized lead-in, the recipe title and a store link whose
     * campaign parameter carries the recipe id. The app name goes in as the subject, and a
     * shareRecipe analytics event is logged after the chooser opens.
     */
    private void shareRecipe() {
        Intent share = new Intent(Intent.ACTION_SEND);

        share.setType("text/plain");
        String shareBody = getString(R.string.shared_recipe_text)
                + " " + recipe.getTitle() + "\n" +
                "https://play.google.com/store/apps/details?id=com.ebooklib.engine.vypechka_20&referrer=utm_source%3Dgoogle-play%26utm_medium%3Dorganic%26utm_campaign%3D"
                + recipe.getId();

        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(share, getString(R.string.share_via)));

        Analytics.startEvent("shareRecipe").send();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(this, R.layout.activity_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The launching intent must carry the recipe as a Serializable under "extra_media"; the
        // title, favorite state and content blocks all read from it.
        recipe = (Media) getIntent().getSerializableExtra("extra_media");
        setTitle(recipe.getTitle());
        showFavoriteState();
        try {
            // The listing must exist before addContentBlocks runs, because hasAsset reads it.
            assetImages = Arrays.asList(getAssets().list("images"));
        } catch (IOException ignored) {
        }

        // Shows the loaded thumbnail blurred in the header
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                // Blurs the loaded bitmap with radius 5 and sampling 1 and draws the result into
                // the header view.
                Blurry.with(getApplicationContext())
                        .radius(5)
                        .sampling(1)
                        .from(bitmap)
                        .into(mediaThumbnail);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };


        // Loads a copy 100px wide that keeps its aspect ratio, skipping Picasso's memory cache
        // lookup.
        Picasso.with(getApplicationContext())
                .load(recipe.getImagePath())
                .resize(100, 0)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(target);

        // Picasso holds a Target only weakly, so the tag keeps a strong reference until the load
        // finishes; onDestroy clears it.
        mediaThumbnail.setTag(target);
        addContentBlocks(recipe);
        loadBannerAd();

        // The button bar is revealed in one of three ways: right after onCreate when the caller
        // forces it, when the shared-element enter transition ends on Lollipop and up, or
        // otherwise right after onCreate through post.
        if (getIntent().hasExtra("KEY_FORCE_SHOW_TOP_BUTTONS") &&
                getIntent().getBooleanExtra("KEY_FORCE_SHOW_TOP_BUTTONS", false)) {
            buttonContainer.post(new Runnable() {
                @Override
                public void run() {
                    showButtons();
                }
            });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Transition sharedTransition = getWindow().getSharedElementEnterTransition();
            sharedTransition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    showButtons();
                    // Removed so the bar is revealed a single time, even if the transition runs
                    // again.
                    sharedTransition.removeListener(this);
                }

                @Override
                public void onTransitionCancel(Transition transition) {

                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });
        } else {
            buttonContainer.post(new Runnable() {
                @Override
                public void run() {
                    showButtons();
                }
            });
        }


        //*******Rating************
        if (RatingManager.getInstance(this).isRated(recipe.getId())) {
            float rating = RatingManager.getInstance(this).getRating(recipe.getId());
            ratingBar.setRating(rating);

            String rated = getResources().getString(R.string.rated_this_recipe) + " " + rating;
            rateText.setText(rated);
        }

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(final RatingBar ratingBar, final float rating, boolean fromUser) {

                Analytics.startEvent("onRatingChanged")
                        .put("id", recipe.getId())
                        .put("rating", rating)
                        .send();

                // Disabled while the request is in flight so another change cannot start a second
                // request; both callbacks enable it again.
                ratingBar.setEnabled(false);
                RecipesServer.getInstance().setRating(getPackageName(), recipe.getId(), rating, new RecipesServer.SetRatingCallback() {
                    @Override
                    public void onSuccess() {
                        // onDestroy nulls recipe, so a reply that arrives after the screen closes
                        // stops here.
                        if (recipe == null) return;
                        RatingManager.getInstance(DetailActivity.this)
                                .saveRating(recipe.getId(), recipe.getTitle(), rating);
                        Toast.makeText(DetailActivity.this, getString(R.string.rating_sent), Toast.LENGTH_SHORT)
                                .show();

                        // The label shows the value read back from RatingManager after saving, not
                        // the value passed to the listener.
                        float rating = RatingManager.getInstance(DetailActivity.this).getRating(recipe.getId());
                        String rated = getResources().getString(R.string.rated_this_recipe) + " " + rating;
                        rateText.setText(rated);

                        ratingBar.setEnabled(true);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Shows the throwable's text to the user and leaves the local rating store
                        // unchanged.
                        Toast.makeText(DetailActivity.this, "Error: " + t.toString(), Toast.LENGTH_SHORT)
                                .show();
                        ratingBar.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Clears the bitmap and the Picasso target tag and detaches the content views. recipe is
     * nulled last, after super, so pending rating callbacks stop.
     */
    @Override
    protected void onDestroy() {
        mediaThumbnail.setImageBitmap(null);
        mediaThumbnail.setTag(null);
        contentLayout.removeAllViewsInLayout();
        super.onDestroy();
        recipe = null;
    }

    /**
     * Dispatches the like and share buttons registered in initViews; other ids are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.like_btn:
                toggleFavorite();
                break;
            case R.id.share_btn:
                shareRecipe();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            exitWithAnimation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        exitWithAnimation();
        super.onBackPressed();
    }

    /**
     * On Lollipop and up it hides the button bar and runs the base exit 50ms later on the main
     * looper; older versions exit at once.
     */
    @Override
    public void exitWithAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hideButtons();
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DetailActivity.super.exitWithAnimation();
                        }
                    }, 50);
        } else {
            super.exitWithAnimation();
        }
    }

    /**
     * Adds a smart banner centered at the bottom of the ads container and loads it. At most one
     * keyword is attached, taken from the first of search, favorites or ratings that has one.
     */
    protected void loadBannerAd() {
        RelativeLayout view = findViewById(R.id.rl_ads_info_frag);

        AdView adView = new AdView(getApplicationContext());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.google_play_service_admob_id));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view.addView(adView, lp);

        AdRequest.Builder builder = new AdRequest.Builder();

        if (SearchManager.getInstance().hasKeyword()) {
            builder.addKeyword(SearchManager.getInstance().getKeyword());
        } else if (FavoritesManager.getInstance().hasKeyword()) {
            builder.addKeyword(FavoritesManager.getInstance().getKeyword());
        } else if (RatingManager.getInstance(this).hasKeyword()) {
            builder.addKeyword(RatingManager.getInstance(this).getKeyword());
        }

        AdRequest adRequest = builder.build();

        adView.setAdListener(new AdListener() {

            // Each listener event is logged with the ad unit id and the banner size; failures also
            // carry the error code.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                Analytics.startEvent("onAdFailedToLoad")
                        .put("code", errorCode)
                        .put("ID", getString(R.string.google_play_service_admob_id))
                        .put("Type", AdSize.SMART_BANNER.toString())
                        .send();
            }

            @Override
            public void onAdOpened() {
                Analytics.startEvent("onAdOpened")
                        .put("ID", getString(R.string.google_play_service_admob_id))
                        .put("Type", AdSize.SMART_BANNER.toString())
                        .send();
            }

            @Override
            public void onAdClicked() {
                Analytics.startEvent("onAdClicked")
                        .put("ID", getString(R.string.google_play_service_admob_id))
                        .put("Type", AdSize.SMART_BANNER.toString())
                        .send();
            }
        });

        adView.loadAd(adRequest);
    }
}
