/*
 * Passes a resolved stream for item to the enclosing Radio235750 through access$3100; on error it
 * keeps the HTML in lastBadHtml only for status codes -3 and -1 and ignores every other code.
 */
package com.mivorio.dev665280.app722722;

final class Radio235750$15 implements StreamInfoTask2.ResolveListener
{
    final Radio235750 outer;
    final AudioItem item;

    Radio235750$15( final Radio235750 outer, final AudioItem item )
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResolved( final StreamInfo info )
    {
        Radio235750.access$3100(outer, item, info);
    }

    @Override
    public final void onError( final String html, final int httpStatus )
    {
        switch ( httpStatus ) {
            case -3: case -1:
                outer.lastBadHtml = html;
                break;
            default:
                return;
        }
    }
}
