/*
 * Mutable record of one number with its check status and carrier label. Main keeps entries across
 * reloads, so a status set in one run carries into the next.
 */
package com.zentarel;

/**
 * One number of the list. Status 0 means not yet checked, 1 checked.
 */
public class PhoneEntry {

    private String phone;
    private int status = 0;
    private String carrier = "";

    public PhoneEntry(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }
}
