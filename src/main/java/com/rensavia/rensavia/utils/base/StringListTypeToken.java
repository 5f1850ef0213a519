/*
 * Subclasses Gson's TypeToken to keep the generic type ArrayList<String[]> at runtime, and
 * toMarketIndex passes it to Gson to read the detail rows.
 */
package com.rensavia.rensavia.utils.base;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class StringListTypeToken extends TypeToken<ArrayList<String[]>> {

    StringListTypeToken(MessageHandler h) {
    }

}
