/* Stand-in for the Amazon Publisher Services DTBAdResponse (APS/DTB SDK, not served): a bid; none is ever received here. */
package com.amazon.device.ads;

public class DTBAdResponse {

    DTBAdResponse() {
    }
}
