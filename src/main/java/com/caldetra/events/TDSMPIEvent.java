/*
 * Carries a TDSMPIInput value in a public field as an event object.
 */
package com.caldetra.events;

import com.caldetra.rest.models.TDSMPIInput;

public class TDSMPIEvent {
    public TDSMPIInput input;

    public TDSMPIEvent(TDSMPIInput input) {
        this.input = input;
    }
}
