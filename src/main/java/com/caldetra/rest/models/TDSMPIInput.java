/*
 * Gathers string key/value pairs into named fields. A caller feeds each pair to setData, which
 * copies the value into the field whose name matches the key. Dotted keys starting with "TDS2."
 * land in fields whose names drop the dot. Fields start null and stay null for any key never
 * passed, so a partly filled object is normal. success is a separate boxed flag that the key/value
 * path does not fill.
 */
package com.caldetra.rest.models;

public class TDSMPIInput {


    /**
     * From here through mdErrorMsg, each key is the field name itself with the same case, so "MD"
     * fills MD and "md" fills nothing.
     */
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
    /**
     * Through TDS2messageVersion, each key is the field name with a dot after TDS2.
     * "TDS2.transStatus" sets TDS2transStatus, while the undotted "TDS2transStatus" matches no
     * case.
     */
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
    /**
     * These four and signature again use their own names as keys.
     */
    public String cavvAlgorithm;
    public String xid;
    public String iReqCode;
    public String iReqDetail;
    public String signature;
    /**
     * Boxed, so it reads null rather than false until something assigns it.
     */
    public Boolean success;


    /**
     * Unknown keys are silently ignored, and a repeated key overwrites the earlier value. A null
     * key throws NullPointerException, because switch on a String calls hashCode. The success
     * field is never set here.
     */
    public void setData(String key, String value) {

        // Cases match by String.equals, so comparison is exact and case-sensitive. Every case ends
        // in break, so one call writes at most one field.
        switch (key) {
            case "MD":
                // The value is stored as passed. setData("MD", "a") followed by setData("MD",
                // null) leaves MD null.
                this.MD = value;
                break;
            case "PAResVerified":
                this.PAResVerified = value;
                break;
            case "PAResSyntaxOK":
                this.PAResSyntaxOK = value;
                break;
            case "fssScore":
                this.fssScore = value;
                break;
            case "version":
                this.version = value;
                break;
            case "vendorCode":
                this.vendorCode = value;
                break;
            case "merchantID":
                this.merchantID = value;
                break;
            case "protocol":
                this.protocol = value;
                break;
            case "cardType":
                this.cardType = value;
                break;
            case "eci":
                this.eci = value;
                break;
            case "cavv":
                this.cavv = value;
                break;
            case "veresEnrolledStatus":
                this.veresEnrolledStatus = value;
                break;
            case "paresTxStatus":
                this.paresTxStatus = value;
                break;
            case "mdStatus":
                this.mdStatus = value;
                break;
            case "mdErrorMsg":
                this.mdErrorMsg = value;
                break;
            // Adding a new key needs both a field and a case here. A field without a case can only
            // be assigned directly.
            case "TDS2.dsTransID":
                this.TDS2dsTransID = value;
                break;
            case "TDS2.AResExtensions":
                this.TDS2AResExtensions = value;
                break;
            case "TDS2.RReqExtensions":
                this.TDS2RReqExtensions = value;
                break;
            case "TDS2.threeDSServerTransID":
                this.TDS2threeDSServerTransID = value;
                break;
            case "TDS2.transStatus":
                this.TDS2transStatus = value;
                break;
            case "TDS2.transStatusReason":
                this.TDS2transStatusReason = value;
                break;
            case "TDS2.authTimestamp":
                this.TDS2authTimestamp = value;
                break;
            case "TDS2.challengeCancel":
                this.TDS2challengeCancel = value;
                break;
            case "TDS2.authenticationType":
                this.TDS2authenticationType = value;
                break;
            case "TDS2.acsReferenceNumber":
                this.TDS2acsReferenceNumber = value;
                break;
            case "TDS2.acsChallengeMandated":
                this.TDS2acsChallengeMandated = value;
                break;
            case "TDS2.acsSignedContent":
                this.TDS2acsSignedContent = value;
                break;
            case "TDS2.acsTransID":
                this.TDS2acsTransID = value;
                break;
            case "TDS2.acsUrl":
                this.TDS2acsUrl = value;
                break;
            case "TDS2.acsRenderingType":
                this.TDS2acsRenderingType = value;
                break;
            case "TDS2.acsOperatorID":
                this.TDS2acsOperatorID = value;
                break;
            case "TDS2.cardholderInfo":
                this.TDS2cardholderInfo = value;
                break;
            case "TDS2.messageVersion":
                this.TDS2messageVersion = value;
                break;
            case "cavvAlgorithm":
                this.cavvAlgorithm = value;
                break;
            case "xid":
                this.xid = value;
                break;
            case "iReqCode":
                this.iReqCode = value;
                break;
            case "iReqDetail":
                this.iReqDetail = value;
                break;
            case "signature":
                this.signature = value;
                break;
        }
    }

}
