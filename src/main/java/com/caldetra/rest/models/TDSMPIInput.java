package com.caldetra.rest.models;

/**
 * Collects key/value pairs for a card authentication result. Dotted "TDS2.x" keys land in fields
 * named TDS2x.
 */
public class TDSMPIInput {


    public String MD;
    public String PAResVerified;
    public String PAResSyntaxOK;
    public String fssScore;
    public String version;
    public String vendorCode;
    public String merchantID;
    public String protocol;
    public String cardType;
    public String eci;
    public String cavv;
    public String veresEnrolledStatus;
    public String paresTxStatus;
    public String mdStatus;
    public String mdErrorMsg;
    public String TDS2dsTransID;
    public String TDS2AResExtensions;
    public String TDS2RReqExtensions;
    public String TDS2threeDSServerTransID;
    public String TDS2transStatus;
    public String TDS2transStatusReason;
    public String TDS2authTimestamp;
    public String TDS2challengeCancel;
    public String TDS2authenticationType;
    public String TDS2acsReferenceNumber;
    public String TDS2acsChallengeMandated;
    public String TDS2acsSignedContent;
    public String TDS2acsTransID;
    public String TDS2acsUrl;
    public String TDS2acsRenderingType;
    public String TDS2acsOperatorID;
    public String TDS2cardholderInfo;
    public String TDS2messageVersion;
    public String cavvAlgorithm;
    public String xid;
    public String iReqCode;
    public String iReqDetail;
    public String signature;
    public Boolean success;


    /**
     * Unknown keys are silently ignored, and a repeated key overwrites the earlier value. A null
     * KEY throws NullPointerException, because switch on a String calls hashCode. The success
     * field is never set here.
     */
    public void setData(String KEY, String VALUE) {

        switch (KEY) {
            case "MD":
                this.MD = VALUE;
                break;
            case "PAResVerified":
                this.PAResVerified = VALUE;
                break;
            case "PAResSyntaxOK":
                this.PAResSyntaxOK = VALUE;
                break;
            case "fssScore":
                this.fssScore = VALUE;
                break;
            case "version":
                this.version = VALUE;
                break;
            case "vendorCode":
                this.vendorCode = VALUE;
                break;
            case "merchantID":
                this.merchantID = VALUE;
                break;
            case "protocol":
                this.protocol = VALUE;
                break;
            case "cardType":
                this.cardType = VALUE;
                break;
            case "eci":
                this.eci = VALUE;
                break;
            case "cavv":
                this.cavv = VALUE;
                break;
            case "veresEnrolledStatus":
                this.veresEnrolledStatus = VALUE;
                break;
            case "paresTxStatus":
                this.paresTxStatus = VALUE;
                break;
            case "mdStatus":
                this.mdStatus = VALUE;
                break;
            case "mdErrorMsg":
                this.mdErrorMsg = VALUE;
                break;
            // Keys from here on carry a "TDS2." prefix, and the dot is dropped in the field name.
            case "TDS2.dsTransID":
                this.TDS2dsTransID = VALUE;
                break;
            case "TDS2.AResExtensions":
                this.TDS2AResExtensions = VALUE;
                break;
            case "TDS2.RReqExtensions":
                this.TDS2RReqExtensions = VALUE;
                break;
            case "TDS2.threeDSServerTransID":
                this.TDS2threeDSServerTransID = VALUE;
                break;
            case "TDS2.transStatus":
                this.TDS2transStatus = VALUE;
                break;
            case "TDS2.transStatusReason":
                this.TDS2transStatusReason = VALUE;
                break;
            case "TDS2.authTimestamp":
                this.TDS2authTimestamp = VALUE;
                break;
            case "TDS2.challengeCancel":
                this.TDS2challengeCancel = VALUE;
                break;
            case "TDS2.authenticationType":
                this.TDS2authenticationType = VALUE;
                break;
            case "TDS2.acsReferenceNumber":
                this.TDS2acsReferenceNumber = VALUE;
                break;
            case "TDS2.acsChallengeMandated":
                this.TDS2acsChallengeMandated = VALUE;
                break;
            case "TDS2.acsSignedContent":
                this.TDS2acsSignedContent = VALUE;
                break;
            case "TDS2.acsTransID":
                this.TDS2acsTransID = VALUE;
                break;
            case "TDS2.acsUrl":
                this.TDS2acsUrl = VALUE;
                break;
            case "TDS2.acsRenderingType":
                this.TDS2acsRenderingType = VALUE;
                break;
            case "TDS2.acsOperatorID":
                this.TDS2acsOperatorID = VALUE;
                break;
            case "TDS2.cardholderInfo":
                this.TDS2cardholderInfo = VALUE;
                break;
            case "TDS2.messageVersion":
                this.TDS2messageVersion = VALUE;
                break;
            case "cavvAlgorithm":
                this.cavvAlgorithm = VALUE;
                break;
            case "xid":
                this.xid = VALUE;
                break;
            case "iReqCode":
                this.iReqCode = VALUE;
                break;
            case "iReqDetail":
                this.iReqDetail = VALUE;
                break;
            case "signature":
                this.signature = VALUE;
                break;
        }
    }

}
