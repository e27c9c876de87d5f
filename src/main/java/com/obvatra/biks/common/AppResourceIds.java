/*
 * Re-exports one style id and one dimension id from the app's generated R class so common code can
 * refer to them through one holder.
 */
package com.obvatra.biks.common;

import com.obvatra.biks.entertainmenttube.R;

public final class AppResourceIds {

    public static final class Styles {
        public static final int TransparentProgressDialog = R.style.TransparentProgressDialog;
    }

    public static final class Dimens {
        public static final int progress_size = R.dimen.progress_size;
    }
}
