/*
 * Opens the store page named by a string resource, picking the link form for the store this build
 * targets. MarketUtils decides the build type: one build opens an app scheme built from the
 * extracted app id, an alternative market gets its URL from MarketUtils, and the default builds a
 * market: link. Each case passes an app link and a web fallback to MarketUtils.openMarketLink.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market236989 {

    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Resources appRes = appContext.getResources();
        String marketLink = appRes.getString(R.string.Market236989_sublink);
        if (MarketUtils.isAmazonBuild()) {
            String appId = MarketUtils.extractAppId(marketLink);
            // An empty app id cannot build either link, so a toast reports the failure instead.
            if (appId.length() > 0) {
                String amazonUrl = "amzn://apps/" + appId;
                String amazonWebUrl = "http://www.amazon.com/gp/mas/dl/" + appId;
                MarketUtils.openMarketLink(context, amazonUrl, amazonWebUrl);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isAlternativeMarket()) {
            String url = MarketUtils.getAlternativeMarketUrl(context, marketLink);
            // A null or empty URL means nothing opens and no message is shown.
            if (url != null && !url.equals("")) {
                MarketUtils.openMarketLink(context, url, url);
            }
        } else {
            String appUrl = "market://" + marketLink;
            String playUrl = "http://play.google.com/store/";
            // The web fallback depends on the link form: "details?" and "developer?" links go
            // under the apps path, "dev?" links under the apps path over https, and anything else
            // under the store root.
            if (marketLink.startsWith("details?") || marketLink.startsWith("developer?")) {
                playUrl = "http://play.google.com/store/apps/";
            } else if (marketLink.startsWith("dev?")) {
                playUrl = "https://play.google.com/store/apps/";
            }
            playUrl += marketLink;
            MarketUtils.openMarketLink(context, appUrl, playUrl);
        }
    }

}
