package com.talrevex.starwave_meta.params;

import com.talrevex.graphview.ItemOwlData;

/**
 * An OWL data table ({"Title":[...],"Data":[[...]]}) as the owl2 API returns it; read through
 * ItemOwlData.
 */
public class RFOwlData extends ItemOwlData {
}
