/*
 * Looks up places through GetLocationOrCity, with BackendServer started once for the class. An
 * address resolves to a latitude and a longitude given as strings, and an unknown address gives
 * null. A keyword within a city gives suggestions with their name and district, and a coordinate
 * gives nearby places with their province.
 */
package com.tortemex.selfdriving.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tortemex.selfdriving.bean.Location;
import com.tortemex.selfdriving.bean.SuggestionPlace;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendServer;

/** Place lookups against the map service of the replacement. */
@RunWith(RobolectricTestRunner.class)
public class GetLocationOrCityTest {

    @BeforeClass
    public static void start() throws Exception {
        BackendServer.start();
    }

    @Test
    public void addressToLocationSuggestionsAndNearbyPlaces() {
        Location location = GetLocationOrCity.getLocation("西湖");
        // The coordinates are compared as text, so "30.243" has to match exactly; a numerically
        // equal value written another way would fail.
        assertEquals("30.243", location.getLatitude());
        assertEquals("120.15", location.getLongitude());
        assertNull(GetLocationOrCity.getLocation("不存在的地方"));

        List<SuggestionPlace> suggestions = GetLocationOrCity.getSuggestionPlace("湖", "杭州市");
        assertEquals(2, suggestions.size());
        assertEquals("西湖", suggestions.get(0).getName());
        assertEquals("西湖区", suggestions.get(0).getDistrict());

        List<SuggestionPlace> nearby = GetLocationOrCity.getCityFromLocation("39.904", "116.397");
        assertEquals("天安门广场", nearby.get(0).getName());
        assertEquals("北京市", nearby.get(0).getProvince());
        assertEquals(3, nearby.size());
    }
}
