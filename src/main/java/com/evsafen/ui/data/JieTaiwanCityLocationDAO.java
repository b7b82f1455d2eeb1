/*
 * Looks up the centres of Taiwan's cities and counties in a fixed table of name, latitude and
 * longitude rows. Lookup by name needs an exact string match and returns null when none matches.
 * Lookup by position scans every row for the smallest distance. Both build a fresh JieLocation
 * whose city field is the name, so callers may change the result freely.
 */
package com.evsafen.ui.data;

import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.vo.JieLocation;

/**
 * 臺灣 22 個縣市的中心點（縣市政府所在地）。
 */
public class JieTaiwanCityLocationDAO {

    /**
     * Each row is {name, lat, lng}, with the numbers autoboxed as Double. getLocation reads these
     * indices and casts them, so the order within each row must stay.
     */
    private static final Object[][] cityArray = {
            {"基隆市", 25.1317, 121.7446},
            {"臺北市", 25.0375, 121.5637},
            {"新北市", 25.0120, 121.4654},
            {"宜蘭縣", 24.7303, 121.7630},
            {"桃園市", 24.9936, 121.3010},
            {"新竹市", 24.8066, 120.9686},
            {"新竹縣", 24.8270, 121.0129},
            {"苗栗縣", 24.5650, 120.8205},
            {"臺中市", 24.1618, 120.6469},
            {"彰化縣", 24.0761, 120.5442},
            {"南投縣", 23.9023, 120.6906},
            {"雲林縣", 23.6993, 120.5265},
            {"嘉義市", 23.4813, 120.4535},
            {"嘉義縣", 23.4588, 120.2955},
            {"臺南市", 22.9920, 120.1851},
            {"高雄市", 22.6206, 120.3120},
            {"屏東縣", 22.6828, 120.4880},
            {"花蓮縣", 23.9913, 121.6197},
            {"臺東縣", 22.7557, 121.1504},
            {"澎湖縣", 23.5655, 119.5663},
            {"金門縣", 24.4367, 118.3186},
            {"連江縣", 26.1575, 119.9515},
    };

    private static JieLocation getLocation(Object[] city) {
        // Casting an Object to double unboxes a Double; a row holding any other type would throw
        // ClassCastException.
        JieLocation location = new JieLocation((String) city[0], (double) city[1], (double) city[2]);
        location.city = location.name;
        return location;
    }

    /** 新的複本；找不到時為 null。 */
    public static JieLocation getTaiwanCityLocationByName(String name) {
        for (Object[] city : cityArray) {
            // equals is called on the table entry, so a null name returns null rather than
            // throwing. Names must match exactly, e.g. 臺北市 but not 台北市.
            if (city[0].equals(name)) {
                return getLocation(city);
            }
        }
        return null;
    }

    public static JieLocation getNearestTaiwanCityLocation(JieLocation location) {
        // Starts from the first row and the largest double, so any finite distance replaces it;
        // the strict less-than keeps the earlier row on ties.
        Object[] nearestCity = cityArray[0];
        double nearestDistance = Double.MAX_VALUE;
        for (Object[] city : cityArray) {
            double distance = JieLocationTools.getDistanceBetween(location.lat, location.lng, (double) city[1], (double) city[2]);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestCity = city;
            }
        }
        return getLocation(nearestCity);
    }
}
