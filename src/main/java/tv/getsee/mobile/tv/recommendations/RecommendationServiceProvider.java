/*
 * Returns ChannelsRecommendationsService on Android O or later when the TV provider answers a
 * channels query; otherwise it returns null, which callers treat as unsupported.
 */
package tv.getsee.mobile.tv.recommendations;

import android.app.IntentService;
import android.os.Build;

import tv.getsee.mobile.tv.recommendations.services.ChannelsRecommendationsService;

public abstract class RecommendationServiceProvider {
    private RecommendationServiceProvider() {
    }

    public static Class<? extends IntentService> getServise() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && ChannelsRecommendationsService.tvProviderExist() ?
                ChannelsRecommendationsService.class : null;
    }
}
