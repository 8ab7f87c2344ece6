/*
 * Banner backed by the third-party InlineBanner view. The view is given the URL in show(), and the
 * base show then makes it visible and reports the display. setUrl stores any string without the
 * base URI check, including null. close() swaps in a fresh hidden view rather than reusing the old
 * one.
 */
package tv.getsee.mobile.ads;

import agency.mobster.InlineBanner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class MobsterBanner extends Banner<InlineBanner> {

	public MobsterBanner(Context context) {
		super(new InlineBanner(context), BannerTypeEnum.Mobster);
	}

	// Replaces the banner view with a fresh hidden one in the same place
	@Override
	public void close() {
		// The banner must already be attached to a parent ViewGroup, or the removeView call fails.
		ViewGroup vg = (ViewGroup) banner.getParent();
		vg.removeView(banner);
		// The id and layout params are saved before the swap, so id-based rules and sizing carry
		// over. addView appends the new view last among the parent's children.
		final int bannerId = banner.getId();
		final ViewGroup.LayoutParams params = banner.getLayoutParams();
		banner.clearAnimation();
		banner.destroyDrawingCache();
		banner = new InlineBanner(banner.getContext());
		banner.setLayoutParams(params);
		banner.setId(bannerId);
		banner.setVisibility(View.GONE);
		banner.setFocusable(true);
		banner.setFocusableInTouchMode(true);
		vg.addView(banner);
	}

	@Override
	public void show(boolean sendGA) throws Exception {
		banner.show(url);
		super.show(sendGA);
	}
	
	@Override
	public void setUrl(String url) {
		this.url = url;
	}
}
