/*
 * Checks the AreaOpe tables. Province, city and district codes must map to joined names. Each
 * code's children must list under it, and name lookups must fall back from district to city to
 * province. The checks also cover full province names from the geocoder, a municipality's
 * districts, and two cities whose district lists must not mix.
 */
package com.velvalia.net.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class AreaOpeTest {

	@Test
	public void namesProvinceCityAndTownCodes() {
		// The name grows with each level: a province code, a city code, then a city code with a
		// district suffix after the dot.
		assertEquals("广东省", AreaOpe.GetArea("2500"));
		assertEquals("广东省广州市", AreaOpe.GetArea("2501"));
		assertEquals("广东省广州市天河区", AreaOpe.GetArea("2501.005"));
	}

	@Test
	public void listsTheChildrenOfACode() {
		List<AreaOpe.AreaBean> cities = AreaOpe.getCits("2500");
		assertEquals("2501", cities.get(0).getCode());
		for (AreaOpe.AreaBean city : cities) {
			// Every city of province 2500 must lie in that province's block of 500; for example,
			// 2501 - 2501 % 500 = 2501 - 1 = 2500.
			int code = Integer.parseInt(city.getCode());
			assertEquals(2500, code - code % 500);
		}
		List<AreaOpe.AreaBean> towns = AreaOpe.getTowns("2501");
		assertEquals("2501.001", towns.get(0).getCode());
		for (AreaOpe.AreaBean town : towns) {
			// A district code is its city's code, a dot and a suffix; for example, "2501.001".
			assertEquals("2501", town.getCode().split("\\.")[0]);
		}
	}

	@Test
	public void areaCodeFallsBackFromDistrictToCityToProvince() {
		assertEquals("2501.005", AreaOpe.getAreaCode("广东省", "广州市", "天河区"));
		assertEquals("2501", AreaOpe.getAreaCode("广东省", "广州市", "无此区"));
		assertEquals("2500", AreaOpe.getAreaCode("广东省", "无此市", "无此区"));
		// An unknown province gives null even when the city and district exist.
		assertNull(AreaOpe.getAreaCode("无此省", "广州市", "天河区"));
		// The geocoder's full province names match the table's short ones; a municipality's
		// districts sit directly under it.
		assertEquals("11501.005", AreaOpe.getAreaCode("广西壮族自治区", "南宁市", "青秀区"));
		assertEquals("504", AreaOpe.getAreaCode("北京市", "北京市", "海淀区"));
	}

	@Test
	public void aCityListsItsOwnDistricts() {
		List<AreaOpe.AreaBean> towns = AreaOpe.getTowns("6510");
		// City 6510 lists 13 districts, and none of their names may appear in city 14001's list.
		assertEquals(13, towns.size());
		for (AreaOpe.AreaBean town : towns)
			assertFalse(town.getName(), AreaOpe.getTowns("14001").toString().contains(town.getName()));
		// The code and the names must map both ways.
		assertEquals("陕西省西安市雁塔区", AreaOpe.GetArea("6510.012"));
		assertEquals("6510.012", AreaOpe.getAreaCode("陕西省", "西安市", "雁塔区"));
	}
}
