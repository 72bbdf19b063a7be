/*
 * Bundles a stop order and a limit order into one Serializable value that compares and hashes by
 * those two members.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Objects;

public class ApiIfDoneDTO implements Serializable {
    private ApiStopLimitOrderDTO Stop;
    private ApiStopLimitOrderDTO Limit;

    public ApiStopLimitOrderDTO getStop() {
        return Stop;
    }

    public void setStop(ApiStopLimitOrderDTO stop) {
        this.Stop = stop;
    }

    public ApiStopLimitOrderDTO getLimit() {
        return Limit;
    }

    public void setLimit(ApiStopLimitOrderDTO limit) {
        this.Limit = limit;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // self check
        if (this == o) {
            return true;
        }
        // null check
        if (o == null) {
            return false;
        }
        // type check and cast
        if (!(o instanceof ApiIfDoneDTO)) {
            return false;
        }
        // instanceof admits subclasses too; two null legs count as equal through Objects.equals,
        // while non-null legs are compared with ApiStopLimitOrderDTO's own equals.
        ApiIfDoneDTO that = (ApiIfDoneDTO) o;
        // field comparison
        return Objects.equals(Stop, that.Stop)
                && Objects.equals(Limit, that.Limit);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping equal objects on equal hashes;
        // with both null, Objects.hash gives 961 (31 * 31).
        return Objects.hash(Stop, Limit);
    }

}
