/*
 * Holds a user account record and turns it into an org.json object. The record has identity,
 * login, ring and profile fields plus an optional list of linked patients. Four argument-taking
 * constructors fill different field subsets and leave the rest null. toJSON writes only non-null
 * fields and nests each Patient through that class's own toJSON. The id is kept as a UUID, so
 * every argument-taking constructor parses its id string and fails on malformed input.
 */
package com.dorbedex.app.omnytraq.msg.entities;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The explicit serialVersionUID must stay as is for previously serialized instances to keep
 * deserializing.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 6001852234603217415L;

    /**
     * Each argument-taking constructor parses this from a string, but setId takes a UUID directly
     * and skips that parsing.
     */
    UUID id;
    String emailId;
    String password;
    String ringId;
    String firstName;
    String lastName;
    String familyRings;

    String sex;
    String dob;
    String tenantId;
    String firebaseUid;
    String emergencyContact;
    String emergencyEmail;
    String height, weight;

    /**
     * Null unless the third or fourth constructor or setPatients supplies it. The getter and
     * setter pass the list reference itself, not a copy.
     */
    List<Patient> patients;

    /**
     * UUID.fromString throws IllegalArgumentException for a malformed id and NullPointerException
     * for null, so no object is built. This constructor takes ringId before firstName, while the
     * others take it after lastName, so positional arguments differ. firebaseUid, the emergency
     * fields, height, weight and patients stay null.
     */
    public User(String id, String emailId, String password, String ringId, String firstName, String lastName,
                String familyRings, String sex, String dob, String tenantId) {
        this.id = UUID.fromString(id);
        this.emailId = emailId;
        this.password = password;
        this.ringId = ringId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.familyRings = familyRings;
        this.sex = sex;
        this.dob = dob;
        this.tenantId = tenantId;
    }

    /**
     * Sets the first constructor's fields plus firebaseUid, emergencyContact, emergencyEmail,
     * height and weight. Only patients stays null.
     */
    public User(String id, String firebaseUid, String emailId, String password, String firstName, String lastName,
                String ringId, String familyRings, String sex, String dob, String tenantId, String emergencyContact,
                String emergencyEmail, String height, String weight) {
        this.id = UUID.fromString(id);
        this.firebaseUid = firebaseUid;
        this.emailId = emailId;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.ringId = ringId;
        this.familyRings = familyRings;
        this.sex = sex;
        this.dob = dob;
        this.tenantId = tenantId;
        this.emergencyContact = emergencyContact;
        this.emergencyEmail = emergencyEmail;
        this.height = height;
        this.weight = weight;
    }

    /**
     * Sets patients instead of height and weight, which stay null.
     */
    public User(String id, String firebaseUid, String emailId, String password, String firstName, String lastName,
                String ringId, String familyRings, String sex, String dob, String tenantId,
                String emergencyContact, String emergencyEmail, List<Patient> patients) {
        this.id = UUID.fromString(id);
        this.firebaseUid = firebaseUid;
        this.emailId = emailId;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.ringId = ringId;
        this.familyRings = familyRings;
        this.sex = sex;
        this.dob = dob;
        this.tenantId = tenantId;
        this.emergencyContact = emergencyContact;
        this.emergencyEmail = emergencyEmail;
        this.patients = patients;
    }

    /**
     * The only constructor that sets every field.
     */
    public User(String id, String firebaseUid, String emailId, String password, String firstName, String lastName,
                String ringId, String familyRings, String sex, String dob, String tenantId,
                String emergencyContact, String emergencyEmail, String height, String weight, List<Patient> patients) {
        this.id = UUID.fromString(id);
        this.firebaseUid = firebaseUid;
        this.emailId = emailId;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.ringId = ringId;
        this.familyRings = familyRings;
        this.sex = sex;
        this.dob = dob;
        this.tenantId = tenantId;
        this.emergencyContact = emergencyContact;
        this.emergencyEmail = emergencyEmail;
        this.height = height;
        this.weight = weight;
        this.patients = patients;
    }

    public User() {
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getRingId() {
        return ringId;
    }

    public void setRingId(String ringId) {
        this.ringId = ringId;
    }

    public String getFamilyRings() {
        return familyRings;
    }

    public void setFamilyRings(String familyRings) {
        this.familyRings = familyRings;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getFirebaseUid() {
        return firebaseUid;
    }

    public void setFirebaseUid(String firebaseUid) {
        this.firebaseUid = firebaseUid;
    }

    public String getEmergencyContact() {
        return emergencyContact;
    }

    public void setEmergencyContact(String emergencyContact) {
        this.emergencyContact = emergencyContact;
    }

    public String getEmergencyEmail() {
        return emergencyEmail;
    }

    public void setEmergencyEmail(String emergencyEmail) {
        this.emergencyEmail = emergencyEmail;
    }

    public List<Patient> getPatients() {
        return patients;
    }

    public void setPatients(List<Patient> patients) {
        this.patients = patients;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    /**
     * Each key appears only when its field is non-null. A user from the first constructor, for
     * instance, yields no firebaseUid, emergency, height, weight or patients keys. The id is put
     * as the UUID object, and password is included whenever it is set.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (id != null)
                jsonObject.put("id", id);
            if (firebaseUid != null)
                jsonObject.put("firebaseUid", firebaseUid);
            if (emailId != null)
                jsonObject.put("emailId", emailId);
            if (firstName != null)
                jsonObject.put("firstName", firstName);
            if (lastName != null)
                jsonObject.put("lastName", lastName);
            if (password != null)
                jsonObject.put("password", password);
            if (ringId != null)
                jsonObject.put("ringId", ringId);
            if (familyRings != null)
                jsonObject.put("familyRings", familyRings);
            if (sex != null)
                jsonObject.put("sex", sex);
            if (dob != null)
                jsonObject.put("dob", dob);
            if (tenantId != null)
                jsonObject.put("tenantId", tenantId);
            if (emergencyContact != null)
                jsonObject.put("emergencyContact", emergencyContact);
            if (emergencyEmail != null)
                jsonObject.put("emergencyEmail", emergencyEmail);
            if (height != null)
                jsonObject.put("height", height);
            if (weight != null)
                jsonObject.put("weight", weight);
            // An empty list and a null list both give no "patients" key, so the JSON cannot tell
            // the two apart.
            if (patients != null && !patients.isEmpty()) {
                JSONArray array = new JSONArray();
                for (Patient patient : patients)
                    array.put(patient.toJSON());
                jsonObject.put("patients", array);
            }
        } catch (JSONException e) {
            // The exception is only printed, and keys added before it stay in the returned object.
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and height and weight are not listed. Patients
        // print through List.toString, and since Patient has no toString override, each entry
        // shows as the default Object form.
        return "User{" +
                "id=" + id +
                ", firebaseUid='" + firebaseUid + '\'' +
                ", emailId='" + emailId + '\'' +
                ", password='" + password + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", ringId='" + ringId + '\'' +
                ", familyRings='" + familyRings + '\'' +
                ", sex='" + sex + '\'' +
                ", dob='" + dob + '\'' +
                ", tenantId='" + tenantId + '\'' +
                ", emergencyContact='" + emergencyContact + '\'' +
                ", emergencyEmail='" + emergencyEmail + '\'' +
                ", patients=" + patients +
                '}';
    }

    /**
     * Returns the same constant as the private field, with no instance needed.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * One linked patient entry, holding contact details and a UserStatus. status is public as well
     * as having accessors, so code can change it without going through setStatus.
     */
    public static class Patient implements Serializable {
        String emailId, phoneNum;
        public UserStatus status;

        public Patient() {
        }

        public Patient(String emailId, String phoneNum, UserStatus status) {
            this.emailId = emailId;
            this.phoneNum = phoneNum;
            this.status = status;
        }

        public String getEmailId() {
            return emailId;
        }

        public void setEmailId(String emailId) {
            this.emailId = emailId;
        }

        public String getPhoneNum() {
            return phoneNum;
        }

        public void setPhoneNum(String phoneNum) {
            this.phoneNum = phoneNum;
        }

        public UserStatus getStatus() {
            return status;
        }

        public void setStatus(UserStatus status) {
            this.status = status;
        }

        /**
         * Status is written by constant name, so AUTHORIZED becomes "AUTHORIZED" and renaming a
         * UserStatus constant changes the JSON. Null fields are omitted, as in the outer toJSON.
         */
        public JSONObject toJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                if (emailId != null)
                    jsonObject.put("emailId", emailId);
                if (phoneNum != null)
                    jsonObject.put("phoneNum", phoneNum);
                if (status != null)
                    jsonObject.put("status", status.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }
}
