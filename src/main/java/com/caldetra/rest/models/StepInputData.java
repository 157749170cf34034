/*
 * Plain holder for a payment id, payment token and payer id.
 */
package com.caldetra.rest.models;

public class StepInputData {

    public String PaymentId;
    public String PaymentToken;
    public String PayerID;

}
