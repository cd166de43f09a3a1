/*
 * Serializable holder for the terms decoded from a license file: the owner name, creation and
 * expiry dates and a connection limit, filled through setters and printed by toString.
 */
package com.mivolix.cap.runtime.license;

import java.io.Serializable;
import java.util.Date;

import org.apache.http.impl.cookie.DateUtils;

public class License implements Serializable {

	private int connectLimit;
	private Date expire;
	private Date createDate;
	private String licenseTo;

	public int getConnectLimit() {
		return connectLimit;
	}

	public void setConnectLimit(int connectLimit) {
		this.connectLimit = connectLimit;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getExpire() {
		return expire;
	}

	public void setExpire(Date expire) {
		this.expire = expire;
	}

	public String getLicenseTo() {
		return licenseTo;
	}

	public void setLicenseTo(String licenseTo) {
		this.licenseTo = licenseTo;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("License:{");
		sb.append("connectLimit=").append(connectLimit);
		// Both dates go through Apache HttpClient's DateUtils with a year-month-day pattern, so
		// the time of day is not shown.
		sb.append(", expire='").append(DateUtils.formatDate(expire, "yyyy-MM-dd")).append("'");
		sb.append(", createDate='").append(DateUtils.formatDate(createDate, "yyyy-MM-dd")).append("'");
		sb.append(", licenseTo='").append(licenseTo).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
