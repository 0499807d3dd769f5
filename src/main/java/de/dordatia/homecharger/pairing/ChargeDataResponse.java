/*
 * Pairs the HTTP status of a charge-data request with the parsed ChargeData, which the
 * one-argument constructor leaves null.
 */
package de.dordatia.homecharger.pairing;

import de.dordatia.homecharger.json.dto.ChargeData;

public class ChargeDataResponse {
    public int responseCode;
    public ChargeData chargeData;

    public ChargeDataResponse(int responseCode) {
        this(responseCode, null);
    }

    public ChargeDataResponse(int responseCode, ChargeData data) {
        this.chargeData = data;
        this.responseCode = responseCode;
    }
}
