package com.peldadex.developer.app;

import android.content.Context;
import android.widget.Toast;

public class GoogleplayAction {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1620224646_4fe9a6ce78_sublink);
        if (MarketLinkHelper.isAmazonBuild()) {
            String asin = MarketLinkHelper.toAmazonId(sublink);
            // An empty converted ID means no link can be built, so only a short toast is shown.
            if (asin.length() > 0) {
                MarketLinkHelper.openLink(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinkHelper.isCustomStoreBuild()) {
            String url = MarketLinkHelper.getCustomStoreUrl(context, sublink);
            // A null or empty custom URL does nothing, silently.
            if (url != null && ! url.equals("")) {
                MarketLinkHelper.openLink(context, url, url);
            }
        } else {
            String market = "market://" + sublink;
            // The web prefix depends on the path: details? and developer? go under store/apps over
            // http, dev? under store/apps over https, and anything else under store/.
            String web = sublink.startsWith("details?") || sublink.startsWith("developer?") ?
                    "http://play.google.com/store/apps/" + sublink :
                    sublink.startsWith("dev?") ?
                            "https://play.google.com/store/apps/" + sublink :
                            "http://play.google.com/store/" + sublink;
            MarketLinkHelper.openLink(context, market, web);
        }
    }
}
