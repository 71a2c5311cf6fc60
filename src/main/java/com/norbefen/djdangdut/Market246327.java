package com.norbefen.djdangdut;

import android.content.Context;
import android.widget.Toast;

public class Market246327 {
	public void runIntent(Context ctx) {
		String subLink = ctx.getApplicationContext().getResources().getString(R.string.Market246327_sublink);

		if (ExternalIntents.isAmazonStore()) {
			String amazonPackage = ExternalIntents.getAmazonPackageName(subLink);
			// An empty package name means no Amazon link can be built, so only a toast is shown.
			if (amazonPackage.length() > 0) {
				String market = "amzn://apps/" + amazonPackage;
				String backup = "http://www.amazon.com/gp/mas/dl/" + amazonPackage;
				ExternalIntents.openMarketLink(ctx, market, backup);
			} else {
				Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (ExternalIntents.isCustomStore()) {
			String url = ExternalIntents.getCustomStoreUrl(ctx, subLink);
			// With a custom store and no URL, nothing opens.
			if (url != null && !url.equals("")) {
				ExternalIntents.openMarketLink(ctx, url, url);
			}
		} else {
			String prefix = "market://";
			String uriSpec = prefix + subLink;

			if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
				prefix = "http://play.google.com/store/apps/";
			} else if (subLink.startsWith("dev?") ) {
				prefix = "https://play.google.com/store/apps/";
			} else {
				prefix = "http://play.google.com/store/";
			}
			String backupSpec = prefix + subLink;
			ExternalIntents.openMarketLink(ctx, uriSpec, backupSpec);
		}
	}
}
