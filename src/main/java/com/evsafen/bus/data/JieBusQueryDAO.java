/*
 * Keeps a persisted list of recent route searches, each a city and route name, with no duplicates
 * and at most 10 entries.
 */
package com.evsafen.bus.data;

import com.evsafen.bus.vo.JieBusQuery;
import com.evsafen.ui.util.JieLocalData;

import java.util.ArrayList;

public class JieBusQueryDAO {

    private static final JieLocalData queryLocalData = new JieLocalData("queryData");

    /**
     * A repeated query is removed and inserted again rather than duplicated. Once the list exceeds
     * 10, its last entry in getQueryList order is dropped.
     */
    public static void insertQuery(String city, String routeName) {
        JieBusQuery query = new JieBusQuery(city, routeName);
        if(queryLocalData.contains(query)){
            queryLocalData.remove(query);
        }
        queryLocalData.insert(query);
        //最多10筆
        ArrayList<JieBusQuery> queryList = getQueryList();
        if(queryList.size() > 10) queryLocalData.remove(queryList.get(queryList.size() - 1));
    }

    public static ArrayList<JieBusQuery> getQueryList() {
        return queryLocalData.getDataList(JieBusQuery.class);
    }
}
