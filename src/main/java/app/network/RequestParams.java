/*
 * Keeps request parameters as an ordered list of key/value pairs for HttpClient.encodeParams; put
 * equals add, so duplicate keys stay.
 */
package app.network;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class RequestParams {
        
    //保存post参数
    private List<Pair<String,String>> pairs = new ArrayList<>();

    public List<Pair<String,String>> getPairs(){
        return pairs;
    }

    public void add(String key, String value){
        pairs.add(new Pair<>(key, value));
    }

    public void put(String key, String value){
        add(key, value);
    }

}
