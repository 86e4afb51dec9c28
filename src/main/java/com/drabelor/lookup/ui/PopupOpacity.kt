package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.POPUP_SEE_THROUGH_LEVELS
import com.drabelor.lookup.R

/** The popup see-through slider shows the level together with the highest level. */
internal val PopupOpacity: @Composable (Int) -> String = { level ->
    stringResource(
        R.string.settings_popup_see_through_level,
        level,
        POPUP_SEE_THROUGH_LEVELS.last(),
    )
}
