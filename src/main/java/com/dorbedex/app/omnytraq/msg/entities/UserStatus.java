/*
 * Lists three patient-entry states; Patient.toJSON writes each constant by name.
 */
package com.dorbedex.app.omnytraq.msg.entities;

public enum UserStatus {
    PENDING, AUTHORIZED, UNAUTHORIZED
}
