package fr.calnofen.allexi.model;

import java.util.ArrayList;
import java.util.List;

import fr.calnofen.allexi.utils.Utils;

/**
 * Utilisateur du paiement par carte dans l'app (AkosCB), lu par Gson et gardé en JSON dans la
 * préférence "akoscb_user". birthDate is in ms. Written in Java so that Kotlin callers can use
 * both visiblesCards and getVisiblesCards().
 */
public class AkoscbUser {
    private Boolean blocked;
    private Long birthDate;
    private String nationality;
    private String country;
    private String city;
    private String zip;
    private String addressLine1;
    private String addressLine2;
    private Documents documents;
    private List<Card> cards;
    private List<Card> visiblesCards;

    public Boolean getBlocked() { return blocked; }
    public Long getBirthDate() { return birthDate; }
    public void setBirthDate(Long birthDate) { this.birthDate = birthDate; }
    public String getNationality() { return nationality; }
    public void setNationality(String nationality) { this.nationality = nationality; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getCity() { return city; }
    public String getZip() { return zip; }
    public String getAddressLine1() { return addressLine1; }
    public String getAddressLine2() { return addressLine2; }
    public Documents getDocuments() { return documents; }

    /** La date de naissance au format des requêtes AkosCB (yyyy-MM-dd) */
    public String getAkosCbRequestBirthDate() {
        return Utils.INSTANCE.timeToAkosCBRequest(birthDate);
    }

    public List<Card> getCards() {
        return cards != null ? cards : new ArrayList<>();
    }

    /** Les cartes utilisables (actives) */
    public List<Card> getVisiblesCards() {
        return visiblesCards != null ? visiblesCards : new ArrayList<>();
    }

    /** État des pièces d'identité : status ACCEPTED, BUSY ou REFUSED */
    public static class Documents {
        private String status;
        private String refusedReason;
        private String refusedMessage;

        public String getStatus() { return status; }
        public String getRefusedReason() { return refusedReason; }
        public String getRefusedMessage() { return refusedMessage; }
    }
}
