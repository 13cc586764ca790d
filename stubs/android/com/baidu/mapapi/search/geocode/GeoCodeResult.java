// Stand-in for the Baidu map SDK's GeoCodeResult (not available here): the forward geocoding result,
// named by OnGetGeoCoderResultListener; this stand-in does no forward geocoding.
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
