/*
 * Gives the app's screens a common base: subclasses supply initViews, which initLayout calls right
 * after the layout is set. It also runs the ad flow for DetailActivity. A static resume counter,
 * shared by all instances, goes up on each resume of that screen. When the count is one of the
 * listed even values, an interstitial is loaded on resume, and on the next pause either a
 * configured fallback link opens in the browser or the loaded interstitial is shown. Keywords from
 * search, then favorites, then ratings feed both the browser link and the ad request.
 */
package com.jaldeza;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ebooklib.engine.vypechka_20.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jaldeza.a.RatingManager;
import com.jaldeza.c.SearchManager;
import com.jaldeza.server.RecipesServer;
import com.jaldeza.tools.Analytics;
import com.jaldeza.tools.FavoritesManager;
import com.jaldeza.tools.dontobfuscate.BrowserHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity{

    /**
     * Counts resumes of DetailActivity only. It is static, so every instance shares it for the
     * life of the process, and no code here resets it.
     */
    private static int resumeCount;
    /**
     * Resume counts on which an ad step fires: every even visit from 2 to 30. With resumeCount at
     * 2, onResume loads the interstitial, and the next onPause, still seeing 2, shows it or opens
     * the fallback link. After visit 30 neither happens.
     */
    private static List<Integer> interstitialCounts = new ArrayList<>(Arrays.asList(2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30));


    /**
     * Created anew by loadInterstitial. It stays null when a fallback link is configured, which is
     * why openFallbackLink checks it before showing.
     */
    private InterstitialAd interstitialAd;

    // on selected visits to the detail screen the fallback link or the interstitial is shown when leaving it
    @Override
    protected void onPause() {
        super.onPause();
        // resumeCount only changes in onResume, so this check sees the same count that the
        // matching resume used to load the ad.
        if(this.getClass() == DetailActivity.class && interstitialCounts.contains(resumeCount))
            openFallbackLink();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(this.getClass() == DetailActivity.class) {
            resumeCount++;
            if (interstitialCounts.contains(resumeCount))
                loadInterstitial();
        }
    }

    /**
     * Subclasses call this instead of setContentView, so initViews runs after the layout is
     * inflated and its views can be found.
     */
    protected void initLayout(BaseActivity context, int layoutResId) {
        super.setContentView(layoutResId);
        initViews();
    }

    /**
     * The message is formatted into the error_dialog_message string, and the OK button only
     * dismisses the dialog.
     */
    protected void showError(final String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error_dialog_title)
                .setMessage(getString(R.string.error_dialog_message, message))

                .setPositiveButton(android.R.string.ok, null).show();
    }
    protected abstract void initViews();

    public void exitWithAnimation() {
        // Finishing through supportFinishAfterTransition lets any shared-element exit transition
        // play before the screen closes.
        supportFinishAfterTransition();
    }

    /**
     * A configured fallback link takes precedence over the ad. The link opens in the browser with
     * the first keyword found in search, then favorites, then ratings, or with null if none has
     * one. Without a link, the interstitial shows only if it has finished loading.
     */
    private void openFallbackLink()
    {
        if (RecipesServer.getInstance().hasConfig() && RecipesServer.getInstance().getConfig().hasZapasnoiLink()) {
            // No link opens when BrowserHelper has no instance.
            if(BrowserHelper.getInstance() != null) {
                String keyword = null;
                if(SearchManager.getInstance().hasKeyword())
                    keyword = SearchManager.getInstance().getKeyword();
                else if(FavoritesManager.getInstance().hasKeyword())
                    keyword = FavoritesManager.getInstance().getKeyword();
                else if(RatingManager.getInstance(this).hasKeyword())
                    keyword = RatingManager.getInstance(this).getKeyword();
                BrowserHelper.getInstance().OpenUrlInBrowser(RecipesServer.getInstance().getConfig().getZapasniyLink(), keyword, App.getAppContext());
            }
        } else {
            if (interstitialAd != null && interstitialAd.isLoaded())
                interstitialAd.show();
        }
    }

    private void loadInterstitial() {
        // Skipped when a fallback link exists, because openFallbackLink would open the link rather
        // than show this ad.
        if (RecipesServer.getInstance().hasConfig() && RecipesServer.getInstance().getConfig().hasZapasnoiLink())
            return;
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.google_play_service_interstitial_admob_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Analytics.startEvent("onAdFailedToLoad").put("code", errorCode)
                        .put("ID", getString(R.string.google_play_service_interstitial_admob_id))
                        .put("Type", "AdmobInterstitial")
                        .send();
            }

            @Override
            public void onAdOpened() {
                Analytics.startEvent("onAdOpened").put("ID", getString(R.string.google_play_service_interstitial_admob_id))
                        .put("Type", "AdmobInterstitial")
                        .send();
            }

            @Override
            public void onAdClosed() {
                // Requests the next ad as soon as this one closes, reusing the same InterstitialAd
                // object.
                loadAdRequest();
            }

            @Override
            public void onAdClicked() {
                Analytics.startEvent("onAdClicked").put("ID", getString(R.string.google_play_service_interstitial_admob_id))
                        .put("Type", "AdmobInterstitial")
                        .send();
            }
        });
        loadAdRequest();
    }
    /**
     * Builds a request with at most one keyword, chosen in the same search, favorites, ratings
     * order as openFallbackLink.
     */
    private void loadAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if(SearchManager.getInstance().hasKeyword())
            builder.addKeyword(SearchManager.getInstance().getKeyword());
        else if(FavoritesManager.getInstance().hasKeyword())
            builder.addKeyword(FavoritesManager.getInstance().getKeyword());
        else if(RatingManager.getInstance(this).hasKeyword())
            builder.addKeyword(RatingManager.getInstance(this).getKeyword());
        AdRequest adRequest = builder.build();
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });
        interstitialAd.loadAd(adRequest);
    }

}
