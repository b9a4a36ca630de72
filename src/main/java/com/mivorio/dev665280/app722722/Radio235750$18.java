/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio235750$18 implements Runnable
{
    final Radio235750 outer;

    Radio235750$18( final Radio235750 outer )
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
    }
}
