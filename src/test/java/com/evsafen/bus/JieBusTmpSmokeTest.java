package com.evsafen.bus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evsafen.bus.activity.*;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.vo.*;

import org.junit.Test;

import java.time.Duration;

public class JieBusTmpSmokeTest extends JieBusTestBase {

    private JieBusMainActivity main;

    private <T extends Activity> T open(Class<T> c, Object... o) {
        main.openActivity(c, o);
        T a = start(c, opened(main)).get();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        System.out.println("SMOKE " + c.getSimpleName() + " title=" + a.getTitle() + " finishing=" + a.isFinishing());
        return a;
    }

    @Test
    public void smoke() {
        JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.KINMEN_COUNTY);
        JieBusCityDAO.currentCity = JieBusCityDAO.KINMEN_COUNTY;
        main = start(JieBusMainActivity.class, null).get();
        JieBusRoute route = new JieBusRoute();
        route.city = JieBusCityDAO.KINMEN_COUNTY; route.id = "10010"; route.name = "1"; route.desc = "金城車站－山外車站";
        route.departureStopName = "金城車站"; route.destinationStopName = "山外車站";
        JieBusStop stop = new JieBusStop(); stop.id = "1010"; stop.name = "金城車站"; stop.lat = 24.4331; stop.lng = 118.3171; stop.city = route.city; stop.routeId = "10010";
        JieBusTable table = new JieBusTable(); table.route = route; table.goStopList.add(stop);
        open(JieBusTableActivity.class, route, -1, null, null, null);
        open(JieBusFavoriteActivity.class, 1);
        open(JieBusNearStopActivity.class);
        open(JieBusNearStopMapActivity.class);
        open(JieBusPassCategoryActivity.class, stop);
        open(JieBusPassActivity.class, stop, "往山外車站");
        open(JieBusRouteStopMapActivity.class, table, 0, stop);
        open(JieBusSearchRouteActivity.class);
        open(JieBusQueryInterCityRouteActivity.class);
        open(JieBusQueryInterCitySelectorActivity.class, 0);
        open(JieBusQueryInterCityRouteResultActivity.class, "臺北市", "桃園市");
        open(JieBusCityActivity.class);
        JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.TAIPEI);
    }
}
