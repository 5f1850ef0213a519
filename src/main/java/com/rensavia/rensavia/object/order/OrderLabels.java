/*
 * Shared HTML snippets for order screens. They are colored buy, sell and filled labels, plus image
 * tags for arrow and edit icons, built once when the interface is first used.
 */
package com.rensavia.rensavia.object.order;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.HtmlUtils;

public interface OrderLabels {
    String buyLabel = HtmlUtils.wrapColor("#FF0000", "買入"),
           sellLabel = HtmlUtils.wrapColor("#00FF00", "賣出"),
           soldLabel = HtmlUtils.wrapColor("#00FF00", "已成交"),
           arrowDownIcon = HtmlUtils.imageTag(R.mipmap.ico_btn_arrow_down),
           arrowUpIcon = HtmlUtils.imageTag(R.mipmap.ico_btn_arrow_up_y),
           editIcon = HtmlUtils.imageTag(R.mipmap.btn_edit);
}
