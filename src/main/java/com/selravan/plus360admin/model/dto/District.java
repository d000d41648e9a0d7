/*
 * Holds a district's display name, its GUID and its data URL, all as Strings.
 */
package com.selravan.plus360admin.model.dto;

public class District {
	private String dataUrl;
	private String districtGuid;
	private String districtName;
	public String getDataUrl() {
		return dataUrl;
	}
	public void setDataUrl(String dataUrl) {
		this.dataUrl = dataUrl;
	}
	public String getDistrictGuid() {
		return districtGuid;
	}
	public void setDistrictGuid(String districtGuid) {
		this.districtGuid = districtGuid;
	}
	public String getDistrictName() {
		return districtName;
	}
	public void setDistrictName(String districtName) {
		this.districtName = districtName;
	}
	
	
}
