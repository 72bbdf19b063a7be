/*
 * A market tag value object that sorts by descending Weighting and then by Name. Equality and
 * hashCode use MarketTagId, Weighting and Type but not Name, while compareTo does look at Name, so
 * the ordering is not consistent with equals. The fields are set through plain setters and the
 * class is Serializable.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class ApiMarketTagDTO implements Serializable, Comparable<ApiMarketTagDTO>{
	private int MarketTagId;
	private String Name;
	private int Type;
	private int Weighting;

	public int getMarketTagId() {
		return MarketTagId;
	}

	public void setMarketTagId(int marketTagId) {
		MarketTagId = marketTagId;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public int getType() {
		return Type;
	}

	public void setType(int type) {
		Type = type;
	}

	@Override
	public String toString() {
		// Returns only the name, so a tag with no name prints as null.
		return this.Name;
	}

	public int getWeighting() {
		return Weighting;
	}

	public void setWeighting(int weighting) {
		Weighting = weighting;
	}

	/**
	 * Equal tags return 0 straight away. Otherwise a higher weighting sorts first, so 5 comes
	 * before 3. When the weightings are the same, names compare alphabetically and a null name
	 * comes before a non-null one. A null argument throws NullPointerException at getWeighting.
	 */
	public int compareTo(ApiMarketTagDTO another) {
		if (this.equals(another)) {
			return 0;
		}
		if (this.getWeighting() == another.getWeighting()) {
			if (this.getName() != null && another.getName() != null) {
				return this.getName().compareTo(another.getName());
			}
			if (this.getName() != null || another.getName() != null) {
				return this.getName() == null ? -1 : 1;
			}
			return 0;
		} else if (this.getWeighting() > another.getWeighting()) {
			return -1;
		} else {
			return 1;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof ApiMarketTagDTO) {
			ApiMarketTagDTO o = (ApiMarketTagDTO) obj;
			// Name is left out on purpose here and in hashCode, so tags that differ only in name
			// are equal and hash the same.
			if (o.MarketTagId != this.MarketTagId || o.Weighting != this.Weighting || o.getType() != this.Type) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int result = MarketTagId;
		result = 31 * result + Weighting;
		result = 31 * result + Type;
		return result;
	}
}
