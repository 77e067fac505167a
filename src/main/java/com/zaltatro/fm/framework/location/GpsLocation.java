/*
 * Holds one position fix: latitude and longitude, a hasAddr flag, and address parts that
 * LocationHelper copies in only when the location result reports an address. toAddressString joins
 * those parts into one comma-separated string and returns an empty string unless hasAddr is true.
 */
package com.zaltatro.fm.framework.location;

import android.text.TextUtils;

public class GpsLocation {

	private double latitude;
	private double longitude;
	/**
	 * Gates toAddressString; when false, the address parts are ignored even if they are set.
	 */
	private boolean hasAddr;
	private String address;
	private String city;
	private String province;
	private String district;
	private String street;
	private String streetNumber;
	
	public boolean isHasAddr() {
		return hasAddr;
	}
	public void setHasAddr(boolean hasAddr) {
		this.hasAddr = hasAddr;
	}
	
	public void setDistrict(String district) {
		this.district = district;
	}
	public void setStreet(String street) {
		this.street = street;
	}
	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	
	/**
	 * Appends each non-empty part after a comma, so null or empty parts are skipped without
	 * doubled commas; e.g. province P, empty city and district D give "中国,P,D".
	 */
	public String toAddressString(){

		String ret = "";
		if(hasAddr){
			StringBuilder sb = new StringBuilder();
			sb.append("中国");
			if(!TextUtils.isEmpty(province)){
				sb.append(",").append(province);
			}
			if(!TextUtils.isEmpty(city)){
				sb.append(",").append(city);
			}
			if(!TextUtils.isEmpty(district)){
				sb.append(",").append(district);
			}
			if(!TextUtils.isEmpty(street)){
				sb.append(",").append(street);
			}
			if(!TextUtils.isEmpty(streetNumber)){
				sb.append(",").append(streetNumber);
			}
			ret = sb.toString();
		}
		return ret;
	}
	
	
}
