/*
 * Forwards a StreamTask load result for one AudioItem to the owning
 * Audioplayer_1620224643_eff0d9562a, and keeps the text of messages tagged -3 or -1 in its
 * lastBadHtml field.
 */
package com.peldadex.developer.app;

final class Audioplayer_1620224643_eff0d9562a_ItemLoadCallback implements StreamTask.LoadCallback
{
	final Audioplayer_1620224643_eff0d9562a outer;
	final AudioItem item;

	Audioplayer_1620224643_eff0d9562a_ItemLoadCallback(Audioplayer_1620224643_eff0d9562a outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoadResult(LoadResult response)
	{
		outer.showTrackInfo(item, response);
	}

	@Override
	public final void onMessage(String error, int tag)
	{
		if ((tag == -3) || (tag == -1))
			outer.lastBadHtml = error;
	}
}
