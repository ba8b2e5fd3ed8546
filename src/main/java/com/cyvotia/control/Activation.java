package com.cyvotia.control;

import com.cyvotia.ui.ClearView;

/**
 * The start's second step: ClearViewRunner has already built the ClearView (and so the
 * FlightModel and the trial check); init opens its window.
 */
public class Activation {

    public static void init() {
        ClearView.view.launch();
    }

}
