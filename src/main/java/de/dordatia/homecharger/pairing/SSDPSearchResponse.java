/*
 * Holds one SSDP discovery reply. initBySsdpService copies the location, the service type and the
 * CACHE-CONTROL, SERVER, NTS, USN and CONTENT-LENGTH headers from an SsdpService, and derives the
 * uuid from the USN. Name, serial number, product type, MAC address, manufacturer and model number
 * are set only through their setters. getIpAddress gives the host taken from the location, and
 * getPort gives a fixed port.
 */
package de.dordatia.homecharger.pairing;

import io.resourcepool.ssdp.model.SsdpService;

import java.util.Map;

public class SSDPSearchResponse {

private static final String TAG = SSDPSearchResponse.class.getSimpleName();

	public static final String PREFIX_CACHE_CONTROL = "CACHE-CONTROL";
	public static final String PREFIX_LOCATION = "LOCATION";
	public static final String PREFIX_SERVER = "SERVER";
	public static final String PREFIX_ST = "ST";
	public static final String PREFIX_NTS = "NTS";
	public static final String PREFIX_USN = "USN";
	public static final String PREFIX_CONTENT_LENGTH = "CONTENT-LENGTH";
	/**
	 * Returned by getPort for every reply; the port in the location is not used.
	 */
	private static final int DEFAULT_WALLBOX_PORT = 25000;
	
	private String cacheControl;
	private String location;
	private String server;
	private String searchTarget;
	private String nts;
	private String usn;
	private String contentLength;

	private String name;
	private String uuid;
	private String serialNumber;
	private int productType;
	private String macAddress;
	private String manufacturer;
	private String modelNumber;
	
	
	private boolean httpResponseOk;

	/**
	 * Returns true only when the SERVER header contains the checked marker, and false for a null
	 * service or a reply without that header. All fields are filled even when the result is false.
	 */
	public boolean initBySsdpService(SsdpService ssdpService){
		
		if(ssdpService == null){return false;}
		
		// Header values are looked up with the PREFIX_ keys, and an absent header leaves its field
		// null.
		Map<String, String> headers = ssdpService.getOriginalResponse().getHeaders();
		
		this.location = ssdpService.getLocation();
		
		
		this.cacheControl = headers.get(PREFIX_CACHE_CONTROL);
		this.server = headers.get(PREFIX_SERVER);
		
		boolean wallboxResponse = false;
		if(this.server != null && this.server.contains("AMTRON")){
			wallboxResponse = true;
		}
		
		this.searchTarget = ssdpService.getServiceType();
		this.nts = headers.get(PREFIX_NTS);
		this.usn = headers.get(PREFIX_USN);
		this.contentLength = headers.get(PREFIX_CONTENT_LENGTH);

		// Set true for any non-null service, whether or not the SERVER header matches.
		this.httpResponseOk=true;
		
		String tmpuuid = getUsn();
		
		// With a null or empty USN, uuid keeps its previous value.
		if(tmpuuid != null && !"".equals(tmpuuid)){
	        
	        tmpuuid = tmpuuid.replace("uuid:", "");
	        tmpuuid = tmpuuid.trim();
	        // check if the uuid is followed by another identifier --> split it
	        int doublePointPos = tmpuuid.indexOf("::");
	        // Example: "uuid:1234-abcd::upnp:rootdevice" becomes "1234-abcd". A "::" at position 0
	        // is not cut, because the check needs a position above 0.
	        if(doublePointPos > 0){
	        	tmpuuid = tmpuuid.substring(0,doublePointPos);
	        }
	        this.setUuid(tmpuuid);
		}
		
		return wallboxResponse;
	}
	
	
	
	/**
	 * Whether a response was taken over; set once the object is initialized from an SSDP service.
	 */
	public boolean isHttpResponseOk() {
		return httpResponseOk;
	}




	public String getCacheControl() {
		return cacheControl;
	}

	public String getLocation() {
		return location;
	}
	
	@SuppressWarnings("all")
	public String getIpAddress() {
		String ipWithHttp = this.location.replace("http://", "");
		int portDivisionPosition = ipWithHttp.indexOf(':');
		return ipWithHttp.substring(0, portDivisionPosition);
	}

	public String getServer() {
		return server;
	}

	public String getSearchTarget() {
		return searchTarget;
	}

	public String getNts() {
		return nts;
	}

	public String getUsn() {
		return usn;
	}

	public String getContentLength() {
		return contentLength;
	}


	public String getName() {
		return name;
	}
	public String getUuid() {
		return uuid;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public int getProductType() {
		return productType;
	}
	@SuppressWarnings("all")
	public String getMacAddress() {
		return macAddress;
	}
	public String getManufacturer() {
		return manufacturer;
	}
	public String getModelNumber() {
		return modelNumber;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public void setProductType(int productType) {
		this.productType = productType;
	}
	@SuppressWarnings("all")
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}
	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}
	



	@Override
	public String toString() {
		return "SSDPSearchResponse [cacheControl=" + cacheControl
				+ ", location=" + location + ", server=" + server
				+ ", searchTarget=" + searchTarget + ", nts=" + nts + ", usn="
				+ usn + ", contentLength=" + contentLength + ", name=" + name
				+ ", uuid=" + uuid + ", serialNumber=" + serialNumber
				+ ", productType=" + productType + ", macAddress=" + macAddress
				+ ", manufacturer=" + manufacturer + ", modelNumber="
				+ modelNumber + ", httpResponseOk=" + httpResponseOk + "]";
	}

	
	public void setLocation(String location) {
		this.location = location;
	}



	public int getPort() {
		return DEFAULT_WALLBOX_PORT;
	}


}
