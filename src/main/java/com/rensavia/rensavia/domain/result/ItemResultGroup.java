/*
 * Names a group and holds its stock entries in a list that starts empty.
 */
package com.rensavia.rensavia.domain.result;

import java.util.ArrayList;
import java.util.List;

public class ItemResultGroup {
    public String groupId;
    public String groupName;
    public List<ItemResultPoolStock> stocks = new ArrayList<>();
}
