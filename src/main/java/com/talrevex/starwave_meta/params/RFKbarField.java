package com.talrevex.starwave_meta.params;

import com.rensavia.rensavia.domain.ItemKBar;

/**
 * One bar of /owl2-api/api/stock/mkHistory; the same fields as the app's ItemKBar.
 */
public class RFKbarField extends ItemKBar {
}
