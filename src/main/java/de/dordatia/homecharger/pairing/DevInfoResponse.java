/*
 * Pairs the HTTP status of a general-configuration request with the parsed GeneralConfiguration,
 * which the one-argument constructor leaves null.
 */
package de.dordatia.homecharger.pairing;

import de.dordatia.homecharger.json.dto.GeneralConfiguration;

public class DevInfoResponse {
    public int responseCode;
    public GeneralConfiguration devInfo;

    public DevInfoResponse(int responseCode) {
        this(responseCode, null);
    }

    public DevInfoResponse(int responseCode, GeneralConfiguration configuration) {
        this.devInfo = configuration;
        this.responseCode = responseCode;
    }
}
