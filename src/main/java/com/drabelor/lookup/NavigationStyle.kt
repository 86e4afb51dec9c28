package com.drabelor.lookup

/** How the app's destinations are switched between. */
enum class NavigationStyle {
    /** Navigation bar at the bottom of the screen. */
    BottomBar,

    /** Side drawer. */
    Drawer,
}
