// Stand-in for the Baidu map SDK's ReverseGeoCodeResult (not available here): the address names of a
// position. A field is null when the geocoder found no such name (or no address).
package com.baidu.mapapi.search.geocode;

public class ReverseGeoCodeResult {
	public static class AddressComponent {
		public String province, city, district;
	}

	private final AddressComponent detail = new AddressComponent();

	public AddressComponent getAddressDetail() {
		return detail;
	}
}
