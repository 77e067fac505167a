// Stand-in for the Baidu location SDK (com.baidu.location), a device service not available here.
// One location fix as built by the stand-in LocationClient.
package com.baidu.location;

public class BDLocation {

	double latitude;
	double longitude;
	String addrStr;
	String province;
	String city;
	String district;
	String street;
	String streetNumber;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** 有省、市或地址文字时为真 */
	public boolean hasAddr() {
		return !isEmpty(province) || !isEmpty(city) || !isEmpty(addrStr);
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
