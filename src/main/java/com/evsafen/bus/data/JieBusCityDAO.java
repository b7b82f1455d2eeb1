/*
 * Maps between the English city tags used by the bus data layer and their Chinese display labels,
 * and holds the shared city state. cityArray and cityLabelArray are parallel arrays read by index,
 * so getCityLabel and getCityTagByLabel both depend on each city sitting at the same position in
 * the two arrays. currentCity is public mutable state. The favorite and pass DAOs switch on it to
 * pick a per-city implementation and storage file. The last queried city is kept separately in a
 * single-entry local store.
 */
package com.evsafen.bus.data;

import com.evsafen.bus.R;
import com.evsafen.ui.data.JieTaiwanCityLocationDAO;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieLocalData;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieResource;

public class JieBusCityDAO {

    //現有城市
    public static final String INTER_CITY = "InterCity";
    public static final String TAIPEI = "Taipei";
    public static final String TAOYUAN = "Taoyuan";
    public static final String TAICHUNG = "Taichung";
    public static final String TAINAN = "Tainan";
    public static final String KAOHSIUNG = "Kaohsiung";

    public static final String KEELUNG = "Keelung";
    public static final String HSINCHU = "Hsinchu";
    public static final String HSINCHU_COUNTY = "HsinchuCounty";
    public static final String MIAOLI_COUNTY = "MiaoliCounty";
    public static final String CHANGHUA_COUNTY = "ChanghuaCounty";
    public static final String NANTOU_COUNTY = "NantouCounty";
    public static final String YUNLIN_COUNTY ="YunlinCounty";
    public static final String CHIAYI = "Chiayi";
    public static final String CHIAYI_COUNTY = "ChiayiCounty";
    public static final String PINGTUNG_COUNTY = "PingtungCounty";

    public static final String YILAN_COUNTY = "YilanCounty";
    public static final String HUALIEN_COUNTY = "HualienCounty";
    public static final String TAITUNG_COUNTY = "TaitungCounty";
    public static final String PENGHU_COUNTY = "PenghuCounty";
    public static final String KINMEN_COUNTY = "KinmenCounty";
    public static final String LIENCHIANG_COUNTY = "LienchiangCounty";

    public static final String TAIWAN = "Taiwan";

    /**
     * Kept to at most one entry by updateLastQueryCity, so index 0 holds the last queried city
     * tag.
     */
    private static final JieLocalData lastQueryCityLocalData = new JieLocalData("lastQueryCity.data");

    /**
     * Tags in display order. Entry i must correspond to cityLabelArray[i], so adding, removing or
     * reordering a city here needs the same change there. HSINCHU_COUNTY, CHIAYI_COUNTY and TAIWAN
     * have no entry here.
     */
    public static String[] cityArray = {
            INTER_CITY,
            TAIPEI,
            TAOYUAN,
            TAICHUNG,
            TAINAN,
            KAOHSIUNG,

            KEELUNG,
            HSINCHU,

            MIAOLI_COUNTY,
            CHANGHUA_COUNTY,
            NANTOU_COUNTY,
            YUNLIN_COUNTY,
            CHIAYI,
            PINGTUNG_COUNTY,

            YILAN_COUNTY,
            HUALIEN_COUNTY,
            TAITUNG_COUNTY,
            PENGHU_COUNTY,
            KINMEN_COUNTY,
            LIENCHIANG_COUNTY,
    };

    /**
     * The only tags for which isCityWithCounty returns true; their labels cover both the city and
     * the county.
     */
    public static String[] cityWithCountyArray = {
            HSINCHU,
            CHIAYI
    };

    /**
     * Display labels aligned by index with cityArray; both arrays hold 20 entries.
     */
    public static String[] cityLabelArray = {
            "公路客運",
            "大臺北",
            "桃園市",
            "臺中市",
            "臺南市",
            "高雄市",

            "基隆市",
            "新竹縣市",

            "苗栗縣",
            "彰化縣",
            "南投縣",
            "雲林縣",
            "嘉義縣市",
            "屏東縣",

            "宜蘭縣",
            "花蓮縣",
            "臺東縣",
            "澎湖縣",
            "金門縣",
            "連江縣",
    };

    /**
     * Read from a string resource once, when the class is initialised.
     */
    public static String defaultCity = JieResource.getString(R.string.defaultBusCity);
    /**
     * Starts as defaultCity and is read at call time by getCurrentCityLabel, isCityWithCounty and
     * the favorite and pass DAOs, so changing it redirects all of them on their next call.
     */
    public static String currentCity = defaultCity;

    //修改LocationTools
    public static void setDefaultLocation(){
        // Works from defaultCity, not currentCity, and sets the shared user location by looking up
        // a place name. HSINCHU maps to the city, not the county. Tags with no case, such as
        // TAIPEI and INTER_CITY, leave JieLocationTools.userLocation as it was, and the print
        // below then shows that earlier location.
        switch (defaultCity){
            case KEELUNG:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("基隆市");
                break;
            case HSINCHU:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("新竹市");
                break;
            case MIAOLI_COUNTY:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("苗栗縣");
                break;
            case TAOYUAN:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("桃園市");
                break;
            case LIENCHIANG_COUNTY:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("連江縣");
                break;
            case KINMEN_COUNTY:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("金門縣");
                break;
            case TAICHUNG:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("臺中市");
                break;
            case PENGHU_COUNTY:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("澎湖縣");
                break;
            case CHANGHUA_COUNTY:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("彰化縣");
                break;
            case NANTOU_COUNTY:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("南投縣");
                break;
            case TAINAN:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("臺南市");
                break;
            case YILAN_COUNTY:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("宜蘭縣");
                break;
            case CHIAYI:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("嘉義市");
                break;
            case YUNLIN_COUNTY:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("雲林縣");
                break;
            case PINGTUNG_COUNTY:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("屏東縣");
                break;
            case KAOHSIUNG:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("高雄市");
                break;
            case TAITUNG_COUNTY:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("臺東縣");
                break;
            case HUALIEN_COUNTY:
                JieLocationTools.userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("花蓮縣");
                break;
            default:
                break;
        }
        JiePrint.print("預設定位：" + JieLocationTools.userLocation.name);
    }

    /**
     * Compares currentCity against HSINCHU and CHIAYI by string equality through the list's
     * contains.
     */
    public static boolean isCityWithCounty(){
        return JieArrayListTools.arrayToList(cityWithCountyArray).contains(currentCity);
    }

    /**
     * Returns the label at the index of the first cityArray tag that is a substring of cityTag, or
     * an empty string when none matches. Because the test is contains, "HsinchuCounty" matches
     * HSINCHU at index 7 and yields "新竹縣市". Array order decides which tag wins when several match.
     */
    public static String getCityLabel(String cityTag){
        int cityIndex = -1;
        for(int i = 0; i < cityArray.length; i++){
            if(cityTag.contains(cityArray[i])){
                cityIndex = i;
                break;
            }
        }
        return cityIndex != -1 ? cityLabelArray[cityIndex] : "";
    }

    /**
     * Reverse lookup by label substring. Labels with several possible forms are first reduced to a
     * common core. Any label containing "北" becomes "臺北", which matches "大臺北" at index 1 and
     * returns TAIPEI, so "新北市" also gives TAIPEI. With no match the index stays 0 and INTER_CITY
     * is returned.
     */
    public static String getCityTagByLabel(String cityLabel){
        //多個可選對象
        if(cityLabel.contains("北")){
            cityLabel = "臺北";
        }else if(cityLabel.contains("新竹")){
            cityLabel = "新竹";
        }else if(cityLabel.contains("嘉義")){
            cityLabel = "嘉義";
        }
        int cityIndex = 0;
        for(int i = 0; i < cityLabelArray.length; i++){
            if(cityLabelArray[i].contains(cityLabel)){
                cityIndex = i;
                break;
            }
        }
        return cityArray[cityIndex];
    }

    public static String getCurrentCityLabel(){
        return getCityLabel(currentCity);
    }

    /**
     * Clearing before inserting keeps exactly one entry, which getLastQueryCity reads at index 0.
     */
    public static void updateLastQueryCity(String cityTag){
        lastQueryCityLocalData.clear();
        lastQueryCityLocalData.insert(cityTag);
    }

    /**
     * Falls back to TAIPEI when nothing has been saved yet.
     */
    public static String getLastQueryCity(){
        if(lastQueryCityLocalData.getDataList().size() > 0){
            return (String) lastQueryCityLocalData.getDataList().get(0);
        }else{
            return TAIPEI;
        }

    }
}
