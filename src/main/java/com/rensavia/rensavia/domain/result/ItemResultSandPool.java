/*
 * Adds a pool list of ItemGroupPool entries, which starts empty, to the member request.
 */
package com.rensavia.rensavia.domain.result;

import com.rensavia.rensavia.domain.ItemGroupPool;

import java.util.ArrayList;
import java.util.List;

public class ItemResultSandPool extends ItemResultMember {
    public List<ItemGroupPool> pool = new ArrayList<>();
}
