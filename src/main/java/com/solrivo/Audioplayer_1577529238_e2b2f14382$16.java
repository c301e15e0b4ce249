/*
 * Forwards track info for one AudioItem to the outer instance's onTrackInfoDownloadComplete, and
 * on some errors keeps the diagnostic message in the outer lastDiagMsg field.
 */
package com.solrivo;

final class Audioplayer_1577529238_e2b2f14382$16 implements com.solrivo.StreamMetadataTask.TrackInfoListener {
	@Override
	public final void onTrackInfo (com.solrivo.TrackInfo paramTrackInfo)
	{
		outer.onTrackInfoDownloadComplete(item, paramTrackInfo);
	}

	@Override
	public final void onError (String diagMsg, int errorCode)
	{
		// Only codes -3 and -1 store the message; any other code is ignored and lastDiagMsg keeps
		// its old value.
		if ((errorCode == -3) ||
            (errorCode == -1)) {
            outer.lastDiagMsg = diagMsg;
        }
    }

	Audioplayer_1577529238_e2b2f14382$16(final Audioplayer_1577529238_e2b2f14382 outerInstance, final AudioItem item)
	{
	    this.outer = outerInstance;
	    this.item = item;
	}
    private final Audioplayer_1577529238_e2b2f14382 outer;
    private final AudioItem item;

}
