/*
 * Slices fixed ranges out of an S2 reply payload; the highest offset read is 74, so a payload
 * shorter than 75 bytes makes getCondition throw.
 */
package com.selnoto.device.fiscal.panama;

import java.io.IOException;

public class S2StatusResponse extends Response {
    public S2StatusResponse(byte[] bytes) throws IOException {
        super(bytes);
    }

    public String getTaxableBasesSubtotal(){
        return new String(getResponse(), 3, 13);
    }

    public String getTaxSubtotal(){
        return new String(getResponse(), 18, 13);
    }

    public String getAmountPayable(){
        return new String(getResponse(), 55, 13);
    }

    public String getQuantityOfPaymentsRealized(){
        return new String(getResponse(), 69, 4);
    }

    /**
     * Digits 0–3 map to a text label; any other character is returned unchanged.
     */
    public String getCondition(){
        String cond = new String(getResponse(), 74, 1);
        if ( cond.equals("0")){
            cond = "No transaction";
        } else if (cond.equals("1")){
            cond = "In invoice payment";
        } else if (cond.equals("2")){
            cond = "Credit Note";
        } else if (cond.equals("3")){
            cond = "Debit Note";
        }
        return cond;
    }
}
